// Stand-in for MPAndroidChart's BarEntry (not served by any registry reachable here): one bar's (x, y).
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
}
