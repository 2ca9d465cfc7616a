package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.text.format.DateFormat;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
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
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

// Drives the setup wizard and the export screen: wires up their buttons, spinners and
// checkboxes and switches between the setup views.
public class SetupStateMachine implements Runnable {

	public static int SETUP_VIEW_FACTORY = 1;

	public EditText subnetMaskEdit;
	public Button exportOkButton;
	public EditText gatewayAddressEdit;
	public Button exportCancelButton;
	public EditText dnsEdit;
	public Button exportStopButton;
	public EditText wifiPasswordEdit;
	public RadioButton exportReadRadio;
	public Spinner encryptionMethodSpinner;
	public RadioButton exportWriteRadio;
	public Switch dhcpSwitch;
	public TextView exportTextView;
	public Parameter parameters;
	public TextView beginDateView;
	public String lastMessage;
	public TextView endDateView;
	public ProgressBar exportProgressBar;
	public TextView exportSizeView;
	public Button testStartButton;
	public FlowLayout exportContainerLayout;
	public Spinner feedInLogSpinner;
	public Button displayTestButton;
	public boolean busy;
	public Button batteryBoostTestButton;
	public TextView restTextView;
	public LinearLayout serverOptionsLayout;
	public Button ioBoardTestButton;
	public LinearLayout serviceOptionsLayout;
	public CheckBox serverConnectCheckBox;
	public CheckBox serviceConnectCheckBox;
	public EditText serverIpEdit;
	public Button bpmBoardTestButton;
	public EditText serverPortEdit;
	public EditText serviceIpEdit;
	public EditText servicePortEdit;
	public Button stackComStartButton;
	public Button batStackCommissionButton;
	public int networkId;
	public List<ScanResult> scanResults;
	public Button bmsTestButton;
	public Button bmsTestStartButton;
	public boolean pendingRequest;
	public LinearLayout extendedWifiLayout;
	public CheckBox extendedWifiCheckBox;
	public Button wifiRescanButton;
	public CheckBox showPasswordCheckBox;
	public RadioButton ethernetRadioButton;
	public CheckBox enableWifiApCheckBox;
	public RadioButton connectWifiRadio;
	public Spinner rawResourceSpinner;
	public EditText masterIpEdit;
	public Spinner wifiSpinner;
	public EditText masterPortEdit;
	public WiFiListAdapter wifiListAdapter;
	public Spinner modeSpinner;
	public ArrayAdapter<CharSequence> modeAdapter;
	public Field[] fieldList;
	public Parameter settingsParameter;
	public ArrayAdapter<CharSequence> encryptionMethodAdapter;
	public Spinner powerLoopSpinner;
	public ArrayAdapter<CharSequence> encryptionAlgorithmAdapter;
	public ArrayAdapter<CharSequence> powerLoopAdapter;
	public Spinner encryptionAlgorithmSpinner;
	public AlertDialog dialog;
	public EditText wifiIpAddressEdit;
	public Parameter firmwareCommandParam;
	public int setup_state = 0;
	public boolean running = true;
	public WifiConfiguration wifiConfig = null;
	public Handler handler = new Handler();
	public boolean hasResult = false;
	public String lastInput = "";
	public boolean dirty = false;
	public boolean connecting = false;
	public boolean connecting2 = false;
	public boolean applyNormRequested = false;
	public boolean active = false;
	public boolean forceApply = true;
	public boolean factoryCheckRequested = false;
	public boolean finishPressed = false;
	public ArrayList<WiFiListItem> wifiItems = new ArrayList<WiFiListItem>();
	public boolean finished = false;
	public MainActivity activity;

	public void bindListeners() {
		activity.logView = null;

		((Button)activity.home_switcher.findViewById(R.id.previous_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setPreviousPressed(SetupStateMachine.this, true);
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.next_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setNextPressed(SetupStateMachine.this, true);
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.finish_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setFinishRequested(SetupStateMachine.this, true);
			}
		});

