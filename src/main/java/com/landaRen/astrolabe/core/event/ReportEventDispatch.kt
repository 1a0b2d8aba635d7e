/*
 * Builds each plugin event and passes the native result to the callback. Code 0 calls onSuccess
 * with the plugin name. Any other code, such as -1 before native init, calls onFailure.
 */
package com.landaren.astrolabe.core.event

import android.app.Application
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper

/**
 * Handed to every plugin in setUp: the plugins' one way to report an event. Each report carries
 * the plugin's id and key data beside its own params, and goes to the native core.
 */
class ReportEventDispatch(app: Application) {

    fun report(plugin: BasePlugin<*>, params: Map<String, String>, callback: BaseCallback? = null) {
        val event = HashMap<String, String>(plugin.keyData)
        event["PluginId"] = plugin.getID().toString()
        // Put last, so params override key data and PluginId; key data a=1 with params a=2 sends
        // a=2.
        event.putAll(params)
        val code = astrolabeNativeWrapper.report(plugin.getNAME(), event)
        if (code == 0) {
            callback?.onSuccess?.invoke(plugin.getNAME())
        } else {
            callback?.onFailure?.invoke(code, "report of ${plugin.getNAME()} failed")
        }
    }
}
