package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Job 12: a push delivered as the system delivers it wakes this device to assist another's run to its end. */
@RunWith(AppHostRunner.class)
@Config(shadows = ScanCloudSyncTest.MergePage.class)
public class ScanAssistPushTest {
    private static final String PREFIX = "POST scan-primary.example/license-api/scan-coordination";

    private static List<WorkInfo> wakeWork(AppHost host, String wake) throws Exception {
        return WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-scan-push-v1:" + wake).get();
    }

    /** The clients whose page has loaded: the app's off-screen browser takes a new client for each load. */
    private static final Set<WebViewClient> LOADED = new HashSet<>();

    /**
     * The MEV case page in the WebView the app drives off screen, to a signed-in user: it loads,
     * the app's session check finds the case and its scanner reads one movement.
     */
    private static void mevPage(AppHost host) throws Exception {
        WebView page = host.webView(true);
        if (page == null || page.getUrl() == null || !page.getUrl().startsWith("https://mev.")) return;
        if (LOADED.add(shadowOf(page).getWebViewClient())) {
            host.scanner(page, new JSONObject().put("ok", true).put("isCase", true).put("source", "mev").put("title", "c1")
                    .put("movements", new JSONArray().put(new JSONObject().put("id", "m1").put("date", "2024-01-02")
                            .put("description", "Traslado"))));
            AppHost.load(page, page.getUrl());
        }
        host.answer(page, "credentialForm", new JSONObject().put("ready", true).put("url", page.getUrl())
                .put("body", "DATOS DEL EXPEDIENTE c1 PASOS PROCESALES FECHA").toString(), 0);
    }

    @Test
    public void runWakeOfAnotherDeviceIsAnsweredAndItsTaskIsReadAndCommittedHere() throws Exception {
        AppHost host = ScanCoordinationTest.signedIn("token-1");
        host.device(step -> { });
        ScanCoordinationServer server = StubServers.site("scan-primary.example");
        server.request("token-1", "web", "POST", "/settings", new JSONObject().put("manual_coordination_enabled", true));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-a").put("deviceId", "dev-1");
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                new JSONObject(owner.toString()).put("manualCoordinationEnabled", true)).getBoolean("success"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner).getBoolean("success"));
        // The page keeps the case in the cloud document and in this device's catalog.
        String stored = new JSONObject().put(ScanCloudBatchMerge.CASES, new JSONObject().put("c1", new JSONObject()
                .put("id", "c1").put("source", "mev").put("movements", new JSONArray()))).toString();
        ScanCloudSyncTest.cloud(host, "POST", "?format=raw-v1&base_version=0&write_id=" + UUID.randomUUID(), stored);
        host.call("PortalBrowser", "configureScanCoordinationCatalog", new JSONObject(owner.toString())
                .put("cases", ScanCoordinationTest.MEV_CASE));
        // The server confirms this device's push registration.
        ScanCoordinationTest.until(host, () -> !server.request("token-1", "dev-1", "GET", "/device/push-config", null)
                .isNull("registration"));
        host.waitFor(300);
        // Another device starts a manual run; the server wakes this one through the push service,
        // which delivers the push to this device.
        String request = UUID.randomUUID().toString();
        String run = server.request("token-1", "dev-2", "POST", "/runs/start", new JSONObject().put("mode", "manual")
                .put("request_id", request).put("sources", new JSONArray().put(new JSONObject().put("source", "mev")
                        .put("total_cases", 1).put("catalog_digest", ScanCoordinationPolicy.createCatalogDigest(request, "mev",
                                ScanCoordinationTest.MEV_CASE))))).getJSONObject("run").getString("id");
        JSONObject push = server.pushes().get(server.pushes().size() - 1);
        String wake = push.getString("wake_id");
        // The wake's worker fetches its ticket, checks the portal sessions and reports to the server:
        // the MEV case page it loads off screen shows the case to a signed-in user.
        ScanCoordinationTest.until(host, () -> {
            mevPage(host);
            return !wakeWork(host, wake).isEmpty() && wakeWork(host, wake).get(0).getState().isFinished();
        });
        assertEquals(WorkInfo.State.SUCCEEDED, wakeWork(host, wake).get(0).getState());
        assertTrue(StubServers.requests().contains(PREFIX.replace("POST", "GET") + "/assist-wakes/" + wake));
        assertTrue(StubServers.requests().contains(PREFIX + "/assist-wakes/" + wake + "/ready"));
        // A message that carries a notification payload is left to the system tray.
        String shown = UUID.randomUUID().toString();
        host.broadcast("ScanAssistMessagingService", "com.google.firebase.MESSAGING_EVENT", new JSONObject(push.toString())
                .put("wake_id", shown).put("gcm.notification.title", "Aviso"));
        host.waitFor(300);
        assertTrue(wakeWork(host, shown).isEmpty());
        // This device claims the run's task and reads the case in a page it drives off screen; its
        // result is merged into the cloud document, which completes the task and ends the run.
        ScanCoordinationTest.until(host, () -> {
            mevPage(host);
            synchronized (ScanCloudSyncTest.MergePage.LOADED) { return !ScanCloudSyncTest.MergePage.LOADED.isEmpty(); }
        });
        ScanCloudSyncTest.mergePage(host);
        ScanCoordinationTest.until(host, () -> "completed".equals(server.request("token-1", "web", "GET", "/runs/" + run, null)
                .getJSONObject("run").getString("status")));
        JSONObject task = server.request("token-1", "web", "GET", "/runs/" + run, null).getJSONObject("run")
                .getJSONArray("tasks").getJSONObject(0);
        assertEquals("completed", task.getString("status"));
        assertEquals(2, task.getLong("committed_cloud_version"));
    }
}
