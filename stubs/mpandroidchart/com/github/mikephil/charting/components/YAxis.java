// Stand-in for MPAndroidChart's YAxis (not served by any registry reachable here): bars start at 0 anyway, so a setter only.
package com.github.mikephil.charting.components;

public class YAxis extends ComponentBase {
    public void setAxisMinimum(float min) {}
}
