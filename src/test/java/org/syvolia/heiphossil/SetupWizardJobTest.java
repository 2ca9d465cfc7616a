/*
 * Drives MainActivity's setup state machine through its screens by clicking buttons and waiting on
 * `setup_state`, with Robolectric shadows standing in for the phone's WiFi scan and the QR
 * scanner's reply. A shared inverter from `AppTest` answers the reads and writes. The two
 * end-to-end tests then read parameters back from that inverter, so they check what the device
 * stores, not only what the screen shows. `openSetup` must run first: it fills the `ssm` and
 * `wifi` fields that `await` and `accessPoint` use. The other tests check the MAC-to-BSSID match
 * and the serial checks on their own.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.EditText;
import android.widget.TextView;
import com.google.zxing.integration.android.IntentIntegrator;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

/** The factory setup wizard (menu SETUP): MAC, WiFi connect, serial and power class, display check, grid norm. */
public class SetupWizardJobTest extends AppTest {

    /**
     * Set by `openSetup`, or directly in the MAC-match test; `await` reads `setup_state` from it
     * for its failure message.
     */
    SetupStateMachine ssm;
    /**
     * The WiFi manager whose Robolectric shadow receives the faked scan results and connection
     * info.
     */
    WifiManager wifi;

    @Test
    public void factorySetupWithScannedMacAndTypedSerial() {
        start();
        openSetup("heiphoss");
        click(R.id.factory_setup_btn);
        // Each wait names the state the wizard must reach next; a wrong flow fails with that state
        // and the log, not with a timeout alone.
        await(5000, () -> ssm.setup_state == 2);
        // The scanned text lands in the MAC field, which the next wait checks before the MAC is
        // processed.
        scanQr(R.id.scan_qr_wifi_button, Activity.RESULT_OK, "A0B1C2D3E4F5");
        EditText mac = activity.findViewById(R.id.wifi_mac_editText);
        await(5000, () -> mac.getText().toString().equals("A0B1C2D3E4F5"));

        // the inverter's access point (its BSSID one above the MAC) is in the phone's scan; the phone joins it
        accessPoint("a0:b1:c2:d3:e4:f6");
        // A `COMPLETED` supplicant state is what lets the wizard see the phone as joined to the
        // access point, so `isConnected` can turn true.
        WifiInfo joined = ShadowWifiInfo.newInstance();
        shadowOf(joined).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf(wifi).setConnectionInfo(joined);
        click(R.id.process_wifi_mac_button);
        // The longest wait in this stretch, because it covers both the scan and the join before
        // state 5.
        await(30000, () -> ssm.setup_state == 5 && activity.isConnected);

        click(R.id.next_btn);
        await(5000, () -> ssm.setup_state == 6);
        ((EditText) activity.findViewById(R.id.serial_num_editText)).setText("123452512345");
        click(R.id.process_sn_button);
        // The serial step goes straight on to state 18, the display check, before the norm page at
        // state 14.
        await(20000, () -> ssm.setup_state == 18);
        click(R.id.next_btn); // display check on
        await(10000, () -> ssm.setup_state == 20);
        click(R.id.next_btn); // display check off, the norm page
        await(10000, () -> ssm.setup_state == 14);
        // The norm spinner must already show this norm before it is applied; the readback below
        // expects the same name in `parameter_file`.
        assertEquals("DE_VDE_AR_N_4105", ssm.rawResourceSpinner.getSelectedItem().toString());
        click(R.id.apply_norm_button);
        await(60000, () -> ssm.setup_state == 17);
        click(R.id.finish_btn);
        await(5000, () -> ssm.setup_state == 101);

        // Values are fetched from the inverter again, so the assertions see what was written and
        // not cached copies.
        readBack("inverter_sn", "android_description", "p_rec_lim[2]", "parameter_file", "nsm.rpm",
                "display_struct.variate_contrast");
        assertEquals("123452512345", activity.getParameterById("inverter_sn").getRawString());
        assertEquals("123452512345", activity.getParameterById("android_description").getRawString());
        // `p_rec_lim[2]` must hold 5000 after the serial step, although the test never types a
        // power value itself.
        assertEquals(5000f, activity.getParameterById("p_rec_lim[2]").getFloatValue(), 0);
        assertEquals("DE_VDE_AR_N_4105", activity.getParameterById("parameter_file").getRawString());
        assertEquals(3, activity.getParameterById("nsm.rpm").getIntValue());
        assertEquals(0, activity.getParameterById("display_struct.variate_contrast").getIntValue());
    }

