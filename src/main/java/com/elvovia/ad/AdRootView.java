package com.elvovia.ad;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.FrameLayout;

// Root view of the ad, filling its parent.
class AdRootView extends FrameLayout {
    private static final String TAG = AdRootView.class.toString();
    AdRootView(Context ctx) {
        super(ctx);
        setForegroundGravity(Gravity.CENTER);
        // Layout params are set here, so a parent can add this view without passing its own.
        setLayoutParams(new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
    }
    // this is necessary in order not to pass the click event to other views
    // in the lower layers.
    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Touches not consumed by a child end here. Returning true for every action also keeps the
        // following move and up events coming to this view.
        return true;
    }
}
