/*
 * Stand-in for the Google Maps renderer's view. Instead of map tiles it lists the camera and one
 * tappable label per marker (its title, snippet and icon); a tap on a label is an info-window tap.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;

/**
 * Extends ScrollView and lists text labels, where the real MapView is a FrameLayout that draws map
 * tiles.
 */
public class MapView extends ScrollView {

    private final GoogleMap map = new GoogleMap(this);
    private final LinearLayout labels;

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        labels = new LinearLayout(context);
        labels.setOrientation(LinearLayout.VERTICAL);
        addView(labels);
        setBackgroundColor(0xFFDCEDC8);
    }

    public GoogleMap getMap() {
        return map;
    }

    void showMap() {
        labels.removeAllViews();
        if (map.camera != null) {
            TextView camera = new TextView(getContext());
            camera.setText("Camera: " + map.camera);
            labels.addView(camera);
        }
        for (final Marker marker : map.markers) {
            TextView label = new TextView(getContext());
            String text = marker.getTitle() == null ? "" : marker.getTitle();
            if (marker.getSnippet() != null) {
                text += "\n" + marker.getSnippet();
            }
            label.setText(text);
            label.setPadding(16, 16, 16, 16);
            if (marker.getIcon() != null) {
                label.setCompoundDrawablesWithIntrinsicBounds(new BitmapDrawable(getResources(), marker.getIcon().bitmap), null, null, null);
            }
            label.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (map.infoWindowClickListener != null) {
                        map.infoWindowClickListener.onInfoWindowClick(marker);
                    }
                }
            });
            labels.addView(label);
        }
    }

    /**
     * Lifecycle calls do nothing here; the real MapView needs each one forwarded from its host to
     * load and draw the map.
     */
    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onDestroy() {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onLowMemory() {
    }
}
