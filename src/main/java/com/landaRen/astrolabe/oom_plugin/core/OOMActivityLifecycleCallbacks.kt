/*
 * Each activity start or stop rereads the LifecycleRecord, sets its stage and writes it back, so
 * the id and install time stay as stored.
 */
package com.landaren.astrolabe.oom_plugin.core

import android.app.Activity
import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.EmptyActivityLifecycleCallbacks

/**
 * Keeps the stage of this run in the stored LifecycleRecord: true in the foreground, false in the
 * background. The stage is BaseUtils' flag, which counts activities from Astrolabe.init on, so it
 * also holds for an activity that started before these callbacks were registered.
 */
class OOMActivityLifecycleCallbacks : EmptyActivityLifecycleCallbacks() {

    /**
     * Start and stop both recompute the stage from BaseUtils' flag rather than from this
     * instance's own count.
     */
    override fun onActivityStarted(activity: Activity) = updateStage()

    override fun onActivityStopped(activity: Activity) = updateStage()

    private fun updateStage() {
        val sp = BaseUtils.getCustomSPImpl(OOMPlugin.SP_OOM_INFO)
        // commit writes synchronously on the calling thread before it returns.
        LifecycleRecord.get(sp).setLastStage(BaseUtils.isApplicationForeground()).update(sp)
    }
}
