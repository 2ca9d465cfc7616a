/*
 * Models one device parameter: its raw integer value, a byte buffer holding the encoded value, the
 * text shown for editing, and rules that decide which password levels may read or write it and
 * which enum choices they see. Setting an integer stores rawValue, encodes it into array and
 * rebuilds editText, while setting text goes the other way by parsing editText back through
 * getValue. Access strings become six bits in interpretAccess, two per password level, and those
 * bits drive the read and write checks and the filtered enum list. The filtered list is cached
 * against the activity's password, and parameters can be linked through chain, which also queues
 * the linked one on the activity.
 */
package org.syvolia.heiphossil;

import android.util.Log;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

@SuppressWarnings({"BooleanMethodIsAlwaysInverted", "IfCanBeSwitch", "ForLoopReplaceableByForEach"})
public class Parameter {
    public String editText;
    public String title;
    // Always ends in 'f' when set through setFormatting, so it is applied to a float in
    // setValue(int).
    public String formatString = "%f";
    // Multiplier applied to float values before display; only titles containing "[Wh]" change it,
    // and getTitle picks the unit prefix from it.
    public float unitScale = 1.0f;
    public int format = FORMAT_NONE;
    public int type = UINT8_T;
    public int rawValue;
    public char[] array;
    public int minValue;
    public int maxValue;
    // Six bits from interpretAccess: bits 5 and 4 are read and write for level 3, bits 3 and 2 for
    // level 2, and bits 1 and 0 for level 1.
    public int accessBits = 0;
    // "---" turns off the inverter class filter in isReadAllowed; otherwise the letters h, a and x
    // name the classes allowed to read.
    public String family = "---";
    public ArrayList<String> enumNames = new ArrayList<>();
    // Read in parallel with enumNames by index, so it must be at least as long as enumNames.
    public ArrayList<String> enumAccess = new ArrayList<>();
    public ArrayList<String> enumShortNames = new ArrayList<>(); // list of enumerations with accessible levels
    public ArrayList<Integer> enumIndices = new ArrayList<>();

    // Password that enumShortNames was last built for; a mismatch with the activity's password
    // rebuilds the list.
    public String enumPassword = "";
    public int hash_code;
    public String id;
    public long lastUpdateTime = 0;
    public long lastRequestTime = 0;
    public Parameter root = null;
    public ArrayList<Parameter> children_array = null;
    public Parameter chain = null;
    public int view_offset = 0;
    public int order;
    public boolean isSelected = false;
    public boolean isVisible = true;
    public boolean needsRefresh = true;
    public boolean isUserChanged = false;
    public boolean isMarked = false;
    public boolean isUpdated = false;
    public boolean isPending = false;
    public boolean requested = false; // data log parameter, its answer takes longer
    public boolean modified = false; // write requested, sent even without a user change
    public int connection_version = 0;
    public MainActivity activity;  // Reference to main activity

    // Reads size bytes little-endian, low byte first, masking each char to 8 bits; for bytes
    // {0x34, 0x12} it returns 0x1234. A read past the buffer end returns 0 and no exception.
    public static int extractFromArray(char[] buffer, int index, int size) {
        if (index + size > buffer.length)
            return 0;
        int result = (buffer[index] & 0xFF);
        for (int i = 1; i < size; i++)
            result |= (buffer[i + index] & 0xFF) << i * 8;
        return result;
    }

    public static String extractString(char[] buffer, int index, int size) {
        StringBuilder result = new StringBuilder();
        // stops at the end of the buffer or at the first zero character
        for (int i = index; i < index + size && buffer.length != i && buffer[i] != 0; i++)
            result.append(buffer[i]);
        return result.toString();
    }

    @SuppressWarnings({"SameReturnValue", "WeakerAccess"})
    public Parameter(MainActivity act) {
        activity = act;
    }

    @SuppressWarnings("unused")
    public Parameter(String value, String title, int code, MainActivity act) {
        this(act);
        editText = value;
        this.title = title;
        hash_code = code;
    }

    @SuppressWarnings("unused")
    public Parameter(String value, String title, int code, String format,
                     int type, MainActivity act) {
        this(value, title, code, act);
        formatString = format;
        this.type = type;
    }

    @SuppressWarnings("unused")
    @Override
    public Parameter clone() {
        return new Parameter(editText, title, hash_code, formatString, type, activity);
    }

    // Only one link is kept, so a second call replaces the earlier chain; the returned parameter
    // lets calls be chained further.
    public Parameter appendChain(Parameter newParameter) {
        chain = newParameter;
        activity.addParameterToRequestQueue(chain);
        return chain;
    }

    public Parameter appendChain(String pId) {
        return appendChain(activity.getParameterById(pId));
    }

