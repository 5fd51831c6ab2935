package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Aggregates per-case reader timings into case_read diagnostics: one event per source for every
 * ten cases, when the source changes, at the last case and on drain. Not thread-safe; the
 * controller calls it from its own thread.
 */
final class ScanReaderMetrics {
    private static final int BATCH = 10;
    private String source = "";
    private String failureKind = "";
    private int samples;
    private int failed;
    private int processed;
    private int total;
    private long readerMs;
    private long readerMaxMs;
    private long persistenceMs;
    private long handoffMs;

    /**
     * Times are elapsed-realtime values; a negative one leaves its span out. index is the job
     * index after this case.
     */
    JSONArray record(String caseSource, int index, int caseTotal, long readerStartedAt,
            long readerFinishedAt, long writtenAt, long previousPersistedAt, boolean success,
            String caseFailureKind) throws JSONException {
        String next = caseSource == null ? "" : caseSource;
        JSONArray events = new JSONArray();
        if (samples > 0 && !source.equals(next)) events.put(flush());
        source = next;
        samples++;
        if (!success) {
            failed++;
            failureKind = caseFailureKind == null ? "" : caseFailureKind;
        }
        if (readerStartedAt >= 0L && readerFinishedAt >= readerStartedAt) {
            long span = readerFinishedAt - readerStartedAt;
            readerMs += span;
            readerMaxMs = Math.max(readerMaxMs, span);
        }
        if (readerFinishedAt >= 0L && writtenAt >= readerFinishedAt) {
            persistenceMs += writtenAt - readerFinishedAt;
        }
        if (previousPersistedAt >= 0L && readerStartedAt >= previousPersistedAt) {
            handoffMs += readerStartedAt - previousPersistedAt;
        }
        processed = index;
        total = caseTotal;
        if (samples >= BATCH || index >= caseTotal) events.put(flush());
        return events;
    }

    JSONArray drain() throws JSONException {
        JSONArray events = new JSONArray();
        if (samples > 0) events.put(flush());
        return events;
    }

    /** Spans are averaged over the samples; readerMaxMs is the longest single read. */
    private JSONObject flush() throws JSONException {
        JSONObject event = new JSONObject()
                .put("component", "scan")
                .put("code", "case_read")
                .put("source", source)
                .put("outcome", failed == 0 ? "ok" : "failed")
                .put("sampleCount", samples)
                .put("failed", failed)
                .put("processed", processed)
                .put("total", total)
                .put("readerMs", readerMs / samples)
                .put("readerMaxMs", readerMaxMs)
                .put("persistenceMs", persistenceMs / samples)
                .put("handoffMs", handoffMs / samples);
        if (failed > 0 && !failureKind.isEmpty()) event.put("reason", failureKind);
        samples = 0;
        failed = 0;
        failureKind = "";
        readerMs = readerMaxMs = persistenceMs = handoffMs = 0L;
        return event;
    }
}
