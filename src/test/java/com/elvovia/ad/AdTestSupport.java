package com.elvovia.ad;

import static org.junit.Assert.fail;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.junit.rules.TemporaryFolder;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import adserver.AdServerStandIn;

/**
 * The ad library's tests: the stand-in ad server with ads and media that the test writes, a
 * listener that records what it hears, and a fresh library for each test. A test class holds it
 * as a JUnit rule.
 */
class AdTestSupport extends ExternalResource {
    static final String SLOT = "slot-1";
    /**
     * Created and deleted by this rule in before and after, rather than registered as a rule of
     * its own.
     */
    private final TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Root of the temp folder. It holds ads.json and the files served under /media/, and tests add
     * or change files here between starts.
     */
    File dir;
    AdServerStandIn server;
    /**
     * One recorder for the whole test, reused across restarts, so tests clear it between starts.
     */
    final Events events = new Events();

    @Override
    protected void before() throws Throwable {
        tmp.create();
        dir = tmp.getRoot();
        // Reset at the start as well, so no singleton from an earlier test carries over.
        resetLibrary();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 bitmap saved as PNG gives real image bytes for every image name written below.
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        for (String name : new String[] {"image.png", "res.png", "bg.png", "nbt.png", "cbt.png"}) {
            Files.write(new File(dir, name).toPath(), png.toByteArray());
        }
        Files.write(new File(dir, "movie.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // ads.json must exist before the server is built on it. Its empty ads list makes any early
        // request answer with no ads.
        serve();
        server = new AdServerStandIn(new File(dir, "ads.json"));
        // Points the library at this server through AdApi's property.
        System.setProperty(AdApi.SERVER_PROPERTY, server.baseUrl());
    }

    @Override
    protected void after() {
        try {
            // resetLibrary declares Exception, which after() cannot throw, so any failure is
            // rethrown unchecked.
            resetLibrary();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        server.stop();
        tmp.delete();
    }

    /** A new start of the library, as in a new process. */
    static void resetLibrary() throws Exception {
        // The old library stops loading before its reference is dropped.
        if (FiveAd.getSingleton() != null) {
            FiveAd.getSingleton().stopLoading();
        }
        // Clears the private static field FiveAdImpl.singleton by reflection; if that field is
        // renamed, this throws NoSuchFieldException.
        Field singleton = FiveAdImpl.class.getDeclaredField("singleton");
        singleton.setAccessible(true);
        singleton.set(null, null);
    }

    /** The ads that the server answers with from now on. */
    void serve(JSONObject... ads) throws Exception {
        // Builds {"ads": [...], "s": {}}. With no arguments the list is empty, which
        // InterstitialTest.load uses so that nothing more is loaded.
        JSONObject response = new JSONObject().put("ads", new JSONArray()).put("s", new JSONObject());
        for (JSONObject ad : ads) {
            response.getJSONArray("ads").put(ad);
        }
        // Replaces the file on each call. Tests that rewrite it between starts rely on the next
        // request seeing the new content.
        Files.write(new File(dir, "ads.json").toPath(), response.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JSONObject ad(String ots, String type, JSONObject cfg) throws Exception {
        // cmt is an hour ahead, so ads stay deliverable unless a test overrides it. ots also names
        // the saved files and appears in beacon and redirect URLs.
        return new JSONObject().put("ots", ots).put("ts", "1").put("cm", "cm-" + ots).put("cmv", "1")
                .put("cmt", System.currentTimeMillis() + 3600000L).put("cr", "cr-" + ots)
                .put("at", type).put("ao", "p").put("as", 1)
                .put("m", "${server}/media/movie.mp4").put("i", "${server}/media/image.png")
                .put("cfg", cfg);
    }

    static JSONObject interstitial(String ots, JSONObject cfg) throws Exception {
        return ad(ots, "i", cfg);
    }

    static JSONObject rectangle(String ots, JSONObject cfg) throws Exception {
        return ad(ots, "r", cfg);
    }

    static JSONObject osPrompt() throws Exception {
        // Post type 1, which InterstitialTest finds as an AlertDialog with an install button and a
        // back button.
        return new JSONObject().put("post", new JSONObject().put("t", 1)
                .put("o", new JSONObject().put("t", "Title").put("d", "Description").put("i", "Install").put("b", "Back")));
    }

    static JSONObject htmlPrompt() throws Exception {
        // Post type 2 renders s in a WebView. The resource with i "logo" is saved as
        // resource.logo.png, and InterstitialTest finds the install and back links by their text.
        return new JSONObject().put("post", new JSONObject().put("t", 2).put("h", new JSONObject()
                .put("p", "p1").put("w", 300).put("h", 150)
                .put("r", new JSONArray().put(new JSONObject().put("i", "logo").put("u", "${server}/media/res.png")))
                .put("s", "<img src='{{resource:logo}}'><a href='{{install-url}}'>Install</a><a href='{{back-url}}'>Back</a>")));
    }

    static JSONObject lastFrame() throws Exception {
        // One 100x50 area at (10, 10) is used for both i and c in a 320x180 post type 3 frame.
        JSONObject area = new JSONObject().put("x", 10).put("y", 10).put("w", 100).put("h", 50);
        return new JSONObject().put("post", new JSONObject().put("t", 3)
                .put("f", new JSONObject().put("w", 320).put("h", 180).put("i", area).put("c", area)));
    }

    /**
     * Orientation and size are set only for the enabled kinds; FiveAdTest nulls them to check that
     * initialize rejects an enabled kind without them.
     */
    static FiveAdConfig config(boolean interstitial, boolean rectangle) {
        FiveAdConfig config = new FiveAdConfig("app-1");
        config.enableInterstitial = interstitial;
        config.interstitialOrientation = interstitial ? FiveAdOrientation.PORTRAIT : null;
        config.enableRectangle = rectangle;
        config.rectangleSize = rectangle ? FiveAdSize.W320_H180 : null;
        return config;
    }

    /** Initializes the library as an app does and starts loading. */
    FiveAd start(FiveAdConfig config) {
        return start(RuntimeEnvironment.getApplication(), config);
    }

    FiveAd start(android.content.Context ctx, FiveAdConfig config) {
        // The listener is set before startLoading, so no event from a quick load is missed.
        FiveAd.initialize(ctx, config);
        FiveAd fiveAd = FiveAd.getSingleton();
        fiveAd.setListener(events);
        fiveAd.startLoading();
        return fiveAd;
    }

    static File cacheFile(String name) {
        // The library's cache folder under the app's files dir; cacheFile("") gives the folder
        // itself.
        return new File(new File(RuntimeEnvironment.getApplication().getFilesDir(), "com.elvovia.ad"), name);
    }

    /** Waits up to 10 s for the condition, then fails with what was awaited. */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // The condition is checked before the deadline, so one that is already true returns at
        // once. A failure can come up to 20 ms after the 10 s have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Waits until the server has had n requests of the path, e.g. "/imp". */
    List<String> awaitRequests(String path, int n) throws InterruptedException {
        // The message is built once, before waiting, so it lists the requests seen at the call,
        // not those seen at the failure.
        await(n + " " + path + " requests in " + server.requests(), () -> server.requests(path).size() >= n);
        return server.requests(path);
    }

    static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, view -> true);
    }

    /** The first view of the type, depth first, that passes the test. */
    static <T extends View> T find(View root, Class<T> type, Predicate<View> test) {
        // The root is checked before its children, and children in order, so the result is the
        // first match in pre-order, or null when there is none.
        if (type.isInstance(root) && test.test(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static Activity activity() {
        // setup() takes the activity through create, start and resume, so dialogs can be shown on
        // it.
        return org.robolectric.Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Records each callback as a line, e.g. "InterstitialNotReady NETWORK_ERROR". */
    static class Events implements FiveAdListener {
        /**
         * Guarded by this object's lock, since callbacks and test reads can run on different
         * threads; heard() hands out a copy for the same reason.
         */
        private final List<String> heard = new ArrayList<>();

        synchronized List<String> heard() {
            return new ArrayList<>(heard);
        }

        synchronized void clear() {
            heard.clear();
        }

        private synchronized void add(String event) {
            heard.add(event);
        }

        void await(String event) throws InterruptedException {
            // As in awaitRequests, the message holds the events heard when the wait began.
            AdTestSupport.await(event + " in " + heard(), () -> heard().contains(event));
        }

        @Override public void onFiveAdInterstitialReady() { add("InterstitialReady"); }
        @Override public void onFiveAdInterstitialNotReady(ErrorCode e) { add("InterstitialNotReady " + e); }
        @Override public void onFiveAdRectangleReady() { add("RectangleReady"); }
        @Override public void onFiveAdRectangleNotReady(ErrorCode e) { add("RectangleNotReady " + e); }
        @Override public void onFiveAdInterstitialTapped(String slotId) { add("InterstitialTapped " + slotId); }
        @Override public void onFiveAdInterstitialClosed(String slotId) { add("InterstitialClosed " + slotId); }
        /**
         * The slot id is read from the rectangle, since this callback gets the view instead of an
         * id.
         */
        @Override public void onFiveAdRectangleTapped(FiveAdRectangle r) { add("RectangleTapped " + r.getSlotId()); }
    }
}
