/*
 * Drives the log export as a user would: it connects, opens the export screen from the History
 * tab's menu, picks one day as both begin and end, presses OK once to read the records and once
 * more to export them, then reads the file handed to the share chooser. One test switches the
 * channel from Pac to Pdc and checks each 5-minute row against SolarModel.logValue for inputs A
 * and B. Another picks the day before installation and expects only the header. A third calls
 * DataLogExporter directly to check how a combined channel waits for its sources. readAndExport
 * depends on the screen and dates that openExportOf sets up.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import inverter.SolarModel;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

public class ExportJobTest extends AppTest {

    /**
     * Opens the picker through the label, sets the date and confirms it. DatePickerDialog counts
     * months from zero, so a March date (month 3) goes in as 2.
     */
    private void pickDate(int viewId, LocalDate date) {
        activity.findViewById(viewId).performClick();
        // The condition never holds, so this only lets the app run for the whole timeout and give
        // the dialog time to show.
        runUntil(500, () -> false);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Opens the export screen from the history menu and picks the day as begin and end date. */
    private void openExportOf(LocalDate day) {
        connect();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        runUntil(500, () -> false);
        shadowOf(activity).clickMenuItem(R.id.action_export_log_data);
        runUntil(500, () -> false);
        // Child 3 of home_switcher is the export screen. Checking it here makes a wrong screen
        // fail before pickDate's cast does.
        assertEquals(3, activity.home_switcher.getDisplayedChild());
        pickDate(R.id.export_begin_date, day);
        pickDate(R.id.export_end_date, day);
    }

    /** Reads the data (first OK), then exports (second OK): the lines of the file handed to the share chooser. */
    private List<String> readAndExport() throws Exception {
        activity.findViewById(R.id.export_ok_button).performClick();
        TextView log = activity.findViewById(R.id.ExportTextView);
        // Reading may take many request pages, hence the 60 s limit. The log text starting with
        // data_is_ready_text marks the end of reading.
        assertTrue("export not done", runUntil(60000, () -> log.getText().toString().startsWith(activity.getString(R.string.data_is_ready_text))));
        // The radio button makes export the action of the second OK.
        activity.findViewById(R.id.export_rb).performClick();
        activity.findViewById(R.id.export_ok_button).performClick();
        // A one-element array lets the lambda keep the intent it found, because captured locals
        // must be effectively final.
        Intent[] chooser = new Intent[1];
        assertTrue(runUntil(5000, () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            // Each poll takes one started activity, and any that is not ACTION_CHOOSER is skipped.
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        }));
        // The chooser carries the share intent in EXTRA_INTENT, and that intent's EXTRA_STREAM is
        // a file Uri whose path is read straight from disk.
        Uri uri = chooser[0].<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        return Files.readAllLines(new File(uri.getPath()).toPath());
    }

    @Test
    public void exportsTheChosenChannelOfADayToCsv() throws Exception {
        // Yesterday in UTC is a whole past day, so all 288 slots exist.
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusDays(1);
        openExportOf(day);
        // the channel labels open the options dialog: Pdc (the sum of inputs A and B) instead of Pac
        View label = ((ViewGroup) activity.findViewById(R.id.exportContainerLayout)).getChildAt(8);
        // A touch-down on the ninth child of the container is enough to open the options dialog.
        label.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        runUntil(500, () -> false);
        FeedIn5MinOptionsDialog options = (FeedIn5MinOptionsDialog) activity.getFragmentManager()
                .findFragmentByTag("feedIn5minOptDlg");
        // Clicks toggle the boxes: the first turns Pac (8, checked by default) off and the second
        // turns Pdc (2) on, so the header names only Pdc.
        options.firstCheckBoxes.get(8).performClick();
        options.firstCheckBoxes.get(2).performClick();
        options.getView().findViewById(R.id.button6).performClick();
        runUntil(500, () -> false);

        List<String> lines = readAndExport();
        // oldest first, every 5 minutes of the day, the values the stand-in sent for inputs A and B, summed
        assertEquals("Date;Pdc [W]", lines.get(0));
        // 24 hours of 12 five-minute slots give 288 rows, plus one header line.
        assertEquals(1 + 288, lines.size());
        SolarModel model = new SolarModel();
        SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        for (int slot = 0; slot < 288; slot++) {
            // t is in epoch seconds, as the later t * 1000L to milliseconds shows. For example,
            // slot 12 lies 12 * 300 = 3600 s into the day and must print as 01:00.
            long t = day.toEpochDay() * SolarModel.DAY + slot * 300L;
            String[] row = lines.get(1 + slot).split(";");
            // The formatter is pinned to UTC so that the expected time does not depend on the
            // JVM's default zone.
            assertEquals(format.format(t * 1000L), row[0]);
            // Each input is cast to float before adding, and the 0.01 tolerance allows for
            // rounding in the CSV text.
            float sent = (float) model.logValue(1, SolarModel.PDC_A, t) + (float) model.logValue(1, SolarModel.PDC_B, t);
            assertEquals(sent, Float.parseFloat(row[1]), 0.01f);
        }
    }

    @Test
    public void aDayWithoutRecordsEndsAfterTheRetriesWithTheHeaderOnly() throws Exception {
        // installed / DAY is the day of installation, so one day earlier has no records. With no
        // option changed, the header names the default Pac.
        openExportOf(LocalDate.ofEpochDay(new SolarModel().installed / SolarModel.DAY - 1));
        assertEquals(List.of("Date;Pac [W]"), readAndExport());
    }

    @Test
    public void aCombinedChannelPagesOnOnlyWhenAllItsSourcesAnswered() {
        // get() returns the activity without running its lifecycle; only its arrays are used.
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        DataLogExporter exporter = new DataLogExporter(app);
        app.array_5min_select[8].receivedTimestamp = 1700000000;
        // A plain channel reports its own timestamp.
        assertEquals(1700000000, exporter.computeSelectMax(8));
        // Pdc (2) is Pdc A (0) plus Pdc B (1): nothing until both came, then the later of the two
        app.array_5min_select[0].receivedTimestamp = 1700000300;
        // Only source 0 has a timestamp, so the combined channel still gives 0.
        assertEquals(0, exporter.computeSelectMax(2));
        app.array_5min_select[1].receivedTimestamp = 1700000600;
        // With both sources in, the result is the later timestamp, 1700000600.
        assertEquals(1700000600, exporter.computeSelectMax(2));
        // a new request clears the channel and its sources
        exporter.setSelectValue(2, 0);
        // The sum is 0 here only if both timestamps were reset to 0.
        assertEquals(0, app.array_5min_select[0].receivedTimestamp + app.array_5min_select[1].receivedTimestamp);
    }
}
