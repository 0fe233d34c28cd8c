/*
 * Reads and writes one saved location position through PreferenceHelper; getter and setter share
 * the key "POSITION", so changing it in one breaks the other.
 */
package com.dordeto.weather.forecast.radar.models;

import android.content.Context;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;

public class LocationPrefereceHelper {
    public int getLocationPosition(Context context) {
        return PreferenceHelper.getIntSPR("POSITION", context);
    }

    public void setLocationPosition(int position, Context context) {
        PreferenceHelper.saveIntSPR("POSITION", position, context);
    }
}
