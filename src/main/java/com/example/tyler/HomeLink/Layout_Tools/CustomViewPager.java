package com.example.tyler.HomeLink.Layout_Tools;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Paging is off until setPagingEnabled(true), so by default every touch reaches the child views.
 */
public class CustomViewPager extends ViewPager {

    /**
     * Boolean used to toggle on or off the paging feature; while it is off,
     * touch events are not intercepted for swiping between pages
     */
    private boolean pagingEnabled = false;

    /*
     * Default Constructor
     */
    public CustomViewPager(Context context) {
        super(context);
    }

    /*
     * Constructor
     */
    public CustomViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // The parent handler is only consulted while paging is on; when it is off, no swipe is
        // ever intercepted.
        return this.pagingEnabled && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The pager drags and scrolls pages itself only while paging is on.
        return this.pagingEnabled && super.onTouchEvent(ev);
    }

    /**
     * Sets the paging property of the CustomView Pager
     *
     * @param pagingEnabled whether paging is enabled
     */
    public void setPagingEnabled(boolean pagingEnabled) {
        this.pagingEnabled = pagingEnabled;
    }
}
