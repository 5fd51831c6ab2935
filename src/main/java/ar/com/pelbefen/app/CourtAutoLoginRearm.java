package ar.com.pelbefen.app;

final class CourtAutoLoginRearm {
    private CourtAutoLoginRearm() {}

    /**
     * A negative lastAttemptMillis means no attempt is recorded and blocks rearming. So does a
     * clock that has not moved past that attempt.
     */
    static boolean mayRearm(boolean enabled, String previousState, String currentState,
            long lastAttemptMillis, long nowMillis, boolean hasCredentials) {
        // A login form that reappears after one of these states allows a new attempt.
        return hasCredentials && enabled && "form".equals(currentState)
                && lastAttemptMillis >= 0 && nowMillis > lastAttemptMillis
                && ("authenticated".equals(previousState) || "transient".equals(previousState)
                || "inconclusive".equals(previousState)
                || "admission-busy".equals(previousState));
    }
}
