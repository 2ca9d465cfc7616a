/*
 * Covers the device table and the battery cell views. One job opens the table from the generator
 * tile on Home and compares its row with SolarModel. Another walks the parameter page down to a
 * single module's cells. Two jobs feed hand-built byte arrays straight into updateDeviceList,
 * extractBatteryCell and fillBatteryCell, with no connection. Parameter arrays are char arrays
 * holding one byte per char, so record builds a little-endian ByteBuffer and chars copies it byte
 * by byte.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import inverter.SolarModel;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** Device table (net.slave_data) on the Online page and the battery cell rows of the parameter page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DeviceTableJobTest extends AppTest {

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * The flipper's current page is read at every call, so after each click this returns the list
     * of the level that was just opened.
     */
    ListView paramList() {
        return activity.getCurrentFragment().vf.getCurrentView().findViewById(R.id.paramListView);
    }

    /**
     * Clicks the row whose Parameter id matches, passing i as both position and row id. A missing
     * row fails the test instead of clicking nothing.
     */
    void click(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((Parameter) list.getAdapter().getItem(i)).id.equals(id)) {
                list.performItemClick(null, i, i);
                return;
            }
        throw new AssertionError("no row " + id);
    }

    @Test
    public void generatorTileOpensTheDeviceTable() {
        inverter.set("power_mng.use_grid_power_enable", new byte[]{1}); // shows the generator tile
        connect();
        HomeView home = activity.getCurrentFragment().homeView;
        assertTrue(runUntil(15000, () -> {
            // The tile is drawn again on every poll, because its visibility and bounds are checked
            // only after a draw.
            home.draw(new Canvas(Bitmap.createBitmap(home.getWidth(), home.getHeight(), Bitmap.Config.ARGB_8888)));
            return home.generator_placer.visible && home.generator_placer.bounds != null;
        }));
        long t = SystemClock.uptimeMillis();
        // Only a down event is dispatched, and it is enough to open the choice dialog.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN,
                home.generator_placer.bounds.centerX(), home.generator_placer.bounds.centerY(), 0));
        runUntil(300, () -> false);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // tabular
        // Child 2 of the home switcher is the device table.
        assertTrue(runUntil(2000, () -> activity.home_switcher.getDisplayedChild() == 2));

        ListView table = activity.findViewById(R.id.devicesListView);
        assertTrue(runUntil(10000, () -> table.getChildCount() == 1));
        View row = table.getChildAt(0);
        assertTrue(text(row, R.id.device_title).startsWith("Stand-in inverter / "));
        assertTrue(text(row, R.id.device_title).contains("(0000000000001/"));
        // The expected power and state of charge come from the same SolarModel at the current
        // time. Power may differ by 15 W or 5%. The state of charge, a fraction here, may differ
        // by one point after it is scaled to percent.
        double[] c = new SolarModel().at(SolarModel.now());
        assertEquals(c[SolarModel.PAC], Float.parseFloat(text(row, R.id.inverterPowerTextView).replace(" W", "")),
                Math.max(15, c[SolarModel.PAC] * 0.05));
        assertEquals(c[SolarModel.SOC] * 100, Float.parseFloat(text(row, R.id.batterySOCTextView).replace(" %", "")), 1);
    }

    @Test
    public void batteryCellRowsShowTheModulesAndTheirCells() {
        connect();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(2).select();
        runUntil(300, () -> false);
        click(paramList(), "control.battery");
        click(paramList(), "cells_battery0");
        ListView stacks = paramList();
        Parameter cells1 = activity.getParameterById("battery.cells[1]");
        // Waits for both the cells and the status of module 1, because the row at position 1 is
        // read next.
        assertTrue(runUntil(10000, () -> cells1.isUpdated && activity.getParameterById("battery.cells_stat[1]").isUpdated));
        View stack1 = stacks.getAdapter().getView(1, null, stacks);
        assertEquals(View.VISIBLE, stack1.findViewById(R.id.ExtremTableLayout).getVisibility());
        assertEquals("Umax", text(stack1, R.id.tvUmaxTitle));
        assertEquals("-", text(stacks.getAdapter().getView(6, null, stacks), R.id.textViewParamTitle)); // no module 6

        click(stacks, "cells_battery0.cells_stack1");
        ListView cells = paramList();
        // 24 rows, one for each cell of the module.
        assertEquals(24, cells.getAdapter().getCount());
        assertTrue(runUntil(10000, () -> cells1.isUpdated));
        // min starts at the largest float and max at 0, so the first voltage replaces min and any
        // positive voltage can replace max.
        float min = Float.MAX_VALUE, max = 0;
        for (int i = 0; i < 24; i++) {
            String volts = text(cells.getAdapter().getView(i, null, cells), R.id.extrasDescriptionEditText);
            assertTrue(volts, volts.matches("[0-9.]+ V"));
            min = Math.min(min, Float.parseFloat(volts.replace(" V", "")));
            max = Math.max(max, Float.parseFloat(volts.replace(" V", "")));
        }
        assertTrue(text(cells.getAdapter().getView(0, null, cells), R.id.descriptionEditText3).matches("\\d+ mΩ"));
        // the module's row gives the lowest and the highest voltage of its cells
        String[] module = text(stacks.getAdapter().getView(1, null, stacks), R.id.textViewParamTitle).split("\n")[1].split(" ");
        assertEquals(min, Float.parseFloat(module[0]), 0.002f);
        assertEquals(max, Float.parseFloat(module[2]), 0.002f);
    }

    /**
     * Masks each byte with 0xff, so negative bytes become 128 to 255 instead of large char values.
     */
    static char[] chars(ByteBuffer b) {
        char[] c = new char[b.capacity()];
        for (int i = 0; i < c.length; i++) c[i] = (char) (b.get(i) & 0xff);
        return c;
    }

    /**
     * Builds a little-endian record of the given length: int id at offset 0, name bytes from
     * offset 4, float power at offset 28. Every other byte is 0.
     */
    static ByteBuffer record(int size, int id, String name, float pac) {
        ByteBuffer b = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(0, id).putFloat(28, pac);
        byte[] n = name.getBytes(StandardCharsets.ISO_8859_1);
        for (int i = 0; i < n.length; i++) b.put(4 + i, n[i]);
        return b;
    }

    /** updateDeviceList: records under 44 bytes are dropped, short ones have no serial number, a known id is updated
     * in place, and the device the app is connected to is put first. */
    @Test
    public void deviceListRecords() {
        start();
        activity.client.deviceNameParameter = activity.getParameterById("android_description");
        activity.client.deviceNameParameter.setValue("own");
        Parameter slaves = activity.getParameterById("net.slave_data");
        activity.dev_list.clear();
        // 43 bytes is one short of the 44 needed, so nothing is added.
        slaves.array = chars(record(43, 7, "short", 1f));
        activity.updateDeviceList(slaves);
        assertTrue(activity.dev_list.isEmpty());

        // 48 bytes reach neither the serial at offset 64 nor the count at offset 80, so the serial
        // stays empty.
        slaves.array = chars(record(48, 7, "slave", 100f));
        activity.updateDeviceList(slaves);
        assertEquals("", activity.dev_list.get(0).inverter_sn);
        // The same id 7 sent again replaces the power in place instead of adding a second row.
        slaves.array = chars(record(48, 7, "slave", 200f));
        activity.updateDeviceList(slaves);
        assertEquals(1, activity.dev_list.size());
        assertEquals(200f, activity.dev_list.get(0).p_ac, 0f);

        // The record is named after the connected device, so it goes to the front and id 7 moves
        // to index 1.
        ByteBuffer own = record(88, 9, activity.client.deviceNameParameter.getEdit(), 300f);
        own.put(64, (byte) '4').putInt(80, 2);
        slaves.array = chars(own);
        activity.updateDeviceList(slaves);
        assertEquals(9, activity.dev_list.get(0).id);
        assertEquals("4", activity.dev_list.get(0).inverter_sn);
        assertEquals(2, activity.dev_list.get(0).packages);
        assertEquals(7, activity.dev_list.get(1).id);
    }

    /** A cell's 4 bytes: signed temperature, voltage in mV little-endian, status; the resistance is the first byte of
     * the same place in cells_resist; an answer that is not 96 bytes gives an empty cell, cells_stat not 48 zeros. */
    @Test
    public void cellBytes() {
        start();
        Parameter cells = activity.getParameterById("battery.cells[2]"), stat = activity.getParameterById("battery.cells_stat[2]");
        cells.array = new char[96];
        // Cell 5 uses bytes 20 to 23 (5 × 4 = 20). 251 read as a signed byte is 251 − 256 = −5,
        // and the code puts it in stateOfCharge.
        cells.array[20] = 251;
        // The voltage is little-endian 0x0CE4: 0xE4 + 0x0C × 256 = 228 + 3072 = 3300 mV, which is
        // read back as 3.3 in temperature.
        cells.array[21] = 0xE4;
        cells.array[22] = 0x0C;
        cells.array[23] = 2;
        Parameter resist = activity.getParameterById("battery.cells_resist[2]");
        resist.array = new char[96];
        resist.array[20] = 4;
        // The resistance array is found through the cells parameter's children.
        cells.children_array = new java.util.ArrayList<>();
        cells.children_array.add(resist);
        BatteryCell cell = activity.extractBatteryCell(cells, 5);
        assertEquals(-5f, cell.stateOfCharge, 0f);
        assertEquals(3.3f, cell.temperature, 0.0001f);
        assertEquals(2, cell.statusFlags);
        assertEquals(4f, cell.stateOfHealth, 0f);

        cell.temperature = 0;
        // With 95 bytes instead of 96, the same cell object comes back and the field set to 0
        // stays 0.
        cells.array = new char[95];
        assertSame(cell, activity.extractBatteryCell(cells, 5));
        assertEquals(0f, cell.temperature, 0f);

        // With 47 bytes instead of 48, the voltage and the last-seen time are cleared.
        stat.array = new char[47];
        cell.maxVoltage = 1f;
        activity.fillBatteryCell(stat, cell);
        assertEquals(0f, cell.maxVoltage, 0f);
        assertEquals(0, cell.lastSeenTime);
    }
}
