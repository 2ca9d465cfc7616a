/*
 * Drives BMS updates through the update page against the inverter the test base provides, both
 * from the image built into the app and from a chosen Intel HEX file. Each job follows the same
 * path: save a password, connect, click an update button, confirm, and poll the page log until the
 * flash line or the end-of-run line appears. The protocol job runs two updates in a row on the
 * same page and changes the inverter's BMS protocol between them. The parser job skips the
 * connection and runs a BMSUpdater directly on an in-memory stream through parse.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.chooseFile;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.confirm;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.log;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.openUpdatePage;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.savePassword;
import static org.syvolia.heiphossil.FirmwareUpdateJobTest.started;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class BmsUpdateJobTest extends AppTest {

    @Test
    public void updatesTheBmsFromTheApp() {
        savePassword("********");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_bms_from_app_btn).performClick();
        confirm(this, null);
        assertTrue(runUntil(60000, () -> log(page).contains("Flash...OK")));
    }

    @Test
    public void updatesTheBmsFromAFile() throws Exception {
        // The file update needs the installer level: with the password the other jobs save,
        // theFileUpdateNeedsTheInstallerLevel gets Access denied instead.
        savePassword("installer");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_bms_btn).performClick();
        // Request code 7 is the file chooser's, the same code that
        // theFileUpdateNeedsTheInstallerLevel expects never to be started.
        chooseFile(this, 7, ":020000040800F2\n:0400000001020304F2\n:0401000005060708E1\n:00000001FF\n"); // 2 blocks
        confirm(this, null);
        assertTrue(runUntil(60000, () -> log(page).contains("Flash...OK")));
        // Two whole 256-byte blocks are sent, 2 × 256 = 512, however few of their bytes the file
        // fills.
        assertTrue(log(page).contains("Total bytes: 512"));
    }

    @Test
    public void theProtocolIsNegotiatedWithTheBms() {
        savePassword("********");
        inverter.bmsProtocol = 2; // a BMS that takes neither protocol 0 nor 1
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_bms_from_app_btn).performClick();
        confirm(this, null);
        assertTrue(runUntil(60000, () -> log(page).contains("Elapsed time"))); // the end of the update, ready again
        assertTrue(log(page).contains("Select protocol 0-21-2\nnegotiation failed\nUpdate failed"));

        inverter.bmsProtocol = 1; // a BMS2: offered 0, it answers 1, and gets bms2_master
        page.getView().findViewById(R.id.upd_bms_from_app_btn).performClick();
        confirm(this, ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(runUntil(60000, () -> log(page).contains("Flash...OK")));
        // After the negotiation the updater keeps the protocol the BMS answered and chooses its
        // image by that protocol.
        assertEquals(1, activity.client.bmsUpdater.protocol);
        assertEquals(0x40, activity.client.bmsUpdater.blocks.get(0).data[1]); // bms2_master: 00 40 00 20 ...
    }

    @Test
    public void theFileUpdateNeedsTheInstallerLevel() {
        savePassword("********");
        start();
        openUpdatePage(activity).getView().findViewById(R.id.upd_bms_btn).performClick();
        runUntil(1000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
        // No activity was started for request code 7, so the denial comes before the file chooser
        // opens.
        assertNull(started(activity, 7));
    }

    @Test
    public void readsIntelHexInto256ByteBlocksAndStopsAtABadChecksum() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        BMSUpdater updater = parse(app, ":020000040801F1\n:0201FF00AABB99\n:00000001FF\n");
        assertEquals(BMSUpdater.BMS_UPDATE_STATE_ERR1, updater.state); // the end record: parsed
        assertEquals(2, updater.blocks.size()); // AA at 0x080101FF, BB at 0x08010200: the record spans two blocks
        assertEquals(0x08010100, updater.blocks.get(0).baseAddress);
        assertEquals((byte) 0xAA, updater.blocks.get(0).data[0xFF]);
        assertEquals(0, updater.blocks.get(0).data[0]); // bytes the file leaves out stay 0
        assertEquals(0x08010200, updater.blocks.get(1).baseAddress);
        assertEquals((byte) 0xBB, updater.blocks.get(1).data[0]);

        // This input differs from the one above only in the data record's checksum byte, and the
        // parse ends in the other error state.
        assertEquals(BMSUpdater.BMS_UPDATE_STATE_ERR2, parse(app, ":020000040801F1\n:0201FF00AABB98\n:00000001FF\n").state);
    }

    /**
     * Calls run() directly, so the parser runs synchronously on the calling thread with no client
     * (null), and state and blocks can be read as soon as it returns; the hex text is fed as
     * US-ASCII bytes.
     */
    static BMSUpdater parse(MainActivity app, String hex) {
        BMSUpdater updater = new BMSUpdater(app, null);
        updater.setInputStream(new ByteArrayInputStream(hex.getBytes(StandardCharsets.US_ASCII)));
        updater.run();
        return updater;
    }
}
