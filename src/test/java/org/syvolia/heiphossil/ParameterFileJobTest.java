/*
 * Tests parameter files end to end: the export button writes every parameter as JSON and sends it
 * through a chooser, the test edits that file, and the import button loads it back until the
 * InverterStandIn holds the new bytes. Both buttons need an installer login, which is saved in the
 * preferences before the app starts. Further tests check that a missing file logs its message and
 * that the JSON writer and parser round-trip values and refuse malformed text.
 */
package org.syvolia.heiphossil;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;
import com.google.android.material.tabs.TabLayout;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.syvolia.heiphossil.json.JSONException;
import org.syvolia.heiphossil.json.JSONObject;
import org.syvolia.heiphossil.json.JSONStringer;
import org.syvolia.heiphossil.json.JSONTokener;
import org.syvolia.heiphossil.json.JSONWriter;

public class ParameterFileJobTest extends AppTest {

    /**
     * Export and import both start a chooser, so other started activities are skipped and polling
     * goes on until a chooser intent appears or time runs out.
     */
    private Intent nextChooser(long millis) {
        Intent[] chooser = new Intent[1];
        assertTrue(runUntil(millis, () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next != null && Intent.ACTION_CHOOSER.equals(next.getAction())) chooser[0] = next;
            return chooser[0] != null;
        }));
        return chooser[0];
    }

    /**
     * ISO-8859-1 turns each stored byte into exactly one char, and the device string ends at its
     * first zero byte.
     */
    private String string(String name) {
        String s = new String(inverter.get(name), StandardCharsets.ISO_8859_1);
        return s.indexOf(0) >= 0 ? s.substring(0, s.indexOf(0)) : s;
    }

    @Test
    public void exportsTheParametersToJsonAndImportsAnEditedFile() throws Exception {
        // an installer logged in before (the password the app saved)
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("key0", "installer").commit();
        connect();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        // The condition is never true, so this just runs the main loop for 500 ms to let the tab's
        // page be built.
        runUntil(500, () -> false);

        activity.findViewById(R.id.prm_export_btn).performClick();
        // The chooser wraps the send intent, whose stream extra is the exported file.
        Uri exported = nextChooser(60000).<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        String text = new String(Files.readAllBytes(new File(exported.getPath()).toPath()), StandardCharsets.UTF_8);
        JSONObject json = parse(text);
        assertEquals("Stand-in inverter", json.getJSONObject("android_description").getString("value"));
        assertEquals("wifi.ip", json.getJSONObject("wifi.ip").getString("value"));
        assertEquals(0, json.getJSONObject("modbus.address").getInt("value"));
        // The password is exported as eight question marks, not as its value.
        assertEquals("????????", json.getJSONObject("wifi.password").getString("value"));

        // the user edits the file and imports it
        File edited = new File(new File(exported.getPath()).getParentFile(), "site.json");
        // The edits are plain text replacements, so each pattern must match the export's exact
        // form with no spaces; a pattern that does not match changes nothing, and its wait below
        // times out.
        Files.write(edited.toPath(), text
                .replace("\"android_description\":{\"value\":\"Stand-in inverter\"}", "\"android_description\":{\"value\":\"Roof east\"}")
                .replace("\"modbus.address\":{\"value\":0}", "\"modbus.address\":{\"value\":7}")
                .replace("\"p_rec_lim[0]\":{\"value\":0.0}", "\"p_rec_lim[0]\":{\"value\":4200.5}")
                .replace("\"wifi.use_wifi\":{\"value\":false}", "\"wifi.use_wifi\":{\"value\":true}")
                .getBytes(StandardCharsets.UTF_8));
        activity.findViewById(R.id.prm_import_btn).performClick();
        Intent chooser = nextChooser(5000);
        // The result comes back as if the user had picked the edited file in the chooser.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(edited)));

        // The writes reach the device one after another, so each is waited for in its own
        // encoding: a zero-ended string, one byte, a big-endian float (the ByteBuffer default) and
        // a boolean stored as 1.
        assertTrue(runUntil(30000, () -> string("android_description").equals("Roof east")));
        assertTrue(runUntil(10000, () -> inverter.get("modbus.address")[0] == 7));
        assertTrue(runUntil(10000, () -> ByteBuffer.wrap(inverter.get("p_rec_lim[0]")).getFloat() == 4200.5f));
        assertTrue(runUntil(10000, () -> inverter.get("wifi.use_wifi")[0] == 1));
    }

    @Test
    public void importOfAMissingFileStopsWithItsMessage() {
        RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
                .putString("key0", "installer").commit();
        start();
        ((TabLayout) activity.findViewById(R.id.sliding_tabs)).getTabAt(2).select();
        runUntil(500, () -> false);
        activity.findViewById(R.id.prm_import_btn).performClick();
        // This file is never created.
        Uri missing = Uri.fromFile(new File(activity.getCacheDir(), "missing.json"));
        shadowOf(activity).receiveResult(nextChooser(5000), Activity.RESULT_OK, new Intent().setData(missing));
        TextView log = ((PlaceholderFragment) activity.getFragment(2)).textViews.get(0);
        // The message has the form "File <uri> not found." and ends the log.
        assertTrue(runUntil(5000, () -> log.getText().toString().equals("File " + missing + " not found.\n")));
    }

    @Test
    public void theExportFormatReadsBack() {
        // written as synchronizeParameters writes it
        JSONStringer stringer = new JSONStringer();
        JSONWriter writer = stringer.object();
        writer.key("modbus.address").object().key("value").value(7).endObject();
        writer.key("p_rec_lim[0]").object().key("value").value(0.1f).endObject();
        // The quotes, the backslash and the newline must be escaped by the writer and restored by
        // the parser.
        writer.key("wifi.mode").object().key("value").value("say \"hi\" \\ \n").endObject();
        writer.key("wifi.use_wifi").object().key("value").value(true).endObject();
        JSONObject json = parse(stringer.endObject().toString());
        assertEquals(7, json.getJSONObject("modbus.address").getInt("value"));
        // The check has zero tolerance after narrowing the double to a float, so the written text
        // must read back to exactly 0.1f.
        assertEquals(0.1f, (float) json.getJSONObject("p_rec_lim[0]").getDouble("value"), 0f);
        assertEquals("say \"hi\" \\ \n", json.getJSONObject("wifi.mode").getString("value"));
        assertTrue(json.getJSONObject("wifi.use_wifi").getBoolean("value"));
    }

    @Test
    public void wrongOrEmptyFilesAreRefused() {
        // An empty text, a top-level array, an unclosed object, an unquoted key and a bare word
        // must each throw.
        for (String text : new String[]{"", "[1]", "{\"a\":{\"value\":1}", "{a:{\"value\":1}}", "{\"a\":{\"value\":x}}"}) {
            assertThrows(text, JSONException.class, () -> parse(text));
        }
        JSONObject json = parse("{\"a\":{\"value\":\"x\"}}");
        // Typed getters throw on a value of another type, and get throws on a missing key rather
        // than returning null.
        assertThrows(JSONException.class, () -> json.getJSONObject("a").getInt("value"));
        assertThrows(JSONException.class, () -> json.getJSONObject("a").getBoolean("value"));
        assertThrows(JSONException.class, () -> json.get("b"));
    }

    private static JSONObject parse(String text) {
        // Parsing goes through a stream, as the import reads its file.
        return new JSONObject(new JSONTokener(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))));
    }
}
