package ar.com.pelbefen.app;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Decides how many new court movements a manual scan found and whether that deserves a system
 * notification. The count comes from the scan status, but only when an earlier baseline existed,
 * so a first scan of a case never counts its whole history as new.
 */
final class ManualScanNoveltyPolicy {
  private ManualScanNoveltyPolicy() {}

  /**
   * Counts new movements only for a successful scan that stopped at a known movement
   * and had a baseline; otherwise yields zero.
   */
  static int newMovementCount(JSONObject progress, JSONObject status) {
    if (progress == null || status == null || !status.optBoolean("ok", false)
        || status.optBoolean("loginRequired", false)
        || !status.optBoolean("stoppedAtKnown", false)) {
      return 0;
    }
    JSONArray knownKeys = progress.optJSONArray("knownMovementKeys");
    // A baseline is a non-blank latest movement key or at least one known key; either one is
    // enough.
    boolean hasBaseline = !progress.optString("latestMovementKey", "").trim().isEmpty()
        || (knownKeys != null && knownKeys.length() > 0);
    if (!hasBaseline) return 0;
    // Every movement returned by a scan that stopped at a known movement is counted as new.
    JSONArray movements = movements(status);
    return movements == null ? 0 : Math.max(0, movements.length());
  }

  static boolean shouldPostSystemNotification(
      String outcome, int newMovementCount, boolean appInForeground, boolean alreadySent) {
    // Outcome is trimmed and lower-cased, so " Partial " qualifies just like "completed".
    String normalized = outcome == null ? "" : outcome.trim().toLowerCase(Locale.ROOT);
    return !alreadySent
        && newMovementCount > 0
        && !appInForeground
        && ("completed".equals(normalized) || "partial".equals(normalized));
  }

  private static JSONArray movements(JSONObject status) {
    JSONArray direct = status.optJSONArray("movements");
    // A top-level movements array wins even when empty; the nested case array is read only when
    // the top-level one is missing.
    if (direct != null) return direct;
    JSONObject caso = status.optJSONObject("case");
    return caso == null ? null : caso.optJSONArray("movements");
  }
}
