// Stand-in for MPAndroidChart's PieChart (not served by any registry reachable here): draws slices by share, with the hole.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import java.util.List;
import java.util.Locale;

/** Slices of the first data set from the top, clockwise; values (or percentages) on the slices. */
public class PieChart extends Chart<PieData> {
    private float holeRadius = 50;
    private int holeColor = Color.WHITE;
    private boolean usePercent;

    public PieChart(Context c) { this(c, null); }
    public PieChart(Context c, AttributeSet a) { super(c, a); }

    public void setUsePercentValues(boolean b) { usePercent = b; }
    /** In percent of the pie's radius. */
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setTransparentCircleRadius(float percent) {}
    public void setHoleColor(int color) { holeColor = color; }

    @Override void legend(List<String> names, List<Integer> colors) {
        PieDataSet s = data.getDataSets().get(0);
        for (int i = 0; i < s.getEntries().size(); i++) {
            names.add(s.getEntries().get(i).getLabel());
            colors.add(s.getColor(i));
        }
    }

    @Override void draw(Canvas c, RectF r) {
        PieDataSet s = data.getDataSets().get(0);
        List<PieEntry> es = s.getEntries();
        float total = 0;
        for (PieEntry e : es) total += e.getY();
        if (total <= 0) return;
        float rad = Math.min(r.width(), r.height()) / 2, hole = rad * holeRadius / 100, mid = (rad + hole) / 2;
        float cx = r.centerX(), cy = r.centerY(), a = 270;
        // Each slice is a thick arc from the hole's edge to the rim, so a transparent hole stays empty.
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(rad - hole);
        RectF ring = new RectF(cx - mid, cy - mid, cx + mid, cy + mid);
        for (int i = 0; i < es.size(); i++) {
            float sweep = 360 * es.get(i).getY() / total;
            p.setColor(s.getColor(i));
            c.drawArc(ring, a, sweep, false, p);
            a += sweep;
        }
        p.setStyle(Paint.Style.FILL);
        p.setColor(holeColor);
        if (hole > 0) c.drawCircle(cx, cy, hole, p);
        if (!s.isDrawValuesEnabled()) return;
        p.setColor(s.getValueTextColor());
        p.setTextSize(s.getValueTextSize() * dp);
        p.setTextAlign(Paint.Align.CENTER);
        a = 270;
        for (PieEntry e : es) {
            float sweep = 360 * e.getY() / total;
            double m = Math.toRadians(a + sweep / 2);
            String t = usePercent ? String.format(Locale.US, "%.1f %%", 100 * e.getY() / total)
                    : String.format(Locale.US, "%.0f", e.getY());
            c.drawText(t, cx + mid * (float) Math.cos(m), cy + mid * (float) Math.sin(m) + p.getTextSize() / 3, p);
            a += sweep;
        }
    }
}
