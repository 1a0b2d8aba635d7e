/*
 * Collects every setting in one merged config. init hands the full merge to nativeInit, and after
 * that setConfig sends only each new delta. All public methods lock the object, so isInit is read
 * and written under the lock.
 */
package com.landaren.astrolabe.utils.native_

import android.app.Application
import android.util.Log
import org.json.JSONObject

/**
 * The SDK's native core. Process-wide: the library is loaded at most once, and every call before
 * it is loaded does nothing (a report answers -1).
 */
object astrolabeNativeWrapper {
    private const val ASTROLABE_LIB = "astrolabe"

    @Volatile
    private var sIsLibLoaded = false
    private var isInit = false

    /**
     * Every setting handed in so far, also those before init.
     */
    internal val config = AstrolabeConfig()

    @Synchronized
    fun init(app: Application, config: AstrolabeConfig) {
        // A second init returns before merging, so its config is dropped; later changes need
        // setConfig.
        if (isInit) return
        // Merged before loading, so a failed load still keeps the settings for a later init.
        merge(config)
        try {
            if (!sIsLibLoaded) {
                System.loadLibrary(ASTROLABE_LIB)
                // Set only after a successful load, so if nativeInit then throws, a retry skips
                // loading the library again.
                sIsLibLoaded = true
            }
            nativeInit(this.config.values.toString())
            isInit = true
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
        }
    }

    /**
     * Merges into the settings; before init they are kept for it.
     */
    @Synchronized
    fun setConfig(config: AstrolabeConfig) {
        merge(config)
        if (isInit) nativeSetConfig(config.values.toString())
    }

    @Synchronized
    fun startPlugin() {
        if (isInit) nativeStartPlugin()
    }

    @Synchronized
    fun installReplayPlugin() {
        if (isInit) nativeInstallReplayPlugin()
    }

    /**
     * Returns 0 when the native core took the event.
     */
    @Synchronized
    fun report(eventName: String, params: Map<String, String>): Int =
        if (isInit) nativeReport(eventName, JSONObject(params).toString()) else -1

    private fun merge(config: AstrolabeConfig) {
        // Keys from the newer config overwrite same-named ones.
        config.values.keys().forEach { this.config.set(it, config.values.get(it)) }
    }

    private external fun nativeInit(configJson: String)

    private external fun nativeSetConfig(configJson: String)

    private external fun nativeStartPlugin()

    private external fun nativeInstallReplayPlugin()

    private external fun nativeReport(eventName: String, paramsJson: String): Int
}
