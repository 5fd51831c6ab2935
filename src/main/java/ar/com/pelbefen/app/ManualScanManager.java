/*
 * Holds the one persisted manual-scan state as a JSON string in SharedPreferences, next to an
 * incrementing revision counter, and moves it through its lifecycle. That lifecycle runs from a
 * start reservation in ManualScanStartGate, through job creation, handoff and a WorkManager
 * enqueue, then running, pausing, login-required or resumed, to a finish or a dismissal. Most
 * read-modify-write steps on that state run under the static STATE_LOCK, and owner-bound paths run
 * inside AutoScanManager.runIfSessionBindingCurrent with an owner key and account epoch. The
 * stored state and each job carry ownerKey and credentialFingerprint, which readers compare with
 * the active owner and license fingerprint before they act. A single background thread reconciles
 * the state with WorkManager, recordFinished picks at most one notification to post, and per-owner
 * notification preferences sit in a second preferences file.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor blocks instances, and all shared state lives in the
 * static fields below.
 */
final class ManualScanManager {
    /**
     * Key of the job id in the worker's input Data, as built by enqueue.
     */
    static final String INPUT_JOB_ID = "jobId";
    /**
     * Tag added to every request built by enqueue, so cancelAll can drop all manual work with one
     * cancelAllWorkByTag call.
     */
    static final String WORK_TAG = "pelbefen-manual-novelty";

