// Stand-in for the Unity engine's UnityPlayer, which Unity brings to the game; it is not rebuilt.
// It holds the Activity Unity runs in and logs each message sent to Unity under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static Activity currentActivity;

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + "(" + message + ")");
    }
}
