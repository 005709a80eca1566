package com.example.tyler.HomeLink.Layout_Tools;

/**
 * Listener of the arc views (DualSeekArc, TimePicker): progress changes while dragging, and the
 * end of a touch.
 */
public interface SeekArcListener {
    void onProgressChanged(boolean fromUser);

    void onStopTrackingTouch();
}
