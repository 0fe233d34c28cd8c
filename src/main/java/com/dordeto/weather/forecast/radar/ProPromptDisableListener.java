/*
 * Dialog button handler that permanently disables the pro-version prompt counted by
 * MainActivity.checkProPrompt, then notifies AppActions.onProPromptDisabled.
 */
package com.dordeto.weather.forecast.radar;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.utility.SharedPreference;

class ProPromptDisableListener implements MaterialDialog.SingleButtonCallback {
    final MainActivity activity;

    ProPromptDisableListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(activity.getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppActions.onProPromptDisabled(activity.getActivityContext());
    }
}
