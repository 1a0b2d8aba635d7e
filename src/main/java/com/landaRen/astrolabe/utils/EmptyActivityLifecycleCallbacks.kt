/*
 * Base for lifecycle listeners: every hook is empty except start and stop, which keep a
 * per-instance count of started activities.
 */
package com.landaren.astrolabe.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/**
 * Lifecycle callbacks that do nothing, plus onEnterForeground / onEnterBackground when the count of
 * started activities leaves or reaches zero.
 */
open class EmptyActivityLifecycleCallbacks : Application.ActivityLifecycleCallbacks {
    private var startedActivityCount = 0

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}

    override fun onActivityStarted(activity: Activity) {
        // Post-increment: the check sees the old count, so only the move from 0 to 1 fires.
        if (startedActivityCount++ == 0) {
            onEnterForeground()
        }
    }

    override fun onActivityResumed(activity: Activity) {}

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {
        // The >0 guard keeps a stop for an activity started before registration from driving the
        // count below 0; from a count of 1, a stop gives 0 and fires.
        if (startedActivityCount > 0 && --startedActivityCount == 0) {
            onEnterBackground()
        }
    }

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {}

    open fun onEnterForeground() {}

    open fun onEnterBackground() {}
}
