/*
 * Dialog button handler that sets GET_PRO_APP_VERSION_DISABLE, so MainActivity.checkProPrompt
 * stops counting launches and prompting.
 */
package com.dordeto.weather.forecast.radar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.utility.SharedPreference;

class ProPromptKeepListener implements MaterialDialog.SingleButtonCallback {
    final MainActivity activity;

    ProPromptKeepListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(activity.getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
