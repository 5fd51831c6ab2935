/*
 * Runs one background automatic scan attempt for WorkManager. doWork first passes a chain of
 * gates: the enabled flag, coordinator ownership, the manual-scan reservation, a process-wide
 * permit, a static run lease, the scheduled-dispatch claim, the license, and owner and session
 * checks. It then creates or resumes a scan job, claims the run with beginRun, promotes itself to
 * a foreground service and waits up to 25 minutes on a latch for the hidden portal controller's
 * completion callback. The terminal status in that callback decides whether the run is completed,
 * handed to a continuation or retried, and which notification appears. Instance fields such as
 * activeJobId, activeOwnerKey and activeRunClaimed are shared with onStopped, so an external stop
 * can hand a claimed run to a continuation, while a lock-guarded pair of flags keeps the start and
 * terminal diagnostics to one record each.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each instance serves one WorkManager attempt; its instance fields hold what that attempt has
 * claimed (dispatch token, run, foreground job) so the finally block and onStopped can release
 * exactly those claims.
 */
public final class AutoScanWorker extends Worker {
    /**
     * Input key for an explicit job ID; when the value equals the stored preparedRetryJobId, the
     * run is treated as a prepared manual retry rather than an automatic one.
     */
    static final String INPUT_JOB_ID = "autoJobId";
    /**
     * Upper bound on waiting for the controller; the wait loop converts it to 1500 one-second
     * steps.
     */
    private static final long MAX_WAIT_MINUTES = 25L;
    private static final String BACKGROUND_CHANNEL = "pelbefen_background_scan_v4";
    /**
     * Same ID is used for the foreground info and for updateForegroundNotification, so progress
     * updates replace the foreground notification instead of adding a second one.
     */
    static final int BACKGROUND_NOTIFICATION_ID = 3300;
    /**
     * Static lease so only one instance in this process runs the scan body at a time; a loser of
     * compareAndSet defers, and the lease is reset in the finally of doWorkInternal.
     */
    private static final AtomicBoolean RUN_LEASE = new AtomicBoolean(false);
    /** Process-wide run permit; a worker that cannot acquire it defers instead of waiting. */
    private final ScanWorkerProcessMutex.Permit processRunPermit =
        ScanWorkerProcessMutex.newPermit();
    /**
     * The recovery lifetime is built with a callback that finishes processRunPermit;
     * doWorkInternal closes it in finally and onStopped cancels it.
     */
    private final CourtSessionProbeLifetime loginRecoveryLifetime =
        new CourtSessionProbeLifetime(() -> ScanWorkerProcessMutex.finish(processRunPermit));
    /**
     * Job ID currently shown in the shared foreground notification, empty when none;
     * updateForegroundNotification only refreshes a matching job, and clearActiveForegroundJob
     * clears it by compareAndSet so one worker never blanks another's job.
     */
    private static final AtomicReference<String> ACTIVE_FOREGROUND_JOB = new AtomicReference<>("");

    /**
     * Set once the job ID is validated and emptied whenever the run is finished or handed off, so
     * the catch blocks and onStopped do not hand the same run off twice.
     */
    private volatile String activeJobId = "";
    private volatile String activeOwnerKey = "";
    /**
     * Holds the explicit job ID from the input (possibly promoted from the resume ID);
     * isPreparedRun and the retry policy compare against it, and it is emptied once the prepared
     * marker is cleared.
     */
    private volatile String activePreparedJobId = "";
    /**
     * True only after beginRun succeeds; the catch blocks and onStopped use it to decide between
     * scheduling a continuation and simply deferring an unstarted attempt.
     */
    private volatile boolean activeRunClaimed = false;
    /**
     * Latest copy of the job; refreshActiveJob replaces it from the store and keeps the old copy
     * when the read fails.
     */
    private volatile JSONObject activeJob = null;
    /**
     * Token of the scheduled dispatch this attempt holds; releaseActiveScheduledDispatch empties
     * it after releasing, so repeated release calls from the early exits, finally and onStopped
     * act once.
     */
    private volatile String activeScheduledDispatchToken = "";
    private volatile String foregroundNotificationJobId = "";
    /**
     * Guards workerStartRecorded and workerTerminalDiagnosticRecorded, which are plain fields
     * touched only under this lock from both the work thread and onStopped.
     */
    private final Object workerDiagnosticLock = new Object();
    /**
     * Label reported when the worker finishes normally; each exit path overwrites it, and
     * recording the start changes the initial "inactive" to "deferred".
     */
    private volatile String workerOutcome = "inactive";
    private boolean workerStartRecorded;
    private boolean workerTerminalDiagnosticRecorded;

    public AutoScanWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    @Override
    public Result doWork() {
        // The finally makes the completion diagnostic run for every return of doWorkInternal,
        // including exits taken before the start was recorded, where it does nothing.
        try {
            return doWorkInternal();
        } finally {
            recordNormalWorkerCompletionIfNeeded();
        }
    }

