/*
 * Frame-layout base for custom views: when its context is a BaseActivity, it keeps that activity
 * and calls its onCustomViewAttached hook.
 */
package com.dordeto.weather.forecast.radar.base;

import android.content.Context;
import android.widget.FrameLayout;

public abstract class BaseCustomView extends FrameLayout implements CustomView {

    private BaseActivity baseActivity;


    public BaseCustomView(Context context) {
        super(context);
        bindBaseActivity(context);
    }

    /**
     * For any other context, baseActivity stays null and getBaseActivity returns null.
     */
    private void bindBaseActivity(Context context) {
        if (context instanceof BaseActivity) {
            this.baseActivity = (BaseActivity) context;
            baseActivity.onCustomViewAttached();
        }
    }

    public BaseActivity getBaseActivity() {
        return baseActivity;
    }
}
