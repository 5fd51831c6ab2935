/*
 * Pure checks on a job checkpoint JSON that decide whether a stopped export may resume and whether
 * its acquisitions must be kept. Both require schema 1, a checkpoint that is not invalidated and
 * an unexpired expiry time.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Small pure predicates for checkpoint resume and retention rules. */
final class DocumentExportResumePolicy {
  private DocumentExportResumePolicy() {}

  /** Whether an interrupted or failed checkpoint can still be resumed. */
  static boolean resumable(JSONObject checkpoint, long now) {
    // A missing checkpointExpiresAt reads as 0, so it counts as expired.
    if (checkpoint == null || checkpoint.optInt("checkpointSchema") != 1 ||
        checkpoint.optBoolean("checkpointInvalidated") ||
        checkpoint.optLong("checkpointExpiresAt") <= now) return false;
    String status = checkpoint.optString("status");
    if (!"interrupted".equals(status) && !"failed".equals(status)) return false;
    JSONObject result = checkpoint.optJSONObject("result");
    // Resume requires that nothing was prepared and that the recorded result shows no delivery;
    // for example {ok:false, saved:0} qualifies, while saved:1 or shared:true does not.
    return !checkpoint.has("prepared") &&
        !checkpoint.optBoolean("redeliveryBlocked") &&
        (result == null || (!result.optBoolean("outcomeUnknown") &&
        !result.optBoolean("ok") && result.optInt("saved") == 0 && !result.optBoolean("shared")));
  }

  /** Whether the checkpoint's acquisitions must still be retained. */
  static boolean retainsAcquisitions(JSONObject checkpoint, long now) {
    // Queued and running checkpoints are kept as well as resumable ones.
    return checkpoint != null && checkpoint.optInt("checkpointSchema") == 1 &&
        !checkpoint.optBoolean("checkpointInvalidated") &&
        checkpoint.optLong("checkpointExpiresAt") > now &&
        ("queued".equals(checkpoint.optString("status")) ||
            "running".equals(checkpoint.optString("status")) ||
            resumable(checkpoint, now));
  }
}
