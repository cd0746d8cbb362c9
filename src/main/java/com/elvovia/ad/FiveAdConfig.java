/*
 * The settings the app fills in before FiveAd.initialize: the app id, the test flag, and which ad
 * types to request, with their orientation and size. deepCopy and equals let a copy be kept and
 * compared with a later config.
 */
package com.elvovia.ad;

import java.util.Objects;

/**
 * What the app passes to FiveAd.initialize.
 */
public class FiveAdConfig {
	public final String appId;
	public boolean isTest = false;
	public boolean enableInterstitial = false;
	public FiveAdOrientation interstitialOrientation = null;
	public boolean enableRectangle = false;
	public FiveAdSize rectangleSize = null;

	public FiveAdConfig(String appId) {
		this.appId = appId;
	}

	/**
	 * Copies every field one for one; the orientation and the size are shared references, which
	 * suits equals comparing them by identity.
	 */
	public FiveAdConfig deepCopy() {
		FiveAdConfig copy = new FiveAdConfig(appId);
		copy.isTest = isTest;
		copy.enableInterstitial = enableInterstitial;
		copy.interstitialOrientation = interstitialOrientation;
		copy.enableRectangle = enableRectangle;
		copy.rectangleSize = rectangleSize;
		return copy;
	}

	/**
	 * appId is compared null-safe with Objects.equals; the flags, orientation and size are
	 * compared with ==.
	 */
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof FiveAdConfig)) {
			return false;
		}
		FiveAdConfig c = (FiveAdConfig) o;
		return Objects.equals(appId, c.appId)
				&& isTest == c.isTest
				&& enableInterstitial == c.enableInterstitial
				&& interstitialOrientation == c.interstitialOrientation
				&& enableRectangle == c.enableRectangle
				&& rectangleSize == c.rectangleSize;
	}

	/**
	 * Hashes the same six fields that equals compares, so equal configs hash alike.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(appId, isTest, enableInterstitial, interstitialOrientation, enableRectangle, rectangleSize);
	}
}
