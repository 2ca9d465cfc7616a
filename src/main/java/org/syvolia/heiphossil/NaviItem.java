package org.syvolia.heiphossil;

/**
 * The data stored in each item of the navigation list
 */
public class NaviItem {

	public int iconResId;
	public String text;

	public NaviItem(int iconResId, String text) {
		this.iconResId = iconResId;
		this.text = text;
	}
}
