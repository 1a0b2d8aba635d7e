/*
 * Provides file helpers that return null on failure, plus device-brand checks. An empty path, a
 * missing file, a wrong file type or a thrown error all come back as null rather than an
 * exception, and thrown errors are logged. The public file methods and the brand getters are
 * synchronized on this one object, so they all share a single lock.
 */
package com.landaren.astrolabe.oom_plugin.util

import android.text.TextUtils
import android.util.Log
import com.landaren.astrolabe.utils.Device
import java.io.File

object OOMUtil {

    /**
     * Returns the file only when it exists and its kind matches isDirectory, so getFile gives null
     * for a path that names a directory.
     */
    private fun getFile(filePath: String, isDirectory: Boolean): File? {

        try {
            if (TextUtils.isEmpty(filePath)) {
                return null
            }
            val file = File(filePath)
            if (!file.exists()) {
                return null
            }
            if (isDirectory && file.isDirectory) {
                return file
            } else if (!isDirectory && file.isFile) {
                return file
            } else {
                return null
            }
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:" + t);
        }
        return null

    }

    fun getFile(filePath: String): File? {
        return getFile(filePath, false)
    }

    fun getDir(filePath: String): File? {
        return getFile(filePath, true)
    }

    @Synchronized
    fun deleteFile(filePath: String): Boolean? {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return null
            }
            val file = File(filePath)
            if (!file.exists()) {
                return null
            }
            if (file.isFile) {
                return file.delete()
            }
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:" + t);
        }
        return null

    }

    @Synchronized
    fun writeFile(filePath: String, content: String = ""): Unit? {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return null
            }
            val file = File(filePath)

            file.writeText(content)
            return Unit
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:" + t);
        }
        return null

    }

    @Synchronized
    fun readFile(filePath: String): String? {
        try {
            if (TextUtils.isEmpty(filePath)) {
                return null
            }
            val file = File(filePath)
            if (!file.exists()) {
                return null
            }
            if (file.isFile) {
                return file.readText()
            }
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:" + t);
        }
        return null

    }


//===================================================deviceBrand============================

    val isHUAWEISeries: Boolean
        /**
         * Each brand check is an exact, case-sensitive string comparison.
         */
        @Synchronized
        get() = Device.deviceBrand == "HUAWEI"

    val isHONORSeries: Boolean
        @Synchronized
        get() = Device.deviceBrand == "HONOR"


    val isOPPOSeries: Boolean
        @Synchronized
        get() = Device.deviceBrand == "OPPO"

    val isVIVOSeries: Boolean
        @Synchronized
        get() = Device.deviceBrand == "vivo"
}
