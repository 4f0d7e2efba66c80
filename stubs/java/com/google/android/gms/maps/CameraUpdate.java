/*
 * Stand-in for the Google Maps renderer: where a camera move points the map, a target with a zoom
 * level or the bounds that it must show.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLng target;
    final float zoom;
    final LatLngBounds bounds;

    CameraUpdate(LatLng target, float zoom, LatLngBounds bounds) {
        this.target = target;
        this.zoom = zoom;
        this.bounds = bounds;
    }

    @Override
    public String toString() {
        return bounds != null ? "bounds " + bounds : target + " zoom " + zoom;
    }
}
