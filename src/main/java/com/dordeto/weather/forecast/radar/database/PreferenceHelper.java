package com.dordeto.weather.forecast.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * The app's settings and small saved values, all in one SharedPreferences file. Some keys are
 * written as "true"/"false" text by some screens and as booleans by others, so every read accepts
 * either form, and numbers may likewise come back as text.
 */
public class PreferenceHelper {

    private static final String PREFERENCES_NAME = "com.dordeto.weather.forecast.radar.PREFERENCES";

    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_API_KEY_FIND_LOCATION = "KEY_API_KEY_FIND_LOCATION";
    private static final String KEY_TIME_SHOW_ADS_OPA = "KEY_TIME_SHOW_ADS_OPA";
    private static final String KEY_TIME_SHOW_ADS_GIFT = "KEY_TIME_SHOW_ADS_GIFT";

    /**
     * Least time between two shows of the open-app interstitial.
     */
    private static final long ADS_OPA_INTERVAL = 10 * DateUtils.MINUTE_IN_MILLIS;

    /**
     * Least time between two shows of the gift interstitial.
     */
    private static final long ADS_GIFT_INTERVAL = 2 * DateUtils.MINUTE_IN_MILLIS;

    private static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored value in whatever type it was written with; null when the key was never saved.
     */
    private static Object readValue(String key, Context context) {
        return getPreferences(context).getAll().get(key);
    }

    /**
     * The text form of the stored value, so a boolean saved with saveBooleanSPR reads as
     * "true"/"false"; null when the key was never saved.
     */
    public static String getStringKey(String key, Context context) {
        Object value = readValue(key, context);
        return value == null ? null : String.valueOf(value);
    }

    public static void saveStringSPR(String key, String value, Context context) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * False when the key was never saved.
     */
    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    /**
     * Reads a boolean, or text saved with saveStringSPR ("true" in any case is true, other text
     * false); defaultValue when the key was never saved.
     */
    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        Object value = readValue(key, context);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            return Boolean.parseBoolean((String) value);
        }
        return defaultValue;
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    /**
     * 0 when the key was never saved.
     */
    public static int getIntSPR(String key, Context context) {
        return getIntSPR(key, context, 0);
    }

    /**
     * Reads a number, or text holding a whole number; defaultValue when the key was never saved or
     * its text is not a number.
     */
    public static int getIntSPR(String key, Context context, int defaultValue) {
        Object value = readValue(key, context);
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    public static void saveIntSPR(String key, int value, Context context) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    /**
     * Same as getIntSPR, with the context first.
     */
    public static int getInt(Context context, String key, int defaultValue) {
        return getIntSPR(key, context, defaultValue);
    }

    /**
     * Same as saveIntSPR, with the context first.
     */
    public static void setInt(Context context, String key, int value) {
        saveIntSPR(key, value, context);
    }

    /**
     * The object saved with saveObjectSPR, read back as the given type (for example
     * {@code new TypeToken<Address>() {}.getType()}); null when nothing or null was saved.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        if (json == null) {
            return null;
        }
        return new Gson().fromJson(json, type);
    }

    /**
     * Saves the object as JSON; a null object is saved as JSON null, which reads back as null.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        saveStringSPR(key, new Gson().toJson(object), context);
    }

    /**
     * Records which stored weather must be fetched again, for example
     * ApplicationModules.IS_NEED_UPDATE_CURRENT after the current location changed.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, int value) {
        saveIntSPR(KEY_WEATHER_DATA_CUR_ALL_CHANGE, value, context);
    }

    /**
     * The saved text, or "" when the key was never saved.
     */
    private static String getStringOrEmpty(String key, Context context) {
        String value = getStringKey(key, context);
        return value == null ? "" : value;
    }

    /**
     * The widgets' JSON object {"widgetId": {"address_id", "address_position"}}; "" before the
     * first save.
     */
    public static String getWidgetIDUpdateDate(Context context) {
        return getStringOrEmpty(KEY_WIDGET_ID_UPDATE_DATE, context);
    }

    public static void saveWidgetIDUpdateDate(Context context, String widgetIds) {
        saveStringSPR(KEY_WIDGET_ID_UPDATE_DATE, widgetIds, context);
    }

    /**
     * The radar layer picked on the radar screen; "" until one is picked.
     */
    public static String getRadarType(Context context) {
        return getStringOrEmpty(KEY_RADAR_TYPE, context);
    }

    public static void setRadarType(Context context, String radarType) {
        saveStringSPR(KEY_RADAR_TYPE, radarType, context);
    }

    /**
     * The layer of the small radar on the home screen: the one picked on the radar screen.
     */
    public static String getRadarHomeScreenType(Context context) {
        return getRadarType(context);
    }

    /**
     * The key for the IP location lookup; "" until the proxy has supplied one.
     */
    public static String getApiKeyFindLocation(Context context) {
        return getStringOrEmpty(KEY_API_KEY_FIND_LOCATION, context);
    }

    public static void saveApiKeyFindLocation(Context context, String apiKey) {
        saveStringSPR(KEY_API_KEY_FIND_LOCATION, apiKey, context);
    }

    /**
     * True when at least interval ms have passed since the time saved under key (or none was).
     */
    private static boolean hasIntervalPassed(String key, long interval, Context context) {
        return System.currentTimeMillis() - getPreferences(context).getLong(key, 0) >= interval;
    }

    /**
     * True when the open-app interstitial was last shown 10 minutes ago or more, or never.
     */
    public static boolean canShowAdsOPA(Context context) {
        return hasIntervalPassed(KEY_TIME_SHOW_ADS_OPA, ADS_OPA_INTERVAL, context);
    }

    public static void saveTimeShowAdsOPA(Context context, long timeMillis) {
        getPreferences(context).edit().putLong(KEY_TIME_SHOW_ADS_OPA, timeMillis).apply();
    }

    /**
     * True when the gift interstitial was last shown 2 minutes ago or more, or never.
     */
    public static boolean canShowAdsGift(Context context) {
        return hasIntervalPassed(KEY_TIME_SHOW_ADS_GIFT, ADS_GIFT_INTERVAL, context);
    }

    public static void saveTimeShowAdsGift(Context context, long timeMillis) {
        getPreferences(context).edit().putLong(KEY_TIME_SHOW_ADS_GIFT, timeMillis).apply();
    }
}
