/*
 * Lists event kinds; its single constant marks a weather news status change.
 */
package com.dordeto.weather.forecast.radar.models;

public enum Event {
    WEATHER_NEWS_STATUS_CHANGED
}
