/*
 * Draws the weather widget for each widget id and handles its next, previous and refresh buttons.
 * onUpdate loads the time and unit settings into fields, then refreshWidget picks the widget's
 * address through WidgetNavigator and, when there is one, fetches its weather on an AsyncTask
 * whose result bindWeatherViews writes into the layout. Button taps come back to onReceive as
 * broadcasts carrying the widget id and an action extra; navigation saves a new position and
 * redraws, while refresh marks the widget busy and enqueues work in WidgetTransService. Missing or
 * outdated weather likewise enqueues a refresh instead of holding up the draw.
 */
package com.dordeto.weather.forecast.radar.widgets;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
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
import com.dordeto.weather.forecast.radar.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    /**
     * Created on first use by onReceive or refreshWidget; the background task reads it too.
     */
    private WidgetNavigator navigator;
    /**
     * Defaults only until loadSettings runs; onUpdate calls it before drawing, so bindWeatherViews
     * and buildEmptyViews see the user's choice.
     */
    private String temperatureUnit = "C";
    private String timeFormat = "12h";
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget is removed: clears the stored widget-to-address map and the
        // in-memory caches and stops the background service; any failure is only logged so
        // super.onDisabled still runs.
        try {
            WidgetStateCache.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // Enqueues a refresh with no address extras when the first widget is placed.
            WidgetTransService.enqueueRefresh(context, new Intent(context, WidgetTransService.class));
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The base class runs first so standard update broadcasts reach onUpdate; the checks below
        // then handle this widget's own button actions, which arrive as broadcasts built by
        // createActionIntent.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            // Stays -1 when the extra is absent; the navigator then finds no record and reads
            // position -1.
            int widgetId = -1;
            String actionWidget = "";
            if (bundle.containsKey("com.dordeto.weather.forecast.radarWIDGET_ACTION")) {
                actionWidget = String.valueOf(bundle.getString("com.dordeto.weather.forecast.radarWIDGET_ACTION", ""));
            }
            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                widgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
            }
            if (!actionWidget.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + actionWidget);
                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }
                if (actionWidget.equals("WIDGET_NEXT")) {
                    navigator.moveToNextAddress(context, widgetId);
                }
                if (actionWidget.equals("WIDGET_PREVIOUS")) {
                    navigator.moveToPreviousAddress(context, widgetId);
                }
                // Refresh takes the address id out of the pending list, marks the widget busy with
                // that id, redraws all widgets so the spinner appears at once, then enqueues a
                // service refresh by id alone.
                if (actionWidget.equals("WIDGET_REFRESH")) {
                    String addressId = WidgetStateCache.getAddressId(context, widgetId);
                    if (WidgetStateCache.pendingAddressIds.contains(addressId)) {
                        WidgetStateCache.pendingAddressIds.remove(addressId);
                    }
                    WidgetStateCache.setRefreshing(widgetId, addressId);
                    WeatherUtils.updateWidgets(context);
                    requestRefresh(context, null, addressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Settings are read once per batch, before any widget is drawn.
        loadSettings(context);
        for (int widgetId : appWidgetIds) {
            try {
                refreshWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                // A failing widget does not stop the others from updating
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void refreshWidget(Context context, AppWidgetManager appWidgetManager,
                              int widgetId) {
        if (navigator == null) {
            navigator = new WidgetNavigator();
        }
        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The stored position is clamped and written back, which also repairs a record whose index
        // no longer fits the list.
        Address address = navigator.resolveAddress(context,
                WidgetStateCache.getAddressPosition(context, widgetId), widgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        // With no addresses the empty layout is pushed at once; otherwise the layout is pushed
        // only after the background fetch returns.
        if (address == null) {
            views = buildEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            String idAddress = ApplicationModules.getAddressId(address);
            // A new task for the same widget cancels the one still running for it; the other
            // widgets of the same onUpdate loop keep theirs.
            if (weatherTask != null && weatherTask.widgetId == widgetId) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherUpdateTask(context, appWidgetManager, widgetId, views, address, idAddress);
            // The string argument is not read by doInBackground.
            weatherTask.execute("");
        }
    }

    /**
     * Holds only the most recently started task, so of several widgets in one batch only the last
     * one's task can be cancelled.
     */
    private WeatherUpdateTask weatherTask = null;

    /**
     * Runs the weather lookup off the main thread and binds the result back on it through the
     * outer bindWeatherViews, which reads the settings fields when the task finishes.
     */
    private class WeatherUpdateTask extends AsyncTask<String, Void, WeatherEntity> {
        private AppWidgetManager appWidgetManager;
        private int widgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;
        private Context context;

        public WeatherUpdateTask(Context context, AppWidgetManager appWidgetManager, int widgetId, RemoteViews views, Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // May return null; bindWeatherViews then shows placeholders and asks for a refresh.
            return navigator.fetchWeatherData(context, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, addressId, weatherEntity);
        }
    }

    /**
     * Fills the layout with date, time, address and the weather for the current hour, attaches the
     * button and tap intents, and pushes it to the widget. Current conditions are preferred; if
     * their timestamp falls in another hour, the hourly entry for this hour is used instead.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager,
                                  int widgetId, RemoteViews views, Address address, String addressId, WeatherEntity weatherEntity) {
        String currentDay = DateFormatter.formatToday(context, "EEE") + " " + DateFormatter.getTodayDate(context);
        // Device offset from UTC in milliseconds including daylight saving: a zone one hour ahead
        // during summer time gives 3,600,000 + 3,600,000 = 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();
        Date now = Calendar.getInstance().getTime();
        if (TimeZone.getDefault().inDaylightTime(now)) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        String currentTime = DateFormatter.formatNow(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            currentTime = DateFormatter.formatNow(offset, "hh:mm a");
        }
        views.setTextViewText(R.id.tv_date_time, currentTime);
        views.setTextViewText(R.id.tv_day_widget, currentDay);
        views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean isRefresh = false;
        if (weatherEntity != null) {
            int timeZoneOffset = 0;
            try {
                // The entity's offset is in hours and may be fractional: "5.5" gives 5.5 ×
                // 3,600,000 = 19,800,000 ms; a value that fails to parse leaves 0.
                timeZoneOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            // Any value differing from the device offset is replaced by it, so every time below is
            // formatted in the device's offset.
            if (timeZoneOffset != offset) {
                timeZoneOffset = offset;
            }
            currentTime = DateFormatter.formatNow(timeZoneOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                currentTime = DateFormatter.formatNow(timeZoneOffset, "hh:mm a");
            }
            // Hours are compared as yyMMddHH strings, so 14:05 and 14:55 on one day match while
            // the same hour a day later does not; weather times are in seconds, hence the × 1000.
            String currentHour = DateFormatter.formatNow(timeZoneOffset, "yyMMddHH");
            String currentlyHour = DateFormatter.format(weatherEntity.getCurrently().getTime() * 1000L, timeZoneOffset, "yyMMddHH");
            if (currentlyHour != null && currentlyHour != null && currentHour.equals(currentlyHour)) {
                views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget,
                        WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // The temperature is rounded before WeatherUtils.toCelsius and the result
                    // rounded again for display.
                    views.setTextViewText(R.id.tv_temperature_widget,
                            "" + Math.round(WeatherUtils.toCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget,
                            "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                // A null bitmap clears any image set earlier on this view.
                views.setImageViewBitmap(R.id.iv_background_widget, null);
            } else {
                // If no hourly entry matches the current hour, the text views keep whatever the
                // fresh RemoteViews layout holds and a refresh is requested.
                boolean isUpdateHour = false;
                DataHour dataHourFinal = null;
                List<DataHour> dataHoursTemp = new ArrayList<>();
                List<DataHour> dataHours = weatherEntity.getHourly().getData();
                // Takes the first non-null hourly entry in the current hour; null entries are
                // skipped.
                for (int i = 0; i < dataHours.size(); i++) {
                    DataHour dataHour = dataHours.get(i);
                    if (dataHour != null) {
                        String hourTemp = DateFormatter.format(dataHour.getTime() * 1000L, timeZoneOffset, "yyMMddHH");
                        if (currentHour.equals(hourTemp)) {
                            dataHourFinal = dataHour;
                            isUpdateHour = true;
                            break;
                        }
                    }
                }
                if (isUpdateHour) {
                    views.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(dataHourFinal.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget,
                            WeatherUtils.getIconResource(dataHourFinal.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget,
                                "" + Math.round(WeatherUtils.toCelsius(Math.round(dataHourFinal.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget,
                                "" + Math.round(dataHourFinal.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Even with a matching hour the data are refreshed once the last update is at
                    // least 1,800,000 ms old; at 29 minutes no request is sent.
                    long diff = (System.currentTimeMillis() - weatherEntity.getUpdatedTime());
                    if (diff >= (1000 * 60 * 30 /* 30 minutes */)) {
                        requestRefresh(context, address, null);
                    }
                } else {
                    // No hour of the data is now, so it is old: a refresh is requested.
                    requestRefresh(context, address, null);
                }
            }
        } else {
            // A refresh is requested only if the address id is not already pending, so repeated
            // redraws without data do not stack up requests; isRefresh then forces the spinner on
            // for this draw.
            if (!WidgetStateCache.pendingAddressIds.contains(addressId)) {
                requestRefresh(context, address, null);
                isRefresh = true;
            }
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button gets its own broadcast; createActionIntent gives them different actions so
        // their PendingIntents stay apart.
        PendingIntent pendingIntentNext = createActionIntent(context, widgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, widgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, widgetId, "WIDGET_REFRESH");
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        DebugLog.loge("isWidgetRefreshing: " + WidgetStateCache.isWidgetRefreshing(widgetId));
        // The spinner replaces the refresh button while WidgetStateCache holds a non-empty address
        // id for this widget.
        if (WidgetStateCache.isWidgetRefreshing(widgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }
        if (isRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        Intent settingActIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's settings PendingIntent distinct;
        // all share request code 0, so with equal intents FLAG_UPDATE_CURRENT would overwrite one
        // widget's extras with another's.
        settingActIntent.setAction(String.valueOf(widgetId));
        settingActIntent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        settingActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        views.setOnClickPendingIntent(R.id.ll_widget,
                PendingIntent.getActivity(context, 0, settingActIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        // Pushed last so the update carries the text, images and every click intent set above.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    public void loadSettings(Context context) {
        // Each setting is stored as a string and read through Boolean.parseBoolean, so only
        // "true", in any letter case, selects 12-hour time or Fahrenheit; any other value gives
        // 24-hour time or Celsius.
        String formatTime = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);
        if (Boolean.parseBoolean(formatTime)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }
        String temperatureStr = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);
        if (Boolean.parseBoolean(temperatureStr)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Builds the layout for a widget with no address: the date, the current time and a tap that
     * opens the settings screen.
     */
    public RemoteViews buildEmptyViews(Context context, int widgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        String currentDay = DateFormatter.formatToday(context, "EEE") + " " + DateFormatter.getTodayDate(context);
        views.setTextViewText(R.id.tv_day_widget_empty, currentDay);
        if (timeFormat.equals("12h")) {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        // Open setting activity when widget clicked
        Intent settingActIntent = new Intent(context, SettingActivity.class);
        // Same per-widget action as in bindWeatherViews, but this intent carries the widget id
        // rather than an address.
        settingActIntent.setAction(String.valueOf(widgetId));
        settingActIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        settingActIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        views.setOnClickPendingIntent(R.id.ll_widget_empty,
                PendingIntent.getActivity(context, 0, settingActIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
        return views;
    }

    private PendingIntent createActionIntent(Context context, int widgetId, String actionWidget) {
        Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("com.dordeto.weather.forecast.radarWIDGET_ACTION", actionWidget);
        // PendingIntents are matched on action, not extras, so appending the widget id (such as
        // "WIDGET_NEXT12") keeps one widget's button from replacing another's; onReceive reads the
        // action from the extra, not from this string.
        intent.setAction(actionWidget + String.valueOf(widgetId));
        return PendingIntent.getBroadcast(context, 0,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either the address or only its id and leave the other null; both go into the
     * extras either way, beside a fixed WIDGET_REFRESH marker extra.
     */
    public void requestRefresh(Context context, Address address, String idAddress) {
        Intent serviceIntent = new Intent(context, WidgetTransService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", idAddress);
        WidgetTransService.enqueueRefresh(context, serviceIntent);
    }
}
