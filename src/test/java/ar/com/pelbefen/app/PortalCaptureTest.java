/*
 * Drives the portal browser through the PortalBrowser bridge and plays the court portal page by
 * answering the app's scan calls in the portal WebView through answerScan. Capture registers the
 * page's listeners, maps each callback id to its event name and gathers drained messages, while
 * capture() chains opening the case page, answering detection, an optional case context and an
 * optional scan. Tests then check the page-state order, a saved scan result and its chunked
 * read-back, the movement panel's request and reply binding, the document viewer, and refusals of
 * foreign links, other owners and bad reads. The waiting helpers check every 20 ms for up to 250
 * rounds, about 5 s.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.tom_roush.pdfbox.pdmodel.PDDocument;
import com.tom_roush.pdfbox.pdmodel.PDPage;
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Jobs 5 (portal browser and case capture), 6 (movement panel and document viewer) and 8 (scan
 * results pickup). The court portal page is played by answering the app's scanner calls in the
 * portal's WebView, as the page's scanner would.
 */
@RunWith(AppHostRunner.class)
public class PortalCaptureTest {
    /**
     * Case page URL that capture opens and loads, and that the login test expects the portal to
     * return to.
     */
    private static final String CASE_URL = "https://scw.pjn.gov.ar/scw/expediente.seam?cid=1";
    /**
     * Holds the PDF served to the viewer test; the rule deletes it after each test.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void portalOpenReportsPageStatesAndSavesTheScannedCase() throws Exception {
        AppHost host = signedIn("owner-a");
        // capture drains after scanning, so the pageState and scanResult messages are already in
        // seen.
        Capture capture = capture(host, null, movements(3), "pageState", "scanResult");
        JSONObject result = capture.event(host, "scanResult");
        List<String> states = new ArrayList<>();
        // Gathers page states in arrival order by matching each message's callbackId to the
        // pageState listener.
        for (JSONObject event : capture.seen) {
            if ("pageState".equals(capture.names.get(event.optString("callbackId")))) {
                states.add(event.getJSONObject("data").getString("state"));
            }
        }
        assertEquals(List.of("loading", "loaded", "ready"), states);
        // The job id is "manual-" plus the portal session id, and resultRef starts with the job id
        // and a dot.
        assertEquals("manual-" + capture.sessionId, result.getString("jobId"));
        assertEquals("pjn", result.getString("source"));
        assertEquals(3, result.getInt("movementCount"));
        assertTrue(result.getString("resultRef").startsWith(result.getString("jobId") + "."));
    }

    @Test
    public void savedScanResultIsReadBackWholeThroughChunksAndAcknowledged() throws Exception {
        AppHost host = signedIn("owner-a");
        // Each movement is roughly 130 bytes of JSON, so 3000 give about 390 KB, enough for the
        // result to be flagged chunked.
        Capture capture = capture(host, null, movements(3000), "scanResult");
        String ref = capture.event(host, "scanResult").getString("resultRef");
        JSONObject item = data(host.call("PortalBrowser", "consumeScanResults",
                new JSONObject().put("jobId", "manual-" + capture.sessionId))).getJSONArray("results").getJSONObject(0);
        assertEquals(ref, item.getString("ref"));
        assertTrue("a large result is read in chunks", item.getBoolean("chunked"));
        ByteArrayOutputStream whole = new ByteArrayOutputStream();
        JSONObject chunk;
        // The offset is the byte count gathered so far and each read asks for at most 100000
        // bytes, so about 390 KB takes four reads; each chunk is base64-decoded and appended until
        // complete is true.
        do {
            chunk = data(host.call("PortalBrowser", "readScanResultChunk", new JSONObject()
                    .put("ref", ref).put("offset", whole.size()).put("maxBytes", 100_000)));
            whole.write(Base64.decode(chunk.getString("data"), Base64.NO_WRAP));
        } while (!chunk.getBoolean("complete"));
        // The assembled bytes match byteLength and parse as JSON whose payload holds all 3000
        // movements and the portal session id.
        assertEquals(item.getLong("byteLength"), whole.size());
        JSONObject payload = new JSONObject(whole.toString("UTF-8")).getJSONObject("payload");
        assertEquals(3000, payload.getJSONArray("movements").length());
        assertEquals(capture.sessionId, payload.getString("_portalSessionId"));
        // Acknowledging with deleteAfterRead removes the result; an unfiltered pickup afterwards
        // finds nothing.
        assertEquals(1, data(host.call("PortalBrowser", "consumeScanResults", new JSONObject()
                .put("refs", new JSONArray().put(ref)).put("deleteAfterRead", true))).getInt("acknowledged"));
        assertEquals(0, results(host, new JSONObject()).length());
    }

    @Test
    public void movementPanelActionRoundTripsThroughThePage() throws Exception {
        AppHost host = signedIn("owner-a");
        // caseContext supplies case c1 with two movements; capture returns only once the update
        // button shows.
        Capture capture = capture(host, caseContext(), null, "movementPanelAction");
        JSONObject action = clearMovements(host, capture);
        assertEquals("clear", action.getString("action"));
        assertEquals("c1", action.getString("caseId"));
        // The reply echoes the four binding fields of the action; the first validation claims the
        // request and the repeat is refused.
        JSONObject reply = reply(action);
        assertTrue(data(host.call("PortalBrowser", "validateMovementPanelAction", reply)).getBoolean("valid"));
        assertFalse("a request is claimed once",
                data(host.call("PortalBrowser", "validateMovementPanelAction", reply)).getBoolean("valid"));
        // Completion also succeeds once only; the panel then shows the reply's message text.
        reply.put("ok", true).put("message", "Listado limpio.").put("movements", movements(1));
        assertTrue(data(host.call("PortalBrowser", "completeMovementPanelAction", reply)).getBoolean("updated"));
        assertFalse(data(host.call("PortalBrowser", "completeMovementPanelAction", reply)).getBoolean("updated"));
        await(host, () -> AppHost.findView(capture.portal, v -> v instanceof TextView
                && "Listado limpio.".contentEquals(((TextView) v).getText())) != null);
    }

    @Test
    public void movementRepliesMustCarryTheirRequestBindingAndAccount() throws Exception {
        AppHost host = signedIn("owner-a");
        Capture capture = capture(host, caseContext(), null, "movementPanelAction");
        JSONObject action = clearMovements(host, capture);
        // Each reply changes one binding field: owner key, account epoch, context id or request
        // id.
        JSONObject[] wrong = {reply(action).put("ownerKey", "owner-b"),
                reply(action).put("accountEpoch", action.getLong("accountEpoch") + 1),
                reply(action).put("contextId", "other"), reply(action).put("requestId", "other")};
        for (JSONObject reply : wrong) {
            assertFalse(reply.toString(), data(host.call("PortalBrowser", "validateMovementPanelAction", reply)).getBoolean("valid"));
            // put("ok", true) changes the reply in place before completion; each altered reply is
            // refused for both calls.
            assertFalse(reply.toString(), data(host.call("PortalBrowser", "completeMovementPanelAction",
                    reply.put("ok", true))).getBoolean("updated"));
        }
        // A case context naming an unknown portal session is refused.
        assertFalse(data(host.call("PortalBrowser", "setCaseContext", new JSONObject().put("sessionId", "other")))
                .getBoolean("updated"));
        // After owner-b signs in, even an unaltered reply for owner-a's request is refused.
        signIn(host, "owner-b");
        assertFalse(data(host.call("PortalBrowser", "validateMovementPanelAction", reply(action))).getBoolean("valid"));
        assertFalse(data(host.call("PortalBrowser", "completeMovementPanelAction", reply(action).put("ok", true)))
                .getBoolean("updated"));
    }

    @Test
    public void documentViewerSendsAnExpiredEjeSessionBackToTheCourtLogin() throws Exception {
        AppHost host = signedIn("owner-a");
        // Only loginState is listened for; opening a document URL on that host launches the viewer
        // with the URL as document_url.
        Capture capture = new Capture(host, "loginState");
        String document = "https://eje.juscaba.gob.ar/iol-api/api/public/expedientes/actuaciones/pdf?datos=1";
        PortalActivity portal = open(host, document, capture);
        Activity viewer = host.launch();
        assertEquals(InternalDocumentActivity.class, viewer.getClass());
        assertEquals(document, viewer.getIntent().getStringExtra("document_url"));
        // The viewer finishes by itself with RESULT_AUTH_REQUIRED, the portal is back on top, it
        // emits loginState eje login-required and loads the court login realm.
        await(host, viewer::isFinishing);
        assertEquals("no EJE session: the viewer hands the document back",
                InternalDocumentActivity.RESULT_AUTH_REQUIRED, shadowOf(viewer).getResultCode());
        assertEquals("the result went back to the portal", portal, host.launch());
        JSONObject login = capture.event(host, "loginState");
        assertEquals("eje", login.getString("source"));
        assertEquals("login-required", login.getString("state"));
        WebView web = (WebView) AppHost.findView(portal, v -> v instanceof WebView);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/"));
    }

    @Test
    public void documentViewerShowsEachPageOfTheDownloadedPdf() throws Exception {
        AppHost host = signedIn("owner-a");
        File court = temp.newFolder("court");
        // The served file sits under the temporary folder at the URL's host and path; the system
        // property names the folder and is cleared in finally so later tests start without it.
        File served = new File(court, "scw.pjn.gov.ar/scw/viewer.seam?id=1");
        served.getParentFile().mkdirs();
        try (PDDocument pdf = new PDDocument()) {
            // Page one is A4 portrait and page two swaps A4's width and height, making it
            // landscape.
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.addPage(new PDPage(new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth())));
            pdf.save(served);
        }
        System.setProperty("stubs.court.documents", court.getPath());
        try {
            open(host, "https://scw.pjn.gov.ar/scw/viewer.seam?id=1", new Capture(host));
            Activity viewer = host.launch();
            assertEquals(InternalDocumentActivity.class, viewer.getClass());
            ImageView[] pages = new ImageView[2];
            // Waits until both page images, found by the "Pagina n de 2" content description,
            // exist and have drawables.
            await(host, () -> {
                for (int i = 0; i < 2; i++) {
                    String name = "Pagina " + (i + 1) + " de 2";
                    pages[i] = (ImageView) AppHost.findView(viewer, v -> name.contentEquals(String.valueOf(v.getContentDescription())));
                }
                return pages[0] != null && pages[1] != null && pages[0].getDrawable() != null && pages[1].getDrawable() != null;
            });
            // Each page is drawn at its own shape: the first portrait, the second landscape.
            Bitmap portrait = ((BitmapDrawable) pages[0].getDrawable()).getBitmap();
            Bitmap landscape = ((BitmapDrawable) pages[1].getDrawable()).getBitmap();
            assertTrue(portrait.getHeight() > portrait.getWidth());
            assertTrue(landscape.getWidth() > landscape.getHeight());
            // The user leaves the viewer, which closes the document, and is back on the portal.
            viewer.finish();
            assertEquals(PortalActivity.class, host.launch().getClass());
        } finally {
            System.clearProperty("stubs.court.documents");
        }
    }

    @Test
    public void aLinkToAPdfFileOpensInTheDocumentViewer() throws Exception {
        AppHost host = signedIn("owner-a");
        // A link whose path ends in .pdf opens the viewer too; finish closes it so the test ends
        // on the portal.
        open(host, "https://scw.pjn.gov.ar/scw/adjunto.pdf", new Capture(host));
        Activity viewer = host.launch();
        assertEquals(InternalDocumentActivity.class, viewer.getClass());
        viewer.finish();
    }

    @Test
    public void loginRequiredOnTheCasePageReturnsToTheCaseOnceSignedIn() throws Exception {
        AppHost host = signedIn("owner-a");
        Capture capture = new Capture(host, "loginState");
        WebView web = (WebView) AppHost.findView(open(host, CASE_URL, capture), v -> v instanceof WebView);
        AppHost.load(web, CASE_URL);
        // The page answers that login is required; after 300 ms of looper time the portal has
        // loaded the source's login URL in place.
        answerScan(host, web, new JSONObject().put("ok", false).put("loginRequired", true).put("source", "pjn"));
        assertEquals("login-required", capture.event(host, "loginState").getString("state"));
        passTime(host, 300);
        assertEquals("the portal's login opens in place", PortalPolicy.loginUrl("pjn"), shadowOf(web).getLastLoadedUrl());
        AppHost.load(web, PortalPolicy.loginUrl("pjn"));
        // On the login page the answer is still not ok; on the private home it is ok, and the
        // portal loads the case URL again.
        answerScan(host, web, new JSONObject().put("ok", false).put("source", "pjn"));
        AppHost.load(web, "https://scw.pjn.gov.ar/scw/homePrivado.seam"); // the user signed in
        answerScan(host, web, new JSONObject().put("ok", true).put("source", "pjn"));
        assertEquals("back to the case", CASE_URL, shadowOf(web).getLastLoadedUrl());
        AppHost.load(web, CASE_URL);
        // Clearing seen and draining makes the next loginState found the one that follows the case
        // detection: authenticated, with the case URL as finalUrl.
        capture.seen.clear();
        host.drain();
        answerScan(host, web, new JSONObject().put("ok", true).put("isCase", true).put("panelEligible", true)
                .put("source", "pjn").put("caseNumber", "CAF 1234/2020"));
        JSONObject signedIn = capture.event(host, "loginState");
        assertEquals("authenticated", signedIn.getString("state"));
        assertEquals(CASE_URL, signedIn.getString("finalUrl"));
    }

    @Test
    public void openRefusesForeignLinksAndUnboundSessionsAndAnAccountSwitchClosesThePortal() throws Exception {
        // Without a sign-in, open is refused.
        AppHost host = AppHost.start();
        assertEquals("La cuenta esta cambiando o no hay una sesion de PelbeFen activa.",
                error(host.call("PortalBrowser", "open", new JSONObject().put("url", CASE_URL))));
        signIn(host, "owner-a");
        // A foreign host, a host that merely ends in the portal's name, a javascript scheme and an
        // empty string all get the same refusal.
        for (String url : new String[]{"https://evil.example/scw/expediente.seam?cid=1",
                "https://xpjn.gov.ar/", "javascript:alert(1)", ""}) {
            assertEquals(url, "El enlace no pertenece a un portal judicial permitido.",
                    error(host.call("PortalBrowser", "open", new JSONObject().put("url", url))));
        }
        Capture capture = capture(host, null, null);
        // Switching to owner-b finishes the open portal, and owner-b sees no pending results.
        signIn(host, "owner-b");
        await(host, capture.portal::isFinishing);
        assertEquals(0, results(host, new JSONObject()).length());
    }

    @Test
    public void pickupKeepsResultsToTheirOwnerAndRefusesBadReads() throws Exception {
        AppHost host = signedIn("owner-a");
        Capture capture = capture(host, null, movements(2), "scanResult");
        // capture already scanned once; this second scan gives two saved results of two movements
        // each.
        scan(host, capture, movements(2));
        // limit 0 still returns one result and sets hasMore.
        JSONObject first = data(host.call("PortalBrowser", "consumeScanResults", new JSONObject().put("limit", 0)));
        assertEquals(1, first.getJSONArray("results").length());
        assertTrue(first.getBoolean("hasMore"));
        JSONObject item = first.getJSONArray("results").getJSONObject(0);
        // A small result is not chunked and carries its payload inline.
        assertFalse(item.getBoolean("chunked"));
        assertEquals(2, item.getJSONObject("payload").getJSONArray("movements").length());
        String ref = item.getString("ref");
        // An offset one byte past the end, a maxBytes of 0 and a ref with a "../" prefix are each
        // refused.
        assertEquals("Offset fuera del resultado.", error(host.call("PortalBrowser", "readScanResultChunk",
                new JSONObject().put("ref", ref).put("offset", item.getLong("byteLength") + 1))));
        assertEquals("maxBytes debe ser positivo.", error(host.call("PortalBrowser", "readScanResultChunk",
                new JSONObject().put("ref", ref).put("maxBytes", 0))));
        assertEquals("No encontre el resultado pendiente.", error(host.call("PortalBrowser",
                "readScanResultChunk", new JSONObject().put("ref", "../" + ref))));
        // Naming the ref returns only that result even with limit 5, and deleteAfterRead false
        // keeps it for later steps.
        JSONObject taken = data(host.call("PortalBrowser", "consumeScanResults", new JSONObject()
                .put("refs", new JSONArray().put(ref)).put("deleteAfterRead", false).put("limit", 5)));
        assertEquals(1, taken.getJSONArray("results").length());
        assertEquals(ref, taken.getJSONArray("results").getJSONObject(0).getString("ref"));
        // After the switch to owner-b, owner-a's result is hidden from pickup, its job id is
        // refused, its chunk read finds nothing and acknowledging it counts 0.
        signIn(host, "owner-b");
        assertEquals(0, results(host, new JSONObject()).length());
        assertEquals("scan_owner_mismatch", error(host.call("PortalBrowser", "consumeScanResults",
                new JSONObject().put("jobId", "manual-" + capture.sessionId))));
        assertEquals("No encontre el resultado pendiente.", error(host.call("PortalBrowser",
                "readScanResultChunk", new JSONObject().put("ref", ref))));
        assertEquals(0, data(host.call("PortalBrowser", "consumeScanResults", new JSONObject()
                .put("refs", new JSONArray().put(ref)).put("deleteAfterRead", true))).getInt("acknowledged"));
    }

    // ---- the page, the portal page and the user, as they drive the app ----

    /** One portal session with the page's listeners and every fromNative message seen so far. */
    private static final class Capture {
        /**
         * names maps each addListener callback id to its event name; seen keeps every drained
         * message in arrival order.
         */
        final Map<String, String> names = new HashMap<>();
        final List<JSONObject> seen = new ArrayList<>();
        PortalActivity portal;
        String sessionId;
        WebView web;
        JSONObject page;

