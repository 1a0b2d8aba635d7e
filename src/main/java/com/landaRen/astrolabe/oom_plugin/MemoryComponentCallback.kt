/*
 * The trim hook and the low-memory hook both feed one elapsed-time check, which only ever sets the
 * flag to true and never clears it.
 */
package com.landaren.astrolabe.oom_plugin

import android.content.ComponentCallbacks2
import android.content.res.Configuration
import android.os.SystemClock

/**
 * A memory callback that arrives once START_ACCURATE_OOM_CALLBACK_INTERVAL has passed since
 * earlyStartTimeStamp (a SystemClock.elapsedRealtime() time) marks the OOM events of this run as accurate.
 */
open class MemoryComponentCallback(private val earlyStartTimeStamp: Long) : ComponentCallbacks2 {

    override fun onConfigurationChanged(newConfig: Configuration) {}

    override fun onTrimMemory(level: Int) {
        onMemoryCallback()
    }

    override fun onLowMemory() {
        onMemoryCallback()
    }

    private fun onMemoryCallback() {
        // Both sides use elapsedRealtime, so time in deep sleep counts and wall-clock changes do
        // not; a callback that comes before the interval has passed is ignored.
        if (SystemClock.elapsedRealtime() - earlyStartTimeStamp >= OOMPlugin.START_ACCURATE_OOM_CALLBACK_INTERVAL) {
            OOMPlugin.sIsAccurateOOM = true
        }
    }
}
