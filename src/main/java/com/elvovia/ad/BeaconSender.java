/*
 * Delivers impression and view-through beacons as HTTP GETs on one background thread. sendBeacon
 * builds the URL through adApi and appends it to a blocking deque. The SendTask thread takes
 * beacons in order; on a failure it pushes the beacon back to the front and waits on lock for up
 * to 60 seconds. New beacons and the connectivity receiver both notify that lock when the network
 * returns, which cuts the wait short.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.util.Log;

import java.util.concurrent.BlockingDeque;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * インプレッションとビュースルーのビーコンの送信を担うクラスです．
 */
class BeaconSender {

    private static final String TAG = BeaconSender.class.toString();

    private static final int RETRY_IN_SEC = 60;
    /**
     * Retry starts at 5, and a beacon is dropped when a failure brings it to 0, so each beacon is
     * sent at most five times.
     */
    private static final int NUM_RETRY = 5;

    private static class Beacon {
        public String url;
        public int retry;
        Beacon(String url, int retry) {
            this.url = url;
            this.retry = retry;
        }
    }

    private final Context ctx;
    private final UserPrefs userPrefs;
    private final AdApi adApi;

    private final BlockingDeque<Beacon> queue = new LinkedBlockingDeque<Beacon>();

    private final Object lock = new Object();
    /**
     * Guarded by lock; startThread replaces it whenever the previous thread is no longer alive.
     */
    private Thread thread = null;

    private final IntentFilter connectivityChangedFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
    private final BroadcastReceiver connectivityBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (userPrefs.isNetworkConnected(context)) {
                Log.d(TAG, "connected!");
                synchronized (lock) {
                    // Wakes the sender if it is in its retry wait, so a queued beacon is retried
                    // as soon as the network returns instead of after the full 60 s.
                    lock.notify();
                }
            } else {
                Log.d(TAG, "disconnected!");
            }
        }
    };


    BeaconSender(Context ctx, UserPrefs userPrefs, AdApi adApi) {
        this.ctx = ctx;
        this.userPrefs = userPrefs;
        this.adApi = adApi;
        synchronized (lock) {
            if (thread == null || !thread.isAlive()) {
                startThread();
            }
        }
        // The receiver is registered on the application context, so it is not tied to an
        // activity's lifetime.
        registerReceiver(ctx);
    }

    public void sendImpressionBeacon(Ad ad, String slotId) {
        sendBeacon("imp", ad, slotId);
    }

    public void sendViewThroughBeacon(Ad ad, String slotId) {
        sendBeacon("vt", ad, slotId);
    }

    private void sendBeacon(String path, Ad ad, String slotId) {
        // url を作る．
        String beaconUrl = adApi.createBeaconUrl(path, ad, slotId);
        // The beacon is queued before the thread is checked, so a restarted thread picks it up
        // from the deque.
        queue.addLast(new Beacon(beaconUrl, NUM_RETRY));

        synchronized (lock) {
            // If the thread is blocked in takeFirst, addLast above already wakes it; notify only
            // matters while it waits on lock after a failure.
            if (thread.isAlive()) {
                // 待機中の送信スレッドを起こす．
                lock.notify();
            } else {
                // スレッド自体が落ちている．
                // start する．
                startThread();
            }
        }
    }


    private void startThread() {
        thread = new Thread(new SendTask());
        thread.start();
    }

    private void registerReceiver(Context ctx) {
        ctx.getApplicationContext().registerReceiver(connectivityBroadcastReceiver, connectivityChangedFilter);
    }

    private class SendTask implements Runnable {

        /**
         * An InterruptedException from takeFirst or wait ends the loop and the thread; the next
         * sendBeacon finds the thread dead and starts a new one.
         */
        public void run() {
            // 無限ループする．
            try {
                while (true) {
                    Beacon beacon = queue.takeFirst();

                    HttpResult reportResult = NetUtil.doHttpGetBlocking(ctx, beacon.url);

                    // Only a completed request with status exactly 200 counts as sent; for
                    // example, a 204 or a network failure uses up one retry.
                    if (!reportResult.isSuccess() || reportResult.getHttpStatus() != 200) {
                        beacon.retry -= 1;
                        if (beacon.retry > 0) {
                            // The beacon goes back at the head, so later beacons keep their order
                            // behind a failing one.
                            queue.addFirst(beacon);
                        }
                        // wait and retry
                        synchronized (lock) {
                            // This wait also runs when the beacon was just dropped; a notify from
                            // a new beacon or a reconnect ends it early.
                            lock.wait(RETRY_IN_SEC * 1000);
                        }
                    }
                }
            } catch (InterruptedException e) {
            }
        }
    }
}
