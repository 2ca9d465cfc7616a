/*
 * Holds fixed version strings as constants for use elsewhere in the package.
 */
package org.syvolia.heiphossil;

public class VersionDefines {
	public final static String BMS_VERSION = "5597";
	public final static String CONTROL_VERSION4700 = "2.3.5658";
	public final static String CONTROL_VERSION4500 = "1.3.5658";
}
