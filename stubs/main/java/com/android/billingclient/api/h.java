// Stand-in for Play Billing's result (no registry serves it): a response code.
package com.android.billingclient.api;

public class h {
    private final int code;

    h(int code) {
        this.code = code;
    }

    public int a() {
        return code;
    }
}
