/*
 * Holds one ad as parsed from the ad response: its ids, type, orientation, size, movie, optional
 * image and config, plus the on-screen size set when it is shown. isTotal reports whether every
 * resource the ad needs has been fully fetched.
 */
package com.elvovia.ad;

import java.util.Map;

/**
 * One ad of the ad response, as AdResponseParser reads it, with its fetched resources.
 */
class Ad {
	String jsonString;
	String ots;
	String timestampMs;
	String campaignId;
	String campaignVersion;
	long campaignEndTimestampMs;
	String creativeId;
	AdType type;
	FiveAdOrientation orientation;
	double screenRatio;
	FiveAdSize size;
	AdResource movie;
	AdResource image; // Nullable
	Object restriction; // Nullable: a package name or a JSONObject
	AdConfig config;
	int numReferenced = 0;
	// Size on screen, set when the ad is shown.
	int widthPx;
	int heightPx;

	/**
	 * True once the movie, the image if any, every HTML shared resource and every popup resource
	 * are fully fetched.
	 */
	boolean isTotal() {
		// The movie must always be complete; the image counts only when the ad has one.
		if (!movie.isTotal || (image != null && !image.isTotal)) {
			return false;
		}
		// Shared HTML resources count only when the ad has a config with a post part that has
		// HTML; otherwise there is nothing of that kind to wait for.
		if (config != null && config.post != null && config.post.html != null && !isTotal(config.post.html.sharedResourceMap)) {
			return false;
		}
		// A missing config or popup also passes, so an ad with neither needs only its movie and
		// image.
		return config == null || config.pop == null || isTotal(config.pop.resourceMap);
	}

	/**
	 * True for an empty map; false at the first resource not yet complete.
	 */
	private static boolean isTotal(Map<String, AdResource> resourceMap) {
		for (AdResource r : resourceMap.values()) {
			if (!r.isTotal) {
				return false;
			}
		}
		return true;
	}
}
