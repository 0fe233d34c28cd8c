/*
 * Stores GET_PRO_APP_VERSION_DISABLE as true through SharedPreference, as
 * DisableProVersionListener does, and then calls AppActions.openProApp with the fragment's
 * context; the flag is written before the app is opened, and the dialog and button arguments are
 * unused.
 */
package com.dordeto.weather.forecast.radar.fragments;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import com.dordeto.weather.forecast.radar.utils.AppActions;
import com.utility.SharedPreference;

class DisableProVersionWithActionListener implements MaterialDialog.SingleButtonCallback {
    final NavigationDrawerFragment fragment;

    DisableProVersionWithActionListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(MaterialDialog dialog, DialogAction which) {
        SharedPreference.setBoolean(fragment.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
        AppActions.openProApp(fragment.getContext());
    }
}
