/*
 * Builds the immutable text and progress State for the ongoing manual scan notification. create
 * clamps the counters and turns them into a Spanish title, body and summary line;
 * withSessionRecovery can then rewrite that State while the status reports a session-recovery
 * phase for a known portal. Both methods only compute values and never post anything.
 */
package ar.com.pelbefen.app;

import java.util.Locale;

import org.json.JSONObject;

final class ManualScanNotificationPolicy {
  private ManualScanNotificationPolicy() {}

  /** Rewrites the state to describe session recovery for a known portal. */
  static State withSessionRecovery(State base, JSONObject status) {
    // Once reading has finished, the state is kept so a late recovery status cannot replace it.
    if (base == null || status == null || base.readingFinished) return base;
    // The phase key wins; the status key is consulted only when phase is absent.
    String phase = status.optString("phase", status.optString("status"));
    if (!"session-recovery".equals(phase)) return base;
    String source = status.optString("source");
    String portal = "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
        ? source.toUpperCase(Locale.ROOT) : "";
    if (portal.isEmpty()) return base;
    // The earlier body is kept on a second line below the recovery message instead of being
    // dropped.
    String detail = base.text.isEmpty() ? "" : "\n" + base.text;
    return new State(
        base.progress,
        base.total,
        base.indeterminate,
        "Iniciando sesi\u00f3n en " + portal,
        "El escaneo continuar\u00e1 al recuperar la sesi\u00f3n." + detail,
        base.subText,
        base.readingFinished);
  }

  static State create(
      int progress,
      int total,
      String detail,
      String source,
      int review,
      int failed,
      int skipped) {
    int safeTotal = Math.max(0, total);
    // With total 10, progress 12 becomes 10 and -3 becomes 0; with total 0 or less progress is
    // only kept non-negative and the bar is indeterminate.
    int safeProgress = safeTotal > 0
        ? Math.min(safeTotal, Math.max(0, progress)) : Math.max(0, progress);
    int safeReview = Math.max(0, review);
    int safeFailed = Math.max(0, failed);
    int safeSkipped = Math.max(0, skipped);
    // Unlike the portal allowlist in withSessionRecovery, any source text is upper-cased and shown
    // here.
    String safeSource = clean(source).toUpperCase(Locale.ROOT);
    String safeDetail = clean(detail);
    String title = safeTotal > 0
        ? "Actualizando biblioteca: " + safeProgress + " de " + safeTotal
        : "PelbeFen esta actualizando la biblioteca";
    String body = join(safeSource, safeDetail);
    if (body.isEmpty()) body = "El escaneo continua aunque uses otra app.";
    // Plural endings follow each count, so review 1, failed 2, skipped 0 give "1 actualizado · 2
    // errores · 0 omitidos".
    String summary = safeReview + " actualizado" + (safeReview == 1 ? "" : "s")
        + " \u00b7 " + safeFailed + " error" + (safeFailed == 1 ? "" : "es")
        + " \u00b7 " + safeSkipped + " omitido" + (safeSkipped == 1 ? "" : "s");
    return new State(safeProgress, safeTotal, safeTotal <= 0, title, body, summary);
  }

  private static String join(String first, String second) {
    // Joins with a middle dot and skips either side when it is empty, so no leading or dangling
    // separator appears.
    if (first.isEmpty()) return second;
    if (second.isEmpty()) return first;
    return first + " \u00b7 " + second;
  }

  private static String clean(String value) {
    if (value == null) return "";
    // Trims and collapses every run of whitespace, newlines included, to one space; null becomes
    // empty.
    return value.trim().replaceAll("\\s+", " ");
  }

  static final class State {
    final int progress;
    final int total;
    final boolean indeterminate;
    final String title;
    final String text;
    final String subText;
    final boolean readingFinished;

    State(
        int progress,
        int total,
        boolean indeterminate,
        String title,
        String text,
        String subText) {
      // States built by create start with reading not finished.
      this(progress, total, indeterminate, title, text, subText, false);
    }

    State(
        int progress,
        int total,
        boolean indeterminate,
        String title,
        String text,
        String subText,
        boolean readingFinished) {
      this.progress = progress;
      this.total = total;
      this.indeterminate = indeterminate;
      this.title = title;
      this.text = text;
      this.subText = subText;
      this.readingFinished = readingFinished;
    }
  }
}
