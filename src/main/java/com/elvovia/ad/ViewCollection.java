/*
 * Mutable holder for one ad's views, type and mode, so components such as the prompt can reach the
 * dialog or rectangle.
 */
package com.elvovia.ad;

import android.widget.RelativeLayout;

class ViewCollection {
    AdRootView adRootView;
    FiveAdRectangle fiveAdRectangle;
    AdType adType;
    boolean unityMode;

    RelativeLayout maskView;
    AdPromptView adPromptView;
    VideoBaseView videoBaseView;
    AdVideoView adVideoView;
    AdFrame adFrame;
    AdDialog adDialog;
}
