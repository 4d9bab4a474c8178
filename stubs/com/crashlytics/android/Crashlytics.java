// Stand-in for the Crashlytics crash-report service: it sends nothing and writes each entry
// to Android's log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void log(int priority, String tag, String msg) {
        Log.println(priority, tag, msg);
    }
}
