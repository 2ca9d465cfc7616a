package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Locale;
import org.syvolia.heiphossil.json.JSONException;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONTokener;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity
        implements OnCustomButtonListener,
        AdapterView.OnItemClickListener,
        Animator.Invalidater,
        DialogDoneListener {

    public DrawerLayout drawerLayout;

    public StringBuilder logBuilder = new StringBuilder();

    public long lastBackPressTime = 0;

    public boolean autoRefreshEnabled = false;

    public boolean inEdit = false;

    public long lastRequestTime = 0;

    public IdDialog idDialog = null;

    public int deviceSelectionState = 0;

    public int selected_bms_network_id = 0;

    public ArrayList<Parameter> pendingParameters = new ArrayList<>();

    public ClientThread client = null;

    public Thread animatorThread = null;

    public Calendar errors_log_date = Calendar.getInstance();

    public ArrayList<ErrorObject> errorsList = new ArrayList<>();

    public PackageInfo packageInfo = null;

    public ArrayList<Parameter> parameters = new ArrayList<>();

    public BatteryCell batteryCell1 = new BatteryCell();

    public enum INVERTER_CLASS {
        unknown,
        demo, //!< demo inverter
        xpt,
        heiphoss,
        ac,
        at,
        nt,
        nt10k,
        pt
    }

    // Collects min/max values over the cells of one battery module
    public BatteryCell getBatteryCell(int block_index, int battery_type) {
        Parameter pcells, psn, pstat, pcycles, pswver;
        if (battery_type == 0) {
            pcells = getParameterById("battery.cells["+block_index+"]");
            psn = getParameterById("battery.module_sn["+block_index+"]");
            pstat = getParameterById("battery.cells_stat["+block_index+"]");
            pcycles = getParameterById("battery.stack_cycles["+block_index+"]");
            pswver = getParameterById("battery.stack_software_version[" + block_index + "]");
        } else {
            pcells = getParameterById("battery_placeholder[0].cells["+block_index+"]");
            psn = getParameterById("battery_placeholder[0].module_sn["+block_index+"]");
            pstat = getParameterById("battery_placeholder[0].cells_stat["+block_index+"]");
            pcycles = getParameterById("battery_placeholder[0].stack_cycles[" + block_index + "]");
            pswver = getParameterById("battery_placeholder[0].stack_software_version[" + block_index + "]");
        }
        pcells.monitored = true;
        psn.monitored = true;
        pstat.monitored = true;
        pcycles.monitored = true;

        batteryCell1.maxVoltage = 0;
        batteryCell1.minVoltage = 0;
        batteryCell1.maxTemperature = 0;
        batteryCell1.minTemperature = 0;
        batteryCell1.serialNumber = "";
        if (pcells == null) {
            return batteryCell1;
        }
        for(int i = 0; i < 24; ++i) {
            BatteryCell cell = extractBatteryCell(pcells, i);
            if (cell.minVoltage != 0) {
                if (batteryCell1.minVoltage == 0) {
                    batteryCell1.maxVoltage = cell.minVoltage;
                    batteryCell1.minVoltage = cell.minVoltage;
                    batteryCell1.minTemperature = cell.minTemperature;
                    batteryCell1.maxTemperature = cell.minTemperature;
                } else {
                    batteryCell1.minVoltage = Math.min(batteryCell1.minVoltage, cell.minVoltage);
                    batteryCell1.maxVoltage = Math.max(batteryCell1.maxVoltage, cell.minVoltage);
                    batteryCell1.minTemperature = Math.min(batteryCell1.minTemperature, cell.minTemperature);
                    batteryCell1.maxTemperature = Math.max(batteryCell1.maxTemperature, cell.minTemperature);
                }
            }
        }
        batteryCell1.serialNumber = psn.getStringValue();
        fillBatteryCell(pstat, batteryCell1);
        batteryCell1.cycles = pcycles.getIntValue();
        batteryCell1.softwareVersion = pswver.getIntValue();
        return batteryCell1;
    }

    public ErrorObject findErrorObject(int error_code,
                                  int timestamp,
                                  int p_value,
                                  int p_maxval,
                                  int p_hash) {
        for(ErrorObject errorObject : errorsList) {
            if(errorObject.errorCode == error_code
                && errorObject.timestamp == timestamp
                && errorObject.value == p_value
                && errorObject.maxValue == p_maxval
                && errorObject.hash == p_hash) {
                return errorObject;
            }
        }
        return null;
    }

    public ErrorObject findErrorObjectByNames(String section_name, String error_name) {
        for(ErrorObject errorObject : errorsList) {
            if(errorObject.sectionName.equals(section_name)
                    && errorObject.errorName.equals(error_name)) {
                return errorObject;
            }
        }
        return null;
    }

    public int getMaxValueForType(String t) {
        if(t.equals("t_uint8"))
            return 255;
        if(t.equals("t_int8"))
            return 127;
        if(t.equals("t_uint16"))
            return 65535;
        if(t.equals("t_int16"))
            return 32767;
        if(t.equals("t_uint32"))
            return Integer.MAX_VALUE;
        if(t.equals("t_int32"))
            return Integer.MAX_VALUE;
        return 0;
    }

    public Parameter getParameterById(String id) {
        return findById(id, parameters);
    }

    public void importResourceParameters(int resource_id, TextView logView, boolean wait_for_completion) {
        autoRefreshEnabled = true;
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                InputStream inputStream = getResources().openRawResource(resource_id);
                addSLog("Read parameters\n");
                Parameter pccb = addParameterToRequestQueue("common_control_bits");
                pccb.dirty = false;
                JSONObject json;
                try {
                    json = new JSONObject(new JSONTokener(inputStream));
                } catch (JSONException e) {
                    addSLog("JSONException: \n" + e.getMessage() + "\n");
                    return;
                }
                Iterator<String> iterator = json.keys();

                int count = queueAllParameters(parameters);

                while (iterator.hasNext()) {
                    String id = iterator.next();

                    Parameter p = getParameterById(id);
                    if (p == null || !p.isWriteAllowed() || !p.isReadAllowed())
                        continue;
                    // add parameter to device read queue (in order to read it)
                    addParameterToRequestQueue(p);

                    JSONObject obj = (JSONObject) json.get(id);
                    switch (p.type) {
                        case 10:
                            try {
                                p.setValue(obj.getBoolean("value") ? 1 : 0);
                            } catch (JSONException e) {
                                e.printStackTrace(System.out);
                                System.out.println("key: " + id);
                                p.setValue(0);
                            }
                            break;
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 11:
                            try {
                                p.setValue(obj.getInt("value"));
                            } catch (JSONException e) {
                                e.printStackTrace(System.out);
                                System.out.println("key: " + id);
                                p.setValue(0);
                            }
                            break;
                        case 6:
                            try {
                                p.setValue((float) obj.getDouble("value"));
                            } catch (JSONException e) {
                                e.printStackTrace(System.out);
                                System.out.println("key: " + id);
                                p.setValue(0f);
                            }
                            break;
                        case 9:
                            p.setValue(obj.getString("value"));
                            break;
                        default:
                           break;
                    }
                    p.isUserChanged = true;
                }
                addSLog("done\n");
                addSLog("Check Inverter class.");
                long time = System.currentTimeMillis();
                while(!pccb.dirty) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    if(System.currentTimeMillis() - time > 10000) {
                        addSLog("\nConnection timeout.\n");
                        setBusy(MainActivity.this, false);
                        clearRequestQueue();
                        return;
                    }
                    addSLog(".");
                }

                int ccb = pccb.getIntValue();
                if((ccb & (1 << 0x04)) != 0) {
                    getParameterById("nsm.q_u_max_u_high").setValue(
                            getParameterById("nsm.q_u_max_u_high_rel").getFloatValue() * 10500
                    );
                    getParameterById("nsm.q_u_max_u_low").setValue(
                            getParameterById("nsm.q_u_max_u_low_rel").getFloatValue() * 10500
                    );
                } else {
                    getParameterById("nsm.q_u_max_u_high").setValue(
                            getParameterById("nsm.q_u_max_u_high_rel").getFloatValue() * 6300
                    );
                    getParameterById("nsm.q_u_max_u_low").setValue(
                            getParameterById("nsm.q_u_max_u_low_rel").getFloatValue() * 6300
                    );
                }

                addSLog("\nSynchronize parameters\n");
                int last_diff = 0;
                long delta = 0;
                int c;
                while(true) {
                    c = 0;
                    for(Parameter parameter : client.parameterQueue) {
                        if(parameter.isUserChanged)
                            c++;
                    }
                    boolean t = true;
                    while(t) {
                        t = false;
                        for(Parameter parameter : client.parameterQueue) {
                            if(!parameter.isUserChanged) {
                                client.parameterQueue.remove(parameter);
                                t = true;
                                break;
                            }
                        }
                    }
                    if(last_diff != c) {
                        time = System.currentTimeMillis();
                        last_diff = c;
                    }

                    int n = count - c;
                    addSLog("\r"+n+" of "+count+" ("+String.format("%1.1f s)", (float)(delta / 1000.f)));
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    delta = System.currentTimeMillis() - time;
                    if(c == 0 || delta >= (selected_bms_network_id != 0 ? 120000 : 30000))
                        break;
                }
                addSLog(" done\n");
                if(c != 0) {
                    addSLog("Warning: not all parameters are synchronized:\n");
                    for(Parameter parameter : client.parameterQueue) {
                        if(parameter.isUserChanged)
                            addSLog(parameter.id+"\n");
                    }
                }
                // clear parameter read queue
                setBusy(MainActivity.this, false);
                clearRequestQueue();
            }
        });
        thread.start();
        if(wait_for_completion) {
            while(thread.isAlive()) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                    // empty
                }
            }
        }
    }

    public Parameter addParameterToRequestQueue(int id) {
        if(client == null)
            return null;
        Parameter ret = getParameterById(id);
        client.enqueueParameter(ret);
        return ret;
    }

    public void addSLog(String log) {
        addSLog(log, Color.BLACK);
    }

    public void removeParameterFromRequestQueue(int id) {
        if(client == null)
            return;
        client.removeParameterById(id);
    }

    public void addParameterToRequestQueue(Parameter parameter) {
        if(client == null || parameter == null)
            return;
        client.enqueueParameter(parameter);
    }

    public boolean is_some_device_selected() {
        if(is_some_device_selected(client.scanItems)) {
            deviceSelectionState = 1;
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            return true;
        }
        return false;
    }

    public void removeParameterFromRequestQueue(Parameter[] parameters) {
        for(Parameter parameter : parameters)
            removeParameterFromRequestQueue(parameter);
    }


    public void unselectAllDevices() {
        unselectAllDevices(client.scanItems);
    }

    public void showDatePickerDialog(View v) {
        showDatePickerDialog(v, errors_log_date);
    }

    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return PlaceholderFragment.newInstance(position);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            Locale l = Locale.getDefault();
            String[] titles = getResources().getStringArray(R.array.page_titles);
            if(titles.length > position)
                return titles[position].toUpperCase(l);
            return null;
        }

        @Override
        public int getCount() {
            return 4;
        }

        public void setOnClickListener(View.OnClickListener listener) {

        }
    }

    public void addParameterToRequestQueue(Parameter[] parameters) {
        android.util.Log.i("Heiphoss", "MainActivity.addParameterToRequestQueue add parameters...");
        for(Parameter parameter : parameters)
            addParameterToRequestQueue(parameter);
    }

    public void addTextViewLog(TextView tv, String log) {
        addTextViewLog(tv, log, Color.BLACK);
    }

    public static int rotateLeft(int x, int distance) {
        return (x >>> (32 - distance)) | (x << distance);
    }

    // MurmurHash3 32-bit finalization mix
    public static int finalizeHash(int hash) {
        hash = (hash ^ (hash >>> 16)) * 0x85ebca6b;
        hash = (hash ^ (hash >>> 13)) * 0xc2b2ae35;
        return hash ^ (hash >>> 16);
    }
}
