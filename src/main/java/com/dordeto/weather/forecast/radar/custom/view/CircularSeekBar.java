package com.dordeto.weather.forecast.radar.custom.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Half-circle arc of the sun's path from sunrise (left) to sunset (right). The part of the arc up
 * to the progress is drawn solid and the sun sits at its end; the rest is dashed. It only shows a
 * value and takes no touches.
 */
public class CircularSeekBar extends View {
    private static final int SUN_COLOR = Color.rgb(255, 193, 7);

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint sunPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();
    private final float sunRadius;

    private int max = 100;
    private int progress;

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        sunRadius = 6 * density;
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setStrokeWidth(1.5f * density);
        trackPaint.setColor(Color.argb(140, 255, 255, 255));
        trackPaint.setPathEffect(new DashPathEffect(new float[]{4 * density, 4 * density}, 0));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(2 * density);
        progressPaint.setColor(SUN_COLOR);
        sunPaint.setStyle(Paint.Style.FILL);
        sunPaint.setColor(SUN_COLOR);
    }

    /**
     * Value at which the sun reaches the right end (sunset).
     */
    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    /**
     * Position of the sun between 0 (sunrise) and max (sunset); values outside are clamped.
     */
    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float availableWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        float availableHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // The sun must fit at both ends and at the top of the arc.
        float radius = Math.min(availableWidth / 2f - sunRadius, availableHeight - 2 * sunRadius);
        if (radius <= 0) {
            return;
        }
        float centerX = getPaddingLeft() + availableWidth / 2f;
        float centerY = getPaddingTop() + sunRadius + radius;
        arcRect.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        canvas.drawArc(arcRect, 180f, 180f, false, trackPaint);

        float fraction = max > 0 ? Math.min(1f, Math.max(0f, progress / (float) max)) : 0f;
        float sweep = 180f * fraction;
        canvas.drawArc(arcRect, 180f, sweep, false, progressPaint);

        double angle = Math.toRadians(180f + sweep);
        float sunX = centerX + (float) (radius * Math.cos(angle));
        float sunY = centerY + (float) (radius * Math.sin(angle));
        canvas.drawCircle(sunX, sunY, sunRadius, sunPaint);
    }
}
