/*
 * Predicates over a session probe result JSON object: whether it is a probe, a maintenance check,
 * an authenticated case result or worth a short retry, whether a route hint must be rejected,
 * which evidence label to keep, and whether a probe callback is still current.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Checks PJN session probe results. */
final class PjnSessionProbePolicy {
    static final String PUBLIC_HOME = "https://scw.pjn.gov.ar/scw/home.seam";

    private PjnSessionProbePolicy() {
    }

    static boolean publicMaintenanceCheck(JSONObject result) {
        return enabled(result)
                && result.optBoolean("pjnPublicMaintenanceOnly")
                && PUBLIC_HOME.equals(result.optString("url"));
    }

    /**
     * Here source is compared ignoring case and surrounding spaces, while authenticated requires
     * exactly "pjn".
     */
    static boolean enabled(JSONObject result) {
        return result != null
                && result.optBoolean("sessionProbeOnly")
                && "pjn".equalsIgnoreCase(result.optString("source", "").trim());
    }

    /**
     * True only when the caller had a case route hint and the result is not a session probe.
     */
    static boolean rejectRouteHint(JSONObject result, boolean caseRouteHint) {
        return caseRouteHint && !enabled(result);
    }

    static boolean authenticated(JSONObject result) {
        return result != null
                && result.optBoolean("ok")
                && (result.optBoolean("isCase") || result.optBoolean("caseDetected"))
                && "pjn".equals(result.optString("source", ""))
                && !PortalAccessResultPolicy.login(result, "pjn")
                && !PortalAccessResultPolicy.resourceDenied(result)
                && !result.optBoolean("identityMismatch")
                && !result.optBoolean("securityChallenge");
    }

    /**
     * Returns 250 ms to retry or 0 for no retry; a retry needs fewer than three sibling failures,
     * more than 250 ms left (now 1000 with deadline 1300 retries, deadline 1250 does not), and an
     * inconclusive, not ok result without login, denial, challenge or identity mismatch.
     */
    static long retryDelay(int siblingFailures, long now, long deadline, JSONObject result) {
        if (siblingFailures >= 3 || siblingFailures < 0
                || deadline <= now || deadline - now <= 250
                || result == null || !result.optBoolean("sessionProbeInconclusive")
                || result.optBoolean("ok")
                || PortalAccessResultPolicy.login(result, "pjn")
                || PortalAccessResultPolicy.resourceDenied(result)
                || result.optBoolean("securityChallenge")
                || result.optBoolean("identityMismatch")) return 0;
        return 250;
    }

    /**
     * Keeps only the five known evidence labels; anything else, null included, becomes empty.
     */
    static String evidence(String value) {
        return "dom-login".equals(value) || "case-dom".equals(value)
                || "portal_maintenance".equals(value) || "landing".equals(value)
                || "inconclusive".equals(value) ? value : "";
    }

    /**
     * A callback counts only for the active probe id and generation, while not destroyed, still
     * attached, and started before the deadline.
     */
    static boolean callbackCurrent(int probeId, int activeProbeId, int generation,
                                   int activeGeneration, boolean destroyed,
                                   boolean hasParent, long startedAt, long deadline) {
        return probeId == activeProbeId && generation == activeGeneration
                && !destroyed && hasParent && startedAt < deadline;
    }
}
