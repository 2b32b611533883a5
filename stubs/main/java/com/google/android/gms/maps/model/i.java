// Stand-in for Google Maps' PolylineOptions (com.google.android.gms.maps.model.i): a(LatLng) = add, a(boolean) = geodesic.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class i {
    public final List<LatLng> points = new ArrayList<>();
    public boolean geodesic;

    public i a(LatLng point) {
        points.add(point);
        return this;
    }

    public i a(boolean geodesic) {
        this.geodesic = geodesic;
        return this;
    }
}
