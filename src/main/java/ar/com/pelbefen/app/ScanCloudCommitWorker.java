/*
 * Pushes coordinated scan results that are still waiting for cloud confirmation into the cloud
 * data store, then confirms each source's task with the coordination service. The flow runs
 * doWork, then runPass, which builds a guard bound to the session owner, the credential
 * fingerprint and a 240-second deadline. visitJobs then hands each pending job id to commitJob,
 * which settles checkpoints, saved receipts and context questions before commitHeavy reads a
 * snapshot, merges it, stages the body in the outbox and writes it. persistAndFinish and
 * finishReceipt record receipts and complete tasks, while terminal failures go through
 * retainFailedCommit and reportFailure. Instance fields hold the current stage's diagnostic state
 * and the live transfer, which onStopped can abort.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Base64;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves one WorkManager run, so the diagnostic fields below describe only that run.
 * The active transfer fields are the only state read from another thread.
 */
public final class ScanCloudCommitWorker extends Worker {

    /**
     * Base address that transferRequest puts in front of every path passed to request. Calls made
     * directly through ScanCoordinationClient do not use it.
     */
    private static final String API = "https://api.scan-cloud.example";

    /**
     * 50 MiB, which is 52,428,800 bytes. It caps outgoing bodies in commitHeavy and request, and
     * incoming bodies in transferRequest through readBody.
     */
    private static final int MAX_BYTES = 50 * 1024 * 1024;

    /**
     * Volatile because onStopped runs on a different thread from doWork. transferRequest sets it
     * only for the length of one request and clears it in its finally block.
     */
    private volatile ScanCloudTransferSession activeTransfer;

    /**
     * Read once by onStopped so that it can disconnect a blocked request. It follows the same
     * lifetime as activeTransfer.
     */
    private volatile HttpURLConnection activeConnection;

    /**
     * Name of the stage now being timed. It is written into every diagnostic record and replaced
     * only by stage().
     */
    private String diagnosticStage = "pickup";

    /**
     * HTTP status last seen in the current stage. stage() resets it to 0, so a record with status
     * 0 means no response arrived during that stage.
     */
    private int diagnosticStatus;

    /**
     * Normalised error text attached to diagnostic records. It is cleared on every stage change
     * and set just before a failure record is written.
     */
    private String diagnosticSubcode = "";

    /**
     * Absolute deadline on the elapsedRealtime clock. runPass sets it, commitJob narrows it for
     * one job and then restores it, and transferRequest turns it into a remaining-time limit for
     * each transfer.
     */
    private long transferDeadlineElapsed;

    /**
     * Bytes sent in the current stage, copied from the transfer session.
     */
    private long diagnosticSent;

    /**
     * Bytes received in the current stage. For snapshot reads it is overwritten with the length of
     * the parsed body.
     */
    private long diagnosticReceived;

    /**
     * Start of the current stage on the elapsedRealtime clock. It stays 0 until the first stage()
     * call, so no completion record is ever written for a stage that never began.
     */
    private long diagnosticStarted;

    /**
     * Merge input size reported by the merge progress callback.
     */
    private long diagnosticInput;

    /**
     * Merge output size reported by the merge progress callback.
     */
    private long diagnosticOutput;

    /**
     * Session binding captured once at pickup. runPass checks it against the current state, and
     * every diagnostic record is appended under it.
     */
    private AutoScanManager.SessionBinding diagnosticSession;

    /**
     * Number of stage-completion records this worker has attempted. stage() stops writing them
     * once the count reaches 48.
     */
    private int diagnosticStages;

    /**
     * Per-job callback used by visitJobs. It may throw, and visitJobs decides whether that throw
     * ends the loop.
     */
    interface JobAttempt { void run(String jobId) throws Exception; }

    public ScanCloudCommitWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    static void enqueue(Context context) { ScanCloudCommitManager.enqueue(context); }

