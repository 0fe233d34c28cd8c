package com.dordeto.weather.forecast.radar.models.weather;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The "hourly" block of the forecast response: a summary, its icon id and the hours in time order.
 */
public class Hourly implements Serializable {

    private String summary;

    private String icon;

    private ArrayList<DataHour> data;

    public ArrayList<DataHour> getData() {
        return data;
    }
}
