/*
 * Static helpers over shared preferences for the weather news feature. They hold whether the
 * feature is enabled, a counter that limits the turn-off hint, and the date the news was last
 * shown. Enabling schedules the news through WeatherUtils, and disabling cancels the alarm that
 * fires ScreenStateReceiver. Both post a status-changed event first.
 */
package com.dordeto.weather.forecast.radar.news;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.Event;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.UtilsLib;

import org.greenrobot.eventbus.EventBus;

public class NewsPreferences {


    /**
     * A separate preferences file that holds only the last-shown date.
     */
    private static String flagPrefsName = "FLAG_SHOW_WEATHER_NEWS_KEY";


    public static boolean isTurnOffHintAllowed(Context context) {
        // A missing key counts as 0. The hint is allowed for the first 10 counts: a stored 9 gives
        // true and a stored 10 gives false.
        int turnOffCount = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        if (turnOffCount < 10) {
            return true;
        } else {
            return false;
        }
    }


    /**
     * Defaults to enabled when the key has never been written.
     */
    public static boolean isNewsEnabled(Context context) {
        boolean isEnabled = new PreferenceHelper().getBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", context,
                true);
        return isEnabled;
    }

    /**
     * Adds one to the count that isTurnOffHintAllowed reads; the dialog calls this each time it is
     * shown.
     */
    public static void incrementTurnOffCount(Context context) {
        int turnOffCount = PreferenceHelper.getInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", 0);
        PreferenceHelper.setInt(context, "com.utilityCOUNT_TURN_OFF_DESCRIPTION", turnOffCount + 1);
    }

    public static void saveFlagDate(Context context) {
        // Stores the current date formatted as dd/MM/yyyy; commit writes synchronously before
        // returning.
        String strDateShow = UtilsLib.getDateTime(System.currentTimeMillis(), "dd/MM/yyyy");
        SharedPreferences settings;
        SharedPreferences.Editor editor;
        settings = context.getSharedPreferences(flagPrefsName, Context.MODE_PRIVATE);
        editor = settings.edit();
        editor.putString("com.utilityFLAG_SHOW_WEATHER_NEWS", strDateShow);
        editor.commit();
    }

    public static void setNewsEnabled(Context context, boolean isEnable) {
        // The flag is saved before the event is posted, so subscribers that read it see the new
        // value.
        new PreferenceHelper().saveBooleanSPR("com.utilitySHOW_WEATHER_NEWS_ENABLE", isEnable, context);

        EventBus.getDefault().post(Event.WEATHER_NEWS_STATUS_CHANGED);
        if (isEnable) {
            WeatherUtils.scheduleWeatherNews(context);
        } else {
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(context, ScreenStateReceiver.class);
            // The request code, target and FLAG_IMMUTABLE must match the scheduled PendingIntent,
            // or cancel removes nothing.
            int rq = 1;
            PendingIntent pending=PendingIntent.getBroadcast(context, rq, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            alarmManager.cancel(pending);
        }
    }

}
