/*
 * Keeps the automatic-scan settings and the account session binding in one private preferences
 * file, as two JSON strings. The settings hold what the page configured, the schedule, the
 * dispatch lease and the progress of the current run. The session holds the bound owner, its
 * account epoch, the switch-transition flag and the court-session purge markers. Page requests,
 * the schedule and the worker all read that text fresh, change a copy under the class monitor,
 * commit it and then publish the projected state. Account changes increase the epoch and reset the
 * settings. Retiring and purging the previous account then runs outside the monitor, and the purge
 * runs on its own thread.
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
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds the automatic scan settings and run state as one JSON string under SETTINGS, and the
 * active session binding (owner, account epoch, switch transition and court-session purge) as one
 * JSON string under SESSION. Every change takes the class monitor; the snapshot reads do not.
 */
final class AutoScanManager {
    /**
     * Name of the preferences file that holds both the SETTINGS and SESSION strings. prefs()
     * always opens it in private mode through the application context.
     */
    private static final String PREFS = "pelbefen_auto_scan_v1";
    private static final String SETTINGS = "settings";
    private static final String SESSION = "session";
    /**
     * Unique work name shared by every automatic-scan request. retireAccount cancels it, and
     * enqueue chooses KEEP or APPEND_OR_REPLACE against it.
     */
    private static final String WORK = "pelbefen-auto-scan-v1";
    /** A run whose heartbeat is older than this is treated as interrupted. */
    private static final long STALE_RUN_MS = 2L * 60_000L;
    /** An enqueued scheduled dispatch that was not claimed within this time may be replaced. */
    private static final long DISPATCH_LEASE_MS = 10L * 60_000L;
    /**
     * Five minutes, or 300,000 ms. deferUnstartedRun sets localRetryAt to now plus this, and
     * rearms the wake scheduler by the same amount.
     */
    private static final long LOCAL_RETRY_MS = 5L * 60_000L;
    /**
     * Base delay of a continuation, doubled for each attempt already used: 60 s, then 120 s, then
     * 240 s, and so on.
     */
    private static final long CONTINUATION_MS = 60_000L;
    /**
     * scheduleContinuation refuses once continuationAttempts reaches this, so attempts 0 to 5 are
     * allowed. The last delay is 60,000 << 5, which is 1,920,000 ms or 32 minutes.
     */
    private static final int MAX_CONTINUATIONS = 6;
    /**
     * Group 1 is the date and time to the second, group 2 the optional 1 to 9 fraction digits, and
     * group 3 either Z or a signed hh:mm or hhmm offset.
     */
    private static final Pattern ISO = Pattern.compile(
            "(\\d{4}-\\d{2}-\\d{2}T\\d{2}:\\d{2}:\\d{2})(?:\\.(\\d{1,9}))?(Z|[+-]\\d{2}:?\\d{2})");
    /**
     * Only these keys are copied from a page config in configure. Fields such as jobId, running,
     * nextRunAt and credentialFingerprint can't be set by the page directly.
     */
    private static final String[] CONFIG_KEYS = {
            "enabled", "intervalMinutes", "scope", "cases", "networkMode", "autoWindow",
            "notifyFinalResult", "notificationsEnabled"};
    /**
     * Fields that recordProgress copies from a reader event into the stored state. Other event
     * keys, apart from phase, status and running, are ignored.
     */
    private static final String[] PROGRESS_KEYS = {
            "processed", "total", "succeeded", "failed", "skipped", "caseTitle", "source",
            "message", "error", "pendingSources", "loginRequired", "loginSource"};

    /**
     * Snapshot helpers that read values out of the stored text. Each call passes them the current
     * SETTINGS or SESSION text, or a supplier of it, so they see every commit.
     */
    private static final SessionBindingSettingsSnapshot BINDING = new SessionBindingSettingsSnapshot();
    private static final ScanNetworkModeSnapshot NETWORK = new ScanNetworkModeSnapshot();
    private static final ScanAssistSettingsSnapshot ASSIST = new ScanAssistSettingsSnapshot();
    private static final ExportSessionOwnerSnapshot EXPORT_OWNER = new ExportSessionOwnerSnapshot();
    /**
     * getPresentationState hands the current settings text to this helper, with project as the
     * function that turns the text into the public state.
     */
    private static final AutoScanProgressSnapshot PRESENTATION =
            new AutoScanProgressSnapshot(AutoScanManager::project);
    /** Court-session purges block for up to 20 s, so they run off the caller's thread. */
    private static final ExecutorService PURGE = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelbefen-account-purge");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Guards sessionEncoded and sessionValue. It is separate from the class monitor, so snapshot
     * reads never wait on a writer holding that monitor.
     */
    private static final Object SESSION_CACHE = new Object();
    /** Run ids whose end was notified, kept in the secure store under NOTIFIED; the last 50 stay. */
    private static final String NOTIFIED = "pelbefen-scan-coordination-notified-v1";
    /**
     * Serializes the read-modify-write of the notified-run list in the secure store. It is held
     * without the class monitor, so notifying never blocks settings changes.
     */
    private static final Object NOTIFIED_LOCK = new Object();
    /**
     * Starts as null, so the first session() call parses even when the stored text is empty,
     * because "".equals(null) is false.
     */
    private static String sessionEncoded;
    /**
     * An unbound session: owner "", epoch 0, no transition, and purgeEpoch and purgedEpoch both
     * -1.
     */
    private static Session sessionValue = new Session(new JSONObject());

    private AutoScanManager() {}

    /**
     * The callers' step run under the class monitor once a binding check passes. Its boolean
     * result becomes the caller's result.
     */
    @FunctionalInterface
    interface SessionBindingAction {
        boolean run();
    }

    /**
     * An owner and epoch pair captured at one moment. A null owner becomes "", which never matches
     * a bound owner in sessionBindingMatchesSnapshot.
     */
    static final class SessionBinding {
        final String ownerKey;
        final long accountEpoch;

        SessionBinding(String ownerKey, long accountEpoch) {
            this.ownerKey = ownerKey == null ? "" : ownerKey;
            this.accountEpoch = accountEpoch;
        }
    }

    /**
     * Immutable view of the SESSION string. A missing key reads as its default, and -1 for
     * purgeEpoch means no purge is pending.
     */
    private static final class Session {
        final String owner;
        final long epoch;
        final boolean transition;
        final long purgeEpoch;
        final long purgedEpoch;

        Session(JSONObject value) {
            owner = value.optString("ownerKey", "");
            epoch = value.optLong("accountEpoch", 0L);
            transition = value.optBoolean("transition", false);
            purgeEpoch = value.optLong("purgeEpoch", -1L);
            purgedEpoch = value.optLong("purgedEpoch", -1L);
        }

        /**
         * Writes all five fields, so a caller can change one field with put and commit the whole
         * session string.
         */
        JSONObject json() throws Exception {
            return new JSONObject().put("ownerKey", owner).put("accountEpoch", epoch)
                    .put("transition", transition).put("purgeEpoch", purgeEpoch)
                    .put("purgedEpoch", purgedEpoch);
        }
    }

    /**
     * Returns false to decline. change then writes and publishes nothing, and returns false.
     */
    private interface Change {
        boolean apply(JSONObject state) throws Exception;
    }

    // ---- session binding ----

