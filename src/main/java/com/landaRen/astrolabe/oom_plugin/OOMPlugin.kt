/*
 * Android plugin that starts OOM monitoring once per process. init() builds an OOMManager from the
 * context, a private SharedPreferences file, a lazily created record folder and the config, then
 * starts it. A companion flag stops a second manager from being created by any later plugin
 * instance. The plugin's own start, stop and destroy do nothing. setUserQuit and the static
 * memory-callback registration are the only other entry points into the monitoring.
 */
package com.landaren.astrolabe.oom_plugin

import android.content.Context
import android.os.Build
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.oom_plugin.core.OOMManager
import java.io.File

class OOMPlugin(private val config: OOMConfig) : BasePlugin<ACCBaseConfig>() {

    private var mOOMManager: OOMManager? = null
    /**
     * Null when the plugin has no context yet; the file name is shared through SP_OOM_INFO.
     */
    private val sp by lazy {
        getContext()?.getSharedPreferences(SP_OOM_INFO, Context.MODE_PRIVATE)
    }
    private val mOOMDir by lazy {
        var mOOMDir = ""
        // mOOMDir gets the path only if nothing throws and the external files folder is there; if
        // mkdirs returns false without throwing, the path is still kept.
        try {
            // The path ends in a slash, so file names can be appended directly: with a files
            // folder "/f" the result is "/f/astrolabeOOM/".
            val oomDirPath = (getContext()?.getExternalFilesDir("") ?: return@lazy mOOMDir).absolutePath + OOM_PATH
            val oomDir = File(oomDirPath)
            if (!oomDir.exists()) {
                oomDir.mkdirs()
            }
            mOOMDir = oomDirPath
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        mOOMDir
    }

    override fun init() {
        // The flag lives in the companion object, so it is shared by every OOMPlugin instance, not
        // just this one.
        if (sIsOOMPluginInit) { // OOMManager单例处理
            return
        }
        getContext()?.let {
            // The manager is created only when a context exists; it is started right away, and
            // init() does not wait for anything else.
            mOOMManager = OOMManager(it, this, sp, mOOMDir, config).apply {
                start()
            }
        }
        sIsOOMPluginInit = true
    }

    /**
     * 初始化配置
     * 使用默认的config配置
     *
     * @param data 配置的原始数据
     * @return config 配置的上层数据类型
     */
    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        // 设置当前插件配置变量
        accConfig = ACCBaseConfig()

        return accConfig
    }

    override fun getID(): Int {
        return 1008
    }

    override fun getNAME(): String {
        return OOM_PLUGIN_NAME
    }

    override fun getVERSION(): String {
        return "2.4.5"
    }

    override fun start() {
        // do nothing
    }

    /**
     * 仅Android R及以上返回启动追踪信息
     */
    override fun getStartUpTraceInfo(): MutableMap<String, Any> {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Below Android R a fresh empty map is returned instead of the base trace info.
            return super.getStartUpTraceInfo()
        }
        return mutableMapOf()
    }

    override fun stop() {
        // do nothing
    }

    override fun destroy() {
        // do nothing
    }

    /**
     * 记录用户退出
     */
    fun setUserQuit() {
        // Does nothing if init() never created a manager.
        mOOMManager?.setUserEnterOrQuit(true)
    }

    companion object {

        /**
         * 插件名称
         */
        const val OOM_PLUGIN_NAME = "OOMPlugin"
        internal const val SP_OOM_INFO = "sp_oom_info"
        private const val OOM_PATH = "/astrolabeOOM/"

        /**
         * 是否OOMPlugin初始化
         */
        @Volatile
        private var sIsOOMPluginInit: Boolean = false

        /**
         * 是否可以采集精确的OOM事件
         */
        @Volatile
        var sIsAccurateOOM: Boolean = false

        /**
         * 开始采集精确的OOM事件时间
         */
        const val START_ACCURATE_OOM_CALLBACK_INTERVAL = 800L

        @Synchronized
        fun registerMemoryComponentCallback(context: Context, earlyStartTimeStamp: Long) {
            // Each call registers a new anonymous callback instance, so calling this twice
            // registers two callbacks; @Synchronized here locks on the companion object.
            context.registerComponentCallbacks(object : MemoryComponentCallback(earlyStartTimeStamp) {})
        }

    }


}
