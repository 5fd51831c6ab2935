/*
 * Runs the preparation phase of a manual scan: one instance claims a process-wide slot, waits for
 * the scanner permit, and checks each court source's session before a scan job or delegated run
 * takes over. `run` feeds sources to `ManualCooperationPreflight` through a `Port` adapter whose
 * callbacks probe sessions with hidden `AutoScanEngine` workers, ask `ScanAuthRecovery` whether a
 * login may be handled elsewhere, and otherwise recover logins automatically or wait for the user
 * to log in through `PortalActivity`. Per-source results live in concurrent maps keyed by source
 * name and are later written into the job or the preparation binding. Static entry points reach
 * the active instance through `ACTIVE` and act only when token, owner and epoch match. Every step
 * calls `validate()`, so `close()` or a superseded reservation stops work with
 * `scan_start_superseded`.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements `AutoCloseable` so callers can end the preparation with `close()`, which sets
 * `closed` and then tears down recovery, engine, notices and the slot on the main thread.
 */
final class ManualScanPreflight implements AutoCloseable {

    /**
     * Holds at most one preflight per process; `reserve` claims it with `compareAndSet(null, ...)`
     * and `close` clears it only while it still points at this instance.
     */
    private static final AtomicReference<ManualScanPreflight> ACTIVE = new AtomicReference<>();

    /**
     * Posts engine work, recovery closing, notices and activity launches to the main looper, while
     * the waiting loops themselves run on the calling thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Context context;
    private final ManualScanStartGate.Reservation reservation;
    /**
     * A fresh permit per instance; it is acquired in `awaitScanner`, and `permitOwned` records
     * whether this instance holds it.
     */
    private final ScanWorkerProcessMutex.Permit permit = ScanWorkerProcessMutex.newPermit();
    /**
     * The callback finishes the scanner permit only if this instance acquired it, and clears the
     * flag so the permit is finished at most once; `close()` closes this lifetime, and
     * `recoverLogin` retains tickets from it.
     */
    private final CourtSessionProbeLifetime recoveryLifetime = new CourtSessionProbeLifetime(() -> {
        if (this.permitOwned) {
            ScanWorkerProcessMutex.finish(permit);
            permitOwned = false;
        }
    });
    /**
     * Sources that already had one automatic login recovery attempt; `add` returning false blocks
     * a second attempt, and `readyForJob` copies the set into the job.
     */
    private final Set<String> recoveredSources = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Sources whose login was postponed, each holding reason, account id, revision and a `nextAt`
     * 30 seconds ahead; `isDeferred` and the job hand-off read it.
     */
    private final Map<String, JSONObject> pendingLoginSnapshots = new ConcurrentHashMap<>();
    /**
     * Latest automatic recovery result per source, used to choose a deferral reason and reported
     * to `ScanAuthRecovery.finish`.
     */
    private final Map<String, CourtAutoLoginController.RecoveryResult> recoveryOutcomes =
            new ConcurrentHashMap<>();
    /**
     * The grant map and the deadline and token maps below share the source key; they are filled
     * together in `prepareLogin` when a grant is claimed, and `recoverLogin` reads them.
     */
    private final Map<String, JSONObject> authRecoveryGrants = new ConcurrentHashMap<>();
    /**
     * Dispatch deadlines are `SystemClock.elapsedRealtime()` values, not wall-clock time.
     */
    private final Map<String, Long> authRecoveryDispatchDeadlines = new ConcurrentHashMap<>();
    private final Map<String, ScanAuthRecoveryGrantFence.Token> authRecoveryTokens = new ConcurrentHashMap<>();
    /**
     * Per-source session observations shaped `{state, checked_at}`, where state is authenticated,
     * closed or inconclusive; `run` copies them into the preparation binding at the end.
     */
    private final Map<String, JSONObject> authRecoverySessions = new ConcurrentHashMap<>();
    /**
     * Request ids returned by `ScanAuthRecovery.awaitSource`; `close` cancels each one unless the
     * preparation was handed off, and a non-empty map lets a delegated run record its id.
     */
    private final Map<String, String> authRecoveryRequests = new ConcurrentHashMap<>();
    /**
     * Sources the recovery service reported as unavailable while network use was allowed;
     * `awaitLogin` sends them straight to a human login, and `suppressesAutomaticLogin` reports
     * them to callers.
     */
    private final Set<String> humanOnlySources = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Identities kept open after an automatic recovery that failed but can continue visibly;
     * `bindLoginController` lends them to a visible controller, and `close` closes whatever is
     * left.
     */
    private final ConcurrentHashMap<String, CourtAccountsStore.Use> visibleRecoveryIdentities =
            new ConcurrentHashMap<>();
    /**
     * Makes each parked identity usable by at most one visible controller binding.
     */
    private final Set<String> visibleRecoveryConsumed = java.util.Collections.newSetFromMap(new ConcurrentHashMap<>());
    /**
     * Random id for this instance; the static entry points compare against it and it travels to
     * `PortalActivity` as the `portal_manual_preparation` extra.
     */
    private final String token = UUID.randomUUID().toString();
    /**
     * Stays null unless `prepareLogin` ran with manual coordination enabled; null changes how MEV
     * probes are run and skips `resolveKnownPositive` after a human login.
     */
    private ScanAssistPushManager.Binding authRecoveryBinding;
    /**
     * Stays empty unless `readyForDelegatedRun` accepted a run while recovery requests were
     * outstanding; a non-empty value makes `close` start cooperation for that run.
     */
    private String delegatedRecoveryRunId = "";
    /**
     * Remembers the last reported availability per source so `observeDiscovery` logs
     * `collaborator-result` only when something changed.
     */
    private final ManualCooperationPreflight.AvailabilityChanges availabilityChanges =
            new ManualCooperationPreflight.AvailabilityChanges();

    /**
     * Set first by `close()`; from then on `validate()` throws on every thread.
     */
    private volatile boolean closed;
    /**
     * The probe copy of the source that is waiting for a human login, or null; the static
     * callbacks read it to find out which case is pending.
     */
    private volatile JSONObject loginCase;
    /**
     * The cooperation choice currently awaiting a decision, if any; `chooseCooperation` delivers
     * decisions into it.
     */
    private volatile ManualCooperationChoice cooperationChoice;
    private volatile CourtScanLoginRecovery recovery;
    private volatile JSONObject visibleRecoveryCase;
    private volatile CourtAutoLoginController visibleRecoveryController;
    /**
     * Null while a human login is awaited; `completeLogin` sets it, and so does a failed activity
     * launch (false), which ends the waiting loop.
     */
    private volatile Boolean loginResult;
    /**
     * The engine currently probing, so `close` can cancel it; each engine clears it only if it is
     * still the current one.
     */
    private volatile AutoScanEngine engine;
    private volatile ManualPreparationNotification loginNotice;
    /**
     * Set once the login activity is started, so the repeated launch posts do not open it twice.
     */
    private volatile boolean loginLaunched;
    /**
     * Set once a job or delegated run took over; after that `close` leaves the recovery requests
     * and the browser login intent alone.
     */
    private boolean handedOff;
    /**
     * True only when the latest discovery reported MEV as not eligible, with exactly zero eligible
     * helpers and reason `unavailable`.
     */
    private boolean mevHelperUnavailable;
    /**
     * An MEV source whose probe timed out while no recovery binding existed; `recheckTimedOutMev`
     * retries it once.
     */
    private JSONObject timedOutMevCase;
    private boolean permitOwned;

    /**
     * Keeps only the application context, because this object outlives the activity that started
     * the scan.
     */
    private ManualScanPreflight(Context context, ManualScanStartGate.Reservation reservation) {
        this.context = context.getApplicationContext();
        this.reservation = reservation;
    }

