/*
 * Stand-in for com.google.android.gms.location.LocationListener (play-services-location API). The
 * Play services host app is not on this machine and is not rebuilt; locations come from Android's
 * LocationManager.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the locations asked for with FusedLocationProviderApi.requestLocationUpdates.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
