/*
 * Static helpers that send messages to Log under one fixed tag and open or close Trace sections.
 */
package com.landaRen.SRGameStateService;

import android.os.Trace;
import android.util.Log;

public class Utility {
    private static final String TAG = "SRGameStateService";

    public static void DebugLogInfo(String msg) {
        Log.d(TAG, msg);
    }

    public static void DebugLogError(String msg) {
        Log.e(TAG, msg);
    }

    public static void LogInfo(String msg) {
        Log.i(TAG, msg);
    }

    public static void LogError(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * Each section opened here must be closed by DebugEndTrace on the same thread.
     */
    public static void DebugBeginTrace(String sectionName) {
        Trace.beginSection(sectionName);
    }

    public static void DebugEndTrace() {
        Trace.endSection();
    }
}
