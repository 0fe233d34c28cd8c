/*
 * Stand-in for com.chanel.lib.RateDialogState from an unpublished rate-prompt library that no
 * registry serves. Written from the app's callers; only the members they call.
 */
package com.chanel.lib;

/**
 * Process-wide flag the rate prompt raises when it is done and the app should close; MainActivity
 * polls it, then lowers it and finishes.
 */
public final class RateDialogState {

    private static volatile boolean exitApp = false;

    private RateDialogState() {
    }

    public static boolean isExitApp() {
        return exitApp;
    }

    public static void setExitApp(boolean exit) {
        exitApp = exit;
    }
}
