// Stand-in for Play Billing's purchase (no registry serves it): a bought one, acknowledged or not.
package com.android.billingclient.api;

import java.util.List;

public class l {
    private final String sku;
    private final String token;
    boolean acknowledged;

    l(String sku, String token) {
        this.sku = sku;
        this.token = token;
    }

    public String a() {
        return sku;
    }

    public String b() {
        return token;
    }

    /** Purchase state: 1 bought. */
    public int c() {
        return 1;
    }

    public boolean d() {
        return acknowledged;
    }

    /** The result of a purchases query. */
    public static class a {
        private final int code;
        private final List<l> purchases;

        a(int code, List<l> purchases) {
            this.code = code;
            this.purchases = purchases;
        }

        public int b() {
            return code;
        }

        public List<l> c() {
            return purchases;
        }
    }
}
