// Stand-in for Play Billing's purchases-updated listener (no registry serves it).
package com.android.billingclient.api;

import java.util.List;

public interface n {
    void a(h result, List<l> purchases);
}
