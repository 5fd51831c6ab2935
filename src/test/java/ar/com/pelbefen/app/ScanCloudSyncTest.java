/*
 * Tests the app's native commit of coordinated scan results into the cloud document, driving it
 * through the PortalBrowser and PelbefenApiTransport bridges of an AppHost. Each test calls signIn
 * first, which sets the host and epoch fields that owner() folds into every owner-bound call. The
 * MergePage shadow records each WebView that loads the merge entry, and mergePage plays that
 * page's part: it fetches the input the app serves, adds new movements to the stored cases and
 * returns the output through the commit bridge. cloud reads and writes the document as the page
 * would, sending a SHA-256 digest of any body. ScanAssistPushTest reuses MergePage, cloud and
 * mergePage.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.util.Base64;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@RunWith(AppHostRunner.class)
@Config(shadows = {ScanCloudSyncTest.MergePage.class, AppHost.DeviceServiceWorkerController.class})
public class ScanCloudSyncTest {
    /** Records the WebViews the app loads the web bundle's merge page in. Still records every script for AppHost. */
    @Implements(WebView.class)
    public static class MergePage extends AppHost.RecordingWebView {
        /**
         * Static and shared with ScanAssistPushTest, which polls it. Every access synchronizes on
         * the list because loads can be recorded off the test thread. mergePage answers only its
         * first entry.
         */
        static final List<WebView> LOADED = new ArrayList<>();
        /**
         * The WebView this shadow is attached to. This object is what gets recorded, so mergePage
         * can reach its client and JavaScript interface.
         */
        @RealObject private WebView real;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The superclass runs first, so AppHost still sees every load. Only a URL exactly
            // equal to ORIGIN + ENTRY is recorded; the same entry with an added query or fragment
            // is not.
            super.loadUrl(url);
            if ((ScanCloudMergeHost.ORIGIN + ScanCloudMergeHost.ENTRY).equals(url)) {
                synchronized (LOADED) { LOADED.add(real); }
            }
        }
    }

    // The coordinated job in failedCommitIsRetriedOnlyAtTheRevisionThePageSaw is created with this
    // run id. A retry must repeat it exactly: the same id with a different last group is refused.
    private static final String RUN = "0f0e0d0c-0b0a-4908-8706-050403020100";
    private AppHost host;
    // The account epoch that signIn returns. owner() sends it with every owner-bound call, so
    // epoch + 1 stands for a stale session and is refused as scan_owner_mismatch.
    private long epoch;

    private void signIn() throws Exception {
        host = AppHost.start();
        epoch = host.signIn("owner-1", "token-1");
    }

    private JSONObject owner() throws Exception {
        return new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", epoch);
    }

    // Returns the error message of a call that is expected to fail. If the answer has no error
    // key, the test fails and shows the whole answer.
    private String error(String method, JSONObject options) throws Exception {
        JSONObject answer = host.call("PortalBrowser", method, options);
        if (!answer.has("error")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void commitStateOfTheSignedInAccountIsReportedAndReconciled() throws Exception {
        signIn();
        // A fresh sign-in has no commit jobs, so the state lists none and reconciling queues zero.
        JSONObject state = host.call("PortalBrowser", "getScanCloudCommitState", owner()).getJSONObject("data");
        assertEquals("owner-1", state.getString("ownerBinding"));
        assertEquals(epoch, state.getLong("accountEpoch"));
        assertEquals(0, state.getJSONArray("jobs").length());
        JSONObject reconciled = host.call("PortalBrowser", "reconcileScanCloudCommits", owner().put("trigger", "manual-sync")).getJSONObject("data");
        assertEquals(0, reconciled.getInt("queuedJobs"));
        assertEquals("owner-1", reconciled.getString("ownerBinding"));
        // Pending contexts report nativeCommit true. Contexts for manual-1, a job that was never
        // created, report it false, yet acknowledging that job still answers acknowledged.
        JSONObject pending = host.call("PortalBrowser", "getPendingScanCoordinationContexts", null).getJSONObject("data");
        assertTrue(pending.getBoolean("nativeCommit"));
        JSONObject contexts = host.call("PortalBrowser", "getScanCoordinationContexts", new JSONObject().put("jobId", "manual-1")).getJSONObject("data");
        assertFalse(contexts.getBoolean("nativeCommit"));
        JSONObject acknowledged = host.call("PortalBrowser", "acknowledgeScanCoordinationCommit",
                new JSONObject().put("jobId", "manual-1").put("sources", new JSONArray().put("pjn"))).getJSONObject("data");
        assertTrue(acknowledged.getBoolean("acknowledged"));
    }

    @Test
    public void commitCallsAreBoundToTheSessionAndKnownJobs() throws Exception {
        signIn();
        // Naming another owner and naming no owner at all are refused with the same message.
        assertEquals("scan_owner_mismatch", error("getScanCloudCommitState", new JSONObject().put("ownerBinding", "owner-2")));
        assertEquals("scan_owner_mismatch", error("getScanCloudCommitState", new JSONObject()));
        // A stale epoch is refused. So is the trigger automatic, while manual-sync passes in the
        // previous test.
        assertEquals("scan_owner_mismatch", error("reconcileScanCloudCommits", owner().put("accountEpoch", epoch + 1)));
        assertEquals("scan_owner_mismatch", error("reconcileScanCloudCommits", owner().put("trigger", "automatic")));
        // A retry that lacks runId and revision, or carries a wrong epoch, is refused as an owner
        // mismatch. A fully formed retry for the unknown job manual-1 gets
        // scan_recovery_unavailable instead.
        assertEquals("scan_owner_mismatch", error("retryScanCloudCommit", owner().put("jobId", "manual-1")));
        assertEquals("scan_owner_mismatch", error("retryScanCloudCommit", owner().put("accountEpoch", epoch + 1).put("jobId", "manual-1").put("revision", 1)));
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", "manual-1").put("runId", RUN).put("revision", 1)));
    }

    @Test
    public void failedCommitIsRetriedOnlyAtTheRevisionThePageSaw() throws Exception {
        signIn();
        // What a coordinated run leaves when its cloud commit failed (the coordination server is a stand-in here).
        String jobId = ScanResultStore.createCoordinatedJob(host.context(), new JSONArray().put(new JSONObject().put("id", "case-1").put("source", "pjn")),
                new JSONObject().put("id", RUN).put("mode", "manual"), "device-1").getString("jobId");
        // The job is left failed with scan_cloud_unavailable. It then reports as recoverable, with
        // a revision the page must echo to retry it.
        ScanResultStore.failNativeCloudCommit(host.context(), jobId, "scan_cloud_unavailable");
        JSONObject failed = host.call("PortalBrowser", "getScanCloudCommitState", owner()).getJSONObject("data").getJSONArray("jobs").getJSONObject(0);
        assertEquals("failed", failed.getString("state"));
        assertTrue(failed.getBoolean("recoverable"));
        long revision = failed.getLong("revision");
        // Worked example: if the failed job reports revision 3, a retry at revision 2 is refused,
        // and so is one at revision 3 naming another run. A retry at revision 3 with RUN is
        // accepted and moves the job to retrying at revision 4.
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", jobId).put("runId", RUN).put("revision", revision - 1)));
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", jobId).put("runId", "0f0e0d0c-0b0a-4908-8706-000000000000").put("revision", revision)));
        JSONObject retrying = host.call("PortalBrowser", "retryScanCloudCommit", owner().put("jobId", jobId).put("runId", RUN).put("revision", revision))
                .getJSONObject("data").getJSONArray("jobs").getJSONObject(0);
        assertEquals("retrying", retrying.getString("state"));
        assertEquals(revision + 1, retrying.getLong("revision"));
    }

    @Test
    public void aCoordinatedResultIsCommittedIntoTheCloudDocument() throws Exception {
        signIn();
        host.call("PortalBrowser", "configureScanCoordinationPreference", owner().put("manualCoordinationEnabled", true));
        // The page keeps the account's cases in the cloud document.
        JSONObject stored = new JSONObject().put("id", "case-1").put("source", "mev").put("title", "A c/ B")
                .put("movements", new JSONArray().put(movement("m1")));
        String written = new JSONObject().put(ScanCloudBatchMerge.CASES, new JSONObject().put("case-1", stored)).toString();
        // The first write, at base_version 0. After the commit, the read below expects cloud
        // version 2, one above this write.
        assertEquals(200, cloud(host, "POST", "?format=raw-v1&base_version=0&write_id=" + UUID.randomUUID(), written).getInt("status"));
        // A manual coordinated run of a case in the page's catalog: the app starts it and claims its
        // mev task; the scan reads the case.
        JSONArray cases = new JSONArray().put(new JSONObject().put("id", "case-1").put("source", "mev")
                .put("url", "https://mev.scba.gov.ar/procesales.asp?nidCausa=1"));
        host.call("PortalBrowser", "configureScanCoordinationCatalog", owner().put("cases", cases));
        // prepareManual gives the run and its id. The job is built from that run and a snapshot of
        // the device id, then attached to the runtime so the commit can report back to the run's
        // task.
        ScanCoordinationManager.Preparation run = ScanCoordinationManager.prepareManual(host.context(), cases);
        JSONObject job = ScanResultStore.createCoordinatedJob(host.context(), cases, run.run,
                ScanCoordinationManager.deviceIdSnapshot(host.context()));
        String jobId = job.getString("jobId");
        ScanCoordinationRuntime.attach(host.context(), jobId, run);
        // index 1 and succeeded 1 mark the single case as read and the job as completed.
        job = ScanResultStore.readJob(host.context(), jobId).put("index", 1).put("succeeded", 1).put("status", "completed");
        // The scan found m1, which is already stored, and m2, which is not, so the merge should
        // add exactly one movement.
        ScanResultStore.saveCompletedCase(host.context(), job, 0, "case-1", "mev", new JSONObject()
                .put("movements", new JSONArray().put(movement("m1")).put(movement("m2"))), "owner-1", epoch);
        // Leaves the completed job waiting for its cloud commit, which the next pickup pass
        // handles.
        ScanCoordinationRuntime.terminalSyncPending(host.context(), jobId, job, new JSONObject().put("status", "completed"));
        // As after a read, a pickup pass runs; the merge page answers once it has ended.
        Set<UUID> earlier = new HashSet<>();
        // Any pass that existed before enqueueNow is recorded, so a pass that already ended cannot
        // satisfy the wait.
        for (WorkInfo pass : passes()) earlier.add(pass.getId());
        ScanCoordinationManager.enqueueNow(host.context());
        // Polls for up to 1500 × 20 ms, about 30 s of host time.
        for (int i = 0; i < 1500 && !passEnded(earlier); i++) host.waitFor(20);
        assertTrue("a pickup pass ran", passEnded(earlier));
        // mergePage itself waits up to 250 × 20 ms for the page to load, then returns the merged
        // result.
        mergePage(host);
        JSONObject committed = null;
        // Polls up to 250 times for the single job to report cloudConfirmed, then requires its
        // state to be saved.
        for (int i = 0; i < 250 && committed == null; i++) {
            host.waitFor(20);
            JSONObject state = host.call("PortalBrowser", "getScanCloudCommitState", owner()).getJSONObject("data")
                    .getJSONArray("jobs").getJSONObject(0);
            if (state.getBoolean("cloudConfirmed")) committed = state;
        }
        assertTrue("the commit is reported", committed != null && "saved".equals(committed.getString("state")));
        JSONObject read = cloud(host, "GET", "?format=raw-v1", null);
        // Version 2 with two movements: m1 is kept once, not duplicated, and m2 is added.
        assertEquals("2", read.getJSONObject("headers").getString("x-pelbefen-cloud-version"));
        assertEquals(2, new JSONObject(read.getString("body")).getJSONObject(ScanCloudBatchMerge.CASES)
                .getJSONObject("case-1").getJSONArray("movements").length());
        // The task is completed with the cloud version it was committed in, which ends the run.
        JSONObject done = StubServers.<ScanCoordinationServer>site("scan-primary.example")
                .request("token-1", "web", "GET", "/runs/" + run.runId, null).getJSONObject("run");
        // The done run is the assertion message. The task keeps the cloud version the merge was
        // written at, 2, and with its single mev task completed the run is completed too.
        assertEquals(done.toString(), "completed", done.getJSONArray("tasks").getJSONObject(0).getString("status"));
        assertEquals(2, done.getJSONArray("tasks").getJSONObject(0).getLong("committed_cloud_version"));
        assertEquals("completed", done.getString("status"));
    }

    private List<WorkInfo> passes() throws Exception {
        return WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork("pelbefen-scan-coordination").get();
    }

    /** True once a pickup pass other than the earlier ones has run and none is left to run. */
    private boolean passEnded(Set<UUID> earlier) throws Exception {
        // Any unfinished pass returns false at once, so a new pass that ended while another is
        // still queued keeps the wait going. ran becomes true only for an id not in earlier. With
        // no passes at all the result is false.
        boolean ran = false;
        for (WorkInfo pass : passes()) {
            if (!pass.getState().isFinished()) return false;
            ran |= !earlier.contains(pass.getId());
        }
        return ran;
    }

    private static JSONObject movement(String id) throws Exception {
        // mergePage matches movements by id alone, so the date and description have no effect on
        // merging.
        return new JSONObject().put("id", id).put("date", "2024-01-02").put("description", "Movimiento " + id);
    }

    /** The page's own call to the cloud document, through the app's API transport. */
    static JSONObject cloud(AppHost host, String method, String query, String body) throws Exception {
        // The bearer token matches the one signIn uses.
        JSONObject headers = new JSONObject().put("Authorization", "Bearer token-1");
        JSONObject request = new JSONObject().put("url", "https://api.scan-cloud.example/license-api/extension-data" + query)
                .put("method", method).put("headers", headers);
        if (body != null) {
            // The digest covers exactly the UTF-8 bytes sent. %064x on a positive BigInteger pads
            // with leading zeros to 64 lowercase hex digits, so a digest whose first byte is 0x00
            // keeps its full length.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(body.getBytes(StandardCharsets.UTF_8));
            headers.put("X-Pelbefen-Content-SHA256", String.format(Locale.ROOT, "%064x", new BigInteger(1, digest)));
            request.put("body", body);
        }
        JSONObject answer = host.call("PelbefenApiTransport", "request", request);
        // A failed transport call fails the test. The data holds status, headers and body as the
        // callers read them.
        if (!answer.getBoolean("success")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("data");
    }

    /**
     * The merge page of the web bundle in the WebView the app loads it in: it reads its input,
     * adds each scanned case's new movements to the stored case and hands the result back.
     */
    static void mergePage(AppHost host) throws Exception {
        WebView page = null;
        // Waits up to 250 × 20 ms for a recorded merge page.
        for (int i = 0; i < 250 && page == null; i++) {
            host.waitFor(20);
            synchronized (MergePage.LOADED) { page = MergePage.LOADED.isEmpty() ? null : MergePage.LOADED.get(0); }
        }
        if (page == null) throw new AssertionError("the merge page was not loaded");
        // The input is fetched the way the page would fetch it: a GET of ORIGIN/input.json passed
        // to the page's WebViewClient.shouldInterceptRequest. The response's data stream is the
        // JSON input.
        Uri url = Uri.parse(ScanCloudMergeHost.ORIGIN + "/input.json");
        WebResourceRequest get = new WebResourceRequest() {
            @Override public Uri getUrl() { return url; }
            @Override public boolean isForMainFrame() { return false; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return new HashMap<>(); }
        };
        JSONObject input = new JSONObject(new String(shadowOf(page).getWebViewClient().shouldInterceptRequest(page, get)
                .getData().readAllBytes(), StandardCharsets.UTF_8));
        JSONObject storedCases = input.getJSONObject("data").getJSONObject(ScanCloudBatchMerge.CASES);
        JSONObject cases = new JSONObject();
        JSONObject novelty = new JSONObject();
        JSONArray envelopes = input.getJSONArray("envelopes");
        for (int i = 0; i < envelopes.length(); i++) {
            JSONObject envelope = envelopes.getJSONObject(i);
            // The stored case is copied through its string form, so appending movements leaves
            // storedCases unchanged. A caseId missing from the stored cases throws here.
            JSONObject merged = new JSONObject(storedCases.getJSONObject(envelope.getString("caseId")).toString());
            JSONArray movements = merged.getJSONArray("movements");
            // known starts with the stored ids. Set.add returns false for an id already present,
            // so a scanned movement that is already stored, or repeated within the scan, is
            // skipped, and new ones are appended in scan order. Example: stored m1, scanned m1 and
            // m2 gives added 1 and movements m1, m2.
            Set<String> known = new HashSet<>();
            for (int j = 0; j < movements.length(); j++) known.add(movements.getJSONObject(j).getString("id"));
            JSONArray scanned = envelope.getJSONObject("payload").getJSONArray("movements");
            int added = 0;
            for (int j = 0; j < scanned.length(); j++) {
                if (known.add(scanned.getJSONObject(j).getString("id"))) {
                    movements.put(scanned.get(j));
                    added++;
                }
            }
            // A second envelope with the same caseId replaces the first one's merged case and
            // count.
            cases.put(envelope.getString("caseId"), merged);
            novelty.put(envelope.getString("caseId"), new JSONObject().put("movements", added));
        }
        // The output carries the merged cases under patch.cases, and under noveltyByCase the
        // number of movements added to each case.
        byte[] output = new JSONObject().put("patch", new JSONObject().put("cases", cases)).put("noveltyByCase", novelty)
                .toString().getBytes(StandardCharsets.UTF_8);
        // The output is sent through the PelbefenCommitBridge interface as a single Base64 chunk
        // with no line breaks. complete is called after append, once all data has been passed.
        ScanCloudMergeHost.Bridge bridge = (ScanCloudMergeHost.Bridge) shadowOf(page).getJavascriptInterface("PelbefenCommitBridge");
        bridge.append(Base64.encodeToString(output, Base64.NO_WRAP));
        bridge.complete();
    }
}
