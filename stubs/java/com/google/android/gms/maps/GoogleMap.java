/*
 * Stand-in for the Google Maps renderer. It keeps the markers and the camera and has its MapView
 * show them: one tappable label per marker, whose tap reaches the info-window listener.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private final MapView view;
    final List<Marker> markers = new ArrayList<Marker>();
    CameraUpdate camera;
    OnInfoWindowClickListener infoWindowClickListener;

    GoogleMap(MapView view) {
        this.view = view;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        view.showMap();
        return marker;
    }

    public void clear() {
        markers.clear();
        view.showMap();
    }

    public void moveCamera(CameraUpdate update) {
        camera = update;
        view.showMap();
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }
}