    static String ownerBinding(JSONObject request) {
        // Trimmed and lower-cased with the root locale, so " AbC " and "abc" bind the same owner.
        // A null request or a missing field gives "".
        return request == null ? "" : request.optString("ownerBinding", "").trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Reads the cached session, re-parsed only when the stored text has changed since the last
     * call.
     */
    static String activeOwnerKey(Context context) {
        return session(context).owner;
    }

    /**
     * Same cached read as activeOwnerKey. The value can change right after return, because no
     * monitor is held.
     */
    static String activeOwnerKeySnapshot(Context context) {
        return session(context).owner;
    }

    /**
     * The epoch is 0 before any binding and grows by one on every owner change, or on a rebind
     * after a switch.
     */
    static long activeSessionEpochSnapshot(Context context) {
        return session(context).epoch;
    }

    /**
     * True between a successful prepareAccountSwitch and the next bindOwner, which always writes
     * transition false.
     */
    static boolean sessionTransitionActiveSnapshot(Context context) {
        return session(context).transition;
    }

    /** Null while no owner is bound, or while an account switch is in progress unless allowed. */
    static SessionBinding activeSessionBindingSnapshot(Context context, boolean allowTransition) {
        // With owner "x" at epoch 4 and transition true, this returns null unless allowTransition,
        // and with allowTransition it returns ("x", 4).
        Session session = session(context);
        if (session.owner.isEmpty() || (session.transition && !allowTransition)) return null;
        return new SessionBinding(session.owner, session.epoch);
    }

    static boolean sessionBindingMatchesSnapshot(
            Context context, String ownerKey, long accountEpoch, boolean allowTransition) {
        // A negative epoch, a null owner or no active binding always fails. The owner key must
        // equal the bound one exactly, so callers pass the lower-cased form.
        SessionBinding active = activeSessionBindingSnapshot(context, allowTransition);
        return active != null && ownerKey != null && accountEpoch >= 0L
                && active.ownerKey.equals(ownerKey) && active.accountEpoch == accountEpoch;
    }

    /** The action runs under the class monitor, so no binding change can happen while it runs. */
    static boolean runIfSessionBindingCurrent(Context context, String ownerKey, long accountEpoch,
            boolean allowTransition, SessionBindingAction action) {
        // sessionBindingMatchesSnapshot reads without locks, but bindOwner and
        // prepareAccountSwitch write the session under this same monitor, so the check and the
        // action see one binding.
        synchronized (AutoScanManager.class) {
            return sessionBindingMatchesSnapshot(context, ownerKey, accountEpoch, allowTransition)
                    && action.run();
        }
    }

    /**
     * Exports stay bound through an account-switch transition, so pending downloads can still be
     * saved or discarded while the switch waits for them.
     */
    static boolean exportSessionBindingMatchesSnapshot(Context context, String ownerKey, long accountEpoch) {
        // The owner comes from the export snapshot of the raw SESSION text, and the epoch from the
        // cached session. Unlike sessionBindingMatchesSnapshot, the transition flag is not
        // consulted here.
        Context app = context.getApplicationContext();
        String owner = EXPORT_OWNER.owner(prefs(app).getString(SESSION, ""));
        return ownerKey != null && !ownerKey.isEmpty() && ownerKey.equals(owner)
                && accountEpoch >= 0L && accountEpoch == session(app).epoch;
    }

    static boolean runIfExportSessionBindingCurrent(Context context, String ownerKey,
            long accountEpoch, SessionBindingAction action) {
        // Same monitor pattern as runIfSessionBindingCurrent, using the export check that ignores
        // the transition flag.
        synchronized (AutoScanManager.class) {
            return exportSessionBindingMatchesSnapshot(context, ownerKey, accountEpoch) && action.run();
        }
    }

    static boolean ownerMatches(Context context, JSONObject request) {
        // A request with no owner matches only while no owner is bound, since both sides are then
        // "".
        return ownerBinding(request).equals(activeOwnerKeySnapshot(context));
    }

    /**
     * Binds the owner the page signed in with. A different owner, or any rebinding after
     * prepareAccountSwitch, starts a new account epoch with fresh settings; the previous account's
     * screens, readers and court sessions are then retired.
     */
    static void bindOwner(Context context, JSONObject options) throws Exception {
        // Work outside the monitor comes first: the owner is normalized and the credential
        // fingerprint read, so the monitor only covers the stored state.
        Context app = context.getApplicationContext();
        String owner = ownerBinding(options);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        Session previous;
        long epoch;
        synchronized (AutoScanManager.class) {
            previous = session(app);
            JSONObject state = raw(app);
            // Same owner with no transition open: the epoch stays, and only a changed fingerprint
            // is written back. An empty owner never stores a fingerprint.
            if (owner.equals(previous.owner) && !previous.transition) {
                if (!owner.isEmpty() && !fingerprint.equals(state.optString("credentialFingerprint", ""))) {
                    state.put("credentialFingerprint", fingerprint);
                    write(app, state);
                }
                return;
            }
            // Any other case starts a new account epoch, for example epoch 3 becomes 4.
            epoch = previous.epoch + 1L;
            // A purge is scheduled when an owner was bound or a switch was open. The first binding
            // on a fresh install, with owner "" and no transition, leaves purgeEpoch at -1.
            boolean purge = !previous.owner.isEmpty() || previous.transition;
            // purgedEpoch is carried over unchanged, so a confirmed earlier purge stays recorded.
            JSONObject next = new JSONObject().put("ownerKey", owner).put("accountEpoch", epoch)
                    .put("transition", false).put("purgeEpoch", purge ? epoch : -1L)
                    .put("purgedEpoch", previous.purgedEpoch);
            // The new account starts from base settings, so the previous account's cases,
            // schedule, job and last result are dropped.
            JSONObject settings = base(owner).put("credentialFingerprint", fingerprint);
            // Session and settings go in one committed edit, so both strings never name different
            // owners. If the commit fails, neither is changed and the call throws.
            if (!prefs(app).edit().putString(SESSION, next.toString())
                    .putString(SETTINGS, settings.toString()).commit()) {
                throw new IllegalStateException("No pude vincular la cuenta nativa.");
            }
            // Published inside the monitor, so listeners get the new owner's default state before
            // any later change.
            publish(app);
        }
        // Same condition as purge false: nothing was bound before, so there is nothing to retire
        // or purge.
        if (previous.owner.isEmpty() && !previous.transition) return;
        // Runs after the monitor is released, because these steps block or call other managers
        // that may take this class's monitor.
        retireAccount(app, previous.owner);
        purgeCourtSessions(app, epoch);
    }

    /** Each step is attempted on its own; cleanup runs outside the class monitor. */
    private static void retireAccount(Context app, String previousOwner) {
        // Order matters: the unique work is canceled and readers and screens are closed before the
        // per-account stores are cleared. The wake scheduler is re-armed last, for the new state.
        Runnable[] steps = {
                () -> WorkManager.getInstance(app).cancelUniqueWork(WORK),
                () -> HiddenPortalScanController.cancelAllBlocking(),
                () -> ManualScanManager.cancelAll(app),
                () -> PortalActivity.finishAllForAccountChange(),
                () -> InternalDocumentActivity.finishAllForAccountChange(),
                () -> MevWebViewPdfRenderer.finishAllForAccountChange(),
                () -> ManualScanNotice.retireAccount(app, previousOwner),
                () -> AutoStartupManager.clear(app, previousOwner),
                () -> ScanPresentationManager.clear(app, previousOwner),
                () -> ScanAssistPushManager.clear(app),
                () -> ScanCoordinationCatalog.clear(app),
                MovementPanelSessionStore::clear,
                CourtStaticResourceCache::clear,
                CourtSessionAttentionGate::clear,
                () -> BackgroundWakeScheduler.ensureScheduled(app)};
        // Each step runs under its own try, so one failing cleanup does not leave the later ones
        // undone.
        for (Runnable step : steps) {
            try {
                step.run();
            } catch (Exception ignored) {
                // A failed step does not keep the others from running.
            }
        }
    }

    private static void purgeCourtSessions(Context app, long epoch) {
        // The single daemon thread runs purges one after another. The pending check inside the
        // task skips a purge queued for an epoch that a later bind or confirmation has replaced.
        PURGE.execute(() -> {
            try {
                if (sessionPurgePendingForEpoch(app, epoch)) CourtSessionManager.clearAccountData(app, epoch);
            } catch (RuntimeException ignored) {
                // Retried by ensureScheduled while the purge stays pending.
            }
        });
    }

    /**
     * purgeEpoch -1 never matches, because a negative epoch is rejected first. After
     * confirmSessionPurgeComplete it is -1 again.
     */
    static boolean sessionPurgePendingForEpoch(Context context, long accountEpoch) {
        return accountEpoch >= 0L && session(context).purgeEpoch == accountEpoch;
    }

    static boolean sessionPurgeConfirmedForEpoch(Context context, long accountEpoch) {
        return accountEpoch >= 0L && session(context).purgedEpoch == accountEpoch;
    }

    /**
     * Lets the purge run its clearing step only while its epoch is still the pending one, with no
     * binding change possible meanwhile.
     */
    static boolean runIfSessionPurgePending(Context context, long accountEpoch, SessionBindingAction action) {
        synchronized (AutoScanManager.class) {
            return sessionPurgePendingForEpoch(context, accountEpoch) && action.run();
        }
    }

    /**
     * Moves the epoch from purgeEpoch to purgedEpoch. For epoch 4 the stored values go from (4, x)
     * to (-1, 4). False when no purge is pending for that epoch, or when the commit fails.
     */
    static boolean confirmSessionPurgeComplete(Context context, long accountEpoch) {
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            if (!sessionPurgePendingForEpoch(app, accountEpoch)) return false;
            try {
                JSONObject next = session(app).json().put("purgeEpoch", -1L).put("purgedEpoch", accountEpoch);
                return prefs(app).edit().putString(SESSION, next.toString()).commit();
            } catch (Exception failed) {
                return false;
            }
        }
    }

    // ---- account switch ----

    static void requireAccountSwitchCredential(Context context, String ownerKey,
            ExportCredentialWitness.Value credential) {
        // Every failure has the same SecurityException code: missing owner, missing or empty
        // credential, a credential the secure store does not match, or an owner whose lower-cased
        // form differs from the credential's owner binding.
        Context app = context.getApplicationContext();
        if (ownerKey == null || ownerKey.isEmpty() || credential == null
                || credential.fingerprint().isEmpty()
                || !SecureStorePlugin.exportCredentialMatches(app, credential)
                || !ownerKey.toLowerCase(Locale.ROOT).equals(NativeLicenseGate.credentialOwnerBinding(app))) {
            throw new SecurityException("scan_owner_mismatch");
        }
    }

    /**
     * Checks the credential and also the live binding with allowTransition true, so it still
     * passes after prepareAccountSwitch has opened the transition for this epoch.
     */
    private static void requireSwitchBinding(Context app, String owner, long epoch,
            ExportCredentialWitness.Value credential) {
        requireAccountSwitchCredential(app, owner, credential);
        if (!sessionBindingMatchesSnapshot(app, owner, epoch, true)) {
            throw new SecurityException("scan_owner_mismatch");
        }
    }

    /**
     * The binding is checked before and after gathering, so a result collected across a binding
     * change is never returned. The throw comes from the second check.
     */
    static JSONObject getAccountSwitchDrainState(Context context, JSONObject request,
            ExportCredentialWitness.Value credential) throws Exception {
        Context app = context.getApplicationContext();
        String owner = ownerBinding(request);
        // A missing epoch becomes -1, which sessionBindingMatchesSnapshot always rejects.
        long epoch = request.optLong("accountEpoch", -1L);
        requireSwitchBinding(app, owner, epoch, credential);
        AccountSwitchDrainState drain = new AccountSwitchDrainState();
        JSONObject state = raw(app);
        // The automatic state counts only while the stored settings still belong to the switching
        // owner.
        if (owner.equals(state.optString("ownerKey", ""))) drain.inspectAuto(state);
        ManualScanManager.inspectAccountSwitchDrain(app, drain);
        JSONArray coordinated = ScanResultStore.pendingCoordinatedJobIds(app);
        // Only pending coordinated jobs whose ownerKey is the switching owner are inspected. Ids
        // whose job can't be read are skipped.
        for (int i = 0; i < coordinated.length(); i++) {
            JSONObject job = ScanResultStore.readJobIfExists(app, coordinated.optString(i, ""));
            if (job != null && owner.equals(job.optString("ownerKey", ""))) drain.inspectJob(job);
        }
        // One clock reading is shared by both metadata checks, so they judge age against the same
        // instant.
        long now = System.currentTimeMillis();
        drain.pendingResults = AccountSwitchReadiness.pendingLedger(
                SecureStorePlugin.readValue(app, ScanCloudOutbox.KEY), false);
        drain.pendingPresentation = ScanPresentationManager.accountSwitchPending(app);
        drain.pendingActivity = AccountSwitchReadiness.pendingMetadata(
                SecureStorePlugin.readValue(app, ManualActivityOutbox.KEY), ManualActivityOutbox.KEY, now);
        // Controls are pending if either the control outbox or the manual priority store still
        // holds metadata for now.
        drain.pendingControls = AccountSwitchReadiness.pendingMetadata(
                SecureStorePlugin.readValue(app, ScanControlOutbox.KEY), ScanControlOutbox.KEY, now)
                || AccountSwitchReadiness.pendingMetadata(SecureStorePlugin.readValue(
                        app, "scan_manual_priority_v1"), "scan_manual_priority_v1", now);
        // Second check after everything was read. If the binding moved meanwhile, this throws
        // instead of returning.
        requireSwitchBinding(app, owner, epoch, credential);
        return drain.result(owner, epoch);
    }

