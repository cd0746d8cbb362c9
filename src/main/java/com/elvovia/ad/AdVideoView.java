/*
 * Plays one cached video ad inside a VideoView and drives the side effects around it. setAd loads
 * the local file. start() then rebuilds the corner decorations from the ad's mid config, applies
 * the sound setting, starts a 50 ms progress loop on the Handler and plays from position 0. The
 * progress loop reveals the decorations and updates the countdown. Three AtomicBoolean flags tie
 * the lifecycle together: hasStarted limits the impression beacon to the first start, hasEnded
 * makes completion handling run once and blocks later starts, and canPlay gates restarts when the
 * window becomes visible again.
 */
package com.elvovia.ad;

import android.app.Activity;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * 動画広告を再生するための VideoView を実装するクラスです．
 */
class AdVideoView extends VideoView implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static final String TAG = AdVideoView.class.toString();

    // カウントダウンを表示し始める残り秒数 (mid のみ)．
    private static final int COUNT_DOWN_THRESHOLD_SEC = 5;

    private final Activity activity;
    private final String slotId;

    private final MemoryCache memoryCache;
    private final BeaconSender beaconSender;

    private final ListenerEventManager listenerEventManager;

    private final ViewCollection viewCollection;

    private final Handler handler;

    /**
     * Set by setAd, which must run before start(), because start() and onCompletion dereference
     * it.
     */
    private Ad ad = null;

    /**
     * Captured in onPrepared; until then enableSound has no player to adjust and returns without
     * effect.
     */
    private MediaPlayer mediaPlayer = null;

    private final AtomicBoolean hasStarted = new AtomicBoolean(false);  // 開始したら false->true
    private final AtomicBoolean hasEnded = new AtomicBoolean(false);    // 終了したら false->true

    /**
     * Set from outside through setCanPlay and cleared on completion; a return of the window to
     * VISIBLE restarts playback only while this is true.
     */
    private final AtomicBoolean canPlay = new AtomicBoolean(false);

    // インフォメーションアイコン
    private ImageView infoIcon = null;
    /**
     * Each decoration field has its own lock, so the progress loop never sees a view that is
     * removed from the layout but not yet cleared from the field.
     */
    private final Object infoIconLock = new Object();

    // カウントダウン（mid のみ）
    private TextView countDownText = null;
    private final Object countDownTextLock = new Object();


    public AdVideoView(Activity activity, String slotId, MemoryCache memoryCache, BeaconSender beaconSender, ListenerEventManager listenerEventManager, ViewCollection viewCollection) {
        super(activity);
        this.activity = activity;
        this.slotId = slotId;
        this.memoryCache = memoryCache;
        this.beaconSender = beaconSender;
        this.listenerEventManager = listenerEventManager;
        this.viewCollection = viewCollection;
        // 動画の再生準備ができたとき，再生完了時，エラー時にコールバックされます．
        setOnPreparedListener(this);
        setOnCompletionListener(this);
        setOnErrorListener(this);
        setBackgroundColor(Color.TRANSPARENT);
        // A no-argument Handler binds to the looper of the constructing thread, so the progress
        // loop posted from start() runs on that thread.
        this.handler = new Handler();
    }

    public void setAd(Ad ad) {
        this.ad = ad;
        // The file is prepared asynchronously, and onPrepared fires once it is ready.
        setVideoPath(ad.movie.localPath);
    }

    @Override
    public void start() {
        if (hasEnded.get()) {
            // すでに終了している．
            return;
        }

        // 前のが残っていれば除去する．
        removeDecoration();

        // start() also runs on every resume. The removal above must come before applyMidConfig, or
        // the icon and countdown would be added twice.
        // インフォメーションアイコンと残り秒数カウンタの準備
        applyMidConfig(ad);

        // サウンドの適用．
        enableSound(FiveAd.getSingleton().isSoundEnabled());

        // プログレス処理を挟む．
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The runnable re-posts itself every 50 ms only while isPlaying() is true, so the
                // loop stops on pause or completion and each start() posts a fresh one.
                progressCallback();
                if (isPlaying()) {
                    handler.postDelayed(this, 50);
                }
            }
        });

        // 最初からの再生にする．
        seekTo(0);

        super.start();

        // インプレッションの送信
        if (!hasStarted.getAndSet(true)) {
            beaconSender.sendImpressionBeacon(ad, slotId);
        }
    }

    private void progressCallback() {
        // MediaPlayer state errors are swallowed by the catch below, so a tick that runs while the
        // player is in an invalid state does nothing.
        try {
            // 再生中じゃなかったら何もしない．
            if (!isPlaying() || getCurrentPosition() <= 0) {
                // A position of 0 means playback has not advanced yet, so the decorations stay
                // GONE until it does.
                return;
            }

            // インフォメーションアイコンとカウントダウンを表示する．
            synchronized (countDownTextLock) {
                if (countDownText != null) {
                    countDownText.setVisibility(View.VISIBLE);
                }
            }

            synchronized (infoIconLock) {
                if (infoIcon != null) {
                    infoIcon.setVisibility(View.VISIBLE);
                }
            }

            long millisUntilFinished = getDuration() - getCurrentPosition();

            synchronized (countDownTextLock) {
                if (countDownText != null) {
                    if (millisUntilFinished > COUNT_DOWN_THRESHOLD_SEC * 1000) {
                        countDownText.setText("");
                    } else {
                        // Example: a duration of 30000 and a position of 26500 leave 3500 ms,
                        // which is not above 5000, so 3500/1000+1 shows "4"; with 999 ms left the
                        // text shows "1", never "0".
                        long secUntilFinished = millisUntilFinished / 1000 + 1;
                        countDownText.setText("" + secUntilFinished);
                    }
                }
            }
        } catch (IllegalStateException e) {
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // This is the player VideoView created for the current file; enableSound sets its volume
        // directly.
        mediaPlayer = mp;
    }

    /**
     * 再生が完了したときの処理を行います．
     * (1) 各ビューに完了を通知する
     * (2) キャッシュされている広告を削除する
     * (3) ビュースルーを送信する
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // 再生できるかフラグをオフにする．
        setCanPlay(false);

        // すでに終了している．
        if(hasEnded.getAndSet(true)) {
            return;
        }

        // 前のが残っていれば除去する．
        removeDecoration();

        // Because of the getAndSet guard above, everything from here runs once per view:
        // notifications, cache removal and one view-through beacon. canPlay is cleared before the
        // guard, so even a repeated completion leaves resume disabled.
        // VideoBaseView, AdFrameView に完了を通知する．
        viewCollection.videoBaseView.onCompletion(mp);
        // Only interstitial ads have an adFrame to notify; other types skip it.
        if (ad.type == AdType.INTERSTITIAL) {
            viewCollection.adFrame.onCompletion(mp);
        }

        viewCollection.adPromptView.onCompletion(mp);

        // キューに溜まったリスナーイベントを処理する．
        listenerEventManager.processQueuedEvents();

        // 再生済みの広告をキャッシュから削除する．
        memoryCache.deleteAd(ad);

        // ビュースルーの送信
        beaconSender.sendViewThroughBeacon(ad, slotId);
    }

    /**
     * 再生失敗時の処理を定義します．
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Log.e(TAG, "failed to play ad. what = " + what + ", extra = " + extra);
        // Clears the icon and countdown so they do not stay over a failed video; hasEnded stays
        // false, so the view is not treated as finished.
        removeDecoration();
        return true; // ダイアログを出さない
    }

    /**
     * 再生可能な状態で表示されたときに再生を再開します．
     */
    @Override
    public void onWindowVisibilityChanged(int visibility) {
        // After completion, visibility changes do not even reach VideoView's own handling.
        if (hasEnded.get()) {
            return;
        }

        super.onWindowVisibilityChanged(visibility);

        // A restart needs all three conditions: the owner has allowed play, a first start already
        // happened elsewhere, and the window has just become VISIBLE.
        if (canPlay.get() && hasStarted.get() && visibility == View.VISIBLE) {
            start();
        }
    }

    public void setCanPlay(boolean canPlay) {
        this.canPlay.set(canPlay);
    }

    public void enableSound(boolean enable) {
        // Muting sets the volume to 0 on both channels instead of pausing; full volume is 1.0.
        final float vol = enable ? 1.0f : 0.0f;
        if (mediaPlayer == null || hasEnded.get()) {
            return;
        }
        // setVolume can throw IllegalStateException in some player states; the exception is
        // ignored and the volume is left unchanged.
        try {
            mediaPlayer.setVolume(vol, vol);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Adds each verb as a parent-relative rule with no anchor view; rules that need an anchor,
     * such as RIGHT_OF, are added separately by the caller.
     */
    private RelativeLayout.LayoutParams makeRule(int width, int height, int ...verbs) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(width, height);
        for (int verb : verbs) {
            params.addRule(verb);
        }
        return params;
    }

    private void applyMidConfig(Ad ad) {
        // An ad without a mid config gets neither an icon nor a countdown, and the fields stay
        // null as removeDecoration left them.
        if (ad.config == null || ad.config.mid == null) {
            return;
        }

        AdConfig.MidMovieConfig mid = ad.config.mid;

        // サイズは最小長の 1/8．
        int size = Math.min(ad.widthPx, ad.heightPx) / 8;

        // インフォメーションアイコン
        // -1:default, 1:left_top, 2:right_top, 3:left-bottom, 4:right-bottom
        synchronized (infoIconLock) {
            // Any value outside 1..4, including -1 for default, creates no icon and leaves the
            // field null.
            if (1 <= mid.infoIconPosition && mid.infoIconPosition <= 4) {
                infoIcon = new ImageView(activity);
                infoIcon.setImageBitmap(ViewAdapter.fiveIconBitmap);
                // Id 1 is the anchor that the countdown's RIGHT_OF and LEFT_OF rules refer to when
                // both views share a corner.
                infoIcon.setId(1);
                RelativeLayout.LayoutParams params = null;
                if (mid.infoIconPosition == 1) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_LEFT);
                } else if (mid.infoIconPosition == 2) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.ALIGN_PARENT_RIGHT);
                } else if (mid.infoIconPosition == 3) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_LEFT);
                } else {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.ALIGN_PARENT_RIGHT);
                }
                // The icon is added hidden; progressCallback makes it visible once the playback
                // position passes 0.
                infoIcon.setVisibility(View.GONE);
                viewCollection.videoBaseView.addView(infoIcon, params);
            } else {
                infoIcon = null;
            }
        }

        // カウントダウン
        // -1:default, 1:left_top, 2:right_top, 3:left-bottom, 4:right-bottom
        synchronized (countDownTextLock) {
            if (1 <= mid.countDownPosition && mid.countDownPosition <= 4) {
                countDownText = new TextView(activity);
                // The text size is 90% of the box in px; for example 45 * 9 / 10 = 40 with integer
                // division.
                countDownText.setTextSize(TypedValue.COMPLEX_UNIT_PX, size * 9 / 10);

                countDownText.setTextColor(Color.WHITE);
                // 白字に黒い影をつける．
                countDownText.setShadowLayer(1.2f, 1.2f, 1.2f, Color.BLACK);
                countDownText.setGravity(Gravity.CENTER);
                countDownText.setIncludeFontPadding(false);
                RelativeLayout.LayoutParams params = null;
                // infoIcon と重ならないようにしないといけない．
                // 重なる場合，横に align するようにする．
                if (mid.countDownPosition == 1) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_TOP);
                    // When both views share corner 1, infoIcon was created above because its
                    // position is in 1..4, so getId() refers to a real view; the countdown then
                    // sits directly right of the icon instead of at the left edge.
                    if (mid.infoIconPosition == 1) {
                        params.addRule(RelativeLayout.RIGHT_OF, infoIcon.getId());
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
                } else if (mid.countDownPosition == 2) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_TOP);
                    if (mid.infoIconPosition == 2) {
                        // In a shared top-right corner the countdown is placed left of the icon
                        // and stays aligned to the top.
                        params.addRule(RelativeLayout.LEFT_OF, infoIcon.getId());
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                } else if (mid.countDownPosition == 3) {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    if (mid.infoIconPosition == 3) {
                        params.addRule(RelativeLayout.RIGHT_OF, infoIcon.getId());
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    }
                } else {
                    params = makeRule(size, size, RelativeLayout.ALIGN_PARENT_BOTTOM);
                    if (mid.infoIconPosition == 4) {
                        params.addRule(RelativeLayout.LEFT_OF, infoIcon.getId());
                    } else {
                        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    }
                }
                // The countdown also starts hidden and is revealed by the first progress tick.
                countDownText.setVisibility(View.GONE);
                viewCollection.videoBaseView.addView(countDownText, params);
            } else {
                countDownText = null;
            }
        }
    }

    /**
     * Detaches both decorations and clears their fields; a second call finds nulls and does
     * nothing, which is why start(), onCompletion and onError can call it unconditionally.
     */
    private void removeDecoration() {
        synchronized (infoIconLock) {
            if (infoIcon != null) {
                viewCollection.videoBaseView.removeView(infoIcon);
                infoIcon = null;
            }
        }
        synchronized (countDownTextLock) {
            if (countDownText != null) {
                viewCollection.videoBaseView.removeView(countDownText);
                countDownText = null;
            }
        }
    }

}
