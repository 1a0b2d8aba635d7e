/*
 * Runs one report of a record's params, logging its file path first.
 */
package com.landaren.astrolabe.oom_plugin.task

import com.landaren.astrolabe.core.event.BaseCallback
import com.landaren.astrolabe.log.log
import com.landaren.astrolabe.oom_plugin.OOMPlugin

/**
 * Reports one OOM record's params through the plugin's ReportEventDispatch; the callback hears the
 * result.
 */
class OOMUploadTask(
    private val plugin: OOMPlugin,
    private val params: Map<String, String>,
    private val filePath: String,
    private val callback: BaseCallback
) : Runnable {

    override fun run() {
        log.v(OOMPlugin.OOM_PLUGIN_NAME, "upload:$filePath")
        // report returns Unit, so the elvis branch runs only when the dispatch is null, that is,
        // before setUp, and then reports failure code -1.
        plugin.reportEventDispatch?.report(plugin, params, callback)
            ?: callback.onFailure(-1, "plugin not set up")
    }
}
