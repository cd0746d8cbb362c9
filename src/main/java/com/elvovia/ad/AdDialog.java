/*
 * Dialog that shows one interstitial ad for a slot. Closing it, by the back key or after a tap,
 * queues a closed event and then processes the listener queue. A tap builds a redirect beacon URL,
 * either opens it directly or hands the intent to FiveAdImpl in Unity mode, and queues a tapped
 * event before closing.
 */
package com.elvovia.ad;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;

class AdDialog extends Dialog {
    private final Context ctx;
    private final Ad ad;
    private final String slotId;
    private final AdApi adApi;
    private final ListenerEventManager listenerEventManager;
    private final FiveAdImpl fiveAdImpl;
    private final boolean unityMode;

    AdDialog(Context ctx, AdApi adApi, ListenerEventManager listenerEventManager, Ad ad, String slotId, FiveAdImpl fiveAdImpl, boolean unityMode) {
        super(ctx);
        this.ctx = ctx;
        this.adApi = adApi;
        this.ad = ad;
        this.slotId = slotId;
        this.listenerEventManager = listenerEventManager;
        this.fiveAdImpl = fiveAdImpl;
        this.unityMode = unityMode;
        // Back is consumed and routed through close(), so the closed event is still sent; other
        // keys keep their default handling.
        this.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    close();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Dismiss the dialog and dispatch the interstitial closed event to the listener.
     */
    void close() {
        dismiss();
        listenerEventManager.addOnFiveAdInterstitialClosed(slotId);
        // Processing after queuing lets a tapped event queued just before be sent together with
        // the closed event.
        listenerEventManager.processQueuedEvents();
    }

    /**
     * Open the redirect beacon URL of the ad (handed to FiveAdImpl in Unity mode), queue the
     * interstitial tapped event and close the dialog.
     */
    void tap() {
        Uri uri = Uri.parse(adApi.createRedirectBeaconUrl(ad, slotId));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (unityMode) {
            fiveAdImpl.putSlotIdToOpenUri(slotId, intent);
        } else {
            ctx.startActivity(intent);
        }
        // Queued before close() so that close() sends it in the same processing pass.
        listenerEventManager.addOnFiveAdInterstitialTapped(slotId);
        close();
    }
}
