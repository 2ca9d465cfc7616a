package org.syvolia.heiphossil;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Values of the demo device (ClientThread, protocol 10). A day of the storage system is worked out in steps of
 * 5 minutes from the half-hourly demo profiles of MainActivity (slot k = UTC half hour k): PV power between
 * demoPvPower and demoPvPowerUpper as the day's weather allows, household load demoLoadPower, external power
 * demoPvPowerLower; the battery takes the PV surplus and covers the deficit.
 *
 * Channels of getCurrentValue and getFiveMinuteValue: 0 Pdc A, 1 Pdc B, 2 Udc A, 3 Udc B, 4-6 Pac L1-L3, 7 Pac,
 * 8-10 Uac L1-L3, 11 Temp, 12 Temp2, 13 Temp bat, 14 Pbat (discharge > 0), 15 Ubat, 16 SOC, 17 SOC target,
 * 18 Pload, 19 Pgrid feed (<= 0), 20 Pgrid load, 21 Pext.
 * Fields of getDailyValue, getMonthlyValue and getYearlyValue, in Wh up to now: 0 Edc B, 1 Eac, 2 Edc A, 3 Eload,
 * 4 Egrid feed (<= 0), 5 Egrid load.
 */
public class DemoLogData {
    public static final int CHANNELS = 22;
    public static final float CAPACITY = 6000.0f; // Wh
    public static final float SOC_MIN = 0.1f;
    public static final float P_BAT_MAX = 3000.0f;
    public static final float EFFICIENCY = 0.96f;
    // channel of each energy field
    public static final int[] ENERGY_CHANNELS = {1, 7, 0, 18, 19, 20};

    private final float[][] slots = new float[288][CHANNELS];
    private int day = Integer.MIN_VALUE;

    public float getCurrentValue(int channel) {
        return getFiveMinuteValue((int) (System.currentTimeMillis() / 1000L), channel);
    }

    public float getFiveMinuteValue(int time, int field) {
        simulateDay(Math.floorDiv(time, 86400));
        return slots[Math.floorMod(time, 86400) / 300][field];
    }

    public float getDailyValue(int time, int field) {
        return getEnergy(Math.floorDiv(time, 86400), 1, field);
    }

    public float getMonthlyValue(int time, int field) {
        Calendar calendar = getCalendar(time);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return getEnergy(Math.floorDiv((int) (calendar.getTimeInMillis() / 1000L), 86400),
                calendar.getActualMaximum(Calendar.DAY_OF_MONTH), field);
    }

    public float getYearlyValue(int time, int field) {
        Calendar calendar = getCalendar(time);
        calendar.set(Calendar.DAY_OF_YEAR, 1);
        return getEnergy(Math.floorDiv((int) (calendar.getTimeInMillis() / 1000L), 86400),
                calendar.getActualMaximum(Calendar.DAY_OF_YEAR), field);
    }

    private Calendar getCalendar(int time) {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(time * 1000L);
        return calendar;
    }

    // energy in Wh of the given days, up to the current time
    private float getEnergy(int firstDay, int days, int field) {
        long now = System.currentTimeMillis() / 1000L;
        int channel = ENERGY_CHANNELS[field];
        float sum = 0;
        for (int d = firstDay; d < firstDay + days && d * 86400L < now; d++) {
            simulateDay(d);
            for (int i = 0; i < 288 && d * 86400L + i * 300 < now; i++) {
                sum += slots[i][channel] / 12.0f;
            }
        }
        return sum;
    }

    // profile value at 5-minute slot i, between the half-hour points of the table
    private static float profile(float[] table, int i) {
        float f = (i % 6) / 6.0f;
        return table[i / 6] * (1 - f) + table[(i / 6 + 1) % table.length] * f;
    }

    // a fixed pseudo-random number in [0, 1) for each day
    private static float random(int d) {
        double x = Math.sin(d * 12.9898) * 43758.5453;
        return (float) (x - Math.floor(x));
    }

    private void simulateDay(int d) {
        if (d == day)
            return;
        // the battery starts the day with what the previous day left
        run(d, run(d - 1, SOC_MIN, false), true);
        day = d;
    }

    // works out the 288 slots of day d from the state of charge at its start; returns the state at its end
    private float run(int d, float soc, boolean store) {
        float weather = random(d); // 0 cloudy .. 1 clear
        float season = (float) (0.7 + 0.3 * Math.cos(2 * Math.PI * (d % 365.2425 - 172) / 365.2425));
        float loadFactor = 0.9f + 0.2f * random(d + 100000);
        for (int i = 0; i < 288; i++) {
            float pvLow = profile(MainActivity.demoPvPower, i);
            float pdc = season * (pvLow + weather * (profile(MainActivity.demoPvPowerUpper, i) - pvLow));
            float pext = season * weather * profile(MainActivity.demoPvPowerLower, i);
            float home = loadFactor * profile(MainActivity.demoLoadPower, i);
            float pv = pdc * EFFICIENCY;
            float pload = home - pext;
            float surplus = pv - pload;
            float pbat; // > 0 discharge, < 0 charge
            if (surplus > 0)
                pbat = -Math.min(Math.min(surplus, P_BAT_MAX), (1 - soc) * CAPACITY * 12);
            else
                pbat = Math.min(Math.min(-surplus, P_BAT_MAX), (soc - SOC_MIN) * CAPACITY * 12);
            soc -= pbat / 12 / CAPACITY;
            if (!store)
                continue;
            float pac = pv + pbat;
            float grid = pload - pac;
            float ambient = (float) (8 + 8 * season + 5 * Math.sin(2 * Math.PI * (i - 108) / 288));
            float[] v = slots[i];
            v[0] = pdc * 0.55f;
            v[1] = pdc * 0.45f;
            v[2] = 360.0f * v[0] / (v[0] + 20.0f);
            v[3] = 360.0f * v[1] / (v[1] + 20.0f);
            v[4] = pac * 0.34f;
            v[5] = pac * 0.33f;
            v[6] = pac * 0.33f;
            v[7] = pac;
            v[8] = 229.5f + v[4] / 500.0f;
            v[9] = 230.4f + v[5] / 500.0f;
            v[10] = 228.8f + v[6] / 500.0f;
            v[11] = ambient + 10 + Math.abs(pac) / 300.0f;
            v[12] = ambient + 5 + pdc / 500.0f;
            v[13] = 20 + ambient / 4 + Math.abs(pbat) / 600.0f;
            v[14] = pbat;
            v[15] = 48 + 6 * soc - pbat / 1000.0f;
            v[16] = soc;
            v[17] = surplus > 0 ? 1.0f : SOC_MIN;
            v[18] = pload;
            v[19] = Math.min(grid, 0);
            v[20] = Math.max(grid, 0);
            v[21] = pext;
        }
        return soc;
    }
}
