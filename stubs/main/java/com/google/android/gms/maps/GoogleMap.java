// Stand-in for Google Maps' GoogleMap. A map renderer is not rebuilt: this map keeps the markers, polylines
// and camera it is given.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public final List<MarkerOptions> markers = new ArrayList<>();
    public final List<PolylineOptions> polylines = new ArrayList<>();
    public CameraUpdate camera;

    /**
     * Returns nothing, where the Maps GoogleMap returns the added Marker.
     */
    public void addMarker(MarkerOptions marker) {
        markers.add(marker);
    }

    public void addPolyline(PolylineOptions polyline) {
        polylines.add(polyline);
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
    }
}
