package com.dordeto.weather.forecast.radar.custom;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

import com.utility.DebugLog;

/**
 * ViewPager whose swiping can be switched off and which catches exceptions from page changes and
 * touch handling. The touch hooks return false when pagingEnabled is false, when there are no
 * children, or when the adapter has zero pages. In those cases the pager neither intercepts nor
 * consumes gestures. Programmatic setCurrentItem works regardless of the flag.
 */
public class CustomViewPager extends ViewPager {
    private boolean pagingEnabled = true;

    public CustomViewPager(Context context) {
        super(context);
    }

    @Override
    public void setCurrentItem(int item, boolean smoothScroll) {
        try {
            super.setCurrentItem(item, smoothScroll);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent motionEvent) {
        // Returning false lets child views receive the gesture instead of the pager starting a
        // drag.
        if (pagingEnabled) {
            try {
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                } else {
                    return super.onInterceptTouchEvent(motionEvent);
                }
            } catch (Exception ignored) {
            }
        }
        // Reached when paging is disabled or the superclass threw.
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        if (pagingEnabled) {
            try {
                // Same guard as onInterceptTouchEvent, so both hooks agree on when the pager
                // handles touches.
                if (getChildCount() == 0 || (getAdapter() != null && getAdapter().getCount() == 0)) {
                    return false;
                } else {
                    return super.onTouchEvent(motionEvent);
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    @Override
    public void setCurrentItem(int item) {
        try {
            super.setCurrentItem(item);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Affects only user swipes; setCurrentItem ignores this flag.
     */
    public void setPagingEnabled(boolean enabled) {
        this.pagingEnabled = enabled;
    }

    public CustomViewPager(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }
}
