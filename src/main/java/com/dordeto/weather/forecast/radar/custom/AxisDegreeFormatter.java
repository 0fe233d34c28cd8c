/*
 * Formats chart values as whole numbers and appends a suffix character on API 21 and above.
 */
package com.dordeto.weather.forecast.radar.custom;

import android.content.Context;
import android.os.Build;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class AxisDegreeFormatter implements IValueFormatter {
    /**
     * The context is accepted but neither stored nor used.
     */
    public AxisDegreeFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int index, ViewPortHandler handler) {
        // Rounds to the nearest integer; for example, 21.6 becomes 22 and -0.4 becomes 0.
        int degree = Math.round(value);
        String text = degree + "";
        // Degree suffix is only appended on API 21 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            text = degree + "\u1D52";
        return text.trim();
    }
}
