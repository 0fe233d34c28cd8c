package com.dordeto.weather.forecast.radar.network;

/**
 * Callback that receives one request's success flag and its result object.
 */
public interface ResponseCallback {

    void onResponse(boolean isSuccess, Object result);
}