    /**
     * Most outcomes return success even when the work is postponed, because postponement is
     * expressed by re-arming the wake scheduler, deferring the run or scheduling a continuation;
     * Result.retry is returned when such a hand-off could not be recorded, leaving the retry to
     * WorkManager.
     */
    private Result doWorkInternal() {
        Context context = getApplicationContext();
        String triggerSource = getInputData().getString("autoTriggerSource");
        // A missing or blank trigger counts as "periodic"; a value such as " manual " is trimmed
        // to "manual" so the manual comparisons below match it.
        triggerSource = triggerSource == null || triggerSource.trim().isEmpty()
            ? "periodic"
            : triggerSource.trim();
        String scheduledDispatchToken = getInputData().getString("autoScheduledDispatchToken");
        activeScheduledDispatchToken = scheduledDispatchToken == null ? "" : scheduledDispatchToken.trim();
        // Only non-manual triggers wait for the manual activity grace period; a manual trigger
        // starts without that wait.
        if (!"manual".equals(triggerSource)) {
            ManualActivityOutbox.awaitUsefulFinishGrace(context);
        }
        if (ScanCoordinationManager.identityAvailable(context)) {
            try {
                ScanCoordinationManager.refreshAccountSettings(context);
            } catch (Exception ignored) {
                // Fall back to the stored account settings.
            }
        }
        // Exits before taking the permit or lease, but still releases any dispatch token so the
        // scheduled slot is not left claimed.
        if (!AutoScanManager.isEnabled(context)) {
            releaseActiveScheduledDispatch(context);
            return Result.success();
        }
        JSONObject snapshot = AutoScanManager.raw(context);
        // Manual triggers skip this delegation, so a manual request scans locally even when the
        // coordinator owns scheduled runs.
        if (!"manual".equals(triggerSource)
            && AutoScanSchedulePolicy.coordinatorOwnsScheduledAuto(snapshot)) {
            releaseActiveScheduledDispatch(context);
            // The coordinator runs scheduled scans for this account.
            ScanCoordinationManager.enqueueNow(context);
            workerOutcome = "delegated";
            return Result.success();
        }
        // A reserved manual start takes precedence; this attempt ends without re-arming the
        // scheduler.
        if (ManualScanManager.START_GATE.isReserved()) {
            releaseActiveScheduledDispatch(context);
            return Result.success();
        }
        // The permit is taken before the lease; when the lease is lost, the permit already
        // acquired is finished before deferring so it is not held by an attempt that will not run.
        if (!ScanWorkerProcessMutex.tryAcquire(processRunPermit)) {
            return deferUnstartedAttempt(context);
        }
        if (!RUN_LEASE.compareAndSet(false, true)) {
            ScanWorkerProcessMutex.finish(processRunPermit);
            return deferUnstartedAttempt(context);
        }
        // Everything from here on runs with the lease held; the matching finally resets it, clears
        // the foreground job and closes the recovery lifetime.
        try {
            // A failed claim means this attempt does not own the scheduled slot; emptying the
            // token keeps the later release calls from releasing a claim held by someone else.
            if (!AutoScanManager.claimScheduledDispatch(
                context, activeScheduledDispatchToken, System.currentTimeMillis())) {
                activeScheduledDispatchToken = "";
                return Result.success();
            }
            // If the worker was stopped before the start diagnostic, the attempt defers without
            // touching any job.
            if (!recordWorkerStartIfRunning(context, triggerSource)) {
                return deferUnstartedAttempt(context);
            }
            // State is re-read here, after the settings refresh and the dispatch claim, and this
            // snapshot supplies owner, epoch and fingerprint for the run.
            JSONObject state = AutoScanManager.raw(context);
            boolean coordinated = AutoScanSchedulePolicy.transport(state);
            String ownerKey = state.optString("ownerKey", "");
            activeOwnerKey = ownerKey;
            long sessionEpoch = AutoScanManager.activeSessionEpochSnapshot(context);
            String credentialFingerprint = state.optString("credentialFingerprint", "");
            String explicitJobId = getInputData().getString(INPUT_JOB_ID);
            explicitJobId = explicitJobId == null ? "" : explicitJobId.trim();
            String explicitResumeJobId = getInputData().getString("autoResumeJobId");
            explicitResumeJobId = explicitResumeJobId == null ? "" : explicitResumeJobId.trim();
            // Resume ID order: the input's resume ID, else the stored continuationJobId, else the
            // stored jobId of a run still marked running; for example, with no inputs, an empty
            // continuationJobId, running true and jobId "j1", the run resumes "j1".
            String resumeJobId = explicitResumeJobId.isEmpty()
                ? state.optString("continuationJobId", "").trim() : explicitResumeJobId;
            if (resumeJobId.isEmpty() && state.optBoolean("running", false)
                && !state.optString("jobId", "").trim().isEmpty()) {
                // Resume a run that was marked running but has no continuation ID.
                resumeJobId = state.optString("jobId", "").trim();
            }
            // A resume ID equal to the prepared retry ID is promoted to an explicit job ID;
            // continuing the example, preparedRetryJobId "j1" makes explicitJobId "j1" and the run
            // a prepared manual retry.
            if (explicitJobId.isEmpty()
                && resumeJobId.equals(state.optString("preparedRetryJobId", ""))) {
                explicitJobId = resumeJobId;
            }
            if (!explicitJobId.isEmpty()) {
                resumeJobId = explicitJobId;
            }
            activePreparedJobId = explicitJobId;
            // Only a prepared manual retry bypasses the executor-device check and uses the manual
            // coordination setting; any other run must be on the device the schedule policy picks
            // as executor.
            boolean preparedManualRetry = !explicitJobId.isEmpty()
                && explicitJobId.equals(state.optString("preparedRetryJobId", ""));
            if (!preparedManualRetry && !AutoScanSchedulePolicy.executor(
                state, ScanCoordinationManager.deviceIdSnapshot(context))) {
                workerOutcome = "delegated";
                return Result.success();
            }
            String executionMode = preparedManualRetry ? "manual" : "automatic";
            if (preparedManualRetry) {
                coordinated = AutoScanManager.manualCoordinationEnabledSnapshot(context);
            }
            // No new local run starts while the start-up handshake holds new automatic scans.
            if (resumeJobId.isEmpty() && AutoStartupManager.blocksNewAuto(context)) {
                return deferUnstartedAttempt(context);
            }
            // Resumed jobs and manual triggers skip the due-time check; only a fresh non-manual
            // run must be due.
            if (resumeJobId.isEmpty()
                && !"manual".equals(triggerSource)
                && !AutoScanManager.scheduledRunDue(context, System.currentTimeMillis())) {
                return Result.success();
            }
            // With no owner key, auto scan is turned off through the license path with a sign-in
            // message rather than deferred.
            if (ownerKey.isEmpty()) {
                workerOutcome = "inactive";
                AutoScanManager.disableForLicense(context, ownerKey, sessionEpoch, credentialFingerprint,
                    "Inicia sesion para usar el escaneo automatico.");
                return Result.success();
            }
            if (!AutoScanManager.sessionBindingMatchesSnapshot(context, ownerKey, sessionEpoch, false)) {
                workerOutcome = "inactive";
                return Result.success();
            }
            String pendingPreparedRetry = state.optString("preparedRetryJobId", "");
            // A fresh or unrelated resume defers while a different prepared retry is pending; for
            // example, preparedRetryJobId "p1" and resume ID "j2" defers, while resume ID "p1"
            // would have been promoted to explicit earlier.
            if (explicitJobId.isEmpty() && !pendingPreparedRetry.isEmpty()
                && !resumeJobId.equals(pendingPreparedRetry)) {
                return deferUnstartedAttempt(context);
            }
            // An explicit ID that no longer matches the stored marker means that prepared retry
            // was consumed or replaced, so this attempt ends as a duplicate.
            if (!explicitJobId.isEmpty() && !explicitJobId.equals(pendingPreparedRetry)) {
                workerOutcome = "duplicate";
                return Result.success();
            }
            // Wi-Fi is checked before license validation and checked again after the authorization
            // refresh and manual-gate recheck, right before a job is created or read.
            if (AutoScanManager.autoRunMustWaitForWifi(context, ownerKey)) {
                workerOutcome = "waiting-wifi";
                return deferBeforeJob(context, ownerKey, resumeJobId, "waiting-wifi", "");
            }
            // DISABLED turns auto scan off, RETRY defers with the license message, and any other
            // outcome continues to the owner check.
            NativeLicenseGate.Result license = NativeLicenseGate.validate(
                context, state.optString("credentialFingerprint", ""),
                state.optBoolean("notificationsEnabled", true));
            if (license.outcome == NativeLicenseGate.Outcome.DISABLED) {
                workerOutcome = "inactive";
                AutoScanManager.disableForLicense(context, ownerKey, sessionEpoch, credentialFingerprint, license.message);
                return Result.success();
            }
            if (license.outcome == NativeLicenseGate.Outcome.RETRY) {
                return deferBeforeJob(context, ownerKey, resumeJobId, "license-validation-pending", license.message);
            }

            if (!AutoScanManager.isOwnerEnabled(context, ownerKey)) {
                workerOutcome = "inactive";
                return Result.success();
            }
            EjeRefreshStore.refreshAuthorization(context, false, ownerKey, sessionEpoch);
            // The manual gate is checked again here because the license and authorization steps
            // take time, during which a manual scan can reserve it.
            if (ManualScanManager.START_GATE.isReserved()) return Result.success();
            if (AutoScanManager.autoRunMustWaitForWifi(context, ownerKey)) {
                workerOutcome = "waiting-wifi";
                return deferBeforeJob(context, ownerKey, resumeJobId, "waiting-wifi", "");
            }

            // Preparation stays null for local runs; later release calls receive that null too.
            ScanCoordinationManager.Preparation preparation = null;
            JSONArray cases;
            JSONObject job;
            if (resumeJobId.isEmpty()) {
                cases = AutoScanManager.getCasesForNextRun(context);
                // Nothing to scan counts as a completed attempt rather than a failure.
                if (cases.length() == 0) {
                    workerOutcome = "completed";
                    return Result.success();
                }
                if (coordinated) {
                    try {
                        // The grant executor receives the permit, the recovery lifetime, this
                        // worker's stop check and a callback that tries foreground promotion, so
                        // coordination work done during preparation follows this worker's
                        // lifecycle.
                        preparation = ScanCoordinationManager.prepareAutomatic(context, state, cases,
                            ScanAssistWakeWorker.automaticGrantExecutor(
                                context, processRunPermit, loginRecoveryLifetime,
                                this::isStopped,
                                () -> obtainRecoveryForeground(context)));
                    } catch (ScanCoordinationManager.CoordinationDisabledException disabled) {
                        // On a coordination-disabled signal, settings are refreshed; a shared
                        // schedule ends the attempt, otherwise the run falls back to local mode
                        // without a preparation.
                        ScanCoordinationManager.refreshAccountSettings(context);
                        state = AutoScanManager.raw(context);
                        if (AutoScanSchedulePolicy.shared(state)) {
                            // The shared schedule owns future work; do not scan locally.
                            workerOutcome = "scheduled";
                            return Result.success();
                        }
                        preparation = null;
                        coordinated = false;
                    }
                }
                if (coordinated) {
                    // Coordination can be switched off while preparing; the preparation is then
                    // released as a transient failure and no local job is created.
                    if (!AutoScanManager.automaticCoordinationEnabledSnapshot(context)) {
                        ScanCoordinationManager.releasePreparation(
                            context, preparation, "transient_failure");
                        workerOutcome = "scheduled";
                        return Result.success();
                    }
                    if (!preparation.hasScanWork()) {
                        // No scan work with an existing run means another device holds the run
                        // ("delegated"); without a run it is left for the schedule ("scheduled").
                        workerOutcome = preparation.hasRun() ? "delegated" : "scheduled";
                        return Result.success();
                    }
                    // Only cases that the preparation assigns to this device remain; an empty
                    // result means every case went elsewhere.
                    cases = ScanCoordinationManager.filterCases(cases, preparation);
                    if (cases.length() == 0) {
                        workerOutcome = "delegated";
                        return Result.success();
                    }
                }
                // The new job is marked silent and non-interactive, tagged with the coordination
                // run when present, and saved before beginRun so a later attempt can resume it by
                // ID.
                job = ScanResultStore.createJob(context, cases);
                job.put("purpose", "auto-novelty");
                job.put("silent", true);
                job.put("interactiveLogin", false);
                if (preparation != null) {
                    job.put("coordinationRunId", preparation.runId);
                    job.put("coordinationMode", preparation.mode);
                }
                ScanResultStore.updateJob(context, job);
            } else {
                try {
                    job = ScanResultStore.readJob(context, resumeJobId);
                } catch (Exception missing) {
                    AutoScanManager.abandonMissingJob(context, ownerKey, resumeJobId,
                        "El progreso anterior no estaba disponible; el ciclo fue reprogramado.");
                    workerOutcome = "failed";
                    return Result.success();
                }
                if (!coordinated && !job.optString("coordinationRunId", "").trim().isEmpty()) {
                    // A synchronized job cannot be resumed in local mode.
                    ScanCoordinationRuntime.clear(resumeJobId);
                    ScanResultStore.deleteJob(context, resumeJobId);
                    AutoScanManager.abandonMissingJob(context, ownerKey, resumeJobId,
                        "El escaneo sincronizado anterior se descart\u00f3; el pr\u00f3ximo ciclo usar\u00e1 el modo local.");
                    workerOutcome = "scheduled";
                    return Result.success();
                }
                cases = job.optJSONArray("cases");
                // A job without a cases array resumes with zero cases, which sets the run total to
                // 0.
                if (cases == null) {
                    cases = new JSONArray();
                }
                // A prepared retry must still be accepted by the explicit-retry policy for this
                // job, or the attempt ends inactive.
                if (preparedManualRetry && !AutoScanSchedulePolicy.explicitRetry(state, job)) {
                    workerOutcome = "inactive";
                    return Result.success();
                }
                if (!AutoScanSchedulePolicy.canResumeJob(state, job)) {
                    AutoScanManager.abandonMissingJob(context, ownerKey, resumeJobId,
                        "La agenda compartida reemplaz\u00f3 el trabajo local pendiente. La pr\u00f3xima revisi\u00f3n usar\u00e1 el dispositivo elegido.");
                    workerOutcome = "scheduled";
                    return Result.success();
                }
                if (coordinated) {
                    try {
                        // A prepared manual retry without a run ID gets a new manual preparation,
                        // which is stored on the job only when it has both a run and scan work;
                        // every other coordinated resume reclaims the job's existing run.
                        if (preparedManualRetry && job.optString("coordinationRunId", "").isEmpty()) {
                            preparation = ScanCoordinationManager.prepareManual(context, cases);
                            if (preparation.hasRun() && preparation.hasScanWork()) {
                                job.put("coordinationRunId", preparation.runId);
                                job.put("coordinationMode", "manual");
                                ScanResultStore.updateJob(context, job);
                            }
                        } else {
                            preparation = ScanCoordinationManager.reclaimForJob(context, job);
                        }
                    } catch (ScanCoordinationManager.CoordinationDisabledException disabled) {
                        // After this exception preparation stays null, so the check below
                        // releases, deletes the job and abandons it.
                        ScanCoordinationManager.refreshAccountSettings(context);
                        coordinated = false;
                    }
                    // Without a preparation, or with coordination off for this execution mode, the
                    // synchronized job is deleted and abandoned so the next cycle runs locally.
                    if (preparation == null
                        || !AutoScanManager.coordinationEnabledForModeSnapshot(context, executionMode)) {
                        ScanCoordinationManager.releasePreparation(
                            context, preparation, "transient_failure");
                        ScanResultStore.deleteJob(context, resumeJobId);
                        AutoScanManager.abandonMissingJob(context, ownerKey, resumeJobId,
                            "El escaneo sincronizado se detuvo; el pr\u00f3ximo ciclo usar\u00e1 el modo local.");
                        workerOutcome = "scheduled";
                        return Result.success();
                    }
                    if (!preparation.hasRun() || !preparation.hasScanWork()) {
                        workerOutcome = preparation.hasRun() ? "delegated" : "scheduled";
                        return Result.success();
                    }
                }
            }
            // The stored job must carry an ID, and a resumed job must carry the ID it was resumed
            // under; otherwise a prepared retry is canceled and deleted and the cycle is
            // abandoned.
            String jobId = job.optString("jobId", "");
            if (jobId.isEmpty() || (!resumeJobId.isEmpty() && !resumeJobId.equals(jobId))) {
                if (!explicitJobId.isEmpty()) {
                    AutoScanManager.markLoginCanceled(context, explicitJobId);
                    ScanResultStore.deleteJob(context, explicitJobId);
                }
                AutoScanManager.abandonMissingJob(context, ownerKey, resumeJobId,
                    "El progreso anterior no era valido; el ciclo fue reprogramado.");
                workerOutcome = "failed";
                return Result.success();
            }
            // From here activeJobId and activeJob describe the run, though the catch blocks act on
            // it only after beginRun sets activeRunClaimed.
            activeJobId = jobId;
            activeJob = job;
            // Coordination is checked once more after the job is settled, because a disabled mode
            // must not start a coordinated job.
            if (coordinated && !AutoScanManager.coordinationEnabledForModeSnapshot(context, executionMode)) {
                ScanCoordinationManager.releasePreparation(context, preparation, "transient_failure");
                ScanResultStore.deleteJob(context, jobId);
                activeJobId = "";
                workerOutcome = "scheduled";
                return Result.success();
            }
            if (preparation != null && preparation.hasRun()) {
                // Runtime coordination is attached only when the preparation holds a run, so local
                // runs have nothing to clear on the runtime side.
                ScanCoordinationRuntime.attach(context, jobId, preparation);
            }
            // Owner, credential fingerprint and owner-enabled must all still match the job; any
            // mismatch clears runtime state, releases the preparation, deletes the job and
            // abandons the cycle.
            if (!ownerKey.equals(job.optString("ownerKey", ""))
                || !state.optString("credentialFingerprint", "").equals(job.optString("credentialFingerprint", ""))
                || !AutoScanManager.isOwnerEnabled(context, ownerKey)) {
                // The stored job belongs to another session.
                ScanCoordinationRuntime.clear(jobId);
                ScanCoordinationManager.releasePreparation(context, preparation, "transient_failure");
                ScanResultStore.deleteJob(context, jobId);
                if (!explicitJobId.isEmpty()) {
                    AutoScanManager.markLoginCanceled(context, explicitJobId);
                }
                AutoScanManager.abandonMissingJob(context, ownerKey, jobId,
                    "El progreso anterior pertenecia a otra sesion; el ciclo fue reprogramado.");
                activeJobId = "";
                workerOutcome = "inactive";
                return Result.success();
            }
            // The next run is now plus the interval in milliseconds; intervalMinutes 30 gives now
            // + 1,800,000, and a missing value uses 60, giving now + 3,600,000.
            long nextRunAt = System.currentTimeMillis() + (AutoScanManager.getState(context)
                .optInt("intervalMinutes", 60) * 60_000L);
            JSONObject initialState = new JSONObject();
            initialState.put("running", true);
            initialState.put("status", "running");
            initialState.put("jobId", jobId);
            initialState.put("total", cases.length());
            // Progress counters come from the job, clamped at zero; a resumed job with index 12
            // starts at processed 12, and a negative index reads as 0.
            initialState.put("processed", Math.max(0, job.optInt("index", 0)));
            initialState.put("succeeded", Math.max(0, job.optInt("succeeded", 0)));
            initialState.put("failed", Math.max(0, job.optInt("failed", 0)));
            initialState.put("error", "");
            initialState.put("caseTitle", "");
            initialState.put("source", "");
            // A resumed run keeps its original startedAt; only a run without one gets the current
            // UTC time.
            initialState.put("startedAt", state.optString("startedAt", "").isEmpty()
                ? isoNow() : state.optString("startedAt", ""));
            // Once a run has started in the background the flag stays set; otherwise it is set
            // when the app is not in the foreground now.
            initialState.put("startedInBackground",
                state.optBoolean("startedInBackground", false) || !PelbeFenApplication.isAppInForeground());
            // nextRunAt is written only for automatic runs on a non-shared schedule; prepared
            // retries and shared schedules keep the stored value.
            if (!preparedManualRetry && !AutoScanSchedulePolicy.shared(state)) {
                initialState.put("nextRunAt", nextRunAt);
            }
            initialState.put("localRetryAt", 0L);
            initialState.put("continuationAt", 0L);
            initialState.put("explicitManualRetry", preparedManualRetry);
            // When stopped before beginRun, a freshly created job is deleted, while a resumed job
            // is kept for its continuation.
            if (isStopped()) {
                if (resumeJobId.isEmpty()) ScanResultStore.deleteJob(context, jobId);
                activeJobId = "";
                return deferUnstartedAttempt(context);
            }
            // If beginRun refuses the claim, a newly created job is deleted; an owner that is
            // still enabled means another worker holds the run, so this one defers, otherwise it
            // ends inactive.
            if (!AutoScanManager.beginRun(context, ownerKey, jobId, initialState)) {
                if (resumeJobId.isEmpty()) ScanResultStore.deleteJob(context, jobId);
                activeJobId = "";
                workerOutcome = AutoScanManager.isOwnerEnabled(context, ownerKey) ? "duplicate" : "inactive";
                return AutoScanManager.isOwnerEnabled(context, ownerKey)
                    ? deferUnstartedAttempt(context) : Result.success();
            }
            // After a successful claim the run is owned by this worker: the foreground job is
            // published for notification updates and the dispatch slot is released because the run
            // no longer depends on it.
            activeRunClaimed = true;
            foregroundNotificationJobId = jobId;
            ACTIVE_FOREGROUND_JOB.set(jobId);
            releaseActiveScheduledDispatch(context);
            try {
                // Waits up to 15 seconds for foreground promotion; an interrupt is rethrown to the
                // interrupt handler below, and any other failure hands the run to a continuation,
                // retrying only when no continuation could be scheduled.
                setForegroundAsync(foregroundInfo(context)).get(15L, TimeUnit.SECONDS);
            } catch (InterruptedException interrupted) {
                throw interrupted;
            } catch (Exception unavailable) {
                // Without a foreground promotion the run is handed to a continuation.
                AndroidDiagnosticStore.append(context, "coordination", "foreground_deferred",
                    "automatic", "deferred", "foreground_unavailable");
                boolean continuing = releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                workerOutcome = "deferred";
                return continuing ? Result.success() : Result.retry();
            }
            // A stop that arrived during promotion hands the claimed run to a continuation before
            // the controller starts.
            if (isStopped()) {
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                return Result.success();
            }

            // The controller's completion callback stores its terminal JSON and counts the latch
            // down once, which wakes the wait loop.
            CountDownLatch latch = new CountDownLatch(1);
            AtomicReference<JSONObject> result = new AtomicReference<>();
            HiddenPortalScanController.Completion completion = completed -> {
                result.set(completed);
                latch.countDown();
            };
            // The controller receives the same permit and recovery lifetime; if it cannot start,
            // the run goes to a continuation and the attempt still succeeds.
            if (!HiddenPortalScanController.start(context, jobId,
                null,
                completion, processRunPermit, loginRecoveryLifetime)) {
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                workerOutcome = "retry";
                return Result.success();
            }
            // A stop right after start asks the controller to retry later before the run is handed
            // off.
            if (isStopped()) {
                stopActiveControllerForRetry(jobId);
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                return Result.success();
            }
            // Wait in one-second steps so coordination changes and heartbeats are observed.
            long maxWaitSeconds = TimeUnit.MINUTES.toSeconds(MAX_WAIT_MINUTES);
            boolean completedResult = false;
            long waitedSeconds = 0L;
            // At most 1500 one-second waits; a heartbeat is written after every 15 waits without
            // completion (15, 30, 45 seconds and so on), and disabling coordination mid-run
            // cancels the controller and deletes the job.
            while (waitedSeconds < maxWaitSeconds && !completedResult) {
                completedResult = latch.await(1L, TimeUnit.SECONDS);
                waitedSeconds++;
                if (!completedResult && coordinated
                        && !AutoScanManager.coordinationEnabledForModeSnapshot(context, executionMode)) {
                    HiddenPortalScanController.cancel(jobId);
                    ScanCoordinationRuntime.clear(jobId);
                    ScanResultStore.deleteJob(context, jobId);
                    activeJobId = "";
                    workerOutcome = "scheduled";
                    return Result.success();
                }
                if (!completedResult && waitedSeconds % 15L == 0L) {
                    AutoScanManager.touchRunHeartbeat(context, jobId);
                }
            }
            // On timeout the controller is told to retry later, the job is re-read so its saved
            // progress is current, and the run is finished as a retryable failure.
            if (!completedResult) {
                stopActiveControllerForRetry(jobId);
                refreshActiveJob(context, jobId);
                boolean finished = finishRetryableFailure(context, ownerKey, jobId,
                    "El escaneo automatico excedio el tiempo permitido.");
                workerOutcome = "retry";
                return finished ? Result.success() : Result.retry();
            }
            JSONObject finished = result.get();
            // A completion with a null result is finished as a retryable failure in the same way
            // as a timeout.
            if (finished == null) {
                refreshActiveJob(context, jobId);
                boolean retryable = finishRetryableFailure(context, ownerKey, jobId,
                    "El escaneo automatico no devolvio un resultado.");
                workerOutcome = "retry";
                return retryable ? Result.success() : Result.retry();
            }
            // The job is re-read so that flags the controller wrote during the scan are seen; if
            // the read fails, the in-memory job stays in use.
            refreshActiveJob(context, jobId);
            job = activeJob == null ? job : activeJob;
            // A result without a status is treated as "failed" and falls through to the
            // retryable-failure path at the end.
            String runStatus = finished.optString("status", "failed");
            // A job superseded by a manual scan or stopped by an account switch is retired without
            // completion notifications.
            if (job.optBoolean("manualPrioritySuperseded", false)
                    || job.optBoolean("accountSwitchStopped", false)) {
                ScanCoordinationRuntime.preservePreempted(context, jobId);
                AutoScanManager.retireForManualPriority(context, ownerKey, jobId);
                ScanCoordinationRuntime.clear(jobId);
                activeJobId = "";
                workerOutcome = "canceled";
                return Result.success();
            }
            if ("login-required".equals(runStatus)) {
                // For a shared login hand-off the run completes as sync_pending and the
                // coordinator is enqueued; otherwise, once applied, the completion and
                // login-required notifications are shown, the latter keyed by this worker's ID and
                // attempt count.
                String source = finished.optString("loginSource", "");
                String notificationMessage = finished.optString("message",
                    "La sesion judicial requiere iniciar sesion.");
                ScanCoordinationRuntime.releaseLoginSource(context, jobId, source);
                ScanCoordinationRuntime.terminalSyncPending(context, jobId, job, finished);
                boolean sharedLogin = ScanReaderSessionHandoff.shared(job);
                JSONObject applied = AutoScanManager.completeRun(context, ownerKey, jobId, job, finished,
                    sharedLogin ? "sync_pending" : "login-required",
                    sharedLogin ? "sync_pending" : "completed-with-errors",
                    notificationMessage);
                clearPreparedRetryIfApplied(context, ownerKey, jobId, applied);
                if (applied.optBoolean("applied", false)) {
                    activeJobId = "";
                }
                if (sharedLogin) {
                    ScanCoordinationManager.enqueueNow(context);
                }
                if (applied.optBoolean("applied", false) && !sharedLogin) {
                    showRunCompletionNotification(context, ownerKey, applied);
                    PelbeFenNotificationStore.showLoginRequired(
                        context, source, jobId, getId() + ":" + getRunAttemptCount());
                    ScanResultStore.deleteTerminalJobIfResultsConsumed(context, jobId);
                }
                // An unapplied terminal of a prepared retry is retried so the prepared marker is
                // not lost; every other case ends as login-required.
                workerOutcome = retryUnappliedPreparedTerminal(jobId, applied) ? "retry" : "login-required";
                return workerOutcome.equals("retry") ? Result.retry() : Result.success();
            }
            if ("canceled".equals(runStatus)) {
                // A cancellation keeps the preempted runtime data before clearing it, then
                // completes the run as canceled without notifications.
                ScanCoordinationRuntime.preservePreempted(context, jobId);
                ScanCoordinationRuntime.clear(jobId);
                JSONObject applied = AutoScanManager.completeRun(context, ownerKey, jobId, job, finished,
                    "canceled", "canceled", "");
                clearPreparedRetryIfApplied(context, ownerKey, jobId, applied);
                if (applied.optBoolean("applied", false)) {
                    activeJobId = "";
                }
                if (applied.optBoolean("applied", false)) {
                    ScanResultStore.deleteTerminalJobIfResultsConsumed(context, jobId);
                }
                workerOutcome = retryUnappliedPreparedTerminal(jobId, applied) ? "retry" : "failed";
                return workerOutcome.equals("retry") ? Result.retry() : Result.success();
            }
            // Preempted, paused and waiting-for-Wi-Fi results all hand the run to a continuation
            // and return success, differing only in the outcome recorded.
            if ("preempted".equals(runStatus)) {
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                workerOutcome = "deferred";
                return Result.success();
            }
            if ("paused".equals(runStatus)) {
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                workerOutcome = "deferred";
                return Result.success();
            }
            if ("waiting-wifi".equals(runStatus)) {
                releaseForContinuation(context, ownerKey, jobId);
                activeJobId = "";
                workerOutcome = "waiting-wifi";
                return Result.success();
            }
            boolean completedPartially = "partial".equals(runStatus);
            if ("completed".equals(runStatus) || completedPartially) {
                if (completedPartially) {
                    // A partial run continues in a later attempt instead of completing.
                    boolean continuing = releaseForContinuation(context, ownerKey, jobId);
                    activeJobId = "";
                    workerOutcome = continuing ? "partial" : "retry";
                    return continuing ? Result.success() : Result.retry();
                }
                // Any failed case marks the run completed-with-errors; for example, failed 2 gives
                // "completed-with-errors" and failed 0 gives "completed".
                String applicationStatus = finished.optInt("failed", 0) > 0
                    ? "completed-with-errors" : (completedPartially ? "partial" : "completed");
                JSONObject applied = AutoScanManager.completeRun(context, ownerKey, jobId, job, finished,
                    "completed", applicationStatus, "");
                ScanCoordinationRuntime.terminalSyncPending(context, jobId, job, finished);
                clearPreparedRetryIfApplied(context, ownerKey, jobId, applied);
                if (applied.optBoolean("applied", false)) {
                    activeJobId = "";
                }
                showRunCompletionNotification(context, ownerKey, applied, job);
                if (applied.optBoolean("applied", false)) {
                    ScanResultStore.deleteTerminalJobIfResultsConsumed(context, jobId);
                }
                workerOutcome = retryUnappliedPreparedTerminal(jobId, applied)
                    ? "retry" : applicationStatus;
                return workerOutcome.equals("retry") ? Result.retry() : Result.success();
            }
            // Only a confirmed reader-terminal session-recovery failure is completed as failed;
            // pending cases are kept, as the user message states.
            if (terminalOperationalFailure(finished)) {
                JSONObject applied = AutoScanManager.completeRun(context, ownerKey, jobId, job, finished,
                    "failed", "failed",
                    "No se pudo confirmar el acceso al portal. Los expedientes pendientes se conservaron.");
                ScanCoordinationRuntime.terminalSyncPending(context, jobId, job, finished);
                clearPreparedRetryIfApplied(context, ownerKey, jobId, applied);
                if (applied.optBoolean("applied", false)) {
                    activeJobId = "";
                }
                showRunCompletionNotification(context, ownerKey, applied, job);
                if (applied.optBoolean("applied", false)) {
                    ScanResultStore.deleteTerminalJobIfResultsConsumed(context, jobId);
                }
                workerOutcome = retryUnappliedPreparedTerminal(jobId, applied) ? "retry" : "failed";
                return workerOutcome.equals("retry") ? Result.retry() : Result.success();
            }
            // Every other status becomes a retryable failure carrying the controller's message, or
            // a default message when it has none.
            boolean finishedForRetry = finishRetryableFailure(context, ownerKey, jobId,
                finished.optString("message", "No pude completar el escaneo automatico."));
            workerOutcome = "retry";
            return finishedForRetry ? Result.success() : Result.retry();
        } catch (ScanCoordinationManager.CheckpointDeferredException checkpointed) {
            // A deferred checkpoint is retried by WorkManager without touching the job.
            workerOutcome = "retry";
            return Result.retry();
        } catch (InterruptedException interrupted) {
            // The interrupt flag is restored; a claimed run is handed to a continuation, and
            // Result.retry is returned only when a claimed run could not be continued.
            Thread.currentThread().interrupt();
            boolean continuing = false;
            if (activeRunClaimed && !activeJobId.isEmpty()) {
                stopActiveControllerForRetry(activeJobId);
                continuing = releaseForContinuation(context, activeOwnerKey, activeJobId);
                activeJobId = "";
            }
            workerOutcome = "retry";
            return continuing || !activeRunClaimed ? deferUnstartedAttempt(context) : Result.retry();
        } catch (Exception failure) {
            // A failure without a message falls back to a default text; a claimed run with a
            // loaded job is stopped, re-read and finished as a retryable failure.
            String message = failure.getMessage() == null ? "No pude ejecutar el escaneo automatico."
                : failure.getMessage();
            boolean retryable = false;
            if (activeRunClaimed && activeJob != null) {
                stopActiveControllerForRetry(activeJobId);
                refreshActiveJob(context, activeJobId);
                retryable = finishRetryableFailure(
                    context, activeOwnerKey, activeJobId, message);
            }
            workerOutcome = "retry";
            return retryable || !activeRunClaimed
                ? deferUnstartedAttempt(context)
                : Result.retry();
        } finally {
            // Cleanup order: the dispatch token, then the foreground job, then the lease, then the
            // recovery lifetime; the lease is reset only after this worker's foreground job is
            // cleared.
            releaseActiveScheduledDispatch(context);
            clearActiveForegroundJob();
            RUN_LEASE.set(false);
            loginRecoveryLifetime.close();
        }
    }

