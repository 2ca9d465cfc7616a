/*
 * Walks through the parameter page on a connected app with an installer login. The test opens the
 * inverter node, waits for its first value to be read and shown, edits it until the device's echo
 * clears the pending write, refreshes to read it back, then saves to flash behind a confirm dialog
 * and steps up the tree.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ParametersJobTest extends AppTest {

    @Test
    public void browseReadEditWriteRefreshAndFlash() {
        FirmwareUpdateJobTest.savePassword("installer"); // logged in at an earlier start
        connect();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        PlaceholderFragment page = activity.getCurrentFragment();
        // The tap helper from FirmwareUpdateJobTest opens the named tree node on this page.
        FirmwareUpdateJobTest.tap(page, "inverter");

        // the inverter node's values are read from the device
        ListView list = page.vf.getCurrentView().findViewById(R.id.paramListView);
        Parameter name = (Parameter) list.getItemAtPosition(0);
        assertEquals("android_description", name.id);
        assertTrue(runUntil(10000, () -> name.isUpdated));
        assertEquals("Stand-in inverter", name.getEdit());
        // The row's field shows the value only after the list view rebinds, which happens later
        // than the read.
        assertTrue(runUntil(10000, () -> "Stand-in inverter".equals(((EditText) list.getChildAt(0)
                .findViewById(R.id.extrasDescriptionEditText)).getText().toString())));
        EditText edit = (EditText) list.getChildAt(0).findViewById(R.id.extrasDescriptionEditText);

        // edited and written; the device's echo acknowledges it
        edit.setText("Roof inverter");
        // The done action sends the write, and isUserChanged stays true until the device echoes
        // it.
        edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(name.isUserChanged);
        assertTrue(runUntil(10000, () -> !name.isUserChanged));

        // refresh reads the page again: the device holds the new name
        long readBefore = name.lastUpdateTime;
        page.getView().findViewById(R.id.prm_refresh_btn).performClick();
        assertTrue(runUntil(10000, () -> name.lastUpdateTime > readBefore && name.isUpdated));
        assertEquals("Roof inverter", name.getEdit());

        // save to flash: confirmed, then com_service 0, 5, 0 each acknowledged
        page.getView().findViewById(R.id.prm_flash_btn).performClick();
        assertTrue(runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The write to flash starts only after the dialog is confirmed.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        String flashOk = activity.getString(R.string.flash_ok);
        assertTrue(runUntil(15000, () -> flashOk.equals(ShadowToast.getTextOfLatestToast())));

        activity.onBackPressed(); // up the tree
        assertEquals("control", activity.getActualParameterRoot().id);
    }
}
