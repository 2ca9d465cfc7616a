/*
 * Runs the app against an InverterStandIn that speaks the AT, PT or NT model on port 80, while the
 * saved address names a refused TCP port so the app must fall back to HTTP. One test connects from
 * a saved device and checks the protocol, the inverter class, the title, the live values and the
 * chart log. Another probes PT and NT with SocketCheckerThread and polls their live values by
 * hand. The third feeds log lines straight to DataLogATParser.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import com.google.android.material.tabs.TabLayout;
import inverter.InverterStandIn;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.ParseException;
import java.util.StringTokenizer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// An old AT, PT or NT inverter answers HTTP on port 80 only; the app comes to HTTP when its TCP connect fails.
public class OldInverterJobTest extends AppTest {

    InverterStandIn old;
    String oldAddress; // a port where no TCP server listens: the app's HTTP requests still go to port 80

    @Before
    public void closedPort() throws Exception {
        // Binding to port 0 lets the system pick a free loopback port, and closing it at once
        // leaves a port number where every connect is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        oldAddress = "127.0.0.1:" + closed.getLocalPort();
    }

    @After
    public void stopOld() {
        if (old != null) old.stop();
    }

    void startOld(String model) throws Exception {
        // The previous server is stopped first so port 80 is free again, because the PT and NT
        // rounds of the loop each take that port in turn.
        if (old != null) old.stop();
        old = new InverterStandIn(80, "src/main/res/raw/meta.json", model);
        old.start();
    }

    float value(int id) {
        return activity.getParameterById(id).getFloatValue();
    }

    @Test
    public void atInverterShowsLiveValuesAndItsLog() throws Exception {
        startOld("AT");
        saveDevice(oldAddress, true);
        start();
        // The connection can only come up over HTTP here, since the TCP attempt on the saved port
        // is refused.
        assertTrue(runUntil(30000, () -> activity.isConnected));
        assertEquals(ScanItem.PROTOCOL_AT, activity.client.selectedItem.protocol);
        assertEquals(MainActivity.INVERTER_CLASS.at, activity.inverterClass);
        assertTrue(runUntil(10000, () -> activity.getSupportActionBar().getTitle().toString().equals("AT 5000")));
        assertTrue(runUntil(10000, () -> value(-1118465953) > 0)); // energy.e_ac_day
        assertEquals(-value(-617780818), value(-1855882152), 0.01); // the grid takes what the inverter gives

        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(1).select();
        activity.hs.onKeyDown(KeyEvent.KEYCODE_DPAD_LEFT, null); // the chart panel
        activity.hs.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, null);
        // The list fills only once the log is fetched and parsed after the chart panel is opened.
        assertTrue(runUntil(20000, () -> !activity.feedInArray.isEmpty()));
        FeedInObject line = activity.feedInArray.get(0);
        // NaN is what the parser reports for a channel with no value, so both power channels must
        // have been filled from the log.
        assertFalse(Float.isNaN(line.getData(MainActivity.CHN_PDC)));
        assertFalse(Float.isNaN(line.getData(MainActivity.CHN_PAC)));
    }

    @Test
    public void ptAndNtAreToldApartByTheirReplyAndReadAtTheirOwnPlaces() throws Exception {
        start();
        float[] energy = new float[2];
        String[] models = {"PT", "NT"};
        for (int i = 0; i < 2; i++) {
            startOld(models[i]);
            // Calling run() rather than start() probes on the test thread, so the checker's fields
            // are final when they are read.
            SocketCheckerThread checker = new SocketCheckerThread(oldAddress, 8899, activity);
            checker.run();
            assertEquals(3, checker.state);
            // PROTOCOL_PT + i expects NT's protocol constant to follow PT's by one.
            assertEquals(ScanItem.PROTOCOL_PT + i, checker.protocol);
            assertEquals(models[i] + " 5000", checker.descriptionString);

            // The checker's result is put into the client by hand, and lastAjaxTime 0 with now at
            // the current time makes the last request lie far in the past.
            activity.client.selectedItem = new ScanItem(oldAddress, checker.descriptionString, checker.protocol);
            activity.client.now = System.currentTimeMillis();
            activity.client.lastAjaxTime = 0;
            activity.client.requestDataLog(); // the live values
            assertEquals(i == 0 ? MainActivity.INVERTER_CLASS.pt : MainActivity.INVERTER_CLASS.nt, activity.inverterClass);
            assertEquals(-value(-617780818), value(-1855882152), 0.01);
            energy[i] = value(-1118465953);
        }
        assertTrue(energy[0] > 0);
        assertEquals(energy[0], energy[1], 0.01); // the day's energy, from field 21 of PT and 13 of NT
    }

    @Test
    public void logLinesAreParsedIntoTheirChannelsOrRefused() throws Exception {
        DataLogATParser parser = new DataLogATParser(1);
        // The comma in 1500,5 must be read as a decimal point, which gives 1500.5.
        parser.parse5min(new StringTokenizer("24.12.2023;12:05;1500,5;300.0", ";"));
        // date_time counts seconds with the time read as UTC: 1703419500 leaves 43500 seconds
        // after midnight, which is 12:05.
        assertEquals(1703419500, parser.date_time);
        assertEquals(1500.5f, parser.getValue(MainActivity.CHN_PDC), 0);
        assertEquals(300f, parser.getValue(MainActivity.CHN_UDC_A), 0);
        assertTrue(Float.isNaN(parser.getValue(MainActivity.CHN_PAC))); // missing at the end of the line
        // After a year line CHN_PDC is NaN again, so a parse does not carry values over from the
        // previous line.
        parser.parseYear(new StringTokenizer("01.01.2023;00:00;4200000", ";"));
        assertEquals(4200000f, parser.getValue(MainActivity.CHN_EAC_YEAR), 0);
        assertTrue(Float.isNaN(parser.getValue(MainActivity.CHN_PDC)));
        // A text field where a number belongs and a day the month does not have must both throw
        // ParseException rather than roll over.
        for (String bad : new String[]{"24.12.2023;12:05;n/a", "31.02.2023;12:00;1"}) {
            try {
                parser.parseDay(new StringTokenizer(bad, ";"));
                // This is reached only if parseDay accepted the bad line.
                throw new AssertionError(bad);
            } catch (ParseException expected) {
            }
        }
    }
}