    private static void showRunCompletionNotification(
        Context context, String ownerKey, JSONObject applied
    ) {
        // Without a terminal job there is no coordination run ID, so only the applied flags decide
        // what is shown.
        showRunCompletionNotification(context, ownerKey, applied, null);
    }

    static boolean terminalOperationalFailure(JSONObject terminal) {
        // Every condition must hold: both flags must be real JSON booleans (a string "true" fails
        // the instanceof test), the stage must be session-recovery, and failureSource must be pjn,
        // mev or eje and equal source; for example, failureSource "mev" with source "pjn" does not
        // qualify.
        return terminal != null
            && terminal.opt("operationalFailure") instanceof Boolean
            && terminal.optBoolean("operationalFailure")
            && terminal.opt("readerTerminal") instanceof Boolean
            && terminal.optBoolean("readerTerminal")
            && ScanFinalNotificationPolicy.isFailureStatus(terminal.optString("status", ""))
            && "session-recovery".equals(terminal.optString("failureStage", ""))
            && ("pjn".equals(terminal.optString("failureSource", ""))
            || "mev".equals(terminal.optString("failureSource", ""))
            || "eje".equals(terminal.optString("failureSource", "")))
            && terminal.optString("failureSource", "").equals(terminal.optString("source", ""));
    }

