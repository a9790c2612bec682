// Stand-in for Fabric Crashlytics (not served): log messages go to android.util.Log; no crash reports are made or sent.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private Crashlytics() {
    }

    /** Writes the message to the log at its priority (anything below VERBOSE as VERBOSE). */
    public static void log(int priority, String tag, String msg) {
        Log.println(Math.max(priority, Log.VERBOSE), tag, msg);
    }
}
