/*
 * Builds request URLs for two kinds of call. One calls the ipfind service directly. The others are
 * proxy URLs: a plain query string holding a type number, the app id and a target service URL is
 * passed through WeatherUtils.encodeRequest and placed in the param value of api.php. serverBase
 * lets the "weather.server" system property replace the host for both kinds. Each proxy builder
 * logs the plain query before encoding and trims the finished URL.
 */
package com.dordeto.weather.forecast.radar.network;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;

import java.text.DecimalFormat;

public class WeatherUrls {
    /**
     * The base URL of the servers the app talks to: the "weather.server" system property when it is
     * set (one server then stands in for both the proxy and ipfind), otherwise defaultBase.
     */
    private static String serverBase(String defaultBase) {
        return System.getProperty("weather.server", defaultBase);
    }

    /**
     * Calls ipfind directly rather than through the proxy, with the caller's key as the auth
     * value, appended as given with no encoding.
     */
    public static String buildIpFindUrl(String apiKey) {
        return serverBase("https://ipfind.co") + "/me?auth=" + apiKey;
    }

    public static String buildGeocodeUrl(String address) {
        StringBuilder rawBuilder = new StringBuilder();
        rawBuilder.append("version=").append("1").append("&");
        rawBuilder.append("type=").append("4");
        rawBuilder.append("&app_id=").append("com.dordeto.weather.forecast.radar");
        rawBuilder.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        // The address is the only caller-supplied free text in the query, and it goes through
        // encodeUrlValue before being joined in.
        rawBuilder.append("address=").append(WeatherUtils.encodeUrlValue(address));
        rawBuilder.append("&key=").append("PROXY_KEY");
        String encoded = WeatherUtils.encodeRequest(rawBuilder.toString());
        DebugLog.loge("URL: " + rawBuilder.toString());
        return (serverBase("https://weather-api.example") + "/api.php?param=" + encoded).trim();
    }

    /**
     * Proxy form of buildIpFindUrl: the ipfind URL becomes the request value with type 1, and the
     * key is the literal PROXY_KEY text rather than a parameter.
     */
    public static String buildIpLookupUrl() {
        StringBuilder rawBuilder = new StringBuilder();
        rawBuilder.append("version=").append("1").append("&");
        rawBuilder.append("type=").append("1");
        rawBuilder.append("&app_id=").append("com.dordeto.weather.forecast.radar");
        rawBuilder.append("&request=").append("https://ipfind.co/me?auth=");
        rawBuilder.append("PROXY_KEY");
        String encoded = WeatherUtils.encodeRequest(rawBuilder.toString());
        DebugLog.loge("URL: " + rawBuilder.toString());
        return (serverBase("https://weather-api.example") + "/api.php?param=" + encoded).trim();
    }

    public static String buildGeocodeLatLngUrl(double latitude, double longitude) {
        // The latitude and longitude go into the request rounded with "#.####", never in
        // scientific notation.
        DecimalFormat locateFormat = new DecimalFormat("#.####");
        String latitudeFormated = locateFormat.format(latitude);
        // Example: 21.028511 formats to "21.0285" and 10.0 to "10", because '#' digits drop
        // trailing zeros. In a locale whose decimal separator is a comma the output is "21,0285";
        // the replace turns it back into a dot, so the comma between latitude and longitude stays
        // the only comma in the pair.
        latitudeFormated = latitudeFormated.replaceAll("\\,", ".");
        String longitudeFormated = locateFormat.format(longitude);
        longitudeFormated = longitudeFormated.replaceAll("\\,", ".");

        StringBuilder rawBuilder = new StringBuilder();
        rawBuilder.append("version=").append("1").append("&");
        rawBuilder.append("type=").append("4");
        rawBuilder.append("&app_id=").append("com.dordeto.weather.forecast.radar");
        rawBuilder.append("&request=").append("https://maps.googleapis.com/maps/api/geocode/json?");
        rawBuilder.append("latlng=").append(latitudeFormated).append(",").append(longitudeFormated);
        rawBuilder.append("&key=").append("PROXY_KEY");
        String encoded = WeatherUtils.encodeRequest(rawBuilder.toString());
        DebugLog.loge("URL: " + rawBuilder.toString());
        return (serverBase("https://weather-api.example") + "/api.php?param=" + encoded).trim();
    }

    /**
     * The "#.00" strings are unused and the raw doubles are sent.
     */
    public static String buildForecastUrl(double latitude, double longitude) {
        DecimalFormat locateFormat = new DecimalFormat("#.00");
        String latitudeFormated = locateFormat.format(latitude);
        latitudeFormated = latitudeFormated.replaceAll("\\,", ".");
        String longitudeFormated = locateFormat.format(longitude);
        longitudeFormated = longitudeFormated.replaceAll("\\,", ".");

        StringBuilder rawBuilder = new StringBuilder();
        rawBuilder.append("version=").append("1").append("&");
        rawBuilder.append("type=").append("2");
        rawBuilder.append("&app_id=").append("com.dordeto.weather.forecast.radar");
        rawBuilder.append("&request=").append("https://api.forecast.io/forecast/");
        // append(double) uses Double.toString, which always writes a dot whatever the locale, but
        // switches to scientific notation below 0.001 in magnitude; a longitude of 0.0001 is sent
        // as "1.0E-4".
        rawBuilder.append("PROXY_KEY").append("/").append(latitude).append(",").append(longitude);
        String encoded = WeatherUtils.encodeRequest(rawBuilder.toString());
        DebugLog.loge("URL: " + rawBuilder.toString());
        return (serverBase("https://weather-api.example") + "/api.php?param=" + encoded).trim();
    }

    /**
     * Same request as buildForecastUrl but with type 5 and the time appended after the
     * coordinates, as a plain decimal long.
     */
    public static String buildForecastTimeUrl(double latitude, double longitude, long time) {
        StringBuilder rawBuilder = new StringBuilder();
        rawBuilder.append("version=").append("1").append("&");
        rawBuilder.append("type=").append("5");
        rawBuilder.append("&app_id=").append("com.dordeto.weather.forecast.radar");
        rawBuilder.append("&request=").append("https://api.forecast.io/forecast/");
        rawBuilder.append("PROXY_KEY").append("/").append(latitude).append(",").append(longitude);
        // Example: latitude 10.5, longitude 106.7 and time 86400 give "PROXY_KEY/10.5,106.7,86400"
        // in the request value.
        rawBuilder.append(",").append(time);
        String encoded = WeatherUtils.encodeRequest(rawBuilder.toString());
        DebugLog.loge("URL: " + rawBuilder.toString());
        return (serverBase("https://weather-api.example") + "/api.php?param=" + encoded).trim();
    }
}
