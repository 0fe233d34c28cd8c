/*
 * Stand-in for com.utility.RuntimePermissions, a permission helper from an unpublished utility
 * library that no registry serves. Written from the app's callers; only the members they call.
 */
package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests for the location and draw-over-apps permissions. The request codes are the
 * ones MainActivity answers: 1004 in onRequestPermissionsResult (fine location is the first
 * permission, so grantResults[0] is its answer) and 1002 in onActivityResult.
 */
public final class RuntimePermissions {

    private static final int REQUEST_LOCATION = 1004;
    private static final int REQUEST_OVERLAY = 1002;

    private RuntimePermissions() {
    }

    /**
     * True when fine location is granted (always so before Android 6).
     */
    public static boolean checkAccessLocationPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for fine and coarse location, in that order, with code 1004. Only an Activity can ask,
     * so another context is left as it is.
     */
    public static void requestLocationPermission(Context context) {
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION},
                    REQUEST_LOCATION);
        }
    }

    /**
     * True when the app may draw over other apps (always so before Android 6).
     */
    public static boolean checkOverlayPermission(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen that grants this app the draw-over-apps permission, with code 1002.
     * Before Android 6 the permission is granted at install and there is nothing to open.
     */
    public static void requestOverlayPermission(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult(intent, REQUEST_OVERLAY);
        }
    }
}
