/*
 * Holds one device's status values, drawing data and a small step counter for applying edited
 * parameters. request_idx selects the parameter id expected next; applyEditedParameter copies a
 * matching edit into the item and advances the index.
 */
package org.syvolia.heiphossil;

import android.graphics.RectF;

public class DeviceItem {
    public int id;
    public String name;
    public String ip;
    public String inverter_sn;
    public String svnversion;
    public int bms_sw_version;
    public int state;
    public String state_txt;
    public float p_ac;
    public float p_bat;
    public float p_s0;
    public int fault_index;
    public String fault_index_txt;
    public float soc;
    public int bit_mask;
    public RectF draw_rect = new RectF();
    public float ac_change;
    public float bat_change;
    public float gen_change;
    public float ac_phase;
    public float bat_phase;
    public float gen_phase;
    public int packages = 0;
    public int request_idx = 0;

    public boolean applyEditedParameter(Parameter parameter)
    {
        // Only at index 0 is "wifi.ip" expected: a matching edit is stored as ip and the index
        // moves to 1. From then on the target is null and every call returns false.
        String target = getTargetParameterId();

        if ((target != null) && target.equals(parameter.id)) {
                switch (request_idx) {
                    case 0:
                        ip = parameter.getEdit();
                        ++request_idx;
                        return true;
                    default:
                        return false;
                }
        }
        return false;
    }

    public String getTargetParameterId()
    {
        switch (request_idx) {
            case 0:
                return "wifi.ip";
            default:
                return null;
        }
    }
}
