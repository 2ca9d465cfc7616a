/*
 * Links parameters in pairs, pointing a source parameter's chain field at a target parameter
 * looked up in MainActivity, and queues the target for a request when the source passes
 * validation. The two bind methods both read the same isBatterySocUpdateDue(1) check: when it is
 * true they set up a fixed list of links, and when it is false they null the chain of those same
 * sources. Both methods write chain and view offset on some of the same parameters. The three
 * power_mng links are cleared at the end of bindBatteryParameters, so calling bindPowerParameters
 * after it restores them and calling it before does not.
 */
package org.syvolia.heiphossil;

public class ChainBuilder {

    /**
     * Resolves both ids through app, stores the target in the source's chain field, then asks app
     * to validate the source. The target is queued only if that check passes. The source id must
     * resolve to a Parameter, because its chain field is written directly.
     */
    public static Parameter chainParameter(MainActivity app, String from, String to){
        Parameter paramFrom = app.getParameterById(from);
        // The link is written before validation, so the source keeps its chain even when
        // validation fails and nothing is queued.
        Parameter paramTo = paramFrom.chain = app.getParameterById(to);

        // Only the target is added to the request queue here; the source itself is never queued by
        // this method.
        if(app.validateParameter(paramFrom)){
            app.addParameterToRequestQueue(paramTo);
        }

        // Returning the source lets callers continue with a call such as setViewOffset(1) on the
        // same parameter.
        return paramFrom;
    }

    /**
     * Both branches touch the same nine source ids, so switching the condition adds or removes
     * exactly this set of links. The four that get a view offset of 1 when linked are reset to
     * offset 0 when unlinked.
     */
    public static void bindPowerParameters(MainActivity app){

        if(app.isBatterySocUpdateDue(1)){
            chainParameter(app, "power_mng.maximum_charge_voltage", "battery.maximum_charge_voltage_constant_u");
            chainParameter(app, "power_mng.u_acc_mix_lp", "battery.voltage");
            chainParameter(app, "power_mng.minimum_discharge_voltage", "battery.minimum_discharge_voltage_constant_u");
            // The view offset is set on the source parameter, because chainParameter returns the
            // source and not the target.
            chainParameter(app, "battery.maximum_discharge_current", "battery_placeholder[0].maximum_discharge_current").setViewOffset(1);
            chainParameter(app, "battery.maximum_charge_current", "battery_placeholder[0].maximum_charge_current").setViewOffset(1);
            chainParameter(app, "battery.temperature", "battery_placeholder[0].temperature").setViewOffset(1);
            chainParameter(app, "battery.bat_status", "battery.status2");
            chainParameter(app, "acc_conv.i_acc_lp_fast", "battery.current");
            chainParameter(app, "battery.soc", "battery_placeholder[0].soc").setViewOffset(1);
        }else{
            app.getParameterById("power_mng.maximum_charge_voltage").chain = null;
            app.getParameterById("power_mng.u_acc_mix_lp").chain = null;
            app.getParameterById("power_mng.minimum_discharge_voltage").chain = null;
            app.getParameterById("battery.maximum_discharge_current").setViewOffset(0).chain = null;
            app.getParameterById("battery.maximum_charge_current").setViewOffset(0).chain = null;
            app.getParameterById("battery.temperature").setViewOffset(0).chain = null;
            app.getParameterById("battery.bat_status").chain = null;
            app.getParameterById("acc_conv.i_acc_lp_fast").chain = null;
            app.getParameterById("battery.soc").setViewOffset(0).chain = null;
        }

    }

