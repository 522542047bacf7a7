// Stand-in for MPAndroidChart's LineChart (not served by any registry reachable here): draws a line through the points.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;

/** Each data set as a line with circles at its points, scaled to the x and y ranges of all points. */
public class LineChart extends Chart<LineData> {
    public LineChart(Context c) { this(c, null); }
    public LineChart(Context c, AttributeSet a) { super(c, a); }

    /**
     * Only lines and circles are drawn: entry values never are, even though each data set's values
     * are enabled by default, whereas MPAndroidChart draws each point's value when that is
     * enabled.
     */
    @Override void draw(Canvas c, RectF r) {
        float x0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y0 = Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (LineDataSet s : data.getDataSets()) for (Entry e : s.getEntries()) {
            x0 = Math.min(x0, e.getX()); x1 = Math.max(x1, e.getX());
            y0 = Math.min(y0, e.getY()); y1 = Math.max(y1, e.getY());
        }
        if (x0 > x1) return;
        if (x0 == x1) { x0 -= 1; x1 += 1; }
        if (y0 == y1) { y0 -= 1; y1 += 1; }
        for (LineDataSet s : data.getDataSets()) {
            Path path = new Path();
            float px = 0, py = 0;
            for (int i = 0; i < s.getEntries().size(); i++) {
                Entry e = s.getEntries().get(i);
                float nx = r.left + (e.getX() - x0) / (x1 - x0) * r.width();
                float ny = r.bottom - (e.getY() - y0) / (y1 - y0) * r.height();
                if (i == 0) path.moveTo(nx, ny);
                else if (s.getMode() == LineDataSet.Mode.CUBIC_BEZIER) path.cubicTo((px + nx) / 2, py, (px + nx) / 2, ny, nx, ny);
                else path.lineTo(nx, ny);
                px = nx; py = ny;
            }
            p.setStyle(Paint.Style.STROKE);
            p.setStrokeWidth(s.getLineWidth() * dp);
            p.setColor(s.getColor(0));
            c.drawPath(path, p);
            p.setStyle(Paint.Style.FILL);
            p.setColor(s.getCircleColor());
            for (Entry e : s.getEntries())
                c.drawCircle(r.left + (e.getX() - x0) / (x1 - x0) * r.width(),
                        r.bottom - (e.getY() - y0) / (y1 - y0) * r.height(), 3.5f * dp, p);
        }
    }
}
