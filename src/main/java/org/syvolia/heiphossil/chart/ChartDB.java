/*
 * Polls the two DC converter inputs, A and B, through a ComHelper and plots each input's u_sg_lp
 * reading against p_dc divided by that reading. run is a state machine that sleeps one second per
 * pass. States 0 to 2 keep adding live operating points. States 3 to 7, started by startCurve,
 * step each input's fixed voltage upward from 140 in steps of 10 and average ten settled readings
 * per step into a curve. The series Input A, Input B, VA A, VA B, Curve A and Curve B must be put
 * before run or drawing looks them up.
 */
package org.syvolia.heiphossil.chart;

import android.graphics.RectF;

import androidx.annotation.Nullable;

import java.util.HashMap;

import org.syvolia.heiphossil.ComHelper;
import org.syvolia.heiphossil.MainActivity;
import org.syvolia.heiphossil.Parameter;

/**
 * A chart database
 */

public class ChartDB implements Runnable, ExternalDrawer {

    public ChartView cv;
    public MainActivity activity;
    public HashMap<String, ChartData> chartArray = new HashMap<>();
    public boolean alive = false;
    /**
     * Both flags are consumed at the top of the next run pass; if both are set, curveRequested
     * wins because it is checked second.
     */
    public boolean restartRequested = false;
    public boolean curveRequested = false;
    public ComHelper comHelper;
    /**
     * Reused for both markers on every draw.
     */
    public RectF markerRect = new RectF();

    /**
     * Returns 0 below 1 volt instead of dividing by a near-zero voltage; for example, 500 / 250
     * gives 2.
     */
    public float getEfficiencyA() {
        float u = getVoltageA();
        if (u < 1) {
            return 0;
        }
        return getPowerA() / u;
    }

    /**
     * Hands this object's series map to the view and registers postDrawChart as its overlay.
     */
    public void activateChartView() {
        cv.setCharts(chartArray);
        cv.setExternalDrawer(this);
    }

    public float getEfficiencyB() {
        float u = getVoltageB();
        if (u < 1) {
            return 0;
        }
        return getPowerB() / u;
    }

    /**
     * Draws a 10 dp circle centred on each input's current reading, using the paint of the VA A
     * and VA B series.
     */
    @Override
    public void postDrawChart(ChartView cv) {
        float scale = activity.getResources().getDisplayMetrics().density;

        // mark marker point that shows the operating point
        float x = cv.xToPixel(getVoltageA());
        float y = cv.yToPixel(getEfficiencyA(), 0);

        // The rect is sized once and then moved; offsetTo sets the top-left corner, hence the 5 dp
        // shift to centre it on the point.
        markerRect.set(0, 0, 10 * scale, 10 * scale);
        markerRect.offsetTo(x - 5 * scale, y - 5 * scale);
        cv.getCanvas().drawOval(markerRect, chartArray.get("VA A").p);

        // mark marker point that shows the operating point
        x = cv.xToPixel(activity.chartDB.getVoltageB());
        y = cv.yToPixel(activity.chartDB.getEfficiencyB(), 0);

        markerRect.offsetTo(x - 5 * scale, y - 5 * scale);
        cv.getCanvas().drawOval(markerRect, chartArray.get("VA B").p);
    }

