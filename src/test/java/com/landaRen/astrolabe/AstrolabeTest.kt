/*
 * Each test reads the outcome of one shared init, done by whichever test runs first. The plugins
 * and the event list live in the companion, so every test instance sees the same objects. The
 * printed output of that init is kept in initOutput so later tests can check the native calls and
 * reports it made.
 */
package com.landaren.astrolabe

import org.robolectric.RuntimeEnvironment
import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.monitor.monitor.Monitor
import com.landaren.astrolabe.replay_plugin.ReplayPlugin
import com.landaren.astrolabe.utils.native_.astrolabeNativeWrapper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * One Astrolabe per process: the first test to run inits it from a background thread, with a user
 * id and region set before init; every test then reads what that init did.
 */
@RunWith(RobolectricTestRunner::class)
class AstrolabeTest {
    companion object {
        /**
         * Shared by first and second, so the order of their setup steps is recorded in one list.
         */
        val events = mutableListOf<String>()
        val first = RecordingPlugin("first", events)
        val second = RecordingPlugin("second", events)
        val replay = ReplayPlugin()
        /**
         * The events seen right after init returns on the background thread, before the main
         * looper has run anything.
         */
        var postedBeforeIdle = listOf<String>()
        var initOutput = ""
    }

    @Before
    fun initOnce() {
        // Once any test has done the init, later tests skip it and only read its results.
        if (Astrolabe.isInit()) return
        val app = RuntimeEnvironment.getApplication()
        Astrolabe.userId = "user-1"
        Astrolabe.region = "eu"
        initOutput = printedBy {
            val builder = Astrolabe.Builder(
                Astrolabe.ConfigParams(appId = "app-1", appSecret = "secret", appVersion = "3.0",
                    compileType = Astrolabe.CompileType.RELEASE, area = Astrolabe.AREA.OS)
            ).apply {
                addPlugin(first)
                addPlugin(second)
                // first is added twice; the event list and allPlugins show that it is set up and
                // listed only once.
                addPlugin(first)
                addPlugin(replay)
            }
            // init is called off the main thread, so plugin setup is posted to the main looper,
            // which idleMainLooper then runs.
            val caller = Thread { Astrolabe.init(app, builder) }
            caller.start()
            caller.join()
            postedBeforeIdle = events.toList()
            idleMainLooper()
        }
    }

    @Test
    fun initSetsUpEveryPluginInOrderOnTheMainThread() {
        // Nothing ran before the main looper was idled.
        assertEquals(emptyList<String>(), postedBeforeIdle)
        assertEquals(
            listOf("first.parse", "first.init", "first.start", "second.parse", "second.init", "second.start"),
            events
        )
        assertTrue(first.initOnMainThread && second.initOnMainThread)
        assertTrue(first.getContext() != null && first.reportEventDispatch != null)
        val lines = initOutput.lines()
        val initLine = lines.indexOfFirst { it.contains("] init {") }
        assertTrue(lines[initLine].contains("\"AppId\":\"app-1\"") && lines[initLine].contains("\"Area\":\"os\""))
        // The plugins are started only after the native init line is printed.
        assertTrue(lines.indexOfFirst { it.endsWith("] startPlugin") } > initLine)
        // The startup report is sent exactly once.
        assertEquals(1, lines.count { it.contains("\"report_tag\":\"startup\"") })

        val apm = Astrolabe.getAPM()
        val again = printedBy {
            // A second init with the same params prints nothing, keeps the same APM and sets up no
            // plugin again, so events stays at 6.
            Astrolabe.init(RuntimeEnvironment.getApplication(), Astrolabe.Builder(apm!!.params))
            idleMainLooper()
        }
        assertSame(apm, Astrolabe.getAPM())
        assertEquals("", again)
        assertEquals(6, events.size)
    }

    @Test
    fun keyDataReachesPluginsAndNativeCore() {
        assertEquals("user-1", first.keyData["UserId"])
        assertEquals("eu", second.keyData["Region"])
        assertTrue(initOutput.contains("\"UserId\":\"user-1\"") && initOutput.contains("\"Region\":\"eu\""))

        // Setting the channel after init pushes it to every plugin, replay included, and to the
        // native config with that key alone.
        val printed = printedBy { Astrolabe.channel = "store" }
        assertEquals("store", first.keyData["Channel"])
        assertEquals("store", replay.keyData["Channel"])
        assertTrue(printed.contains("] setConfig {\"Channel\":\"store\"}"))
    }

    @Test
    fun areaIsFixedWhenTheConfigIsNotAreaSensitive() {
        // With areaSensitive left false, setArea changes nothing and prints nothing, so every
        // layer keeps OS.
        val printed = printedBy { Astrolabe.setArea(Astrolabe.AREA.CN) }
        assertEquals(Astrolabe.AREA.OS, Astrolabe.internalArea)
        assertEquals("os", Monitor.getInstance().area)
        assertEquals("os", first.keyData["Area"])
        assertEquals("", printed)
    }

    @Test
    fun getPluginFindsTheFirstOfAClass() {
        // getPlugin returns the first plugin of the given class, or null when none was added.
        assertSame(first, Astrolabe.getAPM()!!.getPlugin(RecordingPlugin::class.java))
        assertSame(replay, Astrolabe.getAPM()!!.getPlugin(ReplayPlugin::class.java))
        assertNull(Astrolabe.getAPM()!!.getPlugin(com.landaren.astrolabe.oom_plugin.OOMPlugin::class.java))
        assertEquals(listOf(first, second, replay), Astrolabe.getAPM()!!.allPlugins)
    }

    @Test
    fun replayPluginInstallsReplayThroughNativeCore() {
        val lines = initOutput.lines()
        assertEquals(1, lines.count { it.endsWith("] installReplayPlugin") })
        // The replay install happens once, before the plugins are started.
        assertTrue(lines.indexOfFirst { it.endsWith("] installReplayPlugin") } < lines.indexOfFirst { it.endsWith("] startPlugin") })
        // The app secret from ConfigParams reaches the native config values.
        assertTrue(astrolabeNativeWrapper.config.values.has("AppSecret"))
    }
}
