/*
 * Serializable forecast record: Currently, Hourly and Daily sections, Flags, timezone and offset
 * strings, coordinates as strings, a formatted address and an update time. Plain getters and
 * setters reach every field with no checks, so any section never set comes back null.
 */
package com.dordeto.weather.forecast.radar.models.weather;

import java.io.Serializable;

public class WeatherEntity implements Serializable {

    private Currently currently;

    private String offset;

    /**
     * Both coordinates start as empty strings rather than null, unlike the other string fields.
     */
    private String longitude = "";

    private String latitude = "";

    private Hourly hourly;

    private String timezone;

    private Flags flags;

    private String addressFormatted;

    private Daily daily;

    /**
     * Starts at 0; WeatherFetcher's cached requests compare such a time with
     * System.currentTimeMillis() and always fetch when it is 0.
     */
    private long updatedTime = 0;

    public Currently getCurrently() {
        return currently;
    }

    public String getOffset() {
        return offset;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public String getTimezone() {
        return timezone;
    }

    public Flags getFlags() {
        return flags;
    }

    public String getAddressFormatted() {
        return addressFormatted;
    }

    public Daily getDaily() {
        return daily;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    public void setCurrently(Currently currently) {
        this.currently = currently;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setHourly(Hourly hourly) {
        this.hourly = hourly;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }

    public void setFlags(Flags flags) {
        this.flags = flags;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public void setDaily(Daily daily) {
        this.daily = daily;
    }

    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }



}