    /**
     * Validates the start before claiming the slot, so a rejected start leaves `ACTIVE` untouched.
     * If the hidden portal controller refuses the manual preparation, the slot is given back
     * before throwing the same busy error. The second argument tells that controller whether this
     * is a priority start, meaning a non-empty `manualPriorityId`.
     */
    static ManualScanPreflight reserve(Context context, ManualScanStartGate.Reservation reservation) {
        ManualScanPreflight preflight = new ManualScanPreflight(context, reservation);
        ManualScanManager.validateStart(context, reservation);
        if (!ACTIVE.compareAndSet(null, preflight)) {
            throw new IllegalStateException("scan_manual_busy");
        }
        if (!HiddenPortalScanController.reserveManualPreparation(preflight, !reservation.manualPriorityId.isEmpty())) {
            ACTIVE.compareAndSet(preflight, null);
            throw new IllegalStateException("scan_manual_busy");
        }
        return preflight;
    }

    /**
     * Waits in two stages that share one 90-second deadline: first for the scanner permit, then
     * for any running session probe to finish. For example, if the permit arrives after 80
     * seconds, the probe wait has only 10 seconds left before `scan_reader_timeout`.
     * `scanner-wait` is emitted once across both stages, and each poll revalidates so a
     * cancellation ends the wait.
     */
    void awaitScanner() throws Exception {
        long deadline = SystemClock.elapsedRealtime() + 90_000L;
        boolean waiting = false;
        // The assignment inside the condition records ownership as soon as the permit is acquired,
        // so the lifetime callback can release it.
        while (!(permitOwned = ScanWorkerProcessMutex.tryAcquire(permit))) {
            validate();
            if (!waiting) {
                emit("scanner-wait", "");
                waiting = true;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException("scan_reader_timeout");
            }
            // Awaiting a latch that is never counted down acts as a 200 ms sleep that still
            // responds to thread interruption.
            new CountDownLatch(1).await(200, TimeUnit.MILLISECONDS);
        }
        while (CourtSessionWorker.isProbeRunning()) {
            validate();
            if (!waiting) {
                emit("scanner-wait", "");
                waiting = true;
            }
            if (SystemClock.elapsedRealtime() >= deadline) {
                throw new IllegalStateException("scan_reader_timeout");
            }
            new CountDownLatch(1).await(200, TimeUnit.MILLISECONDS);
        }
        validate();
        // A priority start retires any automatic continuation it supersedes for this owner, and
        // only after the scanner is held.
        if (!reservation.manualPriorityId.isEmpty()) {
            AutoScanManager.retireManualSupersededContinuation(context, reservation.owner);
        }
    }

    /**
     * Runs the cooperation preflight for the given sources and returns its verified set. The
     * `Port` adapter wires each policy callback to this instance, so probes, discovery and logins
     * all check the same reservation. Afterwards a JSON copy of every session observation and the
     * delegation deadline are stored on the preparation binding. The permit is acquired here if
     * `awaitScanner` was not called first.
     */
    JSONObject run(
            JSONArray sources,
            ScanCoordinationManager.ManualPreparationBinding preparation) throws Exception {
        preparation.requireCurrent();
        // The request id is stored before any waiting, so later recovery calls on this binding
        // carry the reservation's id.
        preparation.authRecoveryRequestId = reservation.requestId;
        if (!permitOwned) {
            awaitScanner();
        }
        ManualCooperationPreflight.Result result = ManualCooperationPreflight.runResult(sources,
                new ManualCooperationPreflight.Port() {
                    @Override public void validate() {
                        ManualScanPreflight.this.validate();
                    }

                    // A source counts as direct when its URL is a direct case URI for its source
                    // name; a missing URL parses as an empty URI.
                    @Override public boolean direct(JSONObject source) {
                        return PortalPolicy.isDirectCaseUri(Uri.parse(source.optString("url", "")),
                                source.optString("source", ""));
                    }

                    @Override public long now() {
                        return System.currentTimeMillis();
                    }

                    @Override public long elapsed() {
                        return SystemClock.elapsedRealtime();
                    }

                    @Override public void phase(String phase, String source) {
                        emit(phase, source);
                    }

                    @Override public ManualScanPreflightPolicy.Probe probe(JSONObject source) throws Exception {
                        return probeCase(source, 12_000L);
                    }

                    @Override public ManualScanPreflightPolicy.Probe probe(JSONObject source, long timeout)
                            throws Exception {
                        return probeCase(source, timeout);
                    }

                    // Always false, so the policy never treats a source's session as already fresh
                    // through this port.
                    @Override public boolean fresh(String source) {
                        return false;
                    }

                    // Both public discover overloads end in the private helper with `freshAssist`
                    // false, while `refreshBeforeLocalLogin` passes true.
                    @Override public JSONObject discover(JSONArray sources, long wait) throws Exception {
                        return discover(sources, wait, null);
                    }

                    @Override public JSONObject discover(
                            JSONArray sources,
                            long wait,
                            JSONObject previous) throws Exception {
                        return discover(sources, previous, false);
                    }

                    @Override public JSONObject refreshBeforeLocalLogin(
                            JSONArray sources,
                            long wait,
                            JSONObject previous) throws Exception {
                        return discover(sources, previous, true);
                    }

                    // Every discovery result goes through `observeDiscovery`, which revalidates
                    // and updates the MEV helper flag before the policy sees the state.
                    private JSONObject discover(
                            JSONArray sources,
                            JSONObject previous,
                            boolean freshAssist) throws Exception {
                        JSONObject state = ScanCoordinationManager.manualPreflight(
                                context, sources, preparation, previous, freshAssist);
                        observeDiscovery(state);
                        return state;
                    }

                    @Override public JSONObject pollPreparation(
                            JSONArray sources,
                            long wait,
                            JSONObject previous) throws Exception {
                        // Polling calls the six-argument `manualPreflight` overload with both
                        // trailing flags false, then records the result like a discovery.
                        JSONObject state = ScanCoordinationManager.manualPreflight(
                                context, sources, preparation, previous, false, false);
                        observeDiscovery(state);
                        return state;
                    }

                    // Sleeps in slices of at most 200 ms and revalidates between slices; for
                    // example, a 500 ms wait runs as 200, 200 and 100 ms.
                    @Override public void waitPreparation(long wait) throws Exception {
                        long deadline = SystemClock.elapsedRealtime() + wait;
                        while (SystemClock.elapsedRealtime() < deadline) {
                            validate();
                            new CountDownLatch(1).await(Math.min(
                                    200L, deadline - SystemClock.elapsedRealtime()),
                                    TimeUnit.MILLISECONDS);
                        }
                    }

                    @Override public boolean login(JSONObject source) throws Exception {
                        return awaitLogin(source);
                    }

                    // Decides how a source's login is handled and returns one of local,
                    // authenticated, remote or deferred. Without manual coordination it is always
                    // local. With coordination it checks the binding against the reservation,
                    // reuses a recent session check, and otherwise waits on
                    // `ScanAuthRecovery.awaitSource` and maps its status to a route.
                    @Override public String prepareLogin(String source) throws Exception {
                        validate();
                        if (!AutoScanManager.manualCoordinationEnabledSnapshot(context)) {
                            return "local";
                        }
                        // The binding is rebuilt on each call; a mismatch in owner, epoch or
                        // fingerprint means another start took over.
                        authRecoveryBinding = new ScanAssistPushManager.Binding(context);
                        if (!reservation.owner.equals(authRecoveryBinding.owner)
                                || reservation.epoch != authRecoveryBinding.epoch
                                || !reservation.fingerprint.equals(authRecoveryBinding.fingerprint)) {
                            throw new IllegalStateException("scan_start_superseded");
                        }
                        // A session check from the last 10 seconds, or a new one, may already show
                        // the source logged in, in which case no recovery request is made.
                        JSONObject startupObservation = freshStartupObservation(source, sources);
                        if (startupObservation != null
                                && "authenticated".equals(startupObservation.optString("state"))) {
                            return "authenticated";
                        }
                        emit("collaborator-check", source);
                        // The wait ends at the earlier of the priority deadline, when one is set,
                        // and two minutes from now; for example, a priority deadline at elapsed 50
                        // s with now at 10 s gives 50 s instead of 130 s.
                        JSONObject result = ScanAuthRecovery.awaitSource(context, authRecoveryBinding,
                                source, reservation.requestId, "manual", "",
                                Math.min(reservation.manualPriorityDeadlineElapsed > 0
                                        ? reservation.manualPriorityDeadlineElapsed : Long.MAX_VALUE,
                                        SystemClock.elapsedRealtime() + 120_000L),
                                ManualScanPreflight.this::validate,
                                new ScanAuthRecovery.SessionObservation() {
                                    @Override
                                    public JSONObject fresh() throws Exception {
                                        return freshStartupObservation(source, sources);
                                    }

                                    @Override
                                    public void afterFirstChecking(long remainingMs) throws Exception {
                                        recheckTimedOutMev(source, remainingMs);
                                    }
                                },
                                reservation.requestId.equals(reservation.manualPriorityId));
                        validate();
                        if ("unsupported".equals(result.optString("status"))) {
                            return "local";
                        }
                        // Recorded so `close` can cancel the request and a delegated run can pick
                        // up the recovery.
                        authRecoveryRequests.put(source, result.getString("request_id"));
                        // Returns authenticated only when network use is allowed and the stored
                        // observation says authenticated; otherwise another party holds the
                        // session and the source is treated as remote.
                        if ("session_available".equals(result.optString("status"))) {
                            JSONObject observed = authRecoverySessions.get(source);
                            return ScanAuthRecovery.networkAllowed(context)
                                    && observed != null
                                    && "authenticated".equals(observed.optString("state"))
                                    ? "authenticated" : "remote";
                        }
                        // A claimed grant lets this device run the login itself. Its dispatch
                        // deadline is the grant's remaining time, computed from server time, added
                        // to the current elapsed time.
                        if ("assigned".equals(result.optString("status"))
                                && result.optJSONObject("grant") != null) {
                            if (!ScanAuthRecovery.networkAllowed(context)) {
                                deferLoginSource(source);
                                return "deferred";
                            }
                            long deadline = SystemClock.elapsedRealtime() + ScanAuthRecoveryPolicy.remaining(
                                    result.getJSONObject("grant"), authRecoveryBinding.device,
                                    result.getString("request_id"), source, "manual",
                                    ScanAssistWakePolicy.time(result.optString("server_time")));
                            ScanAuthRecoveryGrantFence.Token grantToken =
                                    ScanAuthRecovery.claimGrant(authRecoveryBinding,
                                            result.getJSONObject("grant"), deadline);
                            // If the grant cannot be claimed before its deadline, the source is
                            // deferred rather than logged in without a grant.
                            if (grantToken == null) {
                                deferLoginSource(source);
                                return "deferred";
                            }
                            authRecoveryTokens.put(source, grantToken);
                            authRecoveryGrants.put(source, result.getJSONObject("grant"));
                            authRecoveryDispatchDeadlines.put(source, deadline);
                            return "local";
                        }
                        // With network allowed, an unavailable service makes the source
                        // human-only, so `awaitLogin` skips automatic recovery for it.
                        if ("unavailable".equals(result.optString("status"))) {
                            if (!ScanAuthRecovery.networkAllowed(context)) {
                                deferLoginSource(source);
                                return "deferred";
                            }
                            humanOnlySources.add(source);
                            return "local";
                        }
                        // Any other status, or a missing one, defers the source.
                        deferLoginSource(source);
                        return "deferred";
                    }

                    @Override public boolean isDeferred(String source) {
                        return pendingLoginSnapshots.containsKey(source);
                    }

                    // Records authenticated activity for the source under this owner and epoch
                    // before reporting `session-ok`.
                    @Override public void verified(JSONObject source) throws Exception {
                        validate();
                        CourtSessionManager.noteAuthenticatedActivity(context,
                                source.optString("source", ""), source.optString("url", ""),
                                reservation.owner, reservation.epoch);
                        emit("session-ok", source.optString("source", ""));
                    }
                });
        JSONObject observations = new JSONObject();
        for (Map.Entry<String, JSONObject> observation : authRecoverySessions.entrySet()) {
            // Each observation is copied through its string form, so later changes to this
            // instance's map do not reach the preparation binding.
            observations.put(observation.getKey(), new JSONObject(observation.getValue().toString()));
        }
        preparation.authRecoverySessions = observations;
        preparation.delegationDeadline = result.delegationDeadline;
        return result.verified;
    }

