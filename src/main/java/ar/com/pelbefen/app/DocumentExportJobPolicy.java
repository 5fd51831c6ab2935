package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Durable-transfer policy kept independent from Android/native effects. */
final class DocumentExportJobPolicy {
    static final int MAX_JOBS = 20;
    static final int MAX_REQUEST_BYTES = 16 * 1024 * 1024;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    static final long RETENTION_MS = 24L * 60L * 60L * 1000L;

    private DocumentExportJobPolicy() {}

    static boolean preparing(String status) {
        return "queued".equals(status) || "running".equals(status) || "canceling".equals(status);
    }

    /** A running or canceling job without its foreground task is orphaned. */
    static boolean orphanedPreparation(String status, boolean foregroundTaskAlive) {
        // A queued job is never orphaned, because no foreground task has started for it.
        return !foregroundTaskAlive
            && ("running".equals(status) || "canceling".equals(status));
    }

    static boolean terminal(String status) {
        return "completed".equals(status) || "canceled".equals(status) || "failed".equals(status)
            || "expired".equals(status) || "interrupted".equals(status);
    }

    static boolean cancelable(String status) {
        return cancelable(status, false);
    }

    /**
     * Ready jobs can always be canceled; queued or running ones only while no
     * worker is active on them.
     */
    static boolean cancelable(String status, boolean workerActive) {
        return "ready".equals(status)
            || (!workerActive && ("queued".equals(status) || "running".equals(status)));
    }

    /** Jobs being delivered or still preparing never expire. */
    static boolean expirable(String status) {
        return !"delivering".equals(status) && !preparing(status);
    }

    static boolean deliveryClaimMatches(String status, String actualToken, String expectedToken) {
        // An empty token never matches, even against an empty expected token.
        return "delivering".equals(status) && actualToken != null && !actualToken.isEmpty()
            && actualToken.equals(expectedToken);
    }

    /** SHA-256 hex digest, used for notification ids and storage handles. */
    static String digest(String value) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256").digest(
                String.valueOf(value).getBytes(StandardCharsets.UTF_8));
            StringBuilder buffer = new StringBuilder();
            // The 32 bytes become 64 lowercase hex characters. The mask keeps negative bytes from
            // being sign-extended.
            for (byte item : bytes) buffer.append(String.format(Locale.ROOT, "%02x", item & 0xff));
            return buffer.toString();
        } catch (Exception error) { throw new IllegalStateException(error); }
    }

    static int notificationId(String jobId) {
        // Takes 24 bits from the first 6 hex digits under a fixed high byte. For example, a digest
        // starting "0a1b2c" gives 0x510a1b2c. Different jobs can collide.
        return 0x51_00_0000 | (int) (Long.parseLong(digest(jobId).substring(0, 6), 16) & 0x00ff_ffffL);
    }

    static boolean delivered(boolean ok, int saved, boolean shared, boolean pending) {
        return ok && (saved > 0 || shared) && !pending;
    }

    static boolean expired(long expiresAtMs, long nowMs) {
        // Zero or a negative value means no expiry. The boundary is inclusive: nowMs equal to
        // expiresAtMs counts as expired.
        return expiresAtMs > 0 && nowMs >= expiresAtMs;
    }
}
