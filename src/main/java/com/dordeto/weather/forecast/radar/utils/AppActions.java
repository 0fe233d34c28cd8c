package com.dordeto.weather.forecast.radar.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dordeto.weather.forecast.radar.pro.R;

/**
 * Store and share actions of the drawer, the home page and the lock screen. The store pages are
 * those of this package (and its publisher) on Google Play; the Play Store app opens them when
 * it is installed, the browser otherwise. From a service or receiver the screens open in a new
 * task.
 */
public class AppActions {

    private static final String STORE_APP_DETAILS = "market://details?id=";
    private static final String STORE_WEB_DETAILS = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens this app's store page so the user can rate it.
     */
    public static void rateApp(Context context) {
        openDetailsPage(context, context.getPackageName());
    }

    /**
     * Lets the user send a link to this app's store page with any app that shares text.
     */
    public static void shareApp(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name));
        send.putExtra(Intent.EXTRA_TEXT, STORE_WEB_DETAILS + context.getPackageName());
        startActivity(context, Intent.createChooser(send, context.getString(R.string.lbl_share)));
    }

    /**
     * Opens the store's list of this publisher's apps. The publisher is the package name's
     * second part, e.g. "dordeto" for com.dordeto.weather.forecast.radar.
     */
    public static void openMoreApps(Context context) {
        String publisher = Uri.encode(context.getPackageName().split("\\.")[1]);
        openStorePage(context, "market://search?q=pub:" + publisher,
                "https://play.google.com/store/search?q=pub:" + publisher + "&c=apps");
    }

    /**
     * Opens the store page of the pro version: this package with ".pro" at the end (this
     * package itself when it already is the pro one).
     */
    public static void openProApp(Context context) {
        String packageName = context.getPackageName();
        if (!packageName.endsWith(".pro")) {
            packageName = packageName + ".pro";
        }
        openDetailsPage(context, packageName);
    }

    /**
     * The user accepted the pro-version prompt, which will not come back: take them to the pro
     * version, as the drawer's prompt does.
     */
    public static void onProPromptDisabled(Context context) {
        openProApp(context);
    }

    private static void openDetailsPage(Context context, String packageName) {
        openStorePage(context, STORE_APP_DETAILS + packageName, STORE_WEB_DETAILS + packageName);
    }

    /**
     * Opens the page in the store app, or in the browser when no store app takes it.
     */
    private static void openStorePage(Context context, String storeUrl, String webUrl) {
        try {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(storeUrl)));
        } catch (ActivityNotFoundException e) {
            startActivity(context, new Intent(Intent.ACTION_VIEW, Uri.parse(webUrl)));
        }
    }

    private static void startActivity(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
