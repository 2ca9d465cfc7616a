/*
 * Holds one stored recording as a set of chart series, one per measured channel, keyed by the
 * firmware variable name in chan. Samples arrive through appendChartPoint in read order. Once
 * every point of the recording has been added, sortData rotates all series so that a chosen start
 * index becomes x = 0. The loop channel at row 0 gets no series of its own; the reader uses its
 * values only to pick that start index.
 */
package org.syvolia.heiphossil.chart;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.ArrayList;
import java.util.HashMap;

import org.syvolia.heiphossil.MainActivity;

public class BlackBoxCollection {

    /**
     * The row index equals the channel number in the sample stream; column 0 is the map key and
     * column 1 is the name passed to ChartData.
     */
    public static final String[][] chan = {
            {"black_box.loop", "loop"},

            {"adc.u_zk_p", "Uzk"},
            {"adc.u_zk_n", "Uzn"},
            {"adc.i_dr[0]", "Iac_0"},
            {"adc.i_dr[1]", "Iac_1"},
            {"adc.i_dr[2]", "Iac_2"},
            {"adc.u_wr_l[0]", "Uwr_0"},
            {"adc.u_wr_l[1]", "Uwr_1"},
            {"adc.u_wr_l[2]", "Uwr_2"},
            {"adc.u_sg[0]", "Usg_0"},
            {"adc.u_sg[1]", "Usg_1"},
            {"adc.i_acc", "Iacc"},
            {"adc.u_acc", "Uacc"},
    };

    public MainActivity activity;

    public long timestamp;
    public int index = 0;
    public int n_channels;
    public int n_points;
    public int format;

    /**
     * Keyed by chan[i][0] for rows 1 to 12; appendChartPoint looks up series through the same key.
     */
    public HashMap<String, ChartData> charts;

    public BlackBoxCollection(MainActivity activity, int n_points, int n_channels, int format, long timestamp) {
        this.activity = activity;

        this.n_points = n_points;
        this.n_channels = n_channels;
        this.format = format;
        this.timestamp = timestamp;

        charts = new HashMap<>();

        // Stroke widths below are multiplied by the display density, so a width of 1 stays one
        // density-independent pixel on any screen.
        float scale = activity.getResources().getDisplayMetrics().density;

        // add dc-link data
        charts.put(chan[1][0], new ChartData(chan[1][1], Color.rgb(255, 0, 0), Paint.Style.STROKE, scale * 1));
        charts.put(chan[2][0], new ChartData(chan[2][1], Color.rgb(0, 0, 255), Paint.Style.STROKE, scale * 1));

        // add current data
        charts.put(chan[3][0], new ChartData(chan[3][1], Color.rgb(128, 64, 0), Paint.Style.STROKE, scale * 1, 1));
        charts.put(chan[4][0], new ChartData(chan[4][1], Color.rgb(128, 128, 0), Paint.Style.STROKE, scale * 1, 1));
        charts.put(chan[5][0], new ChartData(chan[5][1], Color.rgb(64, 128, 0), Paint.Style.STROKE, scale * 1, 1));

        // add wr-voltage data
        charts.put(chan[6][0], new ChartData(chan[6][1], Color.rgb(0, 128, 64), Paint.Style.STROKE, scale * 1));
        charts.put(chan[7][0], new ChartData(chan[7][1], Color.rgb(0, 128, 128), Paint.Style.STROKE, scale * 1));
        charts.put(chan[8][0], new ChartData(chan[8][1], Color.rgb(0, 64, 128), Paint.Style.STROKE, scale * 1));

        charts.put(chan[9][0], new ChartData(chan[9][1], Color.rgb(128, 0, 64), Paint.Style.STROKE, scale * 1));
        charts.put(chan[10][0], new ChartData(chan[10][1], Color.rgb(128, 0, 128), Paint.Style.STROKE, scale * 1));

        // add acc current and voltage data
        charts.put(chan[11][0], new ChartData(chan[11][1], Color.rgb(0, 200, 0), Paint.Style.STROKE, scale * 1, 1));
        charts.put(chan[12][0], new ChartData(chan[12][1], Color.rgb(0, 200, 255), Paint.Style.STROKE, scale * 1));
    }

    /**
     * Rotates every series left by indexOfMinimum and renumbers x from 0, so the sample at that
     * index comes first and the earlier ones wrap to the end. For n_points = 5 and index 2, points
     * p0..p4 become p2, p3, p4, p0, p1 with x 0 to 4. Each series must already hold at least
     * n_points points.
     */
    public void sortData(int indexOfMinimum) {

        // Index 0 is already in order, and indexes outside 0..n_points-1 cannot be rotated, so the
        // series and their x values are left as they are.
        if ((indexOfMinimum <= 0) || (indexOfMinimum >= n_points)) {
            // no sort is needed
            return;
        }

        for (ChartData d : charts.values()) {

            // The leading part is saved first because the next loop overwrites those slots.
            ArrayList<ChartDataPoint> tmp = new ArrayList<>();

            for (int i = 0; i < indexOfMinimum; i++) {
                tmp.add(d.points.get(i));
            }

            for (int i = indexOfMinimum; i < n_points; i++) {
                ChartDataPoint a = d.points.get(i);
                a.x = i - indexOfMinimum;
                d.points.set(i - indexOfMinimum, a);
            }

            // Writes the saved points into the last indexOfMinimum slots; the tmp index i -
            // n_points + indexOfMinimum runs from 0 upward.
            for (int i = n_points - indexOfMinimum; i < n_points; i++) {
                ChartDataPoint a = tmp.get(i - n_points +indexOfMinimum);
                a.x = i;
                d.points.set(i, a);
            }

        }

    }

    /**
     * Channel 0 is the loop counter, which has no series, so its value is dropped. Other channels
     * must be valid rows of chan. Points are appended, so callers must add them in index order for
     * sortData to line up.
     */
    public void appendChartPoint(int channel, int index, float value) {
        if (channel == 0) {
            return;
        }
        charts.get(chan[channel][0]).points.add(new ChartDataPoint(index, value));
    }
}
