/*
 * init records the package name and the install's report id. The id is read from private
 * preferences, or made and stored on the first run.
 */
package com.landaren.astrolabe.utils

import android.app.Application
import android.content.Context
import android.os.Build
import java.util.UUID

object Device {
    private const val SP_DEVICE = "astrolabe_device"
    private const val KEY_REPORT_ID = "report_id"

    val deviceBrand: String
        get() = Build.BRAND ?: ""

    fun init(app: Application) {
        App.packageName = app.packageName
        val sp = app.getSharedPreferences(SP_DEVICE, Context.MODE_PRIVATE)
        // apply stores a new id asynchronously; later runs read it back until the app's data is
        // cleared.
        App.reportId = sp.getString(KEY_REPORT_ID, null)
            ?: UUID.randomUUID().toString().also { sp.edit().putString(KEY_REPORT_ID, it).apply() }
    }

    object App {
        var packageName: String = ""
            internal set

        /**
         * Made once for the install and kept; distinct from the lifecycle id of each run.
         */
        var reportId: String = ""
            internal set
    }
}
