/*
 * Stand-in for com.github.mikephil.charting.charts.LineChart from MPAndroidChart 3.0.x
 * (com.github.PhilJay:MPAndroidChart, served only by JitPack, which this build cannot reach).
 * Written from the app's callers: only the members they use. It is a plain View that keeps its
 * data and draws each data set simply; it has no gestures, and it does not draw axes, legend or
 * description (every caller switches those off).
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.List;
import java.util.Locale;

/**
 * A line chart. Each data set is drawn as straight segments through its points, x scaled from
 * the data's x range and y from the range of the axis the set depends on, inside a content area
 * inset 15 dp on every side (the library's minimum offset). On request it fills the area below
 * the line down to the bottom of the content area, draws a circle on each point and a label from
 * the set's formatter above it.
 */
public class LineChart extends View {

    private static final float MIN_OFFSET_DP = 15f;

    private final Description description = new Description();
    private final Legend legend = new Legend();
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    private final YAxis axisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    private final ViewPortHandler viewPortHandler = new ViewPortHandler();
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint valuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private LineData data;

    /*
     * Touch and view settings. The stand-in has no gestures, so they are kept as they are set and
     * not acted on.
     */
    private boolean touchEnabled = true;
    private boolean dragEnabled = true;
    private boolean scaleXEnabled = true;
    private boolean scaleYEnabled = true;
    private boolean pinchZoom = false;
    private boolean doubleTapToZoom = true;
    private boolean highlightPerDrag = true;
    private boolean dragDeceleration = true;
    private float dragDecelerationFrictionCoef = 0.9f;
    private boolean drawGridBackground = false;
    private boolean drawBorders = false;

    public LineChart(Context context) {
        super(context);
        initPaints();
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        linePaint.setStyle(Paint.Style.STROKE);
        fillPaint.setStyle(Paint.Style.FILL);
        circlePaint.setStyle(Paint.Style.FILL);
        valuePaint.setTextAlign(Paint.Align.CENTER);
    }

    public Description getDescription() {
        return description;
    }

    public Legend getLegend() {
        return legend;
    }

    public XAxis getXAxis() {
        return xAxis;
    }

    public YAxis getAxisLeft() {
        return axisLeft;
    }

    public YAxis getAxisRight() {
        return axisRight;
    }

    public LineData getData() {
        return data;
    }

    /**
     * Shows the data, taking the axis ranges from it.
     */
    public void setData(LineData data) {
        this.data = data;
        notifyDataSetChanged();
    }

    /**
     * Takes the axis ranges from the data again after it changed, and redraws. The ends an axis
     * has fixed with setAxisMinimum/setAxisMaximum stay.
     */
    public void notifyDataSetChanged() {
        if (data != null) {
            xAxis.calculate(data.getXMin(), data.getXMax());
            axisLeft.calculate(data.getYMin(YAxis.AxisDependency.LEFT),
                    data.getYMax(YAxis.AxisDependency.LEFT));
            axisRight.calculate(data.getYMin(YAxis.AxisDependency.RIGHT),
                    data.getYMax(YAxis.AxisDependency.RIGHT));
        }
        invalidate();
    }

    public void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    /**
     * Allows or forbids scaling on both axes.
     */
    public void setScaleEnabled(boolean enabled) {
        scaleXEnabled = enabled;
        scaleYEnabled = enabled;
    }

    public void setScaleXEnabled(boolean enabled) {
        scaleXEnabled = enabled;
    }

    public void setScaleYEnabled(boolean enabled) {
        scaleYEnabled = enabled;
    }

    public void setPinchZoom(boolean enabled) {
        pinchZoom = enabled;
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
        doubleTapToZoom = enabled;
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
        highlightPerDrag = enabled;
    }

    public void setDragDecelerationEnabled(boolean enabled) {
        dragDeceleration = enabled;
    }

    /**
     * Kept within 0 to 0.999, as in the library.
     */
    public void setDragDecelerationFrictionCoef(float coef) {
        dragDecelerationFrictionCoef = Math.max(0f, Math.min(0.999f, coef));
    }

    /**
     * Whether the content area gets a grey background.
     */
    public void setDrawGridBackground(boolean enabled) {
        drawGridBackground = enabled;
        invalidate();
    }

