// Stand-in for Play Billing's SKU details (no registry serves it).
package com.android.billingclient.api;

public class o {
    private final String sku;

    o(String sku) {
        this.sku = sku;
    }

    public String a() {
        return sku;
    }
}
