// Stand-in for the chart library's legend (com.github.mikephil.charting, not served): drawn below
// the chart with the data set's label unless disabled.
package com.github.mikephil.charting.components;

public class Legend {
    boolean enabled = true;

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
