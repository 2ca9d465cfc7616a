/*
 * Lets the user choose, with checkboxes, which entries of two SelectPair arrays are visible, then
 * repairs each array's selection. setSelectArray must be called first: it stores both arrays and
 * sets each pair's enabled flag from an axis bitmask. onCreateView adds one checkbox per pair,
 * first array then second, so each checkbox list stays index-aligned with its array. On OK,
 * checkbox states are copied into visible, and each array is checked separately for a visible
 * selected entry; if none exists, the first visible and enabled entry is selected instead.
 */
package org.syvolia.heiphossil;

import android.app.Activity;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;

import java.util.ArrayList;

/**
 * Options dialog for FeedIn5Min chart
 */
public class FeedIn5MinOptionsDialog extends DialogFragment {

    /**
     * Passed to onDone so the listener can tell this dialog apart from the axis dialog, which uses
     * 2.
     */
    public static final int DLG_ID = 1;
    public boolean confirmed;
    public DialogDoneListener doneListener;
    public SelectPair[] firstOptions;
    public SelectPair[] secondOptions;
    /**
     * Assigned in onCreateView; the add*CheckBox methods need it non-null, so they only work after
     * the layout is inflated.
     */
    public FlowLayout optionsLayout = null;
    /**
     * Entry i belongs to firstOptions[i], because checkboxes are added in array order; the OK
     * handler relies on this.
     */
    public ArrayList<CheckBox> firstCheckBoxes = new ArrayList<CheckBox>();
    public ArrayList<CheckBox> secondCheckBoxes = new ArrayList<CheckBox>();

    /**
     * Add a checkbox looking for a second axis list to the interface
     */
    public final void addSecondCheckBox(String text, boolean checked, boolean enabled) {
        CheckBox cb = new CheckBox(getActivity());
        secondCheckBoxes.add(cb);
        cb.setChecked(checked);
        cb.setText(text);
        // We only display the options available in the device
        if (!enabled) {
            // Hidden boxes stay in the list to keep index alignment, and their checked state is
            // still copied into visible on OK.
            cb.setVisibility(View.GONE);
        }
        optionsLayout.addView(cb);
    }

    /**
     * Add a checkbox looking for the first axis list to the interface
     */
    public final void addFirstCheckBox(String text, boolean checked, boolean enabled) {
        CheckBox cb = new CheckBox(getActivity());
        firstCheckBoxes.add(cb);
        cb.setChecked(checked);
        cb.setText(text);
        // We only display the options available in the device
        if (!enabled) {
            cb.setVisibility(View.GONE);
        }
        optionsLayout.addView(cb);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        doneListener = (DialogDoneListener) activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Without setSelectArray no view is built; only firstOptions is checked here.
        if (firstOptions==null) {
            return null;
        }
        View rootView = inflater.inflate(R.layout.feed_in_5_minutes_options, container, false);
        // Cancel changes
        Button cancelButton = (Button) rootView.findViewById(R.id.button5);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmed = false;
                doneListener.onDone(confirmed, DLG_ID);
                dismiss();
            }
        });
        // Accept changes
        Button okButton = (Button) rootView.findViewById(R.id.button6);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // flag records whether some visible entry is already selected; if so, the existing
                // selection is kept as it is.
                boolean flag = false;
                confirmed = true;
                // Define visibility
                for (int i = 0; i < firstOptions.length; i++) {
                    CheckBox cb = firstCheckBoxes.get(i);
                    firstOptions[i].visible = cb.isChecked();
                    if (firstOptions[i].visible) {
                        if (firstOptions[i].selected) {
                            flag = true;
                        }
                    }
                }
                // Fallback: !flag is true only for the first visible and enabled entry, which
                // becomes selected, and all others are cleared. Example: visible [false, true,
                // true] and enabled [true, false, true] select index 2. If no entry qualifies,
                // none is selected.
                if (!flag) {
                    for (int i=0; i < firstOptions.length; i++) {
                        if (firstOptions[i].visible && firstOptions[i].enabled) {
                            firstOptions[i].selected = !flag;
                            flag = true;
                        } else {
                            firstOptions[i].selected = false;
                        }
                    }
                }
                // The second array is handled independently with a fresh flag, so each array keeps
                // its own selection.
                flag = false;
                for (int i = 0; i < secondOptions.length; i++) {
                    CheckBox cb =  secondCheckBoxes.get(i);
                    secondOptions[i].visible = cb.isChecked();
                    if (secondOptions[i].visible) {
                        if (secondOptions[i].selected) {
                            flag = true;
                        }
                    }
                }
                if (!flag) {
                    for (int i=0; i < secondOptions.length; i++) {
                        if (secondOptions[i].visible && secondOptions[i].enabled) {
                            secondOptions[i].selected = !flag;
                            flag = true;
                        } else {
                            secondOptions[i].selected = false;
                        }
                    }
                }
                doneListener.onDone(confirmed, DLG_ID);
                dismiss();
            }
        });

        getDialog().setTitle("Options");

        // Must be assigned before the checkbox loops below, which add views to it.
        optionsLayout = (FlowLayout) rootView.findViewById(R.id.containerLayout);

        // 1st Select box content (5 minute data)
        for (int i = 0; i < firstOptions.length; i++) {
            addFirstCheckBox(firstOptions[i].label, firstOptions[i].visible, firstOptions[i].enabled);
        }
        // 2nd Select box content (5 minute data)
        for (int i = 0; i < secondOptions.length; i++) {
            addSecondCheckBox(secondOptions[i].label, secondOptions[i].visible, secondOptions[i].enabled);
        }
        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        doneListener = null;
    }

    /**
     * A pair is enabled only if axis is nonzero and pair.axis and axis share at least one bit in
     * 0x1e0 and at least one bit in 0x21f. Example: axis 0x21 with pair.axis 0x21 gives 0x20 and
     * 0x01, so the pair is enabled; pair.axis 0x20 gives 0 for the second mask, so it is disabled.
     * Bit 0x200 lies in both masks, so sharing it alone passes both tests.
     */
    public void setSelectArray(SelectPair[] selectFirstArray, SelectPair[] selectSecondArray, int axis) {
        firstOptions = selectFirstArray;
        secondOptions = selectSecondArray;
        for (SelectPair pair : selectFirstArray) {
            if ((axis != 0) && ((pair.axis & axis & 0x1e0) != 0) && ((pair.axis & axis & 0x21f) != 0)) {
                pair.enabled = true;
            } else {
                pair.enabled = false;
            }
        }
        for (SelectPair pair : selectSecondArray) {
            if ((axis != 0) && ((pair.axis & axis & 0x1e0) != 0) && ((pair.axis & axis & 0x21f) != 0)) {
                pair.enabled = true;
            } else {
                pair.enabled = false;
            }
        }
    }
}
