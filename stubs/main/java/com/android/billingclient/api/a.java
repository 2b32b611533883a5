// Stand-in for Play Billing's acknowledge parameters (no registry serves it); it is its own builder.
package com.android.billingclient.api;

public class a {
    String token;

    public static a c() {
        return new a();
    }

    public a a(String purchaseToken) {
        token = purchaseToken;
        return this;
    }

    public a a() {
        return this;
    }
}
