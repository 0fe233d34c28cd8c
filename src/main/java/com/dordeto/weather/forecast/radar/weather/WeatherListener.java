package com.dordeto.weather.forecast.radar.weather;

/**
 * Told when fresh weather data has been stored, so the screen can redraw from it.
 */
public interface WeatherListener {
    void onWeatherUpdated();
}
