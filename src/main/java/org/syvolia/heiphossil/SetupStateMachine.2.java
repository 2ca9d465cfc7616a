package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

// Drives the setup screens and hardware tests through their numbered states on a background thread.
public class SetupStateMachine implements Runnable {

    public MainActivity activity;
    public int setup_state = 0;
    public boolean running = true;
    public static int SETUP_VIEW_HOME = 0;
    public static int SETUP_VIEW_FACTORY = 1;
    public static int SETUP_VIEW_SERIAL = 2;
    public static int SETUP_VIEW_CHECK_DISPLAY = 3;
    public static int SETUP_VIEW_NORM = 4;
    public static int SETUP_VIEW_WIFI = 5;
    public static int SETUP_VIEW_WIFI_IP = 6;
    public static int SETUP_VIEW_TEST = 7;
    public static int SETUP_VIEW_TEST_HOME = 8;
    public static int SETUP_VIEW_CHECK_IO_BOARD = 9;
    public static int SETUP_VIEW_CHECK_BPM_BOARD = 10;
    public static int SETUP_VIEW_BAT_STACK_COMMISSION = 11;
    public static int SETUP_VIEW_BMS_TEST = 12;
    public String currentSerial = "";
    public WifiConfiguration wifiConfig = null;
    public String setup_serial_num = "";
    public Handler handler = new Handler();
    public boolean hasResult = false;
    public String lastMessage = "";
    public int networkId;
    public boolean dirty = false;
    public boolean connecting = false;
    public boolean connecting2 = false;
    public boolean applyNormRequested = false;
    public boolean active = false;
    public boolean forceApply = true;
    public boolean factoryCheckRequested = false;
    public boolean displayRequested;
    public boolean connectedFlag;
    public boolean commissionRequested;
    public boolean finishPressed = false;
    public boolean ioBoardRequested;
    public boolean bpmBoardRequested;
    public boolean batStackRequested;
    public boolean bmsTestRequested;
    public boolean scanReady;
    public boolean hwTestToggled;
    public boolean bmsToggled;
    public boolean privacyDialogShown;
    public ArrayList<WiFiListItem> wifiItems = new ArrayList<>();
    public boolean testToggled = false;
    public float progressFraction = 0;
    public loadNetworkCounter networkCounter = new loadNetworkCounter(this);
    public WifiInfo wifiInfo = null;
    public boolean pollingEnabled = false;
    public long lastPollTime = 0;
    public boolean connectPending = false;
    public Hashtable<String, Parameter> parameterMap = new Hashtable<>();
    public String exportRange = "";
    public int retryCount = 0;
    public List<ScanResult> scanResults;
    public Field[] fieldList;
    public String lastHost;
    public long startTime;
    public long lastPowerCheckTime;
    public SimpleDateFormat dateFormat;
    public AlertDialog dialog;
    public ProgressBar loadProgressBar;
    public Parameter normNameParam;
    public Parameter serialParam;
    public Parameter firmwareParameter;
    public Parameter battertTempParam;
    public Parameter currentParameter;
    public Parameter testModeParam;
    public Parameter settingsParameter;
    public EditText ipEditText;
    public EditText portEditText;
    public EditText dnsEditText;
    public EditText macEditText;
    public EditText hostEditText;
    public EditText hostNameEditText;
    public EditText inputText;
    public EditText serverIpEdit;
    public EditText serverPortEdit;
    public EditText serviceIpEdit;
    public EditText servicePortEdit;
    public Spinner authSpinner;
    public Spinner channelSpinner;
    public Spinner wifiSpinner;
    public Spinner modeSpinner;
    public Spinner testModeSpinner;
    public Spinner channelSpinnerView;
    public ArrayAdapter<CharSequence> protocolAdapter;
    public ArrayAdapter<CharSequence> authAdapter;
    public ArrayAdapter<CharSequence> channelAdapter;
    public Switch dhcpSwitch;
    public RadioButton exportRadio;
    public RadioButton apRadioButton;
    public RadioButton connectWifiRadio;
    public CheckBox hiddenCheckBox;
    public CheckBox secureCheckBox;
    public CheckBox enableWifiApCheckBox;
    public CheckBox logCheckBox;
    public CheckBox detailCheckBox;
    public TextView exportTextView;
    public TextView statusTextView;
    public TextView infoTextView;
    public LinearLayout exportLayout;
    public Button previousButton;
    public Button nextButton;
    public Button finishButton;
    public Button loginButton;
    public Button factorySetupButton;
    public Button resetToFactoryButton;
    public Button wifiSetupButton;
    public Button landAndNormButton;
    public Button testButton;
    public Button displayTestButton;
    public Button ioBoardTestButton;
    public Button bpmBoardTestButton;