    // Returns char 0 when the default NumberFormat is not a DecimalFormat.
    public final char getDecimalSeparator2() {
        char decimalSeparator = (char) 0;
        NumberFormat nf = NumberFormat.getInstance();

        if (nf instanceof DecimalFormat)
            decimalSeparator = ((DecimalFormat) nf).getDecimalFormatSymbols().getDecimalSeparator();

        return decimalSeparator;
    }

    public static final int UINT8_T = 0;
    public static final int INT8_T = 1;
    public static final int UINT16_T = 2;
    public static final int INT16_T = 3;
    public static final int UINT32_T = 4;
    public static final int INT32_T = 5;
    public static final int FLOAT_T = 6;
    public static final int NODE_T = 8;
    public static final int STRING_T = 9;
    public static final int BOOLEAN_T = 10;
    public static final int ENUM_T = 11;
    // Indexed by the type code, so a type outside 0 to 11 throws; NODE_T and STRING_T map to 0.
    public static final int[] type_size = {1, 1, 2, 2, 4, 4, 4, 1, 0, 0, 1, 1};

    public int getSizeOfType() {
        if (type == Parameter.STRING_T)
            return array == null ? 0 : array.length;
        return Parameter.type_size[type];
    }

    public static final int FORMAT_NONE = 0;
    public static final int FORMAT_RANGE = 1;

    // Each char is masked to its low byte, so a byte stored as a sign-extended char such as 0xFFC3
    // comes out as 0xC3. Only STRING_T stops at the first zero.
    public String getRawString() {
        StringBuilder result = new StringBuilder();
        if (array == null) {
            return "";
        }
        for (int i = 0; i < array.length; i++) {
            if (type == STRING_T && array[i] == 0)
                return result.toString();
            result.append(Character.toChars(((int) array[i] & 0xFF)));
        }
        return result.toString();
    }

    public String getRoundEdit() {
        // Rounds half up, so 2.6 gives "3"; other types give the raw integer.
        if (type == FLOAT_T)
            return "" + Math.round(getFloatValue());
        return "" + rawValue;
    }

    // At password level 3 the index is prefixed, so rawValue 2 named "Off" shows as "[2] Off"; a
    // rawValue outside the enum range falls back to editText.
    public String getEdit() {
        if (enumNames != null && rawValue >= 0 && rawValue < enumNames.size())
            if (activity.getPasswordLevel() == 3) {
                return "" + "[" + rawValue + "] " + enumNames.get(rawValue);
            } else
                return enumNames.get(rawValue);
        else
            return editText;
    }

    public String getEdit(int index) {
        if (enumNames != null && index >= 0 && index < enumNames.size())
            if (activity.getPasswordLevel() == 3) {
                return "" + "[" + index + "] " + enumNames.get(index);
            } else
                return enumNames.get(index);
        else
            return "";
    }

    // Maps a position in the filtered list back to the raw enum index. The decremented level makes
    // levels 0 and 1 both test mask 0x2, level 2 tests 0x8 and level 3 tests 0x20, which are the
    // read bits. For access "----r-", "------", "----r-" at level 1, short index 1 gives raw index
    // 2.
    public int getEnumIndex(int shortIndex) {
        int level = activity.getPasswordLevel();
        if (level > 0) level--;
        int result;
        int index = 0;
        for (result = 0; result < enumNames.size(); result++) {
            String acc = enumAccess.get(result);
            if ((interpretAccess(acc) & (int) (0x2 << (level << 1))) != 0) {
                if (index == shortIndex)
                    return result;
                index++;
            } else
                if (hash_code == 1747770785 && activity.isBatteryAllowed(result)) {
                    if (index == shortIndex)
                        return result;
                    index++;
                }
        }
        // No match returns the input unchanged, not an error value.
        return shortIndex;
    }

    @SuppressWarnings({"unchecked", "UnusedReturnValue"})
    public ArrayList getEnumShort() {
        // Reuses the cached list until the activity's password changes, so a change of access data
        // alone does not rebuild it.
        if (enumPassword != null && enumPassword.equals(activity.password)) {
            return enumShortNames;
        }
        Log.i("Heiphoss", "recreate enum list");
        enumPassword = activity.password;   // remember password for invalidate short names
        int level = activity.getPasswordLevel();
        int index = 0;
        int i = 0;
        enumShortNames.clear();
        if (level > 0) level--;
        for (String name : enumNames) {
            String acc = enumAccess.get(index);
            if ((interpretAccess(acc) & (int) (0x2 << (level << 1))) != 0) {
                enumShortNames.add(i, name);
                i++;
            } else
                if (hash_code == 1747770785 && activity.isBatteryAllowed(index)) {
                    enumShortNames.add(i, name);
                    i++;
                }
            index++;
        }
        return enumShortNames;
    }

