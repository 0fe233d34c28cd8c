/*
 * Refreshes weather data for home-screen widgets as a JobIntentService with its own job id.
 * enqueueRefresh queues work; onHandleWork takes the Address from the intent extras, or looks it
 * up by id, and passes it to refreshForAddress. A current address without coordinates triggers
 * location detection; any other address starts a background read of saved weather under its
 * "lat,lng" key, and a network request follows when that data is missing or stale. Replies arrive
 * at onResponse, which parses and saves them, or at onError, which falls back to saved data; both
 * update WidgetStateCache and redraw the widgets. A Handler also redraws the widgets every 30
 * minutes between onCreate and onDestroy or onStopCurrentWork.
 */
package com.dordeto.weather.forecast.radar.service;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.core.app.JobIntentService;

import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.LocationSettings;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.LocationNetwork;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.Geometry;
import com.dordeto.weather.forecast.radar.models.location.Location;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.LocationDetector;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.pro.R;
import com.dordeto.weather.forecast.radar.widgets.WidgetStateCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

public class WidgetTransService extends JobIntentService implements NetworkCallback, Handler.Callback {
    /**
     * Message code for the periodic redraw; the cancel and reschedule steps remove messages by
     * this code.
     */
    private static final int DELAY_WIDGET_CHECK_UPDATE = 22;
    /**
     * Receives this service as its callback, so its replies reach onResponse and onError here.
     */
    private WeatherFetcher weatherRequester;
    private LocationDetector locationRequester;
    private Context appContext;
    private Handler handler;
    /**
     * Latest reply-handling task, kept so a newer reply with the same key can cancel it.
     */
    private WidgetTransRefreshTask refreshTask;
    /**
     * Latest fallback task started by onError.
     */
    WidgetTransWeatherFetchTask weatherTask = null;
    /**
     * Latest cache lookup; its coordinates key decides whether refreshForAddress cancels it.
     */
    WidgetTransLocationRefreshTask locationTask = null;

    /**
     * Drops the queued redraw; returning true asks JobIntentService to reschedule the stopped
     * work.
     */
    @Override
    public boolean onStopCurrentWork() {
        clearPendingRefresh();
        return true;
    }

