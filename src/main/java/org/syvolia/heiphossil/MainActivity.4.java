package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.CopyOnWriteArrayList;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONTokener;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity implements
        OnCustomButtonListener,
		AdapterView.OnItemClickListener,
        Animator.Invalidater,
        DialogDoneListener {

	public WifiManager wifiManager = null;
	public SectionsPagerAdapter sectionsPagerAdapter = null;
	public String updateFilePath;
	public String importFilePath;
	public String jsonFilePath;

	public String exportPrmFilePath;
	public String saveProtocolFilePath;
	public String editor_id;

	public boolean mGotAT = false;
	public StringBuilder logBuilder = new StringBuilder();

	public boolean show_finger = true;

	public ClientThread client = null;
	public Handler mHandler = new Handler();
	public PackageInfo packageInfo = null;
	public ViewFlipper home_switcher = null;
	public String password = "";

	public void addLog(String message) {
		PlaceholderFragment placeholderFragment = (PlaceholderFragment) getFragment(2);
		if (placeholderFragment == null) {
			return;
		}
		placeholderFragment.addLog(message);
	}

	public Parameter addParameterToRequestQueue(String id) {
		ClientThread client = this.client;
		if (client == null) {
			return null;
		}
		Parameter parameter = getParameterById(id);
		client.enqueueParameter(parameter);
		return parameter;
	}

	public void addSLog(String message, final int enabled) {
		if (logView == null) {
			logView = (TextView) home_switcher.findViewById(org.syvolia.heiphossil.R.id.textView12);
		}

		addTextViewLog(logView, message, enabled);
	}

	public void addTextViewLog(final TextView textView, String message, final int enabled) {
		if (textView == null)
			return;
		try {
			if (message == null) {
				logBuilder.setLength(0);
			} else {
				if (message.startsWith("\r\r")) {
					message = message.replace("\r\r", "");
					logBuilder.setLength(0);
				} else if (message.startsWith("\r")) {
					message = message.replace("\r", "");
					int pos = logBuilder.toString().lastIndexOf("\n");
					if (pos > 0) {
						pos++;
						if (pos <= logBuilder.length() - 1) {
							logBuilder.replace(pos, logBuilder.length(), "");
						}
					}
				}
				if (message.equals(""))
					return;
				logBuilder.append(message);
			}
			if (logBuilder != null) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							textView.setText(MainActivity.getLogBuilder(MainActivity.this));
						} catch (Exception e) {
						}
					}
				});
			}
		} catch (Exception e) {
		}
	}

	public TextView logView = null;

	public void appendSLog(final String text) {
		if (logBuilder != null) {
			MainActivity.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						if (logView.getMovementMethod() == null) {
							logView.setMovementMethod(new ScrollingMovementMethod());
						}
						logView.append(text);
						scrollMyScrollViewToSlot();
					} catch (Exception e) {
					}
				}

				private void scrollMyScrollViewToSlot() {
					ScrollView scrollView = (ScrollView) home_switcher.findViewById(org.syvolia.heiphossil.R.id.scrollView);
					scrollView.fullScroll(View.FOCUS_DOWN);
				}
			});
		}
	}

	public boolean validateParameter(Parameter parameter) {
		return client.isQueued(parameter);
	}

	public void apply_com_service(Parameter parameter, int value) {
		if (parameter == null)
			return;

        if (value == 0) {
            parameter.setValue(value);
            parameter.hidden = true;
            parameter.isUserChanged = true;
        } else {
            mHandler.post(new ConfirmCommandRunnable(this, parameter, value));
        }
	}

	/*
	 * SCAN LIST
	 */

	public void flattenSelectedItems(CopyOnWriteArrayList<ScanItem> items) {
		ScanItem foundItem;
		do {
			foundItem = null;
			for (ScanItem item : items) {
				if (item.marked) {
					foundItem = item;
					break;
				}
				if (item.children.size() > 0) {
					flattenSelectedItems(item.children);
				}
			}
			if (foundItem != null) {
				if (foundItem.children.size() > 0) {
					for (ScanItem childItem : foundItem.children) {
						childItem.marked = true;
					}
					flattenSelectedItems(foundItem.children);
				} else {
					items.remove(foundItem);
					if (items != client.scanItems) {
						foundItem.marked = false;
						client.scanItems.add(foundItem);
						notifyDataSetChanged(0);
					} else {
						foundItem.checked = false;
					}
				}
			}
		} while (foundItem != null);

		supportInvalidateOptionsMenu();
	}

	public void putScanItem(SharedPreferences.Editor editor, ScanItem childItem, String prefix) {
		editor.putInt(prefix + "inverter_children_count", childItem.children.size());
		editor.putString(prefix + "ip_address", childItem.name);
		editor.putString(prefix + "scan_list_description", childItem.detail);
		editor.putBoolean(prefix + "scan_list_ischecked", childItem.checked);
		editor.putInt(prefix + "scan_list_protocol", childItem.protocol);

		for (int i = 0; i < childItem.children.size(); i++) {
			String curPrefix = prefix + i + "_";
			putScanItem(editor, childItem.children.get(i), curPrefix);
		}
	}

	public final void shareLogText(TextView tv) {
		try {
			// Write it to a temp file
			File tmpShareFile = File.createTempFile("protocollog", ".txt", getExternalCacheDir());
			FileOutputStream fOut = new FileOutputStream(tmpShareFile);
			OutputStreamWriter myOutWriter = new OutputStreamWriter(fOut);
			myOutWriter.write(tv.getText().toString());
			myOutWriter.close();

			Uri tempUri = Uri.fromFile(tmpShareFile);
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.putExtra(Intent.EXTRA_STREAM, tempUri);
			shareIntent.setType("*/*");
			startActivityForResult(Intent.createChooser(shareIntent, "Share to"), 6);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void saveSettings() {
		SharedPreferences.Editor editor = getPreferences(Context.MODE_PRIVATE).edit();
		if (client != null) {
			editor.putInt("scan_list_size", client.scanItems.size());
			for (int i = 0; i < client.scanItems.size(); i++) {
				ScanItem item = client.scanItems.get(i);
				editor.putString("scan_list_ip_address_" + i, item.name);
				editor.putString("scan_list_description_" + i, item.detail);
				editor.putBoolean("scan_list_ischecked_" + i, item.checked);
				editor.putInt("scan_list_protocol_" + i, item.protocol);
				putScanItem(editor, item, i + "_");
			}
		}
		editor.putString("update_file_path", updateFilePath);
		editor.putString("export_file_path", exportPrmFilePath);
		editor.putString("import_file_path", importFilePath);
		editor.putString("save_protocol_file_path", saveProtocolFilePath);
		editor.putString("json_file_path", jsonFilePath);
		editor.putString("key0", password);
		editor.putString("editor_id", editor_id);

		if (packageInfo != null) {
			editor.putInt("versionCode", packageInfo.versionCode);
		}

		editor.putBoolean("sunways_at", mGotAT);
		editor.putBoolean("show_finger", show_finger);

		int counter = 0;
		for (SelectPair entry : array_5min_select) {
			editor.putBoolean("selected_" + counter, entry.selected);
			counter++;
		}

		counter = 0;
		for (SelectPair entry : array_extras) {
			editor.putBoolean("selected_extras_" + counter, entry.selected);
			counter++;
		}

		editor.commit();
	}

	public void actualizeSelectableElements(int selDcIn) {
		final int actualProtocolFlags = getActualProtocolFlags(selDcIn);
		boolean hasSelected = false;
		for (int i = 0; i < array_5min_select.length; i++) {
			if (actualProtocolFlags == 0 || (array_5min_select[i].value & 0x1e0 & actualProtocolFlags) == 0 || (array_5min_select[i].value & actualProtocolFlags & 0x21f) == 0) {
				array_5min_select[i].enabled = false;
			}else {
				array_5min_select[i].enabled = true;
			}
			if (array_5min_select[i].selected && array_5min_select[i].enabled) {
				hasSelected = true;
			}
		}
		if (!hasSelected) {
			switch (selDcIn) {
			case 0:
				array_5min_select[8].selected = true;
				break;
			case 1:
				array_5min_select[28].selected = true;
				break;
			case 2:
				array_5min_select[28].selected = true;
				break;
			case 3:
				array_5min_select[40].selected = true;
				break;
			case 4:
				array_5min_select[52].selected = true;
				break;
			}
		}
	}

	public void addAllSelectedToGroup(ScanItem group) {
		ScanItem foundItem;
		do {
			foundItem = null;
			for (ScanItem item : client.scanItems) {
				if (item.marked) {
					foundItem = item;
					break;
				}
			}
			if (foundItem != null) {
				client.scanItems.remove(foundItem);
				notifyDataSetChanged(0);
				group.addToGroup(foundItem);
				foundItem.marked = false;
			}

		} while (foundItem != null);
	}

	public void checkResourceParameters(final int protocolVersion, final boolean checkedRead, final boolean checkedWrite) {
		new Thread(new Runnable() {
			public void run() {
				Resources resources = getResources();
				InputStream inputStream = resources.openRawResource(org.syvolia.heiphossil.R.raw.factory_defaults);
				addSLog("Check parameters\n");
				clearRequestQueue();
				ArrayList<Parameter> checkParameters = new ArrayList<>();
				checkParameters.add(addParameterToRequestQueue(-339335369));
				checkParameters.add(addParameterToRequestQueue(2032446425));
				checkParameters.add(addParameterToRequestQueue(115357525));
				checkParameters.add(addParameterToRequestQueue(1757152077));

				checkParameters.add(addParameterToRequestQueue(1270937972));

				checkParameters.add(addParameterToRequestQueue(-31808256));
				checkParameters.add(addParameterToRequestQueue(-193741730));
				checkParameters.add(addParameterToRequestQueue(-573455664));
				checkParameters.add(addParameterToRequestQueue(-577723608));
				checkParameters.add(addParameterToRequestQueue(-1080336318));

				checkParameters.add(addParameterToRequestQueue(1929487783));
				checkParameters.add(addParameterToRequestQueue(1652159139));
				checkParameters.add(addParameterToRequestQueue(2108151990));
				checkParameters.add(addParameterToRequestQueue(-781788851));

				boolean wait = true;
				int count = 0;

				// only the first parameter not yet read decides whether to keep waiting
				while (wait) {
					wait = false;
					for (Parameter parameter : checkParameters) {
						if (!parameter.dirty) {
							if (!parameter.id.equals("flash_rtc.time_stamp")) {
								wait = true;
							}
							break;
						}
					}

					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
					}
					count++;

					if (count > 150){
						break;
					}
				}

				for (Parameter parameter : checkParameters) {
					MainActivity.this.addSLog(parameter.getTitle() + ": ");
					if (!parameter.dirty && !parameter.id.equals("flash_rtc.time_stamp")) {
						MainActivity.this.addSLog("timeout\n");
					} else {
						MainActivity.this.addSLog(parameter.getEdit() + "\n");
					}
				}

				JSONObject jsonObject = new JSONObject(new JSONTokener(inputStream));
				Iterator<String> keys = jsonObject.keys();
				while (keys.hasNext()) {
					MainActivity.this.addSLog("-");
					String key = keys.next();
					Parameter parameter = getParameterById(key);
					if (parameter == null) {
						MainActivity.this.addSLog("\nUnknown parameter " + key + "\n");
						continue;
					}
					if (!parameter.isWriteAllowed()) {
						continue;
					}
					if (!parameter.isReadAllowed()) {
						continue;
					}
					if (parameter.hash_code == 0x14c0e627) {
						continue;
					}
					addParameterToRequestQueue(parameter);
					int count2 = 0;
					while (!parameter.dirty) {
						count2++;
						if (count2 > 100) {
							MainActivity.this.addSLog("\nread timeout for " + parameter.getTitle() + "\n");
							MainActivity.this.addSLog("(" + parameter.id + ")\n");
							break;
						}
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
						}
					}
					clearRequestQueue();
					if (count2 >= 100) {
						continue;
					}

					JSONObject offline_child = getNormativeParameter(protocolVersion, parameter.hash_code);
					// skip parameters without a normative value and those on this list
					if (checkedWrite && (offline_child == null || parameter.id.startsWith("cs_map")
							|| parameter.id.startsWith("cs_neg")
							|| parameter.id.startsWith("wifi.")
							|| parameter.id.startsWith("power_mng.stop_discharge")
							|| parameter.id.startsWith("display_struct.")
							|| parameter.id.startsWith("io_board.")
							|| parameter.id.startsWith("flash_rtc.time_stamp_set")
							|| parameter.id.startsWith("battery.ah_capacity")
							|| parameter.id.startsWith("can_bus.requested_id")
							|| parameter.id.startsWith("last_successfull_flash_op")
							|| parameter.id.startsWith("bat_mng_struct.")
							|| parameter.id.startsWith("battery.")
							|| parameter.id.startsWith("power_mng.amp_hours")
							|| parameter.id.startsWith("power_mng.force")
							|| parameter.id.startsWith("dc_conv.")

							|| parameter.id.startsWith("flash_rtc.rtc_mcc")
							|| parameter.id.startsWith("cs_struct.is_tuned")
							|| parameter.id.startsWith("modbus.")
							|| parameter.id.startsWith("power_mng.soc_")
							|| parameter.id.startsWith("power_mng.minimum")
							|| parameter.id.startsWith("power_mng.maximum")
							|| parameter.id.startsWith("power_mng.stop_")
							|| parameter.id.startsWith("acc_conv.")
							|| parameter.id.startsWith("power_mng.bat_")
							|| parameter.id.startsWith("rb485")
					 )) {
						continue;
					}

					if (parameter.id.startsWith("energy.")){
						continue;
					}
					if (parameter.id.startsWith("com_service")){
						continue;
					}
					if (offline_child == null) {
						offline_child = (JSONObject) jsonObject.get(key);
					}

					switch (parameter.type) {
						case 0:
						case 1:
						case 2:
						case 3:
						case 4:
						case 5:
						case 11: {
							int oi = offline_child.getInt("value");
							if (parameter.getIntValue() != oi) {
								MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
								MainActivity.this.addSLog("("+parameter.id+")\n");
								MainActivity.this.addSLog("changed from " + oi + " to " + parameter.getEdit() + "\n");
							}else{
								if (checkedWrite) {
									MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
									MainActivity.this.addSLog("("+parameter.id+")\n");
									MainActivity.this.addSLog(" = " + parameter.getEdit() + "\n");
								}
							}

							break;
						}
						case 6: {
							float oi = (float) offline_child.getDouble("value");
							if (parameter.getFloatValue() != oi) {
								MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
								MainActivity.this.addSLog("("+parameter.id+")\n");
								MainActivity.this.addSLog("changed from " + oi + " to " + parameter.getEdit() + "\n");
							}else{
								if (checkedWrite) {
									MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
									MainActivity.this.addSLog("("+parameter.id+")\n");
									MainActivity.this.addSLog(" = " + parameter.getEdit() + "\n");
								}
							}

							break;
						}
						case 9: {
							String oi = offline_child.getString("value");

							if (!parameter.arrayToString().equals(oi)) {
								MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
								MainActivity.this.addSLog("("+parameter.id+")\n");
								MainActivity.this.addSLog("changed from " + oi + " to " + parameter.getEdit() + "\n");
							}else{
								if (checkedWrite) {
									MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
									MainActivity.this.addSLog("("+parameter.id+")\n");
									MainActivity.this.addSLog(" = " + parameter.getEdit() + "\n");
								}
							}

							break;
						}
						case 10: {
							boolean ob = offline_child.getBoolean("value");
							int oi = ob ? 1 : 0;
							if (oi != parameter.getIntValue()) {
								MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
								MainActivity.this.addSLog("("+parameter.id+")\n");
								MainActivity.this.addSLog(" changed from " + oi + " to " + parameter.getEdit() + "\n");
							}else{
								if (checkedWrite) {
									MainActivity.this.addSLog("\n"+parameter.getTitle()+"\n");
									MainActivity.this.addSLog("("+parameter.id+")\n");
									MainActivity.this.addSLog(" = " + parameter.getEdit() + "\n");
								}
							}
							break;
						}
					}
					parameter.isUserChanged = true;
				}
				MainActivity.this.addSLog("\ndone\n");
				clearRequestQueue();

				try {
					inputStream.close();
				} catch (IOException e) {
				}
			}

		}).start();
	}
}