    /**
     * Whether the content area gets a border.
     */
    public void setDrawBorders(boolean enabled) {
        drawBorders = enabled;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        float offset = Utils.convertDpToPixel(MIN_OFFSET_DP);
        viewPortHandler.setChartDimens(w, h);
        viewPortHandler.restrainViewPort(offset, offset, offset, offset);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (drawGridBackground) {
            fillPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(viewPortHandler.getContentRect(), fillPaint);
        }
        if (drawBorders) {
            linePaint.setColor(Color.BLACK);
            linePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
            canvas.drawRect(viewPortHandler.getContentRect(), linePaint);
        }
        if (data == null || viewPortHandler.contentWidth() <= 0
                || viewPortHandler.contentHeight() <= 0) {
            return;
        }
        List<ILineDataSet> sets = data.getDataSets();
        for (ILineDataSet set : sets) {
            if (set.getEntryCount() > 0) {
                drawLine(canvas, set);
            }
        }
        for (ILineDataSet set : sets) {
            if (set.isDrawCirclesEnabled()) {
                drawCircles(canvas, set);
            }
        }
        for (int i = 0; i < sets.size(); i++) {
            if (sets.get(i).isDrawValuesEnabled()) {
                drawValues(canvas, sets.get(i), i);
            }
        }
    }

    private float pixelX(float x) {
        float range = xAxis.getAxisMaximum() - xAxis.getAxisMinimum();
        return viewPortHandler.contentLeft()
                + (x - xAxis.getAxisMinimum()) / range * viewPortHandler.contentWidth();
    }

    private float pixelY(ILineDataSet set, float y) {
        YAxis axis = set.getAxisDependency() == YAxis.AxisDependency.LEFT ? axisLeft : axisRight;
        float range = axis.getAxisMaximum() - axis.getAxisMinimum();
        return viewPortHandler.contentBottom()
                - (y - axis.getAxisMinimum()) / range * viewPortHandler.contentHeight();
    }

    private void drawLine(Canvas canvas, ILineDataSet set) {
        Path line = new Path();
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry entry = set.getEntryForIndex(j);
            float x = pixelX(entry.getX());
            float y = pixelY(set, entry.getY());
            if (j == 0) {
                line.moveTo(x, y);
            } else {
                line.lineTo(x, y);
            }
        }

        if (set.isDrawFilledEnabled()) {
            Path fill = new Path(line);
            float bottom = viewPortHandler.contentBottom();
            fill.lineTo(pixelX(set.getEntryForIndex(set.getEntryCount() - 1).getX()), bottom);
            fill.lineTo(pixelX(set.getEntryForIndex(0).getX()), bottom);
            fill.close();
            Drawable drawable = set.getFillDrawable();
            if (drawable != null) {
                canvas.save();
                canvas.clipPath(fill);
                drawable.setBounds((int) viewPortHandler.contentLeft(),
                        (int) viewPortHandler.contentTop(),
                        (int) viewPortHandler.contentRight(),
                        (int) viewPortHandler.contentBottom());
                drawable.draw(canvas);
                canvas.restore();
            } else {
                fillPaint.setColor((set.getFillAlpha() << 24) | (set.getFillColor() & 0xFFFFFF));
                canvas.drawPath(fill, fillPaint);
            }
        }

        linePaint.setColor(set.getColor());
        linePaint.setStrokeWidth(set.getLineWidth());
        canvas.drawPath(line, linePaint);
    }

    private void drawCircles(Canvas canvas, ILineDataSet set) {
        float radius = set.getCircleRadius();
        float holeRadius = set.getCircleHoleRadius();
        boolean drawHole = set.isDrawCircleHoleEnabled() && holeRadius > 0f && holeRadius < radius;
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry entry = set.getEntryForIndex(j);
            float x = pixelX(entry.getX());
            float y = pixelY(set, entry.getY());
            circlePaint.setColor(set.getCircleColor(j));
            canvas.drawCircle(x, y, radius, circlePaint);
            if (drawHole) {
                circlePaint.setColor(Color.WHITE);
                canvas.drawCircle(x, y, holeRadius, circlePaint);
            }
        }
    }

    /**
     * Draws each entry's label centred above its point, raised by 1.75 circle radii (half that
     * when the set has no circles), as the library does.
     */
    private void drawValues(Canvas canvas, ILineDataSet set, int dataSetIndex) {
        valuePaint.setColor(set.getValueTextColor());
        valuePaint.setTextSize(set.getValueTextSize());
        int offset = (int) (set.getCircleRadius() * 1.75f);
        if (!set.isDrawCirclesEnabled()) {
            offset = offset / 2;
        }
        IValueFormatter formatter = set.getValueFormatter();
        for (int j = 0; j < set.getEntryCount(); j++) {
            Entry entry = set.getEntryForIndex(j);
            String label = formatter != null
                    ? formatter.getFormattedValue(entry.getY(), entry, dataSetIndex, viewPortHandler)
                    : String.format(Locale.getDefault(), "%.1f", entry.getY());
            canvas.drawText(label, pixelX(entry.getX()), pixelY(set, entry.getY()) - offset,
                    valuePaint);
        }
    }
}
