/*
 * Builds one process-wide monitoring instance from a Builder that holds config and an ordered
 * plugin set. Companion init creates it once, runs utility setup on the calling thread, then runs
 * plugin startup on the main thread. Each plugin is set up, initialized and started in insertion
 * order, and then the native side starts. The companion's user identity fields send each new value
 * to every plugin as key data and to the native config. Because plugins are reached only once the
 * instance exists, refreshKeyData replays these values after startup.
 */
package com.landaren.astrolabe.core

import android.app.Application
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.Log
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.event.ReportEventDispatch
import com.landaren.astrolabe.core.plugin.BasePlugin
import com.landaren.astrolabe.core.startup.StartUpTrace
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.monitor.APMRuntimeInfo
import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.isMainThread
import com.landaren.astrolabe.utils.native_.AstrolabeConfig
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import java.util.LinkedHashSet

/**
 * The constructor is private, so instances come only from Builder.build.
 */
class Astrolabe private constructor(
    private val plugins: Set<BasePlugin<*>>,
    val params: ConfigParams,
    var mode: Mode
) {

    enum class CompileType(val value: String) {
        DEBUG("debug"),
        RELEASE("release")
    }

    enum class AREA(val value: String) {
        CN("cn"),
        OS("os")
    }

    class ConfigParams(
        val appId: String,
        val appSecret: String,
        val appVersion: String = "",
        val compileType: CompileType,
        val area: AREA,
        // symbolId - 用于性能上报服务解析符号表的id,如果没有需要将该值置为空
        val symbolId: String = "",
        // APM上报Acc是否开启
        val accEnabled: Boolean = false,
        // 是否使用设备名上报
        val useDeviceName: Boolean = false,
        // 区域敏感开关，默认关闭
        val areaSensitive: Boolean = false,
        // 上报数据大小限制开关，默认关闭
        val isShenheReportSizeLimit: Boolean = false
    )

    class Builder(val params: ConfigParams) {
        /**
         * Insertion order decides plugin startup order, and a plugin equal to one already added is
         * kept once.
         */
        private val plugins: MutableSet<BasePlugin<*>> = LinkedHashSet()
        /**
         * Stays RELEASE unless mode() is called before build.
         */
        private var mode = Mode.RELEASE

        fun mode(mode: Mode) {
            this.mode = mode
        }

        fun addPlugin(plugin: BasePlugin<*>) {
            plugins.add(plugin)
        }

        fun build(): Astrolabe {
            return Astrolabe(
                plugins,
                params,
                mode
            )
        }

    }

    /**
     * Assigning internalArea runs its private setter, which pushes the area to plugins, Monitor
     * and native config. Both AREA values are non-empty, so Monitor.init runs for either one.
     */
    private fun utilsInit(app: Application) {
        Device.init(app)
        BaseUtils.init(app)
        internalArea = params.area
        Params.init(app, params)
        log.setEnable(APMRuntimeInfo.isLogcatOpen())
        if (!TextUtils.isEmpty(internalArea.value)) {
            Monitor.getInstance().init(app, internalArea.value, params.areaSensitive)
        }
    }

    /**
     * Must run after utilsInit, because the native wrapper reads its config from Params, which
     * utilsInit filled. Plugins share one ReportEventDispatch.
     */
    internal fun init(app: Application) {
        astrolabeNativeWrapper.init(app, Params.getAstrolabeConfig())
        val reportEventDispatch = ReportEventDispatch(app)
        plugins.forEach { plugin ->
            plugin.setUp(app, reportEventDispatch)
            // Each plugin receives a fresh empty object as its initial ACC config.
            plugin.parseInitACCConfigData(Any())
            plugin.init()
            plugin.start()
        }
        // Called only after every plugin in the loop has been started.
        astrolabeNativeWrapper.startPlugin()
        try {
            refreshKeyData()
            if (BaseUtils.isMainProcess()) {
                // 开启能力 - 启动耗时上报
                StartUpTrace.traceStartUpAPM()
            }
        } catch (e: Throwable) {
        }
    }

    fun <T : BasePlugin<*>> getPlugin(clz: Class<T>): T? {
        // Returns the first plugin whose class is clz or a subclass of it, or null if there is
        // none.
        return plugins.firstOrNull { clz.isInstance(it) } as T?
    }

    val allPlugins: List<BasePlugin<*>>
        get() = plugins.toList()

    companion object {
        @Volatile
        private var instance: Astrolabe? = null

        private const val TAG = "Astrolabe"

        // Each identity setter builds a fresh AstrolabeConfig with only that one field set before
        // passing it to native.
        var userDeviceId = ""
            set(value) {
                field = value
                setKeyData("UserDeviceId", value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(
                    AstrolabeConfig().setUserDeviceId(value)
                )
            }

        var userId: String = ""
            set(value) {
                field = value
                setKeyData("UserId", value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setUserId(value))
            }

        // 用户正在使用的游戏区域
        var region: String = ""
            set(value) {
                field = value
                setKeyData("Region", value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setRegion(value))
            }

        var channel: String = ""
            set(value) {
                field = value
                setKeyData("Channel", value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setChannel(value))
            }

        var accountId: String = ""
            set(value) {
                field = value
                setKeyData("Aid", value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setAId(value))
            }

        var internalArea: AREA = AREA.CN
            // Only utilsInit and setArea change the value, so the Area key is sent whenever it
            // changes.
            private set(value) {
                field = value
                setKeyData("Area", value.value)
                Monitor.getInstance().setArea(value.value)
                // 同步到 native 配置
                astrolabeNativeWrapper.setConfig(AstrolabeConfig().setArea(value.value))
            }

        fun setArea(area: AREA) {
            // When Params.App.isAreaSensitive is false, the call does nothing and the area chosen
            // at init stays.
            if (Params.App.isAreaSensitive) {
                internalArea = area
            }
        }

        val sdkVersion: String by lazy {
            try {
                "2.4.5"
            } catch (e: Throwable) {
                Log.e("BaseUtils", "Throwable:$e")
                "UnKnow"
            }
        }

        // Area is not replayed here, because utilsInit already sent it through the internalArea
        // setter.
        private fun refreshKeyData() {
            log.v(TAG, "refreshKeyData:$userDeviceId")
            setKeyData("Aid", accountId)
            setKeyData("Channel", channel)
            setKeyData("Region", region)
            setKeyData("UserDeviceId", userDeviceId)
            setKeyData("UserId", userId)
        }

        private fun setKeyData(key: String, value: String) {
            // Does nothing before init, because getAPM() returns null until then.
            getAPM()?.allPlugins?.forEach { plugin -> plugin.setKeyData(key, value) }
        }

        fun init(app: Application, builder: Builder) {
            // Later calls are ignored, even if they pass a different builder.
            if (instance != null) return

            instance = builder.build()
            instance!!.utilsInit(app)
            // utilsInit always runs on the caller's thread. From a worker thread, plugin startup
            // is posted, so init returns and isInit() is already true before any plugin starts.
            if (isMainThread()) {
                instance!!.init(app)
            } else {
                Handler(Looper.getMainLooper()).post {
                    instance!!.init(app)
                }
            }
        }

        fun getAPM() = instance

        fun isInit() = instance != null
    }
}
