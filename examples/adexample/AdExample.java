// Example, not a test: an Android app's part for the ad library, run under Robolectric (the Android host
// here) against the ad-server stand-in (stubs/adserver). It starts the stand-in with its own small set of
// ads and placeholder media, points the library at it, loads, shows the interstitial and a rectangle,
// plays each to its end as the media player would, taps each prompt, and prints what the listener heard
// and the beacons the stand-in received. Run it with:
//   mvn -q -B test -Dtest=AdExample -Dsurefire.failIfNoSpecifiedTests=false
package adexample;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import com.elvovia.ad.FiveAd;
import com.elvovia.ad.FiveAdConfig;
import com.elvovia.ad.FiveAdListener;
import com.elvovia.ad.FiveAdOrientation;
import com.elvovia.ad.FiveAdRectangle;
import com.elvovia.ad.FiveAdSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStandIn;

/**
 * Runs under Robolectric's runner, so the Android classes, the shadows and the main looper used
 * below are its simulated ones; the single test method plays the whole example from top to bottom.
 */
@RunWith(RobolectricTestRunner.class)
public class AdExample {
    private static final String ADS = "{\"ads\":["
            + "{\"ots\":\"int-1\",\"ts\":\"1\",\"cm\":\"spring\",\"cmv\":\"1\",\"cmt\":END,\"cr\":\"movie-a\",\"at\":\"i\",\"ao\":\"p\",\"as\":1,"
            + "\"m\":\"${server}/media/movie.mp4\",\"cfg\":{\"mid\":{\"i\":1,\"c\":2,\"t\":0},"
            + "\"post\":{\"t\":1,\"o\":{\"t\":\"Spring sale\",\"d\":\"All items half price.\",\"i\":\"Open\",\"b\":\"Back\"}}}},"
            + "{\"ots\":\"rect-1\",\"ts\":\"1\",\"cm\":\"spring\",\"cmv\":\"1\",\"cmt\":END,\"cr\":\"movie-b\",\"at\":\"r\",\"as\":1,"
            + "\"m\":\"${server}/media/movie.mp4\",\"i\":\"${server}/media/frame.png\",\"cfg\":{"
            + "\"post\":{\"t\":3,\"f\":{\"w\":320,\"h\":180,\"i\":{\"x\":0,\"y\":0,\"w\":320,\"h\":180},\"c\":{\"x\":0,\"y\":0,\"w\":320,\"h\":180}}}}}"
            + "],\"s\":{}}";

