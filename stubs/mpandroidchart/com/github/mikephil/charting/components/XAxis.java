// Stand-in for MPAndroidChart's XAxis (not served by any registry reachable here): labels through a value formatter.
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;

public class XAxis extends ComponentBase {
    public enum XAxisPosition { BOTTOM }

    private IndexAxisValueFormatter formatter;
    private boolean drawLabels = true;

    public void setValueFormatter(IndexAxisValueFormatter f) { formatter = f; }
    public IndexAxisValueFormatter getValueFormatter() { return formatter; }
    public void setDrawLabels(boolean b) { drawLabels = b; }
    public boolean isDrawLabelsEnabled() { return drawLabels; }
    public void setPosition(XAxisPosition pos) {}
    public void setGranularity(float g) {}
    public void setCenterAxisLabels(boolean b) {}
}
