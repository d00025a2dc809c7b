// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics.Tracker, not served here).
// Keeps the screen name and logs every hit it is sent to android.util.Log; nothing leaves the device.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class Tracker {

    private static final String TAG = "Analytics";

    private final String mTrackingId;
    private volatile String mScreenName;

    Tracker(String trackingId) {
        mTrackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> hit) {
        Map<String, String> params = new TreeMap<>();
        if (hit != null) {
            params.putAll(hit);
        }
        if (mScreenName != null && !params.containsKey("&cd")) {
            params.put("&cd", mScreenName);
        }
        Log.d(TAG, "hit " + mTrackingId + " " + params);
    }
}
