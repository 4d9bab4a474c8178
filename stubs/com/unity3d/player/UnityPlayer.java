// Stand-in for the Unity engine's player view: it is not the engine. It shows an empty
// FrameLayout, logs the command line it is started with, and logs each message sent to Unity.
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;
import android.widget.FrameLayout;

public class UnityPlayer extends FrameLayout {
    private static final String TAG = "Unity";

    public static Activity currentActivity;

    public UnityPlayer(Activity activity, String commandLine) {
        super(activity);
        currentActivity = activity;
        Log.i(TAG, "UnityPlayer started with command line: " + commandLine);
    }

    public void quit() {
        Log.i(TAG, "UnityPlayer quit");
    }

    public static void UnitySendMessage(String gameObject, String method, String message) {
        Log.i(TAG, "UnitySendMessage " + gameObject + "." + method + ": " + message);
    }
}
