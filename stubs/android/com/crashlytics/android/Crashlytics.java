package com.crashlytics.android;

import android.util.Log;

/**
 * Stand-in for Crashlytics, a crash reporting service that is not rebuilt here: what it would
 * report goes to the log.
 */
public final class Crashlytics {
    private Crashlytics() {
    }

    public static void log(int priority, String tag, String message) {
        Log.println(priority, tag, message);
    }

    public static void log(String message) {
        Log.d("Crashlytics", message);
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
