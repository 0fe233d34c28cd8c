/*
 * Stand-in for com.chanel.lib.FeedbackMailer from an unpublished library that no registry serves.
 * Written from the app's callers; only the member they call.
 */
package com.chanel.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

/**
 * Opens the user's mail app on a message prepared for the given address.
 */
public final class FeedbackMailer {

    private FeedbackMailer() {
    }

    /**
     * Starts a mailto: compose intent with the address, subject and body filled in, through the
     * system chooser. A context that is not an Activity gets FLAG_ACTIVITY_NEW_TASK. When no app
     * can take the intent, nothing opens and the failure is logged.
     */
    public static void sendMail(Context context, String to, String subject, String body) {
        Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        mail.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
        mail.putExtra(Intent.EXTRA_SUBJECT, subject);
        mail.putExtra(Intent.EXTRA_TEXT, body);
        Intent chooser = Intent.createChooser(mail, subject);
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            Log.e("FeedbackMailer", "No app can send mail", e);
        }
    }
}
