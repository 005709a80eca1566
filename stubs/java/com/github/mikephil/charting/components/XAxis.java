// Stand-in for the chart library's XAxis (com.github.mikephil.charting, not served): how the x
// labels are drawn.
package com.github.mikephil.charting.components;

import android.graphics.Color;

public class XAxis {
    public enum XAxisPosition { TOP, BOTTOM }

    public XAxisPosition position = XAxisPosition.TOP;
    public float textSize = 10f;
    public int textColor = Color.BLACK;
    public boolean drawAxisLine = true;
    public boolean drawGridLines = true;
    // Labels drawn: every (labelsToSkip + 1)-th x index; -1 leaves the choice to the chart.
    public int labelsToSkip = -1;
    public float labelRotationAngle = 0f;

    public void setPosition(XAxisPosition position) {
        this.position = position;
    }

    public void setTextSize(float size) {
        textSize = size;
    }

    public void setTextColor(int color) {
        textColor = color;
    }

    public void setDrawAxisLine(boolean enabled) {
        drawAxisLine = enabled;
    }

    public void setDrawGridLines(boolean enabled) {
        drawGridLines = enabled;
    }

    public void setLabelsToSkip(int count) {
        labelsToSkip = count;
    }

    public void setLabelRotationAngle(float angle) {
        labelRotationAngle = angle;
    }
}
