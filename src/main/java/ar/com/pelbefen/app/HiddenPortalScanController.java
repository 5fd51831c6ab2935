/*
 * Runs one portal scan job at a time on the main looper. It loads the stored job, walks a
 * preflight plan that probes each portal's session, then reads the cases one by one with a fresh
 * AutoScanEngine, writing each result on a single-thread storage executor before moving on. The
 * static ACTIVE map holds the running controller by job id. Static entry points call requestStop
 * to cancel the engine at once, then post the real transition through postControl, which first
 * applies any pending case write. Login failures go through recoverLogin, deferLoginSource and the
 * pending-login queue. Every path ends in finish, which stores a terminal status and token and
 * passes removal, publication and the completion callback to ScanTerminalHandoff.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class HiddenPortalScanController {
    /**
     * Receives the terminal event that finish built; it is passed to ScanTerminalHandoff.dispatch
     * as the last of the three actions.
     */
    interface Completion { void onFinished(JSONObject event); }
    /**
     * Registry of running controllers by job id. startInternal only adds an entry while the map is
     * empty. Entries leave through remove(jobId, this), so a newer controller under the same id is
     * never removed by an older one.
     */
    private static final Map<String, HiddenPortalScanController> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Opaque reservation object. While it is set, startInternal refuses to start and hasActiveScan
     * reports true. It is cleared only by releaseManualPreparation with the same object reference.
     */
    private static volatile Object manualPreparation;
    /**
     * One thread, so case writes run one at a time in the order they were submitted.
     */
    private static final java.util.concurrent.ExecutorService CASE_STORAGE =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Executor handed to ScanTerminalHandoff.dispatch for the terminal steps run by finish.
     */
    private static final java.util.concurrent.ExecutorService TERMINAL_PRESENTATION =
            java.util.concurrent.Executors.newSingleThreadExecutor();
    /**
     * Eight minutes, 480000 ms. Once an automatic job has processed at least one case and this
     * much time has passed since begin, next stops opening new cases and finishes as partial.
     */
    private static final long AUTO_NEW_CASE_CUTOFF_MS = 8L * 60L * 1000L;
    private final Context context;
    /**
     * Its isCurrent check gates startInternal and recoveryCurrent, and its retain ticket keeps a
     * login recovery tied to this worker.
     */
    private final CourtSessionProbeLifetime workerLifetime;
    private final String jobId;
    /**
     * Trimmed token from startManual; automatic starts pass an empty one, which attemptMatches
     * never accepts.
     */
    private final String attemptToken;
    /**
     * Owner key and account epoch captured at start; identities and persistence are compared
     * against it so a run cannot continue under another account.
     */
    private final AutoScanManager.SessionBinding diagnosticSession;
    private final boolean automaticHint;
    private final ResultReceiver receiver;
    private final Completion completion;
    private final ScanWorkerProcessMutex.Permit workerPermit;
    /**
     * Sources that already went through a login recovery, restored from the stored job in begin
     * and added in recoverLogin. For a listed source a second recovery is only allowed as the
     * retained pjn probe.
     */
    private final Set<String> recoveredSources = new HashSet<>();
    /**
     * Allows at most one retained-session probe per source; recoverLogin only admits "pjn" here.
     */
    private final Set<String> retainedProofSources = new HashSet<>();
    /**
     * Sources whose recovery result was authenticated; for these, a later login prompt goes to
     * recoveryUnavailable instead of a human-login finish.
     */
    private final Set<String> recoveryConfirmedSources = new HashSet<>();
    /**
     * Key of the last shared-session retry, made of source, index and whether preflight was
     * running. A second login request with the same key gives up on that case.
     */
    private String lastSharedReaderRetry = "";
    /**
     * Holds "eje" once its native session refresh has been tried. A successful eje case removes it
     * so the refresh can be tried again.
     */
    private final Set<String> nativeRefreshSources = new HashSet<>();
    /**
     * Sources deferred or already probed during this run; verifyPendingSource skips them so each
     * is checked at most once per run.
     */
    private final Set<String> pendingVerificationSources = new HashSet<>();
    /**
     * Latest recovery result per source, read by deferLoginSource to pick a failure kind and by
     * checkOtherPjnCase.
     */
    private final Map<String, CourtAutoLoginController.RecoveryResult> recoveryOutcomes = new HashMap<>();
    /**
     * Continuation stored by closeRecoveryBefore. The recovery callback runs it in place of its
     * normal handling.
     */
    private Runnable afterRecoveryClosed;
    /**
     * Automatic case result whose write finished after a stop request; finish's publication
     * records it once, then clears it.
     */
    private CompletedCase stoppedAutoCompletion;
    private JSONObject job;
    /**
     * Volatile because requestStop and the static skip checks read it from caller threads. It is
     * non-null only while a reader call is running.
     */
    private volatile AutoScanEngine engine;
    /**
     * Every state change runs on this main-thread handler, which is why most fields need no
     * locking.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    /**
     * Recovery result seen the first time a pjn case at lastPjnLoginWitnessIndex needed login
     * without a witness; a later, different authenticated result at the same index ends the run as
     * partial.
     */
    private CourtAutoLoginController.RecoveryResult pjnProofBeforeCaseRetry;
    /**
     * Case index whose pjn witness probe has already run, so each index gets at most one.
     */
    private int lastPjnLoginWitnessIndex = -1;
    private int pjnLoginWithoutWitnessIndex = -1;
    /**
     * Reason code from readerFailureReason for the latest reader result; it goes into the terminal
     * diagnostic.
     */
    private String readerFailureReason = "";
    /**
     * When non-empty, finish marks the terminal event as an operational failure, uses this stage
     * as the phase and keeps the job from being reported as resumable.
     */
    private String operationalFailureStage = "";
    private String operationalFailureSource = "";
    /**
     * Volatile because the static skip checks read these flags from caller threads before posting.
     */
    private volatile boolean finished;
    private volatile boolean preflightRunning;
    private volatile boolean caseRunning;
    private volatile boolean skipRequested;
    /**
     * Limits the delayed eje preflight retry in handleEjePreflightFailure to once per run.
     */
    private boolean retriedEjePreflight;
    private final ScanReaderMetrics readerMetrics = new ScanReaderMetrics();
    /**
     * Elapsed-realtime timestamps for reader metrics. A value of -1 means not yet measured for the
     * current case.
     */
    private long caseReaderStartedAt = -1L;
    private long caseReaderFinishedAt = -1L;
    private long previousCasePersistedAt = -1L;
    /**
     * Non-null while a case result is being written. next and completeCase return early, and
     * finish and postControl wait for it.
     */
    private ScanPersistenceTask<CompletedCase> casePersistence;
    /**
     * Set once and never cleared. Almost every callback checks it and returns, so a stop takes
     * effect at the next step.
     */
    private final AtomicBoolean stopRequested = new AtomicBoolean(false);
    /**
     * Allows only one queued skip command at a time. It is cleared in the posted action's finally
     * block.
     */
    private final AtomicBoolean skipCommandPending = new AtomicBoolean(false);
    /**
     * Set by reserveManualPreparation when replacement is allowed; finish then marks the stored
     * job as superseded and canceled.
     */
    private volatile boolean manualPriorityReplacement;
    /**
     * Elapsed-realtime time at begin, used for the automatic cutoff.
     */
    private long startedAtElapsed;
    /**
     * Running native EJE refresh; closeAccountHandles closes it on finish or suspend.
     */
    private EjeSessionRecovery.Handle nativeEjeRecovery;
    private CourtAccountsStore.Use ejePreflightIdentity;
    /**
     * Identity captured for the latest login recovery. While it is set, recoveryIdentityCurrent
     * requires it to stay current, so an account change on that source cancels the rest of the
     * run.
     */
    private CourtAccountsStore.Use recoveryIdentity;
    /**
     * Running login recovery; its callback sets this back to null.
     */
    private CourtScanLoginRecovery recovery;

    private HiddenPortalScanController(
            Context context,
            String jobId,
            String rawAttemptToken,
            AutoScanManager.SessionBinding diagnosticSession,
            ResultReceiver receiver,
            Completion completion,
            ScanWorkerProcessMutex.Permit workerPermit,
            CourtSessionProbeLifetime workerLifetime
    ) {
        // Keeps the application context, which stays valid after the caller's context is gone.
        this.context = context.getApplicationContext();
        this.jobId = jobId;
        this.attemptToken = normalizeAttemptToken(rawAttemptToken);
        this.diagnosticSession = diagnosticSession;
        // Computed once. The job id prefix or the stored coordination mode marks the job as
        // automatic even before begin loads the job.
        this.automaticHint = automaticJobHint(this.context, jobId);
        this.receiver = receiver;
        this.completion = completion;
        this.workerPermit = workerPermit;
        this.workerLifetime = workerLifetime;
    }

    /**
     * Automatic-style start with an empty attempt token. Because attemptMatches rejects an empty
     * token, suspendAttempt and cancelAttempt can never target a job started here.
     */
    static synchronized boolean start(
            Context context,
            String jobId,
            ResultReceiver receiver,
            Completion completion,
            ScanWorkerProcessMutex.Permit workerPermit,
            CourtSessionProbeLifetime workerLifetime
    ) {
        return startInternal(
                context,
                jobId,
                "",
                receiver,
                completion,
                workerPermit,
                workerLifetime
        );
    }

    private static boolean startInternal(
            Context context,
            String jobId,
            String attemptToken,
            ResultReceiver receiver,
            Completion completion,
            ScanWorkerProcessMutex.Permit workerPermit,
            CourtSessionProbeLifetime workerLifetime
    ) {
        // The caller must still hold the worker permit and a current lifetime; otherwise nothing
        // is registered.
        if (!ScanWorkerProcessMutex.ownedBy(workerPermit)
                || workerLifetime == null || !workerLifetime.isCurrent()) return false;
        // A start is refused while any controller is registered, a manual preparation is reserved
        // or readers are blocked. This keeps at most one scan running.
        if (jobId == null || jobId.isEmpty() || !ACTIVE.isEmpty()
                || manualPreparation != null
                || ScanWorkerProcessMutex.readersBlocked()) return false;
        // The session binding snapshot becomes diagnosticSession. Without one the job cannot be
        // tied to an owner, so the start is refused.
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (binding == null) return false;
        HiddenPortalScanController controller = new HiddenPortalScanController(
                context,
                jobId,
                attemptToken,
                binding,
                receiver,
                completion,
                workerPermit,
                workerLifetime
        );
        // Registered before begin runs. begin is posted, so it runs later on the main thread, and
        // true only means the job was accepted; failures show up later as a terminal event.
        ACTIVE.put(jobId, controller);
        controller.handler.post(controller::begin);
        return true;
    }

    static synchronized boolean resumeManualAfterLogin(
            Context context,
            String jobId,
            String attemptToken,
            ResultReceiver receiver,
            Completion completion,
            ScanWorkerProcessMutex.Permit workerPermit,
            CourtSessionProbeLifetime workerLifetime
    ) {
        // Same checks and effects as startManual.
        return startManual(
                context,
                jobId,
                attemptToken,
                receiver,
                completion,
                workerPermit,
                workerLifetime
        );
    }

    static synchronized boolean startManual(
            Context context,
            String jobId,
            String attemptToken,
            ResultReceiver receiver,
            Completion completion,
            ScanWorkerProcessMutex.Permit workerPermit,
            CourtSessionProbeLifetime workerLifetime
    ) {
        // Only "manual-" jobs with a non-blank attempt token that ManualScanManager allows get
        // through.
        if (jobId == null || !jobId.startsWith("manual-")
                || normalizeAttemptToken(attemptToken).isEmpty()
                || !ManualScanManager.mayStartController(context, jobId)) return false;
        HiddenPortalScanController automatic = null;
        // A manual start may only push aside an automatic controller; any non-automatic one blocks
        // it. The automatic one is stopped, then cancelled with status "preempted" on the main
        // thread, waiting up to five seconds.
        if (!ACTIVE.isEmpty()) {
            for (HiddenPortalScanController active : ACTIVE.values()) {
                if (active.isAutoJob()) {
                    automatic = active;
                    break;
                }
            }
            if (automatic == null) return false;
            String activeJobId = automatic.jobId;
            automatic.requestStop();
            // Fails if the cancellation did not finish in time or the old job is still registered,
            // since startInternal would refuse anyway while ACTIVE is not empty.
            if (!automatic.runControlBlocking(automatic::cancelForManualPriority)
                    || ACTIVE.containsKey(activeJobId)) return false;
        }
        return startInternal(
                context,
                jobId,
                attemptToken,
                receiver,
                completion,
                workerPermit,
                workerLifetime
        );
    }

    static void suspend(String jobId) {
        // requestStop cancels the engine at once from the caller's thread. The suspend itself runs
        // on the main thread and only if the same controller is still registered under this id.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller != null) {
            controller.requestStop();
            controller.postControl(() -> {
                if (ACTIVE.get(jobId) == controller) {
                    controller.suspendInternal();
                }
            });
        }
    }

    /** Closes the reader only while the caller still owns the public job attempt. */
    static boolean suspendAttempt(String jobId, String expectedAttemptToken) {
        // A null or blank expected token, or a mismatch, returns false without stopping anything.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null || !attemptMatches(controller.attemptToken, expectedAttemptToken)) {
            return false;
        }
        controller.requestStop();
        // Records whether the action really suspended. runControlBlocking alone only says whether
        // the posted action ran within five seconds.
        java.util.concurrent.atomic.AtomicBoolean succeeded =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        return controller.runControlBlocking(() -> {
            // The token is checked again on the main thread because the controller may have been
            // replaced while the action was queued.
            if (ACTIVE.get(jobId) == controller
                    && attemptMatches(controller.attemptToken, expectedAttemptToken)) {
                controller.suspendInternal();
                succeeded.set(true);
            }
        }) && succeeded.get();
    }

    static synchronized boolean pause(String jobId) {
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        // Only manual jobs may be paused here. True means the pause was posted, not that it has
        // run.
        if (controller == null || jobId == null || !jobId.startsWith("manual-")) return false;
        controller.requestStop();
        controller.postControl(() -> {
            if (ACTIVE.get(jobId) == controller) {
                controller.pauseInternal();
            }
        });
        return true;
    }

    static synchronized boolean pauseRemote(String jobId) {
        // Remote form of pause; any job id is accepted.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null) return false;
        controller.requestStop();
        controller.postControl(() -> {
            if (ACTIVE.get(jobId) == controller) {
                controller.pauseInternal();
            }
        });
        return true;
    }

    static boolean isStopping(String jobId) {
        // True from the first stop request until the controller leaves ACTIVE.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        return controller != null && controller.stopRequested.get();
    }

    static boolean skipCurrent(String jobId) {
        // These checks read volatile flags on the caller's thread; skipCurrentInternal checks them
        // again on the main thread before acting. Only manual jobs, only while a case (not a
        // preflight) is being read.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null || jobId == null || !jobId.startsWith("manual-")
                || controller.stopRequested.get()
                || !mayRequestSkip(
                controller.finished,
                controller.preflightRunning,
                controller.caseRunning,
                controller.skipRequested,
                controller.engine != null
        )) return false;
        // compareAndSet lets only one skip command be queued; a second tap while one is pending
        // returns false.
        if (!controller.skipCommandPending.compareAndSet(false, true)) return false;
        controller.postControl(() -> {
            try {
                if (ACTIVE.get(jobId) == controller) {
                    controller.skipCurrentInternal();
                }
            } finally {
                // Cleared even when the controller was replaced, so a later skip is not blocked.
                controller.skipCommandPending.set(false);
            }
        });
        return true;
    }

    static boolean skipCurrentRemote(String jobId) {
        // Remote form of skipCurrent, without the "manual-" prefix check.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null || controller.stopRequested.get()
                || !mayRequestSkip(
                controller.finished,
                controller.preflightRunning,
                controller.caseRunning,
                controller.skipRequested,
                controller.engine != null
        )) return false;
        if (!controller.skipCommandPending.compareAndSet(false, true)) return false;
        controller.postControl(() -> {
            try {
                if (ACTIVE.get(jobId) == controller) {
                    controller.skipCurrentInternal();
                }
            } finally {
                controller.skipCommandPending.set(false);
            }
        });
        return true;
    }

    static boolean isActive(String jobId) {
        // A null id is reported as inactive.
        return jobId != null && ACTIVE.containsKey(jobId);
    }

    static boolean hasActiveScan() {
        // A reserved manual preparation counts as an active scan even before a controller is
        // registered.
        return !ACTIVE.isEmpty() || manualPreparation != null;
    }

    static boolean hasManualPreparation() {
        return manualPreparation != null;
    }

    /**
     * Reserves an opaque manual-preparation token; fails while a non-automatic
     * scan is active.
     */
    static synchronized boolean reserveManualPreparation(Object preparation) {
        // Passes allowAutomaticReplacement as false, so stopped automatic jobs are not marked as
        // superseded.
        return reserveManualPreparation(preparation, false);
    }

    /**
     * Reserves the token and stops every active automatic scan. When
     * {@code allowAutomaticReplacement} is set, the stopped jobs are marked as
     * superseded by the manual scan.
     */
    static synchronized boolean reserveManualPreparation(
            Object preparation,
            boolean allowAutomaticReplacement) {
        // A null token, an existing reservation or blocked readers refuse the reservation.
        if (preparation == null || manualPreparation != null
                || ScanWorkerProcessMutex.readersBlocked()) return false;
        // All registered controllers are checked before anything changes, so a refusal leaves
        // every scan running and nothing reserved.
        for (HiddenPortalScanController active : ACTIVE.values()) {
            if (!active.isAutoJob()) return false;
        }
        // The reservation is taken before the automatic scans are stopped, which blocks any new
        // start during the handover. The method returns without waiting for the stops to run.
        manualPreparation = preparation;
        for (HiddenPortalScanController active : ACTIVE.values()) {
            if (allowAutomaticReplacement) active.manualPriorityReplacement = true;
            active.requestStop();
            active.postControl(() ->
                    active.cancelForManualPriority(allowAutomaticReplacement));
        }
        return true;
    }

    static synchronized void releaseManualPreparation(Object preparation) {
        // Compared by reference, so only the holder of the reserved object can release it.
        if (preparation != null && manualPreparation == preparation) {
            manualPreparation = null;
            ScanLocalPickupHandoff.released();
        }
    }

    static boolean cancel(String jobId) {
        // Any job id. True means the cancellation was posted.
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null) return false;
        controller.requestStop();
        controller.postControl(() -> {
            if (ACTIVE.get(jobId) == controller) {
                controller.cancelInternal();
            }
        });
        return true;
    }

    /**
     * Stops every active scan of the given account, running
     * {@code clearLiveWork} before and after each stop. Throws if an active
     * scan belongs to another account.
     */
    static void stopForAccountSwitch(
            String ownerKey,
            long accountEpoch,
            String credentialFingerprint,
            Runnable clearLiveWork
    ) {
        List<HiddenPortalScanController> controllers;
        // The list is copied under the class lock so removals during the loop do not affect it.
        // Checks and stops then run one controller at a time, so controllers earlier in the list
        // are already stopping when a later owner mismatch throws.
        synchronized (HiddenPortalScanController.class) {
            controllers = new ArrayList<>(ACTIVE.values());
        }
        for (HiddenPortalScanController controller : controllers) {
            AutoScanManager.SessionBinding binding = controller.diagnosticSession;
            if (binding == null || !ownerKey.equals(binding.ownerKey)
                    || accountEpoch != controller.diagnosticSession.accountEpoch) {
                throw new SecurityException("scan_owner_mismatch");
            }
            // clearLiveWork runs once on the caller's thread before the stop and again on the main
            // thread inside the binding check, so work queued in between is cleared too.
            clearLiveWork.run();
            controller.requestStop();
            controller.postControl(() -> {
                try {
                    // The action runs only through the binding check for this owner and epoch. If
                    // the controller was replaced, or the stored job shows another owner or
                    // fingerprint, it returns false without marking or cancelling the job.
                    AutoScanManager.runIfSessionBindingCurrent(
                            controller.context,
                            ownerKey,
                            accountEpoch,
                            false,
                            () -> {
                                try {
                                    clearLiveWork.run();
                                    if (ACTIVE.get(controller.jobId) != controller) {
                                        return false;
                                    }
                                    JSONObject current =
                                            ScanResultStore.readJob(
                                                    controller.context,
                                                    controller.jobId
                                            );
                                    if (!ownerKey.equals(current.optString("ownerKey"))
                                            || !credentialFingerprint.equals(
                                            current.optString("credentialFingerprint"))) {
                                        return false;
                                    }
                                    // The flag is written to the stored copy, and that copy
                                    // becomes job, so cancelInternal and finish write on top of
                                    // it.
                                    current.put("accountSwitchStopped", true);
                                    ScanResultStore.updateJob(controller.context, current);
                                    controller.job = current;
                                    controller.cancelInternal();
                                    return true;
                                } catch (Exception ignored) {
                                    return false;
                                }
                            }
                    );
                } catch (Exception ignored) {
                }
            });
        }
    }

    static boolean retryLater(String jobId) {
        // Any job. The posted step finishes with status "retry-pending".
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller == null) return false;
        controller.requestStop();
        controller.postControl(() -> {
            if (ACTIVE.get(jobId) == controller) {
                controller.retryLaterInternal();
            }
        });
        return true;
    }

    /** Cancels only when the caller still owns the public job attempt. */
    static boolean cancelAttempt(String jobId, String expectedAttemptToken) {
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        // Same token rules as suspendAttempt, checked both before and after the hop to the main
        // thread.
        if (controller == null || !attemptMatches(controller.attemptToken, expectedAttemptToken)) {
            return false;
        }
        controller.requestStop();
        java.util.concurrent.atomic.AtomicBoolean succeeded =
                new java.util.concurrent.atomic.AtomicBoolean(false);
        return controller.runControlBlocking(() -> {
            if (ACTIVE.get(jobId) == controller
                    && attemptMatches(controller.attemptToken, expectedAttemptToken)) {
                controller.cancelInternal();
                succeeded.set(true);
            }
        }) && succeeded.get();
    }

    static boolean attemptMatches(String activeAttemptToken, String expectedAttemptToken) {
        // Both sides are trimmed, and an empty active token never matches. For example, " a1 "
        // matches "a1", while a controller started by start (token "") matches nothing.
        String active = normalizeAttemptToken(activeAttemptToken);
        String expected = normalizeAttemptToken(expectedAttemptToken);
        return !active.isEmpty() && active.equals(expected);
    }

    private static String normalizeAttemptToken(String value) {
        // Null becomes "", so callers never need a null check.
        return value == null ? "" : value.trim();
    }

    static void cancelActiveAuto(Context context) {
        // A missing jobId becomes "", which no start path registers because startInternal refuses
        // empty ids.
        String jobId = AutoScanManager.raw(context).optString("jobId", "");
        HiddenPortalScanController controller = ACTIVE.get(jobId);
        if (controller != null) {
            controller.requestStop();
            controller.postControl(() -> {
                if (ACTIVE.get(jobId) == controller) {
                    controller.cancelInternal();
                }
            });
        }
    }

    static void enforceActiveAutoNetworkPolicy(Context context) {
        // Only controllers whose job has already loaded and belongs to the active owner are
        // checked, and only automatic or Wi-Fi-bound jobs. Each check is posted straight to the
        // handler, not through postControl.
        String activeOwner = AutoScanManager.activeOwnerKeySnapshot(context);
        for (HiddenPortalScanController controller :
                ACTIVE.values().toArray(new HiddenPortalScanController[0])) {
            JSONObject job = controller.job;
            if (job != null && activeOwner.equals(job.optString("ownerKey"))
                    && (controller.isAutoJob()
                    || ScanParticipationPolicy.requiresWifi(controller.job))) {
                controller.handler.post(controller::stopAutoIfWifiRequired);
            }
        }
    }

    static synchronized boolean cancelAllBlocking() {
        // Each controller gets up to five seconds. A controller counts as stopped if it was
        // already gone or left ACTIVE after cancelInternal. The result also needs ACTIVE to be
        // empty at the end.
        boolean allStopped = true;
        for (HiddenPortalScanController controller :
                ACTIVE.values().toArray(new HiddenPortalScanController[0])) {
            controller.requestStop();
            java.util.concurrent.atomic.AtomicBoolean cancelled =
                    new java.util.concurrent.atomic.AtomicBoolean(false);
            boolean posted = controller.runControlBlocking(() -> {
                if (ACTIVE.get(controller.jobId) != controller) {
                    cancelled.set(true);
                    return;
                }
                controller.cancelInternal();
                cancelled.set(ACTIVE.get(controller.jobId) != controller);
            });
            allStopped &= posted && cancelled.get();
        }
        return allStopped && ACTIVE.isEmpty();
    }

    private void begin() {
        // A stop can arrive between the post in startInternal and this run.
        if (finished || stopRequested.get()) return;
        try {
            // Start time for the eight-minute automatic cutoff.
            startedAtElapsed = SystemClock.elapsedRealtime();
            job = ScanResultStore.readJob(context, jobId);
            // Sources recovered during manual preparation and earlier login recoveries are
            // restored, limited to pjn, mev and eje. recoverLogin then treats them as already
            // recovered instead of running a full recovery again.
            JSONArray manualRecoveredSources =
                    job.optJSONArray("manualPreparationRecoverySources");
            for (int index = 0; manualRecoveredSources != null
                    && index < manualRecoveredSources.length(); index++) {
                String source = manualRecoveredSources.optString(index);
                if (java.util.Arrays.asList("pjn", "mev", "eje").contains(source)) {
                    recoveredSources.add(source);
                }
            }
            JSONArray recoveredSources =
                    job.optJSONArray("loginRecoverySources");
            for (int index = 0; recoveredSources != null && index < recoveredSources.length(); index++) {
                String source = recoveredSources.optString(index);
                if (java.util.Arrays.asList("pjn", "mev", "eje").contains(source)) {
                    // this. is needed because the local array above shadows the field of the same
                    // name.
                    this.recoveredSources.add(source);
                }
            }
            // A sealed checkpoint means the readings are already reserved, so the job ends as
            // partial without reading anything.
            if (ScanPartialCheckpoint.sealed(job)) {
                finish(
                        "partial",
                        "Las lecturas de esta tanda ya estan reservadas para confirmar en la nube.",
                        ""
                );
                return;
            }
            // The network guard is registered before the first Wi-Fi check, so later network
            // changes trigger the check again.
            registerAutoNetworkGuard();
            if (stopAutoIfWifiRequired()) return;
            if (job.optBoolean("canceled", false)) {
                finish("canceled", "Actualizacion detenida.", "");
                return;
            }
            job.put("status", "running");
            // Removing the old terminal token means an earlier run's terminal publication no
            // longer matches the stored job.
            job.remove("controllerTerminalToken");
            job.put("kind", isAutoJob() ? "automatic" : "manual");
            // Builds the preflight plan if needed, using the predicate to mark items whose URL is
            // a direct case link for their source.
            PortalScanPreflightPlan.ensure(
                    job,
                    item -> PortalPolicy.isDirectCaseUri(
                            Uri.parse(item == null ? "" : item.optString("url", "")),
                            item == null ? "" : item.optString("source", "")
                    )
            );
            // Skip preflight sources that manual preparation verified recently.
            JSONObject verifiedSources = job.optJSONObject("manualPreparationVerifiedSources");
            // Steps past the leading plan entries whose source was verified recently; it stops at
            // the first stale one. A source missing from the map gives 0 as its verification time.
            while (verifiedSources != null && !PortalScanPreflightPlan.isCompleted(job)) {
                JSONObject current = PortalScanPreflightPlan.current(job);
                if (current == null) break;
                long verifiedAt =
                        verifiedSources.optLong(current.optString("source", ""), 0L);
                if (!ManualScanPreflightPolicy.fresh(
                        verifiedAt,
                        System.currentTimeMillis()
                )) break;
                PortalScanPreflightPlan.advance(job);
            }
            // The running status and plan progress are saved before the first probe, so a restart
            // sees the same plan.
            ScanResultStore.updateJob(context, job);
            JSONObject started = new JSONObject();
            started.put("component", "scan");
            started.put("code", "scan_started");
            started.put("trigger", isAutoJob() ? "automatic" : "manual");
            started.put("outcome", "running");
            started.put("jobId", jobId);
            started.put("total", job.optJSONArray("cases") == null
                    ? 0 : job.optJSONArray("cases").length());
            appendDiagnostic(started);
            next();
        } catch (Exception error) {
            // Any exception while loading or preparing the job ends it as failed, using the
            // exception message when it has one.
            finish("failed", safe(error, "No pude recuperar la actualizacion."), "");
        }
    }

    private void next() {
        if (finished || stopRequested.get()) return;
        // Checked first: a changed recovery identity cancels before anything else is read.
        if (!recoveryIdentityCurrent()) {
            finish("canceled", "La cuenta judicial cambio durante la recuperacion.", "");
            return;
        }
        // A case write is still running; finishCasePersistence posts next again when it completes.
        if (casePersistence != null) return;
        if (job != null && !ManualScanManager.sessionMatches(context, job)) {
            finish("canceled", "La cuenta de Casora cambio y el escaneo fue detenido.", "");
            return;
        }
        if (ScanResultStore.isCanceled(context, jobId)) {
            finish("canceled", "Actualizacion detenida.", "");
            return;
        }
        if (stopAutoIfWifiRequired()) return;
        // Preflight probes run one source per call and come back here through advancePreflight, so
        // cases start only after the plan is done.
        if (!PortalScanPreflightPlan.isCompleted(job)) {
            preflightRunning = true;
            preflightNextSource();
            return;
        }
        preflightRunning = false;
        try {
            // The pending-login map exists but holds no entries, while cases remain. For example
            // index 3 of 10: the job is paused instead of opening new cases.
            if (job.has("pendingLoginSources")
                    && PortalLoginPendingQueue.pendingSources(job).length() == 0
                    && job.optInt("index") < (job.optJSONArray("cases") == null ? 0
                    : job.optJSONArray("cases").length())) {
                finish(
                        "paused",
                        "No pude validar la identidad de los pendientes. Se conservaron sin abrir nuevos expedientes.",
                        ""
                );
                return;
            }
            // When pending sources exist but none is due, one of them is checked by a probe
            // instead of reading the next case.
            if (PortalLoginPendingQueue.pendingSources(job).length() > 0) {
                if (PortalLoginPendingQueue.reorderPendingSuffix(job)) {
                    ScanResultStore.updateJob(context, job);
                }
                if (!PortalLoginPendingQueue.hasRunnable(job)) {
                    verifyPendingSource();
                    return;
                }
            }
        } catch (Exception error) {
            finish("failed", "No pude conservar los expedientes pendientes.", "");
            return;
        }
        JSONArray cases = job.optJSONArray("cases");
        int index = job.optInt("index", 0);
        int total = cases == null ? 0 : cases.length();
        if (index >= total) {
            finish("completed", "Actualizacion completada.", "");
            return;
        }
        // Example: an automatic job started nine minutes ago at index 3 finishes as partial. At
        // index 0 the cutoff never applies, so at least one case is read.
        if (jobId.startsWith("auto-") && index > 0
                && SystemClock.elapsedRealtime() - startedAtElapsed >= AUTO_NEW_CASE_CUTOFF_MS) {
            finish(
                    "partial",
                    "Tanda automatica completada; los expedientes restantes siguen en la proxima revision.",
                    ""
            );
            return;
        }
        JSONObject current = cases.optJSONObject(index);
        // A null entry still goes through completeCase so the index moves forward and the slot is
        // counted as failed.
        if (current == null) {
            completeCase(current, null, "Expediente invalido.");
            return;
        }
        // For automatic jobs without native commit, cases of a source blocked earlier in this job
        // are deferred without opening the portal.
        if (isAutoJob() && !ScanCloudCommitRecovery.nativeCommit(job)
                && isAutoSourceBlocked(current.optString("source", ""))) {
            if (deferLoginSource(current.optString("source", ""))) {
                next();
                return;
            }
            completeDeferredAutoCase(current, autoSourceBlockMessage(current.optString("source", "")));
            return;
        }
        emitProgress("loading", "Abriendo expediente", index, total, current, null);
        // Reader timing for this case; finishCasePersistence reports it and resets it.
        caseReaderStartedAt = SystemClock.elapsedRealtime();
        caseReaderFinishedAt = -1L;
        // A fresh reader for every case. It stays in engine so requestStop and skip can cancel it.
        engine = newReader();
        caseRunning = true;
        engine.scanPrepared(current, (detail, error, loginRequired) -> {
            // Recorded before any early return so the metrics measure how long the reader ran.
            caseReaderFinishedAt = SystemClock.elapsedRealtime();
            engine = null;
            if (finished || stopRequested.get()) return;
            if (!recoveryIdentityCurrent()) {
                finish("canceled", "La cuenta judicial cambio durante la recuperacion.", "");
                return;
            }
            // A network change can terminate the engine; that cancellation is
            // expected and must never be classified as a portal failure.
            if (ScanParticipationPolicy.requiresWifi(context, job)
                    && detail != null && detail.optBoolean("network_policy_wait", false)) {
                caseRunning = false;
                finish("waiting-wifi", "Esperando una conexion Wi-Fi.", "");
                return;
            }
            // Stored so the terminal diagnostic can report why the last reader call failed.
            readerFailureReason = readerFailureReason(detail, error, loginRequired);
            caseRunning = false;
            if (stopAutoIfWifiRequired()) return;
            // A skip cancels the engine, so the callback arrives with an error. The flag sends it
            // to the skip path instead of counting a failure.
            if (skipRequested) {
                skipRequested = false;
                completeSkippedCase(current);
                return;
            }
            if ("portal_maintenance".equals(readerFailureReason)) {
                finish("failed", "PJN está en mantenimiento.", "");
                return;
            }
            // The pjn witness probe goes first. recoverLogin then retries the same index through
            // next, because the index has not moved, and falls back to caseLoginRequired when
            // recovery needs a person.
            if (loginRequired && checkOtherPjnCase(current, error)) return;
            if (loginRequired && recoverLogin(
                    current.optString("source", ""),
                    this::next,
                    () -> caseLoginRequired(current, error)
            )) return;
            if (loginRequired) caseLoginRequired(current, error);
            else completeCase(current, detail, error);
        });
    }

    private boolean checkOtherPjnCase(JSONObject current, String originalError) {
        // Only for native-commit jobs, pjn cases, once per index and while the run is current.
        // Returns true when it has taken over what happens next.
        int currentIndex = job.optInt("index", 0);
        if (!ScanCloudCommitRecovery.nativeCommit(job)
                || !"pjn".equals(current.optString("source"))
                || lastPjnLoginWitnessIndex == currentIndex
                || !recoveryCurrent()) return false;
        String currentIdentity = PortalPolicy.directCaseIdentity(
                Uri.parse(current.optString("url")),
                "pjn"
        );
        JSONArray cases = job.optJSONArray("cases");
        // Searches the other cases in a ring starting after the current one. With 5 cases at index
        // 3 it visits 4, 0, 1, 2. It skips cases of other sources, without an id, with the same id
        // or identity, or whose case numbers match as the same page.
        for (int offset = 1;
             !currentIdentity.isEmpty() && cases != null && offset < cases.length();
             offset++) {
            JSONObject candidate = cases.optJSONObject(
                    (currentIndex + offset) % cases.length()
            );
            if (candidate == null || !"pjn".equals(candidate.optString("source"))
                    || candidate.optString("id").isEmpty()
                    || candidate.optString("id").equals(current.optString("id"))) continue;
            String candidateIdentity = PortalPolicy.directCaseIdentity(
                    Uri.parse(candidate.optString("url")),
                    "pjn"
            );
            String currentNumber = current.optString("caseNumber");
            String candidateNumber = candidate.optString("caseNumber");
            if (candidateIdentity.isEmpty()
                    || currentIdentity.equals(candidateIdentity)
                    || (!currentNumber.isEmpty()
                    && !candidateNumber.isEmpty()
                    && PortalCaseRules.pageIdentityMatches(
                    "pjn",
                    "pjn",
                    currentNumber,
                    candidateNumber
            ))) continue;
            JSONObject probe;
            // A copy of the other case, probed for its session only, flagged as the access
            // witness.
            try {
                probe = new JSONObject(candidate.toString())
                        .put("sessionProbeOnly", true)
                        .put("pjnCaseAccessWitness", true);
            } catch (JSONException ignored) {
                return false;
            }
            CourtAccountsStore.Use identity;
            try {
                identity = CourtAccountsStore.captureIdentity(context, "pjn");
            } catch (Exception ignored) {
                return false;
            }
            // The identity must be current and belong to the owner and epoch this run started
            // with; otherwise the witness is dropped and normal recovery follows.
            if (!identity.isCurrent(context)
                    || !diagnosticSession.ownerKey.equals(identity.ownerKey)
                    || diagnosticSession.accountEpoch != identity.accountEpoch) {
                identity.close();
                return false;
            }
            // Set before the probe so a second login prompt at this index skips the witness.
            lastPjnLoginWitnessIndex = currentIndex;
            caseRunning = true;
            engine = newReader();
            engine.scanPrepared(probe, (detail, error, loginRequired) -> {
                engine = null;
                caseRunning = false;
                boolean retryLogin = false;
                try {
                    if (finished || stopRequested.get() || stopAutoIfWifiRequired()) return;
                    if (ScanParticipationPolicy.requiresWifi(context, job)
                            && detail != null
                            && detail.optBoolean("network_policy_wait")) {
                        finish("waiting-wifi", "Esperando una conexion Wi-Fi.", "");
                        return;
                    }
                    if (!recoveryCurrent() || !identity.isCurrent(context)) {
                        finish("canceled", "La cuenta judicial cambi\u00f3 durante la verificaci\u00f3n.", "");
                        return;
                    }
                    if (skipRequested) {
                        skipRequested = false;
                        completeSkippedCase(current);
                        return;
                    }
                    // The session could open another case, so login works and only this case is
                    // refused. It is recorded as a denied resource and the scan moves on.
                    if (!loginRequired && error == null
                            && PjnSessionProbePolicy.authenticated(detail)) {
                        JSONObject accessFailure = new JSONObject()
                                .put("ok", false)
                                .put("source", "pjn")
                                .put("resourceAccessDenied", true)
                                .put("errorCode", "resource-access-denied")
                                .put("reason", "PJN pidi\u00f3 iniciar sesi\u00f3n para este expediente. La sesi\u00f3n permiti\u00f3 abrir otro expediente.");
                        readerFailureReason = "portal_unavailable";
                        completeCase(
                                current,
                                accessFailure,
                                accessFailure.optString("reason")
                        );
                        return;
                    }
                    if (detail != null && "portal_maintenance".equals(
                            detail.optString("errorCode"))) {
                        readerFailureReason = "portal_maintenance";
                        finish("failed", "PJN est\u00e1 en mantenimiento.", "");
                        return;
                    }
                    // Only a login form seen in the page leads to another recovery attempt. Any
                    // other unclear result keeps the pending cases and ends the run as partial.
                    if (loginRequired && detail != null
                            && "dom-login".equals(detail.optString("probeEvidence"))) {
                        retryLogin = true;
                    } else {
                        finish(
                                "partial",
                                "No se pudo verificar el acceso a PJN. Los expedientes pendientes se conservaron.",
                                ""
                        );
                    }
                } catch (JSONException ignored) {
                    finish(
                            "partial",
                            "No se pudo verificar el acceso a PJN. Los expedientes pendientes se conservaron.",
                            ""
                    );
                } finally {
                    // The identity is closed before recovery starts, because recoverLogin captures
                    // its own.
                    identity.close();
                }
                if (retryLogin && !recoverLogin(
                        "pjn",
                        this::next,
                        () -> caseLoginRequired(current, originalError)
                )) {
                    caseLoginRequired(current, originalError);
                }
            });
            return true;
        }
        CourtAutoLoginController.RecoveryResult recovered = recoveryOutcomes.get("pjn");
        // No witness case was available. If a new authenticated pjn-scw recovery happened since
        // the last time this index asked for login, and the case still asks, the run ends as
        // partial instead of looping.
        if (pjnLoginWithoutWitnessIndex == currentIndex
                && recovered != null && recovered != pjnProofBeforeCaseRetry
                && recovered.authenticated() && "pjn-scw".equals(recovered.scope)) {
            finish(
                    "partial",
                    "PJN confirm\u00f3 la sesi\u00f3n pero el expediente volvi\u00f3 a pedir ingreso. Qued\u00f3 pendiente.",
                    ""
            );
            return true;
        }
        // Remembers this index and the current result so the next login prompt here can tell
        // whether a new recovery happened.
        pjnLoginWithoutWitnessIndex = currentIndex;
        pjnProofBeforeCaseRetry = recovered;
        return false;
    }


    private void caseLoginRequired(JSONObject current, String error) {
        // Order: defer to the pending queue if possible. Otherwise, if a person must log in,
        // report it. Otherwise report automatic recovery as unavailable.
        if (deferLoginSource(current.optString("source", ""))) {
            next();
            return;
        }
        if (!recoveryConfirmedSources.contains(current.optString("source", ""))
                && needsHumanLoginAfterRecovery(current.optString("source", ""))) {
            // Automatic jobs without native commit block the source for the rest of the job and
            // record this case as a deferred failure instead of stopping.
            if (isAutoJob() && !ScanCloudCommitRecovery.nativeCommit(job)) {
                deferAutoSource(current.optString("source", ""), error);
                completeDeferredAutoCase(current, error);
                return;
            }
            finish(
                    "login-required",
                    error == null ? "La sesion judicial requiere iniciar sesion." : error,
                    current.optString("source", "")
            );
            return;
        }
        recoveryUnavailable(current.optString("source", ""));
    }

    private void preflightNextSource() {
        try {
            if (stopAutoIfWifiRequired()) return;
            JSONObject pending = PortalScanPreflightPlan.current(job);
            JSONArray cases = job.optJSONArray("cases");
            // The plan entry points to a case by caseIndex. A missing or negative index leaves no
            // case to probe, and the job fails.
            int index = pending == null ? -1 : pending.optInt("caseIndex", -1);
            JSONObject current = cases == null || index < 0 ? null : cases.optJSONObject(index);
            if (current == null) {
                finish("failed", "No pude preparar la verificacion de sesiones judiciales.", "");
                return;
            }
            JSONObject probe = new JSONObject(current.toString());
            probe.put("sessionProbeOnly", true);
            String source = pending.optString("source", current.optString("source", ""));
            // An eligible eje account is marked so the reader coordinates its preflight; it also
            // enables the transport retry in handleEjePreflightFailure.
            boolean coordinatedEje = prepareEjePreflight(source);
            if (coordinatedEje) probe.put("coordinatedEjePreflight", true);
            // Preflight does not move the job index, so progress shows how many cases were already
            // read.
            int processed = job.optInt("index", 0);
            int total = cases == null ? 0 : cases.length();
            emitProgress(
                    "session-check",
                    "Verificando sesion " + source.toUpperCase(Locale.ROOT),
                    processed,
                    total,
                    current,
                    null
            );
            // caseRunning stays false here, so mayRequestSkip refuses skips during preflight.
            engine = newReader();
            engine.scanPrepared(probe, (detail, error, loginRequired) -> {
                engine = null;
                if (finished || stopRequested.get()) return;
                if (!recoveryIdentityCurrent()) {
                    finish("canceled", "La cuenta judicial cambio durante la recuperacion.", "");
                    return;
                }
                if (ScanParticipationPolicy.requiresWifi(context, job)
                        && detail != null && detail.optBoolean("network_policy_wait", false)) {
                    finish("waiting-wifi", "Esperando una conexion Wi-Fi.", "");
                    return;
                }
                readerFailureReason = readerFailureReason(detail, error, loginRequired);
                if (stopAutoIfWifiRequired()) return;
                if (loginRequired) {
                    // After recovery the same source is probed again, because the plan has not
                    // advanced.
                    if (recoverLogin(source, this::preflightNextSource, () ->
                            preflightLoginRequired(source, processed, total, current, error)
                    )) return;
                    preflightLoginRequired(source, processed, total, current, error);
                    return;
                }
                if (error != null || detail == null || !detail.optBoolean("ok", false)) {
                    // The eje transport retry is tried first, then the inconclusive check. Only a
                    // conclusive failure ends the job, with the source left out for maintenance.
                    if (coordinatedEje && handleEjePreflightFailure(detail)) return;
                    if (isInconclusivePreflightCaseFailure(detail, error)) {
                        try {
                            appendDiagnostic(
                                    new JSONObject()
                                            .put("component", "scan")
                                            .put("code", "scan_progress")
                                            .put("trigger", isAutoJob() ? "automatic" : "manual")
                                            .put("outcome", "deferred")
                                            .put("stage", "preflight")
                                            .put("source", source)
                                            .put("reason", "preflight_inconclusive")
                                            .put("jobId", jobId)
                                            .put("processed", processed)
                                            .put("total", total)
                            );
                        } catch (Exception ignored) {
                        }
                        // An inconclusive probe moves the plan forward without confirming it; the
                        // session is then checked when the case itself is read.
                        advancePreflight(
                                source,
                                processed,
                                total,
                                current,
                                "Sesion "
                                        + source.toUpperCase(Locale.ROOT)
                                        + " sin confirmar desde la ficha; se verificara al escanear el expediente",
                                false
                        );
                        return;
                    }
                    finish(
                            "failed",
                            error == null
                                    ? "No pude verificar la sesion de "
                                    + source.toUpperCase(Locale.ROOT)
                                    + "."
                                    : error,
                            "portal_maintenance".equals(readerFailureReason) ? "" : source,
                            coordinatedEje ? detail : null
                    );
                    return;
                }
                advancePreflight(
                        source,
                        processed,
                        total,
                        current,
                        "Sesion " + source.toUpperCase(Locale.ROOT) + " confirmada",
                        true
                );
            });
        } catch (Exception error) {
            finish("failed", safe(error, "No pude verificar las sesiones judiciales."), "");
        }
    }

    private boolean prepareEjePreflight(String source) {
        // Only for eje when coordination allows a voluntary login. The identity is captured once
        // and reused on retries; closeAccountHandles releases it.
        if (!"eje".equals(source)
                || !ScanCoordinationRuntime.mayRecoverVoluntaryLogin(context, job, source)) {
            return false;
        }
        try {
            if (ejePreflightIdentity == null) {
                ejePreflightIdentity = CourtAccountsStore.captureIdentity(context, source);
            }
            // True only for a non-empty eje account that is current and belongs to this run's
            // owner and epoch.
            return !ejePreflightIdentity.accountId.isEmpty()
                    && "eje".equals(ejePreflightIdentity.realm)
                    && ejePreflightIdentity.isCurrent(context)
                    && diagnosticSession.ownerKey.equals(ejePreflightIdentity.ownerKey)
                    && diagnosticSession.accountEpoch == ejePreflightIdentity.accountEpoch;
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean handleEjePreflightFailure(JSONObject detail) {
        // Stages outside the four known ones are counted as "eje_reader".
        String stage = detail == null ? "" : detail.optString("ejeProbeStage");
        if (!java.util.Arrays.asList(
                "eje_identity",
                "eje_case_lookup",
                "eje_case_header",
                "eje_case_page"
        ).contains(stage)) {
            stage = "eje_reader";
        }
        // Retryable once per run, and only when the reader asked for a transport retry at a case
        // stage. Identity and reader failures, or a run that is no longer current, are not
        // retried.
        boolean recoverable = !retriedEjePreflight
                && detail != null
                && detail.optBoolean("ejeProbeTransportRetry")
                && !stage.equals("eje_identity")
                && !stage.equals("eje_reader")
                && recoveryCurrent()
                && ScanCoordinationRuntime.mayRecoverVoluntaryLogin(context, job, "eje");
        try {
            // The diagnostic is always attempted, with outcome "retry" or "failed"; a failure to
            // write it is ignored.
            JSONObject event = new JSONObject()
                    .put("component", "scan")
                    .put("code", "scan_progress")
                    .put("stage", "preflight")
                    .put("source", "eje")
                    .put("reason", stage)
                    .put("trigger", isAutoJob() ? "automatic" : "manual")
                    .put("outcome", recoverable ? "retry" : "failed");
            if ("eje_case_page".equals(stage) && detail != null) {
                event.put("ejePageIssue", detail.opt("ejePageIssue"));
                event.put("httpStatus", detail.opt("httpStatus"));
            }
            appendDiagnostic(event);
        } catch (Exception ignored) {
        }
        if (!recoverable) return false;
        retriedEjePreflight = true;
        // The retry runs after 1.5 s and checks stop, Wi-Fi, the run and the eje identity again
        // before probing. If the identity no longer fits, the job fails with the eje source.
        handler.postDelayed(() -> {
            if (finished || stopRequested.get() || stopAutoIfWifiRequired()) return;
            if (recoveryCurrent() && prepareEjePreflight("eje")) {
                preflightNextSource();
            } else {
                finish("failed", "La verificación de EJE perdió su turno.", "eje");
            }
        }, 1500L);
        // True tells preflightNextSource that the failure is handled and must not be evaluated
        // further.
        return true;
    }


    private void preflightLoginRequired(
            String source,
            int processed,
            int total,
            JSONObject current,
            String error
    ) {
        // Same order of decisions as caseLoginRequired, but it moves the preflight plan forward
        // instead of the case index.
        if (deferLoginSource(source)) {
            advancePreflight(
                    source,
                    processed,
                    total,
                    current,
                    "Acceso " + source.toUpperCase(Locale.ROOT)
                            + " pendiente; continuando los otros portales",
                    false
            );
            return;
        }
        if (!recoveryConfirmedSources.contains(source)
                && needsHumanLoginAfterRecovery(source)) {
            if (isAutoJob() && !ScanCloudCommitRecovery.nativeCommit(job)) {
                // The source is blocked and its cases are later deferred by next, so the other
                // portals still run.
                deferAutoSource(source, error);
                advancePreflight(
                        source,
                        processed,
                        total,
                        current,
                        "Sesion " + source.toUpperCase(Locale.ROOT) + " pendiente; se omitiran sus expedientes",
                        false
                );
                return;
            }
            finish(
                    "login-required",
                    error == null ? "La sesion judicial requiere iniciar sesion." : error,
                    source
            );
            return;
        }
        recoveryUnavailable(source);
    }

    private boolean recoveryCurrent() {
        // The single check passed to readers and recoveries; as soon as it is false they stop. It
        // needs this controller to still be registered and not stopped, the worker and permit to
        // be current, the same account and session, no stored cancellation, and the Wi-Fi rules
        // for the job to be met.
        return !finished && !stopRequested.get()
                && workerLifetime.isCurrent()
                && ScanWorkerProcessMutex.ownedBy(workerPermit)
                && ACTIVE.get(jobId) == this
                && recoveryIdentityCurrent()
                && job != null
                && ManualScanManager.sessionMatches(context, job)
                && !ScanResultStore.isCanceled(context, jobId)
                && (!ScanParticipationPolicy.requiresWifi(job)
                || ScanParticipationPolicy.collaborationNetworkAllowed(context))
                && (!isAutoJob()
                || !AutoScanManager.autoRunMustWaitForWifi(
                context, job.optString("ownerKey", "")));
    }

    private boolean recoveryIdentityCurrent() {
        // No recovery identity yet counts as current.
        return recoveryIdentity == null || recoveryIdentity.isCurrent(context);
    }

    private AutoScanEngine newReader() {
        // The extra-fetch rule is a lambda, so it is checked with the network mode at each call.
        // The Wi-Fi requirement is fixed when the reader is created.
        return new AutoScanEngine(
                context,
                () -> !isAutoJob() || CourtStaticResourcePolicy.allowsUnboundExtraFetch(
                        true,
                        AutoScanManager.networkModeSnapshot(context)
                ),
                ScanParticipationPolicy.requiresWifi(context, job),
                CourtLoginIntent.scan(jobId, job),
                workerPermit,
                this::recoveryCurrent
        );
    }

    private boolean deferLoginSource(String source) {
        // Refused while a case write is running, because the job it would change is about to be
        // replaced.
        if (!recoveryCurrent() || casePersistence != null) return false;
        try (CourtAccountsStore.Use identity =
                     CourtAccountsStore.captureIdentity(context, source)) {
            if (!identity.isCurrent(context)
                    || !diagnosticSession.ownerKey.equals(identity.ownerKey)
                    || diagnosticSession.accountEpoch != identity.accountEpoch) return false;
            CourtAutoLoginController.RecoveryResult result = recoveryOutcomes.get(source);
            // A stored recovery result takes precedence over the account's saved recovery state.
            String failureKind = result == null
                    ? CourtAccountsStore.automaticRecoveryState(context, identity)
                    : result.policyState;
            // Known policy states are kept. Anything else becomes "uncertain-send" if credentials
            // were already sent, "navigation-guard" for that phase, or "transient". For example,
            // "available" with credentials sent becomes "uncertain-send".
            if (!java.util.Arrays.asList(
                    "missing",
                    "disabled",
                    "challenge",
                    "rejected",
                    "identity-unverified",
                    "account-change"
            ).contains(failureKind)) {
                failureKind = result != null && result.credentialDispatchStarted
                        ? "uncertain-send"
                        : result != null && "navigation-guard".equals(result.phase)
                        ? "navigation-guard"
                        : "transient";
            }
            // The source can be checked again no earlier than 30 seconds from now.
            PortalLoginPendingQueue.defer(
                    job,
                    source,
                    failureKind,
                    identity.ownerKey,
                    identity.accountEpoch,
                    identity.accountId,
                    identity.revision,
                    System.currentTimeMillis() + 30L * 1000L
            );
            // The deferral only counts if the queue now lists the source and its stored entry
            // matches this identity's owner, epoch, revision and account id.
            JSONArray pending = PortalLoginPendingQueue.pendingSources(job);
            boolean hasSource = false;
            for (int index = 0; index < pending.length(); index++) {
                hasSource |= source.equals(pending.getJSONObject(index).optString("source"));
            }
            JSONObject entry = job.optJSONObject("pendingLoginSources") == null
                    ? null : job.optJSONObject("pendingLoginSources").optJSONObject(source);
            if (!hasSource || entry == null
                    || !identity.ownerKey.equals(entry.optString("ownerKey"))
                    || identity.accountEpoch != entry.optLong("accountEpoch")
                    || identity.revision != entry.optLong("revision")
                    || !identity.accountId.equals(entry.optString("accountId"))) return false;
            // Marked as handled for this run and saved before returning true.
            pendingVerificationSources.add(source);
            ScanResultStore.updateJob(context, job);
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    private void verifyPendingSource() {
        try {
            JSONArray pending = PortalLoginPendingQueue.pendingSources(job);
            // Only the first due source is checked per call. A source is skipped if it was already
            // handled this run, or if its next check time is still ahead and its observation
            // window has not run out.
            for (int index = 0; index < pending.length(); index++) {
                JSONObject entry = pending.getJSONObject(index);
                String source = entry.getString("source");
                long now = System.currentTimeMillis();
                boolean observationExpired =
                        PortalLoginPendingQueue.observationExpired(job, source, now);
                if (pendingVerificationSources.contains(source)
                        || (entry.optLong("nextAt") > now && !observationExpired)) continue;
                pendingVerificationSources.add(source);
                CourtAccountsStore.Use identity =
                        CourtAccountsStore.captureIdentity(context, source);
                JSONObject stored = job.getJSONObject("pendingLoginSources").getJSONObject(source);
                // A different account for the source pauses the job and keeps the pending entries
                // for a new review.
                if (!identity.isCurrent(context)
                        || !identity.ownerKey.equals(stored.optString("ownerKey"))
                        || identity.accountEpoch != stored.optLong("accountEpoch")
                        || !identity.accountId.equals(stored.optString("accountId"))
                        || identity.revision != stored.optLong("revision")) {
                    identity.close();
                    finish(
                            "paused",
                            "Cambio la cuenta judicial. Los pendientes se conservaron para una nueva revision.",
                            source
                    );
                    return;
                }
                // Expired sources are not probed here; the loop after this one turns them into a
                // timeout failure.
                if (observationExpired) {
                    identity.close();
                    continue;
                }
                JSONArray cases = job.getJSONArray("cases");
                JSONObject current = null;
                // The probe uses the first remaining case of that source from the current index
                // on.
                for (int caseIndex = job.optInt("index"); caseIndex < cases.length(); caseIndex++) {
                    JSONObject item = cases.getJSONObject(caseIndex);
                    if (source.equals(item.optString("source"))) {
                        current = item;
                        break;
                    }
                }
                if (current == null) {
                    identity.close();
                    continue;
                }
                // Only one observation may start; if beginObservation refuses, the source is
                // skipped for now.
                if (!PortalLoginPendingQueue.beginObservation(job, source, now)) {
                    identity.close();
                    continue;
                }
                ScanResultStore.updateJob(context, job);
                JSONObject probe = new JSONObject(current.toString())
                        .put("sessionProbeOnly", true);
                // Runs the probe. A successful, ok result puts the source back into the queue as
                // runnable and saves it. Either way the identity is closed and next runs unless
                // the job finished.
                Runnable verify = () -> {
                    if (!recoveryCurrent() || !identity.isCurrent(context)) {
                        identity.close();
                        if (!finished) finish("canceled", "Cambio la cuenta durante la comprobacion pendiente.", "");
                        return;
                    }
                    engine = newReader();
                    engine.scanPrepared(probe, (detail, error, loginRequired) -> {
                        engine = null;
                        try {
                            if (!recoveryCurrent() || !identity.isCurrent(context)) {
                                if (!finished) finish("canceled", "Cambio la cuenta durante la comprobacion pendiente.", "");
                                return;
                            }
                            if (!loginRequired && error == null && detail != null
                                    && detail.optBoolean("ok", false)) {
                                PortalLoginPendingQueue.resume(
                                        job,
                                        source,
                                        identity.ownerKey,
                                        identity.accountEpoch,
                                        identity.accountId,
                                        identity.revision,
                                        true
                                );
                                ScanResultStore.updateJob(context, job);
                            }
                        } catch (Exception ignored) {
                            finish("failed", "No pude conservar la comprobacion pendiente.", "");
                        } finally {
                            identity.close();
                        }
                        if (!finished) next();
                    });
                };
                // For eje the native session refresh runs first; the probe then runs whatever the
                // refresh returned.
                if ("eje".equals(source)) {
                    nativeEjeRecovery = EjeSessionRecovery.start(
                            context,
                            identity.ownerKey,
                            identity.accountEpoch,
                            identity,
                            this::recoveryCurrent,
                            handler,
                            result -> {
                                nativeEjeRecovery = null;
                                verify.run();
                            }
                    );
                } else {
                    verify.run();
                }
                return;
            }
            // No source was due. A retryable entry whose observation expired ends the job as a
            // timeout. Otherwise automatic jobs end as partial, manual ones as waiting-session
            // when any entry is retryable, or else as login-required.
            String nextSource = pending.length() > 0 ? pending.getJSONObject(0).optString("source") : "";
            boolean retryable = false;
            for (int index = 0; index < pending.length(); index++) {
                JSONObject entry = pending.getJSONObject(index);
                retryable |= entry.optBoolean("retryable");
                String source = entry.getString("source");
                if (entry.optBoolean("retryable")
                        && PortalLoginPendingQueue.observationExpired(
                                job, source, System.currentTimeMillis())) {
                    operationalFailureStage = "session-recovery";
                    operationalFailureSource = source;
                    readerFailureReason = "timeout";
                    finish(
                            "failed",
                            "No se pudo recuperar el acceso a "
                                    + source.toUpperCase(Locale.ROOT)
                                    + " a tiempo. Las lecturas realizadas quedaron guardadas. "
                                    + "Volve a tocar Actualizar para intentarlo otra vez. "
                                    + "El auto-login sigue activado.",
                            source
                    );
                    return;
                }
            }
            finish(
                    isAutoJob() ? "partial" : retryable ? "waiting-session" : "login-required",
                    "Lecturas guardadas. Los expedientes pendientes continuaran cuando se recupere el acceso.",
                    nextSource
            );
        } catch (Exception error) {
            finish("failed", "No pude comprobar los expedientes pendientes.", "");
        }
    }

    private boolean recoverLogin(
            String source,
            Runnable onRecovered,
            Runnable onHumanLoginRequired
    ) {
        // Returns true when it has taken over what happens next (a callback or finish will run),
        // false when the caller must handle the login prompt itself.
        if (!recoveryCurrent()) return false;
        if (!java.util.Arrays.asList("pjn", "mev", "eje").contains(source)) return false;
        // The native eje refresh runs once; the add only succeeds if "eje" is not already in the
        // set. If the refresh fails, the recursive call skips this branch and goes on to the later
        // steps.
        if ("eje".equals(source) && nativeRefreshSources.add(source)) {
            try {
                CourtAccountsStore.Use nativeIdentity =
                        CourtAccountsStore.captureIdentity(context, source);
                nativeEjeRecovery = EjeSessionRecovery.start(
                        context,
                        diagnosticSession.ownerKey,
                        diagnosticSession.accountEpoch,
                        nativeIdentity,
                        this::recoveryCurrent,
                        handler,
                        result -> {
                            nativeEjeRecovery = null;
                            boolean stillCurrent = recoveryCurrent()
                                    && nativeIdentity.isCurrent(context);
                            nativeIdentity.close();
                            if (!stillCurrent) {
                                if (!finished) {
                                    finish("canceled", "La cuenta judicial cambio durante la recuperacion.", "");
                                }
                            } else if (result.available()) {
                                onRecovered.run();
                            } else if (!recoverLogin(
                                    source,
                                    onRecovered,
                                    onHumanLoginRequired
                            )) {
                                onHumanLoginRequired.run();
                            }
                        }
                );
                return true;
            } catch (Exception ignored) {
            }
        }
        if (ScanReaderSessionHandoff.shared(job)) {
            // The reader session is shared with another device; check that
            // session instead of logging in again.
            checkSharedReaderSession(source, onRecovered);
            return true;
        }
        // A source already recovered in this job gets at most one retained-session probe, and only
        // for pjn. A second pjn prompt probes; a third, or a second mev one, returns false.
        boolean retained = recoveredSources.contains(source);
        if (retained) {
            if (!"pjn".equals(source) || !retainedProofSources.add(source)) return false;
        }
        if (!retained) recoveredSources.add(source);
        // Without a ticket the worker is ending, so recovery is not started.
        CourtSessionProbeLifetime.Ticket recoveryTicket = workerLifetime.retain();
        if (recoveryTicket == null) return false;
        try {
            // The previous recovery identity is closed before it is replaced, so only one is held
            // at a time.
            if (recoveryIdentity != null) recoveryIdentity.close();
            recoveryIdentity = CourtAccountsStore.captureIdentity(context, source);
            if (retained && !CourtAccountsStore.mayObservePausedPjnAccount(
                    context,
                    recoveryIdentity
            )) {
                recoveryTicket.close();
                recoveryIdentity.close();
                recoveryIdentity = null;
                return false;
            }
            // Returns true even when the run is no longer current, because finish (or the Wi-Fi
            // stop) has already taken over.
            if (!recoveryCurrent()) {
                recoveryTicket.close();
                if (!stopAutoIfWifiRequired()) {
                    finish("canceled", "La recuperacion judicial fue detenida.", "");
                }
                return true;
            }
            if (!retained) {
                // Saved in the fixed order pjn, mev, eje so a later begin restores the same set.
                JSONArray ordered = new JSONArray();
                for (String candidate : new String[]{"pjn", "mev", "eje"}) {
                    if (recoveredSources.contains(candidate)) ordered.put(candidate);
                }
                job.put("loginRecoverySources", ordered);
                ScanResultStore.updateJob(context, job);
            }
            emitProgress(
                    "session-recovery",
                    "Recuperando sesion " + source.toUpperCase(Locale.ROOT),
                    job.optInt("index", 0),
                    job.optJSONArray("cases") == null ? 0 : job.optJSONArray("cases").length(),
                    new JSONObject().put("source", source),
                    null
            );
            // Manual and automatic job ids may always log in on the user's behalf; other jobs ask
            // the coordination runtime.
            boolean authorizedVoluntaryLogin =
                    jobId.startsWith("manual-")
                            || jobId.startsWith("auto-")
                            || ScanCoordinationRuntime.mayRecoverVoluntaryLogin(
                            context,
                            job,
                            source
                    );
            CourtAutoLoginController.RecoveryCallback callback = result -> {
                // The recovery and its ticket are released first. A continuation stored by
                // closeRecoveryBefore then takes over and the result is ignored.
                recovery = null;
                recoveryTicket.close();
                Runnable closed = afterRecoveryClosed;
                afterRecoveryClosed = null;
                if (closed != null) {
                    closed.run();
                    return;
                }
                if (!recoveryIdentityCurrent()) {
                    finish("canceled", "La cuenta judicial cambio durante la recuperacion.", "");
                    return;
                }
                if (stopAutoIfWifiRequired() || !recoveryCurrent()) return;
                recordRecoveryOutcome(source, retained, result);
                if (result != null) recoveryOutcomes.put(source, result);
                // An authenticated result confirms the source. For eje during preflight,
                // advanceRecoveredEjePreflight may confirm the step directly, and then onRecovered
                // is not run.
                if (result != null && result.authenticated()) {
                    recoveryConfirmedSources.add(source);
                    if (advanceRecoveredEjePreflight(source, result)
                            || !recoveryCurrent() || stopAutoIfWifiRequired()) return;
                    onRecovered.run();
                } else if (CourtScanLoginRecovery.requiresHuman(result)) {
                    onHumanLoginRequired.run();
                } else {
                    recoveryUnavailable(source);
                }
            };
            recovery = retained
                    ? CourtScanLoginRecovery.probeRetainedPjn(
                    context,
                    diagnosticSession.ownerKey,
                    diagnosticSession.accountEpoch,
                    workerPermit,
                    () -> recoveryCurrent() && recoveryTicket.isCurrent(),
                    callback
            )
                    : CourtScanLoginRecovery.recover(
                    context,
                    source,
                    diagnosticSession.ownerKey,
                    diagnosticSession.accountEpoch,
                    workerPermit,
                    () -> recoveryCurrent() && recoveryTicket.isCurrent(),
                    authorizedVoluntaryLogin,
                    CourtLoginIntent.scan(jobId, job),
                    callback
            );
            return true;
        } catch (Exception ignored) {
            // Everything acquired here is released; false makes the caller handle the login prompt
            // itself.
            recoveryTicket.close();
            recovery = null;
            if (recoveryIdentity != null) {
                recoveryIdentity.close();
                recoveryIdentity = null;
            }
            return false;
        }
    }

    /**
     * Checks the shared reader session of the source: retries once while it is
     * still open and hands the source to another device once it closed.
     */
    private void checkSharedReaderSession(String source, Runnable onRecovered) {
        // A security challenge cannot be solved by checking the shared session, so the job fails
        // with this source as an operational failure.
        if ("security_gate".equals(readerFailureReason)) {
            operationalFailureStage = "session-recovery";
            operationalFailureSource = source;
            finish("failed", "El portal requiere validación.", source);
            return;
        }
        // Example key "pjn:4:false". If the same key is seen again, the session was open and the
        // case still asked for login, so that case alone is given up.
        String retryKey = source + ":" + job.optInt("index") + ":" + preflightRunning;
        if (retryKey.equals(lastSharedReaderRetry)) {
            lastSharedReaderRetry = "";
            JSONObject current = preflightRunning
                    ? PortalScanPreflightPlan.current(job) : null;
            JSONArray cases = job.optJSONArray("cases");
            JSONObject failedCase = cases == null ? null : cases.optJSONObject(
                    preflightRunning
                            ? (current == null ? -1 : current.optInt("caseIndex", -1))
                            : job.optInt("index")
            );
            // The failed case must belong to this source. In preflight its step moves forward
            // unconfirmed; otherwise the case is saved as failed.
            if (failedCase != null && source.equals(failedCase.optString("source"))) {
                if (preflightRunning) {
                    advancePreflight(
                            source,
                            job.optInt("index"),
                            job.optJSONArray("cases").length(),
                            failedCase,
                            "El enlace volvió a pedir ingreso con la sesión del portal abierta.",
                            false
                    );
                } else {
                    completeCase(
                            failedCase,
                            null,
                            "El enlace volvió a pedir ingreso con la sesión del portal abierta."
                    );
                }
                return;
            }
            finish("failed", "No pude identificar el expediente pendiente.", "");
            return;
        }
        try {
            if (recoveryIdentity != null) recoveryIdentity.close();
            recoveryIdentity = CourtAccountsStore.captureIdentity(context, source);
            if (!recoveryIdentity.isCurrent(context) || !recoveryCurrent()) {
                finish("canceled", "La cuenta judicial cambió durante la comprobación.", "");
                return;
            }
            engine = newReader();
            engine.inspectReaderAccount(source, (detail, error, loginRequired) -> {
                engine = null;
                if (finished || stopRequested.get() || stopAutoIfWifiRequired()) return;
                if (!recoveryCurrent()) {
                    finish("canceled", "La comprobación dejó de estar vigente.", "");
                    return;
                }
                // "open" retries the step once; "closed" records the handoff time and finishes as
                // login-required so another device can continue; any other state, or an error,
                // fails the job.
                String state = error == null && detail != null
                        ? detail.optString("readerAccountState") : "";
                if ("open".equals(state)) {
                    // Remember this retry so a second login request at the
                    // same point gives up instead of looping.
                    lastSharedReaderRetry = retryKey;
                    onRecovered.run();
                } else if ("closed".equals(state)) {
                    try {
                        ScanReaderSessionHandoff.remember(
                                job,
                                source,
                                System.currentTimeMillis()
                        );
                    } catch (JSONException ignored) {
                        finish("failed", "La asignación del portal dejó de estar vigente.", "");
                        return;
                    }
                    finish(
                            "login-required",
                            "Buscando un dispositivo para continuar en "
                                    + source.toUpperCase(Locale.ROOT) + ".",
                            source
                    );
                } else {
                    operationalFailureStage = "session-recovery";
                    operationalFailureSource = source;
                    finish("failed", "No se pudo verificar la sesión del portal.", source);
                }
            });
        } catch (Exception ignored) {
            finish("failed", "No se pudo verificar la sesión del portal.", source);
        }
    }

    private boolean advanceRecoveredEjePreflight(
            String source,
            CourtAutoLoginController.RecoveryResult result
    ) {
        // Only a fully completed, available eje recovery while the eje preflight step is idle (no
        // case, engine or write running) can skip the second probe.
        if (!"eje".equals(source) || result == null || !result.authenticated()
                || !"eje".equals(result.scope)
                || !"complete".equals(result.phase)
                || !"available".equals(result.policyState)
                || !preflightRunning || caseRunning || engine != null
                || casePersistence != null
                || !recoveryCurrent()) return false;
        // The recovery identity must be a current eje account of this run's owner and epoch.
        if (recoveryIdentity == null || recoveryIdentity.accountId.isEmpty()
                || !"eje".equals(recoveryIdentity.realm)
                || !diagnosticSession.ownerKey.equals(recoveryIdentity.ownerKey)
                || diagnosticSession.accountEpoch != recoveryIdentity.accountEpoch
                || !recoveryIdentity.isCurrent(context)
                || stopAutoIfWifiRequired()) return false;
        JSONObject pending = PortalScanPreflightPlan.current(job);
        JSONArray cases = job.optJSONArray("cases");
        JSONObject current = cases == null || pending == null ? null
                : cases.optJSONObject(pending.optInt("caseIndex", -1));
        if (pending == null || !source.equals(pending.optString("source"))
                || current == null || !source.equals(current.optString("source"))) return false;
        // The plan moves forward as confirmed without probing again; true tells the recovery
        // callback not to run onRecovered.
        advancePreflight(
                source,
                job.optInt("index", 0),
                cases.length(),
                current,
                "Sesion EJE confirmada por el servidor",
                true
        );
        return true;
    }

    private boolean closeRecoveryBefore(Runnable continuation) {
        // Returns false when no recovery is open. Otherwise it stores the continuation, closes the
        // recovery and returns true; the recovery callback runs the continuation when it fires.
        CourtScanLoginRecovery pending = recovery;
        if (pending == null) return false;
        afterRecoveryClosed = continuation;
        pending.close();
        return true;
    }

    private void recordRecoveryOutcome(
            String source,
            boolean retained,
            CourtAutoLoginController.RecoveryResult result
    ) {
        // Nothing is recorded for a null result, and failures while writing are ignored.
        if (result == null) return;
        try {
            appendDiagnostic(new JSONObject()
                    .put("component", "scan")
                    .put("code", "court_recovery_result")
                    .put("jobId", jobId)
                    .put("source", source)
                    .put("loginOutcome", result.status)
                    .put("loginPolicy", result.policyState)
                    .put("loginPhase", result.phase)
                    .put("navigationReason", result.navigationReason)
                    .put("navigationRoute", result.navigationRoute)
                    .put("clientKind", result.clientKind)
                    .put("guardShape", result.guardShape)
                    .put("lastNavigationRoute", result.lastNavigationRoute)
                    .put("lastPageState", result.lastPageState)
                    .put("lastProvider", result.lastProvider)
                    .put("documentReadyObserved", result.documentReadyObserved)
                    .put("submissionConfirmed", result.submissionConfirmed)
                    .put("tokenResponseObserved", result.tokenResponseObserved)
                    .put("loginMode", retained ? "retained" : "automatic")
                    .put("credentialDispatchStarted", result.credentialDispatchStarted));
        } catch (Exception ignored) {
        }
    }

    private void recoveryUnavailable(String source) {
        // Deferred during preflight, the plan step for the source is skipped and saved before next
        // continues; deferred during the case loop, next simply continues.
        if (deferLoginSource(source)) {
            if (preflightRunning) {
                try {
                    PortalScanPreflightPlan.advance(job);
                    ScanResultStore.updateJob(context, job);
                    next();
                } catch (Exception error) {
                    finish("failed", "No pude conservar la preparacion pendiente.", "");
                }
            } else {
                next();
            }
            return;
        }
        // Marked as an operational failure so the terminal event reports the recovery stage and is
        // not shown as resumable.
        operationalFailureStage = "session-recovery";
        operationalFailureSource = source;
        finish(
                "failed",
                "El portal " + source.toUpperCase(Locale.ROOT)
                        + " no confirmo el acceso automatico. El auto-login sigue activado; no hace falta reingresar ni volver a activarlo.",
                ""
        );
    }

    private boolean needsHumanLoginAfterRecovery(String source) {
        if (!recoveredSources.contains(source)) return true;
        try (CourtAccountsStore.Use identity =
                     CourtAccountsStore.captureIdentity(context, source)) {
            return CourtScanLoginRecovery.requiresHuman(
                    new CourtAutoLoginController.RecoveryResult(
                            "confirmation-required",
                            "",
                            false,
                            CourtAccountsStore.automaticRecoveryState(context, identity)
                    )
            );
        } catch (Exception ignored) {
            return false;
        }
    }

    private void advancePreflight(
            String source,
            int processed,
            int total,
            JSONObject current,
            String message,
            boolean ok
    ) {
        try {
            // The plan moves forward and is saved before progress is reported. next runs 120 ms
            // later on the handler.
            PortalScanPreflightPlan.advance(job);
            ScanResultStore.updateJob(context, job);
            emitProgress(preflightProgressStatus(ok), message, processed, total, current, null);
            handler.postDelayed(this::next, 120L);
        } catch (Exception error) {
            finish("failed", safe(error, "No pude continuar la verificacion de sesiones."), source);
        }
    }

    /** Progress status of a preflight step. */
    static String preflightProgressStatus(boolean confirmed) {
        // Unconfirmed steps keep the "session-check" status.
        return confirmed ? "session-ok" : "session-check";
    }

    /**
     * Whether a failed preflight probe is inconclusive (access denied, an
     * inconclusive landing or a page that is not the case) rather than a
     * login, challenge or identity failure.
     */
    static boolean isInconclusivePreflightCaseFailure(JSONObject detail, String error) {
        // A denied resource counts as inconclusive even if the detail also asks for login.
        if (PortalAccessResultPolicy.resourceDenied(detail)) return true;
        if (detail == null || detail.optBoolean("loginRequired", false)
                || detail.optBoolean("securityChallenge", false)
                || detail.optBoolean("identityMismatch", false)
                || "identity-mismatch".equalsIgnoreCase(
                detail.optString("errorCode", "")
        )) return false;
        if ("login-required".equals(
                detail.optString("status", "").trim().toLowerCase(Locale.ROOT))) {
            return false;
        }
        // A pjn or mev landing page that could not be judged counts as inconclusive only when both
        // the flag and the error code are set.
        if (detail.optBoolean("sessionProbeInconclusive", false)
                && "preflight-landing-inconclusive".equals(detail.optString("errorCode", ""))
                && ("pjn".equals(detail.optString("source", ""))
                || "mev".equals(detail.optString("source", "")))) {
            return true;
        }
        // Otherwise the first non-empty message is matched, lower-case, against page-not-a-case
        // phrases. For example "Esta página no es la ficha" contains "no es la ficha", so it is
        // inconclusive.
        String text = firstNonEmpty(
                error,
                detail.optString("error", ""),
                detail.optString("reason", ""),
                detail.optString("message", "")
        ).toLowerCase(Locale.ROOT);
        return text.contains("no es la ficha")
                || text.contains("no parece mostrar el expediente")
                || text.contains("no parece mostrar un expediente")
                || text.contains("no parece contener un expediente")
                || text.contains("no es un expediente electronico");
    }

    static String readerFailureReason(
            JSONObject detail,
            String error,
            boolean loginRequired
    ) {
        // Checked in order: pjn maintenance, security challenge, login, identity mismatch, denied
        // resource, timeout, ok. For example ok:true with timedOut:true gives "timeout". Anything
        // not covered gives "portal_response".
        if (detail != null && "pjn".equals(detail.optString("source"))
                && "portal_maintenance".equals(detail.optString("errorCode"))) return "portal_maintenance";
        if (detail != null && detail.optBoolean("securityChallenge", false)) return "security_gate";
        if (loginRequired) return "login_required";
        if (detail != null && (detail.optBoolean("identityMismatch", false)
                || "identity-mismatch".equalsIgnoreCase(
                detail.optString("errorCode", "")
        ))) return "identity_mismatch";
        if (PortalAccessResultPolicy.resourceDenied(detail)) return "portal_unavailable";
        if (detail != null && detail.optBoolean("timedOut", false)) return "timeout";
        if (detail != null && error == null && detail.optBoolean("ok", false)) return "";
        return "portal_response";
    }

    private void completeCase(JSONObject current, JSONObject detail, String error) {
        // A finished run or a write already in flight ignores the call, so each case is saved at
        // most once.
        if (finished || casePersistence != null) return;
        caseRunning = false;
        skipRequested = false;
        // The job reference is captured so the storage thread works on a copy; job on the main
        // thread does not change until finishCasePersistence replaces it.
        JSONObject jobSnapshot = job;
        casePersistence = new ScanPersistenceTask<>(CASE_STORAGE, () -> {
            // Runs on the storage thread. The IOException makes task.value() throw in
            // finishCasePersistence, which then skips the result.
            if (stopRequested.get() || !casePersistenceBindingCurrent()) {
                throw new IOException("El escaneo fue detenido antes de guardar el resultado.");
            }
            JSONObject nextJob = new JSONObject(jobSnapshot.toString());
            int index = nextJob.optInt("index", 0);
            boolean success = isSuccessfulResult(detail, error);
            JSONObject payload = detail == null
                    ? new JSONObject()
                    : new JSONObject(detail.toString());
            if (!success) {
                payload.put("ok", false);
                // The error is the first non-empty of the given error, the payload's error, reason
                // or message, then a login or generic fallback.
                payload.put("error", firstNonEmpty(
                        error,
                        payload.optString("error", ""),
                        payload.optString("reason", ""),
                        payload.optString("message", ""),
                        payload.optBoolean("loginRequired", false)
                                ? "La sesion judicial requiere iniciar sesion."
                                : "No pude escanear el expediente."
                ));
            }
            if (success) {
                if (isAutoJob()) {
                    AutoScanManager.recordLocalAutoCaseNovelty(
                            nextJob,
                            current,
                            payload,
                            index
                    );
                } else {
                    ManualScanManager.recordCaseNovelty(nextJob, current, payload);
                }
            }
            if (success) nextJob.put("succeeded", nextJob.optInt("succeeded", 0) + 1);
            else {
                nextJob.put("failed", nextJob.optInt("failed", 0) + 1);
                appendFailureDetail(
                        nextJob,
                        current,
                        payload,
                        finalFailureKind(payload),
                        payload.optString("error", "")
                );
            }
            // The index moves forward on the copy, and saveCompletedCase returns the job as saved
            // plus the result reference.
            nextJob.put("index", index + 1);
            JSONObject stored = ScanResultStore.saveCompletedCase(
                    context,
                    nextJob,
                    index,
                    current == null ? "" : current.optString("id", ""),
                    current == null ? "" : current.optString("source", ""),
                    payload,
                    diagnosticSession.ownerKey,
                    diagnosticSession.accountEpoch
            );
            JSONObject savedJob = stored.getJSONObject("job");
            // The activity note is taken on the storage thread. Its failure is returned rather
            // than thrown, so the saved case is still applied before the job fails.
            RuntimeException authenticationFailure =
                    recordCompletedCaseAuthentication(current, savedJob, success);
            return new CompletedCase(
                    savedJob,
                    current,
                    payload,
                    stored.getString("ref"),
                    success,
                    authenticationFailure
            );
        });
        casePersistence.onReady(handler::post, this::finishCasePersistence);
    }

    private boolean casePersistenceBindingCurrent() {
        // Requires a current recovery identity (or none) and that the stored session binding still
        // matches this run's owner and epoch.
        return recoveryIdentityCurrent()
                && diagnosticSession != null
                && AutoScanManager.sessionBindingMatchesSnapshot(
                        context,
                        diagnosticSession.ownerKey,
                        diagnosticSession.accountEpoch,
                        false);
    }

    /**
     * Notes authenticated portal activity for a successful case still bound to
     * this account; returns a failure instead of throwing it.
     */
    private RuntimeException recordCompletedCaseAuthentication(
            JSONObject current,
            JSONObject completedJob,
            boolean success
    ) {
        if (!success || current == null || finished || stopRequested.get()
                || ACTIVE.get(jobId) != this
                || !casePersistenceBindingCurrent()) return null;
        // The job's fingerprint must be non-empty and equal the current one; otherwise the
        // activity is not noted.
        String credentialFingerprint = completedJob.optString("credentialFingerprint", "");
        if (credentialFingerprint.isEmpty()
                || !credentialFingerprint.equals(
                NativeLicenseGate.credentialFingerprint(context))) return null;
        // Checked again after the fingerprint lookup, since a stop may have arrived in between.
        if (finished || stopRequested.get() || ACTIVE.get(jobId) != this
                || !casePersistenceBindingCurrent()) return null;
        try {
            CourtSessionManager.noteAuthenticatedActivity(
                    context,
                    current.optString("source", ""),
                    current.optString("url", ""),
                    diagnosticSession.ownerKey,
                    diagnosticSession.accountEpoch
            );
            return null;
        } catch (RuntimeException error) {
            return error;
        }
    }

    private void finishCasePersistence() {
        // Called from both onReady and postControl; taking the task and clearing the field makes a
        // second call a no-op.
        ScanPersistenceTask<CompletedCase> task = casePersistence;
        if (task == null || !task.isDone()) return;
        casePersistence = null;
        try {
            CompletedCase completed = task.value();
            // If the run ended or the account changed, the saved result is not applied here.
            if (finished || ACTIVE.get(jobId) != this
                    || !casePersistenceBindingCurrent()) return;
            job = completed.job;
            // After a stop an automatic result is kept for finish's publication; a manual one
            // stays only in storage.
            if (stopRequested.get()) {
                if (isAutoJob()) stoppedAutoCompletion = completed;
                return;
            }
            // A missing or changed fingerprint stops and cancels the job at once.
            String activeFingerprint = job.optString("credentialFingerprint", "");
            if (activeFingerprint.isEmpty()
                    || !activeFingerprint.equals(
                            NativeLicenseGate.credentialFingerprint(context))) {
                requestStop();
                cancelInternal();
                return;
            }
            JSONObject current = completed.current;
            JSONObject detail = completed.payload;
            boolean success = completed.success;
            int index = job.optInt("index", 0);
            JSONArray cases = job.optJSONArray("cases");
            int total = cases == null ? 0 : cases.length();
            String source = current == null ? "" : current.optString("source", "");
            long writtenAt = SystemClock.elapsedRealtime();
            try {
                appendReaderMetrics(readerMetrics.record(
                        source,
                        index,
                        total,
                        caseReaderStartedAt,
                        caseReaderFinishedAt,
                        writtenAt,
                        previousCasePersistedAt,
                        success,
                        finalFailureKind(detail)
                ));
            } catch (Exception ignored) {
            }
            previousCasePersistedAt = writtenAt;
            caseReaderStartedAt = -1L;
            caseReaderFinishedAt = -1L;
            if (success && current != null && "eje".equals(source)) {
                // A successful EJE case allows another native EJE refresh.
                nativeRefreshSources.remove(source);
            }
            // Thrown after the metrics and eje bookkeeping, so the case is applied but the job
            // ends as failed.
            if (completed.authenticationFailure != null) {
                throw completed.authenticationFailure;
            }
            String message = success ? "" : detail.optString("error", "No pude escanear el expediente.");
            // Automatic jobs publish through AutoScanManager and the notification; emit below does
            // nothing for them, so only manual jobs get the result and progress events.
            if (isAutoJob()) {
                JSONObject localEvent = eventBase(current, index, total);
                localEvent.put("status", success ? "case-done" : "failed-item");
                localEvent.put("phase", success ? "case-done" : "failed-item");
                localEvent.put("message", success ? "Expediente actualizado" : message);
                localEvent.put("error", message);
                JSONObject published = AutoScanManager.recordAutoCaseCompletion(
                        context,
                        jobId,
                        job,
                        current,
                        detail,
                        localEvent,
                        success
                );
                AutoScanWorker.updateForegroundNotification(context, jobId, published);
            }
            JSONObject event = eventBase(current, index, total);
            event.put("resultRef", completed.ref);
            event.put("movementCount", movements(detail).length());
            event.put("failed", !success);
            emit(PortalBrowserPlugin.EVENT_SCAN_RESULT, event);
            if (!isAutoJob()) {
                emitProgress(
                        success ? "case-done" : "failed-item",
                        success ? "Expediente actualizado" : message,
                        index,
                        total,
                        current,
                        message
                );
            }
            handler.postDelayed(this::next, 150L);
        } catch (Exception error) {
            if (!finished && !stopRequested.get()) {
                finish("failed", safe(error, "No pude continuar la actualizacion."), "");
            }
        }
    }

    private void completeDeferredAutoCase(JSONObject current, String error) {
        // Runs on the main thread with no storage task: the synthetic login-required result is
        // saved, the job is updated and next runs 20 ms later.
        try {
            caseRunning = false;
            int index = job.optInt("index", 0);
            JSONArray cases = job.optJSONArray("cases");
            int total = cases == null ? 0 : cases.length();
            String source = current == null
                    ? ""
                    : current.optString("source", "").trim().toLowerCase(Locale.ROOT);
            // The message is the given error, else the source's block message, else the generic
            // no-session text.
            String message = firstNonEmpty(
                    error,
                    autoSourceBlockMessage(source),
                    "No se detecto una sesion iniciada."
            );
            JSONObject detail = new JSONObject();
            detail.put("ok", false);
            detail.put("status", "login-required");
            detail.put("loginRequired", true);
            detail.put("errorCode", "login-required");
            detail.put("error", message);
            detail.put("message", message);
            String resultRef = ScanResultStore.saveResult(
                    context,
                    jobId,
                    current == null ? "" : current.optString("id", ""),
                    source,
                    detail
            );
            appendAutoRetryCase(current, message);
            appendFailureDetail(current, detail, "login_required", message);
            job.put("failed", job.optInt("failed", 0) + 1);
            job.put("index", index + 1);
            ScanResultStore.updateJob(context, job);
            // Events report index + 1, the position after this case.
            JSONObject localEvent = eventBase(current, index + 1, total);
            localEvent.put("status", "failed-item");
            localEvent.put("phase", "failed-item");
            localEvent.put("message", message);
            localEvent.put("error", message);
            JSONObject published = AutoScanManager.recordAutoCaseCompletion(
                    context,
                    jobId,
                    job,
                    current,
                    detail,
                    localEvent,
                    false
            );
            AutoScanWorker.updateForegroundNotification(context, jobId, published);
            JSONObject event = eventBase(current, index + 1, total);
            event.put("resultRef", resultRef);
            event.put("movementCount", 0);
            event.put("failed", true);
            event.put("loginRequired", true);
            emit(PortalBrowserPlugin.EVENT_SCAN_RESULT, event);
            handler.postDelayed(this::next, 20L);
        } catch (Exception failure) {
            finish("failed", safe(failure, "No pude diferir el expediente sin sesion."), "");
        }
    }

    private void deferAutoSource(String source, String message) {
        // Only pjn, mev and eje of automatic jobs can be blocked; the first message recorded per
        // source is replaced by later ones.
        if (!isAutoJob() || job == null) return;
        String sourceId = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        if (!"pjn".equals(sourceId)
                && !"mev".equals(sourceId)
                && !"eje".equals(sourceId)) return;
        try {
            JSONObject blocked = job.optJSONObject("blockedSources");
            if (blocked == null) blocked = new JSONObject();
            blocked.put(
                    sourceId,
                    firstNonEmpty(message, "No se detecto una sesion iniciada.")
            );
            job.put("blockedSources", blocked);
            // Write failures are ignored so the caller still completes the case.
            ScanResultStore.updateJob(context, job);
        } catch (Exception ignored) {
        }
    }

    private boolean isAutoSourceBlocked(String source) {
        if (!isAutoJob() || job == null) return false;
        JSONObject blocked = job.optJSONObject("blockedSources");
        // Lookup is by trimmed, lower-case source, matching how deferAutoSource stores it.
        String sourceId = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        return blocked != null && blocked.has(sourceId);
    }

    private String autoSourceBlockMessage(String source) {
        JSONObject blocked = job == null ? null : job.optJSONObject("blockedSources");
        String sourceId = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        // With no block map it returns ""; a missing source gives the generic no-session text.
        return blocked == null
                ? ""
                : blocked.optString(sourceId, "No se detecto una sesion iniciada.");
    }

    private void appendAutoRetryCase(JSONObject current, String message) throws Exception {
        // Skips cases already listed for the same id and source. It only changes job; the caller
        // saves it.
        if (current == null) return;
        JSONArray retryCases = job.optJSONArray("retryCases");
        if (retryCases == null) retryCases = new JSONArray();
        String caseId = current.optString("id", "");
        String source = current.optString("source", "").trim().toLowerCase(Locale.ROOT);
        for (int index = 0; index < retryCases.length(); index++) {
            JSONObject entry = retryCases.optJSONObject(index);
            if (entry != null
                    && caseId.equals(entry.optString("caseId", ""))
                    && source.equals(entry.optString("source", ""))) return;
        }
        JSONObject retry = new JSONObject();
        retry.put("caseId", caseId);
        retry.put("title", current.optString("title", "Expediente"));
        retry.put("source", source);
        retry.put("kind", "login_required");
        retry.put("message", firstNonEmpty(message, "No se detecto una sesion iniciada."));
        retryCases.put(retry);
        job.put("retryCases", retryCases);
    }

    private void appendFailureDetail(
            JSONObject current,
            JSONObject detail,
            String kind,
            String message
    ) throws Exception {
        appendFailureDetail(job, current, detail, kind, message);
    }

    /**
     * Adds one failure entry per case and source, with an allowlisted kind and
     * a sanitized message.
     */
    private static void appendFailureDetail(
            JSONObject jobState,
            JSONObject current,
            JSONObject detail,
            String kind,
            String message
    ) throws Exception {
        // The first entry for a case and source is kept; later failures for the same pair are
        // ignored.
        JSONArray details = jobState.optJSONArray("failureDetails");
        if (details == null) details = new JSONArray();
        String caseId = current == null ? "" : current.optString("id", "").trim();
        String source = current == null
                ? ""
                : current.optString("source", "").trim().toLowerCase(Locale.ROOT);
        for (int index = 0; index < details.length(); index++) {
            JSONObject existing = details.optJSONObject(index);
            if (existing != null && caseId.equals(existing.optString("caseId", ""))
                    && source.equals(existing.optString("source", ""))) return;
        }
        JSONObject diagnostic = new JSONObject();
        diagnostic.put("caseId", caseId);
        diagnostic.put("title", current == null ? "Expediente" : current.optString("title", "Expediente"));
        diagnostic.put("source", source);
        diagnostic.put("kind", safeFailureKind(kind));
        diagnostic.put("message", safeFailureMessage(message));
        if (detail != null) {
            diagnostic.put("loginRequired", detail.optBoolean("loginRequired", false));
            diagnostic.put("identityMismatch", detail.optBoolean("identityMismatch", false));
            diagnostic.put("humanValidation", detail.optBoolean("humanValidation", false));
            diagnostic.put("timedOut", detail.optBoolean("timedOut", false));
        }
        details.put(diagnostic);
        jobState.put("failureDetails", details);
    }

    private static String finalFailureKind(JSONObject detail) {
        // Categories the history marks as "unknown" are reported as "portal_response".
        String category = ScanDiagnosticHistory.categorize(detail);
        return "unknown".equals(category) ? "portal_response" : category;
    }

    private void appendReaderMetrics(JSONArray events) {
        // Each measurement gets the job id and trigger before being appended.
        if (events == null) return;
        for (int index = 0; index < events.length(); index++) {
            try {
                appendDiagnostic(events.getJSONObject(index)
                        .put("jobId", jobId)
                        .put("trigger", isAutoJob() ? "automatic" : "manual"));
            } catch (Exception ignored) {
                // Reader measurements are complementary and must never affect
                // the scan outcome.
            }
        }
    }

    private static String safeFailureKind(String kind) {
        // Trimmed and lower-cased, then checked against the allowed kinds. For example " Timeout "
        // gives "timeout"; anything not listed gives "unknown".
        String value = kind == null ? "" : kind.trim().toLowerCase(Locale.ROOT);
        for (String allowed : new String[]{"login_required", "identity_mismatch", "security_gate",
                "timeout", "network", "cancelled", "worker_stopped", "license", "storage",
                "portal_response", "portal_unavailable", "connectivity_policy", "unknown"}) {
            if (allowed.equals(value)) return allowed;
        }
        return "unknown";
    }

    private static String safeFailureMessage(String message) {
        // URLs become "el enlace del portal", key-value secrets keep their key with the value
        // hidden (for example "token=abc" becomes "token: [oculto]"), whitespace collapses, and
        // the result is capped at 280 characters, 277 plus "...".
        String value = firstNonEmpty(message, "No pude escanear el expediente.")
                .replaceAll("(?i)https?://\\S+", "el enlace del portal")
                .replaceAll("(?i)(authorization|cookie|token|password|contrasena)\\s*[:=]\\s*\\S+", "$1: [oculto]")
                .replaceAll("\\s+", " ")
                .trim();
        return value.length() <= 280 ? value : value.substring(0, 277) + "...";
    }

    private void completeSkippedCase(JSONObject current) {
        // Saved right away on the main thread, without the storage task. The event marks the case
        // as skipped by the user, not failed, and next runs 150 ms later.
        try {
            caseRunning = false;
            int index = job.optInt("index", 0);
            JSONArray cases = job.optJSONArray("cases");
            int total = cases == null ? 0 : cases.length();
            JSONObject detail = new JSONObject();
            detail.put("ok", false);
            detail.put("status", "skipped");
            detail.put("skippedByUser", true);
            detail.put("canceled", false);
            detail.put("message", "Expediente saltado por el usuario.");
            detail.put("error", "");
            String caseId = current == null ? "" : current.optString("id", "");
            String source = current == null ? "" : current.optString("source", "");
            String ref = ScanResultStore.saveResult(context, jobId, caseId, source, detail);
            advanceSkippedJob(job);
            ScanResultStore.updateJob(context, job);
            JSONObject event = eventBase(current, index + 1, total);
            event.put("resultRef", ref);
            event.put("movementCount", 0);
            event.put("failed", false);
            event.put("skippedByUser", true);
            emit(PortalBrowserPlugin.EVENT_SCAN_RESULT, event);
            emitProgress(
                    "case-skipped",
                    "Expediente saltado por el usuario",
                    index + 1,
                    total,
                    current,
                    null
            );
            handler.postDelayed(this::next, 150L);
        } catch (Exception error) {
            finish("failed", safe(error, "No pude saltar el expediente."), "");
        }
    }

    /** Records a user skip in the job and advances its index. */
    static void advanceSkippedJob(JSONObject job) throws Exception {
        if (job == null) return;
        JSONArray cases = job.optJSONArray("cases");
        // A negative index is treated as 0. A failure entry is only added when the case has an id;
        // the skip count and index move forward either way.
        JSONObject current = cases == null ? null
                : cases.optJSONObject(Math.max(0, job.optInt("index", 0)));
        if (current != null && !current.optString("id", "").isEmpty()) {
            JSONArray details = job.optJSONArray("failureDetails");
            if (details == null) details = new JSONArray();
            details.put(new JSONObject()
                    .put("caseId", current.optString("id", ""))
                    .put("source", current.optString("source", ""))
                    .put("title", current.optString("title", "Expediente"))
                    .put("kind", "cancelled")
                    .put("skippedByUser", true)
                    .put("message", "Expediente saltado por el usuario."));
            job.put("failureDetails", details);
        }
        job.put("skipped", Math.max(0, job.optInt("skipped", 0)) + 1);
        job.put("index", Math.max(0, job.optInt("index", 0)) + 1);
    }

    static boolean isSuccessfulResult(JSONObject detail, String error) {
        // A whitespace-only error counts as no error. For example ok:true with status
        // "Login-Required" is still unsuccessful.
        return (error == null || error.trim().isEmpty())
                && detail != null
                && detail.optBoolean("ok", false)
                && !detail.optBoolean("loginRequired", false)
                && !"login-required".equalsIgnoreCase(detail.optString("status", ""));
    }

    private static String firstNonEmpty(String... values) {
        // Returns the first non-blank value, trimmed; "" if none.
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    private void finish(String status, String message, String source) {
        // No terminal detail is attached.
        finish(status, message, source, null);
    }

    private void finish(String status, String message, String source, JSONObject terminalDetail) {
        // Only the first finish takes effect; later calls return.
        if (finished) return;
        // An open recovery is closed first and finish runs again from its callback.
        if (closeRecoveryBefore(() -> finish(status, message, source, terminalDetail))) return;
        // A pending case write is applied first: postControl waits for it and runs
        // finishCasePersistence before finish runs again, so the saved case is counted.
        if (casePersistence != null) {
            // Wait for the pending case write before finishing.
            postControl(() -> finish(status, message, source, terminalDetail));
            return;
        }
        // Set before cleanup so callbacks that fire during cleanup return early.
        finished = true;
        closeAccountHandles();
        try { appendReaderMetrics(readerMetrics.drain()); } catch (Exception ignored) {}
        caseRunning = false;
        skipRequested = false;
        try {
            unregisterAutoNetworkGuard();
        } catch (RuntimeException ignored) {
        }
        try { if (engine != null) engine.cancel(); } catch (RuntimeException ignored) { }
        engine = null;
        // The login intent stays open for waiting-session, login-required and partial, which may
        // continue later.
        if (!"waiting-session".equals(status) && !"login-required".equals(status)
                && !"partial".equals(status)) {
            CourtBrowserSessionBroker.closeIntent(context, CourtLoginIntent.scan(jobId, job));
        }
        // A random token stored with the job; publication checks it so only this finish can
        // publish the terminal state.
        String terminalToken = UUID.randomUUID().toString();
        try {
            if (job == null) job = ScanResultStore.readJob(context, jobId);
            if (manualPriorityReplacement) {
                job.put("manualPrioritySuperseded", true).put("canceled", true);
            }
            job.put("status", status);
            job.put("loginSource", source == null ? "" : source);
            job.put("controllerTerminalToken", terminalToken);
            ScanResultStore.updateJob(context, job);
        } catch (Exception ignored) {
        }
        JSONObject event = new JSONObject();
        try {
            int total = job == null || job.optJSONArray("cases") == null
                    ? 0 : job.optJSONArray("cases").length();
            int processed = job == null ? 0 : job.optInt("index", 0);
            // A plan entry still pending counts as preflight even when the flag is not set.
            boolean preflight = preflightRunning
                    || PortalScanPreflightPlan.current(job) != null;
            JSONObject summaryCase = summaryCase(job, preflight);
            JSONObject pendingPreflight = PortalScanPreflightPlan.current(job);
            String pendingSource = pendingPreflight == null
                    ? "" : pendingPreflight.optString("source", "");
            event.put("jobId", jobId);
            event.put("caseId", summaryCase == null ? "" : summaryCase.optString("id", ""));
            event.put("caseTitle", summaryCase == null ? "" : summaryCase.optString("title", ""));
            event.put(
                    "source",
                    summaryCase == null
                            ? firstNonEmpty(source, pendingSource)
                            : summaryCase.optString("source", source)
            );
            event.put("phase", operationalFailureStage.isEmpty()
                    ? (preflight ? "preflight" : "scan")
                    : operationalFailureStage
            );
            if (!operationalFailureStage.isEmpty()) {
                event.put("operationalFailure", true)
                        .put("failureStage", operationalFailureStage)
                        .put("failureSource", operationalFailureSource)
                        .put("source", operationalFailureSource)
                        .put("readerTerminal", true);
            }
            event.put("preflight", preflight);
            event.put("status", status);
            event.put("completed", "completed".equals(status));
            event.put("canceled", "canceled".equals(status));
            event.put("paused", "paused".equals(status));
            event.put("resumable", "paused".equals(status) || "login-required".equals(status));
            event.put("loginRequired", "login-required".equals(status));
            event.put("loginSource", source == null ? "" : source);
            event.put("message", message == null ? "" : message);
            event.put("error", "failed".equals(status) || "login-required".equals(status) ? message : "");
            event.put("total", total);
            event.put("processed", processed);
            event.put("succeeded", job == null ? 0 : job.optInt("succeeded", 0));
            event.put("failed", job == null ? 0 : job.optInt("failed", 0));
            event.put("skipped", job == null ? 0 : job.optInt("skipped", 0));
            JSONArray pending = PortalLoginPendingQueue.pendingSources(job);
            event.put("pendingSources", pending).put("pendingLoginSources", pending);
            // Pending sources make the job unfinished, resumable unless it was cancelled or failed
            // operationally.
            if (pending.length() > 0) {
                event.put("resumable",
                        operationalFailureStage.isEmpty() && !"canceled".equals(status))
                        .put("completed", false);
            }
            event.put("silent", job != null && job.optBoolean("silent", false));
            event.put("purpose", job == null ? "" : job.optString("purpose", ""));
            event.put("kind", isAutoJob() ? "automatic" : "manual");
            JSONArray failures = job == null
                    ? null : job.optJSONArray("failureDetails");
            event.put(
                    "failures",
                    failures == null ? new JSONArray() : new JSONArray(failures.toString())
            );
        } catch (Exception ignored) {
        }
        // A one-element array so the publication lambda can replace the event it passes to
        // completion.
        final JSONObject[] terminal = new JSONObject[]{event};
        JSONObject terminalSnapshot = job;
        List<Runnable> followUps = new ArrayList<>();
        // Three actions: remove this controller from ACTIVE and release the pickup handoff,
        // publish if the binding is still current, then call completion with the final event.
        ScanTerminalHandoff.dispatch(
                TERMINAL_PRESENTATION,
                () -> {
                    if (ACTIVE.remove(jobId, this)) {
                        ScanLocalPickupHandoff.released();
                    }
                },
                () -> {
                    ScanTerminalHandoff.publishThenEffects(
                            () -> AutoScanManager.publishTerminalIfCurrent(
                                    context,
                                    diagnosticBindingForJob(
                                            diagnosticSession,
                                            terminalSnapshot
                                    ),
                                    terminalSnapshot == null
                                            ? "" : terminalSnapshot.optString(
                                            "credentialFingerprint", ""
                                    ),
                                    () -> {
                        AutoScanManager.SessionBindingAction publish = () -> {
                            try {
                                JSONObject current =
                                        ScanResultStore.readJob(context, jobId);
                                // Publishes only if the stored job still carries this finish's
                                // token and matching fields, and no new controller holds the id.
                                if (!terminalPublicationMatches(
                                        terminalSnapshot,
                                        current,
                                        terminalToken
                                ) || ACTIVE.containsKey(jobId)) return false;
                                CompletedCase stoppedCompletion = stoppedAutoCompletion;
                                stoppedAutoCompletion = null;
                                // Record a case that was saved after the stop
                                // request.
                                if (stoppedCompletion != null) {
                                    AutoScanManager.recordAutoCaseCompletion(
                                            context,
                                            jobId,
                                            terminalSnapshot,
                                            stoppedCompletion.current,
                                            stoppedCompletion.payload,
                                            terminal[0],
                                            stoppedCompletion.success
                                    );
                                }
                                ScanDiagnosticStore.record(
                                        context,
                                        terminalSnapshot.optString("ownerKey", ""),
                                        terminalSnapshot,
                                        terminal[0],
                                        readerFailureReason,
                                        terminalDetail
                                );
                                appendDiagnostic(terminalDiagnostic(
                                        terminal[0],
                                        status,
                                        readerFailureReason,
                                        jobId,
                                        isAutoJob()
                                ));
                                // With a shared reader session a login prompt is shown as a
                                // running session check, because another device may continue.
                                if ("login-required".equals(status)
                                        && ScanReaderSessionHandoff.shared(terminalSnapshot)) {
                                    // With a shared reader session, report the
                                    // job as still checking the session.
                                    JSONObject running = new JSONObject(
                                            terminal[0].toString()
                                    ).put("status", "running")
                                            .put("phase", "session-check")
                                            .put("loginRequired", false)
                                            .put("resumable", false)
                                            .put("running", true)
                                            .put("error", "");
                                    if (isAutoJob()) {
                                        AutoScanManager.recordProgress(
                                                context, jobId, running);
                                    } else {
                                        emit(PortalBrowserPlugin.EVENT_SCAN_PROGRESS,
                                                ManualScanManager.recordProgress(context, jobId, running));
                                    }
                                } else if (!isAutoJob()) {
                                    // A manual waiting-session job updates its visible progress
                                    // instead of sending a finished event.
                                    if ("waiting-session".equals(status)) {
                                        terminal[0].put("phase", "waiting-session")
                                                .put("running", true)
                                                .put("resumable", false);
                                        // Keep the visible job counters but do
                                        // not consume the Complete event.
                                        terminal[0] = ManualScanManager.recordProgress(
                                                context,
                                                jobId,
                                                terminal[0]
                                        );
                                        emit(PortalBrowserPlugin.EVENT_SCAN_PROGRESS, terminal[0]);
                                    } else {
                                        terminal[0] = ManualScanManager.recordFinished(
                                                context,
                                                jobId,
                                                terminal[0],
                                                followUps,
                                                diagnosticSession,
                                                terminalSnapshot.optString(
                                                        "credentialFingerprint", ""
                                                )
                                        );
                                        if (!"login-required".equals(status)) {
                                            emit(PortalBrowserPlugin.EVENT_SCAN_FINISHED, terminal[0]);
                                        } else {
                                            emitProgress(
                                                    "login-required",
                                                    message,
                                                    terminal[0].optInt("processed", 0),
                                                    terminal[0].optInt("total", 0),
                                                    null, message
                                            );
                                        }
                                    }
                                } else {
                                    AutoScanManager.recordProgress(
                                            context, jobId, terminal[0]);
                                }
                                return true;
                            } catch (Exception error) {
                                return false;
                            }
                        };
                        // Automatic jobs publish directly; manual ones only while
                        // ManualScanManager still presents this job.
                        boolean published = isAutoJob()
                                ? publish.run()
                                : ManualScanManager.runIfTerminalPresentationCurrent(
                                        context, terminalSnapshot, publish
                                );
                        if (published) {
                            // Session reconciliation is queued only after a successful
                            // publication.
                            followUps.add(
                                    () -> CourtSessionManager.reconcileAfterScan(context)
                            );
                        }
                        return published;
                            }),
                            followUps);
                },
                () -> {
                    if (completion != null) completion.onFinished(terminal[0]);
                }
        );
    }

    static boolean terminalPublicationMatches(
            JSONObject expected,
            JSONObject stored,
            String expectedToken
    ) {
        // Needs a non-empty token and equal owner, fingerprint, id, status and index. The
        // different index defaults (-1 and -2) make a job missing its index on both sides not
        // match.
        return expected != null && stored != null
                && expectedToken != null && !expectedToken.isEmpty()
                && expectedToken.equals(
                        stored.optString("controllerTerminalToken", "")
                )
                && expected.optString("ownerKey", "")
                .equals(stored.optString("ownerKey", ""))
                && expected.optString("credentialFingerprint", "")
                .equals(stored.optString("credentialFingerprint", ""))
                && expected.optString("jobId", "")
                .equals(stored.optString("jobId", ""))
                && expected.optString("status", "")
                .equals(stored.optString("status", ""))
                && expected.optInt("index", -1) == stored.optInt("index", -2);
    }

    /**
     * Returns the case at the job index, or null while a preflight is running
     * or the job has no cases.
     */
    static JSONObject summaryCase(JSONObject job, boolean running) {
        // An index past the end picks the last case. For example index 7 with 5 cases returns case
        // 4.
        if (running || job == null) return null;
        JSONArray cases = job.optJSONArray("cases");
        if (cases == null || cases.length() == 0) return null;
        int current = Math.max(0, job.optInt("index", 0));
        return cases.optJSONObject(Math.min(current, cases.length() - 1));
    }

    private void appendDiagnostic(JSONObject event) {
        // The binding is passed only when the job's owner matches; otherwise null.
        AndroidDiagnosticStore.append(
                context,
                event,
                diagnosticBindingForJob(diagnosticSession, job)
        );
    }

    static JSONObject terminalDiagnostic(
            JSONObject progress,
            String status,
            String mappedReason,
            String eventJobId,
            boolean automatic
    ) {
        JSONObject event = new JSONObject();
        try {
            // Completed and partial count as success. Canceled becomes "cancelled", paused
            // "stopped", waiting-wifi "connectivity_policy", and other statuses such as preempted
            // "deferred". Waiting-session is reported as a deferred progress event instead of a
            // failure.
            boolean success = "completed".equals(status) || "partial".equals(status);
            String reason = mappedReason;
            if ("login-required".equals(status)) {
                reason = "security_gate".equals(mappedReason)
                        ? "security_gate" : "login_required";
            } else if ("failed".equals(status)) {
                if (reason == null || reason.isEmpty()) reason = "portal_response";
            } else if ("canceled".equals(status)) {
                reason = "cancelled";
            } else if ("paused".equals(status)) {
                reason = "stopped";
            } else if ("waiting-wifi".equals(status)) {
                reason = "connectivity_policy";
            } else if (!success) {
                reason = "deferred";
            } else {
                reason = status;
            }
            event.put("component", "scan")
                    .put("code", "waiting-session".equals(status)
                            ? "scan_progress"
                            : (success ? "scan_finished" : "scan_failed"))
                    .put("trigger", automatic ? "automatic" : "manual")
                    .put("outcome", "waiting-session".equals(status)
                            ? "deferred" : (success ? "ok" : "failed"))
                    .put("reason", reason)
                    .put("stage", progress.optBoolean("preflight", false)
                            ? "preflight" : "scan")
                    .put("source", progress.optString("source", ""))
                    .put("jobId", eventJobId)
                    .put("processed", progress.optInt("processed", 0))
                    .put("total", progress.optInt("total", 0))
                    .put("failed", progress.optInt("failed", 0));
        } catch (Exception ignored) {
        }
        return event;
    }

    /** Returns the worker binding only when it belongs to the job's owner. */
    static AutoScanManager.SessionBinding diagnosticBindingForJob(
            AutoScanManager.SessionBinding workerBinding,
            JSONObject job
    ) {
        // An empty owner key never matches.
        if (workerBinding == null || job == null || workerBinding.ownerKey.isEmpty()) return null;
        return workerBinding.ownerKey.equals(job.optString("ownerKey", ""))
                ? workerBinding : null;
    }

    private void cancelInternal() {
        // Both writes ignore errors so finish always runs; the in-memory flag keeps finish from
        // overwriting the stored cancellation.
        try {
            ScanResultStore.cancelJob(context, jobId);
        } catch (Exception ignored) {
        }
        try {
            if (job != null) job.put("canceled", true);
        } catch (Exception ignored) {
        }
        finish("canceled", "Actualizacion detenida.", "");
    }

    private void pauseInternal() {
        // A paused job keeps its index and can be resumed.
        if (finished) return;
        finish("paused", "Actualizacion pausada.", "");
    }

    private boolean skipCurrentInternal() {
        // Checked again on the main thread. The flag is set before the engine is cancelled, so the
        // reader callback records a skip instead of a failure.
        if (stopRequested.get()
                || !mayRequestSkip(
                finished,
                preflightRunning,
                caseRunning,
                skipRequested,
                engine != null
        )) return false;
        skipRequested = true;
        engine.cancel();
        return true;
    }

    static boolean mayRequestSkip(
            boolean finished,
            boolean preflightRunning,
            boolean caseRunning,
            boolean skipRequested,
            boolean engineActive
    ) {
        // True only while a case (not a preflight) is being read by a live engine and no skip is
        // pending.
        return !finished && !preflightRunning && caseRunning
                && !skipRequested && engineActive;
    }

    private void cancelForManualPriority() {
        // Used by startManual; the job is not marked as superseded.
        cancelForManualPriority(false);
    }

    private void cancelForManualPriority(boolean reviewedReplay) {
        // The job is read from storage if begin has not loaded it yet.
        try {
            // The job may not be loaded yet.
            if (job == null) job = ScanResultStore.readJob(context, jobId);
            if (reviewedReplay) {
                job.put("manualPrioritySuperseded", true).put("canceled", true);
            }
        } catch (Exception ignored) {
        }
        finish("preempted", "El escaneo manual tuvo prioridad.", "");
    }

    private void retryLaterInternal() {
        // The status tells the caller to run the job again later.
        if (finished) return;
        finish("retry-pending", "El escaneo automatico continuara cuando el sistema lo permita.", "");
    }

    /** Closes the native EJE recovery and the account identities this run still holds. */
    private void closeAccountHandles() {
        if (nativeEjeRecovery != null) {
            nativeEjeRecovery.close();
            nativeEjeRecovery = null;
        }
        if (ejePreflightIdentity != null) {
            ejePreflightIdentity.close();
            ejePreflightIdentity = null;
        }
        if (recoveryIdentity != null) {
            recoveryIdentity.close();
            recoveryIdentity = null;
        }
    }

    private void suspendInternal() {
        // Like finish, but without a terminal event: the job goes back to "queued", the controller
        // removes itself and reconciles sessions at once.
        if (finished) return;
        if (closeRecoveryBefore(this::suspendInternal)) return;
        finished = true;
        closeAccountHandles();
        caseRunning = false;
        skipRequested = false;
        unregisterAutoNetworkGuard();
        if (engine != null) engine.cancel();
        engine = null;
        try {
            if (job == null) job = ScanResultStore.readJob(context, jobId);
            // Never overwrite a cancellation with a queued state.
            if (!job.optBoolean("canceled", false)) {
                job.put("status", "queued");
                ScanResultStore.updateJob(context, job);
            }
        } catch (Exception ignored) {
        }
        if (ACTIVE.remove(jobId, this)) {
            ScanLocalPickupHandoff.released();
        }
        CourtSessionManager.reconcileAfterScan(context);
        if (!isAutoJob()) {
            ManualScanManager.markQueued(context, jobId, "El escaneo continuara en segundo plano.");
        }
    }

    private boolean isAutoJob() {
        // A job loaded with automatic coordination mode, or the hint from construction, makes the
        // job automatic.
        return job != null && "automatic".equals(job.optString("coordinationMode", ""))
                || automaticHint;
    }

    private static boolean automaticJobHint(Context context, String jobId) {
        // The "auto-" prefix is enough; otherwise the stored mode decides, and a read failure
        // counts as manual.
        if (jobId != null && jobId.startsWith("auto-")) return true;
        try {
            return "automatic".equals(
                    ScanResultStore.readJob(context, jobId).optString("coordinationMode", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    private boolean stopAutoIfWifiRequired() {
        // Returns true when the caller must stop, including when the run is already finished or
        // stopped. Manual jobs without a Wi-Fi requirement always continue.
        if (finished || stopRequested.get()
                || (!isAutoJob() && !ScanParticipationPolicy.requiresWifi(job))) {
            return finished || stopRequested.get();
        }
        String ownerKey = job == null ? "" : job.optString("ownerKey", "");
        // Wi-Fi-bound jobs need an allowed collaboration network; other automatic jobs stop only
        // if the owner's run must wait for Wi-Fi.
        if (ScanParticipationPolicy.requiresWifi(job)
                ? ScanParticipationPolicy.collaborationNetworkAllowed(context)
                : !AutoScanManager.autoRunMustWaitForWifi(context, ownerKey)) {
            return false;
        }
        finish("waiting-wifi", "Esperando una conexion Wi-Fi.", "");
        return true;
    }

    private void requestStop() {
        // Only the first call cancels the engine.
        if (!stopRequested.compareAndSet(false, true)) return;
        AutoScanEngine active = engine;
        if (active != null) active.cancel();
    }

    /**
     * Runs the action on the main thread once any pending case write has been
     * applied.
     */
    private void postControl(Runnable action) {
        // Calls from other threads hop to the main thread first.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(() -> postControl(action));
            return;
        }
        ScanPersistenceTask<CompletedCase> task = casePersistence;
        // A write still running delays the action until it is ready, then tries again.
        if (task != null && !task.isDone()) {
            task.onReady(handler::post, () -> postControl(action));
            return;
        }
        finishCasePersistence();
        action.run();
    }

    private boolean runControlBlocking(Runnable action) {
        // On the main thread it waits up to five seconds for a pending write; on another thread it
        // posts the action and waits up to five seconds for it. False if the post failed or time
        // ran out.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ScanPersistenceTask<CompletedCase> task = casePersistence;
            if (task != null && !task.await(5_000L)) return false;
            finishCasePersistence();
            action.run();
            return true;
        }
        CountDownLatch completed = new CountDownLatch(1);
        if (!handler.post(() -> postControl(() -> {
            try {
                action.run();
            } finally {
                completed.countDown();
            }
        }))) return false;
        // Interrupts do not cut the wait short. If interrupted after two seconds, it keeps waiting
        // the remaining three, then sets the interrupt flag again.
        boolean interrupted = Thread.interrupted();
        long remainingNanos = TimeUnit.SECONDS.toNanos(5L);
        long deadline = System.nanoTime() + remainingNanos;
        try {
            while (true) {
                remainingNanos = deadline - System.nanoTime();
                if (remainingNanos <= 0) return completed.getCount() == 0;
                try {
                    return completed.await(remainingNanos, TimeUnit.NANOSECONDS);
                } catch (InterruptedException interrupt) {
                    interrupted = true;
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Carries a saved case from the storage thread to finishCasePersistence on the main thread.
     */
    private static final class CompletedCase {
        final JSONObject job;
        final JSONObject current;
        final JSONObject payload;
        final String ref;
        final boolean success;
        final RuntimeException authenticationFailure;

        CompletedCase(
                JSONObject job,
                JSONObject current,
                JSONObject payload,
                String ref,
                boolean success,
                RuntimeException authenticationFailure
        ) {
            this.job = job;
            this.current = current;
            this.payload = payload;
            this.ref = ref;
            this.success = success;
            this.authenticationFailure = authenticationFailure;
        }
    }

    /** Re-checks the Wi-Fi policy whenever the default network changes. */
    private void registerAutoNetworkGuard() {
        // Only automatic or Wi-Fi-bound jobs get the guard, and only once.
        if (!isAutoJob() && !ScanParticipationPolicy.requiresWifi(job)
                || networkCallback != null) return;
        ConnectivityManager manager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) return;
        connectivityManager = manager;
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // Each network change posts a Wi-Fi check to the main thread.
                handler.post(HiddenPortalScanController.this::stopAutoIfWifiRequired);
            }
            @Override public void onCapabilitiesChanged(
                    Network network, NetworkCapabilities capabilities
            ) {
                handler.post(HiddenPortalScanController.this::stopAutoIfWifiRequired);
            }
            @Override public void onLost(Network network) {
                handler.post(HiddenPortalScanController.this::stopAutoIfWifiRequired);
            }
        };
        try {
            manager.registerDefaultNetworkCallback(networkCallback);
        } catch (RuntimeException ignored) {
            connectivityManager = null;
            networkCallback = null;
        }
    }

    private void unregisterAutoNetworkGuard() {
        // The fields are cleared before unregistering, so a second call does nothing.
        ConnectivityManager manager = connectivityManager;
        ConnectivityManager.NetworkCallback callback = networkCallback;
        connectivityManager = null;
        networkCallback = null;
        if (manager != null && callback != null) {
            try {
                manager.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {
            }
        }
    }

    private void emitProgress(
            String status,
            String message,
            int processed,
            int total,
            JSONObject current,
            String error
    ) {
        JSONObject event = eventBase(current, processed, total);
        try {
            event.put("status", status);
            event.put("phase", status);
            event.put("message", message == null ? "" : message);
            event.put("error", error == null ? "" : error);
            if (!isAutoJob()) {
                event.put("portalProgress", ManualPortalProgress.project(job, event));
            }
        } catch (Exception ignored) {
        }
        // The coordination runtime sees the private id added by eventBase; it is removed before
        // the event is published.
        ScanCoordinationRuntime.progress(context, jobId, job, event);
        event.remove("coordinationPrivateId");
        if (isAutoJob()) {
            JSONObject published = AutoScanManager.recordProgress(context, jobId, event);
            AutoScanWorker.updateForegroundNotification(context, jobId, published);
        } else {
            emit(PortalBrowserPlugin.EVENT_SCAN_PROGRESS,
                    ManualScanManager.recordProgress(context, jobId, event));
        }
    }

    private JSONObject eventBase(JSONObject current, int processed, int total) {
        JSONObject event = new JSONObject();
        try {
            event.put("jobId", jobId);
            event.put("caseId", current == null ? "" : current.optString("id", ""));
            event.put(
                    "coordinationPrivateId",
                    current == null ? "" : current.optString(
                            "coordinationPrivateId",
                            current.optString("id", "")
                    )
            );
            event.put("caseTitle", current == null ? "" : current.optString("title", ""));
            event.put("source", current == null ? "" : current.optString("source", ""));
            event.put("processed", processed);
            // index and processed carry the same value.
            event.put("index", processed);
            event.put("total", total);
            event.put("succeeded", job == null ? 0 : job.optInt("succeeded", 0));
            event.put("failed", job == null ? 0 : job.optInt("failed", 0));
            event.put("skipped", job == null ? 0 : job.optInt("skipped", 0));
            event.put("pendingSources", PortalLoginPendingQueue.pendingSources(job));
            event.put("silent", job != null && job.optBoolean("silent", false));
            event.put("purpose", job == null ? "" : job.optString("purpose", ""));
        } catch (Exception ignored) {
        }
        return ScanCoordinationRuntime.decorate(jobId, event);
    }

    private void emit(int code, JSONObject event) {
        // Automatic jobs publish through AutoScanManager instead, so this does nothing for them.
        if (isAutoJob()) return;
        event = ManualScanManager.decorateEvent(context, jobId, event);
        PortalBrowserPlugin.emitScanEvent(receiver, code, event);
    }

    private JSONArray movements(JSONObject detail) {
        // Movements at the top level take precedence, then those under "case", else an empty
        // array.
        JSONArray movements = detail == null ? null : detail.optJSONArray("movements");
        if (movements != null) return movements;
        JSONObject case_ = detail == null ? null : detail.optJSONObject("case");
        movements = case_ == null ? null : case_.optJSONArray("movements");
        return movements == null ? new JSONArray() : movements;
    }

    private String safe(Exception error, String fallback) {
        // The fallback replaces a null or blank exception message.
        return error == null
                || error.getMessage() == null
                || error.getMessage().trim().isEmpty()
                ? fallback
                : error.getMessage();
    }
}
