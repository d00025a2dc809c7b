// Stand-in for Crashlytics (com.crashlytics.android.Crashlytics), which no package registry here serves.
// Only what the app calls: log(String), forwarded to android.util.Log.
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private static final String TAG = "Crashlytics";

    private Crashlytics() {
    }

    public static void log(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }
}
