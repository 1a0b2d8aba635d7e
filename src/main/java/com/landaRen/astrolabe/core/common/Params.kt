/*
 * Process-wide settings. init stores the ConfigParams and copies areaSensitive into App.
 * getAstrolabeConfig builds the native core's key/value config from those params plus Device's
 * package name and report id. Device.init must run first, or those two values go out as empty
 * strings.
 */
package com.landaren.astrolabe.core.common

import android.app.Application
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.utils.native_.AstrolabeConfig
import java.util.UUID

/**
 * The SDK's settings, kept from the ConfigParams handed to Astrolabe.init.
 */
object Params {
    /**
     * Null until init.
     */
    internal var configParams: Astrolabe.ConfigParams? = null
        private set

    fun init(app: Application, params: Astrolabe.ConfigParams) {
        configParams = params
        App.isAreaSensitive = params.areaSensitive
    }

    /**
     * The config handed to the native core at init; empty before init.
     */
    fun getAstrolabeConfig(): AstrolabeConfig {
        val config = AstrolabeConfig()
        // With no params, no key is set at all, not even LifecycleId.
        configParams?.let {
            config.set("AppId", it.appId)
                .set("AppSecret", it.appSecret)
                .set("AppVersion", it.appVersion)
                .set("CompileType", it.compileType.value)
                .set("SymbolId", it.symbolId)
                .set("AccEnabled", it.accEnabled)
                .set("UseDeviceName", it.useDeviceName)
                .set("ShenheReportSizeLimit", it.isShenheReportSizeLimit)
                .set("PackageName", Device.App.packageName)
                .set("ReportId", Device.App.reportId)
                .set("LifecycleId", App.lifecycleId)
                .setArea(it.area.value)
        }
        return config
    }

    object App {
        /**
         * Volatile, so a value set during init is seen by readers on other threads.
         */
        @Volatile
        var isAreaSensitive: Boolean = false
            internal set

        /**
         * One id for this run of the process.
         */
        val lifecycleId: String by lazy { UUID.randomUUID().toString() }
    }
}
