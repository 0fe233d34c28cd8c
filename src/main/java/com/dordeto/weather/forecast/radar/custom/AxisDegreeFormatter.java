package com.dordeto.weather.forecast.radar.custom;

import android.content.Context;
import android.os.Build;

import c.d.a.a.d.i;
import c.d.a.a.e.f_2;
import c.d.a.a.j.j;

/**
 * Chart axis label formatter that rounds the value to a whole degree.
 */
public class AxisDegreeFormatter implements f_2 {
    public AxisDegreeFormatter(Context context) {
    }

    @Override
    public String a(float value, i axis, int index, j handler) {
        // Rounds half up, e.g. 21.5 gives "22" and -0.4 gives "0".
        int degree = Math.round(value);
        String text = degree + "";
        // Degree suffix is only appended on API 21 and above
        if (Build.VERSION.SDK_INT >= 21)
            text = degree + "\u1D52";
        return text.trim();
    }
}
