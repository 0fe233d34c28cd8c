package com.dordeto.weather.forecast.radar.models;

import android.content.Context;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Pressure units; Settings.pressureUnit holds its own ids (0 mmHg, 1 hPa, 2 atm, 3 mbar), not
 * these ordinals.
 */
public enum Pressure {
    mmHg("mmHg"),
    inHg("inHg"),
    hPa("hPa"),
    mbar("mbar");

    protected String value;

    Pressure(String value) {
        this.value = value;
    }

    /**
     * List order follows values().
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Pressure data : Pressure.values()) {
            list.add(WeatherUtils.getDisplayName(context, data));
        }
        return list;
    }

    public String getValue() {
        return value;
    }
}
