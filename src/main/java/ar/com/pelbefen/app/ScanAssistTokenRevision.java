/*
 * Computes push-token revisions. register keeps the revision while the token is unchanged, and
 * revoke always advances it. Both go through increment, which refuses to exceed (1 << 53) - 2, so
 * revisions remain exact when carried as JSON numbers that parse as doubles.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanAssistTokenRevision {
    /**
     * Equals 9007199254740990. A current value of 9007199254740989 still advances to this ceiling,
     * and the ceiling itself throws.
     */
    private static final long MAX_SAFE_REVISION = (1L << 53) - 2;

    private ScanAssistTokenRevision() {}

    /**
     * With no registration, the first revision is 1. For example, revision 4 with the same token
     * stays 4, a different token gives 5, and a missing revision gives 1.
     */
    static long register(JSONObject registration, String token) {
        if (registration == null) return 1;
        long revision = registration.optLong("token_revision", 0);
        // Keep the revision while the token is unchanged; otherwise advance it.
        if (revision > 0 && token.equals(registration.optString("token"))) return revision;
        return increment(revision);
    }

    static long revoke(JSONObject registration) {
        return increment(registration == null
                ? 0 : registration.optLong("token_revision", 0));
    }

    /**
     * Negative values also throw, so a corrupted stored revision cannot be advanced.
     */
    private static long increment(long current) {
        if (current < 0 || current >= MAX_SAFE_REVISION) {
            // Revisions stay below 2^53.
            throw new IllegalStateException("scan_push_revision_invalid");
        }
        return current + 1;
    }
}
