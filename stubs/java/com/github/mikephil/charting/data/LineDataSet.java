// Stand-in for the chart library's LineDataSet (com.github.mikephil.charting, not served): the
// points of one line and how the line is drawn.
package com.github.mikephil.charting.data;

import android.graphics.Color;

import java.util.ArrayList;
import java.util.List;

public class LineDataSet {
    private final List<Entry> entries;
    private final String label;
    int color = Color.BLUE;
    int fillColor = Color.BLUE;
    boolean drawFilled;
    boolean drawCircles = true;
    float valueTextSize = 10f;

    public LineDataSet(List<Entry> entries, String label) {
        this.entries = entries == null ? new ArrayList<Entry>() : entries;
        this.label = label;
    }

    public List<Entry> getEntries() {
        return entries;
    }

    public String getLabel() {
        return label;
    }

    public int color() {
        return color;
    }

    public int fillColor() {
        return fillColor;
    }

    public boolean drawFilledEnabled() {
        return drawFilled;
    }

    public boolean drawCirclesEnabled() {
        return drawCircles;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setFillColor(int color) {
        fillColor = color;
    }

    public void setDrawFilled(boolean filled) {
        drawFilled = filled;
    }

    public void setDrawCircles(boolean enabled) {
        drawCircles = enabled;
    }

    /**
     * Stored as given; MPAndroidChart converts the size from dp to pixels when it is set.
     */
    public void setValueTextSize(float size) {
        valueTextSize = size;
    }
}