		showSetupView(SETUP_VIEW_FACTORY);

		((Button)activity.home_switcher.findViewById(R.id.scan_qr_wifi_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setHasResult(SetupStateMachine.this, false);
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
				setMacText(SetupStateMachine.this, ed.getText().toString());
				setHasResult(SetupStateMachine.this, true);
				setMacEntered(SetupStateMachine.this, true);
				setViewVisibility(R.id.next_btn, View.INVISIBLE);
				setup_state = 2;
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.apply_norm_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addSLog(null);
				setApplyNormRequested(SetupStateMachine.this, true);
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.check_norm_button)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addSLog(null);
				setCheckNormRequested(SetupStateMachine.this, true);
				setDetailedCheck(SetupStateMachine.this,
						((Switch)activity.home_switcher.findViewById(R.id.detailed_switch)).isChecked());
			}
		});

		((Button)activity.home_switcher.findViewById(R.id.save_protocol_btn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setSaveProtocolRequested(SetupStateMachine.this, true);
			}
		});

		testStartButton = (Button)activity.home_switcher.findViewById(R.id.test_start_btn);
		testStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setTestStartRequested(SetupStateMachine.this, true);
			}
		});

		batStackCommissionButton = (Button)activity.home_switcher.findViewById(R.id.bat_stack_commission_btn);
		batStackCommissionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBatStackCommissionRequested(SetupStateMachine.this, true);
			}
		});
		bmsTestButton = (Button)activity.home_switcher.findViewById(R.id.bms_test_btn);
		bmsTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBmsTestRequested(SetupStateMachine.this, true);
			}
		});
		bmsTestStartButton = (Button)activity.home_switcher.findViewById(R.id.bms_test_start_btn);
		bmsTestStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBmsTestStartRequested(SetupStateMachine.this, true);
			}
		});
		stackComStartButton = (Button)activity.home_switcher.findViewById(R.id.stack_com_start_btn);
		stackComStartButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setStackComStartRequested(SetupStateMachine.this, true);
			}
		});

		displayTestButton = (Button)activity.home_switcher.findViewById(R.id.display_test_btn);
		displayTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setDisplayTestRequested(SetupStateMachine.this, true);
			}
		});
		batteryBoostTestButton = (Button)activity.home_switcher.findViewById(R.id.battery_boost_test_btn);
		batteryBoostTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBatteryBoostTestRequested(SetupStateMachine.this, true);
			}
		});
		ioBoardTestButton = (Button)activity.home_switcher.findViewById(R.id.io_board_test_btn);
		ioBoardTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIoBoardTestRequested(SetupStateMachine.this, true);
			}
		});
		bpmBoardTestButton = (Button)activity.home_switcher.findViewById(R.id.bpm_board_test_btn);
		bpmBoardTestButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setBpmBoardTestRequested(SetupStateMachine.this, true);
			}
		});

		// List the raw resources: the first "de_" entry goes first, the other bundled files are left out
		fieldList = R.raw.class.getFields();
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
		wifiItems.clear();
		wifiListAdapter = new WiFiListAdapter(activity, R.layout.wifi_item, wifiItems);
		wifiSpinner.setAdapter(wifiListAdapter);

		Button button = ((Button)activity.home_switcher.findViewById(R.id.login_btn));
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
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
				getUiHandler(SetupStateMachine.this).post(new Runnable() {
					@Override
					public void run() {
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
		encryptionMethodSpinner.setSelection(3);
		encryptionMethodAdapter.notifyDataSetChanged();

		extendedWifiCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.checkBox3);
		extendedWifiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getExtendedWifiLayout(SetupStateMachine.this).setVisibility(View.VISIBLE);
					getEncryptionMethodSpinner(SetupStateMachine.this).setSelection(3);
					getEncryptionMethodAdapter(SetupStateMachine.this).notifyDataSetChanged();
				} else getExtendedWifiLayout(SetupStateMachine.this).setVisibility(View.GONE);
			}
		});

		serverOptionsLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.server_options_view);
		serverOptionsLayout.setVisibility(View.GONE);

		serverConnectCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.server_connect_check_box);
		serverConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getServerOptionsLayout(SetupStateMachine.this).setVisibility(View.VISIBLE);
					getServiceOptionsLayout(SetupStateMachine.this).setVisibility(View.GONE);
					getServiceConnectCheckBox(SetupStateMachine.this).setChecked(false);
					getServerIpEdit(SetupStateMachine.this).setText("gateway.example");
					getServerPortEdit(SetupStateMachine.this).setText("8899");
					setViewVisibility(R.id.next_btn, View.GONE);
					showPrivacyDialog(getServerConnectCheckBox(SetupStateMachine.this));
				} else getServerOptionsLayout(SetupStateMachine.this).setVisibility(View.GONE);
			}
		});

		serviceOptionsLayout = (LinearLayout)activity.home_switcher.findViewById(R.id.service_options_view);
		serviceOptionsLayout.setVisibility(View.GONE);

		serviceConnectCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.service_connect_check_box);
		serviceConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getServiceOptionsLayout(SetupStateMachine.this).setVisibility(View.VISIBLE);
					getServerOptionsLayout(SetupStateMachine.this).setVisibility(View.GONE);
					getServerConnectCheckBox(SetupStateMachine.this).setChecked(false);
					getServiceIpEdit(SetupStateMachine.this).setText("service.example");
					getServicePortEdit(SetupStateMachine.this).setText("8899");
					setViewVisibility(R.id.next_btn, View.GONE);
					showPrivacyDialog(getServiceConnectCheckBox(SetupStateMachine.this));
				} else getServiceOptionsLayout(SetupStateMachine.this).setVisibility(View.GONE);
			}
		});

		//WIFI view initialization
		wifiPasswordEdit = (EditText)activity.home_switcher.findViewById(R.id.wifi_password_editText);

		showPasswordCheckBox = (CheckBox) activity.home_switcher.findViewById(R.id.wifi_show_psw_checkBox);
		showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (isChecked) {
					getWifiPasswordEdit(SetupStateMachine.this).setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				} else
					getWifiPasswordEdit(SetupStateMachine.this).setTransformationMethod(PasswordTransformationMethod.getInstance());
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
				if (!isChecked && activity.getPasswordLevel() < 3) {
					getWifiApCheckBox(SetupStateMachine.this).setChecked(true);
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
				if (isChecked) {
					getWifiIpAddressEdit(SetupStateMachine.this).setEnabled(false);
					getSubnetMaskEdit(SetupStateMachine.this).setEnabled(false);
					getGatewayAddressEdit(SetupStateMachine.this).setEnabled(false);
					getDnsEdit(SetupStateMachine.this).setEnabled(false);
				} else {
					getWifiIpAddressEdit(SetupStateMachine.this).setEnabled(true);
					getSubnetMaskEdit(SetupStateMachine.this).setEnabled(true);
					getGatewayAddressEdit(SetupStateMachine.this).setEnabled(true);
					getDnsEdit(SetupStateMachine.this).setEnabled(true);
				}
			}
		});

		exportOkButton = (Button)activity.home_switcher.findViewById(R.id.export_ok_button);
		exportOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.lockOrientation();
				setup_state = 1210;
			}
		});

		exportCancelButton = (Button)activity.home_switcher.findViewById(R.id.export_cancel_button);
		exportCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setup_state = 0;
				activity.unlockOrientation();
				getUiHandler(SetupStateMachine.this).post(new Runnable() {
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
				activity.dle.stopRead = true;
			}
		});
		exportTextView = (TextView)activity.home_switcher.findViewById(R.id.ExportTextView);
		exportContainerLayout = ((FlowLayout)activity.findViewById(R.id.exportContainerLayout));
		exportContainerLayout.removeAllViews();

		View.OnTouchListener onItemClickListener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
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
