package com.dordeto.weather.forecast.radar.weather.kenburnsview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;

import java.util.Random;

/**
 * Image view that slowly pans and zooms its picture (the Ken Burns effect). The picture always
 * covers the whole view; each transition moves from one randomly chosen zoom and position to the
 * next over ten seconds, and the next one starts where it ended.
 */
public class KenBurnsView extends ImageView {
    private static final long TRANSITION_MS = 10000;
    private static final float MAX_ZOOM = 1.3f;

    private final Matrix drawMatrix = new Matrix();
    private final Random random = new Random();
    private final Interpolator interpolator = new AccelerateDecelerateInterpolator();
    /**
     * Start and end of the running transition: zoom over the covering scale, then the horizontal
     * and vertical position of the picture as fractions of the room it has to move in.
     */
    private float[] fromFrame;
    private float[] toFrame;
    private long transitionStart = -1;

    public KenBurnsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        fromFrame = randomFrame();
        toFrame = randomFrame();
    }

    private float[] randomFrame() {
        return new float[]{
                1f + random.nextFloat() * (MAX_ZOOM - 1f),
                random.nextFloat(),
                random.nextFloat()
        };
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable drawable = getDrawable();
        int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            long now = AnimationUtils.currentAnimationTimeMillis();
            if (transitionStart < 0) {
                transitionStart = now;
            }
            float elapsed = (now - transitionStart) / (float) TRANSITION_MS;
            if (elapsed >= 1f) {
                fromFrame = toFrame;
                toFrame = randomFrame();
                transitionStart = now;
                elapsed = 0f;
            }
            float progress = interpolator.getInterpolation(elapsed);
            float zoom = fromFrame[0] + (toFrame[0] - fromFrame[0]) * progress;
            float positionX = fromFrame[1] + (toFrame[1] - fromFrame[1]) * progress;
            float positionY = fromFrame[2] + (toFrame[2] - fromFrame[2]) * progress;

            int drawableWidth = drawable.getIntrinsicWidth();
            int drawableHeight = drawable.getIntrinsicHeight();
            // The covering scale fills the view on both axes (as centerCrop does); the zoom
            // enlarges it further, which leaves room to pan.
            float scale = Math.max(viewWidth / (float) drawableWidth, viewHeight / (float) drawableHeight) * zoom;
            drawMatrix.setScale(scale, scale);
            drawMatrix.postTranslate((viewWidth - drawableWidth * scale) * positionX,
                    (viewHeight - drawableHeight * scale) * positionY);
            setImageMatrix(drawMatrix);
            postInvalidateOnAnimation();
        }
        super.onDraw(canvas);
    }
}
