/*
 * Pure rules over the usage records that DocumentExportUsage stores. create validates an incoming
 * export and builds a minimal record, matches compares the binding fields, and body builds the
 * request for reserve, confirm or cancel. renewExpired and schedule return updated copies rather
 * than editing their input. mayRetry, retryable, errorCode, explicitlyExpired and accepted
 * interpret time limits and server replies, so the caller can decide whether to retry, close or
 * renew.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

import org.json.JSONObject;

final class DocumentExportUsagePolicy {
  /**
   * At most nine reconcile attempts, all within 24 hours (86,400,000 ms) of the action being
   * scheduled; see mayRetry.
   */
  static final int MAX_ATTEMPTS = 9;
  static final long RECONCILE_WINDOW_MS = 24L * 60L * 60L * 1000L;

  private DocumentExportUsagePolicy() {}

  static JSONObject create(JSONObject pending, long nowMs) throws IOException {
    try {
      JSONObject export = pending.getJSONObject("request");
      // usageRequired defaults to true, so only an explicit false skips tracking and returns null.
      if (!export.optBoolean("usageRequired", true)) return null;
      String original = pending.getString("jobId");
      JSONObject usage = export.getJSONObject("usagePayload");
      JSONObject guard = pending.getJSONObject("guardSnapshot");
      String fingerprint = usage.getString("payload_fingerprint");
      String mode = usage.getString("pdf_output_mode");
      int movements = usage.getInt("movement_count");
      JSONObject clean;
      // Job ids must be 16 to 128 characters starting with a letter or digit; the fingerprint must
      // be 64 lowercase hex and agree with the request copy; the mode must be original or branded
      // and the movement count 1 to 100000; the guard needs an owner, a hex credential fingerprint
      // and a non-negative epoch.
      if (!original.matches("^[A-Za-z0-9][A-Za-z0-9._:-]{15,127}$") ||
          !original.equals(export.getString("jobId")) || !fingerprint.matches("^[a-f0-9]{64}$") ||
          !fingerprint.equals(export.getString("payloadFingerprint")) ||
          (!"original".equals(mode) && !"branded".equals(mode)) ||
          movements < 1 || movements > 100000 ||
          guard.optString("ownerKey", "").isEmpty() ||
          !guard.optString("credentialFingerprint", "").matches("^[a-f0-9]{64}$") ||
          guard.optLong("accountEpoch", -1L) < 0)
        throw new IOException("pdf_usage_binding_invalid");
      // Only the validated fields are copied; effectiveJobId starts equal to the original id, and
      // the record starts idle with no action and zero attempts.
      clean = new JSONObject()
          .put("schema", 1)
          .put("originalJobId", original)
          .put("effectiveJobId", original)
          .put("usagePayload", new JSONObject()
              .put("movement_count", movements)
              .put("pdf_output_mode", mode)
              .put("payload_fingerprint", fingerprint))
          .put("guardSnapshot", new JSONObject()
              .put("ownerKey", guard.getString("ownerKey"))
              .put("credentialFingerprint", guard.getString("credentialFingerprint"))
              .put("accountEpoch", guard.getLong("accountEpoch")))
          .put("generation", 0)
          .put("createdAt", nowMs)
          .put("updatedAt", nowMs)
          .put("action", "")
          .put("state", "idle")
          .put("attempts", 0);
      return clean;
    } catch (IOException exception) {
      throw exception;
    } catch (Exception exception) {
      throw new IOException("pdf_usage_binding_invalid");
    }
  }

  static boolean matches(JSONObject record, JSONObject pending) {
    if (record == null || pending == null) return false;
    JSONObject left = record.optJSONObject("guardSnapshot");
    JSONObject right = pending.optJSONObject("guardSnapshot");
    JSONObject leftUsage = record.optJSONObject("usagePayload");
    JSONObject rightUsage = pending.optJSONObject("usagePayload");
    // The defaults differ on each side, -1 against -2, so a numeric field missing from both
    // objects never counts as equal.
    return left != null && right != null && leftUsage != null && rightUsage != null &&
        record.optString("originalJobId").equals(pending.optString("originalJobId")) &&
        left.optString("ownerKey").equals(right.optString("ownerKey")) &&
        left.optString("credentialFingerprint").equals(
            right.optString("credentialFingerprint")) &&
        left.optLong("accountEpoch", -1L) == right.optLong("accountEpoch", -2L) &&
        leftUsage.optInt("movement_count", -1) ==
            rightUsage.optInt("movement_count", -2) &&
        leftUsage.optString("pdf_output_mode").equals(
            rightUsage.optString("pdf_output_mode")) &&
        leftUsage.optString("payload_fingerprint").equals(
            rightUsage.optString("payload_fingerprint"));
  }

  /**
   * Sends effectiveJobId, so after a renewal every operation targets the replacement id; only
   * cancel carries a reason.
   */
  static JSONObject body(JSONObject record, String operation)
      throws IOException {
    if (!"reserve".equals(operation) && !"confirm".equals(operation) &&
        !"cancel".equals(operation))
      throw new IOException("pdf_usage_operation_invalid");
    try {
      JSONObject usage = record.getJSONObject("usagePayload");
      JSONObject body = new JSONObject()
          .put("operation", operation)
          .put("job_id", record.getString("effectiveJobId"))
          .put("movement_count", usage.getInt("movement_count"))
          .put("pdf_output_mode", usage.getString("pdf_output_mode"))
          .put("payload_fingerprint", usage.getString("payload_fingerprint"));
      if ("cancel".equals(operation))
        body.put("reason", "native_background_export_closed");
      return body;
    } catch (Exception exception) {
      throw new IOException("pdf_usage_binding_invalid");
    }
  }

  static JSONObject renewExpired(JSONObject record, String expectedJobId,
      String replacementId, long updatedAt) throws IOException {
    if (!record.optString("action", "").isEmpty())
      throw new IOException("pdf_usage_already_closed");
    if (!replacementId.matches("^[A-Za-z0-9][A-Za-z0-9._:-]{15,127}$") ||
        replacementId.equals(expectedJobId))
      throw new IOException("pdf_usage_replacement_invalid");
    try {
      // Works on a copy made by a JSON round trip; if the effective id has already moved past
      // expectedJobId, the copy is returned unchanged, so two callers renewing the same expiry
      // bump generation only once.
      JSONObject updated = new JSONObject(record.toString());
      if (!expectedJobId.equals(updated.optString("effectiveJobId", "")))
        return updated;
      return updated
          .put("effectiveJobId", replacementId)
          .put("generation", record.optInt("generation", 0) + 1)
          .put("updatedAt", updatedAt);
    } catch (Exception exception) {
      throw new IOException("pdf_usage_record_invalid");
    }
  }

  static JSONObject schedule(JSONObject record, String action, long nowMs)
      throws IOException {
    if (!"confirm".equals(action) && !"cancel".equals(action))
      throw new IOException("pdf_usage_action_invalid");
    // An action can be set only once: asking for the same one again returns an unchanged copy, and
    // asking for the other is a conflict; setting it resets attempts and starts the retry window
    // at actionAt.
    String current = record.optString("action", "");
    if (!current.isEmpty() && !current.equals(action))
      throw new IOException("pdf_usage_outcome_conflict");
    try {
      JSONObject updated = new JSONObject(record.toString());
      if (!current.isEmpty()) return updated; // repeated outcome is idempotent
      return updated
          .put("action", action)
          .put("actionAt", nowMs)
          .put("attempts", 0)
          .put("state", "pending")
          .put("updatedAt", nowMs);
    } catch (Exception exception) {
      throw new IOException("pdf_usage_record_invalid");
    }
  }

  static boolean mayRetry(JSONObject record, long nowMs) {
    long actionAt = record.optLong("actionAt", 0L);
    // actionAt must be positive and not in the future, so a clock moved backwards stops retries.
    // With actionAt 1,000, a now of 86,400,999 gives a difference of 86,399,999, still allowed;
    // one millisecond later it is not.
    return "pending".equals(record.optString("state", "")) && actionAt > 0 &&
        nowMs >= actionAt && nowMs - actionAt < RECONCILE_WINDOW_MS &&
        record.optInt("attempts", 0) < MAX_ATTEMPTS;
  }

  static boolean retryable(int status) {
    // Status 0, 408, 425, 429 and any 5xx count as transient.
    return status == 0 || status == 408 || status == 425 || status == 429 ||
        status >= 500;
  }

  static String errorCode(JSONObject payload) {
    if (payload == null) return "";
    Object error = payload.opt("error");
    // Looks at error.code, then a string error, then a top-level code; anything outside 1 to 96
    // characters of lowercase letters, digits, _, : or - becomes empty, so {"error":"Bad Request"}
    // yields an empty code.
    String code = error instanceof JSONObject
        ? ((JSONObject) error).optString("code", "") :
        error instanceof String ? (String) error : payload.optString("code", "");
    return code.matches("^[a-z0-9_:-]{1,96}$") ? code : "";
  }

  // A 409 counts as expired only when the server names usage_job_expired.
  static boolean explicitlyExpired(int status, JSONObject payload) {
    return status == 409 && "usage_job_expired".equals(errorCode(payload));
  }

  static boolean accepted(String action, String jobId, int status,
      JSONObject payload) {
    // Success needs a 2xx status, ok true, and a usage_job whose id equals jobId, found either at
    // the top level or inside a decision that is allowed.
    if (status < 200 || status >= 300 || payload == null ||
        !payload.optBoolean("ok", false)) return false;
    JSONObject usage = payload.optJSONObject("usage_job");
    if (usage == null && payload.optJSONObject("decision") != null) {
      JSONObject decision = payload.optJSONObject("decision");
      if (!decision.optBoolean("allowed", false)) return false;
      usage = decision.optJSONObject("usage_job");
    }
    if (usage == null || !jobId.equals(usage.optString("id", ""))) return false;
    String state = usage.optString("status", "");
    // Later states also count as success: a reserve is accepted if the job is already confirmed or
    // consumed, and a cancel if the job has expired or been rejected.
    if ("reserve".equals(action))
      return "reserved".equals(state) || "confirmed".equals(state) ||
          "consumed".equals(state);
    if ("confirm".equals(action))
      return "confirmed".equals(state) || "consumed".equals(state);
    if ("cancel".equals(action))
      return "canceled".equals(state) || "expired".equals(state) ||
          "rejected".equals(state);
    return false;
  }
}
