/*
 * Static rules over a JSON startup marker: whether it belongs to the current owner, account epoch
 * and fingerprint; whether its phase still blocks a new start; how long remains until its ready
 * time; which phase a requested transition yields; and whether it needs a tombstone. It also
 * treats HTTP 401, 402 and 403 as a denial of authority. Every method reads the marker without
 * changing it. All methods except needsTombstone accept a null marker.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class AutoStartupPolicy {
    private AutoStartupPolicy() {}

    /**
     * A match needs a non-null marker and non-empty ownerKey and fingerprint, so empty keys never
     * match. A missing epoch reads as -1 and matches only when accountEpoch is -1.
     */
    static boolean same(JSONObject marker, String ownerKey, long accountEpoch, String fingerprint) {
        return marker != null
                && !ownerKey.isEmpty()
                && !fingerprint.isEmpty()
                && ownerKey.equals(marker.optString("owner"))
                && accountEpoch == marker.optLong("epoch", -1L)
                && fingerprint.equals(marker.optString("fingerprint"));
    }

    static boolean blocks(JSONObject marker, long observedElapsedMs) {
        String phase = marker == null ? "" : marker.optString("phase");
        if ("begin".equals(phase) || "ready".equals(phase) || "abandon".equals(phase)
                || "denied".equals(phase)) return true;
        // A null marker or an unknown phase reads as non-blocking. Only the grace phase depends on
        // elapsed time.
        if (!"grace".equals(phase)) return false;
        long graceElapsed = marker.optLong("observed_elapsed", -1L);
        long readyElapsed = marker.optLong("ready_elapsed", -1L);
        // Grace releases only when both elapsed marks are valid and ordered (ready >= observed)
        // and the current elapsed time has reached ready_elapsed. Example: observed 1000, ready
        // 5000, current 4000 still blocks; current 6000 releases. A current value below
        // observed_elapsed also blocks.
        return graceElapsed < 0 || observedElapsedMs < graceElapsed
                || readyElapsed < graceElapsed || observedElapsedMs < readyElapsed;
    }

    static long remaining(JSONObject marker, String nowIso) {
        long due = ScanAssistWakePolicy.time(readyAfter(marker));
        long now = ScanAssistWakePolicy.time(nowIso);
        if (due <= 0L || now <= 0L) throw new IllegalArgumentException("scan_startup_clock_invalid");
        // The result is clamped so a past ready time gives 0, not a negative wait. Example: due
        // 10:00:30, now 10:00:10 gives 20000.
        return Math.max(0L, due - now);
    }

    static String readyAfter(JSONObject marker) {
        // A missing key or JSON null both give an empty string. A present non-string value is
        // rejected instead of being coerced.
        if (marker == null || marker.isNull("ready_after")) return "";
        Object value = marker.opt("ready_after");
        if (!(value instanceof String)) throw new IllegalArgumentException("scan_startup_clock_invalid");
        return (String) value;
    }

    /**
     * Only two moves are allowed: begin or ready to abandon, and begin to ready once pastReady is
     * true. Any other request returns currentPhase unchanged.
     */
    static String requestedPhase(String currentPhase, String requestedPhase, boolean pastReady) {
        if ("abandon".equals(requestedPhase)
                && ("begin".equals(currentPhase) || "ready".equals(currentPhase))) {
            return "abandon";
        }
        if ("ready".equals(requestedPhase)
                && pastReady && "begin".equals(currentPhase)) {
            return "ready";
        }
        return currentPhase;
    }

    /**
     * The marker must be non-null. The grace and denied phases never need a tombstone.
     */
    static boolean needsTombstone(JSONObject marker) {
        String phase = marker.optString("phase");
        return ("begin".equals(phase) || "ready".equals(phase) || "abandon".equals(phase))
                && (marker.optBoolean("attempted", false)
                || marker.optBoolean("begun", false));
    }

    static boolean authorityDenied(int statusCode) {
        return statusCode == 401 || statusCode == 402 || statusCode == 403;
    }
}
