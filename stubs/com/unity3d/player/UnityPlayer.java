// Stand-in for Unity's player, the host that loads the library: only the activity that it sets.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