    private static void showRunCompletionNotification(
        Context context, String ownerKey, JSONObject applied, JSONObject terminalJob
    ) {
        // Nothing is shown for an unapplied result or a coordinated-portal result.
        if (applied == null || !applied.optBoolean("applied", false)
            || applied.optBoolean("coordinatedPortal", false)) return;
        // A job with a coordination run ID also shows nothing here, so notifications below cover
        // local runs.
        String coordinationRunId = terminalJob == null ? ""
            : terminalJob.optString("coordinationRunId", "");
        if (!coordinationRunId.trim().isEmpty()) return;
        JSONObject pending = applied.optJSONObject("pendingNovelties");
        if (pending == null) pending = new JSONObject();
        int count = Math.max(0, pending.optInt("count", 0));
        // Terminal kinds: 2 shows the final result, 1 shows novelties, 0 shows nothing.
        int terminalKind = AutoSessionNoticePolicy.terminalKind(
            true,
            applied.optBoolean("showResult", true),
            applied.optBoolean("sessionIssues", false),
            applied.optBoolean("notifyFinalResult", false),
            applied.optBoolean("notificationsEnabled", true),
            count);
        JSONObject result = applied.optJSONObject("result");
        // A failing result overrides the policy's choice: the final result is shown when
        // showResult allows it, and otherwise nothing is shown.
        if (result != null && ScanFinalNotificationPolicy.isFailureResult(
            result.optString("status", ""), result.optInt("failed", 0))) {
            terminalKind = applied.optBoolean("showResult", true) ? 2 : 0;
        }
        if (terminalKind == 2) {
            // A missing result is shown as an empty object, so showScanFinished always receives a
            // non-null JSON object.
            JSONObject scopedResult = applied.optJSONObject("result");
            if (scopedResult == null) scopedResult = new JSONObject();
            try {
                String runId = terminalJob == null ? "" : terminalJob.optString("coordinationRunId", "");
                if (!runId.isEmpty()) scopedResult.put("coordinationRunId", runId);
            } catch (Exception ignored) {
                // Still show the notification without the run ID.
            }
            PelbeFenNotificationStore.showScanFinished(
                context, ownerKey, "automatic", scopedResult);
        } else if (terminalKind == 1) {
            // The novelty notification receives the pending count, the cases object, the scope
            // ("favorites" when missing) and the run ID.
            String derivationRunId = terminalJob == null ? coordinationRunId
                : terminalJob.optString("coordinationRunId", "");
            PelbeFenNotificationStore.showNovelty(context, ownerKey, count,
                pending.optJSONObject("cases"), applied.optString("scope", "favorites"),
                derivationRunId);
        }
    }

