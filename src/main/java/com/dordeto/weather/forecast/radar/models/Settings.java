package com.dordeto.weather.forecast.radar.models;

import java.io.Serializable;

/**
 * User preferences; the unit fields are the ids stored under key_precipitation_unit,
 * key_wind_speed_unit and key_pressure_unit.
 */
public class Settings implements Serializable {
    public boolean isTimeFormat12 = false;
    public boolean isTemperatureF = false;
    public boolean isDistanceKm = true;
    public boolean isLockScreen = false;
    public boolean isDailyNotification = false;
    public boolean isOngoingNotification = false;

    /**
     * precipitationUnit 0 mm, 1 in; windSpeedUnit 0 km/h, 1 mph, 2 m/s; pressureUnit 0 mmHg,
     * 1 hPa, 2 atm, 3 mbar.
     */
    public int precipitationUnit = 0;
    public int windSpeedUnit = 0;
    public int pressureUnit = 1;
}