    /**
     * Scans the per-source states of a discovery result. Only the `mev` entry updates
     * `mevHelperUnavailable`, and the default of -1 for a missing `eligible_count` keeps the flag
     * false. A diagnostic is written only when `availabilityChanges` reports a change for that
     * source and preparation state.
     */
    private void observeDiscovery(JSONObject state) throws Exception {
        validate();
        JSONArray states = state.optJSONArray("sources");
        for (int i = 0; states != null && i < states.length(); i++) {
            JSONObject sourceState = states.getJSONObject(i);
            if ("mev".equals(sourceState.optString("source"))) {
                mevHelperUnavailable = !sourceState.optBoolean("eligible")
                        && sourceState.optInt("eligible_count", -1) == 0
                        && "unavailable".equals(sourceState.optString("availability_reason"));
            }
            String preparationState = state.optString("preparation_state");
            if (availabilityChanges.changed(sourceState, preparationState)) {
                diagnostic("collaborator-result", sourceState.optString("source"),
                        sourceState.optString("availability_reason"),
                        sourceState.optInt("eligible_count", 0), preparationState);
            }
        }
    }

    /**
     * Otherwise runs one probe with no identity attached.
     */
    private ManualScanPreflightPolicy.Probe probeCase(JSONObject source, long timeout)
            throws Exception {
        // Coordinated scans without network permission report the probe as inconclusive.
        if (AutoScanManager.manualCoordinationEnabledSnapshot(context)
                && !ScanAuthRecovery.networkAllowed(context)) {
            return ManualScanPreflightPolicy.Probe.INCONCLUSIVE;
        }
        return probeCaseOnce(source, timeout, null);
    }

