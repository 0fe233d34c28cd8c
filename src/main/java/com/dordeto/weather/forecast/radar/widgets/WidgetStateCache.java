/*
 * Keeps widget state shared by the widget classes: static in-memory maps for bitmaps and for the
 * address id each widget is refreshing, a public list of pending address ids, and the registered
 * clock receiver. Each widget's chosen address is also saved through PreferenceHelper as one JSON
 * string keyed by widget id, such as {"12":{"address_id":"a1","address_position":0}}; every read
 * parses the whole string and every write rewrites it. The static state lasts only as long as the
 * process.
 */
package com.dordeto.weather.forecast.radar.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetStateCache {
    private static Map<String, Bitmap> bitmapCache = new HashMap<>();
    private static Map<Integer, String> refreshingWidgets = new HashMap<>();
    public static List<String> pendingAddressIds = new ArrayList<>();
    // Kept so the same instance can be unregistered later
    private static ClockReceiver clockReceiver;

    public static boolean isWidgetRefreshing(int widgetId) {
        // An entry holding an empty id counts as not refreshing; clearRefreshingAddress relies on
        // this instead of removing the key.
        return refreshingWidgets.containsKey(widgetId) && !refreshingWidgets.get(widgetId).isEmpty();
    }

    public static int getAddressPosition(Context mContext, int widgetId) {
        try {
            String addressIds = PreferenceHelper.getWidgetIDUpdateDate(mContext);
            // An empty stored string is treated as an empty object so parsing does not fail.
            if (addressIds.isEmpty()) {
                addressIds = "{}";
            }
            JSONObject jsonObject = new JSONObject(addressIds);
            // A widget with no entry throws here, and every failure yields -1, which the
            // navigator's moves and clamping turn into a real index.
            JSONObject addressObj = jsonObject.getJSONObject(String.valueOf(widgetId));
            return addressObj.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            if (clockReceiver != null) {
                context.unregisterReceiver(clockReceiver);
                // Cleared only after a successful unregister.
                clockReceiver = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void clearRefreshingAddress(String addressId) {
        // Only the first widget found with this id is cleared, and HashMap order is unspecified.
        // Replacing an existing key's value while iterating is not a structural change, so the
        // loop is not broken by it.
        for (Map.Entry<Integer, String> entry : refreshingWidgets.entrySet()) {
            Integer widgetId = entry.getKey();
            if (entry.getValue().equals(addressId)) {
                refreshingWidgets.put(widgetId, "");
                break;
            }
        }
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            // Each call replaces the kept instance, so unregisterClockReceiver reaches only the
            // latest one; ACTION_TIME_TICK arrives once a minute.
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setRefreshing(int widgetId, String addressId) {
        refreshingWidgets.put(widgetId, addressId);
    }

    /**
     * Empties the saved map, the bitmap cache and the refreshing map; pendingAddressIds and the
     * clock receiver are left as they are, and any error is ignored.
     */
    public static void resetWidgetState(Context context) {
        try {
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            refreshingWidgets.clear();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces this widget's entry and keeps the others; if reading, parsing or saving fails,
     * nothing is written and no error is reported.
     */
    public static void saveWidgetAddress(Context mContext, int widgetId, String addressId, int addressPosition) {
        try {
            String addressIds = PreferenceHelper.getWidgetIDUpdateDate(mContext);
            if (addressIds.isEmpty()) {
                addressIds = "{}";
            }
            JSONObject jsonObject = new JSONObject(addressIds);
            JSONObject addressObj = new JSONObject();
            addressObj.put("address_id", addressId);
            addressObj.put("address_position", addressPosition);
            jsonObject.put(String.valueOf(widgetId), addressObj);
            PreferenceHelper.saveWidgetIDUpdateDate(mContext, jsonObject.toString());
        } catch (Exception e) {
        }
    }

    /**
     * Returns "" when nothing is stored, the widget has no entry, or the string fails to parse.
     */
    public static String getAddressId(Context mContext, int widgetId) {
        try {
            String addressIds = PreferenceHelper.getWidgetIDUpdateDate(mContext);
            if (addressIds.isEmpty()) {
                addressIds = "{}";
            }
            JSONObject jsonObject = new JSONObject(addressIds);
            JSONObject addressObj = jsonObject.getJSONObject(String.valueOf(widgetId));
            return addressObj.getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        return "";
    }
}
