/*
 * Singleton that copies each event's params and adds area, LifecycleId and sdk_version last, so
 * these override caller keys of the same name. Every event goes out under one event name. Before
 * native init, report answers -1, and that answer is ignored.
 */
package com.landaren.astrolabe.monitor.monitor

import android.app.Application
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper

/**
 * The SDK's own track events; they go to the native core with the area and lifecycle id.
 */
class Monitor private constructor() {
    @Volatile
    var area: String = ""
        private set

    fun init(app: Application, area: String, areaSensitive: Boolean) {
        this.area = area
    }

    /**
     * Astrolabe calls it only when its config made the area sensitive.
     */
    fun setArea(area: String) {
        this.area = area
    }

    fun monitor(params: Map<String, String>) {
        // Copied, so the caller's map is left unchanged.
        val event = HashMap(params)
        event["area"] = area
        event["LifecycleId"] = Params.App.lifecycleId
        event["sdk_version"] = Astrolabe.sdkVersion
        astrolabeNativeWrapper.report(MONITOR_EVENT, event)
    }

    companion object {
        private const val MONITOR_EVENT = "Monitor"
        private val instance = Monitor()

        fun getInstance(): Monitor = instance
    }
}
