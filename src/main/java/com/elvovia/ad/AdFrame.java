/*
 * Frame layout that doubles as a media completion listener, forwarding each completion to the
 * listener last set; with none set, completions are dropped.
 */
package com.elvovia.ad;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.FrameLayout;

class AdFrame extends FrameLayout implements MediaPlayer.OnCompletionListener {
    AdFrame(Context ctx) {
        super(ctx);
    }

    private MediaPlayer.OnCompletionListener onCompletionListener = null;
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.onCompletionListener != null) {
            this.onCompletionListener.onCompletion(mp);
        }
    }
}
