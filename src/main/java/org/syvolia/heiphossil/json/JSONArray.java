/*
 * Parses a JSON array through the shared JSONTokener, keeping each element as nextValue returns
 * it, and hands out string elements by index.
 */
package org.syvolia.heiphossil.json;

import java.util.ArrayList;

public class JSONArray {
    private final ArrayList<Object> list = new ArrayList<>();

    JSONArray(JSONTokener x) {
        x.expect('[');
        // "[]" ends here; otherwise a trailing comma, as in "[1,]", makes nextValue fail on an
        // empty word.
        if (x.peek() == ']') {
            x.expect(']');
            return;
        }
        while (true) {
            list.add(x.nextValue());
            char c = x.peek();
            x.expect(c == ']' ? ']' : ',');
            if (c == ']') {
                return;
            }
        }
    }

    public int length() {
        return list.size();
    }

    public String getString(int index) {
        // An index out of range gives the same error as a non-string element, and so does a null
        // element.
        Object value = index >= 0 && index < list.size() ? list.get(index) : null;
        if (value instanceof String) {
            return (String) value;
        }
        throw new JSONException("JSONArray[" + index + "] not a string.");
    }
}
