package com.dordeto.weather.forecast.radar.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.MaterialDialog;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.models.Precipitation;
import com.dordeto.weather.forecast.radar.models.Pressure;
import com.dordeto.weather.forecast.radar.models.WindSpeed;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.news.NewsPreferences;
import com.dordeto.weather.forecast.radar.news.ScreenStateReceiver;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.LocationService;
import com.dordeto.weather.forecast.radar.service.LockScreen;
import com.dordeto.weather.forecast.radar.service.NotificationService;
import com.dordeto.weather.forecast.radar.widgets.KWidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.NewWidgetProviderTrans;
import com.dordeto.weather.forecast.radar.widgets.WidgetProvider;
import com.dordeto.weather.forecast.radar.widgets.WidgetProviderTrans;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Formatter;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Shared helpers: the proxy codec, unit conversion and formatting, weather art and summaries,
 * system checks, widget and notification refresh, and small dialog helpers. Forecast values
 * arrive in imperial units (°F, mph, inches per hour) with pressure in hPa.
 */
public class WeatherUtils {

    /**
     * Request code of the overlay permission screen; MainActivity and SettingActivity handle
     * its result.
     */
    public static final int REQUEST_OVERLAY_PERMISSION = 1102;

    /**
     * Hour of the day at which the daily weather news alarm fires.
     */
    private static final int WEATHER_NEWS_HOUR = 7;

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static final String[] COMPASS_POINTS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private static Map<String, Integer> summaryResources;

    private static ProgressDialog loadingDialog;

    // ---------------------------------------------------------------------------------------
    // Proxy codec and parsing
    // ---------------------------------------------------------------------------------------

