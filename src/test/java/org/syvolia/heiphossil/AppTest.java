package org.syvolia.heiphossil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import inverter.InverterStandIn;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The start shared by the job tests: the inverter stand-in on a free loopback port, the real MainActivity. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    protected InverterStandIn inverter;
    protected String address;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;

    @Before
    public void startInverter() throws Exception {
        inverter = new InverterStandIn(0, "src/main/res/raw/meta.json");
        inverter.start();
        address = "127.0.0.1:" + inverter.getPort();
        SocketCheckerThread.directAddress = address;
    }

    @After
    public void stopAll() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        inverter.stop();
    }

    /** A device item saved as the app saves its list, so that the next start restores (and connects) it. */
    protected void saveDevice(String name, boolean selected) {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("scan_list_size", 1)
                .putString("scan_list_ip_address_0", name)
                .putBoolean("scan_list_ischecked_0", selected)
                .commit();
    }

    /** The device item of the scan list with that name, or null. */
    protected ScanItem scanItem(String name) {
        for (ScanItem item : activity.client.scanItems) if (item.name.equals(name)) return item;
        return null;
    }

    protected MainActivity start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        return activity;
    }

    /** Lets the app's threads and its main looper run until done says so or the time is up. */
    protected boolean runUntil(long millis, BooleanSupplier done) {
        long end = System.currentTimeMillis() + millis;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }

    protected void connect() {
        saveDevice(address, true);
        start();
        if (!runUntil(20000, () -> activity.isConnected)) throw new AssertionError("not connected to " + address);
    }
}
