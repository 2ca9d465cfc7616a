package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartJobTest extends AppTest {

    @Test
    public void startsWithFourTabsNoConnectionAndUnpaid() {
        start();
        runUntil(500, () -> false);
        assertEquals(4, MainActivity.mViewPager.getAdapter().getCount());
        assertEquals("SCAN", MainActivity.mViewPager.getAdapter().getPageTitle(3).toString());
        assertEquals("Heiphoss", activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.mGotAT);
    }

    @Test
    public void connectsToTheSavedDevice() {
        connect();
        assertTrue(runUntil(10000, () -> !activity.getSupportActionBar().getTitle().toString().equals("Heiphoss")));
    }
}
