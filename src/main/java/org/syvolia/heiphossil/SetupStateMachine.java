/*
 * Runs the setup wizard, the network settings, the hardware tests and the data export as one
 * polled state machine. run() loops on its own thread, sleeps 250 ms per pass and switches on
 * setup_state. The listeners that bindListeners attaches only set flags such as connecting2 or
 * finishPressed, or a new setup_state, for the next pass to read. Device values are Parameter
 * objects from activity.addParameterToRequestQueue. A state writes one by setting a value with
 * isUserChanged and waiting until that flag is false; it reads one by setting needsRefresh and
 * waiting for it to clear or for isUpdated. View changes go through handler, and bindListeners
 * must run before the states that use its widgets.
 */
package org.syvolia.heiphossil;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.Html;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.io.File;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.TimeZone;

// Drives the setup screens and hardware tests through their numbered states on a background thread;
// wires up the buttons, spinners and checkboxes of the setup wizard and the export screen and
// switches between the setup views.
public class SetupStateMachine implements Runnable {
    /**
     * Request code that checkAndRequestPermissions passes to ActivityCompat.requestPermissions. It
     * has the same value, 11, as SETUP_VIEW_BAT_STACK_COMMISSION, but the two are used in
     * unrelated places and never compared.
     */
    public static int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 11;
    /**
     * The SETUP_VIEW_* values are child indices of setupViewFlipper. showSetupView hands them
     * straight to setDisplayedChild, so each one must match the position of its page in that
     * flipper's layout, and reordering the pages means renumbering these.
     */
    public static int SETUP_VIEW_BAT_STACK_COMMISSION = 11;
    public static int SETUP_VIEW_BMS_TEST = 12;
    public static int SETUP_VIEW_CHECK_BPM_BOARD = 10;
    public static int SETUP_VIEW_CHECK_DISPLAY = 3;
    public static int SETUP_VIEW_CHECK_IO_BOARD = 9;
    public static int SETUP_VIEW_FACTORY = 1;
    /**
     * HOME (0) and TEST_HOME (8) are the only pages that showSetupView stretches to the full
     * parent height. Every other page wraps its content.
     */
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
    /**
     * Read in states 402 and 403. The Wi-Fi settings readout goes ahead once this reads 7, or
     * after ten seconds with whatever value it has.
     */
    public Parameter settingsParameter;
    public TextView beginDateView;
    /**
     * Holds the R.raw field name last matched in the norm states. It is reset to an empty string
     * before each lookup, so when no field matches, an empty norm name is what state 14 or 301
     * writes.
     */
    public String lastHost;
    public TextView endDateView;
    /**
     * Written with the new serial number in state 6, cleared to an empty string in state 200 and
     * re-read in state 301. When connect_to_wifi gets a key, it also builds the wanted SSID from
     * this parameter's edit text.
     */
    public Parameter serialParam;
    public ProgressBar ioBoardProgressBar;
    public TextView checkBoardTextView;
    public Button actionButton;
    public FlowLayout wifiFlowLayout;
    /**
     * Millisecond reference for the timeouts of many states. Each block resets it on entry or just
     * before a command, so every timeout counts from that reset and not from the start of the
     * flow.
     */
    public long startTime;
    /**
     * Progress bar inside the dialog that state 400 builds. It is null until the posted runnable
     * has created that dialog, and state 401 uses the null to wait for it.
     */
    public ProgressBar loadProgressBar;
    /**
     * States 500, 1000, 1100, 1210 and 1220 replace this with their own pattern, always in UTC. A
     * later state uses whichever pattern was assigned last.
     */
    public SimpleDateFormat dateFormat;
    /**
     * Display-check parameter. It is set to 1 when a display check starts and back to 0 when it
     * ends, in states 18 to 20 and 700 to 702.
     */
    public Parameter currentParameter;
    public Parameter firmwareParameter;
    public Parameter firmwareCommandParam;
    public Spinner feedInLogSpinner;
    public Button connectButton;
    /**
     * Set by apply_norm_button. States 14 and 301 consume it to import the selected norm file and
     * store it on the device.
     */
    public boolean applyNormRequested = false;
    public Button nextButton;
    public TextView stackComRest;
    /**
     * Set by save_protocol_btn. State 301 calls activity.onCustomButtonClick once and then clears
     * it.
     */
    public boolean factoryCheckRequested = false;
    public LinearLayout serverOptionsLayout;
    public Button backButton;
    public LinearLayout bottomLayout;
    /**
     * The *Requested flags are set by the test-menu buttons and all cleared together in state 600.
     * State 601 reads them in a fixed order, and the first one set picks the test.
     */
    public boolean ioBoardRequested;
    public CheckBox loglevelCheckBox;
    public boolean bpmBoardRequested;
    public CheckBox logapiCheckBox;
    public boolean bmsTestRequested;
    public EditText serviceIpEdit;
    public Button exportCancelButton;
    public EditText servicePortEdit;
    /**
     * Set by battery_boost_test_btn. State 601 sends it to the hardware test at state 500.
     */
    public boolean commissionRequested;
    public EditText gatewayAddressEdit;
    public boolean batStackRequested;
    public EditText dnsEdit;
    public Button closeButton;
    public long lastTime;
    /**
     * Set by stack_com_start_btn. States 1001 and 1004 consume it, and the device's hw_test.state
     * decides whether the press starts or stops commissioning.
     */
    public boolean hwTestToggled;
    public Button skipButton;
    /**
     * Id returned by addNetwork in connect_to_wifi. connectState 4 enables it with disableOthers
     * set to true.
     */
    public int networkId;
    /**
     * Set by bms_test_start_btn and consumed by states 1101 and 1104, the same way hwTestToggled
     * is used for commissioning.
     */
    public boolean bmsToggled;
    /**
     * Filled by the broadcast receiver when scan results arrive, and read by connect_to_wifi and
     * state 415. It can still hold an older scan, or be null if no scan has finished yet.
     */
    public List<ScanResult> scanResults;
    public Button bmsTestButton;
    /**
     * Set by finish_btn. Each state that shows that button resets this to false first, so a press
     * made on an earlier screen is not taken as confirmation.
     */
    public boolean finishPressed = false;
    public Button bmsTestStartButton;
    public boolean forcePollIo;
    /**
     * Time the latest scan in connect_to_wifi started. The scan wait and the later connect wait
     * are both measured from this point.
     */
    public long lastScanTime;
    public LinearLayout wifiListLayout;
    /**
     * Counts connect timeouts in connectState 3. From the third timeout on, each one posts a toast
     * asking for a manual connection. It is reset when a connect cycle starts at state 0 or -1,
     * and by run() states 2 and 12.
     */
    public int retryCount = 0;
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
    /**
     * Adapter of wifiSpinner over wifiItems, so a spinner position is also an index into
     * wifiItems.
     */
    public WiFiListAdapter wifiListAdapter;
    public Spinner authSpinner;
    public ArrayAdapter<CharSequence> authAdapter;
    /**
     * Public fields of R.raw, read by reflection in bindListeners. The norm states look up the
     * selected spinner entry here by its lowercased name.
     */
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
    /**
     * Current state of the run() loop. Listeners on the UI thread write it directly, so a press
     * takes effect on the loop's next pass. 0 means idle. A value with no case, such as 101,
     * leaves the loop sleeping until something sets another state.
     */
    public int setup_state = 0;
    /**
     * stop() clears this, and run() then leaves its loop after the current pass.
     */
    public boolean running = true;
    /**
     * Text from the Wi-Fi QR scan or from wifi_mac_editText. connect_to_wifi compares it, as 12
     * hex digits, with scanned BSSIDs. The literal value "heiphoss" skips the Wi-Fi join in state
     * 3.
     */
    public String currentSerial = "";
    public WifiConfiguration wifiConfig = null;
    /**
     * Serial entered in state 6. Only values of at least 12 characters are accepted, and the
     * characters at index 5 and 6 choose the power class.
     */
    public String setup_serial_num = "";
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds this object. Every view change requested from run() goes through it.
     */
    public Handler handler = new Handler();
    /**
     * hasResult and lastMessage act as a one-slot mailbox. notifyScanResult and the process
     * buttons fill it; states 2 and 6 read it and empty it.
     */
    public boolean hasResult = false;
    public String lastMessage = "";
    /**
     * Set true by the broadcast receiver when scan results arrive, and cleared before every
     * startScan so that only a newer scan counts.
     */
    public boolean scanDone = false;
    /**
     * Set by previous_btn. State 407 reads it to go back from the IP page to the first Wi-Fi page.
     */
    public boolean connecting = false;
    /**
     * Set by next_btn. A state that waits for Next clears this before showing the button, then
     * waits for it to become true.
     */
    public boolean connecting2 = false;
    /**
     * Value of detailed_switch at the last press of check_norm_button. It is passed to the norm
     * check calls.
     */
    public boolean forceApply = true;
    /**
     * Set by check_norm_button. When set, states 14 and 301 run the norm check instead of applying
     * the norm.
     */
    public boolean active = false;
    public boolean dhcpEnabled = true;
    public boolean dialogShown = false;
    /**
     * Set only by the process_wifi_mac button. State 2 accepts a MAC only while this is set, so a
     * QR result alone fills the field but does not move the setup on.
     */
    public boolean scanReady = false;
    /**
     * Backing list of wifiListAdapter. run() rebuilds it in states 413 and 415 and then posts
     * notifyDataSetChanged.
     */
    public ArrayList<WiFiListItem> wifiItems = new ArrayList<>();
    public boolean finished = false;
    /**
     * Holds hw_test.timer2 in seconds for the commissioning and BMS status text, and is formatted
     * by formatDuration.
     */
    public float progressFraction = 0.0F;
    /**
     * Collects the wifi.* parameters read in states 403 and 404 and written in states 408 and 409.
     * It reports progress through lastCount and getMax.
     */
    public loadNetworkCounter networkCounter = new loadNetworkCounter(this);
    /**
     * Connection remembered by checkWifiConnection after the first completed association; null
     * means nothing is remembered. connect_to_wifi (connectState 4) and state 16 clear it so the
     * next connection is adopted. bindProcessToWifi returns at once while it is null.
     */
    public WifiInfo wifiInfo = null;
    /**
     * Created once and set non-reference-counted in checkWifiConnection, so repeated acquire calls
     * do not stack up.
     */
    public WifiManager.WifiLock wifiLock = null;
    /**
     * Set by the receiver for any broadcast other than scan results.
     */
    public boolean scanResultsReceived = false;
    /**
     * Time of the last checkWifiConnection call. It limits those calls to one per second.
     */
    public long lastPollTime = 0;
    /**
     * True only when the serial comes from process_sn_button. State 6 waits for it before writing,
     * so a QR result alone only fills the field.
     */
    public boolean connectedFlag = false;
    /**
     * Named Parameters used by the current block. The test blocks clear this map and refill it on
     * entry, so a key from another block, such as com_service, must be added again before a state
     * uses it.
     */
    public Hashtable<String, Parameter> parameterMap = new Hashtable<>();
    public String exportRange = "";
    public Boolean privacyAgreed = Boolean.FALSE;
    /**
     * Step of connect_to_wifi: 0 or -1 start a cycle, 1 scans, 2 waits for the scan, 3 waits for
     * association and 4 switches networks. The method returns this value, and callers treat 0 as
     * done.
     */
    public int connectState = 0;
    /**
     * Scan count, capped at 5. The scan timeout therefore grows from 18 s to at most 30 s, and the
     * connect timeout from 23 s to at most 35 s.
     */
    public int attempts = 0;
    public ScanResult matchedResult = null;
    public MainActivity activity;
    public BroadcastReceiver broadcast_receiver;
    public boolean dirty = false;
    public boolean displayRequested;
    /**
     * In the IO-board and BPM-board checks this is the pass flag. It is set true on entry, cleared
     * by any failing check or timeout, and read by states 804 and 906 to print SUCCESS or FAIL.
     */
    public boolean privacyDialogShown;
    public boolean testToggled = false;
    /**
     * While true, run() calls checkWifiConnection at most once a second. That method sets this
     * back to false, so each time it is set gives exactly one check.
     */
    public boolean pollingEnabled = false;
    /**
     * In the BPM CAN check, this records whether fault bit 2048 was set in the previous pass.
     * State 905 uses it to see the bit clear.
     */
    public boolean connectPending = false;
    /**
     * Last time the CAN fault bit was seen set, or the time state 901 finished. State 905 ends the
     * check after 15 s without the bit.
     */
    public long lastPowerCheckTime;
    public Parameter normNameParam;
    /**
     * Printed as the battery booster temperature in state 505.
     */
    public Parameter battertTempParam;
    /**
     * Test mode of the hardware test. It is shown and written as the position of powerLoopSpinner.
     */
    public Parameter testModeParam;
    public EditText portEditText;
    public EditText dnsEditText;
    public EditText macEditText;
    public EditText inputText;
    public Spinner wifiSpinner;
    public Spinner testModeSpinner;
    public Spinner channelSpinnerView;
    public ArrayAdapter<CharSequence> protocolAdapter;
    public RadioButton exportRadio;
    public CheckBox enableWifiApCheckBox;
    public CheckBox logCheckBox;
    public CheckBox detailCheckBox;
    public TextView exportTextView;
    public TextView statusTextView;
    public TextView infoTextView;
    public LinearLayout exportLayout;
    public Button previousButton;
    public Button finishButton;
    public Button loginButton;
    public Button factorySetupButton;
    public Button resetToFactoryButton;
    public Button wifiSetupButton;
    public Button landAndNormButton;
    public Button testButton;
    public Button displayTestButton;
    public Button ioBoardTestButton;
    public Button setupButton;
    public EditText inputField;
    public Parameter parameter;
    public Spinner optionSpinner;
    public ArrayAdapter<CharSequence> optionAdapter;
    public String statusMessage = "";
    public boolean updatePending = false;
    public EditText subnetMaskEdit;
    public Button exportOkButton;
    public Button exportStopButton;
    public View exportTextViewLayout;
    public View exportCountLayout;
    public View exportDoneView;
    public EditText wifiPasswordEdit;
    public RadioButton exportReadRadio;
    public Spinner encryptionMethodSpinner;
    public RadioButton exportWriteRadio;
    public Parameter parameters;
    public ProgressBar exportProgressBar;
    public Button testStartButton;
    public FlowLayout exportContainerLayout;
    public boolean busy;
    public Button batteryBoostTestButton;
    public TextView restTextView;
    public LinearLayout serviceOptionsLayout;
    public CheckBox serverConnectCheckBox;
    public CheckBox serviceConnectCheckBox;
    public Button batStackCommissionButton;
    public boolean pendingRequest;
    public LinearLayout extendedWifiLayout;
    public CheckBox extendedWifiCheckBox;
    public Button wifiRescanButton;
    public CheckBox showPasswordCheckBox;
    public RadioButton ethernetRadioButton;
    /**
     * Lists the R.raw names in upper case. The norm states lowercase the selection to find the
     * matching field.
     */
    public Spinner rawResourceSpinner;
    public EditText masterIpEdit;
    public EditText masterPortEdit;
    public ArrayAdapter<CharSequence> encryptionMethodAdapter;
    public Spinner powerLoopSpinner;
    public ArrayAdapter<CharSequence> encryptionAlgorithmAdapter;
    public ArrayAdapter<CharSequence> powerLoopAdapter;
    public Spinner encryptionAlgorithmSpinner;
    public EditText wifiIpAddressEdit;
    public String lastInput = "";

