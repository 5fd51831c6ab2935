/*
 * Remembers the last non-empty URL it was given for up to 20 seconds, and can tie that URL to one
 * document epoch so a later lookup for the same epoch can get it back. observe records a URL or
 * drops the held one, and candidate expires stale entries lazily when read. bindDocument attaches
 * the held URL to an epoch, and observedForDocument returns it only for that exact epoch. Every
 * method is synchronized on the instance, so callers on different threads see one consistent
 * state.
 */
package ar.com.pelbefen.app;

final class PjnStableNavigationTracker {
    static final long RETENTION_MILLIS = 20_000L;

    private String stableUrl = "";
    private long observedAtMillis;
    private long documentEpoch = -1L;
    private boolean temporaryDocument;

    /**
     * A non-empty URL replaces the held one and drops any epoch binding. An empty URL keeps the
     * held one only when keepCandidate is true and it has not expired.
     */
    synchronized void observe(String url, boolean keepCandidate, long nowMillis) {
        String normalized = url == null ? "" : url.trim();
        if (!normalized.isEmpty()) {
            stableUrl = normalized;
            observedAtMillis = nowMillis;
            documentEpoch = -1L;
            temporaryDocument = false;
            return;
        }
        if (!keepCandidate || candidate(nowMillis).isEmpty()) clear();
    }

    synchronized String candidate(long nowMillis) {
        if (stableUrl.isEmpty()) return "";
        long age = nowMillis - observedAtMillis;
        // A negative age (the clock went backwards) or an age of 20000 ms or more clears
        // everything. For example, a URL observed at 1000 and read at 21000 has age 20000 and is
        // dropped.
        if (age < 0L || age >= RETENTION_MILLIS) {
            clear();
            return "";
        }
        return stableUrl;
    }

    synchronized void bindDocument(
            boolean legacyWebViewBeforeDocumentStart,
            boolean temporaryDocument,
            long epoch,
            long nowMillis) {
        if (candidate(nowMillis).isEmpty()) return;
        // The binding survives only with the legacy flag, or when a temporary document arrives
        // while no temporary one is bound. A second temporary document, or any non-temporary
        // document without the flag, discards the URL.
        if (!legacyWebViewBeforeDocumentStart
                && (!temporaryDocument || this.temporaryDocument)) {
            clear();
            return;
        }
        documentEpoch = epoch;
        this.temporaryDocument = temporaryDocument;
    }

    synchronized String observedForDocument(long epoch, long nowMillis) {
        String candidate = candidate(nowMillis);
        // candidate() runs first and may clear expired state. Epochs of zero or less never match,
        // and the unbound value -1 never does either.
        return epoch > 0L && documentEpoch == epoch ? candidate : "";
    }

    synchronized void clear() {
        stableUrl = "";
        observedAtMillis = 0L;
        documentEpoch = -1L;
        temporaryDocument = false;
    }
}
