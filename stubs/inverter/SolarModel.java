// Stand-in for the solar inverter device (the real device is not available here): the plant the stand-in
// simulates. Every value comes from two half-hour tables (PV and house load, the shape of MainActivity's demo
// tables), scaled per day by season and weather, in 5-minute slots with a battery that charges from surplus.
package inverter;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class SolarModel {
    // channels, numbered as the app's demo data (ClientThread.fillDemoValue, DemoLogData)
    public static final int PDC_A = 0, PDC_B = 1, UDC_A = 2, UDC_B = 3, PAC_1 = 4, PAC_2 = 5, PAC_3 = 6, PAC = 7,
            UAC_1 = 8, UAC_2 = 9, UAC_3 = 10, TEMP = 11, TEMP2 = 12, TEMP_BAT = 13, PBAT = 14, UBAT = 15, SOC = 16,
            SOC_TARGET = 17, LOAD = 18, GRID_FEED = 19, GRID_LOAD = 20, PEXT = 21, CHANNELS = 22;
    public static final int SLOT = 300, SLOTS = 288, DAY = 86400;
    static final float[] PV = {0.7f, 0.8f, 0.7f, 0.9f, 0.7f, 0.7f, 0.6f, 1.0f, 0.7f, 0.8f, 0.7f, 5.5f, 53.7f, 132.2f,
            245.1f, 515.6f, 511.5f, 647.7f, 1215.8f, 1311.1f, 1660.8f, 1798.3f, 2453.0f, 2577.5f, 2640.0f, 2642.4f,
            2610.8f, 2764.5f, 2688.5f, 2262.6f, 3198.8f, 3047.0f, 2532.6f, 2075.8f, 1616.3f, 1265.1f, 1033.2f, 678.1f,
            430.1f, 301.4f, 129.6f, 64.4f, 9.2f, 0.8f, 0.7f, 0.7f, 0.5f, 0.5f};
    static final float[] HOUSE = {524.5f, 525.3f, 449.6f, 398.5f, 578.8f, 728.7f, 710.3f, 576.2f, 639.0f, 518.7f,
            529.4f, 631.2f, 688.9f, 792.3f, 526.4f, 528.1f, 344.7f, 402.2f, 536.7f, 561.6f, 660.6f, 847.5f, 555.7f,
            1037.1f, 494.1f, 955.3f, 744.2f, 730.7f, 923.8f, 1053.4f, 810.5f, 476.8f, 858.1f, 898.2f, 500.3f, 602.1f,
            713.3f, 594.5f, 1205.2f, 917.4f, 1115.5f, 1107.7f, 933.3f, 766.6f, 573.0f, 793.8f, 853.6f, 622.1f};
    static final double CAPACITY = 7000, MAX_BAT_POWER = 2500, MIN_SOC = 0.05;

    // first day with records: January 1st two years before the current one
    public final long installed = LocalDate.ofEpochDay(now() / DAY).minusYears(2).withDayOfYear(1).toEpochDay() * DAY;
    final Map<Long, double[][]> days = new LinkedHashMap<Long, double[][]>(64, 0.75f, true) {
        protected boolean removeEldestEntry(Map.Entry<Long, double[][]> e) {
            return size() > 40;
        }
    };
    final Map<Long, double[]> dayTotals = new HashMap<>();

    public static long now() {
        return System.currentTimeMillis() / 1000L;
    }

    // a repeatable number in [0, 1) for day n
    static double random(long n) {
        double x = Math.sin(n * 12.9898 + 78.233) * 43758.5453;
        return Math.abs(x - (long) x);
    }

    static double table(float[] table, long secondOfDay) {
        double x = secondOfDay / 1800.0;
        int i = (int) x;
        return table[i % 48] * (1 - (x - i)) + table[(i + 1) % 48] * (x - i);
    }

    // clear-sky factor of the day: summer 1, winter 0.1
    static double season(long day) {
        return 0.55 + 0.45 * Math.cos(2 * Math.PI * (LocalDate.ofEpochDay(day).getDayOfYear() - 172) / 365.25);
    }

    public static double pvClearSky(long time) {
        return table(PV, Math.floorMod(time, DAY)) * season(Math.floorDiv(time, DAY)) * 1.05;
    }

    // the 288 slots of a day, each with all channels
    public synchronized double[][] day(long day) {
        double[][] slots = days.get(day);
        if (slots != null) return slots;
        slots = new double[SLOTS][CHANNELS];
        double sun = season(day) * (0.55 + 0.5 * random(day));
        double use = 0.85 + 0.3 * random(day + 1000);
        double soc = 0.1 + 0.3 * random(day - 1);
        for (int s = 0; s < SLOTS; s++) {
            double[] c = slots[s];
            double pv = table(PV, s * SLOT) * sun, load = table(HOUSE, s * SLOT) * use;
            double charge = Math.max(-MAX_BAT_POWER, Math.min(MAX_BAT_POWER, 0.96 * pv - load));
            if ((charge > 0 && soc >= 1) || (charge < 0 && soc <= MIN_SOC)) charge = 0;
            c[PDC_A] = 0.55 * pv;
            c[PDC_B] = 0.45 * pv;
            c[UDC_A] = c[PDC_A] > 1 ? 360 + 60 * Math.sqrt(Math.min(1, c[PDC_A] / 2000)) : 0;
            c[UDC_B] = c[PDC_B] > 1 ? 350 + 60 * Math.sqrt(Math.min(1, c[PDC_B] / 2000)) : 0;
            c[PAC] = 0.96 * pv - charge;
            c[PAC_1] = 0.34 * c[PAC];
            c[PAC_2] = 0.33 * c[PAC];
            c[PAC_3] = 0.33 * c[PAC];
            c[UAC_1] = 230.4 + 0.0008 * c[PAC];
            c[UAC_2] = 229.7 + 0.0008 * c[PAC];
            c[UAC_3] = 230.1 + 0.0008 * c[PAC];
            c[TEMP] = 22 + c[PAC] / 200;
            c[TEMP2] = 20 + c[PAC] / 300;
            c[TEMP_BAT] = 18 + Math.abs(charge) / 400;
            c[PBAT] = -charge;
            c[SOC] = soc;
            c[UBAT] = 390 + 50 * soc;
            c[SOC_TARGET] = 0.96 * pv > load ? 1 : MIN_SOC;
            c[LOAD] = load;
            c[GRID_FEED] = Math.max(0, c[PAC] - load);
            c[GRID_LOAD] = Math.max(0, load - c[PAC]);
            c[PEXT] = 0;
            soc = Math.max(0, Math.min(1, soc + (charge > 0 ? charge * 0.95 : charge / 0.95) * SLOT / 3600 / CAPACITY));
        }
        days.put(day, slots);
        return slots;
    }

    // all channels at a time, between the slots around it
    public double[] at(long time) {
        long day = Math.floorDiv(time, DAY);
        int s = Math.floorMod(time, DAY) / SLOT;
        double f = Math.floorMod(time, SLOT) / (double) SLOT;
        double[] a = day(day)[s], b = s + 1 < SLOTS ? day(day)[s + 1] : day(day + 1)[0], c = new double[CHANNELS];
        for (int i = 0; i < CHANNELS; i++) c[i] = a[i] * (1 - f) + b[i] * f;
        return c;
    }

    // energy in Wh (sum of power times time) of each channel over the day, counting slots up to now only
    public double[] dayTotal(long day) {
        double[] total;
        synchronized (this) {
            total = dayTotals.get(day);
        }
        if (total != null) return total;
        total = new double[CHANNELS];
        long now = now();
        double[][] slots = day(day);
        for (int s = 0; s < SLOTS && day * DAY + (long) s * SLOT <= now; s++)
            for (int i = 0; i < CHANNELS; i++) total[i] += slots[s][i] * SLOT / 3600;
        if ((day + 1) * DAY <= now) synchronized (this) {
            dayTotals.put(day, total);
        }
        return total;
    }

    // start of the log period (1 five minutes, 2 day, 3 month, 4 year) that holds the time
    public static long periodStart(int period, long time) {
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(time, DAY));
        switch (period) {
            case 1: return time - Math.floorMod(time, SLOT);
            case 2: return date.toEpochDay() * DAY;
            case 3: return date.withDayOfMonth(1).toEpochDay() * DAY;
            default: return date.withDayOfYear(1).toEpochDay() * DAY;
        }
    }

    public static long previous(int period, long start) {
        LocalDate date = LocalDate.ofEpochDay(Math.floorDiv(start, DAY));
        switch (period) {
            case 1: return start - SLOT;
            case 2: return start - DAY;
            case 3: return date.minusMonths(1).toEpochDay() * DAY;
            default: return date.minusYears(1).toEpochDay() * DAY;
        }
    }

    // the logged value of a channel for the period starting at start: the 5-minute value, or the energy in Wh
    public double logValue(int period, int channel, long start) {
        if (period == 1) return day(start / DAY)[(int) (start % DAY / SLOT)][channel];
        long end = period == 2 ? start + DAY : period == 3 ? LocalDate.ofEpochDay(start / DAY).plusMonths(1).toEpochDay() * DAY
                : LocalDate.ofEpochDay(start / DAY).plusYears(1).toEpochDay() * DAY;
        double sum = 0;
        for (long d = start / DAY; d < end / DAY && d * DAY <= now(); d++) sum += dayTotal(d)[channel];
        return sum;
    }

    // events of a day up to now, newest first: {code, start, end, value1 bits, value2 bits}, from runs of slots
    // where the AC power is above the limit (code POWER_LIMIT) or the battery is at its minimum charge (BATTERY_EMPTY)
    public static final int POWER_LIMIT = 3, BATTERY_EMPTY = 12;
    public static final double LIMIT = 2600;

    public java.util.List<int[]> events(long day) {
        java.util.List<int[]> list = new java.util.ArrayList<>();
        double[][] slots = day(day);
        long count = Math.max(0, Math.min(SLOTS, (now() - day * DAY) / SLOT + 1));
        for (int code : new int[]{POWER_LIMIT, BATTERY_EMPTY}) {
            int first = -1;
            double extreme = 0;
            for (int s = 0; s <= count; s++) {
                boolean on = s < count && (code == POWER_LIMIT ? slots[s][PAC] > LIMIT : slots[s][SOC] <= MIN_SOC);
                if (on && first < 0) { first = s; extreme = 0; }
                if (on) extreme = Math.max(extreme, code == POWER_LIMIT ? slots[s][PAC] : slots[s][GRID_LOAD]);
                if (!on && first >= 0) {
                    list.add(new int[]{code, (int) (day * DAY + first * SLOT), (int) (day * DAY + s * SLOT),
                            Float.floatToIntBits((float) extreme),
                            Float.floatToIntBits((float) (code == POWER_LIMIT ? LIMIT : MIN_SOC * 100))});
                    first = -1;
                }
            }
        }
        list.sort((a, b) -> Integer.compare(b[1], a[1]));
        return list;
    }
}
