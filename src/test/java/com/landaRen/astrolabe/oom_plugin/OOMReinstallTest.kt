/*
 * Checks that when the package's last update time differs from the install timestamp stored by the
 * previous run, the init pass reports no record left by that run and stores the new timestamp
 * instead. The test seeds the record and lifecycle state before init.
 */
package com.landaren.astrolabe.oom_plugin

import com.landaren.astrolabe.initWithOOMPlugins
import com.landaren.astrolabe.runOOMInitPass
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.reportedLifecycleIds
import com.landaren.astrolabe.writeOOMRecord
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OOMReinstallTest {

    @Test
    fun aNewInstallTimeDropsTheLastRunsRecord() {
        val app = RuntimeEnvironment.getApplication()
        writeOOMRecord(app, OOMRecord().setLifecycleId("last"))
        val sp = app.getSharedPreferences(OOMPlugin.SP_OOM_INFO, 0)
        LifecycleRecord.get(sp).setLastLifecycleId("last").setLastInstallTimestamp(1000L).update(sp)
        // The 2000 here differs from the stored 1000, which marks the earlier run as belonging to
        // an older install.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).lastUpdateTime = 2000L

        initWithOOMPlugins(app, OOMPlugin(OOMConfig.Builder().build()))
        val printed = runOOMInitPass()
        assertEquals(emptyList<String>(), reportedLifecycleIds(printed))
        // The stored timestamp is replaced by the package's current value.
        assertEquals(2000L, LifecycleRecord.get(sp).lastInstallTimestamp)
    }
}
