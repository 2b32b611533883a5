// Stand-in for Google Maps' MarkerOptions (com.google.android.gms.maps.model.f): a(LatLng) = position, a(String) = title.
package com.google.android.gms.maps.model;

public class f {
    public LatLng position;
    public String title;

    public f a(LatLng position) {
        this.position = position;
        return this;
    }

    public f a(String title) {
        this.title = title;
        return this;
    }
}
