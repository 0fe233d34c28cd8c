package com.dordeto.weather.forecast.radar.weather.listeners.forecast;

/**
 * Unit and format settings changed in the drawer or on the first-run settings screen. Each method
 * is delivered through its own BannerHolder registry.
 */
public interface ForecastCallback {
    /**
     * KEY_FAHRENHEIT_TEMPERATURE changed (BannerHolder.temperatureListener).
     */
    void onTemperatureUnitChanged();

    /**
     * KEY_KM_DISTANCE changed (BannerHolder.distanceListener).
     */
    void onDistanceUnitChanged();

    /**
     * KEY_FORMAT_TIME_12H changed (BannerHolder.timeFormatListener).
     */
    void onTimeFormatChanged();
}
