/*
 * Stand-in for the forecast service behind the app's proxy (forecast.io / Dark Sky "forecast" and
 * "time machine" requests, types 2 and 5): computes a forecast from the coordinates and the time,
 * in the service's JSON shape and imperial units (°F, mph, inches per hour, hPa, epoch seconds).
 */
package weatherstub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * Every value is made up from a hash of the rounded coordinates and the time plus fixed formulas,
 * not from weather data, so the same place and time give the same JSON on every call, unlike Dark
 * Sky, which served modelled and observed weather.
 */
final class Forecasts {
    private static final long HOUR = 3600;
    private static final long DAY = 24 * HOUR;

    private Forecasts() {
    }

    /**
     * The forecast at the given time: with dayOnly (a time-machine request) the hours and the day
     * of that local day, else 48 hours from the current hour and 8 days from today.
     */
    static JsonObject forecast(double lat, double lng, long time, boolean dayOnly) {
        int offset = offsetHours(lng);
        JsonObject root = new JsonObject();
        root.addProperty("latitude", lat);
        root.addProperty("longitude", lng);
        // The zone is a whole-hour offset taken from longitude (15° per hour, clamped to
        // −12..+14), not the IANA zone of the place that Dark Sky reports; local times here ignore
        // borders and daylight saving, so longitude 2.35 gives "Etc/GMT" and offset 0 even in
        // summer.
        root.addProperty("timezone", offset == 0 ? "Etc/GMT" : "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset));
        root.addProperty("offset", offset);
        root.add("currently", point(lat, lng, time));

        long midnight = localMidnight(time, offset);
        long firstHour = dayOnly ? midnight : time - Math.floorMod(time, HOUR);
        JsonArray hours = new JsonArray();
        // Always 48 hours for a current forecast, because request options are never read: Dark
        // Sky's extend=hourly, which gives 168 hours there, has no effect here.
        for (int i = 0; i < (dayOnly ? 24 : 48); i++) {
            hours.add(point(lat, lng, firstHour + i * HOUR));
        }
        root.add("hourly", block(hours));

        JsonArray days = new JsonArray();
        for (int i = 0; i < (dayOnly ? 1 : 8); i++) {
            days.add(day(lat, lng, midnight + i * DAY, offset));
        }
        root.add("daily", block(days));

        JsonObject flags = new JsonObject();
        // The units are fixed at "us" whatever the request asked for, whereas Dark Sky honours its
        // units parameter (si, ca, uk2) and converts the values.
        flags.addProperty("units", "us");
        root.add("flags", flags);
        return root;
    }

    static int offsetHours(double lng) {
        return (int) Math.max(-12, Math.min(14, Math.round(lng / 15.0)));
    }

    private static long localMidnight(long time, int offset) {
        long local = time + offset * HOUR;
        return local - Math.floorMod(local, DAY) - offset * HOUR;
    }

    private static JsonObject block(JsonArray data) {
        JsonObject first = data.get(0).getAsJsonObject();
        JsonObject block = new JsonObject();
        block.addProperty("summary", first.get("summary").getAsString());
        block.addProperty("icon", first.get("icon").getAsString());
        block.add("data", data);
        return block;
    }

    /** Conditions at one instant. */
    static JsonObject point(double lat, double lng, long time) {
        int offset = offsetHours(lng);
        long local = time + offset * HOUR;
        double hour = Math.floorMod(local, DAY) / 3600.0;
        int dayOfYear = (int) (Math.floorMod(local, 365 * DAY) / DAY);
        long cell = Math.floorDiv(time, 3 * HOUR);
        // Clouds drift between three-hour cells so neighbouring hours stay alike.
        double f = Math.floorMod(time, 3 * HOUR) / (3.0 * HOUR);
        double cloud = noise(lat, lng, cell) * (1 - f) + noise(lat, lng, cell + 1) * f;

        double[] sun = sunHours(lat, lng, offset, dayOfYear);
        boolean daytime = hour >= sun[0] && hour < sun[1];
        double season = 0.35 * Math.abs(lat) * Math.cos(2 * Math.PI * (dayOfYear - 15) / 365.0) * (lat >= 0 ? -1 : 1);
        double temperature = 82 - 0.75 * Math.abs(lat) + season
                + 7 * Math.sin(2 * Math.PI * (hour - 9) / 24) - (daytime ? 4 * cloud : 0)
                + 4 * (noise(lng, lat, Math.floorDiv(time, DAY)) - 0.5);
        double humidity = 0.45 + 0.45 * cloud;
        double windSpeed = 3 + 17 * noise(lat + 1, lng, cell);
        double precipProbability = cloud > 0.6 ? (cloud - 0.6) / 0.4 : 0;
        String precipType = temperature <= 32 ? "snow" : temperature <= 36 ? "sleet" : "rain";

        String icon;
        if (precipProbability >= 0.5) {
            icon = precipType;
        } else if (windSpeed > 18) {
            icon = "wind";
        } else if (humidity > 0.85 && windSpeed < 5) {
            icon = "fog";
        } else if (cloud > 0.85) {
            icon = "cloudy";
        } else if (cloud > 0.35) {
            icon = daytime ? "partly-cloudy-day" : "partly-cloudy-night";
        } else {
            icon = daytime ? "clear-day" : "clear-night";
        }

        JsonObject p = new JsonObject();
        p.addProperty("time", time);
        p.addProperty("summary", summary(icon, cloud, precipProbability * 0.12));
        p.addProperty("icon", icon);
        p.addProperty("precipIntensity", round(precipProbability * 0.12, 4));
        p.addProperty("precipProbability", round(precipProbability, 2));
        if (precipProbability > 0) {
            p.addProperty("precipType", precipType);
        }
        p.addProperty("temperature", round(temperature, 2));
        p.addProperty("apparentTemperature", round(temperature < 50 ? temperature - 0.3 * windSpeed
                : temperature > 80 ? temperature + 5 * humidity : temperature, 2));
        p.addProperty("dewPoint", round(temperature - (1 - humidity) * 36, 2));
        p.addProperty("humidity", round(humidity, 2));
        p.addProperty("pressure", round(1013 + (0.5 - cloud) * 24, 1));
        p.addProperty("windSpeed", round(windSpeed, 2));
        p.addProperty("windBearing", (int) (360 * noise(lat, lng + 1, cell)));
        p.addProperty("cloudCover", round(cloud, 2));
        p.addProperty("uvIndex", daytime ? (int) Math.round(11 * (1 - Math.abs(lat) / 90) * (1 - 0.7 * cloud)
                * Math.sin(Math.PI * (hour - sun[0]) / (sun[1] - sun[0]))) : 0);
        p.addProperty("visibility", "fog".equals(icon) ? 2 : 10);
        return p;
    }

    /** One local day: its extremes over the 24 hours, the rest as at 1 pm. */
    private static JsonObject day(double lat, double lng, long midnight, int offset) {
        JsonObject d = point(lat, lng, midnight + 13 * HOUR);
        double min = Double.MAX_VALUE, max = -Double.MAX_VALUE, appMin = Double.MAX_VALUE, appMax = -Double.MAX_VALUE;
        JsonObject wettest = null;
        for (int h = 0; h < 24; h++) {
            JsonObject p = point(lat, lng, midnight + h * HOUR);
            min = Math.min(min, p.get("temperature").getAsDouble());
            max = Math.max(max, p.get("temperature").getAsDouble());
            appMin = Math.min(appMin, p.get("apparentTemperature").getAsDouble());
            appMax = Math.max(appMax, p.get("apparentTemperature").getAsDouble());
            if (wettest == null || p.get("precipProbability").getAsDouble() > wettest.get("precipProbability").getAsDouble()) {
                wettest = p;
            }
        }
        long local = midnight + offset * HOUR;
        double[] sun = sunHours(lat, lng, offset, (int) (Math.floorMod(local, 365 * DAY) / DAY));
        d.addProperty("time", midnight);
        d.addProperty("sunriseTime", midnight + Math.round(sun[0] * HOUR));
        d.addProperty("sunsetTime", midnight + Math.round(sun[1] * HOUR));
        d.addProperty("temperatureMin", min);
        d.addProperty("temperatureMax", max);
        d.addProperty("apparentTemperatureMin", appMin);
        d.addProperty("apparentTemperatureMax", appMax);
        d.remove("temperature");
        d.remove("apparentTemperature");
        d.add("precipProbability", wettest.get("precipProbability"));
        d.add("precipIntensity", wettest.get("precipIntensity"));
        if (wettest.has("precipType")) {
            d.add("precipType", wettest.get("precipType"));
        } else {
            d.remove("precipType");
        }
        return d;
    }

    /** Local sunrise and sunset hours from the sun's declination on that day. */
    private static double[] sunHours(double lat, double lng, int offset, int dayOfYear) {
        double declination = Math.toRadians(23.44) * Math.sin(2 * Math.PI * (284 + dayOfYear) / 365.0);
        double x = -Math.tan(Math.toRadians(Math.max(-89, Math.min(89, lat)))) * Math.tan(declination);
        double halfDay = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, x)))) / 15.0;
        double noon = 12 + (offset * 15 - lng) / 15.0;
        return new double[] {Math.max(0, noon - halfDay), Math.min(24, noon + halfDay)};
    }

    private static String summary(String icon, double cloud, double intensity) {
        switch (icon) {
            case "rain":
                return intensity < 0.07 ? "Drizzle" : intensity < 0.09 ? "Light Rain" : intensity < 0.11 ? "Rain" : "Heavy Rain";
            case "snow":
                return intensity < 0.09 ? "Light Snow" : "Snow";
            case "sleet":
                return "Sleet";
            case "wind":
                return "Windy";
            case "fog":
                return "Fog";
            case "cloudy":
                return "Overcast";
            case "partly-cloudy-day":
            case "partly-cloudy-night":
                return cloud < 0.6 ? "Partly Cloudy" : "Mostly Cloudy";
            default:
                return "Clear";
        }
    }

    /** A value in [0, 1) fixed by the place and the time cell. */
    private static double noise(double a, double b, long cell) {
        long h = Double.doubleToLongBits(Math.round(a * 100) / 100.0) * 31 + Double.doubleToLongBits(Math.round(b * 100) / 100.0);
        h = h * 1_000_003 + cell;
        h += 0x9E3779B97F4A7C15L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        return (h >>> 11) / (double) (1L << 53);
    }

    private static double round(double value, int digits) {
        double scale = Math.pow(10, digits);
        return Math.round(value * scale) / scale;
    }
}