    /**
     * This preferences file holds two entries: the JSON state under STATE and the numeric counter
     * under REVISION_COUNTER, which touchAndWriteLocked always writes together in one editor.
     */
    private static final String PREFS = "pelbefen_manual_scan_v1";
    private static final String STATE = "state";
    private static final String REVISION_COUNTER = "revision";
    private static final String NOTIFICATION_PREFS =
            "pelbefen_manual_scan_notification_preferences_v1";
    /**
     * Prefix of the per-owner preference key; notificationPreferenceKey appends the hex SHA-256 of
     * the owner key, and the stored mode uses that same key plus "_mode".
     */
    private static final String NOTIFY_FINAL_PREFIX = "notify_final_result_";
    /**
     * Prefix of the per-job unique work name built by workName; enqueue uses
     * ExistingWorkPolicy.REPLACE, so a second enqueue for the same job replaces the earlier
     * request.
     */
    private static final String WORK_PREFIX = "pelbefen-manual-novelty-";
    /**
     * Guards each read-modify-write of the stored state and the START_GATE calls made from this
     * class. Because Java monitors are reentrant, nested helpers such as enqueue and
     * recordFinished can take it again from inside a locked section.
     */
    private static final Object STATE_LOCK = new Object();
    /**
     * Single daemon thread that runs state reconciliation one job at a time and also runs the
     * enqueue completion listeners. Being a daemon, it does not hold the process open.
     */
    private static final ExecutorService STATE_RECONCILIATION =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-manual-state");
                thread.setDaemon(true);
                return thread;
            });
    /**
     * Set while a reconciliation queued by requestStateReconciliation has not yet finished, so
     * repeated getState calls queue at most one run.
     */
    private static final AtomicBoolean STATE_RECONCILIATION_PENDING =
            new AtomicBoolean();
    /**
     * Maps a job id to the WorkRequest id between the moment enqueue durably writes the queued
     * intent and the moment WorkManager reports the enqueue result. Reconciliation skips jobs
     * found here, so a request not yet visible to WorkManager is not taken for a dead worker. The
     * removals use remove(key, value), so only the matching request id is removed and a newer
     * enqueue's entry survives.
     */
    private static final ConcurrentHashMap<String, String> ENQUEUE_IN_FLIGHT =
            new ConcurrentHashMap<>();
    /**
     * Shared reservation gate for manual starts; this class calls it only while holding
     * STATE_LOCK.
     */
    static final ManualScanStartGate START_GATE = new ManualScanStartGate();

    private ManualScanManager() {
    }

    /**
     * Resolves the owner from the request and throws SecurityException unless it is the active
     * owner, then reports that owner's stored flag and mode.
     */
    static JSONObject getNotificationPreferences(Context context, JSONObject request) {
        Context app = context.getApplicationContext();
        return notificationPreferences(
                app, requireActiveOwner(app, request));
    }

    static JSONObject configureNotificationPreferences(
            Context context, JSONObject request) {
        Context app = context.getApplicationContext();
        String ownerKey = requireActiveOwner(app, request);
        // A null request, or one without notifyFinalResult, turns the final-result notice off.
        boolean enabled = request != null && request.optBoolean("notifyFinalResult", false);
        // Without an explicit notifyFinalMode the owner's current stored mode is kept, which is
        // "background" by default. An explicit value must be "background" or "always"; any other
        // value, the empty string included, throws before anything is written.
        String mode = request != null && request.has("notifyFinalMode")
                ? request.optString("notifyFinalMode", "")
                : notifyFinalModeForOwner(app, ownerKey);
        if (!"background".equals(mode)
                && !"always".equals(mode)) {
            throw new IllegalArgumentException("Elige cuándo avisar el resultado manual.");
        }
        // Both keys go into one commit, which writes synchronously, so a failed write surfaces as
        // an exception and the flag and mode are never stored apart.
        if (!app.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(notificationPreferenceKey(ownerKey), enabled)
                .putString(notificationPreferenceKey(ownerKey) + "_mode", mode)
                .commit()) {
            throw new IllegalStateException(
                    "No se pudo guardar la preferencia de notificaciones manuales.");
        }
        // Reads the values back rather than echoing the request, so the caller sees exactly what
        // is stored.
        return notificationPreferences(app, ownerKey);
    }

    /**
     * A null or blank owner does nothing; otherwise both the flag and its mode key are removed,
     * and the commit result is not checked.
     */
    static void clearNotificationPreferences(Context context, String ownerKey) {
        String owner = ownerKey == null ? "" : ownerKey.trim();
        if (owner.isEmpty()) return;
        context.getApplicationContext()
                .getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
                .edit()
                .remove(notificationPreferenceKey(owner))
                .remove(notificationPreferenceKey(owner) + "_mode")
                .commit();
    }

    /**
     * Same as the four-argument form with a null origin.
     */
    static ManualScanStartGate.Reservation reserveStart(
            Context context, AutoScanManager.SessionBinding session, String requestId) {
        return reserveStart(context, session, requestId, null);
    }

    /**
     * Reserves a manual start for the given session. A null session is rejected outright, and the
     * reservation is made only inside the session-binding callback and under STATE_LOCK. The
     * one-element array lets the lambda hand the reservation back. When the binding callback does
     * not report success, the caller gets scan_owner_mismatch, whatever the cause.
     */
    static ManualScanStartGate.Reservation reserveStart(
            Context context, AutoScanManager.SessionBinding session, String requestId,
            ManualScanStartGate.Origin origin) {
        Context app = context.getApplicationContext();
        if (session == null) throw new IllegalStateException("scan_owner_mismatch");
        // The fingerprint is read before the binding callback and stored on the reservation; the
        // later requireStartOwner and validateStartLocked checks compare the live fingerprint
        // against this value.
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        final ManualScanStartGate.Reservation[] reservation = new ManualScanStartGate.Reservation[1];
        if (!AutoScanManager.runIfSessionBindingCurrent(
                app, session.ownerKey, session.accountEpoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        // While the worker process mutex blocks readers, no new start may be
                        // reserved.
                        if (ScanWorkerProcessMutex.readersBlocked()) {
                            throw new IllegalStateException("scan_start_superseded");
                        }
                        reservation[0] = START_GATE.reserve(
                                requestId, session.ownerKey, session.accountEpoch,
                                fingerprint, origin);
                    }
                    return true;
                })) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        return reservation[0];
    }

    /**
     * Runs the cheap binding checks first, then the full state validation under the session
     * binding and STATE_LOCK. The full validation also marks the reservation as prepared on its
     * first pass.
     */
    static void validateStart(
            Context context, ManualScanStartGate.Reservation reservation) {
        Context app = context.getApplicationContext();
        requireStartBinding(app, reservation);
        if (!AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        validateStartLocked(app, reservation);
                    }
                    return true;
                })) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
    }

    /**
     * Only the gate, priority-time and owner checks; it reads no stored state and takes no lock.
     */
    static void validatePreparationBinding(
            Context context, ManualScanStartGate.Reservation reservation) {
        requireStartBinding(context.getApplicationContext(), reservation);
    }

    /**
     * Caller must hold STATE_LOCK. The steps run in order: the reservation must still be current
     * in the gate, the fingerprint must be unchanged, and any retained job must belong to the
     * reservation's owner. The first successful call records the retained job id and sets
     * prepared. Each later call requires the retained presentation to be unchanged, so a state
     * change between preparation and start gives scan_start_superseded.
     */
    private static JSONObject validateStartLocked(
            Context app, ManualScanStartGate.Reservation reservation) {
        START_GATE.requireCurrent(reservation);
        if (!reservation.fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        JSONObject state = read(app);
        String activeId = state.optString("jobId", "");
        // An empty state (no jobId) has no owner to compare, so it passes this check.
        if (!activeId.isEmpty()
                && !stateSessionMatches(state, reservation.owner, reservation.fingerprint)) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        if (reservation.prepared && !ManualScanStartGate.sameRetainedPresentation(
                reservation.retainedJobId, state)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        JSONObject active = null;
        if (!activeId.isEmpty()) {
            // An unreadable retained job counts as absent; its owner check is then skipped and
            // mayRetirePresentation decides with a null job.
            try {
                active = ScanResultStore.readJob(app, activeId);
            } catch (Exception ignored) {
                active = null;
            }
            if (active != null && !sessionValuesMatch(
                    active, reservation.owner, reservation.fingerprint)) {
                throw new IllegalStateException("scan_owner_mismatch");
            }
        }
        // The presentation counts as connected only while the controller reports that exact job id
        // as active.
        boolean connected = !activeId.isEmpty()
                && HiddenPortalScanController.isActive(activeId);
        if (!ManualScanStartGate.mayRetirePresentation(state, active, connected)) {
            throw new ManualScanStartGate.Rejected(
                    "scan_manual_busy", "retained-presentation");
        }
        // Only the first validation snapshots the retained id; later calls compare against that
        // snapshot.
        if (!reservation.prepared) {
            reservation.retainedJobId = activeId;
            reservation.prepared = true;
        }
        return state;
    }

    /**
     * Three checks in a fixed order: the reservation is still current, its priority window holds
     * at the current elapsedRealtime (a monotonic clock that wall-clock changes do not move), and
     * the owner still matches.
     */
    private static void requireStartBinding(
            Context app, ManualScanStartGate.Reservation reservation) {
        START_GATE.requireCurrent(reservation);
        ManualScanStartGate.requirePriorityTime(
                reservation, SystemClock.elapsedRealtime());
        requireStartOwner(app, reservation);
    }

    /**
     * Both the license fingerprint and the owner/epoch snapshot must still match the reservation,
     * or scan_owner_mismatch is thrown.
     */
    private static void requireStartOwner(
            Context app, ManualScanStartGate.Reservation reservation) {
        if (!reservation.fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))
                || !AutoScanManager.sessionBindingMatchesSnapshot(
                app, reservation.owner, reservation.epoch, false)) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
    }

    /**
     * Fetches the coordination credentials for a reserved start and checks the binding before,
     * inside and after that fetch. A reservation that becomes invalid while the credentials are
     * fetched therefore never yields a binding. Any credential failure is reported as
     * scan_owner_mismatch. The returned binding keeps two callbacks for later re-checks and a
     * preparation store tied to this reservation.
     */
    static ScanCoordinationManager.ManualPreparationBinding captureCoordinationBinding(
            Context context, ManualScanStartGate.Reservation reservation) {
        Context app = context.getApplicationContext();
        requireStartBinding(app, reservation);
        final ScanCoordinationClient.Credentials[] credentials =
                new ScanCoordinationClient.Credentials[1];
        if (!AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    requireStartBinding(app, reservation);
                    try {
                        credentials[0] = ScanCoordinationManager.credentials(app);
                    } catch (Exception exception) {
                        throw new IllegalStateException("scan_owner_mismatch");
                    }
                    requireStartBinding(app, reservation);
                    return true;
                })) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        return new ScanCoordinationManager.ManualPreparationBinding(
                credentials[0], () -> requireStartBinding(app, reservation),
                () -> requireStartOwner(app, reservation))
                .withPreparationStore(new ScanManualPreparationStore(app, reservation));
    }

    /**
     * Deletes a job created for a reservation that never reached handoff. Runtime coordination for
     * the id is cleared first, outside any lock. handedOff is checked again under STATE_LOCK
     * because a concurrent start may have set it. The job is deleted only when it carries the
     * reservation's owner and fingerprint, and any failure leaves it in place.
     */
    static void discardUnstartedJob(
            Context context, ManualScanStartGate.Reservation reservation, String jobId) {
        if (reservation.handedOff || jobId == null || jobId.isEmpty()) return;
        ScanCoordinationRuntime.clear(jobId);
        Context app = context.getApplicationContext();
        AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        if (reservation.handedOff) return false;
                        try {
                            requireStartOwner(app, reservation);
                            JSONObject job = ScanResultStore.readJob(app, jobId);
                            if (!sessionValuesMatch(
                                    job, reservation.owner, reservation.fingerprint)) {
                                return false;
                            }
                            ScanResultStore.deleteJob(app, jobId);
                        } catch (Exception ignored) {
                            // Never delete through an unbound or mismatched owner.
                        }
                        return true;
                    }
                });
    }

    /**
     * Cancels by reservation id for a given owner and epoch; returns false when the session
     * binding is no longer current or the gate finds nothing to cancel.
     */
    static boolean cancelPreparation(
            Context context, String reservationId, String ownerKey, long epoch) {
        return AutoScanManager.runIfSessionBindingCurrent(
                context.getApplicationContext(), ownerKey, epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        return START_GATE.cancel(reservationId, ownerKey, epoch);
                    }
                });
    }

    /**
     * Closes whatever reservation the gate holds for this origin and returns it, or whatever the
     * gate returns when there is none.
     */
    static ManualScanStartGate.Reservation closePreparationOrigin(
            ManualScanStartGate.Origin origin) {
        synchronized (STATE_LOCK) {
            return START_GATE.closeOrigin(origin);
        }
    }

    /**
     * Origin-scoped cancel; returns the canceled reservation, or null when the binding is stale or
     * the gate's cancelOwned finds no match.
     */
    static ManualScanStartGate.Reservation cancelPreparation(
            Context context, String reservationId, String ownerKey, long epoch,
            ManualScanStartGate.Origin origin) {
        final ManualScanStartGate.Reservation[] canceled =
                new ManualScanStartGate.Reservation[1];
        AutoScanManager.runIfSessionBindingCurrent(
                context.getApplicationContext(), ownerKey, epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        canceled[0] = START_GATE.cancelOwned(
                                origin, reservationId, ownerKey, epoch);
                        return canceled[0] != null;
                    }
                });
        return canceled[0];
    }

    /**
     * Cancels this exact reservation object with no owner binding check, holding only STATE_LOCK.
     */
    static boolean cancelPreparation(ManualScanStartGate.Reservation reservation) {
        synchronized (STATE_LOCK) {
            return START_GATE.cancelExact(reservation);
        }
    }

    /**
     * Only a reservation that was canceled before its handoff has its preflight closed; null,
     * active or handed-off reservations are left alone.
     */
    static void closeAbandonedPreflight(ManualScanStartGate.Reservation reservation) {
        if (reservation != null && reservation.canceled && !reservation.handedOff) {
            ManualScanPreflight.cancel(reservation);
        }
    }

    /**
     * Completes a start that another component carries out by replacing the stored state with a
     * dismissal record that names the retained job and keeps the owner binding. The write is
     * durable, and handedOff is set only after it succeeds, so a storage failure leaves the
     * reservation eligible for discardUnstartedJob.
     */
    static void finishDelegatedStart(
            Context context, ManualScanStartGate.Reservation reservation) {
        Context app = context.getApplicationContext();
        requireStartBinding(app, reservation);
        if (!AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        validateStartLocked(app, reservation);
                        JSONObject dismissed = new JSONObject();
                        try {
                            dismissed.put("dismissed", true)
                                    .put("dismissedJobId", reservation.retainedJobId)
                                    .put("ownerKey", reservation.owner)
                                    .put("credentialFingerprint", reservation.fingerprint);
                            touchAndWriteDurablyLocked(app, dismissed);
                            reservation.handedOff = true;
                        } catch (Exception failure) {
                            throw new IllegalStateException(
                                    "scan_start_storage", failure);
                        }
                    }
                    return true;
                })) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
    }

    /**
     * Hands a created job to the stored state and, when that state is runnable, to WorkManager. It
     * returns false for a job owned by another session or already canceled. The durable write
     * comes before handedOff, and enqueue runs while STATE_LOCK is still held. Storage or enqueue
     * errors are rethrown as scan_start_storage.
     */
    static boolean start(
            Context context, String jobId, ManualScanStartGate.Reservation reservation) {
        Context app = context.getApplicationContext();
        requireStartBinding(app, reservation);
        return AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        validateStartLocked(app, reservation);
                        try {
                            JSONObject job = ScanResultStore.readJob(app, jobId);
                            if (!sessionValuesMatch(
                                    job, reservation.owner, reservation.fingerprint)
                                    || job.optBoolean("canceled", false)) {
                                return false;
                            }
                            JSONObject state = initialState(job);
                            touchAndWriteDurablyLocked(app, state);
                            reservation.handedOff = true;
                            // Example: a job with status "paused" becomes state "paused", which
                            // isWorkerRunnableStatus rejects, so it is stored but not enqueued. A
                            // job with an empty status becomes "queued" and is enqueued.
                            if (isWorkerRunnableStatus(state.optString("status", ""))) {
                                enqueue(app, jobId);
                            }
                            return true;
                        } catch (Exception exception) {
                            throw new IllegalStateException(
                                    "scan_start_storage", exception);
                        }
                    }
                });
    }

    /**
     * Same as the full form with no preparation verification.
     */
    static JSONObject createStartJob(
            Context context, ManualScanStartGate.Reservation reservation,
            JSONArray cases, boolean silent, boolean interactiveLogin,
            String purpose, ScanCoordinationManager.Preparation preparation) {
        return createStartJob(
                context, reservation, cases, silent, interactiveLogin, purpose, preparation, null);
    }

    /**
     * Creates the manual job in the store, then checks its owner, writes the start options and
     * hands the manual priority over. result[0] is set right after creation so the catch block can
     * undo it. If any later step throws, the priority is released, runtime coordination cleared
     * and the job deleted before scan_start_storage is rethrown.
     */
    static JSONObject createStartJob(
            Context context, ManualScanStartGate.Reservation reservation,
            JSONArray cases, boolean silent, boolean interactiveLogin,
            String purpose, ScanCoordinationManager.Preparation preparation,
            JSONObject manualPreparationVerification) {
        Context app = context.getApplicationContext();
        requireStartBinding(app, reservation);
        final JSONObject[] result = new JSONObject[1];
        if (!AutoScanManager.runIfSessionBindingCurrent(
                app, reservation.owner, reservation.epoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        validateStartLocked(app, reservation);
                        try {
                            JSONObject job = ScanResultStore.createManualJob(
                                    app, cases,
                                    preparation == null ? null : preparation.run,
                                    ScanCoordinationManager.deviceIdSnapshot(app));
                            result[0] = job;
                            if (!sessionValuesMatch(
                                    job, reservation.owner, reservation.fingerprint)) {
                                throw new IllegalStateException("scan_owner_mismatch");
                            }
                            job.put("silent", silent)
                                    .put("interactiveLogin", interactiveLogin)
                                    .put("purpose", purpose)
                                    .put("manualStartRequestId", reservation.requestId);
                            // An empty priority id is left out of the job rather than stored as
                            // "".
                            if (!reservation.manualPriorityId.isEmpty()) {
                                job.put("manualPriorityId", reservation.manualPriorityId);
                            }
                            if (manualPreparationVerification != null) {
                                // The verification object is copied through its JSON text, so
                                // later changes to the caller's object do not reach the stored
                                // job.
                                job.put("manualPreparationVerifiedSources",
                                        new JSONObject(manualPreparationVerification.toString()));
                            }
                            if (preparation != null) {
                                job.put("coordinationRunId", preparation.runId)
                                        .put("coordinationMode", preparation.mode);
                            }
                            ScanResultStore.updateJob(app, job);
                            ScanManualPriority.handoff(
                                    app, reservation.manualPriorityId, job,
                                    preparation != null ? preparation.run : null);
                        } catch (Exception exception) {
                            JSONObject created = result[0];
                            if (created != null) {
                                String id = created.optString("jobId", "");
                                ScanManualPriority.cancelUnstarted(
                                        app, reservation.manualPriorityId,
                                        reservation.owner, reservation.epoch, id);
                                ScanCoordinationRuntime.clear(id);
                                try { ScanResultStore.deleteJob(app, id); }
                                catch (Exception ignored) { /* cleanup */ }
                            }
                            throw new IllegalStateException(
                                    "scan_start_storage", exception);
                        }
                    }
                    return true;
                })) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        return result[0];
    }

    /**
     * Resuming after a login uses the same path and checks as a plain resume.
     */
    static boolean resumeAfterLogin(Context context, String jobId) {
        return resume(context, jobId);
    }

    /**
     * Resumes the retained job for a coordinated control only when the control is accepted and
     * still matches the retained state, job and controller activity. The owner and epoch come from
     * the control, with -1 when no epoch is given. AutoScanManager.class is locked outside
     * STATE_LOCK here. Any exception, including scan_start_superseded from
     * enqueueResumedJobLocked, yields false.
     */
    static boolean resumeAcceptedCoordinatedControl(
            Context context, JSONObject control, JSONObject snapshot) {
        if (!ScanCoordinatedResume.accepted(control, snapshot)) return false;
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            return AutoScanManager.runIfSessionBindingCurrent(
                    app, control.optString("owner", ""),
                    control.optLong("epoch", -1L), false, () -> {
                synchronized (STATE_LOCK) {
                    try {
                        JSONObject state = read(app);
                        String id = state.optString("jobId", "");
                        JSONObject job = ScanResultStore.readJob(app, id);
                        if (!ScanCoordinatedResume.retained(
                                control, snapshot, state, job,
                                HiddenPortalScanController.isActive(id))) return false;
                        String owner = control.optString("owner", "");
                        String fingerprint = NativeLicenseGate
                                .credentialFingerprint(app);
                        if (!stateSessionMatches(state, owner, fingerprint)
                                || !sameSession(job, state)
                                || !sessionValuesMatch(job, owner, fingerprint)) {
                            return false;
                        }
                        // The coordination state cache is invalidated before the job is queued, so
                        // readers do not keep a pre-resume view.
                        ScanCoordinationManager.invalidateStateCache();
                        enqueueResumedJobLocked(app, id, job, state);
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        }
    }

    /**
     * The target is the requested id or, when blank, the retained one, and it must equal the
     * stored job id. The state and the job must share the active owner and fingerprint, the job's
     * checkpoint must not be sealed, and cases must remain. Example: 5 cases, index 3 and status
     * "paused" are enqueued, while index 5 returns false. After the lock is released, the job's
     * owner is checked once more against the live session; on a mismatch the job is canceled and
     * false returned.
     */
    static boolean resume(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        JSONObject job;
        String id;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            id = selectedJobId(jobId, state);
            if (id.isEmpty() || !id.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return false;
            try {
                job = ScanResultStore.readJob(app, id);
                if (!sameSession(job, state)
                        || !sessionValuesMatch(job, ownerKey, fingerprint)
                        || ScanPartialCheckpoint.sealed(job)) return false;
                int total = caseCount(job);
                // A negative stored index is treated as 0.
                int index = Math.max(0, job.optInt("index", 0));
                // The state's status wins; the job's status is used only when the state has none.
                String sessionStatus = normalizedStatus(
                        state.optString("status", job.optString("status", "")));
                if (!isResumableStatus(sessionStatus) || index >= total) return false;
                enqueueResumedJobLocked(app, id, job, state);
            } catch (Exception ignored) {
                return false;
            }
        }
        if (!sessionMatches(app, job)) {
            cancel(app, id);
            return false;
        }
        return true;
    }

    /**
     * Caller holds STATE_LOCK. The resume is refused while worker readers are blocked or after an
     * account switch stopped the job. The job is written before the state; the old summary is
     * removed so a previous final result is not shown for the resumed run. This state write is
     * non-durable because enqueue writes the queued intent durably right after.
     */
    private static void enqueueResumedJobLocked(
            Context app, String id, JSONObject job, JSONObject state)
            throws Exception {
        if (ScanWorkerProcessMutex.readersBlocked()
                || job.optBoolean("accountSwitchStopped", false)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        job.put("status", "queued").put("loginSource", "")
                .put("canceled", false);
        ScanResultStore.updateJob(app, job);
        state.put("pendingLoginSource", "")
                .put("status", "queued").put("phase", "queued")
                .put("running", true).put("resumable", false)
                .put("terminal", false).put("completed", false)
                .put("canceled", false).put("loginRequired", false)
                .put("message", "Reanudando actualizacion...")
                .put("error", "");
        state.remove("summary");
        copyJobProgress(state, job);
        touchAndWriteLocked(app, state);
        enqueue(app, id);
    }

    /**
     * Lets the worker go on only while the stored job is this one, belongs to the active owner,
     * and has a status that is runnable but not "pausing".
     */
    static boolean mayRun(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            return jobId.equals(state.optString("jobId", ""))
                    && stateSessionMatches(state, ownerKey, fingerprint)
                    && isWorkerRunnableStatus(
                    normalizedStatus(state.optString("status", "")));
        }
    }

    /**
     * Reports whether a manual- job of the active owner still waits for a worker pickup, as
     * ManualScanPickupFence judges it. Any read failure counts as no pending worker.
     */
    static boolean hasPendingWorker(Context context) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKeySnapshot(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            String id = state.optString("jobId", "");
            if (!id.startsWith("manual-")
                    || !stateSessionMatches(state, ownerKey, fingerprint)) {
                return false;
            }
            try {
                return ManualScanPickupFence.pending(
                        state, ScanResultStore.readJob(app, id),
                        ownerKey, fingerprint);
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Reads the raw stored JSON (defaulting to "{}") and passes it, with controller and gate
     * activity, to the drain inspector under STATE_LOCK. Unlike read, a stored value that cannot
     * be parsed throws here rather than being treated as empty.
     */
    static void inspectAccountSwitchDrain(
            Context context, AccountSwitchDrainState drain)
            throws Exception {
        synchronized (STATE_LOCK) {
            String raw = context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(STATE, "{}");
            JSONObject state = new JSONObject(raw == null || raw.isEmpty() ? "{}" : raw);
            drain.inspectManual(
                    state, HiddenPortalScanController.hasActiveScan(),
                    START_GATE.isReserved());
        }
    }

    /**
     * Cancels a reservation in the gate for an account switch under STATE_LOCK and returns what
     * the gate reports.
     */
    static ManualScanStartGate.Reservation stopPreparationForAccountSwitch(
            String ownerKey, long switchEpoch, String requestId) {
        synchronized (STATE_LOCK) {
            return START_GATE.cancelForAccountSwitch(
                    ownerKey, switchEpoch, requestId);
        }
    }

    static void reconcileAccountSwitchReader(
            Context context, String ownerKey, String fingerprint)
            throws Exception {
        reconcileAccountSwitchReader(context, ownerKey, fingerprint, false);
    }

    /**
     * Before an account switch, settles the stored reader so it no longer counts as running. It
     * refuses while a start is reserved or a scan is active. A state with no job and no pending
     * scan needs nothing. On an owner mismatch the destination side returns quietly and the source
     * side throws SecurityException. A non-terminal reader job blocks the switch; otherwise the
     * state is marked not running, not resumable and reader-terminal, a non-terminal status
     * becomes "canceled", and the result is committed durably.
     */
    static void reconcileAccountSwitchReader(
            Context context, String ownerKey, String fingerprint, boolean destination)
            throws Exception {
        synchronized (STATE_LOCK) {
            if (START_GATE.isReserved()
                    || HiddenPortalScanController.hasActiveScan()) {
                throw new IllegalStateException("account_switch_work_pending");
            }
            JSONObject state = read(context);
            if (state.optString("jobId", "").isEmpty()
                    && !AccountSwitchReadiness.pendingScan(state)) return;
            if (!stateSessionMatches(state, ownerKey, fingerprint)) {
                if (destination) return;
                throw new SecurityException("scan_owner_mismatch");
            }
            JSONObject reader = state.optString("jobId", "").isEmpty()
                    ? null
                    : ScanResultStore.readJobIfExists(
                    context, state.getString("jobId"));
            if (reader != null && !ManualScanStartGate.terminalReader(reader)) {
                throw new IllegalStateException("account_switch_work_pending");
            }
            state.put("running", false).put("resumable", false)
                    .put("readerTerminal", true)
                    .put("coordinationSyncPending", false);
            if (!ManualScanStartGate.terminalReader(state)) {
                state.put("status", "canceled").put("phase", "canceled");
            }
            touchAndWriteDurablyLocked(context, state);
        }
    }

    /**
     * Runs the action under STATE_LOCK, so no manual state change can slip between the idle check
     * and the action. The action's own exceptions propagate to the caller.
     */
    static <T> T whileAccountSwitchIdle(
            Context context, AccountTransitionGate.Action<T> action)
            throws Exception {
        synchronized (STATE_LOCK) {
            JSONObject state = read(context.getApplicationContext());
            if (START_GATE.isReserved()
                    || HiddenPortalScanController.hasActiveScan()
                    || AccountSwitchReadiness.pendingScan(state)
                    || (!state.optString("jobId", "").isEmpty()
                    && !ManualScanStartGate.terminalReader(state))) {
                throw new IllegalStateException(
                        "Termina o cancela el trabajo pendiente y sincroniza "
                                + "sus resultados antes de cambiar de cuenta.");
            }
            return action.run();
        }
    }

    /**
     * Records that the given WorkManager request has taken the job.
     */
    static boolean bindWorkerIntent(
            Context context, JSONObject job, String workId) {
        return updateWorkerIntent(context, job, workId, false);
    }

    /**
     * Records that the given request has given the job back for another pickup.
     */
    static boolean yieldWorkerToPickup(
            Context context, JSONObject job, String workId) {
        return updateWorkerIntent(context, job, workId, true);
    }

    /**
     * Lets ManualScanPickupFence update the in-memory state for a bind or a yield. A successful
     * yield is always written durably. A successful bind is written only when no worker id was
     * stored before, so binding again does not rewrite the state. JSON errors become
     * scan_manual_work_intent.
     */
    private static boolean updateWorkerIntent(
            Context context, JSONObject job, String workId, boolean yield) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKeySnapshot(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            try {
                String previousWorker = state.optString("manualWorkerWorkId", "");
                boolean bound = yield
                        ? ManualScanPickupFence.yield(
                        state, job, workId, ownerKey, fingerprint)
                        : ManualScanPickupFence.bind(
                        state, job, workId, ownerKey, fingerprint);
                if (bound && (yield || previousWorker.isEmpty())) {
                    touchAndWriteDurablyLocked(app, state);
                }
                return bound;
            } catch (JSONException failure) {
                throw new IllegalStateException(
                        "scan_manual_work_intent", failure);
            }
        }
    }

    /**
     * Checks only the job id and a runnable status, with no owner check; isWorkerRunnableStatus
     * normalizes the raw status itself.
     */
    static boolean mayStartController(Context context, String jobId) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            return jobId.equals(state.optString("jobId", "")) && isWorkerRunnableStatus(
                    state.optString("status", ""));
        }
    }

    /**
     * Moves the job and the state to "running" when the worker actually starts. A job the user
     * paused meanwhile is refused even if the state still reads runnable. Any read or write
     * failure returns false and leaves both unchanged. The state write is non-durable.
     */
    static boolean markRunning(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (!jobId.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return false;
            String status = normalizedStatus(state.optString("status", ""));
            if (!isWorkerRunnableStatus(status)) return false;
            try {
                JSONObject job = ScanResultStore.readJob(app, jobId);
                if (!sameSession(job, state)
                        || !sessionValuesMatch(job, ownerKey, fingerprint)
                        || job.optBoolean("canceled", false)
                        || "paused".equals(
                        normalizedStatus(job.optString("status", "")))) return false;
                job.put("status", "running")
                        .put("canceled", false);
                ScanResultStore.updateJob(app, job);
                state.put("status", "running")
                        .put("phase", "running")
                        .put("running", true).put("resumable", false)
                        .put("terminal", false)
                        .put("message", "Actualizando expedientes...")
                        .put("error", "");
                copyJobProgress(state, job);
                touchAndWriteLocked(app, state);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Writes "pausing" first, then asks the live controller to pause. If no controller takes the
     * request, the unique work is canceled and the job is marked paused directly.
     */
    static boolean pause(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        String id;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            id = selectedJobId(jobId, state);
            if (id.isEmpty() || !id.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return false;
            String status = normalizedStatus(state.optString("status", ""));
            // Allowed from any running status except "pausing", and also from "login-required".
            // Example: "queued" passes, "pausing" returns false, "login-required" passes although
            // it is not a running status.
            if ((!isRunningStatus(status) || "pausing".equals(status))
                    && !"login-required".equals(status)) return false;
            try {
                state.put("status", "pausing")
                        .put("phase", "pausing")
                        .put("running", true).put("resumable", false)
                        .put("message", "Pausando actualizacion...")
                        .put("error", "");
                touchAndWriteLocked(app, state);
            } catch (Exception ignored) {
                return false;
            }
        }
        if (HiddenPortalScanController.pause(id)) return true;
        WorkManager.getInstance(app).cancelUniqueWork(workName(id));
        return markPausedWithoutController(app, id, ownerKey, fingerprint);
    }

    /**
     * Checks eligibility under STATE_LOCK, calls the controller without holding the lock, and then
     * records the skip in a second locked section.
     */
    static boolean skipCurrentCase(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        String id;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            id = selectedJobId(jobId, state);
            if (id.isEmpty() || !id.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)
                    || !isRunningStatus(normalizedStatus(state.optString("status", "")))) {
                return false;
            }
        }
        if (!HiddenPortalScanController.skipCurrent(id)) return false;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            // If another job took over while the lock was released, the skip has already happened,
            // so true is returned without writing.
            if (!id.equals(state.optString("jobId", ""))) return true;
            try {
                state.put("status", "running")
                        .put("phase", "skipping")
                        .put("running", true)
                        .put("message", "Saltando expediente...")
                        .put("error", "");
                touchAndWriteLocked(app, state);
            } catch (Exception ignored) {
            }
            return true;
        }
    }

    /**
     * Moves the state to login-required: not running, resumable, with the lower-cased source
     * queued for an interactive login. If the job cannot be read, copyJobProgress throws before
     * the write and the whole update is dropped.
     */
    static void markLoginRequired(Context context, String jobId, String source) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (!jobId.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return;
        try {
            String normalizedSource = source == null
                    ? "" : source.trim().toLowerCase(Locale.ROOT);
            state.put("pendingLoginSource", normalizedSource)
                    .put("loginSource", normalizedSource)
                    .put("status", "login-required")
                    .put("phase", "login-required")
                    .put("running", false).put("resumable", true)
                    .put("terminal", false).put("loginRequired", true)
                    .put("message", "La sesion judicial requiere iniciar sesion.");
            copyJobProgress(state, ScanResultStore.readJob(app, jobId));
            touchAndWriteLocked(app, state);
        } catch (Exception ignored) {
        }
        }
    }

    /**
     * Has no owner check; a state without an interactiveLogin flag counts as interactive.
     */
    static boolean hasPendingInteractiveLogin(Context context) {
        synchronized (STATE_LOCK) {
            JSONObject state = read(context.getApplicationContext());
            return !state.optString("pendingLoginSource", "").isEmpty()
                    && state.optBoolean("interactiveLogin", true);
        }
    }

    /**
     * Hands out at most one pending login request. If the stored owner is not the active one, the
     * retained job is canceled and an empty object returned. The policy decides whether a login
     * may be launched now. pendingLoginSource is cleared when the request is handed out, so the
     * next call gets an empty object until a new login is required.
     */
    static JSONObject takePendingLogin(Context context, boolean appInForeground) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            String source = state.optString("pendingLoginSource", "");
            boolean ownerMatches = stateSessionMatches(state, ownerKey, fingerprint);
            if (!ownerMatches) {
                String id = state.optString("jobId", "");
                if (!id.isEmpty()) cancelLocked(app, id);
                return new JSONObject();
            }
            if (source.isEmpty() || !ManualScanPolicy.mayLaunchInteractiveLogin(
                    state.optBoolean("interactiveLogin", true), appInForeground, ownerMatches)) {
                return new JSONObject();
            }
            JSONObject request = new JSONObject();
        try {
            request.put("jobId", state.optString("jobId", ""));
            request.put("source", source);
            request.put("ownerKey", state.optString("ownerKey", ""));
            request.put("credentialFingerprint", state.optString("credentialFingerprint", ""));
                state.put("pendingLoginSource", "");
                touchAndWriteLocked(app, state);
                return request;
            } catch (Exception exception) {
                return new JSONObject();
            }
        }
    }

    /**
     * Clears the pending source for this job once its login screen is shown; there is no owner
     * check.
     */
    static void markLoginLaunched(Context context, String jobId) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (!jobId.equals(state.optString("jobId", ""))) return;
            try {
                state.put("pendingLoginSource", "");
                touchAndWriteLocked(app, state);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Marks the job queued with a message, the default one when message is null. It does nothing
     * while the state is paused, pausing or terminal, so a late queued notice cannot undo a pause
     * or a finish. A canceled job keeps its own status, but the state is still set to queued.
     */
    static void markQueued(Context context, String jobId, String message) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (!jobId.equals(state.optString("jobId", ""))) return;
            String stateStatus = normalizedStatus(state.optString("status", ""));
            if ("paused".equals(stateStatus)
                    || "pausing".equals(stateStatus)
                    || isTerminalStatus(stateStatus)) return;
            try {
                JSONObject job = ScanResultStore.readJob(app, jobId);
                if (!job.optBoolean("canceled", false)) {
                    job.put("status", "queued");
                    ScanResultStore.updateJob(app, job);
                }
                state.put("status", "queued")
                        .put("phase", "queued")
                        .put("running", true).put("resumable", false)
                        .put("terminal", false)
                        .put("message", message == null
                                ? "El escaneo continuara en segundo plano." : message)
                        .put("error", "");
                copyJobProgress(state, job);
                touchAndWriteLocked(app, state);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * For the current job, copies the event's fields into the state, then takes the novelty counts
     * from the job, so the stored job wins over the event. Any failure leaves the state unwritten,
     * but the decorated event is still returned and the foreground notification is updated outside
     * the lock.
     */
    static JSONObject recordProgress(Context context, String jobId, JSONObject event) {
        Context app = context.getApplicationContext();
        JSONObject result;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (jobId.equals(state.optString("jobId", ""))) {
                try {
                    copyEventProgress(state, event);
                    try {
                        JSONObject job = ScanResultStore.readJob(app, jobId);
                        copyJobNovelty(state, job);
                    } catch (Exception ignored) {
                    }
                    // The status comes from the event's status, else its phase, else "running".
                    // Example: {phase:"case"} gives "case", a null event gives "running", and
                    // {status:" Login-Required "} gives "login-required", which sets running false
                    // and resumable true.
                    String status = normalizedStatus(
                            event == null ? "" : event.optString(
                                    "status", event.optString("phase", "running")));
                    if (status.isEmpty()) status = "running";
                    state.put("status", status)
                            .put("phase", event == null
                                    ? status : event.optString("phase", status));
                    boolean loginRequired =
                            "login-required".equals(status);
                    state.put("running", !loginRequired)
                            .put("resumable", loginRequired)
                            .put("terminal", false)
                            .put("loginRequired", loginRequired);
                    touchAndWriteLocked(app, state);
                } catch (Exception ignored) {
                }
            }
            result = decorateEventLocked(app, jobId, event, state);
        }
        ManualScanWorker.updateForegroundNotification(app, jobId, result);
        return result;
    }

    /**
     * Runs the action under STATE_LOCK only while the stored state still presents the same job for
     * the same session; otherwise it returns false without running it.
     */
    static boolean runIfTerminalPresentationCurrent(
            Context context, JSONObject presentation,
            AutoScanManager.SessionBindingAction action) {
        synchronized (STATE_LOCK) {
            if (!terminalPresentationMatches(
                    read(context.getApplicationContext()), presentation)) {
                return false;
            }
            return action.run();
        }
    }

    /**
     * True when both objects exist, the event's jobId is non-empty and equals the stored one, and
     * ownerKey and credentialFingerprint are equal on both.
     */
    static boolean terminalPresentationMatches(JSONObject state, JSONObject event) {
        return state != null
                && event != null
                && !event.optString("jobId", "").isEmpty()
                && event.optString("jobId", "").equals(state.optString("jobId", ""))
                && sameSession(event, state);
    }

    /**
     * Records a finish and dispatches any notification at once, with no session binding.
     */
    static JSONObject recordFinished(
            Context context, String jobId, JSONObject event) {
        return recordFinished(context, jobId, event, null, null, "");
    }

    /**
     * Writes the finished summary into the state and decides on a notification while holding
     * STATE_LOCK. The notification itself and the activity-outbox terminal call run afterwards,
     * either at once or through the caller's deferred list.
     */
    static JSONObject recordFinished(
            Context context, String jobId, JSONObject event,
            List<Runnable> deferredNotifications,
            AutoScanManager.SessionBinding notificationBinding,
            String notificationFingerprint) {
        Context app = context.getApplicationContext();
        JSONObject result;
        String notificationOwner = "";
        JSONObject noveltySummary = null;
        JSONObject novelty = null; int noveltyCount = 0;
        boolean finalPending = false;
        boolean noveltyPending = false;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            JSONObject presented = event == null ? new JSONObject() : event;
            // Only the current job's finish changes the stored state; for any other id the event
            // is just decorated.
            if (jobId.equals(state.optString("jobId", ""))) {
                try {
                    // The summary is a copy, so the caller's event is never changed.
                    JSONObject summary = event == null ? new JSONObject()
                            : new JSONObject(event.toString());
                    JSONObject job = null;
                    boolean coordinated = false;
                    try {
                        job = ScanResultStore.readJob(app, jobId);
                        copyJobNovelty(summary, job);
                        String runId = job.optString("coordinationRunId", "");
                        // A job with a coordinationRunId counts as coordinated, which turns off
                        // both local notifications below.
                        coordinated = !runId.isEmpty();
                        if (coordinated) {
                            summary.put("coordinationRunId", runId)
                                    .put("coordinatedPortal", true);
                            ScanPresentationIdentity.copy(summary, job);
                        }
                    } catch (Exception missing) {
                        // Without a readable job, fall back to the novelty kept in the state.
                        copyEventNovelty(summary, state);
                    }
                    // A summary without a status counts as "failed".
                    String status = normalizedStatus(summary.optString("status", "failed"));
                    // completedAt is stamped in UTC only for terminal statuses that lack one.
                    if (isTerminalStatus(status)
                            && summary.optString("completedAt", "").isEmpty()) {
                        summary.put("completedAt", isoNow());
                    }
                    // Event counters go into the state, and then any counters the summary lacks
                    // are filled from the state, so the summary always carries all six progress
                    // fields.
                    copyEventProgress(state, summary);
                    ScanPresentationIdentity.copy(state, summary);
                    copyMissingProgress(summary, state);
                    state.put("status", status)
                            .put("phase", status)
                            .put("running", false);
                    // An operational failure is recorded only when the state and job share a
                    // session and terminalOperationalFailure holds. Otherwise the failure fields
                    // are cleared from both the state and the summary.
                    boolean operationalFailure = sameSession(state, job)
                            && terminalOperationalFailure(jobId, summary, job);
                    copyOperationalFailure(
                            state, operationalFailure ? summary : null);
                    if (!operationalFailure) copyOperationalFailure(summary, null);
                    boolean finishedResumable = !operationalFailure
                            && finishedResumable(jobId, summary, job);
                    state.put("resumable", finishedResumable);
                    // Operational failures and recovery readers both mark the reader terminal.
                    boolean readerTerminal = operationalFailure
                            || terminalRecoveryReader(jobId, job);
                    state.put("readerTerminal", readerTerminal);
                    summary.put("readerTerminal", state.getBoolean("readerTerminal"));
                    summary.put("resumable", state.getBoolean("resumable"));
                    state.put("terminal", isTerminalStatus(status))
                            .put("completed", "completed".equals(status))
                            .put("canceled", "canceled".equals(status))
                            .put("loginRequired", "login-required".equals(status))
                            .put("summary", summary);
                    boolean terminalChange = "completed".equals(status)
                            || "partial".equals(status);
                    boolean auditableFinal = ScanFinalNotificationPolicy
                            .isManualFinalStatus(status);
                    // Once a finish has been handled, both policies get alreadySent true, so a
                    // repeated finish event posts nothing more.
                    boolean alreadySent = state.optBoolean("noveltyNotificationHandled", false);
                    int movements = Math.max(0, summary.optInt("newMovements", 0));
                    boolean appInForeground = PelbeFenApplication.isAppInForeground();
                    String ownerKey = state.optString("ownerKey", "");
                    boolean notifyFinalResult = notifyFinalResultForOwner(app, ownerKey);
                    String purpose = job == null ? "" : job.optString("purpose", "");
                    if (purpose.isEmpty()) {
                        purpose = summary.optString("purpose", state.optString("purpose", ""));
                    }
                    // A library-update purpose (job first, then summary, then state) suppresses
                    // the novelty notice and hides its counts.
                    boolean libraryUpdate = !coordinated
                            && "library-update".equals(purpose);
                    boolean postFinal = !coordinated && ScanFinalNotificationPolicy
                            .shouldPostManualFinal(
                                    status, notifyFinalResult,
                                    notifyFinalModeForOwner(app, ownerKey),
                                    appInForeground, alreadySent);
                    // The novelty notice is considered only when the owner has turned off
                    // final-result notices, so at most one kind can be chosen.
                    boolean postNovelty = !notifyFinalResult && !coordinated
                            && !libraryUpdate
                            && ManualScanNoveltyPolicy.shouldPostSystemNotification(
                            status, movements, appInForeground, alreadySent);
                    // The handled flag is set only once, for completed, partial or auditable final
                    // statuses, and records whether anything was posted.
                    if ((terminalChange || auditableFinal) && !alreadySent) {
                        state.put("noveltyNotificationHandled", true);
                        state.put("noveltyNotificationSent", postNovelty || postFinal);
                    }
                    JSONObject caseCounts = summary.optJSONObject("noveltyCaseCounts");
                    if (caseCounts == null) caseCounts = new JSONObject();
                    else caseCounts = new JSONObject(caseCounts.toString());
                    JSONObject presentedSummary = new JSONObject(summary.toString());
                    // For library updates the shown summary loses its novelty fields and marks its
                    // counts as unconfirmed, while the stored summary keeps them.
                    if (libraryUpdate) {
                        presentedSummary.put("noveltyCountsConfirmed", false);
                        presentedSummary.remove("noveltyCases");
                        presentedSummary.remove("newMovements");
                        presentedSummary.remove("noveltyCaseCounts");
                    }
                    // A terminal status is committed durably; other statuses (interrupted,
                    // login-required and the like) use a non-durable apply.
                    if (isTerminalStatus(status)) touchAndWriteDurablyLocked(app, state);
                    else touchAndWriteLocked(app, state);
                    notificationOwner = ownerKey;
                    novelty = caseCounts;
                    noveltySummary = presentedSummary;
                    noveltyCount = movements;
                    finalPending = postFinal;
                    noveltyPending = postNovelty;
                    presented = summary;
                } catch (Exception ignored) {
                }
            }
            result = decorateEventLocked(app, jobId, presented, state);
        }
        String ownerForNotification = notificationOwner;
        JSONObject summaryForNotification = noveltySummary;
        boolean pendingFinal = finalPending;
        boolean pendingNovelty = noveltyPending;
        int movementsForNotification = noveltyCount;
        JSONObject caseCountsForNotification = novelty;
        // A final-result notice takes priority; the novelty notice is shown only when no final
        // notice is due.
        Runnable action = () -> {
            if (pendingFinal) {
                PelbeFenNotificationStore.showScanFinished(
                        app, ownerForNotification, "manual", summaryForNotification);
            } else if (pendingNovelty) {
                PelbeFenNotificationStore.showNovelty(
                        app, ownerForNotification, movementsForNotification,
                        caseCountsForNotification, "all",
                        summaryForNotification == null ? "" : summaryForNotification.optString(
                                "coordinationRunId", ""));
            }
        };
        // With a binding, the notice runs only through the manual-session guard; the outbox
        // terminal call always follows, even when nothing was posted or the job was not current.
        Runnable dispatch = () -> {
            if (notificationBinding == null) action.run();
            else PelbeFenNotificationStore.runForManualSession(
                    app, notificationBinding, notificationFingerprint, action);
            ManualActivityOutbox.terminal(app, jobId);
        };
        // A deferred list lets the caller run the notices after releasing its own locks and mutex,
        // as reconcileWorkerState does.
        if (deferredNotifications == null) dispatch.run();
        else deferredNotifications.add(dispatch);
        return result;
    }

    /**
     * Resumable means not a recovery reader, not an operational failure, a resumable status and
     * unprocessed cases. Example: "paused" with processed 3 of total 5 is true, processed 5 is
     * false, and without processed the index is used.
     */
    static boolean finishedResumable(
            String jobId, JSONObject summary, JSONObject job) {
        return !terminalRecoveryReader(jobId, job)
                && !terminalOperationalFailure(jobId, summary, job)
                && isResumableStatus(summary.optString("status", "failed"))
                && summary.optInt("processed", summary.optInt("index", 0))
                < summary.optInt("total", 0);
    }

    /**
     * The job must match the id, be recoverable or saved in the cloud commit recovery, and be a
     * terminal reader.
     */
    static boolean terminalRecoveryReader(String jobId, JSONObject job) {
        return job != null && jobId.equals(job.optString("jobId", ""))
                && ScanCloudCommitRecovery.recoverableOrSaved(job)
                && ManualScanStartGate.terminalReader(job);
    }

    /**
     * Requires matching job ids, a Boolean true operationalFailure (the string "true" does not
     * count), status failed or error, stage session-recovery, and a failureSource of pjn, mev or
     * eje equal to source. At least one case in the job must also come from that portal. Example:
     * failureSource "mev" with a job holding one "mev" case gives true; with no "mev" case it
     * gives false.
     */
    private static boolean terminalOperationalFailure(
            String jobId, JSONObject summary, JSONObject job) {
        if (jobId == null || jobId.isEmpty() || summary == null || job == null
                || !jobId.equals(summary.optString("jobId", ""))
                || !jobId.equals(job.optString("jobId", ""))
                || !Boolean.TRUE.equals(summary.opt("operationalFailure"))
                || (!"failed".equals(
                normalizedStatus(summary.optString("status", "")))
                && !"error".equals(
                normalizedStatus(summary.optString("status", ""))))
                || !"session-recovery".equals(
                summary.optString("failureStage", ""))) {
            return false;
        }
        String source = summary.optString("failureSource", "");
        if ((!"pjn".equals(source)
                && !"mev".equals(source)
                && !"eje".equals(source))
                || !source.equals(summary.optString("source", ""))) return false;
        JSONArray cases = job.optJSONArray("cases");
        for (int index = 0; cases != null && index < cases.length(); index++) {
            JSONObject item = cases.optJSONObject(index);
            if (item != null && source.equals(item.optString("source", ""))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes the three failure keys from the target, then copies those present in the summary; a
     * null summary simply clears them.
     */
    private static void copyOperationalFailure(
            JSONObject target, JSONObject summary) throws Exception {
        for (String key : new String[]{
                "operationalFailure", "failureStage", "failureSource"}) {
            target.remove(key);
            if (summary != null && summary.has(key)) {
                target.put(key, summary.get(key));
            }
        }
    }

    /**
     * For recovery readers, succeeded and failed are clamped to 0 through min(case count, index);
     * for example 4 cases, index 3 and succeeded 5 give 3. Otherwise the larger of the state and
     * job counts is used, except that a failed cloud finalization shows succeeded as 0. Skipped is
     * always the larger of the two.
     */
    static void copyPublicReadCounts(
            JSONObject result, JSONObject state, JSONObject job) throws Exception {
        if (terminalRecoveryReader(state.optString("jobId", ""), job)) {
            int total = Math.max(0, Math.min(caseCount(job), job.optInt("index", 0)));
            result.put("succeeded", Math.max(0, Math.min(
                    total, job.optInt("succeeded", 0))));
            result.put("failed", Math.max(0, Math.min(
                    total, job.optInt("failed", 0))));
        } else {
            boolean invalidatedFinalization = job != null
                    && job.optBoolean("nativeCloudFinalizationFailed", false);
            result.put("succeeded", invalidatedFinalization
                    ? 0 : Math.max(state.optInt("succeeded", 0),
                    job == null ? 0 : job.optInt("succeeded", 0)));
            result.put("failed", Math.max(
                    state.optInt("failed", 0),
                    job == null ? 0 : job.optInt("failed", 0)));
        }
        result.put("skipped", Math.max(
                state.optInt("skipped", 0),
                job == null ? 0 : job.optInt("skipped", 0)));
    }

    /**
     * Adds a case's new movements to the in-memory state only; the caller writes it. Only manual-
     * and coord- jobs count, and only the first report per case key is kept. Example: counts {a:2}
     * plus case b with 3 gives noveltyCases 2, newMovements 5 and returns 3, while reporting b
     * again returns 0.
     */
    static int recordCaseNovelty(
            JSONObject state, JSONObject caseState, JSONObject verifiedCase) {
        if (state == null) return 0;
        String id = state.optString("jobId", "");
        if (!id.startsWith("manual-")
                && !id.startsWith("coord-")) return 0;
        int movements = ManualScanNoveltyPolicy.newMovementCount(caseState, verifiedCase);
        if (movements <= 0) return 0;
        String key = noveltyCaseKey(caseState);
        if (key.isEmpty()) return 0;
        try {
            JSONObject counts = state.optJSONObject("noveltyCaseCounts");
            if (counts == null) counts = new JSONObject();
            if (counts.has(key)) return 0;
            JSONObject item = new JSONObject();
            String title = caseState == null ? "" : caseState.optString("title", "").trim();
            item.put("title", title.isEmpty() ? "Expediente" : title);
            item.put("count", movements);
            counts.put(key, item);
            state.put("noveltyCaseCounts", counts);
            state.put("noveltyCases", counts.length());
            // newMovements is rebuilt from all entries, with negative counts taken as 0, rather
            // than added to, so repeated calls cannot drift.
            int canonicalTotal = 0;
            Iterator<String> keys = counts.keys();
            while (keys.hasNext()) {
                JSONObject entry = counts.optJSONObject(keys.next());
                if (entry != null) canonicalTotal += Math.max(0, entry.optInt("count", 0));
            }
            state.put("newMovements", canonicalTotal);
            return movements;
        } catch (Exception exception) {
            return 0;
        }
    }

    /**
     * Decorates an event against the current stored state under STATE_LOCK.
     */
    static JSONObject decorateEvent(Context context, String jobId, JSONObject event) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) { return decorateEventLocked(app, jobId, event, read(app)); }
    }

    /**
     * Requests a background reconciliation, which may be skipped, and returns the current public
     * state without waiting; changes made by that reconciliation appear on a later read.
     */
    static JSONObject getState(Context context) {
        requestStateReconciliation(context.getApplicationContext());
        return readPublicState(context.getApplicationContext());
    }

    /**
     * Builds a diagnostic view of why a start was refused. The gate and worker flags are filled in
     * for any session; the retained-job details only when the state belongs to this owner. An
     * unreadable job is shown as "unavailable". A stale binding or any error gives an empty or
     * partial snapshot.
     */
    static JSONObject startRejectionSnapshot(
            Context context, AutoScanManager.SessionBinding session) {
        JSONObject snapshot = new JSONObject();
        if (session == null) return snapshot;
        Context app = context.getApplicationContext();
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        AutoScanManager.runIfSessionBindingCurrent(
                app, session.ownerKey, session.accountEpoch, false, () -> {
                    synchronized (STATE_LOCK) {
                        try {
                            JSONObject state = read(app);
                            snapshot.put("manualReserved", START_GATE.isReserved())
                                    .put("manualWorkerActive",
                                            ManualScanWorker.isRunActive());
                            if (!stateSessionMatches(
                                    state, session.ownerKey, fingerprint)) return true;
                            String id = state.optString("jobId", "");
                            snapshot.put("manualRetained", !id.isEmpty())
                                    .put("manualBlockerState", normalizedStatus(
                                            state.optString("status", "none")))
                                    .put("manualResumable", state.optBoolean("resumable", false))
                                    .put("manualReaderActive", !id.isEmpty()
                                            && HiddenPortalScanController.isActive(id));
                            if (!id.isEmpty()) {
                                try {
                                    JSONObject job = ScanResultStore.readJob(app, id);
                                    if (sameSession(state, job)) {
                                        snapshot.put("manualBlockerJob", normalizedStatus(
                                                job.optString("status", "none")))
                                                .put("manualCloudPending",
                                                        ScanCloudCommitRecovery
                                                                .recoverableOrSaved(job));
                                    }
                                } catch (Exception ignored) {
                                    snapshot.put("manualBlockerJob", "unavailable");
                                }
                            }
                        } catch (Exception ignored) {
                        }
                    }
                    return true;
                });
        return snapshot;
    }

    /**
     * Unlike getState, this always reconciles, with no skip conditions and no pending flag. The
     * callback runs on the reconciliation thread even when reconciliation throws.
     */
    static void getStateAsync(Context context, Consumer<JSONObject> callback) {
        Context app = context.getApplicationContext();
        STATE_RECONCILIATION.execute(() -> {
            try { reconcileWorkerState(app); }
            finally { callback.accept(readPublicState(app)); }
        });
    }

    /**
     * Skipped while a worker run, a controller scan or a start reservation is active, since those
     * write the state themselves. compareAndSet merges concurrent requests into one queued run,
     * and the flag is reset in finally.
     */
    private static void requestStateReconciliation(Context app) {
        if (ManualScanWorker.isRunActive()
                || HiddenPortalScanController.hasActiveScan()
                || START_GATE.isReserved()
                || !STATE_RECONCILIATION_PENDING.compareAndSet(false, true)) return;
        STATE_RECONCILIATION.execute(() -> {
            try {
                reconcileWorkerState(app);
            } finally {
                STATE_RECONCILIATION_PENDING.set(false);
            }
        });
    }

    /**
     * An active preparation snapshot takes precedence over the stored state. With no job, or a job
     * of another owner, an empty public state is returned that still reports the dismissed flag. A
     * "pausing" state with no live controller is settled as paused before it is shown.
     */
    private static JSONObject readPublicState(Context context) {
        String ownerKey = AutoScanManager.activeOwnerKey(context);
        String fingerprint = NativeLicenseGate.credentialFingerprint(context);
        JSONObject preparation = ManualScanNotice.preparationSnapshot(
                context, ownerKey, AutoScanManager.activeSessionEpochSnapshot(context),
                fingerprint);
        if (preparation != null) return preparation;
        synchronized (STATE_LOCK) {
            JSONObject state = read(context);
            String id = state.optString("jobId", "");
            if (id.isEmpty() || !stateSessionMatches(state, ownerKey, fingerprint)) {
                return emptyPublicState(
                        context, ownerKey, state.optBoolean("dismissed", false));
            }
            if ("pausing".equals(
                    normalizedStatus(state.optString("status", "")))
                    && !HiddenPortalScanController.isActive(id)) {
                markPausedWithoutController(context, id, ownerKey, fingerprint);
                state = read(context);
            }
            return publicStateLocked(context, state);
        }
    }

    /**
     * Takes a snapshot under the lock, queries WorkManager without it (waiting up to 2 seconds),
     * then re-checks everything under the session binding, the process mutex and STATE_LOCK. If a
     * worker is still pending, the state is shown as queued. If none remains, the job is finished
     * as interrupted, or as failed when a retryable login source expired.
     */
    private static void reconcileWorkerState(Context context) {
        AutoScanManager.SessionBinding owner =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (owner == null) return;
        String ownerFingerprint = NativeLicenseGate.credentialFingerprint(context);
        JSONObject expected;
        synchronized (STATE_LOCK) {
            expected = read(context);
            if (!stateSessionMatches(expected, owner.ownerKey, ownerFingerprint)
                    || !expected.optString("jobId", "").startsWith("manual-")
                    || !isRunningStatus(expected.optString("status", ""))) return;
        }
        String id = expected.optString("jobId");
        final List<WorkInfo> works;
        try {
            List<WorkInfo> loaded = WorkManager.getInstance(context)
                    .getWorkInfosForUniqueWork(workName(id))
                    .get(2, TimeUnit.SECONDS);
            if (loaded == null) return;
            works = loaded;
        } catch (Exception exception) {
            return;
        }
        boolean pendingWorker = false;
        for (WorkInfo work : works) {
            // A RUNNING or null WorkInfo ends the pass, since a running worker writes the state
            // itself; any unfinished entry means a worker is still pending.
            if (work == null || work.getState() == WorkInfo.State.RUNNING) return;
            if (!work.getState().isFinished()) pendingWorker = true;
        }
        boolean pending = pendingWorker;
        ScanWorkerProcessMutex.Permit processPermit =
                ScanWorkerProcessMutex.newPermit();
        // If another holder has the worker process mutex, this pass is skipped.
        if (!ScanWorkerProcessMutex.tryAcquire(processPermit)) return;
        final List<Runnable> deferredLifecycleNotifications = new ArrayList<>();
        final boolean[] interruptedTerminal = {false};
        final JSONObject expectedState = expected;
        try {
            AutoScanManager.runIfSessionBindingCurrent(
                    context, owner.ownerKey, owner.accountEpoch, false, () -> {
                        if (!ownerFingerprint.equals(
                                NativeLicenseGate.credentialFingerprint(context))) return false;
                        synchronized (STATE_LOCK) {
                            JSONObject current = read(context);
                            // Comparing revisions means any write since the snapshot aborts the
                            // pass, and so do a reservation, an active worker or controller, or an
                            // enqueue still in flight.
                            if (!runtimeObservationMatches(current, expectedState)
                                    || START_GATE.isReserved()
                                    || ManualScanWorker.isRunActive()
                                    || HiddenPortalScanController.isActive(id)
                                    || ENQUEUE_IN_FLIGHT.containsKey(id)) return false;
                            try {
                                JSONObject job = ScanResultStore.readJob(context, id);
                                // Canceled jobs, jobs of another session and jobs still in cloud
                                // commit recovery are left untouched.
                                if (!id.equals(job.optString("jobId"))
                                        || !sameSession(current, job)
                                        || !sessionValuesMatch(
                                        job, owner.ownerKey, ownerFingerprint)
                                        || job.optBoolean("canceled", false)
                                        || ScanCloudCommitRecovery
                                        .recoverableOrSaved(job)) return false;
                                boolean readerTerminal =
                                        ManualScanStartGate.terminalReader(job);
                                String expiredSource = expiredPendingSource(
                                        job, System.currentTimeMillis());
                                // Terminal readers, coordinated jobs and jobs with no expired
                                // login source take the queued-or-interrupted branch; only a local
                                // job with an expired retryable source is failed.
                                if (readerTerminal || expiredSource.isEmpty()
                                        || !job.optString("coordinationRunId", "").isEmpty()) {
                                    if (pending && !readerTerminal) {
                                        // Already queued in both status and phase means there is
                                        // nothing to rewrite.
                                        if ("queued".equals(
                                                current.optString("status"))
                                                && "queued".equals(
                                                current.optString("phase"))) return true;
                                        current.put("status", "queued")
                                                .put("phase", "queued")
                                                .put("running", true)
                                                .put("resumable", false)
                                                .put("message",
                                                        "Escaneo en espera. Android lo continuará cuando pueda ejecutarlo.");
                                        touchAndWriteDurablyLocked(context, current);
                                        return true;
                                    }
                                    // No worker remains, so the job is finished as interrupted,
                                    // and the message depends on whether cases remain. Example: 5
                                    // cases at index 2 leave 3 remaining, so the first message is
                                    // used.
                                    int remaining = Math.max(0,
                                            caseCount(job) - job.optInt("index", 0));
                                    if (!readerTerminal) {
                                        job.put("status", "interrupted");
                                        ScanResultStore.updateJob(context, job);
                                    }
                                    recordFinished(context, id, new JSONObject()
                                            .put("jobId", id)
                                            .put("status", "interrupted")
                                            .put("phase", "interrupted")
                                            .put("running", false)
                                            .put("completed", false)
                                            .put("canceled", false)
                                            .put("loginRequired", false)
                                            .put("total", caseCount(job))
                                            .put("processed", job.optInt("index", 0))
                                            .put("succeeded", job.optInt("succeeded", 0))
                                            .put("failed", job.optInt("failed", 0))
                                            .put("skipped", job.optInt("skipped", 0))
                                            .put("message", remaining > 0
                                                    ? "El escaneo se detuvo. Tus avances están guardados; podés continuar o cerrar."
                                                    : "El escaneo se detuvo antes de confirmar el resultado. Tus avances están guardados.")
                                            .put("error", ""),
                                            deferredLifecycleNotifications, owner,
                                            ownerFingerprint);
                                    // "interrupted" is not a terminal status, so recordFinished
                                    // applied it without a durable commit; rewriting the current
                                    // state here commits it durably and bumps the revision again.
                                    touchAndWriteDurablyLocked(
                                            context, read(context));
                                    return true;
                                }
                                // An expired login source ends the job as a failed,
                                // reader-terminal operational failure; the flag set below cancels
                                // the recorded worker afterwards.
                                JSONObject summary = expiredPendingSummary(
                                        job, expiredSource);
                                job.put("status", "failed")
                                        .put("running", false)
                                        .put("resumable", false)
                                        .put("readerTerminal", true);
                                ScanResultStore.updateJob(context, job);
                                recordFinished(context, id, summary,
                                        deferredLifecycleNotifications, owner,
                                        ownerFingerprint);
                                interruptedTerminal[0] = true;
                                return true;
                            } catch (Exception ignored) {
                                return false;
                            }
                        }
                    });
        } finally {
            // The process permit is released even when the binding callback throws.
            ScanWorkerProcessMutex.finish(processPermit);
        }
        if (interruptedTerminal[0]) {
            // Only an unfinished request whose id equals the snapshot's manualWorkerWorkId is
            // canceled; other requests in the unique chain are left alone.
            for (WorkInfo work : works) {
                if (!work.getState().isFinished()
                        && work.getId().toString().equals(
                        expectedState.optString("manualWorkerWorkId"))) {
                    try {
                        WorkManager.getInstance(context).cancelWorkById(work.getId());
                    } catch (RuntimeException ignored) {
                    }
                }
            }
        }
        // Deferred notices run only after STATE_LOCK and the process permit are released.
        for (Runnable notification : deferredLifecycleNotifications) {
            notification.run();
        }
    }

    /**
     * Returns the first retryable pending login source whose observation window has expired at
     * now, or "" when none has.
     */
    private static String expiredPendingSource(
            JSONObject job, long now) {
        JSONArray sources = PortalLoginPendingQueue.pendingSources(job);
        for (int index = 0; index < sources.length(); index++) {
            JSONObject source = sources.optJSONObject(index);
            if (source != null
                    && source.optBoolean("retryable", false)
                    && PortalLoginPendingQueue.observationExpired(
                    job, source.optString("source"), now)) {
                return source.optString("source");
            }
        }
        return "";
    }

    /**
     * Builds the failed summary for an expired login source. Its status, stage, source and
     * failureSource are set so that terminalOperationalFailure accepts it whenever the job has a
     * case from that portal.
     */
    private static JSONObject expiredPendingSummary(
            JSONObject job, String source) throws Exception {
        return new JSONObject()
                .put("jobId", job.getString("jobId"))
                .put("status", "failed")
                .put("phase", "session-recovery")
                .put("source", source)
                .put("failureSource", source)
                .put("operationalFailure", true)
                .put("failureStage", "session-recovery")
                .put("readerTerminal", true)
                .put("completed", false).put("canceled", false)
                .put("resumable", false).put("loginRequired", false)
                .put("total", caseCount(job))
                .put("processed", Math.max(0, job.optInt("index", 0)))
                .put("succeeded", Math.max(0, job.optInt("succeeded", 0)))
                .put("failed", Math.max(0, job.optInt("failed", 0)))
                .put("skipped", Math.max(0, job.optInt("skipped", 0)))
                .put("pendingSources",
                        PortalLoginPendingQueue.pendingSources(job))
                .put("message", "No se pudo recuperar el acceso a "
                        + source.toUpperCase(Locale.ROOT)
                        + ". Tus avances están guardados.")
                .put("error", "No se confirmó el acceso al portal dentro del tiempo de espera.");
    }

    /**
     * The defaults -1 and -2 differ on purpose, so two states that both lack a revision never
     * count as the same observation.
     */
    private static boolean runtimeObservationMatches(
            JSONObject current, JSONObject expected) {
        return current != null && expected != null
                && sameSession(current, expected)
                && current.optString("jobId").equals(expected.optString("jobId"))
                && current.optLong("revision", -1L)
                == expected.optLong("revision", -2L)
                && current.optString("manualWorkerWorkId")
                .equals(expected.optString("manualWorkerWorkId"))
                && isRunningStatus(current.optString("status", ""));
    }

    /**
     * Replaces the retained state with a retired coordinated presentation once the coordinator
     * reports a terminal result. The unlocked read is only a quick precheck; the job, the
     * fingerprint (never null or empty) and the idle conditions are all checked again under the
     * process mutex, the binding and STATE_LOCK. A null result from retired means no change.
     */
    static boolean reconcileCoordinatedPresentation(
            Context context, String ownerKey, long epoch,
            String fingerprint, JSONObject snapshot) {
        Context app = context.getApplicationContext();
        if (!ManualCoordinatedPresentation.hasTerminal(snapshot)
                || read(app).optString("jobId", "").isEmpty()) return false;
        ScanWorkerProcessMutex.Permit process =
                ScanWorkerProcessMutex.newPermit();
        if (!ScanWorkerProcessMutex.tryAcquire(process)) return false;
        try {
            return AutoScanManager.runIfSessionBindingCurrent(
                    app, ownerKey, epoch, false, () -> {
                if (fingerprint == null || fingerprint.isEmpty()
                        || !fingerprint.equals(
                        NativeLicenseGate.credentialFingerprint(app))) return false;
                synchronized (STATE_LOCK) {
                    if (START_GATE.isReserved()
                            || ManualScanWorker.isRunActive()
                            || HiddenPortalScanController.hasActiveScan()) return false;
                    JSONObject state = read(app);
                    String id = state.optString("jobId", "");
                    if (id.isEmpty()) return false;
                    try {
                        JSONObject retired = ManualCoordinatedPresentation.retired(
                                state, ScanResultStore.readJob(app, id), snapshot,
                                ownerKey, fingerprint, false, false);
                        if (retired == null) return false;
                        touchAndWriteDurablyLocked(app, retired);
                        return true;
                    } catch (Exception ignored) {
                        return false;
                    }
                }
            });
        } finally {
            ScanWorkerProcessMutex.finish(process);
        }
    }

    /**
     * The owner, epoch and fingerprint all come from the priority record. The decision then rests
     * on the retained job and state, on whether the gate still holds that reservation, and on
     * controller activity. Any failure counts as not orphaned.
     */
    static boolean orphanedPriority(Context context, JSONObject priority) {
        Context app = context.getApplicationContext();
        return priority != null && AutoScanManager.runIfSessionBindingCurrent(
                app, priority.optString("owner"), priority.optLong("epoch", -1L),
                false, () -> {
            if (!priority.optString("fingerprint").equals(
                    NativeLicenseGate.credentialFingerprint(app))) return false;
            synchronized (STATE_LOCK) {
                String id = priority.optString("jobId");
                try {
                    return ScanManualPriority.orphanedLocalHandoff(
                            priority, ScanResultStore.readJob(app, id), read(app),
                            START_GATE.matches(priority.optString("id"),
                                    priority.optString("owner"),
                                    priority.optLong("epoch", -1L)),
                            HiddenPortalScanController.isActive(id));
                } catch (Exception ignored) { return false; }
            }
        });
    }

    /**
     * Reads the stored state and applies the rule below.
     */
    static String retainedJobIdForPurge(Context context) {
        return retainedJobIdForPurge(read(context.getApplicationContext()));
    }

    /**
     * A retained coordinated id starting with manual- wins even after a dismissal; otherwise a
     * dismissed state yields "". Example: {dismissed:true, retainedCoordinatedJobId:"manual-a"}
     * gives "manual-a", while {dismissed:true, jobId:"manual-b"} gives "".
     */
    static String retainedJobIdForPurge(JSONObject state) {
        if (state == null) return "";
        String retainedCoordinationId = state.optString("retainedCoordinatedJobId", "");
        if (retainedCoordinationId.startsWith("manual-")) {
            return retainedCoordinationId;
        }
        if (state.optBoolean("dismissed", false)) return "";
        String jobId = state.optString("jobId", "").trim();
        return jobId.startsWith("manual-") ? jobId : "";
    }

    /**
     * Refuses while the status is a running one. The whole state is replaced by a dismissal record
     * that keeps the owner binding, and then the job is deleted if its results were consumed. A
     * failed deletion still returns true.
     */
    static boolean dismiss(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String ownerKey = AutoScanManager.activeOwnerKey(app);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            String id = selectedJobId(jobId, state);
            if (id.isEmpty() || !id.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return false;
            if (isRunningStatus(normalizedStatus(state.optString("status", "")))) return false;
            JSONObject dismissal = new JSONObject();
            try {
                dismissal.put("dismissed", true)
                        .put("dismissedJobId", id)
                        .put("ownerKey", state.optString("ownerKey", ""))
                        .put("credentialFingerprint", state.optString("credentialFingerprint", ""));
                touchAndWriteLocked(app, dismissal);
            } catch (Exception ignored) {
                return false;
            }
            try { ScanResultStore.deleteTerminalJobIfResultsConsumed(app, id); }
            catch (Exception ignored) { }
            return true;
        }
    }

    /**
     * Compares the summary's owner and fingerprint with the live owner and fingerprint through the
     * shared policy; a null summary never matches.
     */
    static boolean sessionMatches(Context context, JSONObject summary) {
        if (summary == null) return false;
        Context app = context.getApplicationContext();
        return ManualScanPolicy.sessionMatches(
                summary.optString("ownerKey", ""),
                summary.optString("credentialFingerprint", ""),
                AutoScanManager.activeOwnerKey(app),
                NativeLicenseGate.credentialFingerprint(app));
    }

    /**
     * Has no owner check. It refuses only when another job is retained; with nothing retained, the
     * requested id is still canceled in the store and in WorkManager. The outbox terminal call
     * runs outside the lock, and the result is whether a live controller was canceled.
     */
    static boolean cancel(Context context, String jobId) {
        Context app = context.getApplicationContext();
        String id;
        boolean canceled;
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            id = selectedJobId(jobId, state);
            if (id.isEmpty()) return false;
            String active = state.optString("jobId", "");
            if (!active.isEmpty() && !active.equals(id)) return false;
            canceled = cancelLocked(app, id);
        }
        ManualActivityOutbox.terminal(app, id);
        return canceled;
    }

    /**
     * Caller holds STATE_LOCK. Store failures are ignored so the controller and WorkManager
     * cancels still run. The state becomes a bare dismissal only if it still names this job, and
     * the return value comes from the controller alone.
     */
    private static boolean cancelLocked(Context app, String jobId) {
        try {
            ScanResultStore.cancelJob(app, jobId);
        } catch (Exception ignored) {
        }
        boolean active = HiddenPortalScanController.cancel(jobId);
        WorkManager.getInstance(app).cancelUniqueWork(workName(jobId));
        JSONObject state = read(app);
        if (jobId.equals(state.optString("jobId", ""))) {
            JSONObject dismissal = new JSONObject();
            try {
                dismissal.put("dismissed", true).put("dismissedJobId", jobId);
            } catch (Exception ignored) {
            }
            touchAndWriteLocked(app, dismissal);
        }
        return active;
    }

    /**
     * Invalidates every reservation, cancels the retained job, drops all tagged manual work and
     * writes a dismissal with no job or owner fields.
     */
    static void cancelAll(Context context) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) {
            START_GATE.invalidateAll();
            String activeId = read(app).optString("jobId", "");
            if (!activeId.isEmpty()) {
                try {
                    ScanResultStore.cancelJob(app, activeId);
                } catch (Exception ignored) {
                }
                HiddenPortalScanController.cancel(activeId);
            }
            WorkManager.getInstance(app).cancelAllWorkByTag(WORK_TAG);
            JSONObject dismissal = new JSONObject();
            try { dismissal.put("dismissed", true); } catch (Exception ignored) { }
            touchAndWriteLocked(app, dismissal);
        }
    }

    /**
     * Cancels only a retained job that belongs to a coordination run and is not a coordination
     * retry; an unreadable job is left alone.
     */
    static void cancelCoordinated(Context context) {
        Context app = context.getApplicationContext();
        synchronized (STATE_LOCK) {
            String id = read(app).optString("jobId", "");
            if (id.isEmpty()) return;
            try {
                JSONObject job = ScanResultStore.readJob(app, id);
                if (job.optString("coordinationRunId", "").trim().isEmpty()
                        || job.optBoolean("coordinationRetry", false)) return;
            } catch (Exception ignored) {
                return;
            }
            cancelLocked(app, id);
        }
    }

    /**
     * Settles a pause when no controller is left to do it. For a status other than "pausing" it
     * returns true only if the status is no longer a running one. A job already past its last case
     * or terminal returns true without a rewrite. Otherwise the job and state become paused and
     * resumable.
     */
    private static boolean markPausedWithoutController(
            Context app, String jobId, String ownerKey, String fingerprint) {
        synchronized (STATE_LOCK) {
            JSONObject state = read(app);
            if (!jobId.equals(state.optString("jobId", ""))
                    || !stateSessionMatches(state, ownerKey, fingerprint)) return false;
            String stateStatus = normalizedStatus(state.optString("status", ""));
            if (!"pausing".equals(stateStatus)) return !isRunningStatus(stateStatus);
            try {
                JSONObject job = ScanResultStore.readJob(app, jobId);
                if (!sameSession(job, state) || job.optBoolean("canceled", false)) return false;
                if (job.optInt("index", 0) >= caseCount(job)
                        || isTerminalStatus(job.optString("status", ""))) return true;
                job.put("status", "paused");
                ScanResultStore.updateJob(app, job);
                state.put("status", "paused").put("phase", "paused")
                .put("running", false).put("resumable", job.optInt("index", 0) < caseCount(job))
                .put("terminal", false).put("completed", false).put("canceled", false)
                .put("loginRequired", false).put("pendingLoginSource", "")
                .put("message", "Actualizacion pausada.").put("error", "");
                copyJobProgress(state, job);
                touchAndWriteLocked(app, state);
                return true;
            } catch (Exception ignored) {
                return false;
            }
        }
    }

    /**
     * Builds the first stored state for a job. A canceled flag or status gives "canceled",
     * "paused" or "pausing" gives "paused", and anything else gives "queued". Example: status
     * "pausing" with index 2 of 4 cases gives paused, not running, and resumable. Both
     * notification flags start false.
     */
    static JSONObject initialState(JSONObject job) throws Exception {
        JSONObject result = new JSONObject();
        String jobStatus = normalizedStatus(job.optString("status", ""));
        boolean canceled = job.optBoolean("canceled", false)
                || "canceled".equals(jobStatus);
        boolean paused = !canceled && ("paused".equals(
                jobStatus) || "pausing".equals(jobStatus));
        String status = canceled ? "canceled" : paused
                ? "paused" : "queued";
        result.put("jobId", job.optString("jobId", ""))
                .put("ownerKey", job.optString("ownerKey", ""))
                .put("credentialFingerprint", job.optString("credentialFingerprint", ""))
                .put("interactiveLogin", job.optBoolean("interactiveLogin", true))
                .put("pendingLoginSource", "")
                .put("status", status).put("phase", status)
                .put("running", !paused && !canceled)
                .put("resumable", paused && job.optInt("index", 0) < caseCount(job))
                .put("terminal", canceled)
                .put("completed", false).put("canceled", canceled).put("loginRequired", false)
                .put("message", canceled ? "Actualizacion cancelada."
                        : paused ? "Actualizacion pausada." : "Preparando actualizacion...")
                .put("error", "").put("noveltyNotificationHandled", false)
                .put("noveltyNotificationSent", false);
        copyJobProgress(result, job);
        return result;
    }

    /**
     * Processed is clamped to 0 through the case count; for example index 7 with 5 cases stores 5.
     * Portal progress is projected from the partly updated state.
     */
    private static void copyJobProgress(JSONObject state, JSONObject job) throws Exception {
        ScanPresentationIdentity.copy(state, job);
        int total = caseCount(job);
        int processed = Math.max(0, Math.min(total, job.optInt("index", 0)));
        state.put("processed", processed).put("index", processed).put("total", total)
                .put("succeeded", Math.max(0, job.optInt("succeeded", 0)))
                .put("failed", Math.max(0, job.optInt("failed", 0)))
                .put("skipped", Math.max(0, job.optInt("skipped", 0)))
                .put("purpose", job.optString("purpose", ""))
                .put("silent", job.optBoolean("silent", false))
                .put("portalProgress", ManualPortalProgress.project(job, state));
        copyJobNovelty(state, job);
    }

    /**
     * Copies only the keys the event carries, so absent fields keep their stored values; counters
     * are floored at 0 and portalProgress is deep-copied.
     */
    private static void copyEventProgress(JSONObject state, JSONObject event) throws Exception {
        if (event == null) return;
        ScanPresentationIdentity.copy(state, event);
        for (String key : new String[]{"caseId", "caseTitle", "source", "message", "error", "purpose", "loginSource"}) {
            if (event.has(key)) state.put(key, event.optString(key, ""));
        }
        for (String key : new String[]{"processed", "index", "total", "succeeded", "failed", "skipped"}) {
            if (event.has(key)) state.put(key, Math.max(0, event.optInt(key, 0)));
        }
        if (event.has("silent")) state.put("silent", event.optBoolean("silent", false));
        if (event.has("completed")) state.put("completed", event.optBoolean("completed", false));
        if (event.has("canceled")) state.put("canceled", event.optBoolean("canceled", false));
        if (event.has("loginRequired")) state.put("loginRequired", event.optBoolean("loginRequired", false));
        if (event.optJSONArray("portalProgress") != null) {
            state.put("portalProgress", new JSONArray(event.getJSONArray("portalProgress").toString()));
        }
        copyEventNovelty(state, event);
    }

    /**
     * Fills only the counters the summary lacks, taking them from the state and flooring them at
     * 0.
     */
    private static void copyMissingProgress(JSONObject summary, JSONObject state) throws Exception {
        if (summary == null || state == null) return;
        for (String key : new String[]{"processed", "index", "total", "succeeded", "failed", "skipped"}) {
            if (!summary.has(key)) summary.put(key, Math.max(0, state.optInt(key, 0)));
        }
    }

    /**
     * Builds the public view from the state and a presentation copy of the job, preferring the
     * job's counts. Explicit state flags win over values derived from the status. Any exception
     * returns whatever fields were already filled.
     */
    private static JSONObject publicStateLocked(Context app, JSONObject state) {
        JSONObject result = new JSONObject();
        JSONObject job = null;
        try { job = ScanResultStore.readJobPresentation(app, state.optString("jobId", "")); } catch (Exception ignored) { job = null; }
        try {
            JSONObject summary = state.optJSONObject("summary");
            // Example: a job with 4 cases and index 6 shows processed 4; without a job and with
            // total 0 the processed count is not capped.
            int total = job == null ? state.optInt("total", 0) : caseCount(job);
            int processed = job == null ? state.optInt("processed", state.optInt("index", 0)) : job.optInt("index", state.optInt("processed", 0));
            processed = total > 0 ? Math.min(total, processed) : processed;
            processed = Math.max(0, processed);
            String status = normalizedStatus(state.optString("status", job == null ? "" : job.optString("status", "")));
            boolean running = state.has("running") ? state.optBoolean("running", false) : isRunningStatus(status);
            boolean resumable = state.has("resumable")
                    ? state.optBoolean("resumable", false) : isResumableStatus(status) && processed < total;
            // Legacy recovery presentations are never offered as resumable.
            if (ManualScanStartGate.legacyTerminalRecoveryPresentation(state, job)) {
                resumable = false;
            }
            result.put("jobId", state.optString("jobId", ""));
            JSONObject identity = ScanPresentationIdentity.resolve(state, job);
            result.put("coordinationRunId", identity.optString("coordinationRunId", ""))
                    .put("coordinationMode", identity.optString("coordinationMode", ""))
                    .put("coordinationCommandSeq", identity.optLong(
                            "coordinationCommandSeq", 0L))
                    .put("coordinatedPortal", !identity.optString("coordinationRunId", "").isEmpty())
                    .put("ownerBinding", state.optString("ownerKey", ""))
                    .put("revision", Math.max(0L, state.optLong("revision", currentRevision(app))))
                    .put("status", status).put("phase", state.optString("phase", status))
                    .put("running", running).put("resumable", resumable);
            boolean terminalReader = state.optBoolean("readerTerminal", false)
                    || terminalRecoveryReader(state.optString("jobId", ""), job);
            result.put("readerTerminal", terminalReader);
            // The failure fields are shown only for a settled state whose stage, source and status
            // agree with the summary and pass terminalOperationalFailure.
            boolean operationalFailure = !running && !resumable && sameSession(state, job)
                    && Boolean.TRUE.equals(state.opt("operationalFailure"))
                    && state.optString("failureStage", "").equals(
                    summary == null ? "" : summary.optString("failureStage", ""))
                    && state.optString("failureSource", "").equals(
                    summary == null ? "" : summary.optString("failureSource", ""))
                    && status.equals(summary == null ? "" : normalizedStatus(
                    summary.optString("status", "")))
                    && terminalOperationalFailure(
                    state.optString("jobId", ""), summary, job);
            if (operationalFailure) copyOperationalFailure(result, summary);
            result.put("terminal", state.has("terminal") ? state.optBoolean("terminal", false) : isTerminalStatus(status))
                    .put("dismissible", !running).put("visible", true)
                    .put("completed", state.optBoolean("completed",
                            "completed".equals(status)))
                    .put("canceled", state.optBoolean("canceled",
                            "canceled".equals(status)))
                    .put("loginRequired", state.optBoolean("loginRequired",
                            "login-required".equals(status)))
                    .put("processed", processed).put("index", processed).put("total", total)
                    .put("remaining", Math.max(0, total - processed))
                    .put("pendingSources", PortalLoginPendingQueue.pendingSources(job));
            copyPublicReadCounts(result, state, job);
            // Novelty comes from the job when it is readable; each field falls back to the state.
            JSONObject novelty = job != null ? job : state;
            result.put("newMovements", Math.max(0, novelty.optInt("newMovements",
                            state.optInt("newMovements", 0))))
                    .put("noveltyCases", Math.max(0, novelty.optInt("noveltyCases",
                            state.optInt("noveltyCases", 0))));
            JSONObject caseCounts = novelty.optJSONObject("noveltyCaseCounts");
            if (caseCounts == null) caseCounts = state.optJSONObject("noveltyCaseCounts");
            result.put("noveltyCaseCounts", caseCounts == null
                            ? new JSONObject() : new JSONObject(caseCounts.toString()))
                    .put("noveltyNotificationSent", state.optBoolean("noveltyNotificationSent", false))
                    .put("notifyFinalResult", notifyFinalResultForOwner(
                            app, state.optString("ownerKey", "")))
                    .put("completedAt", summary == null ? "" : summary.optString("completedAt", ""))
                    .put("caseId", state.optString("caseId", summary == null ? "" : summary.optString("caseId", "")))
                    .put("caseTitle", state.optString("caseTitle", summary == null ? "" : summary.optString("caseTitle", "")))
                    .put("source", state.optString("source", summary == null ? "" : summary.optString("source", "")))
                    .put("portalProgress", job == null
                            ? (state.optJSONArray("portalProgress") == null
                            ? new JSONArray()
                            : new JSONArray(state.getJSONArray("portalProgress").toString()))
                            : ManualPortalProgress.project(job, result))
                    .put("loginSource", state.optString("loginSource",
                            summary == null ? "" : summary.optString("loginSource", "")))
                    .put("message", state.optString("message", summary == null ? "" : summary.optString("message", "")))
                    .put("error", state.optString("error", summary == null ? "" : summary.optString("error", "")));
            // The summary's failures are used first, and the job's failureDetails when the summary
            // has none.
            JSONArray failures = summary == null ? null : summary.optJSONArray("failures");
            if ((failures == null || failures.length() == 0) && job != null) failures = job.optJSONArray("failureDetails");
            result.put("failures", failures == null ? new JSONArray() : new JSONArray(failures.toString()))
                    .put("purpose", job == null ? state.optString("purpose", "")
                            : job.optString("purpose", state.optString("purpose", "")))
                    .put("silent", job == null ? state.optBoolean("silent", false)
                            : job.optBoolean("silent", state.optBoolean("silent", false)))
                    .put("interactiveLogin", state.optBoolean("interactiveLogin", true));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Shown when nothing is retained for this owner: hidden, not dismissible, all counters zero,
     * with only the dismissed flag and the owner's notification setting carried over.
     */
    private static JSONObject emptyPublicState(Context app, String ownerKey, boolean dismissed) {
        JSONObject result = new JSONObject();
        try {
            result.put("jobId", "").put("coordinationRunId", "").put("ownerBinding", ownerKey == null ? "" : ownerKey)
                    .put("revision", currentRevision(app))
                    .put("status", dismissed ? "dismissed" : "")
                    .put("phase", dismissed ? "dismissed" : "")
                    .put("running", false).put("resumable", false).put("terminal", false)
                    .put("dismissible", false).put("visible", false).put("dismissed", dismissed)
                    .put("completed", false).put("canceled", false).put("loginRequired", false)
                    .put("processed", 0).put("index", 0).put("total", 0).put("remaining", 0)
                    .put("succeeded", 0).put("failed", 0).put("skipped", 0)
                    .put("newMovements", 0).put("noveltyCases", 0)
                    .put("noveltyCaseCounts", new JSONObject())
                    .put("noveltyNotificationSent", false)
                    .put("notifyFinalResult", notifyFinalResultForOwner(app, ownerKey))
                    .put("completedAt", "")
                    .put("failures", new JSONArray());
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Returns a copy of the event with ownerKey and credentialFingerprint removed and replaced by
     * ownerBinding. A positive event revision is kept; otherwise the counter is used, raised to
     * the state's revision for the current job. Example: revision 0, counter 7 and state revision
     * 9 give 9. For any other job the binding is read from the store, or "" if it cannot be read.
     */
    private static JSONObject decorateEventLocked(
            Context app, String jobId, JSONObject event, JSONObject state) {
        JSONObject result;
        try {
            result = event == null ? new JSONObject() : new JSONObject(event.toString());
        } catch (Exception exception) {
            result = new JSONObject();
        }
        try {
            long requested = Math.max(0L, result.optLong("revision", 0L));
            long revision = requested;
            if (requested <= 0L) revision = currentRevision(app);
            String bindingKey = "";
            if (jobId.equals(state.optString("jobId", ""))) {
                bindingKey = state.optString("ownerKey", "");
                ScanPresentationIdentity.copy(
                        result, ScanPresentationIdentity.resolve(state, null));
                if (!result.has("portalProgress")
                        && state.optJSONArray("portalProgress") != null) {
                    result.put("portalProgress", new JSONArray(
                            state.getJSONArray("portalProgress").toString()));
                }
                if (requested == 0L) revision = Math.max(revision, state.optLong("revision", 0L));
            } else {
                try {
                    bindingKey = ScanResultStore.readJob(app, jobId).optString("ownerKey", "");
                } catch (Exception ignored) {
                    bindingKey = "";
                }
            }
            result.remove("ownerKey");
            result.remove("credentialFingerprint");
            result.put("jobId", jobId == null ? "" : jobId).put("ownerBinding", bindingKey)
                    .put("revision", revision);
            return result;
        } catch (Exception exception) {
            return result;
        }
    }

    /**
     * Stored state versus a given owner and fingerprint, through the shared policy.
     */
    private static boolean stateSessionMatches(
            JSONObject state, String ownerKey, String fingerprint) {
        return ManualScanPolicy.sessionMatches(
                state.optString("ownerKey", ""),
                state.optString("credentialFingerprint", ""),
                ownerKey, fingerprint);
    }

    /**
     * Same comparison as stateSessionMatches, applied to a job object.
     */
    private static boolean sessionValuesMatch(JSONObject job, String ownerKey, String fingerprint) {
        return ManualScanPolicy.sessionMatches(
                job.optString("ownerKey", ""),
                job.optString("credentialFingerprint", ""), ownerKey, fingerprint);
    }

    /**
     * Plain equality of both fields; two objects that both lack them compare equal, while a null
     * on either side does not.
     */
    private static boolean sameSession(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString("ownerKey", "").equals(right.optString("ownerKey", ""))
                && left.optString("credentialFingerprint", "").equals(
                right.optString("credentialFingerprint", ""));
    }

    /**
     * Includes "pausing" but not "paused", "login-required" or "interrupted".
     */
    private static boolean isRunningStatus(String status) {
        String value = normalizedStatus(status);
        return "queued".equals(value)
                || "waiting-session".equals(value)
                || "running".equals(value)
                || "preflight".equals(value)
                || "session-check".equals(value)
                || "session-recovery".equals(value)
                || "session-ok".equals(value)
                || "loading".equals(value)
                || "scanning".equals(value)
                || "case".equals(value)
                || "case-done".equals(value)
                || "case-skipped".equals(value)
                || "failed-item".equals(value)
                || "skipping".equals(value)
                || "pausing".equals(value);
    }

    /**
     * Statuses from which resume may requeue the job.
     */
    private static boolean isResumableStatus(String status) {
        String value = normalizedStatus(status);
        return "paused".equals(value)
                || "failed".equals(value)
                || "error".equals(value)
                || "login-required".equals(value)
                || "interrupted".equals(value);
    }

    /**
     * Parsed as (not pausing and running) or interrupted. Example: "interrupted" gives true
     * although it is not a running status; "pausing" gives false.
     */
    private static boolean isWorkerRunnableStatus(String status) {
        String value = normalizedStatus(status);
        return !"pausing".equals(value)
                && isRunningStatus(value)
                || "interrupted".equals(value);
    }

    /**
     * "interrupted", "paused" and "login-required" are not terminal here.
     */
    private static boolean isTerminalStatus(String status) {
        String value = normalizedStatus(status);
        return "completed".equals(value)
                || "failed".equals(value)
                || "error".equals(value)
                || "partial".equals(value)
                || "canceled".equals(value)
                || "preempted".equals(value);
    }

    private static String normalizedStatus(String status) {
        return status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * A blank or null request falls back to the retained job id.
     */
    private static String selectedJobId(String requestedJobId, JSONObject state) {
        String requested = requestedJobId == null ? "" : requestedJobId.trim();
        return requested.isEmpty() ? state.optString("jobId", "") : requested;
    }

    private static int caseCount(JSONObject job) {
        JSONArray cases = job == null ? null : job.optJSONArray("cases");
        return cases == null ? 0 : cases.length();
    }

    private static void copyJobNovelty(JSONObject state, JSONObject job) throws Exception {
        if (state == null || job == null) return;
        state.put("newMovements", Math.max(0, job.optInt("newMovements", 0)));
        state.put("noveltyCases", Math.max(0, job.optInt("noveltyCases", 0)));
        JSONObject caseCounts = job.optJSONObject("noveltyCaseCounts");
        state.put("noveltyCaseCounts", caseCounts == null
                ? new JSONObject() : new JSONObject(caseCounts.toString()));
    }

    private static void copyEventNovelty(JSONObject state, JSONObject event) throws Exception {
        if (state == null || event == null) return;
        if (event.has("newMovements")) {
            state.put("newMovements", Math.max(0, event.optInt("newMovements", 0)));
        }
        if (event.has("noveltyCases")) {
            state.put("noveltyCases", Math.max(0, event.optInt("noveltyCases", 0)));
        }
        if (event.has("noveltyCaseCounts")) {
            JSONObject caseCounts = event.optJSONObject("noveltyCaseCounts");
            state.put("noveltyCaseCounts", caseCounts == null
                    ? new JSONObject() : new JSONObject(caseCounts.toString()));
        }
    }

    /**
     * Prefers the case id. Otherwise it hashes the lower-cased source, a newline and the url into
     * "case-" plus the hex hashCode. When both are blank the value trims to empty and "" is
     * returned, so the case is not recorded.
     */
    private static String noveltyCaseKey(JSONObject caseState) {
        if (caseState == null) return "";
        String id = caseState.optString("id", "").trim();
        if (!id.isEmpty()) return id;
        String value = caseState.optString("source", "").trim().toLowerCase(Locale.ROOT)
                + "\n" + caseState.optString("url", "").trim();
        if (value.trim().isEmpty()) return "";
        return "case-" + Integer.toHexString(value.hashCode());
    }

    /**
     * Builds a connected-network, tagged, expedited request that runs as normal work when the
     * expedited quota is exhausted. Under the lock, the queued request id is written durably
     * before WorkManager sees it, and the in-flight entry covers the gap. REPLACE supersedes any
     * older request for this job. On a synchronous failure the intent is yielded back, the pickup
     * handoff released and the exception rethrown.
     */
    private static void enqueue(Context app, String jobId) {
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ManualScanWorker.class)
                .setInputData(new Data.Builder().putString(INPUT_JOB_ID, jobId).build())
                .setConstraints(constraints).addTag(WORK_TAG)
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        JSONObject state;
        synchronized (STATE_LOCK) {
            state = read(app);
            // If another job has taken over, this enqueue is dropped.
            if (!jobId.equals(state.optString("jobId", ""))) return;
            try {
                ManualScanPickupFence.queued(state, request.getId().toString());
            } catch (JSONException failure) {
                throw new IllegalStateException("scan_manual_work_intent", failure);
            }
            touchAndWriteDurablyLocked(app, state);
            ENQUEUE_IN_FLIGHT.put(jobId, request.getId().toString());
        }
        try {
            WorkManager.getInstance(app).enqueueUniqueWork(
                    workName(jobId), ExistingWorkPolicy.REPLACE, request)
                    .getResult().addListener(
                            () -> ENQUEUE_IN_FLIGHT.remove(
                                    jobId, request.getId().toString()),
                            STATE_RECONCILIATION);
        } catch (RuntimeException failure) {
            ENQUEUE_IN_FLIGHT.remove(jobId, request.getId().toString());
            synchronized (STATE_LOCK) {
                JSONObject retained = read(app);
                try {
                    // The yield uses the owner and fingerprint from the state that was just
                    // written, not the live session.
                    if (ManualScanPickupFence.yield(
                            retained, state, request.getId().toString(),
                            state.optString("ownerKey"),
                            state.optString("credentialFingerprint"))) {
                        touchAndWriteDurablyLocked(app, retained);
                    }
                } catch (Exception yieldFailure) {
                    failure.addSuppressed(yieldFailure);
                }
            }
            ScanLocalPickupHandoff.released();
            throw failure;
        }
    }

    /**
     * A null id yields the bare prefix.
     */
    private static String workName(String jobId) {
        return WORK_PREFIX + (jobId == null ? "" : jobId);
    }

    /**
     * An empty binding or one that is not the active owner throws SecurityException; otherwise the
     * binding is returned.
     */
    private static String requireActiveOwner(
            Context context, JSONObject request) {
        String ownerKey = AutoScanManager.ownerBinding(request);
        if (ownerKey.isEmpty()
                || !AutoScanManager.ownerMatches(context, request)) {
            throw new SecurityException(
                    "La preferencia de notificaciones pertenece a otra cuenta.");
        }
        return ownerKey;
    }

    /**
     * Serialization errors leave fields out rather than throwing.
     */
    private static JSONObject notificationPreferences(
            Context context, String ownerKey) {
        JSONObject result = new JSONObject();
        try {
            result.put("ownerBinding", ownerKey)
                    .put("notifyFinalResult", notifyFinalResultForOwner(
                            context, ownerKey))
                    .put("notifyFinalMode", notifyFinalModeForOwner(
                            context, ownerKey));
        } catch (Exception ignored) {
        }
        return result;
    }

    /**
     * Any owner other than the active one (snapshot) reads false, so a stale owner's preference
     * never triggers a notice.
     */
    private static boolean notifyFinalResultForOwner(
            Context context, String ownerKey) {
        String owner = ownerKey == null ? "" : ownerKey.trim();
        if (owner.isEmpty() || !owner.equals(
                AutoScanManager.activeOwnerKeySnapshot(context))) {
            return false;
        }
        return context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
                .getBoolean(notificationPreferenceKey(owner), false);
    }

    /**
     * Evaluates the final-notice policy as if nothing had been sent yet.
     */
    static boolean mayShowFinalNotification(
            Context context, String ownerKey, String status) {
        return ScanFinalNotificationPolicy.shouldPostManualFinal(
                status,
                notifyFinalResultForOwner(context, ownerKey),
                notifyFinalModeForOwner(context, ownerKey),
                PelbeFenApplication.isAppInForeground(),
                false);
    }

    /**
     * A non-active owner gets "background"; the stored value is normalized by manualMode.
     */
    private static String notifyFinalModeForOwner(
            Context context, String ownerKey) {
        String owner = ownerKey == null ? "" : ownerKey.trim();
        if (owner.isEmpty() || !owner.equals(
                AutoScanManager.activeOwnerKeySnapshot(context))) {
            return "background";
        }
        return ScanFinalNotificationPolicy.manualMode(
                context.getSharedPreferences(NOTIFICATION_PREFS, Context.MODE_PRIVATE)
                .getString(
                        notificationPreferenceKey(owner) + "_mode",
                        "background"));
    }

    /**
     * Lower-case hex of SHA-256, 64 characters, so raw owner keys never appear as preference
     * names; a digest failure is thrown as IllegalStateException.
     */
    private static String notificationPreferenceKey(String ownerKey) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(ownerKey.getBytes(StandardCharsets.UTF_8));
            StringBuilder encoded = new StringBuilder(digest.length * 2);
            for (byte value : digest) {
                encoded.append(String.format(
                        Locale.ROOT, "%02x", value & 0xff));
            }
            return NOTIFY_FINAL_PREFIX + encoded;
        } catch (Exception error) {
            throw new IllegalStateException(
                    "No se pudo aislar la preferencia de la cuenta.");
        }
    }

    /**
     * A fresh formatter each call, since SimpleDateFormat instances are not safe to share across
     * threads; it formats UTC with a literal Z.
     */
    private static String isoNow() {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    /**
     * An absent, empty or unparseable value gives an empty object, so callers see jobId "" and
     * treat it as nothing retained.
     */
    private static JSONObject read(Context context) {
        String raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(STATE, "");
        try {
            return raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception exception) {
            return new JSONObject();
        }
    }

    /**
     * The stored counter, floored at 0.
     */
    private static long currentRevision(Context app) {
        return Math.max(0L, app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(REVISION_COUNTER, 0L));
    }

    private static void touchAndWriteLocked(Context app, JSONObject state) {
        touchAndWriteLocked(app, state, false);
    }

    private static void touchAndWriteDurablyLocked(
            Context app, JSONObject state) {
        touchAndWriteLocked(app, state, true);
    }

    /**
     * The next revision is the larger of the stored counter and the state's own revision, plus
     * one, wrapping to 1 at Long.MAX_VALUE. Example: counter 10 and state revision 12 store 13 in
     * both places. The passed object is changed in place, and a null state is stored as just the
     * revision and timestamp. A durable write commits and throws on failure; otherwise apply
     * writes in the background.
     */
    private static void touchAndWriteLocked(
            Context app, JSONObject state, boolean durable) {
        SharedPreferences preferences = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        long current = Math.max(preferences.getLong(REVISION_COUNTER, 0L),
                state == null ? 0L : state.optLong("revision", 0L));
        long next = current == Long.MAX_VALUE ? 1L : current + 1L;
        if (state == null) state = new JSONObject();
        try {
            state.put("revision", next).put("updatedAt", System.currentTimeMillis());
        } catch (Exception ignored) {
        }
        SharedPreferences.Editor writer = preferences.edit()
                .putLong(REVISION_COUNTER, next).putString(STATE, state.toString());
        if (durable) {
            if (!writer.commit()) {
                throw new IllegalStateException(
                        "No se pudo confirmar el resultado del escaneo manual.");
            }
        } else {
            writer.apply();
        }
    }
}
