package org.syvolia.heiphossil;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import inverter.InverterStandIn;
import java.io.FileOutputStream;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

/**
 * The start of the program here: Robolectric is the Android host. It starts the inverter stand-in on loopback,
 * saves one device item that points at it (as a user who added it before), creates the real MainActivity and lets it
 * run for a while, then writes what the app shows to target/screen.png.
 * Run: mvn -B test -Dtest=StartApp [-Dport=8899] [-Dseconds=30]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        ShadowLog.stream = System.out;
        InverterStandIn inverter = new InverterStandIn(Integer.getInteger("port", 8899), "src/main/res/raw/meta.json");
        inverter.start();
        String address = "127.0.0.1:" + inverter.getPort();
        SocketCheckerThread.directAddress = address;
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putInt("scan_list_size", 1)
                .putString("scan_list_ip_address_0", address)
                .putBoolean("scan_list_ischecked_0", true)
                .commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("seconds", 30);
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        System.out.println("title: " + activity.getSupportActionBar().getTitle()
                + " | " + activity.getSupportActionBar().getSubtitle());
        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        inverter.stop();
    }
}
