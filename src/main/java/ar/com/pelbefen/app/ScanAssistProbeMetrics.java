/*
 * Collects timing figures for session probing: guard costs by category, guard call count and total
 * time, probe and cleanup time, and the candidate count. append writes them into a JSON entry. All
 * methods synchronize on the instance, and each total is capped.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanAssistProbeMetrics {
  /**
   * One total per guard cost category, indexed by ordinal.
   */
  private final long[] guardCosts = new long[ScanAssistLocalGuard.Cost.values().length];
  private int candidateCount;
  private long guardMs;
  private long guardCount;
  private long probeMs;
  private long cleanupMs;

  synchronized void guardCost(ScanAssistLocalGuard.Cost cost, long elapsedMs) {
    guardCosts[cost.ordinal()] = add(guardCosts[cost.ordinal()], elapsedMs);
  }

  synchronized void candidates(int count) {
    // Clamped to 0 through 3, the most candidates a probe uses.
    candidateCount = Math.max(0, Math.min(3, count));
  }

  synchronized void guard(long elapsedMs) {
    guardMs = add(guardMs, elapsedMs);
    // The count stops at 10000.
    guardCount = Math.min(10_000L, guardCount + 1L);
  }

  synchronized void probe(long elapsedMs) {
    probeMs = add(probeMs, elapsedMs);
  }

  synchronized void cleanup(long elapsedMs) {
    cleanupMs = add(cleanupMs, elapsedMs);
  }

  synchronized void append(JSONObject entry) throws Exception {
    entry.put("candidateCount", candidateCount)
        .put("guardMs", guardMs)
        .put("guardCount", guardCount)
        .put("probeMs", probeMs)
        .put("cleanupMs", cleanupMs);
    entry.put("guardIdentityMs", guardCosts[ScanAssistLocalGuard.Cost.IDENTITY.ordinal()])
        .put("guardPolicyMs", guardCosts[ScanAssistLocalGuard.Cost.POLICY.ordinal()])
        .put("guardInboxMs", guardCosts[ScanAssistLocalGuard.Cost.INBOX.ordinal()])
        .put("guardWaitMs", guardCosts[ScanAssistLocalGuard.Cost.WAIT.ordinal()]);
  }

  /**
   * Each sample is clamped to 0 through 60000 and the sum is capped at 60000; for example
   * add(59000, 5000) gives 60000, and a negative sample adds nothing.
   */
  private static long add(long current, long elapsedMs) {
    return Math.min(
        60_000L,
        current + Math.max(0L, Math.min(60_000L, elapsedMs)));
  }
}
