// Stand-in for MPAndroidChart's chart base (not served by any registry reachable here): shared View plumbing, legend and x labels.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import java.util.ArrayList;
import java.util.List;

/** A plain View holding chart data; subclasses draw it into the content area. */
abstract class Chart<D extends ChartData<?>> extends View {
    final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final XAxis xAxis = new XAxis();
    private final YAxis axisLeft = new YAxis(), axisRight = new YAxis();
    private final Description description = new Description();
    private final Legend legend = new Legend();
    D data;
    float dp;

    Chart(Context c, AttributeSet a) { super(c, a); }

    public void setData(D d) { data = d; invalidate(); }
    public XAxis getXAxis() { return xAxis; }
    /**
     * Both y axes are only held here and never drawn, unlike MPAndroidChart, which draws axis
     * lines, labels and grid lines by default.
     */
    public YAxis getAxisLeft() { return axisLeft; }
    public YAxis getAxisRight() { return axisRight; }
    /**
     * The description is never drawn in this stub, while MPAndroidChart draws its text on the
     * chart when it is enabled.
     */
    public Description getDescription() { return description; }
    public Legend getLegend() { return legend; }
    /**
     * These three do nothing in this stub, unlike MPAndroidChart, where they animate the chart's
     * drawing over the given milliseconds.
     */
    public void animateX(int ms) {}
    public void animateY(int ms) {}
    public void animateXY(int msX, int msY) {}

    /** Legend items: each data set's label and colour. */
    void legend(List<String> names, List<Integer> colors) {
        for (DataSet<?> s : data.getDataSets()) { names.add(s.getLabel()); colors.add(s.getColor(0)); }
    }

    abstract void draw(Canvas c, RectF content);

    @Override protected void onDraw(Canvas c) {
        dp = getResources().getDisplayMetrics().density;
        float w = getWidth(), h = getHeight();
        p.setStyle(Paint.Style.FILL);
        p.setTextSize(12 * dp);
        if (data == null) {
            p.setColor(Color.GRAY);
            p.setTextAlign(Paint.Align.CENTER);
            c.drawText("No chart data available.", w / 2, h / 2, p);
            return;
        }
        p.setTextAlign(Paint.Align.LEFT);
        List<String> names = new ArrayList<>();
        List<Integer> colors = new ArrayList<>();
        if (legend.isEnabled()) legend(names, colors);
        int rows = legendRows(null, names, colors, 0);
        legendRows(c, names, colors, h - rows * 18 * dp);
        boolean labels = xAxis.isEnabled() && xAxis.isDrawLabelsEnabled() && xAxis.getValueFormatter() != null;
        draw(c, new RectF(8 * dp, 8 * dp, w - 8 * dp, h - 8 * dp - rows * 18 * dp - (labels ? 16 * dp : 0)));
    }

    /** Lays the legend out in rows (draws them when c is set); returns the row count. */
    private int legendRows(Canvas c, List<String> names, List<Integer> colors, float top) {
        float x = 8 * dp;
        int row = -1;
        for (int i = 0; i < names.size(); i++) {
            String n = names.get(i);
            if (n == null || n.isEmpty()) continue;
            float iw = 14 * dp + p.measureText(n) + 12 * dp;
            if (row < 0 || x + iw > getWidth()) { x = 8 * dp; row++; }
            if (c != null) {
                float y = top + row * 18 * dp;
                p.setColor(colors.get(i));
                c.drawRect(x, y + 5 * dp, x + 9 * dp, y + 14 * dp, p);
                p.setColor(legend.getTextColor());
                c.drawText(n, x + 14 * dp, y + 14 * dp, p);
            }
            x += iw;
        }
        return row + 1;
    }

    /** Draws the x axis label for value x, centred at px under the content area. */
    void label(Canvas c, float x, float px, RectF content) {
        if (!xAxis.isEnabled() || !xAxis.isDrawLabelsEnabled() || xAxis.getValueFormatter() == null) return;
        p.setStyle(Paint.Style.FILL);
        p.setColor(xAxis.getTextColor());
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(xAxis.getValueFormatter().getFormattedValue(x), px, content.bottom + 13 * dp, p);
    }
}
