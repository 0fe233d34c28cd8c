package com.dordeto.weather.forecast.radar.models;

import java.io.Serializable;

/**
 * User preferences; the unit fields are ordinals into the Precipitation, WindSpeed and Pressure
 * enums.
 */
public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    /**
     * For example, pressureUnit 1 is Pressure.inHg and windSpeedUnit 0 is WindSpeed.Mph.
     */
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
