/*
 * Drives a home-screen weather widget: onUpdate redraws each widget id through updateWidget, which
 * picks the widget's address from WidgetNavigator and WidgetStateCache and either shows an empty
 * layout or starts a WeatherLoadTask. That task reads the time and unit preferences and fetches
 * weather off the main thread, then bindWeatherViews fills the RemoteViews on the main thread and
 * pushes them to the host. Taps on the widget's buttons come back as broadcasts to onReceive,
 * which moves between addresses, or marks a refresh and asks WidgetService for new data through
 * requestWidgetRefresh. The timeFormat and temperatureUnit fields are shared state:
 * loadDisplayPreferences must set them before the two view builders read them.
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
import com.dordeto.weather.forecast.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Default unit and clock style until loadDisplayPreferences runs; the view builders only
     * compare these to "C" and "12h", so any other value means Fahrenheit or a 24-hour clock.
     */
    private String               temperatureUnit  = "C";
    private String               timeFormat       = "12h";

    /**
     * Created lazily by onReceive or updateWidget; WeatherLoadTask uses it in the background,
     * which relies on updateWidget having set it before starting the task.
     */
    private WidgetNavigator      navigator;
    /**
     * Most recently started load, kept only so that a new load for the same widget can cancel it.
     */
    private WeatherLoadTask      loadTask         = null;
    private PreferenceHelper     preferenceHelper = new PreferenceHelper();

    /**
     * Runs when the last instance of this widget is removed: it clears the saved widget state and
     * stops WidgetService if that is still running. Any exception is swallowed so that
     * super.onDisabled is still reached.
     */
    @Override
    public void onDisabled(Context context) {
        try {
            WidgetStateCache.resetWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    /**
     * Runs when the first instance is placed and asks WidgetService for a first load; this intent
     * carries none of the extras that requestWidgetRefresh adds.
     */
    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        try {
            Intent intent = new Intent(context, WidgetService.class);
            WidgetService.enqueueRefresh(context, intent);
        } catch (Exception e) {
        }
    }

    /**
     * Handles the button broadcasts built by createActionIntent, then passes every intent on to
     * super, which dispatches the standard widget broadcasts to onUpdate, onEnabled and
     * onDisabled. An intent with no extras, or with no action extra, only reaches super.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();
            String actionWidget = "";
            // Stays -1 when the intent carries no widget id; the "appWidgetId" key read below is
            // the value of AppWidgetManager.EXTRA_APPWIDGET_ID, which createActionIntent writes.
            int appWidgetId = -1;

            if (bundle.containsKey("com.dordeto.weather.forecast.radarWIDGET_ACTION")) {
                actionWidget = String.valueOf(bundle.getString("com.dordeto.weather.forecast.radarWIDGET_ACTION", ""));
            }

            if (bundle.containsKey("appWidgetId")) {
                appWidgetId = bundle.getInt("appWidgetId", 0);
            }
            if (!actionWidget.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + actionWidget);

                if (navigator == null) {
                    navigator = new WidgetNavigator();
                }

                if (actionWidget.equals("WIDGET_NEXT")) {
                    navigator.moveToNextAddress(context, appWidgetId);
                }

                if (actionWidget.equals("WIDGET_PREVIOUS")) {
                    navigator.moveToPreviousAddress(context, appWidgetId);
                }

                if (actionWidget.equals("WIDGET_REFRESH")) {
                    // The id is dropped from the pending set so that the pending check in
                    // bindWeatherViews does not hold back a later request for this address.
                    String address_id = WidgetStateCache.getAddressId(context, appWidgetId);
                    if (WidgetStateCache.pendingAddressIds.contains(address_id)) {
                        WidgetStateCache.pendingAddressIds.remove(address_id);
                    }

                    // The widget is marked as refreshing before the redraw, so bindWeatherViews
                    // shows the spinner in place of the refresh button. The service is then asked
                    // by address id alone, with no address object.
                    WidgetStateCache.setRefreshing(appWidgetId, address_id);
                    WeatherUtils.updateWidgets(context);
                    requestWidgetRefresh(context, null, address_id);
                }
            }
        }
        super.onReceive(context, intent);
    }

    /**
     * Each widget is updated inside its own try, so a failing id is logged and the remaining ids
     * are still drawn.
     */
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * Draws one widget. With no address, the empty layout is built and pushed at once. Otherwise
     * the weather layout is filled later by a WeatherLoadTask, so the host only sees the new views
     * when that task finishes.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        if (navigator == null) {
            navigator = new WidgetNavigator();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The position stored for this widget picks the address; null means there is no address to
        // show.
        Address addressWidget = navigator.resolveAddress(context,
                WidgetStateCache.getAddressPosition(context, appWidgetId), appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget);

        if (addressWidget == null) {
            // Preferences are loaded here first because buildEmptyViews reads timeFormat.
            loadDisplayPreferences(context);
            views = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } else {
            // This key is used both to fetch stored weather and to match entries in
            // WidgetStateCache.pendingAddressIds.
            String latlng = ApplicationModules.getAddressId(addressWidget);

            // A newer load for the same widget cancels the previous one, so older results do not
            // overwrite its views; other widgets' loads go on.
            if (loadTask != null && loadTask.widgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, views, addressWidget, latlng);
            // The string argument is ignored by doInBackground.
            loadTask.execute("");
        }
    }

    /**
     * Fills the weather layout from a loaded entity, or with placeholders when the entity is null,
     * then wires the buttons and the tap-to-open intent and pushes the result. It chooses between
     * the entity's current block and a matching hourly entry, and may ask the service for newer
     * data while still showing what it has.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
            RemoteViews views, Address addressWidget, String latlng,
            WeatherEntity weatherEntity) {
        boolean needRefresh = false;
        String dayDisplay = DateFormatter.formatToday(context, "EEE") + " " + DateFormatter.getTodayDate(context);

        // This is the device offset in milliseconds, with daylight saving added when it applies
        // now. For a zone one hour ahead of UTC during summer time it is 3,600,000 + 3,600,000 =
        // 7,200,000.
        int offset = TimeZone.getDefault().getRawOffset();
        boolean inDaylightTime = TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime());
        if (inDaylightTime) {
            offset += TimeZone.getDefault().getDSTSavings();
        }

        // The twelve-hour text replaces the 24-hour text only when timeFormat is "12h".
        String timeDisplay = DateFormatter.formatNow(offset, "HH:mm");
        if (timeFormat.equals("12h")) {
            timeDisplay = DateFormatter.formatNow(offset, "hh:mm a");
        }

        views.setTextViewText(R.id.tv_date_time, timeDisplay);
        views.setTextViewText(R.id.tv_day_widget, dayDisplay);
        views.setTextViewText(R.id.tv_address_widget, addressWidget.getFormatted_address());
        views.setImageViewResource(R.id.iv_default_background_widget, R.drawable.partly_cloudy_day_widget_bg);

        if (weatherEntity != null) {
            int timeOffset;
            try {
                // The entity's offset is a string of hours turned into milliseconds: "5.5" gives
                // 5.5 × 3,600,000 = 19,800,000. A value that cannot be parsed becomes 0.
                timeOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception e) {
                DebugLog.loge(e);
                timeOffset = 0;
            }

            // Whenever the two offsets differ, the device offset wins, so the hour keys below are
            // always built in device time.
            if (timeOffset != offset) {
                // use device offset
                timeOffset = offset;
            }

            DateFormatter.formatNow(timeOffset, "HH:mm");
            if (timeFormat.equals("12h")) {
                DateFormatter.formatNow(timeOffset, "hh:mm a");
            }

            // yyMMddHH keys are equal for any two times in the same clock hour. The entity's time
            // is in seconds, hence the × 1000.
            String currentdayAndHourDisplay = DateFormatter.formatNow(timeOffset, "yyMMddHH");
            String requestDayAndHour = DateFormatter.format(weatherEntity.getCurrently().getTime() * 1000L,
                    timeOffset, "yyMMddHH");

            // When the current block is not from this hour, the hourly list is searched for the
            // present hour. When it is from this hour, the branch further down shows the current
            // block directly.
            if (requestDayAndHour == null || !currentdayAndHourDisplay.equals(requestDayAndHour)) {
                boolean isHaveHourData = false;
                DataHour currentHourWeather = null;
                ArrayList<DataHour> currentWeatherHourData = new ArrayList<DataHour>();

                // check have hour weather
                currentWeatherHourData = weatherEntity.getHourly().getData();

                // Stops at the first hourly entry whose hour key equals now. Null entries are
                // skipped. If none match, the summary, icon and temperature views keep whatever
                // the layout starts with until the refresh asked below arrives.
                for (int i = 0; i < currentWeatherHourData.size(); i++) {
                    currentHourWeather = currentWeatherHourData.get(i);
                    if (currentHourWeather != null) {
                        String weatherHour = DateFormatter.format(currentHourWeather.getTime() * 1000L,
                                timeOffset, "yyMMddHH");
                        if (currentdayAndHourDisplay.equals(weatherHour)) {

                            isHaveHourData = true;
                            break;
                        }
                    }
                }
                if (isHaveHourData) {

                    views.setTextViewText(R.id.tv_address_widget, addressWidget.getFormatted_address());
                    views.setTextViewText(R.id.tv_summary_widget,
                            WeatherUtils.translateSummary(currentHourWeather.getSummary(), context));
                    views.setImageViewResource(R.id.iv_weather_status_widget,
                            WeatherUtils.getIconResource(currentHourWeather.getIcon()));
                    views.setImageViewResource(R.id.iv_default_background_widget,
                            WeatherUtils.getBackgroundRes(currentHourWeather.getIcon()));

                    // temperature
                    if (temperatureUnit.equals("C")) {
                        views.setTextViewText(R.id.tv_temperature_widget,
                                "" + Math.round(WeatherUtils.toCelsius(
                                        Math.round(currentHourWeather.getTemperature()))));
                        views.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        views.setTextViewText(R.id.tv_temperature_widget,
                                "" + Math.round(currentHourWeather.getTemperature()));
                        views.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    views.setImageViewBitmap(R.id.iv_background_widget, null);
                    // Thirty minutes is 1,800,000 ms. Data that matches this hour but was updated
                    // longer ago than that is still shown, and a refresh is requested as well.
                    long refreshDelay = 30 * 60 * 1000;

                    if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= refreshDelay) {
                        requestWidgetRefresh(context, addressWidget, null);
                    }
                } else {
                    // No hour of the data is now, so it is old: a refresh is requested.
                    requestWidgetRefresh(context, addressWidget, null);
                }

            } else {
                // The current block is from this hour, so it is shown without asking for a
                // refresh.
                views.setTextViewText(R.id.tv_address_widget, addressWidget.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget,
                        WeatherUtils.translateSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget,
                        WeatherUtils.getIconResource(weatherEntity.getCurrently().getIcon()));
                views.setImageViewResource(R.id.iv_default_background_widget,
                        WeatherUtils.getBackgroundRes(weatherEntity.getCurrently().getIcon()));

                // temperature
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget,
                            "" + Math.round(WeatherUtils.toCelsius(
                                    Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget,
                            "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                views.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            // With no stored weather, a refresh is requested only if the address key is not
            // already pending. needRefresh then forces the spinner below, even when the widget is
            // not marked as refreshing.
            if (!WidgetStateCache.pendingAddressIds.contains(latlng)) {
                requestWidgetRefresh(context, addressWidget, null);
                needRefresh = true;
            }

            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");
            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            views.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getBackgroundRes(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        PendingIntent pendingIntentNext = createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = createActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        // Next and previous get click intents but are hidden right after, so they cannot be tapped
        // in this layout.
        views.setOnClickPendingIntent(R.id.iv_next_widget, pendingIntentNext);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);

        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetStateCache.isWidgetRefreshing(appWidgetId));
        // The spinner and the refresh button are shown one at a time, chosen by the flag that
        // onReceive sets for a refresh tap.
        if (WidgetStateCache.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        if (needRefresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // onclick widget go to application
        Intent openActivityIntent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action makes each widget's intent distinct, because
        // PendingIntent matching ignores extras. Without it, with request code 0 and
        // FLAG_UPDATE_CURRENT, all widgets would share one PendingIntent and overwrite each
        // other's location extra.
        openActivityIntent.setAction(String.valueOf(appWidgetId));
        openActivityIntent.putExtra("KEY_LOCATION_WIDGET", addressWidget.getFormatted_address());
        // CLEAR_TASK together with NEW_TASK clears any existing task of the activity before it
        // starts; the intent from the empty layout does not add CLEAR_TASK.
        openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, openPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * Reads both settings as strings. Boolean.parseBoolean gives true only for "true" in any
     * letter case, so a missing or null value selects the 24-hour clock and Celsius, not the "12h"
     * field default.
     */
    public void loadDisplayPreferences(Context context) {

        String timeFormatKey = PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context);

        if (Boolean.parseBoolean(timeFormatKey)) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        String useFahrenheiKey = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context);

        if (Boolean.parseBoolean(useFahrenheiKey)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }

    }

    /**
     * Builds the layout shown when a widget has no address: today's date, the current time in the
     * style from timeFormat, a fixed background, and a tap that opens SettingActivity with the
     * widget id. The time comes from UtilsLib.getDateTime on the system clock, not from the offset
     * computed in bindWeatherViews.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String dateDisplay = DateFormatter.formatToday(context, "EEE") + " "
                + DateFormatter.getTodayDate(context);

        views.setTextViewText(R.id.tv_day_widget_empty, dateDisplay);

        views.setImageViewResource(R.id.iv_background_widget_empty, R.drawable.partly_cloudy_day_widget_bg);

        String dateFormat = "";
        if (timeFormat.equals("12h")) {
            dateFormat = "hh:mm" + " " + "a";
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        } else {
            dateFormat = "HH:mm";
            views.setTextViewText(R.id.tv_time_widget_empty,
                    UtilsLib.getDateTime(System.currentTimeMillis(), dateFormat));
        }

        Intent openActivityIntent = new Intent(context, SettingActivity.class);
        openActivityIntent.setAction(String.valueOf(appWidgetId));

        openActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent openPendingIntent = PendingIntent.getActivity(context, 0, openActivityIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, openPendingIntent);

        return views;
    }

    /**
     * Builds the broadcast a widget button sends back to this provider. The real action travels in
     * the custom extra that onReceive reads. The Intent action is the name plus the widget id, so
     * "WIDGET_REFRESH" with id 7 gives "WIDGET_REFRESH7". This keeps a separate PendingIntent for
     * each button of each widget, even though all use request code 0.
     */
    private PendingIntent createActionIntent(Context context, int appWidgetId, String actionName) {
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.dordeto.weather.forecast.radarWIDGET_ACTION", actionName);
        intent.setAction(actionName + String.valueOf(appWidgetId));

        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Queues work for WidgetService, marked with the WIDGET_REFRESH extra. Callers pass either an
     * address, from bindWeatherViews, or an address id, from the refresh button, and leave the
     * other null.
     */
    public void requestWidgetRefresh(Context context, Address address, String address_id) {

        Intent intent = new Intent(context, WidgetService.class);

        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", address_id);

        WidgetService.enqueueRefresh(context, intent);

    }

    /**
     * Carries one widget's load. The views and address are kept from updateWidget so that
     * onPostExecute binds them for the same widget id. If the task is cancelled, AsyncTask skips
     * onPostExecute, so these views are never pushed.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context             context;
        private AppWidgetManager    appWidgetManager;
        private int                 widgetId;
        private RemoteViews         views;
        private Address             address;
        private String              locationKey;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int widgetId,
                RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.widgetId = widgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs off the main thread and writes the outer timeFormat and temperatureUnit, which
            // bindWeatherViews reads afterwards on the main thread.
            loadDisplayPreferences(context);
            return navigator.fetchWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread with the fetched entity. A null entity leads to placeholders
            // and a refresh request.
            bindWeatherViews(context, appWidgetManager, widgetId, views, address, locationKey, weatherEntity);
        }
    }
}
