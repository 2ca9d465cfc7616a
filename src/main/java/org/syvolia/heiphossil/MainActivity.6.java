package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.LocationManager;
import android.os.Handler;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.ActionMenuItemView;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONTokener;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity
		implements
		OnCustomButtonListener, AdapterView.OnItemClickListener, Animator.Invalidater, DialogDoneListener {

	public static int DATA_LOG_REQUEST_ERROR = 0;
	public static int DATA_LOG_REQUEST_MINUTES = 22;
	public static int DATA_LOG_REQUEST_DAY = 29;
	public static int DATA_LOG_REQUEST_MONTH = 36;

	public String extractParentPath(String fullName) {
		if (fullName == null)
			return fullName;
		int lastSeparatorIndex = fullName.lastIndexOf("/");
		return (lastSeparatorIndex > 0) ? fullName.substring(0, lastSeparatorIndex) : fullName;
	}
	
	public PlaceholderFragment findFragmentByIndex(int index) {
		Fragment f = getFragment(index);
		return (PlaceholderFragment) f;
	}

	/**
	 * The {@link ViewPager} that will host the section contents.
	 */
    public static ViewPager mViewPager;

    public ActionMenuItemView menuItemView;

    public HistorySelector hs;

    public boolean busy = false;
    public long data_log_last_response_time = 0;
	public boolean inEdit = false;

	public enum INVERTER_CLASS {
		unknown,
		demo,
		xpt,
		heiphoss, ac, at, nt, nt10k, pt,
	}
	public INVERTER_CLASS inverterClass = INVERTER_CLASS.xpt;

	public ClientThread client = null;
	public Handler mHandler = new Handler();

	public Parameter selectedParameter = null;

	public String connectionMessage = "";
	public String connectionName = "";

	public ArrayList<FeedInObject> feedInArray = new ArrayList<>();
	public ArrayList<FeedInObject> dayArray = new ArrayList<>();
	public ArrayList<FeedInObject> monthArray = new ArrayList<>();
	public ArrayList<FeedInObject> yearArray = new ArrayList<>();

	public ArrayList<Parameter> parameters = new ArrayList<>();

	public String[] alarmNames = null;
	public String[] alarmDescriptions = null;
	public String getPowerLimitSourceFromIndex(int i) {
		try {
			if (alarmDescriptions == null)
				alarmDescriptions = this.getApplicationContext().getResources().getStringArray(R.array.limit_names);
			if (i < alarmDescriptions.length) {
				return alarmDescriptions[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "limit " + i;
	}

	public String getPrimaryStateStringFromIndex(int i) {
		try {
			if (alarmNames == null)
				alarmNames = this.getApplicationContext().getResources().getStringArray(R.array.primary_states);
			if (i < alarmNames.length) {
				return alarmNames[i];
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "state " + i;
	}

	public String[] fault_names = null;
	public String[] fault_descriptions = null;
	public String getFaultStringFromIndex(int i) {
		if (fault_names == null)
			fault_names = getResources().getStringArray(R.array.faults);

		if (i < fault_names.length) {
			return fault_names[i];
		}

		return "fault " + i;
	}

	public int getFaultsCount() {
		if (fault_names == null)
			fault_names = getResources().getStringArray(R.array.faults);
		return fault_names.length;
	}

	public String getFaultDescriptionFromIndex(int i) {
		if (fault_descriptions == null)
			fault_descriptions = getResources().getStringArray(R.array.fault_descriptions);

		if (i < fault_descriptions.length) {
			return fault_descriptions[i];
		}

		return "No description available";
	}

	public int getCurrentTabPosition() {

		return mViewPager.getCurrentItem();
	}

	public Parameter getActualParameterRoot() {
		return selectedParameter;
	}

	/**
	 * device type bits of the connected item combined with the table bit of the given view scheme
	 */
	public int getActualProtocolFlags(int scheme) {
		int device_protocol = 0;
		if (client != null) {
			ScanItem scanner = client.currentItem;
			if (scanner != null) {
				switch (scanner.protocol) {
					case 1:
					case 10:
						if (inverterClass == INVERTER_CLASS.heiphoss)
							device_protocol = 2;
						else if (inverterClass == INVERTER_CLASS.xpt)
							device_protocol = 1;
						else
							device_protocol = 512;
						break;
					case 2:
						device_protocol = 4;
						break;
					case 3:
						device_protocol = 8;
						break;
					case 4:
						device_protocol = 16;
						break;
					default:
						break;
				}

				switch (scheme) {
					case 0:
						device_protocol |= 0x20;
						break;
					case 1:
					case 2:
						device_protocol |= 0x40;
						break;
					case 3:
						device_protocol |= 0x80;
						break;
					case 4:
						device_protocol |= 0x100;
						break;
				}
			}
		}

		return device_protocol;
	}

	public PlaceholderFragment getCurrentFragment() {

		int position = getCurrentTabPosition();
		return findFragmentByIndex(position);

	}

	public int getDataLoggerIdByIndex(int index) {
		if (index >= data_log_request_ids.length)
			return 0;
		return data_log_request_ids[index];
	}

	public DataLogIndex getDataLoggerIndex(int key) {
		for (int i = 0; i < data_log_request_ids.length; i++)
			if (key == data_log_request_ids[i]) {
				DataLogIndex result = new DataLogIndex();
				if (i <= DATA_LOG_REQUEST_ERROR)
					result.period = 0;
				else if (i <= DATA_LOG_REQUEST_MINUTES)
					result.period = 1;
				else if (i <= DATA_LOG_REQUEST_DAY)
					result.period = 2;
				else if (i <= DATA_LOG_REQUEST_MONTH)
					result.period = 3;
				else
					result.period = 4;
				result.selectIndex = 0;
				int aLong = array_5min_select.length;
				for (int x = 0;x < aLong;x++) {
					if (array_5min_select[x].flags == data_log_request_ids[i]) {
						result.selectIndex = x;
						return result;
					}
				}
				result.selectIndex = -1;
				return result;
			}
		return null;
	}

	public Parameter getDataLoggerParameterByIndex(int i) {
		if (i < data_log_request_ids.length)
			return getParameterById(data_log_request_ids[i]);
		return null;
	}

	public FeedInObject getDayObject(int u) {
		for (FeedInObject fio : dayArray) {
			if (fio.timestamp == u) {
				return fio;
			}
		}
		return null;
	}

	public FeedInObject getFeedInObject(int u) {
		for (FeedInObject fio : feedInArray) {
			if (fio.timestamp == u) {
				return fio;
			}
		}
		return null;
	}

	public int flashParamsStatus = -1;

	public int getFlashParamsStatus() {
		return flashParamsStatus;
	}

	public Fragment getFragment(int sectionNumber) {
		List<Fragment> fragments = getSupportFragmentManager().getFragments();
		if (fragments == null)
			return null;
		try {
			for (Fragment f : fragments) {
				if (f == null)
					return null;
				if (((PlaceholderFragment) f).sectionNumber == sectionNumber)
					return f;
			}
		} catch (Exception e) {}

		return null;
	}

    public int getPasswordLevel() {
        if (password == null)
            return 0;
        if (password.equals("********"))
            return 1;
        if (password.equals("installer"))
            return 2;
        if (password.equals("installer1"))
            return 2;
        if (password.equals("heiphoss"))
            return 3;
        return 0;
	}

	public ArrayList<String> getGroups() {
		ArrayList<String> result = new ArrayList<>();
		for (ScanItem scanner : client.scanItems) {
			if ((scanner.children.size() > 0)||(scanner.protocol == 11))
			{
				result.add(scanner.name);
			}
		}
		return result;
	}

	public boolean getIsInEdit() {
		return inEdit;
	}

	public String getLastKnownDescription() {
		return connectionName;
	}

	public String getLastKnownIp() {
		return connectionMessage;
	}

	public FeedInObject getMonthObject(int u) {
		for (FeedInObject fio : monthArray) {
			if (fio.timestamp == u) {
				return fio;
			}
		}
		return null;
	}

	public FeedInObject getYearObject(int u) {
		for (FeedInObject fio : yearArray) {
			if (fio.timestamp == u) {
				return fio;
			}
		}
		return null;
	}

	/**
	 * reads the raw json resource and returns the entry whose key names the parameter with the given hash code.
	 * the search stops at the first key without a known parameter.
	 */
	public JSONObject getNormativeParameter(int resourceId, int hashCode) {
		InputStream stream = getResources().openRawResource(resourceId);
		JSONObject root = new JSONObject(new JSONTokener(stream));
		Iterator keys = root.keys();
		JSONObject result = null;
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Parameter parameter = getParameterById(key);
			if (parameter == null)
				break;
			if (parameter.hash_code == hashCode) {
				result = (JSONObject) root.get(key);
				break;
			}
		}
		try {
			stream.close();
		} catch (IOException e) {}
		return result;
	}


    public String getPageTitle(int position) {
		Locale l = Locale.getDefault();
				CharSequence[] titles = getResources().getStringArray(
						R.array.page_titles);
				if (titles.length > position) {
					return titles[position].toString().toUpperCase(l);
				}
		return null;
    }

	/**
	 * return reference to parameter by id
	 */
	public Parameter getParameterById(int id) {
		return findByHashCode(id, parameters);
	}

    /**
     * search and return parameter by index from filtered list
     * allowed index are between "0" and "parameters filtered count", else null
     */
	public Parameter getParameterByIndex(int index, ArrayList<Parameter> parameters) {
		if (parameters != null)
			if (index < parameters.size()) {
				int i = -1;
				for (Parameter p : parameters) {
					if (p.isReadAllowed()) {
						i++;
						if (i == index)
							return p;
					}
				}
			}

		return null;
	}

	public boolean isBatteryAllowed(int index) {
		if (password == null)
			return false;
		if (index == 7) {
			if (password.equals("installer1"))
				return true;
		}
		return false;
	}


	public boolean isDataLogParameter(Parameter p) {
		for (int i : data_log_request_ids) {
			if (Integer.valueOf(i) == p.hash_code)
				return true;
		}
		return false;
	}

    public boolean isDemo() {
        if (client == null)
            return false;
        return client.isDemo();
    }

	public boolean isFeedIn5MinRequestDone() {
		data_log_last_response_time = System.currentTimeMillis();
		for (int i=1; i < data_log_request_ids.length; i++) {
			Parameter parameter = getParameterById(data_log_request_ids[i]);
			if (parameter != null)
				if ((parameter.isUserChanged)||(parameter.enabled)) {
					busy = true;
					return false;
				}
		}
		busy =false;
		return true;
	}

public boolean isFragmentActive(int tabPosition) {
	Fragment f = findFragmentByIndex(tabPosition);
	if (f == null) {
		return false;
	}
	return f.isResumed();
}


public boolean isPasswordOk() {
	return getPasswordLevel() > 0;
}

/**
 * stores the forecast tables and factors; table values come as little endian floats of 4 bytes each
 */
public boolean is_forecast_parameter(Parameter parameter)
{
	if (parameter == null)
		return false;
	switch (parameter.hash_code)
	{
		case -546397919:
			if (client.currentItem.protocol == 10)
				System.arraycopy(tableA, 0, floatsA, 0, floatsA.length);
			else
			for (int i=0; i<floatsA.length;i++)
			{
				int offset = 3+i*4;
				if (parameter.array == null)
					break;
				if (offset >= parameter.array.length)
					break;
				floatsA[i] = Float.intBitsToFloat(
						((parameter.array[offset] & 0xff) << 24) |
								((parameter.array[(offset - 1)] & 0xff) << 16)
								| ((parameter.array[(offset - 2)] & 0xff) << 8)
								| (parameter.array[(offset - 3)] & 0xff)
				);
			}
			return true;
		case 990669395:
			if (client.currentItem.protocol == 10)
				System.arraycopy(tableB, 0, floatsB, 0, floatsB.length);
			else
			for (int i=0; i<floatsB.length;i++)
			{
				int offset = 3+i*4;
				if (parameter.array == null)
					break;
				if (offset >= parameter.array.length)
					break;
				floatsB[i] = Float.intBitsToFloat(
						((parameter.array[offset] & 0xff) << 24) |
								((parameter.array[(offset - 1)] & 0xff) << 16)
								| ((parameter.array[(offset - 2)] & 0xff) << 8)
								| (parameter.array[(offset - 3)] & 0xff)
				);
			}
			return true;
		case -1647761494:
			if (client.currentItem.protocol == 10)
				System.arraycopy(tableC, 0, cellVoltages, 0, cellVoltages.length);
			else
			for (int i=0; i<cellVoltages.length;i++)
			{
				int offset = 3+i*4;
				if (parameter.array == null)
					break;
				if (offset >= parameter.array.length)
					break;
				cellVoltages[i] = Float.intBitsToFloat(
						((parameter.array[offset] & 0xff) << 24) |
								((parameter.array[(offset - 1)] & 0xff) << 16)
								| ((parameter.array[(offset - 2)] & 0xff) << 8)
								| (parameter.array[(offset - 3)] & 0xff)
				);
			}
			return true;
		case -563546579:
			if (client.currentItem.protocol == 10)
				System.arraycopy(tableD, 0, floatsD, 0, floatsD.length);
			else
			for (int i=0; i<floatsD.length;i++)
			{
				int offset = 3+i*4;
				if (parameter.array == null)
					break;
				if (offset >= parameter.array.length)
					break;
				floatsD[i] = Float.intBitsToFloat(
						((parameter.array[offset] & 0xff) << 24) |
								((parameter.array[(offset - 1)] & 0xff) << 16)
								| ((parameter.array[(offset - 2)] & 0xff) << 8)
								| (parameter.array[(offset - 3)] & 0xff)
				);
			}
			return true;
		case -257934816:
			if (client.currentItem.protocol == 10)
				forecastScale = 0.65f;
			else
				forecastScale = parameter.getFloatValue();
			return true;
		case 1270937972:
			if (client.currentItem.protocol == 10)
				forecastCap = 6000.0f;
			else
				forecastCap = parameter.getFloatValue();
			return true;
	}
	return false;
}

	public void exportDataLog(String savePath2)
	{
		SimpleDateFormat sdf =
				new SimpleDateFormat("dd.MM.yyyy HH:mm");
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

		try {
			FileWriter writer = new FileWriter(savePath2);
			writer.write("Date");
			for(int i = 0; i<array_5min_select.length; i++)
				if (array_5min_select[i].selected)
				{
					boolean inrange = true;
					switch (hs.fiv.feed_view)
					{
						case 0:
							inrange = (array_5min_select[i].value & 0x20) != 0;
							break;
						case 1:
						case 2:
							inrange = (array_5min_select[i].value & 0x40) != 0;
							break;
						case 3:
							inrange = (array_5min_select[i].value & 0x80) != 0;
							break;
						case 4:
							inrange = (array_5min_select[i].value & 0x100) != 0;
							break;
					}
					if (inrange)
						writer.write("," + array_5min_select[i].label);
				}
			writer.write("\n");
			switch (hs.fiv.feed_view) {
				case 0:
					for (int size = feedInArray.size()-1; size >= 0; size--) {
						FeedInObject fi = (FeedInObject) feedInArray.get(size);
						writer.write(sdf.format(new Date(fi.timestamp * 1000L)));
						//<writeLine>
						for(int i = 0; i<fi.values.length; i++)
							if (array_5min_select[i].selected && ((array_5min_select[i].value & 0x20) != 0))
							{
								writer.write(","+ String.valueOf(hs.fiv.combData(fi, i)).replace(",", "."));
							}

						//</writeLine>
						writer.write("\r\n");
					}
					break;
				case 1:
				case 2:
					for (int size = dayArray.size()-1; size >= 0; size--) {
						FeedInObject fi = (FeedInObject) dayArray.get(size);

						writer.write(sdf.format(new Date(fi.timestamp * 1000L)));
						//<writeLine>
						for(int i = 0; i<fi.values.length; i++)
							if (array_5min_select[i].selected && ((array_5min_select[i].value & 0x40) != 0))
							{
								writer.write(","+ String.valueOf(hs.fiv.combData(fi, i)).replace(",", "."));
							}
						//</writeLine>
						writer.write("\r\n");
					}
					break;
				//2 = "DAY";
				case 3:
					for (int size = monthArray.size()-1; size >= 0; size--) {
						FeedInObject fi = (FeedInObject) monthArray.get(size);
						writer.write(sdf.format(new Date(fi.timestamp * 1000L)));
						//<writeLine>
						for(int i = 0; i<fi.values.length; i++)
							if (array_5min_select[i].selected && ((array_5min_select[i].value & 0x80) != 0))
							{
								writer.write(","+ String.valueOf(hs.fiv.combData(fi, i)).replace(",", "."));
							}
						//</writeLine>

						writer.write("\r\n");
					}
					break;
				//3 = "MONTH";
				case 4:
					for (int size = yearArray.size()-1; size >= 0; size--) {
						FeedInObject fi = (FeedInObject) yearArray.get(size);

						writer.write(sdf.format(new Date(fi.timestamp * 1000L)));
						//<writeLine>
						for(int i = 0; i<fi.values.length; i++)
							if (array_5min_select[i].selected && ((array_5min_select[i].value & 0x100) != 0))
							{
								writer.write(","+ String.valueOf(hs.fiv.combData(fi, i)).replace(",", "."));
							}
						//</writeLine>

						writer.write("\r\n");
					}
					break;
				//4 = "YEAR";

			}
			writer.flush();
			writer.close();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), "Export successful", Toast.LENGTH_SHORT).show();
				}
			});
		} catch (IOException e) {
			final String exc_msg = e.getLocalizedMessage();
			mHandler.post(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(getApplicationContext(), exc_msg, Toast.LENGTH_SHORT).show();
				}
			});
			e.printStackTrace();
		}
	}

	public float [] floatsA = new float[48];
	public float [] floatsB = new float[48];

	public float [] cellVoltages = new float[48];
	public float [] floatsD = new float[48];

	public float forecastScale = 1;
	public float forecastCap = 6000;
	public HashMap<Parameter, String> pendingReport = new HashMap<>();


	public float get_forecast(int id, int i)
	{
		switch (id)
		{
			case -546397919:
				return Math.min(floatsA[i] * forecastScale, forecastCap);
			case 990669395:
				return floatsB[i];
			case -1647761494:
				return cellVoltages[i];
			case -563546579:
				return floatsD[i];
		}
		return 0;
	}

	public void groupReport(Parameter parameter, String mailBody) {
		String r = pendingReport.get(parameter.root);
		if (r == null) {
			pendingReport.put(parameter.root, mailBody);
		}
		else
			pendingReport.put(parameter.root, r + mailBody);
	}

	public boolean hasGPSDevice(Context context) {
		final LocationManager mgr = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		if (mgr == null)
			return false;
		final List<String> providers = mgr.getAllProviders();
		if (providers == null)
			return false;
		return providers.contains(LocationManager.GPS_PROVIDER);
	}

	public void importResourceParameters(int resourceId, TextView dest) {
		importResourceParameters(resourceId, dest, false);
	}

	@Override
	public void invalidate() {
		if (mViewPager != null) {
			if (home_switcher != null) {
				if ((mViewPager.getCurrentItem() == 0)
						&& (home_switcher.getDisplayedChild() == 1))
					return;
			}
		}

		PlaceholderFragment currentFragment = getCurrentFragment();
		try {
			currentFragment.invalidate();
		} catch (Exception e) {
		}
	}

	public void initFlashParamsStatus() {
		flashParamsStatus = 0;
	}

	public ViewFlipper  home_switcher = null;

    public String password = "";


}
