/*
 * Stand-in for com.utility.SharedPreference, a preferences helper from an unpublished utility
 * library that no registry serves. Written from the app's callers; only the members they call.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static reads and writes on the app's default preferences file (the one
 * PreferenceManager.getDefaultSharedPreferences opens). Writes use apply().
 */
public final class SharedPreference {

    private SharedPreference() {
    }

    private static SharedPreferences preferences(Context context) {
        return context.getApplicationContext().getSharedPreferences(
                context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return preferences(context).getBoolean(key, defaultValue);
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return preferences(context).getInt(key, defaultValue);
    }

    public static String getString(Context context, String key, String defaultValue) {
        return preferences(context).getString(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        preferences(context).edit().putBoolean(key, value).apply();
    }

    public static void setInt(Context context, String key, int value) {
        preferences(context).edit().putInt(key, value).apply();
    }
}
