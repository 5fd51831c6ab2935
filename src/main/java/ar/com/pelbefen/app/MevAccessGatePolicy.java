package ar.com.pelbefen.app;

import java.util.Locale;

/** Fail-closed wait predicate for official SCBA loads before MEV validation. */
final class MevAccessGatePolicy {
    enum Decision { CONTINUE, WAIT, ACCESS_PENDING, LOGIN_REQUIRED }

    private MevAccessGatePolicy() {}

    /**
     * Returns WAIT while an official MEV page is still loading, has pending requests or
     * shows human verification; ACCESS_PENDING once the deadline has passed.
     */
    static Decision decide(String source, String url, String host, int port,
            String title, String embeddedText, boolean detectedLogin,
            boolean acceptEmbeddedText, boolean loading,
            boolean hasPendingRequest, long now, long deadline) {
        // Anything other than an official MEV location passes through. The source is compared
        // trimmed and case-insensitively.
        if (!"mev".equals(normalize(source))
                || !PortalPolicy.isOfficialMevLocation(url, host, port)) {
            return Decision.CONTINUE;
        }
        // A detected login or the login URI requires signing in again.
        if (detectedLogin || PortalPolicy.isMevLoginUri(url, host, port, title)) {
            return Decision.LOGIN_REQUIRED;
        }
        // Title and embedded text are checked separately. Accepted embedded text can then be
        // ignored while a title challenge still holds.
        boolean titleChallenge = PortalPolicy.isMevHumanVerificationLocation(
                url, host, port, title, "");
        boolean embeddedChallenge = PortalPolicy.isMevHumanVerificationLocation(
                url, host, port, "", embeddedText);
        boolean live = loading || hasPendingRequest || titleChallenge
                || (!acceptEmbeddedText && embeddedChallenge);
        if (live) {
            // A deadline of zero or less waits indefinitely. When now equals the deadline, the
            // result is already ACCESS_PENDING.
            return deadline > 0 && now >= deadline ? Decision.ACCESS_PENDING : Decision.WAIT;
        }
        return Decision.CONTINUE;
    }

    private static String normalize(String source) {
        return source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
    }
}
