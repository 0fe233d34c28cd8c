package com.dordeto.weather.forecast.radar.weather;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.dordeto.weather.forecast.radar.adapter.LocationPagerAdapter;

/**
 * Row of dots under a ViewPager, one per page, with the current page's dot filled. For the home
 * pager (LocationPagerAdapter with wrap-around copies) there is one dot per address and the copies
 * light the dot of the page they copy. Page events of the pager are passed on to the listener set
 * with setOnPageChangeListener.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private static final float DEFAULT_RADIUS_DP = 3f;

    private final Paint pagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float radius;

    private ViewPager viewPager;
    private PagerAdapter observedAdapter;
    private ViewPager.OnPageChangeListener listener;
    /**
     * Pager position of the selected page (not yet mapped to a dot).
     */
    private int currentItem;

    /**
     * Re-measures when the adapter's page count changes.
     */
    private final DataSetObserver adapterObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            requestLayout();
            invalidate();
        }
    };

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        radius = DEFAULT_RADIUS_DP * getResources().getDisplayMetrics().density;
        pagePaint.setStyle(Paint.Style.FILL);
        pagePaint.setColor(Color.argb(110, 255, 255, 255));
        selectedPaint.setStyle(Paint.Style.FILL);
        selectedPaint.setColor(Color.WHITE);
    }

    /**
     * Follows pager from now on. It may be called again for the same pager after a new adapter
     * was set on it.
     */
    public void setViewPager(ViewPager pager) {
        if (viewPager != null) {
            viewPager.removeOnPageChangeListener(this);
        }
        if (observedAdapter != null) {
            observedAdapter.unregisterDataSetObserver(adapterObserver);
        }
        viewPager = pager;
        viewPager.addOnPageChangeListener(this);
        currentItem = viewPager.getCurrentItem();
        observedAdapter = viewPager.getAdapter();
        if (observedAdapter != null) {
            observedAdapter.registerDataSetObserver(adapterObserver);
        }
        requestLayout();
        invalidate();
    }

    /**
     * Dot radius in pixels.
     */
    public void setRadius(float radius) {
        this.radius = radius;
        requestLayout();
        invalidate();
    }

    /**
     * Listener that receives every page event of the pager through this indicator.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        if (listener != null) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        currentItem = position;
        invalidate();
        if (listener != null) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (listener != null) {
            listener.onPageScrollStateChanged(state);
        }
    }

    /**
     * Number of dots: the addresses for the home pager, otherwise the pages.
     */
    private int getDotCount() {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter == null) {
            return 0;
        }
        if (adapter instanceof LocationPagerAdapter) {
            return ((LocationPagerAdapter) adapter).getAddressCount();
        }
        return adapter.getCount();
    }

    /**
     * Dot of a pager position; the wrap-around copies map to the address they show.
     */
    private int getDotIndex(int position) {
        PagerAdapter adapter = viewPager == null ? null : viewPager.getAdapter();
        if (adapter instanceof LocationPagerAdapter
                && ((LocationPagerAdapter) adapter).getAddressCount() > 1) {
            return ((LocationPagerAdapter) adapter).getRealPosition(position);
        }
        return position;
    }

    /**
     * Gap between two dots; dot centres are three radii apart.
     */
    private float getGap() {
        return radius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getDotCount();
        float content = count * 2 * radius + Math.max(0, count - 1) * getGap();
        int width = (int) Math.ceil(getPaddingLeft() + getPaddingRight() + content);
        int height = (int) Math.ceil(getPaddingTop() + getPaddingBottom() + 2 * radius + 1);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int count = getDotCount();
        if (count == 0) {
            return;
        }
        float content = count * 2 * radius + (count - 1) * getGap();
        float available = getWidth() - getPaddingLeft() - getPaddingRight();
        float left = getPaddingLeft() + (available - content) / 2f;
        float centerY = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        int selected = getDotIndex(currentItem);
        for (int i = 0; i < count; i++) {
            float centerX = left + radius + i * (2 * radius + getGap());
            canvas.drawCircle(centerX, centerY, radius, i == selected ? selectedPaint : pagePaint);
        }
    }
}
