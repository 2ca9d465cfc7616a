/*
 * Asks for an identification text in a full-width dialog. When OK is pressed, it stores the text
 * in mainActivity.editor_id, reports completion with ID_DLG_ID to the host through
 * DialogDoneListener, and dismisses itself. The host must implement DialogDoneListener, and
 * setParrent must be called before OK is tapped.
 */
package org.syvolia.heiphossil;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

public class IdDialog extends DialogFragment {


    static public final int ID_DLG_ID = 0x00000004;

    public boolean done = false;
    public MainActivity mainActivity;

    public DialogDoneListener doneListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Throws ClassCastException if the host activity does not implement DialogDoneListener.
        doneListener = (DialogDoneListener) activity; //MainActivity
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.id_dialog, container, false);
        final EditText editText = (EditText) v.findViewById(R.id.editText);
        Button button = (Button) v.findViewById(R.id.id_dlg_ok_btn);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text is stored as entered, even when empty.
                mainActivity.editor_id = editText.getText().toString();
                done = true;
                doneListener.onDone(done, ID_DLG_ID);
                dismiss();
            }
        });
        getDialog().setTitle("Identification");
        return v;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the listener on detach stops the fragment from holding on to the old activity.
        doneListener = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        Dialog d = getDialog();
        if(d !=null){
            // Widens the dialog to the full screen width and lets its height follow the content.
            d.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    public void setParrent(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
