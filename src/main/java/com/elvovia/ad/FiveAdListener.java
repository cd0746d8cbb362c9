/*
 * Callbacks the app implements to hear that each ad type became ready or not, that an ad was
 * tapped, or that an interstitial closed.
 */
package com.elvovia.ad;

/**
 * The app's callbacks, delivered through ListenerEventManager.
 */
public interface FiveAdListener {
	/**
	 * Reasons carried by the not-ready callbacks; AdApi's failed IOResults use NETWORK_ERROR and
	 * INTERNAL_ERROR.
	 */
	enum ErrorCode {
		NETWORK_ERROR, INTERNAL_ERROR, NO_FILL, NO_CACHED_AD, STORAGE_ERROR
	}

	void onFiveAdInterstitialReady();
	void onFiveAdInterstitialNotReady(ErrorCode errorCode);
	void onFiveAdRectangleReady();
	void onFiveAdRectangleNotReady(ErrorCode errorCode);
	void onFiveAdInterstitialTapped(String slotId);
	void onFiveAdInterstitialClosed(String slotId);
	void onFiveAdRectangleTapped(FiveAdRectangle fiveAdRectangle);
}
