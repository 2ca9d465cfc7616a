package org.syvolia.heiphossil;

import android.annotation.SuppressLint;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.util.Log;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.ViewFlipper;
import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import org.syvolia.heiphossil.json.JSONArray;
import org.syvolia.heiphossil.json.JSONException;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONParameter;
import org.syvolia.heiphossil.json.JSONTokener;
import org.syvolia.heiphossil.schedule.ScheduleData;

import unnamed.ClientThread;

@SuppressLint("ValidFragment")
public class MainActivity extends AppCompatActivity implements OnCustomButtonListener, AdapterView.OnItemClickListener, Animator.Invalidater, DialogDoneListener {

    public static ViewPager mViewPager;

    public JSONObject jsonData;
    public GoogleApiClient googleApiClient;
    public StringBuilder logBuilder = new StringBuilder();
    public boolean autoRefreshEnabled = false;
    public HomeView.HOME_DETAILS home_details = HomeView.HOME_DETAILS.OVERVIEW;
    public IdDialog idDialog = null;
    public LinkedHashMap<Parameter, ScheduleData> scheduleDataByParameter = new LinkedHashMap<>();
    public ClientThread client = null;
    public Parameter selectedParameter = null;
    public Calendar calendar = Calendar.getInstance();
    public PackageInfo packageInfo = null;
    public ViewFlipper home_switcher = null;
    public ViewFlipper update_flipper = null;
    public int controlCount = 0;
    public TextView logView = null;
    // Ordered by parameter order; never returns 0, so equal orders are kept as separate entries
    public TreeMap<Parameter, String> reportByParameter = new TreeMap<>(new Comparator<Parameter>() {
        @Override
        public int compare(Parameter parameter, Parameter parameter1) {
            if (parameter.order > parameter1.order) {
                return 1;
            }
            return -1;
        }
    });
    public HashMap<Parameter, String> pendingReport = new HashMap<>();

