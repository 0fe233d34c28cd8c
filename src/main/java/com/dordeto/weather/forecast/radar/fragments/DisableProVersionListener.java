/*
 * Sets GET_PRO_APP_VERSION_DISABLE to true through SharedPreference with the held fragment's
 * context whenever its callback method a runs; the dialog and button arguments are unused.
 */
package com.dordeto.weather.forecast.radar.fragments;

import c.a.a.b_2;
import c.a.a.f_2;

import com.utility.SharedPreference;

class DisableProVersionListener implements f_2.m {
    final NavigationDrawerFragment fragment;

    DisableProVersionListener(NavigationDrawerFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void a(f_2 dialog, b_2 which) {
        SharedPreference.setBoolean(fragment.getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
    }
}
