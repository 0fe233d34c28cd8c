/*
 * Background job that shows a weather news dialog for the first saved address, with a banner ad.
 * onHandleWork reuses stored weather under fifteen minutes old, or else requests fresh weather
 * from the network. Both paths end in onResponse, which parses the JSON, stores it with a new
 * timestamp and opens the dialog. The ad and the dialog can arrive in either order, so each side
 * checks for the other before attaching the banner. Dismissing the dialog unbinds its views and
 * stops the service; errors and an empty address list also stop it.
 */
package com.dordeto.weather.forecast.radar.news;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.core.app.JobIntentService;

import com.dordeto.weather.forecast.radar.FeatureFlags;
import com.dordeto.weather.forecast.radar.database.ApplicationModules;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.network.NetworkCallback;
import com.dordeto.weather.forecast.radar.network.RequestType;
import com.dordeto.weather.forecast.radar.network.WeatherFetcher;
import com.dordeto.weather.forecast.radar.utils.AdUtils;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdView;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.List;

public class GetDataService extends JobIntentService implements NetworkCallback, DialogInterface.OnDismissListener {
    /**
     * Set to the service itself in onCreate; onResponse returns early while it is null.
     */
    private Context context;
    private WeatherFetcher weatherRequest;
    /**
     * Entity read from storage in onHandleWork; null when nothing is stored for the address.
     */
    private WeatherEntity weatherEntity;
    /**
     * First saved address, used both for the request coordinates and as the key when onResponse
     * saves the result.
     */
    private Address address;
    /**
     * Null before the first response and after dismissal; the ad callbacks and showWeatherNews
     * check it before use.
     */
    private WeatherNewsDialog newsDialog;
    /**
     * Stays null when the network weather flag is off or there is no connection, and showAd then
     * does nothing with it.
     */
    private AdView adView;

    /**
     * A failed load sets the dialog background's extra height to 0, removing the ad space. A
     * successful load makes the banner visible and hands it to the dialog if one is open.
     */
    private void loadAd() {
        if (FeatureFlags.networkWeatherLoad && UtilsLib.isNetworkConnect(context)) {
            adView = AdUtils.createAdView(context, new AdListener() {

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    if (newsDialog != null) {
                        newsDialog.setBackgroundHeight(0);
                    }
                }

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    if (adView != null) {
                        adView.setVisibility(View.VISIBLE);
                        if (newsDialog != null) {
                            newsDialog.showAd(adView);
                        }
                    }
                }
            });
        }
    }

    /**
     * Returns early if a dialog is already showing, so a second response does not stack dialogs.
     * The service is the dismiss listener, and a banner that is already loaded is attached at
     * once.
     */
    private void showWeatherNews() {
        DebugLog.loge("showWeatherNews");
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        newsDialog = new WeatherNewsDialog();
        newsDialog.show(context, this);
        newsDialog.showAd(adView);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        if (newsDialog != null) {
            newsDialog.unbind();
            newsDialog = null;
        }
        stopSelf();
    }

    @Override
    protected void onHandleWork(Intent intent) {
        List<Address> addressLists = ApplicationModules.getAddressList(context);
        if (addressLists != null && !addressLists.isEmpty()) {
            try {
                address = addressLists.get(0);
                weatherEntity = ApplicationModules.getInstants().getWeatherData(context, ApplicationModules.getAddressId(address));

                // The cache window is 15 * 60 * 1000 = 900000 ms: an entry updated 600000 ms ago
                // is reused, while one updated 1200000 ms ago is fetched again.
                if (weatherEntity == null || System.currentTimeMillis() - weatherEntity.getUpdatedTime() > 15 * 60 * 1000) {
                    weatherRequest = new WeatherFetcher(RequestType.WEATHER_REQUEST, this);
                    weatherRequest.requestWeatherCached15Min(address.getGeometry().getLocation().getLat(),
                            address.getGeometry().getLocation().getLng(), 0);
                } else {
                    // Stored weather is turned back into JSON so it follows the same parse, save
                    // and show path as a network reply; this also refreshes its stored updated
                    // time.
                    String response = new Gson().toJson(weatherEntity);
                    onResponse(RequestType.WEATHER_REQUEST, response, "");
                }
            } catch (Exception e) {
                e.printStackTrace();
                stopSelf();
                return;
            }
            // Requested only after the weather step succeeds, so the banner may load before or
            // after the dialog appears.
            loadAd();
        } else {
            stopSelf();
        }
    }

    @Override
    public void onResponse(RequestType requestType, final String response, String strAddressId) {
        if (context == null){
            return;
        }
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (response != null && !response.isEmpty()) {
                try {
                    WeatherEntity result = WeatherUtils.parseWeather(response);
                    if (result != null) {
                        result.setAddressFormatted(address.getFormatted_address());
                        // The fifteen-minute check in onHandleWork compares against this stamp.
                        result.setUpdatedTime(System.currentTimeMillis());

                        if (address != null) {
                            ApplicationModules.getInstants().saveWeatherData(context, ApplicationModules.getAddressId(address), result);
                        }
                        Thread hourThread = new Thread(() -> WeatherUtils.notifyWeatherUpdated(context));
                        hourThread.run();
                    }
                    // Runs even when parsing returns null; the dialog then reads whatever weather
                    // is already stored for the address.
                    showWeatherNews();
                } catch (Exception e) {
                    e.printStackTrace();
                    stopSelf();
                }
            }

        }
    }

    @Override
    public void onError(RequestType type, int error_code, String error_description) {
        // A network error ends the job without showing the dialog.
        stopSelf();
    }
}
