/*
 * Tests the errors log on the History tab. One job takes the fault events SolarModel produces for
 * a past day, picks that day, and checks each fault's name, start time, duration and description
 * in the list. The other job feeds parseErrorList hand-built answers: a 4-byte echoed time
 * followed by 20-byte records of five big-endian ints, built by answer and put. parseErrorList is
 * called repeatedly on the same activity, so errorsList and the log parameter carry over between
 * steps.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import inverter.SolarModel;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;

public class ErrorsLogJobTest extends AppTest {

    /**
     * Scans a copy taken with toArray, skips nulls, and returns the first entry that matches both
     * the fault code and the start time.
     */
    ErrorObject find(int code, int time) {
        for (ErrorObject e : activity.errorsList.toArray(new ErrorObject[0]))
            if (e != null && e.faultCode == code && e.timestamp == time) return e;
        return null;
    }

    @Test
    public void faultsOfAChosenDayWithTheirNamesAndDescriptions() {
        SolarModel model = new SolarModel();
        // Starts from the day before today, in epoch days, and steps back until the model has
        // events on that day.
        long day = SolarModel.now() / 86400 - 1;
        while (model.events(day).isEmpty()) day--;
        List<int[]> events = model.events(day);

        HistorySelector hs = HistoryJobTest.openHistory(this, 0.75f);
        assertEquals(1, hs.vf.getDisplayedChild());
        View page = hs.vf.getChildAt(1);
        HistoryJobTest.pickDate(this, (TextView) page.findViewById(R.id.textView6), LocalDate.ofEpochDay(day));
        Parameter log = activity.getParameterById(1865971388);
        // The request must also be closed (isUserChanged false), so paging has stopped rather than
        // merely reached the events.
        assertTrue(runUntil(20000, () -> !log.isUserChanged && events.stream().allMatch(e -> find(e[0], e[1]) != null)));

        String[] names = activity.getResources().getStringArray(R.array.faults);
        String[] descriptions = activity.getResources().getStringArray(R.array.fault_descriptions);
        // One UTC formatter is used for both start times and durations; a duration of 600 s
        // formats as 00:10:00.
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm:ss");
        clock.setTimeZone(TimeZone.getTimeZone("UTC"));
        ExpandableListView list = page.findViewById(R.id.expandableListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        for (int[] e : events) {
            int i = activity.errorsList.indexOf(find(e[0], e[1]));
            View group = adapter.getGroupView(i, true, null, list), child = adapter.getChildView(i, 0, true, null, list);
            assertEquals(names[e[0]], ((TextView) group.findViewById(R.id.faultID)).getText().toString());
            assertTrue(((TextView) group.findViewById(R.id.faultTime)).getText().toString().endsWith(clock.format(e[1] * 1000L)));
            // e[2] − e[1] is the duration in seconds, end minus start.
            assertEquals(clock.format((e[2] - e[1]) * 1000L), ((TextView) child.findViewById(R.id.faultDuration)).getText().toString());
            assertTrue(((TextView) child.findViewById(R.id.faultDescription)).getText().toString().startsWith(descriptions[e[0]]));
        }
    }

    static char[] answer(int echo, int[]... records) {
        char[] packet = new char[4 + 20 * records.length];
        put(packet, 0, echo);
        for (int r = 0; r < records.length; r++) for (int w = 0; w < 5; w++) put(packet, 4 + 20 * r + 4 * w, records[r][w]);
        return packet;
    }

    /**
     * Big-endian: 0x01020304 puts 1, 2, 3 and 4 at offset through offset + 3.
     */
    static void put(char[] packet, int offset, int v) {
        for (int i = 0; i < 4; i++) packet[offset + i] = (char) (v >> (24 - 8 * i) & 0xff);
    }

    // parseErrorList: 20-byte records, newest first; a PRM event (115) shown only with the switch; while the oldest
    // entry is on the chosen day the log is asked again from it; known entries, the echo alone or a record with time
    // 0 (the end of the list) ask for nothing more
    @Test
    public void errorListPagesBackwardsWhileOnTheChosenDay() {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        runUntil(300, () -> false);
        Parameter log = activity.getParameterById(1865971388);
        int day = 1710028800; // 2024-03-10 UTC
        activity.errors_log_date.setTimeInMillis(day * 1000L + 43200000L);
        // Records are newest first: code 12, then 115, then code 3. The chosen day is set just
        // above, so all three fall on it.
        char[] page = answer(day + 86399, new int[]{12, day + 7200, day + 9000, 0, 0},
                new int[]{115, day + 5000, day + 5000, 1, 2}, new int[]{3, day + 3600, day + 4200, 0, 0});
        log.isUserChanged = false;
        activity.parseErrorList(log, page, page.length);
        // 115 is left out while the switch is off.
        assertEquals(2, activity.errorsList.size());
        assertEquals(day + 7200, activity.errorsList.get(0).timestamp);
        // Code 3 runs from 3600 to 4200 seconds after the start of the day, which is 600 s.
        assertEquals("00:10:00", activity.errorsList.get(1).timeText);
        // The oldest start, still on the chosen day, becomes the time asked for next.
        assertEquals(day + 3600, log.getIntValue());
        assertTrue(log.isUserChanged);

        log.isUserChanged = false;
        activity.parseErrorList(log, page, page.length);
        // Repeating the page adds no duplicates, and the echo alone then closes the request.
        activity.parseErrorList(log, answer(day + 3600), 4);
        assertEquals(2, activity.errorsList.size());
        assertFalse(log.isUserChanged);

        activity.hs.showPrmSwitch.setChecked(true);
        log.isUserChanged = false;
        activity.parseErrorList(log, page, page.length);
        assertEquals(3, activity.errorsList.size());

        // The all-zero middle record ends the list, so code 6 after it is never added.
        char[] last = answer(day + 3600, new int[]{5, day + 1000, day + 1100, 0, 0}, new int[5], new int[]{6, day + 500, day + 600, 0, 0});
        log.isUserChanged = false;
        activity.parseErrorList(log, last, last.length);
        assertEquals(4, activity.errorsList.size());
        assertEquals(5, activity.errorsList.get(3).faultCode);
        assertFalse(log.isUserChanged);
    }
}
