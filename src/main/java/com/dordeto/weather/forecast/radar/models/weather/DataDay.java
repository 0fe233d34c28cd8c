package com.dordeto.weather.forecast.radar.models.weather;

import java.io.Serializable;

/**
 * One day of the "daily" block of the forecast response: imperial units (°F, mph, inches per hour,
 * hPa); the day start, sunrise and sunset in epoch seconds.
 */
public class DataDay implements Serializable {

    private long time;

    private String summary;

    private String icon;

    private long sunriseTime;

    private long sunsetTime;

    private double precipIntensity;

    private double precipProbability;

    private String precipType;

    private double temperatureMin;

    private double temperatureMax;

    private double apparentTemperatureMin;

    private double apparentTemperatureMax;

    private double dewPoint;

    private double humidity;

    private double pressure;

    private double windSpeed;

    private double windBearing;

    private double cloudCover;

    /**
     * A number in the response; kept as text because it is shown as it comes.
     */
    private String uvIndex;

    public long getTime() {
        return time;
    }

    public String getIcon() {
        return icon;
    }

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public String getPrecipType() {
        return precipType;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getApparentTemperatureMax() {
        return apparentTemperatureMax;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getHumidity() {
        return humidity;
    }

    public double getPressure() {
        return pressure;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    public double getWindBearing() {
        return windBearing;
    }

    public double getCloudCover() {
        return cloudCover;
    }

    public String getUvIndex() {
        return uvIndex;
    }
}
