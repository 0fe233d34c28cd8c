package com.dordeto.weather.forecast.radar.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.dordeto.weather.forecast.radar.pro.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds the app's banners and interstitials. Every create method starts loading at once and
 * reports the result to the given listener; callers decide whether ads are wanted at all.
 */
public class AdUtils {

    /**
     * The request every ad load uses.
     */
    public static final AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * A standard banner (320x50 dp) for the given unit, e.g. the radar screen's.
     */
    public static AdView createBannerAd(Context context, String adId, AdListener listener) {
        return newAdView(context, adId, AdSize.BANNER, listener);
    }

    /**
     * A standard banner for the daily weather news card, on the app's main banner unit.
     */
    public static AdView createBannerAd(Context context, AdListener listener) {
        return createBannerAd(context, context.getString(R.string.banner_id_main_retry_0), listener);
    }

    /**
     * A medium rectangle (300x250 dp) for the given unit, for the home page and the exit dialog
     * ("banner_medium_ad_*" units).
     */
    public static AdView createBanner(Context context, String adId, AdListener listener) {
        return newAdView(context, adId, AdSize.MEDIUM_RECTANGLE, listener);
    }

    /**
     * The full-width home banner for the given unit ("banner_id_main_*" units).
     */
    public static AdView createHomeBanner(Context context, String adId, AdListener listener) {
        return newAdView(context, adId, AdSize.SMART_BANNER, listener);
    }

    /**
     * The banner of the weather news card shown by the news service: the same ad as the news
     * card's createBannerAd.
     */
    public static AdView createAdView(Context context, AdListener listener) {
        return createBannerAd(context, listener);
    }

    /**
     * An interstitial for the given unit, already loading; show it once isLoaded().
     */
    public static InterstitialAd createInterstitial(Context context, String adId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adId);
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /**
     * Moves the banner into the container as its only child, taking it out of any earlier parent
     * first. Nothing happens when either is null (no ad loaded yet, or no such container).
     */
    public static void attachBanner(LinearLayout container, View banner) {
        if (container == null || banner == null) {
            return;
        }
        if (banner.getParent() instanceof ViewGroup) {
            ((ViewGroup) banner.getParent()).removeView(banner);
        }
        container.removeAllViews();
        container.addView(banner);
    }

    private static AdView newAdView(Context context, String adId, AdSize adSize, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdUnitId(adId);
        adView.setAdSize(adSize);
        adView.setAdListener(listener);
        adView.loadAd(adRequest);
        return adView;
    }
}
