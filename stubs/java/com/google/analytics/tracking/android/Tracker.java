// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.Tracker (plain analytics
// stand-in): the hits the code sends are written to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

public class Tracker {
    private static final String TAG = "Tracker";

    Tracker() {
    }

    public void trackView(String appScreen) {
        Log.v(TAG, "view " + appScreen);
    }

    public void sendEvent(String category, String action, String label, Long value) {
        Log.v(TAG, "event " + category + "/" + action + "/" + label + "/" + value);
    }

    public void trackTiming(String category, long intervalInMilliseconds, String name, String label) {
        Log.v(TAG, "timing " + category + "/" + name + "/" + label + " " + intervalInMilliseconds + " ms");
    }
}