        Capture(AppHost host, String... events) throws Exception {
            for (String event : events) {
                // The id returned by post is the callbackId that later messages for this listener
                // carry.
                names.put(host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", event)), event);
            }
        }

        /** The first event of that name, waiting for it up to 5 s. */
        JSONObject event(AppHost host, String name) throws Exception {
            // Checks what is already seen before draining more, so an event drained earlier, as
            // capture does, is still found; 250 rounds of 20 ms give the 5 s limit.
            for (int i = 0; i < 250; i++) {
                for (JSONObject event : seen) {
                    if (name.equals(names.get(event.optString("callbackId")))) return event.getJSONObject("data");
                }
                host.waitFor(20);
                seen.addAll(host.drain());
            }
            throw new AssertionError("no " + name + " event");
        }
    }

    private static AppHost signedIn(String owner) throws Exception {
        AppHost host = AppHost.start();
        signIn(host, owner);
        return host;
    }

    /** The page's sign-in: its session in the secure store, then the native owner binding. */
    private static void signIn(AppHost host, String owner) throws Exception {
        // The session token is "session-token-" followed by the owner key.
        host.signIn(owner, "session-token-" + owner);
    }

    private static PortalActivity open(AppHost host, String url, Capture capture) throws Exception {
        // Asserts the open succeeded and the launched screen is a PortalActivity, then keeps its
        // portal_session_id for job ids and case contexts.
        assertTrue(host.call("PortalBrowser", "open", new JSONObject().put("url", url)).getBoolean("success"));
        Activity screen = host.launch();
        assertEquals(PortalActivity.class, screen.getClass());
        capture.sessionId = screen.getIntent().getStringExtra("portal_session_id");
        capture.portal = (PortalActivity) screen;
        return capture.portal;
    }

