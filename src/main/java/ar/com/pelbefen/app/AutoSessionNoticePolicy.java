/*
 * Small decision helpers for automatic sessions. hasSessionIssues scans a JSON run summary for any
 * sign that the portal login or session needs attention. The other two methods reduce boolean
 * state to whether a login prompt may appear and how a run ended.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoSessionNoticePolicy {
    private AutoSessionNoticePolicy() {}

    static boolean hasSessionIssues(JSONObject summary) {
        if (summary == null) return false;
        // && binds tighter than ||, so loginFailures counts only when it is present and non-empty.
        // After these summary-level flags, each object record in the four lists is checked, then
        // the summary's own status and error code. Non-object entries are skipped.
        if (summary.optBoolean("loginRequired", false)
                || !summary.optString("loginSource", "").isEmpty()
                || summary.optJSONArray("loginFailures") != null
                && summary.optJSONArray("loginFailures").length() > 0) {
            return true;
        }
        String[] lists = {"tasks", "failures", "failureDetails", "retryCases"};
        for (String listName : lists) {
            JSONArray list = summary.optJSONArray(listName);
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject record = list.optJSONObject(i);
                if (record == null) continue;
                if (sessionCode(record.optString("error_code", ""))
                        || sessionCode(record.optString("last_error_code", ""))
                        || sessionCode(record.optString("lastErrorCode", ""))
                        || sessionCode(record.optString("kind", ""))
                        || record.optBoolean("loginRequired", false)) return true;
            }
        }
        return sessionCode(summary.optString("status", ""))
                || sessionCode(summary.optString("error_code", ""));
    }

    /**
     * Both the hyphen and underscore spellings of login-required match. Anything else, including
     * an empty string, is not a session code.
     */
    private static boolean sessionCode(String code) {
        return "login-required".equals(code) || "login_required".equals(code)
                || "portal_unavailable".equals(code)
                || "portal_session_closed".equals(code)
                || "session_closed".equals(code)
                || "session_expired".equals(code);
    }

    static boolean mayShowLogin(boolean requiresLogin, boolean stillAllowed) {
        return !requiresLogin || stillAllowed;
    }

    /**
     * Returns 2 when the session was cancelled and either no login was needed, the session was
     * still allowed, or the owner was not allowed. Otherwise it returns 1 for a completed run with
     * pending items and 0 for the rest. Example: cancelled, login needed, session not allowed and
     * owner allowed gives 0 or 1, never 2.
     */
    static int terminalKind(boolean requiresLogin, boolean sessionAllowed,
        boolean ownerAllowed, boolean sessionCancelled,
        boolean completed, int pendingCount) {
        if (sessionCancelled && (!requiresLogin || sessionAllowed || !ownerAllowed)) {
            return 2;
        }
        return completed && pendingCount > 0 ? 1 : 0;
    }
}
