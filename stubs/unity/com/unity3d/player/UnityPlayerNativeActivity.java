// Stand-in for Unity's UnityPlayerNativeActivity: the game's activity in the Unity host program,
// which is not to be had here. A tapped notification opens it.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerNativeActivity extends Activity {
}