    /**
     * Runs one automatic login recovery for pjn, mev or eje, at most once per source unless a
     * visible continuation reopens it. On success it returns the captured account identity, which
     * the caller must close; otherwise it returns null, or throws
     * `scan_login_recovery_unavailable` when no human can finish the login. A failure to capture
     * the identity throws the same error. The recovery stays valid only while the reservation,
     * ticket, identity and permit remain current, and, for a granted source, while network use is
     * allowed.
     */
    private CourtAccountsStore.Use recoverLogin(String source) throws Exception {
        validate();
        if (!Arrays.asList("pjn", "mev", "eje").contains(source)
                || !recoveredSources.add(source)) {
            return null;
        }
        CourtAccountsStore.Use identity;
        try {
            identity = CourtAccountsStore.captureIdentity(context, source);
        } catch (Exception ignored) {
            throw new IllegalStateException("scan_login_recovery_unavailable");
        }
        // A null ticket means the lifetime is already closed, so the identity is closed here
        // before reporting the start as superseded.
        CourtSessionProbeLifetime.Ticket ticket = recoveryLifetime.retain();
        if (ticket == null) {
            identity.close();
            throw new IllegalStateException("scan_start_superseded");
        }
        emit("session-recovery", source);
        CountDownLatch loginDone = new CountDownLatch(1);
        AtomicReference<CourtAutoLoginController.RecoveryResult> result = new AtomicReference<>();
        // The callback clears `recovery`, stores the result, closes the ticket and releases the
        // waiting thread, so the ticket is closed once the recovery reports back.
        CourtAutoLoginController.RecoveryCallback resultCallback = loginResult -> {
            recovery = null;
            result.set(loginResult);
            ticket.close();
            loginDone.countDown();
        };
        boolean completed = false;
        try {
            BooleanSupplier stillCurrent = () -> current()
                    && ticket.isCurrent()
                    && identity.isCurrent(context)
                    && ScanWorkerProcessMutex.ownedBy(permit)
                    && (!authRecoveryGrants.containsKey(source)
                    || ScanAuthRecovery.networkAllowed(context));
            JSONObject authRecoveryGrant = authRecoveryGrants.get(source);
            ScanAuthRecoveryGrantFence.Token authRecoveryToken =
                    authRecoveryTokens.get(source);
            // The grant token is marked before the recovery starts.
            if (authRecoveryToken != null) {
                authRecoveryToken.coreStarted = true;
            }
            // Without a grant the recovery uses this reservation's manual intent; with one it uses
            // the grant's request id and adds a dispatch gate bounded by the claimed deadline, or
            // 0 when none is stored.
            CourtScanLoginRecovery candidate = authRecoveryGrant == null
                    ? CourtScanLoginRecovery.recover(
                            context, source, reservation.owner, reservation.epoch,
                            permit, stillCurrent, true,
                            CourtLoginIntent.manual(reservation.requestId),
                            resultCallback)
                    : CourtScanLoginRecovery.recover(
                            context, source, reservation.owner, reservation.epoch,
                            permit, stillCurrent, true,
                            CourtLoginIntent.manual(authRecoveryGrant.optString("request_id")),
                            ScanAuthRecovery.dispatchGate(context, authRecoveryBinding,
                                    authRecoveryGrant,
                                    authRecoveryDispatchDeadlines.getOrDefault(source, 0L),
                                    stillCurrent, authRecoveryToken),
                            resultCallback);
            recovery = candidate;
            // When this wait returns false, the stuck recovery is closed on the main thread and
            // both branches throw: timeout if the close itself does not finish within 3 seconds,
            // unavailable otherwise.
            if (!ScanRecoveryWait.await(
                    loginDone, this::validate, SystemClock::elapsedRealtime,
                    CourtScanLoginRecovery.waitBudgetMs(source))) {
                CourtScanLoginRecovery stuckRecovery = recovery;
                CountDownLatch closed = new CountDownLatch(1);
                main.post(() -> {
                    if (stuckRecovery != null) stuckRecovery.close();
                    closed.countDown();
                });
                if (!ScanRecoveryWait.await(closed, this::validate,
                        SystemClock::elapsedRealtime, 3_000L)) {
                    throw new IllegalStateException("scan_login_recovery_timeout");
                }
                throw new IllegalStateException("scan_login_recovery_unavailable");
            }
            validate();
            CourtAutoLoginController.RecoveryResult recovered = result.get();
            // The outcome is logged, and non-null outcomes are stored for deferral reasons and
            // grant finishing.
            recordRecoveryOutcome(source, recovered);
            if (recovered != null) recoveryOutcomes.put(source, recovered);
            if (recovered != null
                    && !recovered.authenticated()
                    && recovered.canContinueVisibly()
                    && "available".equals(recovered.policyState)) {
                // Leave the source open for another automatic attempt while the
                // controller can still continue visibly.
                recoveredSources.remove(source);
            }
            completed = recovered != null
                    && recovered.authenticated()
                    && identity.isCurrent(context);
            // A failed recovery that a human could still complete falls through and returns null;
            // any other failure throws so the caller defers the source.
            if (!completed && !CourtScanLoginRecovery.requiresHuman(recovered)) {
                throw new IllegalStateException("scan_login_recovery_unavailable");
            }
            // The identity is parked for a visible controller only when automatic use is still
            // allowed for it; `bindLoginController` later hands it over.
            if (!completed
                    && recovered != null
                    && recovered.canContinueVisibly()
                    && identity.isCurrent(context)
                    && CourtAccountsStore.automaticEligible(context, identity)) {
                visibleRecoveryIdentities.put(source, identity);
            }
            return completed ? identity : null;
        } finally {
            // A recovery that has not reported back is closed on the main thread, otherwise the
            // ticket is closed here. The identity is closed unless it is being returned or was
            // parked for visible continuation.
            CourtScanLoginRecovery activeRecovery = recovery;
            if (activeRecovery != null) main.post(activeRecovery::close);
            else ticket.close();
            if (!completed
                    && visibleRecoveryIdentities.get(source) != identity) {
                identity.close();
            }
        }
    }

    /**
     * Writes a `court_recovery_result` diagnostic only while the active session binding still
     * belongs to this reservation's owner and epoch. A null result writes nothing, and any failure
     * is swallowed.
     */
    private void recordRecoveryOutcome(
            String source,
            CourtAutoLoginController.RecoveryResult recovered) {
        if (recovered == null) return;
        try {
            AutoScanManager.SessionBinding binding = AutoScanManager
                    .activeSessionBindingSnapshot(context, false);
            if (binding == null || !reservation.owner.equals(binding.ownerKey)
                    || reservation.epoch != binding.accountEpoch) {
                return;
            }
            AndroidDiagnosticStore.append(context,
                    new JSONObject()
                            .put("component", "scan")
                            .put("code", "court_recovery_result")
                            .put("source", source)
                            .put("loginOutcome", recovered.status)
                            .put("loginPolicy", recovered.policyState)
                            .put("loginPhase", recovered.phase)
                            .put("loginMode", "automatic")
                            .put("navigationReason", recovered.navigationReason)
                            .put("navigationRoute", recovered.navigationRoute)
                            .put("clientKind", recovered.clientKind)
                            .put("guardShape", recovered.guardShape)
                            .put("lastNavigationRoute", recovered.lastNavigationRoute)
                            .put("lastPageState", recovered.lastPageState)
                            .put("lastProvider", recovered.lastProvider)
                            .put("documentReadyObserved", recovered.documentReadyObserved)
                            .put("submissionConfirmed", recovered.submissionConfirmed)
                            .put("tokenResponseObserved", recovered.tokenResponseObserved)
                            .put("credentialDispatchStarted",
                                    recovered.credentialDispatchStarted), binding);
        } catch (Exception ignored) {
            // Diagnostics are best-effort.
        }
    }

