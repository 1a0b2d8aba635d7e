/*
 * Uploads each local record whose file name ends in SUFFIX. Each file is parsed into a parameter
 * map, and an OOMUploadTask is submitted to the shared executor with that map and the file path.
 * On success, an MSG_DELETE_OOM_RECORD message carrying the path is passed to the
 * IMessageCallback, so removal is left to the receiver. The failure callback is empty, so a failed
 * upload never triggers deletion.
 */
package com.landaren.astrolabe.oom_plugin.check

import android.os.Message
import android.util.Log
import com.landaren.astrolabe.core.common.executor
import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.oom_plugin.core.IMessageCallback
import com.landaren.astrolabe.oom_plugin.core.OOMManager
import com.landaren.astrolabe.oom_plugin.event.OOMEvent
import com.landaren.astrolabe.oom_plugin.record.OOMRecord
import com.landaren.astrolabe.oom_plugin.task.OOMUploadTask
import com.landaren.astrolabe.oom_plugin.util.OOMUtil

/**
 * Description: 检查OOM本地记录并上传
 */
class OOMRecordUploadChecker(
    private val plugin: OOMPlugin,
    private val SUFFIX: String,
    private val OOMDir: String,
    val callback: IMessageCallback
) {

    /**
     * Returns once all tasks are submitted, not when uploads finish; null only when an exception
     * is caught while listing or submitting.
     */
    fun uploadOOMRecords(): Unit? = try {
        OOMUtil.getDir(OOMDir)?.let { oomDir ->
            oomDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(SUFFIX)) {
                    // A file whose parameters could not be built (null map) is skipped and gets no
                    // upload task.
                    getOOMRecordParamMap(file.absolutePath)?.let { oomUploadParamsMap ->
                        val uploadOnSuccessCallback: ((String) -> Unit)? = { _ ->
                            log.v(OOMPlugin.OOM_PLUGIN_NAME, "upload success and delete:${file.absolutePath}")
                            Message.obtain().let {
                                // The receiver gets the absolute path of the uploaded file as obj,
                                // the same path that was read for the parameters.
                                it.what = OOMManager.MSG_DELETE_OOM_RECORD
                                it.obj = file.absolutePath
                                callback.deliverMessage(it)
                            }

                        }

                        val baseACCCallback = BaseCallback(
                            onSuccess = uploadOnSuccessCallback,
                            onFailure = { _, _ -> }
                        )
                        // The path passed here is the one read for the parameters and the one the
                        // success message carries.
                        executor.submit(OOMUploadTask(plugin, oomUploadParamsMap, file.absolutePath, baseACCCallback))
                    }
                }
            }
        }
    } catch (e: Throwable) {
        Log.e("BaseUtils", "Throwable:$e")
        null
    }

    /**
     * 获取OOMFile文件参数
     */
    private fun getOOMRecordParamMap(dumpFilePath: String): MutableMap<String, String>? {
        try {
            // Keys filled: OOMMark, Stage, LifecycleId and ReportId.
            val paramsMap = mutableMapOf<String, String>()
            val oomFile = OOMUtil.readFile(dumpFilePath)
            // If the file cannot be read or parsed, the map stays empty and is still returned;
            // null comes back only when an exception is thrown.
            oomFile?.let { record ->
                OOMRecord.get(record)?.let { oomRecord ->
                    paramsMap["OOMMark"] =
                        if (oomRecord.isAccurateOOM) OOMEvent.Companion.OOMMarkType.ACCURATE.value.toString() else OOMEvent.Companion.OOMMarkType.INACCURATE.value.toString()
                    /**
                     * Stage true maps to the FOREGROUND value, false to BACKGROUND, matching how
                     * the last-lifecycle checker stores the stage.
                     */
                    paramsMap["Stage"] =
                        if (oomRecord.stage) OOMEvent.Companion.StageType.FOREGROUND.value else OOMEvent.Companion.StageType.BACKGROUND.value
                    paramsMap["LifecycleId"] = oomRecord.lifecycleId
                    paramsMap["ReportId"] = oomRecord.reportId
                }
            }
            return paramsMap
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:$t")
            return null
        }
    }
}
