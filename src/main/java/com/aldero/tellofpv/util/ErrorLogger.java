/*
 * Writes each error both to the Android log and to Crashlytics, so it shows up in logcat and in
 * crash reports.
 */
package com.aldero.tellofpv.util;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

public class ErrorLogger {
    public static void logError(String tag, String error) {
        Log.e(tag, error);
        Crashlytics.log(tag + " E: " + error);
    }

    public static void reportError(Throwable t) {
        t.printStackTrace();
        Crashlytics.logException(t);
    }
}
