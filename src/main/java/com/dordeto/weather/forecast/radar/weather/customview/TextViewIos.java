package com.dordeto.weather.forecast.radar.weather.customview;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * Text view of the large temperature on the weather news screens, styled from its layout.
 */
public class TextViewIos extends AppCompatTextView {

    public TextViewIos(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
