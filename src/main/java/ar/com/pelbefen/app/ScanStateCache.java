/*
 * Keeps one Entry per key in a static map. The first caller to find no flight becomes the leader,
 * fetches, and completes a future that every concurrent caller waits on. Successes stay cached for
 * 2.5 s and failures for failureDelay, with a per-entry count of consecutive failures. Each
 * returned response is a copy with its own payload, so callers may change it.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * Process-wide TTL and single-flight cache of scan state responses; failures back off
 * adaptively.
 */
final class ScanStateCache {
    interface Fetch {
        ScanCoordinationClient.Response run() throws Exception;
    }

    private static final ConcurrentHashMap<String, Entry> ENTRIES = new ConcurrentHashMap<>();

    private ScanStateCache() {}

    /**
     * A leader already in flight still completes its waiters, but it writes into the removed
     * Entry, so later callers do not see its result.
     */
    static void invalidate() { ENTRIES.clear(); }

    /**
     * A server retry_after wins, capped at one hour. Otherwise 10 s doubles per extra consecutive
     * failure, with four doublings at most, capped at 120 s. Example: failures 1 gives 10 s, 3
     * gives 40 s, and 5 gives 160 s, capped to 120 s; 0 also gives 10 s.
     */
    static long failureDelay(int failures, long retryAfterSeconds) {
        if (retryAfterSeconds > 0) return Math.min(3_600_000L, retryAfterSeconds * 1_000L);
        return Math.min(120_000L, 10_000L << Math.min(4, Math.max(0, failures - 1)));
    }

    static ScanCoordinationClient.Response get(String key, Fetch fetch) throws Exception {
        return get(key, fetch, false);
    }

    static ScanCoordinationClient.Response fresh(String key, Fetch fetch) throws Exception {
        return get(key, fetch, true);
    }

    private static ScanCoordinationClient.Response get(
            String key,
            Fetch fetch,
            boolean requireSuccess
    ) throws Exception {
        Entry entry = ENTRIES.computeIfAbsent(key, ignored -> new Entry());
        CompletableFuture<ScanCoordinationClient.Response> flight;
        boolean leader;
        // For fresh reads, a follower that receives a success loops once more. The second round
        // either fetches as leader or, if it again only follows a successful flight, returns a
        // synthetic 503.
        for (int attempt = 0; ; ++attempt) {
            synchronized (entry) {
                // A fresh read bypasses a cached success, but still honours a failure backoff.
                if (entry.response != null
                        && System.currentTimeMillis() < entry.until
                        && (!requireSuccess || !entry.response.isSuccessful())) {
                    return copy(entry.response);
                }
                leader = entry.flight == null;
                if (leader) entry.flight = new CompletableFuture<>();
                flight = entry.flight;
            }
            if (leader) {
                ScanCoordinationClient.Response response;
                try {
                    response = fetch.run();
                } catch (Exception failed) {
                    response = new ScanCoordinationClient.Response(503, new JSONObject()
                            .put("ok", false)
                            .put("error", "scan_state_unavailable")
                            .put("retryable", true), "");
                }
                // The result is stored and the flight cleared under the same lock, so a caller
                // entering sees either the flight or the cached response.
                synchronized (entry) {
                    if (response.isSuccessful()) entry.failures = 0;
                    else ++entry.failures;
                    long delay = response.isSuccessful() ? 2_500L : failureDelay(
                            entry.failures,
                            response.payload.optLong("retry_after_seconds", 0)
                    );
                    entry.response = response;
                    entry.until = System.currentTimeMillis() + delay;
                    entry.flight = null;
                    flight.complete(response);
                }
            }
            ScanCoordinationClient.Response response = flight.get();
            if (!requireSuccess || leader || !response.isSuccessful()) {
                return copy(response);
            }
            if (attempt >= 1) {
                return new ScanCoordinationClient.Response(503, new JSONObject()
                        .put("ok", false)
                        .put("error", "scan_state_unavailable")
                        .put("retryable", true), "");
            }
        }
    }

    /**
     * The payload is rebuilt from its string form, so the cached response is never handed out.
     */
    private static ScanCoordinationClient.Response copy(ScanCoordinationClient.Response value)
            throws Exception {
        return new ScanCoordinationClient.Response(
                value.status,
                new JSONObject(value.payload.toString()),
                value.origin
        );
    }

    /**
     * All fields are guarded by the Entry's own monitor.
     */
    private static final class Entry {
        /**
         * Non-null only while a leader's fetch is running.
         */
        CompletableFuture<ScanCoordinationClient.Response> flight;
        ScanCoordinationClient.Response response;
        /**
         * Epoch millis until which the cached response is served.
         */
        long until;
        int failures;
    }
}
