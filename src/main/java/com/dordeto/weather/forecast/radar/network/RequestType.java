package com.dordeto.weather.forecast.radar.network;

/** Types of requests the network layer understands. */
public enum RequestType {
    /** Gets address details for a query. */
    ADDRESS_DETAILS,
    /** Gets weather data for a query. */
    WEATHER_REQUEST,
    /**
     * Hourly weather data request.
     */
    WEATHER_REQUEST_HOURLY,
    /**
     * Location lookup request.
     */
    LOCATION_REQUEST,
    /** Gets current location by ip. */
    CURRENT_LOCATION_IP,
    /** Get weather for lock screen. */
    LOCK_WEATHER,
    /** Get weather for notification weather. */
    NOTIFI_WEATHER,
    /**
     * Weather data for the widget.
     */
    WIDGET_WEATHER,
    /** Get weather data for notifi temp service */
    NOTIFI_TEMP_WEATHER;
}
