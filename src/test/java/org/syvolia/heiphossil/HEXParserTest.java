/*
 * Feeds Intel HEX text to HEXParser and steps its stateMachine until the state is CANCELLED or
 * FINISHED, then checks the state and the memory blocks it built.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HEXParserTest {

    static HEXParser parse(String hex) throws Exception {
        HEXParser parser = new HEXParser();
        parser.setInputStream(new ByteArrayInputStream(hex.getBytes("US-ASCII")));
        // The 100-step limit ends the loop even if the parser never reaches either state.
        for (int i = 0; i < 100 && parser.state != HEXParser.STATE_CANCELLED && parser.state != HEXParser.STATE_FINISHED; i++) {
            parser.stateMachine();
        }
        return parser;
    }

    @Test
    public void readsDataAtTheExtendedLinearAddress() throws Exception {
        HEXParser parser = parse(":020000040800F2\n:04001000DEADBEEFB4\n:00000001FF\n");
        // A file that is well formed up to the end record leaves the parser in STATE_CANCELLED.
        assertEquals(HEXParser.STATE_CANCELLED, parser.state);
        assertEquals(1, parser.blocks.size());
        // Offset 0x0010 from the data record is added to this base, so the bytes land at
        // data[0x10] onward.
        assertEquals(0x08000000, parser.blocks.get(0).baseAddress);
        assertEquals((byte) 0xDE, parser.blocks.get(0).data[0x10]);
        assertEquals((byte) 0xEF, parser.blocks.get(0).data[0x13]);
        assertEquals((byte) 0xAA, parser.blocks.get(0).data[0x14]); // unwritten bytes are filled with 0xAA
    }

    @Test
    public void stopsAtAWrongChecksumOrAShortLine() throws Exception {
        // A bad checksum and a truncated line both end in STATE_FINISHED.
        assertEquals(HEXParser.STATE_FINISHED, parse(":04001000DEADBEEFB5\n:00000001FF\n").state);
        assertEquals(HEXParser.STATE_FINISHED, parse(":0400\n").state);
    }
}
