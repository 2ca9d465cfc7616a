package org.syvolia.heiphossil.chart;

import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;

/**
 * Chart data that can be set to the chart view.
 */

public class ChartData {

    public Paint p;
    public String title;
    public Rect title_rect = new Rect();
    public boolean fade = false;
    public int using_axis = 0;

    public ArrayList<ChartDataPoint> points = new ArrayList<>();

    public ChartData(String title, int color, Paint.Style style, float strokeWidth) {
        this(title, color, style, strokeWidth, false);
    }

    public ChartData(String title, int color, Paint.Style style, float strokeWidth, boolean fade) {
        this(title, color, style, strokeWidth, false, 0);
    }

    public ChartData(String title, int color, Paint.Style style, float strokeWidth, int axis) {
        this(title, color, style, strokeWidth, false, axis);
    }

    public ChartData(String title, int color, Paint.Style style, float strokeWidth, boolean fade, int axis) {
        this.title = title;

        p = new Paint();
        p.setColor(color);
        p.setAntiAlias(true);
        p.setStyle(style);
        p.setStrokeWidth(strokeWidth);

        this.fade = fade;
        using_axis = axis;
    }

    public void clear() {
        points.clear();
    }

    public boolean add(ChartDataPoint cdp) {
        return points.add(cdp);
    }

    /**
     * Add data point to the array.
     * Removes the oldest data point beyond the limit.
     *
     * @param x x value
     * @param y y value
     * @param limit limit of data points
     * @return result of adding the point
     */
    public boolean add(float x, float y, int limit) {
        if (limit > 0 && points.size() > limit) {
            points.remove(0);
        }
        return points.add(new ChartDataPoint(x, y));
    }

    public int size() {
        return points.size();
    }
}
