/*
 * Walks the recovery jobs once, updating a copy of each through ScanCloudRecoveryPolicy and saving
 * changed copies through Port. It returns delayMs, queuedJobs and deferredJobs. delayMs stays -1
 * when no job waits, becomes 0 once any job is queued, and is otherwise the shortest wait among
 * deferred jobs.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanCloudRecoveryDispatch {
  interface Port {
    void check() throws Exception;
    boolean originals(JSONObject job) throws Exception;
    boolean available(JSONObject job);
    void save(JSONObject job) throws Exception;
  }

  private ScanCloudRecoveryDispatch() {}

  static JSONObject reconcile(JSONArray jobs, long now, boolean manualSync, boolean startAllowed, Port port)
      throws Exception {
    long delayMs = -1L; int queuedJobs = 0; int deferredJobs = 0;
    for (int index = 0; index < jobs.length(); index += 1) {
      port.check(); final JSONObject original = jobs.getJSONObject(index);
      if (!ScanCloudCommitRecovery.retain(original)) continue;
      // A JSON round trip gives a deep copy, so the caller's array is never mutated.
      final JSONObject job = new JSONObject(original.toString()); if (!ScanCloudCommitRecovery.retain(job)) continue;
      boolean changed = startAllowed && ScanCloudRecoveryPolicy.initializeRequested(job, now);
      changed |= ScanCloudRecoveryPolicy.initializeFailure(job, now);
      final boolean pending = ScanCloudCommitRecovery.recoverable(job)
          && !job.optBoolean("nativeCloudRecoveryRequested", false) && port.originals(job);
      if (pending) {
        if (manualSync) changed |= ScanCloudRecoveryPolicy.manual(job, now);
        if (ScanCloudRecoveryPolicy.eligible(job)) {
          final long jobDelay = ScanCloudRecoveryPolicy.remaining(job, now);
          if (startAllowed && jobDelay == 0L && port.available(job)) changed |= ScanCloudRecoveryPolicy.start(job, now);
          if (!job.optBoolean("nativeCloudRecoveryRequested", false)) {
            // A job whose originals are unavailable waits at least 60 seconds: a policy delay of
            // 15,000 ms becomes 60,000.
            final long availabilityDelay = port.available(job) ? 0L : 60_000L;
            final long effectiveDelay = Math.max(jobDelay, availabilityDelay);
            delayMs = delayMs < 0L ? effectiveDelay : Math.min(delayMs, effectiveDelay); deferredJobs += 1;
          }
        }
      }
      if (changed) { port.check(); port.save(job); }
      // A queued job forces delayMs to 0, and later jobs cannot raise it because they only take
      // the minimum.
      if (ScanCloudCommitRecovery.queued(job)) { queuedJobs += 1; delayMs = 0L; }
    }
    port.check();
    return new JSONObject().put("delayMs", delayMs).put("queuedJobs", queuedJobs).put("deferredJobs", deferredJobs);
  }
}
