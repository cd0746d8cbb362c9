/*
 * An immutable pair of the advertising id and the limit-ad-tracking flag, which AdApi sends as aid
 * and lat.
 */
package com.elvovia.ad;

/**
 * The advertising id sent with each ad request, and whether the user limits ad tracking.
 */
class AdId {
	final String id;
	final boolean limitAdTracking;

	AdId(String id, boolean limitAdTracking) {
		this.id = id;
		this.limitAdTracking = limitAdTracking;
	}
}