    static boolean isRunActive() {
        // Reports whether any instance in this process currently holds the run lease.
        return RUN_LEASE.get();
    }

    /**
     * Used as the grant executor's foreground callback during coordinated preparation; it waits up
     * to 5 seconds and returns true only when promotion succeeded and the worker was not stopped
     * meanwhile.
     */
    private boolean obtainRecoveryForeground(Context context) {
        if (isStopped()) return false;
        try {
            setForegroundAsync(foregroundInfo(context)).get(5, TimeUnit.SECONDS);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception unavailable) {
            // Android can deny a foreground start from the background.
            AndroidDiagnosticStore.append(context, "coordination",
                "foreground_deferred", "automatic",
                "deferred", "foreground_unavailable");
            return false;
        }
        return !isStopped();
    }

    @Override
    public ForegroundInfo getForegroundInfo() {
        return foregroundInfo(getApplicationContext());
    }

    private ForegroundInfo foregroundInfo(Context context) {
        Notification notification = progressNotification(context, AutoScanManager.raw(context));
        // From Android Q the foreground info declares the data-sync service type; older versions
        // use the two-argument constructor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
            ? new ForegroundInfo(
            BACKGROUND_NOTIFICATION_ID, notification,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
            : new ForegroundInfo(BACKGROUND_NOTIFICATION_ID, notification);
    }

    static void updateForegroundNotification(Context context, String jobId, JSONObject state) {
        // Updates are ignored unless a lease is held and the job ID is the one published as the
        // foreground job, so stale or foreign jobs cannot overwrite the notification.
        if (context == null || jobId == null || jobId.trim().isEmpty() || !RUN_LEASE.get()) return;
        Context appContext = context.getApplicationContext();
        if (!jobId.equals(ACTIVE_FOREGROUND_JOB.get())) return;
        try {
            NotificationManagerCompat.from(appContext)
                .notify(BACKGROUND_NOTIFICATION_ID, progressNotification(appContext, jobId, state));
        } catch (SecurityException ignored) {
            // Notification permission may have been revoked.
        }
    }

    static Notification progressNotification(Context context, JSONObject state) {
        // A null state yields an empty job ID, which makes progressNotification build zeroed
        // progress.
        return progressNotification(context, state == null ? "" : state.optString("jobId", ""), state);
    }

    static Notification progressNotification(Context context, String jobId, JSONObject state) {
        PelbeFenNotificationStore.ensureChannels(context);
        // Runtime coordination progress takes precedence; only when none exists is progress built
        // from the state, where processed falls back to index.
        ManualScanNotificationPolicy.State progress = ScanCoordinationRuntime.globalNotification(context, jobId);
        if (progress == null) {
            progress = state == null
                ? ManualScanNotificationPolicy.create(0, 0, "", "", 0, 0, 0)
                : ManualScanNotificationPolicy.create(
                    state.optInt("processed", state.optInt("index", 0)),
                    state.optInt("total", 0),
                    state.optString("caseTitle", ""),
                    state.optString("source", ""),
                    state.optInt("succeeded", 0),
                    state.optInt("failed", 0),
                    state.optInt("skipped", 0));
        }
        progress = ManualScanNotificationPolicy.withSessionRecovery(progress, state);
        Intent launch = new Intent(context, MainActivity.class)
            .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent content = PendingIntent.getActivity(context, BACKGROUND_NOTIFICATION_ID, launch,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // The lock-screen text shows only counts, for example "3 de 10 expedientes leídos.", or a
        // preparing text when the total is 0.
        String publicText = progress.total > 0
            ? progress.progress + " de " + progress.total + " expedientes le\u00eddos."
            : "Preparando expedientes...";
        Notification publicNotification = new NotificationCompat.Builder(context, BACKGROUND_CHANNEL)
            .setSmallIcon(R.drawable.ic_pelbefen_foreground)
            .setContentTitle(progress.readingFinished
                ? "Actualizaci\u00f3n de PelbeFen finalizada"
                : "PelbeFen esta revisando novedades")
            .setContentText(publicText)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(content)
            .setProgress(progress.readingFinished ? 0 : progress.total, progress.readingFinished ? 0 : progress.progress,
                !progress.readingFinished && progress.indeterminate)
            .build();
        return new NotificationCompat.Builder(context, BACKGROUND_CHANNEL)
            .setSmallIcon(R.drawable.ic_pelbefen_foreground)
            .setContentTitle(progress.title)
            .setContentText(progress.text)
            // Case details stay private; the lock screen shows the public version.
            .setSubText(progress.subText)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(progress.text + "\n" + progress.subText))
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicNotification)
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .setContentIntent(content)
            .setProgress(progress.readingFinished ? 0 : progress.total, progress.readingFinished ? 0 : progress.progress,
                !progress.readingFinished && progress.indeterminate)
            .build();
    }