    /** Flushes presentation and manual activity for the switching account within the deadline. */
    static JSONObject drainAccountSwitchMetadata(Context context, JSONObject request,
            ExportCredentialWitness.Value credential, long deadlineElapsedMs) throws Exception {
        Context app = context.getApplicationContext();
        String owner = ownerBinding(request);
        long epoch = request.optLong("accountEpoch", -1L);
        requireSwitchBinding(app, owner, epoch, credential);
        // The fence carries owner, epoch and fingerprint. remainingMs turns negative once the
        // elapsed-realtime deadline passes, and check repeats the full binding and credential
        // test.
        AccountSwitchMetadataDrain.Fence fence =
                new AccountSwitchMetadataDrain.Fence(owner, epoch, credential.fingerprint()) {
                    @Override long remainingMs() {
                        return deadlineElapsedMs - SystemClock.elapsedRealtime();
                    }

                    @Override void check() {
                        requireSwitchBinding(app, owner, epoch, credential);
                    }
                };
        // Credentials are read once and shared by every presentation flush and activity delivery
        // in this drain.
        ScanCoordinationClient.Credentials credentials = ScanCoordinationManager.credentials(app);
        int requests = AccountSwitchMetadataDrain.run(new AccountSwitchMetadataDrain.Port() {
            @Override public AccountSwitchMetadataDrain.Fence fence() { return fence; }

            @Override public boolean cooling() { return ScanTransportBackoff.remaining(app) > 0L; }

            @Override public boolean presentationPending() throws Exception {
                return ScanPresentationManager.accountSwitchPending(app);
            }

            @Override public boolean flushPresentation() throws Exception {
                return ScanPresentationManager.flushForAccountSwitch(app, fence, credentials);
            }

            @Override public JSONArray activities() throws Exception {
                return ManualActivityOutbox.accountSwitchEntries(app, fence);
            }

            @Override public void deliverActivity(JSONObject activity) throws Exception {
                ManualActivityOutbox.deliverForAccountSwitch(app, activity.optString("jobId", ""),
                        activity, fence, credentials);
            }
        });
        // Reports the pending state as it stands after the drain, plus the number of requests the
        // drain made.
        return getAccountSwitchDrainState(app, request, credential).put("requests", requests);
    }

    /**
     * Closes the manual and automatic readers of the switching account once its workers are
     * stopped. Returns the ids whose manual activity must be marked terminal.
     */
    static JSONArray reconcileAccountSwitchReaders(Context context, String owner, long epoch,
            ExportCredentialWitness.Value credential, Runnable current, boolean preservePending)
            throws Exception {
        Context app = context.getApplicationContext();
        // current runs before each binding check, outside and again inside the monitor, so
        // whatever it checks is tested at both points, and a throw from it stops the reconcile.
        current.run();
        requireSwitchBinding(app, owner, epoch, credential);
        JSONArray ids = new JSONArray();
        // The retained manual job id is read before the manual reader is reconciled, so it is
        // still available to return.
        String manual = ManualScanManager.retainedJobIdForPurge(app);
        ManualScanManager.reconcileAccountSwitchReader(app, owner, credential.fingerprint());
        if (!manual.isEmpty()) ids.put(manual);
        synchronized (AutoScanManager.class) {
            current.run();
            requireSwitchBinding(app, owner, epoch, credential);
            JSONObject state = raw(app);
            String jobId = state.optString("jobId", "");
            // Settings owned by someone else are left untouched, and only the manual id, if any,
            // is returned.
            if (!owner.equals(state.optString("ownerKey", ""))) return ids;
            // The run is marked stopped even when preservePending keeps its job and retry fields
            // for the archive.
            state.put("running", false);
            // Without preservePending, every pointer to a pending continuation, prepared retry or
            // local retry is cleared, so nothing resumes for the old account.
            if (!preservePending) {
                state.put("continuationJobId", "").put("continuationAt", 0L)
                        .put("preparedRetryJobId", "").put("explicitManualRetry", false)
                        .put("localRetryAt", 0L);
                // A run waiting for its cloud sync keeps its job until the sync ends.
                if (!jobId.isEmpty() && !"sync_pending".equals(state.optString("status", ""))) {
                    state.put("jobId", "").put("status", "canceled");
                }
            }
            // The wake time is recomputed from the trimmed state before it is written.
            AutoScanSchedulePolicy.refreshWake(state);
            write(app, state);
            publish(app);
            // The automatic job id is added unless it is the same id as the manual one, so no id
            // is reported twice.
            if (!jobId.isEmpty() && !jobId.equals(manual)) ids.put(jobId);
        }
        return ids;
    }

    /**
     * Archives the switching account's pending work and opens the switch transition. Without
     * allowPending every reader, export and presentation queue must already be idle.
     */
    static JSONObject prepareAccountSwitch(Context context, JSONObject binding,
            ExportCredentialWitness.Value credential) throws Exception {
        Context app = context.getApplicationContext();
        String owner = ownerBinding(binding);
        long epoch = binding.optLong("accountEpoch", -1L);
        String requestId = binding.optString("requestId", "");
        // requestId must be 1 to 120 characters of letters, digits, dot, underscore, colon or
        // hyphen. Any failure here gives the same code as the binding checks.
        if (owner.isEmpty() || epoch < 0L || !requestId.matches("[A-Za-z0-9._:-]{1,120}")) {
            throw new SecurityException("scan_owner_mismatch");
        }
        requireSwitchBinding(app, owner, epoch, credential);
        AccountSwitchLocalStop.requireStopped(app, binding, credential);
        boolean allowPending = binding.optBoolean("allowPending", false);
        // The guard repeats the full binding and credential check. The archive calls it while
        // capturing, and it is checked again before the transition is written.
        AccountSwitchPendingArchive.Guard guard = () -> requireSwitchBinding(app, owner, epoch, credential);
        JSONObject auto = raw(app);
        // raw returns a freshly parsed object, so removing the fingerprint affects only what is
        // archived or inspected, not the stored settings.
        auto.remove("credentialFingerprint");
        if (allowPending) {
            AccountSwitchPendingArchive.capture(app, owner, epoch, requestId, credential.fingerprint(),
                    auto, guard);
        } else {
            // Checked without holding the fences, so the class monitor is never taken inside them.
            if (AccountSwitchReadiness.pendingAuto(auto)) {
                throw new IllegalStateException(AccountSwitchReadiness.PENDING);
            }
            ScanPresentationManager.requireAccountSwitchIdle(app);
            ManualScanManager.whileAccountSwitchIdle(app, () -> true);
            DocumentExportJobs.whileAccountSwitchIdle(app, () -> true);
        }
        // Under the monitor the guard runs once more, and then only the transition flag changes.
        // The epoch is kept, so allowTransition checks for this epoch keep matching.
        synchronized (AutoScanManager.class) {
            guard.check();
            JSONObject next = session(app).json().put("transition", true);
            if (!prefs(app).edit().putString(SESSION, next.toString()).commit()) {
                throw new IllegalStateException("No pude preparar el cambio de cuenta.");
            }
        }
        // Echoes the binding and request id with prepared true, and whether pending work was
        // archived instead of required idle.
        return new JSONObject().put("ownerBinding", owner).put("accountEpoch", epoch)
                .put("requestId", requestId).put("prepared", true).put("pendingArchived", allowPending);
    }

    // ---- settings ----

    static JSONObject raw(Context context) {
        // Parses anew on each call, so callers may change the result freely. Missing or unparsable
        // text gives an empty object.
        return parse(settingsText(context.getApplicationContext()));
    }

    static JSONObject getState(Context context) {
        // Same public projection as getPresentationState, with no fingerprint or dispatch fields.
        return getPresentationState(context);
    }

    static JSONObject getPresentationState(Context context) {
        return PRESENTATION.get(settingsText(context.getApplicationContext()));
    }

