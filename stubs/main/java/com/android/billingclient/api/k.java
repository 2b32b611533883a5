// Stand-in for Play Billing's consume listener (no registry serves it).
package com.android.billingclient.api;

public interface k {
    void a(h result, String purchaseToken);
}
