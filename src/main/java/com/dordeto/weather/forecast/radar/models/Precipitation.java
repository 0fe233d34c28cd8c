/*
 * Lists the precipitation units mm and in, each holding its unit string, and builds display names
 * for them through WeatherUtils.
 */
package com.dordeto.weather.forecast.radar.models;

import android.content.Context;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

public enum Precipitation {
    mm("mm"),
    in("in");

    protected String value;

    Precipitation(String value) {
        this.value = value;
    }

    /**
     * Order follows values(), so index 0 is mm and index 1 is in, and a list position maps back to
     * the constant of that ordinal.
     */
    public static List<String> getList(Context context) {
        List<String> list = new ArrayList<>();
        for (Precipitation data : Precipitation.values()) {
            list.add(WeatherUtils.getDisplayName(context, data));
        }
        return list;
    }

    public String getValue() {
        return value;
    }
}
