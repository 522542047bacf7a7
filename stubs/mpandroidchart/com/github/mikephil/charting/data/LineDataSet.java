// Stand-in for MPAndroidChart's LineDataSet (not served by any registry reachable here): one line's points and style.
package com.github.mikephil.charting.data;

import java.util.List;

public class LineDataSet extends DataSet<Entry> {
    public enum Mode { LINEAR, CUBIC_BEZIER }

    private Mode mode = Mode.LINEAR;
    private float lineWidth = 1;
    private int circleColor;

    public LineDataSet(List<Entry> entries, String label) { super(entries, label); circleColor = getColor(0); }

    public void setMode(Mode mode) { this.mode = mode; }
    public Mode getMode() { return mode; }
    /** In dp. */
    public void setLineWidth(float width) { lineWidth = width; }
    public float getLineWidth() { return lineWidth; }
    public void setCircleColor(int color) { circleColor = color; }
    public int getCircleColor() { return circleColor; }
}
