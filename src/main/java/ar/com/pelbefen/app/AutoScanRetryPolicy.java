package ar.com.pelbefen.app;

import org.json.JSONObject;

/**
 * Decides when a prepared retry marker counts, and when it may be cleared.
 */
final class AutoScanRetryPolicy {
    private AutoScanRetryPolicy() {}

    /** A prepared marker applies only to the current, non-empty job id. */
    static boolean isPrepared(String scheduledJobId, String preparedJobId) {
        String current = scheduledJobId == null ? "" : scheduledJobId.trim();
        String prepared = preparedJobId == null ? "" : preparedJobId.trim();
        return !current.isEmpty() && current.equals(prepared);
    }

    /** The prepared marker may be consumed only once the retry job reports it was applied. */
    static boolean mayConsumePreparedMarker(JSONObject retryJob) {
        return retryJob != null && retryJob.optBoolean("applied", false);
    }

    /** A prepared job that ended without being applied must be retried. */
    static boolean retryUnappliedTerminal(
            String scheduledJobId,
            String preparedJobId,
            JSONObject retryJob
    ) {
        // A null retry job counts as not applied, so the prepared job is retried.
        return isPrepared(scheduledJobId, preparedJobId)
                && !mayConsumePreparedMarker(retryJob);
    }
}
