/*
 * Binder object that clients call across processes to register for game state callbacks, send
 * requests and read the API version. RegisterReceiver maps the calling uid to its package names,
 * hashes each with MD5 as a hex string, and accepts the client only if a hash is in the service's
 * legal set. While that set is empty the receiver waits in a static map.
 * ApplyPendingRegisteredReceiver, run from SRGameStateService.UpdateLegalPackageName, later
 * registers those whose hash matches. Each success adds the receiver to the service's shared
 * callback list and is reported through SRGameStateService.ClientRegister.
 */
package com.landaRen.SRGameStateService;

import android.content.pm.PackageManager;
import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class SRGameStateServiceBinder extends ISRGameStateService.Stub {
    private final SRGameStateService _topService;

    public SRGameStateServiceBinder(RemoteCallbackList<ISRGameStateServiceReceiver> _receiverList, SRGameStateService service) {
        super();
        _topService = service;
        // With no service there is no package name to read, and RegisterReceiver and the apply
        // step then refuse every client.
        if (service == null) {
            return;
        }
        String packageName = service.getPackageName();
        // When the host package name contains either listed substring, all hash checks are skipped
        // and any caller is accepted.
        if (packageName.contains("com.landaRen.hkrpgcb") || packageName.contains("com.HoYoverse.hkrpgoverseacbtest")) {
            Utility.LogInfo("skip verify due to cb package");
            disablePackageNameVerify = true;
        }
    }

    @Override
    public boolean RegisterReceiver(ISRGameStateServiceReceiver receiver) throws RemoteException {
        if(receiver == null) {
            Utility.LogError("Try to register with a invalid receiver!");
            return false;
        }
        if (_topService == null) {
            Utility.LogError("Get Service failed!");
            return false;
        }
        // getCallingUid gives the remote caller's uid and is meaningful only inside this binder
        // call.
        int uid = getCallingUid();
        PackageManager packageManager = _topService.getPackageManager();
        // Several packages can share one uid, so every name returned is checked.
        String[] packageNames = packageManager.getPackagesForUid(uid);
        if(packageNames == null || packageNames.length < 1) {
            Utility.LogError("Failed to get calling process uid!");
            return false;
        }
        Utility.LogInfo("Client try to raise Gss, uid: " + uid);
        for(String packageName : packageNames) {
            Utility.DebugLogInfo("Client try to register, process Name Contains: " + packageName);
        }
        try {
            if (!disablePackageNameVerify) {
                MessageDigest md = MessageDigest.getInstance("MD5");
                if (SRGameStateService.GetLegalPackageNameMD5Set().isEmpty()) {
                    // legal list not known yet: keep the receiver until the list arrives
                    for(String packageName : packageNames) {
                        // digest() resets the MessageDigest, so each name is hashed fresh.
                        // BigInteger(1, ...) reads the bytes as positive and toString(16) drops
                        // leading zeros: a digest starting with byte 0x0a yields a string starting
                        // with "a". Legal entries only match in that form.
                        md.update(packageName.getBytes());
                        byte[] md5Result = md.digest();
                        BigInteger md5BigInt = new BigInteger(1, md5Result);
                        String md5Hash = md5BigInt.toString(16);
                        // Each package of the uid gets an entry pointing at this receiver; a later
                        // client with the same package overwrites the earlier one under that key.
                        pendingRegisterPackageNameMd5Map.put(md5Hash, receiver);
                        Utility.DebugLogInfo("Client package name pending check!, md5=" + md5Hash);
                    }
                    // True here means parked, not registered: the client gets no callbacks until
                    // the legal list arrives and matches.
                    return true;
                } else {
                    // One matching package is enough to accept the caller.
                    boolean matchMD5 = false;
                    for (String packageName : packageNames) {
                        md.update(packageName.getBytes());
                        byte[] md5Result = md.digest();
                        BigInteger md5BigInt = new BigInteger(1, md5Result);
                        String md5Hash = md5BigInt.toString(16);
                        if (SRGameStateService.GetLegalPackageNameMD5Set().contains(md5Hash)) {
                            matchMD5 = true;
                            break;
                        }
                    }

                    if (!matchMD5) {
                        Utility.LogError("register failed, invalid process name!");
                        return false;
                    }
                }
            }

            RemoteCallbackList<ISRGameStateServiceReceiver> receivers = SRGameStateService.GetReceivers();
            if (receivers == null) {
                Utility.LogError("Receiver list invalid!");
                return false;
            }

            // register returns false if the receiver's process has gone away or ServiceClear has
            // killed the list.
            boolean registerRet = receivers.register(receiver);
            if (registerRet) {
                SRGameStateService.ClientRegister();
            }
            else {
                Utility.LogError("Register listener failed!");
            }
            return registerRet;
        }
        catch(NoSuchAlgorithmException e) {
            // Without an MD5 implementation the caller is refused.
            return false;
        }
    }

    @Override
    public void UnRegisterReceiver(ISRGameStateServiceReceiver receiver) throws RemoteException {
        if(receiver == null) {
            return;
        }

        RemoteCallbackList<ISRGameStateServiceReceiver> receivers = SRGameStateService.GetReceivers();
        if (receivers == null) {
            return;
        }

        receivers.unregister(receiver);
        // A receiver still waiting for the legal list is dropped too, so a later apply skips it.
        pendingRegisterPackageNameMd5Map.values().removeIf(pending -> pending.asBinder() == receiver.asBinder());
        // ClientUnRegister is reported even if this receiver was never registered.
        SRGameStateService.ClientUnRegister();
    }

    @Override
    public void SendRequestToGame(int id, String json) throws RemoteException {
        ICSharpInterface csharpCaller = SRGameInterface.GetCSharpCaller();
        // Requests are ignored until SetCSharpCaller has run.
        if (csharpCaller == null) {
            Utility.LogError("Game Not Ready");
            return;
        }

        try {
            JSONObject jObject = new JSONObject(json);
            Iterator<String> keys = jObject.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                Utility.DebugLogInfo(String.format("SendRequestToGame: %s", key));
                // Each top-level key is only logged; malformed JSON is caught below and logged.
                switch (key) {
                    default:{
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            Utility.LogError(e.toString());
        }
    }

    public void ApplyPendingRegisteredReceiver() {
        Utility.DebugLogInfo("Apply Pending Register Receiver");
        RemoteCallbackList<ISRGameStateServiceReceiver> receivers = SRGameStateService.GetReceivers();
        if (receivers == null) {
            Utility.LogError("Get Receiver list failed!");
            return;
        }

        if (_topService == null) {
            Utility.LogError("Get Service Failed!");
            return;
        }

        boolean matchMD5 = false;
        // ClientRegister fires once for each matching entry. The map is cleared at the end either
        // way, so rejected clients must call RegisterReceiver again.
        // Binder threads add to the map meanwhile: the walk and the clear hold its lock.
        synchronized (pendingRegisterPackageNameMd5Map) {
            for (Map.Entry<String, ISRGameStateServiceReceiver> entry :  pendingRegisterPackageNameMd5Map.entrySet()) {
                // If this runs while the legal set is empty, every entry fails here.
                if (!SRGameStateService.GetLegalPackageNameMD5Set().contains(entry.getKey())) {
                    Utility.DebugLogInfo("Calling package name inlegal: " + entry.getKey());
                    continue;
                }

                matchMD5 = true;
                boolean registerResult = receivers.register(entry.getValue());
                if (registerResult) {
                    SRGameStateService.ClientRegister();
                }
                else {
                    Utility.LogError("Client Listener Register Fail");
                }
            }
            if (!matchMD5) {
                Utility.LogError("register failed, invalid process name!");
            }
            pendingRegisterPackageNameMd5Map.clear();
        }
    }

    @Override
    public String GetApiVersion() throws RemoteException {
        return "1.2.0";
    }

    /**
     * Set only in the constructor, from the host package name check.
     */
    private boolean disablePackageNameVerify = false;
    /**
     * Static, so pending receivers outlive a binder instance, and ApplyPendingRegisteredReceiver
     * on any binder applies them. Synchronized, since each client registers on a binder thread.
     */
    private static final Map<String, ISRGameStateServiceReceiver> pendingRegisterPackageNameMd5Map =
        Collections.synchronizedMap(new HashMap<>());
}
