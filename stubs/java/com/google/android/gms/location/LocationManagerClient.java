/*
 * Part of the stand-in for play-services-location (no such class in the library): one
 * GoogleApiClient's connection to the stand-in LocationServices.API. The Play services host app is
 * not on this machine and is not rebuilt; locations come from Android's LocationManager.
 */
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.location.LocationListenerCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves location requests from the GPS and network providers. It connects only while one of them
 * is enabled, and its requests end when the GoogleApiClient disconnects.
 */
final class LocationManagerClient implements Api.Client {

    private final LocationManager locationManager;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Updates> active = new ArrayList<>();

    LocationManagerClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * SUCCESS while the GPS or the network provider is enabled, otherwise SERVICE_DISABLED.
     */
    @Override
    public ConnectionResult connect() {
        boolean enabled = isEnabled(LocationManager.GPS_PROVIDER)
                || isEnabled(LocationManager.NETWORK_PROVIDER);
        return new ConnectionResult(enabled
                ? ConnectionResult.SUCCESS : ConnectionResult.SERVICE_DISABLED);
    }

    @Override
    public void disconnect() {
        for (Updates updates : new ArrayList<>(active)) {
            updates.stop();
        }
    }

    void requestLocationUpdates(LocationRequest request,
                                com.google.android.gms.location.LocationListener listener) {
        for (Updates updates : new ArrayList<>(active)) {
            if (updates.listener == listener) {
                updates.stop();
            }
        }
        Updates updates = new Updates(request, listener);
        active.add(updates);
        updates.start();
    }

    private boolean isEnabled(String provider) {
        return locationManager.getAllProviders().contains(provider)
                && locationManager.isProviderEnabled(provider);
    }

    /**
     * High accuracy uses GPS and the network provider; any other priority the network provider.
     */
    private List<String> providersFor(LocationRequest request) {
        List<String> providers = new ArrayList<>();
        if (request.getPriority() == LocationRequest.PRIORITY_HIGH_ACCURACY) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        providers.add(LocationManager.NETWORK_PROVIDER);
        providers.retainAll(locationManager.getAllProviders());
        return providers;
    }

    /**
     * One running request: the last known fix first, then LocationManager updates, each passed on
     * unless it comes sooner than the fastest interval after the previous one.
     */
    private final class Updates implements LocationListenerCompat {

        final com.google.android.gms.location.LocationListener listener;
        private final LocationRequest request;
        private int remaining;
        private long lastDeliveredAt = -1L;
        private Location lastKnown;

        private final Runnable deliverLastKnown = new Runnable() {
            @Override
            public void run() {
                deliver(lastKnown);
            }
        };

        Updates(LocationRequest request,
                com.google.android.gms.location.LocationListener listener) {
            this.request = request;
            this.listener = listener;
            this.remaining = request.getNumUpdates();
        }

        /** The caller, LocationService, checks the location permissions before asking. */
        @SuppressLint("MissingPermission")
        void start() {
            List<String> providers = providersFor(request);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location != null && (lastKnown == null
                        || location.getElapsedRealtimeNanos() > lastKnown.getElapsedRealtimeNanos())) {
                    lastKnown = location;
                }
            }
            for (String provider : providers) {
                locationManager.requestLocationUpdates(provider, request.getInterval(), 0f, this,
                        Looper.getMainLooper());
            }
            if (lastKnown != null) {
                mainHandler.post(deliverLastKnown);
            }
        }

        /**
         * Ends the request; a fix already on its way is then dropped.
         */
        void stop() {
            remaining = 0;
            mainHandler.removeCallbacks(deliverLastKnown);
            locationManager.removeUpdates(this);
            active.remove(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            deliver(location);
        }

        private void deliver(Location location) {
            if (remaining <= 0) {
                return;
            }
            long now = SystemClock.elapsedRealtime();
            if (lastDeliveredAt >= 0 && now - lastDeliveredAt < request.getFastestInterval()) {
                return;
            }
            lastDeliveredAt = now;
            remaining--;
            if (remaining == 0) {
                stop();
            }
            listener.onLocationChanged(location);
        }
    }
}
