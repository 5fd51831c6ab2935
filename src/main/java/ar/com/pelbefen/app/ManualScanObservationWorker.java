/*
 * Mirrors a manual scan notice onto its coordinated scan run while the notice is only being
 * observed and has no jobId yet. doWork first tries to run as a foreground service through
 * getForegroundInfo. It then polls. On each pass it re-reads the notice snapshot, finds the run in
 * the shared coordination state or through a rate-limited exact lookup, and passes any run found
 * to ManualScanNotice.accept. Polling ends when the snapshot vanishes or gains a jobId, the run
 * reaches a terminal status, or the worker is stopped.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public final class ManualScanObservationWorker extends Worker {
  public ManualScanObservationWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }
  @Override public ForegroundInfo getForegroundInfo() {
    Context context = getApplicationContext();
    JSONObject snapshot = ManualScanNotice.observationSnapshot(context, getInputData().getString("notice_id"), getInputData().getInt("observation", 0));
    // A missing snapshot or one that already carries a jobId means observation is over. The
    // exception makes foreground promotion fail in doWork, where it is swallowed and the worker
    // stays in the background.
    if (snapshot == null || !snapshot.optString("jobId").isEmpty()) throw new IllegalStateException("manual_observation_retired");
    if (Build.VERSION.SDK_INT >= 29) return new ForegroundInfo(ManualScanNotice.notificationId(snapshot), ManualScanNotice.notification(context, snapshot), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    return new ForegroundInfo(ManualScanNotice.notificationId(snapshot), ManualScanNotice.notification(context, snapshot));
  }
  @Override public Result doWork() {
    Context context = getApplicationContext();
    String noticeId = getInputData().getString("notice_id");
    int observation = getInputData().getInt("observation", 0);
    if (noticeId==null) return Result.success();
    JSONObject initial = ManualScanNotice.observationSnapshot(context, noticeId, observation);
    // Nothing to observe without a runId. Success rather than retry, so the work is not scheduled
    // again.
    if (initial==null || initial.optString("runId").isEmpty() || !initial.optString("jobId").isEmpty()) return Result.success();
    try {
      boolean foreground=false;
      // Promotion failures other than interruption are ignored, and foreground stays false, which
      // arms the 480-second deadline below.
      try { setForegroundAsync(getForegroundInfo()).get(15, TimeUnit.SECONDS); foreground=true; }
      catch (InterruptedException error) { Thread.currentThread().interrupt(); return Result.retry(); }
      catch (Exception ignored) {}
      // Without foreground promotion the observation gives up after eight minutes and is retried.
      long deadline = SystemClock.elapsedRealtime() + 480_000L;
      long refreshedAt = 0;
      int failures = 0;
      while (true) {
        if (isStopped()) return Result.success();
        JSONObject current = ManualScanNotice.observationSnapshot(context, noticeId, observation);
        if (current==null) return Result.success();
        if (!current.optString("jobId").isEmpty()) return Result.success();
        if (!foreground && SystemClock.elapsedRealtime() >= deadline) return Result.retry();
        try {
          JSONObject state = ScanCoordinationManager.state(context);
          // The snapshot is checked again after the state read, so a notice retired in the
          // meantime is never updated.
          if (ManualScanNotice.observationSnapshot(context, noticeId, observation)==null) return Result.success();
          JSONObject run = ScanCoordinationManager.exactRunFromState(state, current.optString("runId"));
          if (run==null) {
            long now = System.currentTimeMillis();
            // When the run is absent from the shared state, the exact per-run lookup runs only
            // when the policy says a refresh is due since refreshedAt, which limits how often it
            // is queried.
            if (ManualScanNoticePolicy.exactRefreshDue(refreshedAt, now)) {
              refreshedAt = now; run = ScanCoordinationManager.exactRun(context, current.optString("runId"), null);
            }
          }
          if (ManualScanNotice.observationSnapshot(context, noticeId, observation)==null) return Result.success();
          if (run!=null) {
            ManualScanNotice.accept(context, current, run, state.optJSONArray("devices"));
            if (ManualScanNoticePolicy.terminal(run.optString("status"))) return Result.success();
          }
          failures=0;
        } catch (Exception error) { failures = Math.min(5, failures + 1); }
        try { Thread.sleep(ManualScanNoticePolicy.pollDelay(failures)); }
        catch (InterruptedException error) { Thread.currentThread().interrupt(); return Result.retry(); }
      }
    } catch (Exception error) {
      return Result.retry();
    } finally {
      // Runs on every exit path. ManualScanNotice.finished is called only once the notice snapshot
      // itself is gone, not merely its observation.
      if (ManualScanNotice.snapshot(context, noticeId) == null) ManualScanNotice.finished(context, noticeId);
    }
  }
}
