// Stand-in for Play Licensing's stored policy (no registry serves it): it keeps in memory what it is given.
package com.google.android.vending.licensing;

import android.content.Context;

public class k {
    private long licenceTime;
    private long checkTime;
    private String response;

    public k(Context context, a obfuscator, boolean unused) {
    }

    /** Stores the licence time. */
    public void a(long time) {
        licenceTime = time;
    }

    public long e() {
        return licenceTime;
    }

    /** Stores the check time. */
    public void a(Long time) {
        checkTime = time;
    }

    public long c() {
        return checkTime;
    }

    /** Stores the response. */
    public void a(String response) {
        this.response = response;
    }

    public String d() {
        return response;
    }
}
