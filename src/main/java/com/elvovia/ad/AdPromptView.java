/*
 * Abstract ad prompt that also listens for media playback completion; by default the end of
 * playback calls show(), a replaced listener takes over instead, and passing null makes completion
 * do nothing.
 */
package com.elvovia.ad;

import android.media.MediaPlayer;

abstract class AdPromptView implements MediaPlayer.OnCompletionListener {
    abstract public void show();
    private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            show();
        }
    };
    void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        this.onCompletionListener = listener;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (this.onCompletionListener != null) {
            this.onCompletionListener.onCompletion(mp);
        }
    }
};
