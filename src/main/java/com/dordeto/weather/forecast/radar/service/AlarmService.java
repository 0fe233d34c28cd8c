/*
 * Posts a weather notification for one location when an alarm intent arrives close to the hour and
 * minute it carries. onHandleIntent checks the time, and updateWeather picks the location: either
 * the stored current-location address or the first saved address. It posts cached weather at once
 * and requests fresh data when the cache is empty or at least 15 minutes old. The network reply
 * comes back through onResponse and WeatherFetchTask parses and stores it off the main thread; its
 * onPostExecute then posts the notification again. The address, addressName and weatherEntity
 * fields carry state between these steps, so updateWeather has to run before the task or
 * showNotification reads them.
 */
package com.dordeto.weather.forecast.radar.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.MainActivity;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.Preference;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.Currently;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;

public class AlarmService extends IntentService implements Response.ErrorListener, NetworkCallback {

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private WeatherFetchTask weatherTask;
    /**
     * Data the notification is built from. updateWeather sets it from the cache and
     * WeatherFetchTask.onPostExecute replaces it with a freshly parsed entity; when it is null,
     * showNotification posts nothing.
     */
    private WeatherEntity weatherEntity;

    private String addressName;
    /**
     * Location whose weather is shown. updateWeather reassigns it, possibly to null, before any
     * fetch, and WeatherFetchTask reads it to label and key the data it saves.
     */
    private Address address = new Address();

