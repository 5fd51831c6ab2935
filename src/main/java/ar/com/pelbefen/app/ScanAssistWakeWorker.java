/*
 * Runs one scan-assist wake from its WorkManager input. It checks the wake and registration ids,
 * builds the owner binding and, while ScanAssistPushManager still reports the wake as pending,
 * drives ScanAssistPreparation.run through a Session and then marks the wake finished. Session is
 * the port preparation calls: it checks the stop signal and the binding, fetches the wake ticket,
 * takes the process scanner permit, probes portal sessions in WebView probes and acknowledges
 * readiness. restore and automaticGrantExecutor reuse Session for a coordination pass with
 * enqueueRun false, while doWork and restore each close the probe lifetime they use when they
 * finish.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Handles one scan-assist wake push: fetches its ticket, probes the portal sessions this device
 * holds, reports readiness and, for a run wake, queues the coordination worker to assist it.
 */
public class ScanAssistWakeWorker extends Worker {
    private static final int NOTIFICATION_ID = 3341;
    /**
     * Shared by every probe this worker runs; onStopped cancels it and doWork closes it in its
     * finally block.
     */
    private final CourtSessionProbeLifetime probeLifetime = new CourtSessionProbeLifetime(() -> {});

    public ScanAssistWakeWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context app = getApplicationContext();
        String wakeId = getInputData().getString("wake_id");
        String registrationId = getInputData().getString("registration_id");
        // Malformed ids end the work as success, not failure or retry, so WorkManager drops the
        // wake instead of retrying it.
        if (!ScanAssistWakePolicy.uuid(wakeId) || !ScanAssistWakePolicy.uuid(registrationId)) {
            return Result.success();
        }
        ScanAssistPushManager.Binding binding;
        // If the Binding cannot be built, the work also ends as success without retrying.
        try {
            binding = new ScanAssistPushManager.Binding(app);
        } catch (Exception stale) {
            return Result.success();
        }
        try {
            // A wake is prepared only while ScanAssistPushManager still reports it as pending for
            // this binding; otherwise the work ends.
            if (!ScanAssistPushManager.pending(app, binding, registrationId, wakeId)) {
                return Result.success();
            }
            // Unlike restore and the grant executor, this Session passes enqueueRun true, so
            // readiness for a run also queues the coordination worker; it takes a new scanner
            // permit and uses isStopped as its stop signal.
            ScanAssistPreparation.run(wakeId, registrationId, new Session(app, binding, wakeId,
                    registrationId, this::isStopped, true, ScanWorkerProcessMutex.newPermit(),
                    probeLifetime));
            ScanAssistPushManager.finished(app, binding, registrationId, wakeId);
            return Result.success();
        } catch (ScanAssistPreparation.BusyRetry busy) {
            // BusyRetry always asks WorkManager for a retry, which then follows the request's
            // backoff.
            return Result.retry();
        } catch (Exception failed) {
            try {
                // Any other failure retries only while the worker is not stopped and the wake is
                // still pending; if that check throws as well, the work ends as success rather
                // than retrying.
                return !isStopped() && ScanAssistPushManager.pending(app, binding, registrationId, wakeId)
                        ? Result.retry() : Result.success();
            } catch (Exception stale) {
                return Result.success();
            }
        } finally {
            // Runs on every exit from the try block above, whether it returns success, retry or
            // throws.
            probeLifetime.close();
        }
    }

    /** Expedited wakes of an urgent manual request run as a data-sync foreground job. */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        Context app = getApplicationContext();
        // Channels are ensured before the notification is built on the pelbefen_background_scan_v4
        // channel.
        PelbeFenNotificationStore.ensureChannels(app);
        Notification notification = new NotificationCompat.Builder(app, "pelbefen_background_scan_v4")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle("PelbeFen esta preparando una actualizacion compartida")
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .build();
        // From Android 10 (Q) the foreground service type can be passed, so data sync is declared;
        // older versions use the two-argument constructor.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                ? new ForegroundInfo(NOTIFICATION_ID, notification,
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
                : new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    @Override
    public void onStopped() {
        // Cancels the worker's probe lifetime before the default stop handling runs.
        probeLifetime.cancel();
        super.onStopped();
    }

    /**
     * Renews the readiness of an assist wake for a coordination pass that found it expired. True
     * only when the wake was prepared again and now permits that run and mode.
     */
    static boolean restore(Context context, String wakeId, String registrationId, String runId,
                           String mode, BooleanSupplier stopped, BooleanSupplier foreground)
            throws ScanAssistPreparation.BusyRetry {
        // Same id check as doWork, but here a malformed id yields false.
        if (!ScanAssistWakePolicy.uuid(wakeId) || !ScanAssistWakePolicy.uuid(registrationId)) return false;
        Context app = context.getApplicationContext();
        // restore uses its own lifetime, apart from any worker's, and closes it in the finally
        // block.
        CourtSessionProbeLifetime lifetime = new CourtSessionProbeLifetime(() -> {});
        try {
            ScanAssistPushManager.Binding binding = new ScanAssistPushManager.Binding(app);
            // Nothing is prepared unless the wake is known for this binding and the caller reports
            // it is in the foreground.
            if (!ScanAssistPushManager.known(app, binding, registrationId, wakeId, true)
                    || !foreground.getAsBoolean()) return false;
            // True only when preparation returns true and the local readiness record permits this
            // run and mode at the current elapsed time; this Session enqueues no coordination
            // work.
            return ScanAssistPreparation.run(wakeId, registrationId, new Session(app, binding, wakeId,
                    registrationId, stopped, false, ScanWorkerProcessMutex.newPermit(), lifetime))
                    && ScanBackgroundAssistReadiness.permits(binding.owner, binding.epoch,
                            binding.fingerprint, runId, mode, SystemClock.elapsedRealtime());
        } catch (ScanAssistPreparation.BusyRetry busy) {
            // BusyRetry is rethrown so the caller can retry later; any other failure, such as a
            // Binding that cannot be built, gives false.
            throw busy;
        } catch (Exception failed) {
            return false;
        } finally {
            lifetime.close();
        }
    }

    /**
     * Session probes and granted login recoveries for an automatic run, run under the caller's
     * scanner permit and probe lifetime.
     */
    static ScanAuthRecovery.AutomaticGrantExecutor automaticGrantExecutor(
            Context context, ScanWorkerProcessMutex.Permit permit, CourtSessionProbeLifetime lifetime,
            BooleanSupplier stopped, BooleanSupplier foreground) {
        Context app = context.getApplicationContext();
        // Each call builds a new Session with empty wake and registration ids, enqueueRun false,
        // and the caller's permit, lifetime and stop signal, so observe and recover run under the
        // caller's scanner permit.
        return new ScanAuthRecovery.AutomaticGrantExecutor() {
            @Override public JSONObject observe(ScanAssistPushManager.Binding binding, JSONArray sources)
                    throws Exception {
                // observe refuses with an IOException when the caller is not in the foreground and
                // gives the probes 8 seconds, so at elapsed 100000 the deadline is 108000; recover
                // checks foreground itself.
                if (!foreground.getAsBoolean()) throw new IOException("scan_assist_foreground_unavailable");
                return new Session(app, binding, "", "", stopped, false, permit, lifetime)
                        .observe(sources, SystemClock.elapsedRealtime() + 8_000L);
            }

            @Override public void recover(ScanAssistPushManager.Binding binding, JSONObject grant,
                                          long expected) throws Exception {
                new Session(app, binding, "", "", stopped, false, permit, lifetime)
                        .recover(grant, expected, foreground);
            }
        };
    }

    private static void enqueueAssist(Context context, String runId, String mode,
                                      String registrationId, String wakeId) {
        // The work is unique per run id under KEEP, so while one request for a run is still
        // enqueued or running, another wake for that run adds nothing. The worker needs a
        // connected network and backs off linearly from 10 seconds.
        WorkManager.getInstance(context).enqueueUniqueWork("pelbefen-scan-assist-run-" + runId,
                ExistingWorkPolicy.KEEP,
                new OneTimeWorkRequest.Builder(ScanCoordinationWorker.class)
                        .setInputData(new Data.Builder()
                                .putString("assist_run_id", runId)
                                .putString("assist_mode", mode)
                                .putString("assist_registration_id", registrationId)
                                .putString("assist_wake_id", wakeId)
                                .build())
                        .setConstraints(new Constraints.Builder()
                                .setRequiredNetworkType(NetworkType.CONNECTED).build())
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                        .build());
    }

    /** One wake, probe or recovery bound to an owner binding and a stop signal. */
    static final class Session implements ScanAssistPreparation.Port {
        final Context context;
        final ScanAssistPushManager.Binding binding;
        private final String wakeId;
        private final String registrationId;
        private final BooleanSupplier stopped;
        private final boolean enqueueRun;
        private final ScanWorkerProcessMutex.Permit permit;
        private final CourtSessionProbeLifetime lifetime;

        Session(Context context, ScanAssistPushManager.Binding binding, String wakeId,
                String registrationId, BooleanSupplier stopped, boolean enqueueRun,
                ScanWorkerProcessMutex.Permit permit, CourtSessionProbeLifetime lifetime) {
            this.context = context;
            this.binding = binding;
            this.wakeId = wakeId;
            this.registrationId = registrationId;
            this.stopped = stopped;
            this.enqueueRun = enqueueRun;
            this.permit = permit;
            this.lifetime = lifetime;
        }

        /**
         * Probe deadlines and recovery currency checks both call this, so a stop request or an
         * outdated binding ends them.
         */
        boolean current() {
            return !stopped.getAsBoolean() && binding.current(context);
        }

        /**
         * Currency check of a granted recovery: the session and the court account must be current,
         * the grant addressed to this device and the recovery within its wait budget. Once it
         * reports false it stays false.
         */
        static boolean recoveryGrantStillCurrent(Session session, AtomicBoolean attempted,
                CourtAccountsStore.Use use, Context context, long issuedAt, JSONObject request) {
            // attempted is checked first, and once any check fails it is set, so every later call
            // returns false; for example, with issuedAt 1000 and a wait budget of 30000, elapsed
            // 30999 passes and 31000 fails.
            boolean current = !attempted.get() && session.current() && use.isCurrent(context)
                    && session.binding.device.equals(request.optString("device_id"))
                    && SystemClock.elapsedRealtime() - issuedAt
                    < CourtScanLoginRecovery.waitBudgetMs(use.realm);
            if (!current) attempted.set(true);
            return current;
        }

        @Override public void validate() throws Exception {
            // The stop signal is checked before the binding and is reported as an IOException;
            // binding.require then checks the binding.
            if (stopped.getAsBoolean()) throw new IOException("scan_assist_stopped");
            binding.require(context);
        }

        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }

        @Override public JSONObject ticket() throws Exception {
            // Fetches the wake status with the binding's credentials and returns only the response
            // payload.
            return new ScanCoordinationClient(context).execute(binding.credentials,
                    ScanCoordinationClient.assistWakeStatusRequest(wakeId, registrationId)).payload;
        }

        /**
         * Tries the process scanner mutex with this session's permit; release below always reports
         * true after finishing that permit.
         */
        @Override public boolean acquire() { return ScanWorkerProcessMutex.tryAcquire(permit); }

        @Override public boolean release() {
            ScanWorkerProcessMutex.finish(permit);
            return true;
        }

        @Override public boolean wifi() {
            // The same answer serves as networkAllowed for the probe port.
            return ScanParticipationPolicy.collaborationNetworkAllowed(context);
        }

        @Override public String networkMode() { return AutoScanManager.networkModeSnapshot(context); }

        @Override public JSONObject network() throws Exception {
            // Unlike elapsed(), which uses the monotonic clock, the network report is stamped with
            // the wall-clock time as an ISO string.
            return ScanParticipationPolicy.network(context,
                    ScanAssistWakePolicy.iso(System.currentTimeMillis()));
        }

        @Override public JSONObject probe(JSONArray sources, long observationDeadline) throws Exception {
            return observe(sources, observationDeadline);
        }

        @Override public JSONObject acknowledge(JSONObject payload) throws Exception {
            return new ScanCoordinationClient(context).execute(binding.credentials,
                    ScanCoordinationClient.assistWakeReadyRequest(wakeId, payload)).payload;
        }

        @Override public void ready(String runId, String mode, long validityMs) {
            // Readiness is stored locally for the binding's owner, epoch and fingerprint, starting
            // at the current elapsed time for validityMs; only a session with enqueueRun set and a
            // non-empty run id then queues assist work.
            ScanBackgroundAssistReadiness.acknowledge(binding.owner, binding.epoch,
                    binding.fingerprint, runId, mode, elapsed(), validityMs);
            if (enqueueRun && !runId.isEmpty()) {
                enqueueAssist(context, runId, mode, registrationId, wakeId);
            }
        }

        /** Probes each requested source on its remembered portal targets and known cases. */
        JSONObject observe(JSONArray sources, long deadline) throws Exception {
            // Builds {source: {state, checked_at}} for each non-empty normalized source; a null
            // sources array gives an empty object.
            JSONObject sessions = new JSONObject();
            JSONArray catalog = ScanCoordinationManager.catalog(context);
            for (int i = 0; sources != null && i < sources.length(); i++) {
                String key = ScanCoordinationPolicy.source(sources.optString(i));
                if (key.isEmpty()) continue;
                String[] targets = CourtSessionManager.targets(context, key);
                JSONArray known = new JSONArray();
                // Candidates start with the source's remembered targets, then the whole
                // coordination catalog is added for each source, and candidates() filters them
                // with the trusted court URI check.
                for (String target : targets) known.put(new JSONObject().put("source", key).put("url", target));
                for (int j = 0; j < catalog.length(); j++) {
                    JSONObject item = catalog.optJSONObject(j);
                    if (item != null) known.put(item);
                }
                JSONArray candidates = ScanAssistProbePolicy.candidates(known, key, targets,
                        url -> PortalPolicy.isTrustedCourtUri(Uri.parse(url)));
                String state = ScanAssistProbePolicy.probe(candidates, deadline, probePort(key));
                sessions.put(key, new JSONObject()
                        .put("state", state)
                        .put("checked_at", ScanAssistWakePolicy.iso(System.currentTimeMillis())));
            }
            return sessions;
        }

        private ScanAssistProbePolicy.Port probePort(String key) {
            return new ScanAssistProbePolicy.Port() {
                @Override public void validate() throws Exception { Session.this.validate(); }

                @Override public boolean networkAllowed() { return wifi(); }

                @Override public long elapsed() { return SystemClock.elapsedRealtime(); }

                @Override public String probe(JSONObject source, long deadline) {
                    // Each probe holds its own ticket from the lifetime; when no ticket is
                    // available the probe is inconclusive without running.
                    CourtSessionProbeLifetime.Ticket ticket = lifetime.retain();
                    if (ticket == null) return "inconclusive";
                    // The probe keeps going only while the session is current and the deadline has
                    // not passed.
                    CourtSessionPolicy.ResponseDisposition disposition = CourtSessionWebViewProbe.probe(
                            context, key, source.optString("url", ""), binding.owner, binding.epoch,
                            () -> current() && SystemClock.elapsedRealtime() < deadline, ticket);
                    // Only AUTHENTICATED and SESSION_LOST become definite states; every other
                    // disposition is reported as inconclusive.
                    return disposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                            ? "authenticated"
                            : disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                            ? "closed" : "inconclusive";
                }

                @Override public void authenticated(JSONObject source) {
                    // Remembers that this target was authenticated for the binding's owner and
                    // epoch.
                    CourtSessionManager.noteAuthenticatedProbe(context, key,
                            source.optString("url", ""), binding.owner, binding.epoch);
                }
            };
        }

        /**
         * Runs a login recovery granted to this device and reports how it ended. The grant is
         * abandoned when the recovery never starts.
         */
        void recover(JSONObject grant, long deadline, BooleanSupplier foreground) throws Exception {
            String source = ScanCoordinationPolicy.source(grant.optString("source"));
            // The grant is claimed before the source is checked, so an empty source still takes
            // the claim and then abandons it; a null token ends the call with nothing reported.
            ScanAuthRecoveryGrantFence.Token token = ScanAuthRecovery.claimGrant(binding, grant, deadline);
            if (token == null) return;
            if (source.isEmpty()) {
                ScanAuthRecovery.abandonGrant(token);
                return;
            }
            // reported records whether finish ran; the outer finally abandons the grant on every
            // other exit, including the early return below and any exception.
            boolean reported = false;
            try (CourtSessionProbeLifetime.Ticket ticket = lifetime.retain();
                 CourtAccountsStore.Use use = CourtAccountsStore.captureIdentity(context, source)) {
                // A missing ticket, a session that is no longer current or a caller out of the
                // foreground returns here, and the grant is abandoned.
                if (ticket == null || !current() || !foreground.getAsBoolean()) return;
                // Built with a new flag and the current elapsed time as its issue time, so the
                // currency check measures from this point.
                BooleanSupplier stillCurrent = new ScanAssistWakeSessionCheck(this, new AtomicBoolean(),
                        use, context, SystemClock.elapsedRealtime(), grant);
                CountDownLatch done = new CountDownLatch(1);
                AtomicReference<CourtAutoLoginController.RecoveryResult> result = new AtomicReference<>();
                // Set before the recovery starts, so the token records that the core started even
                // if recover throws.
                token.coreStarted = true;
                CourtScanLoginRecovery recovery = CourtScanLoginRecovery.recover(context, source,
                        binding.owner, binding.epoch, permit, stillCurrent, true,
                        CourtLoginIntent.assistance(grant.optString("request_id"), grant.optString("run_id")),
                        ScanAuthRecovery.dispatchGate(context, binding, grant, deadline, stillCurrent, token),
                        completed -> {
                            // The completion callback stores the result and releases the latch the
                            // wait below watches.
                            result.set(completed);
                            done.countDown();
                        });
                boolean finished = false;
                try {
                    // Waits at most the time left until the deadline, and 0 once it has passed,
                    // and the check throws once the grant is no longer current; for example, a
                    // deadline of 50000 at elapsed 42000 allows up to 8000 ms.
                    finished = ScanRecoveryWait.await(done, () -> {
                        if (!stillCurrent.getAsBoolean()) {
                            throw new IllegalStateException("scan_auth_recovery_superseded");
                        }
                    }, SystemClock::elapsedRealtime, Math.max(0L, deadline - SystemClock.elapsedRealtime()));
                } finally {
                    // A wait that did not finish, whether it timed out or threw, closes the
                    // recovery.
                    if (!finished) recovery.close();
                }
                // finish gets the stored result, which is null if the callback never ran, together
                // with whether the wait finished.
                ScanAuthRecovery.finish(context, binding, grant, result.get(), false, finished, token);
                reported = true;
            } finally {
                if (!reported) ScanAuthRecovery.abandonGrant(token);
            }
        }
    }
}