    public void checkResourceParametersEnhanced(final int resourceId, final boolean logAll) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                MainActivity.this.reportByParameter.clear();
                MainActivity.this.addSLog(null);
                MainActivity.this.clearRequestQueue();
                MainActivity.this.addParameterToRequestQueue(-339335369);
                MainActivity.this.addParameterToRequestQueue(2032446425);
                MainActivity.this.addParameterToRequestQueue(115357525);
                MainActivity.this.addParameterToRequestQueue(1757152077);
                MainActivity.this.addParameterToRequestQueue(1270937972);
                MainActivity.this.addParameterToRequestQueue(-31808256);
                MainActivity.this.addParameterToRequestQueue(-193741730);
                MainActivity.this.addParameterToRequestQueue(-573455664);
                MainActivity.this.addParameterToRequestQueue(-577723608);
                MainActivity.this.addParameterToRequestQueue(-1080336318);
                MainActivity.this.addParameterToRequestQueue(1929487783);
                MainActivity.this.addParameterToRequestQueue(1652159139);
                MainActivity.this.addParameterToRequestQueue(2108151990);
                MainActivity.this.addParameterToRequestQueue(-781788851);
                // Wait for the requested parameters and log each one as it arrives
                while (MainActivity.this.client.requestQueue.size() > 0) {
                    for (Parameter next : MainActivity.this.client.requestQueue) {
                        if (!next.received) {
                            continue;
                        }
                        MainActivity.this.client.requestQueue.remove(next);
                        if (next.id.equals("power_mng.is_heiphoss")) {
                            continue;
                        }
                        if (MainActivity.this.getPasswordLevel() >= 3) {
                            MainActivity.this.appendSLog(next.id + ": " + next.getEdit() + "\n");
                        } else {
                            MainActivity.this.appendSLog(next.getTitle() + ": " + next.getEdit() + "\n");
                        }
                        break;
                    }
                    MainActivity.this.mySleep(100L);
                }
                String logText = MainActivity.this.logView.getText().toString();
                MainActivity.this.appendSLog("\nRead parameters\n");
                MainActivity.this.clearRequestQueue();
                InputStream defaultsStream = MainActivity.this.getResources().openRawResource(R.raw.factory_defaults);
                JSONObject defaults = new JSONObject(new JSONTokener(defaultsStream));
                Iterator<String> keys = defaults.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Parameter parameterById = MainActivity.this.getParameterById(key);
                    if (parameterById == null) {
                        MainActivity.this.appendSLog("\nUnknown parameter " + key + "\n");
                    } else if (parameterById.isWriteAllowed() && parameterById.isReadAllowed() && parameterById.hash_code != 348186151 && !parameterById.root.id.equals("energy_total_sum") && !parameterById.root.id.equals("energy_month_sum") && !parameterById.root.id.equals("energy_year_sum") && !parameterById.root.id.equals("energy_day_sum") && !parameterById.root.id.equals("service") && !parameterById.id.equals("com_service") && !parameterById.root.id.equals("battery_properties") && !parameterById.root.id.equals("control.battery") && !parameterById.id.equals("modbus.address") && !parameterById.root.id.equals("current_sensors_tune")) {
                        MainActivity.this.addParameterToRequestQueue(parameterById);
                    }
                }
                InputStream resourceStream = MainActivity.this.getResources().openRawResource(resourceId);
                JSONObject resourceJson = new JSONObject(new JSONTokener(resourceStream));
                Iterator<String> resourceKeys = resourceJson.keys();
                while (resourceKeys.hasNext()) {
                    String key = resourceKeys.next();
                    Parameter parameterById = MainActivity.this.getParameterById(key);
                    if (parameterById == null) {
                        MainActivity.this.appendSLog("\nUnknown parameter " + key + "\n");
                    } else if (parameterById.isWriteAllowed() && parameterById.isReadAllowed() && parameterById.hash_code != 348186151 && !parameterById.id.equals("is_heiphoss")) {
                        MainActivity.this.addParameterToRequestQueue(parameterById);
                    }
                }
                Parameter apmParameter = null;
                Parameter rpmParameter = null;
                while (MainActivity.this.client.requestQueue.size() > 0) {
                    for (Parameter next : MainActivity.this.client.requestQueue) {
                        if (!next.received) {
                            MainActivity.this.appendSLog("");
                            continue;
                        }
                        if (next.id.equals("nsm.rpm")) {
                            rpmParameter = next;
                        } else if (next.id.equals("nsm.apm")) {
                            apmParameter = next;
                        }
                        // Expected value comes from the selected resource, else from the factory defaults
                        boolean fromResource = false;
                        JSONObject valueObject;
                        try {
                            valueObject = (JSONObject) resourceJson.get(next.id);
                            fromResource = true;
                        } catch (Exception e) {
                            valueObject = null;
                        }
                        if (valueObject == null) {
                            fromResource = false;
                            try {
                                valueObject = (JSONObject) defaults.get(next.id);
                            } catch (Exception e) {
                            }
                        }
                        if (valueObject != null) {
                            try {
                                switch (next.type) {
                                    case 0:
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                    case 11: {
                                        int value = valueObject.getInt("value");
                                        MainActivity.this.logParameterValue(next, String.valueOf(value), next.getIntValue() != value, fromResource, logAll);
                                        break;
                                    }
                                    case 6: {
                                        float value = (float) valueObject.getDouble("value");
                                        MainActivity.this.logParameterValue(next, String.valueOf(value), next.getFloatValue() != value, fromResource, logAll);
                                        break;
                                    }
                                    case 9: {
                                        String value = valueObject.getString("value");
                                        MainActivity.this.logParameterValue(next, value, !next.getStringValue().equals(value), fromResource, logAll);
                                        break;
                                    }
                                    case 10: {
                                        int value = valueObject.getBoolean("value") ? 1 : 0;
                                        MainActivity.this.logParameterValue(next, String.valueOf(value), value != next.getIntValue(), fromResource, logAll);
                                        break;
                                    }
                                    default:
                                        break;
                                }
                            } catch (JSONException e) {
                                Log.i("Heiphoss", "Exception by read value for " + next.id);
                            }
                        }
                        MainActivity.this.client.requestQueue.remove(next);
                        break;
                    }
                    MainActivity.this.mySleep(100L);
                }
                MainActivity.this.pendingReport.clear();
                for (Map.Entry<Parameter, String> entry : MainActivity.this.reportByParameter.entrySet()) {
                    MainActivity.this.groupReport(entry.getKey(), entry.getValue());
                }
                MainActivity.this.reportByParameter.clear();
                for (Map.Entry<Parameter, String> entry : MainActivity.this.pendingReport.entrySet()) {
                    MainActivity.this.reportByParameter.put(entry.getKey(), entry.getValue());
                }
                MainActivity.this.addSLog(null);
                MainActivity.this.addSLog(logText);
                for (Map.Entry<Parameter, String> entry : MainActivity.this.reportByParameter.entrySet()) {
                    MainActivity.this.appendSLog("\n\n****************************************");
                    Parameter root = entry.getKey().root;
                    String path = "";
                    while (root != null) {
                        path = "\n* " + root.getTitle() + path;
                        root = root.root;
                    }
                    MainActivity.this.appendSLog(path);
                    MainActivity.this.appendSLog("\n* " + entry.getKey().getTitle());
                    MainActivity.this.appendSLog("\n****************************************");
                    if (apmParameter != null && entry.getKey().id.equals("p_f_node")) {
                        if (apmParameter.getIntValue() == 1) {
                            MainActivity.this.appendSLog(String.format("\n%s is active", entry.getKey().getTitle()));
                        } else {
                            MainActivity.this.appendSLog(String.format("\n%s is not active", entry.getKey().getTitle()));
                        }
                    }
                    if (rpmParameter != null) {
                        if (entry.getKey().id.equals("cos_phi_p")) {
                            if (rpmParameter.getIntValue() == 3) {
                                MainActivity.this.appendSLog(String.format("\n%s is active", entry.getKey().getTitle()));
                            } else {
                                MainActivity.this.appendSLog(String.format("\n%s is not active", entry.getKey().getTitle()));
                            }
                        } else if (entry.getKey().id.equals("q_u_node")) {
                            if (rpmParameter.getIntValue() == 4) {
                                MainActivity.this.appendSLog(String.format("\n%s is active", entry.getKey().getTitle()));
                            } else {
                                MainActivity.this.appendSLog(String.format("\n%s is not active", entry.getKey().getTitle()));
                            }
                        }
                    }
                    MainActivity.this.appendSLog(entry.getValue());
                }
                MainActivity.this.appendSLog("\n\ndone\n");
                MainActivity.this.mySleep(100L);
                MainActivity.this.appendSLog("");
                MainActivity.this.addParameterToRequestQueue("power_mng.is_heiphoss");
            }
        }).start();
    }

    public void check_obj(JSONObject object, String id, ArrayList<JSONParameter> children_array, JSONParameter root) {
        if (object == null) {
            return;
        }
        JSONParameter parameter = new JSONParameter();
        if (children_array == null) {
            children_array = new ArrayList<>();
            root.children_array = children_array;
        }
        children_array.add(parameter);
        parameter.id = id;
        parameter.order = this.controlCount++;
        parameter.type = object.getString("type");
        try {
            parameter.name = object.getString("name");
        } catch (Exception e) {
        }
        if (parameter.type.equals("t_float")) {
            try {
                parameter.format = object.getString("format");
            } catch (Exception e) {
                parameter.format = "";
            }
            try {
                parameter.fmin = (float) object.getDouble("min");
            } catch (Exception e) {
                parameter.fmin = Float.MIN_VALUE;
            }
            try {
                parameter.fmax = (float) object.getDouble("max");
            } catch (Exception e) {
                parameter.fmax = Float.MAX_VALUE;
            }
            try {
                parameter.value = Float.floatToRawIntBits((float) object.getDouble("value"));
            } catch (Exception e) {
                parameter.value = 0;
            }
        }
        if (isIntegerType(parameter.type)) {
            try {
                parameter.format = object.getString("format");
            } catch (Exception e) {
                parameter.format = "";
            }
            try {
                parameter.min = object.getInt("min");
            } catch (Exception e) {
                parameter.min = 0;
            }
            try {
                parameter.max = object.getInt("max");
            } catch (Exception e) {
                parameter.max = getMaxValueForType(parameter.type);
            }
            try {
                parameter.value = object.getInt("value");
            } catch (Exception e) {
                parameter.value = 0;
            }
        }
        if (parameter.type.equals("t_bool")) {
            try {
                if (object.getBoolean("value")) {
                    parameter.value = 1;
                } else {
                    parameter.value = 0;
                }
            } catch (Exception e) {
                parameter.value = 0;
            }
        }
        try {
            parameter.access = object.getString("access");
        } catch (Exception e) {
            parameter.access = "------";
        }
        try {
            parameter.precision = getPrecisionSuffix(object.getDouble("precision"));
        } catch (Exception e) {
            parameter.precision = "";
        }
        try {
            parameter.family = object.getString("family");
        } catch (Exception e) {
            parameter.family = "---";
        }
        parameter.root = root;
        parameter.text = getJsonValue(parameter.name);
        if (parameter.text == null) {
            try {
                JSONObject textObject = this.jsonData.getJSONObject(parameter.name);
                if (textObject != null) {
                    parameter.text = textObject.getString("value");
                }
            } catch (Exception e) {
                parameter.text = parameter.id;
            }
        }
        if (parameter.type.equals("t_node")) {
            try {
                JSONArray children = object.getJSONArray("value");
                for (int i = 0; i < children.length(); i++) {
                    check_obj(this.jsonData.getJSONObject(children.getString(i)), children.getString(i), parameter.children_array, parameter);
                }
            } catch (JSONException e) {
            }
        } else if (parameter.type.equals("t_enum")) {
            try {
                parameter.value = object.getInt("value");
            } catch (Exception e) {
            }
            JSONArray options = object.getJSONArray("option");
            for (int i = 0; i < options.length(); i++) {
                JSONObject option = null;
                try {
                    option = this.jsonData.getJSONObject(options.getString(i));
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (option != null) {
                    try {
                        int optionValue = option.getInt("value");
                        String jsonValue = getJsonValue(option.getString("name"));
                        String access = option.getString("access");
                        parameter.enum_order.put(i, optionValue);
                        if (jsonValue == null) {
                            JSONObject textObject = this.jsonData.getJSONObject(option.getString("name"));
                            if (textObject != null) {
                                parameter.enum_map.put(optionValue, textObject.getString("value"));
                            } else {
                                parameter.enum_map.put(optionValue, option.getString("name"));
                            }
                        } else {
                            parameter.enum_map.put(optionValue, jsonValue);
                        }
                        if (access != null) {
                            parameter.enum_access.put(optionValue, access);
                        } else {
                            parameter.enum_access.put(optionValue, "r-r-r-");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }


    public void chooseHomeParameters() {
        clearRequestQueue();
        addParameterToRequestQueue(449346208);
        addParameterToRequestQueue(-617780818);
        addParameterToRequestQueue(-1855882152);
        addParameterToRequestQueue(-619608741);
        addParameterToRequestQueue(213242395);
        addParameterToRequestQueue(1597188174);
        addParameterToRequestQueue(-597264040);
        addParameterToRequestQueue(-1252285746);
        addParameterToRequestQueue(-1341910649);
        addParameterToRequestQueue(-1476764579);
        addParameterToRequestQueue(917105062);
        addParameterToRequestQueue(1527828097);
        addParameterToRequestQueue(-1785122625);
        addParameterToRequestQueue("battery_placeholder[0].soc");
        addParameterToRequestQueue(-1952452600);
        addParameterToRequestQueue(1074725211);
        addParameterToRequestQueue(1880753282);
        addParameterToRequestQueue(-19588142);
        addParameterToRequestQueue(939120074);
        addParameterToRequestQueue(592135990);
        addParameterToRequestQueue(998231367);
        addParameterToRequestQueue(2139176307);
        addParameterToRequestQueue(1889709903);
        addParameterToRequestQueue(-339335369);
        addParameterToRequestQueue(1132167458);
        addParameterToRequestQueue(-378595260);
        addParameterToRequestQueue(908318762);
        addParameterToRequestQueue(1312602104);
        addParameterToRequestQueue(-1746795527);
        addParameterToRequestQueue(1747770785);
        addParameterToRequestQueue("battery.soc_update_since");
        addParameterToRequestQueue("battery_placeholder[0].soc_update_since");
        addParameterToRequestQueue("power_mng.n_batteries");
    }

    public void clearRequestQueue() {
        if (this.client != null && !this.autoRefreshEnabled) {
            try {
                this.client.clearQueue();
            } catch (Exception e) {
            }
        }
    }

    public boolean doBack() {
        Log.i("Heiphoss", "MainActivity:doBack");
        if (this.home_switcher.getDisplayedChild() != 0) {
            return false;
        }
        PlaceholderFragment currentFragment = getCurrentFragment();
        int currentItem = mViewPager.getCurrentItem();
        if (currentItem != 0) {
            if (currentItem != 1) {
                if (currentItem == 2) {
                    Parameter actualParameterRoot = getActualParameterRoot();
                    if (this.update_flipper.getDisplayedChild() != 0) {
                        this.update_flipper.setDisplayedChild(0);
                        currentFragment.updateTitle(actualParameterRoot);
                        return true;
                    }
                    ViewFlipper viewFlipper = currentFragment.vf;
                    if (viewFlipper == null || actualParameterRoot.hash_code == -771286644) {
                        return false;
                    }
                    viewFlipper.removeAllViews();
                    currentFragment.showParametersList(actualParameterRoot.root);
                    if (actualParameterRoot.root.hash_code == -771286644) {
                        Log.i("Heiphoss", "setDisplayHomeAsUpEnabled(false) 3");
                        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                        currentFragment.buttonLayout.setVisibility(8);
                    }
                    return true;
                }
            } else {
                HistorySelector historySelector = currentFragment.historySelector;
                if (historySelector != null) {
                    return historySelector.doBack();
                }
            }
        } else if (this.home_details != HomeView.HOME_DETAILS.OVERVIEW) {
            Log.i("Heiphoss", "setDisplayHomeAsUpEnabled(false) 2");
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            this.home_details = HomeView.HOME_DETAILS.OVERVIEW;
            chooseHomeParameters();
            return true;
        }
        return false;
    }

    public void enableLoc() {
        if (this.googleApiClient == null) {
            this.googleApiClient = new GoogleApiClient.Builder(this).addApi(LocationServices.API).addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                @Override
                public void onConnectionSuspended(int cause) {
                    MainActivity.getGoogleApiClient(MainActivity.this).connect();
                }

                @Override
                public void onConnected(Bundle bundle) {
                }
            }).addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                @Override
                public void onConnectionFailed(ConnectionResult connectionResult) {
                    Log.d("Location error", "Location error " + connectionResult.getErrorCode());
                }
            }).build();
            this.googleApiClient.connect();
            LocationRequest request = LocationRequest.create();
            request.setPriority(100);
            request.setInterval(30000L);
            request.setFastestInterval(5000L);
            LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(request);
            builder.setAlwaysShow(true);
            LocationServices.SettingsApi.checkLocationSettings(this.googleApiClient, builder.build()).setResultCallback(new ResultCallback<LocationSettingsResult>() {
                @Override
                public void onResult(LocationSettingsResult locationSettingsResult) {
                    Status status = locationSettingsResult.getStatus();
                    // Resolution required: ask the user to enable location
                    if (status.getStatusCode() == 6) {
                        try {
                            status.startResolutionForResult(MainActivity.this, 199);
                        } catch (IntentSender.SendIntentException e) {
                        }
                    }
                }
            });
        }
    }

}
