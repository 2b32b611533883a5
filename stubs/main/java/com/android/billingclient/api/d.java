// Stand-in for Play Billing's client (no registry serves it). It is an app store, so it answers unpaid: it connects
// and is ready, has no purchases and no SKU details, and refuses the purchase flow; callbacks come on the main thread.
// Only a test's own call to testPurchase(sku) makes it act as a store where sku is paid for.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class d {
    private static final int OK = 0;
    private static final int UNAVAILABLE = 2;
    private static final int NOT_OWNED = 8;
    private static l paid;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final n listener;
    private boolean ready;

    private d(n listener) {
        this.listener = listener;
    }

    public static a a(Context context) {
        return new a();
    }

    /** For tests only: from now on sku counts as bought (not yet acknowledged); null makes nothing bought again. */
    public static void testPurchase(String sku) {
        paid = sku == null ? null : new l(sku, "token-" + sku);
    }

    private static boolean isPaid(String token) {
        return paid != null && paid.b().equals(token);
    }

    /** Whether it is connected. */
    public boolean a() {
        return ready;
    }

    /** Connects. */
    public void a(final f listener) {
        main.post(() -> {
            ready = true;
            listener.a(new h(OK));
        });
    }

    /** Acknowledges a purchase. */
    public void a(com.android.billingclient.api.a params, final b listener) {
        final boolean owned = isPaid(params.token);
        if (owned) {
            paid.acknowledged = true;
        }
        main.post(() -> listener.a(new h(owned ? OK : NOT_OWNED)));
    }

    /** Lists the purchases of a type. */
    public l.a a(String type) {
        List<l> purchases = new ArrayList<>();
        if (paid != null) {
            purchases.add(paid);
        }
        return new l.a(OK, purchases);
    }

    /** Queries SKU details. */
    public void a(p params, final q listener) {
        final List<o> details = new ArrayList<>();
        if (paid != null && params.skus.contains(paid.a())) {
            details.add(new o(paid.a()));
        }
        main.post(() -> listener.a(new h(details.isEmpty() ? UNAVAILABLE : OK), details));
    }

    /** Launches the purchase flow; a purchase comes to the listener given to the builder. */
    public h a(Activity activity, g params) {
        if (paid == null || !paid.a().equals(params.skuDetails.a())) {
            return new h(UNAVAILABLE);
        }
        final List<l> purchases = Collections.singletonList(paid);
        main.post(() -> listener.a(new h(OK), purchases));
        return new h(OK);
    }

    /** Consumes a purchase. */
    public void a(final j params, final k listener) {
        final boolean owned = isPaid(params.token);
        if (owned) {
            paid = null;
        }
        main.post(() -> listener.a(new h(owned ? OK : NOT_OWNED), params.token));
    }

    /** Builder. */
    public static class a {
        private n listener;

        /** Enables pending purchases. */
        public a a() {
            return this;
        }

        public a a(n purchasesListener) {
            listener = purchasesListener;
            return this;
        }

        public d b() {
            return new d(listener);
        }
    }
}
