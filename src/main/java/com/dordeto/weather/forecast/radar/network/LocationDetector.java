/*
 * Finds the device location from its network address and reports through a NetworkCallback under
 * CURRENT_LOCATION_IP. When no API key is saved, detectLocation first fetches one, saves it to
 * PreferenceHelper and calls itself again to send the lookup. Each request arms a timeoutMs timer
 * on the handler that cancels it by tag and reports -101, and each reply removes both timers.
 * Volatile flags shared by replies and timers mark which request is in flight.
 */
package com.dordeto.weather.forecast.radar.network;

import android.content.Context;
import android.os.Handler;

import com.dordeto.weather.forecast.radar.database.PreferenceHelper;
import com.utility.DebugLog;

public class LocationDetector {
   /**
    * Shared by all instances; applies to both the key request and the location lookup.
    */
   private static int timeoutMs = 10000;

   private Handler handler = null;

   /**
    * Never reset, so each instance asks for a key at most once; later calls send the lookup even
    * with an empty key.
    */
   private boolean apiKeyRequested = false;

   private NetworkCallback listener;

   private RequestType requestType = RequestType.CURRENT_LOCATION_IP;

   private volatile boolean isDetecting = false;
   /**
    * Each idle flag is false only while its request awaits a reply, which the matching timer
    * checks before cancelling.
    */
   private volatile boolean isApiKeyIdle = true;
   private volatile boolean isNetworkIdle = true;

   public LocationDetector(NetworkCallback listener) {
      this.listener = listener;
      // Handler() uses the constructing thread's Looper, so construct this on a thread that has
      // one.
      handler = new Handler();
   }

   public boolean isDetecting() {
      return isDetecting;
   }

   public void detectLocation(Context context) {
      // A null context returns with no callback at all.
      if (context == null) {
         return;
      }

      String apiKeyFindLocation = PreferenceHelper.getApiKeyFindLocation(context);
      if (apiKeyFindLocation.isEmpty() && !apiKeyRequested) {

         requestApiKey(context);
         return;
      }

      DebugLog.logd("getAddressFromNetwork");

      isNetworkIdle = false;
      isDetecting = true;

      new VolleyRequester().sendRequestWithContext(context, WeatherUrls.buildIpFindUrl(apiKeyFindLocation), "GET_ADDRESS_FROM_NETWORK", true, new ResponseCallback() {
         @Override
         public void onResponse(boolean isSuccess, Object result) {
            isDetecting = false;
            isNetworkIdle = true;

            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);

            if (isSuccess) {
               DebugLog.logd("response: " + result);

               // Success needs a reply containing "country_code"; the raw text goes to the
               // listener with empty extra data.
               if (result == null || String.valueOf(result).isEmpty() ||
                       !String.valueOf(result).contains("country_code")) {
                  if (listener != null) {
                     listener.onError(requestType, -101, "Detect current location failed.");
                  }
                  return;
               }

               listener.onResponse(requestType, String.valueOf(result), "");
               return;
            }

            if (listener != null) {
               listener.onError(requestType, -101, "Detect current location failed.");
            }

         }
      });

      // Clears either armed timer before arming the lookup timer, keeping one pending; an
      // exception here leaves none armed.
      try {
         handler.removeCallbacks(networkTimeoutRunnable);
         handler.removeCallbacks(apiKeyTimeoutRunnable);
         handler.postDelayed(networkTimeoutRunnable, timeoutMs);
      } catch (Exception ex) {
      }
   }

   private void requestApiKey(Context context) {
      apiKeyRequested = true;

      isApiKeyIdle = false;
      isDetecting = true;

      new VolleyRequester().sendGetRequest(WeatherUrls.buildIpLookupUrl(), "REQUEST_TAG_GET_KEY", true, new ResponseCallback() {

         @Override
         public void onResponse(boolean isSuccess, Object result) {
            isApiKeyIdle = true;

            handler.removeCallbacks(networkTimeoutRunnable);
            handler.removeCallbacks(apiKeyTimeoutRunnable);

            if (isSuccess) {
               String apiKey = String.valueOf(result);
               DebugLog.logd("apiKey received");
               // An empty reply, or one that reads as Volley error or exception text, is not taken
               // as a key.
               if (apiKey.isEmpty() || apiKey.contains("com.android.volley") ||
                       apiKey.contains("Exception")) {
                  if (listener != null) {
                     isDetecting = false;
                     listener.onError(requestType, -101, "Detect current location failed.");
                  }
                  return;
               }

               // Saves only a changed key, then re-enters detectLocation, which now reads it and
               // skips the key step.
               if (!apiKey.equals(PreferenceHelper.getApiKeyFindLocation(context))) {
                  PreferenceHelper.saveApiKeyFindLocation(context, apiKey);
               }

               detectLocation(context);
               return;
            }

            isDetecting = false;

            if (listener != null) {
               listener.onError(requestType, -101, "Detect current location failed.");
            }
         }
      });

      try {
         handler.removeCallbacks(networkTimeoutRunnable);
         handler.removeCallbacks(apiKeyTimeoutRunnable);
         handler.postDelayed(apiKeyTimeoutRunnable, timeoutMs);
      } catch (Exception ex) {
      }
   }

   /**
    * Fires timeoutMs after the lookup; if no reply has come it cancels requests tagged
    * "GET_ADDRESS_FROM_NETWORK" and reports -101.
    */
   Runnable networkTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (!isNetworkIdle) {
            isDetecting = false;
            DebugLog.loge("Cancel get location from network");
            BaseApplication.getInstance().getRequestQueue().cancelAll("GET_ADDRESS_FROM_NETWORK");

            if (listener != null) {
               listener.onError(requestType, -101, "Detect current location failed.");
            }
         }
      }
   };

   Runnable apiKeyTimeoutRunnable = new Runnable() {
      @Override
      public void run() {
         if (!isApiKeyIdle) {
            isDetecting = false;
            DebugLog.loge("Cancel get API key");
            BaseApplication.getInstance().getRequestQueue().cancelAll("REQUEST_TAG_GET_KEY");

            if (listener != null) {
               listener.onError(requestType, -101, "Detect current location failed.");
            }
         }
      }
   };
}
