/*
 * Checks that the init pass reports every .oom record left by earlier runs, including an
 * unreadable one, and then deletes those files. The earlier record's accurate-OOM and stage flags
 * come out as OOMMark "1" and Stage "foreground". The user id set before init appears as UserId.
 */
package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.core.Astrolabe
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomDir
import com.landaren.astrolabe.runOOMInitPass
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.reportedOOMRecords
import com.landaren.astrolabe.writeOOMRecord
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class OOMUploadTest {

    @Test
    fun recordsOfEarlierRunsAreReportedThenDeleted() {
        val app = RuntimeEnvironment.getApplication()
        val dir = oomDir(app)
        writeOOMRecord(app, OOMRecord().setLifecycleId("earlier").setReportId("install-1").setAccurateOOM(true).setStage(true))
        // The malformed record is still reported, not skipped. Its report sorts first and carries
        // no OOMMark.
        File(dir + "broken.oom").writeText("{not json")
        // This is set before init so that it shows up in the reports.
        Astrolabe.userId = "user-1"

        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()))
        val printed = runOOMInitPass()
        val reports = reportedOOMRecords(printed).sortedBy { it.optString("LifecycleId") }
        assertEquals(2, reports.size)
        assertEquals(null, reports[0].opt("OOMMark"))
        val earlier = reports[1]
        assertEquals(listOf("1", "foreground", "earlier", "install-1", "user-1"),
            listOf("OOMMark", "Stage", "LifecycleId", "ReportId", "UserId").map { earlier.getString(it) })
        // Only the seeded names are checked, because this run's own record may also be in the
        // directory.
        assertEquals(emptyList<String>(), File(dir).list()!!.filter { it == "earlier.oom" || it == "broken.oom" })
    }
}