    /** The bound owner's state, or a disabled state for any other owner. */
    static JSONObject getStateForOwner(Context context, JSONObject request) {
        String owner = ownerBinding(request);
        JSONObject state = getPresentationState(context);
        // The bound owner gets the stored projection. Any other owner, or an empty one while
        // someone is bound, gets base defaults projected with its own ownerBinding.
        if (owner.equals(state.optString("ownerBinding", ""))) return state;
        try {
            return project(base(owner).toString());
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Stores the page's settings for the given owner, binding it first when it is not the active
     * one. Enabling schedules the first run one interval from now.
     */
    static JSONObject configure(Context context, JSONObject config) throws Exception {
        Context app = context.getApplicationContext();
        String owner = ownerBinding(config);
        // An empty owner is refused before anything is bound or written.
        if (owner.isEmpty()) throw new IllegalStateException("Inicia sesion para usar el escaneo automatico.");
        // A new owner is bound first, and that resets the settings to base before this config is
        // applied.
        if (!owner.equals(activeOwnerKeySnapshot(app))) bindOwner(app, config);
        JSONObject window = config.has("autoWindow")
                ? AutoScanWindowPolicy.normalize(config.optJSONObject("autoWindow")) : null;
        // The fingerprint is read outside the monitor, like in bindOwner.
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        boolean disabled;
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            // Both the session and the settings must name this owner. A bind between the step
            // above and this point makes this throw instead of writing to another account.
            if (!owner.equals(session(app).owner) || !owner.equals(state.optString("ownerKey", ""))) {
                throw new IllegalStateException("scan_owner_mismatch");
            }
            boolean wasEnabled = isEnabledState(state);
            // The interval before the page's keys are copied, compared below to tell whether the
            // interval changed.
            int previousInterval = state.optInt("intervalMinutes", 60);
            for (String key : CONFIG_KEYS) if (config.has(key)) state.put(key, config.opt(key));
            if (window != null) state.put("autoWindow", window);
            // Normalizes after copying. The interval is at least 1, so 0 or -5 becomes 1. Scope
            // becomes "all" in any letter case or else "favorites". The network mode becomes "any"
            // or "wifi".
            state.put("intervalMinutes", Math.max(1, state.optInt("intervalMinutes", 60)))
                    .put("scope", "all".equalsIgnoreCase(state.optString("scope", "")) ? "all" : "favorites")
                    .put("networkMode", normalizeNetworkMode(state.optString("networkMode", "wifi")))
                    .put("credentialFingerprint", fingerprint);
            // A missing or non-array cases value becomes an empty array, so readers always find an
            // array.
            if (state.optJSONArray("cases") == null) state.put("cases", new JSONArray());
            boolean enabled = state.optBoolean("enabled", false);
            // Reschedules when newly enabled, when no next run is set, or when the interval
            // changed. For example, 60 changed to 30 gives nextRunAt = now + 1,800,000 ms.
            if (enabled && (!wasEnabled || state.optLong("nextRunAt", 0L) <= 0L
                    || previousInterval != state.optInt("intervalMinutes", 60))) {
                state.put("nextRunAt", System.currentTimeMillis() + state.optInt("intervalMinutes", 60) * 60_000L)
                        .put("status", state.optBoolean("running", false) ? "running" : "scheduled")
                        .put("error", "");
            } else if (!enabled) {
                state.put("status", "disabled").put("nextRunAt", 0L).put("localRetryAt", 0L);
            }
            AutoScanSchedulePolicy.refreshWake(state);
            write(app, state);
            publish(app);
            disabled = !enabled;
        }
        // The active automatic reader is canceled after the monitor is released.
        if (disabled) HiddenPortalScanController.cancelActiveAuto(app);
        // The session catalog is noted only when retention applies. Court-session scheduling and
        // the wake scheduler are refreshed either way.
        if (shouldRetainSessionsSnapshot(app)) {
            CourtSessionManager.noteConfiguredCases(app, getSessionCatalog(app));
        }
        CourtSessionManager.ensureScheduled(app);
        BackgroundWakeScheduler.ensureScheduled(app);
        return getPresentationState(app);
    }

    static JSONObject configureCoordinationPreference(Context context, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject account = new JSONObject();
        // The newer key names win when both forms are present. The account object gets server
        // field names only for the preferences this request changed.
        if (!change(app, ownerBinding(request), state -> {
            if (request.has("automaticCoordinationEnabled") || request.has("coordinateAcrossDevices")) {
                state.put("coordinateAcrossDevices", request.optBoolean("automaticCoordinationEnabled",
                        request.optBoolean("coordinateAcrossDevices", false)));
                account.put("automatic_coordination_enabled", state.getBoolean("coordinateAcrossDevices"));
            }
            if (request.has("manualCoordinationEnabled") || request.has("manualCoordinateAcrossDevices")) {
                state.put("manualCoordinateAcrossDevices", request.optBoolean("manualCoordinationEnabled",
                        request.optBoolean("manualCoordinateAcrossDevices", false)));
                account.put("manual_coordination_enabled", state.getBoolean("manualCoordinateAcrossDevices"));
            }
            return true;
        })) {
            // change returns false when the owner isn't bound, so a mismatched request fails with
            // no local write.
            throw new IllegalStateException("scan_owner_mismatch");
        }
        // The account's settings keep the preference. Unsent, it holds here until the next read.
        try {
            // The server update runs outside the monitor, and only when a preference actually
            // changed. Failures are swallowed after the local write.
            if (account.length() > 0) ScanCoordinationManager.refreshAccountSettings(
                    app, ScanCoordinationClient.updateSettingsRequest(account));
        } catch (Exception unsent) {
            // The local preference stays.
        }
        BackgroundWakeScheduler.ensureScheduled(app);
        return getPresentationState(app);
    }

    /**
     * Applies the account schedule the coordination server returned, only while the binding and
     * credential it was read for are current and the schedule policy accepts it.
     */
    static void applyAccountScanSettings(Context context, JSONObject account, String owner,
            long epoch, String fingerprint) {
        Context app = context.getApplicationContext();
        // A missing account or fingerprint is ignored before any monitor is taken.
        if (account == null || fingerprint == null || fingerprint.isEmpty()) return;
        // allowTransition is false, so a schedule read for an account now switching away is
        // dropped.
        boolean applied = runIfSessionBindingCurrent(app, owner, epoch, false, () -> {
            // Checked under the monitor, so a credential that changed since the server read
            // declines the change.
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            return change(app, owner, state -> {
                // AutoScanSchedulePolicy decides whether this account payload may replace the
                // current state. When it declines, nothing is written.
                if (!AutoScanSchedulePolicy.accepts(state, account)) return false;
                boolean wasEnabled = isEnabledState(state);
                // Each field takes the snake_case server value first, then the camelCase one, then
                // the stored value. The interval is at least 1, and generation and revision are at
                // least 0.
                state.put("enabled", account.optBoolean("enabled", state.optBoolean("enabled", false)))
                        .put("coordinateAcrossDevices", account.optBoolean("automatic_coordination_enabled",
                                account.optBoolean("automaticCoordinationEnabled", account.optBoolean(
                                        "coordination_enabled", state.optBoolean("coordinateAcrossDevices", false)))))
                        .put("manualCoordinateAcrossDevices", account.optBoolean("manual_coordination_enabled",
                                account.optBoolean("manualCoordinationEnabled",
                                        manualCoordinationSetting(state))))
                        .put("intervalMinutes", Math.max(1, account.optInt("interval_minutes",
                                account.optInt("intervalMinutes", state.optInt("intervalMinutes", 60)))))
                        .put("scope", account.optString("scope", state.optString("scope", "favorites")))
                        .put("autoExecutorDeviceId", account.optString("auto_executor_device_id",
                                account.optString("autoExecutorDeviceId",
                                        state.optString("autoExecutorDeviceId", ""))))
                        .put("notifyFinalResult", account.optBoolean("notify_final", account.optBoolean(
                                "notifyFinal", state.optBoolean("notifyFinalResult", false))))
                        .put("sharedScheduleVersion", account.optInt("shared_schedule_version",
                                account.optInt("sharedScheduleVersion", state.optInt("sharedScheduleVersion", 0))))
                        .put("scheduleGeneration", Math.max(0L, account.optLong("schedule_generation",
                                account.optLong("scheduleGeneration", state.optLong("scheduleGeneration", 0L)))))
                        .put("coordinationSettingsRevision", Math.max(0L, account.optLong("revision",
                                state.optLong("coordinationSettingsRevision", 0L))))
                        .put("accountScheduleApplied", true);
                // auto_window is preferred over autoWindow. An invalid window leaves the stored
                // one in place, and the rest still applies.
                JSONObject window = account.optJSONObject("auto_window") == null
                        ? account.optJSONObject("autoWindow") : account.optJSONObject("auto_window");
                if (window != null) {
                    try {
                        state.put("autoWindow", AutoScanWindowPolicy.normalize(window));
                    } catch (IllegalArgumentException invalid) {
                        // An invalid account window keeps the local one.
                    }
                }
                // An unparsable next-run time is stored as 0 through parseIsoTimestamp, and an
                // absent one leaves globalNextRunAt unchanged.
                String next = account.optString("next_run_at", account.optString("nextRunAt", ""));
                if (!next.isEmpty()) state.put("globalNextRunAt", parseIsoTimestamp(next));
                // An account that became enabled here with no local next run is scheduled one
                // interval from now, as configure does.
                if (isEnabledState(state) && !wasEnabled && state.optLong("nextRunAt", 0L) <= 0L) {
                    state.put("nextRunAt", System.currentTimeMillis()
                            + state.optInt("intervalMinutes", 60) * 60_000L).put("status", "scheduled");
                } else if (!state.optBoolean("enabled", false)) {
                    state.put("status", "disabled");
                }
                return true;
            });
        });
        // The wake scheduler is refreshed only when the state was written.
        if (applied) BackgroundWakeScheduler.ensureScheduled(app);
    }

    /**
     * Follows the latest coordinated run the server reported. A terminal report of the current
     * run ends a local sync_pending state.
     */
    static void applyCoordinatedRunState(Context context, String ownerKey, JSONObject payload) {
        JSONObject run = payload == null ? null : payload.optJSONObject("latest_run");
        // One-slot holder, because the lambda can only assign to effectively final locals. It
        // keeps the state seen when the followed run ended.
        JSONObject[] ended = new JSONObject[1];
        boolean applied = change(context.getApplicationContext(), ownerKey, state -> {
            if (!CoordinatedRunPresentationPolicy.accepts(state, run)) return false;
            // Judged against the run id and command sequence stored before this update overwrites
            // them.
            boolean retires = CoordinatedRunPresentationPolicy.retiresExecution(
                    state.optString("coordinationRunId", ""),
                    state.optLong("coordinationCommandSeq", 0L), run);
            String status = run.optString("status", "");
            // The run this state follows is seen to end when its status turns terminal here.
            if (run.optString("id", "").equals(state.optString("coordinationRunId", ""))
                    && !CoordinatedRunPresentationPolicy.terminal(state.optString("coordinationRunStatus", ""))
                    && CoordinatedRunPresentationPolicy.terminal(status)) ended[0] = state;
            // The state now follows the reported run, even one with a different id from before.
            state.put("coordinationRunId", run.optString("id", ""))
                    .put("coordinationRunRevision", run.optLong("revision", 0L))
                    .put("coordinationCommandSeq", run.optLong("command_seq", 0L))
                    .put("coordinationRunStatus", status)
                    .put("coordinationStartedAt", CoordinatedRunPresentationPolicy.startedAt(run));
            // A retired run ends a local sync_pending state with the server status, with
            // underscores turned into hyphens. The job is dropped only when no local run is still
            // going.
            if (retires && "sync_pending".equals(state.optString("status", ""))) {
                state.put("status", status.replace('_', '-'));
                if (!state.optBoolean("running", false)) state.put("jobId", "");
            }
            return true;
        });
        // Notifying happens after the monitor is released, using the state captured at the moment
        // the run ended.
        if (applied && ended[0] != null) notifyCoordinatedRunEnd(context.getApplicationContext(), ownerKey, ended[0], run);
    }

    /**
     * Asks the policy about the end of a followed coordinated run, with the run's counters summed
     * over its tasks, and posts its final result or its news once per run.
     */
    private static void notifyCoordinatedRunEnd(Context app, String ownerKey, JSONObject state, JSONObject run) {
        String runId = run.optString("id", "");
        // Counters are summed over the run's tasks, with each negative or missing value counted as
        // 0. Non-object entries are skipped.
        int total = 0, processed = 0, errors = 0, noveltyCases = 0, movements = 0;
        JSONArray tasks = run.optJSONArray("tasks");
        for (int i = 0; tasks != null && i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            if (task == null) continue;
            total += Math.max(0, task.optInt("total_cases", 0));
            processed += Math.max(0, task.optInt("processed_cases", 0));
            errors += Math.max(0, task.optInt("error_cases", 0));
            noveltyCases += Math.max(0, task.optInt("novelty_cases", 0));
            movements += Math.max(0, task.optInt("new_movements", 0));
        }
        // Enablement is taken from the state captured when the run ended, not from the current
        // state.
        boolean eligible = isEnabledState(state);
        int kind;
        synchronized (NOTIFIED_LOCK) {
            JSONArray notified;
            try {
                String stored = SecureStorePlugin.readValue(app, NOTIFIED);
                // An empty store starts an empty list. Unreadable content stops without notifying,
                // so a run is never notified without being recorded.
                notified = new JSONArray(stored.isEmpty() ? "[]" : stored);
            } catch (Exception unreadable) {
                return;
            }
            boolean already = false;
            // Scans the whole list, so a run id already present anywhere in the last 50 counts as
            // notified.
            for (int i = 0; i < notified.length(); i++) already |= runId.equals(notified.optString(i));
            kind = ScanCoordinationPolicy.terminalNotificationKind(run.optString("status", ""),
                    state.optBoolean("notificationsEnabled", true), state.optBoolean("notifyFinalResult", false),
                    eligible, eligible, already, movements);
            // No notification means the run is not recorded either, so a later report of the same
            // run can still qualify.
            if (kind == ScanCoordinationPolicy.TERMINAL_NOTIFICATION_NONE) return;
            // The id is recorded and stored before anything is posted, with the oldest ids dropped
            // once there are more than 50. If the store write fails, nothing is posted.
            notified.put(runId);
            while (notified.length() > 50) notified.remove(0);
            try {
                SecureStorePlugin.writeValue(app, NOTIFIED, notified.toString());
            } catch (Exception unstored) {
                return;
            }
        }
        if (kind == ScanCoordinationPolicy.TERMINAL_NOTIFICATION_NEWS) {
            PelbeFenNotificationStore.showNovelty(app, ownerKey, movements, null,
                    state.optString("scope", "favorites"), runId);
            return;
        }
        try {
            // succeeded is processed minus errors, never below 0. For 10 processed and 3 errors it
            // reports 7 succeeded and 3 failed.
            PelbeFenNotificationStore.showScanFinished(app, ownerKey, "automatic", new JSONObject()
                    .put("status", run.optString("status", "")).put("total", total)
                    .put("succeeded", Math.max(0, processed - errors)).put("failed", errors)
                    .put("noveltyCases", noveltyCases).put("newMovements", movements)
                    .put("coordinationRunId", runId));
        } catch (Exception ignored) {
            // The result can't be built; the run stays recorded as notified.
        }
    }

    static JSONObject configureSessionMaintenance(Context context, JSONObject options) {
        Context app = context.getApplicationContext();
        // A missing option keeps the current preference. A failed write throws before any
        // scheduling changes.
        if (!CourtSessionPreferences.write(app,
                options.optBoolean("enabled", CourtSessionPreferences.enabled(app)),
                options.optBoolean("allowMobileData", CourtSessionPreferences.allowMobileData(app)))) {
            throw new IllegalStateException("No pude guardar la preferencia de sesiones.");
        }
        // When retention no longer applies, the stored refresh and cookie copies are cleared
        // through the preferences helper.
        if (shouldRetainSessionsSnapshot(app)) {
            CourtSessionManager.noteConfiguredCases(app, getSessionCatalog(app));
        } else {
            CourtSessionPreferences.clearRetainedCopies(
                    () -> EjeRefreshStore.clear(app), () -> CourtCookieVault.clear(app));
        }
        CourtSessionManager.ensureScheduled(app);
        BackgroundWakeScheduler.ensureScheduled(app);
        return CourtSessionPreferences.snapshot(app);
    }

    static JSONObject dismissLastResult(Context context, JSONObject request) {
        Context app = context.getApplicationContext();
        // cycleId is preferred over runId. An empty id dismisses any last result, while a
        // non-empty id must match one of the two.
        String id = request == null ? "" : request.optString("cycleId", request.optString("runId", ""));
        change(app, ownerBinding(request), state -> {
            JSONObject last = state.optJSONObject("lastResult");
            if (last == null || (!id.isEmpty() && !id.equals(last.optString("cycleId", ""))
                    && !id.equals(last.optString("runId", "")))) {
                return false;
            }
            state.remove("lastResult");
            return true;
        });
        return getPresentationState(app);
    }

    static JSONArray getCases(Context context) {
        // A fresh parse each call, so the caller's array is not shared with other readers.
        JSONArray cases = raw(context).optJSONArray("cases");
        return cases == null ? new JSONArray() : cases;
    }

    /** All cases for scope "all"; otherwise the cases marked as favorites, as the catalog reads them. */
    static JSONArray getCasesForNextRun(Context context) {
        JSONObject state = raw(context);
        JSONArray cases = state.optJSONArray("cases");
        if (cases == null) return new JSONArray();
        // Scope must be exactly "all" here. configure always stores lower-case, so other forms are
        // filtered to favorites.
        if ("all".equals(state.optString("scope", ""))) return cases;
        JSONArray scoped = new JSONArray();
        for (int i = 0; i < cases.length(); i++) {
            JSONObject item = cases.optJSONObject(i);
            if (item != null && item.optBoolean("favorite", false)) scoped.put(item);
        }
        return scoped;
    }

    /** The cases whose court sessions are kept alive for the next automatic run. */
    static JSONArray getSessionCatalog(Context context) {
        // No bound owner gives an empty catalog, even when the stored settings list cases.
        return activeOwnerKeySnapshot(context).isEmpty() ? new JSONArray() : getCasesForNextRun(context);
    }

    static boolean isEnabled(Context context) {
        SessionBindingSettingsSnapshot.Value value = bindingValue(context);
        // True only when the settings say enabled, no license is required, and the settings owner
        // is non-empty and equal to the session owner.
        return value.enabled && !value.licenseRequired && !value.owner.isEmpty()
                && value.owner.equals(activeOwnerKeySnapshot(context));
    }

    static boolean isOwnerEnabled(Context context, String ownerKey) {
        // Adds that the given owner is the settings owner. A null or empty owner is always false.
        return ownerKey != null && !ownerKey.isEmpty() && isEnabled(context)
                && ownerKey.equals(bindingValue(context).owner);
    }

    /**
     * Court sessions are kept while the bound owner's automatic scan is enabled with cases, the
     * session preference allows it, and no purge of the previous account is pending.
     */
    static boolean shouldRetainSessionsSnapshot(Context context) {
        Session session = session(context);
        // A purge still pending for the current epoch blocks retention. For example, with epoch 4
        // and purgeEpoch 4 this is false until the purge is confirmed.
        return isEnabled(context) && bindingValue(context).hasCases
                && session.purgeEpoch != session.epoch
                && CourtSessionPreferences.enabled(context);
    }

    static String networkModeSnapshot(Context context) {
        // Uses the network snapshot helper on the current settings text instead of a full parse.
        return NETWORK.mode(settingsText(context.getApplicationContext()));
    }

    static String normalizeNetworkMode(String mode) {
        // Only "any", trimmed and in any case, stays "any". Null, empty and every other value
        // become "wifi".
        return "any".equals(mode == null ? "" : mode.trim().toLowerCase(Locale.ROOT)) ? "any" : "wifi";
    }

    static boolean activeNetworkMatchesConfiguredMode(Context context) {
        // "any" accepts every network. Otherwise the participation policy's Wi-Fi test decides.
        return "any".equals(networkModeSnapshot(context)) || ScanParticipationPolicy.wifi(context);
    }

    static boolean autoRunMustWaitForWifi(Context context, String ownerKey) {
        // Only the settings owner can be told to wait, and only while the active network doesn't
        // match the configured mode.
        return ownerKey != null && ownerKey.equals(bindingValue(context).owner)
                && !activeNetworkMatchesConfiguredMode(context);
    }

    static boolean manualCoordinationSetting(JSONObject settings) {
        // The manual preference falls back to the automatic one until a manual value has been
        // stored.
        return settings.has("manualCoordinateAcrossDevices")
                ? settings.optBoolean("manualCoordinateAcrossDevices", false)
                : settings.optBoolean("coordinateAcrossDevices", false);
    }

    static boolean manualCoordinationEnabledSnapshot(Context context) {
        SessionBindingSettingsSnapshot.Value value = bindingValue(context);
        // An unbound settings owner reports coordination off, whatever the stored flag says.
        return !value.owner.isEmpty() && value.manualCoordination;
    }

    static boolean automaticCoordinationEnabledSnapshot(Context context) {
        SessionBindingSettingsSnapshot.Value value = bindingValue(context);
        return !value.owner.isEmpty() && value.automaticCoordination;
    }

    static boolean coordinationEnabledForModeSnapshot(Context context, String mode) {
        // Any mode other than exactly "manual", including null, uses the automatic preference.
        return "manual".equals(mode)
                ? manualCoordinationEnabledSnapshot(context)
                : automaticCoordinationEnabledSnapshot(context);
    }

    static boolean assistCoordinationEnabledSnapshot(Context context, String origin) {
        Context app = context.getApplicationContext();
        // The settings text is given as a supplier, so the helper reads it only when it needs to.
        return ASSIST.enabled(() -> settingsText(app), origin);
    }

    // ---- schedule ----

    static boolean scheduledRunDue(Context context, long now) {
        Context app = context.getApplicationContext();
        // Uses this device's id from the coordination manager, so the executor check in
        // schedulable applies.
        return scheduledRunDue(raw(app), ScanCoordinationManager.deviceIdSnapshot(app), now);
    }

    /**
     * A stale run is due at once. Otherwise the wake time must have passed, and a fresh run must
     * also fall inside the configured window.
     */
    static boolean scheduledRunDue(JSONObject state, String deviceId, long now) {
        if (!schedulable(state, deviceId)) return false;
        // A running state is due only once its heartbeat is stale. For example, a heartbeat
        // 150,000 ms old is due, since that is at least 120,000, and one 60,000 ms old is not.
        if (state.optBoolean("running", false)) return now - state.optLong("heartbeatAt", 0L) >= STALE_RUN_MS;
        long wake = AutoScanSchedulePolicy.wakeAt(state);
        // A wake of 0 is never due. A waiting continuation skips the window check, and a fresh
        // turn must fall inside the window.
        return wake > 0L && wake <= now
                && (!state.optString("continuationJobId", "").isEmpty()
                || AutoScanWindowPolicy.allows(state.optJSONObject("autoWindow"), now));
    }

    static long delayUntilNextRun(Context context, long now, long maxDelayMs) {
        Context app = context.getApplicationContext();
        return delayUntilNextRun(raw(app), ScanCoordinationManager.deviceIdSnapshot(app), now, maxDelayMs);
    }

    static long delayUntilNextRun(JSONObject state, String deviceId, long now, long maxDelayMs) {
        // Not schedulable or already running gives the full maxDelayMs.
        if (!schedulable(state, deviceId) || state.optBoolean("running", false)) return maxDelayMs;
        long wake = AutoScanSchedulePolicy.wakeAt(state);
        // The delay is clamped to between 0 and maxDelayMs. A wake 90,000 ms ahead with a max of
        // 60,000 gives 60,000, and a wake in the past gives 0.
        return wake <= 0L ? maxDelayMs : Math.max(0L, Math.min(maxDelayMs, wake - now));
    }

    private static boolean schedulable(JSONObject state, String deviceId) {
        // Needs non-null state, enabled without a license block, a settings owner, and this device
        // accepted as the executor.
        return state != null && isEnabledState(state) && !state.optString("ownerKey", "").isEmpty()
                && AutoScanSchedulePolicy.executor(state, deviceId);
    }

    static boolean enqueueScheduledIfDue(Context context, long now) {
        // True only when a dispatch was written and an enqueue operation returned.
        return dispatchIfDue(context.getApplicationContext(), now) != null;
    }

    /** Enqueues one worker per due turn, carrying a dispatch token that only one attempt claims. */
    private static Operation dispatchIfDue(Context app, long now) {
        String token;
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            // Skipped when the coordinator owns scheduled runs, when nothing is due, or while an
            // earlier token is younger than the 10-minute lease.
            if (AutoScanSchedulePolicy.coordinatorOwnsScheduledAuto(state)
                    || !scheduledRunDue(state, ScanCoordinationManager.deviceIdSnapshot(app), now)
                    || (!state.optString("dispatchToken", "").isEmpty()
                    && now - state.optLong("dispatchAt", 0L) < DISPATCH_LEASE_MS)) {
                return null;
            }
            // A new random token each turn, written together with a zero claim time, so one claim
            // is allowed for it.
            token = UUID.randomUUID().toString();
            try {
                state.put("dispatchToken", token).put("dispatchAt", now).put("dispatchClaimedAt", 0L);
                write(app, state);
            } catch (Exception failed) {
                return null;
            }
        }
        // Enqueued after the monitor is released. A failed write returns null above and enqueues
        // nothing.
        return enqueue(app, "alarm", token, "");
    }

