/*
 * Stand-in for com.google.android.gms.ads.AdRequest (play-services-ads 19.x API), which no
 * registry here serves. The ad service is not rebuilt. Only the members the app uses.
 */
package com.google.android.gms.ads;

/**
 * A request for an ad, made with {@link Builder}. The stand-in's request carries no targeting.
 */
public final class AdRequest {

    /**
     * The load succeeded but no ad was available; every load in this stand-in ends this way.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
