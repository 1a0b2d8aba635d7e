/*
 * Compares the package's lastUpdateTime with the stored one. On a change, it deletes the previous
 * run's record at OOMDir + lastLifecycleId + SUFFIX. The path is plain concatenation, so OOMDir
 * needs its trailing separator.
 */
package com.landaren.astrolabe.oom_plugin.check

import android.content.Context
import android.util.Log
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.OOMPlugin.Companion.OOM_PLUGIN_NAME
import com.landaren.astrolabe.oom_plugin.util.OOMUtil

/**
 * Description: 检查重装并删除上个生命周期的OOM记录
 */
class OOMReinstallChecker(private val SUFFIX: String, private val OOMDir: String) {

    /**
     * Returns the app's current install/update time. When it differs from oldInstallTime the app
     * was reinstalled or updated, which is no OOM, so the last lifecycle's record is deleted.
     */
    fun checkReinstallOOMRecord(context: Context, lastLifecycleId: String, oldInstallTime: Long): Long = try {
        val newInstallTime = context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        // A stored time of 0, LifecycleRecord's default, differs from any real time, so the first
        // check attempts the delete.
        if (newInstallTime != oldInstallTime) {
            log.v(OOM_PLUGIN_NAME, "reinstall deleteFile:${OOMDir}$lastLifecycleId$SUFFIX")
            OOMUtil.deleteFile("${OOMDir}$lastLifecycleId$SUFFIX")
        }
        newInstallTime
    } catch (e: Throwable) {
        Log.e("BaseUtils", "Throwable:$e")
        // Any failure returns the stored time unchanged.
        oldInstallTime
    }
}
