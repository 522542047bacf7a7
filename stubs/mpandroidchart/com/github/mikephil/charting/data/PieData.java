// Stand-in for MPAndroidChart's PieData (not served by any registry reachable here): holds the one pie data set.
package com.github.mikephil.charting.data;

import java.util.List;

public class PieData extends ChartData<PieDataSet> {
    public PieData(PieDataSet dataSet) { super(List.of(dataSet)); }
}
