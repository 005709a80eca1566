package com.example.tyler.HomeLink.Layout_Tools;

/**
 * Listener of SeekArc: the progress while the arc is dragged, and the tap (touch up) that ends a
 * touch.
 */
public interface ArcChangeListener {
    void onArcTap();

    void onArcProgress(int progress);
}
