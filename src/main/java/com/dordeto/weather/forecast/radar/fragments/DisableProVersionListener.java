/*
 * Sets GET_PRO_APP_VERSION_DISABLE to true through SharedPreference with the held fragment's
 * context whenever its onClick callback runs; the dialog and button arguments are unused.
 */
package com.dordeto.weather.forecast.radar.fragments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.utility.SharedPreference;

class DisableProVersionListener implements MaterialDialog.SingleButtonCallback {
    final NavigationDrawerFragment fragment;

    DisableProVersionListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(fragment.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