    static boolean claimScheduledDispatch(Context context, String token, long now) {
        // An empty token is accepted, so requests enqueued without a dispatch token can run.
        if (token == null || token.isEmpty()) return true;
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            long claimedAt = state.optLong("dispatchClaimedAt", 0L);
            // A different token loses. The matching token is refused while an earlier claim is
            // younger than the lease, so a second attempt can claim again only 10 minutes or more
            // after the first.
            if (!token.equals(state.optString("dispatchToken", ""))
                    || (claimedAt > 0L && now - claimedAt < DISPATCH_LEASE_MS)) {
                return false;
            }
            try {
                write(app, state.put("dispatchClaimedAt", now));
                return true;
            } catch (Exception failed) {
                return false;
            }
        }
    }

    static void releaseScheduledDispatch(Context context, String token) {
        if (token == null || token.isEmpty()) return;
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            // Only the current token's lease is removed, so a late release from an old dispatch
            // can't clear a newer one.
            if (!token.equals(state.optString("dispatchToken", ""))) return;
            state.remove("dispatchToken");
            state.remove("dispatchAt");
            state.remove("dispatchClaimedAt");
            try {
                write(app, state);
            } catch (Exception ignored) {
                // The lease expires on its own.
            }
        }
    }

    static void ensureScheduled(Context context) {
        schedule(context.getApplicationContext());
    }

    /** Also waits for WorkManager to accept a due run's enqueue. */
    static boolean ensureScheduledDurably(Context context) {
        Operation operation = schedule(context.getApplicationContext());
        // No operation means nothing was due and counts as success. Otherwise the result depends
        // on whether WorkManager accepted the enqueue.
        return operation == null || WorkEnqueueAwaiter.accepted(operation);
    }

    private static Operation schedule(Context app) {
        Session session = session(app);
        // A purge still pending for the current epoch is queued again here, so a purge that failed
        // earlier gets another try.
        if (session.purgeEpoch >= 0L && session.purgeEpoch == session.epoch) {
            purgeCourtSessions(app, session.epoch);
        }
        // A disabled account skips dispatch, but the wake scheduler is refreshed either way.
        Operation operation = isEnabled(app) ? dispatchIfDue(app, System.currentTimeMillis()) : null;
        BackgroundWakeScheduler.ensureScheduled(app);
        return operation;
    }

    static boolean enqueueNow(Context context) {
        Context app = context.getApplicationContext();
        // Manual runs carry no dispatch token, so claimScheduledDispatch lets them through.
        return isEnabled(app) && enqueue(app, "manual", "", "") != null;
    }

    static boolean enqueuePreparedRetry(Context context, String jobId) {
        Context app = context.getApplicationContext();
        // Only the retry job that prepareRetry stored can be enqueued, and only while the owner is
        // enabled.
        return jobId != null && !jobId.isEmpty() && isEnabled(app)
                && jobId.equals(raw(app).optString("preparedRetryJobId", ""))
                && enqueue(app, "manual", "", jobId) != null;
    }

    private static Operation enqueue(Context app, String trigger, String token, String jobId) {
        Data.Builder input = new Data.Builder().putString("autoTriggerSource", trigger);
        if (!token.isEmpty()) input.putString("autoScheduledDispatchToken", token);
        if (!jobId.isEmpty()) input.putString(AutoScanWorker.INPUT_JOB_ID, jobId);
        // Every request needs a connected network. The wifi-only setting is not a WorkManager
        // constraint here.
        OneTimeWorkRequest.Builder request = new OneTimeWorkRequest.Builder(AutoScanWorker.class)
                .setInputData(input.build())
                .setConstraints(new Constraints.Builder()
                        .setRequiredNetworkType(NetworkType.CONNECTED).build());
        boolean manual = "manual".equals(trigger);
        // Manual requests ask for expedited work and fall back to normal work when the quota is
        // spent.
        if (manual) request.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
        // A manual request queues behind a running worker; a scheduled one never displaces it.
        return WorkManager.getInstance(app).enqueueUniqueWork(WORK,
                manual ? ExistingWorkPolicy.APPEND_OR_REPLACE : ExistingWorkPolicy.KEEP,
                request.build());
    }

    // ---- runs ----

    static boolean beginRun(Context context, String ownerKey, String jobId, JSONObject initialState) {
        Context app = context.getApplicationContext();
        // The time is taken before the monitor, so it is also the heartbeat stored for the new
        // run.
        long now = System.currentTimeMillis();
        return change(app, ownerKey, state -> {
            if (!isEnabledState(state) || jobId == null || jobId.isEmpty()) return false;
            // A different job is refused while the current run's heartbeat is fresh. The same job
            // id, or a run stale for at least two minutes, can take over.
            if (state.optBoolean("running", false) && !jobId.equals(state.optString("jobId", ""))
                    && now - state.optLong("heartbeatAt", 0L) < STALE_RUN_MS) {
                return false;
            }
            // The policy adjusts the state before the caller's initial fields are merged, so the
            // initial fields win on any key both set.
            CoordinatedRunPresentationPolicy.prepareLocalRun(state, initialState);
            for (Iterator<String> keys = initialState.keys(); keys.hasNext(); ) {
                String key = keys.next();
                state.put(key, initialState.opt(key));
            }
            // Starting a run always clears any pending continuation, so it can't start twice.
            state.put("jobId", jobId).put("running", true).put("heartbeatAt", now)
                    .put("continuationJobId", "").put("continuationAt", 0L);
            return true;
        });
    }

    static void touchRunHeartbeat(Context context, String jobId) {
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            // Ignored unless this job is both the state's job and still running, so a retired job
            // can't revive the heartbeat.
            if (jobId == null || !jobId.equals(state.optString("jobId", ""))
                    || !state.optBoolean("running", false)) return;
            try {
                write(app, state.put("heartbeatAt", System.currentTimeMillis()));
            } catch (Exception ignored) {
                // The next heartbeat tries again.
            }
        }
    }

    /** Copies the progress fields of a reader event into the run state and publishes it. */
    static JSONObject recordProgress(Context context, String jobId, JSONObject event) {
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            // An event for another job, or with no job, is returned as a copy without writing or
            // publishing.
            if (event == null || jobId == null || jobId.isEmpty()
                    || !jobId.equals(state.optString("jobId", ""))) {
                return event == null ? new JSONObject() : copy(event);
            }
            try {
                for (String key : PROGRESS_KEYS) if (event.has(key)) state.put(key, event.opt(key));
                // phase falls back to the event's status, and an empty value leaves the stored
                // phase as it was.
                String phase = event.optString("phase", event.optString("status", ""));
                if (!phase.isEmpty()) state.put("phase", phase);
                // Only completeRun, releaseRun and the continuations end a run.
                if (event.optBoolean("running", false)) state.put("running", true);
                // While running, every event sets the status to running and refreshes the
                // heartbeat, so progress alone keeps the run from going stale.
                if (state.optBoolean("running", false)) {
                    state.put("status", "running").put("heartbeatAt", System.currentTimeMillis());
                }
                write(app, state);
            } catch (Exception failed) {
                // A failed write returns a copy of the event and publishes nothing.
                return copy(event);
            }
            publish(app);
            return getPresentationState(app);
        }
    }

    static JSONObject recordAutoCaseCompletion(Context context, String jobId, JSONObject job,
            JSONObject caseState, JSONObject detail, JSONObject event, boolean success) {
        // A copy, so the caller's event is not changed by the counters added below.
        JSONObject progress = event == null ? new JSONObject() : copy(event);
        JSONObject report = job == null ? null : job.optJSONObject("noveltyReport");
        try {
            if (report != null) {
                JSONObject cases = report.optJSONObject("cases");
                // The novelty counters come from the job's report: the movement total, at least 0,
                // and the number of cases with news.
                progress.put("newMovements", Math.max(0, report.optInt("count", 0)))
                        .put("noveltyCases", cases == null ? 0 : cases.length());
            }
        } catch (Exception ignored) {
            // Counters stay as the event had them.
        }
        return recordProgress(context, jobId, progress);
    }

    /**
     * Counts the new movements of one case once per job into the job's novelty report, which
     * completeRun turns into the result's news. Its per-case counts are also the job's
     * noveltyCaseCounts, which a coordinated run reports per source.
     */
    static void recordLocalAutoCaseNovelty(JSONObject job, JSONObject caseState, JSONObject verified, int index) {
        if (job == null) return;
        int count = ManualScanNoveltyPolicy.newMovementCount(caseState, verified);
        if (count <= 0) return;
        String key = caseState == null ? "" : caseState.optString("id", "").trim();
        // A case without an id is keyed by its position, for example "case-2" for index 2.
        if (key.isEmpty()) key = "case-" + index;
        try {
            JSONObject report = job.optJSONObject("noveltyReport");
            if (report == null) report = new JSONObject();
            JSONObject cases = report.optJSONObject("cases");
            if (cases == null) cases = new JSONObject();
            // A case already counted in this job is not counted again, so retried reads don't
            // inflate the total.
            if (cases.has(key)) return;
            String title = caseState == null ? "" : caseState.optString("title", "").trim();
            cases.put(key, new JSONObject().put("title", title.isEmpty() ? "Expediente" : title)
                    .put("count", count));
            // With one case counted 2 and a new case of 3, the report count becomes 5, and
            // noveltyCaseCounts points at the same cases object.
            job.put("noveltyReport", report.put("cases", cases)
                    .put("count", Math.max(0, report.optInt("count", 0)) + count))
                    .put("noveltyCaseCounts", cases);
        } catch (Exception ignored) {
            // The case is counted again by a later attempt.
        }
    }

    static boolean publishTerminalIfCurrent(Context context, SessionBinding binding, String fingerprint,
            SessionBindingAction publish) {
        Context app = context.getApplicationContext();
        // Publishes only when the binding is live with no transition open and the credential
        // fingerprint is unchanged. A null binding or empty fingerprint is always false.
        return binding != null && fingerprint != null && !fingerprint.isEmpty()
                && fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))
                && runIfSessionBindingCurrent(app, binding.ownerKey, binding.accountEpoch, false, publish);
    }

    /**
     * Finishes the run that is still the state's job and stores its result, merged into the
     * previous one when the run retried it. applied is false when the state moved on.
     */
    static JSONObject completeRun(Context context, String ownerKey, String jobId, JSONObject job,
            JSONObject finished, String runStatus, String applicationStatus, String message) {
        Context app = context.getApplicationContext();
        JSONObject applied = new JSONObject();
        JSONObject[] result = new JSONObject[1];
        boolean done = change(app, ownerKey, state -> {
            // A run whose job is no longer the state's job is not applied, so a superseded worker
            // can't overwrite a newer run.
            if (jobId == null || jobId.isEmpty() || !jobId.equals(state.optString("jobId", ""))) return false;
            JSONObject progress = finished == null ? new JSONObject() : finished;
            result[0] = AutoScanResultPolicy.build(job, progress,
                    job == null ? null : job.optJSONObject("noveltyReport"),
                    state.optJSONObject("lastResult"), state.optString("scope", "favorites"),
                    applicationStatus, message);
            // A run left sync_pending keeps its job id, so a later coordinated report can end it.
            boolean syncPending = "sync_pending".equals(runStatus);
            // A completed run shows the application status. Any other run status is stored as
            // given, and all continuation and retry fields are reset.
            state.put("running", false)
                    .put("status", "completed".equals(runStatus) ? applicationStatus : runStatus)
                    .put("jobId", syncPending ? jobId : "")
                    .put("lastResult", result[0])
                    .put("lastRunAt", System.currentTimeMillis())
                    .put("processed", result[0].optInt("processed", 0))
                    .put("total", result[0].optInt("total", 0))
                    .put("succeeded", result[0].optInt("succeeded", 0))
                    .put("failed", result[0].optInt("failed", 0))
                    .put("error", message == null ? "" : message)
                    .put("continuationJobId", "").put("continuationAt", 0L)
                    .put("continuationAttempts", 0).put("localRetryAt", 0L);
            return true;
        });
        try {
            // Read after the monitor, so scope and notification flags reflect the state as it now
            // stands.
            JSONObject state = raw(app);
            JSONObject report = job == null ? null : job.optJSONObject("noveltyReport");
            applied.put("applied", done)
                    .put("status", applicationStatus)
                    .put("scope", state.optString("scope", "favorites"))
                    .put("notifyFinalResult", state.optBoolean("notifyFinalResult", false))
                    .put("notificationsEnabled", state.optBoolean("notificationsEnabled", true))
                    .put("coordinatedPortal", job != null
                            && !job.optString("coordinationRunId", "").trim().isEmpty());
            // The result and novelty fields are added only for an applied run. showResult needs
            // the owner to still be enabled.
            if (done) {
                applied.put("result", result[0])
                        .put("pendingNovelties", report == null ? new JSONObject() : report)
                        .put("sessionIssues", AutoSessionNoticePolicy.hasSessionIssues(result[0]))
                        .put("showResult", isOwnerEnabled(app, ownerKey));
            }
        } catch (Exception ignored) {
            // applied keeps the fields already written.
        }
        // The wake scheduler is refreshed only after a run was applied.
        if (done) BackgroundWakeScheduler.ensureScheduled(app);
        return applied;
    }

    /** Leaves the job in the state but no longer running, with the given status. */
    static void releaseRun(Context context, String ownerKey, String jobId, String status, String message) {
        change(context.getApplicationContext(), ownerKey, state -> {
            // A null status stores "paused". A job that isn't the state's job changes nothing.
            if (jobId == null || !jobId.equals(state.optString("jobId", ""))) return false;
            state.put("running", false).put("status", status == null ? "paused" : status)
                    .put("error", message == null ? "" : message);
            return true;
        });
    }

    /**
     * Hands the run to a continuation after a growing delay. Returns false once the run has used
     * its continuations, or when the owner is no longer enabled.
     */
    static boolean scheduleContinuation(Context context, String ownerKey, String jobId) {
        Context app = context.getApplicationContext();
        long[] delay = new long[1];
        boolean scheduled = change(app, ownerKey, state -> {
            int attempts = state.optInt("continuationAttempts", 0);
            // Refused for a disabled state, an empty job, or once all attempts are used.
            if (!isEnabledState(state) || jobId == null || jobId.isEmpty() || attempts >= MAX_CONTINUATIONS) {
                return false;
            }
            // Shifting doubles the base delay. Attempt 0 waits 60,000 ms and attempt 3 waits
            // 480,000 ms.
            delay[0] = CONTINUATION_MS << attempts;
            state.put("running", false).put("status", "paused").put("jobId", jobId)
                    .put("continuationJobId", jobId)
                    .put("continuationAt", System.currentTimeMillis() + delay[0])
                    .put("continuationAttempts", attempts + 1);
            return true;
        });
        // The wake scheduler is rearmed with the same delay that was stored in continuationAt.
        if (scheduled) BackgroundWakeScheduler.rearmAfter(app, delay[0]);
        return scheduled;
    }

    /** Keeps a run that could not start for a local retry, as waiting-wifi or license checks do. */
    static boolean deferUnstartedRun(Context context, String ownerKey, String reason, String message) {
        Context app = context.getApplicationContext();
        boolean deferred = change(app, ownerKey, state -> {
            // Only an enabled state is deferred. An empty reason stores "scheduled".
            if (!isEnabledState(state)) return false;
            state.put("localRetryAt", System.currentTimeMillis() + LOCAL_RETRY_MS)
                    .put("status", reason == null || reason.isEmpty() ? "scheduled" : reason)
                    .put("error", message == null ? "" : message);
            return true;
        });
        if (deferred) BackgroundWakeScheduler.rearmAfter(app, LOCAL_RETRY_MS);
        return deferred;
    }

    /** Drops a job that can no longer resume and reschedules the cycle. */
    static void abandonMissingJob(Context context, String ownerKey, String jobId, String message) {
        change(context.getApplicationContext(), ownerKey, state -> {
            // Every reference to the missing job is cleared: the current job, the continuation and
            // the prepared retry.
            if (jobId != null && !jobId.isEmpty()) {
                if (jobId.equals(state.optString("jobId", ""))) state.put("jobId", "");
                if (jobId.equals(state.optString("continuationJobId", ""))) {
                    state.put("continuationJobId", "").put("continuationAt", 0L);
                }
                if (jobId.equals(state.optString("preparedRetryJobId", ""))) {
                    state.put("preparedRetryJobId", "").put("explicitManualRetry", false);
                }
            }
            state.put("running", false).put("continuationAttempts", 0)
                    .put("status", isEnabledState(state) ? "scheduled" : "disabled")
                    .put("error", message == null ? "" : message);
            // Under a shared schedule the next run is left for the account schedule. Otherwise it
            // is set one interval ahead.
            if (!AutoScanSchedulePolicy.shared(state) && isEnabledState(state)) {
                state.put("nextRunAt", System.currentTimeMillis()
                        + state.optInt("intervalMinutes", 60) * 60_000L);
            }
            return true;
        });
    }

    /** A manual scan took the reader: the automatic run yields and waits for its next turn. */
    static void retireForManualPriority(Context context, String ownerKey, String jobId) {
        change(context.getApplicationContext(), ownerKey, state -> {
            // Only the named job yields. Its continuation and attempts are cleared, so it does not
            // resume by itself.
            if (jobId == null || !jobId.equals(state.optString("jobId", ""))) return false;
            state.put("running", false).put("jobId", "").put("continuationJobId", "")
                    .put("continuationAt", 0L).put("continuationAttempts", 0)
                    .put("status", isEnabledState(state) ? "scheduled" : "disabled");
            return true;
        });
    }

    /** A manual priority start replaces the automatic continuation still waiting to resume. */
    static void retireManualSupersededContinuation(Context context, String ownerKey) {
        Context app = context.getApplicationContext();
        String[] retired = {""};
        change(app, ownerKey, state -> {
            String jobId = state.optString("continuationJobId", "");
            // A running state, or a continuation that is also the prepared retry, is kept.
            if (jobId.isEmpty() || state.optBoolean("running", false)
                    || jobId.equals(state.optString("preparedRetryJobId", ""))) return false;
            retired[0] = jobId;
            state.put("continuationJobId", "").put("continuationAt", 0L).put("continuationAttempts", 0)
                    .put("status", isEnabledState(state) ? "scheduled" : "disabled");
            if (jobId.equals(state.optString("jobId", ""))) state.put("jobId", "");
            return true;
        });
        // The stored job is deleted after the monitor, and only when a continuation was actually
        // retired.
        if (!retired[0].isEmpty()) ScanResultStore.deleteJob(app, retired[0]);
    }

    static void disableForLicense(Context context, String ownerKey, long accountEpoch,
            String fingerprint, String message) {
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            String owner = ownerKey == null ? "" : ownerKey;
            // An empty owner skips the binding, owner and fingerprint checks, and disables
            // whatever settings are stored. A non-empty owner must match all three.
            if (!owner.isEmpty() && (!sessionBindingMatchesSnapshot(app, owner, accountEpoch, false)
                    || !owner.equals(state.optString("ownerKey", ""))
                    || !state.optString("credentialFingerprint", "").equals(fingerprint))) {
                return;
            }
            try {
                // Clearing the next run, the local retry and the continuation leaves nothing due
                // until the license is resolved.
                state.put("status", "license-required").put("error", message == null ? "" : message)
                        .put("running", false).put("nextRunAt", 0L).put("localRetryAt", 0L)
                        .put("continuationJobId", "").put("continuationAt", 0L);
                AutoScanSchedulePolicy.refreshWake(state);
                write(app, state);
            } catch (Exception ignored) {
                return;
            }
            publish(app);
        }
        // Refreshed after the monitor, and reached only when the write succeeded.
        BackgroundWakeScheduler.ensureScheduled(app);
    }

    /**
     * Prepares a retry job for the failed cases of one source from the last result. The job is
     * run by enqueuePreparedRetry once the portal login completes.
     */
    static JSONObject prepareRetry(Context context, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        String owner = ownerBinding(request);
        String source = request.optString("source", "").trim().toLowerCase(Locale.ROOT);
        if (owner.isEmpty() || !ownerMatches(app, request) || !isOwnerEnabled(app, owner)) {
            throw new IllegalStateException("La cuenta de PelbeFen cambio antes de reintentar.");
        }
        JSONObject state = raw(app);
        JSONObject last = state.optJSONObject("lastResult");
        // A running state is refused before any job is created, and change checks it again before
        // storing the id.
        if (state.optBoolean("running", false)) {
            throw new IllegalStateException("Ya hay un escaneo automatico en curso.");
        }
        JSONArray selected = request.optJSONArray("caseIds");
        // caseIds is preferred, and ids is used when caseIds is absent.
        JSONArray cases = AutoScanResultPolicy.selectRetryCases(last, state.optJSONArray("cases"), source,
                selected == null ? request.optJSONArray("ids") : selected);
        if (cases.length() == 0) throw new IllegalStateException("No hay expedientes para reintentar.");
        // The job is created and stored before the state points at it. When the binding check
        // fails, it is deleted so no orphan remains.
        JSONObject job = ScanResultStore.createJob(app, cases);
        String jobId = job.getString("jobId");
        job.put("purpose", "auto-novelty").put("silent", true).put("interactiveLogin", false)
                .put("retryOfCycleId", last.optString("cycleId", "")).put("retrySource", source);
        ScanResultStore.updateJob(app, job);
        if (!change(app, owner, next -> {
            if (next.optBoolean("running", false)) return false;
            next.put("preparedRetryJobId", jobId);
            return true;
        })) {
            ScanResultStore.deleteJob(app, jobId);
            throw new IllegalStateException("La cuenta de PelbeFen cambio antes de reintentar.");
        }
        return new JSONObject().put("jobId", jobId).put("retrySource", source);
    }

    static boolean clearPreparedRetry(Context context, String ownerKey, String jobId) {
        return change(context.getApplicationContext(), ownerKey, state -> {
            // The retry policy decides whether jobId is the prepared one. Only then are the retry
            // id and the manual flag cleared.
            if (!AutoScanRetryPolicy.isPrepared(jobId, state.optString("preparedRetryJobId", ""))) return false;
            state.put("preparedRetryJobId", "").put("explicitManualRetry", false);
            return true;
        });
    }

    /** A canceled login drops the prepared retry it was opened for. */
    static void markLoginCanceled(Context context, String jobId) {
        if (jobId == null || jobId.isEmpty()) return;
        Context app = context.getApplicationContext();
        // Uses the settings owner as it is now, so change only needs that owner to still be bound.
        change(app, raw(app).optString("ownerKey", ""), state -> {
            if (!jobId.equals(state.optString("preparedRetryJobId", ""))) return false;
            state.put("preparedRetryJobId", "").put("explicitManualRetry", false);
            // The job is also dropped as current job when it is not running, so a canceled retry
            // leaves no idle job behind.
            if (jobId.equals(state.optString("jobId", "")) && !state.optBoolean("running", false)) {
                state.put("jobId", "");
            }
            return true;
        });
    }

    /** Accepts a UTC ISO-8601 time with optional fraction and offset; anything else gives 0. */
    static long parseIsoTimestamp(String value) {
        Matcher matcher = ISO.matcher(value == null ? "" : value.trim());
        if (!matcher.matches()) return 0L;
        // The policy converts the seconds-precision part as UTC. A result of 0 or less gives 0.
        long base = ScanAssistWakePolicy.time(matcher.group(1) + "Z");
        if (base <= 0L) return 0L;
        String fraction = matcher.group(2) == null ? "" : matcher.group(2);
        // Only the first three fraction digits count, padded on the right. "5" gives 500 ms, and
        // "123456" gives 123 ms.
        long millis = fraction.isEmpty() ? 0L : Long.parseLong((fraction + "00").substring(0, 3));
        String zone = matcher.group(3);
        long offset = 0L;
        if (!"Z".equals(zone)) {
            // The offset is hours times 60 plus minutes. "+03:00" gives 180 minutes, or 10,800,000
            // ms, which is subtracted, and "-03:00" adds it.
            String digits = zone.substring(1).replace(":", "");
            offset = (Integer.parseInt(digits.substring(0, 2)) * 60L + Integer.parseInt(digits.substring(2)))
                    * 60_000L * (zone.charAt(0) == '-' ? -1L : 1L);
        }
        return base + millis - offset;
    }

    // ---- storage ----

    private static SharedPreferences prefs(Context context) {
        // Always opens the file through the application context, whatever context the caller
        // passes.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static String settingsText(Context app) {
        return prefs(app).getString(SETTINGS, "");
    }

    private static SessionBindingSettingsSnapshot.Value bindingValue(Context context) {
        Context app = context.getApplicationContext();
        // The supplier is built here, so the helper can read the settings text when it needs it.
        return BINDING.get(() -> settingsText(app));
    }

    private static Session session(Context context) {
        // The text is read outside the cache lock, and the cached value is rebuilt only when that
        // text differs from the last one parsed.
        String encoded = prefs(context).getString(SESSION, "");
        synchronized (SESSION_CACHE) {
            if (!encoded.equals(sessionEncoded)) {
                sessionValue = new Session(parse(encoded));
                sessionEncoded = encoded;
            }
            return sessionValue;
        }
    }

    private static JSONObject parse(String encoded) {
        try {
            // Null, empty and unparsable text all give an empty object, so callers never handle
            // parse errors.
            return encoded == null || encoded.isEmpty() ? new JSONObject() : new JSONObject(encoded);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static JSONObject copy(JSONObject value) {
        // A deep copy through text, so changes to the copy don't reach the original.
        return parse(value.toString());
    }

    private static boolean isEnabledState(JSONObject state) {
        // A license-required status counts as disabled even when enabled is true.
        return state.optBoolean("enabled", false)
                && !"license-required".equals(state.optString("status", ""));
    }

    private static JSONObject base(String owner) throws Exception {
        // Defaults for a fresh or reset account: disabled, 60-minute interval, favorites, wifi, no
        // cases, notifications on, final result off, no job.
        return new JSONObject().put("ownerKey", owner).put("enabled", false).put("status", "disabled")
                .put("intervalMinutes", 60).put("scope", "favorites").put("networkMode", "wifi")
                .put("cases", new JSONArray()).put("notificationsEnabled", true)
                .put("notifyFinalResult", false).put("running", false).put("jobId", "");
    }

    /** The public form of the stored state: no credential fingerprint or dispatch token. */
    private static JSONObject project(String encoded) throws Exception {
        // Stored keys override the base defaults, so a state missing intervalMinutes still shows
        // 60. Unparsable text projects to the defaults with an empty owner.
        JSONObject state = parse(encoded);
        JSONObject projected = base(state.optString("ownerKey", ""));
        for (Iterator<String> keys = state.keys(); keys.hasNext(); ) {
            String key = keys.next();
            projected.put(key, state.opt(key));
        }
        projected.remove("credentialFingerprint");
        projected.remove("dispatchToken");
        projected.remove("dispatchAt");
        projected.remove("dispatchClaimedAt");
        return projected.put("ownerBinding", projected.optString("ownerKey", ""));
    }

    private static void write(Context app, JSONObject state) {
        // commit writes synchronously. A failed commit throws, which change turns into false and
        // the other callers catch or pass on.
        if (!prefs(app).edit().putString(SETTINGS, state.toString()).commit()) {
            throw new IllegalStateException("No pude guardar el escaneo automatico.");
        }
    }

    private static void publish(Context app) {
        // Emits the projected state, so listeners never see the fingerprint or dispatch fields.
        PortalBrowserPlugin.emitAutoScanState(getPresentationState(app));
    }

    /**
     * Applies a change to the bound owner's state under the class monitor, then refreshes the wake
     * time, writes and publishes. False when the owner is not bound or the change declined.
     */
    private static boolean change(Context app, String ownerKey, Change change) {
        // The whole read-change-write runs under the class monitor. It is declined unless the
        // owner is non-empty and equals both the session owner and the settings owner.
        synchronized (AutoScanManager.class) {
            JSONObject state = raw(app);
            if (ownerKey == null || ownerKey.isEmpty() || !ownerKey.equals(session(app).owner)
                    || !ownerKey.equals(state.optString("ownerKey", ""))) {
                return false;
            }
            try {
                if (!change.apply(state)) return false;
                // The wake time is recomputed after every accepted change and before the write, so
                // the stored wake always reflects the change.
                AutoScanSchedulePolicy.refreshWake(state);
                write(app, state);
            } catch (Exception failed) {
                return false;
            }
            // Publishing happens only after a successful write, still inside the monitor, so
            // published states follow commit order.
            publish(app);
            return true;
        }
    }
}
