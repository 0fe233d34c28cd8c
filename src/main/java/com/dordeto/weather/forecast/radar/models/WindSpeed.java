package com.dordeto.weather.forecast.radar.models;

import android.content.Context;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Wind speed units, by name (the radar's WIND_SPEED_UNIT); Settings.windSpeedUnit holds its own
 * ids (0 km/h, 1 mph, 2 m/s), not these ordinals.
 */
public enum WindSpeed {
    Mph("Mph"),
    Kmh("Kmh"),
    Ms("Ms"),
    Knot("Knot"),
    Fts("Fts");

    protected String value;

    WindSpeed(String value) {
        this.value = value;
    }

    /**
     * Index i of the returned list corresponds to WindSpeed.values()[i].
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (WindSpeed data : WindSpeed.values()) {
            list.add(WeatherUtils.getDisplayName(context, data));
        }
        return list;
    }

    public String getValue() {
        return value;
    }
}