    @Override
    public void run() {

        // A new ComHelper is created on every run; until then, the getters fall back to 0.
        comHelper = new ComHelper(activity);

        alive = true;

        float targetVoltage = 0;
        int state = 0;
        // charIdx counts passes without a reading near targetVoltage and acts as the timeout for a
        // curve step; powerPoints, sumVoltage and sumEfficiency accumulate the readings averaged
        // into one curve point.
        int charIdx = 0;
        int powerPoints = 0;
        float sumVoltage = 0;
        float sumEfficiency = 0;

        while (alive) {
            if (restartRequested) {
                restartRequested = false;
                state = 0;
            }

            if (curveRequested) {
                curveRequested = false;
                state = 3;
            }


            switch (state) {
                case 0:
                    // Queue the four readings used by the live plot and by the getters.
                    comHelper.append("dc_conv.dc_conv_struct[0].u_sg_lp").refresh();
                    comHelper.append("dc_conv.dc_conv_struct[1].u_sg_lp").refresh();
                    comHelper.append("dc_conv.dc_conv_struct[0].p_dc").refresh();
                    comHelper.append("dc_conv.dc_conv_struct[1].p_dc").refresh();
                    state++;
                    break;

                case 1:
                    // Waits until the helper reports the queued readings ready before live
                    // plotting starts.
                    if (!comHelper.isReady()) {
                        break;
                    }
                    state++;
                    break;

                case 2:
                    // Stays in this state, adding one point per input on each pass with data,
                    // until a restart or curve request moves it.
                    if (comHelper.isAnyReady(true)) {
                        chartArray.get("Input A").add(getVoltageA(), getEfficiencyA(), 64);
                        chartArray.get("Input B").add(getVoltageB(), getEfficiencyB(), 64);

                        cv.invalidate();
                    }
                    break;

                case 3:
                    comHelper.append("dc_conv.dc_conv_struct[0].mpp.fixed_voltage").refresh();
                    comHelper.append("dc_conv.dc_conv_struct[1].mpp.fixed_voltage").refresh();
                    state++;
                    break;

                case 4:
                    if (!comHelper.isReady()) {
                        break;
                    }

                    // clear data series
                    chartArray.get("VA A").clear();
                    // Old sweep results are dropped before input A is set to the first target of
                    // 140.
                    chartArray.get("VA B").clear();
                    chartArray.get("Curve A").clear();
                    chartArray.get("Curve B").clear();

                    comHelper.get("dc_conv.dc_conv_struct[0].mpp.fixed_voltage")
                            .setValue(140f)
                            .isUserChanged = true;

                    targetVoltage = 140;
                    charIdx = 0;
                    powerPoints = 0;
                    sumVoltage = 0;
                    sumEfficiency = 0;

                    state++;
                    break;

                case 5:
                    if (!comHelper.isReady()) {
                        break;
                    }

                    cv.invalidate();

                    float voltageA = getVoltageA();
                    float efficiencyA = getEfficiencyA();

                    // A reading within 1 volt of the target counts as settled. Ten of them form
                    // one averaged curve point, after which the target rises by 10, so targets go
                    // 140, 150, 160 and so on.
                    if (Math.abs(voltageA - targetVoltage) < 1) {
                        powerPoints++;
                        sumVoltage += voltageA;
                        sumEfficiency += efficiencyA;

                        // The sums are divided by 10 because exactly ten readings were collected.
                        if (powerPoints == 10) {
                            powerPoints = 0;
                            // write data point
                            chartArray.get("Curve A").add(sumVoltage / 10, sumEfficiency / 10, 0);
                            cv.invalidate();

                            sumVoltage = 0;
                            sumEfficiency = 0;

                            // next step
                            targetVoltage += 10;
                            comHelper.get("dc_conv.dc_conv_struct[0].mpp.fixed_voltage")
                                    .setValue(targetVoltage)
                                    .isUserChanged = true;
                        }

                        charIdx = 0;
                    } else {
                        // Misses are counted only while not settled; any settled reading resets
                        // the count.
                        charIdx += 1;
                    }

                    // More than 20 consecutive misses, that is 21 passes, end curve A. A partial
                    // average is still written, A's fixed voltage is set to 0 and B starts at 140.
                    if (charIdx > 20) {
                        // timeout reached, finish this curve
                        charIdx = 0;

                        if (powerPoints > 0) {
                            // write data point
                            chartArray.get("Curve A").add(sumVoltage / powerPoints, sumEfficiency / powerPoints, 0);
                            cv.invalidate();

                            powerPoints = 0;
                            sumVoltage = 0;
                            sumEfficiency = 0;
                        }

                        comHelper.get("dc_conv.dc_conv_struct[0].mpp.fixed_voltage")
                                .setValue(0f)
                                .isUserChanged = true;

                        comHelper.get("dc_conv.dc_conv_struct[1].mpp.fixed_voltage")
                                .setValue(140f)
                                .isUserChanged = true;

                        state++;
                        targetVoltage = 140;
                        charIdx = 0;
                        powerPoints = 0;
                        sumVoltage = 0;
                        sumEfficiency = 0;
                    }


                    break;

                case 6:
                    if (!comHelper.isReady()) {
                        break;
                    }

                    cv.invalidate();

                    float voltageB = getVoltageB();
                    float efficiencyB = getEfficiencyB();

                    // Together with the else branch, a miss adds 2 and a hit is reset to 0 below,
                    // so curve B ends after 11 consecutive misses.
                    charIdx += 1;

                    if (Math.abs(voltageB - targetVoltage) < 1) {
                        powerPoints++;
                        sumVoltage += voltageB;
                        sumEfficiency += efficiencyB;

                        if (powerPoints == 10) {
                            powerPoints = 0;
                            // write data point
                            chartArray.get("Curve B").add(sumVoltage / 10, sumEfficiency / 10, 0);
                            cv.invalidate();

                            sumVoltage = 0;
                            sumEfficiency = 0;

                            // next step
                            targetVoltage += 10;
                            comHelper.get("dc_conv.dc_conv_struct[1].mpp.fixed_voltage")
                                    .setValue(targetVoltage)
                                    .isUserChanged = true;
                        }

                        charIdx = 0;
                    } else {
                        charIdx += 1;
                    }

                    // Ends curve B the same way as A, setting B's fixed voltage to 0, then moves
                    // to state 7.
                    if (charIdx > 20) {
                        // timeout reached, finish this curve
                        charIdx = 0;

                        if (powerPoints > 0) {
                            // write data point
                            chartArray.get("Curve B").add(sumVoltage / powerPoints, sumEfficiency / powerPoints, 0);
                            cv.invalidate();

                            powerPoints = 0;
                            sumVoltage = 0;
                            sumEfficiency = 0;
                        }

                        comHelper.get("dc_conv.dc_conv_struct[1].mpp.fixed_voltage")
                                .setValue(0f)
                                .isUserChanged = true;

                        state++;
                        charIdx = 0;
                        powerPoints = 0;
                        sumVoltage = 0;
                        sumEfficiency = 0;
                    }


                    break;

                // Waits for the last settings to be exchanged, then resets the helper and returns
                // to state 0, which appends the live readings again.
                case 7:
                    if (! comHelper.isReady()) {
                        break;
                    }
                    comHelper.reset();
                    state = 0;
                    break;
            }

            try
            {
                // Sets the pace of every state: each poll, retry and miss count takes one pass of
                // about a second plus processing time.
                Thread.sleep(1000);
            }
            catch (InterruptedException e) {
                // do nothing
            }

        }
    }

