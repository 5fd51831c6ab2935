/*
 * Runs one outbox delivery for the job id in its input. It always reports success, so WorkManager
 * never retries it, and a failed delivery is re-enqueued 30 s later only when shouldRetry allows.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class ManualActivityWorker extends Worker {
  public ManualActivityWorker(Context context,
                              WorkerParameters parameters) {
    super(context, parameters);
  }

  @Override public Result doWork() {
    String jobId = getInputData().getString("jobId");
    if (jobId == null || isStopped()) return Result.success();
    try { ManualActivityOutbox.deliver(getApplicationContext(), jobId); }
    catch (Exception ignored) {
      if (ManualActivityOutbox.shouldRetry(getApplicationContext(), jobId)) {
        ManualActivityOutbox.enqueue(getApplicationContext(), jobId, 30000L);
      }
    }
    return Result.success();
  }
}
