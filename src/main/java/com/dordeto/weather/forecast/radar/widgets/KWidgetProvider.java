/*
 * Drives a home-screen weather widget whose address is chosen per widget id. onUpdate first loads
 * the time-format and temperature-unit settings, then for each widget resolves an address through
 * the navigator and the widget's stored position. A widget with no address gets an empty layout;
 * otherwise a WeatherTask fetches the weather off the main thread and bindWeatherData fills the
 * RemoteViews. Button taps come back to this provider as broadcasts carrying an action extra and
 * the widget id, and onReceive routes them to the navigator or to a refresh through WidgetService.
 * WidgetStateCache holds the state shared across calls: positions, address ids, the refreshing
 * flag and the pending address ids that gate repeated refresh requests.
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
import com.dordeto.weather.forecast.radar.models.weather.DataDay;
import com.dordeto.weather.forecast.radar.models.weather.DataHour;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

/**
 * Implementation of App Widget functionality.
 */
public class KWidgetProvider extends AppWidgetProvider {
    private PreferenceHelper preferences;
    /**
     * "12h" or "24h"; starts as "12h" and is overwritten by loadPreferences, which binding, the
     * empty view and the hourly row all read.
     */
    private String timeFormat;
    /**
     * "C" or "F"; starts as "C" and is replaced in loadPreferences.
     */
    private String temperatureUnit;
    /**
     * Created lazily in onReceive and updateWidget; WeatherTask.doInBackground also uses it, so it
     * must exist before a task runs.
     */
    private WidgetNavigator navigator;
    /**
     * Holds only the latest task this instance started, so the cancel in updateWidget can reach
     * only that one task.
     */
    private WeatherTask updateTask = null;

    public KWidgetProvider() {
        super();
        this.temperatureUnit = "C";
        this.timeFormat = "12h";
        this.preferences = new PreferenceHelper();
    }

