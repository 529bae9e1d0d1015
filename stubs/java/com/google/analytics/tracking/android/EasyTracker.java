// Stand-in for Google Analytics v2's com.google.analytics.tracking.android.EasyTracker (plain
// analytics stand-in): activity starts and stops go to the log, and getTracker() gives the Tracker.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class EasyTracker {
    private static final String TAG = "EasyTracker";
    private static EasyTracker instance;
    private static final Tracker tracker = new Tracker();

    private Context context;

    private EasyTracker() {
    }

    public static synchronized EasyTracker getInstance() {
        if (instance == null) {
            instance = new EasyTracker();
        }
        return instance;
    }

    public static Tracker getTracker() {
        return tracker;
    }

    public void setContext(Context context) {
        if (context != null) {
            this.context = context.getApplicationContext();
        }
    }

    public void activityStart(Activity activity) {
        setContext(activity);
        // This stub logs a view hit for every activity start, while the real EasyTracker sends one
        // only when automatic activity tracking is enabled in its settings.
        tracker.trackView(activity.getClass().getCanonicalName());
    }

    public void activityStop(Activity activity) {
        Log.v(TAG, "activityStop " + activity.getClass().getCanonicalName());
    }
}
