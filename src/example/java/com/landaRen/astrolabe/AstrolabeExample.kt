/*
 * Seeds the OOM directory with a record from an earlier run, inits Astrolabe with two plugins,
 * then advances the main looper and the OOM plugin's handler thread by hand. Robolectric runs
 * queued work only when told to. Paths are built by plain concatenation, so the directory keeps
 * its trailing slash.
 */
package com.landaren.astrolabe

import android.app.Application
import android.os.HandlerThread
import android.os.Looper
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.core.common.executor
import com.landaren.astrolabe.oom_plugin.OOMConfig
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.replay_plugin.ReplayPlugin
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The SDK's start: a game's plain Application inits Astrolabe with the replay and OOM plugins and
 * sets a user id and region. The native core's stand-in prints what it receives; this prints the OOM
 * plugin's record file. It checks nothing.
 */
@RunWith(RobolectricTestRunner::class)
class AstrolabeExample {

    @Test
    fun run() {
        val app: Application = RuntimeEnvironment.getApplication()
        // an OOM record that an earlier run of the game left behind
        val oomDir = app.getExternalFilesDir("")!!.absolutePath + "/astrolabeOOM/"
        // writeText creates no parent directories, so the directory must exist first.
        File(oomDir).mkdirs()
        File(oomDir + "earlier-run.oom").writeText(
            OOMRecord().setLifecycleId("earlier-run").setReportId("earlier-install").setMaxOOMScore(900).toContent()!!
        )

        Astrolabe.init(app, Astrolabe.Builder(
            Astrolabe.ConfigParams(appId = "example-app", appSecret = "example-secret", appVersion = "1.0.0",
                compileType = Astrolabe.CompileType.DEBUG, area = Astrolabe.AREA.OS)
        ).apply {
            addPlugin(ReplayPlugin())
            addPlugin(OOMPlugin(OOMConfig.Builder().build()))
        })
        Astrolabe.userId = "example-user"
        Astrolabe.region = "eu"

        // let 11 s pass: the OOM plugin's init pass, then its score loop
        val oomLooper = (Thread.getAllStackTraces().keys.first { it.name == "OOMHandlerThread" } as HandlerThread).looper
        // Runs what init posted to the main thread before the OOM thread takes its first step.
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(oomLooper).idleFor(Duration.ofMillis(800))
        shadowOf(Looper.getMainLooper()).idle()
        shadowOf(oomLooper).idleFor(Duration.ofSeconds(10))
        // The executor is one thread that takes tasks in order, so waiting on an empty task
        // returns only after every earlier task has finished.
        executor.submit {}.get()
        // Then runs what those tasks posted back to the OOM thread.
        shadowOf(oomLooper).idle()

        // This run's record is named after its lifecycle id, a UUID made once per process.
        val record = File(oomDir + Params.App.lifecycleId + ".oom")
        println("OOM record file ${record.name}: ${record.readText()}")
        println("OOM records left in ${oomDir}: ${File(oomDir).list()!!.toList()}")
    }
}
