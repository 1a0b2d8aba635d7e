/*
 * Checks the crash-signal path. After the init pass and the main-looper work, the plugin prints
 * the path of this run's .signal marker. An exception thrown on another thread must then create
 * that file, and the exception must still reach the handler that was installed before init.
 */
package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.idleMainLooper
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomDir
import com.landaren.astrolabe.printedBy
import com.landaren.astrolabe.runOOMInitPass
import java.io.File
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OOMSignalTest {

    @Test
    fun uncaughtExceptionWritesThisRunsSignalMarkerAndReachesTheEarlierHandler() {
        val app = RuntimeEnvironment.getApplication()
        val received = mutableListOf<Throwable>()
        // This handler is installed before init, so the test can tell whether the plugin's handler
        // passes exceptions on to it.
        Thread.setDefaultUncaughtExceptionHandler { _, throwable -> received.add(throwable) }
        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()))
        val printed = runOOMInitPass() + printedBy { idleMainLooper() }
        val marker = File(oomDir(app) + Params.App.lifecycleId + ".signal")
        assertTrue(printed, printed.contains("signalInit " + marker.path))

        val crash = IllegalStateException("crash")
        // The join waits for the handlers to finish before the asserts run.
        Thread { throw crash }.apply { start(); join() }
        assertTrue(marker.exists())
        assertSame(crash, received.single())
    }
}
