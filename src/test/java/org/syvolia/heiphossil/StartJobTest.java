/*
 * Starts MainActivity through `AppTest` and checks what is there at launch: four pager pages, the
 * app title and `mGotAT` false. It also checks that the title changes once the saved device
 * connects. Another test checks that back goes up the parameter tree, then to the home page, and
 * only exits after a toast and a second press.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StartJobTest extends AppTest {

    @Test
    public void startsWithFourTabsNoConnectionAndUnpaid() {
        start();
        runUntil(500, () -> false);
        // The pager's adapter is static on MainActivity; the fourth page (index 3) is the SCAN
        // page.
        assertEquals(4, MainActivity.mViewPager.getAdapter().getCount());
        assertEquals("SCAN", MainActivity.mViewPager.getAdapter().getPageTitle(3).toString());
        assertEquals("Heiphoss", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.mGotAT);
    }

    @Test
    public void connectsToTheSavedDevice() {
        connect();
        // The title leaves "Heiphoss" once the connected device is shown there.
        assertTrue(runUntil(10000, () -> !activity.getSupportActionBar().getTitle().toString().equals("Heiphoss")));
    }

    @Test
    public void backLeavesSubPagesThenExitsOnTheSecondPress() {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        Parameter control = activity.getActualParameterRoot();
        ListView tree = activity.findFragmentByIndex(2).getView().findViewById(R.id.listView2);
        int node = 0;
        while (activity.getParameterByIndex(node, control.children_array).type != 8) node++;
        tree.performItemClick(null, node, node);
        assertTrue(activity.getActualParameterRoot() != control);

        activity.onBackPressed(); // up the parameter tree
        assertEquals(control, activity.getActualParameterRoot());
        activity.onBackPressed(); // from the tab to the home page
        // Leaving the tab goes back to page 0, which may be animated, so the test waits for it.
        assertTrue(runUntil(10000, () -> MainActivity.mViewPager.getCurrentItem() == 0));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        // On the home page the first back only shows this toast and does not finish the activity.
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