    @Override
    public void onStopped() {
        // The recovery lifetime is canceled and the permit notified before any handoff, so
        // recovery work bound to them stops first.
        loginRecoveryLifetime.cancel();
        ScanWorkerProcessMutex.onStopped(processRunPermit);
        // The stop reason is only available on Android 12+.
        recordStoppedWorkerIfNeeded(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
            ? getStopReason() : 0);
        String jobId = activeJobId;
        // An unclaimed attempt releases its dispatch token and re-arms the scheduler for 60
        // seconds later, since no continuation will be scheduled for it.
        if (!activeRunClaimed || jobId.isEmpty()) {
            releaseActiveScheduledDispatch(getApplicationContext());
            BackgroundWakeScheduler.rearmAfter(getApplicationContext(), 60_000L);
        }
        // A claimed run is handed to a continuation here, and activeJobId is emptied so the catch
        // blocks of doWorkInternal do not hand it off again.
        if (activeRunClaimed && !jobId.isEmpty()) {
            // Hand the claimed run to a continuation.
            stopActiveControllerForRetry(jobId);
            releaseForContinuation(getApplicationContext(), activeOwnerKey, jobId);
            activeJobId = "";
        }
        clearActiveForegroundJob();
        super.onStopped();
    }

    /** Records the worker start only while it is still running. */
    private boolean recordWorkerStartIfRunning(Context context, String triggerSource) {
        synchronized (workerDiagnosticLock) {
            // A stop that happened first marks the terminal diagnostic done, so neither a start
            // nor a later stop is recorded for this worker.
            if (workerTerminalDiagnosticRecorded || isStopped()) {
                workerTerminalDiagnosticRecorded = true;
                return false;
            }
            BackgroundWakeScheduler.recordAutoWorkerStart(
                context, triggerSource, getRunAttemptCount());
            workerStartRecorded = true;
            workerOutcome = "deferred";
            return true;
        }
    }

