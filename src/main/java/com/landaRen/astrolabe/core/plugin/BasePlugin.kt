/*
 * Holds what every plugin shares: the app and dispatch from setUp, key data guarded by the
 * instance lock, and the ACC config. setUp must come before any report, because the dispatch is
 * null until then.
 */
package com.landaren.astrolabe.core.plugin

import android.app.Application
import android.content.Context
import com.landaren.astrolabe.core.event.ReportEventDispatch

/**
 * A plugin of the SDK. Astrolabe sets it up, hands it its ACC config, then inits and starts it.
 */
abstract class BasePlugin<T : Any> {
    private var app: Application? = null
    private val mKeyData = HashMap<String, String>()

    var reportEventDispatch: ReportEventDispatch? = null
        private set

    /**
     * Reading it before it is assigned throws UninitializedPropertyAccessException.
     */
    lateinit var accConfig: T

    /**
     * A copy of the key data; every report of the plugin carries it.
     */
    val keyData: Map<String, String>
        /**
         * Copied under the same lock that setKeyData takes, so readers get a stable snapshot.
         */
        @Synchronized get() = HashMap(mKeyData)

    fun setUp(app: Application, dispatch: ReportEventDispatch) {
        this.app = app
        reportEventDispatch = dispatch
    }

    abstract fun parseInitACCConfigData(data: Any): T

    abstract fun init()

    abstract fun start()

    abstract fun stop()

    abstract fun destroy()

    abstract fun getID(): Int

    abstract fun getNAME(): String

    abstract fun getVERSION(): String

    @Synchronized
    fun setKeyData(key: String, value: String) {
        mKeyData[key] = value
    }

    /**
     * Null before setUp.
     */
    fun getContext(): Context? = app

    open fun getStartUpTraceInfo(): MutableMap<String, Any> =
        mutableMapOf("id" to getID(), "name" to getNAME(), "version" to getVERSION())
}