    @Test
    public void run() throws Exception {
        // The stand-in ad server, with its ads and placeholder media.
        File dir = Files.createTempDirectory("ads").toFile();
        // Puts the campaign end one day ahead: 24 * 3600 * 1000 = 86,400,000 ms added to now,
        // written unquoted as a number into cmt. The L suffix makes the sum a long.
        String ads = ADS.replace("END", "" + (System.currentTimeMillis() + 24 * 3600 * 1000L));
        Files.write(new File(dir, "ads.json").toPath(), ads.getBytes(StandardCharsets.UTF_8));
        // The movie file named by the ads' m field, written as these eight bytes; playback is
        // never really run, since the movie's end is triggered by hand below.
        Files.write(new File(dir, "movie.mp4").toPath(), new byte[] {0, 0, 0, 24, 'f', 't', 'y', 'p'});
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 32×18 bitmap, a tenth of the rectangle's 320×180 in each direction, encoded as
        // PNG for the rectangle ad's i image.
        Bitmap.createBitmap(32, 18, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Files.write(new File(dir, "frame.png").toPath(), png.toByteArray());
        AdServerStandIn server = new AdServerStandIn(new File(dir, "ads.json"));
        // AdApi reads this property on every request, so it must be set before startLoading sends
        // the first one.
        System.setProperty("com.elvovia.ad.server", server.baseUrl());

        // The app: initialize, listen, load.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FiveAdConfig config = new FiveAdConfig("example-app");
        config.enableInterstitial = true;
        config.interstitialOrientation = FiveAdOrientation.PORTRAIT;
        config.enableRectangle = true;
        config.rectangleSize = FiveAdSize.W320_H180;
        FiveAd.initialize(activity.getApplicationContext(), config);
        FiveAd fiveAd = FiveAd.getSingleton();
        // Counted down once per ready callback, so it reaches zero only when both the interstitial
        // and the rectangle are ready; the not-ready callbacks leave it alone.
        final CountDownLatch ready = new CountDownLatch(2);
        fiveAd.setListener(new FiveAdListener() {
            @Override public void onFiveAdInterstitialReady() { heard("interstitial ready"); ready.countDown(); }
            @Override public void onFiveAdInterstitialNotReady(ErrorCode e) { heard("interstitial not ready: " + e); }
            @Override public void onFiveAdRectangleReady() { heard("rectangle ready"); ready.countDown(); }
            @Override public void onFiveAdRectangleNotReady(ErrorCode e) { heard("rectangle not ready: " + e); }
            @Override public void onFiveAdInterstitialTapped(String slotId) { heard("interstitial tapped in " + slotId); }
            @Override public void onFiveAdInterstitialClosed(String slotId) { heard("interstitial closed in " + slotId); }
            @Override public void onFiveAdRectangleTapped(FiveAdRectangle r) { heard("rectangle tapped in " + r.getSlotId()); }
        });
        System.out.println("library version " + fiveAd.getVersion() + ", ad server " + server.baseUrl());
        fiveAd.startLoading();
        // Returns once both are ready or after ten seconds, whichever comes first; the run goes on
        // in either case.
        ready.await(10, TimeUnit.SECONDS);

        // The interstitial: shown, played to its end, its prompt's Open button tapped.
        System.out.println("showInterstitial: " + fiveAd.showInterstitial(activity, "interstitial-slot"));
        // Lets the main looper run what showInterstitial queued, so the dialog and its views exist
        // before they are looked up.
        idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Finds the first VideoView in the dialog's window and calls the completion listener set
        // on it with a null player, as the media player would at the movie's end.
        shadowOf(find(dialog.getWindow().getDecorView(), VideoView.class)).getOnCompletionListener().onCompletion(null);
        idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // The tap started an activity; the data string of its intent is the address that was
        // opened.
        System.out.println("opened " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // The rectangle: in the activity's layout, made visible, played to its end, its last frame tapped.
        FiveAdRectangle rectangle = fiveAd.newFiveAdRectangle(activity, "rectangle-slot");
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(rectangle);
        idle();
        // The rectangle picks its ad on the first call with true; the idle that follows lets that
        // work run.
        rectangle.notifyMovieIsVisible(true);
        idle();
        // As with the interstitial, the movie's end is triggered by hand through its completion
        // listener.
        shadowOf(find(rectangle, VideoView.class)).getOnCompletionListener().onCompletion(null);
        idle();
        // Clicks the first view in the rectangle, depth first, that has a click listener, taken
        // here to be the last frame shown after the movie.
        findClickable(rectangle).performClick();
        System.out.println("opened " + shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());

        // Checks every 20 ms, for up to five seconds, until four beacons have arrived: an imp and
        // a vt for each of the two ads.
        long end = System.currentTimeMillis() + 5000;
        while (server.requests("/imp").size() + server.requests("/vt").size() < 4 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        for (String request : server.requests()) {
            if (request.startsWith("/imp") || request.startsWith("/vt")) {
                System.out.println("beacon received: " + request);
            }
        }
        // Stops the library's loading before the server it talks to goes away.
        fiveAd.stopLoading();
        server.stop();
    }

    private static void heard(String event) {
        System.out.println("listener heard: " + event);
    }

    /**
     * Runs the tasks queued on the main looper, where the library posts its view work; every step
     * above that touches views comes after one of these calls.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth first, root before children: returns the root if it has the type, else the first match
     * in child order, or null when the subtree has none.
     */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The same walk as find, but the match is the first view that has a click listener attached.
     */
    private static View findClickable(View root) {
        if (root.hasOnClickListeners()) {
            return root;
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = findClickable(((ViewGroup) root).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