    static void cancel(Context context) { ScanCloudCommitManager.cancel(context); }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        // This first call finds diagnosticStarted at 0, so it only starts the clock and writes no
        // completion record.
        stage("pickup");
        // The binding is captured before the lease is taken. The same snapshot then drives every
        // ownership check made later in this run.
        diagnosticSession = AutoScanManager.activeSessionBindingSnapshot(
                context,
                false
        );
        // The lease is held for the whole pass and released when the try block exits. A null lease
        // skips the pass and writes a retry record with reason worker_running.
        try (ScanCloudCommitQueue.Lease lease =
                ScanCloudCommitManager.acquire(context)) {
            if (lease == null) {
                diagnostic(context, false, "worker_running");
            } else {
                runPass(context);
            }
        } catch (Exception exception) {
            diagnostic(context,
                    false,
                    diagnosticReason(exception.getMessage()));
        }
        // The Result depends only on whether a follow-up was scheduled, not on how the pass went.
        // When nothing was scheduled, the worker records enqueue_not_started and asks WorkManager
        // to retry.
        if (ScanCloudCommitManager.followup(context)) return Result.success();
        stage("pickup");
        diagnostic(context, false, "enqueue_not_started");
        return Result.retry();
    }

    private void runPass(Context context) {
        // If there is no binding, or it no longer matches the stored session, the pass ends
        // without writing a diagnostic record.
        AutoScanManager.SessionBinding session = diagnosticSession;
        if (session == null
                || !AutoScanManager.sessionBindingMatchesSnapshot(
                context,
                session.ownerKey,
                session.accountEpoch,
                false
        )) return;
        // A missing coordination identity also ends the pass silently.
        if (!ScanCoordinationManager.identityAvailable(context)) return;
        // An active transport backoff skips all network work and is recorded as cloud_quota.
        if (ScanTransportBackoff.remaining(context) > 0L) {
            diagnostic(context, false, "cloud_quota");
            return;
        }
        try {
            // capture takes the export credential witness now. Later guard checks call back
            // through this Port to compare the credential and the owner, to test for stop or
            // interrupt, and to read the clock.
            ScanCloudCommitGuard guard = ScanCloudCommitGuard.capture(
                    new ScanCloudCommitGuard.Port() {
                        @Override public ExportCredentialWitness.Value
                        captureCredential() throws Exception {
                            return SecureStorePlugin.captureExportCredential(
                                    context
                            );
                        }
                        @Override public boolean credentialCurrent(
                                ExportCredentialWitness.Value witness
                        ) {
                            return SecureStorePlugin.exportCredentialMatches(
                                    context,
                                    witness
                            );
                        }
                        @Override public boolean ownerCurrent() {
                            return AutoScanManager
                                    .exportSessionBindingMatchesSnapshot(
                                            context,
                                            session.ownerKey,
                                            session.accountEpoch
                                    );
                        }
                        // Both a WorkManager stop and a thread interrupt count as stopped, so
                        // cancellation is honoured whichever way it arrives.
                        @Override public boolean stopped() {
                            return isStopped() || Thread.currentThread()
                                    .isInterrupted();
                        }
                        @Override public long elapsed() {
                            return SystemClock.elapsedRealtime();
                        }
                    }
            );
            // Credentials and the fingerprint are read once and shared by every job in the pass.
            // requireFingerprint then ties the guard to this fingerprint, so a credential change
            // fails later checks.
            ScanCoordinationClient.Credentials credentials =
                    ScanCoordinationManager.credentials(context);
            String fingerprint =
                    NativeLicenseGate.credentialFingerprint(context);
            guard.requireFingerprint(fingerprint);
            // Recovery state is reconciled before the pending list is read, using the Wi-Fi
            // eligibility seen at this moment.
            ScanResultStore.reconcileCloudRecovery(
                    context,
                    session,
                    fingerprint,
                    false,
                    true,
                    new ScanCloudWifiTransport(context).eligible()
            );
            // One snapshot cache serves every job in the pass, keyed by owner, epoch and
            // fingerprint. A raw write can seed it so the next job skips the snapshot GET, and any
            // job failure invalidates it.
            ScanCloudSnapshotCache cache = new ScanCloudSnapshotCache(
                    session.ownerKey,
                    session.accountEpoch,
                    fingerprint
            );
            // The deadline is 240,000 ms, which is four minutes from now. For example, at elapsed
            // 1,000,000 the deadline becomes 1,240,000.
            transferDeadlineElapsed = SystemClock.elapsedRealtime() + 240_000L;
            // Every guard check made below, including those inside commitJob and the requests,
            // goes through this deadline-bound guard.
            ScanCloudMergeHost.Guard mergeGuard = guard.until(
                    transferDeadlineElapsed
            );
            // The pending list is read once. Jobs that arrive during the pass wait for the next
            // run.
            JSONArray pending = ScanResultStore.pendingCoordinatedJobIds(
                    context
            );
            visitJobs(pending, mergeGuard, jobId -> {
                try {
                    try {
                        commitJob(
                                context,
                                jobId,
                                credentials,
                                session,
                                fingerprint,
                                cache,
                                mergeGuard
                        );
                    } catch (OutOfMemoryError memory) {
                        throw new IOException("scan_merge_memory_limit");
                    }
                } catch (Exception job) {
                    // A failed job may have left the cached snapshot out of step with the cloud,
                    // so the next job rereads it.
                    cache.invalidate();
                    // The subcode is set before diagnostic() so that the failure record carries
                    // it.
                    diagnosticSubcode = ScanCloudCommitErrors.safe(
                            job.getMessage()
                    );
                    // Terminal errors are written as cloud_commit_failed and all others as
                    // cloud_commit_retry.
                    diagnostic(
                            context,
                            terminalFailure(job.getMessage()),
                            diagnosticReason(job.getMessage())
                    );
                    // If the guard now fails because of a stop, the deadline or an owner change,
                    // this throws. visitJobs then checks the guard again and ends the pass instead
                    // of retaining the failure.
                    mergeGuard.check();
                    // Only terminal failures are retained and reported. Any other error leaves the
                    // job pending for a later pass.
                    if (terminalFailure(job.getMessage())) {
                        retainFailedCommit(
                                context,
                                jobId,
                                credentials,
                                session,
                                fingerprint,
                                job.getMessage(),
                                mergeGuard
                        );
                        // Manual jobs that must still be retained get a failure summary recorded.
                        // This happens only while the session binding is current.
                        if (jobId.startsWith("manual-")
                                && ScanCloudCommitRecovery.retain(
                                ScanResultStore.readJob(context, jobId)
                        )) {
                            JSONObject failedJob =
                                    ScanResultStore.readJob(context, jobId);
                            JSONObject summary =
                                    nativeCloudFailureSummary(failedJob);
                            AutoScanManager.runIfSessionBindingCurrent(
                                    context,
                                    session.ownerKey,
                                    session.accountEpoch,
                                    false,
                                    () -> {
                                        // Returning false skips recordFinished if the credential
                                        // fingerprint has changed since the pass began.
                                        if (!fingerprint.equals(
                                                NativeLicenseGate
                                                        .credentialFingerprint(
                                                                context
                                                        )
                                        )) return false;
                                        ManualScanManager.recordFinished(
                                                context,
                                                jobId,
                                                summary
                                        );
                                        return true;
                                    }
                            );
                        }
                        // Coordination runtime state for a job that failed for good is always
                        // cleared, whether or not it was manual.
                        ScanCoordinationRuntime.clear(jobId);
                    }
                }
            });
            // A last guard check here means a stop or an expired deadline after the loop is
            // recorded as a retry by the catch below.
            mergeGuard.check();
            // When no coordinated job is left pending, the coordination work is queued at once.
            if (ScanResultStore.pendingCoordinatedJobIds(context).length()
                    == 0) ScanCoordinationManager.enqueueNow(context);
        } catch (Exception cycle) {
            diagnostic(
                    context,
                    false,
                    diagnosticReason(cycle.getMessage())
            );
        }
    }

    /**
     * A guard check comes before each job and after each job failure. A failing job therefore ends
     * the loop only when the guard itself fails. For example, with three ids where the second
     * throws scan_run_not_found and the guard still passes, the third id is still attempted.
     */
    static void visitJobs(
            JSONArray jobs,
            ScanCloudMergeHost.Guard guard,
            JobAttempt attempt
    ) throws Exception {
        for (int index = 0; index < jobs.length(); index++) {
            guard.check();
            try {
                attempt.run(jobs.getString(index));
            } catch (Exception job) {
                guard.check();
                // A failing job does not stop the remaining jobs.
            }
        }
    }

    /**
     * Any code not listed here, such as network, conflict or unconfirmed-write errors, is treated
     * as retryable. The job then stays pending.
     */
    static boolean terminalFailure(String safeError) {
        return "scan_run_not_found".equals(safeError)
                || "scan_commit_deadline".equals(safeError)
                || "scan_run_id_invalid".equals(safeError)
                || "scan_job_invalid".equals(safeError)
                || "scan_source_invalid".equals(safeError)
                || ScanCloudCommitErrors.permanentMerge(safeError)
                || "scan_commit_too_large".equals(safeError)
                || "scan_cloud_too_large".equals(safeError)
                || "scan_merge_memory_limit".equals(safeError);
    }

    /**
     * The counts are clamped so they stay consistent. processed is held in [0, total], and
     * succeeded, failed and readCases in [0, processed]. For example, with 10 cases and index 14,
     * processed is 10 and succeeded 12 becomes 10. A job with no cases array gives total 0, and
     * every clamped count becomes 0.
     */
    static JSONObject nativeCloudFailureSummary(JSONObject job)
            throws Exception {
        JSONArray cases = job.optJSONArray("cases");
        int total = cases == null ? 0 : cases.length();
        int processed = Math.max(
                0,
                Math.min(total, job.optInt("index", 0))
        );
        JSONObject summary = new JSONObject()
                .put("status", "failed")
                .put("completed", false)
                .put("cloudCommitted", false)
                .put("readerTerminal", ManualScanManager
                        .terminalRecoveryReader(
                        job.optString("jobId", ""),
                        job
                        ))
                .put("coordinationRunId", job.optString(
                        "coordinationRunId",
                        ""
                ))
                .put("coordinatedPortal", true)
                .put("processed", processed)
                .put("total", total)
                .put("succeeded", Math.max(
                        0,
                        Math.min(
                        processed,
                        job.optInt("succeeded", 0)
                        )
                ))
                .put("failed", Math.max(
                        0,
                        Math.min(
                        processed,
                        job.optInt("failed", 0)
                        )
                ))
                .put("skipped", Math.max(
                        0,
                        job.optInt("skipped", 0)
                ))
                .put("readCases", Math.max(
                        0,
                        Math.min(
                        processed,
                        job.optInt("succeeded", 0)
                        )
                ))
                .put(
                        "message",
                        "Se conservaron los resultados locales, pero no se pudo confirmar la subida a la nube."
                )
                .put(
                        "error",
                        "La confirmacion cloud termino con un error. Los expedientes no se marcan como confirmados."
                );
        // resumable is added only for a terminal reader. Otherwise the key is left out of the
        // summary.
        if (summary.getBoolean("readerTerminal")) {
            summary.put("resumable", false);
        }
        return summary;
    }

    private void retainFailedCommit(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            String error,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // The guard is checked before any stored state is changed, so a stopped or expired pass
        // does not half-record a failure.
        guard.check();
        // Each retention creates a fresh failureRequestId and resets the attempt counter to 0. A
        // failure retained again is therefore reported as a new request with three new attempts.
        JSONObject outbox = ScanCloudOutbox.load(
                context,
                session,
                fingerprint,
                runId
        );
        outbox.put("failureRequestId", UUID.randomUUID().toString())
                .put("failureCode", failureCode(error))
                .put("failureReportAttempts", 0);
        // The outbox is saved before the job is marked failed. The report data then survives even
        // if a later step throws.
        ScanCloudOutbox.save(context, session, fingerprint, runId, outbox);
        ScanResultStore.failNativeCloudCommit(context, runId, error);
        // A report is pending only when failureContexts exist. commitJob saves these before any
        // upload, so a job that never reached that step has nothing to report.
        setReportPending(
                context,
                runId,
                outbox.optJSONArray("failureContexts") != null
        );
        PortalBrowserPlugin.emitScanCloudCommitState(
                ScanResultStore.cloudCommitState(context)
        );
        // The first report attempt happens right away, in this pass.
        reportFailure(
                context,
                runId,
                credentials,
                session,
                fingerprint,
                outbox,
                guard
        );
    }

    /**
     * The result is one of six codes. Four pass through unchanged, and three merge-size codes
     * collapse to scan_merge_too_large. Everything else, including scan_run_not_found and null,
     * becomes scan_merge_rejected. Applying it twice gives the same code, which failureBody relies
     * on.
     */
    static String failureCode(String safeError) {
        if ("scan_commit_deadline".equals(safeError)
                || "scan_commit_too_large".equals(safeError)
                || "scan_cloud_too_large".equals(safeError)
                || "scan_merge_memory_limit".equals(safeError)) {
            return safeError;
        }
        if ("scan_merge_input_limit".equals(safeError)
                || "scan_merge_output_limit".equals(safeError)
                || "scan_merge_too_large".equals(safeError)) {
            return "scan_merge_too_large";
        }
        return "scan_merge_rejected";
    }

    static JSONObject failureBody(
            JSONObject context,
            JSONObject outbox
    ) throws Exception {
        // A stored writeId or receipts means bytes may have reached the cloud, so the upload state
        // is reported as uncertain rather than not_started.
        boolean hasPayload =
                outbox.has("writeId") || outbox.has("receipts");
        // leaseToken, leaseEpoch and failureRequestId must all be present, or the get call throws
        // JSONException. retainFailedCommit always sets failureRequestId.
        JSONObject body = new JSONObject()
                .put("lease_token", context.getString("leaseToken"))
                .put("lease_epoch", context.getLong("leaseEpoch"))
                .put("failure_request_id", outbox.getString(
                        "failureRequestId"
                ))
                .put("error_code", failureCode(outbox.optString(
                        "failureCode",
                        ""
                )))
                .put("upload_state", hasPayload
                        ? "uncertain"
                        : "not_started");
        // The outcome digest is sent only when the context has one.
        if (context.has("outcomeDigest")) {
            body.put("outcome_digest",
                    context.getString("outcomeDigest"));
        }
        // Checkpoint contexts also carry the partial-checkpoint flag. The server can then match
        // the failure to that checkpoint.
        if (context.has("checkpointId")) {
            body.put(
                    "checkpoint_id",
                    context.getString("checkpointId")
            ).put("partial_checkpoint_v1", true);
        }
        return body;
    }

    private static void setReportPending(
            Context context,
            String runId,
            boolean pending
    ) throws Exception {
        // This locks the same monitor as settleTerminalContext, reserveBudget and finishBudget, so
        // their read-modify-write steps on a job never interleave.
        synchronized (ScanResultStore.class) {
            JSONObject job = ScanResultStore.readJob(context, runId);
            // The flag is written only for the job of the active owner. Otherwise
            // scan_owner_mismatch is thrown and nothing changes.
            if (!AutoScanManager.activeOwnerKeySnapshot(context)
                    .equals(job.optString("ownerKey", ""))) {
                throw new IOException("scan_owner_mismatch");
            }
            job.put(
                    "nativeCloudFailureReportPending",
                    pending
            );
            ScanResultStore.updateJob(context, job);
        }
    }

    private void reportFailure(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            JSONObject outbox,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        guard.check();
        // During backoff it returns without changing the pending flag, so the report is tried
        // again on a later pass.
        if (ScanTransportBackoff.remaining(context) > 0L
        ) return;
        JSONArray contexts = outbox.optJSONArray("failureContexts");
        // With no contexts, or after three attempts, the report is abandoned and the pending flag
        // is cleared.
        if (contexts == null || contexts.length() == 0
                || outbox.optInt("failureReportAttempts", 0) >= 3) {
            setReportPending(context, runId, false);
            return;
        }
        // The counter is increased and saved before anything is sent, so a send that crashes still
        // uses up an attempt. For example, stored attempts of 2 become 3 here, and the check below
        // then clears the flag whatever the outcome.
        outbox.put(
                "failureReportAttempts",
                outbox.optInt("failureReportAttempts", 0) + 1
        );
        ScanCloudOutbox.save(context, session, fingerprint, runId, outbox);
        boolean rejected = false;
        JSONObject observedRun = null;
        // Each context is reported through its own request. A failure on one context does not stop
        // the others.
        for (int index = 0; index < contexts.length(); index++) {
            guard.check();
            stage("failure_report");
            JSONObject item = contexts.getJSONObject(index);
            try {
                ScanCoordinationClient.Response response =
                        new ScanCoordinationClient(context).execute(
                                credentials,
                                ScanCoordinationClient
                                        .commitFailureTaskRequest(
                                                item.getString("runId"),
                                                item.getString("source"),
                                                failureBody(item, outbox)
                                        )
                        );
                guard.check();
                diagnosticStatus = response.status;
                JSONObject run =
                        response.payload.optJSONObject("run");
                // A returned run is applied only when its id matches the context's runId.
                // observedRun keeps the last such match.
                if (run != null
                        && item.getString("runId")
                        .equals(run.optString("id", ""))) {
                    observedRun = run;
                    ScanCoordinationRuntime.applyRunResponse(
                            context,
                            run
                    );
                    AutoScanManager.applyCoordinatedRunState(
                            context,
                            session.ownerKey,
                            new JSONObject().put("latest_run", run)
                    );
                }
                // rejected collects transient outcomes across all contexts: any 5xx, 429 or
                // scan_run_paused, plus exceptions caught below. Other 4xx replies do not count as
                // rejected.
                rejected |= response.status >= 500
                        || response.status == 429
                        || "scan_run_paused".equals(
                        response.payload.optString("error", "")
                );
            } catch (Exception ignored) {
                // The guard check comes before the error is swallowed, so a stop or deadline still
                // ends the report.
                guard.check();
                rejected = true;
            }
        }
        guard.check();
        // If the server's run shows every context confirmed, the local failure is overturned. The
        // sources are marked committed and acknowledged, and the outbox is cleaned.
        if (observedRun != null && exactConfirmed(
                contexts,
                observedRun,
                credentials.deviceId
        )) {
            ScanResultStore.markNativeCloudCommitted(
                    context,
                    runId,
                    contextSources(contexts)
            );
            ScanCoordinationRuntime.acknowledgeCloudCommitted(
                    context,
                    runId,
                    contextSources(contexts)
            );
            cleanupIfSaved(
                    context,
                    runId,
                    session,
                    fingerprint
            );
            setReportPending(context, runId, false);
        } else {
            // Otherwise the report stays pending only after a transient rejection with attempts
            // left. For example, attempt 1 with a 503 stays pending, while attempt 1 with a 400
            // clears it.
            setReportPending(
                    context,
                    runId,
                    rejected && outbox.optInt(
                            "failureReportAttempts",
                            0
                    ) < 3
            );
        }
        PortalBrowserPlugin.emitScanCloudCommitState(
                ScanResultStore.cloudCommitState(context)
        );
    }

    /**
     * Every context must belong to this run and be confirmed. Null or empty contexts, or a run
     * without tasks, always give false.
     */
    static boolean exactConfirmed(
            JSONArray contexts,
            JSONObject run,
            String deviceId
    ) {
        JSONArray tasks = run == null
                ? null
                : run.optJSONArray("tasks");
        if (contexts == null || contexts.length() == 0
                || tasks == null) {
            return false;
        }
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject context = contexts.optJSONObject(index);
            if (context == null || !context.optString(
                    "runId",
                    ""
            ).equals(run.optString("id", ""))) return false;
            // Checkpoint contexts are confirmed by ScanPartialCheckpoint instead of the task scan
            // below.
            if (context.has("checkpointId")) {
                if (!ScanPartialCheckpoint.confirmed(
                        context,
                        run,
                        deviceId
                )) return false;
                continue;
            }
            // Any one task satisfying every condition is enough. The OR keeps scanning, but a
            // match is never undone.
            boolean matched = false;
            for (int taskIndex = 0; taskIndex < tasks.length(); taskIndex++) {
                JSONObject task = tasks.optJSONObject(taskIndex);
                JSONObject confirmation = task == null
                        ? null
                        : task.optJSONObject(
                        "completion_confirmation"
                );
                // The task must match the source, be completed with a positive committed cloud
                // version, and carry the same positive lease epoch. It must also be assigned to
                // this device and confirm the same non-blank outcome digest. A task missing
                // lease_epoch reads as -1 and can never match.
                matched |= task != null
                        && context.optString("source", "").equals(
                        task.optString("source", "")
                )
                        && "completed".equals(task.optString("status", ""))
                        && task.optLong("committed_cloud_version", 0)
                        > 0
                        && context.optLong("leaseEpoch", 0)
                        > 0
                        && context.optLong("leaseEpoch", 0)
                        == task.optLong("lease_epoch", -1)
                        && deviceId.equals(
                        task.optString("assigned_device_id", "")
                )
                        && confirmation != null
                        && !context.optString("outcomeDigest", "")
                        .isEmpty()
                        && context.optString("outcomeDigest", "").equals(
                        confirmation.optString("outcome_digest", "")
                );
            }
            if (!matched) return false;
        }
        return true;
    }

    /**
     * The output keeps the context order. A context without a source contributes an empty entry.
     */
    private static JSONArray contextSources(JSONArray contexts) {
        JSONArray sources = new JSONArray();
        for (int index = 0; index < contexts.length(); index++) {
            sources.put(contexts.optJSONObject(index).optString(
                    "source",
                    ""
            ));
        }
        return sources;
    }

    /**
     * This maps an error code to a coarse diagnostic reason. null gives cloud_unknown, and any
     * code whose normalised form starts with scan_merge_ gives cloud_merge before the switch runs.
     * Unknown codes fall to cloud_unknown. For example, scan_snapshot_stalled maps to timeout and
     * scan_outbox_unavailable maps to storage.
     */
    static String diagnosticReason(String safeCode) {
        if (safeCode == null) return "cloud_unknown";
        if (ScanCloudCommitErrors.safe(safeCode).startsWith("scan_merge_")) return "cloud_merge";
        switch (safeCode) {
            case "scan_snapshot_invalid":
            case "scan_cloud_incomplete":
            case "scan_cloud_snapshot_invalid":
                return "cloud_snapshot";
            case "scan_cloud_read_failed":
                return "cloud_snapshot";
            case "scan_worker_deadline":
            case "scan_snapshot_stalled":
                return "timeout";
            case "d1_quota_exceeded":
                return "cloud_quota";
            case "scan_cloud_waiting_wifi":
                return "waiting-wifi";
            case "scan_cloud_conflict_retry":
                return "cloud_conflict";
            case "scan_cloud_too_large":
            case "scan_commit_too_large":
                return "cloud_size";
            case "scan_commit_receipt_missing":
            case "scan_commit_receipt_invalid":
                return "cloud_receipt";
            case "scan_job_invalid":
            case "scan_outbox_body_invalid":
            case "scan_outbox_unavailable":
                return "storage";
            case "scan_owner_mismatch":
                return "identity_mismatch";
            case "scan_complete_unconfirmed":
                return "cloud_complete";
            case "scan_merge_memory_limit":
            case "scan_merge_rejected":
            case "scan_merge_too_large":
                return "cloud_merge";
            case "scan_cloud_write_unconfirmed":
                return "cloud_write";
            case "scan_commit_stopped":
                return "worker_stopped";
            case "scan_commit_deadline":
                return "timeout";
            case "scan_commit_obsolete":
            case "scan_source_invalid":
            case "scan_run_id_invalid":
            case "scan_run_not_found":
                return "cloud_context";
            default:
                return "cloud_unknown";
        }
    }

    /**
     * Before switching, it writes a completion record for the stage being left, with that stage's
     * name, status and counters. The post-increment lets exactly 48 such records through, for
     * counts 0 to 47. Because of the short-circuit, the counter only grows once some stage has
     * started.
     */
    private void stage(String nextStage) {
        if (diagnosticStarted > 0L
                && diagnosticStages++ < 48) {
            appendDiagnostic(
                    getApplicationContext(),
                    "cloud_commit_stage",
                    false,
                    "completed"
            );
        }
        diagnosticStage = nextStage;
        diagnosticStatus = 0;
        diagnosticSubcode = "";
        // Counters are reset for each stage, so every record shows only what happened inside its
        // own stage.
        diagnosticSent = diagnosticReceived =
                diagnosticInput = diagnosticOutput = 0L;
        diagnosticStarted = SystemClock.elapsedRealtime();
    }

    /**
     * The terminal flag chooses the record code and also the outcome and retryable fields.
     */
    private void diagnostic(
            Context context,
            boolean terminal,
            String reason
    ) {
        appendDiagnostic(
                context,
                terminal
                        ? "cloud_commit_failed"
                        : "cloud_commit_retry",
                terminal,
                reason
        );
    }

    /**
     * Stage records are always marked ok and retryable. Other records are failed or retry
     * according to the terminal flag. delayMs reports the backoff still remaining when the record
     * is written.
     */
    private void appendDiagnostic(
            Context context,
            String code,
            boolean terminal,
            String reason
    ) {
        try {
            AndroidDiagnosticStore.append(
                    context,
                    new JSONObject()
                            .put("component", "scan")
                            .put("code", code)
                            .put(
                                    "outcome",
                                    "cloud_commit_stage".equals(code)
                                            ? "ok"
                                            : terminal
                                            ? "failed"
                                            : "retry"
                            )
                            .put("retryable", !terminal)
                            .put("reason", reason)
                            .put("stage", diagnosticStage)
                            .put("httpStatus", diagnosticStatus)
                            .put("subcode", diagnosticSubcode)
                            .put("durationMs",
                                    diagnosticElapsedMillis(
                                            diagnosticStarted,
                                            SystemClock
                                                .elapsedRealtime()
                                    )
                            )
                            .put("receivedBytes", diagnosticReceived)
                            .put("sentBytes", diagnosticSent)
                            .put("inputBytes", diagnosticInput)
                            .put("outputBytes", diagnosticOutput)
                            .put("attempt", getRunAttemptCount())
                            .put(
                                    "delayMs",
                                    ScanTransportBackoff.remaining(
                                            context
                                    )
                            ),
                    diagnosticSession
            );
        } catch (Exception ignored) {
            // Diagnostics are best effort.
        }
    }

    private void commitJob(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            ScanCloudSnapshotCache cache,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // Every job starts timing in the context stage. Any failure before the next stage is
        // attributed there.
        stage("context");
        JSONObject job =
                ScanResultStore.readJob(context, runId);
        // A job past its recovery deadline by wall-clock time fails with scan_commit_deadline,
        // which terminalFailure treats as terminal.
        if (ScanCloudRecoveryPolicy.expired(
                job,
                System.currentTimeMillis()
        )) {
            throw new IOException("scan_commit_deadline");
        }
        // The outbox holds this job's attempt state, such as writeId, digest, receipts and
        // failureContexts. It is scoped to the session and fingerprint.
        JSONObject outbox = ScanCloudOutbox.load(
                context,
                session,
                fingerprint,
                runId
        );
        JSONObject checkpointRun = null;
        // For a sealed partial checkpoint, each proof context that the exact server run already
        // confirms is marked committed and acknowledged. If the job then no longer needs
        // retaining, its outbox is cleared and the job is done.
        if (ScanPartialCheckpoint.sealed(job)) {
            checkpointRun =
                    ScanCoordinationManager.exactRunForJob(
                            context,
                            job
                    );
            guard.check();
            JSONArray proofContexts =
                    ScanPartialCheckpoint.proofContexts(job);
            for (int index = 0; index < proofContexts.length(); index++) {
                JSONObject proof = proofContexts.getJSONObject(index);
                if (ScanPartialCheckpoint.confirmed(
                        proof,
                        checkpointRun,
                        credentials.deviceId)) {
                    guard.check();
                    JSONArray sources =
                            new JSONArray().put(proof.getString("source"));
                    ScanResultStore.markNativeCloudCommitted(
                            context,
                            runId,
                            sources
                    );
                    ScanCoordinationRuntime.acknowledgeCloudCommitted(
                            context,
                            runId,
                            sources
                    );
                }
            }
            // The job is read again because marking sources committed changed the stored copy.
            job = ScanResultStore.readJob(context, runId);
            if (!ScanCloudCommitRecovery.retain(job)) {
                cleanupIfSaved(
                        context,
                        runId,
                        session,
                        fingerprint
                );
                PortalBrowserPlugin.emitScanCloudCommitState(
                        ScanResultStore.cloudCommitState(context)
                );
                return;
            }
        }
        // A pending failure report with no recovery request means this pass only retries the
        // report. No upload is attempted.
        if (job.optBoolean("nativeCloudFailureReportPending", false)
                && !job.optBoolean(
                "nativeCloudRecoveryRequested",
                false
        )) {
            reportFailure(
                    context,
                    runId,
                    credentials,
                    session,
                    fingerprint,
                    outbox,
                    guard
            );
            return;
        }
        JSONObject contextStatus =
                ScanCoordinationRuntime.contextsForJob(context, runId);
        guard.check();
        // The job is read again after the coordination lookup, so the recovery flag reflects what
        // is stored now.
        job = ScanResultStore.readJob(context, runId);
        boolean recoveryRequested =
                job.optBoolean(
                        "nativeCloudRecoveryRequested",
                        false
                );
        JSONArray contexts = contextStatus.optJSONArray("contexts");
        // The exact server run is fetched when no live contexts exist or recovery is requested,
        // unless the checkpoint branch already fetched it.
        if (checkpointRun == null
                && (contexts == null
                || contexts.length() == 0
                || recoveryRequested)) {
            checkpointRun = ScanCoordinationManager.exactRunForJob(
                    context,
                    job
            );
            guard.check();
        }
        // When the runtime has no contexts, the contexts saved in the outbox before the last
        // upload are used instead.
        JSONArray savedContexts = contexts != null && contexts.length() != 0
                ? contexts
                : outbox.optJSONArray("failureContexts");
        // A saved cloud version and receipts whose fingerprints match these contexts mean the
        // upload already succeeded. Only task completion is repeated.
        if (receiptsMatch(savedContexts, outbox)) {
            try {
                finishReceipt(
                        context,
                        runId,
                        credentials,
                        savedContexts,
                        outbox.getJSONObject("receipts"),
                        outbox.getLong("cloudVersion"),
                        outbox.optJSONObject("noveltyPublications"),
                        guard
                );
                cleanupIfSaved(
                        context,
                        runId,
                        session,
                        fingerprint
                );
                return;
            } catch (ScanPartialCheckpoint.UnconfirmedException unconfirmed) {
                diagnosticStatus = unconfirmed.httpStatus;
                guard.check();
                if (ScanCloudCommitRecovery.mayRetireRejectedReceipt(
                        job,
                        checkpointRun,
                        unconfirmed
                )) {
                    job = ScanResultStore.readJob(context, runId);
                    recoveryRequested = job.optBoolean(
                            "nativeCloudRecoveryRequested",
                            false
                    );
                } else {
                    throw unconfirmed;
                }
            }
        }
        boolean recoveryWithoutManifest = false;
        // When contexts cannot be trusted as they stand, it first checks whether the outbox
        // contexts are already confirmed on the server. If they are and cleanup succeeds, the job
        // is finished.
        if (ScanCloudCommitRecovery.requiresContextResolution(
                job,
                contexts,
                checkpointRun
        )) {
            JSONArray failureContexts =
                    outbox.optJSONArray("failureContexts");
            if (exactConfirmed(
                    failureContexts,
                    checkpointRun,
                    credentials.deviceId
            )) {
                ScanResultStore.markNativeCloudCommitted(
                        context,
                        runId,
                        contextSources(
                                outbox.getJSONArray("failureContexts")
                        )
                );
                ScanCoordinationRuntime.acknowledgeCloudCommitted(
                        context,
                        runId,
                        contextSources(
                                outbox.getJSONArray("failureContexts")
                        )
                );
                boolean cleaned = cleanupIfSaved(
                        context,
                        runId,
                        session,
                        fingerprint
                );
                PortalBrowserPlugin.emitScanCloudCommitState(
                        ScanResultStore.cloudCommitState(context)
                );
                if (cleaned) return;
            }
            // Recovery without a manifest goes ahead only when it was requested and the context is
            // terminal. Otherwise it tries to settle the job as obsolete, and failing that records
            // a cloud_context retry.
            if (!recoveryRequested
                    || !ScanCloudCommitRecovery.terminalContext(
                    job,
                    checkpointRun
            )) {
                if (settleTerminalContext(
                        context,
                        runId,
                        session,
                        fingerprint,
                        checkpointRun,
                        guard
                )) return;
                diagnostic(
                        context,
                        false,
                        "cloud_context"
                );
                return;
            }
            // The recovery path rebuilds the job from coordinated envelopes and derives contexts
            // from its fully processed sources.
            job = ScanCloudCommitRecovery.processedJob(
                    job,
                    ScanResultStore.coordinatedEnvelopes(context, runId)
            );
            recoveryWithoutManifest = true;
            contexts = recoveryContexts(job);
            stage("recovery");
        }
        // Recovery sends no per-source proofs. Normal commits send one proof per context.
        JSONArray receiptContexts = recoveryWithoutManifest
                ? new JSONArray()
                : commitContexts(contexts);
        // Recovery uses a fixed capability label. Normal commits hash the lease details of the
        // contexts, so a change in any lease invalidates a saved attempt.
        String capability = recoveryWithoutManifest
                ? "ordinary-data-recovery-v1"
                : capabilityFingerprint(contexts);
        // Recovery state is nested under recoveryAttempt, while a normal attempt uses the whole
        // outbox. saveAttempt follows the same split.
        JSONObject savedAttempt = recoveryWithoutManifest
                ? outbox.optJSONObject("recoveryAttempt")
                : outbox;
        if (savedAttempt == null) {
            savedAttempt = new JSONObject();
        }
        // Contexts are saved before any network write. retainFailedCommit and reportFailure can
        // then report the failure against the exact leases used.
        if (!recoveryWithoutManifest) {
            savedAttempt.put("failureContexts", contexts);
            ScanCloudOutbox.save(
                    context,
                    session,
                    fingerprint,
                    runId,
                    savedAttempt
            );
        }
        // If any checkpoint was confirmed during preparation, the job is cleaned and this pass
        // stops. prepareCheckpoints has already queued a follow-up run.
        if (!recoveryWithoutManifest
                && prepareCheckpoints(
                context,
                runId,
                credentials,
                contexts,
                guard
        )) {
            cleanupIfSaved(
                    context,
                    runId,
                    session,
                    fingerprint
            );
            return;
        }
        // A recovery whose data receipt is already verified needs no upload. It only finishes
        // local bookkeeping.
        if (recoveryWithoutManifest
                && ScanCloudDataReceipt.verified(savedAttempt)) {
            finishDataRecovery(
                    context,
                    runId,
                    session,
                    fingerprint,
                    guard
            );
            return;
        }
        // Wi-Fi is needed when the participation policy requires it, or when the coordination mode
        // combined with the stored network mode requires it. The network mode defaults to wifi
        // when it is missing.
        boolean requiresWifi =
                ScanParticipationPolicy.requiresWifi(
                        context,
                        job
                ) || ScanCloudTransferSession.requiresWifi(
                job.optString("coordinationMode", ""),
                AutoScanManager.raw(context)
                        .optString("networkMode", "wifi")
        );
        // Either blocker records a waiting-wifi retry and leaves the job pending without
        // uploading.
        if ((ScanParticipationPolicy.requiresWifi(job)
                && !ScanParticipationPolicy.collaborationNetworkAllowed(
                context
        ))
                || (requiresWifi
                && !new ScanCloudWifiTransport(context).eligible())
        ) {
            diagnostic(
                    context,
                    false,
                    "waiting-wifi"
            );
            return;
        }
        // Backoff is checked again because earlier steps in this job may have made requests.
        if (ScanTransportBackoff.remaining(context) > 0L) {
            diagnostic(
                    context,
                    false,
                    "cloud_quota"
            );
            return;
        }
        // The budget is reserved and stored on the job under the session lock before any heavy
        // work. Every later guard check enforces it.
        ScanCloudCommitBudget budget = reserveBudget(
                context,
                runId,
                session,
                fingerprint,
                guard
        );
        JSONObject capturedJob = job;
        // This guard adds the Wi-Fi policy and the budget limit on top of the pass guard. Losing
        // the allowed network mid-upload then fails with scan_cloud_waiting_wifi.
        ScanCloudMergeHost.Guard budgetGuard = () -> {
            guard.check();
            if (ScanParticipationPolicy.requiresWifi(capturedJob)
                    && !ScanParticipationPolicy.collaborationNetworkAllowed(
                    context
            )) {
                throw new IOException("scan_cloud_waiting_wifi");
            }
            budget.check(SystemClock.elapsedRealtime());
        };
        // Requests use the earlier of the pass deadline and the budget end. For example, with a
        // pass deadline of 1,240,000, a budget start of 1,100,000 and an allowance of 60,000, the
        // deadline becomes 1,160,000. It is restored in finally.
        long previousTransferDeadline = transferDeadlineElapsed;
        transferDeadlineElapsed = Math.min(
                transferDeadlineElapsed,
                budget.startedElapsed + budget.allowance
        );
        try {
            // A sealed checkpoint job is converted to its commit form only for normal commits,
            // never for recovery.
            if (!recoveryWithoutManifest
                    && ScanPartialCheckpoint.sealed(job)
            ) {
                job = ScanPartialCheckpoint.commitJob(job);
            }
            commitHeavy(
                    context,
                    runId,
                    credentials,
                    session,
                    fingerprint,
                    cache,
                    job,
                    contexts,
                    receiptContexts,
                    capability,
                    savedAttempt,
                    requiresWifi,
                    recoveryWithoutManifest,
                    budgetGuard
            );
        } finally {
            // The pass deadline is restored and the budget settled even when the upload throws, so
            // the next job starts from the full pass limit.
            transferDeadlineElapsed = previousTransferDeadline;
            finishBudget(
                    context,
                    runId,
                    session,
                    fingerprint,
                    budget
            );
        }
    }

    private boolean settleTerminalContext(
            Context context,
            String runId,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            JSONObject run,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        guard.check();
        // Single-element arrays carry the failed job and any exception out of the lambda, which
        // cannot assign to local variables.
        final JSONObject[] failed = new JSONObject[1];
        final Exception[] failure = new Exception[1];
        boolean committed = AutoScanManager.runIfSessionBindingCurrent(
                context,
                session.ownerKey,
                session.accountEpoch,
                false,
                () -> {
                    try {
                        guard.check();
                        if (!fingerprint.equals(
                                NativeLicenseGate
                                        .credentialFingerprint(context)
                        )) return false;
                        synchronized (ScanResultStore.class) {
                            JSONObject job =
                                    ScanResultStore.readJob(context, runId);
                            // A job whose stored owner or fingerprint differs is left alone. The
                            // body returns false and the caller treats that as an owner mismatch.
                            if (!session.ownerKey.equals(
                                    job.optString("ownerKey")
                            ) || !fingerprint.equals(
                                    job.optString(
                                            "credentialFingerprint"
                                    )
                            )) return false;
                            // The job is persisted only when failTerminalContext actually changed
                            // it. failed[0] records that it did.
                            if (ScanCloudCommitRecovery.failTerminalContext(
                                    job,
                                    run,
                                    System.currentTimeMillis()
                            )) {
                                ScanResultStore.updateJob(context, job);
                                failed[0] = job;
                            }
                        }
                        if (failed[0] != null && runId.startsWith("manual-")) {
                            JSONObject summary =
                                    nativeCloudFailureSummary(failed[0]);
                            // A canceled job keeps canceled status in its manual summary instead
                            // of failed.
                            if (failed[0].optBoolean("canceled", false)
                                    || "canceled".equals(
                                    failed[0].optString("status")
                            )) {
                                summary.put("status", "canceled")
                                        .put("canceled", true);
                            }
                            ManualScanManager.recordFinished(
                                    context,
                                    runId,
                                    summary
                            );
                        }
                        // The body reports true even when nothing was failed. The caller tells the
                        // two cases apart through failed[0].
                        return true;
                    } catch (Exception error) {
                        failure[0] = error;
                        return false;
                    }
                }
        );
        // Errors from inside the locked body are rethrown here, outside the session callback.
        if (failure[0] != null) throw failure[0];
        // When the call reports false, the guard is checked first, so a stop or deadline takes
        // precedence over scan_owner_mismatch.
        if (!committed) {
            guard.check();
            throw new IOException("scan_owner_mismatch");
        }
        // False tells commitJob to record a cloud_context retry and keep the job.
        if (failed[0] == null) return false;
        ScanCoordinationRuntime.clear(runId);
        // A settled job is recorded as a terminal failure with subcode scan_commit_obsolete.
        diagnosticSubcode = "scan_commit_obsolete";
        diagnostic(
                context,
                true,
                "cloud_context"
        );
        PortalBrowserPlugin.emitScanCloudCommitState(
                ScanResultStore.cloudCommitState(context)
        );
        return true;
    }

    /**
     * Only contexts with a checkpointId are submitted, with an empty receipt and version 0. It
     * returns true when at least one checkpoint was confirmed outright.
     */
    private boolean prepareCheckpoints(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            JSONArray contexts,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        boolean sentRun = false;
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject item = contexts.getJSONObject(index);
            if (!item.has("checkpointId")) continue;
            guard.check();
            stage("complete");
            ScanCoordinationClient.Response response =
                    ScanPartialCheckpoint.submit(
                            item,
                            credentials.deviceId,
                            "",
                            0L,
                            guard::check,
                            request -> {
                                ScanCoordinationClient.Response value =
                                        new ScanCoordinationClient(context)
                                        .execute(credentials, request);
                                // The status from each inner request is kept, so a failure inside
                                // submit still leaves its status on the record.
                                diagnosticStatus = value.status;
                                return value;
                            }
                    );
            guard.check();
            diagnosticStatus = response.status;
            // Any non-2xx reply stops preparation with scan_complete_unconfirmed.
            if (!response.isSuccessful()) {
                throw new IOException("scan_complete_unconfirmed");
            }
            ScanResultStore.checkpointPrepared(
                    context,
                    runId,
                    item
            );
            // A matching confirmation proof means the server already holds this checkpoint. The
            // source is marked committed right away.
            if (ScanPartialCheckpoint.proofMatches(
                    item,
                    response.payload.optJSONObject(
                            "checkpoint_confirmation"
                    ),
                    credentials.deviceId
            )) {
                JSONArray sources =
                        new JSONArray().put(item.getString("source"));
                ScanResultStore.markNativeCloudCommitted(
                        context,
                        runId,
                        sources
                );
                ScanCoordinationRuntime.acknowledgeCloudCommitted(
                        context,
                        runId,
                        sources
                );
                sentRun = true;
                continue;
            }
            // An unconfirmed checkpoint is acceptable only when the server answered 202. Any other
            // successful status is treated as unconfirmed.
            if (response.status != 202) {
                throw new IOException("scan_complete_unconfirmed");
            }
        }
        // After a confirmation, both this worker and coordination are queued again. The remaining
        // sources then commit on the next run.
        if (sentRun) {
            enqueue(context);
            ScanCoordinationManager.enqueueNow(context);
            PortalBrowserPlugin.emitScanCloudCommitState(
                    ScanResultStore.cloudCommitState(context)
            );
        }
        return sentRun;
    }

    /**
     * A run counts as terminal for four statuses. null and any other status give false.
     */
    static boolean terminalRun(JSONObject run) {
        if (run == null) return false;
        String status = run.optString("status", "");
        return "completed".equals(status)
                || "completed_with_errors".equals(status)
                || "canceled".equals(status)
                || "failed".equals(status);
    }

    /**
     * Each source is considered once, in order of first appearance, and kept only when it has
     * cases and all of them were processed. For example, with cases pjn, pjn and mev, where pjn is
     * 5 of 5 and mev is 3 of 4, only pjn is kept. An empty result throws
     * scan_recovery_unavailable.
     */
    static JSONArray recoveryContexts(JSONObject job) throws Exception {
        JSONArray contexts = new JSONArray();
        JSONArray cases = job.getJSONArray("cases");
        Set<String> sources =
                new LinkedHashSet<>();
        for (int index = 0; index < cases.length(); index++) {
            sources.add(cases.getJSONObject(index).getString("source"));
        }
        for (String source : sources) {
            JSONObject counts = ScanCoordinationRuntime.counts(job, source);
            if (counts.optInt("total", 0) > 0
                    && counts.optInt("processed", 0) == counts.optInt("total", 0)) {
                contexts.put(new JSONObject()
                        .put("source", source)
                        .put("counts", counts));
            }
        }
        if (contexts.length() == 0) throw new IOException("scan_recovery_unavailable");
        return contexts;
    }

    private void commitHeavy(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            ScanCloudSnapshotCache cache,
            JSONObject job,
            JSONArray contexts,
            JSONArray receiptContexts,
            String capability,
            JSONObject outbox,
            boolean requiresWifi,
            boolean recoveryWithoutManifest,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // In recovery, the original upload is resolved first. If that recovers a receipt, no new
        // write is made.
        if (recoveryWithoutManifest && resolveOriginalReplay(
                context,
                runId,
                credentials,
                session,
                fingerprint,
                requiresWifi,
                guard
        )) {
            return;
        }
        // A prior write that published novelties under a different capability cannot be safely
        // superseded. The job waits as unconfirmed instead.
        if (outbox.has("writeId")
                && outbox.optJSONObject("noveltyPublications") != null
                && outbox.getJSONObject("noveltyPublications").length() > 0
                && !capability.equals(
                outbox.optString("capabilityFingerprint", "")
        )) {
            throw new IOException("scan_cloud_write_unconfirmed");
        }
        // A prior write under the same capability is replayed byte for byte, so the server can
        // recognise the writeId.
        if (capability.equals(
                outbox.optString("capabilityFingerprint", "")
        ) && outbox.has("writeId")) {
            cache.invalidate();
            byte[] saved;
            // An unavailable body is read as zero bytes. The digest comparison below then fails
            // unless the recorded digest was also of zero bytes.
            try {
                saved = ScanCloudOutbox.body(
                        context,
                        runId,
                        recoveryWithoutManifest
                );
            } catch (IOException outboxUnavailable) {
                saved = new byte[0];
            }
            String recordedDigest = sha256(saved);
            // Replay happens only when the stored body still matches its recorded digest. Replays
            // always count as transient retries.
            if (recordedDigest.equals(outbox.optString("sha256", ""))) {
                stage("raw_replay");
                Reply replay = ScanPublicationReplay.execute(
                        outbox,
                        recoveryWithoutManifest
                                ? new JSONArray()
                                : contexts,
                        saved,
                        guard,
                        (patch, baseVersion, writeId, body, uploadContexts) ->
                                patch
                                        ? request(
                                        credentials,
                                        "POST",
                                        "/license-api/extension-data/patch",
                                        body,
                                        null,
                                        requiresWifi,
                                        true,
                                        guard
                                )
                                        : rawWrite(
                                        credentials,
                                        baseVersion,
                                        writeId,
                                        body,
                                        uploadContexts,
                                        requiresWifi,
                                        true,
                                        guard
                                )
                );
                // Success needs a 2xx status together with ok true.
                if (replay.status >= 200
                        && replay.status < 300
                        && replay.payload.optBoolean("ok", false)) {
                    persistAndFinish(
                            context,
                            runId,
                            credentials,
                            contexts,
                            outbox,
                            replay,
                            saved,
                            session,
                            fingerprint,
                            recoveryWithoutManifest,
                            guard
                    );
                    return;
                }
                cache.invalidate();
                // 409 sync_conflict and 403 raw_replace_requires_unlimited_plan are the only
                // definitive rejections. They fall through to retire the attempt and start a fresh
                // one.
                if (!isDefinitivePublicationRejection(
                        replay.status,
                        replay.payload)
                ) {
                    // Never start a changed upload after an unresolved prior write.
                    throw new IOException("scan_cloud_write_unconfirmed");
                }
            } else if ((recoveryWithoutManifest
                    || outbox.has("noveltyPublications")
                    && outbox.getJSONObject("noveltyPublications").length() > 0)) {
                throw new IOException("scan_cloud_write_unconfirmed");
            }
            // The rejected attempt is marked, saved and its body cleared, so the fresh attempt
            // below starts clean.
            retireRejectedAttempt(
                    context,
                    session,
                    fingerprint,
                    runId,
                    outbox,
                    recoveryWithoutManifest
            );
        }
        JSONArray runs =
                ScanResultStore.coordinatedEnvelopes(context, runId);
        // Two attempts at most. The second runs only after a 409 sync_conflict, and two conflicts
        // end with scan_cloud_conflict_retry.
        for (int attempt = 0; attempt < 2; attempt++) {
            guard.check();
            JSONObject data;
            // A snapshot cached by an earlier raw write in this pass is reused, which skips the
            // GET.
            ScanCloudSnapshotCache.Snapshot snapshot =
                    cache.take(
                            session.ownerKey,
                            session.accountEpoch,
                            fingerprint
                    );
            long version;
            boolean patchStatusV1;
            if (snapshot != null) {
                data = snapshot.data;
                version = snapshot.version;
                patchStatusV1 = snapshot.patchStatusV1;
            } else {
                stage("snapshot");
                // The first read is not counted as a transient retry. A read after a conflict is.
                Reply read = request(
                        credentials,
                        "GET",
                        "/license-api/extension-data?format=raw-v1",
                        null,
                        null,
                        requiresWifi,
                        attempt > 0,
                        guard
                );
                if (read.status != 200) {
                    throw new IOException("scan_cloud_read_failed");
                }
                patchStatusV1 = read.patchStatusV1;
                data = read.payload.optJSONObject("data");
                version = read.payload.optLong("version", -1L);
                // In raw-v1 format the whole payload is the data, and the version comes from the
                // response header.
                if (data == null && "raw-v1".equals(read.format)) {
                    data = read.payload;
                    version = read.version;
                }
                // Missing data or a negative version stops the job with
                // scan_cloud_snapshot_invalid.
                if (data == null || version < 0L) {
                    throw new IOException("scan_cloud_snapshot_invalid");
                }
            }
            stage("merge");
            // The merge reports its own stage names and byte counts through this callback, so long
            // merges appear in diagnostics.
            JSONObject merged = ScanCloudBatchMerge.merge(
                    context,
                    data,
                    job,
                    runs,
                    contexts,
                    guard,
                    new ScanCloudMergeHost.Progress() {
                        @Override
                        public void stage(
                                String detail,
                                long input,
                                long output
                        ) {
                            ScanCloudCommitWorker.this.stage(detail);
                            bytes(input, output);
                        }

                        @Override
                        public void bytes(long input, long output) {
                            diagnosticInput = input;
                            diagnosticOutput = output;
                        }
                    }
            );
            guard.check();
            JSONObject serializableMerged = merged.getJSONObject("data");
            JSONObject patch = merged.getJSONObject("patch");
            // Each attempt gets a fresh writeId, so a retry after a conflict is a distinct write.
            String writeId = UUID.randomUUID().toString();
            JSONObject publications = recoveryWithoutManifest
                    ? new JSONObject()
                    : ScanCommitNovelty.publications(
                    contexts,
                    merged.getJSONObject("noveltyByCase"),
                    writeId
            );
            JSONArray uploadContexts = recoveryWithoutManifest
                    ? receiptContexts
                    : ScanCommitNovelty.uploadContexts(
                    contexts,
                    publications
            );
            // Patch status is allowed when there is nothing to publish, during recovery, or when
            // the snapshot advertised patch-status support.
            boolean allowPatchStatus = recoveryWithoutManifest
                    || publications.length() == 0
                    || patchStatusV1;
            // The fingerprint input limit is applied only to normal commits that publish
            // novelties. Otherwise 0 is passed.
            ScanCloudUpload upload = ScanCloudUpload.prepare(
                    serializableMerged,
                    version,
                    patch,
                    uploadContexts,
                    recoveryWithoutManifest,
                    allowPatchStatus,
                    !recoveryWithoutManifest
                            && publications.length() > 0
                            ? ScanCloudMergeHost.inputByteLimit()
                            : 0
            );
            byte[] body = upload.bytes;
            guard.check();
            stage("outbox");
            // Oversized bodies fail before anything is staged. scan_commit_too_large is terminal.
            if (body.length > MAX_BYTES) {
                throw new IOException("scan_commit_too_large");
            }
            // The body is staged before the metadata is saved, and both before the write. An
            // interrupted write can then be replayed or checked by digest on a later pass.
            ScanCloudOutbox.stage(
                    context,
                    session,
                    fingerprint,
                    runId,
                    body,
                    recoveryWithoutManifest
            );
            outbox.put("writeId", writeId)
                    .put("baseVersion", version)
                    .put("sha256", sha256(body))
                    .put("capabilityFingerprint", capability)
                    .put("uploadKind",
                            upload.patch ? "patch" : "raw")
                    .put("patchStatusV1",
                            upload.patch
                                    && publications.length() > 0
                                    && patchStatusV1)
                    .put("noveltyPublications", publications);
            // Any patch fingerprint from a previous attempt described a different body, so it is
            // dropped.
            outbox.remove("patchBodyFingerprint");
            if (!recoveryWithoutManifest) {
                outbox.put(
                        "sourceFingerprints",
                        sourceFingerprints(contexts)
                );
            }
            // The attempt metadata must be stored before the request is sent. commitHeavy and
            // resolveOriginalReplay rely on it to decide between replaying and retiring.
            saveAttempt(
                    context,
                    session,
                    fingerprint,
                    runId,
                    outbox,
                    recoveryWithoutManifest
            );
            stage(upload.patch ? "patch" : "raw_write");
            Reply write = upload.patch
                    ? request(
                    credentials,
                    "POST",
                    "/license-api/extension-data/patch",
                    body,
                    null,
                    requiresWifi,
                    attempt > 0,
                    guard
            )
                    : rawWrite(
                    credentials,
                    version,
                    writeId,
                    body,
                    uploadContexts,
                    requiresWifi,
                    attempt > 0,
                    guard
            );
            boolean rawUpload = !upload.patch;
            // A raw write refused by plan is rebuilt as a patch with the same base version and
            // writeId. The old attempt is retired first, then the patch is restaged and saved
            // before it is sent.
            if (!upload.patch
                    && write.status == 403
                    && "raw_replace_requires_unlimited_plan".equals(
                    write.payload.optString("error", "")
            )) {
                cache.invalidate();
                // Retry the rejected raw write as a patch against the same base.
                body = ScanCloudUpload.patchBody(
                        version,
                        patch,
                        uploadContexts,
                        recoveryWithoutManifest
                );
                retireRejectedAttempt(
                        context,
                        session,
                        fingerprint,
                        runId,
                        outbox,
                        recoveryWithoutManifest
                );
                // The patch body gets the same size cap as the raw body.
                if (body.length > MAX_BYTES) {
                    throw new IOException("scan_commit_too_large");
                }
                guard.check();
                ScanCloudOutbox.stage(
                        context,
                        session,
                        fingerprint,
                        runId,
                        body,
                        recoveryWithoutManifest
                );
                outbox.put("writeId", writeId)
                        .put("baseVersion", version)
                        .put("uploadKind", "patch")
                        .put(
                                "patchStatusV1",
                                publications.length() > 0
                                        && patchStatusV1
                                        && ScanCloudUpload
                                        .fitsFingerprintInput(
                                                body,
                                                ScanCloudMergeHost
                                                        .inputByteLimit()
                                        )
                        )
                        .put("sha256", sha256(body))
                        .put("noveltyPublications", publications);
                saveAttempt(
                        context,
                        session,
                        fingerprint,
                        runId,
                        outbox,
                        recoveryWithoutManifest
                );
                stage("patch");
                write = request(
                        credentials,
                        "POST",
                        "/license-api/extension-data/patch",
                        body,
                        null,
                        requiresWifi,
                        attempt > 0,
                        guard
                );
                rawUpload = false;
            }
            // On a base-version conflict, the attempt is retired and the loop rereads a fresh
            // snapshot.
            if (write.status == 409
                    && "sync_conflict".equals(
                    write.payload.optString("error", "")
            )) {
                cache.invalidate();
                // The base changed; retry against a fresh snapshot.
                retireRejectedAttempt(
                        context,
                        session,
                        fingerprint,
                        runId,
                        outbox,
                        recoveryWithoutManifest
                );
                continue;
            }
            // An empty patch is accepted when the server reports no_op at the unchanged base
            // version. Raw uploads never qualify.
            boolean noOp = !rawUpload
                    && patch.length() == 0
                    && write.payload.optBoolean("no_op", false)
                    && write.payload.optLong("version", -1L) == version;
            // The cloud version must rise above the base unless the write was a no-op. For
            // example, with base 41, a reply of 42 passes and a reply of 41 passes only as a
            // no-op.
            if (write.status < 200
                    || write.status >= 300
                    || !write.payload.optBoolean("ok", false)
                    || (write.payload.optLong("version", 0L) <= version && !noOp)) {
                throw new IOException("scan_cloud_write_unconfirmed");
            }
            persistAndFinish(
                    context,
                    runId,
                    credentials,
                    contexts,
                    outbox,
                    write,
                    body,
                    session,
                    fingerprint,
                    recoveryWithoutManifest,
                    guard
            );
            guard.check();
            // After a raw upload, the merged data is cached at the committed version. The next job
            // in this pass can then merge on top of it without a GET.
            if (rawUpload) cache.confirmedRaw(
                    session.ownerKey,
                    session.accountEpoch,
                    fingerprint,
                    serializableMerged,
                    committedVersion(write),
                    patchStatusV1
            );
            return;
        }
        throw new IOException("scan_cloud_conflict_retry");
    }

    /**
     * Only these two status and error pairs count as definitive rejections. A null payload is
     * treated as having no error code.
     */
    static boolean isDefinitivePublicationRejection(
            int status,
            JSONObject payload
    ) {
        String code = payload == null
                ? ""
                : payload.optString("error", "");
        return (status == 409 && "sync_conflict".equals(code))
                || (status == 403 && "raw_replace_requires_unlimited_plan"
                .equals(code));
    }

    private static void retireRejectedAttempt(
            Context context,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            String runId,
            JSONObject outbox,
            boolean dataRecovery
    ) throws Exception {
        // The rejected attempt is saved before its body is cleared. A crash in between leaves
        // metadata that points to no body, never a body without metadata.
        ScanPublicationReplay.retireRejected(outbox);
        saveAttempt(
                context,
                session,
                fingerprint,
                runId,
                outbox,
                dataRecovery
        );
        ScanCloudOutbox.clearBody(context, runId, dataRecovery);
    }

    private static ScanCloudCommitBudget reserveBudget(
            Context context,
            String runId,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // Arrays carry the budget and any exception out of the lambda, following the pattern of
        // settleTerminalContext.
        final ScanCloudCommitBudget[] budget =
                new ScanCloudCommitBudget[1];
        final Exception[] failure = new Exception[1];
        boolean committed = AutoScanManager.runIfSessionBindingCurrent(
                context,
                session.ownerKey,
                session.accountEpoch,
                false,
                () -> {
                    try {
                        guard.check();
                        if (!fingerprint.equals(
                                NativeLicenseGate
                                        .credentialFingerprint(context)
                        )) return false;
                        synchronized (ScanResultStore.class) {
                            JSONObject job =
                                    ScanResultStore.readJob(context, runId);
                            if (!session.ownerKey.equals(
                                    job.optString("ownerKey", "")
                            )) return false;
                            // reserve updates the job, so the job is written back under the same
                            // lock.
                            budget[0] =
                                    ScanCloudCommitBudget.reserve(
                                            job,
                                            SystemClock
                                                    .elapsedRealtime()
                                    );
                            ScanResultStore.updateJob(context, job);
                            return true;
                        }
                    } catch (Exception error) {
                        failure[0] = error;
                        return false;
                    }
                }
        );
        if (failure[0] != null) throw failure[0];
        // A false call result or no budget both mean the owner could not be confirmed, and the
        // upload does not start.
        if (!committed || budget[0] == null) {
            throw new IOException("scan_owner_mismatch");
        }
        return budget[0];
    }

    /**
     * Settles the budget reservation on the stored job. Every failure is swallowed, so it cannot
     * hide the outcome of the upload.
     */
    private static void finishBudget(
            Context context,
            String runId,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            ScanCloudCommitBudget budget
    ) {
        try {
            AutoScanManager.runIfSessionBindingCurrent(
                    context,
                    session.ownerKey,
                    session.accountEpoch,
                    false,
                    () -> {
                        try {
                            if (!fingerprint.equals(
                                    NativeLicenseGate
                                            .credentialFingerprint(context)
                            )) return false;
                            synchronized (ScanResultStore.class) {
                                JSONObject job =
                                        ScanResultStore.readJob(context, runId);
                                if (!session.ownerKey.equals(
                                        job.optString("ownerKey", "")
                                )) return false;
                                // The job is written back only when finish reports a change.
                                if (budget.finish(
                                        job,
                                        SystemClock.elapsedRealtime()
                                )) {
                                    ScanResultStore.updateJob(context, job);
                                }
                                return true;
                            }
                        } catch (Exception ignored) {
                            return false;
                        }
                    }
            );
        } catch (Exception ignored) {
            // Budget bookkeeping is best effort.
        }
    }

    /**
     * The coordination version is preferred. It falls back to the plain version, then to 0.
     */
    private static long committedVersion(Reply reply) {
        return reply.payload.optLong(
                "scan_cloud_version",
                reply.payload.optLong("version", 0L)
        );
    }

    private void persistAndFinish(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            JSONArray contexts,
            JSONObject outbox,
            Reply write,
            byte[] body,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            boolean dataRecovery,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        stage("receipt");
        // In data recovery, the digest of the body sent must match the outbox, and the receipt
        // must be accepted before the data is recorded as saved.
        if (dataRecovery) {
            long cloudVersion =
                    write.payload.optLong("version", -1L);
            if (!sha256(body)
                    .equals(outbox.optString("sha256", ""))
                    || !ScanCloudDataReceipt.accepted(
                    write.status,
                    write.payload,
                    outbox,
                    body
            )) {
                throw new IOException("scan_cloud_write_unconfirmed");
            }
            outbox.put("cloudVersion", cloudVersion)
                    .put("dataSaved", true)
                    .put("dataReceiptVerified", true);
            guard.check();
            saveAttempt(
                    context,
                    session,
                    fingerprint,
                    runId,
                    outbox,
                    true
            );
            finishDataRecovery(
                    context,
                    runId,
                    session,
                    fingerprint,
                    guard
            );
            return;
        }
        // A normal commit needs per-source receipts in the reply.
        JSONObject receipts = write.payload.optJSONObject("scan_commit_receipts");
        if (receipts == null) {
            throw new IOException("scan_commit_receipt_missing");
        }
        long cloudVersion = write.payload.optLong(
                "scan_cloud_version",
                write.payload.optLong("version", 0L)
        );
        // The committed version must be positive and not below the base. For example, with base
        // 41, a version of 40 or 0 gives scan_commit_receipt_invalid.
        if (cloudVersion < outbox.optLong("baseVersion", -1L)
                || cloudVersion <= 0L) {
            throw new IOException("scan_commit_receipt_invalid");
        }
        outbox.put("receipts", receipts)
                .put("cloudVersion", cloudVersion);
        guard.check();
        // Receipts are saved before tasks are completed. If completion fails, receiptsMatch lets a
        // later pass resume at finishReceipt without uploading again.
        ScanCloudOutbox.save(
                context,
                session,
                fingerprint,
                runId,
                outbox
        );
        finishReceipt(
                context,
                runId,
                credentials,
                contexts,
                receipts,
                cloudVersion,
                outbox.optJSONObject("noveltyPublications"),
                guard
        );
        cleanupIfSaved(
                context,
                runId,
                session,
                fingerprint
        );
    }

    /**
     * Clears the outbox and staged body only when the job no longer needs retaining. It returns
     * whether it cleared them.
     */
    private static boolean cleanupIfSaved(
            Context context,
            String runId,
            AutoScanManager.SessionBinding session,
            String fingerprint
    ) throws Exception {
        JSONObject job =
                ScanResultStore.readJob(context, runId);
        if (ScanCloudCommitRecovery.retain(job)) return false;
        ScanCloudOutbox.save(
                context,
                session,
                fingerprint,
                runId,
                null
        );
        ScanCloudOutbox.clearBody(context, runId);
        return true;
    }

    /**
     * For data recovery, the outbox is reloaded and the attempt nested under recoveryAttempt,
     * which leaves top-level fields intact. Otherwise the attempt replaces the outbox.
     */
    private static void saveAttempt(
            Context context,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            String runId,
            JSONObject attempt,
            boolean dataRecovery
    ) throws Exception {
        ScanCloudOutbox.save(
                context,
                session,
                fingerprint,
                runId,
                dataRecovery
                        ? ScanCloudOutbox.load(
                        context,
                        session,
                        fingerprint,
                        runId
                )
                        .put("recoveryAttempt", attempt)
                        : attempt
        );
    }

    private static void finishDataRecovery(
            Context context,
            String runId,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        guard.check();
        // The data is marked saved before the outbox and body are cleared. A crash in between
        // leaves the job marked saved with attempt state still on disk.
        ScanResultStore.markNativeCloudDataSaved(
                context,
                runId
        );
        ScanCoordinationRuntime.clear(runId);
        ScanCloudOutbox.save(
                context,
                session,
                fingerprint,
                runId,
                null
        );
        ScanCloudOutbox.clearBody(context, runId);
        PortalBrowserPlugin.emitScanCloudCommitState(
                ScanResultStore.cloudCommitState(context)
        );
    }

    private void finishReceipt(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            JSONArray contexts,
            JSONObject receipts,
            long cloudVersion,
            JSONObject publications,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // Sources are completed one at a time and each is marked committed as soon as it is
        // confirmed. A failure partway leaves the earlier sources committed.
        for (int index = 0; index < contexts.length(); index++) {
            guard.check();
            JSONObject source = ScanCommitNovelty.expectedPublication(
                    contexts.getJSONObject(index),
                    publications
            );
            String sourceName = source.getString("source");
            String receiptId = receipts == null
                    ? ""
                    : receipts.optString(sourceName, "");
            // Every source needs its own non-empty receipt from the upload reply.
            if (receiptId.isEmpty()) {
                throw new IOException("scan_commit_receipt_missing");
            }
            stage("complete");
            ScanCoordinationClient.Response complete;
            // Checkpoint sources send the receipt through the checkpoint protocol, and all others
            // use a complete-task request.
            if (source.has("checkpointId")) {
                complete = ScanPartialCheckpoint.submit(
                        source,
                        credentials.deviceId,
                        receiptId,
                        cloudVersion,
                        guard::check,
                        request -> {
                            ScanCoordinationClient.Response value =
                                    new ScanCoordinationClient(context)
                                    .execute(credentials, request);
                            diagnosticStatus = value.status;
                            return value;
                        }
                );
            } else {
                complete =
                        new ScanCoordinationClient(context).execute(
                                credentials,
                                ScanCoordinationClient.completeTaskRequest(
                                        source.getString("runId"),
                                        sourceName,
                                        completeBody(
                                                source,
                                                receiptId,
                                                cloudVersion
                                        )
                                )
                        );
            }
            guard.check();
            diagnosticStatus = complete.status;
            // Confirmation needs a successful reply plus a matching checkpoint proof, or
            // cloud_committed true for ordinary tasks.
            boolean committed = complete.isSuccessful()
                    && (source.has("checkpointId")
                    ? ScanPartialCheckpoint.proofMatches(
                    source,
                    complete.payload
                            .optJSONObject("checkpoint_confirmation"),
                    credentials.deviceId
            )
                    : complete.payload.optBoolean(
                    "cloud_committed",
                    false
            ));
            if (!committed) {
                throw new IOException("scan_complete_unconfirmed");
            }
            ScanResultStore.markNativeCloudCommitted(
                    context,
                    runId,
                    new JSONArray().put(sourceName)
            );
            ScanCoordinationRuntime.acknowledgeCloudCommitted(
                    context,
                    runId,
                    new JSONArray().put(sourceName)
            );
            // A checkpoint completion returns run state, which is applied, and coordination is
            // queued at once.
            if (source.has("checkpointId")) {
                ScanCoordinationRuntime.applyRunResponse(
                        context,
                        complete.payload.optJSONObject("run")
                );
                ScanCoordinationManager.enqueueNow(context);
            }
        }
        guard.check();
        JSONObject updated = ScanResultStore.readJob(context, runId);
        // A job that is still retained after all completions, terminal locally and not waiting on
        // a coordination sync is failed as obsolete instead of being left pending.
        if (ScanCloudCommitRecovery.retain(updated)
                && terminalLocalJob(updated)
                && !updated.optBoolean(
                "coordinationSyncPending",
                false
        )) {
            ScanResultStore.failNativeCloudCommit(
                    context,
                    runId,
                    "scan_commit_obsolete"
            );
        }
        // Manual jobs that no longer need retaining are dismissed.
        if (!ScanCloudCommitRecovery.retain(updated)
                && runId.startsWith("manual-")) {
            ManualScanManager.dismiss(context, runId);
        }
        PortalBrowserPlugin.emitScanCloudCommitState(
                ScanResultStore.cloudCommitState(context)
        );
    }

    /**
     * Seven local statuses count as terminal. Anything else, including a missing status, does not.
     */
    static boolean terminalLocalJob(JSONObject job) {
        String status = job.optString("status", "");
        return "completed".equals(status)
                || "failed".equals(status)
                || "error".equals(status)
                || "canceled".equals(status)
                || "preempted".equals(status)
                || "login-required".equals(status)
                || "partial".equals(status);
    }

    private boolean resolveOriginalReplay(
            Context context,
            String runId,
            ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding session,
            String fingerprint,
            boolean requiresWifi,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        JSONObject outbox = ScanCloudOutbox.load(
                context,
                session,
                fingerprint,
                runId
        );
        // Nothing to resolve without an earlier writeId, or once resolved. A false return lets
        // commitHeavy carry on with a fresh upload.
        if (!outbox.has("writeId")
                || outbox.optBoolean("originalReplayResolved", false)) return false;
        JSONArray originalContexts =
                outbox.optJSONArray("failureContexts");
        // The original contexts are required to identify the publication, so without them the step
        // fails with scan_commit_receipt_missing.
        if (originalContexts == null
                || originalContexts.length() == 0) {
            throw new IOException("scan_commit_receipt_missing");
        }
        byte[] saved = ScanCloudOutbox.body(context, runId);
        // A staged body that no longer matches its digest cannot be replayed or looked up. It
        // fails with scan_outbox_body_invalid.
        if (!sha256(saved)
                .equals(outbox.optString("sha256", ""))) {
            throw new IOException("scan_outbox_body_invalid");
        }
        guard.check();
        stage("raw_replay");
        // When a status lookup is supported, the server is asked about the original publication
        // instead of sending it again.
        if (ScanPublicationStatus.supported(outbox)) {
            // The fingerprint of a patch body is computed once by merging its fingerprint input,
            // and saved. Later passes skip this merge.
            if ("patch".equals(outbox.optString("uploadKind"))
                    && !outbox.has("patchBodyFingerprint")) {
                JSONObject tentativePatch =
                        ScanCloudMergeHost.merge(
                                context,
                                ScanCloudUpload.fingerprintInput(saved),
                                guard
                        );
                String oldFingerprint =
                        ScanPublicationStatus.verifiedPatchFingerprint(
                                tentativePatch,
                                saved
                        );
                guard.check();
                outbox.put(
                        "patchBodyFingerprint",
                        oldFingerprint
                );
                ScanCloudOutbox.save(
                        context,
                        session,
                        fingerprint,
                        runId,
                        outbox
                );
            }
            ScanPublicationStatus.Lookup lookup =
                    ScanPublicationStatus.prepare(
                            outbox,
                            originalContexts,
                            saved,
                            session.ownerKey,
                            credentials.deviceId,
                            guard
                    );
            Reply status = request(
                    credentials,
                    "POST",
                    "/license-api/scan-coordination/publication-status",
                    lookup.body.toString()
                            .getBytes(StandardCharsets.UTF_8),
                    null,
                    requiresWifi,
                    true,
                    guard
            );
            diagnosticStatus = status.status;
            outbox = ScanPublicationStatus.resolve(
                    outbox,
                    lookup,
                    status.status,
                    status.payload,
                    guard
            );
            guard.check();
            // The resolved outbox is saved whatever the result. It returns true only when a
            // receipt was recovered.
            ScanCloudOutbox.save(
                    context,
                    session,
                    fingerprint,
                    runId,
                    outbox
            );
            return ScanPublicationStatus.receiptRecovered(outbox);
        }
        // Without status lookup support, the original write is replayed with its stored body and
        // writeId.
        Reply write = ScanPublicationReplay.execute(
                outbox,
                originalContexts,
                saved,
                guard,
                (patch, baseVersion, writeId, body, uploadContexts) ->
                        patch
                                ? request(
                                credentials,
                                "POST",
                                "/license-api/extension-data/patch",
                                body,
                                null,
                                requiresWifi,
                                true,
                                guard
                        )
                                : rawWrite(
                                credentials,
                                baseVersion,
                                writeId,
                                body,
                                uploadContexts,
                                requiresWifi,
                                true,
                                guard
                        )
        );
        guard.check();
        // A successful replay records its receipts and committed version for persistAndFinish to
        // use.
        if (write.status >= 200
                && write.status < 300
                && write.payload.optBoolean("ok", false)) {
            JSONObject receipts =
                    write.payload.optJSONObject("scan_commit_receipts");
            if (receipts == null) {
                throw new IOException("scan_commit_receipt_missing");
            }
            outbox.put("receipts", receipts)
                    .put("cloudVersion", committedVersion(write));
        } else if (!isDefinitivePublicationRejection(
                write.status,
                write.payload)
                && outbox.optJSONObject("noveltyPublications") != null
                && outbox.getJSONObject("noveltyPublications")
                .length() > 0
                || write.status != 403 && write.status != 409) {
            throw new IOException("scan_cloud_write_unconfirmed");
        }
        // Marked resolved so later passes do not replay the original again.
        outbox.put("originalReplayResolved", true);
        ScanCloudOutbox.save(
                context,
                session,
                fingerprint,
                runId,
                outbox
        );
        return write.status >= 200
                && write.status < 300
                && write.payload.optBoolean("ok", false);
    }

    private Reply rawWrite(
            ScanCoordinationClient.Credentials credentials,
            long baseVersion,
            String writeId,
            byte[] body,
            JSONArray contexts,
            boolean requiresWifi,
            boolean transientRetry,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // Every raw write carries a hex SHA-256 of its body in a header.
        JSONObject headers = new JSONObject()
                .put(
                        "X-Pelbefen-Content-SHA256",
                        sha256(body)
                );
        // The contexts are sent as URL-safe, unpadded, single-line Base64 of their JSON, and only
        // when there are any.
        if (contexts.length() > 0) {
            headers.put(
                    "X-Pelbefen-Scan-Commit",
                    Base64.encodeToString(
                            contexts.toString()
                                    .getBytes(StandardCharsets.UTF_8),
                            Base64.URL_SAFE
                                    | Base64.NO_PADDING
                                    | Base64.NO_WRAP
                    )
            );
        }
        // The base version and writeId travel in the query string, tying the write to the snapshot
        // it was merged against.
        return request(
                credentials,
                "POST",
                "/license-api/extension-data?format=raw-v1&base_version=" +
                        baseVersion +
                        "&write_id=" +
                        writeId,
                body,
                headers,
                requiresWifi,
                transientRetry,
                guard
        );
    }

    static String capabilityFingerprint(JSONArray contexts) throws Exception {
        StringBuilder value = new StringBuilder();
        // Sources are visited in this fixed order, so the fingerprint does not depend on context
        // order. Contexts with any other source add nothing.
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            for (int index = 0; index < contexts.length(); index++) {
                JSONObject lease =
                        contexts.getJSONObject(index);
                // Each entry has the form runId:source:leaseToken:outcomeDigest, an optional
                // checkpoint id and novelty tag, and a closing semicolon. For example, run r1,
                // source mev, token t1 and no digest give "r1:mev:t1:;".
                if (source.equals(lease.optString("source", "")))
                    value.append(lease.getString("runId"))
                            .append(':')
                            .append(source)
                            .append(':')
                            .append(lease.getString("leaseToken"))
                            .append(':')
                            .append(lease.optString(
                                    "outcomeDigest",
                                    ""
                            ))
                            .append(lease.has("checkpointId")
                                    ? ":" + lease.getString("checkpointId")
                                    : "")
                            .append(lease.optBoolean(
                                    "noveltyCommitV1",
                                    false
                            )
                                    ? ":novelty-commit-v1"
                                    : "")
                            .append(';');
            }
        }
        // The result is the lowercase hex SHA-256 of the joined entries.
        return sha256(
                value.toString()
                        .getBytes(StandardCharsets.UTF_8)
        );
    }

    static JSONObject sourceFingerprints(JSONArray contexts)
            throws Exception {
        JSONObject result = new JSONObject();
        // Each source is fingerprinted on its own. If two contexts share a source, the later one
        // wins.
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject item = contexts.getJSONObject(index);
            result.put(
                    item.getString("source"),
                    capabilityFingerprint(
                            new JSONArray().put(item)
                    )
            );
        }
        return result;
    }

    static boolean receiptsMatch(
            JSONArray contexts,
            JSONObject outbox
    ) throws Exception {
        // No contexts, a non-positive saved version, or missing fingerprints or receipts all mean
        // the saved upload cannot be reused.
        if (contexts == null
                || contexts.length() == 0
                || outbox.optLong("cloudVersion", 0L) <= 0L) return false;
        JSONObject stored = outbox.optJSONObject("sourceFingerprints");
        JSONObject receipts = outbox.optJSONObject("receipts");
        if (stored == null || receipts == null) return false;
        JSONObject expected = sourceFingerprints(contexts);
        Iterator<String> keys = expected.keys();
        // Every current source needs the same stored fingerprint and a non-empty receipt. Extra
        // stored sources are ignored.
        while (keys.hasNext()) {
            String source = keys.next();
            if (!expected.getString(source).equals(
                    stored.optString(source, "")
            ) || receipts.optString(source, "").isEmpty()) return false;
        }
        return true;
    }

    /**
     * Turns each context into the snake_case proof sent with an upload. runId, source and
     * leaseToken are required, and the digest and checkpoint fields are added only when present.
     */
    static JSONArray commitContexts(JSONArray contexts)
            throws Exception {
        JSONArray result = new JSONArray();
        for (int index = 0; index < contexts.length(); index++) {
            JSONObject context =
                    contexts.getJSONObject(index);
            JSONObject proof = new JSONObject()
                    .put("scan_run_id", context.getString("runId"))
                    .put(
                            "scan_source",
                            context.getString("source")
                    )
                    .put(
                            "scan_lease_token",
                            context.getString("leaseToken")
                    );
            if (context.has("outcomeDigest")) {
                proof.put(
                        "outcome_digest",
                        context.getString("outcomeDigest")
                );
            }
            if (context.has("checkpointId")) {
                proof.put(
                        "checkpoint_id",
                        context.getString("checkpointId")
                ).put("partial_checkpoint_v1", true);
            }
            result.put(proof);
        }
        return result;
    }

    static JSONObject completeBody(
            JSONObject task,
            String receiptId,
            long cloudVersion
    ) throws Exception {
        // A missing receipt or non-positive version is rejected before any request is built.
        if (receiptId == null || receiptId.isEmpty() || cloudVersion <= 0L) {
            throw new IOException("scan_commit_receipt_missing");
        }
        // The task must carry counts, and any count that is absent is sent as 0.
        JSONObject counts = task.getJSONObject("counts");
        return new JSONObject()
                .put(
                        "lease_token",
                        task.getString("leaseToken")
                )
                .put(
                        "total_cases",
                        counts.optInt("total", 0)
                )
                .put(
                        "processed_cases",
                        counts.optInt("processed", 0)
                )
                .put(
                        "novelty_cases",
                        counts.optInt("novelty", 0)
                )
                .put(
                        "new_movements",
                        counts.optInt("movements", 0)
                )
                .put("error_cases", counts.optInt("errors", 0))
                .put("result", task.optJSONObject("result"))
                .put("cloud_committed", true)
                .put("scan_commit_receipt", receiptId)
                .put("cloud_version", cloudVersion);
    }

    private Reply request(
            ScanCoordinationClient.Credentials credentials,
            String method,
            String path,
            byte[] body,
            JSONObject extra,
            boolean requiresWifi,
            boolean transientRetry,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        // Size and guard checks come before the backoff check, so an oversized body fails even
        // while backoff is active.
        guard.check();
        if (body != null
                && body.length > MAX_BYTES) {
            throw new IOException("scan_commit_too_large");
        }
        ScanCoordinationClient.Response backoff =
                ScanTransportBackoff.response(getApplicationContext());
        // During backoff, no network call is made. The stored response is returned as a reply with
        // no format and version -1.
        if (backoff != null) {
            diagnosticStatus = backoff.status;
            return new Reply(
                    backoff.status,
                    backoff.payload,
                    "",
                    -1L
            );
        }
        // The traffic tag stays open for exactly one transfer and is closed when it ends.
        try (PelbefenNetworkTrafficTag ignored = PelbefenNetworkTrafficTag
                .open(method, path)) {
            return transferRequest(
                    credentials,
                    method,
                            path,
                            body,
                            extra,
                            requiresWifi,
                            transientRetry,
                            guard
            );
        }
    }

    private Reply transferRequest(
            ScanCoordinationClient.Credentials credentials,
            String method,
            String path,
            byte[] body,
            JSONObject extra,
            boolean requiresWifi,
            boolean transientRetry,
            ScanCloudMergeHost.Guard guard
    ) throws Exception {
        HttpURLConnection connection;
        // Raw snapshot reads get a shorter read timeout and extra diagnostic stages.
        boolean snapshot =
                "GET".equals(method)
                        && path.startsWith(
                        "/license-api/extension-data?format=raw-v1"
                );
        // The transfer gets the time left until transferDeadlineElapsed and an optional Wi-Fi
        // transport. Every transfer check also runs the guard.
        ScanCloudTransferSession transfer =
                ScanCloudTransferSession.open(
                new URL(API + path),
                requiresWifi
                        ? new ScanCloudWifiTransport(
                        getApplicationContext()
                )
                        : null,
                guard::check,
                transferDeadlineElapsed
                        - SystemClock.elapsedRealtime()
        );
        connection = transfer.connection();
        // The live transfer is published so onStopped can abort blocking I/O from another thread.
        activeTransfer = transfer;
        activeConnection = connection;
        long started = SystemClock.elapsedRealtime();
        try {
            transfer.check();
            connection.setRequestMethod(method);
            // Connecting gets 12 seconds. Reading gets 30 seconds for snapshots and 60 seconds for
            // everything else.
            connection.setConnectTimeout(12_000);
            connection.setReadTimeout(
                    snapshot ? 30_000 : 60_000
            );
            connection.setUseCaches(false);
            // Redirects are not followed, so a redirect comes back as its own status.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("Accept", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + credentials.bearer);
            connection.setRequestProperty("X-License-Device", credentials.deviceId);
            connection.setRequestProperty("X-Extension-Version", "mobile-" + getApplicationContext()
                    .getPackageManager()
                    .getPackageInfo(getApplicationContext().getPackageName(), 0).versionName);
            if (extra != null) {
                Iterator<String> keys = extra.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    connection.setRequestProperty(key, extra.getString(key));
                }
            }
            // A body is streamed with a fixed length matching the byte array, and written through
            // the transfer so the guard runs during the write.
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                transfer.check();
                try (OutputStream output = connection.getOutputStream()) {
                    transfer.writeBody(output, body);
                }
            }
            transfer.check();
            // Snapshot reads are split into header, body and parse stages for finer diagnostics.
            // Each stage change resets the status, so it is set again after the switch.
            if (snapshot) stage("snapshot_headers");
            int status = connection.getResponseCode();
            diagnosticStatus = status;
            transfer.check();
            if (snapshot) {
                stage("snapshot_body");
                diagnosticStatus = status;
            }
            byte[] raw;
            // For 4xx and 5xx statuses, the error stream holds the JSON error payload.
            try (InputStream stream = status >= 400
                    ? connection.getErrorStream()
                    : connection.getInputStream()) {
                raw = transfer.readBody(
                        stream,
                        MAX_BYTES
                );
            }
            transfer.check();
            diagnosticReceived = transfer.receivedBytes();
            diagnosticSent = transfer.sentBytes();
            if (snapshot) {
                stage("snapshot_parse");
                diagnosticStatus = status;
                diagnosticReceived = raw.length;
            }
            JSONObject payload = parseHttpPayload(status, raw);
            transfer.check();
            // Every response passes through the backoff tracker before it is interpreted.
            ScanTransportBackoff.observe(
                    getApplicationContext(),
                    status,
                    payload
            );
            long version = -1L;
            // A missing or non-numeric version header leaves the version at -1.
            try {
                version = Long.parseLong(
                        connection.getHeaderField("X-Pelbefen-Cloud-Version")
                );
            } catch (Exception ignored) {
                // The version header is optional.
            }
            String format = connection.getHeaderField("X-Pelbefen-Cloud-Format");
            // A raw-v1 body must be exactly the size the server announced. A short read fails with
            // scan_cloud_incomplete.
            if ("raw-v1".equals(format)) {
                long expectedBytes =
                        Long.parseLong(connection.getHeaderField("X-Pelbefen-Cloud-Bytes"));
                if (expectedBytes != raw.length) {
                    throw new IOException("scan_cloud_incomplete");
                }
            }
            return new Reply(
                    status,
                    payload,
                    format,
                    version,
                    snapshot && "1".equals(
                            connection.getHeaderField(
                                    "X-Pelbefen-Scan-Patch-Status"
                            )
                    )
            );
        } catch (Exception error) {
            // The transfer is checked first, so a stop or deadline is reported instead of the I/O
            // error it caused.
            transfer.check();
            // A read timeout during a snapshot is reported as scan_snapshot_stalled, which maps to
            // the timeout reason.
            if (snapshot && error instanceof SocketTimeoutException) {
                throw new IOException("scan_snapshot_stalled");
            }
            throw error;
        } finally {
            // Counters are copied and the active transfer cleared before close. onStopped then
            // cannot reach a transfer that has already been closed.
            diagnosticReceived = transfer.receivedBytes();
            diagnosticSent = transfer.sentBytes();
            activeConnection = null;
            activeTransfer = null;
            transfer.close();
            try {
                CourtResourceMetrics.recordTransfer(
                        getApplicationContext(),
                        "cloud",
                        transfer.receivedBytes(),
                        transfer.sentBytes(),
                        Math.max(
                                0L,
                                SystemClock.elapsedRealtime() - started
                        ),
                        transientRetry
                );
            } catch (Exception ignored) {
                // Metrics are best effort.
            }
        }
    }

    /**
     * Any JSON parse failure becomes scan_snapshot_invalid, whatever the request was.
     */
    static JSONObject parseHttpPayload(
            int status,
            byte[] raw
    ) throws IOException {
        try {
            return PelbefenHttpPayload.parse(
                    status,
                    new String(raw, StandardCharsets.UTF_8)
            );
        } catch (JSONException invalid) {
            throw new IOException("scan_snapshot_invalid");
        }
    }

    static boolean preserveUncertainUpload(String message) {
        return true;
    }

    /**
     * It returns 0 when no stage began or the clock reads earlier than the start. For example, a
     * start of 5000 and a completion of 5250 give 250.
     */
    static long diagnosticElapsedMillis(
            long started,
            long completed
    ) {
        return started <= 0L || completed < started
                ? 0L
                : completed - started;
    }

    /**
     * Returns 64 lowercase hex characters. Locale.ROOT keeps the formatting the same under any
     * locale.
     */
    private static String sha256(byte[] value)
            throws Exception {
        StringBuilder out = new StringBuilder();
        for (byte current
                : MessageDigest.getInstance("SHA-256").digest(value)) {
            out.append(String.format(
                    Locale.ROOT,
                    "%02x",
                    current & 0xff
            ));
        }
        return out.toString();
    }

    @Override
    public void onStopped() {
        // The volatile fields are read once into local variables, because transferRequest may
        // clear them at the same time.
        ScanCloudTransferSession transfer =
                activeTransfer;
        if (transfer != null) transfer.close();
        HttpURLConnection connection = activeConnection;
        if (connection != null) connection.disconnect();
        super.onStopped();
    }

    /**
     * An HTTP result as seen by this worker. It also covers synthetic replies produced during
     * backoff.
     */
    private static final class Reply {
        final int status;
        final JSONObject payload;
        final String format;
        /**
         * Taken from the cloud version header. It is -1 when the header is absent, and also on
         * backoff replies.
         */
        final long version;
        /**
         * True only for snapshot reads whose response header announces patch-status support.
         */
        final boolean patchStatusV1;

        /**
         * Used for replies that cannot carry patch-status support. The flag is false.
         */
        Reply(int status, JSONObject payload, String format, long version) {
            this(status, payload, format, version, false);
        }

        Reply(int status, JSONObject payload, String format, long version, boolean patchStatusV1) {
            this.status = status;
            this.payload = payload;
            this.format = format;
            this.version = version;
            this.patchStatusV1 = patchStatusV1;
        }
    }
}
