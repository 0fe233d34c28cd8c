/*
 * Dialog button handler that sets GET_PRO_APP_VERSION_DISABLE, so MainActivity.checkProPrompt
 * stops counting launches and prompting.
 */
package com.dordeto.weather.forecast.radar;

import c.a.a.b_2;

import com.utility.SharedPreference;

class ProPromptKeepListener implements c.a.a.f_2.m {
    final MainActivity activity;

    ProPromptKeepListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void a(c.a.a.f_2 dialog, b_2 which) {
        SharedPreference.setBoolean(activity.getActivityContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
