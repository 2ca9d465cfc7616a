package org.syvolia.heiphossil;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;

public class HistoryJobTest extends AppTest {

    void tap(android.view.View v, float x, float y) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void probe() {
        connect();
        TabLayout tabs = activity.findViewById(R.id.sliding_tabs);
        tabs.getTabAt(1).select();
        runUntil(500, () -> false);
        HistorySelector hs = activity.hs;
        System.out.println("PROBE hs size " + hs.getWidth() + "x" + hs.getHeight() + " placer " + hs.chartPlacer);
        if (hs.chartPlacer == null) hs.draw(new Canvas(Bitmap.createBitmap(Math.max(1, hs.getWidth()), Math.max(1, hs.getHeight()), Bitmap.Config.ARGB_8888)));
        System.out.println("PROBE placer " + hs.chartPlacer + " " + (hs.chartPlacer == null ? "" : hs.chartPlacer.destRect));
        tap(hs, hs.getWidth() / 2f, hs.getHeight() / 4f);
        runUntil(15000, () -> activity.feedInArray.size() > 100);
        System.out.println("PROBE child " + hs.vf.getDisplayedChild() + " feedIn " + activity.feedInArray.size());
        for (FeedInObject f : activity.feedInArray.subList(0, Math.min(5, activity.feedInArray.size())))
            System.out.println("PROBE " + f.id + " " + f.values[8]);
    }
}
