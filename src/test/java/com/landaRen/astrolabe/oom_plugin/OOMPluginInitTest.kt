/*
 * Sets up a previous run that ended for low memory while in the background, then inits two OOM
 * plugins. Advancing the OOM looper to one millisecond short of 800 ms shows the init pass has not
 * run; the next millisecond runs it once. The pass reports the old record, stamps the current
 * lifecycle into the saved LifecycleRecord, and only one OOM handler thread exists.
 */
package com.landaren.astrolabe.oom_plugin

import android.app.ApplicationExitInfo
import com.landaren.astrolabe.awaitUploads
import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomLooper
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.printedBy
import com.landaren.astrolabe.reportedOOMRecords
import com.landaren.astrolabe.writeOOMRecord
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager

@RunWith(RobolectricTestRunner::class)
class OOMPluginInitTest {

    @Test
    fun firstPluginStartsAManagerWhoseInitPassRunsOnce800msLater() {
        val app = RuntimeEnvironment.getApplication()
        // the last run ended for low memory while in the background
        val sp = app.getSharedPreferences(OOMPlugin.SP_OOM_INFO, 0)
        val installTime = app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
        // setLastStage(false) marks the last run as background; the record itself says stage true,
        // but the report below says background, so the reported stage comes from the lifecycle.
        LifecycleRecord.get(sp).setLastLifecycleId("last").setLastStage(false).setLastInstallTimestamp(installTime).update(sp)
        writeOOMRecord(app, OOMRecord().setLifecycleId("last").setReportId("r1").setStage(true))
        shadowOf(app.getSystemService(android.app.ActivityManager::class.java)).addApplicationExitInfo(
            ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_LOW_MEMORY).build()
        )

        // Two plugins are added, but only one manager and handler thread are started.
        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()), OOMPlugin(OOMConfig.Builder().build()))
        shadowOf(oomLooper()).idleFor(Duration.ofMillis(799))
        // At 799 ms the pass has not run, so the saved lifecycle still names last.
        assertEquals("last", LifecycleRecord.get(sp).lastLifecycleId)

        val printed = printedBy {
            shadowOf(oomLooper()).idleFor(Duration.ofMillis(1))
            awaitUploads()
        }
        val saved = LifecycleRecord.get(sp)
        assertEquals(Params.App.lifecycleId, saved.lastLifecycleId)
        // After the pass the saved lifecycle holds this run's id, with stage true, and keeps the
        // same install time.
        assertTrue(saved.lastStage)
        assertEquals(installTime, saved.lastInstallTimestamp)
        val report = reportedOOMRecords(printed).single()
        // The report marks the record as background, with OOMMark 0 and the old lifecycle id.
        assertEquals(listOf("background", "0", "last"), listOf("Stage", "OOMMark", "LifecycleId").map { report.getString(it) })
        assertEquals(1, Thread.getAllStackTraces().keys.count { it.name == "OOMHandlerThread" })
    }
}