    /**
     * Opens the case page, lets it load and answer detection, hands the page's case context over
     * when given, then taps scan and lets the portal page answer with movements when given.
     */
    private static Capture capture(AppHost host, JSONObject context, JSONArray movements, String... events)
            throws Exception {
        Capture capture = new Capture(host, events);
        WebView web = (WebView) AppHost.findView(open(host, CASE_URL, capture), v -> v instanceof WebView);
        AppHost.load(web, CASE_URL);
        // The detection answer marks the page as a case eligible for the panel; scan later adds
        // movements to this same object.
        JSONObject page = new JSONObject().put("ok", true).put("isCase", true).put("panelEligible", true)
                .put("source", "pjn").put("caseNumber", "CAF 1234/2020").put("title", "A c/ B");
        answerScan(host, web, page);
        if (context != null) {
            // The context carries the portal session id, navigation epoch 1, the case URL and
            // isCasePage; waiting for the update button shows the panel took it.
            host.call("PortalBrowser", "setCaseContext", context.put("sessionId", capture.sessionId)
                    .put("navigationEpoch", 1).put("url", CASE_URL).put("isCasePage", true));
            await(host, () -> AppHost.findView(capture.portal, v -> v instanceof Button
                    && "Actualizar expediente".contentEquals(((Button) v).getText())) != null);
        }
        capture.web = web;
        capture.page = page;
        if (movements != null) scan(host, capture, movements);
        // Drains everything emitted so far into seen, so Capture.event finds it.
        capture.seen.addAll(host.drain());
        return capture;
    }

