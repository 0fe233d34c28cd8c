/*
 * Stand-in for com.google.android.gms.maps.LocationSource (play-services-maps API). The Play
 * services host app is not on this machine and is not rebuilt; the app uses only the nested
 * listener type, so only that is here.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for a map.
 */
public interface LocationSource {

    /**
     * Receives the source's locations.
     */
    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
