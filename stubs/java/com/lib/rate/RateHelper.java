/*
 * Stand-in for com.lib.rate.RateHelper from an unpublished rate-prompt library that no registry
 * serves. Written from the app's one caller (MainActivity.onBack); the prompt is the plainest one
 * that keeps MainActivity's contract, not the original library's dialog.
 */
package com.lib.rate;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.chanel.lib.RateDialogActivity;
import com.chanel.lib.RateDialogState;

/**
 * Shows a "rate this app" prompt on leaving the app, a limited number of times.
 */
public final class RateHelper {

    private RateHelper() {
    }

    /**
     * Opens the prompt unless it has already been opened more than maxPrompts times, counting
     * each opening under RateDialogActivity.KEY_OPEN_COUNT (the counter MainActivity's
     * shouldShowRateDialog reads with the same limit). "Rate" opens the app's store page; however
     * the prompt is closed, it then raises RateDialogState.setExitApp(true), which MainActivity
     * waits for before finishing.
     *
     * @param maxPrompts the highest count at which the prompt still opens
     * @param option2    the original library's second setting (-1 at the caller); not used here
     * @param option3    the original library's third setting (5 at the caller); not used here
     * @param option4    the original library's fourth setting (-1 at the caller); not used here
     * @return true when the prompt was opened, false when the caller should exit on its own
     */
    public static boolean showRateIfNeeded(final Activity activity, int maxPrompts, int option2,
                                           int option3, int option4) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        SharedPreferences preferences = activity.getApplicationContext().getSharedPreferences(
                RateDialogActivity.PREFS_NAME, Context.MODE_PRIVATE);
        int openCount = preferences.getInt(RateDialogActivity.KEY_OPEN_COUNT, 0);
        if (openCount > maxPrompts) {
            return false;
        }
        preferences.edit().putInt(RateDialogActivity.KEY_OPEN_COUNT, openCount + 1).apply();

        new AlertDialog.Builder(activity)
                .setTitle("Rate this app")
                .setMessage("If you enjoy this app, please take a moment to rate it.")
                .setPositiveButton("Rate", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        openStorePage(activity);
                    }
                })
                .setNegativeButton("Exit", null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        RateDialogState.setExitApp(true);
                    }
                })
                .show();
        return true;
    }

    /**
     * Opens the app's page in the store app, or on the store's web site when no store app is
     * installed; when neither can open, nothing happens.
     */
    private static void openStorePage(Activity activity) {
        String packageName = activity.getPackageName();
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException noStore) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            } catch (ActivityNotFoundException noBrowser) {
                android.util.Log.e("RateHelper", "No app can open the store page", noBrowser);
            }
        }
    }
}
