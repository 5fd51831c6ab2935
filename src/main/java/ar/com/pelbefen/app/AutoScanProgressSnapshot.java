/*
 * Caches a JSON projection of an encoded state string and recomputes it only when the string
 * changes. Each call returns a fresh copy parsed from the cached text, so callers cannot alter the
 * cache.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class AutoScanProgressSnapshot {
    interface Projection {
        JSONObject project(String encodedState) throws Exception;
    }

    private final Projection projection;
    private String encoded;
    private String publicJson = "{}";

    AutoScanProgressSnapshot(Projection projection) { this.projection = projection; }

    synchronized JSONObject get(String state) {
        String normalized = state == null ? "" : state;
        // A projection that throws caches {} for that state, and it is not retried until the state
        // string changes.
        if (!normalized.equals(encoded)) {
            encoded = normalized;
            publicJson = "{}";
            try { publicJson = projection.project(normalized).toString(); } catch (Exception ignored) {}
        }
        try { return new JSONObject(publicJson); } catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Installs a known state and projection pair without running the projection; null is
     * normalized just as in get.
     */
    synchronized void seed(String state, JSONObject public_) {
        encoded = state == null ? "" : state;
        publicJson = public_ == null ? "{}" : public_.toString();
    }
}
