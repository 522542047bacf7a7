// Stand-in for MPAndroidChart's BarChart (not served by any registry reachable here): draws grouped bars plainly.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import java.util.List;

/** Bars of every data set side by side per entry index, scaled to the largest value. */
public class BarChart extends Chart<BarData> {
    private float groupSpace, barSpace;

    public BarChart(Context c) { this(c, null); }
    public BarChart(Context c, AttributeSet a) { super(c, a); }

    /** Groups start at fromX, the left edge of the drawing. */
    public void groupBars(float fromX, float groupSpace, float barSpace) {
        this.groupSpace = groupSpace;
        this.barSpace = barSpace;
        invalidate();
    }

    public void setFitBars(boolean fit) {}

    @Override void draw(Canvas c, RectF r) {
        List<BarDataSet> sets = data.getDataSets();
        float bw = data.getBarWidth(), max = 0;
        int count = 0;
        for (BarDataSet s : sets) {
            count = Math.max(count, s.getEntries().size());
            for (BarEntry e : s.getEntries()) max = Math.max(max, e.getY());
        }
        if (count == 0) return;
        float gw = sets.size() * (bw + barSpace) + groupSpace, sx = r.width() / (count * gw);
        float sy = max > 0 ? r.height() / max : 0;
        for (int k = 0; k < count; k++) {
            float g = r.left + k * gw * sx;
            for (int j = 0; j < sets.size(); j++) {
                List<BarEntry> es = sets.get(j).getEntries();
                if (k >= es.size()) continue;
                float x = g + (groupSpace / 2 + j * (bw + barSpace) + barSpace / 2) * sx;
                p.setColor(sets.get(j).getColor(k));
                c.drawRect(x, r.bottom - Math.max(0, es.get(k).getY()) * sy, x + bw * sx, r.bottom, p);
            }
            label(c, k, g + gw * sx / 2, r);
        }
        p.setColor(Color.GRAY);
        c.drawLine(r.left, r.bottom, r.right, r.bottom, p);
    }
}
