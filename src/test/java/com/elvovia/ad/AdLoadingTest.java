/*
 * Tests how the ad library loads, saves, restores and drops ads, each against AdTestSupport's
 * local server and a fresh library. Most tests write the server's ads with serve, start the
 * library with a config, then wait for the listener's recorded lines, such as "InterstitialReady",
 * before checking readiness and the files in the library's cache folder. Tests that act as a
 * second process call resetLibrary and clear the events in between, so the second start sees only
 * the saved files and the server's new state. The last tests call DeliverableLogic and
 * BeaconSender directly, without starting the library.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AdLoadingTest {
    @Rule
    public final AdTestSupport t = new AdTestSupport();

    @Test
    public void loadMakesAdsReadyAndSavesThem() throws Exception {
        // htmlPrompt adds a shared resource with id "logo", so this interstitial brings a third
        // file, resource.logo.png, besides its movie and image.
        t.serve(AdTestSupport.interstitial("i1", AdTestSupport.htmlPrompt()), AdTestSupport.rectangle("r1", AdTestSupport.lastFrame()));
        FiveAd fiveAd = t.start(AdTestSupport.config(true, true));
        // Ready callbacks can arrive after startLoading returns, so the test waits for them (at
        // most 10 s) instead of asserting at once.
        t.events.await("InterstitialReady");
        t.events.await("RectangleReady");
        assertTrue(fiveAd.isReadyForInterstitial());
        assertTrue(fiveAd.isReadyForRectangle());
        // Saved files are named after the ad's ots: the response as <ots>.response.json and the
        // media by their extensions.
        for (String name : new String[] {"i1.response.json", "i1.mp4", "i1.png", "resource.logo.png", "r1.mp4", "r1.png"}) {
            assertTrue(name, AdTestSupport.cacheFile(name).exists());
        }
    }

    @Test
    public void restoreReadsSavedAdsAndDropsUndeliverableOnes() throws Exception {
        // Before the first start there is no cache folder, and nothing to restore.
        assertTrue(new DiskCache(RuntimeEnvironment.getApplication(), null).loadAllMetadata().ads.isEmpty());
        // While this package is installed, r1's restriction "r" holds on the first start; deleting
        // the package later makes the restored r1 undeliverable.
        String installed = "com.example.installed";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo(installed));
        // i2 ends 1.5 s from now. That is long enough to load on the first start, and it has
        // passed by the second start after the sleep below.
        JSONObject expiring = AdTestSupport.interstitial("i2", new JSONObject());
        expiring.put("cmt", System.currentTimeMillis() + 1500);
        t.serve(AdTestSupport.interstitial("i1", AdTestSupport.htmlPrompt()),
                AdTestSupport.rectangle("r1", new JSONObject()).put("r", installed), expiring);
        t.start(AdTestSupport.config(true, true));
        t.events.await("RectangleReady");
        // Waiting for the files, not only the events, makes sure both movie downloads finished
        // before the reset, since one InterstitialReady does not say which ad it was for.
        awaitFile("i1.mp4");
        awaitFile("i2.mp4");

        // A new start with the server down, the package gone and i2 past its end time.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).deletePackage(installed);
        // Sleeps until 10 ms past i2's cmt. With cmt 1500 ms ahead and 900 ms already spent, it
        // sleeps 610 ms; max keeps the value at 0 if that time has already passed.
        Thread.sleep(Math.max(0, expiring.getLong("cmt") - System.currentTimeMillis() + 10));
        AdTestSupport.resetLibrary();
        // With the server stopped, only saved ads can make a slot ready. No rectangle is left once
        // r1 is dropped, so the rectangle slot reports NETWORK_ERROR.
        t.server.stop();
        t.events.clear();
        FiveAd fiveAd = t.start(AdTestSupport.config(true, true));
        t.events.await("InterstitialReady");
        t.events.await("RectangleNotReady NETWORK_ERROR");
        assertTrue(fiveAd.isReadyForInterstitial());
        assertFalse(fiveAd.isReadyForRectangle());
        assertTrue(AdTestSupport.cacheFile("i1.mp4").exists());
        // Restore is expected to delete the files of the ads it drops, not only skip them.
        for (String name : new String[] {"r1.response.json", "r1.mp4", "i2.response.json", "i2.mp4"}) {
            assertFalse(name, AdTestSupport.cacheFile(name).exists());
        }
    }

    @Test
    public void partialAdIsFetchedOnTheNextStart() throws Exception {
        // The image URL points at late.png, which does not exist yet, so the first start can save
        // the movie but not the image, and the ad stays partial.
        t.serve(AdTestSupport.interstitial("i1", new JSONObject()).put("i", "${server}/media/late.png"));
        t.start(AdTestSupport.config(true, false));
        // A partial ad is not ready. With no complete ad saved or fetched, the slot reports
        // NO_CACHED_AD.
        t.events.await("InterstitialNotReady NO_CACHED_AD");
        AdTestSupport.resetLibrary();
        t.events.clear();
        // Creating late.png from the existing image lets the second start complete the same ad.
        java.nio.file.Files.copy(new java.io.File(t.dir, "image.png").toPath(), new java.io.File(t.dir, "late.png").toPath());
        FiveAd fiveAd = t.start(AdTestSupport.config(true, false));
        t.events.await("InterstitialReady");
        assertTrue(fiveAd.isReadyForInterstitial());
        assertTrue(AdTestSupport.cacheFile("i1.png").exists());
        // The movie, saved by the first start, is not downloaded again.
        assertEquals(1, t.server.requests("/media/movie.mp4").size());
    }

    @Test
    public void unreachableServerGivesNetworkError() throws Exception {
        // Stopping the server before the start makes every ad request fail at the network level.
        t.server.stop();
        t.start(AdTestSupport.config(true, true));
        t.events.await("InterstitialNotReady NETWORK_ERROR");
        t.events.await("RectangleNotReady NETWORK_ERROR");
    }

    @Test
    public void badStatusOrBodyGivesInternalError() throws Exception {
        // A 500 status to the ad request is expected to become INTERNAL_ERROR, not NETWORK_ERROR.
        t.server.setAdStatus(500);
        t.start(AdTestSupport.config(true, false));
        t.events.await("InterstitialNotReady INTERNAL_ERROR");
        AdTestSupport.resetLibrary();
        t.events.clear();
        t.server.setAdStatus(200);
        // A 200 body whose only ad has just ots and at fails to parse, and that also gives
        // INTERNAL_ERROR.
        java.nio.file.Files.write(new java.io.File(t.dir, "ads.json").toPath(), "{\"ads\":[{\"ots\":\"x\",\"at\":\"i\"}]}".getBytes());
        t.start(AdTestSupport.config(true, false));
        t.events.await("InterstitialNotReady INTERNAL_ERROR");
        // A body without "ads" is a bad body too: the parser throws JSONException, which AdApi handles.
        try {
            new AdResponseParser(null).parseAdResponseString("{}");
            fail();
        } catch (JSONException expected) {
        }
    }

    @Test
    public void expiredAndRestrictedAdsAreNotReadyAndGiveNoFillTwiceRunning() throws Exception {
        JSONObject expired = AdTestSupport.interstitial("i1", new JSONObject());
        // A cmt 1 s in the past makes i1 expired on arrival.
        expired.put("cmt", System.currentTimeMillis() - 1000);
        JSONObject restricted = AdTestSupport.interstitial("i2", new JSONObject());
        // Op "a" over a single missing package fails, so i2 is restricted on this device.
        restricted.put("r", new JSONObject().put("op", "a").put("v", new JSONArray().put("com.example.missing")));
        t.serve(expired, restricted);
        FiveAd fiveAd = t.start(AdTestSupport.config(true, false));
        // The slot reports not ready twice in a row. The first event heard, NO_CACHED_AD, comes
        // from the empty cache; NO_FILL follows once the server's ads all prove undeliverable.
        t.events.await("InterstitialNotReady NO_FILL");
        assertEquals("InterstitialNotReady NO_CACHED_AD", t.events.heard().get(0));
        assertFalse(fiveAd.isReadyForInterstitial());
        // Undeliverable ads are never saved, not even their response.
        assertFalse(AdTestSupport.cacheFile("i1.response.json").exists());
        assertFalse(AdTestSupport.cacheFile("i2.response.json").exists());
    }

    @Test
    public void restrictionRules() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        DeliverableLogic logic = new DeliverableLogic(ctx);
        // The app's own package counts as installed, as the first assertion expects.
        String in = ctx.getPackageName();
        String out = "com.example.missing";
        assertTrue(logic.checkRestriction(in));
        assertFalse(logic.checkRestriction(out));
        // A restriction is a package name, which holds when that package is installed, or an
        // object whose op combines its elements v: "n" negates its single element, "a" needs all
        // of them and "o" needs any.
        assertTrue(logic.checkRestriction(op("n", out)));
        assertFalse(logic.checkRestriction(op("n", in)));
        assertTrue(logic.checkRestriction(op("a", in, in)));
        assertFalse(logic.checkRestriction(op("a", in, out)));
        assertTrue(logic.checkRestriction(op("o", out, in)));
        assertFalse(logic.checkRestriction(op("o", out, out)));
        // Elements may nest: all of [installed, not missing] holds.
        assertTrue(logic.checkRestriction(op("a", in, op("n", out))));
        // Malformed: "n" takes exactly one element; an unknown op.
        assertFalse(logic.checkRestriction(op("n", out, out)));
        assertFalse(logic.checkRestriction(op("x", in)));
    }

    @Test
    public void failedBeaconIsSentAgainUpToFiveTimes() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        UserPrefs userPrefs = new UserPrefs(ctx);
        // The sender is built by hand over a real AdApi, so no start or ad load is needed; the ad
        // comes straight from the parser.
        AdApi adApi = new AdApi(ctx, new AdResponseParser(userPrefs), userPrefs, new LocationProvider(ctx), "app-1", false);
        BeaconSender beaconSender = new BeaconSender(ctx, userPrefs, adApi);
        Ad ad = new AdResponseParser(userPrefs).parseAdString(AdTestSupport.interstitial("i1", new JSONObject()).toString());
        // The server fails five beacon requests. The test expects the impression beacon to be
        // tried exactly five times, no more.
        t.server.failBeacons(5);
        beaconSender.sendImpressionBeacon(ad, AdTestSupport.SLOT);
        long end = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s. Each pass broadcasts a connectivity change and runs the main
        // looper so the broadcast is delivered, then sleeps to give the retry time.
        while (t.server.requests("/imp").size() < 5 && System.currentTimeMillis() < end) {
            // The network comes back: the retry wait ends early.
            ctx.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(200);
        }
        // The /imp count is checked only after the view-through beacon arrives, which gives a
        // sixth impression attempt, if any, time to show up.
        beaconSender.sendViewThroughBeacon(ad, AdTestSupport.SLOT);
        String vt = t.awaitRequests("/vt", 1).get(0);
        assertTrue(vt, vt.contains("ots=i1") && vt.contains("slot=" + AdTestSupport.SLOT));
        assertEquals(5, t.server.requests("/imp").size());
    }

    /**
     * Builds a restriction node {"op": op, "v": [...]}; elements may be package names or nested
     * nodes.
     */
    private static JSONObject op(String op, Object... v) throws Exception {
        return new JSONObject().put("op", op).put("v", new JSONArray(v));
    }

    /**
     * Sets the name on both the package and its application info for the shadow package manager.
     */
    private static android.content.pm.PackageInfo packageInfo(String name) {
        android.content.pm.PackageInfo info = new android.content.pm.PackageInfo();
        info.packageName = name;
        info.applicationInfo = new android.content.pm.ApplicationInfo();
        info.applicationInfo.packageName = name;
        return info;
    }

    /**
     * Polls for up to 10 s until the saved file appears in the cache folder.
     */
    private static void awaitFile(String name) throws InterruptedException {
        AdTestSupport.await(name, () -> AdTestSupport.cacheFile(name).exists());
    }
}
