package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

@RunWith(AppHostRunner.class)
public class ScanCloudSyncTest {
    private static final String RUN = "0f0e0d0c-0b0a-4908-8706-050403020100";
    private AppHost host;
    private long epoch;

    private void signIn() throws Exception {
        host = AppHost.start();
        epoch = host.signIn("owner-1", "token-1");
    }

    private JSONObject owner() throws Exception {
        return new JSONObject().put("ownerBinding", "owner-1").put("accountEpoch", epoch);
    }

    private String error(String method, JSONObject options) throws Exception {
        JSONObject answer = host.call("PortalBrowser", method, options);
        if (!answer.has("error")) throw new AssertionError(answer.toString());
        return answer.getJSONObject("error").getString("message");
    }

    @Test
    public void commitStateOfTheSignedInAccountIsReportedAndReconciled() throws Exception {
        signIn();
        JSONObject state = host.call("PortalBrowser", "getScanCloudCommitState", owner()).getJSONObject("data");
        assertEquals("owner-1", state.getString("ownerBinding"));
        assertEquals(epoch, state.getLong("accountEpoch"));
        assertEquals(0, state.getJSONArray("jobs").length());
        JSONObject reconciled = host.call("PortalBrowser", "reconcileScanCloudCommits", owner().put("trigger", "manual-sync")).getJSONObject("data");
        assertEquals(0, reconciled.getInt("queuedJobs"));
        assertEquals("owner-1", reconciled.getString("ownerBinding"));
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
        assertEquals("scan_owner_mismatch", error("getScanCloudCommitState", new JSONObject().put("ownerBinding", "owner-2")));
        assertEquals("scan_owner_mismatch", error("getScanCloudCommitState", new JSONObject()));
        assertEquals("scan_owner_mismatch", error("reconcileScanCloudCommits", owner().put("accountEpoch", epoch + 1)));
        assertEquals("scan_owner_mismatch", error("reconcileScanCloudCommits", owner().put("trigger", "automatic")));
        assertEquals("scan_owner_mismatch", error("retryScanCloudCommit", owner().put("jobId", "manual-1")));
        assertEquals("scan_owner_mismatch", error("retryScanCloudCommit", owner().put("accountEpoch", epoch + 1).put("jobId", "manual-1").put("revision", 1)));
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", "manual-1").put("runId", RUN).put("revision", 1)));
    }

    @Test
    public void failedCommitIsRetriedOnlyAtTheRevisionThePageSaw() throws Exception {
        signIn();
        DocumentExportTest.onWifi(host);
        // What a coordinated run leaves when its cloud commit failed (the coordination server is a stand-in here).
        String jobId = ScanResultStore.createCoordinatedJob(host.context(), new JSONArray().put(new JSONObject().put("id", "case-1").put("source", "pjn")),
                new JSONObject().put("id", RUN).put("mode", "manual"), "device-1").getString("jobId");
        ScanResultStore.failNativeCloudCommit(host.context(), jobId, "scan_cloud_unavailable");
        JSONObject failed = host.call("PortalBrowser", "getScanCloudCommitState", owner()).getJSONObject("data").getJSONArray("jobs").getJSONObject(0);
        assertEquals("failed", failed.getString("state"));
        assertTrue(failed.getBoolean("recoverable"));
        long revision = failed.getLong("revision");
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", jobId).put("runId", RUN).put("revision", revision - 1)));
        assertEquals("scan_recovery_unavailable", error("retryScanCloudCommit", owner().put("jobId", jobId).put("runId", "0f0e0d0c-0b0a-4908-8706-000000000000").put("revision", revision)));
        JSONObject retrying = host.call("PortalBrowser", "retryScanCloudCommit", owner().put("jobId", jobId).put("runId", RUN).put("revision", revision))
                .getJSONObject("data").getJSONArray("jobs").getJSONObject(0);
        assertEquals("retrying", retrying.getString("state"));
        assertEquals(revision + 1, retrying.getLong("revision"));
        host.waitFor(1000);
        JSONObject offline = host.call("PortalBrowser", "reconcileScanCloudCommits", owner()).getJSONObject("data");
        assertEquals(1, offline.getInt("queuedJobs"));
        assertEquals("retrying", offline.getJSONArray("jobs").getJSONObject(0).getString("state"));
    }
}
