package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkQuery;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 7: a manual scan started from the page's notice, and the rules its start rests on. */
@RunWith(AppHostRunner.class)
public class ManualScanTest {
    private static final JSONArray CASES = new JSONArray().put(new JSONObject(java.util.Map.of(
            "id", "c1", "title", "Caso 1", "source", "mev", "url", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1")));

    private static JSONObject owner(String key) throws Exception {
        return new JSONObject().put("ownerBinding", key);
    }

    /** Signs owner-a in. */
    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.start();
        host.signIn("owner-a", "tok-a");
        return host;
    }

    /** Posts a call and, until it is answered, runs the services the app starts, as the system does. */
    private static JSONObject call(AppHost host, String method, JSONObject options) throws Exception {
        return call(host, host.post("PortalBrowser", method, options));
    }

    private static JSONObject call(AppHost host, String id) throws Exception {
        for (long end = System.currentTimeMillis() + 15_000; System.currentTimeMillis() < end; Thread.sleep(5)) {
            host.idle();
            host.startServices();
            for (JSONObject message : host.drain()) if (id.equals(message.optString("callbackId"))) return message;
        }
        throw new AssertionError("call " + id + " gave no answer");
    }

    private static String beginNotice(AppHost host, String noticeId) throws Exception {
        JSONObject begin = call(host, "beginManualScanNotice", owner("owner-a").put("noticeId", noticeId));
        assertTrue(begin.toString(), begin.getJSONObject("data").getBoolean("ok"));
        return begin.getJSONObject("data").getString("documentId");
    }

    private static JSONObject start(String owner, String doc, String notice, int epoch) throws Exception {
        return owner(owner).put("cases", CASES).put("documentId", doc).put("noticeId", notice)
                .put("accountEpoch", epoch).put("startRequestId", UUID.randomUUID().toString());
    }

    private static String error(JSONObject answer) throws Exception {
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").optString("code", answer.getJSONObject("error").getString("message"));
    }

    @Test
    public void noticeStartsTheScanWhichIsPausedResumedAndCanceled() throws Exception {
        AppHost host = signedIn();
        String notice = UUID.randomUUID().toString();
        String doc = beginNotice(host, notice);
        String listener = host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "scanFinished"));
        // The device has no network for now, so the scan's worker waits enqueued.
        ConnectivityManager connectivity = host.context().getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) callback.onLost(network);
        JSONObject started = call(host, "startBulkScan", start("owner-a", doc, notice, 1)).getJSONObject("data");
        String job = started.getString("jobId");
        assertEquals(1, started.getInt("total"));
        JSONObject state = host.call("PortalBrowser", "getManualScanState", owner("owner-a")).getJSONObject("data");
        assertEquals(job, state.getString("jobId"));
        assertEquals("queued", state.getString("status"));
        assertEquals("mev", state.getJSONArray("portalProgress").getJSONObject(0).getString("source"));
        // The scan's worker is enqueued (and starts once the device is online).
        assertEquals(WorkInfo.State.ENQUEUED, work(host, job).get(0).getState());
        JSONObject ref = new JSONObject().put("jobId", job);
        JSONObject paused = host.call("PortalBrowser", "pauseScan", ref).getJSONObject("data");
        assertEquals("paused", paused.getString("status"));
        assertTrue(paused.getBoolean("resumable"));
        assertEquals("queued", host.call("PortalBrowser", "resumeScan", ref).getJSONObject("data").getString("status"));
        List<JSONObject> finished = new ArrayList<>();
        assertTrue(host.call("PortalBrowser", "cancelScan", ref, 10_000, finished::add).getJSONObject("data").getBoolean("canceled"));
        // A worker that was already reading ends at the pause too: the cancel's end is the last one.
        for (int i = 0; i < 100 && (finished.isEmpty() || !last(finished).optBoolean("canceled")); i++) {
            host.waitFor(50);
            finished.addAll(host.drain());
            finished.removeIf(message -> !listener.equals(message.optString("callbackId")));
        }
        assertEquals(job, last(finished).getString("jobId"));
        assertTrue(last(finished).getBoolean("canceled"));
        assertTrue(host.call("PortalBrowser", "getManualScanState", owner("owner-a")).getJSONObject("data").getBoolean("dismissed"));
        assertEquals(WorkInfo.State.CANCELLED, work(host, job).get(0).getState());
    }

    private static JSONObject last(List<JSONObject> events) throws Exception {
        return events.get(events.size() - 1).getJSONObject("data");
    }

    private static List<WorkInfo> work(AppHost host, String job) throws Exception {
        return WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-manual-novelty-" + job).get();
    }

    @Test
    public void startAcrossDevicesWithNoOtherDeviceRunsTheCoordinatedScanHere() throws Exception {
        AppHost host = AppHost.start();
        // An account of its own on the coordination stand-in, which keeps its runs for the process.
        host.signIn("owner-a", "tok-coordinated");
        // On Wi-Fi, where a coordinated scan may check the court sessions of this device.
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                owner("owner-a").put("manualCoordinationEnabled", true)).getBoolean("success"));
        String notice = UUID.randomUUID().toString();
        String doc = beginNotice(host, notice);
        // From here the device's clock runs, as the hidden page's load needs.
        host.device(step -> { });
        String id = host.post("PortalBrowser", "startBulkScan", start("owner-a", doc, notice, 1).put("coordinateAcrossDevices", true));
        // The app checks the MEV session, then reads the case, in a hidden page that loads each time
        // the app opens it: MEV, signed in, shows the case with one movement.
        WebView web = null;
        for (long end = System.currentTimeMillis() + 10_000; (web == null || web.getUrl() == null)
                && System.currentTimeMillis() < end; host.waitFor(20)) web = host.webView(true);
        AppHost.load(web, web.getUrl());
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        host.scanner(web, new JSONObject().put("ok", true).put("source", "mev").put("isCase", true).put("movements",
                new JSONArray().put(new JSONObject().put("id", "m1").put("date", "2024-01-02").put("description", "Despacho"))));
        JSONObject answer = call(host, id);
        assertTrue(answer.toString(), answer.getBoolean("success"));
        JSONObject started = answer.getJSONObject("data");
        String run = started.getString("coordinationRunId");
        assertEquals("[\"mev\"]", started.getJSONArray("claimedSources").toString());
        JSONObject state = null;
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end
                && (state == null || !state.getBoolean("terminal")); host.waitFor(100)) {
            state = host.call("PortalBrowser", "getManualScanState", owner("owner-a")).getJSONObject("data");
        }
        assertEquals("completed", state.getString("status"));
        assertEquals(run, state.getString("coordinationRunId"));
        assertEquals(1, state.getInt("succeeded"));
        // The server's manual run was taken by this device, which reported its progress. Then the app's
        // work commits what it read to the scan cloud (this account keeps no library there, so the merge
        // is rejected) and the task ends: awaited, so that nothing of this test runs into the next.
        ScanCoordinationServer server = StubServers.site("scan-primary.example");
        JSONObject served = server.request("tok-coordinated", "web", "GET", "/runs/" + run, null).getJSONObject("run");
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end && ("running".equals(
                served.getJSONArray("tasks").getJSONObject(0).getString("status")) || !WorkManager.getInstance(host.context())
                .getWorkInfos(WorkQuery.fromStates(WorkInfo.State.RUNNING)).get().isEmpty()); host.waitFor(100)) {
            served = server.request("tok-coordinated", "web", "GET", "/runs/" + run, null).getJSONObject("run");
        }
        assertEquals("manual", served.getString("mode"));
        assertEquals(1, served.getInt("processed_cases"));
        assertEquals(served.getString("origin_device_id"),
                served.getJSONArray("tasks").getJSONObject(0).getString("assigned_device_id"));
    }

    @Test
    public void startsAreBoundToTheirNoticeOwnerAndEpochAndOneRunsAtATime() throws Exception {
        AppHost host = signedIn();
        String notice = UUID.randomUUID().toString();
        String doc = beginNotice(host, notice);
        assertEquals("scan_manual_busy", error(call(host, "beginManualScanNotice", owner("owner-a").put("noticeId", UUID.randomUUID().toString()))));
        assertFalse(call(host, "beginManualScanNotice", owner("owner-a").put("noticeId", "not-a-uuid")).getJSONObject("data").getBoolean("ok"));
        assertEquals("scan_owner_mismatch", error(call(host, "startBulkScan", start("owner-b", doc, notice, 1))));
        assertEquals("scan_owner_mismatch", error(call(host, "startBulkScan", start("owner-a", doc, notice, 2))));
        // Going back while the preparation holds the foreground keeps the page alive, until the notice ends.
        host.activity.finish();
        host.controller.windowFocusChanged(false);
        assertFalse(host.activity.isFinishing());
        assertTrue(host.call("PortalBrowser", "endManualScanNotice", owner("owner-a").put("documentId", doc)
                .put("noticeId", notice).put("accountEpoch", 1)).getBoolean("success"));
        host.waitFor(300);
        assertTrue(host.activity.isFinishing());
        assertEquals("scan_preparation_foreground_superseded", error(call(host, "startBulkScan", start("owner-a", doc, notice, 1))));
        // A start the page makes on its own (silent) needs no notice, but only one scan runs at a time.
        JSONObject silent = owner("owner-a").put("cases", CASES).put("silent", true);
        String job = call(host, "startBulkScan", silent).getJSONObject("data").getString("jobId");
        assertEquals("scan_manual_busy", error(call(host, "startBulkScan", silent)));
        assertEquals("No hay una actualizacion manual en curso que se pueda pausar.",
                error(host.call("PortalBrowser", "pauseScan", new JSONObject().put("jobId", "manual-other"))));
        // Canceled, so that the process's next start finds no scan of this one left.
        assertTrue(host.call("PortalBrowser", "cancelScan", new JSONObject().put("jobId", job)).getJSONObject("data").getBoolean("canceled"));
        host.waitFor(300);
    }
}
