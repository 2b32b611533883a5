// Stand-in for Play Billing's SKU details query parameters (no registry serves it).
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class p {
    final List<String> skus = new ArrayList<>();

    public static a c() {
        return new a();
    }

    /** Builder. */
    public static class a {
        private final p params = new p();

        public a a(List<String> skus) {
            params.skus.addAll(skus);
            return this;
        }

        /** The SKU type. */
        public a a(String type) {
            return this;
        }

        public p a() {
            return params;
        }
    }
}
