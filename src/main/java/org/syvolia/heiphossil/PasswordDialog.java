/*
 * Asks the user for a password for the ssid given in the fragment arguments, optionally showing a
 * message above the field. OK and the keyboard's Enter or Done action pass the ssid and typed text
 * to the receiver, set submitted to true and dismiss. Cancel only sets submitted to false and
 * dismisses. The receiver must be set through setPassword before the user submits, because both
 * submit paths call it directly.
 */
package org.syvolia.heiphossil;

import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

public class PasswordDialog extends DialogFragment {
    public String ssid;
    public boolean submitted;
    public PasswordReceiver receiver;
    public static final int DLG_ID = 3;

    public PasswordDialog() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.password_dialog, container, false);
        Button cancelBtn = (Button) view.findViewById(R.id.psw_dlg_cancel_btn);
        String message = null;

        // Arguments are optional; without them ssid stays null and the message view is hidden.
        if (getArguments() != null) {
            message = getArguments().getString("message");
            ssid = getArguments().getString("ssid");
        }

        if (message != null) {
            ((TextView) view.findViewById(R.id.textView52)).setText(message);
        } else {
            ((TextView) view.findViewById(R.id.textView52)).setVisibility(View.GONE);
        }

        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitted = false;
                dismiss();
            }
        });

        final EditText editText = (EditText) view.findViewById(R.id.editText);

        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // && binds tighter than ||, so this reads as (a non-null Enter key event) or the
                // Done action; returning false leaves the event to the default handling as well.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER || actionId == EditorInfo.IME_ACTION_DONE) {
                    receiver.setPassword(ssid, editText.getText().toString());
                    submitted = true;
                    dismiss();
                }
                return false;
            }
        });

        Button okBtn = (Button) view.findViewById(R.id.psw_dlg_ok_btn);

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                receiver.setPassword(ssid, editText.getText().toString());
                submitted = true;
                dismiss();
            }
        });

        getDialog().setTitle("Password");

        // Checking the box shows the password as plain text; unchecking masks it again.
        CheckBox viewPwd = (CheckBox) view.findViewById(R.id.checkBox2);

        viewPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editText.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });


        return view;
    }

    @Override
    public void onStart() {
        super.onStart();

        // safety check
        if (getDialog() == null)
            return;

        Dialog dialog = getDialog();
        // Stretches the dialog to the full screen width, while its height wraps its content.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Despite its name, this only stores the receiver that later gets the ssid and password.
     */
    public void setPassword(PasswordReceiver receiver) {
        this.receiver = receiver;
    }
}
