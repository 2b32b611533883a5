// Stand-in for Play Billing's consume parameters (no registry serves it); it is its own builder.
package com.android.billingclient.api;

public class j {
    String token;

    public static j c() {
        return new j();
    }

    public j a(String purchaseToken) {
        token = purchaseToken;
        return this;
    }

    public j a() {
        return this;
    }
}