    /**
     * Runs one session-only probe of a source on a new `AutoScanEngine` on the main thread and
     * classifies the result. The timeout is clamped to 1..12000 ms; for example 30000 becomes
     * 12000 and 0 becomes 1. With an identity, a change of account ends the probe with
     * `scan_start_superseded`. Each outcome is also recorded through `startupObservation`.
     */
    private ManualScanPreflightPolicy.Probe probeCaseOnce(
            JSONObject source,
            long timeout,
            CourtAccountsStore.Use identity)
            throws Exception {
        validate();
        if (identity != null && !identity.isCurrent(context)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        emit("session-check", source.optString("source", ""));
        JSONObject probe = new JSONObject(source.toString()).put("sessionProbeOnly", true);
        CountDownLatch done = new CountDownLatch(1);
        // One-element arrays let the main-thread callback hand results back; the latch's
        // `countDown`/`await` pair makes those writes visible to this thread.
        boolean[] authenticated = {false};
        boolean[] requiresLogin = {false};
        AtomicBoolean canceled = new AtomicBoolean(false);
        AtomicReference<AutoScanEngine> currentEngine = new AtomicReference<>();
        long deadline = SystemClock.elapsedRealtime() + Math.max(1, Math.min(12_000L, timeout));
        // True only for an MEV probe without an identity after `prepareLogin` set a binding, when
        // the network mode is not `any` or mobile data is not allowed; the value is passed to the
        // engine.
        boolean mevPathHidden = authRecoveryBinding != null && identity == null
                && "mev".equals(source.optString("source"))
                && (!"any".equals(AutoScanManager.networkModeSnapshot(context))
                || !CourtSessionPreferences.allowMobileData(context));
        // The engine is built on the main thread; a probe that was cancelled or superseded before
        // the post runs just releases the waiting thread.
        main.post(() -> {
            if (!current() || canceled.get()
                    || (identity != null && !identity.isCurrent(context))) {
                done.countDown();
                return;
            }
            AutoScanEngine worker = new AutoScanEngine(
                    context, () -> false, mevPathHidden,
                    CourtLoginIntent.manual(reservation.requestId), permit,
                    ManualScanPreflight.this::current);
            currentEngine.set(worker);
            engine = worker;
            worker.scanPrepared(probe, (result, error, probeRequiresLogin) -> {
                if (engine == worker) {
                    engine = null;
                }
                if (canceled.get()) {
                    done.countDown();
                    return;
                }
                // Authenticated requires a still-current reservation and identity, no login
                // demand, no error, and a result whose `ok` is true.
                authenticated[0] = current()
                        && (identity == null || identity.isCurrent(context))
                        && !probeRequiresLogin
                        && error == null && result != null && result.optBoolean("ok", false);
                requiresLogin[0] = probeRequiresLogin;
                done.countDown();
            });
        });
        while (!done.await(200, TimeUnit.MILLISECONDS)) {
            validate();
            if (identity != null && !identity.isCurrent(context)) {
                throw new IllegalStateException("scan_start_superseded");
            }
            // On timeout the probe is cancelled and reported as inconclusive at once, without
            // waiting for the engine to stop.
            if (SystemClock.elapsedRealtime() >= deadline) {
                canceled.set(true);
                main.post(() -> {
                    AutoScanEngine worker = currentEngine.get();
                    if (worker != null) worker.cancel();
                    if (engine == worker) engine = null;
                });
                startupObservation(source.optString("source"), "inconclusive");
                // The timed-out MEV case is kept for a later recheck only when no recovery binding
                // exists.
                if (authRecoveryBinding == null
                        && "mev".equals(source.optString("source"))) {
                    timedOutMevCase = source;
                }
                return ManualScanPreflightPolicy.Probe.INCONCLUSIVE;
            }
        }
        validate();
        if (identity != null && !identity.isCurrent(context)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        startupObservation(source.optString("source"), authenticated[0] ? "authenticated"
                : requiresLogin[0] ? "closed" : "inconclusive");
        return authenticated[0] ? ManualScanPreflightPolicy.Probe.AUTHENTICATED
                : requiresLogin[0] ? ManualScanPreflightPolicy.Probe.LOGIN_REQUIRED
                : ManualScanPreflightPolicy.Probe.INCONCLUSIVE;
    }

    /**
     * Records a session state for a source without losing stronger information. An existing
     * authenticated state is never overwritten, and closed is not replaced by inconclusive. For
     * example, previous closed with new inconclusive keeps closed, while previous closed with new
     * authenticated replaces it.
     */
    private void startupObservation(String source, String state) throws Exception {
        JSONObject previous = authRecoverySessions.get(source);
        if (previous != null
                && ("authenticated".equals(previous.optString("state"))
                || "closed".equals(previous.optString("state"))
                && "inconclusive".equals(state))) {
            return;
        }
        authRecoverySessions.put(source, new JSONObject()
                .put("state", state)
                .put("checked_at", ScanAssistWakePolicy.iso(System.currentTimeMillis())));
    }

    /**
     * Returns the source's session observation, reprobing when the cached one is missing or older
     * than 10 seconds; the `age >= 0` check also rejects timestamps in the future. It probes at
     * most three direct-case entries for that source within one shared 12-second budget and stops
     * at the first conclusive answer. It returns null when network use is not allowed, or when no
     * matching entry produced an observation.
     */
    private JSONObject freshStartupObservation(String source, JSONArray sources) throws Exception {
        validate();
        if (!ScanAuthRecovery.networkAllowed(context)) return null;
        JSONObject cached = authRecoverySessions.get(source);
        long age = cached == null
                ? Long.MAX_VALUE
                : System.currentTimeMillis() - ScanAssistWakePolicy.time(cached.optString("checked_at"));
        if (age >= 0 && age <= 10_000L) return cached;
        authRecoverySessions.remove(source);
        // A new MEV check discards the earlier timed-out case, so `recheckTimedOutMev` cannot
        // retry stale data.
        if ("mev".equals(source)) timedOutMevCase = null;
        long deadline = SystemClock.elapsedRealtime() + 12_000L;
        int probed = 0;
        for (int i = 0; sources != null && i < sources.length() && probed < 3; i++) {
            JSONObject candidate = sources.optJSONObject(i);
            if (candidate != null && source.equals(candidate.optString("source"))
                    && PortalPolicy.isDirectCaseUri(
                            Uri.parse(candidate.optString("url")), source)) {
                long remaining = deadline
                        - SystemClock.elapsedRealtime();
                if (remaining <= 0) break;
                probed++;
                ManualScanPreflightPolicy.Probe checked =
                        probeCase(candidate, remaining);
                validate();
                if (checked == ManualScanPreflightPolicy.Probe.AUTHENTICATED
                        || checked == ManualScanPreflightPolicy.Probe.LOGIN_REQUIRED) {
                    break;
                }
            }
        }
        return authRecoverySessions.get(source);
    }

    /**
     * Retries an MEV probe that timed out, once, only while the MEV helper is reported
     * unavailable. The case is consumed first, so it is never retried twice. The probe runs only
     * if the stored state is still inconclusive and network use is allowed, with the smaller of 12
     * seconds and the recovery's remaining time.
     */
    private void recheckTimedOutMev(String source, long remainingMs) throws Exception {
        if (!"mev".equals(source) || timedOutMevCase == null || !mevHelperUnavailable) {
            return;
        }
        validate();
        JSONObject candidate = timedOutMevCase;
        timedOutMevCase = null;
        JSONObject previous = authRecoverySessions.get(source);
        if (previous != null && "inconclusive".equals(previous.optString("state"))
                && ScanAuthRecovery.networkAllowed(context)) {
            probeCase(candidate, Math.min(12_000L, remainingMs));
            validate();
        }
    }

    /**
     * Gets a login for one source and returns true if it ends authenticated. Human-only sources go
     * straight to the human flow. `eje` first tries `EjeSessionRecovery` and accepts it only if a
     * probe under the same identity comes back authenticated; failing that, it goes on to the
     * interactive path like other sources. Recovery unavailable or timeout errors defer the source
     * and return false, while other errors propagate. A grant still present at the end is finished
     * here.
     */
    private boolean awaitLogin(JSONObject source) throws Exception {
        validate();
        String sourceName = source.optString("source", "");
        boolean result = false;
        try {
            if (humanOnlySources.contains(sourceName)) {
                result = awaitHumanLogin(source);
                return result;
            }
            if ("eje".equals(sourceName)) {
                try (CourtAccountsStore.Use identity =
                        CourtAccountsStore.captureIdentity(context, sourceName)) {
                    EjeSessionRecovery.Result recovered = EjeSessionRecovery.recover(
                            context, reservation.owner, reservation.epoch, identity, this::current);
                    validate();
                    if (!identity.isCurrent(context)) {
                        throw new IllegalStateException("scan_start_superseded");
                    }
                    result = recovered.available() && identity.isCurrent(context)
                            && probeCaseOnce(source, 12_000L, identity)
                            == ManualScanPreflightPolicy.Probe.AUTHENTICATED;
                }
                if (result) {
                    return true;
                }
            }
            result = awaitLoginInteractive(source);
            return result;
        } catch (IllegalStateException failure) {
            validate();
            if (!"scan_login_recovery_unavailable".equals(failure.getMessage())
                    && !"scan_login_recovery_timeout".equals(failure.getMessage())) {
                throw failure;
            }
            deferLoginSource(sourceName);
            return false;
        } finally {
            JSONObject grant = authRecoveryGrants.remove(sourceName);
            if (grant != null) {
                ScanAuthRecovery.finish(context, authRecoveryBinding, grant,
                        recoveryOutcomes.get(sourceName), result,
                        result || recoveryOutcomes.get(sourceName) != null,
                        authRecoveryTokens.remove(sourceName));
            }
        }
    }

    /**
     * Stores a deferral snapshot tied to the current account identity, which must still belong to
     * this reservation's owner and epoch. Known policy states are kept as the reason; any other
     * state becomes `uncertain-send` if credentials were already sent, `navigation-guard` if
     * recovery stopped in that phase, and `transient` otherwise. For example, no outcome gives
     * `transient`, and an `available` state after credential dispatch gives `uncertain-send`. The
     * next attempt is set 30 seconds later.
     */
    private void deferLoginSource(String sourceName) throws Exception {
        validate();
        try (CourtAccountsStore.Use identity =
                CourtAccountsStore.captureIdentity(context, sourceName)) {
            if (!identity.isCurrent(context) || !reservation.owner.equals(identity.ownerKey)
                    || reservation.epoch != identity.accountEpoch) {
                throw new IllegalStateException("scan_start_superseded");
            }
            CourtAutoLoginController.RecoveryResult outcome =
                    recoveryOutcomes.get(sourceName);
            String reason = outcome == null ? "transient"
                    : outcome.policyState;
            if (!Arrays.asList("missing", "disabled", "challenge", "rejected",
                    "identity-unverified", "account-change").contains(reason)) {
                reason = outcome != null && outcome.credentialDispatchStarted
                        ? "uncertain-send" : outcome != null
                        && "navigation-guard".equals(outcome.phase)
                        ? "navigation-guard" : "transient";
            }
            pendingLoginSnapshots.put(sourceName, new JSONObject()
                    .put("reason", reason)
                    .put("accountId", identity.accountId)
                    .put("revision", identity.revision)
                    .put("nextAt", System.currentTimeMillis() + 30_000L));
        }
    }

    /**
     * Tries automatic recovery first. If it returns an identity, the source is probed with it and,
     * when a grant is held or the probe says login is required, probed once more after 500 ms; a
     * second miss in that case throws `scan_login_recovery_unavailable`. The identity is always
     * closed and any held grant is finished. Without an identity the grant is finished as failed;
     * pjn, mev and eje are deferred, and other sources go to a human login.
     */
    private boolean awaitLoginInteractive(JSONObject source) throws Exception {
        validate();
        String sourceName = source.optString("source", "");
        CourtAccountsStore.Use identity = recoverLogin(sourceName);
        if (identity != null) {
            boolean result = false;
            try {
                ManualScanPreflightPolicy.Probe probe =
                        probeCaseOnce(source, 12_000L, identity);
                result = probe == ManualScanPreflightPolicy.Probe.AUTHENTICATED;
                if (!result && (authRecoveryGrants.containsKey(sourceName)
                        || probe == ManualScanPreflightPolicy.Probe.LOGIN_REQUIRED)) {
                    Thread.sleep(500L);
                    validate();
                    ManualScanPreflightPolicy.Probe retry =
                            probeCaseOnce(source, 12_000L, identity);
                    result = retry == ManualScanPreflightPolicy.Probe.AUTHENTICATED;
                    if (!result && (authRecoveryGrants.containsKey(sourceName)
                            || retry == ManualScanPreflightPolicy.Probe.LOGIN_REQUIRED)) {
                        throw new IllegalStateException("scan_login_recovery_unavailable");
                    }
                }
                return true;
            } finally {
                identity.close();
                JSONObject grant = authRecoveryGrants.remove(sourceName);
                if (grant != null) {
                    ScanAuthRecovery.finish(context, authRecoveryBinding, grant,
                            recoveryOutcomes.get(sourceName), result,
                            recoveryOutcomes.get(sourceName) != null,
                            authRecoveryTokens.remove(sourceName));
                }
            }
        }
        JSONObject grant = authRecoveryGrants.remove(sourceName);
        if (grant != null) {
            ScanAuthRecovery.finish(context, authRecoveryBinding, grant,
                    recoveryOutcomes.get(sourceName), false,
                    recoveryOutcomes.get(sourceName) != null,
                    authRecoveryTokens.remove(sourceName));
        }
        if (Arrays.asList("pjn", "mev", "eje")
                .contains(source.optString("source", ""))) {
            deferLoginSource(source.optString("source"));
            return false;
        }
        return awaitHumanLogin(source);
    }

    /**
     * Waits up to ten minutes for the user to log in to a source through `PortalActivity`, then
     * returns the reported result. `loginCase` holds a session-probe copy of the source so static
     * callbacks can find it, and resetting `loginResult` and `loginLaunched` starts a new attempt.
     * Every 250 ms it revalidates and asks the main thread to open the login activity, which
     * happens only while an origin activity is in the foreground.
     */
    private boolean awaitHumanLogin(JSONObject source) throws Exception {
        JSONObject probe = new JSONObject(source.toString()).put("sessionProbeOnly", true);
        loginCase = probe; loginResult = null; loginLaunched = false;
        emit("login-required", source.optString("source", ""));
        // The wait for a human login gives up after ten minutes.
        long postLoginDeadline = SystemClock.elapsedRealtime() + 600_000L;
        AtomicReference<ManualPreparationNotification> noticeReference = new AtomicReference<>();
        try {
            main.post(() -> {
                // The notification is created only while this exact case is still waiting and
                // nothing has been launched or reported.
                if (current() && loginCase == probe && !loginLaunched && loginResult == null) {
                    ManualPreparationNotification notice = new ManualPreparationNotification(
                            context, probe.optString("source", ""), postLoginDeadline,
                            () -> current() && loginCase == probe
                                    && !loginLaunched && loginResult == null,
                            reservation.requestId);
                    noticeReference.set(notice);
                    loginNotice = notice;
                }
            });
            while (loginResult == null) {
                validate();
                if (SystemClock.elapsedRealtime() >= postLoginDeadline) {
                    throw new IllegalStateException("scan_start_superseded");
                }
                main.post(this::launchLoginIfForeground);
                new CountDownLatch(1).await(250, TimeUnit.MILLISECONDS);
            }
            validate();
            // After a successful human login with a recovery binding, the service is told the
            // session is known good, guarded by a check that no recovery, visible controller or
            // probe engine is active.
            if (Boolean.TRUE.equals(loginResult) && authRecoveryBinding != null) {
                ScanAuthRecovery.resolveKnownPositive(context, authRecoveryBinding,
                        source.optString("source"),
                        () -> current() && ScanWorkerProcessMutex.ownedBy(permit)
                                && recovery == null && visibleRecoveryController == null
                                && engine == null);
            }
            return Boolean.TRUE.equals(loginResult);
        } finally {
            // The case is cleared only if it is still ours, and the notice is closed on the main
            // thread where it was created.
            if (loginCase == probe) {
                loginCase = null;
            }
            main.post(() -> clearLoginNotice(noticeReference.get()));
        }
    }

    /**
     * Publishes a new cooperation choice, announces it, and polls every 200 ms for up to ten
     * minutes for a decision delivered through `chooseCooperation`. The field is cleared
     * afterwards only if it still holds this choice.
     */
    private String awaitCooperationChoice(String source) throws Exception {
        validate();
        ManualCooperationChoice choice = new ManualCooperationChoice(
                UUID.randomUUID().toString(), source, reservation.requestId,
                reservation.owner, reservation.epoch);
        cooperationChoice = choice;
        emit("collaborator-choice", source);
        long deadline = SystemClock.elapsedRealtime() + 600_000L;
        try {
            while (choice.decision() == null) {
                validate();
                if (SystemClock.elapsedRealtime() >= deadline) {
                    throw new IllegalStateException("scan_start_superseded");
                }
                new CountDownLatch(1).await(200, TimeUnit.MILLISECONDS);
            }
            validate();
            return choice.decision();
        } finally {
            if (cooperationChoice == choice) cooperationChoice = null;
        }
    }

    /**
     * Delivers a user decision to the pending choice of the current preflight; `accept` receives
     * every argument, including the token, and decides whether it applies.
     */
    static boolean chooseCooperation(
            String token,
            String ownerKey,
            long accountEpoch,
            String source,
            String choiceId,
            String decision) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight == null || !preflight.current()) return false;
        ManualCooperationChoice choice = preflight.cooperationChoice;
        return choice != null && choice.accept(
                choiceId, source, token, ownerKey, accountEpoch, decision);
    }

