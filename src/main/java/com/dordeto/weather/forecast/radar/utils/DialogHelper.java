package com.dordeto.weather.forecast.radar.utils;

import android.content.Context;

import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.FamousCity;
import com.dordeto.weather.forecast.radar.models.GeoPlace;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;

/**
 * Small stores behind the location screens: the addresses already found for coordinates, and the
 * bundled famous-city list.
 */
public class DialogHelper {

    private static final String KEY_GEO_PLACES = "KEY_GEO_PLACES";

    private static final Type GEO_PLACES_TYPE = new TypeToken<HashMap<String, GeoPlace>>() {
    }.getType();

    /**
     * Remembers the addresses of a place under its coordinates as saved in it (4 decimals,
     * e.g. "21.0285"), replacing an earlier entry for the same coordinates.
     */
    public static synchronized void saveGeoPlace(Context context, GeoPlace geoPlace) {
        HashMap<String, GeoPlace> places = readGeoPlaces(context);
        places.put(geoPlaceKey(geoPlace.latitude, geoPlace.longitude), geoPlace);
        PreferenceHelper.saveObjectSPR(places, KEY_GEO_PLACES, context);
    }

    /**
     * The place saved for these 4-decimal coordinates, or null when none was.
     */
    public static synchronized GeoPlace getGeoPlace(Context context, String latitude, String longitude) {
        return readGeoPlaces(context).get(geoPlaceKey(latitude, longitude));
    }

    /**
     * Stores the famous-city list given as JSON (an array of FamousCity) for
     * ApplicationModules.getFamousCities.
     */
    public static void saveFamousCities(Context context, String json) {
        List<FamousCity> cities = new Gson().fromJson(json, new TypeToken<List<FamousCity>>() {
        }.getType());
        ApplicationModules.getInstants().saveFamousCities(context, cities);
    }

    private static HashMap<String, GeoPlace> readGeoPlaces(Context context) {
        @SuppressWarnings("unchecked")
        HashMap<String, GeoPlace> places =
                (HashMap<String, GeoPlace>) PreferenceHelper.getObjectSPR(KEY_GEO_PLACES, GEO_PLACES_TYPE, context);
        return places == null ? new HashMap<String, GeoPlace>() : places;
    }

    private static String geoPlaceKey(String latitude, String longitude) {
        return latitude + "," + longitude;
    }
}
