/*
 * Holds one Wi-Fi network entry for a list. toString returns the SSID, so a list adapter shows it,
 * and the no-argument form makes a prompt entry with no BSSID.
 */
package org.syvolia.heiphossil;

import android.net.wifi.ScanResult;

public class WiFiListItem {

    public String SSID;
    public String BSSID;

    public WiFiListItem() {
        SSID = "Scan Wi-Fi Networks...";
    }
    
    public WiFiListItem(String name) {
        SSID = name;
    }
    
    public WiFiListItem(ScanResult scanResult) {
        SSID = scanResult.SSID;
        BSSID = scanResult.BSSID;
    }   
    
    @Override
    public String toString() {
        return SSID;
    }
}
