/*
 * Runs one PDF export job as a foreground WorkManager task. It claims an attempt for the job id
 * and waits for promotion to foreground with a progress notification. It then binds the attempt's
 * guard and hands the stored request to DocumentExportManager. The worker thread blocks until the
 * manager's callback delivers a result, polling every second so it can interrupt the attempt when
 * work is stopped or 45 minutes pass. The attempt field is shared with onStopped, and
 * finishAttempt runs for every claimed attempt with whatever result arrived, possibly null.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DocumentExportWorker extends Worker {
  /**
   * Written by doWork and read by onStopped on another thread; it stays null until startAttempt
   * returns.
   */
  private volatile DocumentExportJobs.Attempt attempt;

  public DocumentExportWorker(
      Context context,
      WorkerParameters parameters
  ) {
    super(context, parameters);
  }

  /*
   * Notificacion de progreso con la que el trabajo se ejecuta como servicio
   * foreground mientras la descarga sigue en preparacion.
   */
  @Override
  public ForegroundInfo getForegroundInfo() {
    // Any failure, including a job that is no longer preparing, is rethrown as
    // IllegalStateException, so no foreground notification is produced.
    try {
      String jobId = getInputData().getString("export_job_id");
      JSONObject job = DocumentExportJobs.readForDelivery(getApplicationContext(), jobId);
      if (!DocumentExportJobPolicy.preparing(job.optString("status"))) {
        throw new IllegalStateException("La descarga ya no esta en preparacion.");
      }
      return foreground(jobId, DocumentExportNotifications.progress(getApplicationContext(), job));
    } catch (Exception error) {
      throw new IllegalStateException("No pude iniciar el progreso de esta descarga.", error);
    }
  }

  private ForegroundInfo foreground(String jobId, Notification notification) {
    int notificationId = DocumentExportJobPolicy.notificationId(jobId);
    // Desde Android Q se indica el tipo de servicio foreground.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(
          notificationId,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(notificationId, notification);
  }

  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    String jobId = getInputData().getString("export_job_id");
    // The id must both be present and pass DocumentExportReceiptPolicy.jobId.
    if (jobId == null || DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) {
      return Result.failure();
    }
    // An expiry run only expires the job and never exports anything.
    if (getInputData().getBoolean("export_expire", false)) {
      DocumentExportJobs.expire(context, jobId);
      return Result.success();
    }
    CountDownLatch completed = new CountDownLatch(1);
    AtomicReference<JSONObject> delivery = new AtomicReference<>();
    boolean interrupted = false;
    boolean dispatched = false;
    try {
      // A null attempt means there is nothing to run; returning success keeps WorkManager from
      // retrying.
      attempt = DocumentExportJobs.startAttempt(context, jobId);
      if (attempt == null) {
        return Result.success();
      }
      // Se espera la promocion a foreground antes del trabajo pesado.
      setForegroundAsync(foreground(jobId, DocumentExportNotifications.progress(
          context,
          DocumentExportJobs.readForDelivery(context, jobId)))).get(15, TimeUnit.SECONDS);
      // A stop that arrives before dispatch goes to the catch, and the finally block interrupts
      // the attempt because dispatched is still false.
      if (isStopped()) {
        throw new InterruptedException("Android detuvo la descarga antes de comenzar.");
      }
      // A local copy lets the lambdas below use a fixed attempt even if the volatile field
      // changes.
      DocumentExportJobs.Attempt current = attempt;
      current.guard.bindBackgroundJob(jobId);
      current.guard.bindCheckpoints(context, current.job);
      JSONObject request = current.job.getJSONObject("request");
      // Copying through toString gives the manager its own case object rather than one tied to the
      // stored job.
      JSONObject caseData = new JSONObject(request.getJSONObject("case").toString());
      // The presence of "documents" selects the summary export; otherwise "movements" is used.
      boolean summary = request.has("documents");
      JSONArray source = summary
          ? request.getJSONArray("documents")
          : request.getJSONArray("movements");
      // Only non-null progress updates reach the notification.
      DocumentExportManager.ProgressCallback progress = (stage, percent, message, done, total) -> {
        JSONObject update = DocumentExportJobs.progress(
            context, jobId, current, stage, percent, message, done, total);
        if (update != null) DocumentExportNotifications.updateProgress(context, update);
      };
      // The callback may run on another thread; the AtomicReference and the latch publish its
      // result to the waiting worker.
      DocumentExportManager.Callback callback = result -> {
        delivery.set(result);
        completed.countDown();
      };
      current.guard.verify(context);
      if (summary) {
        DocumentExportManager.prepareDocuments(
            context,
            caseData,
            source,
            request.getInt("maxDocuments"),
            request.optString("outputMode", "branded"),
            request.optString("deliveryMode", "merged"),
            attempt.guard,
            attempt.receipt,
            progress,
            callback);
      } else {
        DocumentExportManager.prepareCasePdf(
            context,
            caseData,
            source,
            request.getInt("maxDocuments"),
            request.optString("outputMode", "branded"),
            request.optString("deliveryMode", "merged"),
            attempt.guard,
            attempt.receipt,
            progress,
            callback);
      }
      // From here on the wait loop and the catch handle interruption, so the finally block no
      // longer interrupts on its own.
      dispatched = true;
      // elapsedRealtime keeps counting during device sleep, so the 45 minutes are wall time since
      // dispatch.
      long deadline = SystemClock.elapsedRealtime() + TimeUnit.MINUTES.toMillis(45L);
      // Waiting continues after an interrupt; the loop ends only when the callback counts the
      // latch down.
      while (completed.getCount() > 0L) {
        try {
          completed.await(1L, TimeUnit.SECONDS);
        } catch (InterruptedException stopped) {
          DocumentExportJobs.interrupt(attempt);
          interrupted = true;
        }
        if (isStopped() || SystemClock.elapsedRealtime() >= deadline) {
          DocumentExportJobs.interrupt(attempt);
          interrupted = true;
        }
      }
      // Restores the interrupt flag that await cleared.
      if (interrupted) {
        Thread.currentThread().interrupt();
      }
      // This returns success even after an interrupt; the outcome is recorded by finishAttempt in
      // the finally block.
      return Result.success();
    } catch (Exception e) {
      DocumentExportJobs.interrupt(attempt);
      return Result.failure();
    } finally {
      if (attempt != null) {
        if (!dispatched) {
          DocumentExportJobs.interrupt(attempt);
        }
        // delivery is null here whenever the callback never fired.
        DocumentExportJobs.finishAttempt(context, jobId, attempt, delivery.get());
      }
    }
  }

  @Override
  public void onStopped() {
    // Runs on WorkManager's stop, so the attempt is interrupted even while doWork is still waiting
    // on the latch.
    DocumentExportJobs.interrupt(attempt);
    super.onStopped();
  }
}
