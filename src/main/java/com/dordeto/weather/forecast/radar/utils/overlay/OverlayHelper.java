package com.dordeto.weather.forecast.radar.utils.overlay;

import android.content.Context;
import android.net.Uri;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.radar.RadarType;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.utils.radar.RadarTypeLoader;

import java.util.List;

/**
 * Parameters of the Windy-style radar map: the overlay to show for a radar type and the units
 * (metrics) it is drawn in, following the units the user chose in the settings. The map takes
 * them in its URL ("&overlay=wind&metricWind=km%2Fh") or through its JavaScript
 * (W.overlays.wind.setMetric('km/h')).
 */
public class OverlayHelper {

    /**
     * The overlay shown before the user picks one: the first radar type.
     */
    public static final String defaultOverlay = "radar";

    /**
     * The map's overlay id for a radar type from RadarTypeLoader (the ids are the same); an empty
     * or unknown type gets the default overlay.
     */
    public static String toOverlayParam(String type) {
        switch (type) {
            case "radar":
            case "rain":
            case "wind":
            case "temp":
            case "clouds":
            case "pressure":
                return type;
            default:
                return defaultOverlay;
        }
    }

    /**
     * The URL query part that sets the overlay's units, e.g. "&metricTemp=%C2%B0F"; "" for an
     * overlay without units.
     */
    public static String metricQuery(Context context, String type) {
        String metric = metricValue(context, type);
        if (metric.isEmpty()) {
            return "";
        }
        String overlay = toOverlayParam(type);
        String name = "metric" + Character.toUpperCase(overlay.charAt(0)) + overlay.substring(1);
        return "&" + name + "=" + Uri.encode(metric);
    }

    /**
     * The overlay's units as the map names them, from the settings: "°C"/"°F" for temperature,
     * "km/h"/"mph"/"m/s" for wind, "mm"/"in" for rain, "mmHg"/"hPa" for pressure (mbar is shown
     * as hPa, which has the same values). "" when the overlay has no units the user chose, or
     * the map has none for the chosen unit (atm), so it keeps its own.
     */
    public static String metricValue(Context context, String layer) {
        switch (toOverlayParam(layer)) {
            case "temp":
                return WeatherUtils.isFahrenheit(context) ? "°F" : "°C";
            case "wind":
                int windUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
                return windUnit == 0 ? "km/h" : windUnit == 1 ? "mph" : "m/s";
            case "rain":
                return PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0) == 0 ? "mm" : "in";
            case "pressure":
                int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
                return pressureUnit == 0 ? "mmHg" : pressureUnit == 2 ? "" : "hPa";
            default:
                return "";
        }
    }

    /**
     * The title of the radar type in the app's language; an empty or unknown type gets the
     * default overlay's title.
     */
    public static String overlayTitle(Context context, String type) {
        String overlay = toOverlayParam(type);
        List<RadarType> types = RadarTypeLoader.load(context);
        for (RadarType radarType : types) {
            if (radarType.type.equals(overlay)) {
                return radarType.title;
            }
        }
        return types.get(0).title;
    }
}
