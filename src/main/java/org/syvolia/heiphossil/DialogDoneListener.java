/*
 * Callback that receives a success flag and an integer value.
 */
package org.syvolia.heiphossil;

public interface DialogDoneListener {
    void onDone(boolean success, int value);
}
