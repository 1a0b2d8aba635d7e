/*
 * Sends the OOM plugin's track events through Monitor.
 */
package com.landaren.astrolabe.oom_plugin.track

import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.oom_plugin.OOMPlugin

/**
 * The OOM plugin's track events, through Monitor.
 */
object OOMTrackManager {
    fun report(tag: String, extra: Map<String, String>?, message: String) {
        val params = mutableMapOf(
            "plugin_name" to OOMPlugin.OOM_PLUGIN_NAME,
            "report_tag" to tag,
            "message" to message
        )
        // Extra goes in after the base keys, so a same-named extra key replaces a base key.
        extra?.let { params.putAll(it) }
        Monitor.getInstance().monitor(params)
    }
}
