package com.dordeto.weather.forecast.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "daily" block of the forecast response: a summary, its icon id and the days in time order,
 * today first.
 */
public class Daily implements Serializable {

    private String summary;

    private String icon;

    private ArrayList<DataDay> data;

    public ArrayList<DataDay> getData() {
        return data;
    }
}
