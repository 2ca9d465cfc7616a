package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import com.google.android.gms.common.api.GoogleApiClient;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import org.syvolia.heiphossil.json.JSONParameter;
import org.syvolia.heiphossil.schedule.ScheduleAdapter;
import org.syvolia.heiphossil.schedule.ScheduleData;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity
        implements OnCustomButtonListener, AdapterView.OnItemClickListener,
        Animator.Invalidater, DialogDoneListener
{
    public HistorySelector hs;
    public StringBuilder logBuilder = new StringBuilder();

    public NaviItem[] naviItems;
    public ListView listView;

    public WifiManager wifiManager;

    public GoogleApiClient googleApiClient;
    public String jsonFilePath;

    public static enum INVERTER_CLASS
    {
        unknown,
        demo,
        xpt,
        heiphoss,
        ac,

        at,
        nt,
        nt10k,
        pt,
    }

    public ScheduleAdapter sa;
    public SetupStateMachine ssm;

    public boolean busy = false;

    public BatteryData battery_data = new BatteryData(2);
    public long last_root_change_time = 0;

    public void setActualParameterRoot(Parameter param)
    {
        selectedParameter = param;
        last_root_change_time = System.currentTimeMillis();
    }

    public void setDateTime(int dateTime, int id)
    {
        Parameter parameter = addParameterToRequestQueue(id);
        parameter.setValue(dateTime);
        parameter.isUserChanged = true;
    }

    @Override
    public void setAdditionalScanIPBase(String base)
    {
        additionalScanIPBase = base;
    }

    @Override
    public void setConnected(boolean flag, String theName, String connectionMessage)
    {
        if (theName == null) theName = "";
        if (connectionMessage == null) this.connectionMessage = getResources().getString(R.string.no_connection);
        else this.connectionMessage = connectionMessage;
        if ((flag != isConnected || !connectionName.equals(theName)))
        {
            final String name = theName;
            final String message = connectionMessage;
            connectionName = theName;
            isConnected = flag;
            final boolean connected = flag;
            final ActionBar actionBar = getSupportActionBar();
            if (actionBar == null) return;
            Log.i("Heiphoss", "setConnected flag = "+flag);
            mHandler.post(new Runnable()
            {
                public void run()
                {
                    final Spanned spanned;

                    if (connected)
                    {
                        if (name.equals("")) spanned = Html.fromHtml("<font color=\"#00AA00\">" + message + "</font>");
                        else spanned = Html.fromHtml("<font color=\"#00AA00\">" + name + "</font>");
                        actionBar.setTitle(spanned);
                        actionBar.setLogo(R.drawable.ic_launcher_connected);
                    }
                    else
                    {
                        spanned = Html.fromHtml("<font color=\"FFFFFF\">" + getString(R.string.app_name) + "</font>");
                        actionBar.setTitle(spanned);
                        actionBar.setLogo(R.drawable.ic_launcher);
                    }
                }
            });
            invalidate();
        }
    }

    public Handler mHandler = new Handler();
    public ClientThread client = null;
    public Parameter selectedParameter = null;
    public String connectionMessage = "";
    public String connectionName = "";
    public PackageInfo packageInfo = null;
    public boolean isConnected = false;
    public boolean swap_pages_enabled = true;
    public boolean change_pages_enabled = true;

    public int flashParamsStatus = -1;

    public long lastDataLogResponse = 0;
    public String additionalScanIPBase = null;

    public LinkedHashMap<Parameter, ScheduleData> scheduleDataByParameter = new LinkedHashMap<>();
    public ArrayList<Parameter> pendingParameters = new ArrayList<>();

    public INVERTER_CLASS inverterClass = INVERTER_CLASS.xpt;

    public void setSystemDateTime()
    {
        Calendar calendar = Calendar.getInstance();
        long localTimezoneOffset = TimeZone.getDefault().getOffset(calendar.getTimeInMillis());
        int time = (int) ((calendar.getTimeInMillis() + localTimezoneOffset) / 1000);

        Parameter parameter = addParameterToRequestQueue((int) 235210164);
        parameter.setValue(time);
        parameter.isUserChanged = true;
    }




    public PasswordDialog passwordDialog = null;

    public void showPasswordDialog()
    {
        if (passwordDialog == null) passwordDialog = new PasswordDialog();

        passwordDialog.setPassword(this);
        passwordDialog.show(getFragmentManager(), "passwordDlg");
    }

    public void showDateTimeDialog(int step_id, int format_id)
    {
        DateTimeDialogFragment newFragment = new DateTimeDialogFragment(this);
        newFragment.setParameterId(step_id, format_id);
        newFragment.show(getFragmentManager(), "DateTimePicker");
    }

    /**
     * Hands the version parameter over to the client, if there is one.
     *
     * @param param - Version parameter
     */
    public void updateConnectionVersion(Parameter param)
    {
        if (client == null) return;
        client.stampConnectionVersion(param);
    }

    public void sortScheduleData()
    {
        List<Map.Entry<Parameter, ScheduleData>> list = new ArrayList<>(scheduleDataByParameter.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<Parameter, ScheduleData>>()
        {
            @Override
            public int compare(Map.Entry<Parameter, ScheduleData> paramet1, Map.Entry<Parameter, ScheduleData> paramet2)
            {
                return (int) (paramet1.getValue().getTime() - paramet2.getValue().getTime());
            }
        });

        scheduleDataByParameter.clear();

        for (Map.Entry<Parameter, ScheduleData> entry : list)
        {
            scheduleDataByParameter.put(entry.getKey(), entry.getValue());
        }
    }

    @Override
    public Parameter updateParameter(int parameterId, int word_length, char[] value, int index, int numberOfReadedBytes)
    {
        Parameter parameter = client.findParameter(parameterId);

        if (parameter == null) return null;
        if (parameter.loaded) lastDataLogResponse = System.currentTimeMillis();

        parameter.enabled = false;
        parameter.dirty = true;
        parameter.visible = false;

        DataLogIndex dataLogIndex = getDataLoggerIndex(parameter.hash_code);

        requestPeriodicFeedInLog();

        // Check if the value the same as was
        if (parameter.isAlreadyContainsValue(value, index))
        {
            if (parameter.isUserChanged)
            {
                parameter.isUserChanged = false;
                parameter.hidden = false;
            }
        }
        else
        {
            if (parameter.isUserChanged)
            {
                if (dataLogIndex == null)
                {
                    Log.i("Heiphoss", "parameter "+parameter.getTitle()+" was changed to "+parameter.getEdit()+", but not acknowledged");
                    parameter.hidden = true;
                    return parameter;
                }
                else if(parameter.getIntValue() == packChars(4, value))
                {
                    Log.i("Heiphoss", "DataLog request parameter "+parameter.getTitle()+" is acknowledged");
                    parameter.isUserChanged = false;
                }
            }
            parameter.setArray(value, index);
            parameter.setValue(word_length);
            switch (parameter.hash_code)
            {
                case 1597188174:
                    // debug
                    if (getPasswordLevel() == 3)
                        parameter.setEdit("[" + word_length + "] " + getPrimaryStateStringFromIndex(word_length));
                    else parameter.setEdit(getPrimaryStateStringFromIndex(word_length));
                    break;
                case -1712420405:
                    parameter.setEdit(getPowerLimitSourceFromIndex(word_length));
                    break;

            }
        }

        switch(parameter.hash_code)
        {
            case -1062795441:
                updateDeviceList(parameter);
                break;

            case 1865971388:
                parseErrorList(parameter, value, index);
                break;

            case 1527828097:
                if (parameter.getBoolean())
                {
                    if (inverterClass != INVERTER_CLASS.ac) inverterClass = INVERTER_CLASS.heiphoss;
                }
                else inverterClass = INVERTER_CLASS.xpt;
                break;

            case 1308941653:
                battery_data.setMinSoc(0, parameter.getFloatValue());
                break;
            case -1274828826:
                battery_data.setMinSoc(1, parameter.getFloatValue());
                break;

            case -1785122625:
                battery_data.setVoltage(0, parameter.getFloatValue());
                break;

            case -1957961368:
                battery_data.setVoltage(1, parameter.getFloatValue());
                break;

            case -1746795527:
                if (parameter.getBoolean()) inverterClass = INVERTER_CLASS.ac;
                else if (inverterClass == INVERTER_CLASS.ac) inverterClass = INVERTER_CLASS.heiphoss;
                break;

            case 1757152077:
            {
                String pkt = parameter.getTitle();
                if (pkt.contains("\n")) pkt = pkt.substring(0, pkt.indexOf("\n"));
                setUpdateFragmentText(pkt+" "+ parameter.arrayToString(), 5);
                break;
            }

            default:
                // история
                if (dataLogIndex != null)
                {
                    parseHistoryData(parameter, dataLogIndex, value, index, numberOfReadedBytes);
                }
                else if(!is_forecast_parameter(parameter))
                {
                    if (pendingParameters.contains(parameter))
                    {
                        ScheduleData scheduleData = scheduleDataByParameter.get(parameter);
                        if (scheduleData == null) scheduleData = new ScheduleData(parameter);

                        scheduleData.unpackParameter();

                        if (scheduleData.isUsed())
                        {
                            if (!scheduleDataByParameter.containsKey(parameter))
                            {
                                scheduleDataByParameter.put(parameter, scheduleData);
                                sortScheduleData();
                            }

                            mHandler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    sa.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }

                break;
        }
        PlaceholderFragment fragment = (PlaceholderFragment) getCurrentFragment();
        if (fragment != null) fragment.setParameter(parameterId);
        return parameter;
    }

    public BatteryCell batteryCell = new BatteryCell();

    public BatteryCell loadBatteryCell(int type)
    {
        Parameter serialNumber, powerVersion, minCellVoltage, maxCellVoltage, minCellTemperature, maxCellTemperature;

        if (type == 0)
        {
            serialNumber = addParameterToRequestQueue("battery.bms_sn");
            powerVersion = addParameterToRequestQueue("battery.bms_power_version");
            minCellVoltage = addParameterToRequestQueue("battery.min_cell_voltage");
            maxCellVoltage = addParameterToRequestQueue("battery.max_cell_voltage");
            minCellTemperature = addParameterToRequestQueue("battery.min_cell_temperature");
            maxCellTemperature = addParameterToRequestQueue("battery.max_cell_temperature");
        }
        else
        {
            serialNumber = addParameterToRequestQueue("battery_placeholder[0].bms_sn");
            powerVersion = addParameterToRequestQueue("battery_placeholder[0].bms_power_version");
            minCellVoltage = addParameterToRequestQueue("battery_placeholder[0].min_cell_voltage");
            maxCellVoltage = addParameterToRequestQueue("battery_placeholder[0].max_cell_voltage");
            minCellTemperature = addParameterToRequestQueue("battery_placeholder[0].min_cell_temperature");
            maxCellTemperature = addParameterToRequestQueue("battery_placeholder[0].max_cell_temperature");
        }
        serialNumber.visible = powerVersion.visible = minCellVoltage.visible = maxCellVoltage.visible = minCellTemperature.visible = maxCellTemperature.visible = true;

        batteryCell.serialNumber = serialNumber.arrayToString();
        batteryCell.powerVersion = powerVersion.getIntValue();
        batteryCell.minCellVoltage = minCellVoltage.getEdit();
        batteryCell.maxCellVoltage = maxCellVoltage.getEdit();
        batteryCell.minCellTemperature = minCellTemperature.getEdit();
        batteryCell.maxCellTemperature = maxCellTemperature.getEdit();

        return batteryCell;
    }

    public void buildParameterTree(ArrayList<JSONParameter> jsonParameters, ArrayList<Parameter> targetLayer, Parameter parent)
    {
        for (JSONParameter jsonParameter : jsonParameters) {
            String format = "";
            int type = 0; // type 0 - uint8 or unknown, 1 - int8, 2 - uint16,  3- int16, 4 - uint32,  5- int32

            if (jsonParameter.type.equals("t_node")) {
                type = 8;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_float")) {
                format = "%1.4f";
                type = 6;
            }
            else if (jsonParameter.type.equals("t_bool")) {
                type = 10;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_uint8")) {
                type = 0;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_int8")) {
                type = 1;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_uint16")) {
                type = 2;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_int16")) {
                type = 3;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_uint32")) {
                type = 4;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_int32")) {
                type = 5;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_string")) {
                type = 9;
                format = "%d";
            }
            else if (jsonParameter.type.equals("t_enum")) {
                type = 11;
                format = "%d";
            }

            Parameter tmpParameter = getParameterById(jsonParameter.id);
            if(tmpParameter==null){
                tmpParameter = new Parameter("-", jsonParameter.text, hashString(jsonParameter.id), format, type, this);
            }
            tmpParameter.order = jsonParameter.order;
            tmpParameter.root = parent;

            tmpParameter.setID(jsonParameter.id);
            tmpParameter.setAccess(jsonParameter.access);
            tmpParameter.setFormatting(jsonParameter.precision);
            tmpParameter.setFamily(jsonParameter.family);

            if (jsonParameter.enum_map != null)
            {
                for (int j = 0; j < jsonParameter.enum_map.size(); j++)
                {
                    String param = jsonParameter.enum_map.get(j);
                    tmpParameter.editList.add(param);

                    String access = jsonParameter.enum_access.get(j);
                    tmpParameter.accessList.add(access);

                    tmpParameter.valueIndexes.add(jsonParameter.enum_order.get(Integer.valueOf(j)));
                }
            }

            tmpParameter.setValue(jsonParameter.value);
            tmpParameter.setFormat(jsonParameter.format);
            tmpParameter.setMin(jsonParameter.min);
            tmpParameter.setMax(jsonParameter.max);

            targetLayer.add(tmpParameter);

            // Добавлене псевдо-родительской ноды для таймера
            if (tmpParameter.id.equals("power_mng.soc_strategy"))
            {
                Parameter extraParameter = new Parameter("", getApplicationContext().getResources().getString(R.string.timetable_node_title), 0, "", 8, this);
                extraParameter.setID("injected_time_table_node");
                extraParameter.setAccess("r-r-r-");
                targetLayer.add(extraParameter);

                extraParameter.root = parent;
            }

            if (jsonParameter.children_array != null) {
                tmpParameter.children_array = new ArrayList<Parameter>();
                buildParameterTree(jsonParameter.children_array, tmpParameter.children_array, tmpParameter);
            }
        }
    }

    public void startSSM(Bundle savedInstanceState)
    {
        if (ssm == null)
        {
            ssm = new SetupStateMachine(this);

            if (savedInstanceState != null && savedInstanceState.containsKey("setup_state"))
            {
                ssm.setup_state = savedInstanceState.getInt("setup_state");
            }
            Thread thread = new Thread(ssm);
            thread.start();
        }
    }

    public void stopSSM()
    {
        if (ssm != null)
        {
            ssm.stop();
            ssm = null;
        }
    }

    @Override
    public void setUpdateProgress(int part, final String filename, final String length)
    {
        PlaceholderFragment fragment = (PlaceholderFragment) getCurrentFragment();
        if (fragment != null) fragment.setUpdateProgress(part, filename, length);
    }

    public void setFlashParamsStatus(int status)
    {
        flashParamsStatus = status;

        if (status == 2)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.flash_ok), Toast.LENGTH_SHORT).show();
                }
            });
            flashParamsStatus = -1;
        }
        else if (status == 3)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.flash_fails), Toast.LENGTH_SHORT).show();
                }
            });
            flashParamsStatus = -1;
        }
    }

    public void unlockOrientation()
    {
        Log.i("Heiphoss","unlockOrientation");
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                swap_pages_enabled = true;
                change_pages_enabled = true;
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
            }
        });
    }

    public void uncheckAllItem()
    {
        uncheckItems(client.scanItems);
    }

    public void uncheckItems(CopyOnWriteArrayList<ScanItem> scanItems)
    {
        for (ScanItem scanItem : scanItems)
        {
            scanItem.checked = false;

            if (scanItem.children.size() > 0)
            {
                uncheckItems(scanItem.children);
            }
        }
    }

    public void unselectAllDevices(CopyOnWriteArrayList<ScanItem> scanItems)
    {
        for (ScanItem scanItem : scanItems)
        {
            scanItem.marked = false;

            if (scanItem.children.size() > 0)
            {
                unselectAllDevices(scanItem.children);
            }
        }
    }

    public boolean inEdit = false;
    public long lastRequestTime = 0;
    public void setIsInEdit(boolean flag)
    {
        Log.i("Heiphoss", "isInEdit = "+flag);

        if (flag)
        {
            if(!inEdit && System.currentTimeMillis() - lastRequestTime > 1000)
            {
                inEdit = flag;
            }
        }
        else
        {
            inEdit = flag;
            lastRequestTime = System.currentTimeMillis();
        }
    }

    public void showDatePickerDialog(View view, Calendar calendar)
    {
        DialogFragment newFragment = new DatePickerFragment();
        ((DatePickerFragment) newFragment).setCalendar(calendar);
        ((DatePickerFragment) newFragment).setView((TextView) view);
        ((DatePickerFragment) newFragment).setHistorySelector(hs);
        newFragment.show(getFragmentManager(), "datePicker");
    }

    public IdDialog idDialog = null;
    public void showIdDialog()
    {
        if (idDialog == null)
        {
            idDialog = new IdDialog();
            idDialog.setParrent(this);
            idDialog.show(getFragmentManager(), "IdDlg");
        }
    }

    public void setUpdateFragmentText(String text, int index)
    {
        PlaceholderFragment fragment = (PlaceholderFragment) getFragment(2);

        if (fragment == null) return;

        fragment.setText(text, index);
    }

    public void showFeedIn5MinutesAxisDialog()
    {
        FeedIn5MinAxisDialog feedIn5MinAxisDialog = new FeedIn5MinAxisDialog();
        feedIn5MinAxisDialog.setSelectArray(array_5min_select);
        feedIn5MinAxisDialog.show(getFragmentManager(), "feedIn5minAxDlg");
    }

    public void showFeedIn5MinutesOptionsDialog(int fragment_visible_mask)
    {
        FeedIn5MinOptionsDialog feedIn5MinOptionsDialog = new FeedIn5MinOptionsDialog();
        fragment_visible_mask = getActualProtocolFlags(fragment_visible_mask);
        feedIn5MinOptionsDialog.setSelectArray(array_5min_select, array_extras, fragment_visible_mask);
        feedIn5MinOptionsDialog.show(getFragmentManager(), "feedIn5minOptDlg");
    }

    public void sortFeedInList(ArrayList<FeedInObject> list_feed_in_objects)
    {
        Collections.sort(list_feed_in_objects, new Comparator<FeedInObject>()
        {
            @Override
            public int compare(FeedInObject param1, FeedInObject param2)
            {
                if (param1.level > param2.level) return -1;
                if (param1.level == param2.level) return 0;
                else return 1;

            }
        });
    }

    public void showAddToGroupDialog()
    {
        AddToGroupDialog addToGroupDialog = new AddToGroupDialog();
        addToGroupDialog.setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialog);
        addToGroupDialog.show(getFragmentManager(), "addToGroupDlg");
    }

    public void showRemoveItemsDialog()
    {
        mHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                builder.setIcon(android.R.drawable.ic_dialog_alert)
                        .setTitle(getString(R.string.remove_device_dialog_title))
                        .setMessage(getString(R.string.confirm_remove_device))
                        .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1)
                            {
                                flattenSelectedItems(client.scanItems);
                                notifyDataSetChanged(0);
                                saveSettings();
                            }
                        })
                        .setNegativeButton(getString(R.string.No), null)
                        .show();
            }
        });
    }

}
