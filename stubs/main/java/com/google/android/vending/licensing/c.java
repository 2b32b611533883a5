// Stand-in for Play Licensing's licence checker (no registry serves it). It is a licence server, so it always
// refuses: every check reports "not licensed" to the callback's b(int), later on the main thread.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class c {
    private static final int NOT_LICENSED = 561;

    /** policy: the k or l the checker would consult; key: the app's public key. */
    public c(Context context, Object policy, String key) {
    }

    /** Checks access. */
    public void a(final d callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.b(NOT_LICENSED));
    }

    /** Would open the app's store page. */
    public void a(Context context) {
        Log.i("LicenseChecker", "no store page to open");
    }
}
