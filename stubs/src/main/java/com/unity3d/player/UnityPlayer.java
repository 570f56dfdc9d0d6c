/*
 * Stand-in for the Unity engine's player (the host of this plug-in, not rebuilt here): only what
 * the plug-in calls. The player is a view; creating it in an activity makes that activity the
 * current one, and a message to a script is logged under the tag "Unity".
 */
package com.unity3d.player;

import android.app.Activity;
import android.content.ContextWrapper;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(ContextWrapper contextwrapper) {
        super(contextwrapper);
        if (contextwrapper instanceof Activity) {
            currentActivity = (Activity) contextwrapper;
        }
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i("Unity", gameObject + "." + method + ": " + message);
    }
}
