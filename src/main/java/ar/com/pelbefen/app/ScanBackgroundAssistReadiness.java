/*
 * Holds one process-wide readiness acknowledgement for background assist, keyed by owner, epoch
 * and fingerprint and optionally tied to a run and mode. Every method is static synchronized, so
 * reads and writes share the class lock. acknowledgeAfterValidation shortens the lifetime by the
 * request's duration before storing; remaining and permits query the window; clear empties it.
 */
package ar.com.pelbefen.app;

final class ScanBackgroundAssistReadiness {
  private static String owner = "";
  private static String fingerprint = "";
  private static long epoch = 0;
  private static String run = "";
  private static String mode = "";
  private static long since = 0;
  private static long until = 0;
  private ScanBackgroundAssistReadiness() {}
  static synchronized boolean acknowledgeAfterValidation(
    String owner,
    long epoch,
    String fingerprint,
    String run,
    String mode,
    long sentAt,
    long ttlMs,
    long completedAt
  ) {
    if (owner == null || owner.isEmpty() || fingerprint == null || fingerprint.isEmpty()
      || ttlMs <= 0 || completedAt < sentAt) return false;
    // Example: ttlMs 90000, sentAt 1000, completedAt 4000 give 60000 - 3000 = 57000 ms, counted
    // from completedAt.
    long effectiveTtl = Math.min(60_000L, ttlMs) - (completedAt - sentAt);
    if (effectiveTtl <= 0) return false;
    // Readiness starts when the validated request completed, not when it was sent.
    acknowledge(owner, epoch, fingerprint, run, mode, completedAt, effectiveTtl);
    return true;
  }

  static synchronized void acknowledge(String owner, long epoch, String fingerprint,
      String run, String mode, long sentAt, long ttlMs) {
    if (owner == null || owner.isEmpty() || fingerprint == null || fingerprint.isEmpty()
      || ttlMs <= 0) return;
    // An acknowledgement without a run does not replace a still-active run readiness.
    if ((run == null || run.isEmpty()) && !ScanBackgroundAssistReadiness.run.isEmpty()
        && remaining(owner, epoch, fingerprint, sentAt) > 0) return;
    ScanBackgroundAssistReadiness.owner = owner;
    ScanBackgroundAssistReadiness.epoch = epoch;
    ScanBackgroundAssistReadiness.fingerprint = fingerprint;
    ScanBackgroundAssistReadiness.run = run == null ? "" : run;
    ScanBackgroundAssistReadiness.mode = mode;
    ScanBackgroundAssistReadiness.since = sentAt;
    // The window is since inclusive to until exclusive and never exceeds READY_MS.
    ScanBackgroundAssistReadiness.until = sentAt + Math.min(ScanAssistWakePolicy.READY_MS, ttlMs);
  }

  static synchronized long remaining(String owner, long epoch, String fingerprint, long now) {
    return ScanBackgroundAssistReadiness.owner.equals(owner)
      && !ScanBackgroundAssistReadiness.owner.isEmpty()
      && ScanBackgroundAssistReadiness.epoch == epoch
      && ScanBackgroundAssistReadiness.fingerprint.equals(fingerprint)
      && now >= since && now < until ? until - now : 0L;
  }

  static synchronized boolean permits(String owner, long epoch, String fingerprint,
      String run, String mode, long now) {
    // The stored run must be non-empty, so runless readiness never permits anything.
    return !ScanBackgroundAssistReadiness.run.isEmpty()
      && ScanBackgroundAssistReadiness.run.equals(run)
      && ScanBackgroundAssistReadiness.mode.equals(mode)
      && remaining(owner, epoch, fingerprint, now) > 0;
  }

  /**
   * epoch and since are left as they are; the empty owner alone makes remaining return 0.
   */
  static synchronized void clear() { owner = ""; fingerprint = ""; run = ""; mode = ""; until = 0; }
}
