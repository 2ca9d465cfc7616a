/*
 * Tests the password levels, both through the login dialog of the setup screen and directly on
 * MainActivity and Parameter. The job test checks which update page buttons each level reaches:
 * denied expects an Access denied toast, and asked expects a dialog with the given title and
 * answers it with No. Both helpers use the page field, so openUpdatePage must set it first. The
 * table test sets MainActivity.password directly, then checks getPasswordLevel, isPasswordOk,
 * isBatteryAllowed, and the read and write rights that Parameter access strings give at each
 * level.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import com.google.android.material.tabs.TabLayout;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginJobTest extends AppTest {

    PlaceholderFragment page;

    @Test
    public void theDialogsLevelOpensFlashImportAndUpdates() {
        connect();
        page = FirmwareUpdateJobTest.openUpdatePage(activity);
        // With no password, all three buttons give the toast.
        denied(R.id.prm_flash_btn);
        denied(R.id.prm_import_btn);
        denied(R.id.upd_from_app_btn);

        login("installer");
        assertEquals("Correct password", ShadowToast.getTextOfLatestToast());
        assertEquals(2, activity.getPasswordLevel());
        Button login = activity.findViewById(R.id.login_btn);
        assertTrue(runUntil(5000, () -> login.getText().toString().equals("Logout (Installer)")));

        // Back returns to the Online tab. Selecting tab 2 again reuses the same page, so only the
        // update node has to be tapped once more.
        activity.onBackPressed(); // to the Online tab
        runUntil(300, () -> false);
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        FirmwareUpdateJobTest.tap(page, "injected_update_node");
        asked(R.id.prm_flash_btn, "Save parameters");
        page.getView().findViewById(R.id.prm_import_btn).performClick();
        // Import starts an activity for result with request code 4.
        assertEquals(4, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        asked(R.id.upd_from_app_btn, "Update");
    }

    @Test
    public void aWrongPasswordGivesNoLevelAndLogoutDropsTheLevel() {
        start();
        login("heiphoss");
        assertEquals(3, activity.getPasswordLevel());
        Button login = activity.findViewById(R.id.login_btn);
        assertTrue(runUntil(5000, () -> login.getText().toString().equals("Logout (Service)")));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.factory_setup_btn).getVisibility());

        // The same button logs out while a level is set.
        login.performClick(); // logout
        assertEquals(0, activity.getPasswordLevel());
        assertTrue(runUntil(5000, () -> login.getText().toString().equals("Login")));
        assertEquals(View.GONE, activity.findViewById(R.id.factory_setup_btn).getVisibility());

        login.performClick();
        // Case counts: "Heiphoss" is refused and the level stays 0.
        enter("Heiphoss");
        assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
        assertEquals(0, activity.getPasswordLevel());
    }

    @Test
    public void levelsOfThePasswordsAndWhatEachLevelMayReadAndWrite() {
        MainActivity app = Robolectric.buildActivity(MainActivity.class).get();
        String[] passwords = {null, "", "Installer", "********", "installer", "installer1", "heiphoss"};
        // null and "" give 0, and so does "Installer", since case counts. "installer" and
        // "installer1" both give 2.
        int[] levels = {0, 0, 0, 1, 2, 2, 3};
        for (int i = 0; i < passwords.length; i++) {
            app.password = passwords[i];
            assertEquals(passwords[i], levels[i], app.getPasswordLevel());
            assertEquals(levels[i] > 0, app.isPasswordOk());
            // Only "installer1" allows battery type 7, though it has the same level as
            // "installer".
            assertEquals("installer1".equals(passwords[i]), app.isBatteryAllowed(7)); // the 7th battery type
        }
        assertFalse(app.isBatteryAllowed(6));

        // Each string holds three r/w pairs, for levels 3, 2 and 1. For example, "rwr-r-" lets
        // level 3 write and levels 2 and 1 only read. Level 0 can read unless the string is
        // "r-----", and it can never write.
        String[] access = {"rwrwrw", "rwrwr-", "rwr-r-", "r-----"}; // pairs for levels 3, 2, 1
        boolean[][] write = {{false, true, true, true}, {false, false, true, true}, {false, false, false, true},
                {false, false, false, false}};
        boolean[][] read = {{true, true, true, true}, {true, true, true, true}, {true, true, true, true},
                {false, false, false, true}};
        Parameter p = new Parameter("", "p", 1, "%d", Parameter.UINT8_T, app);
        for (int a = 0; a < access.length; a++) {
            p.setAccess(access[a]);
            for (int level = 0; level <= 3; level++) {
                assertEquals(access[a] + " write " + level, write[a][level], p.isWriteAllowed(level));
                assertEquals(access[a] + " read " + level, read[a][level], p.isReadAllowed(level));
            }
        }
    }

    void login(String password) {
        shadowOf(activity).clickMenuItem(R.id.action_setup);
        // Wait for ssm.setup_state to reach 101 before pressing the login button.
        assertTrue(runUntil(5000, () -> activity.ssm.setup_state == 101));
        activity.findViewById(R.id.login_btn).performClick();
        enter(password);
    }

    void enter(String password) {
        runUntil(300, () -> false);
        PasswordDialog dialog = (PasswordDialog) activity.getFragmentManager().findFragmentByTag("passwordDlg");
        ((EditText) dialog.getDialog().findViewById(R.id.editText)).setText(password);
        dialog.getDialog().findViewById(R.id.psw_dlg_ok_btn).performClick();
        runUntil(300, () -> false);
    }

    void denied(int button) {
        // Counting toasts first keeps an older Access denied toast from passing the check.
        int toasts = ShadowToast.shownToastCount();
        page.getView().findViewById(button).performClick();
        assertTrue(runUntil(5000, () -> ShadowToast.shownToastCount() > toasts));
        assertEquals("Access denied", ShadowToast.getTextOfLatestToast());
    }

    void asked(int button, String title) {
        // Keeping the previous dialog lets the wait spot the new one.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        page.getView().findViewById(button).performClick();
        assertTrue(runUntil(5000, () -> ShadowAlertDialog.getLatestAlertDialog() != before));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(dialog).getTitle().toString());
        // No is pressed so that neither the action nor a file chooser follows.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
    }
}
