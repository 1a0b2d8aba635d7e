/*
 * Holds process-wide app state that init fills in: the Application, the start time, the foreground
 * flag, a stack of live activity class names and a bounded log of recent activity lifecycle
 * events. init must run first, because helpers that reach the Application return null, an empty
 * string or false while it is unset. Lifecycle callbacks registered in init keep the stack and the
 * event log current, and the getters read them.
 */
package com.landaren.astrolabe.utils

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import java.text.SimpleDateFormat
import java.util.Stack
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * 一些通用工具方法
 */
object BaseUtils {
    private var app: Application? = null

    const val OS = "os"
    const val CN = "cn"

    // 收集页面对象 50
    private const val activityPathCollectSize = 50


    //初始化时刻 以毫秒为单位 相对时间
    private var bootTime: Long = 0

    //前台标识
    internal var isAppForeground: Boolean = false
    internal val activityStack = Stack<String>()

    /**
     * Holds at most activityPathCollectSize entries, each a JSON object with a time and a content
     * string such as "Name@hash onResumed".
     */
    internal val activityPathCollect = LimitQueue<JSONObject>(activityPathCollectSize)

    //日期格式解析
    val mTimestampDataFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }
    val mRecordLogTimeDataFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").apply {
        timeZone = TimeZone.getTimeZone("GMT")
    }


    /**
     * Returns the class name of the most recently created activity that is still alive, which is
     * not necessarily the resumed one, or an empty string when none are alive.
     */
    fun getCurrentActivityName(): String {
        if (activityStack.empty()) {
            return ""
        }

        return activityStack.peek();
    }

    fun getCurrentActivityPathInfo(): String {
        val jsonArray = JSONArray()
        // Reverses the order that fillData returns before building the JSON array.
        val reversed = activityPathCollect.fillData(activityPathCollectSize).asReversed()
        reversed.forEach {
            jsonArray.put(it)

        }
        Log.v("BaseUtils", "CurrentActivityPathInfo:" + jsonArray)
        return jsonArray.toString()
    }

    /**
     * Milliseconds since init; before init, bootTime is zero, so this returns the whole elapsed
     * realtime since device boot.
     */
    fun getPastTime(): Long = SystemClock.elapsedRealtime() - bootTime

    fun isApplicationForeground(): Boolean {
        return isAppForeground
    }

    fun init(application: Application) {

        app = application

        // elapsedRealtime keeps counting through deep sleep and ignores wall-clock changes, so
        // getPastTime stays monotonic.
        bootTime = SystemClock.elapsedRealtime()
        application.registerActivityLifecycleCallbacks(object : EmptyActivityLifecycleCallbacks() {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Class names can repeat when the same activity is opened twice; the destroy
                // handler removes the newest matching entry.
                activityStack.push(activity.componentName.className)

                activityPathCollect.offer(JSONObject().apply {
                    put("time",getLocalTimestamp())
                    put("content","${activity.componentName.className}@${activity.hashCode()} onCreated")
                })
            }

            override fun onActivityDestroyed(activity: Activity) {
                // Removes the newest entry with this class name, so a destroyed activity that is
                // not on top leaves the stack too.
                val index = activityStack.lastIndexOf(activity.componentName.className)
                if (index != -1) {
                    activityStack.removeAt(index)
                }
                activityPathCollect.offer(JSONObject().apply {
                    put("time",getLocalTimestamp())
                    put("content","${activity.componentName.className}@${activity.hashCode()} onDestroyed")
                })
            }

            override fun onActivityResumed(activity: Activity) {
                activityPathCollect.offer(JSONObject().apply {
                    put("time",getLocalTimestamp())
                    put("content","${activity.componentName.className}@${activity.hashCode()} onResumed")
                })
            }

            override fun onActivityPaused(activity: Activity) {
                activityPathCollect.offer(JSONObject().apply {
                    put("time",getLocalTimestamp())
                    put("content","${activity.componentName.className}@${activity.hashCode()} onPaused")
                })
            }

            // These hooks come from EmptyActivityLifecycleCallbacks and only flip the flag that
            // isApplicationForeground reads.
            override fun onEnterForeground() {
                isAppForeground = true
            }

            override fun onEnterBackground() {
                isAppForeground = false
            }
        })
    }


    /**
     * Does nothing before init, since app is still null.
     */
    fun registerActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        app?.registerActivityLifecycleCallbacks(callback)
    }

    fun unregisterActivityLifecycleCallbacks(callback: Application.ActivityLifecycleCallbacks) {
        app?.unregisterActivityLifecycleCallbacks(callback)
    }

    fun getActivityManager(): ActivityManager? {
        return try {
            // Before init, casting null to the non-null ActivityManager throws; the catch turns
            // that into a null return.
            app?.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        } catch (t: Throwable) {
            Log.e("BaseUtils", "Throwable:" + t);
            null
        }
    }

    fun getSharedLibraryPath(): String {
        return app?.applicationInfo?.nativeLibraryDir ?: ""
    }

    fun isMainProcess(): Boolean {
        return getCurrentProcessName() == app?.packageName
    }

    /**
     * Opens the private preference file named astrolabe; getCustomSPImpl opens one named by key
     * instead.
     */
    fun getSPImpl(): SharedPreferences? {
        return app?.getSharedPreferences("astrolabe", Context.MODE_PRIVATE)
    }
    fun getCustomSPImpl(key:String): SharedPreferences? {
        return app?.getSharedPreferences(key, Context.MODE_PRIVATE)
    }
}
