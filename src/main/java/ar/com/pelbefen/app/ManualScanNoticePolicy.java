/*
 * Static rules for the manual scan notice: whether it still belongs to the same owner, epoch and
 * credentials and is younger than 30 minutes, which statuses end a scan, how long to wait between
 * polls after failures, which Spanish text describes each phase, and when an exact refresh is due.
 * Nothing here holds state, so callers supply every value, including the clock.
 */
package ar.com.pelbefen.app;

import java.util.Locale;

/** Pure rules for the manual scan notice. */
final class ManualScanNoticePolicy {
  /** Maximum age of a notice, counted from its start. */
  static final long MAX_AGE_MS = 30L * 60L * 1000L;
  /** Minimum interval between exact refreshes. */
  static final long EXACT_REFRESH_MS = 60_000L;

  private ManualScanNoticePolicy() {}

  static boolean current(
      String actualOwner,
      long actualEpoch,
      String actualFingerprint,
      String expectedOwner,
      long expectedEpoch,
      String expectedFingerprint,
      long startedAt,
      long now) {
    // Empty or null actual values fail even when the expected ones are equally empty. With
    // startedAt 1000, now 1,801,000 still passes because the age equals MAX_AGE_MS exactly, and
    // one millisecond more fails; a now earlier than startedAt also fails.
    return actualOwner != null
        && !actualOwner.isEmpty()
        && actualOwner.equals(expectedOwner)
        && actualEpoch == expectedEpoch
        && actualFingerprint != null
        && !actualFingerprint.isEmpty()
        && actualFingerprint.equals(expectedFingerprint)
        && startedAt > 0L
        && now >= startedAt
        && now - startedAt <= MAX_AGE_MS;
  }

  static boolean terminal(String status) {
    return "completed".equals(status)
        || "completed_with_errors".equals(status)
        || "canceled".equals(status)
        || "failed".equals(status);
  }

  static long pollDelay(int failureCount) {
    if (failureCount <= 0) return 5_000L;
    // Doubles from 5 s per failure: 1 gives 10 s, 2 gives 20 s, 4 gives 80 s, 5 gives 160 s, which
    // the cap cuts to 120 s; the shift stops at 5, so large counts neither overflow nor grow.
    long delay = 5_000L << Math.min(5, failureCount);
    return Math.min(120_000L, delay);
  }

  static String phaseText(String phase, String source) {
    // Only the three known portal codes are named; any other source, including null, reads as the
    // portals in general.
    String label = "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
        ? source.toUpperCase(Locale.ROOT) : "los portales";
    if ("scanner-wait".equals(phase)) return "Esperando que termine la revisi\u00f3n anterior en este dispositivo.";
    if ("session-recovery".equals(phase)) return "Iniciando sesi\u00f3n en " + label + " con tu cuenta guardada.";
    if ("waiting-session".equals(phase)) return "Esperando acceso a " + label + "; volveremos a comprobarlo.";
    if ("login".equals(phase) || "login-required".equals(phase) || "awaiting-login".equals(phase)) {
      return "Abr\u00ed PelbeFen para iniciar sesi\u00f3n en " + label + ".";
    }
    if ("collaborator-choice".equals(phase)
        || "collaborators".equals(phase)
        || "collaborator-check".equals(phase)
        || "discovering".equals(phase)
        || "remote-sessions".equals(phase)) {
      return "Buscando un dispositivo con sesi\u00f3n en " + label + ".";
    }
    if ("sync".equals(phase)) return "Sincronizando la biblioteca antes de escanear.";
    if ("queued".equals(phase)) return "Preparando la continuaci\u00f3n del escaneo.";
    // Any phase not listed above, including null, falls back to the license and session check
    // text.
    return "Verificando licencia y sesiones en los portales.";
  }

  /** True when no refresh happened yet, the clock went back, or a refresh interval has passed. */
  static boolean exactRefreshDue(long lastElapsedRealtimeMs, long nowElapsedRealtimeMs) {
    // With last at 10,000 ms, now 69,999 is not due and now 70,000 is; a last value of zero always
    // counts as never refreshed.
    return lastElapsedRealtimeMs == 0L
        || nowElapsedRealtimeMs < lastElapsedRealtimeMs
        || nowElapsedRealtimeMs - lastElapsedRealtimeMs >= EXACT_REFRESH_MS;
  }
}