    /**
     * Runs on the main thread. With no origin activity in the foreground it only shows the waiting
     * notice. Otherwise it replaces the notice by starting `PortalActivity` with the owner, epoch,
     * token and source. The case and result are checked again right before launch. A runtime
     * failure, including a failed validation, sets the login result to false, which ends the wait.
     */
    private void launchLoginIfForeground() {
        JSONObject source = loginCase;
        if (!current() || loginLaunched || source == null || loginResult != null) {
            return;
        }
        Activity foreground = PortalBrowserPlugin.foregroundOriginActivity();
        if (foreground == null) {
            ManualPreparationNotification notice = loginNotice;
            if (notice != null) notice.showIfWaiting();
            return;
        }
        clearLoginNotice(loginNotice);
        String sourceName = source.optString("source", "");
        Intent intent = new Intent(foreground, PortalActivity.class)
                .putExtra("portal_account_owner", reservation.owner)
                .putExtra("portal_account_epoch", reservation.epoch)
                .putExtra("portal_manual_preparation", token)
                .putExtra("portal_auto_login_source", sourceName)
                .putExtra("portal_title", "Iniciar sesion en " + sourceName.toUpperCase(Locale.ROOT));
        try {
            validate();
            if (loginCase != source || loginResult != null) {
                return;
            }
            loginLaunched = true;
            foreground.startActivity(intent);
        } catch (RuntimeException ignored) {
            loginResult = false;
        }
    }

