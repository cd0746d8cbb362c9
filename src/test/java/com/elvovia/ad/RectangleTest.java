/*
 * Robolectric tests of the rectangle ad on screen, driven through the AdTestSupport rule, whose
 * server (t.server) records the library's requests and whose event log (t.events) records its
 * callbacks. showRectangle is the shared path: serve an ad, start the library, wait for
 * RectangleReady, then build the rectangle, attach it to the activity's content view and mark it
 * visible. After every step that changes playback or shows a dialog, the tests call idle() so that
 * work queued on the main looper has run before they look at the video view or the latest dialog.
 * assertTapped checks one tap per call by taking the next started intent and the last event heard.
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
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class RectangleTest {
    /**
     * Gives the tests the server (t.server), the event log (t.events) and start(); as a JUnit rule
     * it wraps every test.
     */
    @Rule
    public final AdTestSupport t = new AdTestSupport();
    /**
     * Set by start() in each test; a field so showRectangle can fill it for the test that calls
     * it.
     */
    private FiveAd fiveAd;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        activity = AdTestSupport.activity();
    }

    /** Loads one rectangle ad and puts a rectangle in the activity's layout, made visible. */
    private FiveAdRectangle showRectangle(JSONObject cfg) throws Exception {
        t.serve(AdTestSupport.rectangle("r1", cfg));
        fiveAd = t.start(AdTestSupport.config(false, true));
        // The rectangle must be built only after this event; with no cached ad, newFiveAdRectangle
        // gives null, as noRectangleAdGivesNull shows.
        t.events.await("RectangleReady");
        FiveAdRectangle rectangle = fiveAd.newFiveAdRectangle(activity, SLOT);
        ((ViewGroup) activity.findViewById(android.R.id.content)).addView(rectangle);
        rectangle.notifyMovieIsVisible(true);
        // Runs what the visibility change queued, so playback has started before the rectangle is
        // returned.
        idle();
        return rectangle;
    }

    private static void idle() {
        // Runs every task now waiting on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AdVideoView video(FiveAdRectangle rectangle) {
        return AdTestSupport.find(rectangle, AdVideoView.class);
    }

    private void assertTapped() {
        // Robolectric removes the intent it returns, so a second call checks a second tap, not the
        // first one again.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The failure message is the data string itself, so a wrong URL shows up in the report.
        assertTrue(intent.getDataString(), intent.getDataString().startsWith(t.server.baseUrl() + "/redirect?"));
        // The tap must be the latest callback, not just one heard earlier.
        assertEquals("RectangleTapped " + SLOT, t.events.heard().get(t.events.heard().size() - 1));
    }

    @Test
    public void noRectangleAdGivesNull() throws Exception {
        // Nothing is served first, so the library finds no ad to cache.
        fiveAd = t.start(AdTestSupport.config(false, true));
        t.events.await("RectangleNotReady NO_CACHED_AD");
        assertNull(fiveAd.newFiveAdRectangle(activity, SLOT));
    }

    @Test
    public void rectanglePlaysWhenVisiblePausesAndShowsPromptAtTheEnd() throws Exception {
        FiveAdRectangle rectangle = showRectangle(AdTestSupport.osPrompt());
        float density = activity.getResources().getDisplayMetrics().density;
        // The rectangle is 320 by 180 in dp; at density 1.5 this expects 480 by 270 pixels, the
        // cast dropping any fraction.
        assertEquals((int) (320 * density), rectangle.getWidth());
        assertEquals((int) (180 * density), rectangle.getHeight());
        AdVideoView video = video(rectangle);
        assertEquals(View.VISIBLE, AdTestSupport.find(rectangle, AdRootView.class).getVisibility());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());
        // Waits for exactly one impression, and its query must carry the ad's ots, r1.
        String imp = t.awaitRequests("/imp", 1).get(0);
        assertTrue(imp, imp.contains("ots=r1"));

        rectangle.notifyMovieIsVisible(false);
        idle();
        // Hiding the rectangle only pauses the video; it does not stop it.
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        // Robolectric's video view never plays to the end, so the test calls the completion
        // listener itself, with no media player.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        // The end of the movie sends a /vt beacon, yet the /imp count stays at one, so completion
        // counts no second impression.
        t.awaitRequests("/vt", 1);
        assertEquals(1, t.server.requests("/imp").size());
        // The Back key closes the prompt; a rectangle has no dialog to close.
        prompt.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(prompt.isShowing());
    }

    @Test
    public void tapsOpenTheRedirect() throws Exception {
        // Tap type CLICK: a touch of the movie.
        FiveAdRectangle rectangle = showRectangle(AdTestSupport.osPrompt().put("mid", new JSONObject().put("t", 2)));
        // A click on the video view counts as a tap for this ad.
        video(rectangle).performClick();
        assertTapped();

        // The OS prompt's install button.
        shadowOf(video(rectangle)).getOnCompletionListener().onCompletion(null);
        idle();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button is the prompt's install button; its click must open the same kind of
        // redirect as the movie tap.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // This takes the second started intent, the one from the button.
        assertTapped();
    }
}
