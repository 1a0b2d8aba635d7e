/*
 * An Android bound service whose state lives in static fields, so the static methods called from
 * SRGameInterface and the binder reach the running instance. The first onBind creates the binder,
 * a fresh receiver list and a worker thread that shares the string queue and the lock object.
 * UpdateGameInfo fills that queue and wakes the worker. Bind and client-registration events go
 * straight to the C# caller, or are flagged while it is unset and replayed by
 * OnCSharpCallerSettle. ServiceClear, run on unbind or destroy, tears the binder and receivers
 * down once.
 */
package com.landaRen.SRGameStateService;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.util.Log;

import java.util.HashSet;
import java.util.concurrent.ConcurrentLinkedQueue;

public class SRGameStateService extends Service {

    @Override
    public void onCreate() {
        Utility.DebugLogInfo("Service onCreate");
        super.onCreate();
        // Kept so OnGameDestroy can stop this instance.
        _serviceInstance = this;
    }

    @Override
    public int onStartCommand(Intent intent, int flag, int startId) {
        Utility.LogError("Should Not Raised By startService()");
        // Marks a start through startService so that OnGameDestroy later calls stopSelf; binding
        // alone never sets it.
        _isRaisedByStartService = true;
        return super.onStartCommand(intent, flag, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Utility.DebugLogInfo("Service onBind");

        // Later binds reuse the same binder, so only one worker thread is started for each binder
        // lifetime.
        if (_serviceBinder != null) {
            return _serviceBinder;
        }
        // A fresh list is made here, so the binder and the worker share the list that GetReceivers
        // returns until ServiceClear replaces it.
        _receiverList = new RemoteCallbackList<>();
        _serviceBinder = new SRGameStateServiceBinder(_receiverList, this);

        _workerRunner = new SRGssThreadWorker(
            _dataQueue,
            _receiverList,
            _locker);

        _workerThread = new Thread(_workerRunner, "SRGssWorker");
        _workerThread.start();

        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        if (csharpCaller != null) {
            csharpCaller.ServiceBind();
            Utility.DebugLogInfo("Call CSharp Service Bind");
        }
        else {
            // OnCSharpCallerSettle replays the bind and clears this flag once SetCSharpCaller
            // runs.
            serviceBindBeforeCSharpReady = true;
            Utility.DebugLogInfo("Service Raised before CSharp Caller Ready");
        }

        return _serviceBinder;
    }

    @Override
    public void onDestroy() {
        Utility.DebugLogInfo("Service onDestroy");
        ServiceClear();
        super.onDestroy();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i("SRGameStateService", "Service onUnbind");
        // Both onUnbind and onDestroy clear; whichever runs second finds the binder null and only
        // logs.
        ServiceClear();
        return super.onUnbind(intent);
    }

    public static void ReportState() {
        Utility.DebugLogInfo("ServiceActive = " + IsServiceActive());
        Utility.DebugLogInfo("ServiceInstance Null ? " + (_serviceInstance == null));
        Utility.DebugLogInfo("ServiceBinder Null ? " + (_serviceBinder == null));
        Utility.DebugLogInfo("Receiver Num = " + _receiverList.getRegisteredCallbackCount());
        Utility.DebugLogInfo("RaisedByStartService = " + _isRaisedByStartService);
        Utility.DebugLogInfo("Thread Null ? " + (_workerThread == null));
        if (_workerThread != null) {
            Utility.DebugLogInfo("Thread State = " + _workerThread.getState());
        }
    }

    public static void OnGameDestroy() {
        if (_isRaisedByStartService && _serviceInstance != null) {
            _serviceInstance.stopSelf();
            _isRaisedByStartService = false;
        }
    }

    public static void UpdateGameInfo(String json) {
        // Nothing is queued while no client is bound, so game info sent before the first bind or
        // after ServiceClear is lost.
        if (_serviceBinder == null) {
            Utility.DebugLogInfo("Update GameInfo failed, serviceBinder is null");
            return;
        }
        // With 30 strings already waiting, new ones are dropped rather than blocking the calling
        // game thread.
        if (_dataQueue.size() >= MAX_DATA_QUEUE_SIZE) {
            Utility.DebugLogError("Data Queue Full");
            return;
        }
        Utility.DebugBeginTrace("UpdateGameInfo");
        _dataQueue.offer(json);
        // notifyAll needs the monitor; it wakes a thread waiting on the same lock object that
        // onBind handed to the worker.
        synchronized (_locker) {
            _locker.notifyAll();
        }
        Utility.DebugEndTrace();
    }

    public static void UpdateLegalPackageName(String[] packageNames) {
        // The set is replaced, not merged. The binder compares its entries with hex MD5 strings of
        // caller package names, then re-checks pending receivers against the new set.
        legalPackageNameMd5Set.clear();
        for (String packageName : packageNames) {
            legalPackageNameMd5Set.add(packageName);
            Utility.DebugLogInfo("Add Legal package name: " + packageName);
        }
        // The field is read once into a local, so the null check and the call use the same binder
        // even if ServiceClear clears the field meanwhile.
        SRGameStateServiceBinder serviceBinder = _serviceBinder;
        if (serviceBinder != null) {
            serviceBinder.ApplyPendingRegisteredReceiver();
        }
    }

    public static RemoteCallbackList<ISRGameStateServiceReceiver> GetReceivers() {
        return _receiverList;
    }

    public static void ClientRegister() {
        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        if (csharpCaller != null ){
            csharpCaller.ClientListenerRegistered();
            Utility.LogInfo("client register gss success!");
        }
        else {
            // Before the C# caller exists a registration is only flagged for replay.
            clientRegisteredBeforeCSharpReady = true;
        }
    }

    public static void ClientUnRegister() {
        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        if (csharpCaller != null) {
            csharpCaller.ClientListenerUnRegistered();
            Utility.DebugLogInfo("Call CSharp Client UnRegistered");
        }
        else {
            // An unregister before the C# caller exists cancels the pending registration replay.
            clientRegisteredBeforeCSharpReady = false;
        }
    }

    // @name 清除成员
    private void ServiceClear() {
        Utility.DebugLogInfo("Service Clear");
        // Returns early once already cleared, so a second call (onDestroy after onUnbind) does no
        // further work.
        if (_serviceBinder == null) {
            return;
        }
        if (_workerThread != null) {
            _workerThread.interrupt();
        }
        _serviceBinder = null;
        // kill drops every receiver and refuses new ones, so a new list is put in for later
        // registrations and broadcasts.
        _receiverList.kill();
        _receiverList = new RemoteCallbackList<>();
        // Flags are reset so OnCSharpCallerSettle won't replay events for a binding that has
        // ended.
        serviceBindBeforeCSharpReady = false;
        clientRegisteredBeforeCSharpReady = false;

        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        if (csharpCaller != null) {
            csharpCaller.ServiceUnBind();
        }
    }

    public static void NotifyGameReady() {
        // The field is read once so beginBroadcast and finishBroadcast run on the same list even
        // if ServiceClear swaps it meanwhile; they must pair, or the next beginBroadcast on that
        // list throws.
        final RemoteCallbackList<ISRGameStateServiceReceiver> callbackList = _receiverList;
        int cntCallbacks = callbackList.beginBroadcast();
        for(int i = 0; i < cntCallbacks; ++i) {
            ISRGameStateServiceReceiver clientReceiver = callbackList.getBroadcastItem(i);
            if (clientReceiver != null) {
                try {
                    clientReceiver.OnGameReady();
                } catch (RemoteException e) {
                    // A failing client is logged and skipped, so the remaining clients are still
                    // notified.
                    Utility.LogError(e.toString());
                }
            }
        }
        callbackList.finishBroadcast();
    }

    public static boolean IsServiceActive() {
        return _serviceBinder != null;
    }

    public static void OnCSharpCallerSettle() {
        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        // Bind is replayed before client registration. Each flag is cleared even when the caller
        // is still null, so a missed event is not replayed later.
        if (serviceBindBeforeCSharpReady) {
            if (csharpCaller != null) {
                csharpCaller.ServiceBind();
            }
            else {
                Utility.LogError("OnCSharpCallerSettle : Get CSharpCaller Failed");
            }
            serviceBindBeforeCSharpReady = false;
            Utility.DebugLogInfo("Call CSharp Service Bind");
        }
        if (clientRegisteredBeforeCSharpReady) {
            if (csharpCaller != null) {
                csharpCaller.ClientListenerRegistered();
                Utility.LogInfo("client register gss success!");
            }
            else {
                Utility.DebugLogInfo("OnCSharpCallerSettle : Get CSharpCaller Failed");
            }
            clientRegisteredBeforeCSharpReady = false;
        }
    }

    public static HashSet<String> GetLegalPackageNameMD5Set() {
        return legalPackageNameMd5Set;
    }

    private static final HashSet<String> legalPackageNameMd5Set = new HashSet<>();
    private static ICSharpInterface _csharpCaller = null;
    private static SRGssThreadWorker _workerRunner = null;
    private static SRGameStateService _serviceInstance = null;
    private static SRGameStateServiceBinder _serviceBinder = null;
    private static final Object _locker = new Object();
    private static Thread _workerThread = null;
    private static final ConcurrentLinkedQueue<String> _dataQueue = new ConcurrentLinkedQueue<>();
    private static final int MAX_DATA_QUEUE_SIZE = 30;
    private static RemoteCallbackList<ISRGameStateServiceReceiver> _receiverList = new RemoteCallbackList<>();
    private static boolean _isRaisedByStartService = false;

    public static boolean serviceBindBeforeCSharpReady = false;
    public static boolean clientRegisteredBeforeCSharpReady = false;
}
