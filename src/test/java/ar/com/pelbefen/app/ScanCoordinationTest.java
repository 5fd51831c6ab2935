/*
 * Tests multi-device scan coordination against the coordination server stub for
 * scan-primary.example. Calls the page makes through PortalBrowser are mixed with requests that
 * another device (dev-2) or the web client send to the server directly. signedIn stores a token
 * and owner-a in SecureStore and binds that owner with device dev-1. until lets host time run
 * while it polls a Check. The tests cover the stored catalog and its scoping to one account,
 * claiming and cancelling manual and automatic runs, the shared preference and seen alerts, a
 * single end-of-run alert, checkpointing of news read here, and the refusal of other owners and
 * malformed controls.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 11: the shared catalog, state and run controls of multi-device coordination. */
@RunWith(AppHostRunner.class)
public class ScanCoordinationTest {
    /**
     * One mev case, c1, shared with ScanAssistPushTest. The same array is stored as the device's
     * catalog and passed to createCatalogDigest when a run is started, so the run's digest is
     * built from exactly the cases this device holds.
     */
    static final JSONArray MEV_CASE = new JSONArray().put(new JSONObject(java.util.Map.of("id", "c1",
            "title", "c1", "source", "mev", "url", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1")));

    private static JSONObject owner(String key) throws Exception {
        return new JSONObject().put("ownerBinding", key);
    }

    private static JSONObject item(String id, String source, String url) throws Exception {
        return new JSONObject().put("id", id).put("title", id).put("source", source).put("url", url);
    }

    /** Signs owner-a in on device dev-1, on Wi-Fi, with the account token given. */
    static AppHost signedIn(String token) throws Exception {
        // Each call starts a new host. Both SecureStore entries are set before bindOwner, and a
        // failed bind stops the test here.
        AppHost host = AppHost.start();
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", token));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-a"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner("owner-a").put("deviceId", "dev-1")).getBoolean("success"));
        return host;
    }

    private static ScanCoordinationServer server() {
        return StubServers.site("scan-primary.example");
    }

    private static JSONObject control(String run, String command) throws Exception {
        // baseCommandSeq 0 is the sequence of a run that has no earlier command.
        // anotherOwnerAndMalformedControlsAreRefused overrides it with -1 to have the control
        // refused.
        return new JSONObject().put("runId", run).put("command", command).put("baseCommandSeq", 0);
    }

    /** Lets the app run until the condition holds, for up to 30 s. */
    static void until(AppHost host, Check check) throws Exception {
        // The check is evaluated before each 100 ms wait, so a condition that already holds
        // returns with no wait. Past 30 s the error lists every request the stubs received. An
        // exception thrown by the check ends the test.
        for (long end = System.currentTimeMillis() + 30_000; !check.holds(); host.waitFor(100)) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not reached " + StubServers.requests());
        }
    }

    /** A condition awaited in {@link #until}. */
    interface Check {
        boolean holds() throws Exception;
    }

    /** The run as the server holds it. */
    private static JSONObject run(String token, String run) throws Exception {
        // Read as the web client, with the account token given.
        return server().request(token, "web", "GET", "/runs/" + run, null).getJSONObject("run");
    }

    private static boolean claimedBy(JSONObject run, String device) {
        // Looks at the first task only. A task counts as claimed only while it is running and
        // assigned to the given device, so a completed task no longer matches.
        JSONObject task = run.optJSONArray("tasks").optJSONObject(0);
        return "running".equals(task.optString("status")) && device.equals(task.optString("assigned_device_id"));
    }

