/*
 * Decides whether a manual scan job whose coordination run has ended can be dismissed. retired
 * accepts only a job whose remote and current copies share a jobId starting with manual- and are
 * bound to the given session owner and credential. Their coordination run must also resolve
 * identically through ScanPresentationIdentity. It returns a dismissal record only when that run
 * is terminal in the running snapshot, and null otherwise. hasTerminal reports whether either run
 * slot is terminal at all.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ManualCoordinatedPresentation {

    private ManualCoordinatedPresentation() {}

    static boolean hasTerminal(JSONObject running) {
        return running != null
                && (terminal(running.optJSONObject("active_run"))
                || terminal(running.optJSONObject("latest_run")));
    }

    static JSONObject retired(JSONObject remote, JSONObject value,
                              JSONObject running, String sessionOwner,
                              String credential, boolean blocked, boolean remotePresent)
            throws Exception {
        // Setting blocked or remotePresent, or passing any null input, yields null.
        if (blocked || remotePresent || remote == null || value == null || running == null) {
            return null;
        }
        String remoteToken = remote.optString("jobId", "");
        String currentToken = value.optString("jobId", "");
        if (!remoteToken.startsWith("manual-") || !remoteToken.equals(currentToken)
                || !bound(remote, sessionOwner, credential) || !bound(value, sessionOwner, credential)) {
            return null;
        }
        // Automatic coordination is not dismissed here; a missing mode counts as manual.
        String run = value.optString("coordinationRunId", "").trim();
        if (run.isEmpty() || !run.equals(ScanPresentationIdentity
                .resolve(remote, value).optString("coordinationRunId", ""))
                || "automatic".equals(value.optString("coordinationMode", "manual"))) {
            return null;
        }
        boolean terminal = false;
        // A matching active_run that is not terminal still lets a latest_run with the same id
        // decide.
        for (String key : new String[]{"active_run", "latest_run"}) {
            JSONObject current = running.optJSONObject(key);
            if (current != null && run.equals(current.optString("id", ""))) {
                terminal = terminal(current);
                if (terminal) break;
            }
        }
        if (!terminal) return null;
        return new JSONObject().put("dismissed", true)
                .put("dismissedJobId", remoteToken)
                .put("retainedCoordinatedJobId", remoteToken)
                .put("ownerKey", sessionOwner)
                .put("credentialFingerprint", credential);
    }

    private static boolean bound(JSONObject value, String sessionOwner, String credential) {
        return ManualScanPolicy.sessionMatches(value.optString("ownerKey", ""),
                value.optString("credentialFingerprint", ""), sessionOwner, credential);
    }

    /**
     * Only these four statuses count as finished; any other or missing status does not.
     */
    private static boolean terminal(JSONObject run) {
        if (run == null) return false;
        String status = run.optString("status", "");
        return "completed".equals(status) || "completed_with_errors".equals(status)
                || "failed".equals(status) || "canceled".equals(status);
    }
}
