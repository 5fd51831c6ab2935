/*
 * Schedules automatic and manual retries of a cloud commit recovery, keeping all of its
 * bookkeeping as keys in a JSONObject state that callers change in place. A failure or a first
 * sighting sets the next allowed time, using a backoff that grows with the automatic attempt
 * count. start sends a request once that wait is over and counts it unless it was manual. expired
 * times out a request that has run for the whole window, and saved clears the schedule.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanCloudRecoveryPolicy {
    static final int MAX_AUTOMATIC = 3;
    static final String ATTEMPTS = "nativeCloudRecoveryAutomaticAttempts";
    static final String NEXT = "nativeCloudRecoveryNextAt";
    static final String MANUAL = "nativeCloudRecoveryManualPending";
    static final String STARTED = "nativeCloudRecoveryStartedAt";
    static final long WINDOW_MS = 15 * 60_000L;
    /**
     * Backoff steps of 5, 15 and 60 minutes, picked by the automatic attempt count.
     */
    private static final long[] DELAYS = {5 * 60_000L, 15 * 60_000L, 60 * 60_000L};
    private ScanCloudRecoveryPolicy() {}

    /**
     * Clamps the count into the table: 0 gives 5 minutes, 1 gives 15, and 2 or any higher count
     * such as 7 gives 60, while a negative count falls back to 5.
     */
    static long delayFor(JSONObject state) {
        return DELAYS[Math.max(0, Math.min(DELAYS.length - 1, state.optInt(ATTEMPTS, 0)))];
    }

    static void failed(JSONObject state, long now) throws Exception {
        state.put(NEXT, now + delayFor(state)).put(MANUAL, false);
        state.remove(STARTED);
    }

    /**
     * Makes a manual retry due at once. It returns false when the state is not recoverable, a
     * recovery is already requested, or a manual retry is already pending, so repeated taps change
     * nothing.
     */
    static boolean manual(JSONObject state, long now) throws Exception {
        if (!ScanCloudCommitRecovery.recoverable(state)
                || state.optBoolean("nativeCloudRecoveryRequested", false) || state.optBoolean(MANUAL, false)) return false;
        state.put(MANUAL, true).put(NEXT, now);
        ScanCloudCommitRecovery.touch(state, state.optString(
                "nativeCloudCommitState", "failed"), now);
        return true;
    }

    /**
     * A stored due time is only pulled earlier, never pushed later: with attempts 0 and a time
     * stored 2 hours ahead, it becomes now plus 5 minutes. Without one, the delay runs from the
     * last commit update, capped at now so that a future stamp cannot stretch the wait.
     */
    static boolean initializeFailure(JSONObject state, long now) throws Exception {
        if (!ScanCloudCommitRecovery.recoverable(state)
                || state.optBoolean("nativeCloudRecoveryRequested", false)) return false;
        if (state.has(NEXT)) {
            if (state.optLong(NEXT) > now + delayFor(state)) {
                state.put(NEXT, now + delayFor(state)); return true;
            }
            return false;
        }
        long anchor = Math.min(now, Math.max(0L,
                state.optLong("nativeCloudCommitUpdatedAt", state.optLong("updatedAt", now))));
        state.put(NEXT, anchor + delayFor(state)); return true;
    }

    static long remaining(JSONObject state, long now) {
        long next = state.optLong(NEXT, 0L);
        // Without a stored due time, the wait is counted from the last commit update: updated 2
        // minutes ago with attempts 0 leaves 3 minutes.
        if (next <= 0L) next = Math.max(0L, state.optLong("nativeCloudCommitUpdatedAt", now)) + delayFor(state);
        // Capping at the current delay keeps a far-future due time from blocking for longer than
        // one backoff step.
        return Math.max(0L, Math.min(delayFor(state), next - now));
    }

    static boolean eligible(JSONObject state) {
        return ScanCloudCommitRecovery.recoverable(state)
                && !state.optBoolean("nativeCloudRecoveryRequested", false)
                && (state.optBoolean(MANUAL, false)
                || state.optInt(ATTEMPTS, 0) < MAX_AUTOMATIC);
    }

    static boolean start(JSONObject state, long now) throws Exception {
        if (!eligible(state) || remaining(state, now) > 0L) return false;
        boolean manual = state.optBoolean(MANUAL, false);
        if (!ScanCloudCommitRecovery.request(state, state.getString("coordinationRunId"),
                state.optLong("nativeCloudCommitRevision", 0L), now)) return false;
        // Only automatic starts use up the MAX_AUTOMATIC budget, so manual starts can run past it.
        if (!manual) state.put(ATTEMPTS, state.optInt(ATTEMPTS, 0) + 1);
        state.put(MANUAL, false).put(STARTED, now);
        return true;
    }

    static boolean initializeRequested(JSONObject state, long now) throws Exception {
        if (state.optBoolean("nativeCloudRecoveryRequested", false)
                && state.optLong(STARTED, 0L) <= 0L) {
            state.put(STARTED, now); return true;
        }
        return false;
    }

    static boolean expired(JSONObject state, long now) {
        long started = state.optLong(STARTED, 0L);
        return state.optBoolean("nativeCloudRecoveryRequested", false) && started > 0L
                && (now - started >= WINDOW_MS || started - now > WINDOW_MS);
    }

    static void saved(JSONObject state) {
        state.remove(MANUAL);
        state.remove(NEXT);
        state.remove(STARTED);
    }
}
