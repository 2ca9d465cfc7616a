/*
 * Holds a single counter, which starts at zero on construction.
 */
package org.syvolia.heiphossil;

public class Fault {
    public int count;

    public Fault() {
        this.count = 0;
    }
}
