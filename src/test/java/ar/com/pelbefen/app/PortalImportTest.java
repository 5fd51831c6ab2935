package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppHostRunner.class)
public class PortalImportTest {
    private AppHost host;
    private long epoch;

    private void signIn() throws Exception {
        host = AppHost.start();
        epoch = host.signIn("owner-1", "token-1");
    }

    private JSONObject request(String portal, String requestId) throws Exception {
        return new JSONObject().put("portal", portal).put("requestId", requestId).put("ownerKey", "owner-1").put("accountEpoch", epoch);
    }

    private JSONObject answer(String callbackId) throws Exception {
        host.waitFor(300);
        for (JSONObject message : host.drain()) if (callbackId.equals(message.optString("callbackId"))) return message;
        throw new AssertionError("no answer for " + callbackId);
    }

    @Test
    public void collectReadsTheMevListThroughTheBundledReader() throws Exception {
        signIn();
        String collect = host.post("PortalImport", "collect", request("mev", "import-0001"));
        host.waitFor(200);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        if (intent == null) throw new AssertionError(host.drain().toString());
        assertEquals(PortalImportActivity.class.getName(), intent.getComponent().getClassName());
        PortalImportActivity reader = Robolectric.buildActivity(PortalImportActivity.class, intent).setup().get();
        // The causes list loads; the reader's next poll runs the bundled script with its call.
        WebView web = (WebView) AppHost.findView(reader, v -> v instanceof WebView);
        String list = web.getUrl();
        shadowOf(web).getWebViewClient().onPageStarted(web, list, null);
        shadowOf(web).getWebViewClient().onPageFinished(web, list);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        String script;
        try (InputStream asset = reader.getAssets().open("pelbefen_portal_import.js")) {
            script = new String(asset.readAllBytes(), StandardCharsets.UTF_8);
        }
        assertEquals(script + "\nJSON.stringify((PelbeFenPortalImport.scbaStart(\"import-0001\"), "
                + "PelbeFenPortalImport.scbaSnapshot()))", shadowOf(web).getLastEvaluatedJavascript());
        // The page answers as the reader does once the list's last page is read.
        JSONObject item = new JSONObject().put("portal", "mev").put("caratula", "PEREZ C/ GOMEZ S/ COBRO")
                .put("number", "LP-1234-2020").put("court", "Juzgado Civil 1")
                .put("link", "https://mev.scba.gov.ar/procesales.asp?nidCausa=345&pidJuzgado=GAM12");
        JSONObject snapshot = new JSONObject().put("status", "complete").put("count", 1).put("pages", 1)
                .put("reason", "").put("items", new JSONArray().put(item));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(snapshot.toString()));
        JSONObject result = answer(collect).getJSONObject("data");
        assertEquals("complete", result.getString("status"));
        assertEquals("scba-notificaciones", result.getString("realm"));
        assertEquals("mev:GAM12:345", result.getJSONArray("items").getJSONObject(0).getString("id"));
        assertTrue(result.getBoolean("leaseRetained"));
        // The page lets the retained list go.
        assertTrue(host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-0001"))
                .getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void collectIsValidatedOwnerBoundExclusiveAndCancellable() throws Exception {
        signIn();
        assertEquals("invalid-request", host.call("PortalImport", "collect", request("other", "import-0001")).getJSONObject("error").getString("code"));
        assertEquals("invalid-request", host.call("PortalImport", "collect", request("pjn", "short")).getJSONObject("error").getString("code"));
        assertEquals("owner-changed", host.call("PortalImport", "collect", request("pjn", "import-0001").put("accountEpoch", epoch + 1)).getJSONObject("error").getString("code"));
        assertEquals("owner-changed", host.call("PortalImport", "collect", request("pjn", "import-0001").put("ownerKey", "owner-2")).getJSONObject("error").getString("code"));
        String collect = host.post("PortalImport", "collect", request("pjn", "import-0002"));
        host.waitFor(200);
        assertEquals("import-busy", host.call("PortalImport", "collect", request("eje", "import-0003")).getJSONObject("error").getString("code"));
        JSONObject batch = new JSONObject().put("requestId", "import-0002").put("batchId", "0f0e0d0c-0b0a-0908-0706-050403020100")
                .put("ownerKey", "owner-1").put("accountEpoch", epoch).put("accountId", "").put("judicialRevision", 0);
        assertEquals("import-batch-changed", host.call("PortalImport", "beginBatch", batch).getJSONObject("error").getString("code"));
        assertFalse(host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-9999")).getJSONObject("data").getBoolean("cancelled"));
        List<JSONObject> others = new ArrayList<>();
        assertEquals(true, host.call("PortalImport", "cancel", new JSONObject().put("requestId", "import-0002"), 10_000, others::add)
                .getJSONObject("data").getBoolean("cancelled"));
        others.removeIf(message -> !collect.equals(message.optString("callbackId")));
        JSONObject cancelled = others.get(0).getJSONObject("data");
        assertEquals("cancelled", cancelled.getString("status"));
        assertEquals("user-cancelled", cancelled.getString("reason"));
        assertEquals(0, cancelled.getJSONArray("items").length());
        assertNull(PortalImportPlugin.take("import-0002"));
        String switched = host.post("PortalImport", "collect", request("mev", "import-0004"));
        host.waitFor(200);
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-2"));
        others.clear();
        host.call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", "owner-2"), 10_000, others::add);
        host.waitFor(300);
        others.addAll(host.drain());
        others.removeIf(message -> !switched.equals(message.optString("callbackId")));
        assertEquals("owner-changed", others.get(0).getJSONObject("data").getString("reason"));
        assertEquals("cancelled", others.get(0).getJSONObject("data").getString("status"));
    }
}
