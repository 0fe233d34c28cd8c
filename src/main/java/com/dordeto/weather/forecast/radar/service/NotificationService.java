/*
 * Keeps an ongoing weather notification with id 1122 up to date. Each intent picks a saved address
 * and starts WeatherLoadTask, which reads cached weather on a background thread, redraws the
 * notification from it on the main thread and then asks WeatherFetcher for fresh data. onResponse
 * hands the JSON to WeatherFetchTask, which parses it, redraws the notification and saves the
 * weather under the same "lat,lng" key. The weather, address and formattedAddress fields are
 * shared by both tasks and updateNotification, which reads them instead of taking arguments.
 */
package com.dordeto.weather.forecast.radar.service;

import android.annotation.TargetApi;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.widget.RemoteViews;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.NotificationChecker;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

/**
 * Loads stored weather in the background and shows the ongoing notification.
 */
public class NotificationService extends IntentService implements Response.ErrorListener, NetworkCallback {
    /**
     * Most recent parse task; each new response cancels it before starting another.
     */
    private WeatherFetchTask weatherFetchTask;
    /**
     * Written by the background threads of both tasks and read by updateNotification.
     */
    private WeatherEntity weather;
    private Address address = new Address();
    /**
     * Shown as the notification's place line and used as the channel name.
     */
    private String formattedAddress;
    private PreferenceHelper pref = new PreferenceHelper();

    public NotificationService() {
        super("NotificationService");
    }

