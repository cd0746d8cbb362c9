/*
 * Gathers device and user values for ad requests: an ad id, carrier, hardware, screen size,
 * orientation, density, volume and connectivity. The ad id is cached in an AtomicReference.
 * getAdId returns null until loadAdId has run. loadAdId prefers the Play Services advertising id,
 * whose lookup blocks. Otherwise it uses a random id persisted in default SharedPreferences, so
 * the same id returns across launches. The other getters read live system state on each call.
 */
package com.elvovia.ad;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

class UserPrefs {
    private static final int DEFAULT_STREAM_TYPE = AudioManager.STREAM_MUSIC;
    private final Context ctx;
    /**
     * Null until loadAdId stores a value; after that later loadAdId calls keep the first id.
     */
    private final AtomicReference<AdId> adId = new AtomicReference<AdId>(null);

    public UserPrefs(Context ctx) {
	this.ctx = ctx;
    }

    public String getAndroidVersion() {
	return Build.VERSION.RELEASE;
    }

    public AdId getAdId() {
	return adId.get();
    }

    public void loadAdId() {
	if (this.adId.get() == null) {
	    AdId newAdId = createAdId();
	    adId.set(newAdId);
	}
    }

    private AdId createAdId() {
	AdId newAdId;
	// prioritize advertising id.
	newAdId = createAdIdFromPlayService();
	if (newAdId == null) {
	    newAdId = createAdIdWithPreference();
	}
	return newAdId;
    }

    private AdId createAdIdFromPlayService() {
	try {
	    // forName throws ClassNotFoundException when the Play Services library is absent, which
	    // ends in null below. It never returns null, so the check passes whenever the class loads.
	    if (Class.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient") != null) {
		try {
		    AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(ctx);
		    String udid = adInfo.getId();
		    // Carries the user's limit-ad-tracking choice into the AdId; the preference-based ids
		    // always use false.
		    boolean dontTrack = adInfo.isLimitAdTrackingEnabled();
		    Log.d("PlayServiceUDID", udid);
		    return new AdId(udid, dontTrack);
		} catch (GooglePlayServicesRepairableException e) {
		    Log.d("GooglePlayServicesRepairableException", "" + e.getLocalizedMessage());
		} catch (GooglePlayServicesNotAvailableException e) {
		    Log.d("GooglePlayServicesNotAvailableException","" + e.getLocalizedMessage());
		} catch (IOException e) {
		    Log.d("IOException", e.getLocalizedMessage() + "");
		}
	    }
	} catch (ClassNotFoundException e) {
	    // do nothing
	}
	
	// Reached on any caught failure, which makes createAdId fall back to the stored id.
	return null;
    }
    
    
    private AdId createAdIdWithPreference() {
	AdId newAdId;
	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctx);
	String uuid = null;
	try {
	    // A non-string value under this key throws ClassCastException and is treated as absent. A
	    // new id then overwrites it.
	    uuid = pref.getString("com.elvovia.ad.uuid", null);
	} catch (ClassCastException e) {
	    // invalid value for "com.elvovia.ad.uuid" in shared preference.
	}
	if (uuid != null) {
	    newAdId = new AdId(uuid, false);
	} else {
	    String id = UUID.randomUUID().toString();
	    String prefix = "r"; // real device
	    if (android.os.Build.FINGERPRINT.startsWith("generic")) {
		// emulator
		prefix = "e";
	    }
	    // The one-letter prefix plus the 36-character UUID string gives a 37-character id.
	    uuid = prefix + id;
	    SharedPreferences.Editor editor = pref.edit();
	    editor.putString("com.elvovia.ad.uuid", uuid);
	    // commit writes synchronously. If it fails, the id is still used for this run, but a later
	    // run will generate a different one.
	    boolean commitSuccess = editor.commit();
	    if (!commitSuccess) {
		Log.d("SharedPreference", "failed to commit.");
	    }
	    newAdId = new AdId(uuid, false);
	}
	return newAdId;
    }
    
    

    public String getCarrier() {
	String s = "";
	// Without READ_PHONE_STATE, or with no TelephonyManager, the empty string is returned.
	int p = ctx.getPackageManager().checkPermission(Manifest.permission.READ_PHONE_STATE, ctx.getPackageName());
	if (p == PackageManager.PERMISSION_GRANTED) {
	    TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
	    if (tm != null) {
		s = tm.getSimOperatorName();
	    }
	}
	return s;
    }

    public String getHardwareName() {
	return Build.HARDWARE;
    }

    public int getScreenWidthPx() {
	return ctx.getResources().getDisplayMetrics().widthPixels;
    }

    public int getScreenHeightPx() {
	return ctx.getResources().getDisplayMetrics().heightPixels;
    }

    public double getCurrentVolume() {
	// Disabled sound reports 0 regardless of the device volume.
	if (!FiveAd.getSingleton().isSoundEnabled()) {
	    return 0;
	}
	AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
	int volume = am.getStreamVolume(DEFAULT_STREAM_TYPE);
	int maxVolume = am.getStreamMaxVolume(DEFAULT_STREAM_TYPE);

	// An Activity's volume control stream replaces the music stream. If that stream is rejected,
	// the music stream values stay.
	if (ctx instanceof Activity) {
	    try {
		int streamType = ((Activity) ctx).getWindow().getVolumeControlStream();
		volume = am.getStreamVolume(streamType);
		maxVolume = am.getStreamMaxVolume(streamType);

	    } catch (IllegalArgumentException e) {
	    }
	}
	// Ratio of current to maximum, e.g. volume 5 of max 15 gives 0.333.
	return (double) volume / maxVolume;
    }

    public FiveAdOrientation getCurrentScreenOrientation() {
	FiveAdOrientation orientation = null;
	Configuration c = ctx.getResources().getConfiguration();
	// Undefined or any other orientation value leaves the result null, so callers must handle
	// null.
	if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    orientation = FiveAdOrientation.PORTRAIT;
	} else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    orientation = FiveAdOrientation.LANDSCAPE;
	} else if (c.orientation == Configuration.ORIENTATION_UNDEFINED) {
	    // orientation stays null.
	}
	return orientation;
    }

    public float getDisplayDensity() {
	WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
	Display d = wm.getDefaultDisplay();
	DisplayMetrics dm = new DisplayMetrics();
	d.getMetrics(dm);
	// Scale factor from dp to px, e.g. 2.0 means one dp is two pixels.
	return dm.density;
    }

    /**
     * Uses the Context passed in, not the ctx field.
     */
    public boolean isNetworkConnected(Context ctx) {
	ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
	NetworkInfo info = cm.getActiveNetworkInfo();
	return info == null ? false : info.isConnected();
    }
}
