/*
 * Delays a list refresh: callers set a remaining delay in milliseconds, and a background thread
 * started by the constructor counts it down in 100 ms steps. When the count reaches zero or below,
 * it posts notifyDataSetChanged for the adapter through the Handler. remainingDelay is shared
 * between the caller's thread and the counting thread.
 */
package org.syvolia.heiphossil;

import android.os.Handler;
import android.util.Log;

public class Delayer {
    public final ParametersAdapter adapter;
    public int remainingDelay = 0;
    /**
     * Created with no Looper argument, so it binds to the looper of the thread that constructs the
     * Delayer, and the refresh runs on that thread.
     */
    public Handler handler = new Handler();

    public Delayer(ParametersAdapter adapter) {
        Log.i("Heiphoss", "Delayer");
        this.adapter = adapter;
        // Counts the delay down in 100 ms steps and refreshes the adapter once it runs out
        Thread t = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!Thread.interrupted()) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                    if (peekDelay(Delayer.this) > 0) {
                        decreaseDelay(Delayer.this, 100);
                        // The refresh is posted only on the step that crosses zero: for example,
                        // 250 becomes 150, then 50, then -50, and the refresh is posted once;
                        // later passes skip it because peekDelay is no longer above 0.
                        if (peekDelay(Delayer.this) <= 0) {
                            handlerOf(Delayer.this).post(new Runnable() {
                                @Override
                                public void run() {
                                    adapter.notifyDataSetChanged();
                                }
                            });
                        }
                    }
                }
            }
        });
        t.start();
    }
    public static int peekDelay(Delayer delayer) {
        return delayer.remainingDelay;
    }
    public static int decreaseDelay(Delayer delayer, int delay) {
        return (delayer.remainingDelay -= delay);
    }
    public static Handler handlerOf(Delayer delayer) {
        return delayer.handler;
    }

    public int getRemainingDelay() { return remainingDelay; }
    /**
     * A positive value restarts the countdown; a value of 0 or less means no refresh is posted.
     */
    public void setRemainingDelay(int delay) { remainingDelay = delay; }
}
