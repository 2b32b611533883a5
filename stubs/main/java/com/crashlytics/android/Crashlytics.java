// Stand-in for Crashlytics crash reporting (no registry serves it): messages and exceptions are only logged.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    private static final String TAG = "Crashlytics";

    /** Adds a line to the crash log. */
    public static void log(String message) {
        Log.i(TAG, message);
    }

    /** Records a non-fatal exception. */
    public static void logException(Throwable t) {
        Log.w(TAG, "non-fatal", t);
    }
}
