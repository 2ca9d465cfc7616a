/*
 * Callback that receives the EditText a new IP is added from.
 */
package org.syvolia.heiphossil;

import android.widget.EditText;

public interface OnNewIpAddListener {
	void addNewIp(EditText et);
}