    /**
     * Any exception, such as calling before run has created the helper, yields 0.
     */
    public float getPowerA() {
        try {
            return comHelper.get("dc_conv.dc_conv_struct[0].p_dc").getFloatValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    /**
     * Removes every series, including those that run and postDrawChart look up by name.
     */
    public void clear() {
        chartArray.clear();
    }

    public float getPowerB() {
        try {
            return comHelper.get("dc_conv.dc_conv_struct[1].p_dc").getFloatValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public float getVoltageA() {
        try {
            return comHelper.get("dc_conv.dc_conv_struct[0].u_sg_lp").getFloatValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public float getVoltageB() {
        try {
            return comHelper.get("dc_conv.dc_conv_struct[1].u_sg_lp").getFloatValue();
        } catch (Exception ex) {
            return 0;
        }
    }

    public ChartData get(@Nullable Object key) {
        return chartArray.get(key);
    }

    public ChartData put(String key, ChartData value) {
        return chartArray.put(key, value);
    }

    public ChartData remove(@Nullable Object key) {
        return chartArray.remove(key);
    }

    /**
     * Only sets a flag; run returns to state 0 on its next pass, leaving any sweep in progress.
     */
    public void restart() {
        restartRequested = true;
    }

    public void setChartView(ChartView cv) {
        this.cv = cv;
    }

    public void setParent(MainActivity a) {
        activity = a;
    }

    public int size() {
        return chartArray.size();
    }

    /**
     * Only sets a flag; run jumps to state 3 on its next pass.
     */
    public void startCurve() {
        curveRequested = true;
    }
}