    @Override
    public void run() {
        Log.i("Heiphoss", "ssm thread started");
        long t0;
        t0 = 0;
        Parameter rangeParam = null, hostParam = null, powerParam = null;
        while (running && !Thread.interrupted()) {
            boolean canFailure = true;
            if (setup_state != 0) {
                if (!activity.wifiManager.isWifiEnabled()) {
                    activity.wifiManager.setWifiEnabled(true);
                }
            }
            if (pollingEnabled) {
                if (System.currentTimeMillis() - lastPollTime > 1000) {
                    lastPollTime = System.currentTimeMillis();
                    checkWifiConnection();
                }
            }
            switch (setup_state) {
                case 0:
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                    break;
                case 1: // home
                    if (activity.home_switcher != null) {
                        if (activity.home_switcher.getDisplayedChild() != 1)
                            activity.home_switcher.setDisplayedChild(1);
                    } else {
                        break;
                    }
                    activity.lockOrientation();
                    showSetupView(SETUP_VIEW_FACTORY);
                    setViewVisibility(R.id.previous_btn, View.GONE);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    fillMacAddress();
                    activity.addSLog(null);
                    hasResult = false;
                    connecting2 = false;
                    scanReady = false;
                    activity.addSLog(null);
                    setup_state = 2;
                    break;
                case 2:
                    if (hasResult) {
                        currentSerial = lastMessage;
                        fillMacAddress();
                        if (!scanReady) {
                            hasResult = false;
                            break;
                        }
                        retryCount = 0;
                        setup_state = 3;
                    }
                    break;
                case 3: // server connection
                    setViewVisibility(R.id.next_btn, View.GONE);
                    if (currentSerial != null && currentSerial.equals("heiphoss")) {
                        setup_state = 4;
                        break;
                    }
                    if (connect_to_wifi(null) != 0)
                        break;
                    setup_state = 4;
                    break;
                case 4:  // serial number
                    activity.setSystemDateTime();
                    setViewVisibility(R.id.next_btn, View.VISIBLE);
                    hostParam = activity.addParameterToRequestQueue(2032446425);
                    hostParam.visible = true;
                    connecting2 = false;
                    setup_state = 5;
                    break;
                case 5: // save serial number
                    hostParam.visible = true; // make sure
                    if (!connecting2) break;
                    activity.addSLog(null);
                    showSetupView(SETUP_VIEW_SERIAL);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    ((Button) activity.home_switcher.findViewById(R.id.scan_qr_serial_button)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            SetupStateMachine.setHasResult(SetupStateMachine.this, false);
                            activity.addSLog(null);
                            setViewVisibility(R.id.next_btn, View.GONE);
                            setup_state = 6;
                            activity.scanQR();
                        }
                    });
                    ((Button) activity.home_switcher.findViewById(R.id.process_sn_button)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View arg0) {
                            activity.addSLog(null);
                            EditText edit = (EditText) activity.home_switcher.findViewById(R.id.serial_num_editText);
                            SetupStateMachine.setLastMessage(SetupStateMachine.this, edit.getText().toString());
                            SetupStateMachine.setHasResult(SetupStateMachine.this, true);
                            SetupStateMachine.setConnectedFlag(SetupStateMachine.this, true);
                            setViewVisibility(R.id.next_btn, View.GONE);
                            setup_state = 6;
                        }
                    });
                    fillSerialNumber();
                    hasResult = false;
                    connectedFlag = false;
                    setup_state = 6;
                    break;
                case 6:
                    if (!hasResult)
                        break;
                    if (lastMessage == null) {
                        activity.addSLog("Scan was canceled\n");
                        setup_state = 5;
                        break;
                    }
                    setup_serial_num = lastMessage;
                    fillSerialNumber();
                    if (!connectedFlag) {
                        hasResult = false;
                        break;
                    }
                    activity.addSLog(null);
                    activity.addSLog("Change inverters serial number...");
                    hostParam = activity.addParameterToRequestQueue(2032446425);
                    hostParam.setValue(setup_serial_num).isUserChanged = true;
                    rangeParam = activity.addParameterToRequestQueue(-1304914897);
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    serialParam = activity.addParameterToRequestQueue(-339335369);
                    serialParam.setValue(setup_serial_num).isUserChanged = true;
                    powerParam = activity.addParameterToRequestQueue(-1704501235);
                    if (setup_serial_num.length() < 12) {
                        activity.addSLog("\nInvalid serial number. At least 12 characters are expected.");
                        setViewVisibility(R.id.next_btn, View.VISIBLE);
                        connecting2 = false;
                        setup_state = 5;
                        break;
                    }
                    if (!activity.isDemo()) {
                        String inverterClass = setup_serial_num.substring(5, 7);
                        activity.addSLog("\nInverter class = " + inverterClass + "(");
                        if (inverterClass.equals("24") || inverterClass.equals("34") || inverterClass.equals("44"))
                            powerParam.setValue(4000.0F);
                        else if (inverterClass.equals("25") || inverterClass.equals("35") || inverterClass.equals("45"))
                            powerParam.setValue(5000.0F);
                        else if (inverterClass.equals("26") || inverterClass.equals("36") || inverterClass.equals("46"))
                            powerParam.setValue(6000.0F);
                        else if (inverterClass.equals("48"))
                            powerParam.setValue(8000.0F);
                        else if (inverterClass.equals("49"))
                            powerParam.setValue(9000.0F);
                        else if (inverterClass.equals("40"))
                            powerParam.setValue(9999.0F);
                        else
                            powerParam.setValue(0.0F);
                        activity.addSLog(powerParam.getRoundEdit() + " W)\n");
                        powerParam.isUserChanged = true;
                    }
                    setup_state = 7;
                    break;
                case 7: // update serial number
                    activity.addSLog(".");
                    if (hostParam.isUserChanged) break;
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (powerParam.isUserChanged) break;
                    if (serialParam.isUserChanged) break;
                    activity.addSLog("done\n");
                    startTime = System.currentTimeMillis();
                    setup_state = 12;
                    break;
                case 12:
                    retryCount = 0;
                    setViewVisibility(R.id.next_btn, View.VISIBLE);
                    connecting2 = false;
                    setup_state = 18;
                    break;
                case 13:
                    if (!connecting2) break;
                    activity.addSLog(null);
                    showSetupView(SETUP_VIEW_NORM);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    setViewVisibility(R.id.apply_norm_button, View.VISIBLE);
                    setViewVisibility(R.id.spinner4, View.VISIBLE);
                    applyNormRequested = false;
                    active = false;
                    setup_state = 14;
                    break;
                case 14:
                    if (!applyNormRequested && !active)
                        break;
                    setViewVisibility(R.id.apply_norm_button, View.GONE);
                    if (applyNormRequested) {
                        lastHost = "";
                        for (Field f : fieldList)
                            if (f.getName().equals(channelSpinner.getSelectedItem().toString().toLowerCase())) {
                                try {
                                    activity.importResourceParameters(f.getInt(f), (TextView) activity.home_switcher.findViewById(R.id.textView12), true);
                                    lastHost = f.getName();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        activity.addSLog("Store in FLASH...");
                        parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                        parameterMap.get("com_service").setValue(0).isUserChanged = true;
                        normNameParam = activity.addParameterToRequestQueue(1757152077);
                        if (!lastHost.toUpperCase().equals("SET_DEFAULTS"))
                            normNameParam.setValue(lastHost.toUpperCase());
                        else
                            normNameParam.setValue("Factory defaults");
                        normNameParam.isUserChanged = true;
                        setup_state = 15;
                        break;
                    }
                    for (Field f : fieldList)
                        if (f.getName().equals(channelSpinner.getSelectedItem().toString().toLowerCase())) {
                            try {
                                activity.checkResourceParameters(f.getInt(f), true, forceApply);
                                lastHost = f.getName();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 17;
                    break;
                case 15: // save wait for answer
                    if (rangeParam.isUserChanged) break;
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (normNameParam.isUserChanged) break;
                    parameterMap.get("com_service").setValue(5).isUserChanged = true;
                    setup_state = 16;
                    break;
                case 16: // restart wifi
                    activity.addSLog(".");
                    if (parameterMap.get("com_service").isUserChanged && activity.isConnected) break;
                    activity.addSLog("done\n");
                    activity.addSLog(String.format("Please, check that the SSID was changed to %s\n", setup_serial_num));
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    wifiInfo = null;
                    setup_state = 17;
                    break;
                case 17:
                    if (!finishPressed) break;
                    setup_state = 100;
                    break;
                case 18: // check_display
                    if (!connecting2) break;
                    showSetupView(SETUP_VIEW_CHECK_DISPLAY);
                    activity.addSLog(null);
                    currentParameter = activity.addParameterToRequestQueue(-1043312148);
                    currentParameter.setValue(1).isUserChanged = true;
                    setup_state = 19;
                    break;
                case 19:
                    if (currentParameter.isUserChanged) break;
                    connecting2 = false;
                    setup_state = 20;
                    break;
                case 20:
                    if (!connecting2) break;
                    currentParameter.setValue(0).isUserChanged = true;
                    setup_state = 13;
                    break;
                case 100: // finish
                    if (activity.home_switcher == null) {
                        break;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.home_switcher.setDisplayedChild(1);
                        }
                    });
                    activity.lockOrientation();
                    showSetupView(SETUP_VIEW_HOME);
                    setFlipperVisibility(R.id.setupViewFlipper, View.VISIBLE);
                    activity.addSLog(null);
                    setViewVisibility(R.id.previous_btn, View.GONE);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    setViewVisibility(R.id.login_btn, View.VISIBLE);
                    if (activity.getPasswordLevel() == 0)
                        setButtonText(R.id.login_btn, activity.getString(R.string.login_string));
                    else
                        setButtonText(R.id.login_btn, activity.getString(R.string.logout_string) + " (" + activity.passwordLevelString() + ")");
                    switch (activity.getPasswordLevel()) {
                        case 0:
                            setViewVisibility(R.id.factory_setup_btn, View.GONE);
                            setViewVisibility(R.id.reset_to_factory_btn, View.GONE);
                            setViewVisibility(R.id.wifi_setup_btn, View.GONE);
                            setViewVisibility(R.id.land_and_norm_btn, View.GONE);
                            setViewVisibility(R.id.test_btn, View.GONE);
                            setViewVisibility(R.id.battery_boost_test_btn, View.GONE);
                            setViewVisibility(R.id.display_test_btn, View.GONE);
                            setViewVisibility(R.id.io_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bpm_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bat_stack_commission_btn, View.GONE);
                            setViewVisibility(R.id.bms_test_btn, View.GONE);
                            break;
                        case 1:
                            setViewVisibility(R.id.factory_setup_btn, View.GONE);
                            setViewVisibility(R.id.reset_to_factory_btn, View.GONE);
                            setViewVisibility(R.id.wifi_setup_btn, View.VISIBLE);
                            setViewVisibility(R.id.land_and_norm_btn, View.GONE);
                            setViewVisibility(R.id.test_btn, View.VISIBLE);
                            setViewVisibility(R.id.battery_boost_test_btn, View.GONE);
                            setViewVisibility(R.id.display_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.io_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bpm_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bat_stack_commission_btn, View.VISIBLE);
                            setViewVisibility(R.id.bms_test_btn, View.GONE);
                            break;
                        case 2:
                            setViewVisibility(R.id.factory_setup_btn, View.GONE);
                            setViewVisibility(R.id.reset_to_factory_btn, View.GONE);
                            setViewVisibility(R.id.wifi_setup_btn, View.VISIBLE);
                            setViewVisibility(R.id.land_and_norm_btn, View.VISIBLE);
                            setViewVisibility(R.id.test_btn, View.VISIBLE);
                            setViewVisibility(R.id.battery_boost_test_btn, View.GONE);
                            setViewVisibility(R.id.display_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.io_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bpm_board_test_btn, View.GONE);
                            setViewVisibility(R.id.bat_stack_commission_btn, View.VISIBLE);
                            setViewVisibility(R.id.bms_test_btn, View.GONE);
                            break;
                        default:
                            setViewVisibility(R.id.factory_setup_btn, View.VISIBLE);
                            setViewVisibility(R.id.reset_to_factory_btn, View.VISIBLE);
                            setViewVisibility(R.id.wifi_setup_btn, View.VISIBLE);
                            setViewVisibility(R.id.land_and_norm_btn, View.VISIBLE);
                            setViewVisibility(R.id.test_btn, View.VISIBLE);
                            setViewVisibility(R.id.battery_boost_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.display_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.io_board_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.bpm_board_test_btn, View.VISIBLE);
                            setViewVisibility(R.id.bat_stack_commission_btn, View.VISIBLE);
                            setViewVisibility(R.id.bms_test_btn, View.VISIBLE);
                            break;
                    }
                    setup_state = 101;
                    break;
                case 200:
                    setFlipperVisibility(R.id.setupViewFlipper, View.GONE);
                    activity.addSLog(null);
                    activity.importResourceParameters(R.raw.factory_defaults, (TextView) activity.home_switcher.findViewById(R.id.textView12), true);
                    activity.addSLog("Reset to Factory...");
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    normNameParam = activity.addParameterToRequestQueue(1757152077);
                    normNameParam.setValue("Factory defaults").isUserChanged = true;
                    serialParam = activity.addParameterToRequestQueue(-339335369);
                    serialParam.setValue("").isUserChanged = true;
                    powerParam = activity.addParameterToRequestQueue(-1704501235);
                    powerParam.dirty = false;
                    powerParam.visible = true;
                    activity.setSystemDateTime();
                    startTime = System.currentTimeMillis();
                    setup_state = 202;
                    break;
                case 201:
                    if (connect_to_wifi(null) != 0)
                        break;
                    setup_state = 200;
                    break;
                case 202: // wait for answer
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (normNameParam.isUserChanged) break;
                    if (serialParam.isUserChanged) break;
                    if (!powerParam.dirty) break;
                    activity.addSLog("done\nClean Data Log...");
                    parameterMap.get("com_service").setValue(11).isUserChanged = true;
                    setup_state = 203;
                    break;
                case 203: // wait for logfile-clean-up
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    setup_state = 204;
                    break;
                case 204: // restart wifi
                    activity.addSLog("done\nStore in FLASH and restart WiFi...");
                    parameterMap.get("com_service").setValue(5).isUserChanged = true;
                    setup_state = 205;
                    break;
                case 205:
                    activity.addSLog(".");
                    if (parameterMap.get("com_service").isUserChanged && activity.isConnected) break;
                    finishPressed = false;
                    activity.addSLog("done\n");
                    powerParam.getFloatValue();
                    activity.addSLog(String.format("Power class: %6.1f W\n", powerParam.getFloatValue()));
                    activity.addSLog(String.format("Please, check that the SSID is correct and WiFi is secured.\n", setup_serial_num));
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 206;
                    break;
                case 206:
                    if (!finishPressed) break;
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    setup_state = 100;
                    break;
                case 300:
                    setViewVisibility(R.id.login_btn, View.GONE);
                    setViewVisibility(R.id.factory_setup_btn, View.GONE);
                    setViewVisibility(R.id.reset_to_factory_btn, View.GONE);
                    setViewVisibility(R.id.wifi_setup_btn, View.GONE);
                    setViewVisibility(R.id.land_and_norm_btn, View.GONE);
                    setViewVisibility(R.id.apply_norm_button, View.VISIBLE);
                    setViewVisibility(R.id.check_norm_button, View.VISIBLE);
                    showSetupView(SETUP_VIEW_NORM);
                    activity.addSLog(null);
                    applyNormRequested = false;
                    active = false;
                    factoryCheckRequested = false;
                    setup_state = 301;
                    break;
                case 301:
                    if (!applyNormRequested && !active && !factoryCheckRequested)
                        break;
                    if (applyNormRequested) {
                        setViewVisibility(R.id.apply_norm_button, View.GONE);
                        lastHost = "";
                        for (Field f : fieldList)
                            if (f.getName().equals(channelSpinner.getSelectedItem().toString().toLowerCase())) {
                                try {
                                    activity.importResourceParameters(f.getInt(f), (TextView) activity.home_switcher.findViewById(R.id.textView12), true);
                                    lastHost = f.getName();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        activity.addSLog("Apply changes...");
                        parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                        parameterMap.get("com_service").setValue(0).isUserChanged = true;
                        normNameParam = activity.addParameterToRequestQueue(1757152077);
                        if (!lastHost.toUpperCase().equals("SET_DEFAULTS"))
                            normNameParam.setValue(lastHost.toUpperCase());
                        else
                            normNameParam.setValue("Factory defaults");
                        normNameParam.isUserChanged = true;
                        hostParam = activity.addParameterToRequestQueue(2032446425);
                        hostParam.dirty = false;
                        hostParam.visible = true;
                        serialParam = activity.addParameterToRequestQueue(-339335369);
                        serialParam.dirty = false;
                        serialParam.visible = true;
                        setup_state = 302;
                        break;
                    }
                    if (active) {
                        for (Field f : fieldList)
                            if (f.getName().equals(channelSpinner.getSelectedItem().toString().toLowerCase())) {
                                try {
                                    activity.checkResourceParametersEnhanced(f.getInt(f), forceApply);
                                    lastHost = f.getName();
                                } catch (IllegalAccessException e) {
                                    e.printStackTrace();
                                }
                                break;
                            }
                        active = false;
                        setup_state = 301;
                        break;
                    }
                    activity.onCustomButtonClick(16);
                    factoryCheckRequested = false;
                    setup_state = 301;
                    break;
                case 302: // wait for answer
                    activity.addSLog(".");
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (normNameParam.isUserChanged) break;
                    if (!hostParam.dirty) break;
                    if (!serialParam.dirty) break;
                    activity.addSLog("\nStore in FLASH...");
                    parameterMap.get("com_service").setValue(5).isUserChanged = true;
                    setup_state = 303;
                    break;
                case 303: // restart wifi
                    activity.addSLog(".");
                    if (parameterMap.get("com_service").isUserChanged && activity.isConnected) break;
                    activity.addSLog("done\n");
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 304;
                    break;
                case 304:
                    if (!finishPressed) break;
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    setup_state = 100;
                    break;
                case 400: // wifi setup
                    showSetupView(SETUP_VIEW_WIFI);
                    setProgressVisibility(R.id.wifi_search_pb, View.VISIBLE);
                    setViewVisibility(R.id.wifi_rescan_btn, View.GONE);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupStateMachine.getWifiListAdapter(SetupStateMachine.this).notifyDataSetChanged();
                            SetupStateMachine.getAuthSpinner(SetupStateMachine.this).setSelection(3);
                            SetupStateMachine.getAuthAdapter(SetupStateMachine.this).notifyDataSetChanged();
                        }
                    });
                    activity.addSLog(null);
                    loadProgressBar = null;
                    if (dialog != null) dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            dialogBuilder.setView(inflater.inflate(R.layout.my_progress_dialog, null));
                            dialogBuilder.setCancelable(false);
                            SetupStateMachine.setProgressDialog(SetupStateMachine.this, dialogBuilder.create());
                            SetupStateMachine.getProgressDialog(SetupStateMachine.this).show();
                            SetupStateMachine.setLoadProgressBar(SetupStateMachine.this,
                                    (ProgressBar) SetupStateMachine.getProgressDialog(SetupStateMachine.this).findViewById(R.id.loadNetworkProgressBar));
                        }
                    });
                    if (activity.getPasswordLevel() >= 2)
                        enableWifiApCheckBox.setEnabled(true);
                    else
                        enableWifiApCheckBox.setEnabled(false);
                    activity.clearRequestQueue();
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    startTime = System.currentTimeMillis();
                    setup_state = 401;
                    break;
                case 401: // wait for update parameter
                    if (loadProgressBar == null) break;
                    networkCounter.clear();
                    setScanProgress(0, 17);
                    if (System.currentTimeMillis() - startTime > 30000) {
                        dialog.dismiss();
                        activity.addSLog("Lost connection");
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        finishPressed = false;
                        setup_state = 412;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    startTime = System.currentTimeMillis();
                    setScanProgress(1, 17);
                    parameterMap.get("com_service").setValue(10).isUserChanged = true;
                    setup_state = 402;
                    break;
                case 402:
                    if (parameterMap.get("com_service").isUserChanged) break;
                    setScanProgress(2, 17);
                    if (System.currentTimeMillis() - startTime < 1000) break;
                    settingsParameter = activity.addParameterToRequestQueue(-1272828962);
                    startTime = System.currentTimeMillis();
                    setup_state = 403;
                    break;
                case 403:
                    settingsParameter.visible = true;
                    if (System.currentTimeMillis() - startTime < 10000) {
                        if (settingsParameter.dirty) {
                            if (settingsParameter.getValue() != 7) {
                                settingsParameter.dirty = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    networkCounter.setOffset(2);
                    networkCounter.addParameter("wifi.connected_ap_ssid");
                    networkCounter.addParameter("wifi.encryption_algorithm");
                    networkCounter.addParameter("wifi.password");
                    networkCounter.addParameter("wifi.authentication_method");
                    networkCounter.addParameter("wifi.dns_address");
                    networkCounter.addParameter("wifi.ip");
                    networkCounter.addParameter("wifi.mask");
                    networkCounter.addParameter("wifi.gateway");
                    networkCounter.addParameter("wifi.mode");
                    networkCounter.addParameter("wifi.use_ethernet");
                    networkCounter.addParameter("wifi.connect_to_wifi");
                    networkCounter.addParameter("wifi.sockb_ip");
                    networkCounter.addParameter("wifi.sockb_port");
                    networkCounter.addParameter("wifi.sockb_protocol");
                    networkCounter.addParameter("wifi.use_wifi");
                    networkCounter.addParameter("wifi.connect_to_server");
                    networkCounter.addParameter("wifi.server_ip");
                    networkCounter.addParameter("wifi.server_port");
                    networkCounter.addParameter("wifi.connect_to_service");
                    networkCounter.addParameter("wifi.service_ip");
                    networkCounter.addParameter("wifi.service_port");
                    startTime = System.currentTimeMillis();
                    setup_state = 404;
                    break;
                case 404: // wait for end data transfer
                    if (networkCounter.getTime() < 10000) {
                        networkCounter.refreshUpdate();
                        setScanProgress(networkCounter.lastCount, networkCounter.getMax());
                        if (networkCounter.lastCount < networkCounter.getMax())
                            break;
                    }
                    dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupStateMachine.getMacEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.password").getEdit().trim());
                            SetupStateMachine.getAuthSpinner(SetupStateMachine.this).setSelection(3);
                            SetupStateMachine.getAuthAdapter(SetupStateMachine.this).notifyDataSetChanged();
                            SetupStateMachine.getChannelSpinnerView(SetupStateMachine.this).setSelection(1);
                            SetupStateMachine.getChannelAdapter(SetupStateMachine.this).notifyDataSetChanged();

                            SetupStateMachine.getDnsEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.dns_address").getEdit());
                            if (SetupStateMachine.getDnsEditText(SetupStateMachine.this).getText().toString().equals(""))
                                SetupStateMachine.getDnsEditText(SetupStateMachine.this).setText("0.0.0.0");
                            SetupStateMachine.getHostEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.ip").getEdit());
                            if (SetupStateMachine.getHostEditText(SetupStateMachine.this).getText().toString().equals(""))
                                SetupStateMachine.getHostEditText(SetupStateMachine.this).setText("0.0.0.0");
                            SetupStateMachine.getIpEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.mask").getEdit());
                            if (SetupStateMachine.getIpEditText(SetupStateMachine.this).getText().toString().equals(""))
                                SetupStateMachine.getIpEditText(SetupStateMachine.this).setText("255.255.255.0");
                            SetupStateMachine.getPortEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.gateway").getEdit());
                            if (SetupStateMachine.getPortEditText(SetupStateMachine.this).getText().toString().equals(""))
                                SetupStateMachine.getPortEditText(SetupStateMachine.this).setText("0.0.0.0");
                            if (SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.mode").getEdit().toLowerCase().equals("static"))
                                SetupStateMachine.getDhcpSwitch(SetupStateMachine.this).setChecked(false);
                            else
                                SetupStateMachine.getDhcpSwitch(SetupStateMachine.this).setChecked(true);
                            if (SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.use_ethernet").getBoolean())
                                SetupStateMachine.getApRadioButton(SetupStateMachine.this).setChecked(true);
                            else
                                SetupStateMachine.getConnectWifiRadio(SetupStateMachine.this).setChecked(true);
                            SetupStateMachine.getEnableWifiApCheckBox(SetupStateMachine.this).setChecked(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.use_wifi").getBoolean());
                            SetupStateMachine.getModeSpinner(SetupStateMachine.this).setSelection(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.sockb_protocol").getIntValue());
                            SetupStateMachine.getProtocolAdapter(SetupStateMachine.this).notifyDataSetChanged();
                            SetupStateMachine.getHostNameEditText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.sockb_ip").getEdit());
                            if (SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.sockb_port").getValue() == 0)
                                SetupStateMachine.getInputText(SetupStateMachine.this).setText("8899");
                            else
                                SetupStateMachine.getInputText(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.sockb_port").getEdit());
                            SetupStateMachine.getSecureCheckBox(SetupStateMachine.this).setChecked(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.connect_to_service").getBoolean());
                            if (SetupStateMachine.getSecureCheckBox(SetupStateMachine.this).isChecked())
                                SetupStateMachine.getHiddenCheckBox(SetupStateMachine.this).setChecked(false);
                            else
                                SetupStateMachine.getHiddenCheckBox(SetupStateMachine.this).setChecked(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.connect_to_server").getBoolean());
                            SetupStateMachine.getServerIpEdit(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.server_ip").getEdit());
                            SetupStateMachine.getServerPortEdit(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.server_port").getEdit());
                            SetupStateMachine.getServiceIpEdit(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.service_ip").getEdit());
                            SetupStateMachine.getServicePortEdit(SetupStateMachine.this).setText(SetupStateMachine.getNetworkCounter(SetupStateMachine.this).get("wifi.service_port").getEdit());
                        }
                    });
                    setup_state = 415;
                    break;
                case 405: // wifi setup
                    showSetupView(SETUP_VIEW_WIFI);
                    connecting2 = false;
                    setViewVisibility(R.id.next_btn, View.VISIBLE);
                    setViewVisibility(R.id.previous_btn, View.GONE);
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    setup_state = 406;
                    break;
                case 406: // wifi ip setup
                    if (!connecting2) break;
                    showSetupView(SETUP_VIEW_WIFI_IP);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    setViewVisibility(R.id.previous_btn, View.VISIBLE);
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    connecting = false;
                    finishPressed = false;
                    setup_state = 407;
                    break;
                case 407:
                    if (connecting) {
                        setup_state = 405;
                        break;
                    }
                    if (finishPressed) {
                        activity.addSLog(null);
                        setViewVisibility(R.id.previous_btn, View.GONE);
                        setViewVisibility(R.id.finish_btn, View.GONE);
                        setup_state = 408;
                    }
                    break;
                case 408: // apply change
                    activity.addSLog("Apply changes...");
                    if (connectWifiRadio.isChecked()) {
                        networkCounter.get("wifi.connected_ap_ssid").setValue(wifiItems.get(wifiSpinner.getSelectedItemPosition()).SSID).isUserChanged = true;
                        networkCounter.get("wifi.password").setValue(macEditText.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.authentication_method").setValue(authAdapter.getItem(authSpinner.getSelectedItemPosition()).toString()).isUserChanged = true;
                        networkCounter.get("wifi.encryption_algorithm").setValue(channelAdapter.getItem(channelSpinnerView.getSelectedItemPosition()).toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.use_ethernet").setValue(apRadioButton.isChecked()).isUserChanged = true;
                    networkCounter.get("wifi.connect_to_wifi").setValue(connectWifiRadio.isChecked()).isUserChanged = true;
                    networkCounter.get("wifi.use_wifi").setValue(enableWifiApCheckBox.isChecked()).isUserChanged = true;
                    if (dhcpSwitch.isChecked()) {
                        networkCounter.get("wifi.mode").setValue("DHCP").isUserChanged = true;
                        networkCounter.get("wifi.ip").setValue("0.0.0.0").isUserChanged = true;
                        networkCounter.get("wifi.mask").setValue("255.255.255.0").isUserChanged = true;
                        networkCounter.get("wifi.gateway").setValue("0.0.0.0").isUserChanged = true;
                        networkCounter.get("wifi.dns_address").setValue("0.0.0.0").isUserChanged = true;
                    } else {
                        networkCounter.get("wifi.mode").setValue("static").isUserChanged = true;
                        networkCounter.get("wifi.ip").setValue(hostEditText.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.mask").setValue(ipEditText.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.gateway").setValue(portEditText.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.dns_address").setValue(dnsEditText.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.sockb_protocol").setValue(modeSpinner.getSelectedItemPosition()).isUserChanged = true;
                    if (modeSpinner.getSelectedItemPosition() == 2) {
                        networkCounter.get("wifi.sockb_ip").setValue(hostNameEditText.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.sockb_port").setValue(inputText.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.connect_to_server").setValue(hiddenCheckBox.isChecked()).isUserChanged = true;
                    if (hiddenCheckBox.isChecked()) {
                        networkCounter.get("wifi.server_ip").setValue(serverIpEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.server_port").setValue(serverPortEdit.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.connect_to_service").setValue(secureCheckBox.isChecked()).isUserChanged = true;
                    if (secureCheckBox.isChecked()) {
                        networkCounter.get("wifi.service_ip").setValue(serviceIpEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.service_port").setValue(servicePortEdit.getText().toString()).isUserChanged = true;
                    }
                    Log.i("Heiphoss", "\"wifi.sockb_port\" set to " + networkCounter.get("wifi.sockb_port").getValue());
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    startTime = System.currentTimeMillis();
                    networkCounter.setOffset(0);
                    setup_state = 409;
                    break;
                case 409: // wait for all inputs are send
                    activity.addSLog(".");
                    if (networkCounter.getTime() < 10000) {
                        networkCounter.refreshChange();
                        if (networkCounter.lastCount < networkCounter.getMax())
                            break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    activity.addSLog("done\n");
                    activity.addSLog("Store changes...");
                    parameterMap.get("com_service").setValue(9).isUserChanged = true;
                    setup_state = 410;
                    break;
                case 410: // wait for WiFi will be restarted
                    if (activity.isConnected && parameterMap.get("com_service").isUserChanged) break;
                    setup_state = 411;
                    break;
                case 411:
                    activity.addSLog("done\n");
                    parameterMap.get("com_service").isUserChanged = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    finishPressed = false;
                    setup_state = 412;
                    break;
                case 412:
                    if (finishPressed) setup_state = 100;
                    break;
                case 413: // wifi scan
                    LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
                    if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && activity.hasGPSDevice(activity.getApplicationContext())) {
                        activity.enableLoc();
                        setup_state = 405;
                        break;
                    }
                    setProgressVisibility(R.id.wifi_search_pb, View.VISIBLE);
                    setViewVisibility(R.id.wifi_rescan_btn, View.GONE);
                    activity.addSLog(null);
                    wifiItems.clear();
                    wifiItems.add(new WiFiListItem());
                    dirty = false;
                    activity.wifiManager.startScan();
                    startTime = System.currentTimeMillis();
                    setup_state = 414;
                    break;
                case 414:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("Lost connection");
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        finishPressed = false;
                        setup_state = 412;
                        break;
                    }
                    if (!dirty) break;
                    setup_state = 415;
                    break;
                case 415:
                    setProgressVisibility(R.id.wifi_search_pb, View.GONE);
                    setViewVisibility(R.id.wifi_rescan_btn, View.VISIBLE);
                    showSetupView(SETUP_VIEW_WIFI);
                    setProgressVisibility(R.id.wifi_search_pb, View.GONE);
                    setViewVisibility(R.id.wifi_rescan_btn, View.VISIBLE);
                    if (currentSerial == null) {
                        activity.addSLog("Scan was canceled\n");
                    } else {
                        wifiItems.clear();
                        int listIndex = -1;
                        int listIndexi = 0;
                        if (scanResults != null)
                            for (ScanResult s : scanResults) {
                                wifiItems.add(new WiFiListItem(s));
                                if (s.SSID.equals(networkCounter.get("wifi.connected_ap_ssid").getEdit()))
                                    listIndex = listIndexi;
                                listIndexi++;
                            }
                        if (listIndex < 0 && !networkCounter.get("wifi.connected_ap_ssid").getEdit().equals("")) {
                            wifiItems.add(new WiFiListItem(networkCounter.get("wifi.connected_ap_ssid").getEdit()));
                            listIndex = wifiItems.size() - 1;
                        }
                        final int listIndex2 = listIndex;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (listIndex2 >= 0)
                                    SetupStateMachine.getWifiSpinner(SetupStateMachine.this).setSelection(listIndex2);
                                SetupStateMachine.getWifiListAdapter(SetupStateMachine.this).notifyDataSetChanged();
                            }
                        });
                    }
                    setup_state = 405;
                    break;
                case 500: // hardware test
                    showSetupView(SETUP_VIEW_TEST);
                    activity.addSLog(null);
                    parameterMap.clear();
                    dateFormat = new SimpleDateFormat("HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    parameterMap.put("hw_test.state", activity.addParameterToRequestQueue("hw_test.state"));
                    parameterMap.put("g_sync.p_acc_lp", activity.addParameterToRequestQueue("g_sync.p_acc_lp"));
                    parameterMap.put("hw_test.timer2", activity.addParameterToRequestQueue("hw_test.timer2"));
                    battertTempParam = activity.addParameterToRequestQueue(1332960528);
                    firmwareParameter = activity.addParameterToRequestQueue(-140688935);
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    testModeParam = activity.addParameterToRequestQueue(-1844142068);
                    parameterMap.put("power_mng.is_grid", activity.addParameterToRequestQueue("power_mng.is_grid"));
                    powerParam = activity.addParameterToRequestQueue(-1704501235);
                    activity.addParameterToRequestQueue("hw_test.bt_time[1]").setValue(0).isUserChanged = true;
                    activity.addParameterToRequestQueue("hw_test.bt_time[0]").setValue(86400.0F).isUserChanged = true;
                    testModeParam.dirty = false;
                    testModeParam.visible = true;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    testToggled = false;
                    finishPressed = false;
                    activity.addSLog("\r\rretrieve actual state...\n");
                    setup_state = 501;
                    break;
                case 501:
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (parameterMap.get("hw_test.state").visible) break;
                    if (parameterMap.get("hw_test.state").enabled) break;
                    if (powerParam.visible) break;
                    if (!testModeParam.dirty) break;
                    if (!parameterMap.get("power_mng.is_grid").dirty) break;
                    activity.addParameterToRequestQueue("hw_test.bt_power[0]").setValue(powerParam.getFloatValue()).isUserChanged = true;
                    if (powerParam.getFloatValue() < 7500) {
                        activity.addParameterToRequestQueue("acc_conv.i_max").setValue(24.0F).isUserChanged = true;
                    } else {
                        activity.addParameterToRequestQueue("acc_conv.i_max").setValue(29.0F).isUserChanged = true;
                    }
                    if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                        activity.addSLog("test stopped\n");
                        setButtonText(R.id.test_start_btn, activity.getString(R.string.test_start_btn_text));
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        testToggled = false;
                        setup_state = 502;
                    } else {
                        setButtonText(R.id.test_start_btn, activity.getString(R.string.test_stop_btn_text));
                        setViewVisibility(R.id.finish_btn, View.GONE);
                        testToggled = false;
                        setup_state = 505;
                    }
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupStateMachine.getTestModeSpinner(SetupStateMachine.this).setSelection(SetupStateMachine.getTestModeParam(SetupStateMachine.this).getValue());
                            SetupStateMachine.getTestModeAdapter(SetupStateMachine.this).notifyDataSetChanged();
                        }
                    });
                    break;
                case 502: // test idle
                    if (!testToggled) {
                        if (finishPressed) setup_state = 600;
                        break;
                    }
                    activity.addSLog(null);
                    activity.addSLog("start\n");
                    setButtonText(R.id.test_start_btn, activity.getString(R.string.test_stop_btn_text));
                    testToggled = false;
                    activity.max_bat_power = 0.0F;
                    activity.min_bat_power = 0.0F;
                    startTime = System.currentTimeMillis();
                    testModeParam.setValue(testModeSpinner.getSelectedItemPosition()).isUserChanged = true;
                    setup_state = 503;
                    break;
                case 503:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").visible = true;
                        setup_state = 501;
                        break;
                    }
                    if (testModeParam.isUserChanged) break;
                    parameterMap.get("com_service").setValue(13).isUserChanged = true;
                    setup_state = 504;
                    break;
                case 504: // wait for commit
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").visible = true;
                        setup_state = 501;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    setup_state = 501;
                    break;
                case 505: // test
                    parameterMap.get("hw_test.state").visible = true;
                    if (testToggled) {
                        testToggled = false;
                        activity.addSLog("\nstop\nPlease, check and compare the transistors temperature!\n");
                        parameterMap.get("com_service").setValue(14).isUserChanged = true;
                        startTime = System.currentTimeMillis();
                        setup_state = 504;
                        break;
                    }
                    if (activity.max_bat_power < parameterMap.get("g_sync.p_acc_lp").getFloatValue()) {
                        activity.max_bat_power = parameterMap.get("g_sync.p_acc_lp").getFloatValue();
                    } else if (activity.min_bat_power > parameterMap.get("g_sync.p_acc_lp").getFloatValue()) {
                        activity.min_bat_power = parameterMap.get("g_sync.p_acc_lp").getFloatValue();
                    }
                    String buffer = "\r\rtest running\n";
                    if (parameterMap.get("hw_test.state").getIntValue() < 4) {
                        if (!parameterMap.get("power_mng.is_grid").getBoolean())
                            buffer += "preparing for X-booster check\n";
                    } else if (parameterMap.get("hw_test.state").getIntValue() == 4) {
                        if (!parameterMap.get("power_mng.is_grid").getBoolean())
                            buffer += "check X-booster \"+\"\n";
                    } else {
                        if (!parameterMap.get("power_mng.is_grid").getBoolean())
                            buffer += "X-booster \"+\" ok\n";
                        if (parameterMap.get("hw_test.state").getIntValue() == 5) {
                            if (!parameterMap.get("power_mng.is_grid").getBoolean())
                                buffer += "check X-booster \"-\"\n";
                        } else {
                            if (!parameterMap.get("power_mng.is_grid").getBoolean())
                                buffer += "X-booster \"-\" ok\n";
                            buffer += "Pbat = " + parameterMap.get("g_sync.p_acc_lp").getFloatValue() + " (" + activity.min_bat_power + " : " + activity.max_bat_power + ")\n" +
                                    "temperature bat. booster " + battertTempParam.getFloatValue() + " \u00B0C\n" +
                                    "temperature heat sink " + firmwareParameter.getFloatValue() + " \u00B0C\n";
                        }
                    }
                    buffer += "test duration " + dateFormat.format(new Date(Math.round(parameterMap.get("hw_test.timer2").getFloatValue()) * 1000L));
                    if (parameterMap.get("hw_test.timer2").getFloatValue() > 30 && parameterMap.get("hw_test.state").getIntValue() < 6)
                        buffer += "\nERROR\n";
                    activity.addSLog(buffer);
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 501;
                    break;
                case 600: // test menu
                    showSetupView(SETUP_VIEW_TEST_HOME);
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    activity.addSLog(null);
                    displayRequested = false;
                    commissionRequested = false;
                    ioBoardRequested = false;
                    bpmBoardRequested = false;
                    batStackRequested = false;
                    bmsTestRequested = false;
                    setup_state = 601;
                    break;
                case 601:
                    if (commissionRequested) {
                        setup_state = 500;
                    } else if (displayRequested) {
                        setup_state = 700;
                    } else if (ioBoardRequested) {
                        setup_state = 800;
                    } else if (bpmBoardRequested) {
                        setup_state = 900;
                    } else if (batStackRequested) {
                        setup_state = 1000;
                    } else if (bmsTestRequested) {
                        setup_state = 1100;
                    }
                    break;
                case 700: // begin display check
                    showSetupView(SETUP_VIEW_CHECK_DISPLAY);
                    activity.addSLog(null);
                    currentParameter = activity.addParameterToRequestQueue(-1043312148);
                    currentParameter.setValue(1).isUserChanged = true;
                    setup_state = 701;
                    break;
                case 701:
                    if (currentParameter.isUserChanged) break;
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 702;
                    break;
                case 702:
                    if (!finishPressed) break;
                    currentParameter.setValue(0).isUserChanged = true;
                    setup_state = 600;
                    break;
                case 800: // check io-board
                    showSetupView(SETUP_VIEW_CHECK_IO_BOARD);
                    activity.addSLog(null);
                    parameterMap.clear();
                    parameterMap.put("io_board.check_start", activity.addParameterToRequestQueue("io_board.check_start"));
                    parameterMap.put("io_board.check_state", activity.addParameterToRequestQueue("io_board.check_state"));
                    parameterMap.put("io_board.check_rse_result", activity.addParameterToRequestQueue("io_board.check_rse_result"));
                    parameterMap.put("io_board.check_s0_result", activity.addParameterToRequestQueue("io_board.check_s0_result"));
                    parameterMap.put("io_board.check_rs485_result", activity.addParameterToRequestQueue("io_board.check_rs485_result"));
                    parameterMap.get("io_board.check_start").setValue(0).isUserChanged = true;
                    startTime = System.currentTimeMillis();
                    activity.addSLog("Start IO-board check...\n");
                    privacyDialogShown = true;
                    setup_state = 801;
                    break;
                case 801:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        privacyDialogShown = false;
                        activity.addSLog("Timeout by test initiation.\n");
                        setup_state = 804;
                        break;
                    }
                    if (parameterMap.get("io_board.check_start").isUserChanged) break;
                    parameterMap.get("io_board.check_start").setValue(1).isUserChanged = true;
                    setup_state = 802;
                    break;
                case 802:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        privacyDialogShown = false;
                        activity.addSLog("Timeout. Can not start the test.\n");
                        setup_state = 804;
                        break;
                    }
                    if (parameterMap.get("io_board.check_start").isUserChanged) break;
                    setup_state = 803;
                    break;
                case 803:
                    parameterMap.get("io_board.check_state").visible = true;
                    parameterMap.get("io_board.check_rse_result").visible = true;
                    parameterMap.get("io_board.check_s0_result").visible = true;
                    parameterMap.get("io_board.check_rs485_result").visible = true;
                    if (System.currentTimeMillis() - startTime > 15000) {
                        privacyDialogShown = false;
                        activity.addSLog("Test timeout\n");
                        if (parameterMap.get("io_board.check_state").getIntValue() != 100)
                            activity.addSLog("End of the test sequence is not reached\n");
                        if (parameterMap.get("io_board.check_rse_result").getIntValue() == 0)
                            activity.addSLog("RSE test is not done\n");
                        else if (parameterMap.get("io_board.check_s0_result").getIntValue() == 0)
                            activity.addSLog("S0 signals test is not done\n");
                        else if (parameterMap.get("io_board.check_rs485_result").getIntValue() == 0)
                            activity.addSLog("RS485 interface test is not done\n");
                        setup_state = 804;
                    }
                    if (parameterMap.get("io_board.check_state").getIntValue() != 100 || parameterMap.get("io_board.check_rse_result").getIntValue() == 0 || parameterMap.get("io_board.check_s0_result").getIntValue() == 0 || parameterMap.get("io_board.check_rs485_result").getIntValue() == 0)
                        break;
                    int rse_bit = parameterMap.get("io_board.check_rse_result").getIntValue() & 0xFF;
                    int check_index = parameterMap.get("io_board.check_rse_result").getIntValue() >> 8;
                    int check_step = (check_index + 1) / 2;
                    int relay_bit = check_index & 1;
                    if (relay_bit == 0 && rse_bit != 10) {
                        activity.addSLog("Error on RSE check step " + check_step + " (relay is ON):\n");
                        if ((rse_bit & 1) != 0)
                            activity.addSLog("RSE1 input is 1 but should be 0\n");
                        if ((rse_bit & 2) == 0)
                            activity.addSLog("RSE2 input is 0 but should be 1\n");
                        if ((rse_bit & 4) != 0)
                            activity.addSLog("RSE3 input is 1 but should be 0\n");
                        if ((rse_bit & 8) == 0)
                            activity.addSLog("RSE4 input is 0 but should be 1\n");
                        privacyDialogShown = false;
                    } else if (relay_bit != 0 && rse_bit != 5) {
                        activity.addSLog("Error on RSE check step " + check_step + " (relay is OFF):\n");
                        if ((rse_bit & 1) == 0)
                            activity.addSLog("RSE1 input is 0 but should be 1\n");
                        if ((rse_bit & 2) != 0)
                            activity.addSLog("RSE2 input is 1 but should be 0\n");
                        if ((rse_bit & 4) == 0)
                            activity.addSLog("RSE3 input is 0 but should be 1\n");
                        if ((rse_bit & 8) != 0)
                            activity.addSLog("RSE4 input is 1 but should be 0\n");
                        privacyDialogShown = false;
                    } else {
                        activity.addSLog("RSE inputs and relay are OK\n");
                    }
                    relay_bit = parameterMap.get("io_board.check_s0_result").getIntValue() >> 8;
                    rse_bit = parameterMap.get("io_board.check_s0_result").getIntValue() & 0xFF;
                    switch (relay_bit) {
                        case 1:
                            activity.addSLog("By checking S0 inputs OUT1 = 1, OUT2 = 1:\n");
                            if ((rse_bit & 1) == 0)
                                activity.addSLog("S0 data IN1 is 0 but should be 1\n");
                            if ((rse_bit & 2) == 0)
                                activity.addSLog("S0 data IN2 is 0 but should be 1\n");
                            privacyDialogShown = false;
                            break;
                        case 2:
                            activity.addSLog("By checking S0 inputs OUT1 = 1, OUT2 = 0:\n");
                            if ((rse_bit & 1) != 0)
                                activity.addSLog("S0 data IN1 is 1 but should be 0\n");
                            if ((rse_bit & 2) != 0)
                                activity.addSLog("S0 data IN2 is 1 but should be 0\n");
                            privacyDialogShown = false;
                            break;
                        case 3:
                            activity.addSLog("By checking S0 inputs OUT1 = 0, OUT2 = 1:\n");
                            if ((rse_bit & 1) != 0)
                                activity.addSLog("S0 data IN1 is 1 but should be 0\n");
                            if ((rse_bit & 2) != 0)
                                activity.addSLog("S0 data IN2 is 1 but should be 0\n");
                            privacyDialogShown = false;
                            break;
                        case 4:
                            activity.addSLog("S0 inputs are OK\n");
                            break;
                        default:
                            privacyDialogShown = false;
                            activity.addSLog("S0 inputs check failure\n");
                            break;
                    }
                    if (parameterMap.get("io_board.check_rs485_result").getIntValue() == 1) {
                        privacyDialogShown = false;
                        activity.addSLog("RS485 interface check failure\n");
                    } else {
                        activity.addSLog("RS485 interface OK\n");
                    }
                    activity.addSLog("Time elapsed " + (System.currentTimeMillis() - startTime) + " ms\n");
                    setup_state = 804;
                    break;
                case 804:
                    if (privacyDialogShown)
                        activity.addSLog("SUCCESS\n", Color.rgb(0, 200, 0));
                    else
                        activity.addSLog("FAIL\n", Color.RED);
                    parameterMap.get("io_board.check_start").setValue(0).isUserChanged = true;
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 805;
                    break;
                case 805:
                    if (!finishPressed) break;
                    setup_state = 600;
                    break;
                case 900: // check bpm-board
                    showSetupView(SETUP_VIEW_CHECK_BPM_BOARD);
                    activity.addSLog(null);
                    parameterMap.clear();
                    parameterMap.put("io_board.check_start", activity.addParameterToRequestQueue("io_board.check_start"));
                    parameterMap.put("io_board.check_state", activity.addParameterToRequestQueue("io_board.check_state"));
                    parameterMap.put("i_ac_extern_connected", activity.addParameterToRequestQueue("i_ac_extern_connected"));
                    parameterMap.put("io_board.check_rs485_result", activity.addParameterToRequestQueue("io_board.check_rs485_result"));
                    parameterMap.put("fault[3].flt", activity.addParameterToRequestQueue("fault[3].flt"));
                    parameterMap.put("power_mng.is_grid", activity.addParameterToRequestQueue("power_mng.is_grid"));
                    parameterMap.put("power_mng.battery_type", activity.addParameterToRequestQueue("power_mng.battery_type"));
                    parameterMap.get("io_board.check_start").setValue(0).isUserChanged = true;
                    parameterMap.get("power_mng.battery_type").setValue(3).isUserChanged = true;
                    startTime = System.currentTimeMillis();
                    activity.addSLog("Start BPM-board check...\n");
                    privacyDialogShown = true;
                    setup_state = 901;
                    break;
                case 901:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        privacyDialogShown = false;
                        activity.addSLog("Timeout by test initiation.\n");
                        setup_state = 906;
                        break;
                    }
                    if (parameterMap.get("io_board.check_start").isUserChanged) break;
                    // wait for is_grid becomes updated
                    if (!parameterMap.get("power_mng.is_grid").dirty) break;
                    // wait for battery_type becomes updated
                    if (parameterMap.get("power_mng.battery_type").isUserChanged) break;
                    lastPowerCheckTime = System.currentTimeMillis();
                    if (parameterMap.get("power_mng.is_grid").getBoolean()) {
                        lastPowerCheckTime = System.currentTimeMillis();
                        setup_state = 904;
                        break;
                    }
                    parameterMap.get("io_board.check_start").setValue(30).isUserChanged = true;
                    setup_state = 902;
                    break;
                case 902:
                    if (System.currentTimeMillis() - startTime > 10000) {
                        privacyDialogShown = false;
                        activity.addSLog("Timeout. Can not start the test.\n");
                        setup_state = 906;
                        break;
                    }
                    if (parameterMap.get("io_board.check_start").isUserChanged) break;
                    setup_state = 903;
                    break;
                case 903:
                    parameterMap.get("io_board.check_state").visible = true;
                    if (System.currentTimeMillis() - startTime > 15000) {
                        privacyDialogShown = false;
                        activity.addSLog("Test timeout\n");
                        if (parameterMap.get("io_board.check_state").getIntValue() != 100)
                            activity.addSLog("End of the test sequence is not reached\n");
                        setup_state = 906;
                    }
                    if (parameterMap.get("io_board.check_state").getIntValue() != 100) break;
                    parameterMap.get("io_board.check_rs485_result").dirty = false;
                    parameterMap.get("i_ac_extern_connected").dirty = false;
                    parameterMap.get("fault[3].flt").dirty = false;
                    setup_state = 904;
                    break;
                case 904:
                    if (System.currentTimeMillis() - startTime > 30000) {
                        privacyDialogShown = false;
                        activity.addSLog("Test timeout\n");
                        if (parameterMap.get("io_board.check_state").getIntValue() != 100)
                            activity.addSLog("End of the test sequence is not reached\n");
                        setup_state = 906;
                    }
                    if (!parameterMap.get("i_ac_extern_connected").dirty) {
                        parameterMap.get("i_ac_extern_connected").visible = true;
                        break;
                    }
                    if (!parameterMap.get("io_board.check_rs485_result").dirty) {
                        parameterMap.get("io_board.check_rs485_result").visible = true;
                        break;
                    }
                    if (!parameterMap.get("fault[3].flt").dirty) {
                        parameterMap.get("fault[3].flt").visible = true;
                        break;
                    }
                    connectPending = (parameterMap.get("fault[3].flt").getIntValue() & 2048) != 0;
                    if (!parameterMap.get("power_mng.is_grid").getBoolean()) {
                        if (parameterMap.get("io_board.check_rs485_result").getIntValue() < 2) {
                            privacyDialogShown = false;
                            activity.addSLog("RS485 interface check failure\n");
                        } else {
                            activity.addSLog("RS485 interface OK\n");
                        }
                    }
                    if (parameterMap.get("i_ac_extern_connected").getValue() == 1)
                        activity.addSLog("Current sensor detected\n");
                    else {
                        privacyDialogShown = false;
                        activity.addSLog("Current sensor not found\n");
                    }
                    activity.addSLog("Check CAN:\n");
                    setup_state = 905;
                    break;
                case 905:
                    parameterMap.get("fault[3].flt").visible = true;
                    activity.addSLog("|");
                    if ((parameterMap.get("fault[3].flt").getIntValue() & 2048) != 0) {
                        lastPowerCheckTime = System.currentTimeMillis();
                    } else {
                        canFailure = false;
                    }
                    if (System.currentTimeMillis() - lastPowerCheckTime < 15000 && System.currentTimeMillis() - startTime < 60000 && (!connectPending || canFailure)) {
                        connectPending = canFailure;
                        break;
                    }
                    activity.addSLog("\n");
                    if (canFailure) {
                        privacyDialogShown = false;
                        activity.addSLog("CAN interface check failure\n");
                    } else {
                        activity.addSLog("CAN interface OK\n");
                    }
                    setup_state = 906;
                    break;
                case 906:
                    activity.addSLog("Time elapsed " + (System.currentTimeMillis() - startTime) + " ms\n");
                    if (privacyDialogShown)
                        activity.addSLog("SUCCESS\n", Color.rgb(0, 200, 0));
                    else
                        activity.addSLog("FAIL\n", Color.RED);
                    parameterMap.get("io_board.check_start").setValue(0).isUserChanged = true;
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    setup_state = 907;
                    break;
                case 907:
                    if (!finishPressed) break;
                    setup_state = 600;
                    break;
                case 1000: // battery stack commissioning
                    showSetupView(SETUP_VIEW_BAT_STACK_COMMISSION);
                    activity.addSLog(null);
                    parameterMap.clear();
                    dateFormat = new SimpleDateFormat("HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    parameterMap.put("hw_test.state", activity.addParameterToRequestQueue("hw_test.state"));
                    parameterMap.put("g_sync.p_acc_lp", activity.addParameterToRequestQueue("g_sync.p_acc_lp"));
                    parameterMap.put("hw_test.timer2", activity.addParameterToRequestQueue("hw_test.timer2"));
                    parameterMap.put("battery.soc", activity.addParameterToRequestQueue("battery.soc"));
                    parameterMap.put("battery.soc_target", activity.addParameterToRequestQueue("battery.soc_target"));
                    parameterMap.put("battery.charged_amp_hours", activity.addParameterToRequestQueue("battery.charged_amp_hours"));
                    parameterMap.put("battery.discharged_amp_hours", activity.addParameterToRequestQueue("battery.discharged_amp_hours"));
                    parameterMap.put("battery.voltage", activity.addParameterToRequestQueue("battery.voltage"));
                    parameterMap.put("battery.current", activity.addParameterToRequestQueue("battery.current"));
                    parameterMap.put("battery.temperature", activity.addParameterToRequestQueue("battery.temperature"));
                    parameterMap.put("battery.cells[0]", activity.addParameterToRequestQueue("battery.cells[0]"));
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    hwTestToggled = false;
                    finishPressed = false;
                    activity.addSLog("\r\rretrieve actual state...\n");
                    setup_state = 1001;
                    break;
                case 1001:
                    if (finishPressed) {
                        setup_state = 600;
                        break;
                    }
                    if (hwTestToggled) {
                        setup_state = 1004;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (parameterMap.get("hw_test.state").visible) break;
                    if (parameterMap.get("hw_test.state").enabled) break;
                    if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                        setButtonText(R.id.stack_com_start_btn, activity.getString(R.string.test_start_btn_text));
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        finishPressed = false;
                    } else {
                        setButtonText(R.id.stack_com_start_btn, activity.getString(R.string.test_stop_btn_text));
                        setViewVisibility(R.id.finish_btn, View.GONE);
                    }
                    setup_state = 1004;
                    break;
                case 1003: // wait for com_service
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").visible = true;
                        setup_state = 600;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    setup_state = 600;
                    break;
                case 1004:
                    parameterMap.get("hw_test.state").visible = true;
                    if (hwTestToggled) {
                        hwTestToggled = false;
                        if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                            activity.addSLog(null);
                            activity.addSLog("start...\n");
                            setViewVisibility(R.id.finish_btn, View.GONE);
                            progressFraction = 0;
                            setButtonText(R.id.stack_com_start_btn, activity.getString(R.string.test_stop_btn_text));
                            parameterMap.get("com_service").setValue(15).isUserChanged = true;
                            startTime = System.currentTimeMillis();
                            setup_state = 1001;
                            break;
                        }
                        activity.addSLog("\nstop...\n");
                        parameterMap.get("com_service").setValue(16).isUserChanged = true;
                        startTime = System.currentTimeMillis();
                        setup_state = 1001;
                        break;
                    }
                    if (System.currentTimeMillis() - t0 > 1000) {
                        t0 = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                            progressFraction = parameterMap.get("hw_test.timer2").getFloatValue();
                            sb.append("\r\rcommissioning stopped\n");
                        } else {
                            progressFraction = parameterMap.get("hw_test.timer2").getFloatValue();
                            sb.append("\r\rcommissioning running\n");
                        }
                        sb.append("duration " + formatDuration(progressFraction));
                        sb.append(String.format("\nSOC %1.2f%% => %1.2f%%", parameterMap.get("battery.soc").getFloatValue() * 100, parameterMap.get("battery.soc_target").getFloatValue() * 100));
                        sb.append(String.format("\ncharged %1.3f Ah", parameterMap.get("battery.charged_amp_hours").getFloatValue()));
                        sb.append(String.format("\ndischarged %1.3f Ah", parameterMap.get("battery.discharged_amp_hours").getFloatValue()));
                        BatteryCell cell = activity.getBatteryCell(0, 0);
                        sb.append(String.format("\nVoltage %1.1f V (cells %1.3f...%1.3f V)\nCurrent %1.2f A\nTemperature %1.0f \u00b0C (cells %1.0f...%1.0f \u00b0C)", parameterMap.get("battery.voltage").getFloatValue(), cell.minVoltage, cell.maxVoltage, parameterMap.get("battery.current").getFloatValue(), parameterMap.get("battery.temperature").getFloatValue(), cell.minTemperature, cell.maxTemperature));
                        activity.addSLog(sb.toString());
                    }
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 1001;
                    break;
                case 1100: // BMS test
                    showSetupView(SETUP_VIEW_BMS_TEST);
                    activity.addSLog(null);
                    parameterMap.clear();
                    dateFormat = new SimpleDateFormat("HH:mm:ss");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    parameterMap.put("hw_test.state", activity.addParameterToRequestQueue("hw_test.state"));
                    parameterMap.put("g_sync.p_acc_lp", activity.addParameterToRequestQueue("g_sync.p_acc_lp"));
                    parameterMap.put("hw_test.timer2", activity.addParameterToRequestQueue("hw_test.timer2"));
                    parameterMap.put("battery.soc", activity.addParameterToRequestQueue("battery.soc"));
                    parameterMap.put("battery.soc_target", activity.addParameterToRequestQueue("battery.soc_target"));
                    parameterMap.put("battery.charged_amp_hours", activity.addParameterToRequestQueue("battery.charged_amp_hours"));
                    parameterMap.put("battery.discharged_amp_hours", activity.addParameterToRequestQueue("battery.discharged_amp_hours"));
                    parameterMap.put("battery.voltage", activity.addParameterToRequestQueue("battery.voltage"));
                    parameterMap.put("battery.current", activity.addParameterToRequestQueue("battery.current"));
                    parameterMap.put("battery.temperature", activity.addParameterToRequestQueue("battery.temperature"));
                    parameterMap.put("battery.cells[0]", activity.addParameterToRequestQueue("battery.cells[0]"));
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    bmsToggled = false;
                    finishPressed = false;
                    activity.addSLog("\r\rretrieve actual state...\n");
                    setup_state = 1101;
                    break;
                case 1101:
                    if (finishPressed) {
                        setup_state = 600;
                        break;
                    }
                    if (bmsToggled) {
                        setup_state = 1104;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (parameterMap.get("hw_test.state").visible) break;
                    if (parameterMap.get("hw_test.state").enabled) break;
                    if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                        setButtonText(R.id.bms_test_start_btn, activity.getString(R.string.test_start_btn_text));
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        finishPressed = false;
                    } else {
                        setButtonText(R.id.bms_test_start_btn, activity.getString(R.string.test_stop_btn_text));
                        setViewVisibility(R.id.finish_btn, View.GONE);
                    }
                    setup_state = 1104;
                    break;
                case 1103: // wait for com_service
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").visible = true;
                        setup_state = 600;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").visible = true;
                    setup_state = 600;
                    break;
                case 1104:
                    parameterMap.get("hw_test.state").visible = true;
                    if (bmsToggled) {
                        bmsToggled = false;
                        if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                            activity.addSLog(null);
                            activity.addSLog("start...\n");
                            setViewVisibility(R.id.finish_btn, View.GONE);
                            progressFraction = 0;
                            setButtonText(R.id.bms_test_start_btn, activity.getString(R.string.test_stop_btn_text));
                            parameterMap.get("com_service").setValue(18).isUserChanged = true;
                            startTime = System.currentTimeMillis();
                            setup_state = 1101;
                            break;
                        }
                        activity.addSLog("\nstop...\n");
                        parameterMap.get("com_service").setValue(16).isUserChanged = true;
                        startTime = System.currentTimeMillis();
                        setup_state = 1101;
                        break;
                    }
                    if (System.currentTimeMillis() - t0 > 1000) {
                        t0 = System.currentTimeMillis();
                        StringBuilder sb = new StringBuilder();
                        if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                            progressFraction = parameterMap.get("hw_test.timer2").getFloatValue();
                            sb.append("\r\rBMS test stopped\n");
                        } else {
                            progressFraction = parameterMap.get("hw_test.timer2").getFloatValue();
                            sb.append("\r\rBMS test running\n");
                        }
                        sb.append("duration " + formatDuration(progressFraction));
                        sb.append(String.format("\nSOC %1.2f%% => %1.2f%%", parameterMap.get("battery.soc").getFloatValue() * 100, parameterMap.get("battery.soc_target").getFloatValue() * 100));
                        sb.append(String.format("\ncharged %1.3f Ah", parameterMap.get("battery.charged_amp_hours").getFloatValue()));
                        sb.append(String.format("\ndischarged %1.3f Ah", parameterMap.get("battery.discharged_amp_hours").getFloatValue()));
                        BatteryCell cell = activity.getBatteryCell(0, 0);
                        sb.append(String.format("\nVoltage %1.1f V (cells %1.3f...%1.3f V)\nCurrent %1.2f A\nTemperature %1.0f \u00b0C (cells %1.0f...%1.0f \u00b0C)", parameterMap.get("battery.voltage").getFloatValue(), cell.minVoltage, cell.maxVoltage, parameterMap.get("battery.current").getFloatValue(), parameterMap.get("battery.temperature").getFloatValue(), cell.minTemperature, cell.maxTemperature));
                        activity.addSLog(sb.toString());
                    }
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 1101;
                    break;
                case 1200:
                    // exporting data
                    activity.dle.stateCode = setup_state;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupStateMachine.getExportTextViewLayout(SetupStateMachine.this).setVisibility(View.VISIBLE);
                            SetupStateMachine.getExportCountLayout(SetupStateMachine.this).setVisibility(View.VISIBLE);
                            SetupStateMachine.getExportDoneView(SetupStateMachine.this).setVisibility(View.GONE);
                            SetupStateMachine.getExportCancelButton(SetupStateMachine.this).setVisibility(View.VISIBLE);
                            SetupStateMachine.getExportStartButton(SetupStateMachine.this).setVisibility(View.VISIBLE);
                            if (activity.dle.getPendingCount() == 0) {
                                SetupStateMachine.getExportStartButton(SetupStateMachine.this).setEnabled(false);
                                SetupStateMachine.getExportCancelButton(SetupStateMachine.this).setSelected(true);
                            } else {
                                SetupStateMachine.getExportStartButton(SetupStateMachine.this).setEnabled(true);
                            }
                            SetupStateMachine.getExportProgressBar(SetupStateMachine.this).setVisibility(View.GONE);
                            SetupStateMachine.getRestTextView(SetupStateMachine.this).setVisibility(View.GONE);
                            SetupStateMachine.getExportCountView(SetupStateMachine.this).setText(String.format("%d", activity.dle.getPendingCount()));
                            for (int j = 0; j < activity.array_5min_select.length; j++) {
                                TextView t = (TextView) SetupStateMachine.getWifiFlowLayout(SetupStateMachine.this).getChildAt(j);
                                if (activity.array_5min_select[j].selected && activity.array_5min_select[j].enabled) {
                                    t.setVisibility(View.VISIBLE);
                                } else {
                                    t.setVisibility(View.GONE);
                                }
                            }

                        }
                    });

                    if (activity.dle.getPendingCount() == 0) {
                        activity.addTextViewLog(exportTextView, null);
                    }
                    break;
                case 1210:
                    // finished export
                    dateFormat = new SimpleDateFormat("dd.MM HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    activity.dle.stateCode = setup_state;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            SetupStateMachine.getExportTextViewLayout(SetupStateMachine.this).setVisibility(View.GONE);
                            SetupStateMachine.getExportCountLayout(SetupStateMachine.this).setVisibility(View.GONE);
                            SetupStateMachine.getExportDoneView(SetupStateMachine.this).setVisibility(View.VISIBLE);
                        }
                    });

                    activity.addTextViewLog(exportTextView, null);
                    if (exportRadio.isChecked()) {
                        activity.addTextViewLog(exportTextView, activity.getString(R.string.read_export_data_text) + "\n");
                        activity.dle.startExport();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SetupStateMachine.getExportStartButton(SetupStateMachine.this).setVisibility(View.GONE);
                                SetupStateMachine.getExportProgressBar(SetupStateMachine.this).setVisibility(View.VISIBLE);
                                SetupStateMachine.getExportProgressBar(SetupStateMachine.this).setMax(activity.dle.getTotalCount());
                                SetupStateMachine.getExportProgressBar(SetupStateMachine.this).setProgress(0);
                                SetupStateMachine.getRestTextView(SetupStateMachine.this).setVisibility(View.VISIBLE);
                                SetupStateMachine.getRestTextView(SetupStateMachine.this).setText(activity.getString(R.string.rest_time) + " " + activity.getString(R.string.unknown_rest_time));
                            }
                        });
                        setup_state = 1220;
                        break;
                    } else {
                        activity.addTextViewLog(exportTextView, activity.getString(R.string.export_done_txt) + " " + exportRange);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SetupStateMachine.getExportCancelButton(SetupStateMachine.this).setVisibility(View.GONE);
                            }
                        });
                        File file_url = activity.dle.exportFile;

                        if (file_url != null) {
                            Uri uri = Uri.fromFile(file_url);
                            Intent shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.putExtra(Intent.EXTRA_STREAM, uri);
                            shareIntent.setType("*/*");
                            activity.startActivityForResult(Intent.createChooser(shareIntent, "Share to"), 5);
                        } else {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(R.string.ExportDataSize) + " 0", Toast.LENGTH_SHORT).show();

                                }
                            });

                        }
                    }

                    setup_state = 1200;
                    break;
                case 1220:
                    // wait while get data from server
                    activity.dle.stateCode = setup_state;
                    if (activity.dle.isReady) {
                        setup_state = 1200;
                        activity.addTextViewLog(exportTextView, null);
                        activity.addTextViewLog(exportTextView, activity.getString(R.string.data_is_ready_text) + ":\n");

                        dateFormat = new SimpleDateFormat("dd.MM.yy");
                        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                        exportRange = String.format("%s - %s",
                                dateFormat.format(activity.dle.read_date.getTime()),
                                dateFormat.format(activity.dle.export_end_date.getTime())
                        );
                        activity.addTextViewLog(exportTextView, exportRange);
                    } else {
                        activity.addTextViewLog(exportTextView, String.format("\r %s %s", activity.getString(R.string.request_data_text), dateFormat.format(activity.dle.read_date.getTime())));
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                SetupStateMachine.getExportProgressBar(SetupStateMachine.this).setProgress(activity.dle.getProgress());
                                if (activity.dle.getRestSeconds() > 0) {
                                    SetupStateMachine.getRestTextView(SetupStateMachine.this).setVisibility(View.VISIBLE);
                                    SetupStateMachine.getRestTextView(SetupStateMachine.this).setText(activity.getString(R.string.rest_time) + " " + activity.dle.formatRestTime(activity));
                                } else {
                                    SetupStateMachine.getRestTextView(SetupStateMachine.this).setVisibility(View.GONE);
                                }
                                SetupStateMachine.getExportCountView(SetupStateMachine.this).setText(String.format("%d", activity.dle.getPendingCount()));
                            }
                        });
                    }
                    break;
            }
            try {
                Thread.sleep(250);
            } catch (InterruptedException ie) {
            }
        }
        Log.i("Heiphoss", "ssm thread stopped");
    }
}
