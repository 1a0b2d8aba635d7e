/*
 * Runs the OOM-tracking startup and all later record work on one background handler thread.
 * start() queues an init message 800 ms ahead, and the init branch runs once per process. It reads
 * the previous lifecycle record from shared preferences and runs the reinstall, system-history,
 * signal-quit and user-quit checks over files in OOMDir. It then saves the current lifecycle,
 * updates the previous lifecycle's record, passes records to the upload checker, arms the signal
 * handler and starts the scorer. The scorer sends its messages back through IMessageCallback, so
 * its record updates run one after another on the same thread.
 */
package com.landaren.astrolabe.oom_plugin.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import android.util.Log

import com.landaren.astrolabe.core.common.Params
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.OOMConfig
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.oom_plugin.check.OOMLastLifecycleRecordChecker
import com.landaren.astrolabe.oom_plugin.check.OOMQuitChecker
import com.landaren.astrolabe.oom_plugin.check.OOMRecordUploadChecker
import com.landaren.astrolabe.oom_plugin.check.OOMReinstallChecker
import com.landaren.astrolabe.oom_plugin.check.OOMSystemHistoryQuitChecker
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.oom_plugin.util.OOMUtil
import com.landaren.astrolabe.utils.BaseUtils

class OOMManager(
    private val context: Context,
    private val plugin: OOMPlugin,
    private val sp: SharedPreferences?,
    private val OOMDir: String,
    private val config: OOMConfig
) : Handler.Callback,
    IMessageCallback {

    companion object {
        /**
         * Files are named OOMDir + lifecycleId + suffix: for lifecycle "abc" the record is OOMDir
         * + "abc.oom". Because the parts are joined as plain strings, OOMDir must end with a path
         * separator for the files to land inside it.
         */
        const val OOM_RECORD_SUFFIX = ".oom"
        const val OOM_SIGNAL_QUIT_SUFFIX = ".signal"
        private const val OOM_USER_QUIT_SUFFIX = ".user"
        private const val MSG_INIT = 1
        const val MSG_LOOP_OOM_RECORD = 2
        const val MSG_UPDATE_OOM_RECORD = 3
        const val MSG_DELETE_OOM_RECORD = 4

        /**
         * Static, so it is shared by every instance in the process. Volatile because
         * setUserEnterOrQuit reads it on callers' threads while the handler thread writes it.
         */
        @Volatile
        private var sIsOOMManagerStarted = false
    }

    /**
     * The thread is started here so that its looper exists when the handler on the next line is
     * built.
     */
    private val mOOMHandlerThread = HandlerThread("OOMHandlerThread").apply { start() }
    private var mOOMHandler: Handler? = Handler(mOOMHandlerThread.looper, this)

    /**
     * Built eagerly, but it only registers callbacks and starts looping when the init branch calls
     * start().
     */
    private val mOOMScoreChecker = OOMScorer(context, OOM_RECORD_SUFFIX, OOMDir, this)

    /**
     * Messages sent here from the scorer or the upload checker are handled in handleMessage on the
     * handler thread.
     */
    override fun deliverMessage(msg: Message) {
        this.mOOMHandler?.sendMessage(msg)
    }

    override fun deliverMessageDelayed(msg: Message, delayMillis: Long) {
        this.mOOMHandler?.sendMessageDelayed(msg, delayMillis)
    }

    override fun handleMessage(msg: Message): Boolean {
        // Any throwable is swallowed, so a failing check cannot kill the handler thread. If init
        // throws, its remaining steps are skipped and the started flag stays false.
        runCatching {
            when (msg.what) {
                MSG_INIT -> {
                    // A repeated MSG_INIT, for example from a second instance or a second start()
                    // call, skips all of the checks.
                    if (!sIsOOMManagerStarted) {
                        // 获取上一个启动周期：上一个run id、上一次是否调用onResume、上次安装的时间
                        val currentLifecycleId = Params.App.lifecycleId
                        val lastLifecycleRecord = LifecycleRecord.get(sp)
                        // These previous-lifecycle values are copied into locals before the record
                        // is overwritten, so the later checks see the old run.
                        val lastLifecycleId = lastLifecycleRecord.lastLifecycleId
                        val lastStage = lastLifecycleRecord.lastStage
                        val oldInstallTime = lastLifecycleRecord.lastInstallTimestamp

                        // 检测是否被重装过
                        val newInstallTime = OOMReinstallChecker(
                            OOM_RECORD_SUFFIX,
                            OOMDir
                        ).checkReinstallOOMRecord(context, lastLifecycleId, oldInstallTime)

                        // The system-history quit check runs only on API 30 and above.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                            OOMSystemHistoryQuitChecker(
                                OOM_RECORD_SUFFIX,
                                OOMDir
                            )
                                .checkSystemHistoryQuit(lastLifecycleId)
                        }

                        // 检查OOM退出信息
                        OOMQuitChecker(
                            OOM_SIGNAL_QUIT_SUFFIX,
                            OOMDir
                        ).checkQuitOOMRecord()
                        // This checks the user-quit marker files that setUserEnterOrQuit writes
                        // and deletes.
                        OOMQuitChecker(
                            OOM_USER_QUIT_SUFFIX,
                            OOMDir
                        ).checkQuitOOMRecord()

                        lastLifecycleRecord.setLastInstallTimestamp(newInstallTime)
                            .setLastLifecycleId(currentLifecycleId)
                            .setLastStage(true)
                            .update(sp)

                        // 处理上次的run
                        val checker = OOMLastLifecycleRecordChecker(OOMDir)
                        checker.updateLastLifecycleOOMRecord(
                            lastLifecycleId,
                            OOMPlugin.sIsAccurateOOM,
                            lastStage
                        )

                        // 上报
                        OOMRecordUploadChecker(
                            plugin,
                            OOM_RECORD_SUFFIX,
                            OOMDir,
                            this
                        ).uploadOOMRecords()

                        // Posted to the main thread and run asynchronously. The scorer can
                        // therefore start before the native library is loaded, and until it is,
                        // its reads get a score of 0.
                        Handler(Looper.getMainLooper()).post {
                            OOMSignalHandler.oomInit(OOMDir, currentLifecycleId)
                        }

                        mOOMScoreChecker.start()
                        BaseUtils.registerActivityLifecycleCallbacks(OOMActivityLifecycleCallbacks())
                    }
                    sIsOOMManagerStarted = true
                }
                // Self-rescheduling: each pass queues the next one after config.loopInterval.
                // OOMScorer.start sends the first message.
                MSG_LOOP_OOM_RECORD -> {
                    mOOMScoreChecker.updateOOMRecord()
                    // A fresh Message is needed because the handler recycles the one it has just
                    // delivered.
                    val msg = Message.obtain()
                    msg.what = MSG_LOOP_OOM_RECORD
                    deliverMessageDelayed(msg, config.loopInterval)
                }
                MSG_UPDATE_OOM_RECORD -> {
                    // A one-off update triggered by memory-pressure callbacks; unlike the loop
                    // branch, it schedules nothing further.
                    mOOMScoreChecker.updateOOMRecord()
                }
                MSG_DELETE_OOM_RECORD -> {
                    val delete = msg.obj
                    // Only a String path is deleted; any other obj is ignored, but the log line
                    // still runs.
                    if (delete is String) {
                        OOMUtil.deleteFile(delete)
                    }
                    log.v("OOMPlugin", "deleteFile")
                }
            }
        }
        // Returning true tells Handler that the message was consumed.
        return true
    }

    fun start() {
        // Init is deferred by 800 ms and then runs on the handler thread, not on the caller's
        // thread.
        mOOMHandler?.sendEmptyMessageDelayed(MSG_INIT, 800)
    }

    /**
     * Creates the user-quit marker for this lifecycle when isQuit is true and deletes it
     * otherwise. Nothing happens until init has set the started flag. Returns null if a throwable
     * was caught.
     */
    @Synchronized
    fun setUserEnterOrQuit(isQuit: Boolean): Unit? {
        return try {
            if (sIsOOMManagerStarted) {
                val path = OOMDir + Params.App.lifecycleId + OOM_USER_QUIT_SUFFIX
                if (isQuit) {
                    OOMUtil.writeFile(path)
                } else {
                    OOMUtil.deleteFile(path)
                }
            }
            Unit
        } catch (e: Throwable) {
            Log.e("BaseUtils", "Throwable:$e")
            null
        }
    }
}
