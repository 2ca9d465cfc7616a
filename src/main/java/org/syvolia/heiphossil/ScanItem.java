/*
 * Node of the scan tree: a single entry, or a group holding entries in children, plus the display
 * flags that the list adapters read and write. protocol holds one of the PROTOCOL_ constants, and
 * PROTOCOL_GROUP marks a group.
 */
package org.syvolia.heiphossil;

import java.util.concurrent.CopyOnWriteArrayList;

public class ScanItem {

	public static final int PROTOCOL_UNKNOWN = 0;
	public static final int PROTOCOL_HEIPHOSS = 1;
	public static final int PROTOCOL_AT = 2;
	public static final int PROTOCOL_PT = 3;
	public static final int PROTOCOL_NT = 4;
	public static final int PROTOCOL_DEMO = 10;
	public static final int PROTOCOL_GROUP = 11;

	public String name;
	public String description;
	public boolean selected = false;
	public boolean highlighted = false;
	public boolean online = false;
	public boolean expanded = false;
	public int protocol = PROTOCOL_UNKNOWN;
	public CopyOnWriteArrayList<ScanItem> children = new CopyOnWriteArrayList<ScanItem>();
	public PlantExpandableListAdapter plantAdapter;

	public ScanItem(String mName, String mDescription, int protocol) {
		name = mName;
		description = mDescription;
		this.protocol = protocol;
	}
	
	/**
	 * Names are the duplicate key: a child whose name equals an existing child's name is dropped,
	 * so names must not be null.
	 */
	public void addToGroup(ScanItem newItem) {
		for (ScanItem item : children) {
			if (item.name.equals(newItem.name)) {
				return;
			}
		}
		children.add(newItem);
	}
	
}
