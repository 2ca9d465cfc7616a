/*
 * Works the Scan tab with the test inverter's address. The first job adds the address typed with
 * surrounding spaces, selects it by its radio button and connects. It then destroys the activity,
 * starts it again, and finds the device saved, selected and connected. The second job uses the
 * keyboard's Done action on the address field instead of the plus button.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;

public class DevicesJobTest extends AppTest {

    /**
     * Fragment index 3 holds the Scan tab's page.
     */
    View scanPage() {
        return activity.findFragmentByIndex(3).getView();
    }

    @Test
    public void addsSelectsConnectsAndKeepsTheDevice() {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        ((EditText) scanPage().findViewById(R.id.manualIPEditText)).setText(" " + address + " ");
        scanPage().findViewById(R.id.imageButtonPlus).performClick();
        assertTrue(runUntil(10000, () -> scanItem(address) != null));

        ListView list = scanPage().findViewById(R.id.extrasListView);
        assertTrue(runUntil(10000, () -> list.getChildCount() == 1));
        // The radio button selects the row, which starts the connection.
        list.getChildAt(0).findViewById(R.id.radioButton1).performClick();
        assertTrue(runUntil(20000, () -> activity.isConnected));
        assertTrue(runUntil(10000, () -> activity.getSupportActionBar().getTitle().toString().equals("Stand-in inverter")));
        assertTrue(runUntil(10000, () -> ((TextView) list.getChildAt(0).findViewById(R.id.textView2)).getText()
                .toString().equals("Stand-in inverter")));

        // Destroys the activity, so the following start builds a fresh one from the saved list.
        controller.pause().stop().destroy();
        start(); // the next start reads the saved list
        assertEquals(1, activity.client.scanItems.size());
        assertTrue(scanItem(address).selected);
        assertEquals("Stand-in inverter", scanItem(address).description);
        assertTrue(runUntil(20000, () -> activity.isConnected));
    }

    @Test
    public void doneKeyAddsTheAddressAnEmptyFieldNothingAndAKnownOneIsSelected() {
        start();
        EditText field = scanPage().findViewById(R.id.manualIPEditText);
        // Done on the empty field adds nothing, which is why only one item is counted later.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        field.setText("127.0.0.1:1");
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(runUntil(10000, () -> scanItem("127.0.0.1:1") != null));
        field.onEditorAction(EditorInfo.IME_ACTION_DONE); // the same address again selects the known item
        assertEquals(1, activity.client.scanItems.size());
        assertTrue(scanItem("127.0.0.1:1").selected);
    }
}
