/*
 * Validates export job ids and SHA-256 hex fingerprints, derives a per-identity storage key for a
 * job's receipt, and classifies receipt states.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

final class DocumentExportReceiptPolicy {
    private DocumentExportReceiptPolicy() {}

    /**
     * Accepts 16 to 128 chars that begin with a letter or digit, followed by letters, digits, dot,
     * underscore, colon or hyphen; anything else gives an empty string.
     */
    static String jobId(String raw) {
        String candidate = raw == null ? "" : raw.trim();
        return candidate.matches("[A-Za-z0-9][A-Za-z0-9._:-]{15,127}")
                ? candidate : "";
    }

    /**
     * Accepts exactly 64 hex digits, lower-cased before the check.
     */
    static String fingerprint(String raw) {
        String candidate = raw == null ? "" : raw.trim().toLowerCase(Locale.ROOT);
        return candidate.matches("[a-f0-9]{64}") ? candidate : "";
    }

    /**
     * Empty when the identity is blank or the id is invalid. Otherwise it is "receipt-" plus the
     * hex SHA-256 of identity, a newline and the id, so the same job under another identity gets
     * another key.
     */
    static String storageKey(String identity, String id) {
        String principal = identity == null ? "" : identity.trim();
        String safeId = jobId(id);
        if (principal.isEmpty() || safeId.isEmpty()) return "";
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest((principal + '\n' + safeId).getBytes(StandardCharsets.UTF_8));
            StringBuilder output = new StringBuilder("receipt-");
            for (byte value : digest) {
                output.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return output.toString();
        } catch (Exception error) {
            return "";
        }
    }

    static boolean completed(String state) {
        return "completed".equals(state);
    }

    /**
     * "claimed" counts as ambiguous but, unlike "writing" and "prepared", not as an unknown
     * outcome.
     */
    static boolean ambiguous(String state) {
        return "claimed".equals(state) || "writing".equals(state)
                || "prepared".equals(state);
    }

    static boolean outcomeUnknown(String state) {
        return "writing".equals(state) || "prepared".equals(state);
    }

    /**
     * True only for a non-empty claim owner equal to the current owner while the owner is alive.
     */
    static boolean sameProcessClaim(String claimOwner, String currentOwner, boolean ownerIsAlive) {
        return ownerIsAlive && claimOwner != null && !claimOwner.isEmpty()
                && claimOwner.equals(currentOwner);
    }
}
