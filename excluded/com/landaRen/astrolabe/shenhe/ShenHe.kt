/*
 * Queues one business's reporting work on a caller-supplied thread. Construction posts an init
 * message and a report message delayed by config.timeInterval milliseconds, and each report call
 * posts a save message carrying the content and its priority. ShenHeHandlerCallback handles these
 * messages on that looper in queue order, so init is handled before any save. Without a thread
 * there is no handler, and every report is dropped.
 */
package com.landaren.astrolabe.shenhe

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.monitor.DBEvent
import com.landaren.astrolabe.monitor.Priority

class ShenHe private constructor(
    val context: Context,
    private val thread: HandlerThread?,
    val businessID: String,
    val config: ShenHeConfig
) {
    companion object {
        private const val WHAT_INIT = 0
        private const val WHAT_SAVE = 1
        private const val WHAT_REPORT = 2
        private const val TAG = "Shenhe"

        /**
         * Returns null when reportUrl is empty, so callers must handle a missing instance.
         */
        fun init(
            context: Context,
            thread: HandlerThread?,
            businessID: String,
            config: ShenHeConfig
        ): ShenHe? {
            // init 未成功不创建shenhe
            if (config.reportUrl.isEmpty()) {
                log.e(TAG, "reportUrl not config, init failed")
                return null
            }
            return ShenHe(context, thread, businessID, config)
        }
    }

    /**
     * Declared above the init block on purpose: initializers run top to bottom, so if it were
     * placed below, Handler would receive a null callback.
     */
    private val handlerCallback = ShenHeHandlerCallback(this)
    var storage: ShenheStorage? = null
    var handler: Handler? = null
        private set

    init {
        thread?.let {
            handler = Handler(it.looper, handlerCallback)
            handler?.sendEmptyMessage(WHAT_INIT)
            handler?.sendMessageDelayed(
                Message.obtain(handler, WHAT_REPORT, null),
                config.timeInterval
            )
        }
    }

    fun report(content: String, isHighPriority: Boolean) {
        val priority = if (isHighPriority) Priority.HIGH else Priority.NORMAL
        handler?.let {
            it.sendMessage(
                Message.obtain(
                    it,
                    WHAT_SAVE,
                    DBEvent(content, priority)
                )
            )
        }
    }
}
