/*
 * Parses a JSON object into an ordered map, reading keys with JSONTokener.nextString and values
 * with nextValue, which builds nested JSONObject and JSONArray instances on the same tokener.
 * Every typed getter goes through get, so a missing key and a key whose value is null both end in
 * a JSONException, while opt returns null for either.
 */
package org.syvolia.heiphossil.json;

import java.util.Iterator;
import java.util.LinkedHashMap;

public class JSONObject {
    // keeps the order of the file: callers walk keys() in that order
    private final LinkedHashMap<String, Object> map = new LinkedHashMap<>();

    /**
     * A repeated key keeps its first position in keys() but takes the last value, since
     * LinkedHashMap keeps the insertion order when a key is put again.
     */
    public JSONObject(JSONTokener x) {
        x.expect('{');
        if (x.peek() == '}') {
            x.expect('}');
            return;
        }
        while (true) {
            // Only quoted keys are accepted; a trailing comma, as in {"a":1,}, fails here.
            if (x.peek() != '"') {
                throw x.syntaxError("Expected a key");
            }
            String key = x.nextString();
            x.expect(':');
            map.put(key, x.nextValue());
            char c = x.peek();
            // At the end of the text peek gives 0, so an unclosed object fails with an expected
            // ','.
            x.expect(c == '}' ? '}' : ',');
            if (c == '}') {
                return;
            }
        }
    }

    public Object opt(String key) {
        return map.get(key);
    }

    public Object get(String key) {
        Object value = map.get(key);
        if (value == null) {
            throw new JSONException("JSONObject[" + JSONWriter.quote(key) + "] not found.");
        }
        return value;
    }

    private JSONException wrongType(String key, String type) {
        return new JSONException("JSONObject[" + JSONWriter.quote(key) + "] is not a " + type + ".");
    }

    public JSONObject getJSONObject(String key) {
        Object value = get(key);
        if (value instanceof JSONObject) {
            return (JSONObject) value;
        }
        throw wrongType(key, "JSONObject");
    }

    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (value instanceof JSONArray) {
            return (JSONArray) value;
        }
        throw wrongType(key, "JSONArray");
    }

    public String getString(String key) {
        Object value = get(key);
        if (value instanceof String) {
            return (String) value;
        }
        throw wrongType(key, "string");
    }

    public int getInt(String key) {
        Object value = get(key);
        try {
            // A Number is narrowed: 3.9 gives 3, and a Long beyond the int range wraps. A String
            // must parse as a whole long, so "3.5" fails; any other type fails the cast, and every
            // failure becomes the same wrong-type error.
            return value instanceof Number ? ((Number) value).intValue() : (int) Long.parseLong((String) value);
        } catch (RuntimeException e) {
            throw wrongType(key, "number");
        }
    }

    public double getDouble(String key) {
        Object value = get(key);
        try {
            // Strings are parsed too, so "2.5" gives 2.5.
            return value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble((String) value);
        } catch (RuntimeException e) {
            throw wrongType(key, "number");
        }
    }

    public boolean getBoolean(String key) {
        Object value = get(key);
        // Only a parsed true or false counts; the string "true" does not.
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        throw wrongType(key, "Boolean");
    }

    public Iterator<String> keys() {
        return map.keySet().iterator();
    }
}
