/*
 * Tests two flags. The first test shows that lastStage in the shared preferences follows the app
 * between foreground and background, including for a screen that was already visible before the
 * callbacks were registered. The second shows that a memory callback sets sIsAccurateOOM only once
 * START_ACCURATE_OOM_CALLBACK_INTERVAL has passed since the registration time given to the plugin.
 */
package com.landaren.astrolabe.oom_plugin

import android.app.Activity
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomLooper
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import java.time.Duration
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
class OOMStageTest {
    class GameActivity : Activity()

    @Test
    fun storedStageFollowsForegroundAndBackground() {
        val app = RuntimeEnvironment.getApplication()
        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()))
        // the first screen is up before the init pass registers the OOM callbacks
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup()
        /**
         * Running the looper lets the init pass record the visible screen as foreground.
         */
        shadowOf(oomLooper()).idleFor(Duration.ofMillis(800))
        val sp = app.getSharedPreferences(OOMPlugin.SP_OOM_INFO, 0)
        assertTrue(LifecycleRecord.get(sp).lastStage)

        /**
         * Stopping the only activity puts the app in the background.
         */
        activity.pause().stop()
        assertFalse(LifecycleRecord.get(sp).lastStage)
        activity.start()
        assertTrue(LifecycleRecord.get(sp).lastStage)
    }

    @Test
    fun memoryCallbackMarksAccurateOOMOnlyAfter800ms() {
        val app = RuntimeEnvironment.getApplication()
        // The registration time is the current clock, so the interval is counted from this point.
        OOMPlugin.registerMemoryComponentCallback(app, android.os.SystemClock.elapsedRealtime())
        // A callback with no elapsed time leaves the flag false.
        app.onLowMemory()
        assertFalse(OOMPlugin.sIsAccurateOOM)
        // Advancing by exactly the interval is enough, so the bound is inclusive.
        ShadowSystemClock.advanceBy(Duration.ofMillis(OOMPlugin.START_ACCURATE_OOM_CALLBACK_INTERVAL))
        app.onTrimMemory(0)
        assertTrue(OOMPlugin.sIsAccurateOOM)
    }
}
