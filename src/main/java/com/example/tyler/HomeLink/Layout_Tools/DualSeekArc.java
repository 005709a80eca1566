package com.example.tyler.HomeLink.Layout_Tools;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.SweepGradient;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import hk.com.hundredpercent.HomeLink.R;

/**
 * This is a class that functions much like a SeekBar but
 * follows a circle path instead of a straight line and has two thumbs.
 */
public class DualSeekArc extends View {
    private static final String TAG = DualSeekArc.class.getSimpleName();
    private static int invalidValue = -1;
    // Start angle of the arc (not used for drawing)
    private final int startAngle = -90;
    // Drawable of the first thumb
    public Drawable thumb;
    // Drawable of the second thumb
    public Drawable thumb2;
    // This is the Paint for the Arc
    private Paint arcPaint;
    // This is the Paint for the Progress Arc
    private Paint progressPaint;
    // stores the x center of the view
    private int centerX;
    // stores the y center of the view
    private int centerY;
    // x offset of the first thumb from the center
    private int thumb1X;
    // x offset of the second thumb from the center
    private int thumb2X;
    // y offset of the first thumb from the center
    private int thumb1Y;
    // y offset of the second thumb from the center
    private int thumb2Y;
    // stores the maximum value for the seek arc
    private int max = 120;
    // Stores the progress of the first thumb
    private int progress1 = 0;
    // Stores the progress of the second thumb
    private int progress2 = 0;
    // Width of the progress bar
    private int progressWidth = 30;
    // Width of the arc on which the progress bar is drawn on
    private int arcWidth = 30;
    // Rotation of the arc in degrees
    private int rotation = 0;
    // Sweep angle for arc
    private int arcSweep = 340;
    // Starting angle to draw from
    private int angleOffset = 190;
    // Flag indicating if to use round end caps
    private boolean roundCaps = false;
    // Flag indicating if the touch target is inside the arc
    private boolean touchInside = true;
    // Flag indicating the seek arc is clockwise true or false
    private boolean clockwise = true;
    // Flag indicating the seek arc is enabled true or false
    private boolean enabled = true;
    // Radius of the drawn arc
    private int radius = 0;
    // The touch radius
    private float touchRadius;
    // Angle of the first thumb along the arc
    private float angle1 = 0.0F;
    // Angle of the second thumb along the arc
    private float angle2 = 0.0F;
    // Touch angle in degrees along the arc
    private double touchAngle;
    private double lastTouchAngle;
    // THe selected thumb
    private String selectedThumb;
    // The bounds for the seek arc view
    private RectF arcBounds = new RectF();
    // Listener for seek arc changes
    private SeekArcListener listener;
    private double thumb1Value = 150.0;
    private double thumb2Value = 150.0;

    /**
     * Initializes the SeekArc using context for custom SeekArc attributes
     */
    public DualSeekArc(Context context) {
        super(context);
        init(context, null, 0);
    }


