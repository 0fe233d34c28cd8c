/*
 * Refreshes weather data for home-screen widgets as a JobIntentService. Work queued through
 * enqueueRefresh reaches onHandleWork, which resolves an Address from the intent extras and calls
 * refreshForAddress. That either starts location detection for a current address without
 * coordinates, or starts a background read of saved weather under a "lat,lng" key and requests new
 * data only when the saved copy is stale or absent. Network replies come back through onResponse,
 * which parses and saves them, or onError, which falls back to saved data; both update
 * WidgetStateCache and redraw the widgets. Separately, a Handler redraws the widgets every 30
 * minutes from onCreate until onDestroy or onStopCurrentWork.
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

public class WidgetService extends JobIntentService implements NetworkCallback, Handler.Callback {
    /**
     * Message code of the periodic redraw; removing messages with this code cancels the pending
     * redraw.
     */
    private static final int DELAY_WIDGET_CHECK_UPDATE = 22;
    /**
     * Built in onCreate with this service, which implements NetworkCallback, so its replies arrive
     * at onResponse and onError.
     */
    private WeatherFetcher weatherRequester;
    private LocationDetector locationRequester;
    private Context appContext;
    private Handler handler;
    /**
     * The most recent parse-and-save task, kept so a newer reply for the same key can cancel it.
     */
    private WidgetRefreshTask refreshTask;
    /**
     * Set only on the id fallback in onHandleWork.
     */
    String addressId;
    /**
     * The most recent cache lookup started by refreshForAddress; its coordinates key decides
     * whether a new lookup cancels it.
     */
    WidgetLocationRefreshTask locationTask = null;
    /**
     * The most recent fallback task started by onError.
     */
    WidgetWeatherFetchTask weatherTask = null;

    /**
     * Cancels the periodic redraw; returning true tells JobIntentService the interrupted work
     * should be rescheduled.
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
        // Each redraw queues the next one, so redraws repeat every 30 minutes until the message is
        // removed.
        switch (msg.what) {
            case DELAY_WIDGET_CHECK_UPDATE:
                WeatherUtils.updateWidgets(appContext);
                if (appContext != null) {
                    // 30 * 60 * 1000 = 1,800,000 ms, that is 30 minutes.
                    scheduleRefresh(30 * 60 * 1000);
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // The service itself serves as the context for the tasks, the caches and the widget
        // redraws.
        appContext = this;
        locationRequester = new LocationDetector(this);
        weatherRequester = new WeatherFetcher(this);
        // onCreate runs on the main thread, so the Handler built in scheduleRefresh uses the main
        // looper; the first redraw comes 30 minutes after creation.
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
            // Removes the queued redraw so it cannot fire after the service is gone.
            clearPendingRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public static void enqueueRefresh(Context context, Intent intent) {
        try {
            // JobIntentService requires one fixed job id per service class; 103400 must stay the
            // same for all work queued to WidgetService.
            JobIntentService.enqueueWork(context, WidgetService.class, 103400, intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        // Only intents that carry extras and the "WIDGET_REFRESH" key do anything; all others
        // return without work.
        if (intent == null || intent.getExtras() == null)
            return;
        try {
            Bundle extras = intent.getExtras();
            Address address;
            if (extras.containsKey("WIDGET_REFRESH")) {
                address = (Address) extras.getSerializable("ADDRESS_ENTITY");
                if (address == null) {
                    // Fall back to looking the address up by its id
                    addressId = extras.getString("ADDRESS_ENTITY_ID");
                    address = WeatherUtils.getAddressById(appContext, addressId);
                }
                // If neither the serialized address nor the id lookup yields an address, the work
                // ends silently.
                if (address != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + address.getFormatted_address());
                    refreshForAddress(address);
                }
            }
        } catch (Exception e) {
            // Any exception from resolving or refreshing is logged and the work item ends.
            DebugLog.loge(e);
        }
    }

    public void refreshForAddress(Address address) {
        // Offline refreshes end here, before the null check, so nothing is queued to retry them.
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
            // isInteractive exists from API 21; older devices use isScreenOn.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                screenOn = pm.isInteractive();
            } else {
                screenOn = pm.isScreenOn();
            }
        } catch (Exception e) {
            // If the power state cannot be read, the screen is taken as on so the refresh still
            // runs.
            screenOn = true;
        }
        // Skip the refresh while the screen is off
        if (!screenOn)
            return;
        // A current address without coordinates has no "lat,lng" key, so location detection starts
        // instead, and LocationService is queued only when location is enabled.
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
            // An earlier cache lookup for the same place is cancelled before the new one starts;
            // other places' lookups go on.
            if (locationTask != null && locationTask.coordinates.equals(lat + "," + lng))
                locationTask.cancel(true);
            // The key is the coordinates joined by a comma, e.g. lat 10.5 and lng 106.7 give
            // "10.5,106.7"; the same text is set as the fetcher's extra data in the task, which
            // lets a reply be matched to this key.
            locationTask = new WidgetService.WidgetLocationRefreshTask(this, lat + "," + lng, lat, lng);
            locationTask.execute("");
        }
    }

    /**
     * Parsing and saving happen off the main thread in WidgetRefreshTask, which redraws the
     * widgets when it finishes. Only an earlier task for the same key is cancelled.
     */
    @Override
    public void onResponse(RequestType requestType, String jsonData, String extraData) {
        // TextUtils.equals also treats two null keys as equal, so a task without a key is replaced
        // by a reply without a key.
        if (refreshTask != null && TextUtils.equals(refreshTask.cityKey, extraData)) {
            refreshTask.cancel(true);
            refreshTask = null;
        }
        refreshTask = new WidgetService.WidgetRefreshTask(requestType, this, jsonData, extraData);
        refreshTask.execute("");
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork; malformed JSON returns
     * null.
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
        // Only weather-request failures are handled; errors for other request types are ignored.
        // The previous fallback task is cancelled whatever its key.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WidgetService.WidgetWeatherFetchTask(this, extraData);
            weatherTask.execute("");
        }
    }

    public void scheduleRefresh(long delay) {
        // The Handler is created on first use on the calling thread's looper.
        if (handler == null)
            handler = new Handler(this);
        // Removing before sending keeps at most one redraw message queued, so a new call pushes
        // the next redraw back instead of adding a second one.
        handler.removeMessages(DELAY_WIDGET_CHECK_UPDATE);
        Message msg = new Message();
        msg.what = DELAY_WIDGET_CHECK_UPDATE;
        handler.sendMessageDelayed(msg, delay);
    }

    /**
     * Handles one network reply off the main thread: a weather reply is parsed and saved, an
     * IP-location reply becomes a current address that is refreshed in turn.
     */
    private class WidgetRefreshTask extends AsyncTask<String, Void, Boolean> {
        private WeatherEntity weatherEntity = null;
        private Context appContext;
        private RequestType requestType;
        private String jsonData;
        private String cityKey;

        WidgetRefreshTask(RequestType requestType, Context context, String jsonData, String extraData) {
            this.requestType = requestType;
            this.jsonData = jsonData;
            this.cityKey = extraData;
            this.appContext = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weatherEntity = WeatherUtils.parseWeather(jsonData);
                // If parsing fails, nothing is saved and WidgetStateCache is left as it was, but
                // the widgets are still redrawn in onPostExecute.
                if (weatherEntity != null) {
                    weatherEntity.setUpdatedTime(System.currentTimeMillis());
                    // Without a key the data is not saved, yet the refreshing and pending marks
                    // are still cleared for the null key.
                    if (cityKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(WidgetService.this.appContext, cityKey, weatherEntity);
                    }
                    // A successful save takes the key out of both the refreshing and the pending
                    // sets.
                    WidgetStateCache.clearRefreshingAddress(cityKey);
                    if (WidgetStateCache.pendingAddressIds.contains(cityKey)) {
                        WidgetStateCache.pendingAddressIds.remove(cityKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                // If parsing failed, locationNetwork is null, getCity throws, and the catch gives
                // the address the txt_advertisement string and no geometry.
                LocationNetwork locationNetwork = parseLocationNetwork(jsonData);
                Address addressIP = new Address();
                addressIP.isCurrentAddress = true;
                try {
                    addressIP.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());
                    Geometry geometry = new Geometry(new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude()));
                    addressIP.setGeometry(geometry);
                    // The IP address is stored under KEY_OBJECT_ADDRESS and the current-location
                    // data is flagged with IS_NEED_UPDATE_CURRENT.
                    PreferenceHelper.saveObjectSPR(addressIP, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                } catch (Exception e) {
                    addressIP.setFormatted_address(appContext.getString(R.string.txt_advertisement));
                }
                // With geometry this leads to a cache lookup for the IP coordinates; without it,
                // isCurrentAddress sends refreshForAddress down the location-detection path.
                refreshForAddress(addressIP);
            }
            // The result is always true and onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // Runs on the main thread unless the task was cancelled, in which case AsyncTask skips
            // it.
            WeatherUtils.updateWidgets(WidgetService.this.appContext);
        }
    }

    private class WidgetLocationRefreshTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context appContext;
        double latitude, longitude;
        private String coordinates;

        public WidgetLocationRefreshTask(Context appContext, String coordinates, double latitude, double longitude) {
            this.appContext = appContext;
            this.coordinates = coordinates;
            this.latitude = latitude;
            this.longitude = longitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Reads the saved weather under the "lat,lng" key off the main thread; the result may
            // be null.
            return ApplicationModules.getInstants().getWeatherData(appContext, coordinates);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // A coordinate of exactly 0 ends the task here, e.g. lat 0.0 with lng 30.0 leads to no
            // fetch and no redraw.
            if (latitude != 0 && longitude != 0) {
                // Cached data younger than 30 minutes is reused instead of requesting new data
                if (weatherEntity != null && (System.currentTimeMillis() - weatherEntity.getUpdatedTime()) < 30 * 60 * 1000) {
                    WidgetStateCache.clearRefreshingAddress(WeatherUtils.buildAddressId(latitude, longitude));
                    // The Handler is made in onPostExecute on the main thread, so the redraw runs
                    // there one second later.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            WeatherUtils.updateWidgets(WidgetService.this.appContext);
                        }
                    }, 1000);
                    return;
                }
                // The extra data tags the request with the same "lat,lng" key so onResponse or
                // onError can save or look up data for it.
                weatherRequester.setExtraData(latitude + "," + longitude);
                weatherRequester.requestWeatherCached30Min(latitude, longitude, 0);
            }
        }
    }

    /**
     * Fallback after a failed weather request. The key is marked refreshed whether or not saved
     * data exists, but it is added to pendingAddressIds only when none exists.
     */
    private class WidgetWeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context appContext;
        private String addressId;

        public WidgetWeatherFetchTask(Context appContext, String addressId) {
            this.appContext = appContext;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Reads whatever was saved earlier under the failed request's key.
            return ApplicationModules.getInstants().getWeatherData(appContext, addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (weatherEntity == null) {
                WidgetStateCache.pendingAddressIds.add(addressId);
            }
            WidgetStateCache.clearRefreshingAddress(addressId);
            // The widgets are redrawn whether or not saved data was found.
            WeatherUtils.updateWidgets(WidgetService.this.appContext);
        }
    }
}
