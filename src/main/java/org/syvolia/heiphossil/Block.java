/*
 * Holds one 256-byte page of image data starting at baseAddress.
 */
package org.syvolia.heiphossil;

public class Block {
    public int baseAddress = 0;
    public byte[] data = new byte[256];
}
