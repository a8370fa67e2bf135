/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which the game supplies at run
 * time. Only the members this plug-in calls: the current activity, and UnitySendMessage, which
 * here logs the message under the tag "Unity" instead of handing it to a game object's script.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    public static Activity currentActivity;

    public static void UnitySendMessage(String objectName, String methodName, String message) {
        Log.i("Unity", "UnitySendMessage(" + objectName + ", " + methodName + ", " + message + ")");
    }
}
