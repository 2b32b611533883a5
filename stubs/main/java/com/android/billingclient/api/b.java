// Stand-in for Play Billing's acknowledge listener (no registry serves it).
package com.android.billingclient.api;

public interface b {
    void a(h result);
}
