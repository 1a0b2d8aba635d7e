/*
 * One run's OOM data, built with chained setters, turned into JSON by toContent and read back by
 * get. Samples go through a LimitQueue of 20, so a record never holds more than 20, whether it is
 * built or parsed.
 */
package com.landaren.astrolabe.oom_plugin.record

import android.util.Log
import com.landaren.astrolabe.utils.LimitQueue
import com.landaren.astrolabe.utils.getLocalTimestamp
import org.json.JSONArray
import org.json.JSONObject

/**
 * The OOM record of one run, stored as JSON content.
 */
class OOMRecord {
    /**
     * All fields start empty, false or 0 until they are set.
     */
    private var mReportId = ""
    private var mLifecycleId = ""
    private var mIsAccurateOOM = false
    private var mStage = false
    private var mMaxOOMScore = 0
    /**
     * Offering a 21st sample drops the oldest one.
     */
    private val oomInfos = LimitQueue<JSONObject>(OOM_INFO_LIMIT)

    val reportId: String
        get() = mReportId
    val lifecycleId: String
        get() = mLifecycleId
    val isAccurateOOM: Boolean
        get() = mIsAccurateOOM
    val stage: Boolean
        get() = mStage

    fun setReportId(reportId: String): OOMRecord {
        mReportId = reportId
        return this
    }

    fun setLifecycleId(lifecycleId: String): OOMRecord {
        mLifecycleId = lifecycleId
        return this
    }

    fun setAccurateOOM(isAccurateOOM: Boolean): OOMRecord {
        mIsAccurateOOM = isAccurateOOM
        return this
    }

    fun setStage(stage: Boolean): OOMRecord {
        mStage = stage
        return this
    }

    /**
     * Starts at 0 and changes only through setMaxOOMScore or get.
     */
    fun getMaxOOMScore(): Int = mMaxOOMScore

    fun setMaxOOMScore(maxOOMScore: Int): OOMRecord {
        mMaxOOMScore = maxOOMScore
        return this
    }

    /**
     * Keeps the newest OOM_INFO_LIMIT samples.
     */
    fun offerOOMInfo(oomScore: Int, info: String): OOMRecord {
        // The timestamp is taken when the sample is offered, in ms since the epoch.
        oomInfos.offer(JSONObject().put(KEY_SCORE, oomScore).put(KEY_INFO, info).put(KEY_TIME, getLocalTimestamp()))
        return this
    }

    /**
     * Any Throwable is logged and gives null, so callers must handle null content.
     */
    fun toContent(): String? = try {
        // fillData(20) returns every held sample, oldest first, because the queue keeps at most
        // 20.
        JSONObject()
            .put(KEY_REPORT_ID, mReportId)
            .put(KEY_LIFECYCLE_ID, mLifecycleId)
            .put(KEY_ACCURATE_OOM, mIsAccurateOOM)
            .put(KEY_STAGE, mStage)
            .put(KEY_MAX_OOM_SCORE, mMaxOOMScore)
            .put(KEY_OOM_INFOS, JSONArray(oomInfos.fillData(OOM_INFO_LIMIT)))
            .toString()
    } catch (t: Throwable) {
        Log.e("BaseUtils", "Throwable:$t")
        null
    }

    companion object {
        private const val OOM_INFO_LIMIT = 20
        private const val KEY_REPORT_ID = "reportId"
        private const val KEY_LIFECYCLE_ID = "lifecycleId"
        private const val KEY_ACCURATE_OOM = "accurateOOM"
        private const val KEY_STAGE = "stage"
        private const val KEY_MAX_OOM_SCORE = "maxOOMScore"
        private const val KEY_OOM_INFOS = "oomInfos"
        private const val KEY_SCORE = "score"
        private const val KEY_INFO = "info"
        private const val KEY_TIME = "time"

        /**
         * Null when the content can't be parsed.
         */
        fun get(content: String): OOMRecord? = try {
            // A missing or mistyped required key, such as no maxOOMScore, throws, and the result
            // is null.
            val json = JSONObject(content)
            OOMRecord().apply {
                mReportId = json.getString(KEY_REPORT_ID)
                mLifecycleId = json.getString(KEY_LIFECYCLE_ID)
                mIsAccurateOOM = json.getBoolean(KEY_ACCURATE_OOM)
                mStage = json.getBoolean(KEY_STAGE)
                mMaxOOMScore = json.getInt(KEY_MAX_OOM_SCORE)
                // oomInfos is optional; without it, the record has no samples.
                val infos = json.optJSONArray(KEY_OOM_INFOS) ?: JSONArray()
                for (i in 0 until infos.length()) {
                    // Offering through the queue reapplies the limit, so an array of 25 keeps its
                    // last 20.
                    oomInfos.offer(infos.getJSONObject(i))
                }
            }
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:$t")
            null
        }
    }
}
