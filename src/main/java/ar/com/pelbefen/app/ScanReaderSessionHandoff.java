package ar.com.pelbefen.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A closed reader session seen on a shared-reader job is remembered per source with the run and
 * lease epoch it was seen under, so only a handoff for that same lease can pick it up.
 */
final class ScanReaderSessionHandoff {
    static final String FIELD = "readerSessionObservations";
    /** A deferred handoff is retried only while its observation is younger than this. */
    static final long FRESH_MS = 5 * 60_000L;

    private ScanReaderSessionHandoff() {}

    static boolean shared(JSONObject job) {
        return job != null && job.optBoolean("coordinationSharedReader", false);
    }

    /** Throws when the job holds no run or lease epoch for the source. */
    static void remember(JSONObject job, String source, long observedAt) throws JSONException {
        String runId = job.getString("coordinationRunId");
        long epoch = job.getJSONObject("coordinationLeaseEpochs").getLong(source);
        if (runId.isEmpty() || epoch <= 0L || observedAt <= 0L) {
            throw new JSONException("reader_handoff_lease_missing");
        }
        JSONObject observations = job.optJSONObject(FIELD);
        if (observations == null) observations = new JSONObject();
        observations.put(source, new JSONObject()
                .put("runId", runId)
                .put("epoch", epoch)
                .put("observedAt", observedAt));
        job.put(FIELD, observations);
    }

    /** The observation time for exactly this run, source and epoch, or 0. */
    static long observed(JSONObject job, String runId, String source, long epoch) {
        JSONObject observations = job == null ? null : job.optJSONObject(FIELD);
        JSONObject observation = observations == null || source == null
                ? null : observations.optJSONObject(source);
        if (observation == null || runId == null || epoch <= 0L
                || !runId.equals(observation.optString("runId"))
                || epoch != observation.optLong("epoch", -1L)) return 0L;
        return Math.max(0L, observation.optLong("observedAt", 0L));
    }

    /** ISO time of the observation for the checkpoint, or "" when there is none. */
    static String published(JSONObject job, String runId, String source, long epoch) {
        long observedAt = observed(job, runId, source, epoch);
        return observedAt > 0L ? ScanAssistWakePolicy.iso(observedAt) : "";
    }

    static void addObservation(JSONObject checkpoint, String observedAt) throws JSONException {
        if (observedAt != null && !observedAt.isEmpty()) {
            checkpoint.put("session_loss_observed_at", observedAt);
        }
    }

    static boolean fresh(long observedAt, long now) {
        return observedAt > 0L && now >= observedAt && now - observedAt < FRESH_MS;
    }
}
