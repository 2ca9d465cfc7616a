/*
 * Tracks a reading in each of nSensors slots and the time each slot was last marked alive, and
 * combines recently seen readings into one weighted average. Readings start at 0.5 and change
 * through setVoltage, while markAlive refreshes the timestamp separately.
 */
package org.syvolia.heiphossil;

public class BatteryData {
    public long[] lastSeenMillis;
    public float[] voltages;

    public float[] weights;

    public BatteryData(int nSensors) {
        lastSeenMillis = new long[nSensors];
        voltages = new float[nSensors];
        weights  = new float[nSensors];
        for(int i = 0; i < nSensors; i ++) {
            lastSeenMillis[i] = 0;
            voltages[i] = 0.5f;
        }
    }

    public float computeAverage() {
        for(int i = 0; i < lastSeenMillis.length; i ++) {
            weights[i] = 1.0f;
        }
        for(int i = 0; i < lastSeenMillis.length; i ++) {
            // Each sensor's distance to the nearer of 0 and 1, floored at 0.0001 and squared,
            // scales every other sensor's weight. With readings 0.2 and 0.5 the weights become
            // 0.25 and 0.04, giving (0.05 + 0.02) / 0.29 ≈ 0.241.
            float weight = Math.max(0.0001f, Math.min(voltages[i], 1 - voltages[i]));
            for(int j = 0; j < lastSeenMillis.length; j ++) {
                if(i != j) {
                    weights[j] *= weight * weight;
                }
            }
        }
        float sum = 0;
        float weightSum = 0;
        int nUsed = 0;
        for(int i = 0; i < lastSeenMillis.length; i ++) {
            // Only sensors marked alive within the last 10 seconds count.
            if (System.currentTimeMillis() - lastSeenMillis[i] < 10000) {
                weightSum += weights[i];
                sum += voltages[i] * weights[i];
                nUsed += 1;
            }
        }
        if(nUsed == 0) {
            // With no recent sensor, the first slot's reading is returned unweighted.
            return voltages[0];
        }
        return sum / weightSum;
    }

    public int getNBat() {
        int nUsed = 0;
        for(int i = 0; i < lastSeenMillis.length; i ++)
            if (System.currentTimeMillis() - lastSeenMillis[i] < 10000)
                nUsed += 1;
        return nUsed;
    }


    public String formatAverage() {
        return String.format("%1.3f", computeAverage());
    }

    public void setVoltage(int cellId, float voltage) {
        voltages[cellId] = voltage;
    }

    public void markAlive(int cellId, float voltage) {
        // Readings of 10 or more leave the timestamp unchanged.
        if(voltage < 10)
            lastSeenMillis[cellId] = System.currentTimeMillis();
    }
}
