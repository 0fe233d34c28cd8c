/*
 * Stand-in for com.google.android.gms.ads.InterstitialAd (play-services-ads 19.x API), which no
 * registry here serves. The ad service is not rebuilt: every load fails with no fill, so there is
 * never an ad to show. Only the members the app uses.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

/**
 * A full-screen ad. loadAd reports onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the listener
 * on the main thread, after the call returns; isLoaded() stays false.
 */
public final class InterstitialAd {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Requests an ad; as in the SDK, the unit id must be set first.
     *
     * @throws IllegalStateException when the unit id is missing
     */
    public void loadAd(AdRequest request) {
        if (adUnitId == null) {
            throw new IllegalStateException(
                    "The ad unit ID must be set on InterstitialAd before loadAd is called.");
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    /**
     * No ad is ever filled by this stand-in.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Shows the loaded ad; with none loaded it only logs, as the SDK does.
     */
    public void show() {
        if (!isLoaded()) {
            Log.w("Ads", "The interstitial has not loaded.");
        }
    }
}
