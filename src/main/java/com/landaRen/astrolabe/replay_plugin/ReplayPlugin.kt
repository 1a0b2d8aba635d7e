/*
 * Its only work is installing the native replay plugin when init is called; start, stop and
 * destroy do nothing.
 */
package com.landaren.astrolabe.replay_plugin

import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper

class ReplayPlugin : BasePlugin<ACCBaseConfig>() {
    companion object {
        private const val REPLAY_PLUGIN_NAME = "ReplayPlugin"
    }

    /**
     * Ignores data: it always stores and returns a fresh default ACCBaseConfig.
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        astrolabeNativeWrapper.installReplayPlugin()
    }


    override fun destroy() {

    }

    override fun stop() {

    }

    override fun start() {

    }

    /**
     * Fixed numeric ID, returned alongside the fixed name and version below.
     */
    override fun getID(): Int {
        return 1009
    }

    override fun getNAME(): String {
        return REPLAY_PLUGIN_NAME
    }

    override fun getVERSION(): String {
        return "2.4.5"
    }

}
