package org.syvolia.heiphossil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OnlineJobTest extends AppTest {

    @Test
    public void probe() {
        connect();
        runUntil(6000, () -> false);
        HomeView hv = activity.getCurrentFragment().homeView;
        System.out.println("PROBE size " + hv.getWidth() + "x" + hv.getHeight() + " class " + activity.inverterClass);
        Bitmap b = Bitmap.createBitmap(hv.getWidth(), hv.getHeight(), Bitmap.Config.ARGB_8888);
        hv.draw(new Canvas(b));
        System.out.println("PROBE solar " + hv.solar_power + " bat " + hv.battery_power + " dom " + hv.dom_power_string + " lep " + hv.lep_power_string + " soc " + hv.soc_string + " v " + hv.voltage_string);
        for (Parameter p : activity.client.requestQueue) System.out.println("PROBE q " + p.id + " = " + p.getEdit() + " upd " + p.isUpdated);
        System.out.println("PROBE placers " + hv.battery_placer.bounds + " " + hv.battery_placer.visible + " lvl " + hv.battery_level_placer.bounds + hv.battery_level_placer.visible);
    }
}
