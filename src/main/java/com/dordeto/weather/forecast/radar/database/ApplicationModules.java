package com.dordeto.weather.forecast.radar.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

import com.dordeto.weather.forecast.radar.models.FamousCity;
import com.dordeto.weather.forecast.radar.models.location.Address;
import com.dordeto.weather.forecast.radar.models.location.Geometry;
import com.dordeto.weather.forecast.radar.models.location.Location;
import com.dordeto.weather.forecast.radar.models.search.SearchAddress;
import com.dordeto.weather.forecast.radar.models.search.SearchAddressEntity;
import com.dordeto.weather.forecast.radar.models.weather.WeatherEntity;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's stored data: forecasts by place and by day, answers of earlier place searches, the
 * famous-city list for searching without a network, and the list of places the screens page
 * through. Kept as JSON in a SharedPreferences file of its own; the reads and writes may run off
 * the main thread.
 */
public class ApplicationModules {

    /**
     * Passed to PreferenceHelper.saveKeyWeatherDataCurAllChange when the current location changed,
     * so its weather must be fetched again.
     */
    public static final int IS_NEED_UPDATE_CURRENT = 3;

    private static final String DATA_NAME = "com.dordeto.weather.forecast.radar.DATA";

    private static final String PREFIX_WEATHER = "WEATHER_";
    private static final String PREFIX_HOURLY_WEATHER = "HOURLY_WEATHER_";
    private static final String PREFIX_HOURLY_SAVED_TIME = "HOURLY_SAVED_TIME_";
    private static final String PREFIX_SEARCH = "SEARCH_";
    private static final String KEY_FAMOUS_CITIES = "FAMOUS_CITIES";

    /**
     * Forecasts of a chosen day older than this are dropped by clearOldDataOfHourlyWeather.
     */
    private static final long HOURLY_WEATHER_MAX_AGE = DateUtils.DAY_IN_MILLIS;

    /**
     * Most places a local search returns; the search screen shows no more than this.
     */
    private static final int MAX_LOCAL_RESULTS = 50;

    private static ApplicationModules instance;

    private final Gson gson = new Gson();

    /**
     * Runs local searches one after another, in the order asked.
     */
    private final ExecutorService searchExecutor = Executors.newSingleThreadExecutor();

    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Receives the places a local search found.
     */
    public interface SearchLocalListener {
        /**
         * Called on the main thread; queryKey is the query exactly as passed to searchLocal.
         */
        void onSuccess(String queryKey, List<Address> results);
    }

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    private static SharedPreferences getData(Context context) {
        return context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Stores the forecast under key (the place's "lat,lng"); the caller sets its updated time.
     */
    public void saveWeatherData(Context context, String key, WeatherEntity weather) {
        getData(context).edit().putString(PREFIX_WEATHER + key, gson.toJson(weather)).apply();
    }

    /**
     * The forecast last stored under key, with the updated time it was saved with; null when none
     * was.
     */
    public WeatherEntity getWeatherData(Context context, String key) {
        return gson.fromJson(getData(context).getString(PREFIX_WEATHER + key, null), WeatherEntity.class);
    }

    /**
     * Stores the forecast of a chosen day under key (String.valueOf of the day's time) and notes
     * when it was saved.
     */
    public void saveHourlyWeatherData(Context context, String key, WeatherEntity weather) {
        getData(context).edit()
                .putString(PREFIX_HOURLY_WEATHER + key, gson.toJson(weather))
                .putLong(PREFIX_HOURLY_SAVED_TIME + key, System.currentTimeMillis())
                .apply();
    }

    /**
     * The forecast stored by saveHourlyWeatherData for this day's time; null when none was.
     */
    public WeatherEntity getHourlyWeatherData(Context context, long time) {
        return gson.fromJson(getData(context).getString(PREFIX_HOURLY_WEATHER + String.valueOf(time), null),
                WeatherEntity.class);
    }

    /**
     * Drops the forecasts of chosen days saved more than a day ago.
     */
    public void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences data = getData(context);
        SharedPreferences.Editor editor = data.edit();
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : data.getAll().entrySet()) {
            String savedTimeKey = entry.getKey();
            if (savedTimeKey.startsWith(PREFIX_HOURLY_SAVED_TIME)
                    && now - (Long) entry.getValue() > HOURLY_WEATHER_MAX_AGE) {
                String key = savedTimeKey.substring(PREFIX_HOURLY_SAVED_TIME.length());
                editor.remove(savedTimeKey).remove(PREFIX_HOURLY_WEATHER + key);
            }
        }
        editor.apply();
    }

