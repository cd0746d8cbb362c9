/*
 * Builds and wires the views that play an ad. showInterstitial fits the ad to the screen,
 * assembles a dialog of mask, frame, video and an optional popup, shows it, then starts the movie
 * at once or after a fade or scale effect. newFiveAdRectangle assembles an invisible root with a
 * video view inside a FiveAdRectangle. Both register their AdVideoView in a weak, synchronized set
 * so enableSound reaches every living movie, and makeAdPromptView picks the after-movie prompt and
 * what a touch does. activeInterstitial tracks the dialog so closeActiveInterstitial can close it.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Builds the views that show an ad: the full-screen interstitial dialog and the rectangle, each
 * with its ViewCollection.
 */
class ViewAdapter {
    private static final String TAG = ViewAdapter.class.toString();
    private static final int MATCH_PARENT = ViewGroup.LayoutParams.MATCH_PARENT;
    // Translucent dark colour laid behind an interstitial and its prompts.
    static final int COLOR_MASK = 0xB0000000;
    /**
     * Loaded once, when the class is initialized; each is null if reading its resource throws.
     */
    static final Bitmap crossIconBitmap = loadBitmap("cross.png");
    static final Bitmap fiveIconBitmap = loadBitmap("five.png");

    private final UserPrefs userPrefs;
    private final FiveAdImpl fiveAdImpl;
    private final MemoryCache memoryCache;
    private final AdApi adApi;
    private final BeaconSender beaconSender;
    private final ListenerEventManager listenerEventManager;
    /**
     * Bound to the main looper, so the delayed movie start after a pre effect runs on the UI
     * thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile boolean unityMode = false;
    /**
     * Volatile, because it may be read from a thread other than the one that shows the dialog;
     * only the dismiss listener and showInterstitial change it.
     */
    private volatile ViewCollection activeInterstitial = null;
    /**
     * The movies on screen. A rectangle's leaves the set once the app drops the rectangle.
     */
    private final Set<AdVideoView> videoViews =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<AdVideoView, Boolean>()));

    ViewAdapter(UserPrefs userPrefs, FiveAdImpl fiveAdImpl, MemoryCache memoryCache, AdApi adApi,
            BeaconSender beaconSender, ListenerEventManager listenerEventManager) {
        this.userPrefs = userPrefs;
        this.fiveAdImpl = fiveAdImpl;
        this.memoryCache = memoryCache;
        this.adApi = adApi;
        this.beaconSender = beaconSender;
        this.listenerEventManager = listenerEventManager;
    }

    /**
     * The name resolves against this class's package. An IOException, whether thrown while reading
     * or while closing, yields null.
     */
    private static Bitmap loadBitmap(String name) {
        try (InputStream in = ViewAdapter.class.getResourceAsStream(name)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
    }

    static Animation fadeInEffect(int ms) {
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(ms);
        return animation;
    }

    /**
     * Grows from nothing to full size about the view's centre.
     */
    static Animation scaleEffect(int ms) {
        Animation animation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(ms);
        return animation;
    }

    void setUnityMode(boolean unityMode) {
        this.unityMode = unityMode;
    }

    void enableSound(boolean enable) {
        // A synchronized set must still be locked by hand while it is iterated, or a concurrent
        // add or remove could break the loop.
        synchronized (videoViews) {
            for (AdVideoView adVideoView : videoViews) {
                adVideoView.enableSound(enable);
            }
        }
    }

    /**
     * Reads the field once, so a dismiss that clears it meanwhile cannot cause a null dereference;
     * a dialog already gone is left alone.
     */
    void closeActiveInterstitial() {
        ViewCollection vc = activeInterstitial;
        if (vc != null && vc.adDialog.isShowing()) {
            vc.adDialog.close();
        }
    }

    /**
     * Shows the ad full screen in a dialog and starts its movie, after the pre effect if it has one.
     */
    boolean showInterstitial(Activity activity, String slotId, Ad ad) {
        final ViewCollection vc = new ViewCollection();
        vc.adType = AdType.INTERSTITIAL;
        vc.unityMode = unityMode;
        // The ad's size fitted to the screen, keeping its aspect.
        int screenWidth = userPrefs.getScreenWidthPx();
        int screenHeight = userPrefs.getScreenHeightPx();
        // Cross-multiplying compares aspect ratios without division. Screen 1080×1920 with a 16×9
        // ad: 1080*9=9720 <= 1920*16=30720, so the width is 1080 and the height 1080*9/16=607,
        // rounded down. A 1920×1080 screen with a 9×16 ad fails the test, giving height 1080 and
        // width 607.
        if (screenWidth * ad.size.getHeight() <= screenHeight * ad.size.getWidth()) {
            ad.widthPx = screenWidth;
            ad.heightPx = screenWidth * ad.size.getHeight() / ad.size.getWidth();
        } else {
            ad.heightPx = screenHeight;
            ad.widthPx = screenHeight * ad.size.getWidth() / ad.size.getHeight();
        }

        vc.adDialog = new AdDialog(activity, adApi, listenerEventManager, ad, slotId, fiveAdImpl, unityMode);
        vc.adDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        vc.adRootView = new AdRootView(activity);
        vc.maskView = new RelativeLayout(activity);
        vc.maskView.setBackgroundColor(COLOR_MASK);
        vc.adRootView.addView(vc.maskView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        vc.adFrame = new AdFrame(activity);
        vc.videoBaseView = new VideoBaseView(activity);
        addVideoView(activity, slotId, vc);
        FrameLayout.LayoutParams videoBaseParams = new FrameLayout.LayoutParams(ad.widthPx, ad.heightPx, Gravity.CENTER);
        // With a popup, the frame fills the screen and the video keeps the fitted size inside it,
        // over the popup's background; without one, the frame itself takes the fitted size.
        if (ad.config != null && ad.config.pop != null) {
            vc.adRootView.addView(vc.adFrame, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            addPopup(activity, ad, vc, videoBaseParams);
        } else {
            vc.adRootView.addView(vc.adFrame, videoBaseParams);
            vc.adFrame.addView(vc.videoBaseView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        }
        // Built before the dialog shows, since this call also attaches the movie's tap handling.
        vc.adPromptView = makeAdPromptView(activity, ad, slotId, vc);

        vc.adDialog.setContentView(vc.adRootView);
        Window window = vc.adDialog.getWindow();
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(MATCH_PARENT, MATCH_PARENT);
        vc.adDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                videoViews.remove(vc.adVideoView);
                // Cleared only if still this dialog, so a newer interstitial shown since is not
                // forgotten.
                if (activeInterstitial == vc) {
                    activeInterstitial = null;
                }
            }
        });
        // Set before show, so closeActiveInterstitial can already reach the dialog while it comes
        // up.
        activeInterstitial = vc;
        vc.adDialog.show();
        vc.adVideoView.setAd(ad);
        vc.adVideoView.setCanPlay(true);

        AdConfig.PreMovieConfig pre = ad.config != null ? ad.config.pre : null;
        Animation effect = null;
        if (pre != null && pre.effectType == AdConfig.EffectType.FADE_IN) {
            // The animations take an int duration, so lengthMs is narrowed to int; the delayed
            // start below uses the full value.
            effect = fadeInEffect((int) pre.lengthMs);
        } else if (pre != null && pre.effectType == AdConfig.EffectType.SCALE) {
            effect = scaleEffect((int) pre.lengthMs);
        }
        if (effect == null) {
            vc.adVideoView.start();
        } else {
            // Color.parseColor throws IllegalArgumentException on text it cannot read.
            if (pre.color != null) {
                vc.adFrame.setBackgroundColor(Color.parseColor(pre.color));
            }
            vc.adFrame.startAnimation(effect);
            // The movie starts once the effect is over, unless the ad was closed meanwhile.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (vc.adDialog.isShowing()) {
                        vc.adVideoView.start();
                    }
                }
            }, pre.lengthMs);
        }
        // Always true once the dialog has been shown.
        return true;
    }

    /**
     * Centres the movie in its base view and registers it, so enableSound also reaches this movie.
     */
    private void addVideoView(Activity activity, String slotId, ViewCollection vc) {
        vc.adVideoView = new AdVideoView(activity, slotId, memoryCache, beaconSender, listenerEventManager, vc);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        vc.videoBaseView.addView(vc.adVideoView, params);
        videoViews.add(vc.adVideoView);
    }

    /**
     * The popup design: its background image behind the movie, and a button below that turns
     * clickable when the movie ends.
     */
    private void addPopup(final Activity activity, Ad ad, final ViewCollection vc, FrameLayout.LayoutParams videoBaseParams) {
        // Each image is looked up in resourceMap by its id and decoded whole.
        final AdConfig.PopupInterstitialConfig pop = ad.config.pop;
        ImageView background = new ImageView(activity);
        background.setScaleType(ImageView.ScaleType.FIT_XY);
        background.setImageBitmap(decode(pop.resourceMap.get(pop.getBackgroundImageResourceId())));
        vc.adFrame.addView(background, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        vc.adFrame.addView(vc.videoBaseView, videoBaseParams);

        final TextView button = new TextView(activity);
        button.setText(pop.buttonText);
        button.setGravity(Gravity.CENTER);
        setButtonLook(activity, button, pop.resourceMap.get(pop.getNotClickableButtonImageResourceId()), pop.notClickableButtonTextColor);
        // Half the fitted width and a quarter of its height, at the bottom centre: a 1080×607 ad
        // gives a 540×151 button.
        vc.adFrame.addView(button, new FrameLayout.LayoutParams(ad.widthPx / 2, ad.heightPx / 4,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        vc.adFrame.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // Until this runs the button has the not-clickable look and no click listener;
                // afterwards it takes the clickable look, comes in front of the movie and taps the
                // dialog.
                setButtonLook(activity, button, pop.resourceMap.get(pop.getClickableButtonImageResourceId()), pop.clickableButtonTextColor);
                button.bringToFront();
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        vc.adDialog.tap();
                    }
                });
            }
        });
    }

    private static void setButtonLook(Activity activity, TextView button, AdResource image, String textColor) {
        // Color.parseColor throws IllegalArgumentException if textColor cannot be read.
        button.setTextColor(Color.parseColor(textColor));
        button.setBackground(new BitmapDrawable(activity.getResources(), decode(image)));
    }

    private static Bitmap decode(AdResource resource) {
        // BitmapFactory returns null when the bytes are not an image it can decode.
        return BitmapFactory.decodeByteArray(resource.bytes, 0, resource.bytes.length);
    }

    /**
     * The prompt shown when the movie ends, by the ad's post config. Also sets what a touch of the
     * movie does, since both the interstitial and the rectangle learn their ad here.
     */
    AdPromptView makeAdPromptView(Activity activity, final Ad ad, String slotId, final ViewCollection vc) {
        // Runs first for every ad, whatever prompt follows.
        applyTapType(ad, vc);
        AdConfig.PostMovieType type = ad.config != null && ad.config.post != null ? ad.config.post.postMovieType : null;
        if (type == AdConfig.PostMovieType.OS_PROMPT) {
            return new OSPromptView(activity, ad, vc);
        } else if (type == AdConfig.PostMovieType.HTML_PROMPT) {
            return new HTMLPromptView(activity, slotId, ad, vc, adApi);
        } else if (type == AdConfig.PostMovieType.LAST_FRAME) {
            return new LastFrameView(activity, ad, vc);
        }
        // No prompt: an interstitial just closes.
        return new AdPromptView() {
            @Override
            public void show() {
                if (ad.type == AdType.INTERSTITIAL) {
                    vc.adDialog.close();
                }
            }
        };
    }

    private void applyTapType(Ad ad, final ViewCollection vc) {
        final AdConfig.TapType tapType = ad.config != null && ad.config.mid != null ? ad.config.mid.tapType : null;
        // Any other tap type, or none, leaves the movie without a click listener.
        if (tapType != AdConfig.TapType.CLICK && tapType != AdConfig.TapType.PAUSE_RESUME) {
            return;
        }
        vc.adVideoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // CLICK reports the tap through the dialog for an interstitial and through the
                // rectangle otherwise; PAUSE_RESUME toggles playback.
                if (tapType == AdConfig.TapType.CLICK) {
                    if (vc.adType == AdType.INTERSTITIAL) {
                        vc.adDialog.tap();
                    } else {
                        vc.fiveAdRectangle.tap();
                    }
                } else if (vc.adVideoView.isPlaying()) {
                    vc.adVideoView.pause();
                } else {
                    vc.adVideoView.start();
                }
            }
        });
    }

    /**
     * A rectangle of the given size scaled by the display density. Its ad is picked on the first
     * notifyMovieIsVisible(true).
     */
    FiveAdRectangle newFiveAdRectangle(Activity activity, String slotId, FiveAdSize size) {
        // Sizes are in dp-like units scaled by density and cut to int: 320×180 at 2.625 gives
        // 840×472, since 472.5 truncates.
        float density = userPrefs.getDisplayDensity();
        ViewCollection vc = new ViewCollection();
        vc.adType = AdType.RECTANGLE;
        vc.unityMode = unityMode;
        vc.fiveAdRectangle = new FiveAdRectangle(activity, memoryCache, this, adApi, listenerEventManager,
                (int) (size.getWidth() * density), (int) (size.getHeight() * density), slotId, vc);
        vc.adRootView = new AdRootView(activity);
        // The root starts invisible; nothing here shows it, and no ad is set on the movie yet.
        vc.adRootView.setVisibility(View.INVISIBLE);
        vc.fiveAdRectangle.addView(vc.adRootView);
        vc.videoBaseView = new VideoBaseView(activity);
        vc.adRootView.addView(vc.videoBaseView, new FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        addVideoView(activity, slotId, vc);
        return vc.fiveAdRectangle;
    }
}
