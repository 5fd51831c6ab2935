package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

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
    public void collectOpensTheReaderWhichNeedsTheBundledScript() throws Exception {
        signIn();
        String collect = host.post("PortalImport", "collect", request("mev", "import-0001"));
        host.waitFor(200);
        Activity reader = host.launch();
        if (reader == host.activity) throw new AssertionError(host.drain().toString());
        assertEquals(PortalImportActivity.class, reader.getClass());
        JSONObject result = answer(collect).getJSONObject("data");
        // The page-import script comes with the web bundle, which is not in this repository.
        assertEquals("error", result.getString("status"));
        assertEquals("reader-unavailable", result.getString("reason"));
        assertEquals("scba-notificaciones", result.getString("realm"));
        assertFalse(result.getBoolean("leaseRetained"));
        JSONObject validated = host.call("PortalImport", "validate", new JSONObject().put("requestId", "import-0001")
                .put("ownerKey", "owner-1").put("accountEpoch", epoch)).getJSONObject("data");
        assertFalse(validated.getBoolean("valid"));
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
