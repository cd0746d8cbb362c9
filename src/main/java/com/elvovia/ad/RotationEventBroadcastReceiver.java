/*
 * Listens for configuration changes such as rotation. On each one it closes the showing
 * interstitial and re-reports readiness through the listener event queue. The queue is then
 * flushed at once. register guards against a second registration, so onReceive can call it safely.
 */
package com.elvovia.ad;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

class RotationEventBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = RotationEventBroadcastReceiver.class.toString();
    private final IntentFilter configurationChangedFilter = new IntentFilter(Intent.ACTION_CONFIGURATION_CHANGED);
    private final ViewAdapter viewAdapter;
    private final ListenerEventManager listenerEventManager;
    private final AdCoreLogic adCoreLogic;
    /**
     * Set once by register and never cleared, so the receiver is registered at most once per
     * instance.
     */
    private boolean registered;

    RotationEventBroadcastReceiver(
	    ViewAdapter viewAdapter,
	    ListenerEventManager listenerEventManager,
	    AdCoreLogic adCoreLogic) {
	this.viewAdapter = viewAdapter;
	this.listenerEventManager = listenerEventManager;
	this.adCoreLogic = adCoreLogic;
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
	Log.d(TAG, intent.getAction());
	// The interstitial is closed before readiness is checked, so the ready or not-ready event
	// reflects the state after closing.
	viewAdapter.closeActiveInterstitial();
	if (adCoreLogic.isReadyForInterstitial()) {
	    listenerEventManager.addOnFiveAdInterstitialReady();
	} else {
	    listenerEventManager.addOnFiveAdInterstitialNotReady(FiveAdListener.ErrorCode.NO_CACHED_AD);
	}
	// Delivers the event just queued and any earlier ones immediately, rather than waiting for
	// another trigger.
	listenerEventManager.processQueuedEvents();
	register(ctx);
    }
    
    void register(Context ctx) {
	// Registers once: onReceive calls this again, and a second registration would deliver each
	// change twice.
	if (registered) {
	    return;
	}
	registered = true;
	// Registering on the application context keeps the receiver independent of an Activity that a
	// rotation may recreate.
	ctx.getApplicationContext().registerReceiver(this, this.configurationChangedFilter);
    }
}
