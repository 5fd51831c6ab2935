package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.util.List;
import java.util.UUID;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 12: a push delivered as the system delivers it wakes this device to assist another's run. */
@RunWith(AppHostRunner.class)
public class ScanAssistPushTest {
    private static final String PREFIX = "POST scan-primary.example/license-api/scan-coordination";

    private static List<WorkInfo> wakeWork(AppHost host, String wake) throws Exception {
        return WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-scan-push-v1:" + wake).get();
    }

    @Test
    public void runWakeOfAnotherDeviceIsAnsweredWithThisDevicesReadiness() throws Exception {
        AppHost host = ScanCoordinationTest.signedIn("tok-push");
        ScanCoordinationServer server = StubServers.site("scan-primary.example");
        server.request("tok-push", "web", "POST", "/settings", new JSONObject().put("manual_coordination_enabled", true));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-a").put("deviceId", "dev-1");
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                new JSONObject(owner.toString()).put("manualCoordinationEnabled", true)).getBoolean("success"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner).getBoolean("success"));
        // The server confirms this device's push registration.
        ScanCoordinationTest.until(host, () -> !server.request("tok-push", "dev-1", "GET", "/device/push-config", null)
                .isNull("registration"));
        host.waitFor(300);
        // Another device starts a manual run; the server wakes this one through the push service,
        // which delivers the push to this device.
        String request = UUID.randomUUID().toString();
        server.request("tok-push", "dev-2", "POST", "/runs/start", new JSONObject().put("mode", "manual")
                .put("request_id", request).put("sources", new JSONArray().put(new JSONObject().put("source", "mev")
                        .put("total_cases", 1).put("catalog_digest", ScanCoordinationPolicy.createCatalogDigest(request, "mev",
                                new JSONArray().put(new JSONObject().put("id", "c1").put("source", "mev")))))));
        JSONObject push = server.pushes().get(server.pushes().size() - 1);
        String wake = push.getString("wake_id");
        // The wake's worker fetches its ticket, checks the portal sessions and reports to the server.
        ScanCoordinationTest.until(host, () -> !wakeWork(host, wake).isEmpty()
                && wakeWork(host, wake).get(0).getState().isFinished());
        assertEquals(WorkInfo.State.SUCCEEDED, wakeWork(host, wake).get(0).getState());
        assertTrue(StubServers.requests().contains(PREFIX.replace("POST", "GET") + "/assist-wakes/" + wake));
        assertTrue(StubServers.requests().contains(PREFIX + "/assist-wakes/" + wake + "/ready"));
        // A message that carries a notification payload is left to the system tray.
        String shown = UUID.randomUUID().toString();
        host.broadcast("ScanAssistMessagingService", "com.google.firebase.MESSAGING_EVENT", new JSONObject(push.toString())
                .put("wake_id", shown).put("gcm.notification.title", "Aviso"));
        host.waitFor(300);
        assertTrue(wakeWork(host, shown).isEmpty());
    }
}
