/*
 * Tests automatic scanning through PortalBrowser plugin calls. The scan is owner-bound: the page
 * signs in by storing a token and owner in SecureStore, binds the owner, configures the scan, and
 * then runs it. The WorkManager worker under the unique name "pelbefen-auto-scan-v1" gates each
 * run on the licence and stops with "license-required" when refused. The helpers build owner-bound
 * options and unwrap answers: data asserts success and error asserts failure. waitForStatus polls
 * the settings the way the page does. The tests also check validation and normalising of settings,
 * refusal for another owner, and disabling.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** Job 9: automatic scan, from configureAutoScan to the worker that stops at the licence check. */
@RunWith(AppHostRunner.class)
public class AutoScanTest {
    /**
     * Every PortalBrowser call here carries the owner key under ownerBinding.
     */
    static JSONObject owner(String key) throws Exception {
        return new JSONObject().put("ownerBinding", key);
    }

    /** What the page stores on sign-in: the session token and its owner. */
    static void signIn(AppHost host, String owner, String token) throws Exception {
        // Writes the session token and its owner under the keys the app reads when checking the
        // signed-in account.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", token));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", owner));
    }

    /**
     * Returns an empty object when a successful answer has no data, so callers can read fields
     * from it directly.
     */
    static JSONObject data(JSONObject answer) {
        assertTrue(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("data") == null ? new JSONObject() : answer.optJSONObject("data");
    }

    /**
     * Asserts the call failed and returns the error's message text.
     */
    static String error(JSONObject answer) {
        assertFalse(answer.toString(), answer.optBoolean("success"));
        return answer.optJSONObject("error").optString("message");
    }

    /**
     * One PJN case, a 30-minute interval, any network and final-result notification: a valid
     * configuration each test can alter.
     */
    static JSONObject autoConfig(String ownerKey) throws Exception {
        return owner(ownerKey).put("enabled", true).put("intervalMinutes", 30).put("scope", "all")
                .put("networkMode", "any").put("notifyFinalResult", true)
                .put("cases", new JSONArray().put(new JSONObject().put("id", "c1").put("title", "Perez c/ Gomez")
                        .put("source", "pjn").put("url", "https://scw.pjn.gov.ar/scw/expediente.seam?cid=123")));
    }

    private static JSONObject settings(AppHost host, String ownerKey) throws Exception {
        return data(host.call("PortalBrowser", "getAutoScanSettings", owner(ownerKey)));
    }

    /** Polls the settings as the page does; events that come meanwhile go to events. */
    private static JSONObject waitForStatus(AppHost host, String status, List<JSONObject> events) throws Exception {
        // Starts empty, so the first poll always runs; up to 400 polls at 100 ms each, about 40 s
        // plus call time. The last state is returned even if the status never came, so callers
        // assert it themselves.
        JSONObject state = new JSONObject();
        for (int i = 0; i < 400 && !status.equals(state.optString("status")); i++) {
            host.waitFor(100);
            // Always reads the settings for owner-a, with a 5 s call timeout; messages arriving
            // meanwhile go to events.
            state = data(host.call("PortalBrowser", "getAutoScanSettings", owner("owner-a"), 5000, events::add));
        }
        return state;
    }

    @Test
    public void configuredScanRunsNowAndStopsAtTheLicenceCheck() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        // The first bind for an owner reports account epoch 1.
        assertEquals(1, data(host.call("PortalBrowser", "bindOwner", owner("owner-a"))).getLong("accountEpoch"));
        List<JSONObject> events = new ArrayList<>();
        // Registers for autoScanState so the refusal event can be checked at the end.
        host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "autoScanState"));

        JSONObject configured = data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a")));
        assertEquals("scheduled", configured.getString("status"));
        JSONObject read = settings(host, "owner-a");
        assertEquals("owner-a", read.getString("ownerBinding"));
        assertEquals(1, read.getLong("accountEpoch"));
        assertTrue(read.getBoolean("enabled"));
        assertEquals(30, read.getInt("intervalMinutes"));
        assertEquals("all", read.getString("scope"));
        assertEquals("any", read.getString("networkMode"));
        assertEquals("c1", read.getJSONArray("cases").getJSONObject(0).getString("id"));
        // Scheduling sets a next run in the future.
        assertTrue(read.getLong("nextRunAt") > System.currentTimeMillis());
        // The credential fingerprint is not returned to the page.
        assertFalse(read.has("credentialFingerprint"));
        // Another owner's settings read as disabled, with no epoch.
        JSONObject other = settings(host, "owner-b");
        assertFalse(other.getBoolean("enabled"));
        assertFalse(other.has("accountEpoch"));

        assertEquals("owner-a", data(host.call("PortalBrowser", "runAutoScanNow", owner("owner-a"))).getString("ownerBinding"));
        // The worker runs and asks the licence server, which refuses: the scan stops without a job.
        JSONObject refused = waitForStatus(host, "license-required", events);
        assertEquals("license-required", refused.getString("status"));
        assertEquals("Tu licencia actual no habilita el escaneo automatico y sus alertas.", refused.getString("error"));
        // An empty jobId and a zero nextRunAt: no job was created and no next run is scheduled.
        assertEquals("", refused.getString("jobId"));
        assertEquals(0, refused.getLong("nextRunAt"));
        // The worker did ask the licence server before stopping.
        assertTrue(StubServers.requests().contains("POST license-primary.example/license-api/limits/check"));
        WorkInfo work = null;
        // Polls the unique work up to 50 times at 50 ms until it is finished.
        for (int i = 0; i < 50 && (work == null || !work.getState().isFinished()); i++, host.waitFor(50)) {
            work = WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-auto-scan-v1").get().get(0);
        }
        // The licence refusal is recorded in the scan's status, while the work itself ends
        // SUCCEEDED.
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        // Events without a data object are compared as an empty status.
        assertTrue(events.toString(), events.stream().anyMatch(e -> "license-required".equals(
                e.optJSONObject("data") == null ? "" : e.optJSONObject("data").optString("status"))));
    }

    @Test
    public void refusedLicenceDisablesTheScanUntilItIsConfiguredAgain() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        host.call("PortalBrowser", "bindOwner", owner("owner-a"));
        data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a")));
        // The session token changed after the scan was set up: the gate refuses without asking.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "token-a2"));
        data(host.call("PortalBrowser", "runAutoScanNow", owner("owner-a")));
        JSONObject refused = waitForStatus(host, "license-required", new ArrayList<>());
        assertEquals("license-required", refused.getString("status"));
        // The refusal names the account change rather than the licence.
        assertEquals("La cuenta vinculada al escaneo cambio. Abri PelbeFen y volve a configurarlo.", refused.getString("error"));
        assertEquals(0, refused.getLong("nextRunAt"));
        // Besides nextRunAt, the local wake-up time is also cleared.
        assertEquals(0, refused.getLong("localWakeAt"));
        // Nothing is queued while the licence holds the scan.
        data(host.call("PortalBrowser", "runAutoScanNow", owner("owner-a")));
        // Only the one earlier run's work exists under the unique name.
        assertEquals(1, WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-auto-scan-v1").get().size());
        // Configuring again with the new credential schedules it again.
        assertEquals("scheduled", data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a"))).getString("status"));
    }

    @Test
    public void settingsAreValidatedAndBoundToTheSignedInOwner() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        // Before bindOwner, configuring is refused with the sign-in message.
        assertEquals("Inicia sesion para usar el escaneo automatico.",
                error(host.call("PortalBrowser", "configureAutoScan", new JSONObject().put("enabled", true))));
        host.call("PortalBrowser", "bindOwner", owner("owner-a"));
        // A day repeated in the window, as in [1,1], is rejected, and the settings stay disabled.
        assertEquals("auto_window_invalid", error(host.call("PortalBrowser", "configureAutoScan",
                autoConfig("owner-a").put("autoWindow", new JSONObject().put("enabled", true).put("days", new JSONArray("[1,1]"))))));
        assertFalse(settings(host, "owner-a").getBoolean("enabled"));

        // Out-of-range or odd values are normalised rather than refused: interval 0 becomes 1,
        // "ALL" becomes "all", "cellular" becomes "wifi", and days [5,1] are sorted to [1,5].
        JSONObject odd = data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a")
                .put("intervalMinutes", 0).put("scope", "ALL").put("networkMode", "cellular")
                .put("autoWindow", new JSONObject().put("enabled", true).put("days", new JSONArray("[5,1]"))
                        .put("start_minute", 480).put("end_minute", 1200))));
        assertEquals(1, odd.getInt("intervalMinutes"));
        assertEquals("all", odd.getString("scope"));
        assertEquals("wifi", odd.getString("networkMode"));
        assertEquals("[1,5]", odd.getJSONObject("autoWindow").getJSONArray("days").toString());
        // On mobile data a Wi-Fi-only scan waits for Wi-Fi before asking for the licence.
        host.onMobileData();
        data(host.call("PortalBrowser", "runAutoScanNow", owner("owner-a")));
        assertEquals("waiting-wifi", waitForStatus(host, "waiting-wifi", new ArrayList<>()).getString("status"));

        // run, dismiss and retry each refuse an owner other than the bound one, each with its own
        // message.
        assertEquals("La cuenta de PelbeFen cambio antes de iniciar el escaneo.",
                error(host.call("PortalBrowser", "runAutoScanNow", owner("owner-b"))));
        assertEquals("La cuenta de PelbeFen cambio antes de cerrar el resultado.",
                error(host.call("PortalBrowser", "dismissAutoScanResult", owner("owner-b"))));
        assertEquals("La cuenta de PelbeFen cambio antes de reintentar.",
                error(host.call("PortalBrowser", "retryAutoScanFailures", owner("owner-b").put("source", "pjn"))));
        // For the bound owner, retry fails when no case has failed.
        assertEquals("No hay expedientes para reintentar.",
                error(host.call("PortalBrowser", "retryAutoScanFailures", owner("owner-a").put("source", "pjn"))));

        // Disabling sets the status to "disabled" and clears the next run, but keeps the
        // configured cases.
        JSONObject off = data(host.call("PortalBrowser", "configureAutoScan", owner("owner-a").put("enabled", false)));
        assertEquals("disabled", off.getString("status"));
        assertEquals(0, off.getLong("nextRunAt"));
        assertEquals("c1", off.getJSONArray("cases").getJSONObject(0).getString("id"));
    }
}
