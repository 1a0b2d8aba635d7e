/*
 * Shared helpers for the Astrolabe tests. RecordingPlugin logs each setup step and whether init
 * ran on the main thread; printedBy captures standard output so tests can read the native calls
 * and reports. The OOM helpers find the OOM handler thread's looper, write records into the folder
 * the plugin reads, init Astrolabe with OOM plugins, and advance that looper and the upload
 * executor so queued work completes before assertions.
 */
package com.landaren.astrolabe

import android.os.Looper
import com.landaren.astrolabe.core.info.ACCBaseConfig
import com.landaren.astrolabe.core.plugin.BasePlugin
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import org.json.JSONObject
import org.robolectric.Shadows.shadowOf

/**
 * A plugin that records what Astrolabe does with it, and on which thread.
 */
class RecordingPlugin(private val name: String, private val events: MutableList<String>) : BasePlugin<ACCBaseConfig>() {
    var initOnMainThread = false

    override fun parseInitACCConfigData(data: Any): ACCBaseConfig {
        events.add("$name.parse")
        // Stores the parsed config in accConfig and returns that same object.
        accConfig = ACCBaseConfig()
        return accConfig
    }

    override fun init() {
        // Compares loopers to record whether init ran on the main thread.
        initOnMainThread = Looper.myLooper() == Looper.getMainLooper()
        events.add("$name.init")
    }

    override fun start() {
        events.add("$name.start")
    }

    override fun stop() {}

    override fun destroy() {}

    override fun getID(): Int = 1

    override fun getNAME(): String = name

    override fun getVERSION(): String = "1"
}

/**
 * Runs the block and returns what it printed, the native stand-ins' printout included.
 */
fun printedBy(block: () -> Unit): String {
    // Swapped for the whole block, so output from other threads during the block is captured too.
    val original = System.out
    val buffer = ByteArrayOutputStream()
    // Autoflush is on, so every println reaches the buffer before it is read.
    System.setOut(PrintStream(buffer, true))
    try {
        block()
    } finally {
        // Restored in finally so a throwing block does not leave output captured.
        System.setOut(original)
    }
    // Echoes the captured text to the real output so it still shows in the test log.
    print(buffer)
    return buffer.toString()
}

/**
 * Runs every task currently due on the main looper, including work that init posts there.
 */
fun idleMainLooper() = shadowOf(Looper.getMainLooper()).idle()

/**
 * The OOM plugin's handler thread's looper, once its manager has started.
 */
fun oomLooper(): Looper =
    (Thread.getAllStackTraces().keys.first { it.name == "OOMHandlerThread" } as android.os.HandlerThread).looper

/**
 * Ends with a slash so a record file name can be appended directly.
 */
fun oomDir(app: android.app.Application) = app.getExternalFilesDir("")!!.absolutePath + "/astrolabeOOM/"

/**
 * Stores the record in the OOM folder as the plugin names it, <lifecycleId>.oom, and returns its file.
 */
fun writeOOMRecord(app: android.app.Application, record: com.landaren.astrolabe.oom_plugin.record.OOMRecord) =
    File(oomDir(app) + record.lifecycleId + ".oom").apply { parentFile!!.mkdirs(); writeText(record.toContent()!!) }

/**
 * Inits Astrolabe as a game does, with the given OOM plugins, and runs the main-thread work.
 */
fun initWithOOMPlugins(app: android.app.Application, vararg plugins: com.landaren.astrolabe.oom_plugin.OOMPlugin) {
    // Plugins are added in the order given, and idling the main looper then runs the setup that
    // init posts.
    com.landaren.astrolabe.core.Astrolabe.init(app, com.landaren.astrolabe.core.Astrolabe.Builder(
        com.landaren.astrolabe.core.Astrolabe.ConfigParams(appId = "app-1", appSecret = "secret",
            compileType = com.landaren.astrolabe.core.Astrolabe.CompileType.RELEASE,
            area = com.landaren.astrolabe.core.Astrolabe.AREA.CN)
    ).apply { plugins.forEach { addPlugin(it) } })
    idleMainLooper()
}

/**
 * Runs the OOM manager's init pass, 800 ms after start, and the uploads it queues; returns what
 * was printed meanwhile.
 */
fun runOOMInitPass() = printedBy {
    // Advances the OOM looper's clock by 800 ms, which is when the init pass is due.
    shadowOf(oomLooper()).idleFor(java.time.Duration.ofMillis(800))
    awaitUploads()
}

/**
 * Waits for the uploads that the executor has queued, then for the OOM thread's follow-up work.
 */
fun awaitUploads() {
    // Blocks until the executor has run an empty task queued after the uploads; the OOM looper is
    // then idled for any work those uploads post.
    com.landaren.astrolabe.core.common.executor.submit {}.get()
    shadowOf(oomLooper()).idle()
}

/**
 * The params of the OOM records that the native core was given, in the order reported.
 */
fun reportedOOMRecords(printed: String) = printed.lines().filter { it.contains("] report OOMPlugin ") }
    .map { JSONObject(it.substringAfter("] report OOMPlugin ")) }

/**
 * optString yields an empty string for a record that has no LifecycleId.
 */
fun reportedLifecycleIds(printed: String) = reportedOOMRecords(printed).map { it.optString("LifecycleId") }
