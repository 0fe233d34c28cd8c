package com.dordeto.weather.forecast.radar.models;

import java.io.Serializable;

/**
 * Answer of the IP location lookup (ipfind): where the device's public address is, roughly.
 */
public class LocationNetwork implements Serializable {
    public String country_code;

    private String city;

    private String country;

    private double latitude;

    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