    /**
     * Picks the address from the saved current location or from the first saved place. It then
     * loads cached weather for it asynchronously; WeatherLoadTask fetches it when it is missing or
     * older than 15 minutes.
     */
    public void fetchLocationWeather() {
        // With KEY_CURRENT_LOCATION set, the stored current-location address is used; otherwise
        // the first place of the saved list is used.
        boolean isCurrent = pref.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type type = new TypeToken<Address>() {
        }.getType();

        // Reset so that an address from an earlier intent is not reused.
        address = null;
        if (isCurrent) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() > 0) {
                address = addressList.get(0);
            }
        }
        // No address removes the notification; an address without coordinates leaves it as it is.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1122);
        }

        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            formattedAddress = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();


            // The lock covers only creating and starting the task; the load itself runs later on
            // the task's thread.
            synchronized (this) {
                // Same "lat,lng" form that saveWeatherData receives, e.g. 21.03 and 105.85 give
                // "21.03,105.85".
                String locationKey = latitude + "," + longitude;
                WeatherLoadTask weatherLoadTask = new WeatherLoadTask(this, locationKey, latitude, longitude);
                weatherLoadTask.execute("");
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("NotificationService", "onCreate");
    }

    /*
     * Called after onCreate
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the IntentService worker thread, one intent at a time; the work continues on the
        // AsyncTasks started from here.
        Log.d("NotificationService", "onHandleIntent");
        fetchLocationWeather();
    }

    /**
     * parseBoolean is true only for "true" in any letter case, so a missing or other value means
     * 24-hour time.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void updateNotification() {
        // With the ongoing toggle off, the notification is removed even when weather is present.
        boolean ongoingEnabled = pref.getBooleanSPR("KEY_NOTIFICATION_ONGOING", NotificationService.this);

        if (!ongoingEnabled) {
            NotificationManagerCompat.from(this).cancel(1122);
            return;
        }
        // Without weather, an existing notification is left untouched.
        if (weather == null) {
            return;
        }
        Currently todayTemperature = weather.getCurrently();

        String summaryString = "";

        // Same string rule as is12HourFormat: anything other than "true" selects Celsius.
        boolean isFahrenheit = Boolean.valueOf(PreferenceHelper
                .getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

        int temperatureprimary = 0;

        if (isFahrenheit) {
            // The raw temperature is in Fahrenheit, since the Celsius branch converts it with
            // toCelsius.
            temperatureprimary = (int) Math.round(todayTemperature.getTemperature());
            String unitTemperature = "\u00B0F ";
            summaryString = String.valueOf(temperatureprimary) + unitTemperature + "(" + WeatherUtils.translateSummary(todayTemperature
                    .getSummary(), this) + ")";

            // The text above keeps the real sign; only the icon index is remapped, moving -1
            // through -130 onto 141 through 270, e.g. -5 gives 145.
            if (-130 <= temperatureprimary && temperatureprimary <= -1) {
                temperatureprimary = 140 - temperatureprimary;
            }

        } else {
            temperatureprimary = (int) Math.round(WeatherUtils.toCelsius(todayTemperature
                    .getTemperature()));
            String unit = "\u00B0C ";
            summaryString = String.valueOf(temperatureprimary) + unit + "(" + WeatherUtils.translateSummary(todayTemperature
                    .getSummary(), this) + ")";
            // Celsius values from -1 to -60 move to 61 through 120, e.g. -5 gives 65.
            if (-60 <= temperatureprimary && temperatureprimary <= -1) {
                temperatureprimary = 60 - temperatureprimary;
            }
        }
        RemoteViews remoteViews = new RemoteViews(getPackageName(),
                R.layout.custom_layout_notification);

        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Tapping opens MainActivity and clears anything stacked above an existing instance.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
                intent, 0);
        NotificationManager mNotifyMgr = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
        Notification.Builder notiBuilder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 8 and later need a channel; its user-visible name is the place name.
            CharSequence name = formattedAddress;
            String CHANNEL_ID = "com.dordeto.weather.forecast.radar_Notification_weather_1.63.245";
            Log.d("ChannelID", CHANNEL_ID);
            // Remove every channel other than the current one
            try {
                // Deleting every other channel of the app leaves this fixed id as its only
                // channel.
                List<NotificationChannel> channels = mNotifyMgr.getNotificationChannels();
                for (NotificationChannel chan : channels) {
                    if (!CHANNEL_ID.equals(chan.getId())) {
                        mNotifyMgr.deleteNotificationChannel(chan.getId());
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Low importance, so the notification appears without sound.
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, name, importance);

            notiBuilder = new Notification.Builder(this, mChannel.getId());
            mNotifyMgr.createNotificationChannel(mChannel);
        } else {
            notiBuilder = new Notification.Builder(this);
        }

        // The small icon is chosen from the remapped temperature index.
        if (isFahrenheit)
            notiBuilder.setSmallIcon(NotificationChecker.getFahrenheitIcon(temperatureprimary));
        else
            notiBuilder.setSmallIcon(NotificationChecker.getCelsiusIcon(temperatureprimary));

        // Posting time, e.g. 14:05, or 02:05 PM in 12-hour mode.
        String time = UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm");
        if (is12HourFormat()) {
            time = UtilsLib.getDateTime(System.currentTimeMillis(),
                    "hh:mm a");
        }

        remoteViews.setTextViewText(R.id.tv_temperature_second,
                summaryString);
        remoteViews.setTextViewText(R.id.tv_address_second,
                formattedAddress);
        remoteViews.setImageViewResource(R.id.iv_large_weather,
                WeatherUtils.getIconResource(todayTemperature.getIcon()));
        remoteViews.setImageViewResource(R.id.iv_small_weather,
                WeatherUtils.getIconResource(todayTemperature.getIcon()));
        remoteViews.setTextViewText(R.id.tv_time_system,
                time);
        notiBuilder.setAutoCancel(true);
        notiBuilder.setContentIntent(pendingIntent);
        notiBuilder.setContent(remoteViews);
        // Ongoing, together with FLAG_NO_CLEAR below, keeps the notification from being swiped
        // away or cleared with "clear all".
        notiBuilder.setOngoing(true);

        Notification notification = notiBuilder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;
        // Same id as the cancel calls above, so each post replaces the previous notification.
        mNotifyMgr.notify(1122, notification);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
    }

    /**
     * Only NOTIFI_TEMP_WEATHER responses are handled. cancel(true) stops an older parse, but any
     * field writes it has already made remain.
     */
    @Override
    public void onResponse(RequestType requestType, String jsonString, String loadDataTarget) {
        if (requestType.equals(RequestType.NOTIFI_TEMP_WEATHER)) {
            if (weatherFetchTask != null) {
                weatherFetchTask.cancel(true);
                weatherFetchTask = null;
            }
            weatherFetchTask = new WeatherFetchTask(this, jsonString);
            weatherFetchTask.execute("");
        }
    }

    /**
     * Failures leave the notification drawn from the cache as it is.
     */
    @Override
    public void onError(RequestType requestType, int errorCode, String errorDescription) {
    }

    /**
     * Parses a response off the main thread, redraws the notification and stores the parsed
     * weather.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {
        private String responseJson;
        private Context context;
        /**
         * Shadows the service's weather field, which is set from this one below.
         */
        private WeatherEntity weather = null;

        /**
         * The second argument is the raw JSON response.
         */
        WeatherFetchTask(final Context context, final String responseJson) {
            this.responseJson = responseJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            this.weather = WeatherUtils
                    .parseWeather(this.responseJson);
            Log.d("NotificationService", "doInBackground " + weather);
            if (weather != null) {
                // updateNotification reads the outer field.
                NotificationService.this.weather = weather;
            }
            try {
                // Runs even when parsing failed, in which case it redraws from the weather already
                // in the service field.
                updateNotification();
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (weather != null) {
                // Receive-time stamp, which WeatherLoadTask later passes to the fetcher and checks
                // its age against.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weather.setAddressFormatted(address.getFormatted_address());
                    // The key is built from the service's address field in the same way as
                    // fetchLocationWeather's key, so WeatherLoadTask finds the entry; a missing
                    // geometry throws and skips the save.
                    try {
                        String locationKey = address.getGeometry().getLocation().getLat() +
                                "," + address.getGeometry().getLocation().getLng();

                        ApplicationModules.getInstants().saveWeatherData(this.context, locationKey, weather);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Always true; onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean isSuccess) {


        }

    }

    /**
     * Reads cached weather off the main thread, then on the main thread redraws the notification
     * and asks for fresh data.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private String locationKey;
        private Context context;
        private double latitude;
        private double longitude;

        /**
         * The key reads the cache; the latitude and longitude are what a fetch asks for.
         */
        public WeatherLoadTask(Context context, String locationKey, double latitude, double longitude) {
            this.context = context;
            this.locationKey = locationKey;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Assigns the service's weather field directly, which updateNotification reads in
            // onPostExecute; it is null when nothing is cached.
            weather = ApplicationModules.getInstants().getWeatherData(this.context,
                    this.locationKey);

            return weather;
        }

        @Override
        protected void onPostExecute(WeatherEntity weather) {
            Log.d("NotificationService", "onPostExecute ");
            // With an empty cache the redraw is skipped and any earlier notification stays.
            if (weather != null) {
                Log.d("NotificationService", "onPostExecute2");
                try {
                    updateNotification();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // 15 × 60 × 1000 = 900000 ms.
                long backgroundFetch = 15 * 60 * 1000;
                // A fresh cache is only logged here.
                if (System.currentTimeMillis() - weather.getUpdatedTime() < backgroundFetch) {
                    StringBuffer sb = new StringBuffer("\n");
                    sb.append(UtilsLib.getDateTime(
                            System.currentTimeMillis(),
                            "dd-MM-yyyy HH:mm:ss"));
                    sb.append(" Use data in DB");
                    sb.append(" - Data updated: ");
                    sb.append(UtilsLib.getDateTime(
                            weather.getUpdatedTime(),
                            "dd-MM-yyyy HH:mm:ss"));
                    DebugLog.loge(sb.toString());
                }
            }
            // Missing data, or data older than the fetcher's 15 minutes, is fetched, and onResponse
            // shows it.
            new WeatherFetcher(RequestType.NOTIFI_TEMP_WEATHER, NotificationService.this)
                    .requestWeatherCached15Min(latitude, longitude, weather == null ? 0L : weather.getUpdatedTime());
        }
    }

}
