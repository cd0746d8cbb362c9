/*
 * Tests showing an interstitial: playback, the prompt after the movie, taps that open the
 * redirect, closes, the pre effect, configuration changes, the setUnityMode flow and sound. Each
 * test loads one ad, i1, through the server as if freshly installed, shows it on a Robolectric
 * activity and drives the dialog by hand. It fires the video's completion listener, clicks the
 * views it finds, calls the WebView client with link URLs, and idles the main looper so that
 * posted work runs. Results are read from the recorded events, the server's beacon requests and
 * the next activity the app started.
 */
package com.elvovia.ad;

import static com.elvovia.ad.AdTestSupport.SLOT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class InterstitialTest {
    /**
     * A tap yields both events, in this order, because tapping also closes the ad.
     */
    private static final List<String> TAPPED_THEN_CLOSED = Arrays.asList("InterstitialTapped " + SLOT, "InterstitialClosed " + SLOT);
    @Rule
    public final AdTestSupport t = new AdTestSupport();
    private FiveAd fiveAd;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        // A resumed activity to host the dialogs, new for each test.
        activity = AdTestSupport.activity();
    }

    /** A new install that loads one interstitial of the given config through the server. */
    private void load(JSONObject cfg) throws Exception {
        load(RuntimeEnvironment.getApplication(), cfg);
    }

    private void load(android.content.Context ctx, JSONObject cfg) throws Exception {
        // Resetting the library, deleting the saved files and clearing the events makes each load
        // act as a first start, with i1 as the only ready ad; a test may load several times.
        AdTestSupport.resetLibrary();
        // listFiles returns null while the folder does not exist, hence the empty array.
        File[] saved = AdTestSupport.cacheFile("").listFiles();
        for (File file : saved != null ? saved : new File[0]) {
            file.delete();
        }
        t.events.clear();
        t.serve(AdTestSupport.interstitial("i1", cfg));
        fiveAd = t.start(ctx, AdTestSupport.config(true, false));
        t.events.await("InterstitialReady");
        // Nothing more to load once this ad is used.
        t.serve();
    }

    private AdDialog display() {
        // A true result means the dialog was shown, so the latest dialog is this AdDialog.
        assertTrue(fiveAd.showInterstitial(activity, SLOT));
        return (AdDialog) ShadowDialog.getLatestDialog();
    }

    private AdDialog show(JSONObject cfg) throws Exception {
        load(cfg);
        AdDialog dialog = display();
        // Runs the work posted to the main thread while showing.
        idle();
        return dialog;
    }

    private static AdVideoView video(AdDialog dialog) {
        // The first AdVideoView in the dialog's views, depth first.
        return AdTestSupport.find(dialog.getWindow().getDecorView(), AdVideoView.class);
    }

    /** The movie ends, as the media player reports it. */
    private static void complete(AdDialog dialog) {
        // Calls the completion listener the view registered, with a null player, as if the movie
        // had ended.
        shadowOf(video(dialog)).getOnCompletionListener().onCompletion(null);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent started() {
        // Takes the next started activity's intent, or null if there is none; each call consumes
        // one.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private void assertOpensRedirect(Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        String url = intent.getDataString();
        // A tap opens the server's /redirect URL, which carries the ad's ots and the slot.
        assertTrue(url, url.startsWith(t.server.baseUrl() + "/redirect?") && url.contains("ots=i1") && url.contains("slot=" + SLOT));
    }

    private static View clickable(View root, Class<? extends View> type) {
        // Only views with a click listener count, which skips plain layout views of the same type.
        return AdTestSupport.find(root, type, View::hasOnClickListeners);
    }

    private static String link(WebView webView, String text) {
        // Reads the HTML the WebView last loaded and takes the href of the link whose text
        // follows, as htmlPrompt writes it with single quotes; fails when there is no such link.
        Matcher m = Pattern.compile("href='([^']*)'>" + text).matcher(shadowOf(webView).getLastLoadDataWithBaseURL().data);
        assertTrue(m.find());
        return m.group(1);
    }

    @Test
    public void showPlaysOnceAndCompletionShowsPromptAndRemovesAd() throws Exception {
        AdDialog dialog = show(AdTestSupport.osPrompt());
        assertTrue(dialog.isShowing());
        // With no pre effect, playback starts as soon as the ad is shown.
        assertEquals(ShadowVideoView.START, shadowOf(video(dialog)).getCurrentVideoState());
        // The impression beacon goes out on show, with the ad's ots and the slot.
        String imp = t.awaitRequests("/imp", 1).get(0);
        assertTrue(imp, imp.contains("ots=i1") && imp.contains("slot=" + SLOT));

        complete(dialog);
        // On completion the OS prompt opens as a new AlertDialog over the ad.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        t.awaitRequests("/vt", 1);
        // The shown ad is used up: the slot is no longer ready and the saved response is deleted.
        // Since load served nothing more, the slot reports NO_CACHED_AD.
        assertFalse(fiveAd.isReadyForInterstitial());
        t.events.await("InterstitialNotReady NO_CACHED_AD");
        assertFalse(AdTestSupport.cacheFile("i1.response.json").exists());
        // Completion sends no second impression.
        assertEquals(1, t.server.requests("/imp").size());
    }

    @Test
    public void noAdForTheCurrentOrientationShowsNothing() throws Exception {
        // Loads a landscape-only ad (ao "l") in landscape and then turns to portrait; readiness
        // and show follow the current orientation.
        RuntimeEnvironment.setQualifiers("+land");
        t.serve(AdTestSupport.interstitial("i1", new JSONObject()).put("ao", "l"));
        FiveAdConfig config = AdTestSupport.config(true, false);
        config.interstitialOrientation = FiveAdOrientation.LANDSCAPE;
        fiveAd = t.start(config);
        t.events.await("InterstitialReady");
        RuntimeEnvironment.setQualifiers("+port");
        assertFalse(fiveAd.isReadyForInterstitial());
        assertFalse(fiveAd.showInterstitial(activity, SLOT));
    }

    @Test
    public void eachTapOpensTheRedirectThenCloses() throws Exception {
        // OS prompt: the install button.
        AdDialog dialog = show(AdTestSupport.osPrompt());
        complete(dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertOpensRedirect(started());
        // The last two events must be tapped and then closed, in that order.
        assertEquals(TAPPED_THEN_CLOSED, t.events.heard().subList(t.events.heard().size() - 2, t.events.heard().size()));
        assertFalse(dialog.isShowing());

        // HTML prompt: its install link.
        dialog = show(AdTestSupport.htmlPrompt());
        complete(dialog);
        WebView webView = AdTestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
        assertEquals(View.VISIBLE, webView.getVisibility());
        // Calls the client with the install link's URL, as if the link were tapped.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(webView, "Install"));
        assertOpensRedirect(started());
        // load clears the events, so these are only this part's; containsAll does not check their
        // order.
        assertTrue(t.events.heard().containsAll(TAPPED_THEN_CLOSED));

        // Last frame: its click area.
        dialog = show(AdTestSupport.lastFrame());
        complete(dialog);
        // The last frame's click area is the clickable RelativeLayout.
        clickable(dialog.getWindow().getDecorView(), RelativeLayout.class).performClick();
        assertOpensRedirect(started());
        assertTrue(t.events.heard().containsAll(TAPPED_THEN_CLOSED));

        // Tap type CLICK: a touch of the movie.
        dialog = show(new JSONObject().put("mid", new JSONObject().put("t", 2)));
        // With mid type 2, a click on the video taps the ad; with mid type 1, in the pre-effect
        // test, it pauses instead.
        video(dialog).performClick();
        assertOpensRedirect(started());
        assertTrue(t.events.heard().containsAll(TAPPED_THEN_CLOSED));

        // Popup design: its button turns clickable when the movie ends.
        dialog = show(AdTestSupport.lastFrame().put("pop", new JSONObject().put("i", 3)
                .put("bg", "${server}/media/bg.png").put("nbt", "${server}/media/nbt.png").put("cbt", "${server}/media/cbt.png")
                .put("t", "Get it").put("nc", "#888888").put("cc", "#FFFFFF")));
        // Until the movie ends, the popup has no clickable TextView.
        assertNull(clickable(dialog.getWindow().getDecorView(), TextView.class));
        complete(dialog);
        clickable(dialog.getWindow().getDecorView(), TextView.class).performClick();
        assertOpensRedirect(started());
        assertTrue(t.events.heard().containsAll(TAPPED_THEN_CLOSED));
    }

    @Test
    public void eachCloseReportsClosedAndOpensNothing() throws Exception {
        // The Back key during the movie.
        AdDialog dialog = show(new JSONObject());
        // Back closes the ad during the movie, and the last event heard is Closed.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertEquals("InterstitialClosed " + SLOT, t.events.heard().get(t.events.heard().size() - 1));

        // The last frame's close cross.
        dialog = show(AdTestSupport.lastFrame());
        complete(dialog);
        // The close cross is the last frame's clickable ImageView.
        clickable(dialog.getWindow().getDecorView(), ImageView.class).performClick();
        assertFalse(dialog.isShowing());
        t.events.await("InterstitialClosed " + SLOT);

        // The HTML prompt's back link.
        dialog = show(AdTestSupport.htmlPrompt());
        complete(dialog);
        WebView webView = AdTestSupport.find(dialog.getWindow().getDecorView(), WebView.class);
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, link(webView, "Back"));
        assertFalse(dialog.isShowing());
        t.events.await("InterstitialClosed " + SLOT);

        // The OS prompt's Back button.
        dialog = show(AdTestSupport.osPrompt());
        complete(dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(dialog.isShowing());
        t.events.await("InterstitialClosed " + SLOT);
        // load cleared the events, so this checks only the OS prompt part; no close in any part
        // started an activity.
        assertFalse(t.events.heard().contains("InterstitialTapped " + SLOT));
        assertNull(started());
    }

    @Test
    public void preEffectDelaysTheMovieAndPauseResumeTapPauses() throws Exception {
        // Pre type 1 with len 300 delays the movie; mid type 1 makes a click on the video pause or
        // resume.
        load(new JSONObject()
                .put("pre", new JSONObject().put("t", 1).put("len", 300).put("c", "#000000"))
                .put("mid", new JSONObject().put("t", 1).put("i", 1).put("c", 1)));
        AdDialog dialog = display();
        AdVideoView video = video(dialog);
        // The movie is not started while the 300 ms pre effect runs.
        assertTrue(shadowOf(video).getCurrentVideoState() != ShadowVideoView.START);
        // Moves the main looper's clock forward 300 ms and runs what was due in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // A click pauses and a second one resumes; neither closes the dialog.
        video.performClick();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());
        video.performClick();
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        assertTrue(dialog.isShowing());
    }

    @Test
    public void configurationChangeClosesAndReportsReadiness() throws Exception {
        AdDialog dialog = show(new JSONObject());
        t.events.clear();
        // A configuration change closes the shown ad. It was not used up, so it is reported ready
        // again.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList("InterstitialClosed " + SLOT, "InterstitialReady"), t.events.heard());

        // The next change is reported once.
        t.events.clear();
        // With no ad shown, the next change gives a single InterstitialReady.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CONFIGURATION_CHANGED));
        idle();
        assertEquals(Arrays.asList("InterstitialReady"), t.events.heard());
    }

    @Test
    public void unityModeKeepsTheTapUntilAskedOnce() throws Exception {
        // A Unity game initializes the library with its activity.
        load(activity, AdTestSupport.osPrompt());
        // In this mode a tap reports Tapped and Closed but opens nothing. openTappedAdOnUnityMode
        // opens the redirect once for that tap, and a second call opens nothing.
        fiveAd.setUnityMode();
        AdDialog dialog = display();
        complete(dialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(t.events.heard().containsAll(TAPPED_THEN_CLOSED));
        assertNull(started());
        fiveAd.openTappedAdOnUnityMode(SLOT);
        assertOpensRedirect(started());
        fiveAd.openTappedAdOnUnityMode(SLOT);
        assertNull(started());
    }

    @Test
    public void soundOffMutesTheMovieAndReportsVolumeZero() throws Exception {
        AdDialog dialog = show(new JSONObject());
        MediaPlayer mediaPlayer = new MediaPlayer();
        // Hands the view a player as if preparation had finished, so enableSound has a player to
        // mute.
        shadowOf(video(dialog)).getOnPreparedListener().onPrepared(mediaPlayer);
        fiveAd.enableSound(false);
        assertFalse(fiveAd.isSoundEnabled());
        assertEquals(0f, shadowOf(mediaPlayer).getLeftVolume(), 0f);
        // The next ad request, once this ad is used, reports the volume.
        int requests = t.server.requests("/ad").size();
        complete(dialog);
        String request = t.awaitRequests("/ad", requests + 1).get(requests);
        assertTrue(request, request.contains("vol=0.0"));
    }
}
