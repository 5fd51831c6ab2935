/*
 * Reads and updates the cloud-commit fields of a scan job stored as a JSONObject. Predicates
 * classify a job as native, retained, queued, recoverable or in a terminal run context. failed,
 * request and saved move the job between states, each ending in touch, which stamps the state and
 * bumps the revision. confirmedSources, hasCoverage and processedJob check which cases and sources
 * are covered. sources and publicJob derive the source list and an outward summary from the same
 * fields.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCloudCommitRecovery {
    static final String REQUESTED = "nativeCloudRecoveryRequested";
    static final String REPORT_PENDING = "nativeCloudFailureReportPending";

    private ScanCloudCommitRecovery() {}

    /**
     * A job counts as a native commit exactly when it carries a non-empty coordinationRunId.
     */
    static boolean nativeCommit(JSONObject job) {
        return job != null && !job.optString("coordinationRunId", "").isEmpty();
    }

    /**
     * Retained means a native job whose data is neither committed nor saved, so it still needs
     * finalization.
     */
    static boolean retain(JSONObject job) {
        return nativeCommit(job)
            && !job.optBoolean("nativeCloudCommitted", false)
            && !job.optBoolean("nativeCloudDataSaved", false);
    }

    static boolean queued(JSONObject job) {
        return job != null && (job.optBoolean("coordinationSyncPending", false)
            || job.optBoolean(REQUESTED, false)
            || job.optBoolean(REPORT_PENDING, false));
    }

    /**
     * True only when index is between 1 and cases.length, and each of the first index cases has a
     * non-empty id that is either write-verified or named by a failureDetails entry. For example,
     * with cases [a,b,c], index 2, writeVerified {a} and a detail for b, the result is true and c
     * is never examined.
     */
    static boolean hasCoverage(JSONObject coverage, Set<String> writeVerified) {
        JSONArray cases = coverage.optJSONArray("cases");
        JSONArray details = coverage.optJSONArray("failureDetails");
        int index = coverage.optInt("index", -1);
        if (cases == null || index <= 0 || index > cases.length()) return false;
        Set<String> coveredCases = new LinkedHashSet<>();
        if (details != null) {
            for (int i = 0; i < details.length(); i++) {
                JSONObject detail = details.optJSONObject(i);
                if (detail != null) coveredCases.add(detail.optString("caseId", ""));
            }
        }
        for (int i = 0; i < index; i++) {
            JSONObject item = cases.optJSONObject(i);
            if (item == null) return false;
            String caseId = item.optString("id", "");
            // By Java precedence this reads as empty id, or id in neither set.
            if (caseId.isEmpty() || !writeVerified.contains(caseId)
                    && !coveredCases.contains(caseId)) return false;
        }
        return true;
    }

    /**
     * Only retained jobs qualify, so a saved or committed job is never recoverable, whatever its
     * flags say.
     */
    static boolean recoverable(JSONObject job) {
        return retain(job) && (job.optBoolean("nativeCloudRecoverable", false)
            || job.optBoolean("nativeCloudFinalizationFailed", false));
    }

    static boolean recoverableOrSaved(JSONObject job) {
        return nativeCommit(job) && (recoverable(job)
            || job.optBoolean("nativeCloudDataSaved", false)
            || job.optBoolean("nativeCloudCommitted", false));
    }

    /**
     * Requires the job's run id to equal the run's own id, and the worker to judge the run
     * terminal.
     */
    static boolean terminalContext(JSONObject job, JSONObject run) {
        return nativeCommit(job)
            && run != null
            && job.optString("coordinationRunId").equals(run.optString("id", ""))
            && ScanCloudCommitWorker.terminalRun(run);
    }

    static boolean requiresContextResolution(JSONObject job, JSONArray cases,
            JSONObject run) {
        return cases == null || cases.length() == 0 || terminalContext(job, run);
    }

    static boolean mayRetireRejectedReceipt(JSONObject job, JSONObject run,
            Exception error) {
        return terminalContext(job, run)
            && error instanceof ScanPartialCheckpoint.UnconfirmedException
            && ((ScanPartialCheckpoint.UnconfirmedException) error).capabilityClosed;
    }

    /**
     * Returns true only after marking the job obsolete. The job must be retained, not already
     * recoverable or requested, still sync-pending, tied to this terminal run, and neither running
     * nor resumable.
     */
    static boolean failTerminalContext(JSONObject job, JSONObject run, long now)
            throws Exception {
        if (!retain(job) || recoverable(job) || job.optBoolean(REQUESTED, false)
                || !job.optBoolean("coordinationSyncPending", false)
                || run == null
                || !job.optString("coordinationRunId").equals(run.optString("id"))
                || !ScanCloudCommitWorker.terminalRun(run)) return false;
        if (job.optBoolean("running", false) || job.optBoolean("resumable", false)) {
            return false;
        }
        String status = job.optString("status", "");
        // Jobs in any other status, including an empty one, are left untouched.
        if (!Arrays.asList("completed", "partial", "failed", "error", "canceled",
            "preempted").contains(status)) {
            return false;
        }
        failed(job, "scan_commit_obsolete", now);
        // A canceled job keeps its status, and every other job is reported as "error".
        if (!"canceled".equals(status) && !job.optBoolean("canceled", false)) {
            job.put("status", "error");
        }
        return true;
    }

    /**
     * The revision only increases, and a negative stored value counts as 0, so -5 becomes 1.
     * request compares against this revision to reject stale callers.
     */
    static void touch(JSONObject job, String state, long now) throws Exception {
        job.put("nativeCloudCommitState", state)
            .put("nativeCloudCommitUpdatedAt", now)
            .put("nativeCloudCommitRevision",
                Math.max(0L, job.optLong("nativeCloudCommitRevision", 0L)) + 1L);
    }

    static void failed(JSONObject job, String code, long now) throws Exception {
        // Jobs that are not native, or are already committed or saved, stay as they are, so a late
        // failure cannot undo a saved result.
        if (!nativeCommit(job) || job.optBoolean("nativeCloudCommitted", false)
                || job.optBoolean("nativeCloudDataSaved", false)) return;
        JSONArray sources = job.optJSONArray("coordinationPendingSources");
        // Pending sources are kept so a later request can restore them through sources(). An empty
        // list does not overwrite sources saved by an earlier failure.
        if (sources != null && sources.length() > 0) {
            job.put("nativeCloudRecoverySources", sources);
        }
        job.put("coordinationSyncPending", false)
            .put("coordinationPendingSources", new JSONArray())
            .put("nativeCloudFinalizationSettled", false)
            .put("nativeCloudFinalizationFailed", true)
            .put("nativeCloudRecoverable", true)
            .put(REQUESTED, false)
            .put("nativeCloudCommitError", ScanCloudCommitErrors.safe(code));
        touch(job, "failed", now);
        ScanCloudRecoveryPolicy.failed(job, now);
    }

    /**
     * Throws when the job is not native, the run id differs, the job is not recoverable, or the
     * revision is stale. Returns false when recovery is already requested, and true when it marks
     * the job for retry.
     */
    static boolean request(JSONObject job, String runId, long revision,
            long startedAt) throws Exception {
        if (!nativeCommit(job)
                || !job.optString("coordinationRunId", "").equals(runId)) {
            throw new IOException("scan_recovery_unavailable");
        }
        // Checked before the revision, because touch has already bumped the revision after the
        // first request. A repeated request with the old revision therefore returns false instead
        // of throwing.
        if (job.optBoolean(REQUESTED, false)) return false;
        if (!recoverable(job)
                || revision != job.optLong("nativeCloudCommitRevision", 0L)) {
            throw new IOException("scan_recovery_unavailable");
        }
        job.put(REQUESTED, true)
            .put(REPORT_PENDING, false)
            .put("coordinationSyncPending", true)
            .put("coordinationPendingSources", sources(job))
            .put("nativeCloudFinalizationSettled", false)
            .put("nativeCloudFinalizationFailed", false)
            .put("nativeCloudCommitActiveMs", 0L);
        touch(job, "retrying", startedAt);
        job.put("nativeCloudRecoveryStartedAt", startedAt);
        return true;
    }

    static void saved(JSONObject job, boolean cloudConfirmed, long now)
            throws Exception {
        // Committed is sticky: a later save with cloudConfirmed false never clears an earlier
        // true.
        job.put("nativeCloudCommitted", cloudConfirmed
                || job.optBoolean("nativeCloudCommitted", false))
            .put("nativeCloudDataSaved", true)
            .put("nativeCloudRecoverable", false)
            .put(REQUESTED, false)
            .put(REPORT_PENDING, false)
            .put("coordinationSyncPending", false)
            .put("coordinationPendingSources", new JSONArray())
            .put("nativeCloudFinalizationSettled", true)
            .put("nativeCloudFinalizationFailed", false);
        job.remove("nativeCloudCommitError");
        ScanCloudRecoveryPolicy.saved(job);
        touch(job, "saved", now);
    }

    static boolean confirmedSources(JSONObject job, JSONArray sources,
            long now) throws Exception {
        // The merged set is written back even when coverage is incomplete, so confirmations from
        // earlier calls accumulate.
        Set<String> confirmed = new LinkedHashSet<>();
        JSONArray cached = job.optJSONArray("nativeCloudConfirmedSources");
        if (cached != null) {
            for (int i = 0; i < cached.length(); i++) confirmed.add(cached.optString(i, ""));
        }
        if (sources != null) {
            for (int i = 0; i < sources.length(); i++) confirmed.add(sources.optString(i, ""));
        }
        job.put("nativeCloudConfirmedSources", new JSONArray(confirmed));
        JSONObject coverage = ScanPartialCheckpoint.commitJob(job);
        JSONArray expected = coverage.optJSONArray("cases");
        // Complete requires the coverage index to reach the case count, and every expected case's
        // source to be confirmed. With no case list the result is false.
        boolean complete = expected != null
            && coverage.optInt("index", 0) >= expected.length();
        if (expected != null) {
            for (int i = 0; i < expected.length(); i++) {
                complete &= confirmed.contains(expected.optJSONObject(i).optString("source", ""));
            }
        }
        // For example, with case sources [x,y], index 2 and confirmed {x}, the result is false. A
        // later call adding [y] completes coverage and saves the job.
        if (complete) saved(job, true, now);
        return complete;
    }

    static JSONObject processedJob(JSONObject job, JSONArray results)
            throws Exception {
        // The copy goes through a string round trip, so truncating its cases below does not alter
        // the caller's job.
        JSONObject result = new JSONObject(job.toString());
        JSONArray cases = job.getJSONArray("cases");
        JSONArray prefix = new JSONArray();
        int index = job.optInt("index", -1);
        // An index outside 0..cases.length is treated as a corrupt job.
        if (index < 0 || index > cases.length()) throw new IOException("scan_merge_job_invalid");
        Set<String> expected = new LinkedHashSet<>();
        for (int i = 0; i < index; i++) {
            JSONObject item = cases.getJSONObject(i);
            prefix.put(item);
            expected.add(item.getString("id"));
        }
        for (int i = 0; i < results.length(); i++) {
            if (!expected.contains(results.getJSONObject(i).optString("caseId", ""))) {
                throw new IOException("scan_merge_results_missing");
            }
        }
        // The results check runs first, so with index 0 any result reports missing results. An
        // empty result list reports recovery unavailable.
        if (prefix.length() == 0) throw new IOException("scan_recovery_unavailable");
        return result.put("cases", prefix).put("index", prefix.length());
    }

    /**
     * Sources come from the saved recovery list first, then the pending list, then the cases. Each
     * is normalized by ScanCoordinationPolicy.source, empties and duplicates are dropped, and
     * first-seen order is kept.
     */
    static JSONArray sources(JSONObject job) {
        Set<String> sources = new LinkedHashSet<>();
        JSONArray saved = job.optJSONArray("nativeCloudRecoverySources");
        if (saved == null || saved.length() == 0) {
            saved = job.optJSONArray("coordinationPendingSources");
        }
        if (saved != null) {
            for (int i = 0; i < saved.length(); i++) {
                String source = ScanCoordinationPolicy.source(saved.optString(i, ""));
                if (!source.isEmpty()) sources.add(source);
            }
        }
        if (sources.isEmpty()) {
            JSONArray cases = job.optJSONArray("cases");
            if (cases != null) {
                for (int i = 0; i < cases.length(); i++) {
                    JSONObject item = cases.optJSONObject(i);
                    String source = item == null ? ""
                        : ScanCoordinationPolicy.source(item.optString("source", ""));
                    if (!source.isEmpty()) sources.add(source);
                }
            }
        }
        return new JSONArray(sources);
    }

    /**
     * Any coordinationMode other than "automatic" is reported as manual. Without a stored commit
     * state, the state falls back to failed or pending based on the finalization flag. readCases
     * is clamped to 0..cases.length.
     */
    static JSONObject publicJob(JSONObject job) throws Exception {
        JSONArray cases = job.optJSONArray("cases");
        return new JSONObject()
            .put("jobId", job.optString("jobId", ""))
            .put("runId", job.optString("coordinationRunId", ""))
            .put("mode", "automatic".equals(job.optString("coordinationMode", ""))
                ? "automatic" : "manual")
            .put("sources", sources(job))
            .put("state", job.optString("nativeCloudCommitState",
                job.optBoolean("nativeCloudFinalizationFailed", false)
                    ? "failed" : "pending"))
            .put("recoverable", recoverable(job))
            .put("revision", job.optLong("nativeCloudCommitRevision", 0L))
            .put("updatedAt", job.optLong("nativeCloudCommitUpdatedAt",
                job.optLong("updatedAt", 0L)))
            .put("errorCode", job.has("nativeCloudCommitError")
                ? ScanCloudCommitErrors.safe(job.optString("nativeCloudCommitError", "")) : "")
            .put("readCases", Math.max(0, Math.min(
                cases == null ? 0 : cases.length(), job.optInt("index", 0))))
            .put("cloudConfirmed", job.optBoolean("nativeCloudCommitted", false))
            .put("dataSaved", job.optBoolean("nativeCloudDataSaved", false)
                || job.optBoolean("nativeCloudCommitted", false))
            .put("finalizationPending", retain(job))
            .put("automaticRecoveryAttempts",
                Math.max(0, job.optInt("nativeCloudRecoveryAutomaticAttempts", 0)))
            .put("recoveryExhausted", recoverable(job)
                && !job.optBoolean(REQUESTED, false)
                && job.optInt("nativeCloudRecoveryAutomaticAttempts", 0) >= 3
                && !job.optBoolean("nativeCloudRecoveryManualPending", false))
            .put("nextRetryAt", retain(job)
                ? job.optLong("nativeCloudRecoveryNextAt", 0L) : 0L);
    }
}
