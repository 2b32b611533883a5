// Stand-in for Play Billing's connection listener (no registry serves it).
package com.android.billingclient.api;

public interface f {
    /** Setup finished. */
    void a(h result);

    /** Service disconnected. */
    void a();
}
