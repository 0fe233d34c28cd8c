/*
 * Stand-in for com.utility.DebugLog, a logging helper from an unpublished utility library that no
 * registry serves. Written from the app's callers; only the members they call.
 */
package com.utility;

import android.util.Log;

/**
 * Static logging shortcuts over android.util.Log under one tag. They never throw: a null message
 * is logged as "null".
 */
public final class DebugLog {

    private static final String TAG = "DebugLog";

    private DebugLog() {
    }

    /**
     * Logs the message at debug level.
     */
    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }

    /**
     * Logs the message at error level.
     */
    public static void loge(String message) {
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs the throwable's message and stack trace at error level.
     */
    public static void loge(Throwable throwable) {
        Log.e(TAG, String.valueOf(throwable), throwable);
    }
}
