/*
 * Stand-in for com.google.android.gms.location.FusedLocationProviderApi (play-services-location
 * API). The Play services host app is not on this machine and is not rebuilt; the implementation,
 * LocationServices.FusedLocationApi, answers from Android's LocationManager. Only the member the
 * app uses.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location updates through a connected GoogleApiClient that has LocationServices.API.
 */
public interface FusedLocationProviderApi {

    /**
     * Starts delivering locations to the listener on the main thread: first the last known one,
     * if there is one, then new fixes, until request.getNumUpdates() have been delivered or the
     * client disconnects. A new request for the same listener replaces the old one.
     *
     * @throws IllegalStateException when the client is not connected or lacks LocationServices.API
     */
    void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                LocationListener listener);
}
