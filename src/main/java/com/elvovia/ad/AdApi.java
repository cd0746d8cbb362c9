/*
 * Builds every request the library sends to the ad server. requestAd puts the config, device
 * details, advertising id, location and the ots of ads already cached into one query, fetches it
 * blocking, and turns the outcome into an IOResult holding a parsed AdResponse or an ErrorCode.
 * createBeaconUrl and createRedirectBeaconUrl share adUri, which tags a path with the app, the
 * ad's ots, campaign, creative and slot. Every URL starts from serverUri, so the server property
 * is read anew each time.
 */
package com.elvovia.ad;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.util.Log;

import java.util.List;

import org.json.JSONException;

/**
 * The library's client for the ad server: ad requests, and the beacon and redirect URLs. The
 * server's base URL is the system property com.elvovia.ad.server, or DEFAULT_SERVER.
 */
class AdApi {
    private static final String TAG = AdApi.class.toString();
    static final String SERVER_PROPERTY = "com.elvovia.ad.server";
    private static final String DEFAULT_SERVER = "https://ad.elvovia.com";

    private final Context ctx;
    private final AdResponseParser adResponseParser;
    private final UserPrefs userPrefs;
    private final LocationProvider locationProvider;
    private final String appId;
    private final boolean isTest;

    AdApi(Context ctx, AdResponseParser adResponseParser, UserPrefs userPrefs, LocationProvider locationProvider, String appId, boolean isTest) {
        this.ctx = ctx;
        this.adResponseParser = adResponseParser;
        this.userPrefs = userPrefs;
        this.locationProvider = locationProvider;
        this.appId = appId;
        this.isTest = isTest;
        // Built on the app's main thread, whose looper receives the location updates.
        locationProvider.startUpdates();
    }

    private static Uri.Builder serverUri(String path) {
        return Uri.parse(System.getProperty(SERVER_PROPERTY, DEFAULT_SERVER)).buildUpon().appendEncodedPath(path);
    }

    /**
     * Blocks, so it must not run on the UI thread.
     */
    IOResult<AdResponse> requestAd(FiveAdConfig fiveAdConfig, List<Ad> cachedAds) {
        Uri.Builder b = serverUri("ad")
                .appendQueryParameter("app", appId)
                .appendQueryParameter("test", isTest ? "1" : "0")
                .appendQueryParameter("os", userPrefs.getAndroidVersion())
                .appendQueryParameter("hw", userPrefs.getHardwareName())
                .appendQueryParameter("carrier", userPrefs.getCarrier())
                .appendQueryParameter("sw", "" + userPrefs.getScreenWidthPx())
                .appendQueryParameter("sh", "" + userPrefs.getScreenHeightPx())
                .appendQueryParameter("dens", "" + userPrefs.getDisplayDensity())
                .appendQueryParameter("vol", "" + userPrefs.getCurrentVolume());
        // aid and lat go out only when an advertising id is available; lat is 1 when the user
        // limits ad tracking.
        AdId adId = userPrefs.getAdId();
        if (adId != null) {
            b.appendQueryParameter("aid", adId.id).appendQueryParameter("lat", adId.limitAdTracking ? "1" : "0");
        }
        // Orientation and location are optional too and are left out of the query when null.
        FiveAdOrientation orientation = userPrefs.getCurrentScreenOrientation();
        if (orientation != null) {
            b.appendQueryParameter("o", orientation.toString());
        }
        Location location = locationProvider.getLocation();
        if (location != null) {
            b.appendQueryParameter("lt", "" + location.getLatitude()).appendQueryParameter("ln", "" + location.getLongitude());
        }
        if (fiveAdConfig.enableInterstitial) {
            b.appendQueryParameter("at", "i");
            // toSet can hold more than one orientation, and each adds its own ao parameter, so ao
            // may repeat; PORTRAIT sends p and any other orientation sends l.
            for (FiveAdOrientation o : fiveAdConfig.interstitialOrientation.toSet()) {
                b.appendQueryParameter("ao", o == FiveAdOrientation.PORTRAIT ? "p" : "l");
            }
        }
        // With both ad types enabled, the query carries two at parameters, i then r.
        if (fiveAdConfig.enableRectangle) {
            b.appendQueryParameter("at", "r").appendQueryParameter("as", "" + fiveAdConfig.rectangleSize.toInt());
        }
        // One ots per cached ad, in list order; an empty list adds none.
        for (Ad ad : cachedAds) {
            b.appendQueryParameter("ots", ad.ots);
        }
        HttpResult res = NetUtil.doHttpGetBlocking(ctx, b.build().toString());
        // A fetch that fails outright is a network error; a reply other than 200, or a body the
        // parser rejects, is an internal error.
        if (!res.isSuccess()) {
            return IOResult.errorOf(FiveAdListener.ErrorCode.NETWORK_ERROR);
        }
        if (res.getHttpStatus() != 200) {
            return IOResult.errorOf(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }
        try {
            return IOResult.valueOf(adResponseParser.parseAdResponseString(res.getContentAsString()));
        } catch (JSONException e) {
            Log.d(TAG, "bad ad response", e);
            return IOResult.errorOf(FiveAdListener.ErrorCode.INTERNAL_ERROR);
        }
    }

    /**
     * path is "imp" for an impression or "vt" for a view-through.
     */
    String createBeaconUrl(String path, Ad ad, String slotId) {
        return adUri(path, ad, slotId).build().toString();
    }

    /**
     * The server records the tap and redirects to the ad's landing page.
     */
    String createRedirectBeaconUrl(Ad ad, String slotId) {
        return adUri("redirect", ad, slotId).build().toString();
    }

    /**
     * Impression, view-through and redirect URLs carry the same five parameters and differ only in
     * path.
     */
    private Uri.Builder adUri(String path, Ad ad, String slotId) {
        return serverUri(path)
                .appendQueryParameter("app", appId)
                .appendQueryParameter("ots", ad.ots)
                .appendQueryParameter("cm", ad.campaignId)
                .appendQueryParameter("cr", ad.creativeId)
                .appendQueryParameter("slot", slotId);
    }
}
