package ar.com.pelbefen.app;

/**
 * Pure policies that do not depend on Android WebView or network state.
 */
final class MevCaseDiscoveryPolicy {
    private MevCaseDiscoveryPolicy() { }

    /**
     * Commit-time discovery requires every flag and a positive session epoch that
     * differs from the validated one.
     */
    static boolean shouldProbeAtCommit(String source,
            boolean committedIdentity,
            boolean caseIdUnknown,
            boolean viewerActive,
            boolean discoveryEnabled,
            long sessionEpoch, long validatedEpoch) {
        // source is compared exactly, without trimming or case folding, so "MEV" never probes. An
        // epoch of zero or less never probes either.
        return "mev".equals(source)
                && committedIdentity && caseIdUnknown
                && viewerActive && discoveryEnabled
                && sessionEpoch > 0 && sessionEpoch != validatedEpoch;
    }

    static String discoveryMode(String source, boolean caseIdUnknown) {
        // Only MEV with an unknown case id uses identity mode; every other combination detects.
        return "mev".equals(source) && caseIdUnknown
                ? "identity" : "detect";
    }

    /**
     * Both results must be verified and carry the same non-empty case id.
     */
    static boolean sameVerifiedCase(boolean responseVerified, boolean liveVerified,
            String responseCaseId, String liveCaseId) {
        // A null liveCaseId fails through equals.
        return responseVerified && liveVerified
                && responseCaseId != null && !responseCaseId.isEmpty()
                && responseCaseId.equals(liveCaseId);
    }
}
