package com.dordeto.weather.forecast.radar.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * The permissions the lock screen and the location refresh depend on. The lock screen needs the
 * phone state so it stays hidden during calls; the answer to its request arrives in
 * MainActivity.onRequestPermissionsResult under request code 1010.
 */
public class LocationSettings {

    /**
     * Request code of the phone-state permission request.
     */
    private static final int REQUEST_PHONE_STATE = 1010;

    private static LocationSettings instance;

    private LocationSettings() {
    }

    public static synchronized LocationSettings getInstance() {
        if (instance == null) {
            instance = new LocationSettings();
        }
        return instance;
    }

    /**
     * True when the lock screen can tell whether a call is going on (phone state granted).
     */
    public boolean isEnabled(Context context) {
        return isPhoneStatePermissionGranted(context);
    }

    /**
     * Asks the user for the phone-state permission; only an activity can ask, so another context
     * leaves things as they are.
     */
    public void enable(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_PHONE_STATE);
        }
    }

    public boolean isPhoneStatePermissionGranted(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * True when the app may read the location (fine or coarse) and a location provider (GPS or
     * network) is switched on.
     */
    public boolean isLocationEnabled(Context context) {
        boolean permitted = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        return permitted && WeatherUtils.isLocationServiceEnabled(context);
    }
}
