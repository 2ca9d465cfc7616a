/*
 * Shows the labels of the visible SelectPair entries in a spinner and lets the user pick one,
 * starting on the entry already marked selected. On OK, the spinner position is mapped back to an
 * array index by counting only visible entries, and that entry's selected flag is set inside the
 * caller's array. Both buttons report to the host activity through DialogDoneListener.onDone with
 * DLG_ID and then dismiss. setSelectArray must run before the view is created, because
 * onCreateView reads selectPairs directly.
 */
package org.syvolia.heiphossil;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

/**
 * Axis selector for 5 minute data.
 */
public class FeedIn5MinAxisDialog extends DialogFragment {

    /**
     * Passed to onDone so a shared listener can tell this dialog's result from the options dialog,
     * which uses 1.
     */
    public static final int DLG_ID = 2;
    public boolean confirmed;
    public DialogDoneListener doneListener;
    public SelectPair[] selectPairs;
    public Spinner axisSpinner;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity must implement DialogDoneListener, or this cast throws
        // ClassCastException.
        doneListener = (DialogDoneListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.feed_in_5_minutes_axis, container, false);

        Button cancelButton = (Button) rootView.findViewById(R.id.button7);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                doneListener.onDone(confirmed, DLG_ID);
                dismiss();
            }
        });

        Button okButton = (Button) rootView.findViewById(R.id.button8);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // idx counts only visible entries, so it lines up with spinner positions, which
                // hold visible labels only.
                int idx = 0;
                int posiciones = selectPairs.length;
                // Find the selected axis
                int selectedIdx = axisSpinner.getSelectedItemPosition();
                for (int i=0; i<posiciones; i++) {
                    // Every flag is cleared first, so at most one entry ends up selected. Example:
                    // visible flags [false, true, true] and spinner position 1 select index 2.
                    selectPairs[i].selected = false;
                    if (selectPairs[i].visible) {
                        if (idx==selectedIdx) {
                            selectPairs[i].selected = true;
                        }
                        idx++;
                    }
                }
                confirmed = true;
                doneListener.onDone(confirmed, DLG_ID);
                dismiss();
            }
        });

        // Fill in the combobox
        List<String> lst = new ArrayList<>();
        int idx = 0;
        // Stays 0 if no visible entry is marked selected, so the first listed label is shown; if
        // several are marked, the last one wins.
        int sel = 0;
        int posiciones = selectPairs.length;
        for (int i=0; i<posiciones; i++) {
            if (selectPairs[i].visible) {
                lst.add(selectPairs[i].label);
                if (selectPairs[i].selected) {
                    sel = idx;
                }
                idx++;
            }
        }
        axisSpinner = (Spinner) rootView.findViewById(R.id.spinner3);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getActivity(),
                android.R.layout.simple_spinner_item, lst);
        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        axisSpinner.setAdapter(dataAdapter);
        axisSpinner.setSelection(sel);

        getDialog().setTitle("Select Axis");

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the activity reference set in onAttach, so the fragment stops holding the
        // detached activity.
        doneListener = null;
    }

    /**
     * Keeps the caller's array itself, so the OK handler's changes to selected are seen by the
     * caller.
     */
    public void setSelectArray(SelectPair[] pairs) {
        selectPairs = pairs;
    }
}