    /** Records an external stop once, if the start was recorded. */
    private void recordStoppedWorkerIfNeeded(int stopReason) {
        synchronized (workerDiagnosticLock) {
            // Whichever of stop or normal completion comes first sets the terminal flag, so the
            // other is ignored.
            if (workerTerminalDiagnosticRecorded) return;
            workerTerminalDiagnosticRecorded = true;
            if (workerStartRecorded) {
                BackgroundWakeScheduler.recordAutoWorkerStop(
                    getApplicationContext(), stopReason);
            }
        }
    }

    /** Records the final outcome once, or a stop if the worker was stopped. */
    private void recordNormalWorkerCompletionIfNeeded() {
        synchronized (workerDiagnosticLock) {
            // A worker that never recorded a start records no completion either.
            if (!workerStartRecorded || workerTerminalDiagnosticRecorded) return;
            workerTerminalDiagnosticRecorded = true;
            // A worker stopped externally is reported as a stop with its reason, 0 below Android
            // 12, instead of reporting workerOutcome.
            if (isStopped()) {
                int stopReason = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    ? getStopReason()
                    : 0;
                BackgroundWakeScheduler.recordAutoWorkerStop(
                    getApplicationContext(), stopReason);
            } else {
                BackgroundWakeScheduler.recordAutoWorkerFinished(
                    getApplicationContext(), workerOutcome);
            }
        }
    }

