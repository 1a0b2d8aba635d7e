/*
 * Checks how the exit reason of the last run, taken from ActivityManager's exit history, decides
 * whether the last run's OOM record is kept. One test runs the full OOM init pass; the others call
 * OOMSystemHistoryQuitChecker directly and report whether the record file still exists.
 * Build.BRAND is swapped for some cases because the signal-9 rule depends on the device brand.
 */
package com.landaren.astrolabe.oom_plugin

import android.app.ActivityManager
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED
import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import android.os.Build
import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.oomDir
import com.landaren.astrolabe.runOOMInitPass
import com.landaren.astrolabe.oom_plugin.check.OOMSystemHistoryQuitChecker
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.reportedLifecycleIds
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device
import com.landaren.astrolabe.writeOOMRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class OOMExitReasonTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dir = oomDir(app)

    private fun lastExit(reason: Int, importance: Int, status: Int = 0, description: String? = null) {
        // Adds an exit entry for this app's own process, with the given reason, importance, status
        // and description.
        shadowOf(app.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder().setProcessName(app.packageName).setReason(reason)
                .setImportance(importance).setStatus(status).setDescription(description).build()
        )
    }

    /**
     * The record is named last, the lifecycle id the checker is asked about.
     */
    private fun lastRecord() = writeOOMRecord(app, OOMRecord().setLifecycleId("last"))

    /**
     * Runs the exit-reason check alone, on this test's app, and tells whether the record stays.
     */
    private fun recordKept(brand: String = "google"): Boolean {
        // Device and BaseUtils are initialised directly, since Astrolabe.init is not run on this
        // path.
        Device.init(app)
        BaseUtils.init(app)
        val record = lastRecord()
        val realBrand = Build.BRAND
        // Set by reflection and restored in finally, so other tests see the real brand.
        ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
        try {
            OOMSystemHistoryQuitChecker(".oom", dir).checkSystemHistoryQuit("last")
        } finally {
            ReflectionHelpers.setStaticField(Build::class.java, "BRAND", realBrand)
        }
        return record.exists()
    }

    @Test
    fun lastExitOtherThanLowMemoryDropsItsRecordAndIsTracked() {
        val sp = app.getSharedPreferences(OOMPlugin.SP_OOM_INFO, 0)
        val installTime = app.packageManager.getPackageInfo(app.packageName, 0).lastUpdateTime
        // Points the saved lifecycle at the last record, with this install's update time.
        LifecycleRecord.get(sp).setLastLifecycleId("last").setLastInstallTimestamp(installTime).update(sp)
        lastRecord()
        lastExit(ApplicationExitInfo.REASON_USER_REQUESTED, IMPORTANCE_FOREGROUND)

        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()))
        val printed = runOOMInitPass()
        // A user-requested exit means the record is dropped, so no OOM record is reported; the
        // exit is tracked as abnormal instead, with its reason number in the message.
        assertEquals(emptyList<String>(), reportedLifecycleIds(printed))
        assertTrue(printed.contains("\"report_tag\":\"oom_abnormal_process_exit\""))
        assertTrue(printed.contains("\"message\":\"exit reason:${ApplicationExitInfo.REASON_USER_REQUESTED} "))
    }

    @Test
    fun lowMemoryExitKeepsTheRecord() {
        lastExit(ApplicationExitInfo.REASON_LOW_MEMORY, IMPORTANCE_CACHED)
        assertTrue(recordKept())
    }

    @Test
    fun isolatedOtherExitKeepsTheRecordOnlyInTheForeground() {
        lastExit(ApplicationExitInfo.REASON_OTHER, IMPORTANCE_FOREGROUND, description = "isolated not needed")
        // REASON_OTHER keeps the record only when the description is the isolated one and the
        // process was in the foreground; a cached process or any other description drops it.
        assertTrue(recordKept())
        lastExit(ApplicationExitInfo.REASON_OTHER, IMPORTANCE_CACHED, description = "isolated not needed")
        assertEquals(false, recordKept())
        lastExit(ApplicationExitInfo.REASON_OTHER, IMPORTANCE_FOREGROUND, description = "remove task")
        assertEquals(false, recordKept())
    }

    @Test
    fun foregroundSignal9KeepsTheRecordOnlyOnOppoVivoAndHonor() {
        lastExit(ApplicationExitInfo.REASON_SIGNALED, IMPORTANCE_FOREGROUND, status = 9)
        // A foreground exit with status 9 keeps the record for the three brands listed and drops
        // it for any other brand.
        assertTrue(recordKept("OPPO") && recordKept("vivo") && recordKept("HONOR"))
        assertEquals(false, recordKept("HUAWEI"))
        lastExit(ApplicationExitInfo.REASON_SIGNALED, IMPORTANCE_FOREGROUND, status = 15)
        // Status 15 drops the record even for a brand that keeps status 9.
        assertEquals(false, recordKept("OPPO"))
    }
}
