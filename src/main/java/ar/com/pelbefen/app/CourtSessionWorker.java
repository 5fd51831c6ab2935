/*
 * Runs one background session check for the "pjn", "mev" and "eje" sources, after claiming the
 * wake token and passing the network, active-session, process-mutex and RUNNING gates in that
 * order. The "pjn" and "mev" sources are checked by loading their target pages through WebView
 * probes and folding the results into one disposition, while "eje" renews its authorization
 * through EjeRefreshStore. Each result is recorded only while the owner key, account epoch and
 * judicial identities captured at the start are still current. A lost session starts
 * CourtAutoLoginController.maintain. The finally block releases the identities, lifetime, flag and
 * wake token and reports a single outcome label.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.webkit.CookieManager;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class CourtSessionWorker extends Worker {
    /**
     * Channel id used both to create the notification channel and to build the foreground
     * notification in getForegroundInfo.
     */
    private static final String CHANNEL = "pelbefen_court_session_v2";
    /**
     * Serves as the foreground notification id and as the request code of the PendingIntent that
     * opens MainActivity.
     */
    static final int NOTIFICATION_ID = 3301;
    /**
     * Shared by every instance in the process. Only the instance whose compareAndSet succeeds
     * clears it, in the finally block of doWork.
     */
    private static final AtomicBoolean RUNNING = new AtomicBoolean(false);
    /**
     * This instance's process-wide permit. It is acquired with tryAcquire in doWork, handed to the
     * auto-login maintenance calls, and its ownership is checked by both identity checks.
     */
    private final ScanWorkerProcessMutex.Permit sessionPermit =
        ScanWorkerProcessMutex.newPermit();
    /**
     * Built with a callback that finishes the permit. It is retained once per WebView probe,
     * checked with isCurrent by the identity checks, and closed in the finally block of doWork.
     */
    private final CourtSessionProbeLifetime probeLifetime =
        new CourtSessionProbeLifetime(() -> ScanWorkerProcessMutex.finish(sessionPermit));
    /**
     * Captured once per run after RUNNING is won, and swapped to null in finally before each Use
     * is closed. While it is null after admission, both identity checks return false.
     */
    private volatile CourtAccountsStore.Use[] judicialIdentities;
    /**
     * Becomes true once the mutex permit is held. Before that, judicialIdentityCurrent returns
     * true, so the early sessionActive gates do not need identities.
     */
    private volatile boolean admitted;
    /**
     * Set by the WebView continue-check when a manual preparation appears and allowYield is true.
     * It never resets during a run, so later probe checks return false and the source loop stops.
     */
    private volatile boolean yieldedReadToManual;
    /**
     * Overwritten for each source just before that source is checked. recordDisposition therefore
     * confirms AUTHENTICATED against evidence for the source being recorded.
     */
    private CourtLogoutEvidence logoutEvidence;

    public CourtSessionWorker(
        @NonNull Context context,
        @NonNull WorkerParameters params
    ) {
        super(context, params);
    }

    /**
     * True from a successful compareAndSet until the owning instance's finally block, only within
     * this process.
     */
    static boolean isProbeRunning() {
        return RUNNING.get();
    }

    /**
     * Returns success for every skip, deferral and finish. It returns retry only when an
     * opportunistic run is deferred, or when a run without a wake token needs a retry. Every path
     * after the wake claim reaches the finally block.
     */
    @NonNull
    @Override
    public Result doWork() {
        Context app = getApplicationContext();
        String requestedWakeToken = getInputData().getString("pelbefenCourtSessionWakeToken");
        // A missing token becomes an empty string. This same value is released in finally, and
        // whether it is empty decides if retries are scheduled here or handed back to WorkManager.
        String wakeToken = requestedWakeToken == null ? "" : requestedWakeToken.trim();
        // Returning before the try means an unclaimed token is never released and no finish is
        // recorded.
        if (!CourtSessionManager.claimWakeProbe(app, wakeToken)) {
            return Result.success();
        }
        String requestedTrigger = getInputData().getString("pelbefenCourtSessionTrigger");
        // A missing or blank trigger is reported as "periodic". It only feeds the start record and
        // the keystore diagnostic.
        String trigger = requestedTrigger == null || requestedTrigger.trim().isEmpty()
            ? "periodic" : requestedTrigger.trim();
        // ownsRunProbe lets finally clear RUNNING only when this instance set it. outcome keeps
        // "completed" unless a branch replaces it, and "stopped" overrides everything in finally.
        boolean[] ownsRunProbe = new boolean[1];
        String[] outcome = {"completed"};
        // These snapshots are taken once, and every sessionActive check compares against them. A
        // change of owner or epoch during the run therefore stops further work.
        String ownerKey = AutoScanManager.activeOwnerKeySnapshot(app);
        long accountEpoch = AutoScanManager.activeSessionEpochSnapshot(app);
        String capturedCredentialFingerprint = NativeLicenseGate.credentialFingerprint(app);
        try {
            // With network disallowed the run is only deferred. No opportunistic retry is
            // scheduled here.
            if (!CourtSessionPreferences.networkAllowed(app)) {
                outcome[0] = "deferred";
                return Result.success();
            }
            BackgroundWakeScheduler.recordSessionWorkerStart(
                app, trigger, getRunAttemptCount());
            // Here admitted is still false, so the identity part of sessionActive passes without
            // identities.
            if (!sessionActive(app, ownerKey, accountEpoch)) {
                outcome[0] = "inactive";
                return Result.success();
            }
            // El mutex de proceso se toma antes que RUNNING.
            boolean opportunisticRetry = getInputData().getBoolean(
                "pelbefenCourtSessionOpportunisticRetry", false);
            // Any WorkManager rerun counts like an opportunistic retry, for example when
            // getRunAttemptCount is 1. Both let suppressed sources be treated as due.
            boolean allowSuppressed = opportunisticRetry
                || getRunAttemptCount() > 0;
            if (!CourtSessionManager.hasDueSource(app, allowSuppressed)) {
                outcome[0] = "inactive";
                return Result.success();
            }
            if (CourtSessionManager.hiddenPortalScanActive(app)) {
                outcome[0] = "deferred";
                // Deferral pattern: an opportunistic run goes back to WorkManager backoff, while
                // any other run schedules a separate opportunistic retry and succeeds.
                if (opportunisticRetry) return Result.retry();
                CourtSessionManager.scheduleOpportunisticRetry(app);
                return Result.success();
            }
            // A failed permit uses the same deferral pattern as the hidden-scan case above.
            if (!ScanWorkerProcessMutex.tryAcquire(sessionPermit)) {
                outcome[0] = "deferred";
                if (opportunisticRetry) return Result.retry();
                CourtSessionManager.scheduleOpportunisticRetry(app);
                return Result.success();
            }
            // From here on, judicialIdentityCurrent requires captured identities. It returns false
            // until the capture below succeeds.
            admitted = true;
            // Another instance in this process already holds RUNNING. Only wake-token runs
            // schedule a follow-up, and ownsRunProbe stays false, so finally leaves RUNNING set.
            if (!RUNNING.compareAndSet(false, true)) {
                outcome[0] = "duplicate";
                if (!wakeToken.isEmpty()) {
                    CourtSessionManager.scheduleOpportunisticRetry(app);
                }
                return Result.success();
            }
            // Marked right after winning the flag, so finally still clears it if the capture below
            // throws.
            ownsRunProbe[0] = true;
            try {
                // Captura única por ejecución de las identidades judiciales.
                judicialIdentities = CourtAccountsStore.captureIdentities(
                    app, new String[] {"pjn", "mev", "eje"});
            } catch (Exception error) {
                // A failed capture leaves judicialIdentities null and defers with an opportunistic
                // retry.
                outcome[0] = "deferred";
                CourtSessionManager.scheduleOpportunisticRetry(app);
                return Result.success();
            }
            // This is the first check that requires identities. On failure the outcome stays
            // "completed".
            if (!sessionActive(app, ownerKey, accountEpoch)) return Result.success();
            // retry collects transient failures across all sources. allDeferred is set when a
            // hidden scan starts mid-loop or a read yields to manual preparation.
            boolean retry = false;
            boolean allDeferred = false;
            var vaultStatus = CourtCookieVault.restoreActiveResult(app);
            // Vault/KeyStore temporalmente ilegible: no es evidencia de sesión
            // vencida. Se reintenta y las pérdidas de sesión de PJN/MEV se
            // tratan como fallas transitorias.
            boolean vaultUnavailable = vaultStatus
                == CourtCookieVault.RestoreStatus.TEMPORARY_FAILURE;
            // An unreadable vault is logged and forces a retry whatever the probes report.
            if (vaultUnavailable) {
                AndroidDiagnosticStore.append(
                    app,
                    "keystore",
                    "keystore_unavailable",
                    trigger,
                    "retry",
                    "storage"
                );
                retry = true;
            }
            // Sources run in this fixed order. A break abandons every remaining source, while a
            // continue skips only the current one.
            for (String sourceId : new String[] {"pjn", "mev", "eje"}) {
                if (!sessionActive(app, ownerKey, accountEpoch)) break;
                if (CourtSessionManager.hiddenPortalScanActive(app)) {
                    allDeferred = true;
                    break;
                }
                String[] targets = CourtSessionManager.targets(app, sourceId);
                // Only the first target gates the whole source here. probeBrowserTargets checks
                // each target again before probing it.
                String firstTarget = targets.length == 0 ? "" : targets[0];
                Uri uri = Uri.parse(firstTarget);
                if (
                    !PortalPolicy.isTrustedCourtUri(uri)
                    || PortalPolicy.looksLikeLogin(uri, "")
                ) continue;
                // A source whose attempt cannot be claimed is skipped without probing.
                if (!CourtSessionManager.claimSourceAttempt(
                    app, sourceId, System.currentTimeMillis(), allowSuppressed
                )) continue;
                if (!sessionActive(app, ownerKey, accountEpoch)) break;
                String loginIntentId = CourtSessionManager.sourceLoginIntentId(
                    app, sourceId, ownerKey, accountEpoch);
                // With no login intent, the source is skipped but the run still asks for a retry.
                if (loginIntentId.isEmpty()) {
                    retry = true;
                    continue;
                }
                // Captured before probing so that an AUTHENTICATED result can be confirmed against
                // it in recordDisposition.
                logoutEvidence = CourtLogoutEvidence.capture(
                    app, ownerKey, accountEpoch, sourceId
                );
                CourtSessionPolicy.ResponseDisposition disposition;
                if ("pjn".equals(sourceId) || "mev".equals(sourceId)) {
                    disposition = probeBrowserTargets(
                        app, sourceId, targets, ownerKey, accountEpoch, true
                    );
                    // After yielding, the probe's disposition is dropped. allDeferred takes the
                    // guarded deferReadAttempt result, which is false if the binding or fast
                    // identity check fails, and the break also skips "eje".
                    if (yieldedReadToManual) {
                        allDeferred = AutoScanManager
                            .runIfSessionBindingCurrent(
                                app,
                                ownerKey,
                                accountEpoch,
                                true,
                                () -> maintenanceIdentityCurrentFast(app)
                                    && CourtSessionManager.deferReadAttempt(
                                        app, sourceId, loginIntentId)
                            );
                        break;
                    }
                } else {
                    // EJE se mantiene renovando su autorización, no con el WebView.
                    try (EjeRefreshStore.RefreshBudget budget =
                        new EjeRefreshStore.RefreshBudget(30000L, null)) {
                        EjeRefreshStore.RefreshResult refreshed =
                            EjeRefreshStore.refreshAuthorizationResult(
                                app,
                                true,
                                ownerKey,
                                accountEpoch,
                                () -> maintenanceIdentityCurrentFast(app),
                                budget
                            );
                        // With local-only access, the disposition comes from verifying the
                        // refreshed authorization against the captured identities instead of from
                        // the refresh result.
                        if (refreshed.localAccessOnly) {
                            disposition = EjeMaintenanceProof.verify(
                                app,
                                ownerKey,
                                accountEpoch,
                                refreshed.authorization,
                                judicialIdentities,
                                () -> sessionActive(app, ownerKey, accountEpoch),
                                budget
                            );
                        } else {
                            disposition = refreshed.disposition;
                        }
                    }
                    // If the session went stale during the refresh, nothing is recorded and the
                    // loop stops.
                    if (!sessionActive(app, ownerKey, accountEpoch)) break;
                    if (
                        disposition
                        == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                    ) {
                        // The "eje" branch notes AUTHENTICATED before recording it, even though
                        // recordDisposition may still return INCONCLUSIVE.
                        CourtSessionManager.noteAuthenticatedProbe(
                            app, sourceId, firstTarget, ownerKey, accountEpoch
                        );
                    } else if (
                        disposition
                        == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                    ) {
                        retry = true;
                    }
                    recordDisposition(
                        app, sourceId, disposition, ownerKey, accountEpoch
                    );
                    // This branch tests the unrecorded disposition. It does not clear cookies or
                    // probe again, and the vault downgrade below does not apply to "eje".
                    if (
                        disposition
                        == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                    ) {
                        CourtAutoLoginController.maintain(
                            app,
                            sourceId,
                            ownerKey,
                            accountEpoch,
                            sessionPermit,
                            probeLifetime,
                            loginIntentId
                        );
                    }
                    // Skips the browser post-processing that follows, which only "pjn" and "mev"
                    // reach.
                    continue;
                }
                // A null result means the session became inactive during the probes.
                if (disposition == null) break;
                if (!sessionActive(app, ownerKey, accountEpoch)) break;
                // While the vault is unreadable, a loss verdict is not trusted. For example
                // SESSION_LOST becomes TRANSIENT_FAILURE, which sets retry and keeps the cookies.
                if (
                    vaultUnavailable
                    && (
                        disposition
                            == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                        || disposition
                            == CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED
                    )
                ) {
                    disposition
                        = CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
                }
                if (
                    disposition
                    == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                ) {
                    retry = true;
                }
                // applied may be INCONCLUSIVE when the session changed or logout evidence did not
                // confirm. The branches below act on applied, not on the raw disposition.
                CourtSessionPolicy.ResponseDisposition applied = recordDisposition(
                    app, sourceId, disposition, ownerKey, accountEpoch
                );
                if (
                    applied
                    == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                ) {
                    // Sesión perdida: se borran sus cookies y se intenta
                    // recuperarla antes de volver a probar.
                    CourtCookieVault.clearSource(
                        app, sourceId, ownerKey, accountEpoch
                    );
                    boolean recovered = CourtAutoLoginController.maintain(
                        app,
                        sourceId,
                        ownerKey,
                        accountEpoch,
                        sessionPermit,
                        probeLifetime,
                        loginIntentId
                    );
                    // The second probe passes allowYield false, so manual preparation cannot cut
                    // it short. Its recorded result does not affect retry.
                    if (
                        recovered && sessionActive(app, ownerKey, accountEpoch)
                    ) {
                        disposition = probeBrowserTargets(
                            app, sourceId, targets, ownerKey,
                            accountEpoch, false
                        );
                        if (disposition != null) {
                            recordDisposition(
                                app, sourceId, disposition, ownerKey,
                                accountEpoch
                            );
                        }
                    }
                } else if (
                    "pjn".equals(sourceId)
                    && applied
                        == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                ) {
                    // Only an AUTHENTICATED "pjn" result that was actually recorded starts
                    // main-session maintenance.
                    maintainPjnMain(
                        app, ownerKey, accountEpoch, loginIntentId
                    );
                }
            }
            try {
                // Cookies are flushed once, after every source has been handled.
                CookieManager.getInstance().flush();
            } catch (RuntimeException ignored) {
                // Sin WebView disponible no hay cookies que persistir.
            }
            // Deferral takes precedence over retry when both flags are set.
            if (allDeferred) {
                outcome[0] = "deferred";
                if (opportunisticRetry) return Result.retry();
                CourtSessionManager.scheduleOpportunisticRetry(app);
                return Result.success();
            }
            // For example, a wake-token run that needs a retry returns success after scheduling an
            // opportunistic retry. A periodic run returns retry instead.
            if (retry) {
                outcome[0] = "retry";
                if (!wakeToken.isEmpty()) {
                    CourtSessionManager.scheduleOpportunisticRetry(app);
                    return Result.success();
                }
                return Result.retry();
            }
            return Result.success();
        } finally {
            // Identities are detached before being closed, so the lambda checks read null
            // afterwards. This also runs when RUNNING was not won, in which case the array is
            // null.
            CourtAccountsStore.Use[] judicialSnapshot = judicialIdentities;
            judicialIdentities = null;
            if (judicialSnapshot != null) {
                for (CourtAccountsStore.Use use : judicialSnapshot) {
                    use.close();
                }
            }
            // The lifetime is closed on every path, including after a lost RUNNING race. Its
            // callback finishes the permit.
            probeLifetime.close();
            if (ownsRunProbe[0]) {
                RUNNING.set(false);
                ScanCoordinationManager.sessionProbeFinished(
                    app, ownerKey, accountEpoch,
                    capturedCredentialFingerprint
                );
            }
            // A stopped worker reports "stopped" whatever the branches chose.
            if (isStopped()) {
                outcome[0] = "stopped";
            }
            CourtSessionManager.releaseWakeProbe(app, wakeToken, outcome[0]);
            BackgroundWakeScheduler.recordSessionWorkerFinished(app, outcome[0]);
        }
    }

    /**
     * The result of maintenance never changes retry or the recorded disposition. Evidence is
     * written only when the binding snapshot matches the captured owner key and epoch and the
     * session is still active. For example, a start at 1000 and an end at 1450 on elapsedRealtime
     * gives durationMs 450, clamped to at least 0.
     */
    private void maintainPjnMain(
        @NonNull Context app,
        @NonNull String ownerKey,
        long accountEpoch,
        @NonNull String loginIntentId) {
        AutoScanManager.SessionBinding binding = null;
        try {
            // A failing snapshot leaves binding null, and then no evidence is written.
            binding = AutoScanManager.activeSessionBindingSnapshot(app, false);
        } catch (RuntimeException ignored) {
            // Sin vínculo de sesión: el mantenimiento sigue, sin diagnóstico.
        }
        long maintenanceStartedAt = SystemClock.elapsedRealtime();
        CourtAutoLoginController.MaintenanceDiagnostics diagnostics =
            new CourtAutoLoginController.MaintenanceDiagnostics(
                maintenanceStartedAt);
        boolean maintained = CourtAutoLoginController.maintain(
            app, "pjn", ownerKey, accountEpoch,
            sessionPermit, probeLifetime, loginIntentId, diagnostics
        );
        if (binding != null) {
            try {
                if (
                    ownerKey.equals(binding.ownerKey)
                    && accountEpoch == binding.accountEpoch
                    && sessionActive(app, ownerKey, accountEpoch)
                ) {
                    JSONObject evidence = new JSONObject()
                        .put("component", "session")
                        .put("code", "session_main_maintenance")
                        .put("source", "pjn")
                        .put("outcome", maintained ? "authenticated" : "inconclusive")
                        .put("durationMs", Math.max(
                            0L, SystemClock.elapsedRealtime()
                                - maintenanceStartedAt));
                    diagnostics.appendTo(evidence);
                    AndroidDiagnosticStore.append(app, evidence, binding);
                }
            } catch (Exception ignored) {
                // Telemetría; no crea reintento ni decide una sesión.
            }
        }
    }

    /**
     * On API 26 and later the minimum-importance channel is created before the notification is
     * built. On API 29 and later the foreground info also declares the data-sync service type, and
     * older versions use the two-argument constructor.
     */
    @NonNull
    @Override
    public ForegroundInfo getForegroundInfo() {
        Context app = getApplicationContext();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager notifications = app.getSystemService(NotificationManager.class);
            if (notifications != null) {
                NotificationChannel channel = new NotificationChannel(
                    CHANNEL,
                    "Sesiones judiciales",
                    NotificationManager.IMPORTANCE_MIN
                );
                channel.setDescription(
                    "Mantiene activas las sesiones judiciales autorizadas."
                );
                channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                notifications.createNotificationChannel(channel);
            }
        }
        // The immutable PendingIntent reopens MainActivity, reusing an existing top instance
        // because of CLEAR_TOP and SINGLE_TOP.
        PendingIntent open = PendingIntent.getActivity(
            app,
            NOTIFICATION_ID,
            new Intent(app, MainActivity.class)
                .setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                ),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );
        Notification notification = new NotificationCompat.Builder(app, CHANNEL)
            .setSmallIcon(R.drawable.ic_pelbefen_foreground)
            .setContentTitle("PelbeFen mantiene tus sesiones")
            .setContentText("Verificando los portales judiciales autorizados.")
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setSilent(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .setContentIntent(open)
            .build();
        if (Build.VERSION.SDK_INT >= 29) {
            return new ForegroundInfo(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        }
        return new ForegroundInfo(NOTIFICATION_ID, notification);
    }

    /**
     * Targets are probed in order, and untrusted or login-looking ones are skipped. The first
     * AUTHENTICATED or SESSION_LOST result is returned at once. Otherwise TRANSIENT_FAILURE
     * outranks SESSION_LOST_SUSPECTED, which outranks INCONCLUSIVE. For example, suspected then
     * transient gives TRANSIENT_FAILURE. A null result means the session went inactive or a probe
     * returned null.
     */
    @Nullable
    private CourtSessionPolicy.ResponseDisposition probeBrowserTargets(
        @NonNull Context context,
        @NonNull String sourceId,
        @Nullable String[] targets,
        @NonNull String ownerKey,
        long accountEpoch,
        boolean allowYield) {
        boolean transientFailure = false;
        boolean suspectedLoss = false;
        // A null array acts like an empty one, giving INCONCLUSIVE.
        if (targets == null) targets = new String[0];
        for (String value : targets) {
            if (!sessionActive(context, ownerKey, accountEpoch)) return null;
            Uri target = Uri.parse(value);
            if (
                !PortalPolicy.isTrustedCourtUri(target)
                || PortalPolicy.looksLikeLogin(target, "")
            ) continue;
            CourtSessionPolicy.ResponseDisposition disposition =
                CourtSessionWebViewProbe.probe(
                    context,
                    sourceId,
                    value,
                    ownerKey,
                    accountEpoch,
                    () -> {
                        if (!sessionActive(context, ownerKey, accountEpoch)) {
                            return false;
                        }
                        if (
                            allowYield
                                && HiddenPortalScanController.hasManualPreparation()
                        ) yieldedReadToManual = true;
                        return !yieldedReadToManual;
                    },
                    probeLifetime.retain()
                );
            if (disposition == null) return null;
            if (
                disposition
                    == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
            ) {
                CourtSessionManager.noteAuthenticatedProbe(
                    context, sourceId, value, ownerKey, accountEpoch
                );
                return disposition;
            }
            if (
                disposition
                    == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
            ) return disposition;
            if (
                disposition
                    == CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED
            ) suspectedLoss = true;
            if (
                disposition
                    == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
            ) transientFailure = true;
        }
        if (transientFailure) {
            return CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
        }
        if (suspectedLoss) {
            return CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED;
        }
        return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
    }

    @NonNull
    private CourtSessionPolicy.ResponseDisposition recordDisposition(
        @NonNull Context context,
        @NonNull String sourceId,
        @NonNull CourtSessionPolicy.ResponseDisposition disposition,
        @NonNull String ownerKey,
        long accountEpoch) {
        if (!sessionActive(context, ownerKey, accountEpoch)) {
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        }
        if (
            logoutEvidence != null
            && disposition
                == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
            && !logoutEvidence.confirm(context, "authenticated")
        ) return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        CourtSessionPolicy.ResponseDisposition[] updated =
            new CourtSessionPolicy.ResponseDisposition[] {
                CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE
            };
        AutoScanManager.runIfSessionBindingCurrent(
            context, ownerKey, accountEpoch, true, () -> {
                if (!judicialIdentityCurrent(context)) return false;
                updated[0] = CourtSessionManager.recordSourceOutcome(
                    context, sourceId, System.currentTimeMillis(), disposition
                );
                return true;
            }
        );
        return updated[0];
    }

    /**
     * All four conditions must hold: the worker is not stopped, the identities are current,
     * network is allowed, and the binding still matches the captured owner key and epoch.
     */
    private boolean sessionActive(
        @NonNull Context context, @NonNull String ownerKey,
        long accountEpoch) {
        return !isStopped() && judicialIdentityCurrent(context)
            && CourtSessionPreferences.networkAllowed(context)
            && AutoScanManager.sessionBindingMatchesSnapshot(
                context, ownerKey, accountEpoch, true
            );
    }

    /**
     * Fast variant used by the "eje" refresh and read deferral. It has no pre-admission shortcut,
     * fails when stopped or when identities are null, and calls isCurrentFast on each Use.
     */
    private boolean maintenanceIdentityCurrentFast(
        @NonNull Context context) {
        CourtAccountsStore.Use[] identities = judicialIdentities;
        if (
            isStopped() || identities == null
            || !probeLifetime.isCurrent()
            || !ScanWorkerProcessMutex.ownedBy(sessionPermit)
        ) return false;
        for (CourtAccountsStore.Use use : identities) {
            if (!use.isCurrentFast(context)) return false;
        }
        return true;
    }

    /**
     * Before admission this always passes. After admission it needs captured identities, a current
     * lifetime, the permit still owned, and every Use current.
     */
    private boolean judicialIdentityCurrent(@NonNull Context context) {
        if (!admitted) return true;
        CourtAccountsStore.Use[] identities = judicialIdentities;
        if (
            identities == null || !probeLifetime.isCurrent()
            || !ScanWorkerProcessMutex.ownedBy(sessionPermit)
        ) return false;
        for (CourtAccountsStore.Use use : identities) {
            if (!use.isCurrent(context)) return false;
        }
        return true;
    }
}
