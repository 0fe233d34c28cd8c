package com.dordeto.weather.forecast.radar.models.weather;

import java.io.Serializable;

/**
 * One hour of the "hourly" block of the forecast response, with the same fields as the "currently"
 * block: imperial units (°F, mph, inches per hour, hPa), the start of the hour in epoch seconds.
 */
public class DataHour implements Serializable {

    private long time;

    private String summary;

    private String icon;

    private double precipIntensity;

    private double precipProbability;

    private String precipType;

    private double temperature;

    private double apparentTemperature;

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

    private double visibility;

    private double ozone;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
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

    public double getTemperature() {
        return temperature;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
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