    @Override
    public void onDisabled(Context context) {
        try {
            // The last widget is removed; clear the state and stop the service
            WidgetStateCache.resetWidgetState(context);
            // The service is stopped only if WeatherUtils reports it running; any exception here
            // is swallowed so super.onDisabled still runs.
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception e) {

        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);

        try {
            // This is the first widget; start a service to update state.
            Intent service = new Intent(context, WidgetService.class);
            // The intent carries none of the refresh extras that requestWidgetRefresh adds, so the
            // service gets a bare start here.
            WidgetService.enqueueRefresh(context, service);
        } catch (Exception e) {

        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Called first so the standard widget broadcasts are still dispatched to onUpdate,
        // onEnabled and onDisabled before the custom actions below.
        super.onReceive(context, intent);
        // An empty action means nothing else happens; -1 stays as the id when the extra is absent.
        String action = "";
        int appWidgetId = -1;
        if (intent != null && intent.getExtras() != null) {
            Bundle bundle = intent.getExtras();

            if (bundle.containsKey("com.dordeto.weather.forecast.radarWIDGET_ACTION")) {
                action = String.valueOf(bundle.getString("com.dordeto.weather.forecast.radarWIDGET_ACTION", ""));
            }

            if (bundle.containsKey(AppWidgetManager.EXTRA_APPWIDGET_ID)) {
                appWidgetId = bundle.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0);
            }

            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (navigator == null)
                    navigator = new WidgetNavigator();

                // The three checks are separate ifs on exact strings; an action matches at most
                // one of them.
                if (action.equals("WIDGET_NEXT"))
                    navigator.moveToNextAddress(context, appWidgetId);

                if (action.equals("WIDGET_PREVIOUS"))
                    navigator.moveToPreviousAddress(context, appWidgetId);

                if (action.equals("WIDGET_REFRESH")) {
                    // Removing the key from the pending set lets bindWeatherData's no-data branch
                    // request a fresh load again for this address.
                    String locationKey = WidgetStateCache.getAddressId(context, appWidgetId);
                    if (WidgetStateCache.pendingAddressIds.contains(locationKey)) {
                        WidgetStateCache.pendingAddressIds.remove(locationKey);
                    }
                    // Marked before WeatherUtils.updateWidgets so that binding, which reads
                    // isWidgetRefreshing, can show the animation in place of the refresh button.
                    WidgetStateCache.setRefreshing(appWidgetId, locationKey);
                    WeatherUtils.updateWidgets(context);
                    // Refresh by key with a null address, the opposite of the calls made from
                    // bindWeatherData.
                    requestWidgetRefresh(context, null, locationKey);
                }
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {

        // Load the time format and temperature unit settings
        loadPreferences(context);

        // Update each of the widgets
        for (int appWidgetId : appWidgetIds) {
            // Each widget is wrapped on its own, so one failure does not stop the rest; failures
            // are silent.
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception e) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);

    }

    /**
     * Public, so callers other than onUpdate can use it; without a prior loadPreferences call the
     * constructor's "12h" and "C" apply.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {
        if (navigator == null)
            navigator = new WidgetNavigator();

        preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // The address comes from the position stored for this widget id in WidgetStateCache.
        Address address = navigator.resolveAddress(context,
                WidgetStateCache.getAddressPosition(context, appWidgetId), appWidgetId);

        // Construct the RemoteViews object
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.layout_kwidget);
        if (address == null) {
            // Set empty view
            RemoteViews emptyWidget = buildEmptyWidget(context, appWidgetId);
            // The empty layout replaces the whole widget, so none of the weather views or buttons
            // are shown.
            appWidgetManager.updateAppWidget(appWidgetId, emptyWidget);
        } else {
            // Update the weather info
            String locationKey = ApplicationModules.getAddressId(address);
            // A newer task for the same widget cancels the previous one, whose onPostExecute is
            // then not called; other widgets' tasks go on.
            if (updateTask != null && updateTask.appWidgetId == appWidgetId)
                updateTask.cancel(true);
            // Each task gets its own RemoteViews built in this call, so tasks for different
            // widgets do not share a view object.
            updateTask = new WeatherTask(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey);
            // The string argument is ignored by doInBackground.
            updateTask.execute("");
        }

    }

    /**
     * Non-static inner class: it reads the provider's navigator, timeFormat and temperatureUnit
     * when it runs and binds.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews remoteViews;
        private Address address;
        private String locationKey;

        public WeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.remoteViews = remoteViews;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Runs on a background thread; a null result is handled by the no-data branch of
            // bindWeatherData.
            return navigator.fetchWeatherData(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // Runs on the main thread and ends with updateAppWidget inside bindWeatherData.
            bindWeatherData(context, appWidgetManager, appWidgetId, remoteViews, address, locationKey, result);
        }
    }

    /**
     * Fills the header, details, hourly row and buttons from the entity, or placeholders when it
     * is null, then pushes the views to the widget manager.
     */
    private void bindWeatherData(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews remoteViews,
                                 Address address, String locationKey, WeatherEntity entity) {
        boolean requiringUpdate = false;
        String currentDay = DateFormatter.formatToday(context, "EEE") + " "
                + DateFormatter.getTodayDate(context);

        // Get time zone offset
        TimeZone tz = TimeZone.getDefault();
        // Device offset in milliseconds: a raw offset of one hour is 3,600,000; in daylight time a
        // one-hour saving is added, giving 7,200,000.
        int offsetMiliseconds = tz.getRawOffset();
        Date date = Calendar.getInstance().getTime();
        if (tz.inDaylightTime(date)) {
            offsetMiliseconds += tz.getDSTSavings();
        }
        DateFormatter.formatNow(offsetMiliseconds, "HH:mm");

        // Set the data
        remoteViews.setTextViewText(R.id.tv_day_widget, currentDay);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        if (entity != null) {
            // Humidity is a fraction: 0.63 becomes 63 and is shown as "63%".
            remoteViews.setTextViewText(R.id.hudimity, Math.round(entity.getCurrently().getHumidity() * 100) + "%"); // Set humidity
            int typePrecipitation = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
            // Setting 0 means millimetres: the inch value is converted and "#.######" keeps up to
            // six decimals with no trailing zeros, so 12.7 shows as "12.7 mm"; otherwise the raw
            // inch value is shown with no space before the unit.
            if (typePrecipitation == 0) {
                DecimalFormat format = new DecimalFormat("#.######");
                remoteViews.setTextViewText(R.id.precipitation, format.format(WeatherUtils.inchToMm(entity.getCurrently().getPrecipIntensity())) + " " + context.getString(R.string.mm_str));
            } else {
                remoteViews.setTextViewText(R.id.precipitation, entity.getCurrently().getPrecipIntensity() + context.getString(R.string.inch_str));
            }
            int entityOffset;
            try {
                // The entity offset is hours as text: "5.5" gives 5.5 × 3,600,000 = 19,800,000 ms;
                // unparseable text gives 0.
                entityOffset = (int) (Float.parseFloat(entity.getOffset()) * 60 * 60 * 1000);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffset = 0;
            }

            if (entityOffset == offsetMiliseconds) {
                offsetMiliseconds = entityOffset;
            }

            // Set updated time
            if (timeFormat.equals("12h")) {
                remoteViews.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "hh:mm a").toUpperCase());
            } else {
                remoteViews.setTextViewText(R.id.updated_time,
                        UtilsLib.getDateTime(entity.getUpdatedTime(), "HH:mm").toUpperCase());
            }

            // Set data for hourly layouts
            fillHourlyForecast(remoteViews, entity, offsetMiliseconds);

            DataHour current = null;

            // Both sides are formatted to "yyMMddHH", so times match at hour level: 14:40 now and
            // a 14:05 reading on the same day give the same key.
            String timeCurrentDay = DateFormatter.formatNow(offsetMiliseconds, "yyMMddHH");
            String broadcastTime = DateFormatter.format(entity.getCurrently().getTime() * 1000L,
                    offsetMiliseconds, "yyMMddHH");
            // A null broadcast time counts as no match, which sends control to the hourly search.
            boolean foundCurrentHour = (broadcastTime == null || !timeCurrentDay.equals(broadcastTime)) ?
                    false : true;
            // The current block is this hour's reading, so its summary, icon and temperature are
            // shown together with the first day's min and max.
            if (foundCurrentHour) {
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(entity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(entity.getCurrently().getIcon()));
                if (temperatureUnit.equals("C")) {
                    // Source temperatures are shown unconverted as °F, so Celsius is derived: 71.6
                    // rounds to 72, converts to 22.2 and rounds to 22.
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(entity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "\u00B0 C"); // °C
                    // Requires a non-empty daily list; get(0) throws otherwise.
                    DataDay day = entity.getDaily().getData().get(0);
                    remoteViews.setTextViewText(R.id.min_temp, Math.round(WeatherUtils.toCelsius(Math.round(day.getTemperatureMin()))) + "\u00B0C");
                    remoteViews.setTextViewText(R.id.max_temp, Math.round(WeatherUtils.toCelsius(Math.round(day.getTemperatureMax()))) + "\u00B0C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(entity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "\u00B0 F"); // °F
                    DataDay day = entity.getDaily().getData().get(0);
                    remoteViews.setTextViewText(R.id.min_temp, Math.round(day.getTemperatureMin()) + "\u00B0F");
                    remoteViews.setTextViewText(R.id.max_temp, Math.round(day.getTemperatureMax()) + "\u00B0F");
                }
            } else {
                // Find the hourly entry for the current hour
                List<DataHour> lstData = entity.getHourly().getData();
                // If no hourly entry matches the current hour, the summary, icon and temperature
                // views keep whatever the layout holds and a refresh is requested.
                boolean found = false;
                // Linear scan; the first entry whose hour key equals now wins, and null entries
                // are skipped.
                for (int i = 0; i < lstData.size(); i++) {
                    DataHour dHour = lstData.get(i);
                    if (dHour != null && timeCurrentDay.equals(DateFormatter.format(dHour.getTime() * 1000L,
                            offsetMiliseconds, "yyMMddHH"))) {
                        current = dHour;
                        found = true;
                        break;
                    }
                }

                // In this branch only the current view is set; min and max temperatures keep their
                // layout values.
                if (found) {
                    // Set data to widget interface
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.translateSummary(current.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(current.getIcon()));
                    if (temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.toCelsius(Math.round(current.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "\u00B0 C"); // °C
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(current.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "\u00B0 F"); // °F
                    }

                    // Start refresh service if data is older than 30 mins
                    if ((System.currentTimeMillis() - entity.getUpdatedTime()) >= (60 * 30 * 1000)) {
                        requestWidgetRefresh(context, address, null);
                    }
                } else {
                    // No hour of the data is now, so it is old: a refresh is requested.
                    requestWidgetRefresh(context, address, null);
                }
            }
            // Set for every non-null entity, whichever hour branch ran.
            remoteViews.setTextViewText(R.id.uv_index, entity.getCurrently().getUvIndex());
        } else {
            // Start service to refresh data if haven't do that
            if (!WidgetStateCache.pendingAddressIds.contains(locationKey)) {
                requestWidgetRefresh(context, address, null);
                requiringUpdate = true;
            }
            // Placeholders for the no-data case; the hourly row and details are left as the layout
            // holds them.
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getIconResource(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");

        }

        // Set event on next and previous btn
        PendingIntent nextButton = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent prevButton = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshButton = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextButton);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, prevButton);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshButton);

