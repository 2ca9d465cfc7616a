/*
 * Subclass of MainActivity that adds nothing and behaves identically.
 */
package org.syvolia.heiphossil;

public class MainActivityTV extends MainActivity {
}
