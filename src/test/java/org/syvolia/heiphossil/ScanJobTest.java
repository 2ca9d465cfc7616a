/*
 * Checks the network scan, with ClientThread's local address shadowed so the probed range covers
 * the loopback address where the test inverter listens. The page test waits for the inverter to be
 * listed and the progress bar to hide. The checker test runs SocketCheckerThread directly against
 * a listening port and a refused one, and also tests its address parsing.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import java.net.InetAddress;
import java.net.ServerSocket;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

// The scan probes x.0 to x.255 of the phone's own address: here the phone's own address is a loopback one.
@Config(shadows = ScanJobTest.LoopbackNetwork.class)
public class ScanJobTest extends AppTest {

    @Implements(ClientThread.class)
    public static class LoopbackNetwork {
        @Implementation
        protected static String getLocalIpAddress(boolean useIPv4) {
            return "127.0.0.1";
        }
    }

    @Test
    public void scanFindsTheInverterAtTheDirectAddress() {
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(3).select();
        View page = activity.findFragmentByIndex(3).getView();
        View progress = page.findViewById(R.id.scanProgressBar);
        page.findViewById(R.id.scanButton).performClick();
        // the progress shows from the scan's start to its end, the found device is listed meanwhile
        assertTrue(runUntil(40000, () -> scanItem(address) != null && progress.getVisibility() == View.GONE));
        ScanItem found = scanItem(address);
        assertEquals("Stand-in inverter", found.description);
        assertEquals(ScanItem.PROTOCOL_HEIPHOSS, found.protocol);
        assertTrue(found.online);
    }

    @Test
    public void checkerTellsTheSocketProtocolOrNothing() throws Exception {
        // With no activity passed, the checker still probes and keeps its result in its fields.
        SocketCheckerThread checker = new SocketCheckerThread(address, 8899, null);
        checker.run();
        // State 1 and protocol 1 mark the socket protocol answering.
        assertEquals(1, checker.state);
        assertEquals(1, checker.protocol);
        assertEquals("Stand-in inverter", checker.descriptionString);

        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        checker = new SocketCheckerThread("127.0.0.1:" + closed.getLocalPort(), 8899, null); // no socket, no HTTP
        checker.run();
        // A refused socket with no HTTP answer gives state -1 and protocol 0.
        assertEquals(-1, checker.state);
        assertEquals(0, checker.protocol);
        // The port is the run of digits after the colon, so the trailing x is ignored, and an
        // address with no colon gives 0.
        assertEquals(8899, SocketCheckerThread.extractPort("10.10.100.254:8899x"));
        assertEquals(0, SocketCheckerThread.extractPort("10.10.100.254"));
        assertEquals("10.10.100.254", SocketCheckerThread.extractIpAddress("10.10.100.254:8899"));
    }
}
