/*
 * Holds, in static fields guarded by the class lock, one binding of run owner, epoch and ownership
 * fingerprint with a 60 second activity window, plus the last acknowledged notice. polling
 * refreshes the binding while the caller is eligible and reports whether a poll matters. remaining
 * gives the milliseconds left, but only to a caller with the exact same binding. shouldAnnounce
 * and acknowledged hold back a repeat of the same identity and ready flag for the same binding
 * within 45 seconds.
 */
package ar.com.pelbefen.app;

/**
 * Runtime-only eligibility state for the manual assist availability poll.
 * It is kept in memory only.
 */
final class ScanManualAssistReadiness {
    static final long TTL_MS = 60_000L;

    private static String owner = "";
    private static long epoch;
    private static String fingerprint = "";
    private static String announcedKey = "";
    private static String announcedSignature = "";
    /**
     * -1 means nothing has been acknowledged yet, and shouldAnnounce then never suppresses.
     */
    private static long announcedAt = -1;
    /**
     * End of the activity window; 0 means the window is closed.
     */
    private static long until;

    private ScanManualAssistReadiness() { }

    /** Records an active request and reports whether a poll is relevant. */
    static synchronized boolean polling(
            String runOwner,
            long runEpoch,
            String ownershipFingerprint,
            boolean eligible,
            long now
    ) {
        // Checked against the binding held before this call, so an ineligible caller that matches
        // a live window still gets true.
        final boolean active = remaining(
                runOwner, runEpoch, ownershipFingerprint, now) > 0L;
        if (!eligible && !active) return false;
        owner = runOwner == null ? "" : runOwner;
        epoch = runEpoch;
        fingerprint = ownershipFingerprint == null ? "" : ownershipFingerprint;
        // An eligible call opens a fresh window of TTL_MS from now. An ineligible but active call
        // rebinds with until set to 0, closing the window, and returns true this one last time.
        until = eligible ? now + TTL_MS : 0L;
        return eligible || active;
    }

    /** Remaining local activity-timeout budget for one exact binding. */
    static synchronized long remaining(
            String runOwner,
            long runEpoch,
            String ownershipFingerprint,
            long now
    ) {
        // Requires a non-empty stored owner and fingerprint equal to the caller's, the same epoch,
        // and now within [until - TTL_MS, until). For example, a window opened at 10_000 ends at
        // 70_000, and a call at 30_000 returns 40_000.
        if (!owner.isEmpty() && owner.equals(runOwner) && epoch == runEpoch
                && !fingerprint.isEmpty() && fingerprint.equals(ownershipFingerprint)
                && now >= until - TTL_MS && now < until) {
            return until - now;
        }
        return 0L;
    }

    /** Suppresses only recent identical acknowledged notices. */
    static synchronized boolean shouldAnnounce(
            String runOwner,
            long runEpoch,
            String ownershipFingerprint,
            String identity,
            boolean ready,
            long now
    ) {
        final String key = bindingKey(
                runOwner, runEpoch, ownershipFingerprint);
        // Suppresses only when the binding key, identity and ready flag all match the last
        // acknowledgement and now is 0 to 44_999 ms after it; a clock earlier than announcedAt
        // announces again.
        if (key.equals(announcedKey)
                && (identity + ":" + ready).equals(announcedSignature)
                && announcedAt >= 0 && now >= announcedAt
                && now - announcedAt < 45_000L) return false;
        return true;
    }

    /** Records an acknowledged notice for the current binding. */
    static synchronized void acknowledged(
            String runOwner,
            long runEpoch,
            String ownershipFingerprint,
            String identity,
            boolean ready,
            long now
    ) {
        // Ignored unless the caller matches the binding currently held through polling.
        if (!owner.equals(runOwner) || epoch != runEpoch
                || !fingerprint.equals(ownershipFingerprint)) return;
        final String key = bindingKey(
                runOwner, runEpoch, ownershipFingerprint);
        // An older timestamp for the same key does not overwrite a newer acknowledgement.
        if (key.equals(announcedKey) && now < announcedAt) return;
        announcedKey = key;
        announcedSignature = identity + ":" + ready;
        announcedAt = now;
    }

    private static String bindingKey(
            String runOwner, long runEpoch, String ownershipFingerprint) {
        // Plain concatenation, so a null owner or fingerprint appears as the text "null".
        return runOwner + ":" + runEpoch + ":" + ownershipFingerprint;
    }
}
