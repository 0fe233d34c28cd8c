/*
 * Holds a minimum and maximum temperature as integers, both set together by its only constructor.
 */
package com.dordeto.weather.forecast.radar.models.radar;

public class RadarModel {
    public int minTemperature = 0;
    public int maxTemperature = 0;

    public RadarModel(int minTemperature, int maxTemperature) {
        this.minTemperature = minTemperature;
        this.maxTemperature = maxTemperature;
    }
}
