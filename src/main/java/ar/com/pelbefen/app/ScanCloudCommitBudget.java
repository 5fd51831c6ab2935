/*
 * Tracks the active time a cloud commit may spend across attempts, stored in the job object as a
 * running total capped at 15 minutes, with each attempt limited to 4 minutes. reserve charges the
 * full allowance to the job up front and tags it with a random reservation id; check compares
 * elapsed time with that allowance, and finish replaces the charge with the time actually used
 * while that reservation is still current.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONObject;

@SuppressWarnings("PMD.AvoidThreadGroup")
final class ScanCloudCommitBudget {
    static final long LIMIT_MS = 15 * 60 * 1000L;
    static final long ATTEMPT_MS = 4 * 60 * 1000L;
    static final String USED = "nativeCloudCommitActiveMs";
    private static final String RESERVATION = "nativeCloudCommitBudgetReservation";

    final long before;
    final long allowance;
    final long startedElapsed;
    private final String id;
    private ScanCloudCommitBudget(long before, long allowance, long startedElapsed, String id) {
        this.before = before;
        this.allowance = allowance;
        this.startedElapsed = startedElapsed;
        this.id = id;
    }

    static ScanCloudCommitBudget reserve(JSONObject job, long elapsed) throws Exception {
        long before = Math.max(0L, job.optLong(USED, 0L));
        if (before >= LIMIT_MS) {
            throw new IOException("scan_commit_deadline");
        }
        // E.g. 13 minutes already used gives an allowance of 2 minutes and records 15.
        long allowance = Math.min(ATTEMPT_MS, LIMIT_MS - before);
        String id = UUID.randomUUID().toString();
        job.put(USED, before + allowance).put(RESERVATION, id);
        return new ScanCloudCommitBudget(before, allowance, elapsed, id);
    }

    void check(long elapsed) throws IOException {
        if (Math.max(0L, elapsed - startedElapsed) >= allowance) {
            throw new IOException(before + allowance >= LIMIT_MS
                    ? "scan_commit_deadline" : "scan_worker_deadline");
        }
    }

    boolean finish(JSONObject job, long elapsed) throws Exception {
        if (!id.equals(job.optString(RESERVATION, ""))) {
            return false;
        }
        job.put(USED, before + Math.min(allowance, Math.max(0L, elapsed - startedElapsed))).remove(RESERVATION);
        return true;
    }
}