    @Test
    public void stateComesFromTheServerWithTheStoredCatalog() throws Exception {
        AppHost host = signedIn("tok-state");
        JSONArray cases = new JSONArray()
                .put(item("c1", "mev", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1"))
                .put(item("c2", "pjn", "https://scw.pjn.gov.ar/scw/consultaNovedad.seam?identificacion=1&idCamara=2&eid=3"))
                .put(item("c3", "mev", "https://example.com/not-a-case"));
        // c3's URL is not a case page, so only two of the three items are stored.
        JSONObject stored = host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", cases));
        assertEquals(2, stored.getJSONObject("data").getInt("count"));
        JSONObject state = host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a")).getJSONObject("data");
        assertTrue(state.toString(), state.getBoolean("ok"));
        assertTrue(state.isNull("active_run"));
        assertEquals("dev-1", state.getJSONArray("devices").getJSONObject(0).getString("device_id"));
        JSONObject catalog = state.getJSONObject("catalog");
        assertEquals(2, catalog.getInt("count"));
        assertEquals(1, catalog.getJSONObject("sources").getInt("mev"));
        assertEquals(1, catalog.getJSONObject("sources").getInt("pjn"));
        // Storing a catalog leaves periodic coordination work scheduled under this unique name.
        assertFalse(WorkManager.getInstance(host.context())
                .getWorkInfosForUniqueWork("pelbefen-scan-coordination-periodic").get().isEmpty());
        // Another account signed in on this device doesn't see it.
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-b"));
        // owner-b is bound after its SecureStore entry is set, as signedIn does for owner-a.
        assertTrue(host.call("PortalBrowser", "bindOwner", owner("owner-b")).getBoolean("success"));
        state = host.call("PortalBrowser", "getScanCoordinationState", owner("owner-b")).getJSONObject("data");
        assertEquals(0, state.getJSONObject("catalog").getInt("count"));
        // The first account's catalog is retired with it, not only hidden.
        assertEquals("", SecureStorePlugin.readValue(host.context(), "pelbefen-scan-coordination-catalog-v1"));
    }

    @Test
    public void manualRunOfAnotherDeviceIsClaimedHereAndItsCancelReachesTheReadingJob() throws Exception {
        AppHost host = signedIn("tok-manual");
        server().request("tok-manual", "web", "POST", "/settings", new JSONObject().put("manual_coordination_enabled", true));
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                owner("owner-a").put("manualCoordinationEnabled", true)).getBoolean("success"));
        host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", MEV_CASE));
        // Another device of the account starts a manual run over the same case.
        String request = UUID.randomUUID().toString();
        // dev-2 starts the run with the same request id and cases the digest was built from.
        JSONObject started = server().request("tok-manual", "dev-2", "POST", "/runs/start", new JSONObject()
                .put("mode", "manual").put("request_id", request).put("sources", new JSONArray().put(new JSONObject()
                        .put("source", "mev").put("total_cases", 1)
                        .put("catalog_digest", ScanCoordinationPolicy.createCatalogDigest(request, "mev", MEV_CASE)))));
        String run = started.getJSONObject("run").getString("id");
        // The page, polling while this device can assist, sees the run and this device takes its task.
        JSONObject polled = null;
        // Polls as the page does while it can assist, every 500 ms for up to 10 s, stopping once
        // active_run is set.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end
                && (polled == null || polled.isNull("active_run")); host.waitFor(500)) {
            polled = host.call("PortalBrowser", "getScanCoordinationState",
                    owner("owner-a").put("manualAssistPolling", true)).getJSONObject("data");
        }
        assertEquals(run, polled.getJSONObject("active_run").getString("id"));
        // Waits for both the server's claim by dev-1 and the local job for this run and source,
        // since either may come first.
        until(host, () -> claimedBy(run("tok-manual", run), "dev-1")
                && ScanResultStore.findCoordinatedJob(host.context(), run, "mev") != null);
        JSONObject job = ScanResultStore.findCoordinatedJob(host.context(), run, "mev");
        assertEquals("c1", job.getJSONArray("cases").getJSONObject(0).getString("id"));
        // The other device cancels the run; the reading job here learns it from the server.
        assertEquals(200, server().request("tok-manual", "dev-2", "POST", "/runs/" + run + "/control", new JSONObject()
                .put("command", "cancel").put("base_command_seq", 0).put("request_id", UUID.randomUUID().toString()))
                .getInt("status"));
        until(host, () -> ScanResultStore.readJob(host.context(), job.getString("jobId")).optBoolean("canceled"));
    }

    @Test
    public void automaticRunTheServerStartsAtNextRunAtIsTakenHereUntilThePageCancelsIt() throws Exception {
        AppHost host = signedIn("tok-auto");
        // The account's shared schedule, as the web page sets it.
        long due = System.currentTimeMillis() + 3_000;
        server().request("tok-auto", "web", "POST", "/settings", new JSONObject().put("enabled", true)
                .put("automatic_coordination_enabled", true).put("next_run_at", ScanAssistWakePolicy.iso(due)));
        host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", MEV_CASE));
        // The open page polls the shared state, so this device tells the server what it can read.
        JSONObject state = host.call("PortalBrowser", "getScanCoordinationState",
                owner("owner-a").put("manualAssistPolling", true)).getJSONObject("data");
        assertTrue(state.isNull("latest_run"));
        // Some seconds later (the app keeps a state it read for a moment), after next_run_at, the
        // device's alarm fires; the run the server started by then is taken here.
        long polled = System.currentTimeMillis();
        // Waits until both next_run_at and 3 s after the poll have passed. Example: with due at
        // t+3000 and the poll at t+200, the wait ends after t+3200.
        until(host, () -> System.currentTimeMillis() > Math.max(due, polled + 3_000));
        // Sends the background wake action to BackgroundWakeReceiver, as the device's alarm does.
        host.broadcast("BackgroundWakeReceiver", "ar.com.pelbefen.app.BACKGROUND_WAKE", null);
        // A one-element array, because a lambda may only capture effectively final locals yet must
        // hand the run id out.
        String[] run = {""};
        until(host, () -> {
            JSONObject active = server().request("tok-auto", "web", "GET", "/state", null).optJSONObject("active_run");
            run[0] = active == null ? "" : active.getString("id");
            return active != null && "automatic".equals(active.getString("mode")) && claimedBy(active, "dev-1")
                    && ScanResultStore.findCoordinatedJob(host.context(), run[0], "mev") != null;
        });
        String job = ScanResultStore.findCoordinatedJob(host.context(), run[0], "mev").getString("jobId");
        // The page's cancel goes through the app at base sequence 0. Its answer already shows the
        // run canceled, while the local job learns of it later.
        JSONObject canceled = host.call("PortalBrowser", "controlScanCoordinationRun", control(run[0], "cancel")).getJSONObject("data");
        assertTrue(canceled.toString(), canceled.getBoolean("ok"));
        assertEquals("canceled", canceled.getJSONObject("run").getString("status"));
        until(host, () -> ScanResultStore.readJob(host.context(), job).optBoolean("canceled"));
    }

    @Test
    public void thePreferenceAndTheSeenAlertsReachTheAccount() throws Exception {
        AppHost host = signedIn("tok-shared");
        // The page's coordination preference is kept in the account's settings.
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                owner("owner-a").put("manualCoordinationEnabled", true)).getBoolean("success"));
        // Read as the web client, to show the preference reached the account's settings.
        JSONObject settings = server().request("tok-shared", "web", "GET", "/settings", null).getJSONObject("settings");
        assertTrue(settings.toString(), settings.optBoolean("manual_coordination_enabled"));
        // The shared state brings the account's presentation, so an alert the page saw is sent to it.
        host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a"));
        // The UUID makes the key unique to this run of the test, so the contains check cannot
        // match a key left by other runs.
        String key = "run:" + UUID.randomUUID() + ":final";
        JSONObject queued = host.call("PortalBrowser", "updateScanPresentation",
                owner("owner-a").put("seen_keys", new JSONArray().put(key))).getJSONObject("data");
        assertTrue(queued.toString(), queued.optBoolean("queued"));
        // The update is only queued, so this waits until the server's presentation lists the key.
        until(host, () -> server().request("tok-shared", "web", "GET", "/state", null)
                .getJSONObject("presentation").getJSONArray("seen_keys").toString().contains(key));
    }

    @Test
    public void theEndOfTheFollowedAutomaticRunIsNotifiedOnce() throws Exception {
        AppHost host = signedIn("tok-end");
        // Auto scan is configured for owner-a before the run starts.
        assertTrue(host.call("PortalBrowser", "configureAutoScan", AutoScanTest.autoConfig("owner-a")).getBoolean("success"));
        server().request("tok-end", "web", "POST", "/settings", new JSONObject().put("enabled", true)
                .put("automatic_coordination_enabled", true));
        // Another device starts an automatic run and takes its task; this device follows it.
        String request = UUID.randomUUID().toString();
        // The digest d is arbitrary, and the claim repeats it. dev-2 needs the lease token it
        // receives to complete the task.
        String run = server().request("tok-end", "dev-2", "POST", "/runs/start", new JSONObject().put("mode", "automatic")
                .put("request_id", request).put("sources", new JSONArray().put(new JSONObject().put("source", "mev")
                        .put("total_cases", 1).put("catalog_digest", "d")))).getJSONObject("run").getString("id");
        String lease = server().request("tok-end", "dev-2", "POST", "/runs/" + run + "/tasks/mev/claim",
                new JSONObject().put("catalog_digest", "d")).getJSONObject("lease").getString("lease_token");
        // This read happens while the run is still running, so the run the app follows is one it
        // saw live.
        host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a"));
        // The task is completed with a cloud commit at version 1, which ends the run.
        assertEquals(200, server().request("tok-end", "dev-2", "POST", "/runs/" + run + "/tasks/mev/complete", new JSONObject()
                .put("lease_token", lease).put("total_cases", 1).put("processed_cases", 1).put("cloud_committed", true)
                .put("scan_commit_receipt", "r1").put("cloud_version", 1)).getInt("status"));
        // The next read (the app keeps a state it read for a moment) sees the run end: one alert.
        for (int read = 0; read < 2; read++) {
            // Two reads, each 3 s apart. A state kept from before cannot hide the end, and two
            // reads after the end still give one alert.
            host.waitFor(3_000);
            host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a"));
        }
        JSONArray alerts = host.call("PortalBrowser", "getNotifications", owner("owner-a"))
                .getJSONObject("data").getJSONArray("notifications");
        assertEquals(alerts.toString(), 1, alerts.length());
        assertEquals("run:" + run + ":final", alerts.getJSONObject(0).getString("key"));
        assertEquals(new JSONArray().put(run).toString(),
                SecureStorePlugin.readValue(host.context(), "pelbefen-scan-coordination-notified-v1"));
    }

    @Test
    public void automaticRunReadHereReportsItsNewsAndCheckpointsTheReadCaseForNoveltyCommit() throws Exception {
        AppHost host = signedIn("tok-read");
        // next_run_at is 3 s ahead, as in the other automatic-run test.
        long due = System.currentTimeMillis() + 3_000;
        server().request("tok-read", "web", "POST", "/settings", new JSONObject().put("enabled", true)
                .put("automatic_coordination_enabled", true).put("next_run_at", ScanAssistWakePolicy.iso(due)));
        // Two cases, each with the movement the account already knows.
        host.call("PortalBrowser", "configureScanCoordinationCatalog", owner("owner-a").put("cases", new JSONArray()
                .put(item("c1", "mev", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1").put("latestMovementKey", "m0"))
                .put(item("c2", "mev", "https://mev.scba.gov.ar/procesales.asp?nidCausa=2").put("latestMovementKey", "m0"))));
        host.call("PortalBrowser", "getScanCoordinationState", owner("owner-a").put("manualAssistPolling", true));
        long polled = System.currentTimeMillis();
        until(host, () -> System.currentTimeMillis() > Math.max(due, polled + 3_000));
        host.device(step -> {});
        host.broadcast("BackgroundWakeReceiver", "ar.com.pelbefen.app.BACKGROUND_WAKE", null);
        // The portal in the hidden browser: the first case shows one movement above the known one,
        // the second asks to sign in, so the run ends here with the first case read.
        JSONObject news = new JSONObject().put("ok", true).put("isCase", true).put("source", "mev")
                .put("stoppedAtKnown", true).put("movements", new JSONArray().put(new JSONObject()
                        .put("id", "m1").put("date", "2024-01-02").put("description", "Movimiento m1")));
        JSONObject login = new JSONObject().put("ok", false).put("loginRequired", true).put("source", "mev");
        // The hidden browser takes a new client for each load, so each client is handled once. A
        // URL ending in nidCausa=2 gets the sign-in answer; any other URL gets the news.
        Set<Object> loads = new HashSet<>();
        until(host, () -> {
            WebView web = host.webView(true);
            Object client = web == null ? null : shadowOf(web).getWebViewClient();
            if (client != null && web.getUrl() != null && loads.add(client)) {
                AppHost.load(web, web.getUrl());
                host.scanner(web, web.getUrl().endsWith("nidCausa=2") ? login : news);
            }
            // Done as soon as the server holds any checkpoint.
            return !server().checkpoints().isEmpty();
        });
        String run = server().request("tok-read", "web", "GET", "/state", null).getJSONObject("latest_run").getString("id");
        JSONObject progress = run("tok-read", run).getJSONArray("tasks").getJSONObject(0);
        // c1 had one movement above the known m0, so there is one case with news and one new
        // movement. c2 asked to sign in, so only one case is processed.
        assertEquals(progress.toString(), 1, progress.getInt("novelty_cases"));
        assertEquals(progress.toString(), 1, progress.getInt("new_movements"));
        // The read part is checkpointed with its news, for the novelty commit the run accepts.
        JSONObject checkpoint = server().checkpoints().get(0);
        assertEquals(checkpoint.toString(), 1, checkpoint.getInt("processed_cases"));
        assertEquals(checkpoint.toString(), 1, checkpoint.getInt("novelty_cases"));
        assertEquals(checkpoint.toString(), 1, checkpoint.getInt("new_movements"));
        assertTrue(checkpoint.toString(), checkpoint.optBoolean("novelty_commit_v1"));
    }

    @Test
    public void anotherOwnerAndMalformedControlsAreRefused() throws Exception {
        AppHost host = AppHost.start();
        // With no one signed in, an empty ownerBinding is refused.
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "getScanCoordinationState", owner(""))
                .getJSONObject("error").getString("message"));
        host = signedIn("tok-refused");
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "configureScanCoordinationCatalog",
                owner("owner-b").put("cases", new JSONArray())).getJSONObject("error").getString("message"));
        assertEquals("scan_owner_mismatch", host.call("PortalBrowser", "configureScanCoordinationPreference",
                owner("owner-b").put("manualCoordinationEnabled", true)).getJSONObject("error").getString("message"));
        // For another owner, updateScanPresentation answers success false; only that flag is
        // checked, not an error message.
        assertFalse(host.call("PortalBrowser", "updateScanPresentation",
                owner("owner-b").put("seen_keys", new JSONArray().put("k"))).getBoolean("success"));
        String run = UUID.randomUUID().toString();
        // Refused in turn: the command restart, the run id run-1, which is not a UUID, and a
        // negative baseCommandSeq.
        for (JSONObject refused : new JSONObject[] {control(run, "restart"), control("run-1", "pause"),
                control(run, "pause").put("baseCommandSeq", -1)}) {
            assertFalse(refused.toString(), host.call("PortalBrowser", "controlScanCoordinationRun", refused).getBoolean("success"));
        }
        // A control for a run the server doesn't know is answered, not kept pending.
        JSONObject unknown = host.call("PortalBrowser", "controlScanCoordinationRun", control(run, "pause")).getJSONObject("data");
        assertEquals("scan_run_not_found", unknown.getString("error"));
        assertFalse(unknown.has("pending"));
    }
}