    /**
     * Closes the given notice and clears the field only if it still refers to that notice, so a
     * newer notice is kept.
     */
    private void clearLoginNotice(ManualPreparationNotification notice) {
        if (notice != null) notice.close();
        if (loginNotice == notice) loginNotice = null;
    }

    /**
     * Returns a JSON copy of the pending login case for a matching caller, or null when nothing is
     * waiting or the copy fails.
     */
    static JSONObject pendingCase(String token, String ownerKey, long accountEpoch) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight == null || !preflight.matches(token, ownerKey, accountEpoch)
                || preflight.loginCase == null) {
            return null;
        }
        try {
            return new JSONObject(preflight.loginCase.toString());
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean suppressesAutomaticLogin(
            String token,
            String ownerKey,
            long accountEpoch,
            String source) {
        ManualScanPreflight preflight = ACTIVE.get();
        return preflight != null && preflight.matches(token, ownerKey, accountEpoch)
                && preflight.humanOnlySources.contains(source);
    }

    /**
     * Accepts a login result only while a case is waiting; otherwise it returns false and nothing
     * changes.
     */
    static boolean completeLogin(String token, String ownerKey, long accountEpoch, boolean succeeded) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight == null || !preflight.matches(token, ownerKey, accountEpoch)
                || preflight.loginCase == null) {
            return false;
        }
        preflight.loginResult = succeeded;
        return true;
    }

    static boolean isCurrent(String token, String ownerKey, long accountEpoch) {
        ManualScanPreflight preflight = ACTIVE.get();
        return preflight != null && preflight.matches(token, ownerKey, accountEpoch);
    }

    /**
     * Returns the manual login intent id for a matching caller, or an empty string.
     */
    static String episodeIntentId(String token, String ownerKey, long accountEpoch) {
        ManualScanPreflight preflight = ACTIVE.get();
        return preflight != null && preflight.matches(token, ownerKey, accountEpoch)
                ? CourtLoginIntent.manual(preflight.reservation.requestId) : "";
    }

    static boolean bindLoginController(
            String token,
            String ownerKey,
            long accountEpoch,
            CourtAutoLoginController controller) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight == null || controller == null
                || !preflight.matches(token, ownerKey, accountEpoch)
                || preflight.loginCase == null
                || !ScanWorkerProcessMutex.ownedBy(preflight.permit)) {
            return false;
        }
        String source = preflight.loginCase.optString("source", "");
        if (!preflight.recoveredSources.contains(source)) {
            return controller.borrowReader(preflight.permit,
                    () -> preflight.matches(token, ownerKey, accountEpoch)
                            && preflight.loginCase != null);
        }
        JSONObject probe = preflight.loginCase;
        CourtAccountsStore.Use identity =
                preflight.visibleRecoveryIdentities.get(source);
        if (identity == null || !identity.isCurrent(preflight.context)
                || !CourtAccountsStore.automaticEligible(preflight.context, identity)
                || !preflight.visibleRecoveryConsumed.add(source)) {
            return false;
        }
        boolean borrowed = controller.borrowReader(preflight.permit,
                () -> preflight.matches(token, ownerKey, accountEpoch)
                        && preflight.loginCase == probe
                        && source.equals(probe.optString("source", ""))
                        && identity.isCurrent(preflight.context));
        if (!borrowed) return false;
        if (!preflight.matches(token, ownerKey, accountEpoch)
                || preflight.loginCase != probe) {
            return false;
        }
        preflight.visibleRecoveryController = controller;
        preflight.visibleRecoveryCase = probe;
        preflight.emit("session-recovery", source);
        return true;
    }

    /**
     * Acts only for the controller bound by `bindLoginController`. If the same case is still
     * waiting with no result, `login-required` is emitted again so the UI goes back to the manual
     * login prompt.
     */
    static void loginControllerClosed(
            String token,
            String ownerKey,
            long accountEpoch,
            CourtAutoLoginController controller) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight == null || controller == null
                || !preflight.matches(token, ownerKey, accountEpoch)
                || preflight.visibleRecoveryController != controller) {
            return;
        }
        JSONObject source = preflight.visibleRecoveryCase;
        preflight.visibleRecoveryController = null;
        preflight.visibleRecoveryCase = null;
        if (source != null && preflight.loginCase == source
                && preflight.loginResult == null) {
            preflight.emit("login-required", source.optString("source", ""));
        }
    }

    private boolean matches(String token, String ownerKey, long accountEpoch) {
        return this.token.equals(token) && reservation.owner.equals(ownerKey)
                && reservation.epoch == accountEpoch && current();
    }

    /**
     * Throws once closed, and also whenever `ManualScanManager` rejects the preparation binding
     * for this reservation.
     */
    void validate() {
        if (closed) throw new IllegalStateException("scan_start_superseded");
        ManualScanManager.validatePreparationBinding(context, reservation);
    }

    /**
     * Turns `validate()` into a boolean for callbacks and predicates that must not throw.
     */
    private boolean current() {
        try {
            validate();
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Reports a phase to the foreground service, diagnostics and the browser plugin, but only
     * while the preflight is current; every failure is swallowed. A `session-recovery` phase also
     * passes the source's recovery wait budget. A collaborator-choice phase includes the pending
     * choice id.
     */
    private void emit(String phase, String source) {
        try {
            validate();
            if ("session-recovery".equals(phase)) {
                ManualPreparationForegroundService.recoveryPhase(
                        reservation, source,
                        CourtScanLoginRecovery.waitBudgetMs(source));
            } else {
                ManualPreparationForegroundService.phase(reservation, phase);
            }
            diagnostic(phase, source, "", 0);
            JSONObject payload = new JSONObject()
                    .put("startRequestId", reservation.requestId)
                    .put("ownerBinding", reservation.owner)
                    .put("accountEpoch", reservation.epoch)
                    .put("phase", phase)
                    .put("source", source);
            ManualCooperationChoice choice = cooperationChoice;
            if ("collaborator-choice".equals(phase) && choice != null) {
                payload.put("choiceId", choice.id);
            }
            PortalBrowserPlugin.emitManualPreparation(payload);
        } catch (Exception ignored) {
            // Phase reporting is best-effort.
        }
    }

    private void diagnostic(
            String phase,
            String source,
            String availability,
            int eligibleCount) {
        diagnostic(phase, source, availability, eligibleCount, "");
    }

    /**
     * Appends a `manual_preflight` coordination diagnostic bound to this reservation's owner and
     * epoch, but only while still current.
     */
    private void diagnostic(
            String phase,
            String source,
            String availability,
            int eligibleCount,
            String preparationState) {
        try {
            validate();
            AndroidDiagnosticStore.append(context, new JSONObject()
                    .put("component", "coordination")
                    .put("code", "manual_preflight")
                    .put("trigger", "manual")
                    .put("phase", phase)
                    .put("source", source)
                    .put("availability", availability)
                    .put("eligibleCount", eligibleCount)
                    .put("preparationState", preparationState)
                    .put("jobId", reservation.requestId),
                    new AutoScanManager.SessionBinding(
                            reservation.owner, reservation.epoch));
        } catch (Exception ignored) {
            // Diagnostics are best-effort.
        }
    }

    /**
     * Here the token is matched against the reservation's request id, not the instance token used
     * by the other static entry points.
     */
    static void cancel(String token, String ownerKey, long accountEpoch) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight != null && preflight.reservation.requestId.equals(token)
                && preflight.reservation.owner.equals(ownerKey)
                && preflight.reservation.epoch == accountEpoch) {
            preflight.close();
        }
    }

    /**
     * Matches by reservation object identity, so only the preflight created for this reservation
     * is closed.
     */
    static void cancel(ManualScanStartGate.Reservation reservation) {
        ManualScanPreflight preflight = ACTIVE.get();
        if (preflight != null && preflight.reservation == reservation) {
            preflight.close();
        }
    }

    /**
     * Hands the preparation over to a stored manual job. The job must be this reservation's
     * first-index manual job with matching request id, owner and fingerprint, must not already be
     * running in the hidden controller, and the permit must still be held. Recovered sources,
     * pending notices and deferred logins are written into the job before it is saved. The hidden
     * preparation is released on the main thread within three seconds, otherwise the start fails.
     */
    void readyForJob(String jobId) throws Exception {
        validate();
        JSONObject job = ScanResultStore.readJob(context, jobId);
        if (ACTIVE.get() != this || !ScanWorkerProcessMutex.ownedBy(permit)
                || !jobId.startsWith("manual-") || !jobId.equals(job.optString("jobId"))
                || !reservation.requestId.equals(job.optString("manualStartRequestId"))
                || !reservation.owner.equals(job.optString("ownerKey"))
                || !reservation.fingerprint.equals(job.optString("credentialFingerprint"))
                || job.optInt("index", -1) != 0
                || HiddenPortalScanController.isActive(jobId)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        JSONArray recoverySources = new JSONArray();
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            if (recoveredSources.contains(source)) recoverySources.put(source);
        }
        validate();
        job.put("manualPreparationRecoverySources", recoverySources);
        // Notices cover only deferred sources that have no case in this job; deferred sources with
        // cases are queued on the job itself below.
        job.put("manualPreparationPendingNotices", pendingNoticeBindings(job));
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            JSONObject pending = pendingLoginSnapshots.get(source);
            if (pending != null) {
                PortalLoginPendingQueue.defer(job, source, pending.getString("reason"),
                        reservation.owner, reservation.epoch,
                        pending.getString("accountId"), pending.getLong("revision"),
                        pending.getLong("nextAt"));
            }
        }
        ScanResultStore.updateJob(context, job);
        CountDownLatch transferred = new CountDownLatch(1);
        main.post(() -> {
            HiddenPortalScanController.releaseManualPreparation(this);
            transferred.countDown();
        });
        if (!transferred.await(3, TimeUnit.SECONDS)) {
            throw new IllegalStateException("scan_start_failed");
        }
        validate();
        handedOff = true;
    }

    /**
     * Accepts a delegated run only if this preflight still holds the slot and permit, the
     * reservation was handed off and not cancelled, and the run is a pending, running or paused
     * manual run with the admitted id and request id. The run id is kept for cooperation after
     * close only when recovery is supported and requests were made.
     */
    void readyForDelegatedRun(
            JSONObject run,
            ScanCoordinationManager.ManualPreparationBinding preparation) {
        validate();
        preparation.requireCurrent();
        if (ACTIVE.get() != this || !ScanWorkerProcessMutex.ownedBy(permit)
                || reservation.canceled || !reservation.handedOff
                || !reservation.requestId.equals(preparation.authRecoveryRequestId)
                || run == null || !ScanAssistWakePolicy.uuid(run.optString("id"))
                || !"manual".equals(run.optString("mode"))
                || !Arrays.asList("pending", "running", "paused")
                .contains(run.optString("status"))
                || !run.optString("id").equals(preparation.admittedManualRunId)
                || !run.optString("request_id").equals(preparation.admittedManualRequestId)) {
            throw new IllegalStateException("scan_start_superseded");
        }
        handedOff = true;
        if (preparation.authRecoverySupported && !authRecoveryRequests.isEmpty()) {
            delegatedRecoveryRunId = run.optString("id");
        }
    }

    /**
     * Builds notice bindings for deferred sources with no case in the run's cases, in pjn, mev,
     * eje order; with a null run every deferred source is included.
     */
    private JSONArray pendingNoticeBindings(JSONObject run) throws Exception {
        JSONArray notices = new JSONArray();
        for (String source : new String[]{"pjn", "mev", "eje"}) {
            JSONObject pending = pendingLoginSnapshots.get(source);
            if (pending == null) continue;
            JSONArray cases = run == null ? null : run.optJSONArray("cases");
            boolean includedLocally = false;
            for (int i = 0; cases != null && i < cases.length(); i++) {
                includedLocally |= source.equals(cases.getJSONObject(i).optString("source"));
            }
            if (!includedLocally) {
                notices.put(new JSONObject(pending.toString())
                        .put("source", source)
                        .put("ownerKey", reservation.owner)
                        .put("accountEpoch", reservation.epoch));
            }
        }
        return notices;
    }

    void announceDelegatedPending() throws Exception {
        validate();
        announcePendingLogins(context, pendingNoticeBindings(null), reservation.requestId);
    }

    /**
     * Shows login-required notices for at most the first three bindings, and only for reasons that
     * need the user: missing, disabled, challenge, rejected, identity-unverified or
     * account-change. A notice appears only if the current identity still matches the binding's
     * owner, epoch, revision and account id. The notice key combines the request id and source.
     */
    static void announcePendingLogins(
            Context context,
            JSONArray bindings,
            String requestId) {
        for (int i = 0; bindings != null && i < Math.min(3, bindings.length()); i++) {
            try {
                JSONObject binding = bindings.getJSONObject(i);
                String source = binding.getString("source");
                if (!Arrays.asList("missing", "disabled", "challenge",
                        "rejected", "identity-unverified", "account-change")
                        .contains(binding.optString("reason"))) {
                    continue;
                }
                try (CourtAccountsStore.Use identity =
                             CourtAccountsStore.captureIdentity(context, source)) {
                    if (identity.isCurrent(context)
                            && identity.ownerKey.equals(binding.optString("ownerKey"))
                            && identity.accountEpoch == binding.optLong("accountEpoch")
                            && identity.revision == binding.optLong("revision")
                            && identity.accountId.equals(binding.optString("accountId"))) {
                        PelbeFenNotificationStore.showLoginRequired(context, source, "",
                                "pending:" + requestId + ":" + source,
                                identity.ownerKey, identity.accountEpoch);
                    }
                }
            } catch (Exception ignored) {
                // Bindings that cannot be verified get no notice.
            }
        }
    }

    /**
     * Cancels outstanding recovery requests unless a hand-off happened, then sets `closed` so
     * every waiting loop fails its next validation. The remaining cleanup touches main-thread
     * objects, so it runs directly on the main thread or is posted there.
     */
    @Override public void close() {
        if (!handedOff) {
            for (Map.Entry<String, String> request : authRecoveryRequests.entrySet()) {
                ScanAuthRecovery.cancel(context, authRecoveryBinding,
                        request.getKey(), request.getValue());
            }
        }
        closed = true;
        Runnable cleanup = () -> {
            clearLoginNotice(loginNotice);
            CourtScanLoginRecovery activeRecovery = recovery;
            if (activeRecovery != null) activeRecovery.close();
            // Claimed grants that were never finished are abandoned, and parked identities are
            // closed.
            for (ScanAuthRecoveryGrantFence.Token token : authRecoveryTokens.values()) {
                ScanAuthRecovery.abandonGrant(token);
            }
            authRecoveryTokens.clear();
            for (CourtAccountsStore.Use identity : visibleRecoveryIdentities.values()) {
                identity.close();
            }
            visibleRecoveryIdentities.clear();
            AutoScanEngine activeEngine = engine;
            if (activeEngine != null) {
                activeEngine.cancel();
            }
            if (!handedOff) {
                CourtBrowserSessionBroker.closeIntent(
                        context, CourtLoginIntent.manual(reservation.requestId));
            }
            PortalActivity.closeManualPreparation(token);
            HiddenPortalScanController.releaseManualPreparation(this);
            recoveryLifetime.close();
            // Clears the global slot only if it still holds this instance.
            ACTIVE.compareAndSet(this, null);
            // Checked after the lifetime is closed, whose callback finishes a permit this instance
            // owns; delegated cooperation starts only when the permit is no longer held and a
            // delegated run id was recorded.
            if (!delegatedRecoveryRunId.isEmpty()
                    && !ScanWorkerProcessMutex.ownedBy(permit)) {
                ScanCoordinationManager.cooperateAfterDelegatedHandoff(
                        context, reservation.owner, reservation.epoch,
                        reservation.fingerprint, delegatedRecoveryRunId);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            cleanup.run();
        } else {
            main.post(cleanup);
        }
    }
}
