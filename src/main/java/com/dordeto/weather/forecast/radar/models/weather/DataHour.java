package com.dordeto.weather.forecast.radar.models.weather;

/**
 * One hour of the "hourly" block of the forecast response, with the same fields as the "currently"
 * block: imperial units (°F, mph, inches per hour, hPa), the start of the hour in epoch seconds.
 */
public class DataHour extends Currently {
}
