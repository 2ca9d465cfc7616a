package org.syvolia.heiphossil;

public interface PasswordReceiver {
    void setPassword(String ssid, String password);
}
