// Stand-in for MPAndroidChart's IndexAxisValueFormatter (not served by any registry reachable here): x index to label.
package com.github.mikephil.charting.formatter;

import java.util.List;

public class IndexAxisValueFormatter {
    private final List<String> labels;

    public IndexAxisValueFormatter(List<String> labels) { this.labels = labels; }

    public String getFormattedValue(float value) {
        int i = Math.round(value);
        return i >= 0 && i < labels.size() ? labels.get(i) : "";
    }
}
