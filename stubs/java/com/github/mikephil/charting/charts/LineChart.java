// Stand-in for the chart library's LineChart (com.github.mikephil.charting, not served here): a View
// that draws the given points as one line (optionally filled) over x labels, with the left axis'
// min/max labels, horizontal drag and pinch scaling of the x range.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

import java.util.List;

public class LineChart extends View {
    private LineData data;
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis();
    private final YAxis axisRight = new YAxis();
    private final Legend legend = new Legend();
    private String description = "Description";
    private float visibleXMin = 0, visibleXMax = Float.MAX_VALUE, visibleYMax = Float.MAX_VALUE;
    private boolean scaleXEnabled = true, scaleYEnabled = true, pinchZoom, dragEnabled = true, autoScaleMinMax;
    private float scaleMinX = 1f, scaleX = 1f, extraBottomOffset;
    // First x index shown, moved by dragging.
    private float firstIndex = 0, lastTouchX;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ScaleGestureDetector scaleDetector;

    public LineChart(Context context) {
        this(context, null);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!scaleXEnabled) return false;
                scaleX = Math.max(scaleMinX, scaleX * detector.getScaleFactor());
                invalidate();
                return true;
            }
        });
    }

    public void setData(LineData data) {
        this.data = data;
        firstIndex = 0;
    }

    public LineData getData() {
        return data;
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

    public Legend getLegend() {
        return legend;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVisibleXRange(float minXRange, float maxXRange) {
        visibleXMin = minXRange;
        visibleXMax = maxXRange;
    }

    /**
     * The axis argument is ignored and the limit applies to the one value range drawn, whereas the
     * library sets it only for the named axis.
     */
    public void setVisibleYRangeMaximum(float maxYRange, YAxis.AxisDependency axis) {
        visibleYMax = maxYRange;
    }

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

    public void setDragEnabled(boolean enabled) {
        dragEnabled = enabled;
    }

    public void setExtraBottomOffset(float offsetDp) {
        extraBottomOffset = offsetDp;
    }

    /**
     * scaleY is ignored and the value range is never zoomed, unlike the library, which keeps a
     * minimum scale on each axis.
     */
    public void setScaleMinima(float scaleX, float scaleY) {
        scaleMinX = scaleX;
        this.scaleX = Math.max(this.scaleX, scaleX);
    }

    /**
     * The flag is stored but never read, so the value range does not follow the visible entries
     * while dragging, as it does in the library.
     */
    public void setAutoScaleMinMaxEnabled(boolean enabled) {
        autoScaleMinMax = enabled;
    }

    /** Number of x indexes shown at once. */
    private int windowSize(int count) {
        float n = Math.min(count / scaleX, visibleXMax);
        n = Math.max(n, Math.min(visibleXMin, count));
        return Math.max(1, (int) Math.ceil(n));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data == null) return false;
        // Pinch changes only the x scale here, even with pinch zoom on, while the library zooms
        // both axes together in that mode.
        if (pinchZoom || scaleXEnabled) scaleDetector.onTouchEvent(event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            lastTouchX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_MOVE && dragEnabled && event.getPointerCount() == 1) {
            int count = data.getXVals().size();
            int window = windowSize(count);
            float perIndex = getWidth() / (float) window;
            firstIndex -= (event.getX() - lastTouchX) / perIndex;
            firstIndex = Math.max(0, Math.min(count - window, firstIndex));
            lastTouchX = event.getX();
            invalidate();
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        if (data == null) {
            paint.setColor(Color.GRAY);
            paint.setTextSize(14 * density);
            canvas.drawText("No chart data available.", getPaddingLeft() + 10, getHeight() / 2f, paint);
            return;
        }
        LineDataSet set = data.getDataSet();
        List<Entry> entries = set.getEntries();
        List<String> labels = data.getXVals();
        int count = Math.max(labels.size(), entries.size());

        // Value range: the left axis' fixed ends where set, else the data's own.
        float min = Float.MAX_VALUE, max = -Float.MAX_VALUE;
        for (Entry e : entries) {
            min = Math.min(min, e.getVal());
            max = Math.max(max, e.getVal());
        }
        if (entries.isEmpty()) { min = 0; max = 1; }
        if (!Float.isNaN(axisLeft.axisMinValue)) min = axisLeft.axisMinValue;
        if (!Float.isNaN(axisLeft.axisMaxValue)) max = axisLeft.axisMaxValue;
        if (max - min > visibleYMax) max = min + visibleYMax;
        if (max <= min) max = min + 1;

        paint.setTextSize(10 * density);
        String minLabel = axisLabel(min), maxLabel = axisLabel(max);
        float left = getPaddingLeft() + (axisLeft.drawLabels ? Math.max(paint.measureText(minLabel), paint.measureText(maxLabel)) + 6 * density : 0);
        // When its labels are on, the right axis only reserves 30 dp; unlike the library, this
        // stub draws no labels for it.
        float right = getWidth() - getPaddingRight() - (axisRight.drawLabels ? 30 * density : 0);
        float top = getPaddingTop() + 10 * density;
        float bottom = getHeight() - getPaddingBottom() - (extraBottomOffset + 2 * xAxis.textSize) * density;
        if (right <= left || bottom <= top) return;

        int window = windowSize(count);
        int first = (int) firstIndex;
        float step = (right - left) / Math.max(1, window - 1);

        // Axis labels of the left side (min and max only, or min, middle and max).
        if (axisLeft.drawLabels) {
            paint.setColor(Color.BLACK);
            paint.setStyle(Paint.Style.FILL);
            canvas.drawText(minLabel, getPaddingLeft(), bottom, paint);
            if (axisLeft.drawTopYLabelEntry) canvas.drawText(maxLabel, getPaddingLeft(), top + paint.getTextSize(), paint);
            if (!axisLeft.showOnlyMinMax) canvas.drawText(axisLabel((min + max) / 2), getPaddingLeft(), (top + bottom) / 2, paint);
        }

        // X axis line, grid lines and the labels that are not empty.
        paint.setStrokeWidth(density);
        paint.setColor(Color.DKGRAY);
        float axisY = xAxis.position == XAxis.XAxisPosition.TOP ? top : bottom;
        if (xAxis.drawAxisLine) canvas.drawLine(left, axisY, right, axisY, paint);
        paint.setTextSize(xAxis.textSize * density);
        paint.setColor(xAxis.textColor);
        for (int i = first; i < Math.min(labels.size(), first + window); i++) {
            String label = labels.get(i);
            if (label == null || label.isEmpty()) continue;
            if (xAxis.labelsToSkip > 0 && i % (xAxis.labelsToSkip + 1) != 0) continue;
            float x = left + (i - first) * step;
            if (xAxis.drawGridLines) canvas.drawLine(x, top, x, bottom, paint);
            float y = xAxis.position == XAxis.XAxisPosition.TOP ? top - 2 * density : bottom + paint.getTextSize();
            canvas.save();
            canvas.rotate(xAxis.labelRotationAngle, x, y);
            canvas.drawText(label, x - paint.measureText(label), y, paint);
            canvas.restore();
        }

        // The line, and the area under it when filled.
        Path line = new Path();
        boolean started = false;
        float firstX = left, lastX = left;
        for (Entry e : entries) {
            int i = e.getXIndex();
            if (i < first || i >= first + window) continue;
            float x = left + (i - first) * step;
            float v = Math.max(min, Math.min(max, e.getVal()));
            float y = bottom - (v - min) / (max - min) * (bottom - top);
            if (!started) { line.moveTo(x, y); firstX = x; started = true; } else line.lineTo(x, y);
            lastX = x;
            if (set.drawCirclesEnabled()) canvas.drawCircle(x, y, 3 * density, paint);
        }
        if (started) {
            if (set.drawFilledEnabled()) {
                Path fill = new Path(line);
                fill.lineTo(lastX, bottom);
                fill.lineTo(firstX, bottom);
                fill.close();
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(set.fillColor());
                paint.setAlpha(85);
                canvas.drawPath(fill, paint);
            }
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(set.color());
            canvas.drawPath(line, paint);
            paint.setStyle(Paint.Style.FILL);
        }

        paint.setColor(Color.BLACK);
        paint.setTextSize(9 * density);
        if (description != null && !description.isEmpty())
            canvas.drawText(description, right - paint.measureText(description), getHeight() - getPaddingBottom() - 2 * density, paint);
        // Only the data set's label text is drawn, without the coloured legend form that the
        // library puts before it.
        if (legend.isEnabled() && set.getLabel() != null && !set.getLabel().isEmpty())
            canvas.drawText(set.getLabel(), left, getHeight() - getPaddingBottom() - 2 * density, paint);
    }

    private String axisLabel(float value) {
        float g = axisLeft.granularityEnabled && axisLeft.granularity > 0 ? axisLeft.granularity : 1f;
        int decimals = g >= 1 ? 0 : (int) Math.ceil(-Math.log10(g));
        return String.format("%." + decimals + "f", Math.round(value / g) * g);
    }
}
