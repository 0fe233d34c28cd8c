/*
 * Drives a home-screen weather widget: onUpdate reads the time and unit preferences, then for each
 * widget id resolves that widget's address and either shows an empty layout or starts a background
 * task that loads weather data and binds it into RemoteViews on the main thread. Taps on the
 * widget come back to this same provider as broadcasts carrying an action extra, and onReceive
 * routes them to the navigator or to a refresh request queued to WidgetService. Per-widget state
 * (address position, pending address ids, refreshing flag) lives in WidgetStateCache. The fields
 * here hold only the preferences and the latest task.
 */
package com.dordeto.weather.forecast.radar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.dordeto.weather.forecast.radar.activities.SettingActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.DateFormatter;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Created lazily in both onReceive and updateWidget; the background task reads it too, which
     * is safe because updateWidget creates it before starting any task.
     */
    private WidgetNavigator locationNavigator;
    /**
     * Defaults used until loadPreferences runs; only onUpdate calls it, so a direct updateWidget
     * call binds with whatever values are held at that moment.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task, so cancellation in updateWidget can reach just
     * that one.
     */
    private UpdateWidgetTask updateTask = null;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Clear the stored widget state
        try {
            // Runs before the service check, and any exception is swallowed so super.onDisabled is
            // still reached.
            WidgetStateCache.resetWidgetState(context);
            // Stop widget service when last widget deleted
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        super.onEnabled(context);
        try {
            // Queues a bare intent with no refresh or address extras, unlike requestRefresh.
            WidgetService.enqueueRefresh(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts still reach onUpdate, onEnabled and
        // onDisabled; the custom button actions below use per-widget action strings that the base
        // class does not handle.
        super.onReceive(context, intent);

        // Standard broadcasts without extras stop here; button broadcasts always carry extras from
        // createActionIntent.
        if (intent == null || intent.getExtras() == null) {
            return;
        }
        Bundle extras = intent.getExtras();
        String action = "";
        // Stays -1 when the broadcast carries no widget id.
        int appWidgetId = -1;
        // Same key that createActionIntent writes, so only this provider's own button intents set
        // an action.
        if (extras.containsKey("com.dordeto.weather.forecast.radarWIDGET_ACTION")) {
            action = String.valueOf(extras.getString("com.dordeto.weather.forecast.radarWIDGET_ACTION", ""));
        }
        if (extras.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
            appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (locationNavigator == null) {
                locationNavigator = new WidgetNavigator();
            }
            // Separate ifs, but the action strings are distinct, so at most one branch runs.
            if (action.equals("WIDGET_NEXT")) {
                locationNavigator.moveToNextAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_PREVIOUS")) {
                locationNavigator.moveToPreviousAddress(context, appWidgetId);
            }
            if (action.equals("WIDGET_REFRESH")) {
                // Refresh tap on widget 7: the widget's address id is looked up, dropped from the
                // pending set, and widget 7 is marked refreshing; updateWidgets then redraws so
                // bindWeatherViews shows the spinner, and the request is queued by id with a null
                // address.
                String locationKey = WidgetStateCache.getAddressId(context, appWidgetId);
                if (WidgetStateCache.pendingAddressIds.contains(locationKey)) {
                    WidgetStateCache.pendingAddressIds.remove(locationKey);
                }
                WidgetStateCache.setRefreshing(appWidgetId, locationKey);
                WeatherUtils.updateWidgets(context);
                requestRefresh(context, null, locationKey);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Read once for the whole batch of ids.
        loadPreferences(context);
        for (int widgetId : appWidgetIds) {
            // Each widget is guarded separately so one failure does not stop the rest from
            // updating.
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (locationNavigator == null) {
            locationNavigator = new WidgetNavigator();
        }
        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // Fetch address
        Address address = locationNavigator.resolveAddress(context,
                WidgetStateCache.getAddressPosition(context, widgetId), widgetId);
        // Initialize views for weather
        final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);
        // No address for this widget means nothing to show, so the simpler empty layout replaces
        // the weather layout entirely.
        if (address == null) {
            // Initialize empty views
            RemoteViews viewsEmpty = createEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, viewsEmpty);
        } else {
            String locationKey = ApplicationModules.getAddressId(address);
            // A new update for the same widget id cancels the previous one; other widgets'
            // updates go on.
            if (updateTask != null && updateTask.widgetId == widgetId) {
                // cancel(true) may interrupt the running fetch, and a cancelled AsyncTask skips
                // onPostExecute, so the stale task never binds its views.
                updateTask.cancel(true);
            }
            // Replacing the field means a task still running for a different widget is no longer
            // tracked, but it still finishes and binds its own views.
            updateTask = new UpdateWidgetTask(context, appWidgetManager, widgetId, views, address, locationKey);
            // doInBackground runs off the main thread; onPostExecute, and so bindWeatherViews,
            // runs back on it.
            updateTask.execute("");
        }
    }

    /**
     * Fills the weather layout for one widget and pushes it; with data it uses the current sample
     * if it falls in this hour, else the matching hourly entry; without data it shows placeholders
     * and queues a load.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey, WeatherEntity weatherEntity) {
        String dayString = DateFormatter.formatToday(context, "EEE") + " " + DateFormatter.getTodayDate(context);

        // Device zone offset in milliseconds, with DST added when in effect; for UTC+7 without DST
        // this is 25,200,000.
        int rawOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            rawOffset += TimeZone.getDefault().getDSTSavings();
        }
        String timeStr = DateFormatter.formatNow(rawOffset, "HH:mm");
        if (timeFormat.equals("12h")) {
            timeStr = DateFormatter.formatNow(rawOffset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, timeStr);
        views.setTextViewText(R.id.tv_day_widget, dayString);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());

        boolean refreshing = false;
        if (weatherEntity != null) {
            int offset = 0;
            try {
                // The entity's offset is in hours as text: "5.5" gives 5.5 × 3,600,000 =
                // 19,800,000 ms. A parse failure leaves 0.
                offset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {

                DebugLog.loge(e);
            }
            // After this, offset equals rawOffset in every case, so all hour comparisons below use
            // the device zone.
            if (offset != rawOffset) {
                offset = rawOffset;
            }
            String timeString = DateFormatter.formatNow(offset, "HH:mm");
            if (timeFormat.equals("12h")) {
                timeString = DateFormatter.formatNow(offset, "hh:mm a");
            }

            // The yyMMddHH key matches at hour granularity: a sample at 14:05 and a now of 14:50
            // on the same day give equal keys, while a sample at 13:55 does not.
            String nowTime = DateFormatter.formatNow(offset, "yyMMddHH");
            String currentTime = DateFormatter.format(weatherEntity.getCurrently().getTime() * 1000L, offset, "yyMMddHH");
            if (currentTime == null || !nowTime.equals(currentTime)) {
                // Current data is outdated, look for the matching hour
                ArrayList<DataHour> arrayListHourlyData = new ArrayList<>();
                arrayListHourlyData = weatherEntity.getHourly().getData();
                DataHour dataHour = null;
                boolean isContainTime = false;
                // First hourly entry whose hour key equals now wins; null entries are skipped.
                for (int i = 0; i < arrayListHourlyData.size(); i++) {
                    DataHour hour = arrayListHourlyData.get(i);
                    if (hour != null && nowTime.equals(DateFormatter.format(hour.getTime() * 1000L, offset, "yyMMddHH"))) {
                        dataHour = hour;
                        isContainTime = true;
                        break;
                    }
                }

                // If no hourly entry matches the current hour, the weather fields are left as the
                // layout defaults, and a refresh is requested.
                if (isContainTime) {

                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHour.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(dataHour.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        // The raw value is treated as Fahrenheit, since the F branch shows it
                        // unconverted; it is rounded before and after conversion.
                        double temp = Math.round(dataHour.getTemperature());
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(temp)));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(dataHour.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    // Update weather if need
                    boolean isTimeUp = (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) >= (30 * DateUtils.MINUTE_IN_MILLIS);
                    // True once 30 minutes (1,800,000 ms) have passed since the entity's updated
                    // time; the hourly value is still shown meanwhile.
                    if (isTimeUp) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    // No hour of the data is now, so it is old: a refresh is requested.
                    requestRefresh(context, address, null);
                }
            } else {

                // The current sample is from this hour, so it is shown directly and no staleness
                // check or refresh is made.
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    double temp = Math.round(weatherEntity.getCurrently().getTemperature());
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(temp)));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }

            }
        } else {
            // Load weather if need
            if (!WidgetStateCache.pendingAddressIds.contains(locationKey)) {
                // Skipped when this address id is already pending, to avoid queueing a duplicate;
                // refreshing is set only when a request is queued here.
                requestRefresh(context, address, null);
                refreshing = true;
            }
            // Placeholders until loaded data triggers another bind.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Request code 0 is shared, so createActionIntent gives each action and widget its own
        // action string to keep these PendingIntents apart.
        PendingIntent nextIntent = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent previousIntent = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshIntent = createActionIntent(context, widgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);

        // Always hide next and previous buttons
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        // The click intents above stay attached even though these buttons are hidden.
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);


        // Show or hide refresh button
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateCache.isWidgetRefreshing(widgetId) + "");
        // The cache flag decides between the static refresh icon and the animation.
        if (WidgetStateCache.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);

        }
        // A load queued during this bind shows the animation even when the cache flag is not set.
        if (refreshing) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);

        }
        //Setting activity
        Intent settingsIntent = new Intent(context, SettingActivity.class);
        // The widget id as action keeps settings intents for different widgets from replacing each
        // other under request code 0.
        settingsIntent.setAction(String.valueOf(widgetId));
        settingsIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // Tapping anywhere on the widget root opens settings with the shown address.
        views.setOnClickPendingIntent(R.id.ll_widget, settingPendingIntent);


        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Preferences are stored as strings; Boolean.parseBoolean is true only for "true" ignoring
     * case, so a missing or other value selects 24h and Celsius.
     */
    public void loadPreferences(Context context) {

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";// 12 hours
        } else {
            timeFormat = "24h";// 24 hours
        }
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";// Fahrenheit
        } else {
            temperatureUnit = "C";// Celsius
        }
    }

    /**
     * Unlike the weather layout, the time uses UtilsLib with no zone offset, and the settings
     * intent carries the widget id rather than an address.
     */
    public RemoteViews createEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatter.formatToday(context, "EEE") + " " + DateFormatter.getTodayDate(context));
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        Intent activityIntent = new Intent(context, SettingActivity.class);
        activityIntent.setAction(String.valueOf(widgetId));
        activityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent settingActivity = PendingIntent.getActivity(context, 0, activityIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, settingActivity);
        return views;
    }

    /**
     * Explicitly targets this provider, so the tap returns to onReceive with the widget id and
     * action in extras.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.dordeto.weather.forecast.radarWIDGET_ACTION", action);
        // PendingIntent matching compares actions but not extras; with FLAG_UPDATE_CURRENT and one
        // request code, a shared action would let the last widget's extras overwrite the others.
        // "WIDGET_NEXT" with id 5 gives "WIDGET_NEXT5".
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass one key and null for the other: onReceive passes only the address id,
     * bindWeatherViews only the address.
     */
    public void requestRefresh(Context context, Address address, String addressId) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.enqueueRefresh(context, serviceIntent);
    }

    /**
     * Carries everything bindWeatherViews needs so the fetch can run off the main thread and the
     * bind on it.
     */
    private class UpdateWidgetTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private RemoteViews views;
        private Address address;
        private int widgetId;
        private AppWidgetManager appWidgetManager = null;
        private String locationKey;

        public UpdateWidgetTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // Looks data up by address id; the string arguments are unused, and a null result
            // leads to the placeholder path.
            return locationNavigator.fetchWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);

        }

    }
}
