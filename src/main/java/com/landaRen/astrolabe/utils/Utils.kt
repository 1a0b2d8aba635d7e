/*
 * Helpers for the thread, the process name and the clock.
 */
package com.landaren.astrolabe.utils

import android.app.Application
import android.os.Looper
import java.io.File

fun isMainThread(): Boolean = Looper.myLooper() == Looper.getMainLooper()

fun getCurrentProcessName(): String = try {
    // Needs API 28; otherwise the throwable falls back to reading /proc/self/cmdline, with NUL
    // bytes trimmed.
    Application.getProcessName()
} catch (t: Throwable) {
    File("/proc/self/cmdline").readText().trim('\u0000')
}

fun getLocalTimestamp(): Long = System.currentTimeMillis()
