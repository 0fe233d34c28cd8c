/*
 * Stand-in for com.google.android.gms.ads.AdListener (play-services-ads 19.x API), which no
 * registry here serves. The ad service is not rebuilt: every load in this stand-in fails with no
 * fill. Only the members the app uses.
 */
package com.google.android.gms.ads;

/**
 * Receives ad events. Every method does nothing unless overridden, as in the SDK, so listeners
 * override only the events they care about.
 */
public abstract class AdListener {

    public void onAdLoaded() {
    }

    /**
     * @param errorCode one of the AdRequest.ERROR_CODE_* values
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdOpened() {
    }

    public void onAdClosed() {
    }

    public void onAdClicked() {
    }

    public void onAdLeftApplication() {
    }
}
