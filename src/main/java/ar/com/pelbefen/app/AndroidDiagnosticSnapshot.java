/*
 * Builds the size-bounded JSON diagnostic export. encode prunes the device event buffer, strips
 * correlation hashes, and attaches a scan history rebuilt by history. It serializes with two-space
 * indentation, dropping the oldest history entries until the UTF-8 bytes fit MAX_BYTES. history
 * reads only a version 1 source and keeps its recent entries. It rebuilds each entry from
 * allow-listed strings, clamped times and clamped counts.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidDiagnosticSnapshot {
    /**
     * 131,072 bytes, also enforced by AndroidDiagnosticExport.writeSnapshot.
     */
    static final int MAX_BYTES = 128 * 1024;
    /**
     * Only the first 52 cause rows of an entry are merged; the rest are counted in
     * omittedCauseRows.
     */
    static final int MAX_CAUSES = 52;
    /**
     * Upper bound for every copied count and for merged cause totals.
     */
    private static final int MAX_COUNT = 1_000_000;
    private static final String[] CATEGORIES = {
            "login_required", "identity_mismatch", "security_gate", "timeout",
            "connectivity_policy", "network", "cancelled", "worker_stopped",
            "license", "storage", "portal_response", "portal_unavailable", "unknown"
    };

    private AndroidDiagnosticSnapshot() {}

    static byte[] encode(JSONObject android, JSONObject scan, long now) throws Exception {
        JSONObject snapshot = AndroidDiagnosticRingBuffer.prune(android, now);
        // getJSONArray throws if the pruned buffer has no events array, which makes encode fail.
        JSONArray events = snapshot.getJSONArray("events");
        for (int index = 0; index < events.length(); index++) {
            JSONObject event = events.getJSONObject(index);
            event.remove("correlationHash");
        }
        JSONObject history = history(scan, now);
        snapshot.put("scanHistory", history);
        JSONArray entries = history.getJSONArray("entries");
        byte[] bytes = snapshot.toString(2).getBytes(StandardCharsets.UTF_8);
        // Drop the oldest history entries until the snapshot fits.
        while (bytes.length > MAX_BYTES && entries.length() > 0) {
            entries.remove(0);
            // omittedEntries ends up counting both the entries beyond the newest 24 and those
            // removed here for size.
            history.put("omittedEntries", history.optInt("omittedEntries", 0) + 1);
            bytes = snapshot.toString(2).getBytes(StandardCharsets.UTF_8);
        }
        // Reached only when even an empty entries list leaves the snapshot above the limit.
        if (bytes.length > MAX_BYTES) throw new IOException("diagnostic_size_limit");
        return bytes;
    }

    static JSONObject history(JSONObject source, long now) throws Exception {
        long max = Math.max(0L, now);
        // 604,800,000 ms is seven days. Entries recorded outside [now minus seven days, now] are
        // skipped, and a negative now is treated as zero.
        long min = Math.max(0L, max - 604800000L);
        JSONObject output = new JSONObject().put("version", 1);
        JSONArray entries = new JSONArray();
        // Stored entries are read only when version is the number 1; a missing, string or other
        // version yields an empty history.
        JSONArray stored = source == null
                || !(source.opt("version") instanceof Number)
                || source.optDouble("version", -1D) != 1D
                ? null : source.optJSONArray("entries");
        int storedCount = stored == null ? 0 : stored.length();
        // Keeps at most the newest 24 stored entries. Example: 30 stored entries give start 6 and
        // omittedEntries 6. Entries skipped later within those 24 are not counted as omitted.
        int start = Math.max(0, storedCount - 24);
        if (start > 0) output.put("omittedEntries", Math.min(MAX_COUNT, start));
        for (int index = start; index < storedCount; index++) {
            JSONObject value = stored.optJSONObject(index);
            if (value == null || !(value.opt("recordedAt") instanceof Number)) continue;
            long recordedAt = value.optLong("recordedAt", -1L);
            if (recordedAt < min || recordedAt > max) continue;
            JSONObject entry = new JSONObject()
                    .put("recordedAt", recordedAt)
                    .put("kind", allowed(value.optString("kind"), "automatic", "manual"))
                    .put("status", allowed(
                            value.optString("status"), "completed", "completed-with-errors",
                            "failed", "partial", "cancelled", "interrupted",
                            "login-required", "waiting-wifi"
                    ));
            for (String name : new String[]{"startedAt", "completedAt"}) {
                // startedAt and completedAt are clamped to 0..now.
                entry.put(name, Math.max(0L, Math.min(max, value.optLong(name, 0L))));
            }
            for (String name : new String[]{
                    "total", "processed", "succeeded", "failed", "skipped",
                    "noveltyCases", "newMovements"
            }) {
                entry.put(name, count(value, name));
            }
            ScanDiagnosticHistory.copyStoredReaderStop(entry, value);
            JSONArray rawCauses = value.optJSONArray("causes");
            int rawCount = rawCauses == null ? 0 : rawCauses.length();
            Map<String, Integer> categories = new LinkedHashMap<>();
            int limit = Math.min(rawCount, MAX_CAUSES);
            for (int causeIndex = 0; causeIndex < limit; causeIndex++) {
                JSONObject rawCause = rawCauses.optJSONObject(causeIndex);
                if (rawCause == null) continue;
                // Rows merge by source and category after trimming and lowercasing. Example: {pjn,
                // network, 3} and {PJN, Network, 2} become one pjn|network row with count 5. An
                // unlisted source or category becomes unknown.
                String key = allowed(rawCause.optString("source"), "pjn", "mev", "eje")
                        + "|" + allowed(rawCause.optString("category"), CATEGORIES);
                int next = categories.getOrDefault(key, 0);
                categories.put(key, (int) Math.min(MAX_COUNT, (long) next + count(rawCause, "count")));
            }
            JSONArray causes = new JSONArray();
            for (Map.Entry<String, Integer> item : categories.entrySet()) {
                // The key splits back into exactly two parts because no allowed value contains a
                // bar.
                String[] parts = item.getKey().split("\\|", 2);
                causes.put(new JSONObject()
                        .put("source", parts[0])
                        .put("category", parts[1])
                        .put("count", item.getValue()));
            }
            entry.put("causes", causes);
            if (rawCount > MAX_CAUSES) {
                entry.put("omittedCauseRows", Math.min(MAX_COUNT, rawCount - MAX_CAUSES));
            }
            entries.put(entry);
        }
        output.put("entries", entries);
        return output;
    }

    private static int count(JSONObject object, String name) {
        // Non-numeric values count as 0. Numbers are truncated by optLong and clamped to
        // 0..1,000,000, so -5 gives 0.
        if (!(object.opt(name) instanceof Number)) return 0;
        return (int) Math.max(0L, Math.min(MAX_COUNT, object.optLong(name, 0L)));
    }

    private static String allowed(String value, String... permitted) {
        String normalized = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        for (String candidate : permitted) {
            if (candidate.equals(normalized)) return candidate;
        }
        // Values outside the list, including an empty one, become unknown.
        return "unknown";
    }
}
