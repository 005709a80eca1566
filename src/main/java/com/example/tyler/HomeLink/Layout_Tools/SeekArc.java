/*
 * layoutArc works out the centre, radius and arc bounds from the size and padding, then rebuilds
 * the gradient shader. onDraw paints the arc and places the thumb at the angle that progress/max
 * covers of the sweep. onTouchEvent does the reverse through progressAt, turning a touch point
 * into progress and notifying the listener. centerX, centerY and radius are written only by
 * layoutArc and read by drawing, shading and touch mapping. Until the view has a size, radius
 * stays 0 and nothing is drawn.
 */
package com.example.tyler.HomeLink.Layout_Tools;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import hk.com.hundredpercent.HomeLink.R;

/**
 * A seek bar that follows a circle with one thumb. In colour mode the arc is a hue wheel with
 * progress 0..1535 (six segments of 256 steps: red, yellow, green, cyan, blue, magenta and back to
 * red); otherwise it is a white arc with progress 0..22222, the range of the light's level fields.
 * A drag reports each progress through onArcProgress, and lifting the finger reports onArcTap.
 */
public class SeekArc extends View {
    public static final int COLOR_MAX = 1535;
    public static final int WHITE_MAX = 22222;

    // Hue wheel colours at progress 0, 256, 512, 768, 1024, 1280 and 1536.
    private static final int[] HUE_COLORS = {Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.RED};

    private Drawable thumb;
    private Paint arcPaint;
    private Paint thumbPaint;
    private Paint thumbStrokePaint;
    /**
     * setColorMode overwrites this, so a max taken from XML lasts only until the colour mode is
     * first set.
     */
    private int max = WHITE_MAX;
    private int progress = 0;
    private int arcWidth = 30;
    // Degrees clockwise from 12 o'clock where the arc starts, and the arc's length in degrees.
    private int startAngle = 0;
    private int sweepAngle = 360;
    private int rotation = 0;
    private boolean touchInside = true;
    private boolean enabled = true;
    private boolean colorMode = false;
    /**
     * Becomes true once a DOWN or MOVE in the current gesture lands on the arc. It gates the tap
     * report.
     */
    private boolean tracking = false;

    private float centerX;
    private float centerY;
    private float radius;
    private RectF arcBounds = new RectF();
    private ArcChangeListener listener;

    public SeekArc(Context context) {
        super(context);
        init(context, null, 0);
    }

