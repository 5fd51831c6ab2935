/*
 * Runs one manual scan job, named by the "jobId" input, as a WorkManager worker. doWork first
 * takes a process-wide permit, then re-checks the stored job (canceled, session, sealed
 * checkpoint, may-run, worker binding) and, for coordinated jobs, reclaims the coordination run.
 * It then moves into the foreground, starts the hidden portal scan and blocks on a latch until the
 * scan's summary callback fires, and finally branches on the summary status to requeue, hand over
 * to coordination or report a login. The static ACTIVE_ATTEMPTS map records which attempt token
 * currently runs each job, so notification updates and notice checks can tell stale attempts
 * apart. onStopped and the finally block undo the permit, lifetime and notice state that doWork
 * set up.
 */
package ar.com.pelbefen.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.ResultReceiver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ManualScanWorker extends Worker {
  /**
   * Shared by the foreground info, the later notification updates and the PendingIntent request
   * code, so every update replaces the same notification.
   */
  static final int NOTIFICATION_ID = 3302;
  private static final String CHANNEL = "pelbefen_background_scan_v4";
  private static final long MAX_WAIT_MINUTES = 25L;
  /**
   * Maps a job id to the token of the attempt running it in this process; entries are added only
   * after markRunning succeeds and are removed in finally.
   */
  private static final ConcurrentHashMap<String, String> ACTIVE_ATTEMPTS = new ConcurrentHashMap<>();
  /**
   * Random per worker instance, so a later attempt for the same job gets a different token than
   * this one.
   */
  private final String attemptToken = UUID.randomUUID().toString();
  private final ScanWorkerProcessMutex.Permit processRunPermit =
      ScanWorkerProcessMutex.newPermit();
  /**
   * Built with a callback that finishes this worker's process permit; closed in finally and
   * canceled in onStopped.
   */
  private final CourtSessionProbeLifetime loginRecoveryLifetime =
      new CourtSessionProbeLifetime(() ->
          ScanWorkerProcessMutex.finish(processRunPermit));
  /**
   * Volatile so that onStopped sees the id set by doWork; it stays empty until then, and onStopped
   * skips its work while it is empty.
   */
  private volatile String activeJobId = "";

  public ManualScanWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
    super(context, parameters);
  }

  @NonNull
  @Override
  public Result doWork() {
    Context context = getApplicationContext();
    String inputJobId = getInputData().getString("jobId");
    activeJobId = inputJobId == null ? "" : inputJobId;
    // A request without a job id fails outright instead of retrying, since a retry would read the
    // same input again.
    if (activeJobId.isEmpty()) return Result.failure();
    boolean registered = false;
    boolean terminalPublished = false;
    boolean heavyWorkPermitted = false;
    try {
      // Waits at most 3000 ms for the permit; if it is not granted, the request is retried later
      // rather than run alongside another heavy scan.
      heavyWorkPermitted = ScanWorkerProcessMutex.awaitAcquire(processRunPermit, 3000L);
      if (!heavyWorkPermitted) return Result.retry();
      if (isStopped()) return Result.retry();
      JSONObject job = ScanResultStore.readJob(context, activeJobId);
      // A job that is already canceled ends as success, so WorkManager does not schedule it again.
      if (job.optBoolean("canceled", false)) {
        return Result.success();
      }
      if (!ManualScanManager.sessionMatches(context, job)) {
        ManualScanManager.cancel(context, activeJobId);
        return Result.success();
      }
      // A sealed checkpoint only needs its cloud commit: hand it to that worker and set
      // terminalPublished so finally posts the finished notice.
      if (ScanPartialCheckpoint.sealed(job)) {
        ScanCloudCommitWorker.enqueue(context);
        terminalPublished = true;
        return Result.success();
      }
      if (!ManualScanManager.mayRun(context, activeJobId)) {
        return Result.success();
      }
      // Ties the job to this WorkManager request id; if binding fails, the request ends as success
      // and is not retried.
      if (!ManualScanManager.bindWorkerIntent(
          context, job, getId().toString())) {
        return Result.success();
      }
      ScanCoordinationManager.Preparation coordinationPreparation = null;
      if (!job.optString("coordinationRunId", "").isEmpty()) {
        boolean coordinatedRetry = job.optBoolean(
            "coordinationRetry", false);
        // A coordinated job that is not a coordination retry needs the coordination setting on;
        // otherwise its runtime state is cleared and the job canceled.
        if (!coordinatedRetry && !AutoScanManager.manualCoordinationEnabledSnapshot(context)) {
          ScanCoordinationRuntime.clear(activeJobId);
          ManualScanManager.cancel(context, activeJobId);
          return Result.success();
        }
        coordinationPreparation = ScanCoordinationManager.reclaimForJob(context, job);
        // With no reclaimed run or no scan work left, the job is yielded to pickup, unless the
        // worker was stopped, in which case it retries instead.
        if (!coordinationPreparation.hasRun()
            || !coordinationPreparation.hasScanWork()) {
          if (isStopped()) return Result.retry();
          ManualScanManager.yieldWorkerToPickup(context, job, getId().toString());
          terminalPublished = true;
          return Result.success();
        }
        ScanCoordinationRuntime.attach(
            context, activeJobId, coordinationPreparation);
        ScanCoordinationRuntime.refreshCommands(context, activeJobId, job);
        // Re-read so that the checks below see the stored job after attach and refreshCommands,
        // not the copy read earlier.
        job = ScanResultStore.readJob(context, activeJobId);
      }
      // Same three checks as before, repeated on the re-read job after the coordination step.
      if (job.optBoolean("canceled", false)) {
        return Result.success();
      }
      if (!ManualScanManager.sessionMatches(context, job)) {
        ManualScanManager.cancel(context, activeJobId);
        return Result.success();
      }
      if (!ManualScanManager.mayRun(context, activeJobId)) {
        return Result.success();
      }
      ManualActivityOutbox.beginBeforeReading(context, job);
      // Waits up to 15 seconds for foreground promotion; a timeout or execution failure falls into
      // the generic catch and is published as a failed scan.
      setForegroundAsync(foregroundInfo(context, ManualScanManager.getState(context)))
          .get(15, TimeUnit.SECONDS);
      ManualScanNotice.localForeground(context, activeJobId, attemptToken);
      if (isStopped()) return Result.retry();
      if (!ManualScanManager.markRunning(context, activeJobId)) {
        return Result.success();
      }
      // Registered only after markRunning, so updateForegroundNotification and
      // isNoticeAttemptCurrent act only for attempts that really run.
      ACTIVE_ATTEMPTS.put(activeJobId, attemptToken);
      registered = true;

      ResultReceiver events = PortalBrowserPlugin.currentEventReceiver();
      // The summary callback stores its result and counts the latch down; the locals below are the
      // effectively final copies that the lambda and controller receive.
      CountDownLatch completed = new CountDownLatch(1);
      AtomicReference<JSONObject> result = new AtomicReference<>();
      String runId = activeJobId;
      String runToken = attemptToken;
      ScanWorkerProcessMutex.Permit runPermit = processRunPermit;
      CourtSessionProbeLifetime runLoginRecoveryLifetime = loginRecoveryLifetime;
      boolean started = HiddenPortalScanController.startManual(
          context,
          runId,
          runToken,
          events,
          summary -> {
            result.set(summary);
            completed.countDown();
          },
          runPermit,
          runLoginRecoveryLifetime);
      // Start refused: end as success if the job may no longer run, retry if the controller is
      // still active for this id, otherwise record a failed terminal summary and fail.
      if (!started) {
        if (!ManualScanManager.mayRun(context, runId)) {
          return Result.success();
        }
        if (HiddenPortalScanController.isActive(runId)) return Result.retry();
        JSONObject failed = failedSummary(job,
            "Ya hay una actualizacion de expedientes en curso.");
        persistTerminal(job, failed);
        markCoordinationSyncPending(context, job, failed);
        emitTerminal(events, ManualScanManager.recordFinished(context, activeJobId, failed));
        terminalPublished = true;
        return Result.failure();
      }
      // Waits at most MAX_WAIT_MINUTES (25); on timeout the attempt is suspended, and the request
      // retries only if suspendAttempt reports true.
      boolean ready = completed.await(MAX_WAIT_MINUTES, TimeUnit.MINUTES);
      if (!ready) {
        return HiddenPortalScanController.suspendAttempt(runId, runToken)
            ? Result.retry()
            : Result.success();
      }
      JSONObject summary = result.get();
      // A countdown without a stored summary is treated as transient and retried.
      if (summary == null) return Result.retry();
      ManualScanPreflight.announcePendingLogins(context,
          ScanResultStore.readJob(context, activeJobId).optJSONArray(
              "manualPreparationPendingNotices"),
          activeJobId);
      String status = summary.optString("status", "");
      // Session wait: an uncoordinated job is requeued and retried with a waiting notice; a
      // coordinated job releases each pending login source and finishes as a partial result for
      // coordination to pick up.
      if ("waiting-session".equals(status)) {
        JSONObject updatedJob = ScanResultStore.readJob(context, activeJobId);
        ManualScanPreflight.announcePendingLogins(context,
            pendingLocalLoginNotices(updatedJob), activeJobId);
        if (updatedJob.optString(
            "coordinationRunId", "").isEmpty()) {
          ManualScanManager.markQueued(
              context,
              activeJobId,
              "Comprobando el acceso a los portales pendientes en segundo plano.");
          ManualScanNotice.waitingSession(context, updatedJob, attemptToken,
              summary.optString("loginSource", summary.optString("source", "")));
          return Result.retry();
        }
        JSONArray pendingLogins = PortalLoginPendingQueue.pendingSources(updatedJob);
        for (int index = 0; index < pendingLogins.length(); index += 1) {
          JSONObject loginState = pendingLogins.getJSONObject(index);
          ScanCoordinationRuntime.releaseLoginSource(
              context, activeJobId, loginState.getString("source"));
        }
        // Rewritten so listeners see a non-resumable partial with coordinatedPending, not a login
        // prompt.
        summary.put("status", "partial")
            .put("resumable", false)
            .put("loginRequired", false)
            .put("coordinatedPending", true);
        markCoordinationSyncPending(context, updatedJob, summary);
        emitTerminal(events, ManualScanManager.recordFinished(context, activeJobId, summary));
        ScanCoordinationManager.enqueueNow(context);
        terminalPublished = true;
        return Result.success();
      }
      // A login is required if the flag is set or the status is "login-required" in any letter
      // case.
      boolean loginRequired = summary.optBoolean("loginRequired", false)
          || "login-required".equalsIgnoreCase(summary.optString("status", ""));
      // Any outcome that needs no login only syncs coordination and ends; terminalPublished makes
      // finally post the finished notice.
      if (!loginRequired) {
        markCoordinationSyncPending(context, job, summary);
        terminalPublished = true;
        return Result.success();
      }
      // The login source falls back to "source" when "loginSource" is absent, and a job without
      // interactiveLogin counts as interactive.
      String source = summary.optString("loginSource", summary.optString("source", ""));
      boolean interactiveLogin = job.optBoolean("interactiveLogin", true);
      ScanCoordinationRuntime.releaseLoginSource(context, activeJobId, source);
      markCoordinationSyncPending(context, job, summary);
      JSONObject freshJob = ScanResultStore.readJob(context, activeJobId);
      // Without a sealed checkpoint or shared reader session the job waits for login: if the
      // plugin emits a non-interactive terminal event it stops there, otherwise it shows the login
      // notification and launches a pending login when the app is in the foreground.
      if (!ScanPartialCheckpoint.sealed(freshJob) && !ScanReaderSessionHandoff.shared(freshJob)) {
        ManualScanManager.markLoginRequired(context, activeJobId, source);
        if (PortalBrowserPlugin.emitNonInteractiveLoginTerminal(
            events, interactiveLogin,
            ManualScanManager.decorateEvent(context, activeJobId, summary))) {
          return Result.success();
        }
        PelbeFenNotificationStore.showLoginRequired(
            context, source, activeJobId, attemptToken);
        PortalBrowserPlugin.launchPendingManualLoginIfForeground();
        return Result.success();
      }
      // Sealed checkpoint or shared reader session: finish as partial and hand over to coordination.
      summary.put("status", "partial")
          .put("loginRequired", false)
          .put("resumable", false)
          .put("message", "El escaneo continuará con los expedientes pendientes.");
      // The stored job is marked partial too, so it agrees with the summary emitted below.
      freshJob.put("status", "partial");
      ScanResultStore.updateJob(context, freshJob);
      emitTerminal(events,
          ManualScanManager.recordFinished(context, activeJobId, summary));
      ScanCoordinationManager.enqueueNow(context);
      terminalPublished = true;
      return Result.success();
    } catch (ScanCoordinationManager.CheckpointDeferredException deferred) {
      return Result.retry();
    } catch (InterruptedException exception) {
      // Restores the interrupt flag; an interrupt before the permit was granted only retries,
      // since no scan attempt exists yet to suspend.
      Thread.currentThread().interrupt();
      if (!heavyWorkPermitted) return Result.retry();
      return HiddenPortalScanController.suspendAttempt(activeJobId, attemptToken)
          ? Result.retry()
          : Result.success();
    } catch (Exception exception) {
      try {
        ResultReceiver events = PortalBrowserPlugin.currentEventReceiver();
        JSONObject job;
        try {
          job = ScanResultStore.readJob(context, activeJobId);
        } catch (Exception ignored) {
          job = new JSONObject();
        }
        String message = exception.getMessage() == null
            ? "No pude continuar el escaneo en segundo plano."
            : exception.getMessage();
        JSONObject summary = failedSummary(job, message);
        persistTerminal(job, summary);
        markCoordinationSyncPending(context, job, summary);
        emitTerminal(events, ManualScanManager.recordFinished(context, activeJobId, summary));
        terminalPublished = true;
        return Result.failure();
      } catch (Exception publicationException) {
        throw rethrow(publicationException);
      }
    } finally {
      // Two-argument remove drops the entry only while it still holds this attempt's token,
      // leaving a newer attempt's entry for the same job untouched.
      if (registered) ACTIVE_ATTEMPTS.remove(activeJobId, attemptToken);
      loginRecoveryLifetime.close();
      ScanLocalPickupHandoff.released();
      // The finished notice is posted only after a terminal outcome, while the foreground-stopped
      // notice is posted on every exit.
      if (terminalPublished) ManualScanNotice.localFinished(context, activeJobId);
      ManualScanNotice.localForegroundStopped(context, activeJobId, attemptToken);
    }
  }

  /**
   * Builds notices for non-retryable pending logins by combining each pending state's source and
   * reason with the owner fields stored under pendingLoginSources[source]. Example: two pending
   * sources, one retryable, give one notice. A null job, a missing pendingLoginSources object or
   * any missing or mistyped field returns an empty array, not a partial one.
   */
  static JSONArray pendingLocalLoginNotices(JSONObject job) {
    JSONArray result = new JSONArray();
    JSONObject pending = job == null
        ? null
        : job.optJSONObject("pendingLoginSources");
    if (pending == null) return result;
    try {
      JSONArray sources = PortalLoginPendingQueue.pendingSources(job);
      for (int index = 0; index < sources.length(); index += 1) {
        JSONObject state = sources.getJSONObject(index);
        if (state.optBoolean("retryable", false)) continue;
        String source = state.getString("source");
        JSONObject owner = pending.getJSONObject(source);
        result.put(new JSONObject()
            .put("source", source)
            .put("reason", state.getString("reason"))
            .put("ownerKey", owner.getString("ownerKey"))
            .put("accountEpoch", owner.getLong("accountEpoch"))
            .put("accountId", owner.getString("accountId"))
            .put("revision", owner.getLong("revision")));
      }
    } catch (Exception invalidBinding) {
      return new JSONArray();
    }
    return result;
  }

  /**
   * True while any manual attempt is registered in this process.
   */
  static boolean isRunActive() {
    return !ACTIVE_ATTEMPTS.isEmpty();
  }

  /**
   * Holds only for a non-empty token equal to the token registered for that job, so notices from
   * finished or superseded attempts are recognized as stale.
   */
  static boolean isNoticeAttemptCurrent(@Nullable String jobId, @Nullable String attemptToken) {
    return jobId != null && attemptToken != null && !attemptToken.isEmpty()
        && attemptToken.equals(ACTIVE_ATTEMPTS.get(jobId));
  }

  /**
   * Cancels the lifetime and tells the mutex first, then cancels or suspends the controller
   * attempt according to the stored canceled flag; nothing happens to the controller if doWork
   * never set a job id.
   */
  @Override
  public void onStopped() {
    loginRecoveryLifetime.cancel();
    ScanWorkerProcessMutex.onStopped(processRunPermit);
    String stoppedJobId = activeJobId;
    if (!stoppedJobId.isEmpty()) {
      if (ScanResultStore.isCanceled(getApplicationContext(), stoppedJobId)) {
        HiddenPortalScanController.cancelAttempt(stoppedJobId, attemptToken);
      } else {
        HiddenPortalScanController.suspendAttempt(stoppedJobId, attemptToken);
      }
    }
    super.onStopped();
  }

  @NonNull
  private ForegroundInfo foregroundInfo(@NonNull Context context, @NonNull JSONObject info) {
    android.app.Notification notification = progressNotification(context, activeJobId, info);
    // From API 29 the foreground type is declared as data sync; older versions take the
    // two-argument constructor.
    if (Build.VERSION.SDK_INT >= 29) {
      return new ForegroundInfo(
          NOTIFICATION_ID,
          notification,
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(NOTIFICATION_ID, notification);
  }

  static void updateForegroundNotification(@Nullable Context context,
      @Nullable String attemptId, @Nullable JSONObject info) {
    // Updates only ids starting with "manual-" whose attempt is currently registered; a denied
    // notification permission makes the update a no-op.
    if (context == null || attemptId == null || !attemptId.startsWith("manual-")
        || !ACTIVE_ATTEMPTS.containsKey(attemptId)) {
      return;
    }
    Context appContext = context.getApplicationContext();
    try {
      NotificationManagerCompat.from(appContext).notify(
          NOTIFICATION_ID, progressNotification(appContext, attemptId, info));
    } catch (SecurityException ignored) {
      // Notification permission denied; skip the update.
    }
  }

  @NonNull
  private static android.app.Notification progressNotification(
      @NonNull Context context, @NonNull String attemptId, @Nullable JSONObject info) {
    ensureChannel(context);
    // Prefers the coordination runtime's global state. Otherwise the state is built from info,
    // with processed falling back to index and every field defaulting to 0 or "" when info is
    // null. withSessionRecovery is applied in both cases.
    ManualScanNotificationPolicy.State globalState =
        ScanCoordinationRuntime.globalNotification(context, attemptId);
    ManualScanNotificationPolicy.State state = ManualScanNotificationPolicy.withSessionRecovery(
        globalState == null
        ? ManualScanNotificationPolicy.create(
            info == null ? 0 : info.optInt("processed", info.optInt("index", 0)),
            info == null ? 0 : info.optInt("total", 0),
            info == null ? "" : info.optString("caseTitle", ""),
            info == null ? "" : info.optString("source", ""),
            info == null ? 0 : info.optInt("succeeded", 0),
            info == null ? 0 : info.optInt("failed", 0),
            info == null ? 0 : info.optInt("skipped", 0))
        : globalState, info);
    Intent launch = new Intent(context, MainActivity.class)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
            | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    // FLAG_UPDATE_CURRENT replaces any existing PendingIntent for this request code instead of
    // keeping an older one.
    PendingIntent contentIntent = PendingIntent.getActivity(
        context, NOTIFICATION_ID, launch,
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    // Example: progress 3 and total 10 give "3 de 10 expedientes leídos."; a total of 0 shows the
    // preparing text.
    String detail = state.total > 0
        ? (state.progress + " de " + state.total + " expedientes leídos.")
        : "Preparando expedientes...";
    // Public version for the lock screen: it shows only the counts, while the private notification
    // below carries state.title, text and subText.
    android.app.Notification publicNotification = new NotificationCompat.Builder(
        context, CHANNEL)
        .setSmallIcon(R.drawable.ic_pelbefen_foreground)
        .setContentTitle(state.readingFinished
            ? "Actualización de PelbeFen finalizada"
            : "PelbeFen esta escaneando novedades")
        .setContentText(detail)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(contentIntent)
        .setProgress(
            state.readingFinished ? 0 : state.total,
            state.readingFinished ? 0 : state.progress,
            !state.readingFinished && state.indeterminate)
        .build();
    return new NotificationCompat.Builder(context, CHANNEL)
        .setSmallIcon(R.drawable.ic_pelbefen_foreground)
        .setContentTitle(state.title)
        .setContentText(state.text)
        .setSubText(state.subText)
        .setStyle(new NotificationCompat.BigTextStyle()
            .bigText(state.text + "\n" + state.subText))
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setPriority(NotificationCompat.PRIORITY_DEFAULT)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(publicNotification)
        .setForegroundServiceBehavior(
            NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .setContentIntent(contentIntent)
        .setProgress(
            state.readingFinished ? 0 : state.total,
            state.readingFinished ? 0 : state.progress,
            !state.readingFinished && state.indeterminate)
        .build();
  }

  private static void ensureChannel(@NonNull Context context) {
    PelbeFenNotificationStore.ensureChannels(context);
  }

  /**
   * Counts come from the job when it is present. failed is at least 1 so the summary always
   * reports a failure: a job with failed 0 gives 1, and failed 4 stays 4. If a put throws, the
   * fields already set are returned.
   */
  private JSONObject failedSummary(@Nullable JSONObject job, @Nullable String message) {
    JSONObject summary = new JSONObject();
    try {
      JSONArray cases = job == null ? null : job.optJSONArray("cases");
      summary.put("jobId", activeJobId);
      summary.put("status", "failed");
      summary.put("completed", false);
      summary.put("canceled", false);
      summary.put("loginRequired", false);
      String safeMessage = message == null ? "No pude continuar el escaneo." : message;
      summary.put("message", safeMessage);
      summary.put("error", safeMessage);
      summary.put("total", cases == null ? 0 : cases.length());
      summary.put("processed", job == null ? 0 : job.optInt("index", 0));
      summary.put("succeeded", job == null ? 0 : job.optInt("succeeded", 0));
      summary.put("failed", Math.max(1, job == null ? 0 : job.optInt("failed", 0)));
      summary.put("skipped", job == null ? 0 : job.optInt("skipped", 0));
      summary.put("silent", job != null && job.optBoolean("silent", false));
      summary.put("purpose", job == null ? "" : job.optString("purpose", ""));
    } catch (Exception ignored) {
      // Return whatever fields were already set.
    }
    return summary;
  }

  private void emitTerminal(@NonNull ResultReceiver receiver, @NonNull JSONObject summary) {
    PortalBrowserPlugin.emitScanEvent(receiver, PortalBrowserPlugin.EVENT_SCAN_FINISHED, summary);
  }

  /**
   * Skips a null job or one without a jobId, such as the empty object used when the stored job
   * could not be read.
   */
  private void persistTerminal(@Nullable JSONObject job, @NonNull JSONObject summary) {
    if (job == null) return;
    String recoveredJobId = job.optString("jobId", "");
    if (recoveredJobId.isEmpty()) return;
    try {
      job.put("status", summary.optString("status", "failed"));
      job.put("error", summary.optString("error", ""));
      ScanResultStore.updateJob(getApplicationContext(), job);
    } catch (Exception ignored) {
      // Best effort.
    }
  }

  private void markCoordinationSyncPending(@NonNull Context context,
      @Nullable JSONObject startingJob, @Nullable JSONObject summary) {
    // Status is lower-cased with Locale.ROOT, so "Paused" matches. A null summary gives an empty
    // status and therefore syncs.
    String status = summary == null
        ? "" : summary.optString("status", "").toLowerCase(java.util.Locale.ROOT);
    boolean shouldSync = !"paused".equals(status)
        && !"preempted".equals(status)
        && !"canceled".equals(status);
    // Syncing statuses re-read the stored job, falling back to startingJob when the read throws,
    // and mark terminal sync pending.
    if (shouldSync) {
      JSONObject persistedJob = startingJob;
      try {
        persistedJob = ScanResultStore.readJob(context, activeJobId);
      } catch (Exception ignored) {
        // Fall back to the job passed in.
      }
      ScanCoordinationRuntime.terminalSyncPending(
          context, activeJobId, persistedJob, summary);
      return;
    }
    try {
      // Paused, preempted and canceled jobs do not sync: a job stopped by an account switch keeps
      // its preempted state, and then the runtime entry is cleared.
      if (ScanResultStore.readJob(context, activeJobId)
          .optBoolean("accountSwitchStopped", false)) {
        ScanCoordinationRuntime.preservePreempted(context, activeJobId);
      }
    } catch (Exception ignored) {
      // Unreadable job: nothing to preserve.
    }
    ScanCoordinationRuntime.clear(activeJobId);
  }

  // Rethrows any throwable without wrapping it.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