    /** Time passing on the device: the main looper's delayed work comes due. */
    private static void passTime(AppHost host, long ms) throws Exception {
        // Advances the main looper's clock so delayed work comes due, then gives the host 20 ms to
        // act on it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms));
        host.waitFor(20);
    }

    /** The user taps scan; the portal page answers with the case and these movements. */
    private static void scan(AppHost host, Capture capture, JSONArray movements) throws Exception {
        // Matches either the scan label or the update label, which shows once a case context is
        // set.
        AppHost.findView(capture.portal, v -> v instanceof Button && ((Button) v).getText().toString()
                .matches("Escanear y guardar|Actualizar expediente")).performClick();
        // put changes capture.page in place, so each scan replaces the movements of the one
        // before.
        answerScan(host, capture.web, capture.page.put("movements", movements));
    }

    /** The portal page's scanner answering the app's next scan invocation, then its first poll. */
    private static void answerScan(AppHost host, WebView web, JSONObject value) throws Exception {
        // Fails the test if no scan call arrives within 5 s.
        assertTrue("no scan", host.answerScan(web, value, 5_000));
    }

    private static JSONObject caseContext() throws Exception {
        return new JSONObject().put("exists", true).put("caseId", "c1").put("caseNumber", "CAF 1234/2020")
                .put("source", "pjn").put("title", "A c/ B").put("movements", movements(2));
    }

