// Stand-in for com.crashlytics.android.Crashlytics (plain crash-report stand-in): start() installs
// a handler that logs an uncaught exception, then hands it to the handler that was there before.
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public final class Crashlytics {
    private static final String TAG = "Crashlytics";
    private static boolean started;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        if (started) return;
        started = true;
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                Log.e(TAG, "Crash in " + thread.getName(), e);
                if (previous != null) previous.uncaughtException(thread, e);
            }
        });
        Log.v(TAG, "started for " + context.getPackageName());
    }
}