    // Inverse of getEnumIndex: with the example above, raw index 2 gives 1, and a hidden raw index
    // such as 1 gives -1.
    public int getEnumShortIndex(int rawIndex) {
        int level = activity.getPasswordLevel();
        int result = 0;
        if (level > 0) level--;
        for (int index = 0; index < enumNames.size(); index++) {
            String acc = enumAccess.get(index);
            if ((interpretAccess(acc) & (int) (0x2 << (level << 1))) != 0) {
                if (index == rawIndex)
                    return result;
                result++;
            } else
                if (hash_code == 1747770785 && activity.isBatteryAllowed(index)) {
                    if (index == rawIndex)
                        return result;
                    result++;
                }
        }
        return -1;
    }

    public String getTitle() {
        String result = title;
        // The equality tests hold because setValue(int) assigns unitScale these exact constants.
        if (result.contains("[Wh]")) {
            if (unitScale == 1000.0f) {
                result = result.replace("[Wh]", "[mWh]");
            } else if (unitScale == 0.001f) {
                result = result.replace("[Wh]", "[kWh]");
            } else if (unitScale == 0.000001f) {
                result = result.replace("[Wh]", "[MWh]");
            }
        }
        return result;
    }

    public int getMax() {
        return maxValue;
    }

    public int getMin() {
        return minValue;
    }

    public int getValue() {
        if (type == STRING_T) {
            return 0;

        } else if (type == FLOAT_T) {
            // Accepts either separator and appends ".0" when none is present, so "3,5" and "3"
            // both parse; the result is the float's bit pattern, which is how rawValue stores
            // floats. Integer text that fails to parse yields 0.
            String value = editText.replace(',', '.');
            boolean hasDecimal = value.indexOf('.') >= 0;
            return Float.floatToRawIntBits(Float.parseFloat(hasDecimal ? value : value + ".0"));
        } else {
            int result = 0;
            try {
                result = Integer.parseInt(editText);
            } catch (NumberFormatException nfe) {
            }
            return result;
        }
    }

    @SuppressWarnings("SameReturnValue")
    public int getIntValue() {
        return rawValue;
    }

    public float getFloatValue() {
        return Float.intBitsToFloat(rawValue);
    }

    public boolean getBoolean() {
        return getValue() != 0;
    }

    public int getFormat() {
        return format;
    }

    // The first six characters become bits from high to low, and any character other than '-' sets
    // its bit: "rw----" gives 0x30, read and write at level 3 only. Null gives 0 and short strings
    // are padded with '-'.
    public int interpretAccess(String accessValue) {
        String access = accessValue;
        if (access == null) {
            access = "------";
        } else {
            while (access.length() < 6) access += "-";
        }
        int result = 0;
        for (int i = 0; i < 6; i++) {
            result <<= 1;
            if (access.charAt(i) != '-')
                result |= 1;
        }
        return result;
    }

    public boolean isWriteAllowed() {
        return isWriteAllowed(activity.getPasswordLevel());
    }

    public boolean isWriteAllowed(int level) {
        if (level == 0)
            return false;
        // One parameter, picked by hash code, becomes writable at any nonzero level while its raw
        // value is 1.
        if (hash_code == 654550897 && level >= 1 && rawValue == 1)
            return true;
        // Level 1 tests 0x1, level 2 tests 0x4 and level 3 tests 0x10.
        return (1 << ((level - 1) << 1) & accessBits) != 0;
    }

    public boolean isReadAllowed() {
        return isReadAllowed(activity.getPasswordLevel());
    }

    public boolean isReadAllowed(int level) {
        if (!family.equals("---")) {
            if (activity.inverterClass == MainActivity.INVERTER_CLASS.heiphoss && !family.contains("h"))
                return false;
            if (activity.inverterClass == MainActivity.INVERTER_CLASS.ac && !family.contains("a"))
                return false;
            if (activity.inverterClass == MainActivity.INVERTER_CLASS.xpt && !family.contains("x"))
                return false;
        }
        // Level 0 is treated like level 1 here, unlike isWriteAllowed, which refuses level 0.
        return (0x2 << ((level > 0 ? level - 1 : level) << 1) & accessBits) != 0;
    }

    public boolean isReadOnly() {
        return !isWriteAllowed(3);
    }

    public void refresh() {
        needsRefresh = true;
        isUpdated = false;
    }

