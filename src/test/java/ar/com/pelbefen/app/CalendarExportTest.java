/*
 * Tests the CalendarExport bridge, which saves an iCalendar text through the system
 * create-document picker and opens calendar links in another app. host.post returns a callback id
 * whose result arrives later as a drained message, while host.call answers at once; the answer
 * helper pairs the two. The tests cover a successful save, and refusals for invalid content, a
 * missing owner, and a second save while a picker is open. They also check which calendar URLs are
 * accepted and that another owner is refused.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHostRunner.class)
public class CalendarExportTest {
    /**
     * The calendar content the save tests pass in. Its lines end in CRLF, and the saved file must
     * match it byte for byte.
     */
    private static final String ICS = "BEGIN:VCALENDAR\r\nVERSION:2.0\r\nEND:VCALENDAR\r\n";

    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.start();
        host.signIn("owner-1", "token-1");
        return host;
    }

    /**
     * Waits 300 ms, then returns the drained message with this callback id, or fails if there is
     * none.
     */
    private static JSONObject answer(AppHost host, String callbackId) throws Exception {
        host.waitFor(300);
        for (JSONObject message : host.drain()) if (callbackId.equals(message.optString("callbackId"))) return message;
        throw new AssertionError("no answer for " + callbackId);
    }

    @Test
    public void agendaIsSavedThroughTheSystemSaveDialog() throws Exception {
        AppHost host = signedIn();
        // With post, the save stays pending until the picker returns.
        String id = host.post("CalendarExport", "save", new JSONObject().put("ownerBinding", "owner-1").put("content", ICS));
        host.waitFor(200);
        // Launches the activity that the save requested, so that the picker intent can be
        // inspected.
        host.launch();
        Intent picker = host.picker.intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        assertEquals("text/calendar", picker.getType());
        assertEquals("PelbeFen-agenda.ics", picker.getStringExtra(Intent.EXTRA_TITLE));
        File file = new File(Files.createTempDirectory("agenda").toFile(), "agenda.ics");
        // Answers the picker with a document backed by a temporary file, so the written bytes can
        // be read back.
        host.pick(host.document(file));
        JSONObject saved = answer(host, id);
        assertTrue(saved.toString(), saved.getJSONObject("data").getBoolean("saved"));
        assertEquals(ICS, new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    @Test
    public void savesAreRefusedWhenInvalidBusyOrUnbound() throws Exception {
        AppHost host = signedIn();
        JSONObject bad = host.call("CalendarExport", "save", new JSONObject().put("ownerBinding", "owner-1").put("content", "not a calendar"));
        assertEquals("No pude abrir la exportación de Agenda. El calendario es inválido o demasiado grande.", bad.getJSONObject("error").getString("message"));
        JSONObject unbound = host.call("CalendarExport", "save", new JSONObject().put("content", ICS));
        assertFalse(unbound.getBoolean("success"));
        // This save opens the picker and stays pending, so the next save is refused as busy.
        String first = host.post("CalendarExport", "save", new JSONObject().put("ownerBinding", "owner-1").put("content", ICS));
        host.waitFor(200);
        JSONObject busy = host.call("CalendarExport", "save", new JSONObject().put("ownerBinding", "owner-1").put("content", ICS));
        assertEquals("Ya hay una exportación de Agenda abierta.", busy.getJSONObject("error").getString("message"));
        host.launch();
        // A cancelled picker (null result) answers the pending save with saved false and frees the
        // slot.
        host.pick(null);
        assertFalse(answer(host, first).getJSONObject("data").getBoolean("saved"));
        // Content "x" isn't a calendar, so the call must fail, but no longer with the busy
        // message.
        JSONObject again = host.call("CalendarExport", "save", new JSONObject().put("ownerBinding", "owner-1").put("content", "x"));
        assertFalse(again.getString("error"), again.getJSONObject("error").getString("message").startsWith("Ya hay"));
    }

    @Test
    public void onlyKnownCalendarSitesAreOpened() throws Exception {
        AppHost host = signedIn();
        JSONObject opened = host.call("CalendarExport", "openCalendar", new JSONObject().put("ownerBinding", "owner-1")
                .put("url", "https://calendar.google.com/calendar/render?action=TEMPLATE"));
        assertTrue(opened.toString(), opened.getJSONObject("data").getBoolean("opened"));
        Intent view = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("calendar.google.com", view.getData().getHost());
        // Each of these is refused: plain http, a host outside the accepted sites, and a URL with
        // user info before the host.
        for (String url : List.of("http://calendar.google.com/x", "https://evil.example/x", "https://user@outlook.live.com/x")) {
            JSONObject refused = host.call("CalendarExport", "openCalendar", new JSONObject().put("ownerBinding", "owner-1").put("url", url));
            assertEquals(url, "El enlace de calendario no es válido.", refused.getJSONObject("error").getString("message"));
        }
        // A different owner binding is refused with the session-changed message, and no activity
        // is started.
        JSONObject otherOwner = host.call("CalendarExport", "openCalendar", new JSONObject().put("ownerBinding", "owner-2")
                .put("url", "https://outlook.office.com/calendar"));
        assertEquals("La sesión cambió. Volvé a abrir Agenda.", otherOwner.getJSONObject("error").getString("message"));
        assertNull(shadowOf(host.activity).getNextStartedActivity());
    }
}
