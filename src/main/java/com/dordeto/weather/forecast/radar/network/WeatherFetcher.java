/*
 * Fetches forecast data over Volley for a coordinate and reports each outcome to a NetworkCallback
 * with a request type and an extra string. The two cached entry points skip the network and report
 * error -101 when the given update time is within 30 or 15 minutes of now; otherwise they call
 * requestWeather. A separate time-based hourly request runs beside it, and while one is in flight
 * the main request is refused. Each request sets a pending flag cleared by its reply and arms a
 * 10-second timeout that cancels and reports -101 if the flag is still set.
 */
package com.dordeto.weather.forecast.radar.network;

import android.os.Handler;
import android.util.Log;

import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;

public class WeatherFetcher {
   /**
    * Created on first use, on the requesting thread's Looper.
    */
   private Handler handler = null;
   private Handler hourlyHandler = null;
   private NetworkCallback listener;
   private RequestType requestType = RequestType.WEATHER_REQUEST;
   private RequestType hourlyRequestType = RequestType.WEATHER_REQUEST_HOURLY;

   /**
    * Each is true from send until reply; the timers act only while it is set.
    */
   private boolean isRequestPending = false;
   private boolean isHourlyRequestPending = false;

   /**
    * Returned unchanged with every main reply and error; hourly results carry the requested time
    * instead.
    */
   private String extraData = "";

   public WeatherFetcher(RequestType requestType, NetworkCallback listener) {
      this.listener = listener;
      this.requestType = requestType;
   }

   public WeatherFetcher(NetworkCallback listener) {
      this.listener = listener;
   }

   /**
    * Example: an updatedTime 20 minutes old is 1,200,000 ms, under 1,800,000, so nothing is sent
    * and the listener gets -101 with extraData; 0 or less always requests.
    */
   public void requestWeatherCached30Min(double locationLat, double locationLng, long updatedTime) {
      if (updatedTime > 0 &&
              (System.currentTimeMillis() - updatedTime < 30 * 60 * 1000)) {
         Log.e(WeatherFetcher.class.getSimpleName(), "\n" +
                 "RETURN WHEN request lower 30 minutes:: " +
                 "\nCurrent Time: " +
                 WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") +
                 "\nUpdated Time: " +
                 WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

         if (listener != null) {
            listener.onError(requestType, -101, extraData);
         }
         return;
      }

      requestWeather(locationLat, locationLng);
   }

   public void setExtraData(String extraData) {
      this.extraData = extraData;
   }

   /**
    * Same rule with a 900,000 ms window, so that 20-minute-old time would request here.
    */
   public void requestWeatherCached15Min(double locationLat, double locationLng, long updatedTime) {
      DebugLog.loge("getWeatherData");

      if (updatedTime > 0 &&
              (System.currentTimeMillis() - updatedTime < 15 * 60 * 1000)) {
         Log.d(WeatherFetcher.class.getSimpleName(), "\n" +
                 "RETURN WHEN request lower 15 minutes:: " +
                 "\nCurrent Time: " +
                 WeatherUtils.formatDate(System.currentTimeMillis(), "HH:mm:ss") +
                 "\nUpdated Time: " +
                 WeatherUtils.formatDate(updatedTime, "HH:mm:ss"));

         if (listener != null) {
            listener.onError(requestType, -101, extraData);
         }
         return;
      }

      requestWeather(locationLat, locationLng);
   }

   /**
    * Changing this decides whether the pending timeout still cancels and reports.
    */
   public void setRequestPending(boolean requestPending) {
      isRequestPending = requestPending;
   }

   /**
    * Blocked while an hourly request is in flight. Marks the request pending until its reply, so
    * the 10-second timeout can cancel it.
    */
   private void requestWeather(double locationLat, double locationLng) {
      if (isHourlyRequestPending) {
         if (listener != null) {
            listener.onError(requestType, -101, extraData);
         }
         return;
      }

      isRequestPending = true;

      String url = WeatherUrls.buildForecastUrl(locationLat, locationLng);
      // Tagging by type lets fetchers of different types be cancelled apart, while two of the same
      // type share a tag.
      new VolleyRequester().sendGetRequest(url, ("GET_WEATHER_DATA" + requestType.toString()).intern(), true, new ResponseCallback() {
         @Override
         public void onResponse(boolean isSuccess, Object result) {
            isRequestPending = false;
            // A reply counts only if it contains both "timezone" and "hourly"; anything else
            // reports -101.
            if (isSuccess) {
               String response = String.valueOf(result);
               if (response != null && !response.isEmpty() &&
                       response.contains("timezone") &&
                       response.contains("hourly")) {
                  if (listener != null) {
                     listener.onResponse(requestType, response, extraData);
                  }
                  return;
               }
            }

            if (listener != null) {
               listener.onError(requestType, -101, extraData);
            }
         }
      });

      if (handler == null) {
         handler = new Handler();
      }

      // Removing first keeps a single timer, timed from the latest request.
      handler.removeCallbacks(timeoutRunnable);
      handler.postDelayed(timeoutRunnable, 10000);
   }

   public void requestWeatherHourly(double locationLat, double locationLng, long time) {
      // A second hourly call while one is pending fails at once; main requests never block this
      // one.
      if (isHourlyRequestPending) {
         if (listener != null) {
            listener.onError(hourlyRequestType, -101, "");
         }
         return;
      }

      isHourlyRequestPending = true;

      new VolleyRequester().sendGetRequest(WeatherUrls.buildForecastTimeUrl(locationLat, locationLng, time), ("GET_WEATHER_DATA" + hourlyRequestType.toString()).intern(), true, new ResponseCallback() {
         @Override
         public void onResponse(boolean isSuccess, Object result) {
            isHourlyRequestPending = false;
            if (isSuccess) {
               String response = String.valueOf(result);
               if (response != null && !response.isEmpty() &&
                       response.contains("timezone") &&
                       response.contains("hourly")) {
                  if (listener != null) {
                     // The requested time comes back as the extra string so the caller can match
                     // the reply to its request.
                     listener.onResponse(hourlyRequestType, response, String.valueOf(time));
                  }
                  return;
               }
            }

            if (listener != null) {
               listener.onError(hourlyRequestType, -101, "");
            }
         }
      });

      if (hourlyHandler == null) {
         hourlyHandler = new Handler();
      }

      hourlyHandler.removeCallbacks(hourlyTimeoutRunnable);
      hourlyHandler.postDelayed(hourlyTimeoutRunnable, 10000);
   }


   /**
    * Fires after 10 s. It cancels by the tag the request was sent with ("GET_WEATHER_DATA" plus the
    * request type) and reports error -101. Volley matches tags by identity, so the composed tags are
    * interned, like the literal tags of the other requests.
    */
   Runnable timeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (isRequestPending) {
            DebugLog.loge("Cancel get weather data");
            BaseApplication.getInstance().getRequestQueue().cancelAll(("GET_WEATHER_DATA" + requestType.toString()).intern());

            if (listener != null) {
               listener.onError(requestType, -101, extraData);
            }
         }
      }
   };

   /**
    * Hourly twin of timeoutRunnable, with the hourly tag and empty extra data.
    */
   Runnable hourlyTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (isHourlyRequestPending) {
            DebugLog.loge("Cancel get weather data hourly");
            BaseApplication.getInstance().getRequestQueue().cancelAll(("GET_WEATHER_DATA" + hourlyRequestType.toString()).intern());

            if (listener != null) {
               listener.onError(hourlyRequestType, -101, "");
            }
         }
      }
   };
}
