/*
 * Drives SRGameStateService from both ends in one Robolectric process. The service is created and
 * bound through onBind, a receiver registers as the client package, and then the game side goes
 * through SRGameInterface. The calls run in a fixed order: the receiver registers before the legal
 * list is sent, and the game's caller is set before the list and the events. GC notification is
 * switched on before the four GC calls.
 */
package com.landaRen.SRGameStateService;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Binder;

import java.math.BigInteger;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: Android (Robolectric, the host) binds the service, a game-boost client registers its
 * receiver, and the game side sets its caller, sends the legal list, game info and GC events.
 * Prints what the client and the game receive; it checks nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class GameStateServiceExample {

    @Test
    public void run() throws Exception {
        ServiceController<SRGameStateService> controller =
            Robolectric.buildService(SRGameStateService.class, new Intent()).create();
        ISRGameStateService service = ISRGameStateService.Stub.asInterface(controller.get().onBind(new Intent()));
        System.out.println("client: bound, service api version " + service.GetApiVersion());

        String clientPackage = "com.example.gameboost";
        // Binder.getCallingUid() returns this process's own uid here, so mapping that uid to
        // clientPackage makes any package lookup for the caller yield clientPackage.
        shadowOf(controller.get().getPackageManager()).setPackagesForUid(Binder.getCallingUid(), clientPackage);
        boolean accepted = service.RegisterReceiver(new ISRGameStateServiceReceiver.Stub() {
            public void OnGameReady() {
                System.out.println("client receives: game ready");
            }

            public void OnGameInfoUpdate(String json) {
                System.out.println("client receives: " + json);
            }
        });
        System.out.println("client: RegisterReceiver answered " + accepted + " (pending until the legal list arrives)");

        SRGameInterface.SetCSharpCaller(new ICSharpInterface() {
            public void ServiceBind() { System.out.println("game hears: ServiceBind"); }
            public void ServiceUnBind() { System.out.println("game hears: ServiceUnBind"); }
            public void ClientListenerRegistered() { System.out.println("game hears: ClientListenerRegistered"); }
            public void ClientListenerUnRegistered() { System.out.println("game hears: ClientListenerUnRegistered"); }
        });
        // Each legal list entry is the MD5 of a package name written as hex; signum 1 keeps the
        // digest a positive number.
        String md5 = new BigInteger(1, MessageDigest.getInstance("MD5").digest(clientPackage.getBytes())).toString(16);
        SRGameInterface.UpdateLegalPackageName(new String[] {md5});

        SRGameInterface.NotifyGameReady();
        SRGameInterface.UpdateGameInfo("{\"scene\":\"battle\",\"fps\":60}");
        SRGameInterface.SetGcNotifyEnable(true);
        SRGameInterface.CppCallOnGameGcMarkBegin();
        SRGameInterface.CppCallOnGameGcMarkEnd();
        SRGameInterface.CppCallOnGameGcReclaimBegin();
        SRGameInterface.CppCallOnGameGcReclaimEnd();
        // Delivery to the receiver can run off this thread, so the pause gives queued entries time
        // to print before teardown.
        Thread.sleep(500);

        // Unbind comes before destroy, as Android does when the last client leaves.
        controller.unbind().destroy();
    }
}
