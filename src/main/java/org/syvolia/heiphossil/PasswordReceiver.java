/*
 * Callback contract that receives a username together with its password.
 */
package org.syvolia.heiphossil;

public interface PasswordReceiver {
    void setPassword(String username, String password);
}
