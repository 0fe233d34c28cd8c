/*
 * Stand-in for com.google.android.gms.common.ConnectionResult (Play services base API). The Play
 * services host app is not on this machine and is not rebuilt; this stand-in's "service" is
 * Android's own LocationManager. Only the members the app and the stand-in use.
 */
package com.google.android.gms.common;

/**
 * The outcome of connecting a GoogleApiClient, or of checking that the service is there.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;
    /** The service is not on the device: here, the device has no location service at all. */
    public static final int SERVICE_MISSING = 1;
    /** The service is switched off: here, no location provider is enabled. */
    public static final int SERVICE_DISABLED = 3;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
