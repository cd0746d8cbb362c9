/*
 * Tests the library's entry points without a server: initialize, with its config checks and
 * singleton reuse, setupViewGroup, and Ad.isTotal. This class does not use AdTestSupport's rule,
 * so it resets the library itself around every test, since initialize keeps one library per
 * process. The isTotal test builds an Ad by hand and flips each resource's flag in turn.
 */
package com.elvovia.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class FiveAdTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    @After
    public void reset() throws Exception {
        AdTestSupport.resetLibrary();
    }

    @Test
    public void initializeBuildsOneLibrary() {
        FiveAd.initialize(ctx, AdTestSupport.config(true, true));
        FiveAd fiveAd = FiveAd.getSingleton();
        assertEquals("2", fiveAd.getVersion());
        // Sound starts enabled after initialize.
        assertTrue(fiveAd.isSoundEnabled());
        // A second call with an equal config keeps the same library.
        FiveAd.initialize(ctx, AdTestSupport.config(true, true));
        assertSame(fiveAd, FiveAd.getSingleton());
    }

    @Test
    public void setupViewGroupAddsAHiddenSurfaceView() {
        FiveAd.initialize(ctx, AdTestSupport.config(true, false));
        FrameLayout group = new FrameLayout(ctx);
        FiveAd.getSingleton().setupViewGroup(group);
        // The group starts empty, so a count of 1 shows that exactly one view was added.
        assertEquals(1, group.getChildCount());
        assertTrue(group.getChildAt(0) instanceof SurfaceView);
        assertEquals(View.GONE, group.getChildAt(0).getVisibility());
    }

    @Test
    public void initializeRejectsConfigMistakes() {
        FiveAdConfig noOrientation = AdTestSupport.config(true, false);
        noOrientation.interstitialOrientation = null;
        // An enabled kind without its orientation or size is rejected at initialize.
        assertThrows(IllegalArgumentException.class, () -> FiveAd.initialize(ctx, noOrientation));
        FiveAdConfig noSize = AdTestSupport.config(false, true);
        noSize.rectangleSize = null;
        assertThrows(IllegalArgumentException.class, () -> FiveAd.initialize(ctx, noSize));

        FiveAdConfig config = AdTestSupport.config(true, false);
        FiveAd.initialize(ctx, config);
        // The library keeps a copy: changing the caller's object makes it a different config.
        config.interstitialOrientation = FiveAdOrientation.LANDSCAPE;
        // A second initialize with a config that differs from the first throws rather than
        // replacing the library.
        assertThrows(IllegalArgumentException.class, () -> FiveAd.initialize(ctx, config));
    }

    @Test
    public void adIsTotalOnlyWhenEveryResourceIsFetched() {
        // Places fully fetched resources in the four spots this test expects isTotal to check:
        // movie, image, the HTML prompt's shared resources and the popup's resources.
        Ad ad = new Ad();
        ad.movie = total();
        ad.image = total();
        ad.config = new AdConfig();
        ad.config.post = new AdConfig.PostMovieConfig();
        ad.config.post.html = new AdConfig.HTMLPrompt();
        ad.config.post.html.sharedResourceMap = new HashMap<>();
        ad.config.post.html.sharedResourceMap.put("logo", total());
        ad.config.pop = new AdConfig.PopupInterstitialConfig();
        ad.config.pop.resourceMap = new HashMap<>();
        ad.config.pop.resourceMap.put("pop-bg-1", total());
        assertTrue(ad.isTotal());

        // Each resource in turn is marked partial and then restored, so each failing check shows
        // that this one resource alone makes the ad not total.
        for (AdResource partial : new AdResource[] {ad.movie, ad.image,
                ad.config.post.html.sharedResourceMap.get("logo"), ad.config.pop.resourceMap.get("pop-bg-1")}) {
            partial.isTotal = false;
            assertFalse(ad.isTotal());
            partial.isTotal = true;
        }
    }

    private static AdResource total() {
        // Only isTotal is set; every other field keeps its default.
        AdResource r = new AdResource();
        r.isTotal = true;
        return r;
    }
}
