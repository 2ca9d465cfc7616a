/*
 * Holds the whole JSON text and a read position that JSONObject and JSONArray advance through
 * peek, expect, nextValue and nextString while they parse. peek skips white space, expect checks
 * one character, and nextValue picks the kind of value from its first character, recursing into
 * the object and array constructors.
 */
package org.syvolia.heiphossil.json;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public class JSONTokener {
    private final String text;
    private int pos = 0;

    /**
     * Reads the stream to its end as UTF-8 before any parsing; closing the stream is left to the
     * caller.
     */
    public JSONTokener(InputStream inputStream) {
        StringBuilder sb = new StringBuilder();
        try {
            Reader reader = new InputStreamReader(inputStream, StandardCharsets.UTF_8);
            char[] buffer = new char[4096];
            int n;
            while ((n = reader.read(buffer)) > 0) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            throw new JSONException(e);
        }
        this.text = sb.toString();
    }

    JSONException syntaxError(String message) {
        // pos is a character offset into the text, not a line number.
        return new JSONException(message + " at " + pos);
    }

    /** Returns the next character that is not white space, without consuming it; 0 at the end. */
    char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    /** Consumes the next character that is not white space and checks it. */
    void expect(char c) {
        if (peek() != c) {
            throw syntaxError("Expected '" + c + "'");
        }
        pos++;
    }

    Object nextValue() {
        char c = peek();
        switch (c) {
            case '{':
                return new JSONObject(this);
            case '[':
                return new JSONArray(this);
            case '"':
                return nextString();
        }
        int start = pos;
        // An unquoted word runs up to the next delimiter or white space, so at the end of the text
        // or at a stray delimiter the word is empty and fails as a number below.
        while (pos < text.length() && ",:]}/\\\"[{; \t\r\n".indexOf(text.charAt(pos)) < 0) {
            pos++;
        }
        String word = text.substring(start, pos);
        if (word.equals("true")) {
            return Boolean.TRUE;
        }
        if (word.equals("false")) {
            return Boolean.FALSE;
        }
        if (word.equals("null")) {
            return null;
        }
        try {
            // Examples: "12" gives Integer 12, "3000000000" gives a Long, and "1.5" and "1e3" give
            // a Double.
            if (word.indexOf('.') < 0 && word.indexOf('e') < 0 && word.indexOf('E') < 0) {
                long l = Long.parseLong(word);
                // The result is an Integer when the value fits in 32 bits, else a Long.
                if (l == (int) l) {
                    return (int) l;
                }
                return l;
            }
            return Double.valueOf(word);
        } catch (NumberFormatException e) {
            // pos goes back to the start of the word, so the error offset points at the bad word.
            pos = start;
            throw syntaxError("Unexpected value '" + word + "'");
        }
    }

    String nextString() {
        expect('"');
        StringBuilder sb = new StringBuilder();
        while (true) {
            if (pos >= text.length()) {
                throw syntaxError("Unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == '"') {
                return sb.toString();
            }
            if (c == '\\') {
                if (pos >= text.length()) {
                    throw syntaxError("Unterminated string");
                }
                c = text.charAt(pos++);
                switch (c) {
                    case 'b': c = '\b'; break;
                    case 't': c = '\t'; break;
                    case 'n': c = '\n'; break;
                    case 'f': c = '\f'; break;
                    case 'r': c = '\r'; break;
                    case 'u':
                        try {
                            c = (char) Integer.parseInt(text.substring(pos, pos + 4), 16);
                        } catch (RuntimeException e) {
                            throw syntaxError("Illegal escape");
                        }
                        pos += 4;
                        break;
                    case '"':
                    case '\\':
                    case '/':
                        break;
                    default:
                        throw syntaxError("Illegal escape");
                }
            }
            // Unescaped control characters are kept as they are.
            sb.append(c);
        }
    }
}
