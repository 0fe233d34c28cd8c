/*
 * Stand-in for com.google.android.gms.location.LocationRequest (play-services-location API). The
 * Play services host app is not on this machine and is not rebuilt; the request is served from
 * Android's LocationManager. Only the members the app and the stand-in use.
 */
package com.google.android.gms.location;

/**
 * What a location request asks for: accuracy, update intervals and how many updates. The defaults
 * are the library's: balanced accuracy, one hour, a sixth of the interval, no limit.
 */
public final class LocationRequest {

    /** Most accurate: GPS as well as the network provider. */
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    /** The default: the network provider only. */
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = interval / 6;
    private boolean explicitFastestInterval = false;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * The wished-for time between updates; unless set on its own, the fastest interval follows
     * at a sixth of it.
     */
    public LocationRequest setInterval(long millis) {
        interval = millis;
        if (!explicitFastestInterval) {
            fastestInterval = millis / 6;
        }
        return this;
    }

    public long getInterval() {
        return interval;
    }

    /**
     * Updates closer together than this are not delivered.
     */
    public LocationRequest setFastestInterval(long millis) {
        explicitFastestInterval = true;
        fastestInterval = millis;
        return this;
    }

    public long getFastestInterval() {
        return fastestInterval;
    }

    /**
     * After this many updates the request ends by itself.
     *
     * @throws IllegalArgumentException when the count is not positive
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        if (numUpdates <= 0) {
            throw new IllegalArgumentException("invalid numUpdates: " + numUpdates);
        }
        this.numUpdates = numUpdates;
        return this;
    }

    public int getNumUpdates() {
        return numUpdates;
    }
}