    public void clearPendingRefresh() {
        if (handler != null) {
            handler.removeMessages(DELAY_WIDGET_CHECK_UPDATE);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            // Redraws and then queues the next redraw, so the cycle repeats every 30 minutes until
            // removed.
            case DELAY_WIDGET_CHECK_UPDATE:
                WeatherUtils.updateWidgets(appContext);
                if (appContext != null) {
                    // 30 * 60 * 1000 = 1,800,000 ms.
                    scheduleRefresh(30 * 60 * 1000);
                }
                break;
        }
        // false passes the message on to the Handler's own handleMessage, a no-op for a plain
        // Handler.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service is its own context for the tasks, the caches and the redraws.
        appContext = this;
        locationRequester = new LocationDetector(this);
        weatherRequester = new WeatherFetcher(this);
        // Called on the main thread from onCreate, so the Handler is bound to the main looper; the
        // first redraw comes 30 minutes later.
        scheduleRefresh(30 * 60 * 1000);
        try {
            DebugLog.logd("register ACTION_TIME_TICK");
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            // No redraw may fire after the service is destroyed, so the queued message is removed
            // here.
            clearPendingRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueRefresh(Context context, Intent intent) {
        try {
            // 103230 is this class's fixed JobIntentService job id and must stay the same for all
            // work queued to it.
            JobIntentService.enqueueWork(context, WidgetTransService.class, 103230, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Intents without extras, or without the "WIDGET_REFRESH" key, are ignored.
        if (intent == null || intent.getExtras() == null)
            return;
        try {
            Bundle extras = intent.getExtras();
            Address address;
            if (extras.containsKey("WIDGET_REFRESH")) {
                address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    // Fall back to looking the address up by its id
                    String addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(appContext, addressId);
                }
                // When neither the serialized address nor the id lookup gives an address, nothing
                // is refreshed.
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception e) {
            // Exceptions from resolving or refreshing are logged and end this work item.
            DebugLog.loge(e);
        }
    }

    public void refreshForAddress(Address address) {
        // Without a network connection the refresh is dropped and nothing is queued to retry it.
        if (!UtilsLib.isNetworkConnect(appContext)) {
            return;
        }
        if (address == null) {
            return;
        }
        DebugLog.logd("address_id: " + address.getFormatted_address());
        boolean screenOn;
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            // isInteractive from API 21 on; isScreenOn below that.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenOn = pm.isInteractive();
            } else {
                screenOn = pm.isScreenOn();
            }
        } catch (Exception e) {
            // A failed power-state query counts as screen on, so the refresh goes ahead.
            screenOn = true;
        }
        // Skip the refresh while the screen is off
        if (!screenOn)
            return;
        // Without coordinates there is no "lat,lng" key, so location detection starts instead, and
        // LocationService is queued only if location is enabled.
        if (address.isCurrentAddress && address.getGeometry() == null) {
            locationRequester.detectLocation(appContext);
            if (LocationSettings.getInstance().isLocationEnabled(appContext)) {
                Intent serviceIntent = new Intent(appContext, LocationService.class);
                LocationService.enqueueLocationWork(appContext, serviceIntent);
            }
        } else {
            double lat, lng;
            lat = address.getGeometry().getLocation().getLat();
            lng = address.getGeometry().getLocation().getLng();
            // An earlier cache lookup for the same place is cancelled; other places' go on.
            if (locationTask != null && locationTask.coordinates.equals(lat + "," + lng))
                locationTask.cancel(true);
            // The key joins the coordinates with a comma, e.g. 10.5 and 106.7 give "10.5,106.7",
            // the same text the task later sets as the fetcher's extra data.
            locationTask = new WidgetTransService.WidgetTransLocationRefreshTask(this, lat + "," + lng, lat, lng);
            locationTask.execute("");
        }
    }

    /**
     * Parsing and saving run in the background task, which redraws the widgets when it is done.
     * Only an earlier task for the same key is cancelled.
     */
    @Override
    public void onResponse(RequestType requestType, String jsonData, String extraData) {
        // TextUtils.equals treats two null keys as equal, so a keyless task is replaced by a
        // keyless reply.
        if (refreshTask != null && TextUtils.equals(refreshTask.cityKey, extraData)) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        refreshTask = new WidgetTransService.WidgetTransRefreshTask(requestType, this, jsonData, extraData);
        refreshTask.execute("");
    }

    /**
     * Converts the text to a JsonObject, then to LocationNetwork; malformed input gives null.
     */
    private LocationNetwork parseLocationNetwork(String jsonData) {
        try {
            Gson gson = new Gson();
            JsonObject json = gson.fromJson(jsonData, JsonObject.class);
            return gson.fromJson(json, new TypeToken<LocationNetwork>() {
            }.getType());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void onError(RequestType requestType, int serverCode, String extraData) {
        // Only weather failures get the fallback; the earlier fallback task is cancelled
        // regardless of its key.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WidgetTransWeatherFetchTask(this, extraData);
            weatherTask.execute("");
        }
    }

    public void scheduleRefresh(long delay) {
        // Created lazily on the calling thread's looper.
        if (handler == null)
            handler = new Handler(this);
        // Removing first keeps one redraw queued at most; each call restarts the wait.
        handler.removeMessages(DELAY_WIDGET_CHECK_UPDATE);
        Message msg = new Message();
        msg.what = DELAY_WIDGET_CHECK_UPDATE;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Processes one network reply in the background: a weather reply is parsed and saved under its
     * key, an IP-location reply becomes a current address that is refreshed.
     */
    private class WidgetTransRefreshTask extends AsyncTask<String, Void, Boolean> {
        private RequestType requestType;
        String jsonData;
        String cityKey;
        private WeatherEntity weatherEntity = null;
        private Context appContext;

        WidgetTransRefreshTask(RequestType requestType, Context context, String jsonData, String extraData) {
            this.requestType = requestType;
            this.jsonData = jsonData;
            this.cityKey = extraData;
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weatherEntity = WeatherUtils.parseWeather(jsonData);
                // A failed parse saves nothing and leaves WidgetStateCache unchanged, but
                // onPostExecute still redraws.
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    // With a null key nothing is saved, but both marks are still cleared for null.
                    if (cityKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetTransService.this.appContext, cityKey, weatherEntity);
                    }
                    // A successful save removes the key from both the refreshing and the pending
                    // sets.
                    WidgetStateCache.clearRefreshingAddress(cityKey);
                    if (WidgetStateCache.pendingAddressIds.contains(cityKey)) {
                        WidgetStateCache.pendingAddressIds.remove(cityKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // A null result makes getCity throw, and the catch labels the address with the
                // txt_advertisement string and leaves it without geometry.
                LocationNetwork locationNetwork = parseLocationNetwork(jsonData);
                Address addressIP = new Address();
                addressIP.isCurrentAddress = true;
                try {
                    addressIP.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    Geometry geometry = new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
                    addressIP.setGeometry(geometry);
                    // Stores the IP address under KEY_OBJECT_ADDRESS and flags current-location
                    // data with IS_NEED_UPDATE_CURRENT.
                    PreferenceHelper.saveObjectSPR(addressIP, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    addressIP.setFormatted_address(appContext.getString(R.string.txt_advertisement));
                }
                // With geometry this starts a cache lookup for the IP coordinates; without it, the
                // location-detection path runs.
                refreshForAddress(addressIP);
            }
            // Always true; onPostExecute does not use it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Main-thread redraw, skipped by AsyncTask if the task was cancelled.
            WeatherUtils.updateWidgets(WidgetTransService.this.appContext);
        }
    }

    private class WidgetTransLocationRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context appContext;
        double latitude, longitude;
        private String coordinates;
        /**
         * Holds the same value that doInBackground returns.
         */
        WeatherEntity weatherEntity;

        public WidgetTransLocationRefreshTask(Context appContext, String coordinates, double latitude, double longitude) {
            this.appContext = appContext;
            this.coordinates = coordinates;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Saved weather for the "lat,lng" key, read off the main thread; null if none was
            // saved.
            weatherEntity = ApplicationModules.getInstants().getWeatherData(appContext, coordinates);
            return weatherEntity;
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Exactly 0 for either coordinate skips both the fetch and the redraw, e.g. lat 0.0
            // and lng 30.0.
            if (latitude != 0 && longitude != 0) {
                // Cached data younger than 30 minutes is reused instead of requesting new data
                if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 30 * 60 * 1000) {
                    WidgetStateCache.clearRefreshingAddress(WeatherUtils.buildAddressId(latitude, longitude));
                    // Created on the main thread in onPostExecute, so the delayed redraw runs
                    // there after one second.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetTransService.this.appContext);
                        }
                    }, 1000);
                    return;
                }
                // Tags the request with the "lat,lng" key so the reply or error can be matched to
                // it.
                weatherRequester.setExtraData(latitude + "," + longitude);
                weatherRequester.requestWeatherCached30Min(latitude, longitude, 0);
            }
        }
    }

    /**
     * Falls back after a failed weather request: reads the saved data for the key, adds the key to
     * pendingAddressIds when none exists, clears its refreshing mark and redraws either way.
     */
    private class WidgetTransWeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private String addressId;
        private Context appContext;

        public WidgetTransWeatherFetchTask(Context appContext, String addressId) {
            this.appContext = appContext;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Whatever was saved earlier under the failed key, or null.
            return ApplicationModules.getInstants().getWeatherData(appContext, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity == null) {
                WidgetStateCache.pendingAddressIds.add(addressId);
            }
            WidgetStateCache.clearRefreshingAddress(addressId);
            // The redraw happens whether or not saved data was found.
            WeatherUtils.updateWidgets(WidgetTransService.this.appContext);
        }
    }
}
