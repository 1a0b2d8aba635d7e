package com.landaren.astrolabe.oom_plugin.core

import com.landaren.astrolabe.oom_plugin.OOMPlugin
import com.landaren.astrolabe.oom_plugin.record.LifecycleRecord
import com.landaren.astrolabe.utils.BaseUtils
import com.landaren.astrolabe.utils.EmptyActivityLifecycleCallbacks

/**
 * Keeps the stage of this run in the stored LifecycleRecord: true in the foreground, false in the
 * background.
 */
class OOMActivityLifecycleCallbacks : EmptyActivityLifecycleCallbacks() {

    override fun onEnterForeground() {
        updateStage(true)
    }

    override fun onEnterBackground() {
        updateStage(false)
    }

    private fun updateStage(stage: Boolean) {
        val sp = BaseUtils.getCustomSPImpl(OOMPlugin.SP_OOM_INFO)
        LifecycleRecord.get(sp).setLastStage(stage).update(sp)
    }
}