    @Test
    public void normCheckSharedThenDisplayTestThenResetToFactory() throws Exception {
        // `connect` is used here instead of `start` because the norm check and the readbacks need
        // a live inverter.
        connect();
        openSetup("heiphoss");
        TextView log = activity.findViewById(R.id.textView12);

        click(R.id.land_and_norm_btn);
        await(5000, () -> ssm.setup_state == 301);
        click(R.id.check_norm_button);
        // The check is finished when the log ends in a line "done".
        await(60000, () -> log.getText().toString().endsWith("\ndone\n"));
        // The expected mismatch line is built from the device's current `nsm.rpm` against norm
        // value 3, so it holds whatever that value is.
        String differs = "nsm.rpm = " + activity.getParameterById("nsm.rpm").getEdit() + " (norm 3)";
        assertTrue(log.getText().toString().contains(differs));
        click(R.id.save_protocol_btn);
        // Saving the report clears `factoryCheckRequested`; only then has the share intent been
        // started.
        await(5000, () -> !ssm.factoryCheckRequested);
        // The started intent is a chooser that wraps the `ACTION_SEND` intent; the report file is
        // reached through its `EXTRA_STREAM` URI.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri report = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file must hold the same mismatch line as the on-screen log.
        assertTrue(new String(Files.readAllBytes(new File(report.getPath()).toPath())).contains(differs));

        // Back returns to the setup menu at state 101, from which each following branch starts.
        activity.onBackPressed();
        await(5000, () -> ssm.setup_state == 101);
        click(R.id.test_btn);
        await(5000, () -> ssm.setup_state == 601);
        click(R.id.display_test_btn);
        await(10000, () -> ssm.setup_state == 702);
        readBack("display_struct.variate_contrast");
        // The display test switches the contrast test mode on (1); the earlier factory run ended
        // with it at 0.
        assertEquals(1, activity.getParameterById("display_struct.variate_contrast").getIntValue());
        click(R.id.finish_btn);
        // Finish must also clear the pending user change on `currentParameter`, so the test waits
        // for that as well as for state 601.
        await(10000, () -> ssm.setup_state == 601 && !ssm.currentParameter.isUserChanged);

        activity.onBackPressed();
        await(5000, () -> ssm.setup_state == 101);
        click(R.id.reset_to_factory_btn);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The reset asks for confirmation first; nothing is reset until the positive button is
        // pressed.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(60000, () -> ssm.setup_state == 206);
        click(R.id.finish_btn);
        await(5000, () -> ssm.setup_state == 101);
        // After the reset, values that the factory setup wrote are read again and must be back at
        // factory values.
        readBack("parameter_file", "android_description", "buf_v_control.power_reduction_max_solar");
        assertEquals("Factory defaults", activity.getParameterById("parameter_file").getRawString());
        assertEquals("", activity.getParameterById("android_description").getRawString());
        assertEquals(6000f, activity.getParameterById("buf_v_control.power_reduction_max_solar").getFloatValue(), 0);
    }

    /** The MAC is taken only when a scanned access point's BSSID is the MAC or one above it. */
    @Test
    public void accessPointMatchesTheMacOrOneAboveOnly() {
        start();
        ssm = activity.ssm;
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        String[][] cases = {{"a0b1c2d3e4f5", "a0:b1:c2:d3:e4:f6"}, {"a0b1c2d3e4f5", "A0:B1:C2:D3:E4:F5"},
                {"a0b1c2d3e4f5", "a0:b1:c2:d3:e4:f7"}, {"a0b1c2d3e4f5", "a0:b1:c2:d3:e4:f4"}, {"", "00:00:00:00:00:01"}};
        // Each case sets the MAC as `currentSerial` and puts one access point in the scan. The
        // first two must match: f6 is one above f5, and the second differs only in letter case.
        // Two above (f7), one below (f4) and an empty MAC must not match.
        for (int i = 0; i < cases.length; i++) {
            ssm.currentSerial = cases[i][0];
            accessPoint(cases[i][1]);
            // Resetting `connectState` to 0 makes the first call start a new scan instead of going
            // on from the previous case.
            ssm.connectState = 0;
            ssm.connect_to_wifi(null); // scans
            await(5000, () -> ssm.scanDone);
            // The second call judges the scan result: 4 when an access point matched, 1 when none
            // did.
            int next = ssm.connect_to_wifi(null);
            if (i < 2) {
                assertNotNull(cases[i][1], ssm.matchedResult);
                assertEquals(4, next);
            } else {
                assertNull(cases[i][1], ssm.matchedResult);
                assertEquals(1, next);
            }
        }
    }

