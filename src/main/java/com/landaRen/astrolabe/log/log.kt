/*
 * Log gate: v and e reach Log only after setEnable(true); the flag starts false and is volatile.
 */
package com.landaren.astrolabe.log

import android.util.Log

/**
 * The SDK's log; prints only when enabled.
 */
object log {
    @Volatile
    private var enable = false

    fun setEnable(enable: Boolean) {
        this.enable = enable
    }

    fun v(tag: String, msg: String) {
        if (enable) Log.v(tag, msg)
    }

    fun e(tag: String, msg: String) {
        if (enable) Log.e(tag, msg)
    }
}
