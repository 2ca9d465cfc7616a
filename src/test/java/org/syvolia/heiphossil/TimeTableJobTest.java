package org.syvolia.heiphossil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.google.android.material.tabs.TabLayout;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.syvolia.heiphossil.schedule.ScheduleAdapter;
import org.syvolia.heiphossil.schedule.ScheduleData;

public class TimeTableJobTest extends AppTest {
    /**
     * The property is set for this class only and cleared afterwards, so other test classes keep
     * Robolectric's shadow spinners.
     */
    @BeforeClass
    public static void realSpinners() {
        // spinners tell their listener of a selection only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /** A time table slot as the device holds it: flags, time of day, value, then zeros; little-endian. */
    static byte[] slot(int flags, int time, float value) {
        // Flags at offset 0, time in seconds at 4 and the float value at 8; the last 12 of the 24
        // bytes stay zero.
        return ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(flags).putInt(time).putFloat(value).array();
    }

    static int flags(byte[] slot) {
        return ByteBuffer.wrap(slot).order(ByteOrder.LITTLE_ENDIAN).getInt(0);
    }

    static int time(byte[] slot) {
        return ByteBuffer.wrap(slot).order(ByteOrder.LITTLE_ENDIAN).getInt(4);
    }

    /**
     * Finds the row by parameter id and clicks it with a real row view, then lets the UI settle
     * for 200 ms; a missing id fails the test.
     */
    void openNode(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((Parameter) list.getAdapter().getItem(i)).id.equals(id)) {
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                runUntil(200, () -> false);
                return;
            }
        }
        throw new AssertionError("no " + id);
    }

    /**
     * Waits for RecyclerView layout first; without a laid-out row,
     * `findViewHolderForAdapterPosition` returns null.
     */
    ScheduleAdapter.ScheduleViewHolder row(RecyclerView list, int position) {
        runUntil(300, () -> false);
        return (ScheduleAdapter.ScheduleViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    @Test
    public void slotsListedAddedTimedEnabledRemovedAndWritten() {
        inverter.set("power_mng.schedule[3]", slot(0x1004, 6 * 3600, 0.8f)); // used, off, SOC target 0.8 at 06:00
        connect();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        runUntil(300, () -> false);
        PlaceholderFragment page = activity.getCurrentFragment();
        openNode(page.getView().findViewById(R.id.listView2), "power_mng");
        openNode(page.vf.getCurrentView().findViewById(R.id.paramListView), "injected_time_table_node");
        // Child 2 of `update_flipper` is the schedule view, shown instead of the plain parameter
        // list.
        assertEquals(2, activity.update_flipper.getDisplayedChild());
        assertTrue(runUntil(10000, () -> activity.scheduleDataByParameter.size() == 1));
        RecyclerView list = page.getView().findViewById(R.id.schedule_recycler_view);
        // 6 * 3600 seconds from the seeded slot shows as 06:00.
        assertEquals("06:00", row(list, 0).timeTextView.getText().toString());

        row(list, 0).enabledSwitch.performClick();
        assertTrue(runUntil(5000, () -> flags(inverter.get("power_mng.schedule[3]")) == 0x1005));

        page.getView().findViewById(R.id.fab).performClick();
        row(list, 0).timeTextView.performClick(); // the new slot, at 00:00, comes first
        runUntil(300, () -> false);
        DateTimeDialogFragment picker = (DateTimeDialogFragment) activity.getFragmentManager().findFragmentByTag("DateTimePicker");
        picker.timePicker.setHour(7);
        picker.timePicker.setMinute(30);
        ((AlertDialog) picker.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After the change the 07:30 slot sorts after 06:00, so it moves from row 0 to row 1.
        assertEquals("07:30", row(list, 1).timeTextView.getText().toString());
        // 7 * 3600 + 30 * 60 = 27000 seconds. The new slot goes to `schedule[0]`, while the seeded
        // one stays in `schedule[3]`.
        assertTrue(runUntil(5000, () -> time(inverter.get("power_mng.schedule[0]")) == 7 * 3600 + 30 * 60));
        assertEquals(0x1001, flags(inverter.get("power_mng.schedule[0]"))); // used, on, charge

        row(list, 0).removeImageView.performClick();
        // Removing a slot clears its "used" bit (0x1000) on the device rather than deleting the
        // record.
        assertTrue(runUntil(5000, () -> (flags(inverter.get("power_mng.schedule[3]")) & 0x1000) == 0));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("07:30", row(list, 0).timeTextView.getText().toString());
    }

    static byte[] bytes(Parameter p) {
        // The cast keeps the low 8 bits of each element of `p.array`, giving the record as bytes.
        byte[] b = new byte[p.array.length];
        for (int i = 0; i < b.length; i++) b[i] = (byte) p.array[i];
        return b;
    }

    static Parameter slotParameter() {
        // A slot is held as a raw byte record in a string-typed parameter named like the device's
        // first slot.
        return new Parameter("", "power_mng.schedule[0]", 0, "", Parameter.STRING_T, null);
    }

    @Test
    public void aSlotsBytesAsWrittenAndParsedBack() {
        Parameter written = slotParameter();
        ScheduleData slot = new ScheduleData(written);
        slot.setWorkingMode(ScheduleData.WORKING_MODE_DISCHARGE);
        slot.setDischargePower(2500f);
        slot.addDay(0); // repeat
        slot.addDay(1); // Monday
        slot.addDay(7); // Sunday
        slot.setTime(22 * 3600 + 15 * 60);
        assertTrue(written.isUserChanged);
        // on 1, mode << 1, repeat << 4, Monday..Sunday << 5..11, used << 12
        assertArrayEquals(slot(1 | 1 << 1 | 1 << 4 | 1 << 5 | 1 << 11 | 1 << 12, 80100, 2500f), bytes(written));

        Parameter read = slotParameter();
        // Gives the parsed slot exactly the written 24 bytes.
        read.setArray(written.array, 24);
        ScheduleData parsed = new ScheduleData(read);
        parsed.used = parsed.enabled = false; // not the constructor's defaults
        parsed.unpackParameter();
        assertTrue(parsed.isUsed());
        assertTrue(parsed.isEnabled());
        assertEquals(ScheduleData.WORKING_MODE_DISCHARGE, parsed.getWorkingMode());
        assertEquals(2500f, parsed.getDischargePower(), 0f);
        assertEquals(80100, parsed.getTime());
        assertTrue(parsed.hasDay(0) && parsed.hasDay(1) && parsed.hasDay(7));
        // Days not added stay clear after the round trip.
        assertFalse(parsed.hasDay(2) || parsed.hasDay(6));
    }

    @Test
    public void theValueFollowsTheModeAndOnlyChangesAreWritten() {
        Parameter p = slotParameter();
        ScheduleData slot = new ScheduleData(p);
        slot.setChargePower(1500f);
        slot.setSocTarget(0.9f);
        slot.setDischargePower(800f);
        // The float at offset 8 holds only the value of the current mode. In the default charge
        // mode that is the charge power, even though other values were set after it.
        assertEquals(1500f, ByteBuffer.wrap(bytes(p)).order(ByteOrder.LITTLE_ENDIAN).getFloat(8), 0f); // charge
        slot.setWorkingMode(ScheduleData.WORKING_MODE_SOC_TARGET);
        assertEquals(0.9f, ByteBuffer.wrap(bytes(p)).order(ByteOrder.LITTLE_ENDIAN).getFloat(8), 0f);
        slot.setWorkingMode(ScheduleData.WORKING_MODE_EMS);
        // EMS mode has no value, so the 4 bytes at offset 8 are zero.
        assertEquals(0, ByteBuffer.wrap(bytes(p)).order(ByteOrder.LITTLE_ENDIAN).getInt(8));

        p.isUserChanged = false;
        // Setters that change nothing return false. Setting enabled to true, time to 0 and
        // removing an absent day also leave `isUserChanged` unset, so no write is queued.
        assertFalse(slot.setSocTarget(0.9f));
        slot.setEnabled(true);
        slot.setTime(0);
        slot.removeDay(3);
        assertFalse(p.isUserChanged);

        Parameter shortRecord = slotParameter(); // less than a slot's 24 bytes is not read
        shortRecord.setValue("power_mng.schedule[0]");
        ScheduleData unread = new ScheduleData(shortRecord);
        unread.unpackParameter();
        // An unread record leaves the defaults: time 0 and charge mode.
        assertEquals(0, unread.getTime());
        assertEquals(ScheduleData.WORKING_MODE_CHARGE, unread.getWorkingMode());
    }

    @Test
    public void noMoreThanTenSlots() {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        runUntil(300, () -> false);
        // Puts ten entries straight into the map, without the UI, so the add button finds the
        // table full.
        for (int i = 0; i < 10; i++) {
            Parameter p = activity.getParameterById("power_mng.schedule[" + i + "]");
            activity.scheduleDataByParameter.put(p, new ScheduleData(p));
        }
        activity.getCurrentFragment().getView().findViewById(R.id.fab).performClick();
        runUntil(300, () -> false);
        assertEquals("No more than 10 entries are possible", ShadowToast.getTextOfLatestToast());
        // The refused add leaves the map at ten entries.
        assertEquals(10, activity.scheduleDataByParameter.size());
    }
}
