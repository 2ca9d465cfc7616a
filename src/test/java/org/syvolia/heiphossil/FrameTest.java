package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The frames of the inverter protocol as ClientThread sends and takes them: '+', escaping, CRC. */
@RunWith(RobolectricTestRunner.class)
public class FrameTest {

    ClientThread client;
    ByteArrayOutputStream sent = new ByteArrayOutputStream();

    @Before
    public void connectToNothing() {
        client = new ClientThread(Robolectric.buildActivity(MainActivity.class).get());
        client.selectedItem.protocol = 1;
        client.bufferedOutput = new BufferedOutputStream(sent);
    }

    @Test
    public void readsAreEscapedAndTheCrcIsOverTheUnescapedBytes() throws IOException {
        client.sendReadRequest(0xDB2D69AE); // g_sync.p_ac_sum_lp: a '-' in the id
        client.sendReadRequest(0x682CDDA1); // power_mng.battery_type: its CRC 2B B0 starts with a '+'
        assertEquals("2b0104db2d2d69ae55ab" + "2b0104682cdda12d2bb0", hex(sent.toByteArray()));
    }

    @Test
    public void theCrcIsCcittFalseWithAnOddCountPaddedByAZero() {
        client.resetCrc(0);
        for (byte b : "123456789".getBytes()) client.updateCrc(b, 0);
        assertEquals(0x29B1, client.crcRegisters[0]); // the check value of CRC-16/CCITT-FALSE
        assertEquals(0x044B, client.getCrc(0)); // the CRC of "123456789" and 0x00
    }

    @Test
    public void takesEscapedAndLongAnswersAndDropsOneWithABadCrc() throws IOException {
        assertEquals(1, receive("2b 05 08 db 2d 2d 69 ae 2d 2b 2d 2d 00 01 61 d1"));
        assertEquals(0xDB2D69AE, client.responseHashCode);
        assertEquals(0x2B2D0001, client.responseValue);
        assertEquals(1, receive("2b 06 00 08 db 2d 2d 69 ae 00 00 00 09 1c 6b")); // 2-byte length
        assertEquals(9, client.responseValue);
        assertEquals(0, receive("2b 05 08 db 2d 2d 69 ae 2d 2b 2d 2d 00 01 61 d2"));
    }

    @Test
    public void aPlusStartsAFrameAnewAndAnEmptyPayloadIsNeverTaken() throws IOException {
        assertEquals(1, receive("2b 05 08 db 2d 2d 69 " + "2b 05 05 eb c6 27 37 07 09 41")); // a cut frame, then a whole one
        assertEquals(0xEBC62737, client.responseHashCode);
        client.responseHashCode = 0;
        // an answer without payload: its first CRC byte is taken as the end of the payload, so the frame is lost
        assertEquals(1, receive("2b 05 04 eb c6 27 37 13 70 " + "2b 05 05 db 2d 2d 69 ae 07 db 50"));
        assertEquals(0xDB2D69AE, client.responseHashCode);
    }

    int receive(String bytes) throws IOException {
        String[] hex = bytes.split("\\s+");
        byte[] data = new byte[hex.length];
        for (int i = 0; i < hex.length; i++) data[i] = (byte) Integer.parseInt(hex[i], 16);
        client.inputStream = new ByteArrayInputStream(data);
        return client.processInput();
    }

    static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) s.append(String.format("%02x", b));
        return s.toString();
    }
}
