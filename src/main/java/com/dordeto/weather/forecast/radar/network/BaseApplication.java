package com.dordeto.weather.forecast.radar.network;

import android.text.TextUtils;

import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.dordeto.weather.forecast.radar.widgets.WidgetStateCache;

/**
 * Application singleton that owns the shared Volley queue and the foreground flag.
 */
public class BaseApplication extends MultiDexApplication {
    public static final String TAG = BaseApplication.class.getSimpleName();

    private RequestQueue requestQueue;

    private static BaseApplication instance;

    /**
     * Whether MainActivity is resumed: it starts false, since a process started by an alarm or a
     * widget has no screen in front, and changes only through setForeground and setBackground.
     */
    private static boolean isForeground = false;

    public static void setBackground() {
        isForeground = false;
    }

    public static void setForeground() {
        isForeground = true;
    }

    /**
     * This method returns instance of BaseApplication class
     *
     * @return instance of BaseApplication class
     */
    public static synchronized BaseApplication getInstance() {
        if (instance == null) {
            instance = new BaseApplication();
        }
        return instance;
    }

    public static boolean isForeground() {
        return isForeground;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that getInstance() returns the live application during the
        // initialisation below.
        instance = this;

        MultiDex.install(this);

        // Each widget step has its own try block, so a failed clock registration does not stop the
        // widget redraw and neither stops startup.
        try {
            WidgetStateCache.registerClockReceiver(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        try {
            WeatherUtils.updateWidgets(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Runtime.getRuntime().gc();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    /**
     * This method returns instance of RequestQueue class
     *
     * @return instance of RequestQueue class
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * This method should be called to send a request to the server
     *
     * @param request request to send over the network
     * @param tag     request tag
     */
    public <T> void addToRequestQueue(Request<T> request, String tag) {
        // An empty or null tag falls back to TAG, so every request can still be cancelled by tag.
        request.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
        getRequestQueue().add(request);
    }

}
