/*
 * Stand-in for the Google Maps renderer: there is nothing to load before a map is used.
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {

    public static int initialize(Context context) {
        return 0;
    }
}
