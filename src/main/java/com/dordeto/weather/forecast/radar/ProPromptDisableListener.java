/*
 * Dialog button handler that permanently disables the pro-version prompt counted by
 * MainActivity.checkProPrompt, then notifies AppActions.onProPromptDisabled.
 */
package com.dordeto.weather.forecast.radar;

import c.a.a.b_2;

import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.utility.SharedPreference;

class ProPromptDisableListener implements c.a.a.f_2.m {
    final MainActivity activity;

    ProPromptDisableListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(c.a.a.f_2 dialog, b_2 which) {
        SharedPreference.setBoolean(activity.getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppActions.onProPromptDisabled(activity.getActivityContext());
    }
}