    /**
     * Stores the places a server search found, under their search key.
     */
    public void saveAddressSearched(Context context, SearchAddress searchAddress) {
        getData(context).edit().putString(PREFIX_SEARCH + searchAddress.key, gson.toJson(searchAddress)).apply();
    }

    /**
     * The famous-city list saved by saveFamousCities; empty until then.
     */
    public List<FamousCity> getFamousCities(Context context) {
        List<FamousCity> cities = gson.fromJson(getData(context).getString(KEY_FAMOUS_CITIES, null),
                new TypeToken<List<FamousCity>>() {
                }.getType());
        return cities == null ? new ArrayList<FamousCity>() : cities;
    }

    public void saveFamousCities(Context context, List<FamousCity> cities) {
        getData(context).edit().putString(KEY_FAMOUS_CITIES, gson.toJson(cities)).apply();
    }

    /**
     * Looks the query up without the network, on a background thread: first the places an earlier
     * server search for the same text found, then the famous cities whose name contains it; at
     * most 50 places. The listener is called on the main thread with the query exactly as given.
     */
    public void searchLocal(Context context, final String query, final SearchLocalListener listener) {
        final Context appContext = context.getApplicationContext();
        searchExecutor.execute(() -> {
            List<Address> results = findLocal(appContext, query);
            mainHandler.post(() -> listener.onSuccess(query, results));
        });
    }

    private List<Address> findLocal(Context context, String query) {
        String searchKey = WeatherUtils.getSearchKey(query);
        List<Address> results = new ArrayList<>();
        SearchAddress searched = gson.fromJson(getData(context).getString(PREFIX_SEARCH + searchKey, null),
                SearchAddress.class);
        if (searched != null && searched.results != null) {
            for (SearchAddressEntity entity : searched.results) {
                results.add(toAddress(entity.address_name, entity.latitude, entity.longitude));
            }
        }
        if (!searchKey.isEmpty()) {
            for (FamousCity city : getFamousCities(context)) {
                if (city.search_name.contains(searchKey) && !containsAddress(results, city.address_name)) {
                    results.add(toAddress(city.address_name, city.latitude, city.longitude));
                }
            }
        }
        return results.size() > MAX_LOCAL_RESULTS ? new ArrayList<>(results.subList(0, MAX_LOCAL_RESULTS)) : results;
    }

    private static boolean containsAddress(List<Address> addresses, String formattedAddress) {
        for (Address address : addresses) {
            if (formattedAddress.equalsIgnoreCase(address.getFormatted_address())) {
                return true;
            }
        }
        return false;
    }

    private static Address toAddress(String formattedAddress, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(formattedAddress);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /**
     * The detected current location, marked as such; null until one was detected.
     */
    public static Address getCurrentAddress(Context context) {
        Address address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, context);
        if (address != null) {
            address.isCurrentAddress = true;
        }
        return address;
    }

    /**
     * The places the screens page through: the current location first when its use is on and it
     * was detected (it may have no coordinates yet), then the saved places; never null.
     */
    public static ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> addresses = new ArrayList<>();
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address currentAddress = getCurrentAddress(context);
            if (currentAddress != null) {
                addresses.add(currentAddress);
            }
        }
        ArrayList<Address> savedAddresses = Preference.getAddressList(context);
        if (savedAddresses != null) {
            addresses.addAll(savedAddresses);
        }
        return addresses;
    }

    /**
     * The key the place's forecast is stored under ("lat,lng"); "" for a current location whose
     * coordinates are not known yet.
     */
    public static String getAddressId(Address address) {
        if (address.getGeometry() == null) {
            return "";
        }
        return WeatherUtils.buildAddressId(address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng());
    }
}
