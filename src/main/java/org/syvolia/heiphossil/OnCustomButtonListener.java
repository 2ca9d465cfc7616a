/*
 * Callbacks for connection status, parameter updates, update progress, custom button clicks and an
 * additional IP scan base.
 */
package org.syvolia.heiphossil;

public interface OnCustomButtonListener {
	void setConnected(boolean connected, String deviceName, String rmsHardwarName);
	Parameter updateParameter(int agcNumber, int label_char_count, char[] label, int labelFlags, int data_body_count, Parameter targetParam);
	void setUpdateProgress(int deviceCount, String deviceName, String firmwareVersion);
	void onCustomButtonClick(int index);
	void setAdditionalScanIPBase(String scanIPBase);
}
