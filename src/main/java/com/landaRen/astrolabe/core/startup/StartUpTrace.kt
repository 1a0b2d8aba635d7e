/*
 * Sends one start-up event per process through Monitor. The event carries the ms since process
 * start and each plugin's trace info as a JSON array.
 */
package com.landaren.astrolabe.core.startup

import android.os.Process
import android.os.SystemClock
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.monitor.monitor.Monitor
import org.json.JSONArray
import org.json.JSONObject

object StartUpTrace {
    @Volatile
    private var isTraced = false

    /**
     * Reports once per process the time since the process started and each plugin's start-up
     * trace info.
     */
    @Synchronized
    fun traceStartUpAPM() {
        // The flag is checked under the lock, so concurrent callers report only once; later calls
        // do nothing.
        if (isTraced) return
        isTraced = true
        val plugins = JSONArray()
        // With no APM, the plugin list is an empty array.
        Astrolabe.getAPM()?.allPlugins?.forEach { plugins.put(JSONObject(it.getStartUpTraceInfo())) }
        Monitor.getInstance().monitor(
            mapOf(
                "report_tag" to "startup",
                "startup_time" to (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime()).toString(),
                "plugins" to plugins.toString()
            )
        )
    }
}