    /** The MAC "heiphoss" skips the WiFi; a cancelled serial scan and a serial shorter than 12 stay on the serial page. */
    @Test
    public void cancelledScanAndShortSerialAreRejected() {
        start();
        openSetup("heiphoss");
        TextView log = activity.findViewById(R.id.textView12);
        click(R.id.factory_setup_btn);
        await(5000, () -> ssm.setup_state == 2);
        ((EditText) activity.findViewById(R.id.wifi_mac_editText)).setText("heiphoss");
        click(R.id.process_wifi_mac_button);
        await(5000, () -> ssm.setup_state == 5);
        // With this MAC no network is added to the phone's configured list.
        assertTrue(wifi.getConfiguredNetworks().isEmpty());

        click(R.id.next_btn);
        await(5000, () -> ssm.setup_state == 6);
        // A cancelled result has no `SCAN_RESULT` extra; the wizard must log the cancellation and
        // stay on the serial page.
        scanQr(R.id.scan_qr_serial_button, Activity.RESULT_CANCELED, null);
        await(5000, () -> log.getText().toString().contains("Scan was canceled"));

        ((EditText) activity.findViewById(R.id.serial_num_editText)).setText("12345251234");
        click(R.id.process_sn_button);
        // An 11-digit serial sends the wizard back to state 5, with an error in the log.
        await(5000, () -> ssm.setup_state == 5 && log.getText().toString().contains("Invalid serial number"));
        // The power class step never runs for a rejected serial.
        assertFalse(log.getText().toString().contains("Inverter class"));
    }

    /** Logs in as the password dialog does and opens the setup from the menu. */
    void openSetup(String password) {
        ssm = activity.ssm;
        wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Sets the password as the dialog would, without opening it; `WifiSetupJobTest.login` goes
        // through the real dialog instead.
        activity.setPassword(null, password);
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        await(5000, () -> ssm.setup_state == 101);
    }

    /** Presses a scan button and answers as the zxing scanner app does. */
    void scanQr(int button, int resultCode, String contents) {
        click(button);
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        // The request code shows the scan was started through `IntentIntegrator`, so the reply
        // reaches the handler that parses it.
        assertEquals(IntentIntegrator.REQUEST_CODE, scan.requestCode);
        Intent result = new Intent();
        // The extra is left out when `contents` is null, as in a cancelled scan.
        if (contents != null) result.putExtra("SCAN_RESULT", contents);
        shadowOf(activity).receiveResult(scan.intent, resultCode, result);
    }

    /**
     * Replaces the whole scan list with one access point whose BSSID is given. Its signal is -40
     * dBm at 2412 MHz. The SSID stays the same every time, so only the BSSID decides a match.
     */
    void accessPoint(String bssid) {
        shadowOf(wifi).setScanResults(Collections.singletonList(
                ShadowScanResult.newInstance("RCT_123452512345", bssid, "", -40, 2412)));
    }

    /** Reads the parameters again from the device. */
    void readBack(String... ids) {
        // All parameters are queued first and then awaited together, so their reads can overlap.
        for (String id : ids) {
            Parameter p = activity.getParameterById(id);
            p.refresh();
            activity.addParameterToRequestQueue(p);
        }
        await(10000, () -> {
            // Done only when every listed parameter reports `isUpdated`.
            for (String id : ids) if (!activity.getParameterById(id).isUpdated) return false;
            return true;
        });
    }

    /**
     * Fails with the current setup state and the wizard's log text, which shows where the flow
     * stopped.
     */
    void await(long millis, BooleanSupplier done) {
        if (!runUntil(millis, done))
            throw new AssertionError("setup state " + ssm.setup_state + ", log: "
                    + ((TextView) activity.findViewById(R.id.textView12)).getText());
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        // The condition is never true, so the looper runs the full 300 ms after each click and
        // lets posted work and state changes happen.
        runUntil(300, () -> false);
    }
}
