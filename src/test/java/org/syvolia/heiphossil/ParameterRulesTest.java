/*
 * Pins down the parameter rules on a started app with no connection. updateParameter applies a
 * device answer or takes it as a write acknowledgement, setValue and setArray encode values by
 * type, and ParametersAdapter's editor action decides by password level whether an edit is queued
 * for writing.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The rules the parameter page rests on: the write acknowledgement, the value encoding by type, the edit field. */
public class ParameterRulesTest extends AppTest {

    @Before
    public void startApp() {
        start();
    }

    /**
     * Feeds the payload to the app as the device's answer for p's hash code.
     */
    Parameter answer(Parameter p, String payload) {
        return activity.updateParameter(p.hash_code, 0, payload.toCharArray(), payload.length(), 5, null);
    }

    @Test
    public void aWriteIsAcknowledgedOnlyByAnEchoOfItsBytes() {
        Parameter name = activity.getParameterById("android_description");
        name.setValue("Roof");
        name.isUserChanged = true;

        answer(name, "Other\0"); // another value: not acknowledged, not applied, sent again
        assertEquals("Roof", name.getEdit());
        assertTrue(name.isUserChanged);
        assertTrue(name.modified);
        // An answer that is only a prefix of the written bytes is not an echo either.
        answer(name, "Roo"); // shorter than what was written
        assertTrue(name.isUserChanged);

        answer(name, "Roof\0"); // the echo
        // Only an exact echo clears both the pending write and the modified mark.
        assertFalse(name.isUserChanged);
        assertFalse(name.modified);
        assertEquals("Roof", name.getEdit());

        answer(name, "Other\0"); // no write pending: a read answer is applied
        assertEquals("Other", name.getEdit());
    }

    @Test
    public void valuesAreEncodedBigEndianInTheSizeOfTheirType() {
        // setValue returns the parameter itself, so it can be chained.
        Parameter uint8 = activity.getParameterById("modbus.address").setValue("200");
        assertArrayEquals(new char[]{200}, uint8.array);
        assertEquals("200", uint8.getEdit());

        // 200 does not fit a signed byte: it is stored as 0xC8 and read back as 200 - 256 = -56.
        Parameter int8 = new Parameter("", "int8", 1, "%d", Parameter.INT8_T, activity).setValue(200);
        assertArrayEquals(new char[]{0xC8}, int8.array);
        assertEquals("-56", int8.getEdit());

        Parameter int16 = activity.getParameterById("last_successfull_flash_op").setValue(-2);
        assertArrayEquals(new char[]{0xFF, 0xFE}, int16.array);

        Parameter int32 = activity.getParameterById("wifi.sockb_port").setValue("8899");
        // 8899 is 34 * 256 + 195, which is 0x22C3, padded to four bytes because the type is 32
        // bits.
        assertArrayEquals(new char[]{0, 0, 0x22, 0xC3}, int32.array);
        assertEquals(4, int32.getSizeOfType());

        // A comma is accepted as the decimal point, the value is stored as its float bits in
        // big-endian order, and it is shown with a point.
        Parameter voltage = activity.getParameterById("power_mng.maximum_charge_voltage").setValue("54,5");
        int bits = Float.floatToIntBits(54.5f);
        assertEquals(bits, voltage.getIntValue());
        assertArrayEquals(new char[]{(char) (bits >>> 24), (char) (bits >> 16 & 0xFF), (char) (bits >> 8 & 0xFF),
                (char) (bits & 0xFF)}, voltage.array);
        assertEquals("54.5", voltage.getEdit());

        Parameter name = activity.getParameterById("android_description").setValue("ab");
        assertArrayEquals(new char[]{'a', 'b', 0}, name.array);
        // The size of a string counts its closing zero, so "ab" takes 3.
        assertEquals(3, name.getSizeOfType());
        name.setArray("xy\0z".toCharArray(), 4); // a string ends at its first zero
        assertEquals("xy", name.getEdit());

        // A time stamp counts seconds, so 86400 lands one day after the zero point, shown as
        // day.month.year and time.
        assertEquals("02.01.1970 00:00:00", activity.getParameterById("flash_rtc.time_stamp").setValue(86400).getEdit());

        Parameter battery = activity.getParameterById("power_mng.battery_type").setValue(1);
        assertEquals(battery.enumNames.get(1), battery.getEdit());
        // The heiphoss password adds the index in brackets before the enum name.
        activity.password = "heiphoss";
        assertEquals("[1] " + battery.enumNames.get(1), battery.getEdit());
    }

    @Test
    public void theEditFieldWritesOnlyAChangedValueTheLevelAllows() {
        Parameter address = activity.getParameterById("modbus.address").setValue(1);
        ParametersAdapter adapter = new ParametersAdapter(activity, R.layout.listview_param_item,
                new Parameter[]{address}, activity);
        EditTextBackEvent field = new EditTextBackEvent(activity);
        // The tag is the field's position in the adapter's parameter array.
        field.setTag(0);

        field.setText("7");
        // 6 is EditorInfo.IME_ACTION_DONE; with no password level the action returns false and
        // nothing is written.
        assertFalse(adapter.onEditorAction(field, 6, null)); // no level: refused
        activity.password = "installer";
        field.setText("-"); // the placeholder of a value not read yet
        // The placeholder text is accepted but does not count as an edit.
        assertTrue(adapter.onEditorAction(field, 6, null));
        field.setText("1"); // unchanged
        assertTrue(adapter.onEditorAction(field, 6, null));
        assertFalse(address.isUserChanged);
        // An unchanged value is neither marked nor queued.
        assertFalse(activity.validateParameter(address));

        field.setText("x7"); // not a number: written as 0
        assertTrue(adapter.onEditorAction(field, 6, null));
        assertTrue(address.isUserChanged);
        assertEquals(0, address.getIntValue());
        assertTrue(activity.validateParameter(address)); // queued to be sent
    }
}
