/*
 * Drives the page's auto start-up handshake through the PortalBrowser bridge in a test-hosted app.
 * The page calls autoStartup with a begin phase and then a ready phase that echoes the request_id
 * begin returned. Each test follows one path: a ready grace followed by an automatic run that the
 * stub coordination server assigns to this device, and abandonment when the activity stops
 * followed by a new begin after it resumes. The others check that a wrong owner, request or phase
 * is refused, and that an auto scan is put off while the handshake is open. Each test stores its
 * host in the shared field so that close can tear the activity down.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.time.Duration;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 10: the page's auto start-up phases, and the app going to the background and back. */
@RunWith(AppHostRunner.class)
public class AutoStartupTest {
    /**
     * Each test sets this. It stays null if starting the app fails, and then close skips the
     * teardown.
     */
    private AppHost host;

    /** The activity closes, so the app's visibility starts fresh for the next test in this process. */
    @After
    public void close() {
        if (host != null) host.controller.pause().stop().destroy();
    }

    /**
     * Builds the autoStartup options. The other bridge calls pass an empty phase because they only
     * need the owner binding.
     */
    private static JSONObject phase(String owner, String phase) throws Exception {
        return new JSONObject().put("ownerBinding", owner).put("phase", phase);
    }

    /**
     * Starts the app and signs in owner-a. The first test uses ScanCoordinationTest's helper
     * instead, because it needs a named token that the stub server knows.
     */
    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.start();
        host.signIn("owner-a", "tok-a");
        return host;
    }

    /**
     * Fails with the whole answer as its message when success is false, so callers only handle the
     * data object. Tests that expect a refusal call host.call directly instead.
     */
    private static JSONObject startup(AppHost host, JSONObject request) throws Exception {
        JSONObject answer = host.call("PortalBrowser", "autoStartup", request);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("data");
    }

    @Test
    public void readyIsFollowedByTheAutomaticRunTheServerStartsAfterItsGrace() throws Exception {
        host = ScanCoordinationTest.signedIn("tok-startup");
        ScanCoordinationServer server = StubServers.site("scan-primary.example");
        // Turns on automatic coordination on the stub server, so that a ready handshake can lead
        // to a run started by the server.
        server.request("tok-startup", "web", "POST", "/settings",
                new JSONObject().put("enabled", true).put("automatic_coordination_enabled", true));
        // Gives the catalog a single case. The run later assigns that case to this device as its
        // first task.
        host.call("PortalBrowser", "configureScanCoordinationCatalog", phase("owner-a", "").put("cases", new JSONArray()
                .put(new JSONObject().put("id", "c1").put("source", "mev").put("url", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1"))));
        host.call("PortalBrowser", "getScanCoordinationState", phase("owner-a", "").put("manualAssistPolling", true));
        // Begin returns a request_id. Ready must echo it, or the call is refused as stale, as the
        // third test shows.
        String request = startup(host, phase("owner-a", "begin")).getString("request_id");
        JSONObject ready = startup(host, phase("owner-a", "ready").put("request_id", request));
        // The server doesn't start the run at once: ready first answers with a grace phase.
        assertEquals("grace", ready.getString("phase"));
        long readyAt = System.currentTimeMillis();
        // Waits more than three seconds of wall-clock time for the server's grace. The looper is
        // then idled for four seconds so that the device-side timer passes the same grace.
        ScanCoordinationTest.until(host, () -> System.currentTimeMillis() > readyAt + 3_000);
        // The grace the server gave passes on the device's clock too; then the device looks for the run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        String[] run = {""};
        // Polls until the active run is automatic, its first task is assigned to dev-1, and a
        // coordinated job for the case exists locally. The run id is written through run[0]
        // because a lambda can only change a captured array element.
        ScanCoordinationTest.until(host, () -> {
            JSONObject active = server.request("tok-startup", "web", "GET", "/state", null).optJSONObject("active_run");
            run[0] = active == null ? "" : active.getString("id");
            return active != null && "automatic".equals(active.getString("mode"))
                    && "dev-1".equals(active.getJSONArray("tasks").getJSONObject(0).getString("assigned_device_id"))
                    && ScanResultStore.findCoordinatedJob(host.context(), run[0], "mev") != null;
        });
        // Once the run exists, the same ready request reports complete.
        assertEquals("complete", startup(host, phase("owner-a", "ready").put("request_id", request)).getString("phase"));
        // The run is canceled from another device, so the reading job here ends.
        server.request("tok-startup", "dev-2", "POST", "/runs/" + run[0] + "/control", new JSONObject()
                .put("command", "cancel").put("base_command_seq", 0).put("request_id", java.util.UUID.randomUUID().toString()));
        // Looks up the local job that the run created, so that its canceled flag can be awaited.
        String job = ScanResultStore.findCoordinatedJob(host.context(), run[0], "mev").getString("jobId");
        ScanCoordinationTest.until(host, () -> ScanResultStore.readJob(host.context(), job).optBoolean("canceled"));
    }

    @Test
    public void goingToTheBackgroundAbandonsABegunStartupAndReturningBeginsAnew() throws Exception {
        host = signedIn();
        JSONObject begun = startup(host, phase("owner-a", "begin"));
        String request = begun.getString("request_id");
        assertEquals("begin", begun.getString("phase"));
        assertTrue(begun.getBoolean("supported"));
        // A second begin while one is open returns the same request_id, so repeating begin doesn't
        // start another handshake.
        assertEquals(request, startup(host, phase("owner-a", "begin")).getString("request_id"));
        // Pausing and stopping the activity sends the app to the background.
        host.controller.pause().stop();
        // The server is told, and the start-up ends abandoned.
        ScanCoordinationTest.until(host, () -> "abandoned".equals(
                startup(host, phase("owner-a", "ready").put("request_id", request)).getString("phase")));
        // While the abandoned start-up stands, a plain begin reports the feature as not supported.
        assertFalse(startup(host, phase("owner-a", "begin")).getBoolean("supported"));
        host.controller.start().resume();
        // Gives the resume path time to run before the new begin.
        host.waitFor(300);
        // With adopt set, begin opens a fresh request instead of returning the abandoned one.
        JSONObject again = startup(host, phase("owner-a", "begin").put("adopt", true));
        assertNotEquals(request, again.getString("request_id"));
        assertEquals("begin", again.getString("phase"));
    }

    @Test
    public void anotherOwnerAStaleRequestOrAnUnknownPhaseChangesNothing() throws Exception {
        host = signedIn();
        String request = startup(host, phase("owner-a", "begin")).getString("request_id");
        // Each of these is refused: a different owner, a request_id that isn't the one begun, and
        // a phase name the bridge doesn't accept.
        for (JSONObject refused : new JSONObject[] {phase("owner-b", "begin"),
                phase("owner-a", "ready").put("request_id", "00000000-0000-0000-0000-000000000000"),
                phase("owner-a", "finish").put("request_id", request)}) {
            assertFalse(refused.toString(), host.call("PortalBrowser", "autoStartup", refused).getBoolean("success"));
        }
        // A repeated begin still returns the original request in its begin phase, which shows that
        // the refusals left the handshake untouched.
        JSONObject current = startup(host, phase("owner-a", "begin"));
        assertEquals(request, current.getString("request_id"));
        assertEquals("begin", current.getString("phase"));
    }

    @Test
    public void noNewAutomaticScanStartsWhileTheHandshakeIsOpen() throws Exception {
        host = signedIn();
        // AutoScanTest.autoConfig gives owner-a an automatic scan configuration.
        JSONObject configured = host.call("PortalBrowser", "configureAutoScan", AutoScanTest.autoConfig("owner-a"));
        assertTrue(configured.toString(), configured.getBoolean("success"));
        assertEquals("begin", startup(host, phase("owner-a", "begin")).getString("phase"));
        // Asks for an immediate scan while the handshake is still in its begin phase.
        assertTrue(host.call("PortalBrowser", "runAutoScanNow", new JSONObject().put("ownerBinding", "owner-a")).getBoolean("success"));
        WorkInfo work = null;
        // Checks the unique work up to 200 times, 50 ms apart (about ten seconds in all), until it
        // reaches a finished state.
        for (int i = 0; i < 200 && (work == null || !work.getState().isFinished()); i++, host.waitFor(50)) {
            work = WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-auto-scan-v1").get().get(0);
        }
        // The work still ends as succeeded even though the scan itself was put off.
        assertEquals(WorkInfo.State.SUCCEEDED, work.getState());
        // The run was put off before it asked for the licence; the scan stays as configured.
        JSONObject state = host.call("PortalBrowser", "getAutoScanSettings", new JSONObject().put("ownerBinding", "owner-a"))
                .getJSONObject("data");
        // The status stays scheduled with an empty error, so the deferral isn't recorded as a
        // failure.
        assertEquals("scheduled", state.getString("status"));
        assertEquals("", state.getString("error"));
    }
}
