package com.dordeto.weather.forecast.radar.weather.listeners.forecastload;

/**
 * Start and end of a weather load, so a screen can show and hide its progress.
 */
public interface ForecastLoadCallback {
    void onLoadStart();

    void onLoadEnd();
}
