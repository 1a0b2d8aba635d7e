/*
 * Loads the native signal library once per process and then arms two exit markers for the given
 * lifecycle. The native init and a Java default uncaught-exception handler both receive OOMDir +
 * lifecycleId + signal suffix. OOMManager's quit check later scans for that suffix. getOOMScore
 * reads the current score from native code and returns 0 until the library is loaded or when the
 * call throws.
 */
package com.landaren.astrolabe.oom_plugin.core

import android.text.TextUtils
import android.util.Log

import com.landaren.astrolabe.oom_plugin.util.OOMUtil

import java.io.File

object OOMSignalHandler {

    @Volatile
    private var sIsLibLoaded = false
    private var defaultHandler: Thread.UncaughtExceptionHandler? = null
    private const val APM_SIGNAL_OOM_LIB = "APMSignalOOM"

    @Synchronized
    fun oomInit(OOMDir: String, lifecycleId: String) {
        runCatching {
            // After a successful load, later calls are ignored, even with a different directory or
            // lifecycle id.
            if (sIsLibLoaded) {
                return
            }
            if (TextUtils.isEmpty(OOMDir)) {
                return
            }
            val file = File(OOMDir)
            if (!file.exists()) {
                file.mkdirs()
            }
            // If loading throws, the flag stays false and runCatching swallows the error. A later
            // call can then retry, and getOOMScore keeps returning 0.
            System.loadLibrary(APM_SIGNAL_OOM_LIB)
            sIsLibLoaded = true
            val signalFile = OOMDir + lifecycleId + OOMManager.OOM_SIGNAL_QUIT_SUFFIX
            nativeOOMSignalInit(signalFile)
            javaOOMSignalInit(signalFile)
        }
    }

    @Synchronized
    fun getOOMScore(): Int {
        return try {
            if (sIsLibLoaded) nativeGetOOMScore() else 0
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            0
        }
    }

    private fun javaOOMSignalInit(absoluteFileName: String): Unit? {
        return try {
            // The previous handler is kept so the crash can be passed on to it.
            defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler(object : Thread.UncaughtExceptionHandler {
                override fun uncaughtException(thread: Thread, throwable: Throwable) {
                    // The marker is written before delegating, so it exists on disk before the
                    // saved handler runs.
                    OOMUtil.writeFile(absoluteFileName)
                    val handler = defaultHandler
                    if (handler != null) {
                        // The saved handler is restored before it is called, so any later uncaught
                        // exception goes straight to it.
                        Thread.setDefaultUncaughtExceptionHandler(handler)
                        handler.uncaughtException(thread, throwable)
                    }
                }
            })
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    private external fun nativeOOMSignalInit(absoluteFileName: String): Int

    private external fun nativeGetOOMScore(): Int
}
