/*
 * Shows a date dialog that starts from calendar, writes the chosen day back into that same
 * Calendar object, then updates the optional TextView and HistorySelector; either of these may be
 * left null.
 */
package org.syvolia.heiphossil;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.widget.DatePicker;
import android.widget.TextView;

import java.util.Calendar;

/**
 * Picks a date into the given Calendar, shows it in the given TextView and tells the HistorySelector.
 */
public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
    public Calendar calendar = Calendar.getInstance();
    public TextView view;
    public HistorySelector historySelector;

    public DatePickerFragment() {
    }

    /**
     * Keeps the caller's Calendar itself rather than a copy, so the chosen date lands in the
     * caller's object.
     */
    public void setCalendar(Calendar calendar) {
        this.calendar = calendar;
    }

    public void setView(TextView view) {
        this.view = view;
    }

    public void setHistorySelector(HistorySelector historySelector) {
        this.historySelector = historySelector;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The dialog opens on the date that calendar holds when it is built, which is the current
        // date unless setCalendar was called.
        return new DatePickerDialog(getActivity(), this, calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onDateSet(DatePicker picker, int year, int month, int day) {
        // The month is 0-based as in Calendar.MONTH; the hour, minute and other time fields keep
        // their earlier values.
        calendar.set(year, month, day);
        // Formats the date with the device's date format for its locale and settings.
        if (view != null)
            view.setText(DateFormat.getDateFormat(getActivity()).format(calendar.getTime()));
        if (historySelector != null)
            historySelector.notifyDateChange();
    }
}
