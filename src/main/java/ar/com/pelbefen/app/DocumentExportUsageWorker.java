/*
 * Runs as a WorkManager job that reconciles one export usage record, identified by a 64-character
 * lowercase hex key, and asks for a retry while reconciliation requests it.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class DocumentExportUsageWorker extends Worker {
  public DocumentExportUsageWorker(Context context, WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override
  public Result doWork() {
    String key = getInputData().getString("usageKey");
    if (key == null || !key.matches("^[a-f0-9]{64}$")) {
      return Result.failure();
    }
    // The attempt count starts at 0, so at most nine runs happen before the work fails
    // permanently.
    if (getRunAttemptCount() >= 9) {
      return Result.failure();
    }
    return DocumentExportUsage.reconcile(getApplicationContext(), key) == DocumentExportUsage.Reconcile.RETRY
        ? Result.retry()
        : Result.success();
  }
}
