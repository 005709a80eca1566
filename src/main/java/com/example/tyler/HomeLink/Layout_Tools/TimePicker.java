/*
 * The four time parts live in public fields that updateProgress writes and onDraw reads, so
 * callers can also set them directly and then call refresh. A touch's angle around the centre
 * becomes a step of the current mode, which is wrapped into range, stored in the selected field
 * and reported to the listener. setHourMode should come before setProgress, since the step count
 * used for wrapping follows the mode.
 */
package com.example.tyler.HomeLink.Layout_Tools;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Clock arc of the timer editor. The thumb picks the hour (12 steps, 12 o'clock is 0) or the
 * minute (60 steps) of the start or the end time, whichever setHourMode selected.
 */
public class TimePicker extends View {
    /**
     * These hold hours 0..11, where 0 is the 12 o'clock mark, and minutes 0..59, as updateProgress
     * keeps them.
     */
    public int startHour;
    public int startMinute;
    public int endHour;
    public int endMinute;

    private boolean minuteMode = false;
    private boolean startSelected = true;
    private SeekArcListener listener;
    private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();

    public TimePicker(Context context) {
        this(context, null);
    }

    public TimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TimePicker(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setColor(Color.parseColor("#CCCCCC"));
        // Stroke and text sizes are raw pixels. getDensity lets callers scale what they pass to
        // setArcWidth and setScaledSize.
        arcPaint.setStrokeWidth(30);
        thumbPaint.setColor(Color.parseColor("#45bcbf"));
        textPaint.setColor(Color.DKGRAY);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(30);
    }

    public float getDensity() {
        return getResources().getDisplayMetrics().density;
    }

    public void setOnSeekArcChangeListener(SeekArcListener l) {
        listener = l;
    }

    public void refresh() {
        invalidate();
    }

    public void setArcWidth(int width) {
        arcPaint.setStrokeWidth(width);
        invalidate();
    }

    public void setScaledSize(int size) {
        textPaint.setTextSize(size);
        invalidate();
    }

    /**
     * minuteMode picks minutes (60 steps) instead of hours (12 steps); startSelected picks the
     * start time instead of the end time.
     */
    public void setHourMode(boolean minuteMode, boolean startSelected) {
        this.minuteMode = minuteMode;
        this.startSelected = startSelected;
        invalidate();
    }

    /** Moves the thumb to the value, as a program change (fromUser false). */
    public void setProgress(int progress) {
        updateProgress(progress, false);
    }

    private int steps() {
        return minuteMode ? 60 : 12;
    }

    private int selectedValue() {
        if (startSelected)
            return minuteMode ? startMinute : startHour;
        return minuteMode ? endMinute : endHour;
    }

    private void updateProgress(int progress, boolean fromUser) {
        // 12 o'clock reads 0 for hours and 60 reads 0 for minutes
        progress = ((progress % steps()) + steps()) % steps();
        if (startSelected) {
            if (minuteMode) startMinute = progress; else startHour = progress;
        } else {
            if (minuteMode) endMinute = progress; else endHour = progress;
        }
        // The listener is called on every update, even when the value is unchanged.
        if (listener != null)
            listener.onProgressChanged(fromUser);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled())
            return false;
        // Every event asks the parent not to intercept, so a scrolling container does not take the
        // drag. UP and CANCEL release this again.
        getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                double dx = event.getX() - getWidth() / 2f;
                double dy = event.getY() - getHeight() / 2f;
                // 0 degrees at 12 o'clock, growing clockwise
                double angle = Math.toDegrees(Math.atan2(dx, -dy));
                if (angle < 0)
                    angle += 360;
                // There is no dead zone. For example, 355° in hour mode is 11.83, which rounds to
                // 12 and wraps to 0.
                updateProgress((int) Math.round(angle / 360 * steps()), true);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                getParent().requestDisallowInterceptTouchEvent(false);
                if (listener != null)
                    listener.onStopTrackingTouch();
                return true;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        // The circle is centred on the whole view but sized from the padded area. If that area has
        // no room, it falls back to half the smaller side.
        float radius = Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        if (radius <= 0)
            radius = Math.min(cx, cy);
        arcBounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(arcBounds, 0, 360, false, arcPaint);

        // the twelve marks: hours 12, 1 .. 11 or minutes 00, 05 .. 55
        for (int i = 0; i < 12; i++) {
            double a = Math.toRadians(i * 30);
            // Labels sit one stroke width inside the ring and move down a third of the text size,
            // since drawText puts the baseline at y.
            float r = radius - arcPaint.getStrokeWidth();
            String label = minuteMode ? String.format("%02d", i * 5) : Integer.toString(i == 0 ? 12 : i);
            canvas.drawText(label, cx + (float) (r * Math.sin(a)),
                    cy - (float) (r * Math.cos(a)) + textPaint.getTextSize() / 3, textPaint);
        }

        // This uses the touch handler's angle convention, so minute 15 or hour 3 is 90°, the right
        // side. The thumb radius is half the stroke, but at least 10 px.
        double a = Math.toRadians(selectedValue() * 360.0 / steps());
        canvas.drawCircle(cx + (float) (radius * Math.sin(a)), cy - (float) (radius * Math.cos(a)),
                Math.max(arcPaint.getStrokeWidth() / 2, 10), thumbPaint);
    }
}