    // The old buffer is reused when it is large enough, so entries beyond size keep their earlier
    // contents. A non-null source needs at least size entries.
    public void setArray(char[] array, int size) {
        if (this.array == null || this.array.length < size)
            this.array = new char[size];
        if (array != null) {
            for (int i = 0; i < size; i++) {
                this.array[i] = array[i];
            }
        }
        if (type == STRING_T) {
            editText = getRawString();
        }
    }

    public void setAccess(String access) {
        accessBits = interpretAccess(access);
    }

    public Parameter setValue(String value) {
        char decimalSeparator = getDecimalSeparator2();

        if (type != Parameter.STRING_T) {
            // Both separators become the locale's one, and getValue turns that back into '.', so
            // the round trip works in any locale.
            editText = value.replace('.', decimalSeparator).replace(',', decimalSeparator).trim();
            setValue(getValue());

        } else {
            editText = value;
            // Uses the platform's default charset, adds a zero terminator and leaves rawValue
            // untouched.
            byte[] response = value.getBytes();
            array = new char[response.length + 1];
            for (int i = 0; i < response.length; i++)
                array[i] = (char) response[i];
            array[response.length] = 0;
        }
        return this;
    }

    public void setEdit(String value) {
        editText = value;
    }

    public Parameter setValue(int value) {
        // rawValue keeps the unconverted value, so an INT8_T of 200 keeps 200 while the bytes and
        // the text use -56 (byte 0xC8).
        rawValue = value;

        if (type == STRING_T)
            return this;
        if (type == INT8_T && value > 127)
            value = value - 256;

        if (array == null || array.length < getSizeOfType())
            array = new char[getSizeOfType()];

        // Writes big-endian, high byte first: an INT16_T of 0x1234 stores {0x12, 0x34}.
        int currentByte = getSizeOfType() * 8;
        for (int i = 0; i < getSizeOfType(); i++)
            array[i] = (char) ((value >> (currentByte -= 8)) & 0xFF);

        if (type == FLOAT_T) {
            float sc = Float.intBitsToFloat(value);
            if (title.contains("[Wh]")) {
                // Picks a scale by magnitude: 0.05 Wh shows as 50 with the title in mWh, and 2500
                // Wh shows as 2.5 in kWh.
                if (Math.abs(sc) < 0.1f) unitScale = 1000.0f;
                else if (Math.abs(sc) < 1000.0f) unitScale = 1.0f;
                else if (Math.abs(sc) < 1000000.0f) unitScale = 0.001f;
                else unitScale = 0.000001f;
            }
            editText = String.format(Locale.getDefault(), formatString, sc * unitScale);
        } else {
            // these parameters hold a time stamp in seconds
            if (hash_code == -781788851
                    || hash_code == 1929487783
                    || hash_code == -577723608
                    || hash_code == -1235077624
                    || hash_code == -126211554
                    || hash_code == -1208049143) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
                sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                // The multiply happens in long, so large second counts do not overflow int; 86400
                // gives "02.01.1970 00:00:00".
                editText = sdf.format(new Date(value * 1000L));
            } else
                editText = String.format(Locale.getDefault(), "%d", value);
        }
        return this;
    }

    public Parameter setValue(float value) {
        // Stores the float's bit pattern so FLOAT_T takes the float branch of setValue(int).
        setValue((int) Float.floatToIntBits(value));
        return this;
    }

    @SuppressWarnings("SameReturnValue")
    public Parameter setValue(boolean value) {
        if (value)
            setValue(1);
        else
            setValue(0);
        return this;
    }

    public void setFormatting(String format) {
        // "5.2" becomes "%5.2f".
        formatString = "%" + format + "f";
    }

    public void setFamily(String family) {
        this.family = family;
    }

    // Only "range" is recognised; any other value or null leaves the format as it was.
    public void setFormat(String format) {
        if (format == null)
            return;

        if (format.equals("range")) {
            this.format = FORMAT_RANGE;
        }
    }

    public void setID(String id) {
        this.id = id;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setType(int number) {
        type = number;
    }

    public void setMin(int number) {
        minValue = number;
    }

    public void setMax(int number) {
        maxValue = number;
    }

    public Parameter setViewOffset(int offset) {
        view_offset = offset;
        return this;
    }

    @Override
    public String toString() {
        return title;
    }

    // Both null counts as equal. A size smaller than the stored array fails, and otherwise only
    // the first array.length entries of testing are compared, so extra trailing entries are
    // ignored.
    public boolean isAlreadyContainsValue(char[] testing, int size) {
        if (testing == null && this.array == null)
            return true;
        if (testing == null || this.array == null)
            return false;
        if (size < this.array.length)
            return false;
        for (int i =0; i  < Math.min(size, this.array.length); i++)
            if (testing[i] != this.array[i]) return false;
        return true;
    }
}
