/*
 * Turns job, run, request, maintenance and portal identifiers into tagged intent strings such as
 * "manual:", "run:", "scan:", "maintenance:", "assist:" or a "portal:" id. Every builder checks
 * its inputs against fixed character patterns first and returns an empty string to mean rejection,
 * so callers test for emptiness rather than null. The context-based scan overload adds checks
 * against stored job data and the live session binding before delegating to the pure scan builder.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;

final class CourtLoginIntent {
    private CourtLoginIntent() {}

    /**
     * Colons are allowed here, so "abc:1" yields "manual:abc:1"; null, empty or over-120-character
     * ids yield "".
     */
    static String manual(String requestId) {
        return valid(requestId, true) ? "manual:" + requestId : "";
    }

    /**
     * The result must echo the same jobId. A manual request id wins over a coordination run id,
     * which wins over a plain scan: {jobId:"j1", coordinationRunId:"r-2"} gives "run:r-2".
     */
    static String scan(String jobId, JSONObject result) {
        if (!valid(jobId, false) || result == null
                || !jobId.equals(result.optString("jobId", ""))) {
            return "";
        }
        String requestId = result.optString("manualStartRequestId", "");
        if (!requestId.isEmpty()) return manual(requestId);
        String runId = result.optString("coordinationRunId", "");
        // An invalid run id yields "" instead of falling back to "scan:".
        if (!runId.isEmpty()) return valid(runId, false) ? "run:" + runId : "";
        return "scan:" + jobId;
    }

    // Builds the intent for a stored job that is still unfinished and owned by the
    // expected session; the session binding is checked both before and after reading it.
    static String scan(
            Context context, String jobId, String expectedOwnerKey, long expectedAccountEpoch) {
        if (context == null || !valid(jobId, false) || expectedOwnerKey == null
                || expectedOwnerKey.isEmpty() || expectedAccountEpoch < 0) {
            return "";
        }
        Context appContext = context.getApplicationContext();
        try {
            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                    appContext, expectedOwnerKey, expectedAccountEpoch, false)) {
                return "";
            }
            // A null or failing read ends in the catch below, which returns "".
            JSONObject result = ScanResultStore.readJob(appContext, jobId);
            if (!expectedOwnerKey.equals(result.optString("ownerKey", ""))
                    || !ManualScanManager.sessionMatches(appContext, result)) {
                return "";
            }
            // Status is trimmed and lowercased, so " Completed " is treated as terminal and
            // rejected.
            String status = result.optString("status", "").trim().toLowerCase(Locale.ROOT);
            if (result.optBoolean("canceled", false)
                    || Arrays.asList("completed", "canceled", "preempted").contains(status)) {
                return "";
            }
            String intent = scan(jobId, result);
            // Rechecked after building so that a session switch during the read discards the
            // intent.
            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                            appContext, expectedOwnerKey, expectedAccountEpoch, false)
                    || !ManualScanManager.sessionMatches(appContext, result)) {
                return "";
            }
            return intent;
        } catch (Exception ignored) {
            return "";
        }
    }

    /**
     * The source must be exactly one of the three lowercase names and the count positive: ("mev",
     * 3) gives "maintenance:mev:3".
     */
    static String maintenance(String source, long candidateCount) {
        return candidateCount > 0 && Arrays.asList("pjn", "mev", "eje").contains(source)
                ? "maintenance:" + source + ":" + candidateCount : "";
    }

    /**
     * Both ids must be hyphenated hex UUIDs; runId must be non-null but may be empty. A non-empty
     * runId takes precedence and the assist id is dropped from the result.
     */
    static String assistance(String assistRequestId, String runId) {
        boolean assistanceId = assistRequestId != null
                && assistRequestId.matches(
                        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");
        boolean optionalRunId = runId != null
                && (runId.isEmpty() || runId.matches(
                        "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}"));
        if (!assistanceId || !optionalRunId) return "";
        return (runId.isEmpty() ? "assist:" + assistRequestId : "run:" + runId);
    }

    // Accepts only a "portal:" prefixed UUID and returns it unchanged.
    static String independent(String linkId) {
        return linkId != null && linkId.matches(
                "portal:[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}")
                ? linkId : "";
    }

    /**
     * Allows 1 to 120 letters, digits, dots, underscores and hyphens, plus colons when allowPrefix
     * is set; null is rejected.
     */
    private static boolean valid(String value, boolean allowPrefix) {
        return value != null && value.matches(allowPrefix ? "[A-Za-z0-9._:-]{1,120}" : "[A-Za-z0-9._-]{1,120}");
    }
}
