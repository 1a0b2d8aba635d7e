/*
 * Uses the Android R exit-history API to decide whether the last lifecycle's marker
 * "<OOMDir><lastLifecycleId><SUFFIX>" should be kept. Only the single most recent exit of this
 * app's package is examined. Any exit other than exit-self or unknown is reported to
 * OOMTrackManager as an abnormal exit. The marker is deleted unless the exit is low memory or one
 * of the special foreground cases below. Below R nothing is checked and Unit is returned.
 */
package com.landaren.astrolabe.oom_plugin.check

import android.app.ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
import android.app.ApplicationExitInfo
import android.os.Build
import android.util.Log
import com.landaren.astrolabe.oom_plugin.OOMPlugin.Companion.OOM_PLUGIN_NAME
import com.landaren.astrolabe.oom_plugin.track.OOMTrackManager
import com.landaren.astrolabe.oom_plugin.util.OOMUtil
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.Device

/**
 * Description: 检查Android.R系统历史退出原因并删除OOM记录
 */
class OOMSystemHistoryQuitChecker(private val SUFFIX: String, private val OOMDir: String) {

    fun checkSystemHistoryQuit(lastLifecycleId: String): Unit? {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 安卓R 获取上次退出的状态
                val am = BaseUtils.getActivityManager() ?: return null
                val filterCurrentProcessName: String? = Device.App.packageName
                // pid 0 matches every process of the package, and maxNum 1 limits the result to
                // the latest exit.
                val historyExitList = am.getHistoricalProcessExitReasons(filterCurrentProcessName, 0, 1)
                if (historyExitList.isNotEmpty()) {
                    Log.v(
                        OOM_PLUGIN_NAME,
                        "exit reason:${historyExitList[0].reason} status:${historyExitList[0].status} " +
                                "description:${historyExitList[0].description} " +
                                "importance:${historyExitList[0].importance}"
                    )
                    // Example: REASON_CRASH is reported, while REASON_EXIT_SELF and REASON_UNKNOWN
                    // are not. Reporting is independent of whether the marker is later deleted.
                    if (historyExitList[0].reason != ApplicationExitInfo.REASON_EXIT_SELF && historyExitList[0].reason != ApplicationExitInfo.REASON_UNKNOWN) {
                        val abnormalUserExit =
                            "exit reason:${historyExitList[0].reason} status:${historyExitList[0].status} " +
                                    "description:${historyExitList[0].description} " +
                                    "importance:${historyExitList[0].importance}"
                        // 主动退出及未知原因以外的情况作为异常退出上报
                        OOMTrackManager.report("oom_abnormal_process_exit", null, abnormalUserExit)
                    }
                    // 低内存退出以外的情况不视为OOM，删除记录
                    var userQuit = historyExitList[0].reason != ApplicationExitInfo.REASON_LOW_MEMORY
                    // REASON_OTHER is normally treated as a user quit; it is kept as a possible
                    // OOM only when the description mentions "isolated" and the process was in the
                    // foreground.
                    if (historyExitList[0].reason == ApplicationExitInfo.REASON_OTHER) {
                        val description = historyExitList[0].description
                        if (description != null && description.contains("isolated") && historyExitList[0].importance == IMPORTANCE_FOREGROUND) {
                            userQuit = false
                        }
                    }
                    // 特殊适配，OPPO/VIVO/HONOR系列手机前台被信号9杀死时保留记录
                    if (OOMUtil.isOPPOSeries || OOMUtil.isVIVOSeries || OOMUtil.isHONORSeries) {
                        // On the device series flagged by OOMUtil, a signaled exit with status 9
                        // while in the foreground also keeps the record.
                        if (historyExitList[0].reason == ApplicationExitInfo.REASON_SIGNALED && historyExitList[0].status == 9 && historyExitList[0].importance == IMPORTANCE_FOREGROUND) {
                            userQuit = false
                        }
                    }
                    // Trace: REASON_LOW_MEMORY gives userQuit false and the marker stays;
                    // REASON_EXIT_SELF gives userQuit true, no report, and the marker is deleted.
                    if (userQuit) {
                        Log.v(OOM_PLUGIN_NAME, "deleteFile:${OOMDir}$lastLifecycleId$SUFFIX")
                        OOMUtil.deleteFile("${OOMDir}$lastLifecycleId$SUFFIX")
                    }
                }
            }
            // Unit means the check ran or was skipped for an older SDK; null means an exception
            // was caught or the ActivityManager was missing.
            return Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            return null
        }
    }


}
