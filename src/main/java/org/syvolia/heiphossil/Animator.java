/*
 * Loops by sleeping about 100 ms and then calling invalidate on the given Invalidater. It leaves
 * the loop once Thread.interrupted() reports true at the loop check, and that check also clears
 * the flag.
 */
package org.syvolia.heiphossil;

public class Animator implements Runnable {

    public Invalidater invalidater;

    public Animator(Invalidater invalidater) {
        this.invalidater = invalidater;
    }

    @Override
    public void run() {
        while(!Thread.interrupted()) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {}
            invalidater.invalidate();
        }
    }

    public interface Invalidater {
        void invalidate();
        void setConnected(boolean connected, String macAddress, String name);
    }
}
