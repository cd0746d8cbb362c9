/*
 * The public face of the library: the static initialize and getSingleton pass straight to
 * FiveAdImpl, and the abstract methods are the operations the app calls on the instance that
 * getSingleton returns.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;

/**
 * The library's entry point. initialize builds the one implementation, FiveAdImpl, and
 * getSingleton hands it out.
 */
public abstract class FiveAd {
	/**
	 * Package-private with an empty body: the arguments go unused here, and only classes in this
	 * package can extend FiveAd.
	 */
	FiveAd(Context ctx, FiveAdConfig fiveAdConfig) {
	}

	public static void initialize(Context ctx, FiveAdConfig fiveAdConfig) {
		FiveAdImpl.initialize(ctx, fiveAdConfig);
	}

	/**
	 * Null until initialize has been called.
	 */
	public static FiveAd getSingleton() {
		return FiveAdImpl.getSingleton();
	}

	public abstract void setListener(FiveAdListener listener);
	public abstract boolean showInterstitial(Activity activity, String slotId);
	public abstract void startLoading();
	public abstract void stopLoading();
	public abstract boolean isReadyForInterstitial();
	public abstract boolean isReadyForRectangle();
	public abstract FiveAdRectangle newFiveAdRectangle(Activity activity, String slotId);
	public abstract void enableSound(boolean soundEnabled);
	public abstract boolean isSoundEnabled();
	public abstract void setupViewGroup(ViewGroup viewGroup);
	public abstract String getVersion();
	public abstract void setUnityMode();
	public abstract void openTappedAdOnUnityMode(String slotId);
}
