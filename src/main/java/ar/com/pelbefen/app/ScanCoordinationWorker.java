/*
 * Runs one coordinated scan pass as a WorkManager job, choosing between two paths from its input
 * data. The first path resumes a deferred reader handoff: it re-validates a login-required job and
 * re-attaches its coordination lease. The second path runs a background assistance or pickup pass.
 * It prepares leased work, creates or resumes a job, holds foreground status and drives the job
 * through HiddenPortalScanController until it completes. Locks are taken in a fixed order: the
 * static PICKUP_PASSES gate first, then the process scanner mutex, then reader ownership is
 * checked again. activeJobId and FOREGROUND_JOB are the state shared with onStopped, the finally
 * blocks and updateForegroundNotification.
 */
package ar.com.pelbefen.app;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.ListenableWorker;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import java.util.HashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance owns one pickup-gate permit, one process-mutex permit and one login-recovery
 * lifetime, so a stop can release exactly what this worker holds.
 */
public class ScanCoordinationWorker extends Worker {
    /**
     * Serves as the default foreground notification id and as the request code of the launch
     * PendingIntent.
     */
    private static final int NOTIFICATION_ID = 3340;
    /**
     * 25 minutes equals the completion wait below: 300 polls of 5 seconds is 1500 seconds.
     */
    private static final long MAX_WAIT_MINUTES = 25L;
    /**
     * Holds the id of the job whose progress drives the foreground notification, or "" when there
     * is none; the pass clears it with compareAndSet, so only the pass that set it can reset it.
     */
    private static final AtomicReference<String> FOREGROUND_JOB =
            new AtomicReference<>("");
    /**
     * Holds the notification id that updateForegroundNotification posts to; it is set from
     * foregroundNotificationId() so updates replace the foreground notification itself.
     */
    private static final AtomicInteger FOREGROUND_NOTIFICATION =
            new AtomicInteger(NOTIFICATION_ID);
    /**
     * Process-wide gate that admits one pickup pass at a time; pickupPassActive reports whether
     * anyone currently holds it.
     */
    private static final ScanWorkerProcessMutex.Gate PICKUP_PASSES =
            new ScanWorkerProcessMutex.Gate();
    /**
     * This worker's token for PICKUP_PASSES; it is finished in the outer finally of the pass and
     * handed to onStopped.
     */
    private final ScanWorkerProcessMutex.Permit pickupPassPermit =
            ScanWorkerProcessMutex.newPermit();
    /**
     * This worker's token for ScanWorkerProcessMutex; it is also passed to the grant executor and
     * to HiddenPortalScanController.start, so those holders share the same run permit.
     */
    private final ScanWorkerProcessMutex.Permit processRunPermit =
            ScanWorkerProcessMutex.newPermit();
    /**
     * Closing or finishing this lifetime runs the callback that releases processRunPermit; that is
     * how the pass gives the scanner mutex back once it ends.
     */
    private final CourtSessionProbeLifetime loginRecoveryLifetime =
            new CourtSessionProbeLifetime(
                    () -> ScanWorkerProcessMutex.finish(processRunPermit));
    /**
     * Non-null only while runBackgroundAssistance is executing; localContention records deferrals
     * on it.
     */
    private ScanCoordinationTrace coordinationTrace;
    /**
     * Stays "" until the pass picks a job id; onStopped and the catch/finally blocks use it to
     * suspend and clear the running job. It is volatile so a stop sees the latest value.
     */
    private volatile String activeJobId = "";
    /**
     * Once true, obtainForeground does not ask for foreground status again and only reports
     * whether the worker has been stopped.
     */
    private boolean foregroundObtained;
    /**
     * Set by localContention when it defers locally instead of retrying; this makes the trace
     * outcome "deferred" rather than "ok".
     */
    private boolean localHandoff;

    public ScanCoordinationWorker(
            Context context,
            WorkerParameters params
    ) {
        super(context, params);
    }

    @NonNull
    @Override
    @SuppressWarnings("deprecation")
    public Result doWork() {
        // The four assist values may be null; a null run id means a plain pickup rather than a
        // requested assistance run.
        String assisterRunId = getInputData().getString("assist_run_id");
        String assisterMode = getInputData().getString("assist_mode");
        String assisterRegistrationId = getInputData()
                .getString("assist_registration_id");
        String assistWakeId = getInputData()
                .getString("assist_wake_id");
        String deferredReaderJobId =
                getInputData().getString("reader_job");
        // The presence of "reader_job" alone selects the handoff path; the other assist keys are
        // then ignored.
        if (deferredReaderJobId != null) {
            return resumeReaderHandoff();
        }
        return runBackgroundAssistance(
                assisterRunId, assisterMode, assisterRegistrationId, assistWakeId);
    }

