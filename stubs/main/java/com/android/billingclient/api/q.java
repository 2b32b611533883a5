// Stand-in for Play Billing's SKU details listener (no registry serves it).
package com.android.billingclient.api;

import java.util.List;

public interface q {
    void a(h result, List<o> skuDetails);
}
