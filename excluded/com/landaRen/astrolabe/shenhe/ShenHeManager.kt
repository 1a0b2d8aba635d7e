/*
 * Keeps one shared background thread and a map from business ID to ShenHe, so every registered
 * business posts its work to the same looper. add registers or replaces an entry under the
 * instance lock, and report looks an entry up and forwards the content to it.
 */
package com.landaren.astrolabe.shenhe

import android.content.Context
import android.os.HandlerThread
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.monitor.monitor.Monitor
import java.util.HashMap

class ShenHeManager private constructor() {
    companion object {
        const val TAG = "Reporter"
        private const val THREAD_NAME = TAG

        val instance = Reporter.holder
    }

    private object Reporter {
        val holder = ShenHeManager()
    }

    private val shenheMap = HashMap<String, ShenHe?>()
    private var handlerThread = HandlerThread(THREAD_NAME).apply {
        start()
    }

    init {
        log.v(TAG, "shenhe manager init")
    }

    @Synchronized
    fun add(context: Context, businessId: String?, config: ShenHeConfig) {
        businessId?.let {
            log.v(TAG, "add Shenhe businessId:$it")
            // Stores null when init fails, and a repeated ID replaces the previous instance; the
            // monitor event below is sent in both cases.
            shenheMap[it] = ShenHe.init(context, handlerThread, it, config)
            mapOf(
                "plugin_name" to TAG,
                "shenhe_business_id" to it,
                "report_tag" to "shenhe_init"
            ).let {
                Monitor.instance.monitor(it)
            }
        }
    }

    fun report(businessId: String?, content: String, isHighPriority: Boolean) {
        businessId?.let {
            log.v(TAG, "businessId:$it content:$content")
            synchronized(this) { shenheMap[businessId] }?.report(content, isHighPriority)
        }
    }
}
