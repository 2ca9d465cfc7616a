/*
 * onCreateDialog builds the pickers from unixTime, read through a UTC Calendar, and keeps them in
 * datePicker and timePicker. The OK handler onClick reads them back into a fresh UTC Calendar, so
 * it works only after the dialog was built. Cancel writes nothing and leaves resultOk false.
 * Dismissal by either button is passed on to the listener, which can then tell the two apart with
 * isResultOk.
 */
package org.syvolia.heiphossil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Picks a date and a time of day and gives them as Unix seconds of that wall clock in UTC (as the device keeps its
 * times). The result goes to MainActivity.setDateTime for the parameter set by setParameterId, and can be read with
 * isResultOk/getUnixTime in the listener set by setOnDismissListener. Mode 2 picks only the time of day.
 */
public class DateTimeDialogFragment extends DialogFragment implements DialogInterface.OnClickListener {
    public static final int MODE_DATE_TIME = 0;
    public static final int MODE_TIME = 2;

    public MainActivity activity;
    public int mode = MODE_DATE_TIME;
    /**
     * Whole seconds of now; this is the start value when neither a constructor nor setParameterId
     * sets one.
     */
    public int unixTime = (int) (System.currentTimeMillis() / 1000L);
    // parameter whose value the picker starts from, and the parameter that gets the result (0: none)
    public int stepId = 0;
    public int formatId = 0;
    /**
     * Set only by the OK button.
     */
    public boolean resultOk = false;
    public DialogInterface.OnDismissListener onDismissListener;
    public DatePicker datePicker;
    public TimePicker timePicker;

    public DateTimeDialogFragment() {
    }

    public DateTimeDialogFragment(MainActivity activity) {
        this.activity = activity;
    }

    public DateTimeDialogFragment(MainActivity activity, int mode, int unixTime) {
        this.activity = activity;
        this.mode = mode;
        this.unixTime = unixTime;
    }

    /**
     * Reads the start value through activity, so the fragment must have been made with a
     * constructor that takes a MainActivity; with the no-argument one, activity is still null
     * here.
     */
    public void setParameterId(int stepId, int formatId) {
        this.stepId = stepId;
        this.formatId = formatId;
        unixTime = activity.getParameterById(stepId).getIntValue();
    }

    public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
        onDismissListener = listener;
    }

    public boolean isResultOk() {
        return resultOk;
    }

    public int getUnixTime() {
        return unixTime;
    }

    private Calendar getCalendar() {
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        calendar.setTimeInMillis(unixTime * 1000L);
        return calendar;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The no-argument constructor leaves activity null, so the hosting activity is taken
        // instead; it must be a MainActivity or the cast fails.
        if (activity == null)
            activity = (MainActivity) getActivity();
        Calendar calendar = getCalendar();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        // Any mode other than MODE_TIME, not only MODE_DATE_TIME, shows the date picker.
        if (mode != MODE_TIME) {
            datePicker = new DatePicker(activity);
            datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH), null);
            layout.addView(datePicker);
        }
        timePicker = new TimePicker(activity);
        timePicker.setIs24HourView(true);
        timePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
        timePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        layout.addView(timePicker);
        ScrollView scrollView = new ScrollView(activity);
        scrollView.addView(layout);
        // Cancel has no listener and only dismisses, so unixTime and resultOk stay as they were.
        return new AlertDialog.Builder(activity)
                .setView(scrollView)
                .setPositiveButton(android.R.string.ok, this)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        Calendar calendar = getCalendar();
        // Without a date picker (MODE_TIME), the date stays that of the start value.
        if (datePicker != null)
            calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
        calendar.set(Calendar.HOUR_OF_DAY, timePicker.getCurrentHour());
        calendar.set(Calendar.MINUTE, timePicker.getCurrentMinute());
        // Milliseconds are already zero because unixTime holds whole seconds. Example: a start of
        // 90061 (second day, 01:01:01 UTC) in MODE_TIME with 14:30 picked gives 86400 + 52200 =
        // 138600.
        calendar.set(Calendar.SECOND, 0);
        unixTime = (int) (calendar.getTimeInMillis() / 1000L);
        resultOk = true;
        // formatId 0 means no parameter gets the result; the caller then reads it with
        // getUnixTime.
        if (formatId != 0)
            activity.setDateTime(unixTime, formatId);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // The framework's dismissal runs first, then the listener.
        super.onDismiss(dialog);
        if (onDismissListener != null)
            onDismissListener.onDismiss(dialog);
    }
}
