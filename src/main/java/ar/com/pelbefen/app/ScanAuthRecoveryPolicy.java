/*
 * Makes the static decisions for court-login recovery: whether a local session check is fresh,
 * whether a run still has work for a source, whether a server lacks the recovery feature, which
 * sources are due, how long a grant stays valid, and which outcome to report. Timestamps are read
 * through ScanAssistWakePolicy.time, so unparsable values become 0.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAuthRecoveryPolicy {
  private ScanAuthRecoveryPolicy() {}
  static boolean recentLocalSession(JSONObject status, long now) {
    if (status == null || !"authenticated".equals(status.optString("state"))) return false;
    long checkedAt = ScanAssistWakePolicy.time(status.optString("checked_at"));
    // Fresh means checked_at lies 0 to 60000 ms before now; an unparsable checked_at becomes 0 and
    // fails against any current wall-clock now.
    return now - checkedAt >= 0 && now - checkedAt <= 60_000L;
  }
  static boolean hasAutomaticTask(JSONObject run, String source) {
    if (!Arrays.asList("pending", "running").contains(run.optString("status"))) return false;
    JSONArray tasks = run.optJSONArray("tasks");
    // A run with no tasks key counts as having work; a tasks value that is not an array returns
    // false.
    if (tasks == null) return !run.has("tasks");
    for (int index = 0; index < tasks.length(); index++) {
      JSONObject task = tasks.optJSONObject(index);
      // Only the first task naming the source decides; later duplicates are ignored.
      if (task != null && source.equals(task.optString("source"))) {
        return Arrays.asList("pending", "claimed", "running", "login_required", "failed_retryable")
          .contains(task.optString("status"));
      }
    }
    return false;
  }
  static boolean unsupportedInitial(int status, JSONObject body) {
    if (body == null) return false;
    // True for an explicit false flag with error auth_recovery_unavailable, or a 404 without the
    // flag whose error is "No encontrado".
    return (Boolean.FALSE.equals(body.opt("auth_recovery_v1"))
      && "auth_recovery_unavailable".equals(body.optString("error")))
      || (status == 404 && !body.has("auth_recovery_v1")
        && "No encontrado".equals(body.optString("error")));
  }
  static boolean legacyHelperTicket(JSONObject body) {
    return body != null && (!body.has("auth_recovery_v1")
      || Boolean.FALSE.equals(body.opt("auth_recovery_v1")));
  }
  static boolean recoverable(String state) {
    return Arrays.asList("available", "voluntary-logout", "backoff", "attempt-limit").contains(state);
  }
  static JSONArray availableSources(JSONArray sources, long now) throws Exception {
    JSONArray selected = new JSONArray();
    for (int index = 0; sources != null && index < sources.length(); index++) {
      JSONObject source = sources.optJSONObject(index);
      if (source == null || !Arrays.asList("pjn", "mev", "eje").contains(source.optString("source"))) continue;
      // A missing not_before defaults to Long.MAX_VALUE, so such sources are skipped; duplicate
      // entries are kept.
      if (source.optLong("not_before", Long.MAX_VALUE) > now) continue;
      selected.put(source.getString("source"));
    }
    return selected;
  }
  static long remaining(JSONObject grant, String deviceId, String ticketId, String source, String mode, long now) {
    // Ids must match the caller's, the token must be 32 to 240 characters, and the grant may span
    // at most one minute. Example: issued 10:00:00Z, expires 10:00:45Z, now 10:00:10Z returns
    // 35000.
    if (grant == null || !ScanAssistWakePolicy.uuid(grant.optString("id"))
      || !deviceId.equals(grant.optString("device_id"))
      || !ticketId.equals(grant.optString("request_id"))
      || !source.equals(grant.optString("source")) || !mode.equals(grant.optString("mode"))
      || grant.optString("token").length() < 32 || grant.optString("token").length() > 240) return 0L;
    long issued = ScanAssistWakePolicy.time(grant.optString("issued_at"));
    long expires = ScanAssistWakePolicy.time(grant.optString("expires_at"));
    if (issued <= 0 || now < issued || expires <= now || expires - issued > 60_000L) return 0L;
    return expires - now;
  }
  static String outcome(CourtAutoLoginController.RecoveryResult result, boolean authenticated) {
    if (authenticated) return "authenticated";
    if (result == null) return "uncertain";
    // Only a rejected status after credentials were dispatched counts as definitive; a missing
    // result stays uncertain.
    if (!result.credentialDispatchStarted) return "not_dispatched";
    return "rejected".equals(result.status) ? "definitive_failure" : "uncertain";
  }
}
