/*
 * Gathers status JSON for the automatic reader, manual scans and single jobs into pending flags
 * and the first reason a switch is blocked, then reports both as one JSON verdict. The inspect
 * methods only set flags and never clear them, so one instance sums up every source checked for a
 * switch. result reports ready only when no block reason was recorded and no pending flag is set.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Aggregated native drain state checked before an account switch. */
final class AccountSwitchDrainState {

  boolean pendingResults;
  boolean pendingPublication;
  boolean pendingPresentation;
  boolean pendingActivity;
  boolean pendingControls;
  boolean pendingNativeState;
  private String blockedReason = "";

  void block(String reason) {
    // Only the first reason is kept; later reasons leave it unchanged.
    if (blockedReason.isEmpty()) blockedReason = reason;
  }

  void inspectAuto(JSONObject status) {
    if (status == null) {
      block("reader_active");
    } else if (AccountSwitchReadiness.pendingAuto(status)) {
      pendingNativeState = true;
      // A running or resumable reader, a continuation or prepared retry job, or a non-terminal job
      // that is not just publishing blocks the switch; a job in a publication phase only marks
      // publication pending.
      if (readerActive(status)
          || !status.optString("continuationJobId", "").isEmpty()
          || !status.optString("preparedRetryJobId", "").isEmpty()
          || (!status.optString("jobId", "").isEmpty()
              && !ManualScanStartGate.terminalReader(status)
              && !publicationPhase(status))) {
        block("reader_active");
      }
      if (publicationPhase(status)) pendingPublication = true;
    }
  }

  void inspectManual(JSONObject manual, boolean snapshotPending, boolean preparationCurrent) {
    if (manual == null) {
      block("reader_active");
      return;
    }
    // These checks are independent, so several may call block, but only the first reason survives:
    // preparation_pending wins when both it and an active reader hold.
    if (preparationCurrent) block("preparation_pending");
    if (snapshotPending || readerActive(manual)) block("reader_active");
    if (AccountSwitchReadiness.pendingScan(manual)
        || (!manual.optString("jobId", "").isEmpty()
            && !ManualScanStartGate.terminalReader(manual))) {
      pendingNativeState = true;
      if (publicationPhase(manual)) {
        pendingPublication = true;
      } else if (!manual.optString("jobId", "").isEmpty()
          && !ManualScanStartGate.terminalReader(manual)) {
        block("reader_active");
      }
    }
  }

  void inspectJob(JSONObject job) {
    if (AccountSwitchReadiness.pendingJob(job)) {
      pendingNativeState = true;
      if (!ManualScanStartGate.terminalReader(job)) block("reader_active");
      if (ScanCloudCommitRecovery.retain(job)
          || ScanCloudCommitRecovery.queued(job)
          || publicationPhase(job)) pendingPublication = true;
    }
  }

  JSONObject result(String ownerBinding, long accountEpoch) throws Exception {
    boolean pending = pendingResults
        || pendingPublication
        || pendingPresentation
        || pendingActivity
        || pendingControls
        || pendingNativeState;
    return new JSONObject()
        .put("ownerBinding", ownerBinding)
        .put("accountEpoch", accountEpoch)
        .put("ready", blockedReason.isEmpty() && !pending)
        .put("blocked", !blockedReason.isEmpty())
        .put("reason", blockedReason.isEmpty() && pending ? "native_pending" : blockedReason)
        .put("pendingResults", pendingResults)
        .put("pendingPublication", pendingPublication)
        .put("pendingPresentation", pendingPresentation)
        .put("pendingActivity", pendingActivity)
        .put("pendingControls", pendingControls)
        .put("pendingNativeState", pendingNativeState);
  }

  private static boolean readerActive(JSONObject status) {
    return status == null
        || status.optBoolean("running", false)
        || status.optBoolean("resumable", false);
  }

  private static boolean publicationPhase(JSONObject status) {
    if (status == null) return false;
    String state = status.optString("status", "");
    return status.optBoolean("coordinationSyncPending", false)
        || "sync_pending".equals(state)
        || "syncing".equals(state)
        || "finalizing".equals(state);
  }
}
