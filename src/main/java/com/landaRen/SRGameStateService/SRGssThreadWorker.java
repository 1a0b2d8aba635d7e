/*
 * Consumer half of a hand-off. Producers offer JSON strings to the shared queue and notify the
 * shared lock. This loop takes the entries one at a time and sends each to every receiver in the
 * list. The queue, the list and the lock come from the constructor and are shared with the
 * producer side.
 */
package com.landaRen.SRGameStateService;

import android.os.RemoteCallbackList;
import android.os.RemoteException;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Worker of one bind cycle: hands each queued game-info entry, in order, to every registered
 * receiver, and ends when its thread is interrupted.
 */
public class SRGssThreadWorker implements Runnable {
    private final ConcurrentLinkedQueue<String> _dataQueue;
    private final RemoteCallbackList<ISRGameStateServiceReceiver> _receiverList;
    private final Object _locker;

    public SRGssThreadWorker(ConcurrentLinkedQueue<String> dataQueue,
                             RemoteCallbackList<ISRGameStateServiceReceiver> receiverList,
                             Object locker) {
        _dataQueue = dataQueue;
        _receiverList = receiverList;
        _locker = locker;
    }

    @Override
    public void run() {
        while (!Thread.currentThread().isInterrupted()) {
            String json;
            synchronized (_locker) {
                // Polled under the lock, so a notify after an offer is never missed.
                while ((json = _dataQueue.poll()) == null) {
                    try {
                        // wait releases the lock; a wakeup with nothing queued just loops back to
                        // poll.
                        _locker.wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            // Broadcast runs outside the lock, so producers can keep offering while the remote
            // calls run.
            Broadcast(json);
        }
    }

    private void Broadcast(String json) {
        int cntCallbacks = _receiverList.beginBroadcast();
        for (int i = 0; i < cntCallbacks; ++i) {
            try {
                _receiverList.getBroadcastItem(i).OnGameInfoUpdate(json);
            } catch (RemoteException e) {
                Utility.LogError(e.toString());
            }
        }
        _receiverList.finishBroadcast();
    }
}
