/*
 * Reports a typed request's outcome: body plus extra data, or error code.
 */
package com.dordeto.weather.forecast.radar.network;

public interface NetworkCallback {
    void onResponse(RequestType requestType, String responseData, String extraData);
    void onError(RequestType requestType, int errorCode, String errorMessage);
}
