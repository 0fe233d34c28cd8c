package com.dordeto.weather.forecast.radar.base;

/**
 * Marker interface for activity callbacks.
 */
public interface ActivityCallbacks {
}
