/*
 * Stand-in for the Unity engine's UnityPlayer: only the members that the plug-in calls. Unity
 * itself is not here; UnitySendMessage writes each message to android.util.Log, where a caller can
 * read it.
 */
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {
    /** The activity that Unity runs in, set by UnityPlayerActivity.onCreate. */
    public static Activity currentActivity;

    /** Logs "gameObject.methodName(message)" under the tag "Unity". */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        // Only logs; real Unity calls the named method on the GameObject.
        Log.i("Unity", gameObject + "." + methodName + "(" + message + ")");
    }
}
