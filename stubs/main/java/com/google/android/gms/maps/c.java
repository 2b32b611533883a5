// Stand-in for Google Maps' GoogleMap (com.google.android.gms.maps.c). A map renderer is not rebuilt: this map
// keeps the markers, polylines and camera it is given. a(f) = addMarker, a(i) = addPolyline, a(CameraUpdate) = moveCamera.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.f;
import com.google.android.gms.maps.model.i;

import java.util.ArrayList;
import java.util.List;

public class c {
    public final List<f> markers = new ArrayList<>();
    public final List<i> polylines = new ArrayList<>();
    public CameraUpdate camera;

    public void a(f marker) {
        markers.add(marker);
    }

    public void a(i polyline) {
        polylines.add(polyline);
    }

    public void a(CameraUpdate update) {
        camera = update;
    }
}