    /** The user clears the panel's list and confirms; returns the action the page receives. */
    private static JSONObject clearMovements(AppHost host, Capture capture) throws Exception {
        // Finds the clear control by content description, waits until it is enabled, then confirms
        // the dialog's positive button.
        View clear = AppHost.findView(capture.portal, v -> "Limpiar el listado conservando notas y destacados"
                .contentEquals(String.valueOf(v.getContentDescription())));
        await(host, clear::isEnabled);
        clear.performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return capture.event(host, "movementPanelAction");
    }

    private static JSONObject reply(JSONObject action) throws Exception {
        // Copies only the four binding fields, so each call builds a new, unaltered reply.
        return new JSONObject().put("requestId", action.getString("requestId")).put("contextId", action.getString("contextId"))
                .put("ownerKey", action.getString("ownerKey")).put("accountEpoch", action.getLong("accountEpoch"));
    }

    private static JSONArray movements(int count) throws Exception {
        JSONArray movements = new JSONArray();
        for (int i = 0; i < count; i++) {
            // The day digit cycles 1 to 9 through i % 9, so every date string stays well formed
            // for any count.
            movements.put(new JSONObject().put("id", "m" + i).put("date", "2024-01-0" + (1 + i % 9))
                    .put("description", "Movimiento " + i + " con el texto que el portal muestra para este paso del expediente"));
        }
        return movements;
    }

    private static JSONArray results(AppHost host, JSONObject options) throws Exception {
        return data(host.call("PortalBrowser", "consumeScanResults", options)).getJSONArray("results");
    }

    /**
     * Asserts success, printing the whole answer if it failed, and returns its data.
     */
    private static JSONObject data(JSONObject answer) throws Exception {
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    /**
     * Asserts failure and returns the error message for comparison.
     */
    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("message");
    }

    private static void await(AppHost host, BooleanSupplier condition) throws Exception {
        // Checks every 20 ms for up to 250 rounds, then asserts once more so a condition that
        // turns true on the last wait still passes.
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) host.waitFor(20);
        assertTrue("condition not reached in 5 s", condition.getAsBoolean());
    }
}
