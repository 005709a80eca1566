// Stand-in for the chart library's YAxis (com.github.mikephil.charting, not served): the value
// range of one side and how its labels are drawn.
package com.github.mikephil.charting.components;

public class YAxis {
    public enum AxisDependency { LEFT, RIGHT }

    public boolean drawLabels = true;
    public float axisMinValue = Float.NaN;
    public float axisMaxValue = Float.NaN;
    public boolean showOnlyMinMax;
    public boolean drawTopYLabelEntry = true;
    public boolean granularityEnabled;
    public float granularity = 1f;

    public void setDrawLabels(boolean enabled) {
        drawLabels = enabled;
    }

    public void setAxisMinValue(float min) {
        axisMinValue = min;
    }

    public void setAxisMaxValue(float max) {
        axisMaxValue = max;
    }

    public void setShowOnlyMinMax(boolean enabled) {
        showOnlyMinMax = enabled;
    }

    public void setDrawTopYLabelEntry(boolean enabled) {
        drawTopYLabelEntry = enabled;
    }

    public void setGranularityEnabled(boolean enabled) {
        granularityEnabled = enabled;
    }

    /**
     * Stores only the step; MPAndroidChart's setGranularity also sets granularityEnabled to true,
     * which this stub leaves as it was.
     */
    public void setGranularity(float granularity) {
        this.granularity = granularity;
    }
}
