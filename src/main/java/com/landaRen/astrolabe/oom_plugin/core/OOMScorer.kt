/*
 * Tracks the process's OOM score for the current lifecycle. start() registers memory-pressure
 * callbacks and sends the first loop message, after which the manager's handler calls
 * updateOOMRecord on every loop pass and on each trim or low-memory event. Each update reads the
 * score from OOMSignalHandler, raises the stored maximum, appends the sample, and on Android R and
 * above rewrites the record file. The lifecycle id and the file path are fixed when the scorer is
 * constructed.
 */
package com.landaren.astrolabe.oom_plugin.core

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Message
import android.util.Log

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.oom_plugin.util.OOMUtil
import com.landaren.astrolabe.utils.Device

/**
 * oom分数处理类
 */
class OOMScorer(
    private val context: Context,
    SUFFIX: String,
    OOMDir: String,
    private val callback: IMessageCallback
) {

    /**
     * Only the R+ check in updateOOMRecord sets this, so below R the record is kept in memory and
     * never written.
     */
    @Volatile
    private var mCanOOMUpdateToLocal = false
    private val currentLifecycleId = Params.App.lifecycleId
    private val dumpFilePath = OOMDir + currentLifecycleId + SUFFIX

    /**
     * One record per scorer instance; every sample is added to it across updates.
     */
    private val record = OOMRecord().setReportId(Device.App.reportId).setLifecycleId(currentLifecycleId)

    private val lowMemoryCallback = object : ComponentCallbacks2 {

        override fun onConfigurationChanged(newConfig: Configuration) {}

        // Every trim level, including background trims, triggers an extra update.
        override fun onTrimMemory(level: Int) {
            dealLowMemoryCallback()
        }

        override fun onLowMemory() {
            dealLowMemoryCallback()
        }
    }

    fun start() {
        context.registerComponentCallbacks(lowMemoryCallback)
        val msg = Message.obtain()
        msg.what = OOMManager.MSG_LOOP_OOM_RECORD
        callback.deliverMessage(msg)
    }

    @Synchronized
    fun updateOOMRecord(): Unit? {
        return try {
            val OOMScore = OOMSignalHandler.getOOMScore()
            log.v("OOMPlugin", "loopUpdateOOMRecord OOMScore:$OOMScore")
            updateOOMRecord(OOMScore)
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    @Synchronized
    private fun updateOOMRecord(OOMScore: Int): Unit? {
        return try {
            // For example, with a stored maximum of 100, a score of 200 raises it to 200, and a
            // later 150 leaves it at 200.
            if (OOMScore > record.getMaxOOMScore()) {
                record.setMaxOOMScore(OOMScore)
            }
            record.offerOOMInfo(OOMScore, "0")

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !mCanOOMUpdateToLocal) {
                mCanOOMUpdateToLocal = true
            }
            if (mCanOOMUpdateToLocal) {
                log.v("OOMPlugin", "updateOOMRecord OOMScore to local")
                // Each pass rewrites the whole file with the full record. When content is null the
                // write is skipped and the previous file stays.
                val content = record.toContent()
                if (content != null) {
                    OOMUtil.writeFile(dumpFilePath, content)
                }
            }
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }

    /**
     * Posts a message instead of updating directly, so the update runs on the manager's handler
     * thread in order with the loop.
     */
    private fun dealLowMemoryCallback() {
        val updateMsg = Message.obtain()
        updateMsg.what = OOMManager.MSG_UPDATE_OOM_RECORD
        callback.deliverMessage(updateMsg)
    }
}
