/*
 * Stand-in for com.chanel.lib.RateDialogActivity from an unpublished rate-prompt library that no
 * registry serves. The app only reads two of its constants and never starts it, so the stand-in
 * holds just those names and is not an Activity.
 */
package com.chanel.lib;

/**
 * Where the rate prompt keeps its counter: an int under KEY_OPEN_COUNT in the private preferences
 * file PREFS_NAME. com.lib.rate.RateHelper adds one each time it opens the prompt;
 * MainActivity.shouldShowRateDialog reads it.
 */
public final class RateDialogActivity {

    public static final String PREFS_NAME = "com.chanel.lib.RATE_DIALOG";
    public static final String KEY_OPEN_COUNT = "KEY_OPEN_COUNT";

    private RateDialogActivity() {
    }
}
