package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import inverter.SolarModel;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Calendar;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class HistoryJobTest extends AppTest {

    // the plant the stand-in simulates: its logs are what the stand-in sends
    final SolarModel model = new SolarModel();

    static void drawn(View v) {
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)));
    }

    static void tap(View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Connects, opens the History tab and taps the selector at the given height (chart above, errors log below). */
    static HistorySelector openHistory(AppTest test, float heightPart) {
        test.connect();
        ((TabLayout) test.activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        test.runUntil(300, () -> false);
        HistorySelector hs = test.activity.hs;
        drawn(hs);
        tap(hs, hs.getWidth() / 2f, hs.getHeight() * heightPart);
        test.runUntil(300, () -> false);
        return hs;
    }

    /** Taps a date label and sets the date in the picker that opens. */
    static void pickDate(AppTest test, TextView label, LocalDate date) {
        label.performClick();
        test.runUntil(300, () -> false);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        test.runUntil(300, () -> false);
    }

    /** Every log period of the channel from..to is in the list at the slot, with the value the stand-in sent. */
    boolean holds(ArrayList<FeedInObject> list, int slot, int period, int channel, long from, long to) {
        FeedInObject[] got = list.toArray(new FeedInObject[0]);
        for (long t = SolarModel.periodStart(period, to); t >= from; t = SolarModel.previous(period, t)) {
            boolean found = false;
            for (FeedInObject f : got)
                if (f != null && f.id == t) found = f.values[slot] == (float) model.logValue(period, channel, t);
            if (!found) return false;
        }
        return true;
    }

    void select(Spinner spinner, int mode) {
        spinner.setSelection(mode);
        runUntil(300, () -> false);
        assertEquals(mode, activity.hs.fiv.feed_view);
        drawn(activity.hs.fiv);
    }

    @Test
    public void feedInChartShowsTheLogsOfTheChosenDayAndMode() {
        HistorySelector hs = openHistory(this, 0.25f);
        assertEquals(2, hs.vf.getDisplayedChild());
        long now = SolarModel.now(), today = now / 86400 * 86400;
        // today's 5-minute Pac values, the newest page first and older ones asked for until the day starts
        assertTrue(runUntil(20000, () -> holds(activity.feedInArray, 8, 1, SolarModel.PAC, today, now - 300)));

        // options dialog from the menu: Pdc A instead of Pac
        shadowOf(activity).clickMenuItem(R.id.action_select_log_data);
        runUntil(300, () -> false);
        FeedIn5MinOptionsDialog options = (FeedIn5MinOptionsDialog) activity.getFragmentManager().findFragmentByTag("feedIn5minOptDlg");
        options.firstCheckBoxes.get(8).setChecked(false);
        options.firstCheckBoxes.get(0).setChecked(true);
        options.getView().findViewById(R.id.button6).performClick();
        assertTrue(activity.array_5min_select[0].selected);

        // a chosen day: all its 288 values of Pdc A, six pages
        LocalDate day = LocalDate.now(ZoneOffset.UTC).minusYears(1).withDayOfYear(15);
        long start = day.toEpochDay() * 86400;
        pickDate(this, hs.dateLabel, day);
        assertEquals(day.getDayOfMonth(), activity.errors_log_date.get(Calendar.DAY_OF_MONTH));
        assertTrue(runUntil(20000, () -> holds(activity.feedInArray, 0, 1, SolarModel.PDC_A, start, start + 86100)));
        drawn(hs.fiv);

        // week, month (two pages of days), year (two pages of months) and total, Eac
        select(hs.spinner, 1);
        assertTrue(runUntil(20000, () -> holds(activity.dayArray, 28, 2, SolarModel.PAC, start - 7 * 86400, start)));
        select(hs.spinner, 2);
        assertTrue(runUntil(20000, () -> holds(activity.dayArray, 28, 2, SolarModel.PAC, start - 31 * 86400, start)));
        select(hs.spinner, 3);
        long firstMonth = day.minusDays(366).withDayOfMonth(1).plusMonths(1).toEpochDay() * 86400;
        assertTrue(runUntil(20000, () -> holds(activity.monthArray, 40, 3, SolarModel.PAC, firstMonth, start)));
        select(hs.spinner, 4);
        assertTrue(runUntil(20000, () -> holds(activity.yearArray, 52, 4, SolarModel.PAC, model.installed, start)));

        // back to the day and to today
        select(hs.spinner, 0);
        ((View) hs.dateLabel.getParent()).findViewById(R.id.button).performClick();
        assertEquals(Calendar.getInstance().get(Calendar.DAY_OF_MONTH), activity.errors_log_date.get(Calendar.DAY_OF_MONTH));
        assertTrue(runUntil(20000, () -> holds(activity.feedInArray, 0, 1, SolarModel.PDC_A, now - 3600, now - 300)));
    }
}
