/*
 * Builds Volley GET string requests and puts them on the shared queue kept by BaseApplication,
 * under a tag that lets a caller first cancel earlier requests with the same tag. Each of the four
 * methods reads the body as UTF-8 in its own parseNetworkResponse, turns caching off and reports
 * through a listener pair. Two methods call a ResponseCallback's onResponse with a boolean first
 * argument. The other two call a NetworkCallback with the RequestType and a numeric error code.
 * Three of them pass bodies through WeatherUtils.decodeResponse and make one 5000 ms attempt with
 * no retry; sendRequestWithContext keeps the raw body and Volley's default retry policy.
 */
package com.dordeto.weather.forecast.radar.network;

import android.content.Context;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;
import com.dordeto.weather.forecast.radar.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Network wrapper which uses the Volley library to submit a query to the given URL, and calls
 * the callback with the result.
 */
public class VolleyRequester {
    /**
     * Queues a GET whose decoded body goes to callback.onResponse(true, ...), with a null decode
     * result replaced by an empty string. The error listener also passes true, together with the
     * VolleyError object itself rather than a string.
     */
    public void sendGetRequest(String url, String tag, boolean isCancelRequest, ResponseCallback callback) {
        com.android.volley.Request<String> request = new com.android.volley.toolbox.StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // Decoding runs here in the listener, after parseNetworkResponse has
                        // already turned the raw bytes into a UTF-8 string.
                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + response);
                        if (callback != null) {
                            callback.onResponse(true, response == null ? "" : response);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                DebugLog.loge("TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {
                    callback.onResponse(true, error);
                }
            }
        }) {
            // Replaces StringRequest's own parsing, so the body is always read as UTF-8 instead of
            // the charset named in the Content-Type header (ISO-8859-1 when none is given). Cache
            // headers are still parsed into the response entry, although caching is off.
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return com.android.volley.Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    // If building the string or parsing the headers throws, null is returned in
                    // place of a Response object.
                    return null;
                }
            }
        };
        // Sets a 5000 ms timeout, zero retries and a backoff multiplier of 0. A slow server
        // therefore ends in a TimeoutError after a single attempt, instead of Volley's default of
        // one retry with a 2500 ms timeout.
        request.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000,
                0, 0));
        // With caching off, every call reaches the network, and Volley neither reads nor writes
        // its disk cache for this request.
        request.setShouldCache(false);
        try {
            // Cancelling by tag before adding drops any still-pending request queued under the
            // same tag, so only the newest one reports back; Volley calls no listener for a
            // cancelled request.
            if(isCancelRequest){
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            // If getting the application instance or queuing throws, the exception is ignored:
            // nothing is sent and the callback is never called.
            BaseApplication.getInstance().addToRequestQueue(request, tag);
        } catch (Exception e) {
        }
        DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
    }

    /**
     * Sends a GET request to the given URL and calls the callback function with the result.
     *
     * @param url              The fully-formed URL to request.
     * @param tag              A tag for this request.
     * @param isCancelRequest  Whether pending requests with the same tag are cancelled first.
     * @param requestType      A RequestType representing the type of the request being made.
     * @param callback         Receives the response or an error code.
     */
    public void sendTypedRequest(String url, String tag, boolean isCancelRequest,
                                 NetworkCallback callback, RequestType requestType) {
        Request<String> volleyRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        response = WeatherUtils.decodeResponse(response);
                        DebugLog.logd("response: " + response);
                        if (callback != null) {
                            // extraData is always an empty string here; sendTypedRequestWithData
                            // passes its own data in this slot instead.
                            callback.onResponse(requestType, response, "");
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                if (callback != null) {
                    // The checks run from specific to general, because in Volley NoConnectionError
                    // is a subclass of NetworkError. Testing NetworkError first would report every
                    // no-connection failure as 102 instead of 201. The message is always "Network
                    // Error", so callers must branch on the code. Example: a reply slower than
                    // 5000 ms ends as a TimeoutError and reports 408.
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else {
                        // A ParseError, or any other VolleyError such as one raised while parsing.
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return com.android.volley.Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        volleyRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000,
                0, 0));
        volleyRequest.setShouldCache(false);
        try {
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(volleyRequest, tag);
        } catch (Exception e) {
        }
    }

    /**
     * Sends a GET request to the given URL and calls the callback function with the result.
     *
     * @param url              The fully-formed URL to request.
     * @param tag              A tag for this request.
     * @param isCancelRequest  Whether pending requests with the same tag are cancelled first.
     * @param requestType      A RequestType representing the type of the request being made.
     * @param callback         Receives the response or an error code.
     */
    public void sendTypedRequestWithData(String url, String tag, boolean isCancelRequest,
                                               NetworkCallback callback, RequestType requestType, String data) {
        Request<String> volleyRequest = new StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        DebugLog.logd("response: " + WeatherUtils.decodeResponse(response));
                        if (callback != null) {
                            // The callback receives the decoded body, and the caller's data comes
                            // back unchanged as extraData, so a reply can be matched to what was
                            // passed in with the request.
                            callback.onResponse(requestType, WeatherUtils.decodeResponse(response), data);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.e("VolleyError", error.toString());
                DebugLog.loge("TIME: "+ UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss") + "\n" + error);
                if (callback != null) {
                    // Uses the same error codes in the same subclass-safe order as
                    // sendTypedRequest.
                    if (error instanceof TimeoutError) {
                        callback.onError(requestType, 408, "Network Error");
                    } else if (error instanceof NoConnectionError) {
                        callback.onError(requestType, 201, "Network Error");
                    } else if (error instanceof AuthFailureError) {
                        callback.onError(requestType, 401, "Network Error");
                    } else if (error instanceof ServerError) {
                        callback.onError(requestType, 100, "Network Error");
                    } else if (error instanceof NetworkError) {
                        callback.onError(requestType, 102, "Network Error");
                    } else {
                        callback.onError(requestType, 103, "Network Error");
                    }
                }
            }
        }) {
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return com.android.volley.Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };
        volleyRequest.setRetryPolicy(new com.android.volley.DefaultRetryPolicy(5000,
                0, 0));
        volleyRequest.setShouldCache(false);
        try {
            if(isCancelRequest){
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(volleyRequest, tag);
            // This timing log is written only when queuing succeeds, since it sits inside the try.
            DebugLog.loge("getResponseFromRequestGet TIME: " + UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm:ss"));
        } catch (Exception e) {
        }
    }

    /**
     * Queues a GET whose body is handed over exactly as parsed, without decodeResponse. Success
     * calls onResponse(true, body). Failure calls onResponse(false, text), where the text comes
     * from String.valueOf and is "null" for a null error.
     */
    public void sendRequestWithContext(Context context, String url, String tag, boolean isCancelRequest, ResponseCallback callback) {
        com.android.volley.Request<String> volleyRequest  = new StringRequest(com.android.volley.Request.Method.GET, url,
                new com.android.volley.Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        if (callback != null) {
                            callback.onResponse(true, response);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (callback != null) {
                    callback.onResponse(false, String.valueOf(error));
                }
            }
        }) {
            @Override
            protected com.android.volley.Response<String> parseNetworkResponse(NetworkResponse response) {
                String parsed;
                try {
                    parsed = new String(response.data, "UTF-8");
                    return com.android.volley.Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
                } catch (Exception e) {
                    return null;
                }
            }
        };

        // No retry policy is set here, so Volley's default timeout and retry count apply, unlike
        // the single 5000 ms attempt of the other methods.
        volleyRequest.setShouldCache(false);
        try {
            if (isCancelRequest) {
                BaseApplication.getInstance().getRequestQueue().cancelAll(tag);
            }
            BaseApplication.getInstance().addToRequestQueue(volleyRequest, tag);
        } catch (Exception e) {
        }
    }

}
