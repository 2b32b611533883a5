// Stand-in for Google Maps' OnMapReadyCallback (com.google.android.gms.maps.e): a(map) = onMapReady.
package com.google.android.gms.maps;

public interface e {
    void a(c map);
}
