/*
 * Exercises the diagnostics export call of the PortalBrowser bridge against a signed-in AppHost.
 * Each export is posted, the host is launched so the app can open its save picker, the picker is
 * answered with a destination or dismissed, and the callback message carrying the post's id is
 * read back. One test checks the saved JSON after a boot broadcast. The other checks that exports
 * are refused for a wrong account epoch, run one at a time, can be cancelled, and hold no events
 * of a previous account.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHostRunner.class)
public class DiagnosticsExportTest {
    /**
     * Set by signIn, which every test calls first; the epoch is the one the sign-in returned and
     * must be echoed back for an export to be accepted.
     */
    private AppHost host;
    private long epoch;

    private void signIn() throws Exception {
        host = AppHost.start();
        epoch = host.signIn("owner-1", "token-1");
    }

    /**
     * Posts the export without waiting, then answers the picker: a destination for RESULT_OK, null
     * otherwise. It scans the drained messages for the post's callbackId and fails with "no
     * answer" if none arrives within the waits.
     */
    private JSONObject export(Object accountEpoch, int result, Uri destination) throws Exception {
        String id = host.post("PortalBrowser", "exportAndroidDiagnostics",
                new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", accountEpoch));
        host.waitFor(200);
        host.launch();
        // No picker is open when the app refused the call before opening one, so there is nothing
        // to answer.
        if (host.picker != null) host.pick(result == Activity.RESULT_OK ? destination : null);
        host.waitFor(300);
        for (JSONObject message : host.drain()) if (id.equals(message.optString("callbackId"))) return message;
        throw new AssertionError("no answer");
    }

    @Test
    public void diagnosticsOfTheSessionAreSavedAsJson() throws Exception {
        signIn();
        // The boot broadcast runs in the same session before the export, so the saved file has
        // events to hold.
        host.broadcast("BackgroundRestoreReceiver", Intent.ACTION_BOOT_COMPLETED, null);
        host.waitFor(300);
        File written = new File(Files.createTempDirectory("diagnostics").toFile(), "diagnostico.json");
        JSONObject saved = export(epoch, Activity.RESULT_OK, host.document(written));
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        JSONObject file = new JSONObject(new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8));
        assertEquals(1, file.getJSONObject("scanHistory").getInt("version"));
        JSONArray events = file.getJSONArray("events");
        assertTrue(file.toString(), events.length() > 0);
        assertEquals("process_started", events.getJSONObject(0).getString("code"));
        // The first event is saved without a correlationHash field.
        assertTrue(!events.getJSONObject(0).has("correlationHash"));
    }

    @Test
    public void exportIsBoundToTheSessionAndOneAtATime() throws Exception {
        signIn();
        // The wrong values are one epoch too high, the right number sent as a string, and a
        // fraction. All three get the same refusal, so both the type and the value must match.
        for (Object wrong : new Object[] {epoch + 1, String.valueOf(epoch), epoch + 0.5}) {
            JSONObject refused = host.call("PortalBrowser", "exportAndroidDiagnostics",
                    new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", wrong));
            assertEquals(String.valueOf(wrong), "No pude abrir el guardado del diagnostico. Verifica la sesion e intenta nuevamente.",
                    refused.getJSONObject("error").getString("message"));
        }
        // This export is left waiting at its open picker, which is what makes the next call busy.
        host.post("PortalBrowser", "exportAndroidDiagnostics", new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", epoch));
        host.waitFor(200);
        host.launch();
        JSONObject busy = host.call("PortalBrowser", "exportAndroidDiagnostics", new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", epoch));
        assertEquals("diagnostic_export_busy", busy.getJSONObject("error").getString("message"));
        // Dismissing the picker ends the waiting export, whose answer carries canceled true.
        host.pick(null);
        host.waitFor(200);
        assertTrue(host.drain().toString().contains("\"canceled\":true"));
        // A file: URI instead of a picked document fails at the saving step, with the second
        // message rather than the opening one.
        JSONObject notContent = export(epoch, Activity.RESULT_OK, Uri.parse("file:///sdcard/diagnostico.json"));
        assertEquals("No pude completar el guardado del diagnostico. Verifica la sesion y el destino elegido.",
                notContent.getJSONObject("error").getString("message"));
        host.broadcast("BackgroundRestoreReceiver", Intent.ACTION_BOOT_COMPLETED, null);
        host.waitFor(300);
        // Storing a new token and owner and then binding owner-2 gives a new account epoch, which
        // the next export must carry.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-2"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-2"));
        long next = host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "owner-2")).getJSONObject("data").getLong("accountEpoch");
        File written = new File(Files.createTempDirectory("diagnostics").toFile(), "otra-cuenta.json");
        host.post("PortalBrowser", "exportAndroidDiagnostics", new JSONObject().put("ownerBinding", "owner-2").put("accountEpoch", next));
        host.waitFor(200);
        host.launch();
        host.pick(host.document(written));
        host.waitFor(300);
        String text = new String(Files.readAllBytes(written.toPath()), StandardCharsets.UTF_8);
        // The file saved for the new account holds no events, although events were recorded in the
        // first account's session.
        assertEquals(text, 0, new JSONObject(text).getJSONArray("events").length());
    }
}
