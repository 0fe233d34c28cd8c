/*
 * Keeps a temperature unit and a wind speed unit as strings, defaulting to "C" and "Kmh" unless
 * the constructor replaces both.
 */
package com.dordeto.weather.forecast.radar.models;

public class AppSettings {
    public String temperature = "C";
    public String windSpeed = "Kmh";

    public AppSettings() {
    }

    public AppSettings(String temperature, String windSpeed) {
        this.temperature = temperature;
        this.windSpeed = windSpeed;
    }
}