    private void refreshActiveJob(Context context, String jobId) {
        // A null or empty ID leaves activeJob unchanged.
        if (jobId == null || jobId.isEmpty()) return;
        try {
            activeJob = ScanResultStore.readJob(context, jobId);
        } catch (Exception ignored) {
            // Keep the previously loaded job.
        }
    }

    private boolean isPreparedRun(String jobId) {
        // Compares activePreparedJobId with the given job through the retry policy; it is false
        // once the prepared marker has been cleared.
        return AutoScanRetryPolicy.isPrepared(activePreparedJobId, jobId);
    }

    private void stopActiveControllerForRetry(String jobId) {
        // Asks the controller to stop the job for a later retry instead of canceling it, so its
        // progress can be resumed.
        HiddenPortalScanController.retryLater(jobId);
    }

    /** Releases the dispatch and re-arms the scheduler for a later attempt. */
    private Result deferUnstartedAttempt(Context context) {
        releaseActiveScheduledDispatch(context);
        // Re-arms a wake 60 seconds later and reports success, so WorkManager does not also retry
        // this attempt.
        BackgroundWakeScheduler.rearmAfter(context, 60_000L);
        return Result.success();
    }

    private void releaseActiveScheduledDispatch(Context context) {
        String token = activeScheduledDispatchToken;
        // Nothing is released when no token was received or it was already released or dropped.
        if (token == null || token.isEmpty()) return;
        AutoScanManager.releaseScheduledDispatch(context, token);
        activeScheduledDispatchToken = "";
    }

    /** Clears the shared foreground job only if this worker still owns it. */
    private void clearActiveForegroundJob() {
        String jobId = foregroundNotificationJobId;
        if (jobId == null || jobId.isEmpty()) return;
        // compareAndSet leaves the shared value alone if another worker has since published a
        // different job.
        ACTIVE_FOREGROUND_JOB.compareAndSet(jobId, "");
        foregroundNotificationJobId = "";
    }

    private Result deferBeforeJob(
        Context context, String ownerKey, String resumeJobId, String reason, String message
    ) throws Exception {
        // A resumable job is handed to a continuation first; otherwise the unstarted run is
        // deferred with the reason and message, and Result.retry is returned only when both fail.
        if (resumeJobId != null && !resumeJobId.isEmpty()
            && AutoScanManager.scheduleContinuation(context, ownerKey, resumeJobId)) {
            return Result.success();
        }
        if (AutoScanManager.deferUnstartedRun(context, ownerKey, reason, message)) {
            return Result.success();
        }
        return Result.retry();
    }

    private boolean finishRetryableFailure(
        Context context, String ownerKey, String jobId, String message
    ) {
        // A prepared run is released as retry-pending and returns false, which makes callers
        // return Result.retry so WorkManager retries the prepared run itself.
        if (isPreparedRun(jobId)) {
            AutoScanManager.releaseRun(
                context, ownerKey, jobId, "retry-pending", message);
            activeJobId = "";
            return false;
        }
        // Other runs get a continuation; runtime state and activeJobId are cleared only when it
        // was scheduled, otherwise the caller returns Result.retry with them intact.
        boolean continuing = AutoScanManager.scheduleContinuation(context, ownerKey, jobId);
        if (continuing) {
            ScanCoordinationRuntime.clear(jobId);
            activeJobId = "";
        }
        return continuing;
    }

    private boolean releaseForContinuation(Context context, String ownerKey, String jobId) {
        // Runtime coordination state is cleared whether or not the continuation was scheduled; the
        // return value tells the caller whether to return success or retry.
        boolean continuing = AutoScanManager.scheduleContinuation(context, ownerKey, jobId);
        ScanCoordinationRuntime.clear(jobId);
        return continuing;
    }

    private void clearPreparedRetryIfApplied(
        Context context, String ownerKey, String jobId, JSONObject applied
    ) {
        // The prepared marker is cleared only for the prepared run, when the policy allows it for
        // this applied result and the store confirms the clear.
        if (isPreparedRun(jobId) && AutoScanRetryPolicy.mayConsumePreparedMarker(applied)
            && AutoScanManager.clearPreparedRetry(context, ownerKey, jobId)) {
            activePreparedJobId = "";
        }
    }

    private boolean retryUnappliedPreparedTerminal(String jobId, JSONObject applied) {
        // True when the policy decides that this prepared run's terminal result was not applied
        // and needs a WorkManager retry.
        return AutoScanRetryPolicy.retryUnappliedTerminal(activePreparedJobId, jobId, applied);
    }

    private String isoNow() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe; it
        // prints UTC with millisecond precision and a literal Z suffix.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }
}
