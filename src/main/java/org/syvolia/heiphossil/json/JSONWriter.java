/*
 * Builds JSON objects by checking each call against mode: a key is allowed only where one is due,
 * a value only right after a key, and an object only at the start or as a value. endObject
 * restores the mode saved on the stack, and comma records whether the current object already has a
 * member. Example: object().key("a").value(1).key("b").object().endObject().endObject() writes
 * {"a":1,"b":{}} and leaves mode 'd', after which any further call throws.
 */
package org.syvolia.heiphossil.json;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayDeque;

/**
 * Writes JSON text to a Writer. mode: 'i' initial, 'k' a key is due (inside an object),
 * 'o' the value of a key is due, 'd' done.
 */
public class JSONWriter {
    protected char mode;
    protected Writer writer;
    private boolean comma = false;
    // the modes to return to when the open objects end
    private final ArrayDeque<Character> stack = new ArrayDeque<>();

    public JSONWriter(Writer w) {
        this.mode = 'i';
        this.writer = w;
    }

    static String quote(String s) {
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':
                case '\\':
                    sb.append('\\').append(c);
                    break;
                case '\n':
                    sb.append("\\n");
                    break;
                case '\r':
                    sb.append("\\r");
                    break;
                case '\t':
                    sb.append("\\t");
                    break;
                default:
                    if (c < ' ') {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

    /**
     * Turns a write failure into an unchecked JSONException, so the fluent calls need no throws
     * clause.
     */
    private void write(String s) {
        try {
            writer.write(s);
        } catch (IOException e) {
            throw new JSONException(e);
        }
    }

    public JSONWriter object() {
        if (mode != 'i' && mode != 'o') {
            throw new JSONException("Misplaced object.");
        }
        write("{");
        // A top-level object returns to 'd'; a nested one returns to 'k', since the parent then
        // awaits its next key.
        stack.push(mode == 'i' ? 'd' : 'k');
        mode = 'k';
        comma = false;
        return this;
    }

    public JSONWriter endObject() {
        // An object cannot end right after a key, before that key's value.
        if (mode != 'k') {
            throw new JSONException("Misplaced endObject.");
        }
        write("}");
        mode = stack.pop();
        // The ended object counts as a member of the parent, so the parent's next key gets a
        // comma.
        comma = true;
        return this;
    }

    public JSONWriter key(String string) {
        if (mode != 'k') {
            throw new JSONException("Misplaced key.");
        }
        write((comma ? "," : "") + quote(string) + ":");
        mode = 'o';
        return this;
    }

    private JSONWriter append(String s) {
        if (mode != 'o') {
            throw new JSONException("Value out of sequence.");
        }
        write(s);
        mode = 'k';
        comma = true;
        return this;
    }

    public JSONWriter value(boolean b) {
        return append(b ? "true" : "false");
    }

    public JSONWriter value(long l) {
        return append(Long.toString(l));
    }

    public JSONWriter value(double d) {
        return append(Double.toString(d));
    }

    public JSONWriter value(Object o) {
        // Strings are quoted, null is written bare, and anything else is written as its toString
        // text, as for an Integer.
        return append(o == null ? "null" : o instanceof String ? quote((String) o) : o.toString());
    }
}
