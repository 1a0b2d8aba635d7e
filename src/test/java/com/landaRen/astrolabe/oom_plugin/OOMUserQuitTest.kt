/*
 * Checks quit markers. Records whose run left a .user or a .signal marker are dropped at the next
 * start without being reported, together with their markers. A record with neither marker is
 * reported. setUserQuit writes this run's .user marker only after the init pass has run.
 */
package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomDir
import com.landaren.astrolabe.runOOMInitPass
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.reportedLifecycleIds
import com.landaren.astrolabe.writeOOMRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OOMUserQuitTest {

    @Test
    fun userQuitMarksThisRunAndQuitMarkersDropTheirRecordsAtTheNextStart() {
        val app = RuntimeEnvironment.getApplication()
        val dir = oomDir(app)
        for (run in listOf("quit", "signal", "crash")) {
            writeOOMRecord(app, OOMRecord().setLifecycleId(run))
        }
        File(dir + "quit.user").writeText("")
        File(dir + "signal.signal").writeText("")
        val plugin = OOMPlugin(OOMConfig.Builder().build())
        initWithOOMPlugins(app, plugin)
        val userMarker = File(dir + Params.App.lifecycleId + ".user")
        // Before the init pass, the call creates no marker.
        plugin.setUserQuit()
        assertFalse(userMarker.exists())

        val printed = runOOMInitPass()
        // Only the run without any marker is reported.
        assertEquals(listOf("crash"), reportedLifecycleIds(printed))
        assertFalse(listOf("quit.user", "quit.oom", "signal.signal", "signal.oom").any { File(dir + it).exists() })

        // After the init pass, the same call writes this run's marker.
        plugin.setUserQuit()
        assertTrue(userMarker.exists())
    }
}