    /**
     * Parses one weather response in the background and stamps it. It stores the result under the
     * current address's coordinates, then hands it to the service and posts the notification
     * again.
     */
    private class WeatherFetchTask extends
            AsyncTask<String, Void, Boolean> {
        WeatherEntity weatherEntity = null;
        Context context;
        String responseJson;

        WeatherFetchTask(Context context, String responseJson) {
            this.responseJson = responseJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // The response body handed over by onResponse is parsed here.
            weatherEntity = WeatherUtils.parseWeather(responseJson);

            if (weatherEntity != null) {
                // The fetch time stamped here lets updateWeather treat this entry as fresh for the
                // next 15 minutes.
                weatherEntity.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    weatherEntity.setAddressFormatted(address.getFormatted_address());
                    try {
                        final double latitude = address.getGeometry().getLocation().getLat();
                        final double longitude = address.getGeometry().getLocation().getLng();
                        // Uses the same "lat,lng" key format as the read in updateWeather. For
                        // example, 48.85 and 2.35 give "48.85,2.35", so the next lookup finds the
                        // stored entry.
                        String location = latitude + "," + longitude;
                        ApplicationModules.getInstants().saveWeatherData(context, location, weatherEntity);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
            // Always reports success; onPostExecute uses the weatherEntity field, not this value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // If parsing fails, the earlier entity is kept, so the notification is posted again
            // with the cached data.
            if (weatherEntity != null) {
                AlarmService.this.weatherEntity = weatherEntity;
            }
            showNotification();
        }
    }

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Only alarms that carry HOUR_OF_DAY (and the MINUTE they were set for) trigger an update;
        // other intents are ignored.
        if (intent != null && intent.getExtras() != null
                && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            // A missing MINUTE extra reads as 0.
            int minute = intent.getExtras().getInt("MINUTE");
            // The current hour and minute come from formatting the current time with the 24-hour
            // patterns "HH" and "mm", so 7:09 pm gives 19 and 9.
            int currentHour = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // Runs only within five minutes of the alarm's own time, so a late alarm (for example
            // 7:15 for 7:09), or one set for a time already past today, which fires at once, does
            // nothing.
            if (hour == currentHour && currentMinutes - minute <= 5) {
                // If the current minute is earlier than the set minute, the difference is
                // negative, and that also passes the check.
                updateWeather();
            }

        }
    }

    private void updateWeather() {
        // Chooses the address source: the single stored current-location object, or the first
        // entry of the saved list when that mode is off.
        boolean isCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        Type objectType = new TypeToken<Address>() {
        }.getType();
        // Reset here so that an address from an earlier run is never reused when neither source
        // has one.
        address = null;
        if (isCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", objectType, this);
        } else {
            List<Address> savedLocatios = Preference.getAddressList(this);
            if (savedLocatios != null && savedLocatios.size() != 0) {
                address = savedLocatios.get(0);
            }
        }

        if (address == null) {
            // With no address, the notification with id 1100 is withdrawn; showNotification posts
            // under the same id.
            NotificationManagerCompat.from(this).cancel(1100);
        }
        if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
            addressName = address.getFormatted_address();
            double latitude = address.getGeometry().getLocation().getLat();
            double longitude = address.getGeometry().getLocation().getLng();
            String location = latitude + "," + longitude;
            WeatherEntity weatherEntity = ApplicationModules.getInstants().getWeatherData(this, location);
            this.weatherEntity = weatherEntity;
            // Posts the cached data straight away, before any network request; nothing is posted
            // if the cache is empty.
            showNotification();
            // 900000 ms is 15 minutes. Data updated 10 minutes ago is reused; data that is 20
            // minutes old or missing triggers a fetch when the network is up.
            if (weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < 900000L) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
            } else {
                if (WeatherUtils.isNetworkAvailable(this)) {
                    // The reply arrives in onResponse tagged NOTIFI_WEATHER.
                    new WeatherFetcher(RequestType.NOTIFI_WEATHER, this)
                            .requestWeatherCached15Min(latitude, longitude, 0L);
                }
            }
        }
    }

    private void showNotification() {
        NotificationManager notificationManager = null;
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Without a weather entity, no notification is posted.
        if (weatherEntity != null) {
            Currently currently = weatherEntity.getCurrently();

            double temp = WeatherUtils.toCelsius(currently.getTemperature());
            String summary = WeatherUtils.translateSummary(currently.getSummary(), this);
            final String status = Math.round(temp) + "°C" + " (" + summary + ")";
            String currentTempPref = PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this);
            // Boolean.parseBoolean returns true only for the text "true" in any letter case, so a
            // missing or different value selects Celsius.
            Boolean isFahrenheit = Boolean.parseBoolean(currentTempPref);
            // The raw temperature is shown as Fahrenheit and its toCelsius conversion as Celsius.
            // Math.round rounds halves up, so 72.5 shows as 73°F.
            String status_fa = Math.round(currently.getTemperature()) + "°F" + " (" + summary + ")";
            String finalStatus = isFahrenheit ? status_fa : status;
            int icon = WeatherUtils.getIconResource(currently.getIcon());

            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel notificationChannel = null;
            Notification.Builder notificationBuilder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // The channel's visible name is the location's address.
                String channelName = addressName;

                try {
                    // Deletes each of the app's other notification channels before the one used
                    // below is created.
                    List<NotificationChannel> list = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : list) {
                        if (!"com.dordeto.weather.forecast.radar_Notification_weather_1.63.245".equals(channel.getId())) {
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                notificationChannel = new NotificationChannel("com.dordeto.weather.forecast.radar_Notification_weather_1.63.245", channelName,
                        NotificationManager.IMPORTANCE_LOW);
                notificationBuilder = new Notification.Builder(this,
                        "com.dordeto.weather.forecast.radar_Notification_weather_1.63.245");
                // Creating a channel that already exists updates its name, so the channel name
                // follows the latest address.
                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                notificationBuilder = new Notification.Builder(this);
            }

            // Using id 1100 makes each post replace the previous weather notification.
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent with request code 0, and a
            // tap opens MainActivity in a new task, clearing any activities above it.
            notificationManager.notify(1100, notificationBuilder
                    .setContentIntent(PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressName).setContentText(finalStatus).setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(icon).build());
        }
    }


    /**
     * A network failure posts nothing new; the notification keeps the cached data that
     * updateWeather already showed.
     */
    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onResponse(RequestType type, String responseData, String extraData) {
        // Only weather replies meant for this notification are handled.
        if (type.equals(RequestType.NOTIFI_WEATHER)) {
            // Cancelling the previous task stops its onPostExecute from running, so only the
            // newest response posts the notification.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, responseData);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType type, int statusCode, String response) {
    }
}
