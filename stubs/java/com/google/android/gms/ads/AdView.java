/*
 * Stand-in for com.google.android.gms.ads.AdView (play-services-ads 19.x API), which no registry
 * here serves. The ad service is not rebuilt: every load fails with no fill, so the view never
 * shows an ad. Only the members the app uses.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.FrameLayout;

/**
 * A banner view. loadAd reports onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the listener on
 * the main thread, after the call returns.
 */
public class AdView extends FrameLayout {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Runnable reportNoFill = new Runnable() {
        @Override
        public void run() {
            if (adListener != null) {
                adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            }
        }
    };
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Requests an ad; as in the SDK, the size and unit id must be set first.
     *
     * @throws IllegalStateException when the size or the unit id is missing
     */
    public void loadAd(AdRequest request) {
        if (adSize == null || adUnitId == null) {
            throw new IllegalStateException(
                    "The ad size and ad unit ID must be set before loadAd is called.");
        }
        mainHandler.post(reportNoFill);
    }

    /**
     * Drops any load result still to be reported; the view is not to be used afterwards.
     */
    public void destroy() {
        mainHandler.removeCallbacks(reportNoFill);
    }
}
