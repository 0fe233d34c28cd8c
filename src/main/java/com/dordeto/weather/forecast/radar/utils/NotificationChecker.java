package com.dordeto.weather.forecast.radar.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

import com.dordeto.weather.forecast.radar.pro.R;

/**
 * Whether the user lets the app post notifications, and the status-bar temperature icons of the
 * ongoing weather notification.
 */
public class NotificationChecker {

    /**
     * Highest Fahrenheit icon index: 0..140 are 0 °F..140 °F, 141..270 are -1 °F..-130 °F.
     */
    private static final int FAHRENHEIT_LAST = 270;
    private static final int FAHRENHEIT_HOTTEST = 140;

    /**
     * Highest Celsius icon index: 0..60 are 0 °C..60 °C, 61..120 are -1 °C..-60 °C.
     */
    private static final int CELSIUS_LAST = 120;
    private static final int CELSIUS_HOTTEST = 60;

    private final Context context;

    public NotificationChecker(Context context) {
        this.context = context;
    }

    /**
     * False when the user has blocked the app's notifications in the system settings.
     */
    public boolean isNotificationEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * The icon ic_temp_f_&lt;index&gt; for the index NotificationService computes. A temperature
     * colder than the icons reach (still negative) gets the coldest icon, one hotter than the
     * icons reach (above 270) the hottest.
     */
    public static int getFahrenheitIcon(int index) {
        return getTemperatureIcon("ic_temp_f_", index, FAHRENHEIT_LAST, FAHRENHEIT_HOTTEST);
    }

    /**
     * The icon ic_temp_c_&lt;index&gt; for the index NotificationService computes, clamped like
     * getFahrenheitIcon.
     */
    public static int getCelsiusIcon(int index) {
        return getTemperatureIcon("ic_temp_c_", index, CELSIUS_LAST, CELSIUS_HOTTEST);
    }

    private static int getTemperatureIcon(String prefix, int index, int last, int hottest) {
        if (index < 0) {
            index = last;
        } else if (index > last) {
            index = hottest;
        }
        String name = prefix + index;
        try {
            return R.drawable.class.getField(name).getInt(null);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            throw new IllegalStateException("Missing drawable " + name, e);
        }
    }
}
