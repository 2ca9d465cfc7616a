package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.ListView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONParameter;
import org.syvolia.heiphossil.json.JSONTokener;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity implements OnCustomButtonListener, AdapterView.OnItemClickListener, Animator.Invalidater, DialogDoneListener {
	/*
	 * Members
	 */

	/** Local file path of the selected JSON file to be used. */
	public String jsonFilePath;

	/** Navigation items for the side bar drawer. */
	public NaviItem[] naviItems;

	/** Listview showing the navigation items of the side bar drawer. */
	public ListView listView;

	/** Shows the selector used to select data ranges for the power flow view. */
	public HistorySelector hs;

	/** Root JSON node of the meta data. */
	public JSONObject jsonData;

	/** Injected update menu entry. */
	public Parameter update_node;

	/** List of known devices. */
	public CopyOnWriteArrayList<DeviceItem> dev_list = new CopyOnWriteArrayList<DeviceItem>();

	public boolean inEdit = false;

	/** Data log exporter. */
	public DataLogExporter dle = new DataLogExporter(this);

	/** Network client thread instance. */
	public ClientThread client = null;

	public Parameter selectedParameter = null;

	public String connectionMessage = "";

	public String connectionName = "";

	// Selected date of the error log.
	public Calendar errors_log_date = Calendar.getInstance();

	public Calendar calendar = Calendar.getInstance();

	// Error data entries
	public ArrayList<ErrorObject> errorsList = new ArrayList<ErrorObject>();

	public ArrayList<FeedInObject> feedInArray = new ArrayList<FeedInObject>();
	public ArrayList<FeedInObject> dayArray = new ArrayList<FeedInObject>();
	public ArrayList<FeedInObject> monthArray = new ArrayList<FeedInObject>();
	public ArrayList<FeedInObject> yearArray = new ArrayList<FeedInObject>();

	// Timestamp of the last parsed error entry.
	public int errorCount = 0;

	public String[] alarmNames = null;
	public String[] alarmDescriptions = null;

	public PackageInfo packageInfo = null;

	// -- scanned JSON tree members -- //
	// mapped parameter by id
	public ArrayList<Parameter> parameters = new ArrayList<Parameter>();

	// Language specific JSON object.
	public JSONObject jsonRoot = null;

	// temporary array with all parameter nodes as JSONParameters of the control
	// part
	public ArrayList<JSONParameter> controlParams = new ArrayList<JSONParameter>();
	public int controlCount = 0;

	/**
	 * Parses the errors data read out from the inverter.
	 */
	public final void parseErrorList(Parameter param, char packet[], int size) {
		Log.i("Heiphoss", String.format("Error list length %d", size));

		boolean found_error = false;
		int offset = 4;
		while (offset <= size - 12) {
			int code = packet[offset++] << 8;
			code = (code | packet[offset++]) << 8;
			code = (code | packet[offset++]) << 8;
			code = (code | packet[offset++]);

			int timeStamp = packet[offset++] << 8;
			timeStamp = (timeStamp | packet[offset++]) << 8;
			timeStamp = (timeStamp | packet[offset++]) << 8;
			timeStamp = (timeStamp | packet[offset++]);
			/* end of list ? */
			errorCount = timeStamp;
			if (timeStamp == 0) {
				break;
			}

			int localTime = packet[offset++] << 8;
			localTime = (localTime | packet[offset++]) << 8;
			localTime = (localTime | packet[offset++]) << 8;
			localTime = (localTime | packet[offset++]);
			int utcOffset = localTime - timeStamp;

			int value1 = packet[offset++] << 8;
			value1 = (value1 | packet[offset++]) << 8;
			value1 = (value1 | packet[offset++]) << 8;
			value1 = (value1 | packet[offset++]);

			int value2 = packet[offset++] << 8;
			value2 = (value2 | packet[offset++]) << 8;
			value2 = (value2 | packet[offset++]) << 8;
			value2 = (value2 | packet[offset++]);

			HistorySelector selector = getCurrentFragment().historySelector;
			if (selector != null) {
				if ((!selector.showPrmSwitch
						.isChecked() && code == 115/* PRM Event */))
					continue;
			}

			/* search event in errors list */
			ErrorObject newEvent = findErrorObject(code, timeStamp, value1, value2, localTime);
			/* if event not found */
			if (newEvent == null) {
				errorsList.add(new ErrorObject(this, code, getFaultStringFromIndex(code),
						getFaultDescriptionFromIndex(code), timeStamp, utcOffset, value1, value2, localTime));
				found_error = true;
			}
		}

		if (found_error) {
			/* sort entries by time */
			Collections.sort(errorsList, new Comparator<ErrorObject>() {
				@Override
				public int compare(ErrorObject lhs, ErrorObject rhs) {
					if (lhs == null || rhs == null) {
						return 0;
					}
					if (lhs.timestamp > rhs.timestamp) {
						return -1;
					} else if (lhs.timestamp == rhs.timestamp) {
						return 0;
					} else {
						return 1;
					}
				}
			});

			/* verify if the last entry is from the selected date */
			Calendar calendar = Calendar.getInstance();
			calendar.setTimeZone(TimeZone.getTimeZone("UTC"));
			calendar.setTimeInMillis(errorCount * 1000L);

			if (errors_log_date.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
					&& errors_log_date.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR)) {
				param.setValue(errorCount);
				param.hidden = true;
				param.isUserChanged = true;
			}
		}
	}

	public final String getPrecisionSuffix(double imp) {
		int acc = 0;
		while (imp < 1 && acc < 5) {
			imp *= 10;
			acc++;
		}
		return ("." + acc);
	}

	public final void parseHistoryData(Parameter param, DataLogIndex dataLogIndex, char packet[], int size, int channel_index) {
		int timestamp = 0, acc = 0;
		boolean got_new_value = false;
		boolean has_new_data = false;

		/* power flow data ? */
		if (dataLogIndex.type == 1) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			boolean bulk_channel = (channel_index == 3 || channel_index == 6);
			int offset = 4;
			int last_timestamp = 0;
			while (true) {
				if (timestamp != 0 && !bulk_channel) {
					/* check for msg truncation */
					if (offset > size - 5) {
						last_timestamp = timestamp;
						break;
					}
					/* step back from the previous timestamp in units of 5 minutes */
					timestamp -= packet[offset++] * 300;
				} else {
					/* check for msg truncation */
					if (offset > size - 8) {
						last_timestamp = timestamp;
						break;
					}
					/* get timestamp value */
					timestamp = packet[offset++] << 8;
					timestamp = (timestamp | packet[offset++]) << 8;
					timestamp = (timestamp | packet[offset++]) << 8;
					timestamp = (timestamp | packet[offset++]);
				}

				/* check if timestamp is in valid range: after 1.1.2017 */
				if (timestamp < 1483228800) {
					break;
				}

				/* extract float value */
				acc = (packet[offset++] << 8);
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]);

				FeedInObject fio = getFeedInObject(timestamp);
				if (fio == null) {
					fio = new FeedInObject(timestamp, Float.intBitsToFloat(acc), dataLogIndex.valueIndex);
					feedInArray.add(fio);
				} else {
					fio.setData(Float.intBitsToFloat(acc), dataLogIndex.valueIndex);
				}

				has_new_data = true;
			}

			// Sort the Feed-in data list only if data arrived.
			if (has_new_data) {
				sortFeedInList(feedInArray);
			}

			dle.notifyDataReceived(param);

			/* request missing data points of the selected day */
			if (dle.isReady) {
				// Get the Feed-in value in steps of 5 minutes and check if we don't
				// have
				// this point yet. Request this spot explicitly if does not exist
				// already.
				while (last_timestamp / 86400 == errors_log_date.getTimeInMillis() / 1000L / 86400L) {
					last_timestamp -= 300;
					FeedInObject tFio = getFeedInObject(last_timestamp);
					if (tFio == null || Float.isNaN(tFio.values[dataLogIndex.valueIndex])) {
						param.setValue(last_timestamp);
						param.lastRequestTime = 0;
						param.isUserChanged = true;
						param.enabled = true;
						break;
					}
				}
			}

			/* if Feed-in fragment visible update UI */
			if (hs != null) {
				hs.notifyDataChanged();
			}
		}

		/* periodical feed-in */
		else if (dataLogIndex.type == 2) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
			Log.i("Heiphoss", String.format("day list length %d from %s", size, param.getTitle()));
			int offset = 4;
			boolean request_more = false;
			while (true) {
				/* check for msg truncation */
				if (offset > size - 8) {
					request_more = got_new_value;
					break;
				}
				/* get timestamp value */
				timestamp = packet[offset++] << 8;
				timestamp = (timestamp | packet[offset++]) << 8;

				timestamp = (timestamp | packet[offset++]) << 8;
				timestamp = (timestamp | packet[offset++]);

				/* check if timestamp is in valid range: after 1.1.2017 */
				if (timestamp < 1483228800) {
					timestamp = 0;
					break;
				}

				/* extract float value */
				acc = (packet[offset++] << 8);
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]);

				Log.i("Heiphoss", sdf.format(timestamp * 1000L) + " " + Float.intBitsToFloat(acc)
						+ "(" + String.format("0x%x", acc) + ")");


				/* check if historySelector was created in Views yet */
				if (hs != null && hs.fiv != null) {
					boolean displayed = false;
					switch (this.hs.fiv.feed_view) {
						case 1:
							if (isDateWithinDays(timestamp, 7)) {
								displayed = true;
							}
							break;
						case 2:
							if (isDateWithinDays(timestamp, 31)) {
								displayed = true;
							}
							break;
					}

					/* if displayed get class instance and update value */
					if (displayed) {
						FeedInObject dio = getDayObject(timestamp);
						got_new_value = true;
						float value = Float.intBitsToFloat(acc);
						if (dio == null) {
							dio = new FeedInObject(timestamp, value, dataLogIndex.valueIndex);
							dayArray.add(dio);
						} else if (dio.getData(dataLogIndex.valueIndex) != value) {
							dio.setData(value, dataLogIndex.valueIndex);
						}
						continue;
					}
				}
				break;
			}
			sortFeedInList(dayArray);
			dle.notifyDataReceived(param);
			/* request data of the previous day */
			if (request_more && dle.isReady) {
				int foo = timestamp - 3600 * 24;
				Log.i("Heiphoss", "request more data from " + sdf.format(foo * 1000L));
				param.setValue(foo);
				param.lastRequestTime = 0;
				param.hidden = true;
				param.isUserChanged = true;
			} else {
				Log.i("Heiphoss", "the last date is too old");
			}
			/* update UI */
			if (hs != null) {
				hs.notifyDataChanged();
			}
		}

		/* monthly feed-in */
		else if (dataLogIndex.type == 3) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			int offset = 4;
			while (true) {
				/* check for msg truncation */
				if (offset > size - 8)
					break;
				/* get timestamp value */
				timestamp = packet[offset++] << 8;
				timestamp = (timestamp | packet[offset++]) << 8;
				timestamp = (timestamp | packet[offset++]) << 8;
				timestamp = (timestamp | packet[offset++]);

				/* check if timestamp is in valid range: after 1.1.2017 */
				if (timestamp < 1483228800) {
					timestamp = 0;
					got_new_value = false;
					break;
				}

				/* extract float value */
				acc = (packet[offset++] << 8);
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]);

				/* check if historySelector and FeedView were created yet */
				if (hs == null || hs.fiv == null) {
					got_new_value = false;
					break;
				}
				/* check if data is within display range */
				if (isDateWithinDays(timestamp, 366)) {
					FeedInObject dio = getMonthObject(timestamp);
					got_new_value = true;
					float value = Float.intBitsToFloat(acc);
					if (dio == null) {
						dio = new FeedInObject(timestamp, value, dataLogIndex.valueIndex);
						monthArray.add(dio);
					} else if (dio.getData(dataLogIndex.valueIndex) != value) {
						dio.setData(Float.intBitsToFloat(acc), dataLogIndex.valueIndex);
					}
				} else {
					got_new_value = false;
					break;
				}
			}
			sortFeedInList(monthArray);
			dle.notifyDataReceived(param);
			/* request data of the previous month */
			if (got_new_value && dle.isReady) {
				calendar.setTimeInMillis(timestamp * 1000L);
				calendar.add(Calendar.MONTH, -1);
				timestamp = (int)(calendar.getTimeInMillis() / 1000);
				param.setValue(timestamp);
				param.lastRequestTime = 0;
				param.hidden = true;
				param.isUserChanged = true;
			}
			/* update UI */
			if (hs != null) {
				hs.notifyDataChanged();
			}
		}

		/* annual feed-in */
		else if (dataLogIndex.type == 4) {
			SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			int offset = 4;
			while (true) {
				/* check for msg truncation */
				if (offset > size - 8)
					break;
				/* get timestamp value */
				timestamp = packet[offset++] << 8;
				timestamp = (timestamp | packet[offset++]) << 8;
				timestamp = (timestamp | packet[offset++]) << 8;
				timestamp = (timestamp | packet[offset++]);
				/* check if timestamp is in valid range: after 1.1.2017 */
				if (timestamp < 1483228800) {
					break;
				}
				/* extract float value */
				acc = (packet[offset++] << 8);
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]) << 8;
				acc = (acc | packet[offset++]);
				/* check if historySelector and FeedView were created yet */
				if (hs == null || hs.fiv == null) {
					break;
				}

				FeedInObject dio = getYearObject(timestamp);
				float value = Float.intBitsToFloat(acc);
				if (dio == null) {
					dio = new FeedInObject(timestamp, value, dataLogIndex.valueIndex);
					yearArray.add(dio);
				} else if (dio.getData(dataLogIndex.valueIndex) == value) {
					break;
				} else {
					dio.setData(value, dataLogIndex.valueIndex);
				}
			}
			sortFeedInList(yearArray);
			dle.notifyDataReceived(param);
			/* update UI */
			if (hs != null) {
				hs.notifyDataChanged();
			}
		}
	}

	public final void updateDeviceList(Parameter param) {
		if (param.array.length < 44) return;
		int offset = 0;

		String value;
		/* get device id: bytes [0, 4) */
		int id = Parameter.extractFromArray(param.array, offset, 4);
		/* check existing entries at list for entry */
		DeviceItem item = null;
		for (DeviceItem dev : dev_list) {
			if (dev.id == id) {
				item = dev;
				break;
			}
		}
		/* get device name byte range [4, 28) */
		value = Parameter.extractString(param.array, 4, 24);
		if (item == null) {
			item = new DeviceItem();
			item.id = id;
			if (dev_list.size() > 0 && client.demoNameParameter != null && value.equals(client.demoNameParameter.getEdit())) {
				DeviceItem first_item = dev_list.get(0);
				dev_list.set(0, item);
				dev_list.add(first_item);
			} else {
				dev_list.add(item);
			}
		}
		item.name = value;
		item.p_ac = Float.intBitsToFloat(Parameter.extractFromArray(param.array, 28, 4));
		item.p_bat = Float.intBitsToFloat(Parameter.extractFromArray(param.array, 32, 4));
		item.soc = Float.intBitsToFloat(Parameter.extractFromArray(param.array, 36, 4));

		int value_index = Parameter.extractFromArray(param.array, 40, 2);
		item.fault_index = value_index;
		if (value_index > 0) item.fault_index_txt = getFaultStringFromIndex(value_index);
		else item.fault_index_txt = "";
		item.bit_mask = ((int) (param.array[42]) & 0xFF);
		item.state = (int) (param.array[43]) & 0xFF;
		item.state_txt = getPrimaryStateStringFromIndex(item.state);
		item.p_s0 = Float.intBitsToFloat(Parameter.extractFromArray(param.array, 44, 4));
		param.lastRequestTime = 0L;

		/* get SVN version */
		if (param.array.length < 80) {
			item.svnversion = "";
			item.inverter_sn = "";
			return;
		}
		value = Parameter.extractString(param.array, 48, 16);
		item.svnversion = value;
		/* get inverter serial number */
		value = Parameter.extractString(param.array, 64, 16);
		item.inverter_sn = value;
		item.packages = Parameter.extractFromArray(param.array, 80, 4);

		// bms version
		item.bms_sw_version = Parameter.extractFromArray(param.array, 84, 4);
	}

	/**
	 * Returns if battery soc update is due soon.
	 *
	 * @param index 0 for the main battery, otherwise the index of the additional battery plus one.
     * @return true if certain battery item should refresh the update display.
     */
	public boolean isBatterySocUpdateDue(int index) {
		Parameter last_soc_update_since;
		if (index == 0) {
			last_soc_update_since = getParameterById("battery.soc_update_since");
		} else {
			last_soc_update_since = getParameterById("battery_placeholder[" + (index - 1) + "].soc_update_since");
			// For additional batteries the battery count parameter needs to be
			// considered.
			Parameter battery_count = getParameterById("power_mng.n_batteries");
			if (battery_count != null) {
				if (!battery_count.dirty || battery_count.getIntValue() < index + 1) {
					return false;
				}
			} else {
				return false;
			}
		}
		if (last_soc_update_since != null) {
			if (last_soc_update_since.dirty && last_soc_update_since.getFloatValue() < 10) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns whether the given type name denotes an integer type.
	 */
	public boolean isIntegerType (String value) {
		return (value.equals("t_int8") || value.equals("t_int16") || value.equals("t_int32") ||
				value.equals("t_uint8") || value.equals("t_uint16") || value.equals("t_uint32"));
	}

	/**
	 * Convenience method to check if time has exceeded certain number of days.
	 * @param time timestamp that shall be verified below value days.
	 * @param diff number of days
	 * @return true if timestamp within days difference to errors log_date.
     */
	public boolean isDateWithinDays(int time, int diff) {
		int log_date = (int)(errors_log_date.getTimeInMillis() / 1000) / 86400;
		int current_date = time / 86400;
		return log_date >= current_date && log_date - current_date <= diff;
	}

	/**
	 * Convenience method to check if specified time equals the date of error
	 * page. Does not compare time just days and years.
	 * @param time timestamp in seconds
     * @return true if the timestamp lies on the date of the error log.
     */
	public boolean isSameDayAsErrorsLog(int time) {
		calendar.setTimeInMillis(time * 1000L);
		return (errors_log_date.get(Calendar.YEAR) == calendar.get(Calendar.YEAR)
				&& errors_log_date.get(Calendar.DAY_OF_YEAR) == calendar.get(Calendar.DAY_OF_YEAR));
	}

	public void loadScanItem(SharedPreferences prefs, ScanItem item, String path) {
		int childCount = prefs.getInt(path + "inverter_children_count", 0);
		if (item.name.equals("")) {
			item.name = prefs.getString(path + "ip_address", "");
			item.detail = prefs.getString(path + "scan_list_description", "");
			item.checked = prefs.getBoolean(path + "scan_list_ischecked", false);
			item.protocol = prefs.getInt(path + "scan_list_protocol", 0);
		}
		if (childCount > 0) {
			item.children = new CopyOnWriteArrayList<>();
			for (int i = 0; i < childCount; ++i) {
				ScanItem sub_item = new ScanItem("", "", 0);
				String tpath = path + i + "_";
				loadScanItem(prefs, sub_item, tpath);
				item.children.add(sub_item);
			}
		}
	}

	public void loadMetaAndControls() {
		InputStream in = null;

		// Load specified meta file or default.
		if (jsonFilePath != null) {
			File meta_file = new File(jsonFilePath);
			if (meta_file.exists()) {
				try {
					in = new FileInputStream(meta_file);
				} catch (FileNotFoundException e) {
				}
			}
		}

		if (in == null) in = getResources().openRawResource(R.raw.meta);

		// Load the language specific JSON file.
		String language = Locale.getDefault().getLanguage();
		Log.i("Heiphoss", "Device language: " + language);

		InputStream lang_raw;
		if (language.equals("de")) {
			lang_raw = getResources().openRawResource(R.raw.de);
		} else if (language.equals("fr")) {
			lang_raw = getResources().openRawResource(R.raw.fr);
		} else if (language.equals("pt")) {
			lang_raw = getResources().openRawResource(R.raw.pt);
		} else {
			lang_raw = getResources().openRawResource(R.raw.en);
		}
		if (lang_raw != null) {
			jsonRoot = new JSONObject(new JSONTokener(lang_raw));
		}

		// Generate JSONObject of commandos.
		jsonData = new JSONObject(new JSONTokener(in));

		// flatten list of functions with base parameter control.
		JSONObject functions = jsonData.getJSONObject("control");
		controlCount = 0;
		check_obj(functions, "control", controlParams, null);
		// Sort the list of control parameters by id.
		if (controlParams.size() > 0) {
			Collections.sort(controlParams, new Comparator<JSONParameter>(){
				@Override
				public int compare(JSONParameter lhs, JSONParameter rhs) {
					return lhs.id.compareTo(rhs.id);
				}
			});
		}

		buildParameterTree(controlParams, parameters, null);

		// Inject the device Update entry.
		update_node = new Parameter(
				"", "Update", 0, "", 8, this);
		update_node.setID("injected_update_node");
		update_node.setAccess("r-r-r-");
		// Add Update entry at parameter of settings object.
		Parameter setting_object = getParameterById("settings");
		setting_object.children_array.add(update_node);
		update_node.root = setting_object;
	}
}
