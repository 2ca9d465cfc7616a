package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class SetupStateMachine implements Runnable {
    public static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 11;
    public static int SETUP_VIEW_BAT_STACK_COMMISSION = 11;
    public static int SETUP_VIEW_BMS_TEST = 12;
    public static int SETUP_VIEW_CHECK_BPM_BOARD = 10;
    public static int SETUP_VIEW_CHECK_DISPLAY = 3;
    public static int SETUP_VIEW_CHECK_IO_BOARD = 9;
    public static int SETUP_VIEW_FACTORY = 1;
    public static int SETUP_VIEW_HOME = 0;
    public static int SETUP_VIEW_NORM = 4;
    public static int SETUP_VIEW_SERIAL = 2;
    public static int SETUP_VIEW_TEST = 7;
    public static int SETUP_VIEW_TEST_HOME = 8;
    public static int SETUP_VIEW_WIFI = 5;
    public static int SETUP_VIEW_WIFI_IP = 6;
    public EditText hostEditText;
    public Button checkButton;
    public EditText passwordEditText;
    public Button bpmBoardTestButton;
    public EditText serverPortEdit;
    public Button stackComStartButton;
    public EditText serverIpEdit;
    public RadioButton apRadioButton;
    public Spinner channelSpinner;
    public RadioButton connectWifiRadio;
    public Switch dhcpSwitch;
    public TextView exportSizeView;
    public Parameter settingsParameter;
    public TextView beginDateView;
    public String lastHost;
    public TextView endDateView;
    public Parameter serialParam;
    public ProgressBar ioBoardProgressBar;
    public TextView checkBoardTextView;
    public Button actionButton;
    public FlowLayout wifiFlowLayout;
    public long startTime;
    public ProgressBar loadProgressBar;
    public SimpleDateFormat dateFormat;
    public Parameter currentParameter;
    public Parameter firmwareParameter;
    public Parameter firmwareCommandParam;
    public Spinner feedInLogSpinner;
    public Button connectButton;
    public boolean applyNormRequested;
    public Button nextButton;
    public TextView stackComRest;
    public boolean factoryCheckRequested;
    public LinearLayout serverOptionsLayout;
    public Button backButton;
    public LinearLayout bottomLayout;
    public boolean ioBoardRequested;
    public CheckBox loglevelCheckBox;
    public boolean bpmBoardRequested;
    public CheckBox logapiCheckBox;
    public boolean bmsTestRequested;
    public EditText serviceIpEdit;
    public Button exportCancelButton;
    public EditText servicePortEdit;
    public boolean commissionRequested;
    public EditText gatewayAddressEdit;
    public boolean batStackRequested;
    public EditText dnsEdit;
    public Button closeButton;
    public long lastTime;
    public boolean hwTestToggled;
    public Button skipButton;
    public int networkId;
    public boolean bmsToggled;
    public List<ScanResult> scanResults;
    public Button bmsTestButton;
    public boolean finishPressed;
    public Button bmsTestStartButton;
    public boolean forcePollIo;
    public long lastScanTime;
    public LinearLayout wifiListLayout;
    public int retryCount;
    public CheckBox secureCheckBox;
    public Button bmsTestResetButton;
    public CheckBox channelCheckBox;
    public RadioButton bmsRadioButton;
    public CheckBox hiddenCheckBox;
    public RadioButton serialRadioButton;
    public Spinner bandSpinner;
    public EditText ipEditText;
    public Spinner typeSpinner;
    public EditText pwEdit;
    public WiFiListAdapter wifiListAdapter;
    public Spinner authSpinner;
    public ArrayAdapter<CharSequence> authAdapter;
    public Field[] fieldList;
    public Parameter exportParameter;
    public ArrayAdapter<CharSequence> channelAdapter;
    public Spinner roleSpinner;
    public ArrayAdapter<CharSequence> modeAdapter;
    public ArrayAdapter<CharSequence> roleAdapter;
    public Spinner modeSpinner;
    public AlertDialog dialog;
    public EditText hostNameEditText;
    public Parameter serverParameter;
    public int setup_state = 0;
    public boolean running = true;
    public String currentSerial = "";
    public WifiConfiguration wifiConfig = null;
    public String setup_serial_num = "";
    public Handler handler = new Handler();
    public boolean hasResult = false;
    public String lastMessage = "";
    public boolean scanDone = false;
    public boolean connecting = false;
    public boolean connecting2 = false;
    public boolean forceApply = false;
    public boolean active = false;
    public boolean dhcpEnabled = true;
    public boolean dialogShown = false;
    public boolean scanReady = false;
    public ArrayList<WiFiListItem> wifiItems = new ArrayList<>();
    public boolean finished = false;
    public float progressFraction = 0.0F;
    public loadNetworkCounter networkCounter = new loadNetworkCounter(this);
    public WifiInfo wifiInfo = null;
    public WifiManager.WifiLock wifiLock = null;
    public boolean scanResultsReceived = false;
    public long lastPollTime = 0L;
    public boolean connectedFlag = false;
    public Hashtable<String, Parameter> parameterMap = new Hashtable<>();
    public String exportRange = "";
    public Boolean privacyAgreed = Boolean.FALSE;
    public int connectState = 0;
    public int attempts = 0;
    public ScanResult matchedResult = null;
    public MainActivity activity;
    public BroadcastReceiver broadcast_receiver;

    public SetupStateMachine(MainActivity parent) {
        activity = parent;
        checkAndRequestPermissions();

        activity.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        broadcast_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("Heiphoss", "broadcast_receiver.onReceive: " + intent.getAction() + " : " + intent.getType());
                if (intent.getAction().equals(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION))
                {
                    scanResults = activity.wifiManager.getScanResults();
                    scanDone = true;
                }
                else {
                    scanResultsReceived = true;
                }
            }
        };
    }

    public void setProgressVisibility(int id, int visibility) {
        ProgressBar view = activity.home_switcher.findViewById(id);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    public void setFlipperVisibility(int id, int visibility) {
        ViewFlipper view = activity.home_switcher.findViewById(id);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    public void setViewVisibility(int id, int visibility) {
        View view = activity.home_switcher.findViewById(id);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    public void fillMacAddress() {
        EditText view = activity.home_switcher.findViewById(R.id.wifi_mac_editText);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setText(currentSerial);
            }
        });
    }

    public void showPrivacyDialog(CheckBox checkBox)
    {
        handler.post( new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                View vi = LayoutInflater.from(activity).inflate(R.layout.privacy_dialog, null);
                CheckBox agreeCheckBox = (CheckBox) vi.findViewById(R.id.agreeCheckBox);
                agreeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                        privacyAgreed = b;
                    }
                });
                TextView textView = (TextView) vi.findViewById(R.id.privacyTextView);
                builder.setView(vi);
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dl, int which) {
                        dialog.dismiss();
                        if (!privacyAgreed) {
                            checkBox.setChecked(false);
                        }
                        setViewVisibility(R.id.next_btn, View.VISIBLE);
                    }
                });
                dialog = builder.create();
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        checkBox.setChecked(false);
                        setViewVisibility(R.id.next_btn, View.VISIBLE);
                    }
                });
                privacyAgreed = false;
                textView.setText(Html.fromHtml(activity.getResources().getString(R.string.privacy_text)));
                dialog.show();
            }
        });
    }

    public void fillSerialNumber() {
        EditText view = activity.home_switcher.findViewById(R.id.serial_num_editText);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setText(setup_serial_num);
            }
        });
    }

    public void showSetupView(int index) {
        ViewFlipper viewFlipper = activity.home_switcher.findViewById(R.id.setupViewFlipper);
        handler.post( new Runnable() {
            @Override
            public void run() {
                ViewGroup.LayoutParams params = viewFlipper.getLayoutParams();
                if (index == SETUP_VIEW_HOME || index == SETUP_VIEW_TEST_HOME) {
                    params.height = ViewGroup.LayoutParams.MATCH_PARENT;
                }
                else {
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                }
                viewFlipper.setLayoutParams(params);
                viewFlipper.setDisplayedChild(index);
            }
        });
    }

    public void setScanProgress(int progress, int max)
    {
        handler.post( new Runnable() {
            @Override
            public void run() {
                loadProgressBar.setIndeterminate(false);
                loadProgressBar.setMax(max);
                loadProgressBar.setProgress(progress);
            }
        });
    }

    public int connect_to_wifi(String key) {
        switch (connectState) {
            case -1:
            case 0:
                attempts = 0;
                retryCount = 0;
                connectState = 1;
            case 1:
                activity.addSLog("\nScan WiFi networks...");
                attempts++;
                if(attempts > 5) attempts = 5;
                scanDone = false;
                activity.wifiManager.startScan();
                lastScanTime = System.currentTimeMillis();
                connectState = 2;
                break;
            case 2:
                activity.addSLog(".");
                if((System.currentTimeMillis() - lastScanTime) > 15000+(attempts*3000)) {
                    activity.addSLog("\r");
                    connectState = 1;
                    break;
                }
                if (!scanDone) {
                    break;
                }
                matchedResult = null;
                activity.addSLog("\n");
                for (ScanResult result : scanResults) {
                    activity.addSLog(result.BSSID+" / "+result.SSID+"\n");
                    if (key != null)
                    {
                        if (result.SSID.equals("RCT_" + serialParam.getEdit()))
                        {
                            matchedResult = result;
                        }
                    } else {
                        String ess = result.BSSID;
                        while (ess.contains(":")) {
                            ess = ess.replace(":", "");
                        }
                        // Hex BSSID to number, one below the scanned address
                        long essInt = Long.parseLong(ess.toLowerCase(), 16) - 1;
                        //Decimal to Hex
                        ess = String.format("%x", essInt);
                        while (ess.length() < 12) {
                            ess = "0" + ess;
                        }
                        if(ess.toLowerCase().equals(currentSerial.toLowerCase())) {
                            matchedResult = result;
                        }
                        else
                        {
                            ess = String.format("%x", essInt+1);
                            while (ess.length() < 12) {
                                ess = "0" + ess;
                            }
                            if (ess.toLowerCase().equals(currentSerial.toLowerCase())) {
                                matchedResult = result;
                            }
                        }
                    }
                }
                if(matchedResult != null) {
                    activity.client.addHost("10.10.100.254", "direct connection", 0, true).status = 0;
                    activity.client.setActiveHost("10.10.100.254");
                    activity.addSLog("Connect...");
                    connectState = 4;
                    wifiConfig = new WifiConfiguration();
                    wifiConfig.SSID = "\""+matchedResult.SSID+"\"";
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.priority = 40;
                    if(key != null) {
                        wifiConfig.preSharedKey="\""+key+"\"";
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    }
                    else
                    {
                        wifiConfig.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
                        wifiConfig.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
                        wifiConfig.allowedAuthAlgorithms.clear();
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.TKIP);
                        wifiConfig.allowedPairwiseCiphers.set(WifiConfiguration.PairwiseCipher.CCMP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP104);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
                        wifiConfig.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
                    }
                    networkId = activity.wifiManager.addNetwork(wifiConfig);
                    if(networkId == -1) {
                        List<WifiConfiguration> configs = activity.wifiManager.getConfiguredNetworks();
                        for(WifiConfiguration config : configs) {
                            if(config.BSSID != null && config.BSSID.equals(wifiConfig.BSSID)) {
                                networkId = config.networkId;
                                break;
                            }
                        }
                    }
                } else {
                    activity.addSLog(null);
                    connectState = 1;
                }
                break;
            case 3:
                activity.addSLog(".");
                if((System.currentTimeMillis() - lastScanTime) > 20000+(attempts*3000)) {
                    if(++retryCount > 2) {
                        handler.post( new Runnable() {
                            @Override
                            public void run() {
                                Toast toast = Toast.makeText(activity.getApplicationContext(), "Please, try to connect inverter manually.", Toast.LENGTH_LONG);
                                toast.show();
                            }
                        });
                    }
                    activity.addSLog(null);
                    connectState = 1;
                    break;
                }
                if (activity.wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
                    break;
                }
                WifiInfo connectionInfo = activity.wifiManager.getConnectionInfo();
                activity.addSLog("connected to " + connectionInfo.getSSID() + "\n");
                if(connectionInfo.getSSID().replace("\"", "").equals(matchedResult.SSID)) {
                    activity.addSLog("done\n");
                    connectState = 0;
                } else {
                    connectState = 4;
                }
                break;
            case 4:
                activity.wifiManager.disconnect();
                activity.wifiManager.enableNetwork(networkId, true);
                activity.wifiManager.reconnect();
                wifiInfo = null;
                connectState = 3;
                break;
        }
        return connectState;
    }


    public void notifyScanResult(String message) {
        lastMessage = message;
        hasResult = true;
    }

}
