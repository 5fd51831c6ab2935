/*
 * Static rules over export job JSON: which completed exports are still available or may be
 * delivered again, which must not be evicted, and which to evict oldest-first so retained bytes
 * stay within MAX_RETAINED_BYTES. delivered feeds redeliverable and evictionState, and
 * evictionState feeds prunable. It also deletes temporary files with confirmation and reduces a
 * portal URL to a form without credentials, or to "".
 */
package ar.com.pelbefen.app;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Pure rules for completed-export retention on bounded device storage. */
final class DocumentExportRetentionPolicy {
  /**
   * 512 MiB, that is 536,870,912 bytes.
   */
  static final long MAX_RETAINED_BYTES = 512L * 1024L * 1024L;

  private DocumentExportRetentionPolicy() {}

  static boolean available(String status, long expiresAt, long now, long bytes) {
    // A non-positive expiresAt or byte count makes the export unavailable whatever its status.
    return ("ready".equals(status) || "completed".equals(status)) && bytes > 0 &&
        expiresAt > 0 && !DocumentExportJobPolicy.expired(expiresAt, now);
  }

  static boolean delivered(JSONObject delivery) {
    return delivery != null && DocumentExportJobPolicy.delivered(
        delivery.optBoolean("ok"), delivery.optInt("saved"),
        delivery.optBoolean("shared"), delivery.optBoolean("outcomeUnknown"));
  }

  /** Whether a completed, still available and delivered export may be delivered again. */
  static boolean redeliverable(JSONObject state, long now, long bytes) {
    return "completed".equals(state.optString("status")) &&
        available("completed", state.optLong("expiresAt"), now, bytes) &&
        delivered(state.optJSONObject("result")) &&
        !state.optBoolean("redeliveryBlocked");
  }

  static boolean wasShared(JSONObject state, JSONObject result) {
    JSONObject delivery = state.optJSONObject("result");
    JSONObject redelivery = state.optJSONObject("redeliveryResult");
    return state.optBoolean("sharedArtifact") ||
        (delivery != null && delivery.optBoolean("shared")) ||
        (redelivery != null && redelivery.optBoolean("shared")) ||
        (result != null && result.optBoolean("shared"));
  }

  /** Returns the export's status, or "protected" when it must not be evicted. */
  static String evictionState(JSONObject state, long now) {
    // Protected means redelivery is blocked, a completed export has no confirmed delivery, or an
    // export was shared and has not expired yet.
    if (state == null || state.optBoolean("redeliveryBlocked") ||
        ("completed".equals(state.optString("status")) && !delivered(state.optJSONObject("result"))) ||
        (wasShared(state, null) && !DocumentExportJobPolicy.expired(state.optLong("expiresAt"), now))) {
      return "protected";
    }
    return state.optString("status");
  }

  /**
   * Requires a terminal status. With completedHistory set, only exports whose evictionState is
   * exactly "completed" qualify, so protected ones are kept.
   */
  static boolean prunable(JSONObject state, boolean completedHistory, long now) {
    return DocumentExportJobPolicy.terminal(state.optString("status")) &&
        (!completedHistory || "completed".equals(evictionState(state, now)));
  }

  static void deleteConfirmed(File file) throws IOException {
    // A failed delete counts as success when the file is gone anyway; it throws only when the file
    // still exists.
    if (file != null && file.exists() && !file.delete() && file.exists()) {
      throw new IOException("Android no pudo quitar el archivo temporal. " +
          "Sigue disponible en Descargas; volve a intentarlo.");
    }
  }

  /** Accepts only an allowed portal URL without user info or credential parameters; otherwise returns "". */
  static String portalUrl(String candidate) {
    try {
      // Null or over-long input returns "" without parsing; a parse or decode failure also ends in
      // the catch and returns "".
      if (candidate == null || candidate.length() > 4096) {
        return "";
      }
      URI uri = new URI(candidate.trim());
      if (uri.getUserInfo() != null ||
          !PortalPolicy.isAllowedNavigationUri(uri.getScheme(), uri.getHost(), uri.getPort(),
              uri.getPath(), false)) {
        return "";
      }
      // Inspect the decoded query and fragment against a strict credential denylist.
      String parameters = uri.getRawQuery() + "&" + uri.getRawFragment();
      String decodedParameters = URLDecoder.decode(parameters, "UTF-8");
      if (decodedParameters.matches(
          "(?is).*(?:^|[&?#])(?:access_token|id_token|refresh_token|authorization|bearer|token|password|code)=.*") ||
          decodedParameters.matches(
              "(?is)^(?:access_token|id_token|refresh_token|authorization|bearer|token|password|code)=.*")) {
        return "";
      }
      // Returns the trimmed URI in its percent-encoded ASCII form.
      return uri.toASCIIString();
    } catch (Exception ignored) {
      return "";
    }
  }

  /** Plans oldest-first eviction of completed exports, overflow-safely; null when the budget cannot be met. */
  static List<String> evictions(List<Entry> entries, long protectedBytes) {
    // protectedBytes must lie between 1 and MAX_RETAINED_BYTES; otherwise no plan is possible.
    if (protectedBytes <= 0 || protectedBytes > MAX_RETAINED_BYTES) return null;
    long retained = protectedBytes;
    for (Entry entry : entries) {
      // Checks the headroom before each addition, so a total that would pass Long.MAX_VALUE
      // returns null instead of wrapping.
      if (Long.MAX_VALUE - retained < entry.bytes) return null;
      retained += entry.bytes;
    }
    List<String> result = new ArrayList<>();
    List<Entry> ordered = new ArrayList<>(entries);
    // Sorts by readyAt, oldest first. For example, 100 MiB protected, A completed with 300 MiB at
    // readyAt 1 and B with 200 MiB at readyAt 2 total 600 MiB; evicting A leaves 300 MiB, so the
    // plan is [A].
    ordered.sort(Comparator.comparingLong(entry -> entry.readyAt));
    for (Entry entry : ordered) {
      if (retained <= MAX_RETAINED_BYTES) break;
      if (!"completed".equals(entry.status) || entry.bytes == 0) continue;
      result.add(entry.id);
      retained -= entry.bytes;
    }
    // Null when the budget is still exceeded after every evictable entry was taken.
    return retained <= MAX_RETAINED_BYTES ? result : null;
  }

  static final class Entry {
    final String id;
    final String status;
    final long bytes;
    final long readyAt;
    Entry(String id, String status, long bytes, long readyAt) {
      this.id = id;
      this.status = status;
      // Negative sizes are clamped to 0, so they neither lower the total nor become eviction
      // candidates.
      this.bytes = Math.max(0, bytes);
      this.readyAt = readyAt;
    }
  }
}
