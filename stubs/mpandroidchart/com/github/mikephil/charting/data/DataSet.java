// Stand-in for MPAndroidChart's DataSet base (not served by any registry reachable here): entries, label, colours, value text.
package com.github.mikephil.charting.data;

import android.graphics.Color;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    private final List<T> entries;
    private final String label;
    private List<Integer> colors = List.of(Color.rgb(66, 133, 244));
    private boolean drawValues = true;
    private float valueTextSize = 13;
    private int valueTextColor = Color.DKGRAY;

    DataSet(List<T> entries, String label) { this.entries = entries; this.label = label; }

    public List<T> getEntries() { return entries; }
    public String getLabel() { return label; }
    public void setColor(int color) { colors = List.of(color); }
    public void setColors(List<Integer> colors) { this.colors = colors; }
    /** Colours repeat past the end of the list. */
    public int getColor(int i) { return colors.get(i % colors.size()); }
    public void setDrawValues(boolean b) { drawValues = b; }
    public boolean isDrawValuesEnabled() { return drawValues; }
    /** In dp. */
    public void setValueTextSize(float size) { valueTextSize = size; }
    public float getValueTextSize() { return valueTextSize; }
    public void setValueTextColor(int color) { valueTextColor = color; }
    public int getValueTextColor() { return valueTextColor; }
}
