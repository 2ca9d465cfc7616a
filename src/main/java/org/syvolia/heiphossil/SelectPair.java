/*
 * Holds one selectable entry with a label, a value type, a scale, an axis side and an order, plus
 * fields for the last value, index range, count, timestamps and retries.
 */
package org.syvolia.heiphossil;

public class SelectPair {

	
	public static final int AXIS_LEFT = 0;
	public static final int AXIS_RIGHT = 1;
	
	public static final int AXIS_TYPE_POWER = 0;
	public static final int AXIS_TYPE_VOLTAGE = 1;
	public static final int AXIS_TYPE_PERCENTAGE = 2;
	/**
	 * Shares the value 2 with PERCENTAGE, so a type check cannot tell the two apart.
	 */
	public static final int AXIS_TYPE_TEMPERATURE = AXIS_TYPE_PERCENTAGE;
	
	/**
	 * Bit flags combined with OR: XPT 1, HEIPH 2, AT 4, PT 8, NT 16, the ranges 32 to 256, AC 512;
	 * for example F_ALL is 31 and F_ALLA is 31 | 512 = 543.
	 */
	public static final int F_NONE = 0;
	public static final int F_XPT = 1;
	public static final int F_HEIPH = 2;
	public static final int F_XPH = F_XPT | F_HEIPH;
	public static final int F_AT = 4;
	public static final int F_PT = 8;
	public static final int F_NT = 16;
	public static final int F_ALL = F_XPT | F_HEIPH | F_AT | F_PT | F_NT;
	/**
	 * 15*32 = 480 = 32+64+128+256, the OR of F_MINUTE, F_DAY, F_MONTH and F_YEAR.
	 */
	public static final int F_ALL_RANGES = 15*32; // minute + day + month + year
	public static final int F_OLD = F_AT | F_PT | F_NT;
	public static final int F_MINUTE = 32;
	public static final int F_DAY = 64;
	public static final int F_MONTH = 128;
	public static final int F_YEAR = 256;
	public static final int F_AC = 512;
	public static final int F_ALLA = F_ALL | F_AC;
	public static final int F_XPHA = F_XPH | F_AC;
	public static final int F_HEIPHA = F_HEIPH | F_AC;
	
	
	public SelectPair(int protocol, String label, int type, boolean enable, float scale, int axis, int id, int order) {
		this.protocol = protocol;
		this.label = label;
		this.type = type;
		this.scale = scale;
		this.axis = axis;
		this.selected = enable;
		// One argument sets both selected and visible; enabled is left at true.
		this.visible = enable;
		this.id = id;
		this.order = order;
	}

	public SelectPair(int protocol, String label, int type, boolean enable, float scale, int axis, int id) {
		// Passes AXIS_LEFT as the order argument, so order becomes 0.
		this(protocol, label, type, enable, scale, axis, id, AXIS_LEFT);
	}
	
	public boolean enabled = true;
	public boolean selected;
	public boolean visible;
	public int protocol;
	public String label;
	public int type;
	public float scale;
	public int lastValue;
	public int minIndex = 0;
	public int maxIndex = 0;
	public int axis;
	public int order;
	public int id;
	public int count = 0;
	public int receivedTimestamp;
	public int requestTimestamp;
	public int retryCount;
}
