// Stand-in for Google Maps' CameraUpdateFactory (com.google.android.gms.maps.b): a(bounds, padding) = newLatLngBounds.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public class b {
    public static CameraUpdate a(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
