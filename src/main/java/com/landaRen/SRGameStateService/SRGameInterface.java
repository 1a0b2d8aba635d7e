/*
 * Static entry points the game side calls: they hold the C# caller object and the GC settings, and
 * pass state, game info and readiness on to SRGameStateService. The four CppCall methods each turn
 * a GC phase into a one-key JSON string and queue it through UpdateGameInfo. They do this only
 * after SetGcNotifyEnable(true), and the string is dropped while no client has bound the service.
 * SetSingleThreadGc or SetMultiplyThreadGc chooses what the mark-begin event reports.
 */
package com.landaRen.SRGameStateService;

import android.os.Process;

import org.json.JSONException;
import org.json.JSONObject;

public class SRGameInterface {
    @SuppressWarnings("all")
    public static boolean IsServiceActive() {
        return SRGameStateService.IsServiceActive();
    }

    /**
     * The caller is stored before OnCSharpCallerSettle runs, because that method reads it back
     * through GetCSharpCaller to replay a bind or client registration that arrived earlier.
     */
    public static void SetCSharpCaller(ICSharpInterface csharpCallerRef) {
        _csharpCaller = csharpCallerRef;
        Utility.DebugLogInfo("CSharp Caller Settle");
        SRGameStateService.OnCSharpCallerSettle();
    }

    @SuppressWarnings("all")
    public static void UpdateLegalPackageName(String[] packageNames) {
        Utility.DebugLogInfo("Update legal Package Names");
        SRGameStateService.UpdateLegalPackageName(packageNames);
    }

    public static ICSharpInterface GetCSharpCaller() { return _csharpCaller; }

    @SuppressWarnings("all")
    public static void ReportState() {
        Utility.DebugLogInfo("CSharpCallerReady = " + (_csharpCaller != null));
        Utility.DebugLogInfo("MultiThreadGc = " + _isMultiplyThreadGc);
        if (_isMultiplyThreadGc && _gcMarkTidArray != null) {
            Utility.DebugLogInfo("MultiThreadGcTid = " + _gcMarkTidArray);
        }

        SRGameStateService.ReportState();
    }

    public static void OnGameDestroy() {
        SRGameStateService.OnGameDestroy();
    }

    public static void UpdateGameInfo(String json) {
        SRGameStateService.UpdateGameInfo(json);
    }

    @SuppressWarnings("all")
    public static void ReportActiveState(boolean _0, boolean _1, boolean _2, boolean _3) {
    }

    @SuppressWarnings("all")
    public static void OnReqResponse(int requestId, int code) throws JSONException {
        new JSONObject();
    }

    @SuppressWarnings("all")
    public static void LoadNativeLibrary() {
        // The library is loaded first; calling the native method before that throws
        // UnsatisfiedLinkError.
        System.loadLibrary("srgamestateservice");
        NativeInitJavaEnv();
    }

    @SuppressWarnings("all")
    public static void SetSingleThreadGc() {
        _isMultiplyThreadGc = false;
        _gcMarkTidArray = null;
        Utility.DebugLogInfo("Game Gc Single Thread");
    }

    @SuppressWarnings("all")
    public static void SetMultiplyThreadGc(String jsonArray) {
        _isMultiplyThreadGc = true;
        // The mode flag is set even when the ids are null, so the previously stored id string, or
        // null, stays in use.
        if (jsonArray == null) {
            Utility.DebugLogError("MultiplyThreadGc Ids Null");
            return;
        }
        _gcMarkTidArray = jsonArray;
        Utility.DebugLogInfo("Game Gc Multi Thread");
    }

    @SuppressWarnings("all")
    public static void SetGcNotifyEnable(boolean enable) {
        _enableGcNotify = enable;
    }

    @SuppressWarnings("all")
    public static void NotifyGameReady() {
        Utility.DebugLogInfo("On Game Ready");
        SRGameStateService.NotifyGameReady();
    }

    public static void CppCallOnGameGcMarkBegin() throws JSONException {
        if (!_enableGcNotify) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // Multi-thread mode sends the stored id string as given; otherwise the current thread id
        // goes out as text, e.g. tid 4821 gives {"T_GcMarkBegin":"4821"}. If the stored string is
        // null, org.json's put removes the key and "{}" is queued.
        if (_isMultiplyThreadGc) {
            jsonObject.put("T_GcMarkBegin", _gcMarkTidArray);
        }
        else {
            jsonObject.put("T_GcMarkBegin", Integer.toString(Process.myTid()));
        }

        UpdateGameInfo(jsonObject.toString());
    }

    public static void CppCallOnGameGcMarkEnd() throws JSONException {
        if (!_enableGcNotify) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // End events carry an empty string; only the key marks the phase.
        jsonObject.put("T_GcMarkEnd", "");
        UpdateGameInfo(jsonObject.toString());
    }

    public static void CppCallOnGameGcReclaimBegin() throws JSONException {
        if (!_enableGcNotify) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        // Reclaim-begin always reports the calling thread's id, whatever the GC mode.
        jsonObject.put("T_GcReclaimBegin", Integer.toString(Process.myTid()));
        UpdateGameInfo(jsonObject.toString());
    }

    public static void CppCallOnGameGcReclaimEnd() throws JSONException {
        if (!_enableGcNotify) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("T_GcReclaimEnd", "");
        UpdateGameInfo(jsonObject.toString());
    }

    public static native void NativeInitJavaEnv();
    public static native long NativeGetGameIl2cppGcEventPtr();

    private static ICSharpInterface _csharpCaller = null;
    private static boolean _isMultiplyThreadGc = false;
    /**
     * JSON array text of GC mark thread ids, sent verbatim in multi-thread mode; SetSingleThreadGc
     * clears it.
     */
    private static String _gcMarkTidArray = null;
    /**
     * False by default, so the four CppCall methods queue nothing until SetGcNotifyEnable(true) is
     * called.
     */
    private static boolean _enableGcNotify = false;
}
