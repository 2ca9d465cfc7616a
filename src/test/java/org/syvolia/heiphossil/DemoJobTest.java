/*
 * Checks the demo device end to end. The user adds the address demo on the Scan tab and selects
 * it, and the app connects without opening a socket. The Home tiles and the History chart must
 * then show values that match DemoLogData. Helpers render a view offscreen, tap a tile's centre
 * and compare the displayed numbers within a tolerance. A second job checks that a saved demo
 * entry is missing from the scan list after a restart.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Demo device: a device named demo fills the pages from DemoLogData, without a socket. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DemoJobTest extends AppTest {

    TabLayout tabs;

    /**
     * Draws the view onto an offscreen bitmap of its own size, so the view's drawing code runs
     * inside the test.
     */
    static void draw(View view) {
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * A down event and an up event 50 ms apart, both at the centre of the tile's bounds, make one
     * tap.
     */
    static void tap(View view, ImagePlacer tile) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tile.bounds.centerX(), tile.bounds.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tile.bounds.centerX(), tile.bounds.centerY(), 0));
    }

    /**
     * Cuts the text at the first character that is not a digit, minus or dot, so "1234 W" parses
     * as 1234. The tolerance is 15 or 5% of the expected value, whichever is larger: 50 for an
     * expected 1000. Null text never matches.
     */
    static boolean near(String text, double expected) {
        return text != null && Math.abs(Float.parseFloat(text.replaceAll("[^-0-9.].*", "")) - expected)
                <= Math.max(15, Math.abs(expected) * 0.05);
    }

    /** The user types demo in the Scan tab's address field, adds it and selects it. */
    void selectDemo() {
        start();
        tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(3).select();
        // Lets the main looper run for 300 ms; the condition is never true.
        runUntil(300, () -> false);
        activity.getCurrentFragment().manualIpEdit.setText("demo");
        activity.findViewById(R.id.imageButtonPlus).performClick();
        runUntil(300, () -> false);
        ((ListView) activity.findViewById(R.id.extrasListView)).getChildAt(0).performClick();
        assertTrue(runUntil(10000, () -> activity.isConnected));
    }

    @Test
    public void demoFillsOnlineAndHistoryWithoutASocket() {
        selectDemo();
        assertTrue(activity.client.isDemo());
        assertTrue(runUntil(5000, () -> activity.getSupportActionBar().getTitle().toString().equals("Demo Power Storage 6.0")));

        tabs.getTabAt(0).select();
        HomeView home = activity.getCurrentFragment().homeView;
        DemoLogData demo = activity.client.dataLog;
        assertTrue(runUntil(15000, () -> {
            draw(home);
            return near(home.battery_placer.titles[2].text, demo.getCurrentValue(0))
                    && near(home.solar_placer.titles[2].text, demo.getCurrentValue(1))
                    && near(home.dom_placer.titles[0].text, demo.getCurrentValue(18) + demo.getCurrentValue(21))
                    && near(home.lep_placer.titles[0].text, demo.getCurrentValue(7) - demo.getCurrentValue(18));
        }));

        tabs.getTabAt(1).select();
        runUntil(300, () -> false);
        HistorySelector history = activity.hs;
        draw(history);
        tap(history, history.chartPlacer);
        // 288 five-minute records fill one day: 86400 / 300 = 288.
        assertTrue(runUntil(10000, () -> activity.feedInArray.size() >= 288));
        FeedInObject newest = activity.feedInArray.get(0);
        assertEquals(demo.getFiveMinuteValue(newest.id, 7), newest.getData(8), 0.01f); // Pac, shown by default
        assertNull(activity.client.socket);
    }

    /** A stored demo item is not restored at the next start. */
    @Test
    public void storedDemoIsNotRestored() {
        saveDevice("demo", true);
        start();
        runUntil(1000, () -> false);
        assertEquals(0, activity.client.scanItems.size());
    }
}
