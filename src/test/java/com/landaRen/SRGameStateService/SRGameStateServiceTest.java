/*
 * Exercises SRGameStateService under Robolectric by calling onBind directly and driving it through
 * the ISRGameStateService proxy and the static SRGameInterface entry points. SRGameInterface keeps
 * the game caller, the legal package list and the receiver list across tests, so setUp and
 * tearDown reset them. Every binder call appears to come from CLIENT_UID, and callerPackages
 * decides which packages that uid owns. Registration is checked against MD5 hex digests of those
 * packages. Game-info entries reach clients on the worker thread named SRGssWorker, so tests arm a
 * client latch before sending and then wait on it.
 */
package com.landaRen.SRGameStateService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.IBinder;
import android.os.RemoteException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBinder;

@RunWith(RobolectricTestRunner.class)
public class SRGameStateServiceTest {
    /**
     * The uid that ShadowBinder reports for every binder call in these tests; callerPackages maps
     * it to package names for the package check.
     */
    private static final int CLIENT_UID = 10123;
    private static final String CLIENT_PACKAGE = "com.example.boost";

    /** Records what the game hears through its caller. */
    static class GameCaller implements ICSharpInterface {
        final List<String> calls = Collections.synchronizedList(new ArrayList<>());
        public void ServiceBind() { calls.add("ServiceBind"); }
        public void ServiceUnBind() { calls.add("ServiceUnBind"); }
        public void ClientListenerRegistered() { calls.add("ClientListenerRegistered"); }
        public void ClientListenerUnRegistered() { calls.add("ClientListenerUnRegistered"); }
    }

    /** A client's receiver: records each game-info entry and game-ready call. */
    static class Client extends ISRGameStateServiceReceiver.Stub {
        /**
         * Synchronized because game-info entries are appended on the worker thread while the test
         * thread reads the list.
         */
        final List<String> received = Collections.synchronizedList(new ArrayList<>());
        /**
         * Starts at zero, so waiting on it before await(count) returns at once; each await(count)
         * replaces it, and countDowns on the old latch are lost.
         */
        CountDownLatch expected = new CountDownLatch(0);
        public void OnGameReady() { received.add("ready"); }
        public void OnGameInfoUpdate(String json) { received.add(json); expected.countDown(); }
        /**
         * Only arms a new latch and does not block; the waiting is done by expected.await, as in
         * waitFor.
         */
        void await(int count) throws InterruptedException { expected = new CountDownLatch(count); }
    }

    /** A cb build of the game, whose package name skips the client check. */
    public static class CbBuildService extends SRGameStateService {
        @Override
        public String getPackageName() { return "com.landaRen.hkrpgcb.test"; }
    }

    private ServiceController<? extends SRGameStateService> controller;
    private GameCaller game;

    static String md5(String packageName) throws Exception {
        // Signum 1 makes BigInteger read the digest as non-negative, and toString(16) gives
        // lowercase hex without leading zeros; every legal-list entry in these tests is built this
        // way.
        return new BigInteger(1, MessageDigest.getInstance("MD5").digest(packageName.getBytes())).toString(16);
    }

