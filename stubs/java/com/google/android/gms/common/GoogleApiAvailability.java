/*
 * Stand-in for com.google.android.gms.common.GoogleApiAvailability (Play services base API). The
 * Play services host app is not on this machine and is not rebuilt; this stand-in's "service" is
 * Android's own LocationManager. Only the members the app uses.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether the service behind the stand-in APIs is there.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    /**
     * ConnectionResult.SUCCESS when the device has a location service, otherwise
     * ConnectionResult.SERVICE_MISSING.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        return context.getSystemService(Context.LOCATION_SERVICE) != null
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_MISSING;
    }
}
