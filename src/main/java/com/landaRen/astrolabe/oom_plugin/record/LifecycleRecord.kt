/*
 * Load with get, change with the chained setters, and persist with update; nothing reaches the
 * preferences until update runs. With null preferences, get gives "", false and 0, and update
 * writes nothing.
 */
package com.landaren.astrolabe.oom_plugin.record

import android.content.SharedPreferences

/**
 * The last run's lifecycle id, stage and install time, kept in the shared preferences handed in.
 */
class LifecycleRecord private constructor(
    private var mLastLifecycleId: String,
    private var mLastStage: Boolean,
    private var mLastInstallTimestamp: Long
) {
    val lastLifecycleId: String
        get() = mLastLifecycleId
    val lastStage: Boolean
        get() = mLastStage
    val lastInstallTimestamp: Long
        get() = mLastInstallTimestamp

    /**
     * Setters return this, so calls chain, e.g. get(sp).setLastStage(true).update(sp).
     */
    fun setLastLifecycleId(lastLifecycleId: String): LifecycleRecord {
        mLastLifecycleId = lastLifecycleId
        return this
    }

    fun setLastStage(lastStage: Boolean): LifecycleRecord {
        mLastStage = lastStage
        return this
    }

    fun setLastInstallTimestamp(lastInstallTimestamp: Long): LifecycleRecord {
        mLastInstallTimestamp = lastInstallTimestamp
        return this
    }

    /**
     * All three keys go in one edit; commit writes synchronously, and its result is ignored.
     */
    fun update(sp: SharedPreferences?) {
        sp?.edit()
            ?.putString(KEY_LIFECYCLE_ID, mLastLifecycleId)
            ?.putBoolean(KEY_STAGE, mLastStage)
            ?.putLong(KEY_INSTALL_TIMESTAMP, mLastInstallTimestamp)
            ?.commit()
    }

    companion object {
        private const val KEY_LIFECYCLE_ID = "last_lifecycle_id"
        private const val KEY_STAGE = "last_stage"
        private const val KEY_INSTALL_TIMESTAMP = "last_install_timestamp"

        /**
         * Missing keys read as "", false and 0L, so a first run looks like a background stage with
         * no lifecycle id and install time 0.
         */
        fun get(sp: SharedPreferences?): LifecycleRecord = LifecycleRecord(
            sp?.getString(KEY_LIFECYCLE_ID, "") ?: "",
            sp?.getBoolean(KEY_STAGE, false) ?: false,
            sp?.getLong(KEY_INSTALL_TIMESTAMP, 0L) ?: 0L
        )
    }
}