    @Before
    public void setUp() {
        game = new GameCaller();
        // SRGameInterface holds the caller and list statically, so each test starts with a fresh
        // GameCaller and an empty list; an empty list leaves registrations pending, as
        // registerBeforeLegalListIsPendingUntilListArrives shows.
        SRGameInterface.SetCSharpCaller(game);
        SRGameInterface.UpdateLegalPackageName(new String[0]);
        // Fixed before any bind so every registration is checked against CLIENT_UID's packages.
        ShadowBinder.setCallingUid(CLIENT_UID);
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // Unbinding ends the worker and drops the receivers, and destroy ends the service, so
            // nothing leaks into the next test.
            controller.unbind().destroy();
        }
        SRGameInterface.SetCSharpCaller(null);
    }

    private ISRGameStateService bind(Class<? extends SRGameStateService> serviceClass) {
        controller = Robolectric.buildService(serviceClass, new Intent()).create();
        // The binder comes from onBind in-process, so asInterface returns the local stub and its
        // calls run on the test thread with ShadowBinder's uid.
        IBinder binder = controller.get().onBind(new Intent());
        return ISRGameStateService.Stub.asInterface(binder);
    }

    /** Binds the service with the calling client's package on the legal list. */
    private ISRGameStateService bindForLegalClient() throws Exception {
        ISRGameStateService service = bind(SRGameStateService.class);
        callerPackages(CLIENT_PACKAGE);
        SRGameInterface.UpdateLegalPackageName(new String[] {md5(CLIENT_PACKAGE)});
        return service;
    }

    private void callerPackages(String... packages) {
        // Replaces the uid's whole package set, so later calls in a test swap the caller's
        // identity rather than adding to it.
        shadowOf(controller.get().getPackageManager()).setPackagesForUid(CLIENT_UID, packages);
    }

    private void waitFor(Client client, int count, Runnable send) throws InterruptedException {
        // The latch is armed before send runs so no countDown can be missed; the 5-second bound
        // fails the assertion instead of hanging.
        client.await(count);
        send.run();
        assertTrue(client.expected.await(5, TimeUnit.SECONDS));
    }

    @Test
    public void bindStartsWorkerAndTellsGame_orReplaysOnceCallerIsSet() {
        // With the caller already set, binding tells the game at once and marks the service
        // active.
        bind(SRGameStateService.class);
        assertTrue(SRGameInterface.IsServiceActive());
        assertEquals(List.of("ServiceBind"), game.calls);
        // Unbound before the second bind; tearDown only handles the controller that bind assigned
        // last.
        controller.unbind();

        SRGameInterface.SetCSharpCaller(null);
        bind(SRGameStateService.class);
        GameCaller late = new GameCaller();
        // The bind while no caller was set is replayed once; setting the same caller twice still
        // yields a single ServiceBind.
        SRGameInterface.SetCSharpCaller(late);
        SRGameInterface.SetCSharpCaller(late);
        assertEquals(List.of("ServiceBind"), late.calls);
    }

    @Test
    public void registerChecksCallingPackageAgainstLegalList() throws Exception {
        ISRGameStateService service = bind(SRGameStateService.class);
        // The uid owns two packages, and one listed package is enough to accept it.
        callerPackages("com.example.other", CLIENT_PACKAGE);
        SRGameInterface.UpdateLegalPackageName(new String[] {md5(CLIENT_PACKAGE)});

        assertTrue(service.RegisterReceiver(new Client()));
        assertFalse(service.RegisterReceiver(null));
        SRGameInterface.UpdateLegalPackageName(new String[] {md5("com.example.legal")});
        // A new list that no longer names the caller rejects new registrations, but the earlier
        // receiver stays, leaving the count at 1.
        assertFalse(service.RegisterReceiver(new Client()));
        assertEquals(1, SRGameStateService.GetReceivers().getRegisteredCallbackCount());
        assertEquals(List.of("ServiceBind", "ClientListenerRegistered"), game.calls);
    }

    @Test
    public void registerBeforeLegalListIsPendingUntilListArrives() throws Exception {
        ISRGameStateService service = bind(SRGameStateService.class);
        callerPackages("com.example.other");
        // True here means only that the registration was accepted as pending; the count below
        // stays 0 for both clients.
        assertTrue(service.RegisterReceiver(new Client()));
        callerPackages(CLIENT_PACKAGE);
        assertTrue(service.RegisterReceiver(new Client()));
        assertEquals(0, SRGameStateService.GetReceivers().getRegisteredCallbackCount());

        // only the pending client that the list names is registered
        SRGameInterface.UpdateLegalPackageName(new String[] {md5(CLIENT_PACKAGE)});
        assertEquals(1, SRGameStateService.GetReceivers().getRegisteredCallbackCount());
        // Only the client the list names is registered, so the game hears ClientListenerRegistered
        // once, when the list arrives.
        assertEquals(List.of("ServiceBind", "ClientListenerRegistered"), game.calls);
    }

    @Test
    public void cbBuildSkipsThePackageCheck() throws Exception {
        ISRGameStateService service = bind(CbBuildService.class);
        callerPackages("com.example.unknown");
        SRGameInterface.UpdateLegalPackageName(new String[] {md5(CLIENT_PACKAGE)});

        assertTrue(service.RegisterReceiver(new Client()));
    }

    @Test
    public void registerBeforeCallerIsSetIsReplayed() throws Exception {
        // Both the bind and the registration happen with no caller, and both are replayed in order
        // once it is set.
        SRGameInterface.SetCSharpCaller(null);
        ISRGameStateService service = bindForLegalClient();
        service.RegisterReceiver(new Client());

        SRGameInterface.SetCSharpCaller(game);
        assertEquals(List.of("ServiceBind", "ClientListenerRegistered"), game.calls);
    }

    @Test
    public void unregisterDropsReceiverAndTellsGame() throws Exception {
        ISRGameStateService service = bindForLegalClient();
        Client client = new Client();
        service.RegisterReceiver(client);

        service.UnRegisterReceiver(client);
        assertEquals(0, SRGameStateService.GetReceivers().getRegisteredCallbackCount());
        assertEquals("ClientListenerUnRegistered", game.calls.get(game.calls.size() - 1));
    }

    @Test
    public void gameInfoAndGcEventsReachEveryClientInOrder() throws Exception {
        ISRGameStateService service = bindForLegalClient();
        Client first = new Client();
        Client second = new Client();
        service.RegisterReceiver(first);
        service.RegisterReceiver(second);

        // Five entries are expected: the fps entry and four GC events; the first mark-begin is
        // sent while notifications are off and is never delivered.
        first.await(5);
        second.await(5);
        SRGameInterface.UpdateGameInfo("{\"fps\":60}");
        SRGameInterface.CppCallOnGameGcMarkBegin(); // notifications are off: nothing is sent
        SRGameInterface.SetGcNotifyEnable(true);
        // The thread list is carried as a JSON string value, so its quotes come out escaped in the
        // T_GcMarkBegin entry below.
        SRGameInterface.SetMultiplyThreadGc("[\"11\",\"12\"]");
        SRGameInterface.CppCallOnGameGcMarkBegin();
        SRGameInterface.CppCallOnGameGcMarkEnd();
        // In single-thread mode the reclaim-begin entry carries a thread id, while both end events
        // carry an empty string.
        SRGameInterface.SetSingleThreadGc();
        SRGameInterface.CppCallOnGameGcReclaimBegin();
        SRGameInterface.CppCallOnGameGcReclaimEnd();
        SRGameInterface.SetGcNotifyEnable(false);
        assertTrue(first.expected.await(5, TimeUnit.SECONDS));
        assertTrue(second.expected.await(5, TimeUnit.SECONDS));
        // SetSingleThreadGc and CppCallOnGameGcReclaimBegin both run on the test thread, so its
        // tid is what the entry holds.
        String tid = Integer.toString(android.os.Process.myTid());
        List<String> expected = List.of("{\"fps\":60}", "{\"T_GcMarkBegin\":\"[\\\"11\\\",\\\"12\\\"]\"}",
            "{\"T_GcMarkEnd\":\"\"}", "{\"T_GcReclaimBegin\":\"" + tid + "\"}", "{\"T_GcReclaimEnd\":\"\"}");
        assertEquals(expected, first.received);
        assertEquals(expected, second.received);
    }

    @Test
    public void aFailingClientDoesNotStopTheOthers() throws Exception {
        ISRGameStateService service = bindForLegalClient();
        // Registered before the good client, so each broadcast hits the throwing receiver first.
        ISRGameStateServiceReceiver.Stub failing = new ISRGameStateServiceReceiver.Stub() {
            public void OnGameReady() { }
            public void OnGameInfoUpdate(String json) throws RemoteException {
                throw new RemoteException("client gone");
            }
        };
        Client client = new Client();
        service.RegisterReceiver(failing);
        service.RegisterReceiver(client);

        // Both entries still reach the second client, so an exception from one receiver does not
        // end that broadcast or the worker.
        waitFor(client, 2, () -> {
            SRGameInterface.UpdateGameInfo("{\"a\":1}");
            SRGameInterface.UpdateGameInfo("{\"b\":2}");
        });
        assertEquals(List.of("{\"a\":1}", "{\"b\":2}"), client.received);
    }

    @Test
    public void gameInfoIsDroppedWhileUnboundAndPastThirtyQueued() throws Exception {
        // Sent before any bind, so it is dropped; the client's first entry is i:0.
        SRGameInterface.UpdateGameInfo("{\"unbound\":1}");
        ISRGameStateService service = bindForLegalClient();
        Client client = new Client();
        service.RegisterReceiver(client);

        // the worker is held inside a broadcast while 31 more entries arrive
        CountDownLatch release = new CountDownLatch(1);
        // Registered after client, so client already holds i:0 when this receiver stops the worker
        // inside that broadcast.
        Client blocking = new Client() {
            @Override
            public void OnGameInfoUpdate(String json) {
                super.OnGameInfoUpdate(json);
                try { release.await(5, TimeUnit.SECONDS); } catch (InterruptedException e) { }
            }
        };
        service.RegisterReceiver(blocking);
        // 31 counts i:0 plus i:1 to i:30, the thirty entries the queue keeps while the worker is
        // held.
        client.await(31);
        waitFor(blocking, 1, () -> SRGameInterface.UpdateGameInfo("{\"i\":0}"));
        // 31 entries arrive during the hold; the queue keeps i:1 to i:30 and drops i:31, the
        // newest.
        for (int i = 1; i <= 31; i++) {
            SRGameInterface.UpdateGameInfo("{\"i\":" + i + "}");
        }
        release.countDown();
        assertTrue(client.expected.await(5, TimeUnit.SECONDS));
        // Gives a wrongly kept 32nd entry time to arrive, so a size of 31 shows that i:31 was
        // dropped.
        Thread.sleep(100);
        assertEquals(31, client.received.size());
        assertEquals("{\"i\":0}", client.received.get(0));
        assertEquals("{\"i\":30}", client.received.get(30));
    }

    @Test
    public void notifyGameReadyCallsEveryClient() throws Exception {
        ISRGameStateService service = bindForLegalClient();
        Client first = new Client();
        Client second = new Client();
        service.RegisterReceiver(first);
        service.RegisterReceiver(second);

        // Checked right after the call with no latch, so game-ready reaches every client before
        // NotifyGameReady returns.
        SRGameInterface.NotifyGameReady();
        assertEquals(List.of("ready"), first.received);
        assertEquals(List.of("ready"), second.received);
    }

    @Test
    public void requestsAndApiVersionThroughTheBinder() throws Exception {
        ISRGameStateService service = bind(SRGameStateService.class);

        assertEquals("1.2.0", service.GetApiVersion());
        // These calls only have to return without throwing, for a JSON body, a body that is not
        // JSON, and a null caller.
        service.SendRequestToGame(1, "{\"boost\":1}");
        service.SendRequestToGame(2, "not json");
        SRGameInterface.SetCSharpCaller(null);
        service.SendRequestToGame(3, "{\"boost\":1}");
    }

    @Test
    public void unbindEndsWorkerDropsReceiversAndTellsGame() throws Exception {
        ISRGameStateService service = bindForLegalClient();
        Client client = new Client();
        service.RegisterReceiver(client);
        // Found while still alive, since the lookup fails once the worker has ended.
        Thread worker = workerThread();

        controller.unbind();
        worker.join(5000);
        assertFalse(worker.isAlive());
        assertFalse(SRGameInterface.IsServiceActive());
        assertEquals(0, SRGameStateService.GetReceivers().getRegisteredCallbackCount());
        assertEquals("ServiceUnBind", game.calls.get(game.calls.size() - 1));
        // After unbind, neither an update nor a ready call reaches the old client.
        SRGameInterface.UpdateGameInfo("{\"after\":1}");
        SRGameInterface.NotifyGameReady();
        assertTrue(client.received.isEmpty());
    }

    @Test
    public void onGameDestroyStopsOnlyAServiceStartedWithStartService() {
        bind(SRGameStateService.class);
        // A service that was only bound is not stopped by OnGameDestroy.
        SRGameInterface.OnGameDestroy();
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());

        // Once started through startCommand, the same call makes the service stop itself.
        controller.startCommand(0, 1);
        SRGameInterface.OnGameDestroy();
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    @Test
    public void loadNativeLibraryInitsTheEngineSide_andReportStateRunsInAnyState() {
        // Called before anything is loaded or bound, and again with multi-thread GC set, to show
        // that ReportState runs in either state.
        SRGameInterface.ReportState();
        SRGameInterface.LoadNativeLibrary();
        bind(SRGameStateService.class);
        SRGameInterface.SetMultiplyThreadGc("[\"7\"]");
        SRGameInterface.ReportState();
    }

    private static Thread workerThread() {
        // Found by its name among all live threads; the test fails if no SRGssWorker is alive.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SRGssWorker") && thread.isAlive()) {
                return thread;
            }
        }
        throw new AssertionError("no worker thread");
    }
}
