/*
 * Keeps a short-lived, per-owner record of which restricted actions the server denied, with the
 * dialog text for each. remember turns a JSON object keyed by action into Denial objects and
 * replaces the single static snapshot. denied returns a stored Denial only while the owner and
 * epoch match and the snapshot is at most five minutes old. restriction maps one entry to a Denial
 * when both action and reason are recognised.
 */
package ar.com.pelbefen.app;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class NativeLicensePresentation {
  /**
   * 5 minutes (300000 ms), enforced both when storing and when reading.
   */
  static final long MAX_AGE_MS = 5L * 60L * 1000L;

  static final class Denial {
    final String action, title, message;
    /**
     * The two limit reasons get the limit title. pdf_movements_limit_reached gets its own message
     * but the not-included title. Other known reasons get a message naming the action, falling
     * back to "este escaneo" for scan.
     */
    Denial(String action, String reason) {
      this.action = action; boolean limit =
          "monthly_limit_reached".equals(reason) || "license_limit_reached".equals(reason);
      title = limit ? "Límite del plan alcanzado" : "Función no incluida en tu plan";
      String what = "original_pdf".equals(action) ? "los PDF originales"
          : "historical_scan".equals(action) ? "el escaneo del historial"
          : "pdf".equals(action) ? "esta descarga PDF" : "este escaneo";
      message = "pdf_movements_limit_reached".equals(reason)
          ? "La selección supera el límite de movimientos por PDF de tu plan. "
          + "Elegí menos movimientos o contratá un plan con mayor capacidad."
          : limit ? "Alcanzaste un límite de tu plan. Podés contratar un plan con mayor capacidad."
          : "Para usar " + what + ", necesitás contratar un plan que lo incluya.";
    }
  }

  private static final class Snapshot {
    final String owner; final long epoch, checkedAt; final Map<String, Denial> denials;
    Snapshot(String owner, long epoch, long checkedAt, Map<String, Denial> denials) {
      this.owner = owner; this.epoch = epoch; this.checkedAt = checkedAt;
      this.denials = Collections.unmodifiableMap(denials);
    }
  }

  private static Snapshot snapshot;

  private NativeLicensePresentation() {}

  static synchronized boolean remember(String owner, long epoch, long checkedAt,
                                       JSONObject root, long now) {
    // Rejects a checkedAt in the future or older than MAX_AGE_MS. On false the previous snapshot
    // is kept.
    if (owner == null || owner.isEmpty() || epoch < 0 || checkedAt <= 0
        || now < checkedAt || now - checkedAt > MAX_AGE_MS || root == null) return false;
    Map<String, Denial> denials = new HashMap<>();
    for (String action : new String[]{"scan", "historical_scan", "pdf", "original_pdf"}) {
      JSONObject entry = root.optJSONObject(action);
      // The entry must repeat its own key in its action field; mismatched entries are skipped.
      if (entry == null || !action.equals(entry.optString("action"))) continue;
      Denial denial = restriction(entry);
      // Movements-limit denials are left out, so denied never reports them; they are available
      // only through direct restriction calls.
      if (denial != null && !"pdf_movements_limit_reached".equals(entry.optString("reason")))
        denials.put(action, denial);
    }
    // The snapshot is replaced whole. Actions without a denial are absent, so denied returns null
    // for them.
    snapshot = new Snapshot(owner, epoch, checkedAt, denials);
    return true;
  }

  /**
   * Null means no usable denial. Example: with checkedAt 1000 and now 301001 the age is 300001,
   * which exceeds MAX_AGE_MS and gives null.
   */
  static synchronized Denial denied(String owner, long epoch, String action, long now) {
    if (snapshot == null || !snapshot.owner.equals(owner) || snapshot.epoch != epoch
        || now < snapshot.checkedAt || now - snapshot.checkedAt > MAX_AGE_MS) return null;
    return snapshot.denials.get(action);
  }

  /**
   * Returns null for a null entry, an unrecognised action or an unrecognised reason.
   */
  static Denial restriction(JSONObject entry) {
    if (entry == null) return null;
    String action = entry.optString("action");
    if (!"scan".equals(action) && !"historical_scan".equals(action)
        && !"pdf".equals(action) && !"original_pdf".equals(action)) return null;
    String reason = entry.optString("reason");
    boolean known = "feature_not_in_plan".equals(reason)
        || "monthly_limit_reached".equals(reason)
        || "license_inactive".equals(reason)
        || "license_limit_reached".equals(reason)
        || "original_pdf_requires_license".equals(reason)
        || "pdf_movements_limit_reached".equals(reason);
    return known ? new Denial(action, reason) : null;
  }
}
