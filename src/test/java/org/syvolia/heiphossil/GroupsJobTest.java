/*
 * Tests device groups on the scan list tab. Each test first fills the MainActivity preferences
 * with saved entries, then starts the app and opens tab 3. It selects rows by long press and uses
 * the toolbar menu to add the selection to a group or to remove it. Results are read back from
 * activity.client.scanItems, the group's children and the counts written to the preferences. The
 * preferences have to be filled before openScanList calls start(), because the list is built from
 * them.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;
import android.widget.TextView;
import androidx.appcompat.widget.Toolbar;
import com.google.android.material.tabs.TabLayout;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

public class GroupsJobTest extends AppTest {

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE);
    }

    /**
     * The list fills after start, so this waits until it shows the expected number of rows.
     */
    ListView openScanList(int rows) {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        ListView list = activity.findFragmentByIndex(3).getView().findViewById(R.id.extrasListView);
        assertTrue(runUntil(10000, () -> list.getChildCount() == rows));
        return list;
    }

    // a finger held on the row until the app highlights it, then lifted
    void longPress(ListView list, int row) {
        View v = list.getChildAt(row);
        // The row's tag holds its ItemHolder, which gives the ScanItem whose highlight is watched.
        ScanItem item = ((ScanAdapter.ItemHolder) v.getTag()).item;
        // t, on the uptime clock, stamps the events. down, on the wall clock, measures how long
        // the press has been held.
        long t = SystemClock.uptimeMillis(), down = System.currentTimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // The finger stays down until the row is highlighted, so the press is not taken as a tap.
        assertTrue(runUntil(10000, () -> item.highlighted));
        v.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 5, 5, 0));
        // until the adapter's own long-press thread (ScanLongPressTask) is over as well
        runUntil(10000, () -> System.currentTimeMillis() - down > ViewConfiguration.getLongPressTimeout() + 200);
    }

    void menu(int id) {
        Toolbar toolbar = activity.findViewById(R.id.my_toolbar);
        // Menu items show only once the app enables them for the selection, so wait for
        // visibility.
        assertTrue(runUntil(10000, () -> toolbar.getMenu().findItem(id).isVisible()));
        toolbar.getMenu().performIdentifierAction(id, 0);
    }

    void addToGroup(String name) {
        menu(R.id.action_add_to_group);
        assertTrue(runUntil(10000, () -> activity.getFragmentManager().findFragmentByTag("addToGroupDlg") != null));
        Dialog dialog = ((AddToGroupDialog) activity.getFragmentManager().findFragmentByTag("addToGroupDlg")).getDialog();
        ((TextView) dialog.findViewById(R.id.autoCompleteTextView)).setText(name);
        dialog.findViewById(R.id.button2).performClick();
        // The dialog's result is applied later, so wait until the group name shows up among the
        // top-level items.
        assertTrue(runUntil(10000, () -> names(activity.client.scanItems).contains(name)));
    }

    void removeSelected() {
        menu(R.id.action_remove_selected_item);
        assertTrue(runUntil(10000, () -> ShadowAlertDialog.getLatestAlertDialog() != null));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog is gone only after its Yes handling, so the removal is done when this
        // returns.
        assertTrue(runUntil(10000, () -> !dialog.isShowing())); // after its Yes handling
    }

    static List<String> names(List<ScanItem> items) {
        List<String> names = new ArrayList<>();
        for (ScanItem item : items) names.add(item.name);
        return names;
    }

    @Test
    public void groupsTheHighlightedDevicesAndRemovesTheSelectedOne() {
        // Three entries keyed by index, with the size saved separately.
        prefs().edit().putInt("scan_list_size", 3).putString("scan_list_ip_address_0", "127.0.0.1:1")
                .putString("scan_list_ip_address_1", "127.0.0.1:2").putString("scan_list_ip_address_2", "127.0.0.1:3")
                .commit();
        ListView list = openScanList(3);
        longPress(list, 0);
        longPress(list, 1);
        addToGroup("Roof");
        // The two grouped rows are replaced by the group, which comes after the row that was left.
        assertEquals(List.of("127.0.0.1:3", "Roof"), names(activity.client.scanItems));
        ScanItem group = activity.client.scanItems.get(1);
        assertEquals(ScanItem.PROTOCOL_GROUP, group.protocol);
        assertEquals(List.of("127.0.0.1:1", "127.0.0.1:2"), names(group.children));

        assertTrue(runUntil(10000, () -> list.getChildCount() == 2));
        longPress(list, 0);
        removeSelected();
        assertEquals(List.of("Roof"), names(activity.client.scanItems));
        assertEquals(1, prefs().getInt("scan_list_size", 0));
        // The group at index 0 stores its member count under a key that starts with its index.
        assertEquals(2, prefs().getInt("0_inverter_children_count", 0));
    }

    @Test
    public void joinsAnExistingGroupAndRemovingTheGroupGivesItsDevicesBack() {
        // A saved group: entry 0 has the group protocol and one child, stored under
        // 0_0_ip_address.
        prefs().edit().putInt("scan_list_size", 2).putString("scan_list_ip_address_0", "Roof")
                .putInt("scan_list_protocol_0", ScanItem.PROTOCOL_GROUP).putInt("0_inverter_children_count", 1)
                .putString("0_0_ip_address", "127.0.0.1:1").putString("scan_list_ip_address_1", "127.0.0.1:2")
                .commit();
        ListView list = openScanList(2);
        assertEquals(List.of("127.0.0.1:1"), names(activity.client.scanItems.get(0).children));
        assertEquals(List.of("Roof"), activity.getGroups()); // offered in the dialog
        longPress(list, 1);
        addToGroup("Roof");
        assertEquals(List.of("Roof"), names(activity.client.scanItems));
        assertEquals(List.of("127.0.0.1:1", "127.0.0.1:2"), names(activity.client.scanItems.get(0).children));

        longPress(list, 0);
        removeSelected();
        // Removing the group puts its two devices back at the top level.
        assertEquals(List.of("127.0.0.1:1", "127.0.0.1:2"), names(activity.client.scanItems));
    }
}
