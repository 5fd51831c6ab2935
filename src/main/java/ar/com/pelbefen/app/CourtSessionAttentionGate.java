/*
 * Deduplicates attention requests by a content key and tracks which run owns each one. key hashes
 * six parts into a 64-character SHA-256 hex string, and claim admits a key once per 30-minute
 * retention window in a bounded insertion-ordered map. The run-aware claim also records the owning
 * run and its claim times; current checks the run still holds an unexpired claim, and failed
 * releases the key so it can be claimed again. All maps are touched only inside synchronized
 * methods on the class.
 */
package ar.com.pelbefen.app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class CourtSessionAttentionGate {
    /**
     * 30 * 60 * 1000 = 1,800,000 ms.
     */
    static final long RETENTION_MS = 30L * 60L * 1000L;
    private static final int MAX_WAITS = 64;
    /**
     * Key to claim time; insertion order lets the oldest claims be evicted first.
     */
    private static final LinkedHashMap<String, Long> SEEN = new LinkedHashMap<>();
    private static final Map<String, String> CURRENT = new HashMap<>();
    // runId -> {claim timestamp as stored in SEEN, System.nanoTime() at claim}.
    private static final Map<String, long[]> CLAIMED = new HashMap<>();

    private CourtSessionAttentionGate() {
    }

    static String key(String scope, long revision, String username, String document,
                      String surface, String challenge) {
        // Returns "" for a negative revision, a surface other than pjn, mev or eje, or any null,
        // empty or over-1024-character part.
        if (revision < 0 || !("pjn".equals(surface) || "mev".equals(surface)
            || "eje".equals(surface))) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            for (String part : new String[]{scope, Long.toString(revision), username,
                document, surface, challenge}) {
                if (part == null || part.isEmpty() || part.length() > 1024) return "";
                byte[] bytes = part.getBytes(StandardCharsets.UTF_8);
                // A 4-byte length before each part keeps ("ab", "c") and ("a", "bc") from hashing
                // alike.
                digest.update(ByteBuffer.allocate(4).putInt(bytes.length).array());
                digest.update(bytes);
            }
            StringBuilder out = new StringBuilder(64);
            // Each digest byte becomes two lowercase hex digits, giving the 64 characters claim
            // requires.
            for (byte value : digest.digest()) {
                out.append(Character.forDigit((value >>> 4) & 15, 16))
                    .append(Character.forDigit(value & 15, 16));
            }
            return out.toString();
        } catch (NoSuchAlgorithmException ignored) {
            return "";
        }
    }

    static synchronized boolean claim(String key, long now) {
        if (key == null || !key.matches("[a-f0-9]{64}") || now < 0) return false;
        // Drops claims stamped after now or at least the retention old; a claim at 1000 is gone at
        // now 1,801,000, where its age is exactly 1,800,000.
        SEEN.entrySet().removeIf(entry -> now < entry.getValue()
            || now - entry.getValue() >= RETENTION_MS);
        if (SEEN.containsKey(key)) return false;
        while (SEEN.size() >= MAX_WAITS) SEEN.remove(SEEN.keySet().iterator().next());
        // The loop before this keeps the map below 64 entries by dropping the oldest insertions,
        // so a full gate still accepts new keys.
        SEEN.put(key, now);
        return true;
    }

    static synchronized boolean claim(String key, String runId, long now) {
        if (!claim(key, now)) return false;
        // A run holds one current key; a newer claim by the same run replaces it.
        CURRENT.put(runId, key);
        CLAIMED.put(runId, new long[]{now, System.nanoTime()});
        return true;
    }

    static synchronized boolean current(String key, String runId) {
        // Expiry or eviction from SEEN also ends currency, even while CURRENT still maps the run.
        // A later claim of the same key by another run also ends it.
        if (key == null || !key.equals(CURRENT.get(runId)) || !SEEN.containsKey(key)) return false;
        long[] stamp = CLAIMED.get(runId);
        // The claim time must still match SEEN's stamp, and the monotonic nanoTime check ends
        // currency after the retention even if wall-clock time moved.
        return stamp != null && SEEN.get(key) == stamp[0]
            && System.nanoTime() - stamp[1] < RETENTION_MS * 1_000_000L;
    }

    static synchronized void failed(String key, String runId) {
        // Releasing the key lets the same attention be claimed again immediately. A key that
        // another run has since re-claimed is left in place.
        boolean mine = key != null && key.equals(CURRENT.get(runId));
        long[] stamp = CLAIMED.get(runId);
        // Unless this run owns the key and SEEN holds another stamp, the key is removed, including
        // when the run never claimed it.
        if (!(mine && stamp != null && SEEN.containsKey(key) && SEEN.get(key) != stamp[0])) {
            SEEN.remove(key);
        }
        if (mine) {
            CURRENT.remove(runId);
            CLAIMED.remove(runId);
        }
    }

    static synchronized void clear() {
        SEEN.clear();
        CURRENT.clear();
        CLAIMED.clear();
    }
}