    /**
     * Packs a raw proxy request ("version=1&type=N&app_id=...&request=...") into the "param"
     * value: URL-safe Base64 of its UTF-8 bytes, without padding or line breaks.
     */
    public static String encodeRequest(String raw) {
        return Base64.encodeToString(raw.getBytes(UTF_8), Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Unpacks a proxy answer, which is the upstream body in standard Base64. A body that is
     * already JSON (starts with '{' or '['), such as a direct ipfind answer, is returned as it
     * is, and so is anything that does not decode.
     */
    public static String decodeResponse(String response) {
        if (response == null) {
            return null;
        }
        String trimmed = response.trim();
        if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
            return response;
        }
        try {
            return new String(Base64.decode(trimmed, Base64.DEFAULT), UTF_8);
        } catch (IllegalArgumentException e) {
            return response;
        }
    }

    /**
     * URL-encodes one query value (UTF-8), so that spaces or '&' cannot split the request.
     */
    public static String encodeUrlValue(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Maps a forecast JSON body onto a WeatherEntity; null when the body is not valid JSON.
     */
    public static WeatherEntity parseWeather(String body) {
        try {
            return new Gson().fromJson(body, WeatherEntity.class);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Reads a file from the app's assets as UTF-8 text; null when it cannot be read.
     */
    public static String readData(Context context, String assetName) {
        try (InputStream in = context.getAssets().open(assetName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Keys and lookups
    // ---------------------------------------------------------------------------------------

    /**
     * Key under which the results of a place search are saved: the query trimmed and in lower
     * case, so "Paris " and "paris" share one entry.
     */
    public static String getSearchKey(String query) {
        return query.trim().toLowerCase(Locale.US);
    }

    /**
     * Id of an address and key of its cached weather: "lat,lng" with Java's default number
     * text.
     */
    public static String buildAddressId(double lat, double lng) {
        return lat + "," + lng;
    }

    /**
     * Finds the address whose buildAddressId equals the given id among the current-location
     * entry and the saved places; null when none matches.
     */
    public static Address getAddressById(Context context, String id) {
        List<Address> addresses = ApplicationModules.getAddressList(context);
        for (Address address : addresses) {
            if (address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                continue;
            }
            String addressId = buildAddressId(address.getGeometry().getLocation().getLat(),
                    address.getGeometry().getLocation().getLng());
            if (addressId.equals(id)) {
                return address;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Units and preferences
    // ---------------------------------------------------------------------------------------

    /**
     * Degrees Fahrenheit to degrees Celsius.
     */
    public static double toCelsius(double fahrenheit) {
        return (fahrenheit - 32) * 5 / 9;
    }

    /**
     * Miles per hour to kilometres per hour.
     */
    public static double mphToKmh(double mph) {
        return mph * 1.609344;
    }

    /**
     * Miles per hour to metres per second.
     */
    public static double mphToMps(double mph) {
        return mph * 0.44704;
    }

    /**
     * Inches to millimetres (precipitation intensity, per hour).
     */
    public static double inchToMm(double inches) {
        return inches * 25.4;
    }

    /**
     * Hectopascals to millimetres of mercury, rounded to two decimals for display.
     */
    public static double hpaToMmHg(double hpa) {
        return Math.round(hpa * 0.750062 * 100) / 100.0;
    }

    /**
     * Hectopascals to standard atmospheres, rounded to two decimals for display.
     */
    public static double hpaToAtm(double hpa) {
        return Math.round(hpa * 0.000986923 * 100) / 100.0;
    }

    /**
     * Hectopascals to millibars: the same quantity (1 hPa = 1 mbar).
     */
    public static double hpaToMbar(double hpa) {
        return hpa;
    }

    /**
     * A pressure value rounded to a whole number, as text.
     */
    public static String formatPressure(double pressure) {
        return String.valueOf(Math.round(pressure));
    }

    /**
     * A rounded temperature as text; values 1 to 9 are zero-padded ("07") as the other
     * temperature views do, while 0, negative and two-digit values are not.
     */
    public static String formatTemperature(long temperature) {
        if (temperature > 0 && temperature < 10) {
            return "0" + temperature;
        }
        return String.valueOf(temperature);
    }

    /**
     * A wind speed given in mph, rounded and shown in the unit chosen in the settings
     * (key_wind_speed_unit: 0 km/h, 1 mph, any other value m/s), followed by the unit label.
     */
    public static String formatWindSpeed(Context context, double mph) {
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(mphToKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.distance_mi);
        }
        return Math.round(mphToMps(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    /**
     * The compass point (16 points, "N", "NNE", ... "NNW") a wind bearing in degrees comes from.
     */
    public static String getWindDirection(double bearing, Context context) {
        double degrees = ((bearing % 360) + 360) % 360;
        int index = (int) Math.round(degrees / 22.5) % COMPASS_POINTS.length;
        return COMPASS_POINTS[index];
    }

    /**
     * True when temperatures are shown in °F (the "true"/"false" string preference
     * KEY_FAHRENHEIT_TEMPERATURE).
     */
    public static boolean isFahrenheit(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * True when times are shown in 12-hour form (the "true"/"false" string preference
     * KEY_FORMAT_TIME_12H).
     */
    public static boolean is12HourFormat(Context context) {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
    }

    /**
     * True when the forecast names no precipitation type (no rain, snow or sleet expected).
     */
    public static boolean isPrecipTypeNone(Context context, String precipType) {
        return precipType == null || precipType.trim().isEmpty();
    }

    /**
     * The device-language name of a forecast precipitation type ("rain", "snow", "sleet");
     * any other type is returned as it is.
     */
    public static String getPrecipTypeText(Context context, String precipType) {
        switch (precipType.trim().toLowerCase(Locale.US)) {
            case "rain":
                return context.getString(R.string.summary_rain);
            case "snow":
                return context.getString(R.string.summary_snow);
            case "sleet":
                return context.getString(R.string.summary_sleet);
            default:
                return precipType;
        }
    }

    /**
     * The label of a Precipitation, WindSpeed or Pressure unit, in list order of the settings.
     */
    public static String getDisplayName(Context context, Enum<?> unit) {
        if (unit instanceof Precipitation) {
            switch ((Precipitation) unit) {
                case mm:
                    return context.getString(R.string.mm_str);
                case in:
                    return context.getString(R.string.inch_str);
            }
        } else if (unit instanceof WindSpeed) {
            switch ((WindSpeed) unit) {
                case Mph:
                    return context.getString(R.string.MPH);
                case Kmh:
                    return context.getString(R.string.distance_km);
                case Ms:
                    return context.getString(R.string.distance_mpers);
                case Knot:
                    return "kn";
                case Fts:
                    return "ft/s";
            }
        } else if (unit instanceof Pressure) {
            switch ((Pressure) unit) {
                case mmHg:
                    return context.getString(R.string.mmhg_str);
                case inHg:
                    return "inHg";
                case hPa:
                    return context.getString(R.string.hpa_str);
                case mbar:
                    return context.getString(R.string.mbar_str);
            }
        }
        return unit.name();
    }

    // ---------------------------------------------------------------------------------------
    // Dates
    // ---------------------------------------------------------------------------------------

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern in the device time zone.
     */
    public static String formatDate(long timeMillis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(timeMillis));
    }

    /**
     * Formats a time in milliseconds with a SimpleDateFormat pattern in the named time zone
     * (the forecast's "timezone"; an unknown or null id falls back to the device zone).
     */
    public static String formatDate(long timeMillis, String timeZoneId, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        if (timeZoneId != null) {
            format.setTimeZone(TimeZone.getTimeZone(timeZoneId));
        }
        return format.format(new Date(timeMillis));
    }

    /**
     * The weekday and date of a forecast day, e.g. "Mon, Mar 4", in the device language.
     * The time is in seconds, as forecast days carry it, and is shown in the named time zone
     * (null means the device zone).
     */
    public static String formatDate(long timeSeconds, String timeZoneId, Context context) {
        long timeMillis = timeSeconds * 1000L;
        int flags = DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY
                | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_ABBREV_MONTH;
        Formatter formatter = new Formatter(new StringBuilder(), Locale.getDefault());
        return DateUtils.formatDateRange(context, formatter, timeMillis, timeMillis, flags, timeZoneId).toString();
    }

    // ---------------------------------------------------------------------------------------
    // Weather art and summaries
    // ---------------------------------------------------------------------------------------

    /**
     * The weather icon for a forecast icon id (clear-day, rain, partly-cloudy-night, ...);
     * an unknown or missing id gets the cloudy icon.
     */
    public static int getIconResource(String icon) {
        if (icon == null) {
            return R.drawable.ic_cloudy;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.ic_clear_day;
            case "clear-night":
                return R.drawable.ic_clear_night;
            case "rain":
                return R.drawable.ic_rain;
            case "snow":
                return R.drawable.ic_snow;
            case "sleet":
                return R.drawable.ic_sleet;
            case "wind":
                return R.drawable.ic_wind;
            case "fog":
                return R.drawable.ic_fog;
            case "partly-cloudy-day":
                return R.drawable.ic_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_partly_cloudy_night;
            default:
                return R.drawable.ic_cloudy;
        }
    }

    /**
     * The background picture for a forecast icon id; "" or an unknown id gets the default
     * background bg1.
     */
    public static int getBackgroundRes(String icon) {
        if (icon == null) {
            return R.drawable.bg1;
        }
        switch (icon) {
            case "clear-day":
                return R.drawable.bg_clear_day;
            case "clear-night":
                return R.drawable.bg_clear_night;
            case "rain":
                return R.drawable.bg_rain;
            case "snow":
                return R.drawable.bg_snow;
            case "sleet":
                return R.drawable.bg_sleet;
            case "wind":
                return R.drawable.bg_wind;
            case "fog":
                return R.drawable.bg_fog;
            case "cloudy":
                return R.drawable.bg_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * The device-language text of an English forecast summary ("Light Rain", "Mostly Cloudy",
     * "Humid and Partly Cloudy", ...). A compound "A and B" is translated part by part. Text
     * with no translation is returned unchanged.
     */
    public static String translateSummary(String summary, Context context) {
        if (summary == null) {
            return null;
        }
        Integer resId = getSummaryResources().get(summary.trim());
        if (resId != null) {
            return context.getString(resId);
        }
        int and = summary.indexOf(" and ");
        if (and > 0) {
            Integer first = getSummaryResources().get(summary.substring(0, and).trim());
            Integer second = getSummaryResources().get(summary.substring(and + 5).trim());
            if (first != null && second != null) {
                return context.getString(R.string.summary_and, context.getString(first), context.getString(second));
            }
        }
        return summary;
    }

    /**
     * English summary text -> string resource, built on first use.
     */
    private static synchronized Map<String, Integer> getSummaryResources() {
        if (summaryResources == null) {
            Map<String, Integer> map = new HashMap<>();
            map.put("Clear", R.string.summary_clear);
            map.put("Partly Cloudy", R.string.summary_partly_cloudy);
            map.put("Mostly Cloudy", R.string.summary_mostly_cloudy);
            map.put("Overcast", R.string.summary_overcast);
            map.put("Foggy", R.string.summary_foggy);
            map.put("Fog", R.string.summary_fog);
            map.put("Possible Drizzle", R.string.summary_possible_drizzle);
            map.put("Drizzle", R.string.summary_drizzle);
            map.put("Possible Light Rain", R.string.summary_possible_light_rain);
            map.put("Light Rain", R.string.summary_light_rain);
            map.put("Rain", R.string.summary_rain);
            map.put("Heavy Rain", R.string.summary_heavy_rain);
            map.put("Possible Flurries", R.string.summary_possible_flurries);
            map.put("Flurries", R.string.summary_flurries);
            map.put("Possible Light Snow", R.string.summary_possible_light_snow);
            map.put("Light Snow", R.string.summary_light_snow);
            map.put("Snow", R.string.summary_snow);
            map.put("Heavy Snow", R.string.summary_heavy_snow);
            map.put("Possible Sleet", R.string.summary_possible_sleet);
            map.put("Light Sleet", R.string.summary_light_sleet);
            map.put("Sleet", R.string.summary_sleet);
            map.put("Heavy Sleet", R.string.summary_heavy_sleet);
            map.put("Breezy", R.string.summary_breezy);
            map.put("Windy", R.string.summary_windy);
            map.put("Dangerously Windy", R.string.summary_dangerously_windy);
            map.put("Humid", R.string.summary_humid);
            map.put("Dry", R.string.summary_dry);
            summaryResources = map;
        }
        return summaryResources;
    }

    // ---------------------------------------------------------------------------------------
    // System, permissions and network
    // ---------------------------------------------------------------------------------------

    /**
     * True when a network connection is up.
     */
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * True when a service of this app with the given class is running.
     */
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when a package with the given name is installed.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * True when the GPS or the network location provider is switched on.
     */
    public static boolean isLocationServiceEnabled(Context context) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * True when the app may draw over other apps (always before API 23, where the permission
     * is granted at install).
     */
    public static boolean canDrawOverlays(Context context) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen where the user grants drawing over other apps; the result comes
     * back to the activity with request code 1102. Called only while the permission is missing,
     * which happens from API 23 on.
     */
    public static void requestOverlayPermission(Activity activity) {
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        activity.startActivityForResult(intent, REQUEST_OVERLAY_PERMISSION);
    }

    /**
     * The weather news overlay was allowed (request 1002): switch the news on, which also
     * schedules its daily alarm.
     */
    public static void onOverlayPermissionGranted(Activity activity) {
        NewsPreferences.setNewsEnabled(activity, true);
    }

    /**
     * The lock screen is an overlay window, so it can be shown only with the overlay
     * permission; without it LockScreen would open the permission screen at every screen-on.
     */
    public static boolean canShowLockScreen(Context context) {
        return canDrawOverlays(context);
    }

    /**
     * A screen event on which the lock screen is not to be shown (screen off, a call ringing or
     * in progress, or the lock screen switched off): a lock screen still up from an earlier
     * screen-on is closed, so it cannot cover the call screen or outlive the setting.
     */
    public static void handleScreenEvent(Context context) {
        if (isServiceRunning(context, LockScreen.class)) {
            context.stopService(new Intent(context, LockScreen.class));
        }
    }

    /**
     * Whether an address found for the device location is shown in full or shortened to its
     * last parts (preference KEY_SHOW_FULL_ADDRESS, short by default).
     */
    public static boolean isShowFullAddress(Context context) {
        return new PreferenceHelper().getBooleanSPR("KEY_SHOW_FULL_ADDRESS", context, false);
    }

    // ---------------------------------------------------------------------------------------
    // Widgets, notification and news
    // ---------------------------------------------------------------------------------------

    /**
     * Sends ACTION_APPWIDGET_UPDATE with its placed widget ids to each of the four widget
     * providers, so they redraw from the stored weather.
     */
    public static void updateWidgets(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        Class<?>[] providers = {WidgetProvider.class, KWidgetProvider.class,
                WidgetProviderTrans.class, NewWidgetProviderTrans.class};
        for (Class<?> provider : providers) {
            int[] ids = manager.getAppWidgetIds(new ComponentName(context, provider));
            if (ids.length > 0) {
                Intent intent = new Intent(context, provider);
                intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * New weather was stored: redraw the widgets and, when the ongoing notification is on,
     * give NotificationService a fresh start so it shows the new values.
     */
    public static void notifyWeatherUpdated(Context context) {
        updateWidgets(context);
        if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
            context.startService(new Intent(context, NotificationService.class));
        }
    }

    /**
     * The saved places or the current-location switch changed: redraw the widgets and, when
     * the current location is used, look it up again.
     */
    public static void refreshLocationData(Context context) {
        updateWidgets(context);
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            LocationService.enqueueLocationWork(context, new Intent(context, LocationService.class));
        }
    }

    /**
     * Schedules the daily weather news: a broadcast to ScreenStateReceiver every day at
     * WEATHER_NEWS_HOUR (the next such time, today or tomorrow), with the "seAlarmClock" extra
     * the receiver reads. Request code 1 and the same explicit intent are what
     * NewsPreferences cancels.
     */
    public static void scheduleWeatherNews(Context context) {
        Intent intent = new Intent(context, ScreenStateReceiver.class);
        intent.putExtra("seAlarmClock", "WEATHER_NEWS");
        PendingIntent pending = PendingIntent.getBroadcast(context, 1, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, WEATHER_NEWS_HOUR);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(),
                AlarmManager.INTERVAL_DAY, pending);
    }

    // ---------------------------------------------------------------------------------------
    // Dialogs and views
    // ---------------------------------------------------------------------------------------

    /**
     * An indeterminate, non-cancelable progress dialog for the activity (not shown yet).
     */
    public static MaterialDialog createDialog(Activity activity) {
        return new MaterialDialog.Builder(activity)
                .content(R.string.alert_loading_data)
                .progress(true, 0)
                .cancelable(false)
                .build();
    }

    /**
     * Shows one app-wide progress dialog with the message, replacing any earlier one;
     * hideLoading closes it. The context must be an activity.
     */
    public static void showLoading(Context context, String message) {
        hideLoading();
        loadingDialog = new ProgressDialog(context);
        loadingDialog.setMessage(message);
        loadingDialog.setCancelable(false);
        loadingDialog.setCanceledOnTouchOutside(false);
        loadingDialog.show();
    }

    /**
     * Closes the dialog of showLoading, if one is open.
     */
    public static void hideLoading() {
        if (loadingDialog != null) {
            try {
                if (loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
            } catch (Exception e) {
                // The activity that owned the dialog is already gone.
                e.printStackTrace();
            }
            loadingDialog = null;
        }
    }

    /**
     * Sizes a dialog's content view: widthPercent of the screen width, and the given height
     * (a pixel size or a ViewGroup.LayoutParams constant such as -1, MATCH_PARENT).
     */
    public static void setDialogSize(Context context, View view, int widthPercent, int height) {
        int width = context.getResources().getDisplayMetrics().widthPixels * widthPercent / 100;
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params == null) {
            params = new ViewGroup.LayoutParams(width, height);
        } else {
            params.width = width;
            params.height = height;
        }
        view.setLayoutParams(params);
    }

    /**
     * Shows a plain colour instead of a picture: clears the image and fills the view's
     * background with the colour resource.
     */
    public static void setBackgroundColor(Activity activity, int colorRes, ImageView imageView) {
        imageView.setImageDrawable(null);
        imageView.setBackgroundColor(ContextCompat.getColor(activity, colorRes));
    }
}
