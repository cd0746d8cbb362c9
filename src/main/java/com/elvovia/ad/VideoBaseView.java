/*
 * A RelativeLayout that forwards MediaPlayer completion to a replaceable listener.
 */
package com.elvovia.ad;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.RelativeLayout;

class VideoBaseView extends RelativeLayout implements MediaPlayer.OnCompletionListener {

    /**
     * Null drops completion events, which is the state until setOnCompletionListener runs.
     */
    private MediaPlayer.OnCompletionListener onCompletionListener;

    VideoBaseView(Context ctx) {
        super(ctx);
        this.onCompletionListener = null;
    }

    void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
        this.onCompletionListener = l;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.onCompletionListener != null) {
            this.onCompletionListener.onCompletion(mp);
        }
    }
}