    /**
     * Passes the seekArcStyle theme attribute as the default style, so a theme can supply the arc
     * attributes.
     */
    public SeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.seekArcStyle);
    }

    public SeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        float density = context.getResources().getDisplayMetrics().density;
        // The default 30 is read as dp and turned into pixels, for example 60 px at density 2. An
        // arcWidth attribute then replaces it with its own pixel value.
        arcWidth = (int) (arcWidth * density);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SeekArc, defStyle, 0);
            thumb = a.getDrawable(R.styleable.SeekArc_thumb);
            max = a.getInteger(R.styleable.SeekArc_max, max);
            progress = a.getInteger(R.styleable.SeekArc_progress, progress);
            arcWidth = (int) a.getDimension(R.styleable.SeekArc_arcWidth, arcWidth);
            rotation = a.getInt(R.styleable.SeekArc_rotation, rotation);
            startAngle = a.getInt(R.styleable.SeekArc_startAngle, startAngle);
            sweepAngle = a.getInt(R.styleable.SeekArc_sweepAngle, sweepAngle);
            touchInside = a.getBoolean(R.styleable.SeekArc_touchInside, touchInside);
            enabled = a.getBoolean(R.styleable.SeekArc_enabled, enabled);
            a.recycle();
        }
        // Only the sweep and progress are clamped, while startAngle and rotation may be any number
        // of degrees. For example, a sweep of 400 becomes 360 and 0 becomes 1.
        sweepAngle = Math.max(1, Math.min(360, sweepAngle));
        progress = Math.max(0, Math.min(max, progress));

        arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);
        thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        thumbStrokePaint.setStyle(Paint.Style.STROKE);
        thumbStrokePaint.setStrokeWidth(2 * density);
        thumbStrokePaint.setColor(Color.DKGRAY);
    }

    /**
     * Chooses the hue wheel (true, progress 0..1535) or the white arc (false, progress 0..22222).
     */
    public void setColorMode(boolean colorMode) {
        this.colorMode = colorMode;
        max = colorMode ? COLOR_MAX : WHITE_MAX;
        // The value is clamped, not rescaled. White progress 5000 becomes 1535 here and stays 1535
        // if white mode is chosen again.
        progress = Math.min(progress, max);
        updateShader();
        invalidate();
    }

    public void setProgress(int progress) {
        // Out-of-range values are clamped silently, and the listener is not called. Only touches
        // report progress.
        this.progress = Math.max(0, Math.min(max, progress));
        invalidate();
    }

    public int getProgress() {
        return progress;
    }

    public void setArcWidth(int arcWidth) {
        this.arcWidth = arcWidth;
        arcPaint.setStrokeWidth(arcWidth);
        requestLayout();
        invalidate();
    }

    public void setOnSeekArcChangeListener(ArcChangeListener l) {
        listener = l;
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // onTouchEvent checks this field, so disabling through this method stops all touch
        // handling.
        this.enabled = enabled;
    }

    /** The colour the arc shows at the given progress. */
    private int colorAt(int p) {
        if (!colorMode) {
            // Grey runs from 0x88 at progress 0 to 0xFF at max, matching the white gradient. For
            // example, 11111 of 22222 gives 136 + 119*11111/22222 = 136 + 59 = 195.
            int grey = 0x88 + (0xFF - 0x88) * p / Math.max(1, max);
            return Color.rgb(grey, grey, grey);
        }
        // The segment is capped at 5, so 1535 or 1536 interpolates within magenta-to-red instead
        // of indexing past the table. For example, 384 is segment 1 with f 0.5, halfway from
        // yellow to green: rgb(127,255,0).
        int segment = Math.min(p / 256, 5);
        float f = (p - segment * 256) / 256f;
        int from = HUE_COLORS[segment];
        int to = HUE_COLORS[segment + 1];
        return Color.rgb(
                (int) (Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                (int) (Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                (int) (Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    private void updateShader() {
        // Before the first layout there is no centre to build around, and layoutArc calls this
        // again once the view is sized.
        if (radius <= 0) return;
        int[] colors;
        float[] positions;
        // The colours are spread over only the arc's share of the circle. For example, a sweep of
        // 270 gives part 0.75, so the hue stops sit at 0, 0.125, …, 0.75.
        float part = sweepAngle / 360f;
        if (colorMode) {
            colors = HUE_COLORS;
            positions = new float[HUE_COLORS.length];
            for (int i = 0; i < positions.length; i++) {
                positions[i] = part * i / (positions.length - 1);
            }
        } else {
            colors = new int[]{0xFF888888, Color.WHITE};
            positions = new float[]{0f, part};
        }
        SweepGradient gradient = new SweepGradient(centerX, centerY, colors, positions);
        // A sweep gradient starts at 3 o'clock; turn it to the arc's start.
        Matrix matrix = new Matrix();
        matrix.preRotate(arcStartDegrees(), centerX, centerY);
        gradient.setLocalMatrix(matrix);
        arcPaint.setShader(gradient);
    }

    /** The arc's start in the canvas' degrees (0 = 3 o'clock, clockwise). */
    private float arcStartDegrees() {
        // startAngle 0 with rotation 0 gives -90, which is 12 o'clock in canvas degrees.
        return rotation + startAngle - 90;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // getDefaultSize returns the spec size for EXACTLY and AT_MOST, so wrap_content takes all
        // the space offered. Only UNSPECIFIED falls back to the minimum size.
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        layoutArc(w, h);
    }

    @Override
    public void setPadding(int left, int top, int right, int bottom) {
        super.setPadding(left, top, right, bottom);
        // The centre and radius depend on the padding, so layout runs again. Before the first
        // layout the width and height are 0, and radius clamps to 0.
        layoutArc(getWidth(), getHeight());
    }

    private void layoutArc(int w, int h) {
        int innerW = w - getPaddingLeft() - getPaddingRight();
        int innerH = h - getPaddingTop() - getPaddingBottom();
        centerX = getPaddingLeft() + innerW / 2f;
        centerY = getPaddingTop() + innerH / 2f;
        // The arc width is subtracted so the stroke, which is centred on the path, stays inside
        // the padded square. For example, 400x300 with arcWidth 60 gives radius 120, with the
        // outer stroke edge at 150.
        radius = Math.max(0, (Math.min(innerW, innerH) - arcWidth) / 2f);
        arcBounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);
        updateShader();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (radius <= 0) return;
        canvas.drawArc(arcBounds, arcStartDegrees(), sweepAngle, false, arcPaint);
        // For example, 768 of 1535 over a 360° sweep is about 180.1° past the start, near 6
        // o'clock when the start is 12.
        double angle = Math.toRadians(arcStartDegrees() + (float) progress / max * sweepAngle);
        float x = centerX + (float) (radius * Math.cos(angle));
        float y = centerY + (float) (radius * Math.sin(angle));
        if (thumb != null) {
            // A thumb drawable is centred on the point at its intrinsic size. Without one, a
            // circle of radius 0.6 × arcWidth is filled with the arc colour at that progress and
            // outlined in dark grey.
            int hw = thumb.getIntrinsicWidth() / 2, hh = thumb.getIntrinsicHeight() / 2;
            thumb.setBounds((int) x - hw, (int) y - hh, (int) x + hw, (int) y + hh);
            thumb.draw(canvas);
        } else {
            thumbPaint.setColor(colorAt(progress));
            canvas.drawCircle(x, y, arcWidth * 0.6f, thumbPaint);
            canvas.drawCircle(x, y, arcWidth * 0.6f, thumbStrokePaint);
        }
    }

    /** The progress at a touch point, or -1 inside the dead centre or past the arc's end. */
    private int progressAt(float x, float y) {
        float dx = x - centerX, dy = y - centerY;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // With touchInside true, only the inner quarter of the radius is ignored. With it false,
        // everything nearer than one arc width inside the path is ignored. There is no outer
        // limit.
        float deadRadius = touchInside ? radius / 4f : radius - arcWidth;
        if (distance < deadRadius) return -1;
        double degrees = Math.toDegrees(Math.atan2(dy, dx)) - arcStartDegrees();
        // The double modulo maps the angle into 0..360 even when atan2 minus the start comes out
        // negative.
        degrees = ((degrees % 360) + 360) % 360;
        if (degrees > sweepAngle) return -1;
        // For example, with the start at -90, a full sweep and a touch straight right of centre:
        // atan2 gives 0, minus -90 gives 90, and 90/360*22222 = 5555.5 rounds to 5556.
        return (int) Math.round(degrees / sweepAngle * max);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enabled) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                int p = progressAt(event.getX(), event.getY());
                // Points in the dead zone or past the sweep are skipped. The gesture still belongs
                // to this view because true is returned.
                if (p >= 0) {
                    // This is asked once per gesture, at the first point on the arc, so a
                    // scrolling parent cannot take over the drag.
                    if (!tracking && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                    tracking = true;
                    setPressed(true);
                    progress = p;
                    if (listener != null) listener.onArcProgress(p);
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setPressed(false);
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(false);
                // The tap fires only on UP, never on CANCEL, and only if some point of the gesture
                // hit the arc.
                if (tracking && listener != null && event.getAction() == MotionEvent.ACTION_UP) listener.onArcTap();
                tracking = false;
                break;
        }
        return true;
    }
}
