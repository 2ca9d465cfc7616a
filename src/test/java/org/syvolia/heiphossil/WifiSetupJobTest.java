package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;

public class WifiSetupJobTest extends AppTest {
    @BeforeClass
    public static void realSpinners() {
        // spinners tell their listener of a selection only when it changes, as on a device
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinners() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    /**
     * Appends the NUL terminator that `stored` cuts at when reading back.
     */
    static byte[] text(String s) {
        return (s + "\0").getBytes(StandardCharsets.ISO_8859_1);
    }

    String stored(String name) {
        String s = new String(inverter.get(name), StandardCharsets.ISO_8859_1);
        // Text ends at the first NUL; a value without one is taken whole.
        return s.indexOf(0) >= 0 ? s.substring(0, s.indexOf(0)) : s;
    }

    int storedInt(String name) {
        byte[] b = inverter.get(name);
        // A one-byte field is read as a signed byte; a longer one as a big-endian int from its
        // first four bytes, the same order `ByteBuffer.allocate(4).putInt` writes.
        return b.length == 1 ? b[0] : ByteBuffer.wrap(b).getInt();
    }

    SetupStateMachine ssm() {
        return activity.ssm;
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        runUntil(300, () -> false);
    }

    String textOf(int id) {
        return ((EditText) activity.findViewById(id)).getText().toString();
    }

    void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    void login(String password) {
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        assertTrue(runUntil(5000, () -> ssm().setup_state == 101));
        click(R.id.login_btn);
        // The password dialog is a fragment found by its tag; it is answered through its own edit
        // field and OK button.
        PasswordDialog dialog = (PasswordDialog) activity.getFragmentManager().findFragmentByTag("passwordDlg");
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText(password);
        dialog.getDialog().findViewById(R.id.psw_dlg_ok_btn).performClick();
        // After login the menu stays at state 101.
        assertTrue(runUntil(5000, () -> ssm().setup_state == 101));
    }

    /** Opens the WiFi setup and waits until the inverter's settings are read and shown. */
    void readSettings() {
        connect();
        login("installer");
        click(R.id.wifi_setup_btn);
        // State 406 is where the settings read from the inverter are on screen; reading them can
        // take a while, hence the 20-second wait.
        assertTrue(runUntil(20000, () -> ssm().setup_state == 406));
    }

    /** Answers the privacy dialog that comes with the server or service option. */
    void privacy(boolean agree) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) dialog.findViewById(R.id.agreeCheckBox)).setChecked(agree);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        runUntil(300, () -> false);
    }

    @Test
    public void settingsReadThenWrittenWithANetworkOfThePhonesScan() {
        inverter.set("wifi.connected_ap_ssid", text("HomeNet"));
        inverter.set("wifi.password", text("home-secret"));
        inverter.set("wifi.mode", text("static"));
        inverter.set("wifi.ip", text("10.1.2.30"));
        inverter.set("wifi.connect_to_service", new byte[]{1});
        inverter.set("wifi.service_ip", text("service.example"));
        inverter.set("wifi.service_port", ByteBuffer.allocate(4).putInt(8899).array());
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Neighbour", "00:11:22:33:44:55", "[WPA2-PSK-CCMP]", -60, 2412),
                ShadowScanResult.newInstance("HomeNet", "00:11:22:33:44:66", "[WPA2-PSK-CCMP]", -50, 2437)));
        readSettings();
        // The preloaded `connect_to_service` of 1 raises the privacy dialog while the settings are
        // shown.
        privacy(true);
        assertEquals("home-secret", textOf(R.id.wifi_password_editText));
        // The preloaded mode "static" leaves the DHCP switch off.
        assertFalse(ssm().dhcpSwitch.isChecked());
        assertEquals("10.1.2.30", textOf(R.id.wifi_ip_address_ed));
        assertTrue(ssm().serviceConnectCheckBox.isChecked());
        assertEquals("HomeNet", ssm().wifiSpinner.getSelectedItem().toString());

        click(R.id.wifi_rescan_btn); // the phone's scan
        // After the rescan the list holds the two scanned networks, and the selection stays on the
        // inverter's network.
        assertTrue(runUntil(10000, () -> ssm().setup_state == 406 && ssm().wifiListAdapter.getCount() == 2));
        assertEquals("HomeNet", ssm().wifiSpinner.getSelectedItem().toString());
        // Position 0 is the first scan result, "Neighbour".
        ssm().wifiSpinner.setSelection(0);
        type(R.id.wifi_password_editText, "new-secret");
        click(R.id.next_btn);
        click(R.id.switch1); // DHCP
        click(R.id.finish_btn);
        assertTrue(runUntil(20000, () -> ssm().setup_state == 412));

        assertEquals("Neighbour", stored("wifi.connected_ap_ssid"));
        assertEquals("new-secret", stored("wifi.password"));
        // Authentication and algorithm come from the chosen network's scan capabilities,
        // "[WPA2-PSK-CCMP]", not from a field the user typed.
        assertEquals("WPA2PSK", stored("wifi.authentication_method"));
        assertEquals("AES", stored("wifi.encryption_algorithm"));
        assertEquals("DHCP", stored("wifi.mode"));
        assertEquals("0.0.0.0", stored("wifi.ip"));
        assertEquals(1, storedInt("wifi.connect_to_wifi"));
        assertEquals(0, storedInt("wifi.use_ethernet"));
        assertEquals(1, storedInt("wifi.connect_to_service"));
        assertEquals("service.example", stored("wifi.service_ip"));
        // Service address and port are written back unchanged.
        assertEquals(8899, storedInt("wifi.service_port"));
        assertEquals(9, storedInt("com_service")); // stored and the WiFi restarted
    }

    @Test
    public void emptyAddressesShowDefaultsAndAStaticSlaveOnEthernetKeepsTheWifiNetwork() {
        inverter.set("wifi.connected_ap_ssid", text("HomeNet"));
        inverter.set("wifi.password", text("home-secret"));
        for (String field : new String[]{"wifi.mode", "wifi.ip", "wifi.mask", "wifi.gateway", "wifi.dns_address"})
            inverter.set(field, text(""));
        // A zero port shows as 8899 in the master port field and is written back as 8899.
        inverter.set("wifi.sockb_port", new byte[4]);
        readSettings(); // no scan results: the list holds the network the inverter knows
        assertEquals("HomeNet", ssm().wifiSpinner.getSelectedItem().toString());
        assertTrue(ssm().dhcpSwitch.isChecked());
        assertEquals("0.0.0.0", textOf(R.id.wifi_ip_address_ed));
        assertEquals("255.255.255.0", textOf(R.id.wifi_subnet_mask_ed));
        assertEquals("0.0.0.0", textOf(R.id.wifi_gateway_address_ed));
        assertEquals("0.0.0.0", textOf(R.id.wifi_dns_server_address_ed));
        assertEquals("8899", textOf(R.id.master_port_editText));

        click(R.id.useEthernetRadioButton);
        // Choosing Ethernet hides the WiFi network section.
        assertEquals(android.view.View.GONE, activity.findViewById(R.id.wifi_layout).getVisibility());
        click(R.id.next_btn);
        click(R.id.switch1); // static
        type(R.id.wifi_ip_address_ed, "10.1.2.40");
        // Spinner position 2 asks for a master IP, which shows the master IP field; the same 2 is
        // stored as `wifi.sockb_protocol`.
        ssm().modeSpinner.setSelection(2); // a slave of the master at
        runUntil(300, () -> false);
        assertEquals(android.view.View.VISIBLE, activity.findViewById(R.id.master_ip_view).getVisibility());
        type(R.id.master_ip_editText, "10.1.2.30");
        click(R.id.finish_btn);
        assertTrue(runUntil(20000, () -> ssm().setup_state == 412));

        assertEquals(1, storedInt("wifi.use_ethernet"));
        assertEquals(0, storedInt("wifi.connect_to_wifi"));
        // With Ethernet chosen, the stored network name and password are left as they were.
        assertEquals("HomeNet", stored("wifi.connected_ap_ssid"));
        assertEquals("home-secret", stored("wifi.password"));
        assertEquals("static", stored("wifi.mode"));
        assertEquals("10.1.2.40", stored("wifi.ip"));
        // The mask field's default is written as shown.
        assertEquals("255.255.255.0", stored("wifi.mask"));
        assertEquals(2, storedInt("wifi.sockb_protocol"));
        assertEquals("10.1.2.30", stored("wifi.sockb_ip"));
        assertEquals(8899, storedInt("wifi.sockb_port"));
    }

    @Test
    public void serverOrServiceAsksForPrivacyAgreementAndEachEncryptionHasItsAlgorithms() {
        start();
        CheckBox server = activity.findViewById(R.id.server_connect_check_box);
        CheckBox service = activity.findViewById(R.id.service_connect_check_box);
        server.performClick();
        runUntil(300, () -> false);
        // Refusing the agreement leaves the box unchecked.
        privacy(false);
        assertFalse(server.isChecked());

        server.performClick();
        runUntil(300, () -> false);
        privacy(true);
        assertTrue(server.isChecked());
        // Agreeing fills in the default server address and port.
        assertEquals("gateway.example", textOf(R.id.server_ip_editText));
        assertEquals("8899", textOf(R.id.server_port_editText));

        service.performClick();
        runUntil(300, () -> false);
        privacy(true);
        assertTrue(service.isChecked());
        // Checking the service unchecks the server, so only one of the two can be on.
        assertFalse(server.isChecked());
        assertEquals("service.example", textOf(R.id.service_ip_editText));

        // Each row gives a method, the algorithm it selects first and how many algorithms it
        // offers.
        String[][] methods = {{"OPEN", "NONE", "3"}, {"SHARED", "WEP-H", "2"}, {"WPAPSK", "AES", "2"}};
        for (String[] method : methods) {
            ssm().encryptionMethodSpinner.setSelection(ssm().encryptionMethodAdapter.getPosition(method[0]));
            // Rebuilds the algorithm adapter for the chosen method before it is checked.
            ssm().refreshEncryptionAlgorithms();
            assertEquals(method[1], ssm().encryptionAlgorithmSpinner.getSelectedItem().toString());
            assertEquals(Integer.parseInt(method[2]), ssm().encryptionAlgorithmAdapter.getCount());
        }
    }
}