        // Next and previous stay hidden in this layout even though their click intents are
        // attached.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + (WidgetStateCache.isWidgetRefreshing(appWidgetId)));
        if (WidgetStateCache.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Overrides the cache-based choice above, so a refresh just requested always shows the
        // animation.
        if (requiringUpdate) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        // Set action click on widget
        // Create an Intent to launch SettingActivity
        Intent openMain = new Intent(context, SettingActivity.class);
        // The widget id as action keeps the activity PendingIntents of different widgets apart,
        // since all share request code 0 and FLAG_UPDATE_CURRENT would otherwise replace extras
        // across widgets.
        openMain.setAction(String.valueOf(appWidgetId));
        openMain.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        // Unlike the empty view's intent, CLEAR_TASK is added, so the existing task is cleared
        // before the activity starts.
        openMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP |
                Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openMain,
                PendingIntent.FLAG_UPDATE_CURRENT);

        // Attach an on-click listener to the widget layout
        remoteViews.setOnClickPendingIntent(R.id.main_view, pendingIntent);
        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Settings are stored as text; Boolean.parseBoolean gives false for null or anything but
     * "true", so the fallback is "24h" and "C".
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            timeFormat = "12h";
        } else {
            timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
    }

    /**
     * Empty layout with the current day and time; a tap opens SettingActivity with the widget id
     * as an extra, unlike the full view, which sends the address text.
     */
    public RemoteViews buildEmptyWidget(Context context, int appWidgetId) {
        RemoteViews mView;
        mView = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);

        String currentDay = DateFormatter.formatToday(context, "EEE") + " "
                + DateFormatter.getTodayDate(context);
        mView.setTextViewText(R.id.tv_day_widget_empty, currentDay);
        if (timeFormat.equals("12h")) {
            mView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(),
                    "hh:mm a"));
        } else {
            mView.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System
                            .currentTimeMillis(),
                    "HH:mm"));
        }

        // Set onClick
        Intent openMain = new Intent(context, SettingActivity.class);
        // Same per-widget action trick as in bindWeatherData, so each widget keeps its own id
        // extra.
        openMain.setAction(String.valueOf(appWidgetId));
        openMain.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        openMain.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, openMain,
                PendingIntent.FLAG_UPDATE_CURRENT);
        mView.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return mView;
    }

    /**
     * Builds a pending intent to handle any widget action.
     */
    private PendingIntent buildActionIntent(Context ctx, int appWidgetId, String action) {
        // Explicit target, so the broadcast comes back to this provider's onReceive.
        Intent intent = new Intent(ctx, KWidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.dordeto.weather.forecast.radarWIDGET_ACTION", action);
        // force pending intent uniqueness
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(ctx, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Called either with an address and a null key (from binding) or with a null address and a key
     * (from the refresh button); the service receives both extras either way.
     */
    public void requestWidgetRefresh(Context context, Address address, String locationKey) {
        Intent serviceIntent = new Intent(context, WidgetService.class);
        serviceIntent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        serviceIntent.putExtra("ADDRESS_ENTITY", address);
        serviceIntent.putExtra("ADDRESS_ENTITY_ID", locationKey);
        WidgetService.enqueueRefresh(context, serviceIntent);
    }

    /**
     * Fills six fixed slots from the first six hourly entries; the hourly list must hold at least
     * six, or get(i) throws.
     */
    private void fillHourlyForecast(RemoteViews mView, WeatherEntity entity, int offsetMiliseconds) {
        int[] imgIds = new int[]{
                R.id.img_1, R.id.img_2, R.id.img_3, R.id.img_4, R.id.img_5, R.id.img_6
        };
        int[] timeIds = new int[]{
                R.id.time_1, R.id.time_2, R.id.time_3, R.id.time_4, R.id.time_5, R.id.time_6
        };
        int[] tempIds = new int[]{
                R.id.temp_1, R.id.temp_2, R.id.temp_3, R.id.temp_4, R.id.temp_5, R.id.temp_6
        };
        List<DataHour> data = entity.getHourly().getData();
        for (int i = 0; i < imgIds.length; i++) {
            if (timeFormat.equals("12h")) {
                mView.setTextViewText(timeIds[i], DateFormatter.format(data.get(i).getTime() * 1000L,
                        offsetMiliseconds, "hh:mm a").toUpperCase());
            } else {
                // Periods are stripped before uppercasing, so any dot a locale puts in the
                // formatted time is dropped.
                mView.setTextViewText(timeIds[i], DateFormatter.format(data.get(i).getTime() * 1000L,
                        offsetMiliseconds, "HH:mm").replaceAll("\\.", "").toUpperCase());
            }
            // Unlike the header, the raw temperature is converted before a single rounding: 71.6
            // converts to 22.0 and shows as "22°C".
            if (temperatureUnit.equals("C")) {
                mView.setTextViewText(tempIds[i], String.valueOf(Math
                        .round(WeatherUtils.toCelsius(data.get(i).getTemperature()))) + "\u00B0C");
            } else {
                mView.setTextViewText(tempIds[i], String.valueOf(Math
                        .round(data.get(i).getTemperature())) + "\u00B0F");
            }


            mView.setImageViewResource(imgIds[i], WeatherUtils.getIconResource
                    (data.get(i).getIcon()));
        }
    }
}
