/*
 * Fixed boolean switches parsed from constant strings; of the four, only networkWeatherLoad is on,
 * and MyLocationActivity checks it before loading a banner.
 */
package com.dordeto.weather.forecast.radar;

public final class FeatureFlags {
    public static final boolean adsEnabled = Boolean.parseBoolean("false");
    public static final boolean analyticsEnabled = Boolean.parseBoolean("false");
    public static final boolean networkWeatherLoad = Boolean.parseBoolean("true");
    public static final boolean testMode = Boolean.parseBoolean("false");
}
