package org.syvolia.heiphossil.chart;

/**
 * Data point that forms a chart.
 */

public class ChartDataPoint {

    public float x;
    public float y;

    public ChartDataPoint(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
