/*
 * A transparent layout of fixed pixel size that shows a rectangle ad for one slot. Visibility
 * reports may come from any thread and are replayed on the thread that created the view. The first
 * visible report picks an ad from MemoryCache, sizes it to the view, hands it to the video view
 * and builds the prompt view; every report then starts or pauses playback. tap opens the redirect
 * URL and queues a tapped event, relying on the ad chosen by that first visible report.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

public class FiveAdRectangle extends RelativeLayout {
	
	private final MemoryCache memoryCache;
	private final ViewAdapter viewAdapter;
	private final AdApi adApi;
	private final ListenerEventManager listenerEventManager;
	private final Activity activity;
	private final String slotId;
	private final ViewCollection viewCollection;
	private final Handler handler;
	private Ad ad;
	private boolean firstShown = true;

	private static final String TAG = FiveAdRectangle.class.toString();

	/**
	 * widthPx and heightPx are the layout's size.
	 */
	FiveAdRectangle(Activity activity, MemoryCache memoryCache,
		ViewAdapter viewAdapter, AdApi adApi,
		ListenerEventManager listenerEventManager, int widthPx,
		int heightPx, String slotId, ViewCollection viewCollection) {
		super(activity);
		
		this.activity = activity;
		this.memoryCache = memoryCache;
		this.viewAdapter = viewAdapter;
		this.adApi = adApi;
		this.listenerEventManager = listenerEventManager;
		this.slotId = slotId;
		this.viewCollection = viewCollection;
		// Bound to the looper of the thread running the constructor, which is where posted
		// visibility changes run.
		handler = new Handler();

		this.setLayoutParams(new RelativeLayout.LayoutParams(
				widthPx, heightPx));
		setBackgroundColor(Color.TRANSPARENT);
	}
	
	public String getSlotId() {
		return slotId;
	}
	
	public void notifyMovieVisibility(final boolean visibility) {
		// This method may be called from separate thread, post it as a Runnable on the handler's thread.
		handler.post(
			new Runnable() {
			@Override
			public void run() {
				notifyMovieIsVisibleInternal(visibility);
			}
			});

	}

	// Same as notifyMovieVisibility.
	public void notifyMovieIsVisible(final boolean visibility) {
		notifyMovieVisibility(visibility);
	}
	
	void notifyMovieIsVisibleInternal(boolean visibility) {
		if (visibility) {
			// firstShown is touched only on the handler's thread, so the ad is chosen once.
			if (firstShown) { // rectangle is shown for the first time.
				firstShown = false;
				viewCollection.adRootView.setVisibility(View.VISIBLE);
				ad = memoryCache.selectAd(AdType.RECTANGLE, null, slotId);
				// Uses the view's laid-out size at this moment, not the widthPx and heightPx given
				// to the constructor.
				ad.widthPx = getWidth();
				ad.heightPx = getHeight();
				Log.d(TAG, "show:" + ad.ots + "," + ad.campaignId + "-" + ad.creativeId);
				viewCollection.adVideoView.setAd(ad);
				viewCollection.adPromptView = viewAdapter.makeAdPromptView(activity, ad, slotId, viewCollection);
			}
			viewCollection.adVideoView.setCanPlay(true);
			viewCollection.adVideoView.start();
		} else {
			viewCollection.adVideoView.setCanPlay(false);
			viewCollection.adVideoView.pause();
		}
	}

	void tap() {
		Uri uri = Uri.parse(adApi.createRedirectBeaconUrl(ad, slotId));
		activity.startActivity(new Intent(Intent.ACTION_VIEW, uri));
		listenerEventManager.addOnFiveAdRectangleTapped(this);
		// The tapped event is delivered straight away instead of waiting for another flush.
		listenerEventManager.processQueuedEvents();
	}

}
