/*
 * These checks decide whether stored scan status, job status, ledgers and timed metadata still
 * count as pending work before an account switch. pendingAuto and pendingJob build on pendingScan,
 * and pendingJob also consults ScanCloudCommitRecovery and a list of terminal statuses.
 * pendingMetadata maps each known key to a lifetime and judges entries through expiredMetadata and
 * positiveTimestamp. A null status, an unknown key, or an entry without a usable timestamp counts
 * as pending.
 */
package ar.com.pelbefen.app;

import java.util.Iterator;

import org.json.JSONObject;

final class AccountSwitchReadiness {
    static final String PENDING = "Termina o cancela el trabajo pendiente y sincroniza sus resultados antes de cambiar de cuenta.";
    static final String DOWNLOAD = "Guarda o descarta las descargas pendientes antes de cambiar de cuenta.";

    private AccountSwitchReadiness() {
    }

    /** Determines whether a scan status is still running, resumable, or has unsynced or finalizing work. */
    static boolean pendingScan(JSONObject status) {
        // A missing status counts as pending.
        if (status == null) return true;
        String state = status.optString("status", "");
        return status.optBoolean("running", false)
                || status.optBoolean("resumable", false)
                || status.optBoolean("coordinationSyncPending", false)
                || "sync_pending".equals(state)
                || "syncing".equals(state)
                || "finalizing".equals(state);
    }

    /** Adds the Auto job, continuation and prepared retry ids to the scan check. */
    static boolean pendingAuto(JSONObject status) {
        // A null status makes pendingScan return true first, so the optString calls are never
        // reached with null.
        return pendingScan(status)
                || !status.optString("jobId", "").isEmpty()
                || !status.optString("continuationJobId", "").isEmpty()
                || !status.optString("preparedRetryJobId", "").isEmpty();
    }

    /** Treats retained or queued cloud commits and any non-terminal status as pending. */
    static boolean pendingJob(JSONObject status) {
        // Any status outside the terminal list counts as pending, including an empty or unknown
        // one.
        if (pendingScan(status) || ScanCloudCommitRecovery.retain(status) || ScanCloudCommitRecovery.queued(status)) return true;
        String state = status.optString("status", "");
        return !("completed".equals(state) || "partial".equals(state) || "failed".equals(state)
                || "error".equals(state) || "canceled".equals(state) || "preempted".equals(state));
    }

    /** A non-empty ledger, or its non-empty "jobs" map when one is expected and present, counts as pending. */
    static boolean pendingLedger(String json, boolean manualJobsMap) throws Exception {
        // Malformed JSON throws instead of reporting not pending.
        if (json == null || json.isEmpty()) return false;
        JSONObject ledger = new JSONObject(json);
        if (!manualJobsMap) return ledger.length() > 0;
        JSONObject jobs = ledger.optJSONObject("jobs");
        // If the ledger has no "jobs" object, any top-level entry counts as pending.
        return jobs == null ? ledger.length() > 0 : jobs.length() > 0;
    }

    /**
     * Fails closed for unknown keys and treats stored metadata as pending until its entries have expired
     * for the key's lifetime.
     */
    static boolean pendingMetadata(String json, String key, long nowMillis) throws Exception {
        if (json == null || json.isEmpty()) return false;
        JSONObject value = new JSONObject(json);
        if (value.length() == 0) return false;
        // The preparation value is one object judged by created and deadline against 900,000 ms
        // (15 minutes).
        if ("scan_manual_preparation_v2".equals(key))
            return !expiredMetadata(value, "created", "deadline",
                    900000L, nowMillis);
        long lifetime;
        // The lifetimes are 1,800,000 ms (30 minutes) for controls, 7,200,000 ms (2 hours) for
        // manual activity, and 900,000 ms (15 minutes) for priority.
        if ("pelbefen-scan-controls-v1".equals(key))
            lifetime = 1800000L;
        else if ("pelbefen-manual-activity-v1".equals(key))
            lifetime = 7200000L;
        else if ("scan_manual_priority_v1".equals(key)) lifetime = 900000L;
        else return true;

        // Only priority entries are judged by expiresAt; the others are judged by age alone.
        String deadlineKey = "scan_manual_priority_v1".equals(key) ? "expiresAt" : "";
        Iterator<String> keys = value.keys();
        while (keys.hasNext())
            if (!expiredMetadata(value.optJSONObject(keys.next()), "createdAt", deadlineKey, lifetime, nowMillis))
                return true;
        return false;
    }

    private static boolean expiredMetadata(JSONObject metadata, String createKey, String deadlineKey,
                                           long lifetime, long nowMillis) {
        if (metadata == null) return false;
        long created = positiveTimestamp(metadata.opt(createKey));
        // A missing creation time, or one later than now, is never treated as expired.
        if (created <= 0 || nowMillis < created) return false;
        // For example, created 1,000 with a lifetime of 900,000 is expired from now = 901,000.
        if (deadlineKey.isEmpty()) return nowMillis - created >= lifetime;
        long deadline = positiveTimestamp(metadata.opt(deadlineKey));
        // The deadline must come after creation, lie within the lifetime, and have passed; with
        // created 1,000, a deadline of 902,000 is never treated as expired.
        return deadline >= created && deadline - created <= lifetime && deadline <= nowMillis;
    }

    private static long positiveTimestamp(Object raw) {
        if (!(raw instanceof Number)) return -1;
        double number = ((Number) raw).doubleValue();
        long value = ((Number) raw).longValue();
        // Zero, negative and fractional values such as 1.5 give -1.
        return value > 0 && number == value ? value : -1;
    }
}
