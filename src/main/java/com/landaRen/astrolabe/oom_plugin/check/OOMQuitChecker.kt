/*
 * Removes record pairs marked by a file ending in SUFFIX. For each such marker in OOMDir, both the
 * marker and the .oom file with the same base name are deleted.
 */
package com.landaren.astrolabe.oom_plugin.check

import android.util.Log
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.OOMPlugin.Companion.OOM_PLUGIN_NAME
import com.landaren.astrolabe.oom_plugin.util.OOMUtil

/**
 * Description: 检查用户退出OOM记录并删除
 */
class OOMQuitChecker(private val SUFFIX: String, private val OOMDir: String) {

    fun checkQuitOOMRecord(): Unit? = try {
        OOMUtil.getDir(OOMDir)?.let { oomDir ->
            val deleteFileList = mutableListOf<String>()
            oomDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(SUFFIX)) {
                    // Example: for "/d/abc.q" the last dot is the one before "q", so "/d/abc.oom"
                    // and "/d/abc.q" are queued; a path with no dot queues nothing.
                    val extensionDot = file.absolutePath.lastIndexOf('.')
                    if (extensionDot != -1) {
                        // 获取OOMFilePath
                        deleteFileList.add(file.absolutePath.substring(0, extensionDot) + ".oom")
                        // 获取当前后缀文件
                        deleteFileList.add(file.absolutePath)
                    }
                }
            }
            // Deletion runs after the listing is complete, so the folder is not changed while it
            // is being walked.
            deleteFileList.forEach {
                log.v(OOM_PLUGIN_NAME, "quit deleteFile:$SUFFIX with fileName:$it")
                OOMUtil.deleteFile(it)
            }
        }
    } catch (e: Throwable) {
        Log.e("BaseUtils", "Throwable:$e")
        null
    }

}
