/*
 * Finds the device's current place and stores it as the address used for current-location weather.
 * Work queued through enqueueLocationWork connects a Play services location client, which asks for
 * one high-accuracy fix. onLocationChanged keeps that fix in lastLocation and starts
 * FetchAddressIntentService, whose reply reaches LocationResultReceiver and is saved by
 * SaveAddressTask. An empty or failed reply triggers a network geocoding request instead, which
 * ParseAddressTask parses and saves. A saved address sends the location broadcast, and so do
 * several failure paths; a saved address also refreshes the widgets and, when enabled, the
 * notification schedule.
 */
package com.dordeto.weather.forecast.radar.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.dordeto.weather.forecast.radar.utils.DialogHelper;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.models.GeoPlace;
import com.dordeto.weather.forecast.radar.models.address.AddressLocation;
import com.dordeto.weather.forecast.radar.models.address.Components;
import com.dordeto.weather.forecast.radar.models.address.CurrentLocation;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.Geometry;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.VolleyRequester;
import com.dordeto.weather.forecast.radar.network.WeatherUrls;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class LocationService extends androidx.core.app.JobIntentService
        implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener, LocationListener
        , NetworkCallback, Response.ErrorListener {

    /**
     * Stays null unless buildApiClient finds Play services available, and while it is null
     * connectClient does nothing.
     */
    private GoogleApiClient apiClient;
    /**
     * The latest fix; both address lookups and both save tasks read its coordinates.
     */
    protected Location lastLocation;
    /**
     * Set by requestAddress and cleared when SaveAddressTask handles the reply, so onConnected
     * repeats a lookup that is still waiting for an answer.
     */
    protected boolean addressPending = false;
    private Context appContext;
    /**
     * Created in onCreate with a Handler on the main thread and passed to
     * FetchAddressIntentService, so replies are delivered on that thread.
     */
    private LocationService.LocationResultReceiver resultReceiver;
    private LocationService.SaveAddressTask saveTask;
    /**
     * At most one parse task and one save task are tracked; a new reply cancels the previous task.
     */
    private ParseAddressTask parseTask;

    private PreferenceHelper preferences = new PreferenceHelper();

    /**
     * Registered in onCreate for provider changes. With GPS on, the client reconnects to get a new
     * fix; with GPS off, the last fix, if there is one, is looked up again.
     */
    BroadcastReceiver gpsReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectClient();
            } else {
                retryAddressLookup();
            }
        }
    };

    private void connectClient() {
        // Disconnecting first makes every call open a new connection, which leads to a new
        // location request in onConnected.
        disconnectClient();
        if (apiClient == null) {
            buildApiClient();
        }
        if (apiClient != null) {
            apiClient.connect();
        }

    }

    private void disconnectClient() {
        if (apiClient != null && apiClient.isConnected()) {
            apiClient.disconnect();
        }
    }

    private void retryAddressLookup() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    private void scheduleNotification() {
        Intent intent = new Intent(this, NotificationService.class);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier pending intent for
        // NotificationService before the alarm is set.
        PendingIntent pendingIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        Calendar cal = Calendar.getInstance();
        // The first run is now, then every half hour after that; RTC_WAKEUP wakes the device for
        // each run.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(),
                AlarmManager.INTERVAL_HALF_HOUR, pendingIntent);

        // Also started directly, so the notification updates without waiting for the alarm.
        startService(new Intent(this, NotificationService.class));
    }

    private void broadcastLocationUpdate() {
        /* Broadcast the location update */
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    /**
     * Builds the client only when Play services reports SUCCESS; any other status leaves apiClient
     * null, and no location is requested.
     */
    protected synchronized void buildApiClient() {
        try {
            int status = GoogleApiAvailability.getInstance().
                    isGooglePlayServicesAvailable(appContext);

            if (status == ConnectionResult.SUCCESS) {
                apiClient = new GoogleApiClient.Builder(appContext)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .addApi(LocationServices.API)
                        .build();
            }
        } catch (Exception ex) {
            /* Broadcast the location update */
            Intent intent = new Intent("com.droidteam.weather.location.service");
            // If the availability check throws, the location broadcast is still sent, so listeners
            // learn that the lookup ended.
            sendBroadcast(intent);
        }

    }

    public void refreshNotification() {
        WeatherUtils.updateWidgets(this);
        // Widgets are refreshed in every case, but the notification schedule is renewed only when
        // the ongoing-notification setting is on.
        if (preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            scheduleNotification();
        }
    }

    public void requestAddress() {
        addressPending = true;
        startAddressService();
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager manager = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
            // Any error, including a missing location manager, is treated as GPS being off.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            return false;
        }
    }

    protected void startAddressService() {
        try {
            Intent intent = new Intent(this, FetchAddressIntentService.class);
            // The receiver and the fix are sent as extras under the keys FetchAddressIntentService
            // reads.
            intent.putExtra("com.dordeto.weather.forecast.radar.RECEIVER", resultReceiver);
            intent.putExtra("com.dordeto.weather.forecast.radar.LOCATION_DATA_EXTRA", lastLocation);
            appContext.startService(intent);
        } catch (Exception e) {

        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        // appContext is set in onCreate; until then nothing is requested.
        if (appContext == null) {
            return;
        }

        try {
            /* Request a single high-accuracy fix when permission is granted. */
            if (hasLocationPermission(appContext)) {
                final LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // The request uses a 10 s interval, a 1 s fastest interval and a single update, so
                // it ends after the first fix, which arrives in onLocationChanged.
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(
                        apiClient, locationRequest, this);
            } else {
                DebugLog.loge("Location permission not granted");
            }

            // A lookup still pending from before this connection is started again using the last
            // fix.
            if (addressPending) {
                requestAddress();
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection still sends the location broadcast, so listeners learn that the
        // lookup ended.
        disconnectClient();

        /* Broadcast the location update */
        Intent intent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(intent);
    }

    @Override
    public void onConnectionSuspended(int cause) {
        apiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = this;
        resultReceiver = new LocationService.LocationResultReceiver(new Handler());
        buildApiClient();
        // PROVIDERS_CHANGED is sent when location providers are turned on or off; onDestroy
        // unregisters this receiver.
        registerReceiver(gpsReceiver, new IntentFilter("android.location.PROVIDERS_CHANGED"));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        // A Volley error ends the lookup with only the location broadcast.
        broadcastLocationUpdate();
    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored; a new fix replaces lastLocation and starts the address lookup.
        if (location != null) {
            lastLocation = location;
            requestAddress();
        }
    }

    public static void enqueueLocationWork(Context context, Intent work) {
        try {
            // Work is queued under job id 104654; if queuing fails, the error is logged and the
            // work is dropped.
            androidx.core.app.JobIntentService.enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Each work item only reconnects the client; the rest of the flow runs from callbacks
        // after onConnected.
        connectClient();
    }

    @TargetApi(23)
    public boolean hasLocationPermission(Context appContext) {
        int permissionCheckFine = androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_FINE_LOCATION");
        int permissionCheckCoarse = androidx.core.content.ContextCompat.checkSelfPermission(appContext, "android.permission.ACCESS_COARSE_LOCATION");
        // Both fine and coarse location permission must be granted.
        return permissionCheckFine == PackageManager.PERMISSION_GRANTED && permissionCheckCoarse == PackageManager.PERMISSION_GRANTED;
    }

    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            // Without a network connection, no request is made and nothing is broadcast.
            if (WeatherUtils.isNetworkAvailable(this)) {
                new VolleyRequester().sendTypedRequest(
                        WeatherUrls.buildGeocodeLatLngUrl(latitude, longitude),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this,
                        RequestType.ADDRESS_DETAILS);
            }
        } catch (Exception ex) {

        }
    }

    @Override
    public void onResponse(RequestType type, String responseData, String extraData) {
        if (type == RequestType.ADDRESS_DETAILS) {

            // Empty response bodies are ignored.
            if (responseData != null && !responseData.isEmpty()) {

                if (parseTask != null) {
                    parseTask.cancel(true);
                    parseTask = null;
                }

                // The geocoding response body is parsed off the main thread.
                parseTask = new ParseAddressTask(this, responseData);
                parseTask.execute("");
            }
        }
    }

    private CurrentLocation parseAddressResponse(String response) {
        try {
            Gson gson = new Gson();
            Type locationModel = new TypeToken<CurrentLocation>() {
            }.getType();
            // The body is parsed into a JsonObject first, then mapped onto CurrentLocation;
            // malformed JSON returns null.
            JsonObject jobject = gson.fromJson(response, JsonObject.class);
            return gson.fromJson(jobject, locationModel);
        } catch (Exception ex) {

        }
        return null;
    }

    private class ParseAddressTask extends
            AsyncTask<String, Void, Boolean> {
        private String responseJson;
        private Context context;

        ParseAddressTask(Context context, String response) {
            this.responseJson = response;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            CurrentLocation currentLocation = parseAddressResponse(responseJson);
            // If nothing was parsed or the results list is empty, the task sends the broadcast and
            // saves nothing.
            if (currentLocation == null || (currentLocation != null && currentLocation.getResults().isEmpty())) {
                broadcastLocationUpdate();
                return false;
            } else {
                String address;
                try {
                    String fullAddressFormatColons = currentLocation.getResults().get(0).getFormatted_address();
                    // Only the first result is used: its formatted address is the full form, and
                    // formatAddress builds the short form.
                    String shortAddressFormatColons = formatAddress(currentLocation.getResults().get(0));
                    address = WeatherUtils.isShowFullAddress(context) ? fullAddressFormatColons : shortAddressFormatColons;

                    Address addressLatLng = new Address();
                    Geometry geoLocation = new Geometry(new com.dordeto.weather.forecast.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

                    addressLatLng.setFormatted_address(address);
                    addressLatLng.setGeometry(geoLocation);
                    // Stored under the same key that AlarmService reads in current-location mode,
                    // then IS_NEED_UPDATE_CURRENT is passed to saveKeyWeatherDataCurAllChange.
                    PreferenceHelper.saveObjectSPR(addressLatLng, "KEY_OBJECT_ADDRESS", context);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    Intent intent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(intent);
                    refreshNotification();
                    WeatherUtils.updateWidgets(context);

                    // Caching the place with four-decimal coordinates lets
                    // FetchAddressIntentService answer from it when its Geocoder fails.
                    DecimalFormat decimalFormat = new DecimalFormat("#.####");
                    GeoPlace geoPlace = new GeoPlace();
                    geoPlace.latitude = decimalFormat.format(lastLocation.getLatitude());
                    geoPlace.longitude = decimalFormat.format(lastLocation.getLongitude());
                    geoPlace.full_address_name = fullAddressFormatColons;
                    geoPlace.short_address_name = shortAddressFormatColons;
                    DialogHelper.saveGeoPlace(context, geoPlace);
                } catch (Exception ex) {

                }
            }
            // Returns true even when saving failed; onPostExecute ignores the value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    private String formatAddress(AddressLocation addressLocation) {
        if (addressLocation == null) {
            return "";
        }
        try {
            // Builds "region, country" from the address components.
            StringBuilder city_country = new StringBuilder();
            ArrayList<Components> addressComponents = addressLocation.address_components;
            // Region "Ontario" followed by country "Canada" gives "Ontario, Canada". With no
            // region the result is ", Canada", because trim removes only whitespace, and with
            // neither the result is empty. The parts follow component order.
            for (int i = 0; i < addressComponents.size(); i++) {
                if (addressComponents.get(i).types.contains(
                        "administrative_area_level_1"))
                    city_country.append(addressComponents.get(i).long_name);
                if (addressComponents.get(i).types.contains("country"))
                    city_country.append(", ").append(addressComponents.get(i).long_name);

            }
            return city_country.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        // Reached only when reading the components throws; the full formatted address is used
        // instead.
        return addressLocation.getFormatted_address();
    }

    @Override
    public void onError(RequestType type, int statusCode, String response) {
        // Only failed address lookups send the broadcast.
        if (type == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private class SaveAddressTask extends
            AsyncTask<String, Void, Boolean> {

        int resultCode;
        Bundle resultData;

        SaveAddressTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... args) {
            // Cleared first, so a later onConnected does not repeat this lookup.
            addressPending = false;

            String address = resultData.getString("com.dordeto.weather.forecast.radar.RESULT_DATA_KEY");
            // Without a fix, the reply is dropped.
            if (lastLocation != null) {
                // Code 0 with a non-empty address is saved directly; an empty address or code 1
                // goes to the network geocoder with the same fix.
                if (resultCode == 0) {
                    if (address != null && !address.isEmpty()) {
                        Address addressLatLng = new Address();
                        Geometry geoLocation = new Geometry(new com.dordeto.weather.forecast.radar.models.location.Location(lastLocation.getLatitude(), lastLocation.getLongitude()));

                        addressLatLng.setFormatted_address(address);
                        addressLatLng.setGeometry(geoLocation);
                        // Saved under the same key and with the same update flag as in
                        // ParseAddressTask.
                        PreferenceHelper.saveObjectSPR(addressLatLng, "KEY_OBJECT_ADDRESS", appContext);
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                        Intent intent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(intent);
                        refreshNotification();
                    } else {
                        /* Fall back to a network address lookup */
                        requestAddressFromLatLng(lastLocation.getLatitude(),
                                lastLocation.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + address);
                    requestAddressFromLatLng(lastLocation.getLatitude(),
                            lastLocation.getLongitude());
                }

            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
        }
    }

    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {

            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Replies are handled on the receiver's Handler, and a newer reply cancels a save task
            // that is still running.
            if (saveTask != null) {
                saveTask.cancel(true);
                saveTask = null;
            }
            saveTask = new LocationService.SaveAddressTask(resultCode, resultData);
            saveTask.execute("");
        }
    }

}
