/*
 * Builds a stable key for one login episode by hashing an account workspace key, session epoch,
 * realm and command id. It then decides from observed login state whether that episode may open,
 * be reused, wait out a cooldown, be revalidated, or stay blocked. decide checks input validity
 * first, then challenge visibility, then the enabled flag, then blocking statuses, and only then
 * key reuse, cooldown and revalidation. The results come back as Decision values.
 */
package ar.com.pelbefen.app;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

/** Centralized one-episode-per-session-key and failure-cooldown contract. */
final class CourtLoginEpisodePolicy {
    /**
     * Five minutes, 300000 ms.
     */
    static final long COOLDOWN_MS = 5L * 60L * 1000L;
    /**
     * 2^53 − 1, the largest integer a JavaScript number holds exactly. Epochs and times above it
     * are rejected.
     */
    private static final long MAX_SAFE_INTEGER = 9_007_199_254_740_991L;

    private CourtLoginEpisodePolicy() {}

    enum Kind { OPEN, SAME, WAIT, REVALIDATE, MISSING, DISABLED, BLOCKED, INVALID }

    static final class Decision {
        final Kind kind;
        final boolean openNewEpisode;
        /**
         * Nonzero only for WAIT, where it is the remaining delay.
         */
        final long retryAfterMs;

        private Decision(Kind kind, long retryAfterMs) {
            this.kind = kind;
            // Derived from the kind, so it is true only for OPEN.
            this.openNewEpisode = kind == Kind.OPEN;
            this.retryAfterMs = retryAfterMs;
        }
    }

    static String intentKey(String accountWorkspaceKey, long sessionEpoch,
                            String trustedSessionOrigin, String commandId) {
        // Returns "" when any input is invalid. The origin argument must be one of the four realm
        // names, and an epoch outside 1 to 2^53 − 1 is rejected.
        if (!text(accountWorkspaceKey) || sessionEpoch <= 0
            || sessionEpoch > MAX_SAFE_INTEGER
            || !CourtLoginEpisodePolicy.realm(trustedSessionOrigin)
            || !text(commandId)) return "";
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // Length-prefix every component so a delimiter inside one part cannot
            // make two different tuples hash alike.
            for (String part : new String[] {
                "pelbefen-court-episode-v1", accountWorkspaceKey, Long.toString(sessionEpoch),
                trustedSessionOrigin, commandId}) {
                byte[] value = part.getBytes(StandardCharsets.UTF_8);
                // ByteBuffer writes big-endian, so "ab" is hashed as 00 00 00 02 61 62.
                digest.update(ByteBuffer.allocate(4).putInt(value.length).array());
                digest.update(value);
            }
            StringBuilder hex = new StringBuilder(64);
            for (byte b : digest.digest()) {
                // The mask removes sign extension, so byte −1 becomes "ff". The result is always
                // 64 lowercase hex digits, the form key() accepts.
                hex.append(Character.forDigit((b >>> 4) & 15, 16))
                    .append(Character.forDigit(b & 15, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException ignored) {
            // Every Java platform must provide SHA-256, so this path is not expected in practice.
            return "";
        }
    }

    /**
     * Decide whether the observed state may open, reuse, wait for, or revalidate the same episode.
     */
    static Decision decide(String lastKey, String currentKey, boolean enabled,
                           boolean challengeVisible, String status, boolean usableSession,
                           String lastReason, int failureCount, long nextAttemptAt,
                           long now, boolean revalidated) {
        // lastKey may be "" when no episode exists yet, or a valid key. null is invalid.
        if (!key(currentKey) || lastKey == null || !(lastKey.isEmpty() || key(lastKey))
            || failureCount < 0 || now < 0 || now > MAX_SAFE_INTEGER || nextAttemptAt < 0
            || nextAttemptAt > MAX_SAFE_INTEGER
            || status == null || lastReason == null) {
            return new Decision(Kind.INVALID, 0);
        }
        // A missing challenge is reported before the disabled check, so it wins even when the
        // feature is off.
        if (!challengeVisible) return new Decision(Kind.MISSING, 0);
        if (!enabled) return new Decision(Kind.DISABLED, 0);
        boolean legacyBoundary =
            legacyChallengeBoundary(status, usableSession, lastReason);
        // A manual account change blocks unless it is the legacy challenge boundary.
        if ("rejected".equals(status) || "identity-unverified".equals(status)
            || "account-change".equals(status)
            || ("manual-account-change".equals(lastReason) && !legacyBoundary)) {
            return new Decision(Kind.BLOCKED, 0);
        }
        boolean voluntaryLogout = usableSession && "manual-logout".equals(status)
            && "voluntary".equals(lastReason);
        // A usable session or a logout blocks a new episode, unless the logout was
        // voluntary or this is the legacy challenge boundary.
        if ((usableSession || "manual-logout".equals(status)) && !voluntaryLogout && !legacyBoundary) {
            return new Decision(Kind.BLOCKED, 0);
        }
        // Status is validated only after the blocking rules, so "rejected" gives BLOCKED while an
        // unknown status gives INVALID.
        if (!Arrays.asList("", "ready", "authenticated", "transient", "manual-logout", "challenge")
            .contains(status)) {
            return new Decision(Kind.INVALID, 0);
        }
        // Reuse comes before the cooldown, so the same key is returned as SAME even during a wait.
        if (currentKey.equals(lastKey)) return new Decision(Kind.SAME, 0);
        if (now < nextAttemptAt) {
            // nextAttemptAt in the future gives the remaining delay. For example, nextAttemptAt
            // 10000 and now 4000 give 6000 ms.
            return new Decision(Kind.WAIT, nextAttemptAt - now);
        }
        // A challenge opens a new episode only once the caller reports it revalidated.
        if ("challenge".equals(status) && !revalidated) return new Decision(Kind.REVALIDATE, 0);
        return new Decision(Kind.OPEN, 0);
    }

    /** A challenge on a usable session after a manual account change. */
    static boolean legacyChallengeBoundary(String status, boolean usableSession, String lastReason) {
        return "challenge".equals(status) && usableSession
            && "manual-account-change".equals(lastReason);
    }

    static Decision invalid() { return new Decision(Kind.INVALID, 0); }

    private static boolean key(String value) {
        // Exactly 64 lowercase hex digits, matching intentKey's output.
        return value != null && value.matches("[a-f0-9]{64}");
    }

    private static boolean realm(String value) {
        return "pjn".equals(value) || "mev".equals(value)
            || "eje".equals(value) || "scba-notificaciones".equals(value);
    }

    private static boolean text(String value) {
        // A component must be non-blank, at most 1024 characters, and free of control characters
        // below 0x20 and DEL.
        if (value == null || value.trim().isEmpty() || value.length() > 1024) return false;
        for (int index = 0; index < value.length(); index++) {
            char next = value.charAt(index);
            if (next < 0x20 || next == 0x7f) return false;
        }
        return true;
    }
}
