/*
 * Shows a dialog where the user picks or types a group name, with suggestions drawn from the
 * host's existing groups. Confirming with a non-empty name creates a ScanItem for that name
 * through the host's client, adds all selected items to it and reports completion with DLG_ID.
 * Both buttons then close the dialog. The host must be a MainActivity, since every action casts to
 * it.
 */
package org.syvolia.heiphossil;

import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import androidx.annotation.Nullable;

public class AddToGroupDialog extends DialogFragment {

    /**
     * Passed to onDone to identify this dialog.
     */
    public static final int DLG_ID = 5;
    public Context activity;

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        this.activity = activity;
    }
    
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.add_to_group_dialog, container,false);
        // Replaces the stored context with getActivity(), which is the object cast to MainActivity
        // below.
        this.activity = getActivity();
        getDialog().setTitle(activity.getString(R.string.create_group_title));

        Button cancel = (Button) view.findViewById(R.id.button3);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        final InstantAutocompleteTextView autoCompleteTextView = (InstantAutocompleteTextView) view.findViewById(R.id.autoCompleteTextView);
        Button init = (Button) view.findViewById(R.id.button2);
        init.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("Heiphoss", "Group name: " + autoCompleteTextView.getText().toString());
                String groupName = autoCompleteTextView.getText().toString();
                // An empty name skips group creation, but the dialog still closes.
                if(!groupName.equals("")) {
                    ScanItem group = ((MainActivity) activity).client.addScanItem(groupName, "", 11, false);
                    ((MainActivity) activity).addAllSelectedToGroup(group);
                    ((MainActivity) activity).onDone(true, DLG_ID);
                }
                dismiss();
            }
        });

        autoCompleteTextView.setAdapter(new ArrayAdapter<>(activity,
                    android.R.layout.select_dialog_item, ((MainActivity) activity).getGroups()));

        return view;
    }
}