    /**
     * Stores the WifiManager on the activity for every later Wi-Fi call and builds the scan
     * receiver. The receiver is only created here, not registered.
     */
    public SetupStateMachine(MainActivity parent) {
        activity = parent;
        // The result is not used. A permission request only starts here, and the user answers
        // later.
        checkAndRequestPermissions();

        activity.wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        broadcast_receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.i("Heiphoss", "broadcast_receiver.onReceive: " + intent.getAction() + " : " + intent.getType());
                // SCAN_RESULTS_AVAILABLE_ACTION stores the results and sets scanDone, which
                // connect_to_wifi and state 414 wait on. Any other action only sets
                // scanResultsReceived.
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

    /**
     * The set* helpers look the view up on the calling thread and post only the change, so run()
     * can call them. The id must exist in home_switcher, because the view is dereferenced inside
     * the posted runnable.
     */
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

    /**
     * General form used for buttons and layouts. The other visibility helpers differ only in the
     * cast.
     */
    public void setViewVisibility(int id, int visibility) {
        View view = activity.home_switcher.findViewById(id);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setVisibility(visibility);
            }
        });
    }

    /**
     * Copies currentSerial into the MAC field on the UI thread. State 2 calls this after each
     * result, so whatever was scanned is shown.
     */
    public void fillMacAddress() {
        EditText view = activity.home_switcher.findViewById(R.id.wifi_mac_editText);
        handler.post( new Runnable() {
            @Override
            public void run() {
                view.setText(currentSerial);
            }
        });
    }

    /**
     * Shows the privacy text for the server or service checkbox passed in. The box stays ticked
     * only if the agree box is ticked when OK is pressed; cancelling always unticks it. Both paths
     * make next_btn visible again, which the checkbox listeners had hidden.
     */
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
                // Reset after the listener is attached and before the dialog shows, so an
                // agreement given to an earlier dialog does not carry over.
                privacyAgreed = false;
                textView.setText(Html.fromHtml(activity.getResources().getString(R.string.privacy_text)));
                dialog.show();
            }
        });
    }

    /**
     * Copies setup_serial_num into the serial field on the UI thread. States 5 and 6 call it to
     * show the last entered serial.
     */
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
                // Only the home pages fill the parent height. The layout height is switched before
                // the page, so the new child is laid out with the new size.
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

    /**
     * Switches the dialog's bar from indeterminate to a fixed maximum. loadProgressBar is read
     * inside the post, so it must be non-null by then; state 401 makes sure of this by waiting for
     * it.
     */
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

    /**
     * Advances the Wi-Fi join by one step per call and returns the new connectState, so callers
     * poll it until it returns 0. With a key, it looks for the SSID built from a fixed prefix plus
     * serialParam's text and configures WPA-PSK. With null, it matches BSSIDs against
     * currentSerial and joins as an open network. Progress is written to the log through
     * activity.addSLog.
     */
    public int connect_to_wifi(String key) {
        switch (connectState) {
            case -1:
            // States 0 and -1 reset the counters and have no break, so the same call also starts
            // the first scan.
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
                // The scan timeout grows with attempts: after the first scan it is 15000 + 1*3000
                // = 18000 ms, and from the fifth scan on it stays at 30000 ms. On timeout the next
                // call scans again.
                if((System.currentTimeMillis() - lastScanTime) > 15000+(attempts*3000)) {
                    activity.addSLog("\r");
                    connectState = 1;
                    break;
                }
                if (!scanDone) {
                    break;
                }
                // Each scan restarts the search, so only a network in the newest results can be
                // picked. If several match, the last one in the list wins.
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
                        // Open-network match. The BSSID without colons is read as a hex number and
                        // compared, as 12 lowercase hex digits, with currentSerial, first at one
                        // below and then at the scanned value itself. Example: aa:bb:cc:dd:ee:10
                        // gives aabbccddee0f and then aabbccddee10, so a currentSerial equal to
                        // either one matches.
                        String ess = result.BSSID;
                        while (ess.contains(":")) {
                            ess = ess.replace(":", "");
                        }
                        // Hex BSSID to number, one below the scanned address
                        long essInt = Long.parseLong(ess.toLowerCase(), 16) - 1;
                        //Decimal to Hex
                        ess = String.format("%x", essInt);
                        // %x drops leading zeros, and the padding restores them so the length
                        // matches 12-character serials. Example: 0x0a1b2c3d4e5f formats as
                        // a1b2c3d4e5f and is padded back to 0a1b2c3d4e5f.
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
                    // Each successful match registers the direct address with the client before
                    // joining, including matches found again after a failed connect.
                    activity.client.addScanItem(SocketCheckerThread.directAddress, "direct connection", 0, true).protocol = 0;
                    activity.client.handler.post(() -> activity.client.selectScanItem(SocketCheckerThread.directAddress)); // after the posted add
                    activity.addSLog("Connect...");
                    // connectState 4 is set before the network is configured. The next call
                    // performs the disconnect, enable and reconnect.
                    connectState = 4;
                    wifiConfig = new WifiConfiguration();
                    // WifiConfiguration expects the SSID and the pre-shared key in double quotes;
                    // unquoted values are read as hex.
                    wifiConfig.SSID = "\""+matchedResult.SSID+"\"";
                    wifiConfig.status = WifiConfiguration.Status.ENABLED;
                    wifiConfig.priority = 40;
                    // With a key, the network is set up as WPA-PSK with both WPA and RSN protocols
                    // and the listed ciphers. Without one, key management is NONE, which is an
                    // open network, with the same protocol and cipher bits.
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
                    // No match clears the log line, and the next call scans again. There is no
                    // limit on the number of rescans.
                    activity.addSLog(null);
                    connectState = 1;
                }
                break;
            case 3:
                activity.addSLog(".");
                // The connect timeout is measured from lastScanTime, not from the enable in state
                // 4, so it includes the scan wait. With attempts at 1 it is 23000 ms.
                if((System.currentTimeMillis() - lastScanTime) > 20000+(attempts*3000)) {
                    // retryCount goes past 2 on the third timeout. That timeout and every later
                    // one post the toast, until a new cycle resets the counter.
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
                // COMPLETED means the supplicant has finished association and authentication. An
                // IP address is not checked here.
                if (activity.wifiManager.getConnectionInfo().getSupplicantState() != SupplicantState.COMPLETED) {
                    break;
                }
                WifiInfo connectionInfo = activity.wifiManager.getConnectionInfo();
                activity.addSLog("connected to " + connectionInfo.getSSID() + "\n");
                // getSSID returns the name in double quotes when it decodes as UTF-8, so the
                // quotes are stripped before comparing. A different network sends the machine back
                // to state 4 to switch again.
                if(connectionInfo.getSSID().replace("\"", "").equals(matchedResult.SSID)) {
                    activity.addSLog("done\n");
                    // Returning 0 tells the caller the join is done. The next call starts a fresh
                    // cycle.
                    connectState = 0;
                } else {
                    connectState = 4;
                }
                break;
            case 4:
                // Forces the switch: it drops the current link, enables networkId with
                // disableOthers set, then reconnects. wifiInfo is cleared so that
                // checkWifiConnection adopts the next completed connection instead of pulling the
                // phone back to the old one.
                activity.wifiManager.disconnect();
                activity.wifiManager.enableNetwork(networkId, true);
                activity.wifiManager.reconnect();
                wifiInfo = null;
                connectState = 3;
                break;
        }
        return connectState;
    }

    /**
     * Mailbox for results from outside the loop, such as a QR scan. The message can be null, which
     * state 6 treats as a cancelled scan. States 2 and 6 pick the result up on their next pass.
     */
    public void notifyScanResult(String message) {
        lastMessage = message;
        hasResult = true;
    }

    /**
     * Body of the state-machine thread. Each pass turns Wi-Fi on outside the idle state, runs one
     * pending connection check, runs one state and sleeps 250 ms. A state that breaks without
     * changing setup_state is therefore retried about four times a second. The loop runs until
     * stop() clears running or the thread is interrupted outside a sleep.
     */
    @Override
    public void run() {
        Log.i("Heiphoss", "ssm thread started");
        // t0 limits the status text of states 1004 and 1104 to about once a second. It keeps its
        // value across passes, as do the three Parameters below.
        long t0;
        t0 = 0;
        // These locals keep their values across passes. hostParam is set in states 4, 6 and 301,
        // rangeParam in state 6, and powerParam in states 6, 200 and 500. A state that reads one
        // relies on an earlier state of its flow having assigned it.
        Parameter rangeParam = null, hostParam = null, powerParam = null;
        while (running && !Thread.interrupted()) {
            // Reset on every pass. State 905 clears it when the CAN fault bit is clear in that
            // pass.
            boolean canFailure = true;
            // Checked on every pass outside state 0, so Wi-Fi turned off during a flow is turned
            // back on within about 250 ms.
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
                        // While idle, this extra second on top of the 250 ms at the end of the
                        // loop slows the polling down.
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                    }
                    break;
                case 1: // home
                    // Factory setup needs home_switcher. While it is null, this state keeps
                    // waiting without changing.
                    if (activity.home_switcher != null) {
                        if (activity.home_switcher.getDisplayedChild() != 1)
                            activity.home_switcher.setDisplayedChild(1);
                    } else {
                        break;
                    }
                    activity.lockOrientation();
                    // The factory page opens with all three navigation buttons hidden. State 4
                    // brings Next back once the Wi-Fi join is done.
                    showSetupView(SETUP_VIEW_FACTORY);
                    setViewVisibility(R.id.previous_btn, View.GONE);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    setViewVisibility(R.id.finish_btn, View.GONE);
                    fillMacAddress();
                    activity.addSLog(null);
                    // Empties the mailbox and clears scanReady, so only a scan or entry made on
                    // this screen can move state 2 on.
                    hasResult = false;
                    connecting2 = false;
                    scanReady = false;
                    activity.addSLog(null);
                    setup_state = 2;
                    break;
                case 2:
                    // Every result is copied to currentSerial and shown, but only one with
                    // scanReady set moves the setup on. Otherwise the mailbox is emptied and the
                    // state keeps waiting.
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
                    // Next stays hidden while joining; state 4 shows it again.
                    setViewVisibility(R.id.next_btn, View.GONE);
                    // The MAC text "heiphoss" skips the Wi-Fi join and goes straight to the serial
                    // step.
                    if (currentSerial != null && currentSerial.equals("heiphoss")) {
                        setup_state = 4;
                        break;
                    }
                    // connect_to_wifi is polled once per pass until it returns 0.
                    if (connect_to_wifi(null) != 0)
                        break;
                    setup_state = 4;
                    break;
                case 4:  // serial number
                    activity.setSystemDateTime();
                    setViewVisibility(R.id.next_btn, View.VISIBLE);
                    // Sets the device clock first, then queues this parameter with needsRefresh.
                    // State 5 requests it again on every pass while it waits for Next.
                    hostParam = activity.addParameterToRequestQueue(2032446425);
                    hostParam.needsRefresh = true;
                    connecting2 = false;
                    setup_state = 5;
                    break;
                case 5: // save serial number
                    hostParam.needsRefresh = true; // make sure
                    if (!connecting2) break;
                    activity.addSLog(null);
                    showSetupView(SETUP_VIEW_SERIAL);
                    setViewVisibility(R.id.next_btn, View.GONE);
                    ((Button) activity.home_switcher.findViewById(R.id.scan_qr_serial_button)).setOnClickListener(new View.OnClickListener() {
                        // Both listeners are rebound each time this state runs. The QR button
                        // empties the mailbox so that the scan's own result is awaited. The
                        // process button fills the mailbox directly and sets connectedFlag, so
                        // state 6 writes the serial at once.
                        @Override
                        public void onClick(View arg0) {
                            hasResult = false;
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
                            lastMessage = edit.getText().toString();
                            hasResult = true;
                            connectedFlag = true;
                            setViewVisibility(R.id.next_btn, View.GONE);
                            setup_state = 6;
                        }
                    });
                    // Shows the last serial and waits in state 6 with an empty mailbox and
                    // connectedFlag false, so nothing is written until a button supplies a serial.
                    fillSerialNumber();
                    hasResult = false;
                    connectedFlag = false;
                    setup_state = 6;
                    break;
                case 6:
                    if (!hasResult)
                        break;
                    // A null result means the scan was cancelled. connecting2 is still true, so
                    // state 5 rebuilds the serial page on the very next pass.
                    if (lastMessage == null) {
                        activity.addSLog("Scan was canceled\n");
                        setup_state = 5;
                        break;
                    }
                    setup_serial_num = lastMessage;
                    fillSerialNumber();
                    // A QR result without connectedFlag only fills the field. The user still has
                    // to press process_sn_button, which sets connectedFlag and posts the field's
                    // text as the result.
                    if (!connectedFlag) {
                        hasResult = false;
                        break;
                    }
                    activity.addSLog(null);
                    activity.addSLog("Change inverters serial number...");
                    // hostParam and serialParam both get the new serial as writes. com_service and
                    // the power parameter are queued for the next states, and rangeParam is kept
                    // for the wait in state 15.
                    hostParam = activity.addParameterToRequestQueue(2032446425);
                    hostParam.setValue(setup_serial_num).isUserChanged = true;
                    rangeParam = activity.addParameterToRequestQueue(-1304914897);
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    serialParam = activity.addParameterToRequestQueue(-339335369);
                    serialParam.setValue(setup_serial_num).isUserChanged = true;
                    powerParam = activity.addParameterToRequestQueue(-1704501235);
                    // The length check runs before substring(5, 7), which needs at least seven
                    // characters. A serial shorter than 12 characters sends the user back to state
                    // 5 with Next visible.
                    if (setup_serial_num.length() < 12) {
                        activity.addSLog("\nInvalid serial number. At least 12 characters are expected.");
                        setViewVisibility(R.id.next_btn, View.VISIBLE);
                        connecting2 = false;
                        setup_state = 5;
                        break;
                    }
                    if (!activity.isDemo()) {
                        // The power class comes from the characters at index 5 and 6. Codes 24, 34
                        // and 44 give 4000 W, codes ending in 5 or 6 the same way give 5000 W and
                        // 6000 W, and 48, 49 and 40 give 8000, 9000 and 9999 W. Anything else
                        // writes 0. Example: "35" at that position writes 5000. In demo mode the
                        // power parameter is left untouched.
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
                    // Logs a dot per pass until all four parameters report isUserChanged false.
                    // This wait has no timeout.
                    if (hostParam.isUserChanged) break;
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (powerParam.isUserChanged) break;
                    if (serialParam.isUserChanged) break;
                    activity.addSLog("done\n");
                    startTime = System.currentTimeMillis();
                    // Goes on to 12, which leads through the display check (18 to 20) before the
                    // norm page (13). The state numbers do not follow the order of the flow.
                    setup_state = 12;
                    break;
                case 12:
                    retryCount = 0;
                    setViewVisibility(R.id.next_btn, View.VISIBLE);
                    connecting2 = false;
                    // Clears connecting2 so that state 18 waits for a fresh Next press.
                    setup_state = 18;
                    break;
                case 13:
                    // Reached from state 20 with connecting2 still true, so the norm page appears
                    // on the next pass. It hides Next and resets both request flags.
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
                    // Waits until either button is pressed. If both flags are set, apply wins.
                    if (!applyNormRequested && !active)
                        break;
                    setViewVisibility(R.id.apply_norm_button, View.GONE);
                    if (applyNormRequested) {
                        // Finds the R.raw field whose name equals the lowercased spinner text and
                        // imports that file. f.getInt(f) reads the static resource id, because the
                        // object argument is ignored for a static field. If nothing matches,
                        // lastHost stays empty.
                        lastHost = "";
                        for (Field f : fieldList)
                            if (f.getName().equals(rawResourceSpinner.getSelectedItem().toString().toLowerCase())) {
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
                        // The norm name written is the resource name in upper case, or "Factory
                        // defaults" for the SET_DEFAULTS file. Example: a resource named de_xyz is
                        // stored as DE_XYZ.
                        if (!lastHost.toUpperCase().equals("SET_DEFAULTS"))
                            normNameParam.setValue(lastHost.toUpperCase());
                        else
                            normNameParam.setValue("Factory defaults");
                        normNameParam.isUserChanged = true;
                        setup_state = 15;
                        break;
                    }
                    // Check path: compares the device with the selected file using forceApply,
                    // then offers Finish without storing anything.
                    for (Field f : fieldList)
                        if (f.getName().equals(rawResourceSpinner.getSelectedItem().toString().toLowerCase())) {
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
                    // Waits until rangeParam, com_service and the norm name are no longer marked
                    // changed, then writes 5 to com_service.
                    if (rangeParam.isUserChanged) break;
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (normNameParam.isUserChanged) break;
                    parameterMap.get("com_service").setValue(5).isUserChanged = true;
                    setup_state = 16;
                    break;
                case 16: // restart wifi
                    activity.addSLog(".");
                    // Either outcome ends the wait: the com_service write finished, or
                    // activity.isConnected went false. The log then asks for the SSID to be
                    // checked.
                    if (parameterMap.get("com_service").isUserChanged && activity.isConnected) break;
                    activity.addSLog("done\n");
                    activity.addSLog(String.format("Please, check that the SSID was changed to %s\n", setup_serial_num));
                    finishPressed = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    // Clearing wifiInfo lets checkWifiConnection adopt whichever network comes
                    // back, instead of reconnecting to the remembered one.
                    wifiInfo = null;
                    setup_state = 17;
                    break;
                case 17:
                    if (!finishPressed) break;
                    setup_state = 100;
                    break;
                case 18: // check_display
                    // Display check inside factory setup. It waits for Next, sets the display
                    // parameter to 1, waits for that write (19) and for Next again (20), then sets
                    // the parameter back to 0 and moves to the norm page (13).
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
                    // The write of 0 is not awaited. connecting2 is still true, so state 13 shows
                    // the norm page on the next pass without another press.
                    currentParameter.setValue(0).isUserChanged = true;
                    setup_state = 13;
                    break;
                // Home screen. It sets the Login or Logout text and shows buttons by password
                // level: level 0 hides them all, level 1 shows Wi-Fi, test, display and
                // commissioning, level 2 adds land and norm, and any other level shows all. It
                // then moves to 101, which has no case, so the loop idles until a button sets a
                // state.
                case 100: // finish
                    if (activity.home_switcher == null) {
                        break;
                    }
                    // Posted because it touches the switcher directly; the other view changes here
                    // go through the posting helpers.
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
                // Reset to factory. It hides the setup pages and imports the bundled
                // factory_defaults file. It then queues com_service 0, the norm name, an empty
                // serial and a re-read of the power parameter; state 202 waits for all four.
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
                    powerParam.isUpdated = false;
                    powerParam.needsRefresh = true;
                    activity.setSystemDateTime();
                    startTime = System.currentTimeMillis();
                    setup_state = 202;
                    break;
                case 201:
                    // Joins the device's Wi-Fi first, then starts the reset at state 200.
                    if (connect_to_wifi(null) != 0)
                        break;
                    setup_state = 200;
                    break;
                case 202: // wait for answer
                    // Then three com_service commands follow in order: 11 with the clean-up
                    // message, 0, and 5 with the store and restart message. State 204 writes 5 on
                    // its pass without waiting for the 0 to be sent.
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (normNameParam.isUserChanged) break;
                    if (serialParam.isUserChanged) break;
                    if (!powerParam.isUpdated) break;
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
                    // Ends, as in state 16, when the write has gone through or the connection has
                    // dropped.
                    if (parameterMap.get("com_service").isUserChanged && activity.isConnected) break;
                    finishPressed = false;
                    activity.addSLog("done\n");
                    powerParam.getFloatValue();
                    // Prints the power class re-read in state 200. Example: 5000 prints as 5000.0
                    // W, padded to six characters.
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
                // Land and norm screen. It hides the home buttons, shows apply and check, and
                // resets all three request flags. State 301 then serves the requests, and stays in
                // 301 for the check and the protocol save.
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
                            if (f.getName().equals(rawResourceSpinner.getSelectedItem().toString().toLowerCase())) {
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
                        // After the import, hostParam and serialParam are read again. State 302
                        // waits for both reads as well as for the two writes.
                        hostParam = activity.addParameterToRequestQueue(2032446425);
                        hostParam.isUpdated = false;
                        hostParam.needsRefresh = true;
                        serialParam = activity.addParameterToRequestQueue(-339335369);
                        serialParam.isUpdated = false;
                        serialParam.needsRefresh = true;
                        setup_state = 302;
                        break;
                    }
                    // Check only. It stays in 301, so the user can check again or apply.
                    if (active) {
                        for (Field f : fieldList)
                            if (f.getName().equals(rawResourceSpinner.getSelectedItem().toString().toLowerCase())) {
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
                    if (!hostParam.isUpdated) break;
                    if (!serialParam.isUpdated) break;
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
                // Network settings. It shows the Wi-Fi page, builds a non-cancelable progress
                // dialog on the UI thread, and restarts the request queue with com_service set to
                // 0. loadProgressBar is set to null before the dialog is posted, so state 401
                // waits until the post has run.
                case 400: // wifi setup
                    showSetupView(SETUP_VIEW_WIFI);
                    setProgressVisibility(R.id.wifi_search_pb, View.VISIBLE);
                    setViewVisibility(R.id.wifi_rescan_btn, View.GONE);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiListAdapter.notifyDataSetChanged();
                            encryptionMethodSpinner.setSelection(3);
                            encryptionMethodAdapter.notifyDataSetChanged();
                        }
                    });
                    activity.addSLog(null);
                    loadProgressBar = null;
                    // Any dialog still open, including the privacy dialog, is dismissed before the
                    // shared dialog field is replaced.
                    if (dialog != null) dialog.dismiss();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity);
                            LayoutInflater inflater = LayoutInflater.from(activity);
                            dialogBuilder.setView(inflater.inflate(R.layout.my_progress_dialog, null));
                            dialogBuilder.setCancelable(false);
                            dialog = dialogBuilder.create();
                            dialog.show();
                            loadProgressBar = (ProgressBar) dialog.findViewById(R.id.loadNetworkProgressBar);
                        }
                    });
                    // Only password level 2 and above may change the access point option. Its
                    // listener also turns the option back on below level 3.
                    if (activity.getPasswordLevel() >= 2)
                        enableWifiApCheckBox.setEnabled(true);
                    else
                        enableWifiApCheckBox.setEnabled(false);
                    // Drops requests left by earlier screens before com_service is added again.
                    activity.clearRequestQueue();
                    parameterMap.put("com_service", activity.addParameterToRequestQueue("com_service"));
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    startTime = System.currentTimeMillis();
                    setup_state = 401;
                    break;
                case 401: // wait for update parameter
                    if (loadProgressBar == null) break;
                    // The counter is cleared on every pass while waiting. Only the 30 s timeout or
                    // the finished write ends this state.
                    networkCounter.clear();
                    setScanProgress(0, 17);
                    // 30 s without the com_service write finishing counts as a lost connection,
                    // and the flow goes to the Finish wait in state 412.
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
                    // Writes 10 to com_service. State 402 waits for that write and then at least
                    // one more second.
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
                    settingsParameter.needsRefresh = true;
                    // Re-reads settingsParameter for up to 10 s until it reads 7; after that it
                    // goes on with whatever value it has. A value that is not 7 has isUpdated
                    // cleared, so the next read is waited for.
                    if (System.currentTimeMillis() - startTime < 10000) {
                        if (settingsParameter.isUpdated) {
                            if (settingsParameter.getValue() != 7) {
                                settingsParameter.isUpdated = false;
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                    // Offset 2 is set before the 21 wifi.* names are registered. State 408 sets it
                    // back to 0 for the writes.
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
                    // Refreshes the counter and the progress bar until lastCount reaches getMax.
                    // Once getTime reaches 10000, it fills the page with whatever has arrived.
                    if (networkCounter.getTime() < 10000) {
                        networkCounter.refreshUpdate();
                        setScanProgress(networkCounter.lastCount, networkCounter.getMax());
                        if (networkCounter.lastCount < networkCounter.getMax())
                            break;
                    }
                    dialog.dismiss();
                    // Fills the form on the UI thread from the values read. The password is
                    // trimmed, and security is preset to method 3 and algorithm 1.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            wifiPasswordEdit.setText(networkCounter.get("wifi.password").getEdit().trim());
                            encryptionMethodSpinner.setSelection(3);
                            encryptionMethodAdapter.notifyDataSetChanged();
                            encryptionAlgorithmSpinner.setSelection(1);
                            encryptionAlgorithmAdapter.notifyDataSetChanged();

                            // Empty DNS, IP and gateway fields get a zero address and an empty
                            // mask gets the default mask, so the static fields always hold some
                            // value.
                            dnsEdit.setText(networkCounter.get("wifi.dns_address").getEdit());
                            if (dnsEdit.getText().toString().equals(""))
                                dnsEdit.setText("0.0.0.0");
                            wifiIpAddressEdit.setText(networkCounter.get("wifi.ip").getEdit());
                            if (wifiIpAddressEdit.getText().toString().equals(""))
                                wifiIpAddressEdit.setText("0.0.0.0");
                            subnetMaskEdit.setText(networkCounter.get("wifi.mask").getEdit());
                            if (subnetMaskEdit.getText().toString().equals(""))
                                subnetMaskEdit.setText("255.255.255.0");
                            gatewayAddressEdit.setText(networkCounter.get("wifi.gateway").getEdit());
                            if (gatewayAddressEdit.getText().toString().equals(""))
                                gatewayAddressEdit.setText("0.0.0.0");
                            // A wifi.mode of "static", in any case, turns DHCP off; every other
                            // value turns it on.
                            if (networkCounter.get("wifi.mode").getEdit().toLowerCase().equals("static"))
                                dhcpSwitch.setChecked(false);
                            else
                                dhcpSwitch.setChecked(true);
                            if (networkCounter.get("wifi.use_ethernet").getBoolean())
                                ethernetRadioButton.setChecked(true);
                            else
                                connectWifiRadio.setChecked(true);
                            enableWifiApCheckBox.setChecked(networkCounter.get("wifi.use_wifi").getBoolean());
                            modeSpinner.setSelection(networkCounter.get("wifi.sockb_protocol").getIntValue());
                            modeAdapter.notifyDataSetChanged();
                            masterIpEdit.setText(networkCounter.get("wifi.sockb_ip").getEdit());
                            // A stored sockb port of 0 shows the default port 8899 instead.
                            if (networkCounter.get("wifi.sockb_port").getValue() == 0)
                                masterPortEdit.setText("8899");
                            else
                                masterPortEdit.setText(networkCounter.get("wifi.sockb_port").getEdit());
                            // Setting a box to ticked also fires its listener, which fills a
                            // default host and port and opens the privacy dialog. The stored host
                            // and port below then overwrite those defaults. Service wins over
                            // server, so at most one box ends up ticked.
                            serviceConnectCheckBox.setChecked(networkCounter.get("wifi.connect_to_service").getBoolean());
                            if (serviceConnectCheckBox.isChecked())
                                serverConnectCheckBox.setChecked(false);
                            else
                                serverConnectCheckBox.setChecked(networkCounter.get("wifi.connect_to_server").getBoolean());
                            serverIpEdit.setText(networkCounter.get("wifi.server_ip").getEdit());
                            serverPortEdit.setText(networkCounter.get("wifi.server_port").getEdit());
                            serviceIpEdit.setText(networkCounter.get("wifi.service_ip").getEdit());
                            servicePortEdit.setText(networkCounter.get("wifi.service_port").getEdit());
                        }
                    });
                    // Goes to 415 to fill the network list, using whatever scan results are
                    // already stored.
                    setup_state = 415;
                    break;
                // First page of the settings. Next moves to the IP page (406); from there,
                // Previous comes back here and Finish applies.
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
                // Builds the set of writes from the form. SSID, password and security are written
                // only for a Wi-Fi client connection. DHCP writes fixed zero addresses. The sockb
                // address is written only in mode 2, and the server or service address only when
                // its box is ticked. Each written value is marked isUserChanged, which state 409
                // counts through networkCounter.
                case 408: // apply change
                    activity.addSLog("Apply changes...");
                    if (connectWifiRadio.isChecked()) {
                        // wifiSpinner's position indexes wifiItems, because wifiListAdapter is
                        // built over that list.
                        networkCounter.get("wifi.connected_ap_ssid").setValue(wifiItems.get(wifiSpinner.getSelectedItemPosition()).SSID).isUserChanged = true;
                        networkCounter.get("wifi.password").setValue(wifiPasswordEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.authentication_method").setValue(encryptionMethodAdapter.getItem(encryptionMethodSpinner.getSelectedItemPosition()).toString()).isUserChanged = true;
                        networkCounter.get("wifi.encryption_algorithm").setValue(encryptionAlgorithmAdapter.getItem(encryptionAlgorithmSpinner.getSelectedItemPosition()).toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.use_ethernet").setValue(ethernetRadioButton.isChecked()).isUserChanged = true;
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
                        networkCounter.get("wifi.ip").setValue(wifiIpAddressEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.mask").setValue(subnetMaskEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.gateway").setValue(gatewayAddressEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.dns_address").setValue(dnsEdit.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.sockb_protocol").setValue(modeSpinner.getSelectedItemPosition()).isUserChanged = true;
                    if (modeSpinner.getSelectedItemPosition() == 2) {
                        networkCounter.get("wifi.sockb_ip").setValue(masterIpEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.sockb_port").setValue(masterPortEdit.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.connect_to_server").setValue(serverConnectCheckBox.isChecked()).isUserChanged = true;
                    if (serverConnectCheckBox.isChecked()) {
                        networkCounter.get("wifi.server_ip").setValue(serverIpEdit.getText().toString()).isUserChanged = true;
                        networkCounter.get("wifi.server_port").setValue(serverPortEdit.getText().toString()).isUserChanged = true;
                    }
                    networkCounter.get("wifi.connect_to_service").setValue(serviceConnectCheckBox.isChecked()).isUserChanged = true;
                    if (serviceConnectCheckBox.isChecked()) {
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
                // Waits until networkCounter reports every change sent, or getTime reaches 10000,
                // and until the com_service 0 write is done. Then it writes 9 to com_service and
                // logs the store message.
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
                    // Ends once the write has gone through or the connection has dropped.
                    if (activity.isConnected && parameterMap.get("com_service").isUserChanged) break;
                    setup_state = 411;
                    break;
                case 411:
                    activity.addSLog("done\n");
                    // Cleared here whichever way state 410 ended, so later com_service waits start
                    // clear.
                    parameterMap.get("com_service").isUserChanged = false;
                    setViewVisibility(R.id.finish_btn, View.VISIBLE);
                    finishPressed = false;
                    setup_state = 412;
                    break;
                case 412:
                    if (finishPressed) setup_state = 100;
                    break;
                // Rescan. If the GPS provider is off on a device that has GPS, it asks the
                // activity to enable location and goes back to the first page without scanning.
                // Otherwise it empties the list down to one placeholder item and starts a scan.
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
                    scanDone = false;
                    activity.wifiManager.startScan();
                    startTime = System.currentTimeMillis();
                    setup_state = 414;
                    break;
                case 414:
                    // 10 s without scan results ends the flow with a Lost connection message and
                    // the Finish wait.
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("Lost connection");
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        finishPressed = false;
                        setup_state = 412;
                        break;
                    }
                    if (!scanDone) break;
                    setup_state = 415;
                    break;
                // Rebuilds wifiItems from scanResults and preselects the stored SSID. If the
                // stored SSID is not among the results and is not empty, it is added as its own
                // entry and selected. Example: a stored name missing from three results gives four
                // items with index 3 selected. A null currentSerial is treated as a cancelled
                // scan.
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
                                    wifiSpinner.setSelection(listIndex2);
                                wifiListAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                    setup_state = 405;
                    break;
                // Hardware test. It queues the test state, power, timer, temperature, test mode,
                // grid and com_service parameters, writes the two bt_time values, and asks for a
                // fresh test mode and state. State 501 then decides between idle and running.
                case 500: // hardware test
                    showSetupView(SETUP_VIEW_TEST);
                    activity.addSLog(null);
                    parameterMap.clear();
                    // The timer is formatted in UTC, so a count of seconds turned into a Date
                    // shows as a duration with no time-zone offset.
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
                    // isUpdated is reset so that state 501 waits for a value read after this
                    // point.
                    testModeParam.isUpdated = false;
                    testModeParam.needsRefresh = true;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    testToggled = false;
                    finishPressed = false;
                    activity.addSLog("\r\rretrieve actual state...\n");
                    setup_state = 501;
                    break;
                case 501:
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (parameterMap.get("hw_test.state").needsRefresh) break;
                    if (parameterMap.get("hw_test.state").isPending) break;
                    if (powerParam.needsRefresh) break;
                    if (!testModeParam.isUpdated) break;
                    if (!parameterMap.get("power_mng.is_grid").isUpdated) break;
                    // The battery test power follows the power class. The converter current limit
                    // is 24 below 7500 W and 29 otherwise; for example, class 6000 writes 24 and
                    // class 9000 writes 29. Both are written again every time state 501 completes.
                    activity.addParameterToRequestQueue("hw_test.bt_power[0]").setValue(powerParam.getFloatValue()).isUserChanged = true;
                    if (powerParam.getFloatValue() < 7500) {
                        activity.addParameterToRequestQueue("acc_conv.i_max").setValue(24.0F).isUserChanged = true;
                    } else {
                        activity.addParameterToRequestQueue("acc_conv.i_max").setValue(29.0F).isUserChanged = true;
                    }
                    // A hw_test.state of 0 shows the stopped screen with Finish. Any other value
                    // shows Stop and follows the running test in 505.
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
                            // powerLoopSpinner shows the device's test mode as its position.
                            powerLoopSpinner.setSelection(testModeParam.getValue());
                            powerLoopAdapter.notifyDataSetChanged();
                        }
                    });
                    break;
                // Idle. Finish leads to the test menu. The start button resets the minimum and
                // maximum power and writes the selected power loop as the test mode.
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
                    testModeParam.setValue(powerLoopSpinner.getSelectedItemPosition()).isUserChanged = true;
                    setup_state = 503;
                    break;
                case 503:
                    // States 503 and 504 both give up 10 s after startTime and return to 501 with
                    // a fresh read of the test state.
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").needsRefresh = true;
                        setup_state = 501;
                        break;
                    }
                    if (testModeParam.isUserChanged) break;
                    // Once the test mode is stored, this writes 13 to com_service. State 504 waits
                    // for that write and then writes 0.
                    parameterMap.get("com_service").setValue(13).isUserChanged = true;
                    setup_state = 504;
                    break;
                case 504: // wait for commit
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").needsRefresh = true;
                        setup_state = 501;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    setup_state = 501;
                    break;
                case 505: // test
                    // The test state is read again on every pass, so the screen follows the
                    // running test.
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    if (testToggled) {
                        testToggled = false;
                        activity.addSLog("\nstop\nPlease, check and compare the transistors temperature!\n");
                        parameterMap.get("com_service").setValue(14).isUserChanged = true;
                        startTime = System.currentTimeMillis();
                        setup_state = 504;
                        break;
                    }
                    // Tracks the range of g_sync.p_acc_lp since the start; both limits start at 0.
                    // A sample raises the maximum or, only when it does not, lowers the minimum.
                    // Example: samples 300 and then -200 give a maximum of 300 and a minimum of
                    // -200.
                    if (activity.max_bat_power < parameterMap.get("g_sync.p_acc_lp").getFloatValue()) {
                        activity.max_bat_power = parameterMap.get("g_sync.p_acc_lp").getFloatValue();
                    } else if (activity.min_bat_power > parameterMap.get("g_sync.p_acc_lp").getFloatValue()) {
                        activity.min_bat_power = parameterMap.get("g_sync.p_acc_lp").getFloatValue();
                    }
                    String buffer = "\r\rtest running\n";
                    // The text follows hw_test.state: below 4 it is preparing, 4 is checking plus,
                    // 5 is checking minus, and above 5 both are ok and power and temperatures are
                    // added. The X-booster lines appear only while power_mng.is_grid is false.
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
                    // timer2 seconds are rounded and shown as HH:mm:ss in UTC; for example, 3725.4
                    // gives 01:02:05. Past 24 hours the hours wrap, unlike formatDuration.
                    buffer += "test duration " + dateFormat.format(new Date(Math.round(parameterMap.get("hw_test.timer2").getFloatValue()) * 1000L));
                    // ERROR appears once more than 30 s have passed without the test reaching
                    // state 6.
                    if (parameterMap.get("hw_test.timer2").getFloatValue() > 30 && parameterMap.get("hw_test.state").getIntValue() < 6)
                        buffer += "\nERROR\n";
                    activity.addSLog(buffer);
                    // When the device reports 0 again, state 501 reads everything again and shows
                    // the idle screen.
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 501;
                    break;
                // Test menu. It clears every request flag on entry, so a press from an earlier
                // visit does not start a test. State 601 then dispatches.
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
                    // Checked in this order on each pass. The first flag that is set wins, and it
                    // stays set until the next visit to state 600.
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
                // Display check from the test menu. It sets the display parameter to 1, waits for
                // the write, then waits for Finish.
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
                    // Writes 0 and goes back to the menu without waiting for the write.
                    currentParameter.setValue(0).isUserChanged = true;
                    setup_state = 600;
                    break;
                // IO-board check. It resets check_start to 0, writes 1 to start the test (801 and
                // 802), polls the three results (803) and reports in 804. privacyDialogShown
                // serves as the pass flag.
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
                    // The timeouts in 801 to 803 count from entry to 800: 10 s to get the test
                    // started and 15 s in total for the results.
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
                    parameterMap.get("io_board.check_state").needsRefresh = true;
                    parameterMap.get("io_board.check_rse_result").needsRefresh = true;
                    parameterMap.get("io_board.check_s0_result").needsRefresh = true;
                    parameterMap.get("io_board.check_rs485_result").needsRefresh = true;
                    // On timeout, the log names the first missing result and sets 804. The pass
                    // still goes on into the completeness check below and stops there unless every
                    // result is already in.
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
                    // check_rse_result packs the check index in the high byte and the four RSE
                    // inputs as bits 0 to 3 of the low byte. Even indexes are relay-on steps that
                    // expect 10 (RSE2 and RSE4 high); odd ones are relay-off steps that expect 5.
                    // The step is (index+1)/2. Example: 0x0205 gives index 2, step 1, relay on,
                    // and because 5 is not 10, all four RSE lines are reported.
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
                    // check_s0_result reuses the same two variables, with the high byte as the
                    // phase. Phase 4 means all phases passed. Phases 1 to 3 report which data
                    // inputs differ from the expected pattern and always count as a fail. Any
                    // other phase is a failure.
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
                    // Here only the value 1 counts as an RS485 failure; the BPM check uses a
                    // different rule.
                    if (parameterMap.get("io_board.check_rs485_result").getIntValue() == 1) {
                        privacyDialogShown = false;
                        activity.addSLog("RS485 interface check failure\n");
                    } else {
                        activity.addSLog("RS485 interface OK\n");
                    }
                    activity.addSLog("Time elapsed " + (System.currentTimeMillis() - startTime) + " ms\n");
                    setup_state = 804;
                    break;
                // Prints the verdict in green or red, resets check_start to 0 without waiting, and
                // shows Finish.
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
                // BPM-board check. It also writes 3 to power_mng.battery_type before starting. On
                // grid it skips the board sequence and goes straight to the sensor and CAN checks
                // in 904.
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
                    if (!parameterMap.get("power_mng.is_grid").isUpdated) break;
                    // wait for battery_type becomes updated
                    if (parameterMap.get("power_mng.battery_type").isUserChanged) break;
                    // lastPowerCheckTime starts the 15 s quiet window that state 905 uses for CAN.
                    lastPowerCheckTime = System.currentTimeMillis();
                    if (parameterMap.get("power_mng.is_grid").getBoolean()) {
                        lastPowerCheckTime = System.currentTimeMillis();
                        setup_state = 904;
                        break;
                    }
                    // Off grid, writing 30 to check_start starts the board sequence, and state 902
                    // waits for that write.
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
                    parameterMap.get("io_board.check_state").needsRefresh = true;
                    if (System.currentTimeMillis() - startTime > 15000) {
                        privacyDialogShown = false;
                        activity.addSLog("Test timeout\n");
                        if (parameterMap.get("io_board.check_state").getIntValue() != 100)
                            activity.addSLog("End of the test sequence is not reached\n");
                        setup_state = 906;
                    }
                    if (parameterMap.get("io_board.check_state").getIntValue() != 100) break;
                    // isUpdated is cleared on the three results, so state 904 waits for values
                    // read after the sequence finished.
                    parameterMap.get("io_board.check_rs485_result").isUpdated = false;
                    parameterMap.get("i_ac_extern_connected").isUpdated = false;
                    parameterMap.get("fault[3].flt").isUpdated = false;
                    setup_state = 904;
                    break;
                case 904:
                    // Timeout 30 s after entry to 900.
                    if (System.currentTimeMillis() - startTime > 30000) {
                        privacyDialogShown = false;
                        activity.addSLog("Test timeout\n");
                        if (parameterMap.get("io_board.check_state").getIntValue() != 100)
                            activity.addSLog("End of the test sequence is not reached\n");
                        setup_state = 906;
                    }
                    // Fetches the three values one at a time, asking for a refresh and waiting a
                    // pass until each one reports isUpdated.
                    if (!parameterMap.get("i_ac_extern_connected").isUpdated) {
                        parameterMap.get("i_ac_extern_connected").needsRefresh = true;
                        break;
                    }
                    if (!parameterMap.get("io_board.check_rs485_result").isUpdated) {
                        parameterMap.get("io_board.check_rs485_result").needsRefresh = true;
                        break;
                    }
                    if (!parameterMap.get("fault[3].flt").isUpdated) {
                        parameterMap.get("fault[3].flt").needsRefresh = true;
                        break;
                    }
                    // connectPending starts as whether fault bit 2048 is already set, which state
                    // 905 needs to see the bit clear.
                    connectPending = (parameterMap.get("fault[3].flt").getIntValue() & 2048) != 0;
                    if (!parameterMap.get("power_mng.is_grid").getBoolean()) {
                        // On grid, the RS485 result is not judged. Off grid, a value below 2 is a
                        // failure.
                        if (parameterMap.get("io_board.check_rs485_result").getIntValue() < 2) {
                            privacyDialogShown = false;
                            activity.addSLog("RS485 interface check failure\n");
                        } else {
                            activity.addSLog("RS485 interface OK\n");
                        }
                    }
                    // Only a value of exactly 1 counts as a detected current sensor.
                    if (parameterMap.get("i_ac_extern_connected").getValue() == 1)
                        activity.addSLog("Current sensor detected\n");
                    else {
                        privacyDialogShown = false;
                        activity.addSLog("Current sensor not found\n");
                    }
                    activity.addSLog("Check CAN:\n");
                    setup_state = 905;
                    break;
                // CAN check, one step per pass. canFailure stays true only when fault[3].flt has
                // bit 2048 set in this pass, and each pass with the bit set moves
                // lastPowerCheckTime forward.
                case 905:
                    parameterMap.get("fault[3].flt").needsRefresh = true;
                    activity.addSLog("|");
                    if ((parameterMap.get("fault[3].flt").getIntValue() & 2048) != 0) {
                        lastPowerCheckTime = System.currentTimeMillis();
                    } else {
                        canFailure = false;
                    }
                    // Keeps waiting while it is less than 15 s since the bit was last seen, less
                    // than 60 s since entry, and the bit has not just cleared after being set. Bit
                    // never set: OK after the 15 s quiet window. Set, then clear: OK on the first
                    // clear pass. Set the whole time: FAIL at 60 s.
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
                // Prints the elapsed time and the verdict, resets check_start to 0 without
                // waiting, and shows Finish.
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
                // Battery stack commissioning. It queues the test state, timer, battery and
                // com_service parameters, then alternates between 1001 and 1004. 1001 waits for
                // pending commands and sets the start button text; 1004 handles the button and the
                // status text.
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
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    hwTestToggled = false;
                    finishPressed = false;
                    activity.addSLog("\r\rretrieve actual state...\n");
                    setup_state = 1001;
                    break;
                case 1001:
                    // Finish and the start button are checked before the waits below, so both work
                    // even while a command is still pending.
                    if (finishPressed) {
                        setup_state = 600;
                        break;
                    }
                    if (hwTestToggled) {
                        setup_state = 1004;
                        break;
                    }
                    // Waits for pending writes and for the state read requested by 1004 before
                    // choosing the button text. Finish is offered only while the test is stopped.
                    if (parameterMap.get("com_service").isUserChanged) break;
                    if (parameterMap.get("hw_test.state").needsRefresh) break;
                    if (parameterMap.get("hw_test.state").isPending) break;
                    if (parameterMap.get("hw_test.state").getIntValue() == 0) {
                        setButtonText(R.id.stack_com_start_btn, activity.getString(R.string.test_start_btn_text));
                        setViewVisibility(R.id.finish_btn, View.VISIBLE);
                        // While stopped, this runs on every second pass, so finishPressed is reset
                        // that often. A press is still seen, because the check at the top of the
                        // state comes first.
                        finishPressed = false;
                    } else {
                        setButtonText(R.id.stack_com_start_btn, activity.getString(R.string.test_stop_btn_text));
                        setViewVisibility(R.id.finish_btn, View.GONE);
                    }
                    setup_state = 1004;
                    break;
                // Sets com_service back to 0 after a pending command and returns to the test menu,
                // or gives up 10 s after startTime.
                case 1003: // wait for com_service
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").needsRefresh = true;
                        setup_state = 600;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    setup_state = 600;
                    break;
                case 1004:
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    if (hwTestToggled) {
                        hwTestToggled = false;
                        // The device's test state decides what a press means: at 0 it starts with
                        // com_service 15, at any other value it stops with 16. Both go back to
                        // 1001 to wait for the write.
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
                    // Status text is written at most once a second, timed by t0 across passes.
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
                        // SOC values are fractions shown as percentages; for example, 0.5234
                        // prints as 52.34%.
                        sb.append(String.format("\nSOC %1.2f%% => %1.2f%%", parameterMap.get("battery.soc").getFloatValue() * 100, parameterMap.get("battery.soc_target").getFloatValue() * 100));
                        sb.append(String.format("\ncharged %1.3f Ah", parameterMap.get("battery.charged_amp_hours").getFloatValue()));
                        sb.append(String.format("\ndischarged %1.3f Ah", parameterMap.get("battery.discharged_amp_hours").getFloatValue()));
                        BatteryCell cell = activity.getBatteryCell(0, 0);
                        sb.append(String.format("\nVoltage %1.1f V (cells %1.3f...%1.3f V)\nCurrent %1.2f A\nTemperature %1.0f \u00b0C (cells %1.0f...%1.0f \u00b0C)", parameterMap.get("battery.voltage").getFloatValue(), cell.temperature, cell.voltage, parameterMap.get("battery.current").getFloatValue(), parameterMap.get("battery.temperature").getFloatValue(), cell.stateOfCharge, cell.current));
                        activity.addSLog(sb.toString());
                    }
                    // While stopped, control goes back to 1001, so the two states alternate on
                    // every pass.
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 1001;
                    break;
                // BMS test. It uses the same parameters and cycle as commissioning, with start
                // command 18 and stop command 16, and uses bmsToggled and bms_test_start_btn.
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
                    parameterMap.get("hw_test.state").needsRefresh = true;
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
                    if (parameterMap.get("hw_test.state").needsRefresh) break;
                    if (parameterMap.get("hw_test.state").isPending) break;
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
                // Same timeout and reset of com_service as state 1003, for the BMS flow.
                case 1103: // wait for com_service
                    if (System.currentTimeMillis() - startTime > 10000) {
                        activity.addSLog("connection timeout\n");
                        parameterMap.get("hw_test.state").needsRefresh = true;
                        setup_state = 600;
                        break;
                    }
                    if (parameterMap.get("com_service").isUserChanged) break;
                    parameterMap.get("com_service").setValue(0).isUserChanged = true;
                    parameterMap.get("hw_test.state").needsRefresh = true;
                    setup_state = 600;
                    break;
                case 1104:
                    parameterMap.get("hw_test.state").needsRefresh = true;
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
                        sb.append(String.format("\nVoltage %1.1f V (cells %1.3f...%1.3f V)\nCurrent %1.2f A\nTemperature %1.0f \u00b0C (cells %1.0f...%1.0f \u00b0C)", parameterMap.get("battery.voltage").getFloatValue(), cell.temperature, cell.voltage, parameterMap.get("battery.current").getFloatValue(), parameterMap.get("battery.temperature").getFloatValue(), cell.stateOfCharge, cell.current));
                        activity.addSLog(sb.toString());
                    }
                    if (parameterMap.get("hw_test.state").getIntValue() == 0)
                        setup_state = 1101;
                    break;
                // Export screen, run again on every pass while the user picks a range. It shows
                // the range controls and enables OK only when countFeedViewItems is above zero. It
                // shows one label for each array_5min_select entry that is both selected and
                // enabled, and mirrors the current state into activity.dle.stateCode.
                case 1200:
                    // exporting data
                    activity.dle.stateCode = setup_state;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exportTextViewLayout.setVisibility(View.VISIBLE);
                            exportCountLayout.setVisibility(View.VISIBLE);
                            exportDoneView.setVisibility(View.GONE);
                            exportCancelButton.setVisibility(View.VISIBLE);
                            exportOkButton.setVisibility(View.VISIBLE);
                            if (activity.dle.countFeedViewItems() == 0) {
                                exportOkButton.setEnabled(false);
                                exportCancelButton.setSelected(true);
                            } else {
                                exportOkButton.setEnabled(true);
                            }
                            exportProgressBar.setVisibility(View.GONE);
                            restTextView.setVisibility(View.GONE);
                            exportSizeView.setText(String.format("%d", activity.dle.countFeedViewItems()));
                            // Child j of exportContainerLayout is the label bindListeners created
                            // for entry j, so the array and the children must keep the same
                            // length.
                            for (int j = 0; j < activity.array_5min_select.length; j++) {
                                TextView t = (TextView) exportContainerLayout.getChildAt(j);
                                if (activity.array_5min_select[j].selected && activity.array_5min_select[j].enabled) {
                                    t.setVisibility(View.VISIBLE);
                                } else {
                                    t.setVisibility(View.GONE);
                                }
                            }

                        }
                    });

                    if (activity.dle.countFeedViewItems() == 0) {
                        activity.addTextViewLog(exportTextView, null);
                    }
                    break;
                // OK pressed. With the read option, it starts fetching and moves to 1220.
                // Otherwise it logs the range last read and offers dle.outputFile through a share
                // chooser with request code 5, or shows a toast of size 0 when there is no file.
                // That path returns to 1200.
                case 1210:
                    // finished export
                    dateFormat = new SimpleDateFormat("dd.MM HH:mm");
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    activity.dle.stateCode = setup_state;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            exportTextViewLayout.setVisibility(View.GONE);
                            exportCountLayout.setVisibility(View.GONE);
                            exportDoneView.setVisibility(View.VISIBLE);
                        }
                    });

                    activity.addTextViewLog(exportTextView, null);
                    if (exportReadRadio.isChecked()) {
                        activity.addTextViewLog(exportTextView, activity.getString(R.string.read_export_data_text) + "\n");
                        activity.dle.startExport();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                exportOkButton.setVisibility(View.GONE);
                                exportProgressBar.setVisibility(View.VISIBLE);
                                exportProgressBar.setMax(activity.dle.getTotalSeconds());
                                exportProgressBar.setProgress(0);
                                restTextView.setVisibility(View.VISIBLE);
                                restTextView.setText(activity.getString(R.string.rest_time) + " " + activity.getString(R.string.unknown_rest_time));
                            }
                        });
                        setup_state = 1220;
                        break;
                    } else {
                        activity.addTextViewLog(exportTextView, activity.getString(R.string.export_done_txt) + " " + exportRange);
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                exportCancelButton.setVisibility(View.GONE);
                            }
                        });
                        File file_url = activity.dle.outputFile;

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
                    // Waits for dle.isReady. Meanwhile it rewrites the request line with the date
                    // being read, in the dd.MM HH:mm form set in 1210, and updates the progress
                    // and the remaining time. When ready, it builds exportRange from read_date and
                    // export_end_date in dd.MM.yy form and returns to 1200.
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
                                exportProgressBar.setProgress(activity.dle.getProgressSeconds());
                                if (activity.dle.getRestSeconds() > 0) {
                                    restTextView.setVisibility(View.VISIBLE);
                                    restTextView.setText(activity.getString(R.string.rest_time) + " " + activity.dle.formatRestTime(activity));
                                } else {
                                    restTextView.setVisibility(View.GONE);
                                }
                                exportSizeView.setText(String.format("%d", activity.dle.countFeedViewItems()));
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

    // Routes the process's traffic over the Wi-Fi network once it becomes available.
    public void bindProcessToWifi() {
        // Does nothing until checkWifiConnection has remembered a connection, and nothing below
        // API 21. The callback binds the process with the call the running version offers, then
        // unregisters itself, so each call binds at most once.
        if (wifiInfo == null) {
            return;
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            final ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            builder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
            connectivityManager.requestNetwork(builder.build(), new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                        connectivityManager.bindProcessToNetwork(network);
                    } else {
                        ConnectivityManager.setProcessDefaultNetwork(network);
                    }
                    connectivityManager.unregisterNetworkCallback(this);
                }
            });
        }
    }

    /**
     * Shows the home screen through state 100, which also sets the Login or Logout text. The login
     * listener uses this after logging out.
     */
    public void startFactorySetup() {
        setup_state = 100;
    }

    /**
     * Does the same as the rescan button: moves to state 413.
     */
    public void startRescanWiFiEnvironment() {
        setup_state = 413;
    }

    /**
     * run() leaves its loop after the current pass and its sleep. Nothing else is cleaned up here.
     */
    public void stop() {
        running = false;
    }

    /**
     * Returns true only when fine location, coarse location and external storage writing are all
     * granted. Otherwise it asks for the missing ones with request code 11 and returns false
     * before the user answers.
     */
    public final boolean checkAndRequestPermissions() {
        List<String> listPermissionsNeeded = new ArrayList<>();
        if (ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_FINE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(android.Manifest.permission.ACCESS_COARSE_LOCATION);
        }
        if (ContextCompat.checkSelfPermission(this.activity.getApplicationContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (listPermissionsNeeded.size() > 0) {
            ActivityCompat.requestPermissions(this.activity, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS);
            return false;
        }
        return true;
    }

    /**
     * Remembers the first completed connection, holds a Wi-Fi lock and binds the process to Wi-Fi.
     * On later calls, if the phone is on another network or has no connection, it disables the
     * other network and reconnects to the remembered one. The local wifiInfo is the current
     * connection and this.wifiInfo the remembered one. pollingEnabled is cleared at the end, so
     * each time it is set gives one check.
     */
    public void checkWifiConnection() {
        WifiInfo wifiInfo = this.activity.wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            Log.i("Heiphoss", wifiInfo.getSSID() + "\n");
            if (this.wifiInfo == null) {
                this.wifiInfo = wifiInfo;
                if (this.wifiLock == null) {
                    // WIFI_MODE_FULL keeps the Wi-Fi radio active while the lock is held.
                    this.wifiLock = this.activity.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "HeiphossWiFiLock");
                }
                // Non-reference-counted, so a single release ends the lock; the isHeld check also
                // skips a second acquire.
                this.wifiLock.setReferenceCounted(false);
                if (!this.wifiLock.isHeld()) {
                    this.wifiLock.acquire();
                }
                bindProcessToWifi();
                Log.i("Heiphoss", "WiFi locked\n");
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "connected to " + SetupStateMachine.this.wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        if (this.wifiInfo != null) {
            // Networks are compared by network id, and having no connection at all also triggers
            // the reconnect.
            if (wifiInfo == null || wifiInfo.getNetworkId() != this.wifiInfo.getNetworkId()) {
                Log.i("Heiphoss", "reconnect to " + this.wifiInfo.getSSID() + "\n");
                if (wifiInfo != null) {
                    this.activity.wifiManager.disableNetwork(wifiInfo.getNetworkId());
                }
                this.activity.wifiManager.disconnect();
                this.activity.wifiManager.enableNetwork(this.wifiInfo.getNetworkId(), true);
                this.activity.wifiManager.reconnect();
                bindProcessToWifi();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(activity.getApplicationContext(), "reconnect to " + SetupStateMachine.this.wifiInfo.getSSID(), Toast.LENGTH_SHORT).show();
                    }
                });
            }
        }
        pollingEnabled = false;
    }

    /**
     * Called by the two radio buttons and the mode spinner. Ethernet shows the access point option
     * and hides the Wi-Fi client fields. Otherwise the client fields show and the access point
     * option is hidden and forced on. Mode position 2 shows the master address, hides the server
     * choice and unticks both server and service.
     */
    public void updateViewVisibility() {
        if (ethernetRadioButton.isChecked()) {
            setViewVisibility(R.id.wifi_layout, View.GONE);
            setViewVisibility(R.id.enable_wifi_ap_checkBox, View.VISIBLE);
        } else {
            setViewVisibility(R.id.wifi_layout, View.VISIBLE);
            setViewVisibility(R.id.enable_wifi_ap_checkBox, View.GONE);
            enableWifiApCheckBox.setChecked(true);
        }

        if (modeSpinner.getSelectedItemPosition() == 2) {
            // These three lines change views directly, so the method must run on the UI thread, as
            // its listeners do.
            activity.home_switcher.findViewById(R.id.master_ip_view).setVisibility(View.VISIBLE);
            activity.home_switcher.findViewById(R.id.master_port_view).setVisibility(View.VISIBLE);
            activity.home_switcher.findViewById(R.id.server_connect_view).setVisibility(View.GONE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    serverConnectCheckBox.setChecked(false);
                    serviceConnectCheckBox.setChecked(false);
                }
            });
        } else {
            activity.home_switcher.findViewById(R.id.master_ip_view).setVisibility(View.GONE);
            activity.home_switcher.findViewById(R.id.master_port_view).setVisibility(View.GONE);
            activity.home_switcher.findViewById(R.id.server_connect_view).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Rounds to whole seconds and splits them into hours, minutes and seconds without wrapping the
     * hours. Example: 3725.4 gives 01:02:05, and 90000 gives 25:00:00.
     */
    public final String formatDuration(float seconds) {
        final long r = Math.round(seconds);
        final int s = (int)(r % 60);
        final int m = (int)((r / 60) % 60);
        final int h = (int)((r / 60) / 60);
        return String.format("%02d:%02d:%02d", h, m, s);
    }

	/**
	 * Looks up the setup, Wi-Fi and export widgets in home_switcher, keeps the ones run() needs in
	 * fields, and attaches listeners that only set flags or setup_state. It must run on the UI
	 * thread, and before run() reaches states that use these fields. If called while a state is
	 * active, it restores the matching screen and restarts that block.
	 */
	public void bindListeners() {
		activity.logView = null;

		((Button)activity.home_switcher.findViewById(R.id.previous_btn)).setOnClickListener(new View.OnClickListener() {
			// previous_btn sets connecting, next_btn sets connecting2 and finish_btn sets
			// finishPressed. The states that wait on these reset them before showing the button.
			@Override
			public void onClick(View v) {
				connecting = true;
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.next_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				connecting2 = true;
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.finish_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finishPressed = true;
			}
		});

		showSetupView(SETUP_VIEW_FACTORY);

		((Button)activity.home_switcher.findViewById(R.id.scan_qr_wifi_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Scanning the MAC QR code again returns to state 2 with an empty mailbox. The
				// result then arrives through notifyScanResult.
				hasResult = false;
				activity.addSLog(null);
				setViewVisibility(R.id.next_btn, View.INVISIBLE);
				setup_state = 2;
				activity.scanQR();
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.process_wifi_mac_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addSLog(null);
				EditText ed = (EditText)activity.home_switcher.findViewById(R.id.wifi_mac_editText);
				lastMessage = ed.getText().toString();
				// Manual entry fills the mailbox and sets scanReady, which is the only way state 2
				// accepts a MAC.
				hasResult = true;
				scanReady = true;
				setViewVisibility(R.id.next_btn, View.INVISIBLE);
				setup_state = 2;
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.apply_norm_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addSLog(null);
				applyNormRequested = true;
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.check_norm_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addSLog(null);
				active = true;
				// forceApply is taken from the switch when the button is pressed, not when the
				// check runs.
				forceApply = ((Switch)activity.home_switcher.findViewById(R.id.detailed_switch)).isChecked();
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.save_protocol_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				factoryCheckRequested = true;
			}
		});

		testStartButton = (Button)activity.home_switcher.findViewById(R.id.test_start_btn);
		testStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				testToggled = true;
			}
		});

		batStackCommissionButton = (Button)activity.home_switcher.findViewById(R.id.bat_stack_commission_btn);
		batStackCommissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				batStackRequested = true;
			}
		});
		bmsTestButton = (Button)activity.home_switcher.findViewById(R.id.bms_test_btn);
		bmsTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bmsTestRequested = true;
			}
		});
		bmsTestStartButton = (Button)activity.home_switcher.findViewById(R.id.bms_test_start_btn);
		bmsTestStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bmsToggled = true;
			}
		});
		stackComStartButton = (Button)activity.home_switcher.findViewById(R.id.stack_com_start_btn);
		stackComStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hwTestToggled = true;
			}
		});

		displayTestButton = (Button)activity.home_switcher.findViewById(R.id.display_test_btn);
		displayTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				displayRequested = true;
			}
		});
		batteryBoostTestButton = (Button)activity.home_switcher.findViewById(R.id.battery_boost_test_btn);
		batteryBoostTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				commissionRequested = true;
			}
		});
		ioBoardTestButton = (Button)activity.home_switcher.findViewById(R.id.io_board_test_btn);
		ioBoardTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ioBoardRequested = true;
			}
		});
		bpmBoardTestButton = (Button)activity.home_switcher.findViewById(R.id.bpm_board_test_btn);
		bpmBoardTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bpmBoardRequested = true;
			}
		});

		// List the raw resources: the first "de_" entry goes first, the other bundled files are left out
		fieldList = R.raw.class.getFields();
		// Example: fields at_a, de_x, de_y and fr_b give DE_X, AT_A, FR_B. DE_Y is dropped,
		// because the second loop skips every de_ name.
		List<CharSequence> items = new ArrayList<CharSequence>();
		for(Field f:fieldList){
			if(f.getName().startsWith("de_")){
				items.add(f.getName().toUpperCase());
				break;
			}
		}
		for(Field f:fieldList){
			if(!f.getName().equals("control4500")
					&& !f.getName().equals("control4700")
					&& !f.getName().equals("meta")
					&& !f.getName().equals("en")
					&& !f.getName().equals("de")
					&& !f.getName().equals("bms_master")
					&& !f.getName().equals("fr")
					&& !f.getName().equals("cz")
					&& !f.getName().equals("nl")
					&& !f.getName().equals("pt")
					&& !f.getName().equals("bootloader4500")
					&& !f.getName().equals("bootloader4700")
					&& !f.getName().startsWith("$")
					&& !f.getName().startsWith("lb_voice")
					&& !f.getName().equals("serialVersionUID")
					&& !f.getName().startsWith("de_")
					&& !f.getName().equals("factory_defaults")){
				items.add(f.getName().toUpperCase());
			}
		}
		rawResourceSpinner = (Spinner)activity.home_switcher.findViewById(R.id.spinner4);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(activity, android.R.layout.simple_spinner_item, items);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		rawResourceSpinner.setAdapter(adapter);

		//WIFI view initialization
		wifiSpinner = (Spinner)activity.home_switcher.findViewById(R.id.wifi_spinner);
		// The adapter is given the same list that run() refills in states 413 and 415.
		wifiItems.clear();
		wifiListAdapter = new WiFiListAdapter(activity, R.layout.wifi_item, wifiItems);
		wifiSpinner.setAdapter(wifiListAdapter);

		Button button = ((Button)activity.home_switcher.findViewById(R.id.login_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// At level 0 this opens the password dialog. Otherwise it clears the password, and
				// state 100 redraws the home screen with the Login text and no protected buttons.
				if(activity.getPasswordLevel() == 0){
					activity.showPasswordDialog();
				} else {
					activity.password = null;
					startFactorySetup();
				}
			}
		});

		button = ((Button)activity.home_switcher.findViewById(R.id.factory_setup_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 1;
			}
		});

		button = ((Button)activity.home_switcher.findViewById(R.id.reset_to_factory_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						// State 200 is set only from Yes in this confirmation dialog; No just
						// closes it.
						new AlertDialog.Builder(activity)
								.setIcon(android.R.drawable.ic_dialog_alert)
								.setTitle("Reset to factory")
								.setMessage("All settings and log data will be lost.\nAre you sure you want to proceed?")
								.setPositiveButton(activity.getString(R.string.Yes), new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setup_state = 200;
									}
								})
								.setNegativeButton(activity.getString(R.string.No), null)
								.show();
					}
				});
			}
		});

		button = ((Button)activity.home_switcher.findViewById(R.id.land_and_norm_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 300;
			}
		});

		button = ((Button)activity.home_switcher.findViewById(R.id.wifi_setup_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 400;
			}
		});

		button = ((Button)activity.home_switcher.findViewById(R.id.test_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 600;
			}
		});

		powerLoopSpinner = (Spinner)activity.home_switcher.findViewById(R.id.power_loop_spinner);
		powerLoopAdapter = ArrayAdapter.createFromResource(activity, R.array.power_loops, android.R.layout.simple_spinner_item);
		powerLoopAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		powerLoopSpinner.setAdapter(powerLoopAdapter);

		//WIFI view initialization
		encryptionAlgorithmSpinner = (Spinner)activity.home_switcher.findViewById(R.id.wifi_encription_algorithm_spinner);
		encryptionAlgorithmAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_encryption_algorithms_3, android.R.layout.simple_spinner_item);
		encryptionAlgorithmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encryptionAlgorithmSpinner.setAdapter(encryptionAlgorithmAdapter);
		encryptionMethodSpinner = (Spinner)activity.home_switcher.findViewById(R.id.wifi_encription_method_spinner);
		encryptionMethodAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_encryption_methods, android.R.layout.simple_spinner_item);
		encryptionMethodAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encryptionMethodSpinner.setAdapter(encryptionMethodAdapter);
		// Each method change rebuilds the algorithm list through refreshEncryptionAlgorithms.
		encryptionMethodSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				refreshEncryptionAlgorithms();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		extendedWifiLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.extended_wifi_prm_view);
		extendedWifiLayout.setVisibility(View.GONE);
		// Method 3 is preselected at start, after every settings load and when the extended
		// options open. refreshEncryptionAlgorithms then picks algorithm 1 for it.
		encryptionMethodSpinner.setSelection(3);
		encryptionMethodAdapter.notifyDataSetChanged();

		extendedWifiCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.checkBox3);
		extendedWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					extendedWifiLayout.setVisibility(View.VISIBLE);
					encryptionMethodSpinner.setSelection(3);
					encryptionMethodAdapter.notifyDataSetChanged();
				} else extendedWifiLayout.setVisibility(View.GONE);
			}
		});

		serverOptionsLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.server_options_view);
		serverOptionsLayout.setVisibility(View.GONE);

		serverConnectCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.server_connect_check_box);
		serverConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Ticking server unticks service, and the service listener does the reverse, so at
				// most one box stays ticked. Either one fills a default host and port 8899, hides
				// Next and opens the privacy dialog, which unticks the box again unless the user
				// agrees.
				if (isChecked) {
					serverOptionsLayout.setVisibility(View.VISIBLE);
					serviceOptionsLayout.setVisibility(View.GONE);
					serviceConnectCheckBox.setChecked(false);
					serverIpEdit.setText("gateway.example");
					serverPortEdit.setText("8899");
					setViewVisibility(R.id.next_btn, View.GONE);
					showPrivacyDialog(serverConnectCheckBox);
				} else serverOptionsLayout.setVisibility(View.GONE);
			}
		});

		serviceOptionsLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.service_options_view);
		serviceOptionsLayout.setVisibility(View.GONE);

		serviceConnectCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.service_connect_check_box);
		serviceConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					serviceOptionsLayout.setVisibility(View.VISIBLE);
					serverOptionsLayout.setVisibility(View.GONE);
					serverConnectCheckBox.setChecked(false);
					serviceIpEdit.setText("service.example");
					servicePortEdit.setText("8899");
					setViewVisibility(R.id.next_btn, View.GONE);
					showPrivacyDialog(serviceConnectCheckBox);
				} else serviceOptionsLayout.setVisibility(View.GONE);
			}
		});

		//WIFI view initialization
		wifiPasswordEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_password_editText);

		showPasswordCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.wifi_show_psw_checkBox);
		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// HideReturnsTransformationMethod shows the password as plain text; the password
				// method masks it again.
				if (isChecked) {
					wifiPasswordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else
					wifiPasswordEdit.setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		});

		wifiRescanButton = (Button)activity.home_switcher.findViewById(R.id.wifi_rescan_btn);
		wifiRescanButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 413;
			}
		});

		LinearLayout wifiLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.wifi_layout);

		ethernetRadioButton = (RadioButton) activity.home_switcher.findViewById(R.id.useEthernetRadioButton);
		ethernetRadioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateViewVisibility();
			}
		});

		connectWifiRadio = (RadioButton) activity.home_switcher.findViewById(R.id.connectWiFiRadioButton);
		connectWifiRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				updateViewVisibility();
			}
		});

		enableWifiApCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.enable_wifi_ap_checkBox);
		enableWifiApCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Below password level 3 the access point option cannot be switched off: unticking
				// it is undone at once.
				if (!isChecked && activity.getPasswordLevel() < 3) {
					enableWifiApCheckBox.setChecked(true);
				}
			}
		});

		//WIFI view initialization
		modeSpinner = (Spinner)activity.home_switcher.findViewById(R.id.node_spinner);
		modeAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_node_modes, android.R.layout.simple_spinner_item);
		modeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(modeAdapter);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				updateViewVisibility();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		wifiIpAddressEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_ip_address_ed);
		subnetMaskEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_subnet_mask_ed);
		gatewayAddressEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_gateway_address_ed);
		dnsEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_dns_server_address_ed);
		masterIpEdit = (EditText)activity.home_switcher.findViewById(R.id.master_ip_editText);
		masterPortEdit = (EditText)activity.home_switcher.findViewById(R.id.master_port_editText);
		serverIpEdit = (EditText)activity.home_switcher.findViewById(R.id.server_ip_editText);
		serverPortEdit = (EditText)activity.home_switcher.findViewById(R.id.server_port_editText);
		serviceIpEdit = (EditText)activity.home_switcher.findViewById(R.id.service_ip_editText);
		servicePortEdit = (EditText)activity.home_switcher.findViewById(R.id.service_port_editText);
		dhcpSwitch = (Switch)activity.home_switcher.findViewById(R.id.switch1);
		dhcpSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// DHCP on disables the static address fields, and state 408 then writes fixed zero
				// addresses instead of their text.
				if (isChecked) {
					wifiIpAddressEdit.setEnabled(false);
					subnetMaskEdit.setEnabled(false);
					gatewayAddressEdit.setEnabled(false);
					dnsEdit.setEnabled(false);
				} else {
					wifiIpAddressEdit.setEnabled(true);
					subnetMaskEdit.setEnabled(true);
					gatewayAddressEdit.setEnabled(true);
					dnsEdit.setEnabled(true);
				}
			}
		});

		exportOkButton = (Button)activity.home_switcher.findViewById(R.id.export_ok_button);
		exportOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Locks the orientation and starts the export step in state 1210.
				activity.lockOrientation();
				setup_state = 1210;
			}
		});

		exportCancelButton = (Button)activity.home_switcher.findViewById(R.id.export_cancel_button);
		exportCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Puts the state machine into idle and returns the switcher to child 0.
				setup_state = 0;
				activity.unlockOrientation();
				handler.post(new Runnable() {
					@Override
					public void run() {
						activity.home_switcher.setDisplayedChild(0);
					}
				});
			}
		});

		exportReadRadio = (RadioButton)activity.home_switcher.findViewById(R.id.export_read_rb);
		exportWriteRadio = (RadioButton)activity.home_switcher.findViewById(R.id.export_rb);
		exportStopButton = (Button)activity.home_switcher.findViewById(R.id.export_stop_button);
		exportStopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Sets a stop request on the export reader; no state here waits for it.
				activity.dle.stopRead = true;
			}
		});
		exportTextView = (TextView)activity.home_switcher.findViewById(R.id.ExportTextView);
		exportTextViewLayout = activity.home_switcher.findViewById(R.id.exportTextViewLayout);
		exportCountLayout = activity.home_switcher.findViewById(R.id.exportCountLayout);
		exportDoneView = activity.home_switcher.findViewById(R.id.exportDoneView);
		exportContainerLayout = ((FlowLayout)activity.findViewById(R.id.exportContainerLayout));
		// The labels are rebuilt from array_5min_select every time this runs, one per entry in
		// array order, which state 1200 relies on.
		exportContainerLayout.removeAllViews();

		View.OnTouchListener onItemClickListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Touching any label opens the options dialog for the current feed view. Returning
				// false leaves the touch to other handlers.
				activity.showFeedIn5MinutesOptionsDialog(activity.hs.fiv.feed_view);
				return false;
			}
		};

		for(int i=0; i < activity.array_5min_select.length; i++) {
			TextView tv = new TextView(activity);
			tv.setOnTouchListener(onItemClickListener);
			tv.setText(activity.array_5min_select[i].label);
			tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.0f);
			tv.setTextColor(activity.getResources().getColor(R.color.lb_playback_progress_color_no_theme));
			tv.setPadding(10, 0, 10, 0);
			exportContainerLayout.addView(tv);
			if (activity.array_5min_select[i].selected && activity.array_5min_select[i].enabled)
				tv.setVisibility(View.VISIBLE);
			else
				tv.setVisibility(View.GONE);
		}

		feedInLogSpinner = (Spinner)activity.home_switcher.findViewById(R.id.spinner5);
		ArrayAdapter<CharSequence> s5adapter = ArrayAdapter.createFromResource(activity, R.array.feed_in_log_modes, android.R.layout.simple_spinner_item);
		s5adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		feedInLogSpinner.setAdapter(s5adapter);
		feedInLogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// The selected position becomes the feed view, which the activity then uses to
				// refresh its date and its selectable entries.
				activity.hs.fiv.feed_view = position;
				activity.hs.notifyDateChange();
				activity.actualizeSelectableElements(activity.hs.fiv.feed_view);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

		restTextView = (TextView)activity.home_switcher.findViewById(R.id.textViewRest);
		exportSizeView = (TextView)activity.home_switcher.findViewById(R.id.exportSizeView);
		beginDateView = (TextView)activity.home_switcher.findViewById(R.id.export_begin_date);
		beginDateView.setText(DateFormat.getDateFormat(activity).format(activity.dle.export_begin_date.getTime()));
		beginDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dates can be changed only while the export screen waits in state 1200.
				if (setup_state == 1200)
					activity.showDatePickerDialog(v,activity.dle.export_begin_date);
			}
		});

		endDateView = (TextView)activity.home_switcher.findViewById(R.id.export_end_date);
		endDateView.setText(DateFormat.getDateFormat(activity).format(activity.dle.export_end_date.getTime()));
		endDateView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (setup_state == 1200)
					activity.showDatePickerDialog(v, activity.dle.export_end_date);
			}
		});
		exportProgressBar = (ProgressBar)activity.home_switcher.findViewById(R.id.exportProgressBar);

		// A state above 0 shows the export or setup view and falls back to the start of its step
		if (setup_state > 0) {
			// Export states use switcher child 3 with an up arrow; all other states use child 1
			// with the orientation locked.
			if (setup_state >= 1200)
			{
				activity.home_switcher.setDisplayedChild(3);
				activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			}
			else {
				activity.home_switcher.setDisplayedChild(1);
				activity.lockOrientation();
			}


			setViewVisibility(R.id.previous_btn, View.GONE);
			setViewVisibility(R.id.next_btn, View.GONE);
			setViewVisibility(R.id.finish_btn, View.GONE);
			// Rewinds each block to its entry state, checking ranges from the highest down. Any
			// state in the 200s goes to 100, the home screen, instead of restarting the reset.
			// Below 200 the state is kept, and only the button it waits for is shown again: Finish
			// for 17, Next for 2, 5 and 13.
			if (setup_state >= 1200)
				setup_state = 1200;
			else if (setup_state >= 1100)
				setup_state = 1100;
			else if (setup_state >= 1000)
				setup_state = 1000;
			else if (setup_state >= 900)
				setup_state = 900;
			else if (setup_state >= 800)
				setup_state = 800;
			else if (setup_state >= 700)
				setup_state = 700;
			else if (setup_state >= 600)
				setup_state = 600;
			else if (setup_state >= 500)
				setup_state = 500;
			else if (setup_state >= 400)
				setup_state = 400;
			else if (setup_state >= 300)
				setup_state = 300;
			else if (setup_state >= 200)
				setup_state = 100;
			else if (setup_state == 17)
				setViewVisibility(R.id.finish_btn, View.VISIBLE);
			else if (setup_state == 2 || setup_state == 5 || setup_state == 13)
				setViewVisibility(R.id.next_btn, View.VISIBLE);
		}
	}

	/**
	 * Swaps the algorithm list to match the method: position 0 uses list 1, position 1 uses list
	 * 2, and any other position uses list 3. It then selects algorithm 0 for method 0 and
	 * algorithm 1 for methods 2 and 3, and leaves other positions to the new adapter. It also
	 * queues one parameter request on the activity.
	 */
	public void refreshEncryptionAlgorithms() {
		int order = encryptionMethodSpinner.getSelectedItemPosition();
		switch (order) {
		case 0:
			encryptionAlgorithmAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_encryption_algorithms_1, android.R.layout.simple_spinner_item);
			break;
		case 1:
			encryptionAlgorithmAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_encryption_algorithms_2, android.R.layout.simple_spinner_item);
			break;
		default:
			encryptionAlgorithmAdapter = ArrayAdapter.createFromResource(activity, R.array.wifi_encryption_algorithms_3, android.R.layout.simple_spinner_item);
			break;
		}

		encryptionAlgorithmAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		encryptionAlgorithmSpinner.setAdapter(encryptionAlgorithmAdapter);

		switch (order) {
		case 0:
			encryptionAlgorithmSpinner.setSelection(0);
			break;
		case 2:
		case 3:
			encryptionAlgorithmSpinner.setSelection(1);
			break;
		default:
			break;
		}

		activity.addParameterToRequestQueue(1992993215);
		encryptionAlgorithmAdapter.notifyDataSetChanged();
	}

	/**
	 * Looks the button up on the calling thread and posts only the text change, so run() can call
	 * it.
	 */
	public void setButtonText(final int id, final String text) {
		final Button currentView = (Button)activity.home_switcher.findViewById(id);
		handler.post(new Runnable() {
			@Override
			public void run() {
				currentView.setText(text);
			}
		});
	}
}
