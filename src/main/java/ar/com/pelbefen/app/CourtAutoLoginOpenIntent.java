package ar.com.pelbefen.app;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * One-shot, process-local token for opening a court portal, bound to an owner,
 * an attempt epoch and a realm.
 */
final class CourtAutoLoginOpenIntent {
    /**
     * 30 seconds in nanoseconds, compared against differences of System.nanoTime values.
     */
    private static final long MAX_AGE_NANOS = 30_000_000_000L;
    /**
     * Insertion order lets the eviction loop drop the oldest token first. All access goes through
     * the synchronized methods.
     */
    private static final Map<String, Entry> PENDING = new LinkedHashMap<>();

    private static final class Entry {
        final String owner;
        final long epoch;
        final String realm;
        final long issued;

        Entry(String owner, long epoch, String realm, long issued) {
            this.owner = owner;
            this.epoch = epoch;
            this.realm = realm;
            this.issued = issued;
        }
    }

    private CourtAutoLoginOpenIntent() {}

    static String issue(String owner, long epoch, String realm) {
        return issue(owner, epoch, realm, System.nanoTime());
    }

    static synchronized String issue(String owner, long epoch, String realm, long now) {
        // Invalid input yields "", which consume never accepts because stored tokens are random
        // UUID strings.
        if (owner == null || owner.isEmpty() || epoch < 0
                || !Arrays.asList(CourtAccountsPolicy.REALMS).contains(realm)) return "";
        PENDING.entrySet().removeIf(entry -> now - entry.getValue().issued > MAX_AGE_NANOS);
        // Keep at most 16 pending tokens, dropping the oldest first.
        while (PENDING.size() >= 16) PENDING.remove(PENDING.keySet().iterator().next());
        String token = UUID.randomUUID().toString();
        PENDING.put(token, new Entry(owner, epoch, realm, now));
        return token;
    }

    /** Single use; the token must match owner, epoch and realm and must not have expired. */
    static boolean consume(String token, String owner, long epoch, String realm) {
        return consume(token, owner, epoch, realm, System.nanoTime());
    }

    static synchronized boolean consume(String token, String owner, long epoch, String realm, long now) {
        // Removing before checking means any lookup, even a mismatched one, uses up the token.
        Entry entry = PENDING.remove(token);
        // A now earlier than issued is rejected, as is one more than MAX_AGE_NANOS after it.
        return entry != null && entry.owner.equals(owner) && entry.epoch == epoch && entry.realm.equals(realm)
                && now >= entry.issued && now - entry.issued <= MAX_AGE_NANOS;
    }
}
