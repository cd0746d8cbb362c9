/*
 * Builds the SDK's components once, wires them together and forwards each public FiveAd call to
 * AdCoreLogic. initialize validates the config on the first call and creates the singleton from a
 * deep copy; later calls must pass an equal config or get IllegalArgumentException. The
 * constructor shares one DiskCache, AdResponseParser, UserPrefs, ListenerEventManager and a single
 * monitor object across the components and registers a rotation receiver on the context. It also
 * keeps one pending Intent per slot for openTappedAdOnUnityMode.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import java.util.concurrent.ConcurrentHashMap;

class FiveAdImpl extends FiveAd {
	/**
	 * Null until initialize runs, so getSingleton returns null before then.
	 */
	private static FiveAdImpl singleton = null;
	private final ViewAdapter viewAdapter;
	private final Context ctx;
	private final FiveAdConfig fiveAdConfig;
	
	private final AdCoreLogic adCoreLogic;
	private final ListenerEventManager listenerEventManager;
	/**
	 * Read and written only while holding soundEnabledLock.
	 */
	private boolean soundEnabled = true;
	private final Object soundEnabledLock = new Object();
	
	private static final String TAG = FiveAd.class.toString();
	
	public static void initialize(Context ctx, FiveAdConfig fiveAdConfig) {
		if (singleton == null) {
			// Validation runs only when the singleton is first created.
			if (fiveAdConfig.enableInterstitial && fiveAdConfig.interstitialOrientation == null) {
				throw new IllegalArgumentException("interstitialOrientation should not be null if enableInterstitial");
			}
			if (fiveAdConfig.enableRectangle && fiveAdConfig.rectangleSize == null) {
				throw new IllegalArgumentException("rectangleSize should not be null if enableRectangle");
			}
			// Keeping a deep copy means later changes to the caller's config object do not alter
			// the stored one that the equals check below compares against.
			singleton = new FiveAdImpl(ctx, fiveAdConfig.deepCopy());
		} else {
			if (!singleton.fiveAdConfig.equals(fiveAdConfig)) {
				throw new IllegalArgumentException("config should be same as previous one.");
			}
		}
	}
	
	public static FiveAd getSingleton() {
		return singleton;
	}
	
	private FiveAdImpl(Context ctx, FiveAdConfig fiveAdConfig) {
		super(ctx, fiveAdConfig);
		// create subsystems
		this.ctx = ctx;
		this.fiveAdConfig = fiveAdConfig;
		
		LocationProvider locationProvider = new LocationProvider(ctx);
		UserPrefs userPrefs = new UserPrefs(ctx);
		DeliverableLogic deliverableLogic = new DeliverableLogic(ctx);
		AdResponseParser adResponseParser = new AdResponseParser(userPrefs);
		AdApi adApi = new AdApi(ctx, adResponseParser, userPrefs, locationProvider, fiveAdConfig.appId, fiveAdConfig.isTest);
		DiskCache diskCache = new DiskCache(ctx, adResponseParser);
		AdFetcher adFetcher = new AdFetcher(ctx, diskCache);
		// Starts without a listener; setListener installs one later.
		listenerEventManager = new ListenerEventManager(null);
		// One lock object handed to both MemoryCache and AdCoreLogic so they synchronise on the
		// same monitor.
		Object downloadTaskMonitor = new Object();
		MemoryCache memoryCache = new MemoryCache(fiveAdConfig, userPrefs, diskCache, deliverableLogic, listenerEventManager, downloadTaskMonitor);
		
		BeaconSender beaconSender = new BeaconSender(ctx, userPrefs, adApi);
		viewAdapter = new ViewAdapter(userPrefs, this, memoryCache, adApi, beaconSender, listenerEventManager);
		
		adCoreLogic = new AdCoreLogic(fiveAdConfig, userPrefs, adApi, diskCache, memoryCache, deliverableLogic, adFetcher, viewAdapter, downloadTaskMonitor);
		RotationEventBroadcastReceiver rotationEventBroadcastReceiver = new RotationEventBroadcastReceiver(viewAdapter, listenerEventManager, adCoreLogic);
		rotationEventBroadcastReceiver.register(ctx);
	}

	@Override
	public void setListener(FiveAdListener listener) {
		listenerEventManager.set(listener);
	}
	
	@Override
	public boolean showInterstitial(Activity activity, String slotId) {
		return adCoreLogic.showInterstitial(activity, slotId);
	}
	
	@Override
	public void startLoading() {
		adCoreLogic.startLoading();
	}

	@Override
	public void stopLoading() {
		adCoreLogic.stopLoading();
	}

	@Override
	public boolean isReadyForInterstitial() {
		return adCoreLogic.isReadyForInterstitial();
	}

	@Override
	public boolean isReadyForRectangle() {
		return adCoreLogic.isReadyForRectangle();
	}

	@Override
	public FiveAdRectangle newFiveAdRectangle(Activity activity, String slotId) {
		return adCoreLogic.newFiveAdRectangle(activity, slotId);
	}
	
	@Override
	public void enableSound(boolean soundEnabled) {
		// The lock covers both the stored flag and the call into AdCoreLogic, so concurrent
		// callers apply their updates to both in the same order.
		synchronized (soundEnabledLock) {
			this.soundEnabled = soundEnabled;
			adCoreLogic.enableSound(soundEnabled);
		}
	}
	
	@Override
	public boolean isSoundEnabled() {
		synchronized (soundEnabledLock) {
			return soundEnabled;
		}
	}
	
	@Override
	public void setupViewGroup(ViewGroup viewGroup) {
		// The SurfaceView is GONE, so it takes no space in the caller's layout.
		SurfaceView dummySurfaceView = new SurfaceView(viewGroup.getContext());
		dummySurfaceView.setVisibility(View.GONE);
		viewGroup.addView(dummySurfaceView);
	}

	@Override
	public String getVersion() {
		return "2";
	}
	
	// UNITY関連

	public void setUnityMode() {
		viewAdapter.setUnityMode(true);
	}

	/**
	 * Holds the latest Intent per slot; a second put for the same slot replaces the first.
	 */
	private ConcurrentHashMap<String, Intent> slotIdToOpenUri = new ConcurrentHashMap<String, Intent>();
	void putSlotIdToOpenUri(String slotId, Intent intent) {
		slotIdToOpenUri.put(slotId, intent);
	}
	public void openTappedAdOnUnityMode(String slotId) {
		// remove, not get, so each stored Intent starts at most once.
		Intent intent = slotIdToOpenUri.remove(slotId);
		if (intent != null) {
			ctx.startActivity(intent);
		}
	}
}
