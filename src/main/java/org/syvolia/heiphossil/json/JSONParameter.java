/*
 * A plain, mutable record of one parameter's settings: string attributes, integer and float
 * bounds, and three maps keyed by integer values. It has no methods, so callers fill and read the
 * fields directly.
 */
package org.syvolia.heiphossil.json;

import java.util.ArrayList;
import java.util.HashMap;

public class JSONParameter {
	public String access = "";
	public String family = "";
	public String id;
	public String type;
	public String precision = "";
	public String name;
	public String format;
	public String text;
	public int value;
	public int min = 0;
	public int max = 0;
	public int order = 0;
	public float fmin = 0.0f;
	public float fmax = 0.0f;
	public HashMap<Integer, String> enum_map = new HashMap<Integer, String>();
	public HashMap<Integer, String> enum_access = new HashMap<Integer, String>();
	public HashMap<Integer, Integer> enum_order = new HashMap<Integer, Integer>();
	/**
	 * root and children_array both start as null, so code that walks them must check for null
	 * first.
	 */
	public JSONParameter root = null;
	public ArrayList<JSONParameter> children_array = null;
}
