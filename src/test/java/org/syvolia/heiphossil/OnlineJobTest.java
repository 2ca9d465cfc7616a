package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import inverter.SolarModel;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/** Online page: the power flow tiles show the polled values; a tapped tile opens its parameter table. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobTest extends AppTest {

    HomeView home;

    /** Draws the power flow once, as the screen does many times a second. */
    void draw() {
        home.draw(new Canvas(Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static float number(String text) {
        return Float.parseFloat(text.replaceAll("[^-0-9.].*", ""));
    }

    /** The tile's value is the plant's value now (the stand-in's model), within what it moves while polled. */
    static boolean near(String text, double expected, double within) {
        return text != null && Math.abs(number(text) - expected) <= Math.max(within, Math.abs(expected) * 0.05);
    }

    static void tap(HomeView view, ImagePlacer tile) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, tile.bounds.centerX(), tile.bounds.centerY(), 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, tile.bounds.centerX(), tile.bounds.centerY(), 0));
    }

    void openOnlinePage() {
        connect();
        home = activity.getCurrentFragment().homeView;
        SolarModel plant = new SolarModel();
        assertTrue(runUntil(20000, () -> {
            draw();
            double[] c = plant.at(SolarModel.now());
            return near(home.battery_placer.titles[2].text, c[SolarModel.PDC_A], 15)
                    && near(home.solar_placer.titles[2].text, c[SolarModel.PDC_B], 15)
                    && near(home.battery_level_placer.titles[1].text, c[SolarModel.SOC] * 100, 1)
                    && near(home.dom_placer.titles[0].text, c[SolarModel.LOAD], 15)
                    && near(home.lep_placer.titles[0].text, c[SolarModel.PAC] - c[SolarModel.LOAD], 15);
        }));
    }

    @Test
    public void powerFlowShowsTheInvertersValues() {
        openOnlinePage();
        assertEquals(MainActivity.INVERTER_CLASS.heiphoss, activity.inverterClass);
        assertEquals("Input A", home.battery_placer.titles[0].text);
        assertTrue(home.battery_level_placer.visible);
    }

    @Test
    public void tappedBatteryTileOpensItsTable() {
        openOnlinePage();
        tap(home, home.battery_level_placer);
        assertEquals(HomeView.HOME_DETAILS.BATTERY, activity.home_details);
        Parameter soc = activity.getParameterById("battery.soc");
        assertTrue(home.parameterList.contains(soc));
        assertTrue(activity.client.requestQueue.contains(soc));
        soc.isUpdated = false;
        assertTrue(runUntil(10000, () -> soc.isUpdated));
        assertEquals(new SolarModel().at(SolarModel.now())[SolarModel.SOC], soc.getFloatValue(), 0.01);
        draw();
        activity.onBackPressed();
        assertEquals(HomeView.HOME_DETAILS.OVERVIEW, activity.home_details);
    }

    /** In island mode (prim_sm.island_flag bit 0) the grid tile shows 0 W and the house takes the inverter's and the
     * generator's power; on the grid a house power of -100 W or less raises the warning tile. */
    @Test
    public void islandModeHidesTheGrid() {
        openOnlinePage();
        Parameter island = activity.getParameterById(908318762), grid = activity.getParameterById(-1855882152),
                inverter = activity.getParameterById(-617780818), house = activity.getParameterById(449346208);
        activity.client.resetRequestQueue(); // no polled answer in between
        island.setValue(1);
        home.setParameter(island);
        inverter.setValue(-300f);
        home.setParameter(inverter);
        grid.setValue(800f);
        home.setParameter(grid);
        home.setParameter(house);
        assertEquals("-0 W", home.lep_power_string);
        assertEquals("-300 W", home.dom_power_string);
        island.setValue(0);
        home.setParameter(island);
        home.setParameter(grid);
        house.setValue(-400f);
        home.setParameter(house);
        assertTrue(home.warning_placer.visible);
        house.setValue(500f);
        home.setParameter(house);
        assertEquals("-800 W", home.lep_power_string);
        assertEquals("500 W", home.dom_power_string);
        assertFalse(home.warning_placer.visible);
    }
}
