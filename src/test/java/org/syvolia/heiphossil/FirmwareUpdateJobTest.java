/*
 * Walks the firmware update page as a user does: it saves a password so the app restores a level,
 * connects, opens Parameters, settings and the update node, presses an update button, answers the
 * confirm dialogs and then reads the page's log. The tests cover the app's own firmware, a chosen
 * Intel HEX file, a file with a bad checksum, an installed version that is the same or newer, both
 * buttons without a password, and export of the control file. The static helpers take the AppTest
 * so that they can use its activity and runUntil.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class FirmwareUpdateJobTest extends AppTest {

    @Test
    public void updatesTheFirmwareFromTheApp() {
        // The password is saved before connect so the app finds it when it starts.
        savePassword("********");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_from_app_btn).performClick();
        // The inner confirm answers the first dialog. Passing that dialog to the outer confirm
        // makes it wait for a different one.
        confirm(this, confirm(this, null)); // the update, then the warning not to disconnect
        assertTrue(runUntil(60000, () -> log(page).contains("Update successfully done")));
    }

    @Test
    public void updatesTheFirmwareFromAFile() throws Exception {
        savePassword("installer");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_from_file_btn).performClick();
        // Request code 0 is the chooser the update-from-file button opens.
        chooseFile(this, 0, ":020000040C00EE\n:04800000DEADBEEF44\n:00000001FF\n"); // 4 bytes at 0x0C008000
        confirm(this, confirm(this, null));
        assertTrue(runUntil(60000, () -> log(page).contains("Update successfully done")));
        // The erased sector comes from the address in the file.
        assertTrue(log(page).contains("sector 2 erase")); // the file's sector, not the one of the app's firmware
    }

    @Test
    public void aFileThatIsNotIntelHexFailsTheUpdate() throws Exception {
        savePassword("installer");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_from_file_btn).performClick();
        chooseFile(this, 0, ":020000040C00EE\n:04800000DEADBEEF45\n:00000001FF\n"); // a wrong checksum in line 2
        AlertDialog confirmed = confirm(this, confirm(this, null));
        // Any dialog after the confirmed one is the failure dialog, and the assertion below checks
        // its title.
        assertTrue(runUntil(60000, () -> ShadowAlertDialog.getLatestAlertDialog() != confirmed));
        assertEquals("Update failed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertTrue(log(page).contains("Parse HEX file...error"));
    }

    @Test
    public void theAppsFirmwareIsNotPutOnTheSameOrANewerVersion() {
        // The version is NUL-terminated ASCII. It is set before connect so the app reads it during
        // connection.
        inverter.set("svnversion", "1.3.5700\0".getBytes(StandardCharsets.US_ASCII)); // the app brings 1.3.5658
        savePassword("********");
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_from_app_btn).performClick();
        confirm(this, confirm(this, null));
        assertTrue(runUntil(30000, () -> log(page).contains("Newer version already installed")));
        // The refusal happens before the bootloader is contacted, and update_is_allowed_id stays
        // 0.
        assertFalse(log(page).contains("Connecting bootloader"));
        assertEquals(0, inverter.get("update_is_allowed_id")[0]);
    }

    @Test
    public void withoutPasswordNeitherUpdateStarts() {
        connect();
        PlaceholderFragment page = openUpdatePage(activity);
        page.getView().findViewById(R.id.upd_from_app_btn).performClick();
        assertTrue(runUntil(10000, () -> "Access denied".equals(ShadowToast.getTextOfLatestToast())));
        page.getView().findViewById(R.id.upd_from_file_btn).performClick();
        // Nothing is expected to appear, so this is a fixed one-second wait before checking that
        // no dialog and no chooser came up.
        runUntil(1000, () -> false);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(started(activity, 0));
    }

    @Test
    public void exportsTheControlFile() throws Exception {
        // Only start() is called, so this export runs without connecting.
        start();
        openUpdatePage(activity).getView().findViewById(R.id.select_upd_file_btn).performClick();
        runUntil(1000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Success", ShadowToast.getTextOfLatestToast());
        // The next started activity is the chooser, which holds the share intent in EXTRA_INTENT.
        Intent share = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri file = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // The shared file must match the raw resource byte for byte. The path is relative to the
        // test's working directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/res/raw/control4500.hex")),
                Files.readAllBytes(Paths.get(file.getPath())));
    }

    // ---- the steps of the update page, shared with BmsUpdateJobTest ----

    /** The level the app restores at its start, as saved after the password dialog. */
    static void savePassword(String password) {
        // commit() writes synchronously, so the value is stored before the activity reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("key0", password).commit();
    }

    /** Parameters tab, settings, Update: the update page as the user opens it. */
    static PlaceholderFragment openUpdatePage(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // Idling the main looper lets the tab switch take effect before the fragment is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        PlaceholderFragment page = (PlaceholderFragment) activity.getFragment(PlaceholderFragment.FRAGMENT_PARAMS);
        tap(page, "settings");
        tap(page, "injected_update_node");
        return page;
    }

    /** Taps the node with this id in the parameter list the page shows. */
    static void tap(PlaceholderFragment page, String id) {
        // vf's current view holds the list of the level shown now.
        ListView list = page.vf.getCurrentView().findViewById(R.id.paramListView);
        int i = 0;
        while (!((Parameter) list.getAdapter().getItem(i)).id.equals(id)) i++;
        // performItemClick needs a row view, so the adapter builds one without a view to reuse.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The update log on the page. */
    static String log(PlaceholderFragment page) {
        return ((TextView) page.getView().findViewById(R.id.textView3)).getText().toString();
    }

    /** The activity the app started for a result with this request code, if any. */
    static IntentForResult started(MainActivity activity, int requestCode) {
        // Each call takes one entry off the queue, so entries with other request codes are
        // consumed and are lost to later calls.
        for (IntentForResult next; (next = shadowOf(activity).getNextStartedActivityForResult()) != null; ) {
            if (next.requestCode == requestCode) return next;
        }
        return null;
    }

    /** Answers the file chooser the app opened (for this request code) with a file holding the text. */
    static void chooseFile(AppTest test, int requestCode, String text) throws Exception {
        IntentForResult[] chooser = new IntentForResult[1];
        // The assignment inside the condition keeps the entry that was found.
        assertTrue("no file chooser", test.runUntil(10000, () -> (chooser[0] = started(test.activity, requestCode)) != null));
        // The file is written to the cache dir under the same name each time, replacing any
        // earlier one.
        File file = new File(test.activity.getCacheDir(), "update.hex");
        Files.write(file.toPath(), text.getBytes(StandardCharsets.US_ASCII));
        // Delivers RESULT_OK with the file's Uri to the activity, as a real chooser would.
        shadowOf(test.activity).receiveResult(chooser[0].intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /** Waits for a dialog other than the one last answered, and answers it with Yes. */
    static AlertDialog confirm(AppTest test, AlertDialog answered) {
        // isShowing keeps an already dismissed dialog from being answered.
        assertTrue("no dialog", test.runUntil(30000, () -> ShadowAlertDialog.getLatestAlertDialog() != answered
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }
}