    /**
     * Initializes the SeekArc using context for custom SeekArc attributes and
     * AttributeSet for setting the same things via the xml properties file
     */
    public DualSeekArc(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, R.attr.seekArcStyle);
    }

    /**
     * Initializes the SeekArc using context for custom SeekArc attributes,
     * AttributeSet for setting the same things via the xml properties file
     * and a default style definition
     */
    public DualSeekArc(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    /**
     * Calls the listeners stop tracking touch function
     */
    private void notifyStopTracking() {
        if (listener != null) {
            listener.onStopTrackingTouch();
        }
    }

    /**
     * Updates the progress of the selected thumb and its position on the arc
     *
     * @param progress progress value from the thumb
     * @param fromUser whether the change comes from the user
     */
    private void updateProgress(int progress, boolean fromUser) {
        int tempprogress = progress;

        // Touches past either end of the sweep arrive here as invalidValue and leave both thumbs
        // where they are.
        if (tempprogress == invalidValue) {
            return;
        }

        // Bounds check.
        if (tempprogress > max) {
            tempprogress = max;
        }
        if (tempprogress < 0) {
            tempprogress = 0;
        }
        // check selectedThumb
        if (selectedThumb == "1" && tempprogress < (progress2 - 3)) {
            progress1 = tempprogress;
        }
        if (selectedThumb == "2" && tempprogress > (progress1 + 3)) {
            progress2 = tempprogress;
        }

        // The listener fires even when the gap rule rejected the value.
        if (listener != null) {
            listener.onProgressChanged(fromUser);
        }


        if (selectedThumb == "1") {
            // Example: max 120, arcSweep 340, progress 60 gives 60 / 120 * 340 = 170 degrees.
            angle1 = (float) progress1 / max * arcSweep;
        }

        if (selectedThumb == "2") {
            angle2 = (float) progress2 / max * arcSweep;
        }

        if (selectedThumb == "1") {
            // The extra 90 here, together with the negation in onDraw (centre minus offset), gives
            // 180 + 90 = 270, which is the same as the -90 used for arcStart. This makes the thumb
            // sit on the arc's end point.
            int angle = (int) (rotation + angle1 + angleOffset + 90);
            thumb1X = (int) (radius * Math.cos(Math.toRadians(angle)));
            thumb1Y = (int) (radius * Math.sin(Math.toRadians(angle)));
        }
        if (selectedThumb == "2") {
            int angle = (int) (rotation + angle2 + angleOffset + 90);
            thumb2X = (int) (radius * Math.cos(Math.toRadians(angle)));
            thumb2Y = (int) (radius * Math.sin(Math.toRadians(angle)));
        }

        invalidate();
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {

        Resources resources = getResources();
        float density = context.getResources().getDisplayMetrics().density;

        int arcColor = resources.getColor(R.color.darkGrey);
        int progressColor = resources.getColor(R.color.Grey);
        Bitmap bitmap = ((BitmapDrawable) getResources().getDrawable(R.drawable.circle_button)).getBitmap();
        // The default thumb is scaled to the arc width in raw pixels, before any density scaling.
        thumb = new BitmapDrawable(getResources(), Bitmap.createScaledBitmap(bitmap, arcWidth, arcWidth, true));

        // Both thumbs start as the same Drawable instance, so bounds and state set on one apply to
        // both.
        thumb2 = thumb;

        // Convert progress width to pixels for current density
        progressWidth = (int) (progressWidth * density);

        if (attrs != null) {
            // Read from the attributes.
            TypedArray attributes = context.obtainStyledAttributes(
                    attrs, R.styleable.SeekArc, defStyle, 0
            );

            Drawable thumbDrawable = attributes.getDrawable(R.styleable.SeekArc_thumb);
            if (thumbDrawable != null) {
                thumb = thumbDrawable;
                thumb2 = thumbDrawable;
            }

            // The indices refer to entries of R.styleable.SeekArc.
            max = attributes.getInteger(R.styleable.SeekArc_max, max);
            progress1 = attributes.getInteger(R.styleable.SeekArc_progress, progress1);
            progressWidth = (int) attributes.getDimension(R.styleable.SeekArc_progressWidth, progressWidth);
            arcWidth = (int) attributes.getDimension(R.styleable.SeekArc_arcWidth, arcWidth);
            rotation = attributes.getInt(R.styleable.SeekArc_startAngle, rotation);
            arcSweep = attributes.getInt(R.styleable.SeekArc_sweepAngle, arcSweep);
            angleOffset = attributes.getInt(R.styleable.SeekArc_rotation, angleOffset);
            roundCaps = attributes.getBoolean(R.styleable.SeekArc_roundEdges, roundCaps);
            touchInside = attributes.getBoolean(R.styleable.SeekArc_touchInside, touchInside);
            clockwise = attributes.getBoolean(R.styleable.SeekArc_clockwise, clockwise);
            enabled = attributes.getBoolean(R.styleable.SeekArc_enabled, enabled);

            arcColor = attributes.getColor(R.styleable.SeekArc_arcColor, arcColor);
            progressColor = attributes.getColor(R.styleable.SeekArc_progressColor, progressColor);

            attributes.recycle();
        }

        // Correct for the thumb so it draws correctly around the arc
        int thumbHalfheight = thumb.getIntrinsicHeight() / 2;
        int thumbHalfWidth = thumb.getIntrinsicWidth() / 2;
        // Bounds are centred on the origin so that translating the canvas to a thumb position
        // draws the thumb centred there.
        thumb.setBounds(-thumbHalfWidth, -thumbHalfheight, thumbHalfWidth, thumbHalfheight);
        thumb2.setBounds(-thumbHalfWidth, -thumbHalfheight, thumbHalfWidth, thumbHalfheight);

        // Enforce the seek arc's progress bounds.
        progress1 = (progress1 > max) ? max : progress1;
        progress1 = (progress1 < 0) ? 0 : progress1;
        progress2 = (progress1 > max) ? max : progress1;
        progress2 = (progress1 < 0) ? 0 : progress1;

        // Enforce the seek arc's max sweep angle to 360.

        arcSweep = (arcSweep > 360) ? 360 : arcSweep;
        arcSweep = (arcSweep < 0) ? 0 : arcSweep;
        angle1 = (float) progress1 / max * arcSweep;
        angle2 = (float) progress2 / max * arcSweep;

        //constrain the rotation angle
        rotation = (rotation > 360) ? 0 : rotation;
        rotation = (rotation >= 0) ? rotation : 0;

		/*
         * Set up the paint for the background arc.
		 */
        arcPaint = new Paint();
        arcPaint.setColor(arcColor);
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);

		/*
         * Set up the paint for the progress arc.
		 */
        progressPaint = new Paint();
        progressPaint.setColor(progressColor);
        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(progressWidth);

        if (roundCaps) {
            // Round caps add half a stroke width past each end of every arc.
            arcPaint.setStrokeCap(Paint.Cap.ROUND);
            progressPaint.setStrokeCap(Paint.Cap.ROUND);
        }
    }

    /**
     * Method to handle the touch events
     *
     * @param event This is the event to handle
     */
    private void handleTouch(MotionEvent event) {
        float xpos = event.getX();
        float ypos = event.getY();
        float xd = xpos - centerX;
        float yd = ypos - centerY;
        float distance = (float) Math.sqrt(xd * xd + yd * yd);
        // Touches inside touchRadius fall in a dead zone around the centre and are ignored.
        boolean inDrawingArea = distance < touchRadius;

        if (!inDrawingArea) {
            setPressed(true);
            // Convert touch coordinates into an angle in degrees along the arc
            xpos = event.getX();
            ypos = event.getY();
            xd = xpos - centerX;
            // Mirroring x matches the horizontal flip onDraw applies when the arc runs
            // counter-clockwise.
            if (!clockwise) {
                xd = -xd;
            }

            yd = ypos - centerY;
            // atan2 measures from the positive x axis; adding 90 degrees makes 0 point straight
            // up.
            double angle = Math.atan2(yd, xd) + (Math.PI / 2.0);
            angle -= Math.toRadians(angleOffset);
            angle = Math.toDegrees(angle);
            // Adding 360 to negative angles keeps them in the range the progress mapping expects.
            if (angle < 0.0) {
                angle += 360.0;
            }
            touchAngle = angle - rotation;
            lastTouchAngle = touchAngle;

            // Example: touchAngle 170 with max 120 and arcSweep 340 gives 170 * 120 / 340 = 60.
            Double newProgress = touchAngle * ((float) max / arcSweep);

            newProgress = (double) Math.round(newProgress);
            int newProg = newProgress.intValue();
            // Angles that are still negative after subtracting rotation are treated as outside the
            // arc.
            if (newProg < 0) {
                newProg = invalidValue;
            }
            updateProgress((newProg > max) ? invalidValue : newProg, true);
        }
    }

    /**
     * Returns the progress value of the given thumb
     *
     * @param thumb 1 or 2 for the thumb whose progress is returned
     * @return The progress value of the given thumb, or 0 for any other value
     */
    public final int getProgress(int thumb) {
        int progress = 0;
        if (thumb == 1) {
            progress = progress1;
        }
        if (thumb == 2) {
            progress = progress2;
        }
        return (progress);
    }

    /**
     * Sets the progress value from outside the class to update the progress arc value
     *
     * @param i             The progress value to set for the specified thumb
     * @param whichProgress Which thumb should be set using the string "1" or "2"
     */
    public final void setProgress(int i, String whichProgress) {
        if (whichProgress.equals("1")) {
            selectedThumb = "1";
            updateProgress(i, false);
        }
        if (whichProgress.equals("2")) {
            selectedThumb = "2";
            updateProgress(i, false);
        }
    }

    /**
     * Sets the 'whichThumb' to the specified drawable
     *
     * @param d            Drawable to set the thumb to
     * @param whichThumb 1 or 2 corresponding to which thumb is supposed to be changed on the dualseekarc
     */
    public final void setThumbDrawable(Drawable d, String whichThumb) {
        if (whichThumb.equals("1")) {
            thumb = d;
        }
        if (whichThumb.equals("2")) {
            thumb2 = d;
        }
        invalidate();
    }

    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Only thumb receives the drawable state. thumb2 follows only while it is the same
        // instance.
        if (thumb != null && thumb.isStateful()) {
            int[] state = getDrawableState();
            thumb.setState(state);
        }
        invalidate();
    }

    public String getThumb() {
        return selectedThumb;
    }

    @Override
    public boolean isEnabled() {
        // This reports only the local flag, which also controls drawing and touch handling.
        return enabled;
    }

    /**
     * Logic which deals with when to draw which thumb
     * and where to display it.
     *
     * @param canv Canvas that is for drawing graphics
     */
    @Override
    protected void onDraw(Canvas canv) {
        if (!clockwise) {
            // Flipping about the arc centre turns every clockwise drawing call into a
            // counter-clockwise one.
            canv.scale(-1, 1, arcBounds.centerX(), arcBounds.centerY());
        }

        // Draw the arcs
        final int arcStart = rotation - 90 + angleOffset;
        final int arcStart2 = arcStart + (int) angle2;
        // The second grey arc covers from thumb 2 to the end of the sweep. The first grey arc
        // covers from the start to thumb 1. Together they leave the gradient visible only between
        // the thumbs.
        final int arcSweep2 = arcSweep - (int) angle2;

        int firstColor = Color.parseColor("#2AB2ff");
        int secondColor = Color.parseColor("#FCFF64");
        int thirdColor = Color.parseColor("#FC545B");
        int lastColor = Color.parseColor("#FC545B");

        int[] gradientColors = new int[]{firstColor, firstColor, secondColor, thirdColor, lastColor};

        // Each position pairs with the colour at the same index, so both arrays must keep the same
        // length.
        float[] gradientColorPositions = new float[]{0.0f, .1f, .5f, .9f, 1.0f};

        SweepGradient sweepGradient = new SweepGradient(centerX, centerY, gradientColors, gradientColorPositions);

        Matrix gradientRotationMatrix = new Matrix();
        // The rotation shifts where the gradient's 0 position falls around the circle.
        gradientRotationMatrix.preRotate(80, centerX, centerY);

        sweepGradient.setLocalMatrix(gradientRotationMatrix);

        arcPaint.setShader(sweepGradient);

        canv.drawArc(arcBounds, arcStart, arcSweep, false, arcPaint);
        // Each grey arc is pushed 1 degree outward so it overlaps the gradient seam at the arc
        // ends.
        canv.drawArc(arcBounds, arcStart - 1, angle1, false, progressPaint);
        canv.drawArc(arcBounds, arcStart2 + 1, arcSweep2, false, progressPaint);

        if (enabled) {
            // Draw the thumb nail
            canv.translate(centerX - thumb1X, centerY - thumb1Y);
            thumb.draw(canv);
            // This translation is relative to the first one, so it moves the canvas from thumb 1's
            // position to thumb 2's.
            canv.translate(thumb1X - thumb2X, thumb1Y - thumb2Y);
            thumb2.draw(canv);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        final int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        final int min = Math.min(width, height);
        float top;
        float left;
        int arcDiameter;

        centerX = (int) (width * .5f);
        centerY = (int) (height * .5f);


        // Only left padding is subtracted, and the whole value comes off the diameter.
        arcDiameter = min - getPaddingLeft();
        radius = arcDiameter / 2;
        top = height / 2 - (arcDiameter / 2);
        left = width / 2 - (arcDiameter / 2);
        arcBounds.set(left, top, left + arcDiameter, top + arcDiameter);

        // finds position of thumb 1
        int arcStart1 = (int) angle1 + rotation + angleOffset + 90;
        thumb1X = (int) (radius * Math.cos(Math.toRadians(arcStart1)));
        thumb1Y = (int) (radius * Math.sin(Math.toRadians(arcStart1)));

        // finds position of thumb 2
        int arcStart2 = (int) angle2 + rotation + angleOffset + 90;
        thumb2X = (int) (radius * Math.cos(Math.toRadians(arcStart2)));
        thumb2Y = (int) (radius * Math.sin(Math.toRadians(arcStart2)));

        // This must run after radius is set, since touchRadius is derived from it.
        setTouchInSide(touchInside);

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (enabled) {
            // This stops a parent, such as a pager, from taking over the drag. The parent is
            // released again on up or cancel.
            this.getParent().requestDisallowInterceptTouchEvent(true);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // Each thumb is drawn at the centre minus its offset, so adding the offset
                    // gives the distance from the touch to the thumb, measured as |dx| + |dy|.
                    float distanceThumb1 = Math.abs(event.getX() - centerX + thumb1X) + Math.abs(event.getY() - centerY + thumb1Y);
                    float distanceThumb2 = Math.abs(event.getX() - centerX + thumb2X) + Math.abs(event.getY() - centerY + thumb2Y);
                    if (distanceThumb1 < distanceThumb2) {
                        selectedThumb = "1";
                    }
                    // On an exact tie neither branch runs, and the previously selected thumb is
                    // kept.
                    if (distanceThumb1 > distanceThumb2) {
                        selectedThumb = "2";
                    }
                    handleTouch(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    handleTouch(event);
                    break;

                case MotionEvent.ACTION_UP:
                    notifyStopTracking();
                    setPressed(false);
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;

                case MotionEvent.ACTION_CANCEL:
                    notifyStopTracking();
                    setPressed(false);
                    this.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
            return true;
        }
        return false;
    }


    public void setArcWidth(int arcWidth) {
        // This changes only the paint; the arcWidth field and the thumb size keep their old
        // values.
        arcPaint.setStrokeWidth(arcWidth);
    }

    @Override
    public void setEnabled(boolean b) {
        // View's own enabled state is not changed; only the local flag is.
        enabled = b;
    }


    public void setOnSeekArcChangeListener(SeekArcListener l) {
        listener = l;
    }

    public void setProgressWidth(int progressWidth) {
        progressPaint.setStrokeWidth(progressWidth);
    }

    public void setTouchInSide(boolean isEnabled) {
        // Requires thumb to be non-null; both thumb dimensions are read even when touchInside is
        // true.
        int thumbHalfheight = thumb.getIntrinsicHeight() / 2;
        int thumbHalfWidth = thumb.getIntrinsicWidth() / 2;
        touchInside = isEnabled;
        if (touchInside) {
            // Don't include the padding just use the bounds of the drawing area
            touchRadius = radius / 4f;
        } else {
            // Use the full circle size so you have to be closer to the thumb
            touchRadius = radius - Math.min(thumbHalfWidth, thumbHalfheight);
        }
    }
}
