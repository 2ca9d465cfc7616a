/*
 * Text field that tells the MainActivity edit mode has ended when Back reaches it before the input
 * method. The key event is then passed on unchanged.
 */
package org.syvolia.heiphossil;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

public class EditTextBackEvent extends AppCompatEditText {
    public MainActivity mainActivity = null;

    public EditTextBackEvent(Context context) {
        super(context);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EditTextBackEvent(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key code is checked, not the action, so both the press and the release of Back
        // call setIsInEdit(false); with no activity set, nothing is reported.
        if(event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (mainActivity != null) {
                mainActivity.setIsInEdit(false);
            }
        }
        return super.onKeyPreIme(keyCode, event);
    }

    public void setMainActivity(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }
}
