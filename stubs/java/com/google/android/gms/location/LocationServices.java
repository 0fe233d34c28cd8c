/*
 * Stand-in for com.google.android.gms.location.LocationServices (play-services-location API). The
 * Play services host app is not on this machine and is not rebuilt; this stand-in answers from
 * Android's LocationManager, so a Robolectric run sets the position through ShadowLocationManager.
 * Only the members the app uses.
 */
package com.google.android.gms.location;

import android.content.Context;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Entry points of the location API: add {@link #API} to a GoogleApiClient, then ask
 * {@link #FusedLocationApi} for updates.
 */
public class LocationServices {

    public static final Api API = new Api("LocationServices.API", new Api.ClientBuilder() {
        @Override
        public Api.Client buildClient(Context context) {
            return new LocationManagerClient(context);
        }
    });

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi() {
        @Override
        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                           LocationListener listener) {
            LocationManagerClient locationClient = (LocationManagerClient) client.getClient(API);
            if (!client.isConnected()) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            locationClient.requestLocationUpdates(request, listener);
        }
    };

    private LocationServices() {
    }
}
