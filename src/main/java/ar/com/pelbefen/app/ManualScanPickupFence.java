/*
 * Lets at most one manual-scan worker own a manual job by recording that worker's id and a yield
 * flag in a mutable state object. queued stamps an id and clears the yield, bind lets only that id
 * claim the job, yield marks the bound worker as having stepped aside, and pending says whether an
 * unyielded job still has cases left. Each of bind, yield and pending first requires state and
 * current to name the same manual job, owner and credential.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ManualScanPickupFence {
  /**
   * Thrown by requireAvailable with a fixed message when a manual worker is already running.
   */
  static final class Pending extends IllegalStateException {
    Pending() { super("scan_manual_worker_pending"); }
  }

  static void requireAvailable(boolean manualWorkerRunning) {
    if (manualWorkerRunning) throw new Pending();
  }

  /**
   * Overwrites any earlier id, and removing manualWorkerYielded lets the new worker bind even
   * after a previous one yielded.
   */
  static void queued(JSONObject state, String workId) throws JSONException {
    if (state==null || workId==null || workId.isEmpty()) throw new IllegalArgumentException("scan_manual_work_intent");
    state.put("manualWorkerWorkId", workId);
    state.remove("manualWorkerYielded");
  }

  /**
   * Example: with no stored id, workId "w1" is stored and true is returned. Later "w1" returns
   * true again and "w2" returns false. Any id returns false once the job has yielded.
   */
  static boolean bind(JSONObject state, JSONObject current, String workId, String ownerKey, String credentialFingerprint) throws JSONException {
    if (!sameJob(state, current, ownerKey, credentialFingerprint) || workId==null || workId.isEmpty() || state.optBoolean("manualWorkerYielded", false)) return false;
    String existing = state.optString("manualWorkerWorkId", "");
    if (!existing.isEmpty() && !existing.equals(workId)) return false;
    if (existing.isEmpty()) state.put("manualWorkerWorkId", workId);
    return true;
  }

  /**
   * Only the worker whose id is stored may yield. The stored id is kept, so bind still refuses
   * other ids afterwards.
   */
  static boolean yield(JSONObject state, JSONObject current, String workId, String ownerKey, String credentialFingerprint) throws JSONException {
    if (!sameJob(state, current, ownerKey, credentialFingerprint) || workId==null || workId.isEmpty() || !workId.equals(state.optString("manualWorkerWorkId", ""))) return false;
    state.put("manualWorkerYielded", true);
    return true;
  }

  static boolean pending(JSONObject state, JSONObject current, String ownerKey, String credentialFingerprint) {
    if (!sameJob(state, current, ownerKey, credentialFingerprint) || state.optBoolean("manualWorkerYielded", false)) return false;
    String phase = state.optString("status", "");
    // The state's status must be one of these in-progress phases. An empty or unlisted status
    // means nothing is pending.
    if (!Arrays.asList("queued","waiting-session","running","preflight","session-check","session-recovery","session-ok","loading","scanning",
        "case","case-done","case-skipped","failed-item","skipping","interrupted").contains(phase)) return false;
    if (current.optBoolean("canceled", false) || current.optBoolean("coordinationSyncPending", false)) return false;
    if (Arrays.asList("paused","pausing","completed","partial","failed","error","canceled","preempted","login-required").contains(current.optString("status", ""))) return false;
    JSONArray cases = current.optJSONArray("cases");
    // The job is pending while unscanned cases remain. For example, with 3 cases, index 2 is
    // pending and index 3 is not. A missing index counts as 0.
    return cases!=null && current.optInt("index", 0) < cases.length();
  }

  /**
   * Both objects must share a jobId starting with "manual-", plus non-empty owner key and
   * credential fingerprint values equal on both sides.
   */
  private static boolean sameJob(JSONObject state, JSONObject current, String ownerKey, String credentialFingerprint) {
    if (state==null || current==null || ownerKey==null || ownerKey.isEmpty() || credentialFingerprint==null || credentialFingerprint.isEmpty()) return false;
    String jobId = state.optString("jobId", "");
    return jobId.startsWith("manual-") && jobId.equals(current.optString("jobId", ""))
        && ownerKey.equals(state.optString("ownerKey", "")) && ownerKey.equals(current.optString("ownerKey", ""))
        && credentialFingerprint.equals(state.optString("credentialFingerprint", ""))
        && credentialFingerprint.equals(current.optString("credentialFingerprint", ""));
  }
}
