package org.syvolia.heiphossil;
import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import java.util.ArrayList;
import java.util.List;

public class SetupStateMachine implements Runnable {
    static public int REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 11;
    public Button setupButton;
    public boolean applyNormRequested;
    public Button actionButton;
    public RadioButton apRadioButton;
    public CheckBox enableWifiApCheckBox;
    public EditText inputField;
    public Spinner modeSpinner;
    public ArrayAdapter<CharSequence> modeAdapter;
    public Parameter parameter;
    public Spinner optionSpinner;
    public ArrayAdapter<CharSequence> optionAdapter;
    public int setup_state = 0;
    public boolean running = true;
    public Handler handler = new Handler();
    public String statusMessage = "";
    public boolean updatePending = false;
    public WifiInfo wifiInfo = null;
    public WifiManager.WifiLock wifiLock = null;
    public boolean pollingEnabled = false;
    public MainActivity activity;

    // Routes the process's traffic over the Wi-Fi network once it becomes available.
    public void bindProcessToWifi() {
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

    public void startFactorySetup() {
        setup_state = 100;
    }

    public void startRescanWiFiEnvironment() {
        setup_state = 413;
    }

    public void stop() {
        running = false;
    }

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

    public void checkWifiConnection() {
        WifiInfo wifiInfo = this.activity.wifiManager.getConnectionInfo();
        if (wifiInfo != null && wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
            Log.i("Heiphoss", wifiInfo.getSSID() + "\n");
            if (this.wifiInfo == null) {
                this.wifiInfo = wifiInfo;
                if (this.wifiLock == null) {
                    this.wifiLock = this.activity.wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "HeiphossWiFiLock");
                }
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

    public void updateViewVisibility() {
        if (apRadioButton.isChecked()) {
            setViewVisibility(R.id.wifi_layout, View.GONE);
            setViewVisibility(R.id.enable_wifi_ap_checkBox, View.VISIBLE);
        } else {
            setViewVisibility(R.id.wifi_layout, View.VISIBLE);
            setViewVisibility(R.id.enable_wifi_ap_checkBox, View.GONE);
            enableWifiApCheckBox.setChecked(true);
        }

        if (modeSpinner.getSelectedItemPosition() == 2) {
            activity.home_switcher.findViewById(R.id.master_ip_view).setVisibility(View.VISIBLE);
            activity.home_switcher.findViewById(R.id.master_port_view).setVisibility(View.VISIBLE);
            activity.home_switcher.findViewById(R.id.server_connect_view).setVisibility(View.GONE);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    getHiddenCheckBox(SetupStateMachine.this).setChecked(false);
                    getSecureCheckBox(SetupStateMachine.this).setChecked(false);
                }
            });
        } else {
            activity.home_switcher.findViewById(R.id.master_ip_view).setVisibility(View.GONE);
            activity.home_switcher.findViewById(R.id.master_port_view).setVisibility(View.GONE);
            activity.home_switcher.findViewById(R.id.server_connect_view).setVisibility(View.VISIBLE);
        }
    }

    public final String formatDuration(float seconds) {
        final long r = Math.round(seconds);
        final int s = (int)(r % 60);
        final int m = (int)((r / 60) % 60);
        final int h = (int)((r / 60) / 60);
        return String.format("%02d:%02d:%02d", h, m, s);
    }
}
