/*
 * Holds one schedule entry and packs it into, or unpacks it from, its parameter's char array as
 * six little-endian 32-bit words. The first word holds enabled, working mode, the repeat and
 * weekday bits and the used flag. The second holds the time, the third holds the float for the
 * active mode and the last three are zero. Each setter returns early on an equal value; otherwise
 * it updates the field and repacks everything through writeToParameter, which also sets
 * isUserChanged.
 */
package org.syvolia.heiphossil.schedule;

import org.syvolia.heiphossil.Parameter;

public class ScheduleData {
    public int workingMode;
    public int time;
    /**
     * Bit 0 is the repeat flag and bits 1 to 7 are Monday to Sunday.
     */
    public int repeatDays;
    public float chargePower;
    public float socTarget;
    public float dischargePower;
    public boolean enabled;
    /**
     * Number of binds still to play the entry animation; the adapter counts it down.
     */
    public int last_added;
    public boolean used;
    public Parameter parameter;

    public ScheduleData(Parameter scheduleParameter) {
        this.enabled = true;
        this.last_added = 2;
        this.used = true;
        this.parameter = scheduleParameter;
    }

    /**
     * Stores the value low byte first over four chars: 0x12345678 at offset 8 writes 0x78, 0x56,
     * 0x34, 0x12 into positions 8 to 11.
     */
    public void writeInt(int offset, int value) {
        char[] array = this.parameter.array;
        array[offset] = (char) (value & 0xff);
        array[offset + 1] = (char) ((value >> 8) & 0xff);
        array[offset + 2] = (char) ((value >> 16) & 0xff);
        array[offset + 3] = (char) ((value >> 24) & 0xff);
    }

    /**
     * Bit 0 enabled, bits 1-3 mode, bit 4 repeat flag, bits 5-11 Monday to Sunday, bit 12 used.
     * Enabled, mode 2, repeatDays 35 (repeat, Monday, Friday) and used give 1 + 4 + 544 + 16 +
     * 4096 = 4661.
     */
    public void writeToParameter() {
        int firstInt =
                ((this.enabled ? 1 : 0) << 0)
                        | ((this.workingMode & 7) << 1)
                        | (((this.repeatDays >> 1) & 0x7f) << 5)
                        | ((this.repeatDays & 1) << 4)
                        | ((this.used ? 1 : 0) << 12);

        this.parameter.setArray(null, 24);
        writeInt(0, firstInt);
        writeInt(4, this.time);
        // Only the active mode's value is packed into word 8; EMS and any other mode write 0
        // there.
        switch(this.workingMode) {
            case WORKING_MODE_CHARGE:
                writeInt(8, Float.floatToIntBits(this.chargePower));
                break;
            case WORKING_MODE_DISCHARGE:
                writeInt(8, Float.floatToIntBits(this.dischargePower));
                break;
            case WORKING_MODE_SOC_TARGET:
                writeInt(8, Float.floatToIntBits(this.socTarget));
                break;
            default:
                writeInt(8, 0);
                break;
        }
        writeInt(12, 0);
        writeInt(16, 0);
        writeInt(20, 0);

        this.parameter.isUserChanged = true;
    }

    /**
     * Clears the day bit and repacks only when it was set.
     */
    public void removeDay(int day) {
        if((this.repeatDays & (1 << day)) == 0) {
            return;
        }
        this.repeatDays &= ~(1 << day);
        this.writeToParameter();
    }

    /**
     * Returns whether the value changed, which the adapter uses to decide on a redraw; the other
     * float setters follow the same rule.
     */
    public boolean setChargePower(float chargePower) {
        if(this.chargePower == chargePower) {
            return false;
        }
        this.chargePower = chargePower;
        this.writeToParameter();
        return true;
    }

    public boolean setDischargePower(float dischargePower) {
        if(this.dischargePower == dischargePower) {
            return false;
        }
        this.dischargePower = dischargePower;
        this.writeToParameter();
        return true;
    }

    public void setWorkingMode(int workingMode) {
        if(this.workingMode == workingMode) {
            return;
        }
        this.workingMode = workingMode;
        this.writeToParameter();
    }

    public void addDay(int day) {
        if((this.repeatDays & (1 << day)) != 0) {
            return;
        }
        this.repeatDays |= (1 << day);
        this.writeToParameter();
    }

    public void setEnabled(boolean enabled) {
        if(this.enabled == enabled) {
            return;
        }
        this.enabled = enabled;
        this.writeToParameter();
    }

    public boolean setSocTarget(float socTarget) {
        if(this.socTarget == socTarget) {
            return false;
        }
        this.socTarget = socTarget;
        this.writeToParameter();
        return true;
    }

    public void setTime(int time) {
        if(this.time == time) {
            return;
        }
        this.time = time;
        this.writeToParameter();
    }

    public void setUsed(boolean used) {
        if(this.used == used) {
            return;
        }
        this.used = used;
        this.writeToParameter();
    }

    /**
     * Only the low byte of each char counts, reassembled low byte first as in writeInt.
     */
    public int readInt(int offset) {
        char[] array = this.parameter.array;
        return (array[offset] & 0xff) |
                ((array[offset + 1] & 0xff) << 8) |
                ((array[offset + 2] & 0xff) << 16) |
                ((array[offset + 3] & 0xff) << 24);
    }

    /**
     * Reverses writeToParameter; an array shorter than 24 leaves every field unchanged.
     */
    public void unpackParameter() {
        char[] array = this.parameter.array;
        if(array.length < 24) {
            return;
        }

        int firstInt = this.readInt(0);
        this.enabled = (firstInt & 1) != 0;
        this.workingMode = (firstInt >> 1) & 7;
        // Decoding 4661 gives repeat bits 17 shifted to 34, plus the repeat flag, which gives 35
        // again.
        this.repeatDays = (((firstInt >> 5) & 0x7f) << 1) | 0 | ((firstInt >> 4) & 1);
        this.used = (firstInt & 0x1000) != 0;

        this.time = this.readInt(4);

        // Only the float for the decoded mode is read; the other two keep whatever they held
        // before.
        switch(this.workingMode) {
            case WORKING_MODE_CHARGE:
                this.chargePower = Float.intBitsToFloat(this.readInt(8));
                break;
            case WORKING_MODE_DISCHARGE:
                this.dischargePower = Float.intBitsToFloat(this.readInt(8));
                break;
            case WORKING_MODE_SOC_TARGET:
                this.socTarget = Float.intBitsToFloat(this.readInt(8));
                break;
            case WORKING_MODE_EMS:
                break; // None
        }
    }

    public int getWorkingMode() {
        return this.workingMode;
    }

    public boolean hasDay(int day) {
        return (this.repeatDays & (1 << day)) != 0;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Reduces to seconds within a day: 90061 returns 3661.
     */
    public int getTime() {
        return this.time % (24 * 60 * 60);
    }

    public float getChargePower() {
        return this.chargePower;
    }

    public float getDischargePower() {
        return this.dischargePower;
    }

    public float getSocTarget() {
        return this.socTarget;
    }

    public boolean isUsed() {
        return this.used;
    }

    /** Working mode index for the spinner and the config */
    public static final int WORKING_MODE_CHARGE      = 0;
    public static final int WORKING_MODE_DISCHARGE   = 1;
    public static final int WORKING_MODE_SOC_TARGET  = 2;
    public static final int WORKING_MODE_EMS         = 3;
}