    static void deferReaderHandoff(
            Context context,
            String token,
            String runId,
            String source,
            long epoch,
            long readerSessionEpoch,
            long observedAt
    ) {
        // These keys must match the ones resumeReaderHandoff reads: "lease" carries the lease
        // epoch and "observed" carries the observation time it compares against.
        Data data = new Data.Builder()
                .putString("reader_job", token)
                .putString("run", runId)
                .putString("source", source)
                .putLong("lease", epoch)
                .putLong("session", readerSessionEpoch)
                .putLong("observed", observedAt)
                .build();
        // The request needs a connected network and starts after 10 seconds. With linear backoff
        // the retry delay grows by 10 seconds per attempt, for example 30 seconds after the third
        // attempt.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ScanCoordinationWorker.class)
                .setInputData(data)
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED)
                        .build())
                .setInitialDelay(10L, TimeUnit.SECONDS)
                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                .build();
        // With REPLACE and a name built from token, source and epoch, a second deferral for the
        // same triple supersedes the pending one, so the newest observation is carried.
        WorkManager.getInstance(context).enqueueUniqueWork(
                "pelbefen-reader-handoff-" + token + "-" + source + "-" + epoch,
                ExistingWorkPolicy.REPLACE,
                request);
    }

    @NonNull
    private Result resumeReaderHandoff() {
        Context context = getApplicationContext();
        Data input = getInputData();
        String token = input.getString("reader_job");
        String runId = input.getString("run");
        String source = input.getString("source");
        long epoch = input.getLong("lease", 0L);
        long readerSessionEpoch = input.getLong("session", 0L);
        long observedAt = input.getLong("observed", 0L);
        // When another scanner run holds the mutex, the worker retries only while the observation
        // is still fresh; after that it ends with success, so WorkManager stops rescheduling it.
        if (!ScanWorkerProcessMutex.tryAcquire(processRunPermit)) {
            return ScanReaderSessionHandoff.fresh(observedAt, System.currentTimeMillis())
                    ? Result.retry()
                    : Result.success();
        }
        boolean attached = false;
        try {
            JSONObject job = ScanResultStore.readJobIfExists(context, token);
            // The binding counts as current only if the job exists, run id and source are present,
            // observedAt is positive, the session still matches the recorded epoch, and the
            // credential fingerprint equals the job's own.
            boolean bindingCurrent = job != null
                    && runId != null
                    && source != null
                    && observedAt > 0L
                    && AutoScanManager.sessionBindingMatchesSnapshot(
                            context, job.optString("ownerKey"),
                            readerSessionEpoch, false)
                    && NativeLicenseGate.credentialFingerprint(context).equals(
                            job.optString("credentialFingerprint"));
            // If the job now records a different observation time for this run, source and epoch,
            // a newer deferral has superseded this one. Stopped, canceled, account-switched or
            // no-longer-login-required jobs are also dropped without a retry.
            if (!bindingCurrent
                    || ScanReaderSessionHandoff.observed(job, runId, source, epoch)
                    != observedAt || isStopped() || job.optBoolean("canceled")
                    || job.optBoolean("accountSwitchStopped")
                    || !"login-required".equals(job.optString("status"))) {
                return Result.success();
            }
            ScanCoordinationManager.Preparation preparation =
                    ScanCoordinationManager.reclaimCommitForJob(context, job);
            boolean reservationCurrent = false;
            // Scans every lease and sets the flag when one matches source, epoch and run id
            // together; a matching source under another epoch does not count.
            for (ScanCoordinationManager.Lease lease : preparation.leases) {
                if (source.equals(lease.source) && epoch == lease.epoch
                        && runId.equals(lease.runId)) {
                    reservationCurrent = true;
                }
            }
            // Session binding and fingerprint are checked again after reclaimCommitForJob, so a
            // change made while the reclaim ran still stops the attach.
            if (!reservationCurrent || isStopped()
                    || !AutoScanManager.sessionBindingMatchesSnapshot(
                            context, job.optString("ownerKey"),
                            readerSessionEpoch, false)
                    || !NativeLicenseGate.credentialFingerprint(context).equals(
                            job.optString("credentialFingerprint"))) {
                // If the lease matched but something else changed, the pass ends without a retry.
                // If the lease is missing, it retries while the observation is fresh, in case the
                // reservation shows up later.
                return reservationCurrent
                        ? Result.success()
                        : ScanReaderSessionHandoff.fresh(observedAt, System.currentTimeMillis())
                                ? Result.retry()
                                : Result.success();
            }
            // The flag is set only after attach succeeds, so the finally clears runtime state only
            // when this call created it.
            ScanCoordinationRuntime.attach(context, token, preparation);
            attached = true;
            ScanCoordinationRuntime.releaseLoginSource(context, token, source);
            // The job is marked as awaiting terminal sync with a minimal login-required summary
            // naming the source, and coordination is then re-enqueued to pick it up.
            ScanCoordinationRuntime.terminalSyncPending(context, token, job,
                    new JSONObject().put("status", "login-required")
                            .put("loginSource", source));
            ScanCoordinationManager.enqueueNow(context);
            return Result.success();
        } catch (Exception exception) {
            // Any failure follows the same freshness rule as a busy mutex: retry while fresh,
            // otherwise give up quietly.
            return ScanReaderSessionHandoff.fresh(observedAt, System.currentTimeMillis())
                    ? Result.retry()
                    : Result.success();
        } finally {
            if (attached) {
                ScanCoordinationRuntime.clear(token);
            }
            // The process mutex is released on every exit path once it has been acquired.
            ScanWorkerProcessMutex.finish(processRunPermit);
        }
    }

    @VisibleForTesting
    @NonNull
    protected final Result runBackgroundAssistance(
            String requestedRunId,
            String requestedMode,
            String requestedRegistrationId,
            String requestedWakeId
    ) {
        // The trace is closed by try-with-resources on every exit. Its outcome comes from
        // comparing the result to retry and failure, and a local handoff turns a success into
        // "deferred".
        try (ScanCoordinationTrace trace =
                new ScanCoordinationTrace(getApplicationContext(), getRunAttemptCount())) {
            coordinationTrace = trace;
            Result result = runBackgroundAssistancePass(
                    requestedRunId, requestedMode, requestedRegistrationId, requestedWakeId);
            trace.finish(Result.retry().equals(result)
                    ? "retry"
                    : Result.failure().equals(result)
                            ? "failed"
                            : localHandoff ? "deferred" : "ok");
            return result;
        } finally {
            coordinationTrace = null;
        }
    }

    static boolean pickupPassActive() {
        // Reports whether any worker in this process is inside a pickup pass right now.
        return PICKUP_PASSES.isHeld();
    }

    @NonNull
    private Result localContention(String requestedRunId, String diagnosticCode) {
        // Deferral is allowed only when ScanLocalPickupHandoff accepts this diagnostic code for an
        // assisted or plain request; otherwise WorkManager retries the request itself.
        if (!ScanLocalPickupHandoff.mayDefer(requestedRunId != null, diagnosticCode)) {
            return Result.retry();
        }
        localHandoff = true;
        if (coordinationTrace != null) {
            coordinationTrace.deferred(diagnosticCode);
            // Without a trace, success is still returned, but no deferral is registered with the
            // manager.
            ScanCoordinationManager.deferLocalPickup(
                    getApplicationContext(), coordinationTrace.binding);
        }
        return Result.success();
    }

    @NonNull
    private Result runBackgroundAssistancePass(
            String requestedRunId,
            String requestedMode,
            String requestedRegistrationId,
            String requestedWakeId
    ) {
        // The pass moves through these stages in order: identity and settings checks, foreground
        // and readiness for assisted runs, the pickup gate, the scanner mutex, preparation,
        // choosing or creating the job, then running it and mapping its final status to a
        // WorkManager result.
        Context context = getApplicationContext();
        if (!ScanCoordinationManager.identityAvailable(context)) {
            return Result.success();
        }
        // A cloud commit worker is enqueued on every pass that has an identity, even if pickup
        // then turns out to be disabled.
        ScanCloudCommitWorker.enqueue(context);
        // Account settings are refreshed only when pickup looks disabled; a refresh failure
        // retries, and the check is repeated with the refreshed settings.
        if (!ScanCoordinationManager.pickupEnabled(context)) {
            try {
                ScanCoordinationManager.refreshAccountSettings(context);
            } catch (Exception refreshFailure) {
                return Result.retry();
            }
        }
        if (!ScanCoordinationManager.pickupEnabled(context)) {
            return Result.success();
        }
        // Assisted runs must be in the foreground before the readiness check; a plain pickup waits
        // until it actually has work.
        if (requestedRunId != null && !obtainForeground(requestedMode)) {
            return Result.retry();
        }
        // Readiness is judged on owner, session epoch, credential fingerprint, run, mode and a
        // monotonic clock. When it refuses, restoring the wake decides: false ends the pass,
        // BusyRetry retries, and true continues.
        if (requestedRunId != null && !ScanBackgroundAssistReadiness.permits(
                AutoScanManager.activeOwnerKeySnapshot(context),
                AutoScanManager.activeSessionEpochSnapshot(context),
                NativeLicenseGate.credentialFingerprint(context),
                requestedRunId,
                requestedMode,
                SystemClock.elapsedRealtime())) {
            try {
                if (!ScanAssistWakeWorker.restore(
                        context,
                        requestedWakeId,
                        requestedRegistrationId,
                        requestedRunId,
                        requestedMode,
                        this::isStopped,
                        () -> obtainForeground(requestedMode))) {
                    return Result.success();
                }
            } catch (ScanAssistPreparation.BusyRetry busy) {
                return Result.retry();
            }
        }
        if (ManualScanManager.START_GATE.isReserved()
                || ManualScanWorker.isRunActive()
                || ManualScanManager.hasPendingWorker(context)) {
            /* A manual scan owns the reader; only a plain pickup defers locally. */
            if (requestedRunId == null) return localContention(null, "manual_preflight_busy");
            return Result.success();
        }
        // Another pass in this process holds the gate, so this one defers or retries under
        // "pickup_busy".
        if (!PICKUP_PASSES.tryAcquire(pickupPassPermit)) {
            return localContention(requestedRunId, "pickup_busy");
        }
        ScanCoordinationManager.ManualPreparationBinding pickupObservationBinding = null;
        try {
            // Only plain pickups get an observation binding. When observeIdlePickup returns true,
            // the pass ends with success before touching the scanner mutex.
            if (requestedRunId == null) {
                pickupObservationBinding = ScanCoordinationManager.pickupObservationBinding(
                        context, this::isStopped);
            }
            if (pickupObservationBinding != null) {
                pickupObservationBinding.requireCurrent();
                if (ScanCoordinationManager.observeIdlePickup(
                        context, pickupObservationBinding)) {
                    return Result.success();
                }
            }
            // The cooperation pulse runs only for plain pickups whose binding supports auth
            // recovery, and the binding is checked again afterwards because the pulse can take
            // time.
            if (requestedRunId == null && pickupObservationBinding != null
                    && pickupObservationBinding.authRecoverySupported) {
                ScanCoordinationManager.cooperationPulse(
                        context, this::isStopped, () -> obtainForeground("automatic"), false);
                pickupObservationBinding.requireCurrent();
            }
            // The scanner mutex is taken only after the pickup gate; PICKUP_PASSES.finish in the
            // outer finally runs after this block has released the mutex.
            if (!ScanWorkerProcessMutex.tryAcquire(processRunPermit)) {
                return localContention(requestedRunId, "scanner_mutex_busy");
            }
            /* The run permit is released through loginRecoveryLifetime.close() once the pass ends. */
            try {
                if (isStopped()) return Result.retry();
                if (pickupObservationBinding != null) pickupObservationBinding.requireCurrent();
                // Settings and identity are checked again under the mutex, because they may have
                // changed while the pass waited for it.
                if (!ScanCoordinationManager.pickupEnabled(context)
                        || !ScanCoordinationManager.identityAvailable(context)) {
                    return Result.success();
                }
                /* Re-check every local reader owner inside the scanner critical section. */
                if (ManualScanManager.START_GATE.isReserved()
                        || ManualScanWorker.isRunActive()
                        || ManualScanManager.hasPendingWorker(context)
                        || AutoScanWorker.isRunActive()
                        || HiddenPortalScanController.hasActiveScan()) {
                    // The diagnostic code tells a reserved manual start gate apart from any other
                    // active reader.
                    return localContention(requestedRunId, ManualScanManager.START_GATE.isReserved()
                            ? "manual_preflight_busy"
                            : "reader_busy");
                }
                JSONArray catalog = ScanCoordinationManager.catalog(context);
                if (requestedRunId != null && !obtainForeground(requestedMode)) {
                    return Result.retry();
                }
                // The grant executor receives the run permit and the lifetime, so automatic login
                // recovery can keep or finish the same scanner permit.
                ScanAuthRecovery.AutomaticGrantExecutor grantExecutor =
                        ScanAssistWakeWorker.automaticGrantExecutor(
                                context, processRunPermit, loginRecoveryLifetime,
                                this::isStopped, () -> obtainForeground("automatic"));
                ScanCoordinationManager.Preparation preparation;
                if (requestedRunId == null) {
                    preparation = ScanCoordinationManager.preparePickup(
                            context, catalog, pickupObservationBinding, grantExecutor);
                } else {
                    preparation = ScanCoordinationManager.prepareBackgroundAssistance(
                            context, catalog, requestedRunId, requestedMode,
                            requestedRegistrationId);
                }
                if (pickupObservationBinding != null) pickupObservationBinding.requireCurrent();
                // A preparation with no run, or with no work for this device, ends the pass
                // without a retry.
                if (!preparation.hasRun()) return Result.success();
                if (!preparation.hasLocalWork()) return Result.success();
                // If this device may not read for the run, its leases are released as a transient
                // failure, so another participant can take them.
                if (preparation.hasScanWork()
                        && !ScanParticipationPolicy.mayRead(
                                context, preparation.run,
                                ScanCoordinationManager.deviceIdSnapshot(context))) {
                    ScanCoordinationManager.releasePreparation(
                            context, preparation, "transient_failure");
                    return Result.success();
                }
                JSONArray cases = ScanCoordinationManager.filterCases(catalog, preparation);
                JSONObject job = ScanResultStore.findCoordinatedJob(
                        context, preparation.runId, preparation.scanSource());
                // An empty failed job on a newer lease epoch is dropped here, so a fresh job is
                // created for it instead.
                if (canReplaceEmptyFailedJob(job, preparation, cases)) {
                    job = null;
                }
                // A remote listing may continue without capabilities only when the local job has
                // progressed past index 0 and the store has recovery coverage for it.
                String partialAction = partialPickupAction(
                        job, preparation, cases,
                        job != null && job.optInt("index", 0) > 0
                                && ScanResultStore.hasRecoveryCoverage(context, job));
                // "checkpoint" always has a non-null job, because partialPickupAction returns
                // "legacy" when there is none. Its summary, or a bare status that defaults to
                // "partial", is queued for terminal sync.
                if ("checkpoint".equals(partialAction)) {
                    String checkpointJobId = job.optString("jobId", "");
                    ScanCoordinationRuntime.attach(context, checkpointJobId, preparation);
                    if ("login-required".equals(job.optString("status", ""))) {
                        ScanCoordinationRuntime.releaseLoginSource(context, checkpointJobId,
                                job.optString(
                                        "loginSource",
                                        preparation.scanSource()));
                    }
                    ScanCoordinationRuntime.terminalSyncPending(context, checkpointJobId, job,
                            job.optJSONObject("summary") == null
                                    ? new JSONObject().put("status", job.optString("status", "partial"))
                                    : job.optJSONObject("summary"));
                    ScanCoordinationManager.enqueueNow(context);
                    return Result.success();
                }
                if ("retain".equals(partialAction)) {
                    /* The checkpoint cannot be continued: seal its cloud commit and release the lease. */
                    ScanResultStore.failNativeCloudCommit(
                            context, job.optString("jobId", ""), "scan_commit_obsolete");
                    ScanCoordinationManager.releasePreparation(
                            context, preparation, "transient_failure");
                    // The new cloud commit state is published so listeners see the sealed commit.
                    PortalBrowserPlugin.emitScanCloudCommitState(
                            ScanResultStore.cloudCommitState(context));
                    return Result.success();
                }
                JSONObject resumeJob = job;
                boolean keepJob = false;
                if (job != null) {
                    String status = job.optString("status", "");
                    JSONArray jobCases = job.optJSONArray("cases");
                    // A job counts as exhausted when it has no cases or its index has reached the
                    // end, for example index 5 with 5 cases.
                    boolean exhausted = jobCases == null
                            || job.optInt("index", 0) >= jobCases.length();
                    boolean terminal = "completed".equals(status)
                            || "failed".equals(status)
                            || "canceled".equals(status)
                            || "login-required".equals(status);
                    // A job can be continued only if it has no pending sync, is neither exhausted
                    // nor terminal, its remaining cases are all covered by live leases, and the
                    // case order is unchanged.
                    boolean sameSequence = !job.optBoolean("coordinationSyncPending", false)
                            && !exhausted
                            && !terminal
                            && mayResumeWithLeases(job, preparation)
                            && sameCaseSequence(jobCases, cases);
                    // The job is kept when partialPickupAction said "resume", or when the sequence
                    // matches and resumeCheckpointState returns 0.
                    keepJob = "resume".equals(partialAction)
                            || sameSequence && ScanCoordinationManager.resumeCheckpointState(
                                    job, preparation) == 0;
                }
                /* Local or remote progress that cannot be continued as is restarts the lease. */
                if (!keepJob && (job != null || hasRemoteCheckpoint(preparation))) {
                    // Assisted runs restart their lease with their own mode and registration id;
                    // plain pickups use the shorter overload.
                    preparation = requestedRunId == null
                            ? ScanCoordinationManager.restartPickupLease(context, catalog, preparation)
                            : ScanCoordinationManager.restartPickupLease(
                                    context, catalog, preparation, requestedMode, requestedRegistrationId);
                    if (!preparation.hasScanWork()) return Result.success();
                    cases = ScanCoordinationManager.filterCases(catalog, preparation);
                    resumeJob = null;
                    // After a reset, the job is reused only if live leases still cover it and
                    // resumeCheckpointState now returns 1; otherwise a new job is created.
                    if (job != null) {
                        ScanResultStore.resetCoordinationJob(context, job.optString("jobId", ""));
                        JSONObject resetJob = ScanResultStore.readJob(context, job.optString("jobId", ""));
                        if (mayResumeWithLeases(resetJob, preparation)
                                && ScanCoordinationManager.resumeCheckpointState(
                                resetJob, preparation) == 1) {
                            resumeJob = resetJob;
                        }
                    }
                }
                if (!preparation.hasScanWork() || cases.length() == 0) return Result.success();
                // Foreground status is required before any job is written; if it cannot be
                // obtained, the leases are released and WorkManager retries.
                if (!obtainForeground(preparation.mode)) {
                    ScanCoordinationManager.releasePreparation(
                            context, preparation, "transient_failure");
                    return Result.retry();
                }
                // A new job is marked silent, non-interactive and tied to the coordination run. A
                // reused job is switched back to queued with its cancel flag cleared.
                if (resumeJob == null) {
                    resumeJob = ScanResultStore.createCoordinatedJob(
                            context, cases, preparation.run,
                            ScanCoordinationManager.deviceIdSnapshot(context));
                    resumeJob.put("purpose", "library-update")
                            .put("silent", true)
                            .put("interactiveLogin", false)
                            .put("coordinationRunId", preparation.runId)
                            .put("coordinationMode", preparation.mode);
                    ScanResultStore.updateJob(context, resumeJob);
                } else {
                    resumeJob.put("coordinationMode", preparation.mode)
                            .put("canceled", false)
                            .put("status", "queued");
                    ScanResultStore.updateJob(context, resumeJob);
                }
                String jobId = resumeJob.optString("jobId", "");
                // The id is recorded before attach, so the catch blocks, the finally and onStopped
                // can suspend and clear this job from here on.
                activeJobId = jobId;
                FOREGROUND_JOB.set(jobId);
                FOREGROUND_NOTIFICATION.set(foregroundNotificationId());
                // Automatic runs must be admitted by AutoScanManager with a running snapshot,
                // where processed mirrors the job index. If admission is refused, the leases are
                // released and the pass ends.
                if ("automatic".equals(preparation.mode)) {
                    JSONObject admission = new JSONObject()
                            .put("status", "running")
                            .put("total", cases.length())
                            .put("processed", resumeJob.optInt("index", 0))
                            .put("succeeded", resumeJob.optInt("succeeded", 0))
                            .put("failed", resumeJob.optInt("failed", 0))
                            .put("error", "")
                            .put("startedAt", preparation.run.optString("started_at", ""))
                            .put("coordinationRunId", preparation.runId)
                            .put("startedInBackground", !PelbeFenApplication.isAppInForeground());
                    if (!AutoScanManager.beginRun(
                            context, resumeJob.optString("ownerKey", ""),
                            jobId, admission)) {
                        ScanCoordinationManager.releasePreparation(
                                context, preparation, "transient_failure");
                        return Result.success();
                    }
                }
                ScanCoordinationRuntime.attach(context, jobId, preparation);
                ScanCoordinationRuntime.refreshCommands(context, jobId, resumeJob);
                JSONObject current = ScanResultStore.readJob(context, jobId);
                /* A cancel or pause committed meanwhile must not be re-activated. */
                if (current.optBoolean("canceled", false)
                        || "paused".equals(current.optString("status", ""))) {
                    ScanCoordinationRuntime.clear(jobId);
                    return Result.success();
                }
                // Jobs whose ids start with "manual-" are handed back to ManualScanManager instead
                // of running in the hidden controller.
                if (jobId.startsWith("manual-")) {
                    ManualScanManager.resume(context, jobId);
                    ScanCoordinationRuntime.clear(jobId);
                    return Result.success();
                }
                ManualScanNotice.localExecutor(context, preparation.runId, jobId);
                // The completion callback stores the finished job and opens the latch that the
                // wait loop below polls.
                CountDownLatch completed = new CountDownLatch(1);
                AtomicReference<JSONObject> result = new AtomicReference<>();
                HiddenPortalScanController.Completion completion = completedJob -> {
                    result.set(completedJob);
                    completed.countDown();
                };
                // The controller takes over the run permit and the lifetime; if it refuses to
                // start, runtime state is cleared and the pass retries.
                if (!HiddenPortalScanController.start(context, jobId, null, completion,
                        processRunPermit, loginRecoveryLifetime)) {
                    ScanCoordinationRuntime.clear(jobId);
                    return Result.retry();
                }
                /* Polls every five seconds for up to MAX_WAIT_MINUTES, refreshing commands meanwhile. */
                long polls = 0L;
                boolean finished = false;
                // Commands are refreshed only after a poll times out, using the job snapshot read
                // before the start; a completed poll skips the refresh and ends the loop.
                while (polls < 300L && !finished) {
                    finished = completed.await(5L, TimeUnit.SECONDS);
                    if (!finished) {
                        ScanCoordinationRuntime.refreshCommands(context, jobId, current);
                    }
                    polls += 1L;
                }
                // When the wait runs out, the job is suspended rather than canceled, so a retried
                // pass can resume it.
                if (!finished) {
                    HiddenPortalScanController.suspend(jobId);
                    ScanCoordinationRuntime.clear(jobId);
                    return Result.retry();
                }
                current = ScanResultStore.readJob(context, jobId);
                // If the completion carried no job, it is treated as a failed summary.
                JSONObject summary = result.get() == null
                        ? new JSONObject().put("status", "failed")
                        : result.get();
                String status = summary.optString("status", "");
                if (current.optBoolean("manualPrioritySuperseded", false)) {
                    /* A manual scan took priority: keep the lease and progress for it. */
                    ScanCoordinationRuntime.preservePreempted(context, jobId);
                    AutoScanManager.retireForManualPriority(
                            context, current.optString("ownerKey", ""), jobId);
                    ScanCoordinationRuntime.clear(jobId);
                    return Result.success();
                }
                // For paused or preempted jobs, coordination is re-enqueued and no terminal sync
                // is recorded.
                if ("paused".equals(status)
                        || "preempted".equals(status)) {
                    ScanCoordinationRuntime.clear(jobId);
                    ScanCoordinationManager.enqueueNow(context);
                    return Result.success();
                }
                if ("canceled".equals(status)
                        || "retry-pending".equals(status)
                        || "waiting-wifi".equals(status)) {
                    // Only a canceled job keeps its lease as preempted; retry-pending and
                    // waiting-wifi jobs are just cleared and re-enqueued.
                    if ("canceled".equals(status)) {
                        ScanCoordinationRuntime.preservePreempted(context, jobId);
                    }
                    ScanCoordinationRuntime.clear(jobId);
                    ScanCoordinationManager.enqueueNow(context);
                    return Result.success();
                }
                // The login source falls back to the summary's "source" when "loginSource" is
                // absent.
                if ("login-required".equals(summary.optString("status", ""))) {
                    ScanCoordinationRuntime.releaseLoginSource(context, jobId,
                            summary.optString("loginSource",
                                    summary.optString("source", "")));
                }
                // Every other status is recorded as awaiting terminal sync, and automatic runs are
                // completed in the "sync_pending" state.
                ScanCoordinationRuntime.terminalSyncPending(context, jobId, current, summary);
                if ("automatic".equals(preparation.mode)) {
                    AutoScanManager.completeRun(context,
                            current.optString("ownerKey", ""), jobId,
                            current, summary, "sync_pending",
                            "sync_pending", "");
                }
                ScanCoordinationManager.enqueueNow(context);
                return Result.success();
            } catch (ManualScanPickupFence.Pending pending) {
                return localContention(requestedRunId, "reader_busy");
            } catch (ScanCoordinationManager.CoordinationDisabledException disabled) {
                return Result.success();
            } catch (InterruptedException interrupted) {
                // The interrupt flag is restored because InterruptedException clears it.
                Thread.currentThread().interrupt();
                if (!activeJobId.isEmpty()) {
                    HiddenPortalScanController.suspend(activeJobId);
                    ScanCoordinationRuntime.clear(activeJobId);
                }
                return Result.retry();
            } catch (Exception exception) {
                if (!activeJobId.isEmpty()) {
                    HiddenPortalScanController.suspend(activeJobId);
                    ScanCoordinationRuntime.clear(activeJobId);
                }
                return Result.retry();
            } finally {
                // compareAndSet leaves FOREGROUND_JOB alone if another pass has already replaced
                // it.
                FOREGROUND_JOB.compareAndSet(activeJobId, "");
                if (!activeJobId.startsWith("manual-")) {
                    ManualScanNotice.localFinished(context, activeJobId);
                }
                // For automatic jobs, the run is released with "sync_pending" when terminal sync
                // is awaited, and with the job status otherwise, defaulting to "paused"; errors
                // while reading are ignored.
                if (!activeJobId.isEmpty()) {
                    try {
                        JSONObject finished = ScanResultStore.readJob(context, activeJobId);
                        if ("automatic".equals(
                                finished.optString("coordinationMode", ""))) {
                            AutoScanManager.releaseRun(context,
                                    finished.optString("ownerKey", ""), activeJobId,
                                    finished.optBoolean("coordinationSyncPending", false)
                                            ? "sync_pending"
                                            : finished.optString("status", "paused"), "");
                        }
                    } catch (Exception ignored) {
                    }
                }
                // Closing the lifetime runs its callback, which finishes processRunPermit.
                loginRecoveryLifetime.close();
            }
        } catch (ManualScanPickupFence.Pending pending) {
            return localContention(requestedRunId, "reader_busy");
        } catch (ScanCoordinationManager.CoordinationDisabledException disabled) {
            return Result.success();
        } catch (Exception exception) {
            return Result.retry();
        } finally {
            PICKUP_PASSES.finish(pickupPassPermit);
        }
    }

    @Override
    public void onStopped() {
        // The lifetime is canceled and both permits are told about the stop before the active job
        // is suspended, so held locks are released first.
        loginRecoveryLifetime.cancel();
        ScanWorkerProcessMutex.onStopped(processRunPermit);
        PICKUP_PASSES.onStopped(pickupPassPermit);
        if (!activeJobId.isEmpty()) {
            HiddenPortalScanController.suspend(activeJobId);
            ScanCoordinationRuntime.clear(activeJobId);
        }
        super.onStopped();
    }

    private static boolean mayResumeWithLeases(
            JSONObject job,
            ScanCoordinationManager.Preparation preparation
    ) {
        // Remaining cases are counted from the job index, with a negative index clamped to 0, and
        // each must use a source held by a lease that is not sync-pending. For example, live
        // leases {B} with remaining sources B, B give true, but any A gives false. No live lease
        // means false; an empty remainder with live leases gives true.
        if (job == null || preparation == null) return false;
        JSONArray cases = job.optJSONArray("cases");
        if (cases == null) return false;
        HashSet<String> sources = new HashSet<>();
        for (ScanCoordinationManager.Lease lease : preparation.leases) {
            if (!lease.syncPending) sources.add(lease.source);
        }
        if (sources.isEmpty()) return false;
        for (int index = Math.max(0, job.optInt("index", 0));
                index < cases.length(); index++) {
            JSONObject item = cases.optJSONObject(index);
            if (!sources.contains(item == null ? "" : ScanCoordinationPolicy.source(
                    item.optString("source", "")))) return false;
        }
        return true;
    }

    /* "legacy" is the decision for jobs without partial checkpoint capabilities. */
    @VisibleForTesting
    static String partialPickupAction(
            JSONObject job,
            ScanCoordinationManager.Preparation preparation,
            JSONArray currentCases,
            boolean mayContinueRemoteListingWithoutCapabilities
    ) {
        // Cases are decided in order: "legacy" without capabilities or progress; "retain" when
        // remote listing cannot continue, there is no scan work, the case order changed, or a live
        // lease cannot resume. Otherwise it is "resume" when cases remain and the status is
        // neither login-required nor terminal, and "checkpoint" in every other case.
        JSONObject capabilities = job == null
                ? null
                : job.optJSONObject("coordinationPartialCapabilities");
        if (capabilities == null || capabilities.length() == 0
                || job.optInt("index", 0) <= 0) {
            return "legacy";
        }
        if (!mayContinueRemoteListingWithoutCapabilities
                || preparation == null || !preparation.hasScanWork()
                || !sameCaseSequence(job.optJSONArray("cases"), currentCases)) {
            return "retain";
        }
        for (ScanCoordinationManager.Lease lease : preparation.leases) {
            if (!lease.syncPending && !ScanPartialCheckpoint.canResume(job, lease)) {
                return "retain";
            }
        }
        String status = job.optString("status", "");
        boolean terminal = "completed".equals(status) || "failed".equals(status)
                || "partial".equals(status);
        // For example, index 3 of 10 with status "running" gives "resume"; index 10 of 10, or
        // status "partial", gives "checkpoint".
        return job.optInt("index", 0) < job.optJSONArray("cases").length()
                && !"login-required".equals(status) && !terminal ? "resume" : "checkpoint";
    }

    @VisibleForTesting
    static boolean hasRemoteCheckpoint(
            ScanCoordinationManager.Preparation preparation) {
        // Returns true when any lease that is not sync-pending shows remote progress, meaning
        // either a processed count or a progress sequence above zero.
        if (preparation == null) return false;
        for (ScanCoordinationManager.Lease lease : preparation.leases) {
            if (!lease.syncPending && (lease.processed > 0 || lease.progressSeq > 0)) {
                return true;
            }
        }
        return false;
    }

    @VisibleForTesting
    static boolean canReplaceEmptyFailedJob(
            JSONObject job,
            ScanCoordinationManager.Preparation preparation,
            JSONArray currentCases
    ) {
        // Only an untouched automatic job qualifies: single lease, not manual, not canceled,
        // failed with zero index and counts, not sealed, no pending sync, and the same run.
        // Missing counters default to -1 and therefore fail the test.
        if (job == null || preparation == null
                || !"automatic".equals(preparation.mode)
                || preparation.leases.size() != 1
                || job.optString("jobId").startsWith("manual-") || job.optBoolean("canceled")
                || !"failed".equals(job.optString("status"))
                || job.optInt("index", -1) != 0
                || job.optInt("succeeded", -1) != 0
                || job.optInt("failed", -1) != 0
                || job.optInt("skipped", 0) != 0
                || ScanPartialCheckpoint.sealed(job)
                || job.optBoolean("coordinationSyncPending")
                || !preparation.runId.equals(job.optString("coordinationRunId"))) {
            return false;
        }
        JSONObject epochs = job.optJSONObject("coordinationLeaseEpochs");
        ScanCoordinationManager.Lease lease = preparation.leases.get(0);
        // Needs a strictly newer epoch on an empty lease whose total equals the current case
        // count. For example, stored epoch 3, lease epoch 4, total 12 and 12 matching cases give
        // true, while epoch 3 against 3 gives false.
        long previousEpoch = epochs == null ? 0 : epochs.optLong(lease.source, 0);
        return !lease.syncPending && lease.runId.equals(preparation.runId)
                && previousEpoch > 0 && lease.epoch > previousEpoch
                && lease.processed == 0 && lease.progressSeq == 0
                && lease.total > 0 && currentCases != null
                && currentCases.length() == lease.total
                && sameCaseSequence(job.optJSONArray("cases"), currentCases);
    }

    static void updateForegroundNotification(Context context, String jobId, JSONObject job) {
        // Only the job that currently owns the foreground notification may update it, so other
        // jobs' progress never replaces it.
        if (jobId == null || jobId.isEmpty() || !jobId.equals(FOREGROUND_JOB.get())) return;
        try {
            NotificationManagerCompat.from(context).notify(FOREGROUND_NOTIFICATION.get(),
                    AutoScanWorker.progressNotification(context, jobId, job));
        } catch (SecurityException permissionRevoked) {
            /* Notification permission may be missing; progress is simply not shown. */
        }
    }

    private static boolean sameCaseSequence(JSONArray left, JSONArray right) {
        // Cases match by normalized source and by coordinationPrivateId, falling back to id; an
        // empty id never matches. Two empty arrays count as the same sequence.
        if (left == null || right == null || left.length() != right.length()) return false;
        for (int index = 0; index < left.length(); index++) {
            JSONObject leftCase = left.optJSONObject(index);
            JSONObject rightCase = right.optJSONObject(index);
            if (leftCase == null || rightCase == null) return false;
            String leftSource = ScanCoordinationPolicy.source(leftCase.optString("source", ""));
            String leftId = leftCase.optString(
                    "coordinationPrivateId",
                    leftCase.optString("id", ""));
            String rightSource = ScanCoordinationPolicy.source(rightCase.optString("source", ""));
            String rightId = rightCase.optString(
                    "coordinationPrivateId",
                    rightCase.optString("id", ""));
            if (!leftSource.equals(rightSource) || leftId.isEmpty() || !leftId.equals(rightId)) {
                return false;
            }
        }
        return true;
    }

    @VisibleForTesting
    protected final boolean obtainForeground(String mode) {
        // The first successful call is cached; after that, a stop is the only thing that can make
        // this return false.
        if (foregroundObtained) return !isStopped();
        Context context = getApplicationContext();
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        // Without an active session binding, no foreground status is requested.
        if (binding == null) return false;
        ListenableFuture<Void> future = null;
        try {
            if (isStopped()) return false;
            future = setForegroundAsync(foregroundInfo(context, mode));
            // The wait is capped at 5 seconds; a timeout or failure ends in the generic catch,
            // which records a deferral.
            future.get(5L, TimeUnit.SECONDS);
            // Foreground counts as obtained only if the worker was not stopped and the export
            // binding still matches the owner and epoch captured before the request.
            foregroundObtained = !isStopped()
                    && AutoScanManager.exportSessionBindingMatchesSnapshot(
                            context, binding.ownerKey, binding.accountEpoch);
            foregroundDiagnostic(context, binding, mode, foregroundObtained);
            return foregroundObtained;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            foregroundDiagnostic(context, binding, mode, false);
            return false;
        } catch (Exception unavailable) {
            /* The foreground service could not be started in time; the caller defers. */
            foregroundDiagnostic(context, binding, mode, false);
            return false;
        } finally {
            // Any request that did not end in obtained foreground is canceled, including one that
            // completed while the binding changed.
            if (!foregroundObtained && future != null) future.cancel(true);
        }
    }

    private void foregroundDiagnostic(
            Context context,
            AutoScanManager.SessionBinding binding,
            String mode,
            boolean acquired
    ) {
        try {
            // Trigger is "manual" only for mode "manual", so null or any other mode is reported as
            // automatic. Failures while writing the diagnostic are swallowed.
            AndroidDiagnosticStore.append(context, new JSONObject()
                    .put("component", "coordination")
                    .put("code", acquired ? "foreground_acquired" : "foreground_deferred")
                    .put("trigger", "manual".equals(mode)
                            ? "manual" : "automatic")
                    .put("outcome", acquired ? "ok" : "deferred")
                    .put("retryable", !acquired)
                    .put("reason", acquired ? "completed" : "foreground_unavailable"), binding);
        } catch (Exception ignored) {
        }
    }

    @NonNull
    private ForegroundInfo foregroundInfo(Context context, String mode) {
        // Channels are created before the builder uses the channel id, because a notification
        // needs its channel to exist on newer Android releases.
        PelbeFenNotificationStore.ensureChannels(context);
        Intent launch = context.getPackageManager()
                .getLaunchIntentForPackage(context.getPackageName());
        // A missing launch intent leaves the notification without a tap action. FLAG_IMMUTABLE
        // keeps the intent unmodifiable by the receiving app.
        PendingIntent content = launch == null
                ? null
                : PendingIntent.getActivity(context, NOTIFICATION_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(
                context, "pelbefen_background_scan_v4")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("PelbeFen esta coordinando novedades")
                .setContentText("manual".equals(mode)
                        ? "Continuando una actualizacion compartida"
                        : "Actualizacion automatica compartida")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS);
        if (content != null) builder.setContentIntent(content);
        // From API 29 the data-sync foreground service type is passed explicitly; older releases
        // use the two-argument constructor.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return new ForegroundInfo(foregroundNotificationId(), builder.build(),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        }
        @SuppressWarnings("deprecation")
        ForegroundInfo compatibilityForegroundInfo =
                new ForegroundInfo(foregroundNotificationId(), builder.build());
        return compatibilityForegroundInfo;
    }

    @VisibleForTesting
    protected int foregroundNotificationId() {
        // Feeds both ForegroundInfo and FOREGROUND_NOTIFICATION, so progress updates replace the
        // same notification; tests can override it.
        return NOTIFICATION_ID;
    }
}
