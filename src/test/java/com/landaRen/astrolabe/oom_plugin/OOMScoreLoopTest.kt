/*
 * Checks periodic sampling with a 2000 ms loop interval. Work on the plugin's looper appends score
 * samples to this run's .oom record, and a low-memory callback adds one more sample. The record's
 * maxOOMScore must equal the largest sample. The steps depend on advancing virtual time in order,
 * and on idling the main looper so that the native library is loaded before the second sample.
 */
package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.idleMainLooper
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomDir
import com.landaren.astrolabe.oomLooper
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OOMScoreLoopTest {

    @Test
    fun scoreLoopWritesThisRunsRecordEveryLoopIntervalAndOnLowMemory() {
        val app = RuntimeEnvironment.getApplication()
        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().setLoopInterval(2000).build()))
        val record = File(oomDir(app) + Params.App.lifecycleId + ".oom")
        fun samples() = JSONObject(record.readText()).getJSONArray("oomInfos")

        // By 800 ms the first sample is already in the file.
        shadowOf(oomLooper()).idleFor(Duration.ofMillis(800))
        assertEquals(1, samples().length())
        idleMainLooper() // the native library loads on the main thread
        // After 1999 ms the count is still one. One more millisecond completes the 2000 ms
        // interval, and the second sample appears.
        shadowOf(oomLooper()).idleFor(Duration.ofMillis(1999))
        assertEquals(1, samples().length())
        shadowOf(oomLooper()).idleFor(Duration.ofMillis(1))
        assertEquals(2, samples().length())
        // The sampled score must fall between 1 and the process's real score plus 50 of slack.
        val realScore = File("/proc/self/oom_score").readText().trim().toInt()
        assertTrue(samples().getJSONObject(1).getInt("score") in 1..realScore + 50)

        app.onLowMemory()
        // Idling the looper lets any work posted by the callback run before the samples are
        // counted.
        shadowOf(oomLooper()).idle()
        assertEquals(3, samples().length())
        val scores = (0 until 3).map { samples().getJSONObject(it).getInt("score") }
        assertEquals(scores.max(), JSONObject(record.readText()).getInt("maxOOMScore"))
    }
}
