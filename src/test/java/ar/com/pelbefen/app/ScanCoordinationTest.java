package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkManager;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the shared catalog, state and run controls of multi-device coordination. */
@RunWith(AppHostRunner.class)
public class ScanCoordinationTest {
    private static JSONObject owner(String key) throws Exception {
        return new JSONObject().put("ownerBinding", key);
    }

    private static JSONObject item(String id, String source, String url) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("source", source).put("url", url);
    }

    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.start();
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "tok-a"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-a"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner("owner-a").put("deviceId", "dev-1")).getBoolean("success"));
        return host;
    }

    private static JSONObject control(String run, String command) throws Exception {
        return new JSONObject().put("runId", run).put("command", command).put("baseCommandSeq", 0);
    }

    @Test
    public void stateAnswersFromTheStoredCatalogAndListsAPendingControl() throws Exception {
        AppHost host = signedIn();
        JSONArray cases = new JSONArray()
                .put(item("c1", "mev", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1"))
                .put(item("c2", "pjn", "https://scw.pjn.gov.ar/scw/consultaNovedad.seam?identificacion=1&idCamara=2&eid=3"))
                .put(item("c3", "mev", "https://example.com/not-a-case"));
        JSONObject stored = host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", cases));
        assertEquals(2, stored.getJSONObject("data").getInt("count"));
        String run = UUID.randomUUID().toString();
        JSONObject sent = host.call("PortalBrowser", "controlScanCoordinationRun", control(run, "pause")).getJSONObject("data");
        assertTrue(sent.toString(), sent.getBoolean("pending"));
        JSONObject state = host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a")).getJSONObject("data");
        // The server can't be reached: the answer is the retryable refusal with the stored catalog.
        assertFalse(state.getBoolean("ok"));
        assertTrue(state.getBoolean("retryable"));
        JSONObject catalog = state.getJSONObject("catalog");
        assertEquals(2, catalog.getInt("count"));
        assertEquals(1, catalog.getJSONObject("sources").getInt("mev"));
        assertEquals(1, catalog.getJSONObject("sources").getInt("pjn"));
        JSONObject pending = state.getJSONArray("pending_controls").getJSONObject(0);
        assertEquals(run, pending.getString("runId"));
        assertEquals("pause", pending.getString("command"));
        assertFalse(WorkManager.getInstance(host.context())
                .getWorkInfosForUniqueWork("pelbefen-scan-coordination-periodic").get().isEmpty());
        // Another account signed in on this device sees neither.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-b"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner("owner-b")).getBoolean("success"));
        state = host.call("PortalBrowser", "getScanCoordinationState", owner("owner-b")).getJSONObject("data");
        assertEquals(0, state.getJSONObject("catalog").getInt("count"));
        assertEquals(0, state.getJSONArray("pending_controls").length());
        // The first account's catalog is retired with it, not only hidden.
        assertEquals("", SecureStorePlugin.readValue(host.context(), "pelbefen-scan-coordination-catalog-v1"));
    }

    @Test
    public void manualAssistPollingWhileOfflineAnswersTheStoredState() throws Exception {
        AppHost host = signedIn();
        host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", new JSONArray()
                .put(item("c1", "mev", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1"))));
        for (boolean pulseOnly : new boolean[] {false, true}) {
            JSONObject polled = host.call("PortalBrowser", "getScanCoordinationState",
                    owner("owner-a").put("manualAssistPolling", true).put("pulseOnly", pulseOnly));
            assertTrue(polled.toString(), polled.getBoolean("success"));
            assertTrue(polled.getJSONObject("data").getBoolean("retryable"));
            assertEquals(1, polled.getJSONObject("data").getJSONObject("catalog").getInt("count"));
        }
        assertTrue(host.call("PortalBrowser", "stopManualAssistPolling", owner("owner-a")).getBoolean("success"));
    }

    @Test
    public void anotherOwnerAndMalformedOrRepeatedControlsAreRefused() throws Exception {
        AppHost host = AppHost.start();
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "getScanCoordinationState", owner(""))
                .getJSONObject("error").getString("message"));
        host = signedIn();
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "configureScanCoordinationCatalog",
                owner("owner-b").put("cases", new JSONArray())).getJSONObject("error").getString("message"));
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "configureScanCoordinationPreference",
                owner("owner-b").put("manualCoordinationEnabled", true)).getJSONObject("error").getString("message"));
        assertFalse(host.call("PortalBrowser", "updateScanPresentation",
                owner("owner-b").put("seen_keys", new JSONArray().put("k"))).getBoolean("success"));
        String run = UUID.randomUUID().toString();
        for (JSONObject refused : new JSONObject[] {control(run, "restart"), control("run-1", "pause"),
                control(run, "pause").put("baseCommandSeq", -1)}) {
            assertFalse(refused.toString(), host.call("PortalBrowser", "controlScanCoordinationRun", refused).getBoolean("success"));
        }
        assertTrue(host.call("PortalBrowser", "controlScanCoordinationRun", control(run, "pause")).getBoolean("success"));
        assertFalse(host.call("PortalBrowser", "controlScanCoordinationRun", control(run, "cancel")).getBoolean("success"));
        assertTrue(host.call("PortalBrowser", "controlScanCoordinationRun", control(UUID.randomUUID().toString(), "cancel")).getBoolean("success"));
    }
}