    /**
     * When the condition holds, links 32 battery parameters one to one to their
     * battery_placeholder[0] counterparts, and otherwise nulls the chain of those same 32 sources.
     * No view offsets are set or reset here, so any offset left by bindPowerParameters on
     * battery.soc, battery.temperature or the two current limits stays as it was.
     */
    public static boolean bindBatteryParameters(MainActivity app){
        boolean status;


        if(app.isBatterySocUpdateDue(1)){
            status = true;

            chainParameter(app, "battery.ah_capacity", "battery_placeholder[0].ah_capacity");
            chainParameter(app, "battery.maximum_discharge_current", "battery_placeholder[0].maximum_discharge_current");
            chainParameter(app, "battery.maximum_charge_current", "battery_placeholder[0].maximum_charge_current");
            chainParameter(app, "battery.maximum_charge_voltage", "battery_placeholder[0].maximum_charge_voltage");
            chainParameter(app, "battery.minimum_discharge_voltage", "battery_placeholder[0].minimum_discharge_voltage");
            chainParameter(app, "battery.soc", "battery_placeholder[0].soc");
            chainParameter(app, "battery.soh", "battery_placeholder[0].soh");
            chainParameter(app, "battery.temperature", "battery_placeholder[0].temperature");
            chainParameter(app, "battery.voltage", "battery_placeholder[0].voltage");
            chainParameter(app, "battery.current", "battery_placeholder[0].current");
            chainParameter(app, "battery.status2", "battery_placeholder[0].status2");
            chainParameter(app, "battery.max_cell_temperature", "battery_placeholder[0].max_cell_temperature");
            chainParameter(app, "battery.min_cell_temperature", "battery_placeholder[0].min_cell_temperature");
            chainParameter(app, "battery.max_cell_voltage", "battery_placeholder[0].max_cell_voltage");
            chainParameter(app, "battery.min_cell_voltage", "battery_placeholder[0].min_cell_voltage");
            chainParameter(app, "battery.module_sn[0]", "battery_placeholder[0].module_sn[0]");
            chainParameter(app, "battery.module_sn[1]", "battery_placeholder[0].module_sn[1]");
            chainParameter(app, "battery.module_sn[2]", "battery_placeholder[0].module_sn[2]");
            chainParameter(app, "battery.module_sn[3]", "battery_placeholder[0].module_sn[3]");
            chainParameter(app, "battery.module_sn[4]", "battery_placeholder[0].module_sn[4]");
            chainParameter(app, "battery.module_sn[5]", "battery_placeholder[0].module_sn[5]");
            chainParameter(app, "battery.module_sn[6]", "battery_placeholder[0].module_sn[6]");
            chainParameter(app, "battery.bms_sn", "battery_placeholder[0].bms_sn");
            chainParameter(app, "battery.bms_software_version", "battery_placeholder[0].bms_software_version");
            chainParameter(app, "battery.stack_software_version[0]", "battery_placeholder[0].stack_software_version[0]");
            chainParameter(app, "battery.stack_software_version[1]", "battery_placeholder[0].stack_software_version[1]");
            chainParameter(app, "battery.stack_software_version[2]", "battery_placeholder[0].stack_software_version[2]");
            chainParameter(app, "battery.stack_software_version[3]", "battery_placeholder[0].stack_software_version[3]");
            chainParameter(app, "battery.stack_software_version[4]", "battery_placeholder[0].stack_software_version[4]");
            chainParameter(app, "battery.stack_software_version[5]", "battery_placeholder[0].stack_software_version[5]");
            chainParameter(app, "battery.stack_software_version[6]", "battery_placeholder[0].stack_software_version[6]");
            chainParameter(app, "battery.bms_power_version", "battery_placeholder[0].bms_power_version");

        }else{
            // Only the chain fields are cleared; parameters already placed on the request queue by
            // earlier calls are not removed here.
            status = false;

            app.getParameterById("battery.ah_capacity").chain = null;
            app.getParameterById("battery.maximum_discharge_current").chain = null;
            app.getParameterById("battery.maximum_charge_current").chain = null;
            app.getParameterById("battery.maximum_charge_voltage").chain = null;
            app.getParameterById("battery.minimum_discharge_voltage").chain = null;
            app.getParameterById("battery.soc").chain = null;
            app.getParameterById("battery.soh").chain = null;
            app.getParameterById("battery.temperature").chain = null;
            app.getParameterById("battery.voltage").chain = null;
            app.getParameterById("battery.current").chain = null;
            app.getParameterById("battery.status2").chain = null;
            app.getParameterById("battery.max_cell_temperature").chain = null;
            app.getParameterById("battery.min_cell_temperature").chain = null;
            app.getParameterById("battery.max_cell_voltage").chain = null;
            app.getParameterById("battery.min_cell_voltage").chain = null;
            app.getParameterById("battery.module_sn[0]").chain = null;
            app.getParameterById("battery.module_sn[1]").chain = null;
            app.getParameterById("battery.module_sn[2]").chain = null;
            app.getParameterById("battery.module_sn[3]").chain = null;
            app.getParameterById("battery.module_sn[4]").chain = null;
            app.getParameterById("battery.module_sn[5]").chain = null;
            app.getParameterById("battery.module_sn[6]").chain = null;
            app.getParameterById("battery.bms_sn").chain = null;
            app.getParameterById("battery.bms_software_version").chain = null;
            app.getParameterById("battery.stack_software_version[0]").chain = null;
            app.getParameterById("battery.stack_software_version[1]").chain = null;
            app.getParameterById("battery.stack_software_version[2]").chain = null;
            app.getParameterById("battery.stack_software_version[3]").chain = null;
            app.getParameterById("battery.stack_software_version[4]").chain = null;
            app.getParameterById("battery.stack_software_version[5]").chain = null;
            app.getParameterById("battery.stack_software_version[6]").chain = null;
            app.getParameterById("battery.bms_power_version").chain = null;
        }

        // These three power_mng links are cleared on both branches, so after this method none of
        // them is chained whatever the condition was.
        app.getParameterById("power_mng.u_acc_mix_lp").chain = null;
        app.getParameterById("power_mng.maximum_charge_voltage").chain = null;
        app.getParameterById("power_mng.minimum_discharge_voltage").chain = null;

        // Reports which branch ran: true when the links were created, false when they were
        // cleared.
        return status;
    }

}
