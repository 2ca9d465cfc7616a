/*
 * Tracks two separate call rates, A and B, by measuring the milliseconds since the previous update
 * and blending each gap into a running average. Averages start at 1000 ms from construction time.
 */
package org.syvolia.heiphossil;

public class CommStat {

    public long lastTimeB;
    public long lastTimeA;
    public float avgIntervalA;
    public float avgIntervalB;

    // Exponential moving average of the time between successive calls
    public void updateIntervalA(){
        long t = System.currentTimeMillis();
        long i = t - lastTimeA;
        lastTimeA = t;
        // With smoothing 0.01, an average of 1000 and a gap of 500 becomes 1000 + (500 − 1000) ×
        // 0.01 = 995.
        avgIntervalA += (i - avgIntervalA) * smoothing;
    }

    public void updateIntervalB(){
        long t = System.currentTimeMillis();
        long i = t - lastTimeB;
        lastTimeB = t;
        avgIntervalB += (i - avgIntervalB) * smoothing;
    }

    public float smoothing = 0.01f;

    public CommStat(){
        lastTimeA = lastTimeB = System.currentTimeMillis();
        avgIntervalA = avgIntervalB = 1000;
    }
}
