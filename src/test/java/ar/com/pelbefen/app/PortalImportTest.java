/*
 * Drives the PortalImport plugin end to end through an AppHost. A collect call is posted, the
 * import reader screen is launched, and either its WebView or the stub servers supply the
 * catalogue. The result comes back as a message matched by callback id. Each test signs in first,
 * because request builds every body from the owner key and account epoch that signIn captures. The
 * tests cover validation, owner binding, one collect at a time, cancellation, and the per-case
 * read that follows beginBatch. Answers to posted calls are pulled from host.drain only after the
 * host has idled, so a wait must always come before a drain.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;

@RunWith(AppHostRunner.class)
public class PortalImportTest {
    /**
     * Gives each test a fresh folder for the stub catalogue file, and JUnit removes it afterwards.
     */
    @Rule public TemporaryFolder temp = new TemporaryFolder();
    private AppHost host;
    /**
     * The epoch returned by signIn. Tests add one to it to provoke the owner-changed error.
     */
    private long epoch;

    /**
     * Must run before request or answer, since both read host and request also reads epoch. Each
     * test starts its own host here.
     */
    private void signIn() throws Exception {
        host = AppHost.start();
        epoch = host.signIn("owner-1", "token-1");
    }

    /**
     * Callers override a field by calling put afterwards, because JSONObject.put replaces the
     * earlier value. The epoch + 1 and owner-2 cases work this way.
     */
    private JSONObject request(String portal, String requestId) throws Exception {
        return new JSONObject().put("portal", portal).put("requestId", requestId).put("ownerKey", "owner-1").put("accountEpoch", epoch);
    }

    /**
     * Idles 300 ms, then returns the first drained message carrying this callback id. Every other
     * message drained here is dropped, so a later drain can't see it.
     */
    private JSONObject answer(String callbackId) throws Exception {
        host.waitFor(300);
        for (JSONObject message : host.drain()) if (callbackId.equals(message.optString("callbackId"))) return message;
        throw new AssertionError("no answer for " + callbackId);
    }

    @Test
    public void collectReadsTheMevListThroughTheBundledReader() throws Exception {
        signIn();
        // post returns the callback id at once, but the answer arrives only after the reader
        // finishes.
        String collect = host.post("PortalImport", "collect", request("mev", "import-0001"));
        host.waitFor(200);
        Activity reader = host.launch();
        // If launch still gives the main activity, no reader was started, and the drained messages
        // become the failure text.
        if (reader == host.activity) throw new AssertionError(host.drain().toString());
        assertEquals(PortalImportActivity.class, reader.getClass());
        // The causes list loads; the reader's next poll runs the bundled script with its call.
        WebView web = (WebView) AppHost.findView(reader, v -> v instanceof WebView);
        AppHost.load(web, web.getUrl());
        // Advances the main looper 700 ms so the reader's poll fires and evaluates its script.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        String script;
        try (InputStream asset = reader.getAssets().open("pelbefen_portal_import.js")) {
            script = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
        }
        // The evaluated text is the whole bundled asset followed by one expression that starts
        // collecting for this request id and stringifies the snapshot. Any change to the asset or
        // to the call's shape breaks this equality.
        assertEquals(script + "\nJSON.stringify((PelbeFenPortalImport.scbaStart(\"import-0001\"), "
                + "PelbeFenPortalImport.scbaSnapshot()))", shadowOf(web).getLastEvaluatedJavascript());
        // The page answers as the reader does once the list's last page is read.
        JSONObject item = new JSONObject().put("portal", "mev").put("caratula", "PEREZ C/ GOMEZ S/ COBRO")
                .put("number", "LP-1234-2020").put("court", "Juzgado Civil 1")
                .put("link", "https://mev.scba.gov.ar/procesales.asp?nidCausa=345&pidJuzgado=GAM12");
        JSONObject snapshot = new JSONObject().put("status", "complete").put("count", 1).put("pages", 1)
                .put("reason", "").put("items", new JSONArray().put(item));
        // evaluateJavascript hands back a JSON-encoded value, so the snapshot string is quoted
        // once more, as a real JSON.stringify result would be.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(snapshot.toString()));
        JSONObject result = answer(collect).getJSONObject("data");
        assertEquals("complete", result.getString("status"));
        assertEquals("scba-notificaciones", result.getString("realm"));
        // The id is built from the portal and the link's query: mev with pidJuzgado GAM12 and
        // nidCausa 345 gives mev:GAM12:345.
        assertEquals("mev:GAM12:345", result.getJSONArray("items").getJSONObject(0).getString("id"));
        // A complete collect keeps its catalogue held for later reads until cancel releases it.
        assertTrue(result.getBoolean("leaseRetained"));
        // The page lets the retained list go.
        assertTrue(host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-0001"))
                .getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void collectIsValidatedOwnerBoundExclusiveAndCancellable() throws Exception {
        signIn();
        // The portal must be one the plugin accepts, and the request id must pass its format
        // check: "short" fails where import-0001 passes.
        assertEquals("invalid-request", host.call("PortalImport", "collect", request("other", "import-0001")).getJSONObject("error").getString("code"));
        assertEquals("invalid-request", host.call("PortalImport", "collect", request("pjn", "short")).getJSONObject("error").getString("code"));
        // A stale epoch and a different owner key are both treated as an owner change.
        assertEquals("owner-changed", host.call("PortalImport", "collect", request("pjn", "import-0001").put("accountEpoch", epoch + 1)).getJSONObject("error").getString("code"));
        assertEquals("owner-changed", host.call("PortalImport", "collect", request("pjn", "import-0001").put("ownerKey", "owner-2")).getJSONObject("error").getString("code"));
        String collect = host.post("PortalImport", "collect", request("pjn", "import-0002"));
        host.waitFor(200);
        // While import-0002 is still collecting, a second collect is refused even for another
        // portal.
        assertEquals("import-busy", host.call("PortalImport", "collect", request("eje", "import-0003")).getJSONObject("error").getString("code"));
        JSONObject batch = new JSONObject().put("requestId", "import-0002").put("batchId", "0f0e0d0c-0b0a-0908-0706-050403020100")
                .put("ownerKey", "owner-1").put("accountEpoch", epoch).put("accountId", "").put("judicialRevision", 0);
        // Here accountId is empty and judicialRevision is 0. In the EJE test the same call starts
        // once both values come from the collect result.
        assertEquals("import-batch-changed", host.call("PortalImport", "beginBatch", batch).getJSONObject("error").getString("code"));
        // Cancelling an unknown request id answers cancelled false rather than an error.
        assertFalse(host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-9999")).getJSONObject("data").getBoolean("cancelled"));
        List<JSONObject> others = new ArrayList<>();
        // This overload takes a timeout and a consumer for the other messages seen while waiting.
        // That consumer is how the collect's own cancelled answer is caught.
        assertEquals(true, host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-0002"), 10_000, others::add)
                .getJSONObject("data").getBoolean("cancelled"));
        others.removeIf(message -> !collect.equals(message.optString("callbackId")));
        JSONObject cancelled = others.get(0).getJSONObject("data");
        assertEquals("cancelled", cancelled.getString("status"));
        assertEquals("user-cancelled", cancelled.getString("reason"));
        assertEquals(0, cancelled.getJSONArray("items").length());
        // After cancel, nothing is left to take under this request id.
        assertNull(PortalImportPlugin.take("import-0002"));
        String switched = host.post("PortalImport", "collect", request("mev", "import-0004"));
        host.waitFor(200);
        // Storing a new owner and then rebinding to owner-2 cancels the running mev collect with
        // reason owner-changed. The drain after the wait catches an answer that arrives after
        // bindOwner returns.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-2"));
        others.clear();
        host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "owner-2"), 10_000, others::add);
        host.waitFor(300);
        others.addAll(host.drain());
        others.removeIf(message -> !switched.equals(message.optString("callbackId")));
        assertEquals("owner-changed", others.get(0).getJSONObject("data").getString("reason"));
        assertEquals("cancelled", others.get(0).getJSONObject("data").getString("status"));
    }

    @Test
    public void ejeCatalogueIsReadPageByPageAndACaseBehindTheLicenceCheck() throws Exception {
        signIn();
        ejeSignIn();
        // Builds 51 cases with expIds 1001 to 1051. Index 50 is expId 1051, which gets two
        // movements for the scan below.
        JSONArray cases = new JSONArray();
        for (int i = 1; i <= 51; i++) {
            cases.put(new JSONObject().put("expId", 1000 + i).put("identificador", "J-01-" + (10000000 + i) + "-1/2024-0")
                    .put("caratula", "Actora " + i + " c/ Demandada").put("organismo", "Juzgado 1"));
        }
        cases.getJSONObject(50).put("actuaciones", new JSONArray()
                .put(new JSONObject().put("actId", 502).put("fechaPublicacion", "2024-05-03").put("codigo", "ESCRITO").put("titulo", "Contesta demanda"))
                .put(new JSONObject().put("actId", 501).put("fechaPublicacion", "2024-05-02").put("codigo", "DESPACHO").put("titulo", "Traslado")));
        // A row without an expId can't be resolved: it is skipped, and the catalogue ends partial but kept.
        cases.put(new JSONObject().put("caratula", "Sin identificador"));
        File data = temp.newFile("eje.json");
        Files.write(data.toPath(), new JSONObject().put("cases", cases).toString().getBytes(StandardCharsets.UTF_8));
        // The catalogue file is named through this system property, and it is cleared in finally
        // so it can't leak into later tests.
        System.setProperty("stubs.eje.data", data.getPath());
        try {
            String collect = host.post("PortalImport", "collect", request("eje", "import-0005"));
            host.waitFor(200);
            host.launch();
            JSONObject result = null;
            // Polls up to 100 times at 100 ms each, about 10 s, because the paged fetch needs
            // several idle rounds.
            for (int i = 0; i < 100 && result == null; i++) {
                host.waitFor(100);
                for (JSONObject message : host.drain()) if (collect.equals(message.optString("callbackId"))) result = message.getJSONObject("data");
            }
            if (result == null) throw new AssertionError("no answer");
            assertEquals(result.toString(), "partial", result.getString("status"));
            assertEquals("unrecognized-rows", result.getString("reason"));
            assertEquals(1, result.getInt("skipped"));
            // Two pages, matched by exactly two list POSTs below, show the catalogue is fetched
            // page by page.
            assertEquals(2, result.getInt("pages"));
            assertEquals(51, result.getJSONArray("items").length());
            JSONObject last = result.getJSONArray("items").getJSONObject(50);
            // EJE ids are eje:id: plus the expId, so expId 1051 gives eje:id:1051.
            assertEquals("eje:id:1051", last.getString("id"));
            assertEquals("Actora 51 c/ Demandada", last.getString("caratula"));
            assertEquals(2, StubServers.requests().stream().filter("POST eje.juscaba.gob.ar/iol-api/api/expedientes/lista"::equals).count());
            // The page reads a case it chose; the licence check refuses, as the licence server always does.
            JSONObject batch = new JSONObject().put("requestId", "import-0005").put("batchId", "0f0e0d0c-0b0a-0908-0706-050403020100")
                    .put("ownerKey", "owner-1").put("accountEpoch", epoch).put("accountId", result.getString("accountId"))
                    .put("judicialRevision", result.getLong("judicialRevision"));
            // Taking accountId and judicialRevision from the collect result lets beginBatch start.
            assertEquals("started", host.call("PortalImport", "beginBatch", batch).getJSONObject("data").getString("status"));
            // The body is copied through toString, so adding itemId leaves batch unchanged.
            JSONObject read = host.call("PortalImport", "read", new JSONObject(batch.toString()).put("itemId", "eje:id:1051"), 20_000, null);
            assertEquals(read.toString(), "scan-not-allowed", read.getJSONObject("data").getString("reason"));
            // Behind an allowed check the read scans the case: its movements come from the EJE API.
            Object[] scanned = new Object[3];
            // Calls the scan engine directly with the read policy's options for the last item. The
            // callback fills the array, and the loop below waits on the retain slot, so a null
            // retain would run the wait to its full 10 s.
            new AutoScanEngine(host.context()).scanPrepared(PortalImportReadPolicy.options(last, false), (scan, error, retain) -> {
                scanned[0] = scan;
                scanned[1] = error;
                scanned[2] = retain;
            });
            for (int i = 0; i < 100 && scanned[2] == null; i++) host.waitFor(100);
            JSONObject scan = (JSONObject) scanned[0];
            // failure yields an empty string when the scan is acceptable for this item. The scan
            // text serves as the assertion message otherwise.
            assertEquals(String.valueOf(scan), "", PortalImportReadPolicy.failure(last, scan, (String) scanned[1], (Boolean) scanned[2]));
            assertEquals(2, scan.getJSONArray("movements").length());
            // The first movement is the first stub row, described as its codigo and titulo joined
            // by a space.
            assertEquals("ESCRITO Contesta demanda", scan.getJSONArray("movements").getJSONObject(0).getString("description"));
            // The page is done with the catalogue and lets the reader go.
            host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-0005"));
        } finally {
            System.clearProperty("stubs.eje.data");
        }
    }

    /** The user signs in to EJE in the portal, whose page then calls the EJE API with its token. */
    private void ejeSignIn() throws Exception {
        // exp is set an hour ahead, in seconds, so the token is unexpired when it is read.
        long now = System.currentTimeMillis() / 1000L;
        String claims = new JSONObject().put("iss", "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA").put("azp", "iol-ui")
                .put("sub", "user-1").put("preferred_username", "juan").put("exp", now + 3600).toString();
        // The token is three dot-joined parts. The middle part is the claims encoded as URL-safe
        // Base64 with no padding or line wraps.
        String token = "eyJhbGciOiJub25lIn0." + Base64.encodeToString(claims.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".c2ln";
        host.call("PortalBrowser", "open", new JSONObject().put("url", "https://eje.juscaba.gob.ar/iol-ui/u/inicio"));
        Activity portal = host.launch();
        WebView web = (WebView) AppHost.findView(portal, view -> view instanceof WebView);
        // A sub-resource POST carrying the bearer header is passed to the portal's WebView client,
        // as the page's own API call would send it.
        shadowOf(web).getWebViewClient().shouldInterceptRequest(web, new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse("https://eje.juscaba.gob.ar/iol-api/api/expedientes/lista"); }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "POST"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of("Authorization", "Bearer " + token); }
        });
        // Finishing the portal and idling lets its close settle before the collect starts.
        portal.finish();
        host.waitFor(100);
    }
}
