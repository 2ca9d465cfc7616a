/*
 * Holds one cell's readings, counters and identity fields, and formats its four stored timestamps
 * as UTC text in dd.MM.yyyy HH:mm form.
 */
package org.syvolia.heiphossil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class BatteryCell {

    public int cellId = 0;

    public float temperature = 0;
    public float voltage;
    public float current;

    public int health;
    public int cycles;
    public float stateOfCharge = 0;
    public float stateOfHealth = 0;
    public int statusFlags;
    public int balanceFlags;
    public int errorCount;
    public int warnCount;
    public int lastDischargeTime;
    public int lastChargeTime;
    public int firstSeenTime;
    public int lastSeenTime;
    public float capacity;
    public float minVoltage;
    public float maxVoltage;
    public float internalResistance;
    public String label = "";
    public String manufacturer;
    public String partNumber;
    public String serialNumber;
    public String model;
    public SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm");

    public String formatTime(int time){
        // The zone is set on every call so the output is UTC whatever the device zone. One
        // formatter is shared by all four getters of this cell.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Times are seconds since the epoch. Multiplying by 1000L widens to long before the
        // product, avoiding int overflow; 0 gives 01.01.1970 00:00.
        return dateFormat.format(new Date(time*1000L));

    }
    public String getDischargeTimeText() {
        return formatTime(lastDischargeTime);
    }

    public String getChargeTimeText() {
        return formatTime(lastChargeTime);
    }

    public String getLastSeenText() {
        return formatTime(lastSeenTime);
    }

    public String getFirstSeenText() {
        return formatTime(firstSeenTime);
    }
}
