package com.dordeto.weather.forecast.radar.utils;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.core.os.ConfigurationCompat;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time texts. A moment at a place is given as epoch milliseconds plus that place's
 * offset from UTC in milliseconds; the sum is formatted as if it were UTC, so the result is the
 * place's wall-clock time whatever the device zone is.
 */
public class DateFormatter {

    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Formats ms + offsetMs with the SimpleDateFormat pattern in the device language, e.g.
     * "HH:mm", "hh:mm a" or "yyMMddHH" (the widgets compare these keys, so every formatter of a
     * place's time goes through here).
     */
    public static String format(long ms, int offsetMs, String pattern) {
        return format(ms, offsetMs, pattern, Locale.getDefault());
    }

    /**
     * The current time at a place offsetMs from UTC, e.g. formatNow(offset, "HH:mm").
     */
    public static String formatNow(int offsetMs, String pattern) {
        return format(System.currentTimeMillis(), offsetMs, pattern);
    }

    /**
     * The clock time of ms at the place, "HH:mm" or, when the user chose the 12-hour clock
     * (KEY_FORMAT_TIME_12H), "hh:mm a".
     */
    public static String formatTime(long ms, int offset, Context context) {
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        return format(ms, offset, is12Hour ? "hh:mm a" : "HH:mm");
    }

    /**
     * The day and month of ms at the place in the app's language, e.g. "Mar 4" or "4 mars";
     * callers put the weekday in front.
     */
    public static String formatDate(long ms, int offset, Context context) {
        return formatLocalized(ms, offset, bestPattern(context, "MMMd"), context);
    }

    /**
     * Like format, but names of days and months come in the language of the app's resources,
     * e.g. "EEE" gives "Mon" or "lun.".
     */
    public static String formatLocalized(long ms, int offset, String pattern, Context context) {
        return format(ms, offset, pattern, getLocale(context));
    }

    /**
     * Today's weekday and date at a place offset ms from UTC, e.g. "Mon, Mar 4".
     */
    public static String formatDate(Context context, int offset) {
        return formatLocalized(System.currentTimeMillis(), offset, bestPattern(context, "EEEMMMd"), context);
    }

    /**
     * The current moment in the device time zone, e.g. formatToday(context, "EEE") gives "Mon".
     */
    public static String formatToday(Context context, String pattern) {
        return new SimpleDateFormat(pattern, getLocale(context)).format(new Date());
    }

    /**
     * Today's short numeric date in the device time zone, day and month in the order of the
     * app's language, e.g. "03/04" or "04/03"; it follows the weekday on the widgets.
     */
    public static String getTodayDate(Context context) {
        return formatToday(context, bestPattern(context, "MMdd"));
    }

    /**
     * The lock screen's date line in the device time zone, e.g. "Monday, March 4".
     */
    public static String getCurrentDate(Context context) {
        return formatToday(context, bestPattern(context, "EEEEMMMMd"));
    }

    private static String format(long ms, int offsetMs, String pattern, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setTimeZone(UTC);
        return dateFormat.format(new Date(ms + offsetMs));
    }

    /**
     * The language of the app's resources, which is the device language unless the app set
     * another one.
     */
    private static Locale getLocale(Context context) {
        return ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
    }

    /**
     * The pattern the language uses for the fields of a skeleton such as "MMMd".
     */
    private static String bestPattern(Context context, String skeleton) {
        return DateFormat.getBestDateTimePattern(getLocale(context), skeleton);
    }
}
