// Stand-in for Unity's UnityPlayer: Unity is the host program that loads the plug-in and is not to be
// had here. It holds only what the plug-in reads: the game's current activity, set by the host.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    /**
     * Nothing in this stub ever sets it, so it stays null until a test assigns it; Unity's player
     * sets it when it is created with an activity.
     */
    public static Activity currentActivity;
}
