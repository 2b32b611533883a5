// Stand-in for Play Billing's purchase flow parameters (no registry serves it); it is its own builder.
package com.android.billingclient.api;

public class g {
    o skuDetails;

    public static g j() {
        return new g();
    }

    public g a(o details) {
        skuDetails = details;
        return this;
    }

    public g a() {
        return this;
    }
}
