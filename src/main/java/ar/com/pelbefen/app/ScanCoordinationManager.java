/*
 * Device-side client for the shared scan coordination server. A stored identity (owner and device
 * id) and the license token become the credentials for each request. Most entry points re-check
 * the active session binding and credential fingerprint around network calls and fail with
 * scan_owner_mismatch when either changed. state() publishes changed session evidence before a
 * cached state read, then pushes the state into the notice, presentation, manual and automatic
 * managers. The prepare methods start or look up a run, and claimRun then takes one lease per
 * source task this device has cases for, giving back leases already taken if a later step fails.
 * WorkManager runs periodic and one-shot coordination passes, and two daemon single-thread
 * executors keep blocking queue inspection and session publication off the caller's thread.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Device side of multi-device scan coordination: the coordination identity and credentials,
 * scheduling of the coordination worker, the shared state, and the runs and leases prepared for
 * manual, automatic, pickup and assisted scans.
 */
final class ScanCoordinationManager {
    private static final String IDENTITY_KEY = "pelbefen-scan-coordination-identity-v1";
    private static final String TOKEN_KEY = "pelbefen-auth-token";
    private static final String WORK = "pelbefen-scan-coordination";
    private static final String PERIODIC_WORK = "pelbefen-scan-coordination-periodic";
    private static final String LEGACY_WORK = "pelbefen-scan-coordination-once";
    /**
     * Allows 1 to 120 letters, digits, dots, underscores, colons or hyphens. A random UUID string
     * always passes.
     */
    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9._:-]{1,120}$");
    private static final ScanCoordinationEligibilityWitness ELIGIBILITY =
            new ScanCoordinationEligibilityWitness();
    /**
     * Daemon thread, so queued work never keeps the process alive. It runs main-thread enqueue
     * decisions and is handed to the pickup handoff.
     */
    private static final ExecutorService BACKGROUND = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelbefen-coordination");
        thread.setDaemon(true);
        return thread;
    });
    /** Session publications wait on the network, so they do not hold up enqueueing. */
    private static final ExecutorService PUBLICATIONS = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelbefen-coordination-sessions");
        thread.setDaemon(true);
        return thread;
    });
    private static final ScanLocalPickupHandoff PICKUP = new ScanLocalPickupHandoff(BACKGROUND);
    private static final ScanSessionAnnouncementQueue ANNOUNCEMENTS = new ScanSessionAnnouncementQueue();
    /**
     * Guards publishedSessions and publishedKey together, so the key always describes the sessions
     * stored next to it.
     */
    private static final Object PUBLICATION_LOCK = new Object();
    /** Sessions last accepted by the server, for the binding named by publishedKey. */
    private static JSONObject publishedSessions = new JSONObject();
    /**
     * Has the form owner:epoch:deviceId, the same key that state() uses for its cache.
     */
    private static String publishedKey = "";
    /**
     * Holds the auth_recovery_v1 flag from the last successful state read. It is copied into each
     * new pickup binding and reset by clearAssistPublications.
     */
    private static volatile boolean authRecoverySupported;

    static {
        // Runs once when the class loads and connects release notices to the handoff's signal.
        ScanLocalPickupHandoff.observeReleases(PICKUP::signal);
    }

    private ScanCoordinationManager() {}

    /**
     * This is an IOException, so code that catches IOException catches this as well.
     */
    static final class CoordinationDisabledException extends IOException {
        CoordinationDisabledException() { super("scan_coordination_disabled"); }
    }

    /** A sealed partial checkpoint must reach the cloud before its job may take a new lease. */
    static final class CheckpointDeferredException extends IOException {
        CheckpointDeferredException() { super("scan_checkpoint_deferred"); }
    }

    /** The payload says why, and carries the stored catalog summary and any run the server sent. */
    static final class StateUnavailableException extends Exception {
        /**
         * Built by unavailable(), with ok, status, error, retryable and, when present, run and
         * catalog.
         */
        final JSONObject payload;

        StateUnavailableException(JSONObject payload) {
            super(payload.optString("error", "scan_state_unavailable"));
            this.payload = payload;
        }
    }

    /** One claimed task of a run, as stored with the job that reads it. */
    static final class Lease {
        final String runId;
        final String source;
        final String token;
        final long epoch;
        final int total;
        final int processed;
        final long progressSeq;
        final boolean syncPending;
        final boolean partialCheckpoint;
        final JSONArray remainingRefs;
        final String caseRefSalt;
        final String catalogDigest;
        private final JSONObject json;

        private Lease(JSONObject json) {
            // Missing keys read as 0, "" or false, and remainingRefs is never null.
            this.json = json;
            runId = json.optString("runId");
            source = json.optString("source");
            token = json.optString("token");
            epoch = json.optLong("epoch");
            total = json.optInt("total");
            processed = json.optInt("processed");
            progressSeq = json.optLong("progressSeq");
            syncPending = json.optBoolean("syncPending");
            partialCheckpoint = json.optBoolean("partialCheckpoint");
            JSONArray refs = json.optJSONArray("remainingRefs");
            remainingRefs = refs == null ? new JSONArray() : refs;
            caseRefSalt = json.optString("caseRefSalt");
            catalogDigest = json.optString("catalogDigest");
        }

        static Lease fromJson(JSONObject json) { return new Lease(json); }

        /**
         * Returns a copy parsed from the text, so callers cannot change the lease's own JSON.
         */
        JSONObject toJson() throws Exception { return new JSONObject(json.toString()); }
    }

    /** A run and the leases this device holds in it. */
    static final class Preparation {
        final String runId;
        final String mode;
        final JSONObject run;
        final List<Lease> leases;

        Preparation(JSONObject run, List<Lease> leases) {
            this.run = run;
            // A null run gives an empty runId and mode, so hasRun is false.
            this.runId = run == null ? "" : run.optString("id", "");
            this.mode = run == null ? "" : run.optString("mode", "");
            this.leases = Collections.unmodifiableList(new ArrayList<>(leases));
        }

        boolean hasRun() { return !runId.isEmpty(); }

        /** Any lease, including one held only to commit an earlier read. */
        boolean hasLocalWork() { return !leases.isEmpty(); }

        boolean hasScanWork() {
            // A syncPending lease only commits an earlier read, so it does not count as scanning.
            for (Lease lease : leases) if (!lease.syncPending) return true;
            return false;
        }

        String scanSource() {
            for (Lease lease : leases) if (!lease.syncPending) return lease.source;
            // When every lease is syncPending, the first lease's source is used, and an empty
            // string when there are none.
            return leases.isEmpty() ? "" : leases.get(0).source;
        }

        JSONArray claimedSources() {
            JSONArray sources = new JSONArray();
            for (Lease lease : leases) if (!lease.syncPending) sources.put(lease.source);
            return sources;
        }
    }

    /**
     * Credentials and checks captured for one manual start or pickup pass. requireCurrent checks
     * the whole binding; the owner check alone still allows giving claimed work back.
     */
    static final class ManualPreparationBinding {
        final ScanCoordinationClient.Credentials credentials;
        private final Runnable current;
        private final Runnable owner;
        ScanManualPreparationStore preparationStore;
        /**
         * These volatile fields are set during a preparation and may be read from another thread.
         */
        volatile String authRecoveryRequestId = "";
        volatile JSONObject authRecoverySessions = new JSONObject();
        volatile long delegationDeadline;
        volatile String admittedManualRunId = "";
        volatile String admittedManualRequestId = "";
        /**
         * Copied from the manager's flag when the binding is made, and refreshed by
         * observeIdlePickup.
         */
        volatile boolean authRecoverySupported;

        ManualPreparationBinding(ScanCoordinationClient.Credentials credentials,
                                 Runnable current, Runnable owner) {
            this.credentials = credentials;
            this.current = current;
            this.owner = owner;
        }

        ManualPreparationBinding withPreparationStore(ScanManualPreparationStore store) {
            // Sets the store on this same instance and returns it, for chaining.
            this.preparationStore = store;
            return this;
        }

        /**
         * Both checks report failure by throwing from the Runnable.
         */
        void requireCurrent() { current.run(); }

        void requireOwner() { owner.run(); }
    }

    /** Stores the coordination identity (owner and device id) for the bound owner. */
    static void bindIdentity(Context context, JSONObject options) throws Exception {
        Context app = context.getApplicationContext();
        String owner = AutoScanManager.ownerBinding(options);
        // An empty owner means unbinding: the identity is removed and nothing is scheduled.
        if (owner.isEmpty()) {
            SecureStorePlugin.removeValue(app, IDENTITY_KEY);
            invalidateStateCache();
            return;
        }
        JSONObject stored = storedIdentity(app);
        // The device id given with the binding wins; otherwise this install keeps its own.
        String device = ScanCoordinationPolicy.text(options.optString("deviceId", ""), 120);
        // The device id is chosen in order: the one given if it passes DEVICE_ID, else the stored
        // one, else a new UUID. For example, "abc def" fails because of the space, so a valid
        // stored id is kept.
        if (!DEVICE_ID.matcher(device).matches()) device = stored.optString("deviceId", "");
        if (!DEVICE_ID.matcher(device).matches()) device = UUID.randomUUID().toString();
        // The identity is rewritten, with a new boundAt, only when the owner or device id actually
        // changed.
        if (!owner.equals(stored.optString("owner")) || !device.equals(stored.optString("deviceId"))) {
            SecureStorePlugin.writeValue(app, IDENTITY_KEY, new JSONObject()
                    .put("owner", owner)
                    .put("deviceId", device)
                    .put("boundAt", System.currentTimeMillis()).toString());
        }
        // Runs on every bind, even when nothing was rewritten, so the periodic work and push
        // registration exist for the bound owner.
        invalidateStateCache();
        ensureScheduled(app);
        ScanAssistPushManager.ensureRegistered(app);
    }

    /** The license bearer and this device's id, only while the identity belongs to the active owner. */
    static ScanCoordinationClient.Credentials credentials(Context context) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject identity = storedIdentity(app);
        String owner = AutoScanManager.activeOwnerKeySnapshot(app);
        // No active owner, or an identity stored for another owner, gives no credentials.
        if (owner.isEmpty() || !owner.equals(identity.optString("owner"))) {
            throw new IOException("scan_identity_unavailable");
        }
        try {
            return new ScanCoordinationClient.Credentials(
                    SecureStorePlugin.readValue(app, TOKEN_KEY), identity.optString("deviceId"));
        } catch (IllegalArgumentException invalid) {
            // A rejected token or device id is reported like a missing identity, so callers handle
            // one error.
            throw new IOException("scan_identity_unavailable", invalid);
        }
    }

    /** Validated once per identity, credential, owner and epoch; any failure reads as unavailable. */
    static boolean identityAvailable(Context context) {
        Context app = context.getApplicationContext();
        try {
            // The stored identity, export credential, owner and epoch are captured and passed
            // together with a supplier that builds the real credentials.
            return ELIGIBILITY.available(
                    SecureStorePlugin.captureAssistValue(app, IDENTITY_KEY),
                    SecureStorePlugin.captureExportCredential(app),
                    AutoScanManager.activeOwnerKeySnapshot(app),
                    AutoScanManager.activeSessionEpochSnapshot(app),
                    () -> credentials(app));
        } catch (Exception unavailable) {
            return false;
        }
    }

    static String deviceIdSnapshot(Context context) {
        Context app = context.getApplicationContext();
        JSONObject identity = storedIdentity(app);
        String owner = AutoScanManager.activeOwnerKeySnapshot(app);
        // Empty when there is no active owner or the identity belongs to another owner.
        return !owner.isEmpty() && owner.equals(identity.optString("owner"))
                ? identity.optString("deviceId", "") : "";
    }

    private static JSONObject storedIdentity(Context app) {
        try {
            String raw = SecureStorePlugin.readValue(app, IDENTITY_KEY);
            // An unreadable or malformed identity reads as empty, and its empty owner never equals
            // a non-empty active owner.
            return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception unreadable) {
            return new JSONObject();
        }
    }

    /** Reads the account's scan settings from the server and applies them to the active owner. */
    static void refreshAccountSettings(Context context) throws Exception {
        refreshAccountSettings(context, ScanCoordinationClient.settingsRequest());
    }

    /** Sends the settings request, a read or a change, and applies the settings it answers. */
    static void refreshAccountSettings(Context context, ScanCoordinationClient.RequestSpec request)
            throws Exception {
        Context app = context.getApplicationContext();
        // Binding and fingerprint are captured before the request, so the answer is applied to the
        // owner, epoch and credential that asked for it.
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(app, false);
        if (binding == null) throw new IOException("scan_owner_mismatch");
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        ScanCoordinationClient.Response response =
                execute(app, credentials(app), request);
        if (!response.isSuccessful()) throw new ScanCoordinationClient.HttpFailure(response);
        JSONObject settings = response.payload.optJSONObject("settings");
        // Settings may come nested under settings or as the whole payload.
        AutoScanManager.applyAccountScanSettings(app, settings == null ? response.payload : settings,
                binding.ownerKey, binding.accountEpoch, fingerprint);
    }

    /** Background pickup runs for assisted or coordinated automatic scans. */
    static boolean pickupEnabled(Context context) {
        return identityAvailable(context)
                && (AutoScanManager.assistCoordinationEnabledSnapshot(context, "")
                || AutoScanManager.automaticCoordinationEnabledSnapshot(context));
    }

    static void ensureScheduled(Context context) {
        Context app = context.getApplicationContext();
        // KEEP leaves an existing periodic schedule untouched, so calling this often does not
        // restart the 15-minute period.
        WorkManager.getInstance(app).enqueueUniquePeriodicWork(PERIODIC_WORK,
                ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(ScanCoordinationWorker.class, 15L, TimeUnit.MINUTES)
                        .setConstraints(connected())
                        .build());
    }

    /**
     * Starts a coordination pass, or queues one behind a running pass. Off the main thread it is
     * decided at once; from the main thread it is handed to a background thread.
     */
    static void enqueueNow(Context context) {
        Context app = context.getApplicationContext();
        // The decision blocks for up to 2 seconds on the WorkManager query, so on the main thread
        // it is moved to BACKGROUND.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            BACKGROUND.execute(() -> enqueueDecided(app));
        } else {
            enqueueDecided(app);
        }
    }

    private static void enqueueDecided(Context app) {
        WorkManager manager = WorkManager.getInstance(app);
        int running = 0;
        int queued = 0;
        try {
            for (WorkInfo info : manager.getWorkInfosForUniqueWork(WORK).get(2L, TimeUnit.SECONDS)) {
                // Finished work is not counted. Any state that is neither running nor finished
                // counts as queued.
                if (info.getState() == WorkInfo.State.RUNNING) running++;
                else if (!info.getState().isFinished()) queued++;
            }
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag and goes on with the counts gathered so far.
            Thread.currentThread().interrupt();
        } catch (Exception unknown) {
            // Unknown queue state: start with KEEP, which never duplicates pending work.
        }
        ScanCoordinationEnqueuePolicy.Decision decision =
                ScanCoordinationEnqueuePolicy.decide(running, queued, 0);
        // Only START and APPEND_ONE enqueue. START uses KEEP, which does nothing if work exists,
        // and APPEND_ONE chains one pass behind the running one.
        if (decision != ScanCoordinationEnqueuePolicy.Decision.START
                && decision != ScanCoordinationEnqueuePolicy.Decision.APPEND_ONE) return;
        manager.enqueueUniqueWork(WORK,
                decision == ScanCoordinationEnqueuePolicy.Decision.START
                        ? ExistingWorkPolicy.KEEP : ExistingWorkPolicy.APPEND_OR_REPLACE,
                new OneTimeWorkRequest.Builder(ScanCoordinationWorker.class)
                        .setConstraints(connected())
                        .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                        .build());
    }

    static void enqueueAlarmPickup(Context context) {
        if (pickupEnabled(context)) enqueueNow(context);
    }

    /** Queues the pickup again once no local reader holds the scanner, while the binding lasts. */
    static void deferLocalPickup(Context context, AutoScanManager.SessionBinding binding) {
        Context app = context.getApplicationContext();
        // The three lambdas are whether the binding still holds, whether any local reader is busy,
        // and what to run when both allow it. A null binding never holds.
        PICKUP.request(
                () -> binding != null && AutoScanManager.sessionBindingMatchesSnapshot(
                        app, binding.ownerKey, binding.accountEpoch, false),
                () -> ScanCoordinationWorker.pickupPassActive() || ScanWorkerProcessMutex.isHeld()
                        || ManualScanManager.START_GATE.isReserved() || ManualScanWorker.isRunActive()
                        || AutoScanWorker.isRunActive() || HiddenPortalScanController.hasActiveScan(),
                () -> enqueueNow(app));
    }

    /** Drops the one-shot queue of earlier versions and schedules the current work. */
    static void migrateLegacyOneShotQueue(Context context) {
        Context app = context.getApplicationContext();
        // The old unique work is cancelled first. Scheduling happens only when the identity is
        // available.
        WorkManager.getInstance(app).cancelUniqueWork(LEGACY_WORK);
        if (identityAvailable(app)) {
            ensureScheduled(app);
            enqueueNow(app);
        }
    }

    private static Constraints connected() {
        return new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
    }

    /** The stored scan catalog of the active owner, or an empty array. */
    static JSONArray catalog(Context context) {
        JSONObject stored = storedCatalog(context.getApplicationContext());
        JSONArray cases = stored == null ? null : stored.optJSONArray("cases");
        // Empty when the catalog belongs to another owner, cannot be read, or has no cases array.
        return cases == null ? new JSONArray() : cases;
    }

    private static JSONObject storedCatalog(Context app) {
        try {
            String raw = SecureStorePlugin.readValue(app, ScanCoordinationCatalog.KEY);
            JSONObject stored = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
            String owner = AutoScanManager.activeOwnerKeySnapshot(app);
            // A catalog stored for another owner is treated as absent.
            return !owner.isEmpty() && owner.equals(stored.optString("ownerKey")) ? stored : null;
        } catch (Exception unreadable) {
            return null;
        }
    }

    private static JSONObject catalogSummary(Context app) {
        JSONObject summary = new JSONObject();
        try {
            JSONObject stored = storedCatalog(app);
            JSONArray cases = stored == null ? new JSONArray() : stored.optJSONArray("cases");
            JSONObject sources = new JSONObject();
            for (Map.Entry<String, Integer> entry : countsBySource(cases).entrySet()) {
                sources.put(entry.getKey(), entry.getValue());
            }
            // Without a catalog the count is 0 and updatedAt is 0. A failure part way returns the
            // fields set so far.
            summary.put("count", cases == null ? 0 : cases.length())
                    .put("sources", sources)
                    .put("updatedAt", stored == null ? 0L : stored.optLong("updatedAt", 0L));
        } catch (Exception ignored) {}
        return summary;
    }

    /** Number of cases per normalized source ("source", falling back to "portal"). */
    static Map<String, Integer> countsBySource(JSONArray cases) {
        // LinkedHashMap keeps first-seen order. For three items whose sources normalize to A, A
        // and B, the map is {A=2, B=1}, and startRun sends its source entries in that order.
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (int i = 0; cases != null && i < cases.length(); i++) {
            JSONObject item = cases.optJSONObject(i);
            String source = item == null ? "" : ScanCoordinationPolicy.source(
                    item.optString("source", item.optString("portal", "")));
            // Items whose source normalizes to empty are not counted.
            if (!source.isEmpty()) counts.merge(source, 1, Integer::sum);
        }
        return counts;
    }

    /** The cases this device may read under the preparation's scan leases. */
    static JSONArray filterCases(JSONArray cases, Preparation preparation) {
        JSONArray out = new JSONArray();
        if (cases == null || preparation == null) return out;
        JSONArray candidates;
        try {
            // The catalog is filtered first by the run's frozen automatic set and then by its
            // claim selection. Any failure there yields no cases.
            candidates = ScanSelectedCatalog.selectForClaim(preparation.run,
                    ScanCoordinationCatalog.forFrozenAuto(preparation.run, cases));
        } catch (Exception invalid) {
            return out;
        }
        for (int i = 0; candidates != null && i < candidates.length(); i++) {
            JSONObject item = candidates.optJSONObject(i);
            if (item == null) continue;
            Lease lease = scanLease(preparation,
                    ScanCoordinationPolicy.source(item.optString("source", item.optString("portal", ""))));
            // Only sources with a scanning lease, not a commit-only one, pass.
            if (lease == null) continue;
            // A partial checkpoint with refs left keeps only items whose ref, made from the lease
            // salt and the private id or else id, is still remaining. With no refs left, every
            // item of the source passes.
            if (lease.partialCheckpoint && lease.remainingRefs.length() > 0) {
                String ref = ScanCoordinationPolicy.createCaseRef(lease.caseRefSalt,
                        item.optString("coordinationPrivateId", item.optString("id", "")));
                if (!contains(lease.remainingRefs, ref)) continue;
            }
            out.put(item);
        }
        return out;
    }

    /**
     * Publishes fresh session evidence, then reads the shared state. Any failure, including a
     * missing identity, becomes StateUnavailableException carrying the stored catalog summary.
     */
    static JSONObject state(Context context) throws StateUnavailableException {
        Context app = context.getApplicationContext();
        // Computed before anything can fail, so every unavailable answer still carries the catalog
        // summary.
        JSONObject catalog = catalogSummary(app);
        try {
            AutoScanManager.SessionBinding binding =
                    AutoScanManager.activeSessionBindingSnapshot(app, false);
            if (binding == null) throw new IOException("scan_owner_mismatch");
            String fingerprint = NativeLicenseGate.credentialFingerprint(app);
            ScanCoordinationClient.Credentials credentials = credentials(app);
            // The key scopes both the memory of published sessions and the state cache to one
            // owner, epoch and device.
            String key = binding.ownerKey + ":" + binding.accountEpoch + ":" + credentials.deviceId;
            ScanCoordinationClient.Response response = ScanSessionPublication.publishBeforeRead(
                    new ScanSessionPublication.Port<ScanCoordinationClient.Response>() {
                        // The port gives publishBeforeRead its binding check, pending session
                        // diff, publisher and cached state read.
                        @Override public void assertCurrent() throws Exception {
                            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                                    app, binding.ownerKey, binding.accountEpoch, false)) {
                                throw new IOException("scan_owner_mismatch");
                            }
                        }

                        @Override public JSONObject pending() throws Exception {
                            return ScanSessionPublication.pending(sessionSnapshot(app), published(key));
                        }

                        @Override public void publish(JSONObject checked) {
                            publishSessions(app, credentials, binding, key, checked);
                        }

                        @Override public ScanCoordinationClient.Response readState() throws Exception {
                            return ScanStateCache.get(key, () -> execute(
                                    app, credentials, ScanCoordinationClient.stateRequest()));
                        }
                    });
            if (!response.isSuccessful()) {
                // A non-2xx answer keeps its HTTP status, which decides retryable.
                throw new StateUnavailableException(unavailable(response.status, response.payload, catalog));
            }
            JSONObject state = response.payload;
            authRecoverySupported = state.optBoolean("auth_recovery_v1", false);
            // The catalog summary is added to the returned state, and the managers below receive
            // the state with it.
            state.put("catalog", catalog);
            // Each manager gets the binding and fingerprint captured at the start, not ones read
            // again now.
            ManualScanNotice.state(app, binding.ownerKey, binding.accountEpoch, fingerprint, state);
            ScanPresentationManager.apply(app, binding.ownerKey, binding.accountEpoch, fingerprint, state);
            ManualScanManager.reconcileCoordinatedPresentation(
                    app, binding.ownerKey, binding.accountEpoch, fingerprint, state);
            AutoScanManager.applyCoordinatedRunState(app, binding.ownerKey, state);
            return state;
        } catch (StateUnavailableException unavailable) {
            // Rethrown as is, so the generic branch below does not wrap it again.
            throw unavailable;
        } catch (Exception failure) {
            JSONObject payload = new JSONObject();
            try {
                payload.put("error", failure.getMessage() == null
                        ? "scan_state_unavailable" : failure.getMessage());
            } catch (Exception ignored) {}
            // Status 0 marks a failure with no HTTP answer, and unavailable treats 0 as retryable.
            throw new StateUnavailableException(unavailable(0, payload, catalog));
        }
    }

    private static JSONObject unavailable(int status, JSONObject source, JSONObject catalog) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("ok", false)
                    .put("status", status)
                    .put("error", source.optString("error", "scan_state_unavailable"))
                    .put("retryable", status == 0 || status == 408 || status == 429 || status >= 500);
            if (source.optJSONObject("run") != null) payload.put("run", source.optJSONObject("run"));
            if (catalog != null) payload.put("catalog", catalog);
        } catch (Exception ignored) {}
        return payload;
    }

    static void invalidateStateCache() {
        ScanStateCache.invalidate();
    }

    /** The run with this id among the state's active, latest and listed runs, or null. */
    static JSONObject exactRunFromState(JSONObject state, String runId) {
        if (state == null || runId == null || runId.isEmpty()) return null;
        // active_run and latest_run are searched before runs, and the first id match wins.
        for (String key : new String[]{"active_run", "latest_run"}) {
            JSONObject run = state.optJSONObject(key);
            if (run != null && runId.equals(run.optString("id"))) return run;
        }
        JSONArray runs = state.optJSONArray("runs");
        for (int i = 0; runs != null && i < runs.length(); i++) {
            JSONObject run = runs.optJSONObject(i);
            if (run != null && runId.equals(run.optString("id"))) return run;
        }
        return null;
    }

    /** Reads one run from the server; a missing run is scan_run_not_found. */
    static JSONObject exactRun(Context context, String runId, ManualPreparationBinding binding)
            throws Exception {
        Context app = context.getApplicationContext();
        ScanCoordinationClient.Credentials credentials =
                binding == null ? credentials(app) : binding.credentials;
        ScanCoordinationClient.Response response =
                execute(app, credentials, ScanCoordinationClient.runRequest(runId));
        // The binding is re-checked after the request, so a changed session fails before the
        // answer is used.
        if (binding != null) binding.requireCurrent();
        // A 404 is kept apart from other failures so callers can tell a run that is gone from an
        // unreachable server.
        if (response.status == 404) throw new IOException("scan_run_not_found");
        JSONObject run = response.payload.optJSONObject("run");
        if (!response.isSuccessful() || run == null
                || !run.optString("id").equalsIgnoreCase(runId.trim())) {
            throw new StateUnavailableException(unavailable(response.status, response.payload, null));
        }
        return run;
    }

    static JSONObject exactRunForJob(Context context, JSONObject job) throws Exception {
        String runId = job == null ? "" : job.optString("coordinationRunId", "");
        if (runId.isEmpty()) throw new IOException("scan_run_id_invalid");
        return exactRun(context, runId, null);
    }

    private static JSONObject activeRun(JSONObject state) {
        for (String key : new String[]{"active_run", "latest_run"}) {
            JSONObject run = state == null ? null : state.optJSONObject(key);
            String status = run == null ? "" : run.optString("status");
            // Only a pending or running run counts as active. A null state gives null.
            if ("pending".equals(status) || "running".equals(status)) return run;
        }
        return null;
    }

    /** Latest local session evidence per source as {state, checked_at}. */
    static JSONObject sessionSnapshot(Context context) {
        JSONObject out = new JSONObject();
        JSONObject status = CourtSessionManager.status(context);
        try {
            for (String source : new String[]{"pjn", "mev", "eje"}) {
                JSONObject item = status.optJSONObject(source);
                long checkedAt = item == null ? 0L : item.optLong("lastCoordinationEvidenceAt", 0L);
                // Sources never checked for coordination are left out.
                if (checkedAt <= 0L) continue;
                String outcome = item.optString("lastOutcome");
                // AUTHENTICATED counts only with a positive lastAuthenticatedAt. SESSION_LOST is
                // closed, and anything else, including AUTHENTICATED without a time, is
                // inconclusive.
                String state = "AUTHENTICATED".equals(outcome) && item.optLong("lastAuthenticatedAt") > 0L
                        ? "authenticated" : "SESSION_LOST".equals(outcome) ? "closed" : "inconclusive";
                out.put(source, new JSONObject()
                        .put("state", state)
                        .put("checked_at", ScanAssistWakePolicy.iso(checkedAt)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    /** Publishes changed session evidence in the background; only the latest request is kept. */
    static void sessionEvidenceChanged(Context context) {
        Context app = context.getApplicationContext();
        // The cached state is dropped, so the next state() read publishes and fetches again.
        invalidateStateCache();
        // Publication runs on its own thread, so callers never wait on the heartbeat.
        if (ANNOUNCEMENTS.offer(() -> publishPendingSessions(app))) {
            PUBLICATIONS.execute(ANNOUNCEMENTS::drain);
        }
    }

    static void sessionProbeFinished(Context context, String owner, long epoch, String fingerprint) {
        // A null or different fingerprint, or a changed binding, means the probe belongs to an
        // older session and is ignored.
        if (fingerprint != null && fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))
                && AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) {
            sessionEvidenceChanged(context);
        }
    }

    private static void publishPendingSessions(Context app) {
        try {
            if (!identityAvailable(app)) return;
            AutoScanManager.SessionBinding binding =
                    AutoScanManager.activeSessionBindingSnapshot(app, false);
            if (binding == null) return;
            ScanCoordinationClient.Credentials credentials = credentials(app);
            String key = binding.ownerKey + ":" + binding.accountEpoch + ":" + credentials.deviceId;
            // Only evidence that differs from what was acknowledged for the same key is sent, and
            // nothing is sent when the diff is empty.
            JSONObject pending = ScanSessionPublication.pending(sessionSnapshot(app), published(key));
            if (pending.length() > 0) publishSessions(app, credentials, binding, key, pending);
        } catch (Exception ignored) {}
    }

    private static JSONObject published(String key) throws Exception {
        synchronized (PUBLICATION_LOCK) {
            // A copy under the lock. A different key means nothing was published for this binding,
            // so every source counts as pending.
            return key.equals(publishedKey) ? new JSONObject(publishedSessions.toString()) : new JSONObject();
        }
    }

    /** Best effort: a failed publication is retried with the next change or state read. */
    private static void publishSessions(Context app, ScanCoordinationClient.Credentials credentials,
                                        AutoScanManager.SessionBinding binding, String key,
                                        JSONObject sessions) {
        try {
            ScanCoordinationClient.Response response = heartbeat(app, credentials, binding,
                    new JSONObject().put("sessions", sessions));
            // A failed heartbeat records nothing, so the same evidence stays pending.
            if (!response.isSuccessful()) return;
            synchronized (PUBLICATION_LOCK) {
                // After a key change the old acknowledgements are dropped rather than merged into
                // the new binding.
                JSONObject base = key.equals(publishedKey) ? publishedSessions : new JSONObject();
                publishedSessions = ScanSessionPublication.acknowledge(base, sessions);
                publishedKey = key;
            }
        } catch (Exception ignored) {}
    }

    /** Forgets what was published for the previous registration. */
    static void clearAssistPublications() {
        synchronized (PUBLICATION_LOCK) {
            publishedSessions = new JSONObject();
            publishedKey = "";
        }
        authRecoverySupported = false;
        invalidateStateCache();
    }

    private static ScanCoordinationClient.Response heartbeat(
            Context app, ScanCoordinationClient.Credentials credentials,
            AutoScanManager.SessionBinding binding, JSONObject body) throws Exception {
        // The body is filled with network, auth-recovery and idle-capability fields before it is
        // sent.
        ScanParticipationPolicy.advertiseNetwork(app, body);
        ScanAuthRecovery.advertise(app, body, binding.ownerKey, binding.accountEpoch);
        body.put("capability_sources", ScanCoordinationCatalog.idleCapabilitySources(app));
        ScanCoordinationClient.Response response =
                execute(app, credentials, ScanCoordinationClient.deviceHeartbeatRequest(body));
        if (response.isSuccessful()) ScanAssistPushManager.heartbeatAcknowledged(app);
        return response;
    }

    static JSONObject cooperationPulse(Context context) throws Exception {
        Context app = context.getApplicationContext();
        ScanCoordinationClient.Response response;
        try {
            // Only IOException is turned into an unavailable state with status 0. That includes
            // CoordinationDisabledException, while other exceptions propagate unchanged.
            response = execute(app, credentials(app), ScanCoordinationClient.cooperationPulseRequest());
        } catch (IOException failure) {
            // As in state(): an unreachable server or missing identity is an unavailable state.
            throw new StateUnavailableException(unavailable(0, new JSONObject().put("error",
                    failure.getMessage() == null ? "scan_state_unavailable" : failure.getMessage()),
                    catalogSummary(app)));
        }
        if (!response.isSuccessful()) {
            throw new StateUnavailableException(unavailable(response.status, response.payload,
                    catalogSummary(app)));
        }
        return response.payload;
    }

    /**
     * Pulse of a pickup pass: remembers the sources the server wants resolved and confirms one of
     * them from known local evidence while the pass lasts.
     */
    static JSONObject cooperationPulse(Context context, BooleanSupplier stopped,
                                       BooleanSupplier foreground, boolean announce) throws Exception {
        Context app = context.getApplicationContext();
        // A stopped pass fails before any network call.
        if (stopped.getAsBoolean()) throw new IOException("scan_worker_stopped");
        JSONObject pulse = cooperationPulse(app);
        ScanAssistPushManager.Binding binding = new ScanAssistPushManager.Binding(app);
        ScanAuthRecovery.rememberResolutionHints(app, binding, pulse);
        JSONArray sources = ScanAuthRecovery.claimResolutionProbe(binding);
        for (int i = 0; i < sources.length(); i++) {
            // Resolution stops as soon as the pass stops or leaves the foreground, and each probe
            // also gets a stop check.
            if (stopped.getAsBoolean() || !foreground.getAsBoolean()) break;
            ScanAuthRecovery.resolveKnownPositive(app, binding, sources.optString(i),
                    () -> !stopped.getAsBoolean());
        }
        if (announce) announceManualAssistPolling(app);
        return pulse;
    }

    /** Tells the server whether this device can assist a manual scan now. */
    static void announceManualAssistPolling(Context context) throws Exception {
        Context app = context.getApplicationContext();
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(app, false);
        if (binding == null) return;
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        long now = SystemClock.elapsedRealtime();
        long remaining = ScanManualAssistReadiness.remaining(
                binding.ownerKey, binding.accountEpoch, fingerprint, now);
        // Ready needs both time left in the readiness window and a network that allows
        // collaboration. The TTL sent is 0 when not ready.
        boolean ready = remaining > 0L && ScanParticipationPolicy.collaborationNetworkAllowed(app);
        ScanCoordinationClient.Credentials credentials;
        ScanCoordinationClient.Response response;
        try {
            credentials = credentials(app);
            // shouldAnnounce can skip the heartbeat entirely, which keeps repeated polls from
            // sending the same readiness again.
            if (!ScanManualAssistReadiness.shouldAnnounce(binding.ownerKey, binding.accountEpoch,
                    fingerprint, credentials.deviceId, ready, now)) return;
            response = heartbeat(app, credentials, binding, new JSONObject()
                    .put("manual_local_first_v1", true)
                    .put("manual_assist_ready", ready)
                    .put("manual_assist_ttl_ms", ready ? remaining : 0L));
        } catch (IOException unavailable) {
            // Best effort: nothing is acknowledged, so the next poll announces again.
            return;
        }
        if (response.isSuccessful()) {
            // The acknowledgement uses a new elapsed time taken after the heartbeat returned.
            ScanManualAssistReadiness.acknowledged(binding.ownerKey, binding.accountEpoch,
                    fingerprint, credentials.deviceId, ready, SystemClock.elapsedRealtime());
        }
    }

    /** Queues a pickup when the observed manual run has a task this device can read. */
    static void pickupObservedManual(Context context, JSONObject state) {
        Context app = context.getApplicationContext();
        JSONObject run = activeRun(state);
        // Only an active manual run can trigger a pickup from here.
        if (run == null || !"manual".equals(run.optString("mode"))) return;
        String device = deviceIdSnapshot(app);
        // The device must be a collaborator, have a claimable task with local cases, and have
        // pickup enabled.
        if (ScanParticipationPolicy.collaborator(run, device) && claimable(app, run, catalog(app), device)
                && pickupEnabled(app)) {
            enqueueNow(app);
        }
    }

    /** After a start was delegated to another device, this device joins as a collaborator. */
    static void cooperateAfterDelegatedHandoff(Context context, String owner, long epoch,
                                               String fingerprint, String runId) {
        // The run id must be a UUID, and the fingerprint and binding must still be the ones the
        // handoff was made under.
        if (!ScanAssistWakePolicy.uuid(runId) || fingerprint == null
                || !fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))
                || !AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) return;
        // The cache is dropped so the queued pass reads the run the other device started.
        invalidateStateCache();
        enqueueNow(context);
    }

    static ManualPreparationBinding pickupObservationBinding(Context context, BooleanSupplier stopped)
            throws Exception {
        Context app = context.getApplicationContext();
        AutoScanManager.SessionBinding session =
                AutoScanManager.activeSessionBindingSnapshot(app, false);
        if (session == null) throw new IOException("scan_owner_mismatch");
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        // The owner check covers the binding and the fingerprint only. releaseLease relies on it
        // so a stopped pass can still give work back.
        Runnable owner = () -> {
            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                    app, session.ownerKey, session.accountEpoch, false)
                    || !fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) {
                throw new IllegalStateException("scan_owner_mismatch");
            }
        };
        // Credentials are read once here, and every later request of the pass reuses them.
        ManualPreparationBinding binding = new ManualPreparationBinding(credentials(app), () -> {
            owner.run();
            if (stopped.getAsBoolean()) throw new IllegalStateException("scan_worker_stopped");
        }, owner);
        binding.authRecoverySupported = authRecoverySupported;
        return binding;
    }

    /** True when the shared state offers this device nothing to read, so the pass can end. */
    static boolean observeIdlePickup(Context context, ManualPreparationBinding binding) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject state = state(app);
        // The check comes after the state read, so a changed session or stopped pass throws
        // instead of returning a stale answer.
        binding.requireCurrent();
        binding.authRecoverySupported = state.optBoolean("auth_recovery_v1", false);
        JSONObject run = activeRun(state);
        return run == null || !claimable(app, run, catalog(app), binding.credentials.deviceId);
    }

    private static boolean claimable(Context app, JSONObject run, JSONArray catalog, String device) {
        Map<String, Integer> counts = countsBySource(catalog);
        JSONArray tasks = run.optJSONArray("tasks");
        // A run without a tasks list is claimable whenever the catalog has any counted source.
        if (tasks == null) return !counts.isEmpty();
        for (int i = 0; i < tasks.length(); i++) {
            JSONObject task = tasks.optJSONObject(i);
            // A task counts only if it is open to this device, not held for a pending commit, and
            // has cases in the catalog for its source.
            if (task != null && claimableTask(task, device, false) && !heldForCommit(app, run, task)
                    && counts.containsKey(ScanCoordinationPolicy.source(task.optString("source")))) {
                return true;
            }
        }
        return false;
    }

    private static boolean claimableTask(JSONObject task, String device, boolean recover) {
        String status = task.optString("status");
        String assigned = task.optString("assigned_device_id", "");
        boolean mine = !device.isEmpty() && device.equals(assigned);
        // && binds tighter than ||. A task qualifies when it is pending and unassigned, or when it
        // is assigned to this device and is running or pending, or sync_pending when recovering.
        // An empty device id never counts as assigned.
        return "pending".equals(status) && assigned.isEmpty()
                || mine && ("running".equals(status) || "pending".equals(status)
                || recover && "sync_pending".equals(status));
    }

    /**
     * True while a job of this device still holds the task's current lease and awaits its cloud
     * commit: claiming the task again would give it a new lease and leave that commit stale.
     */
    private static boolean heldForCommit(Context app, JSONObject run, JSONObject task) {
        try {
            String source = ScanCoordinationPolicy.source(task.optString("source"));
            JSONObject job = ScanResultStore.findCoordinatedJob(app, run.optString("id"), source);
            JSONObject epochs = job == null ? null : job.optJSONObject("coordinationLeaseEpochs");
            // For example, job epochs {pjn:7} with coordinationSyncPending set and a running pjn
            // task at lease_epoch 7 is held. At lease_epoch 8 a newer lease exists, so it is not.
            return epochs != null && job.optBoolean("coordinationSyncPending", false)
                    && "running".equals(task.optString("status"))
                    && epochs.optLong(source, 0L) == task.optLong("lease_epoch", -1L);
        } catch (Exception unreadable) {
            // An unreadable job never blocks a claim.
            return false;
        }
    }

    static Preparation preparePickup(Context context, JSONArray catalog, ManualPreparationBinding binding,
                                     ScanAuthRecovery.AutomaticGrantExecutor grantExecutor) throws Exception {
        Context app = context.getApplicationContext();
        ScanCoordinationClient.Credentials credentials =
                binding == null ? credentials(app) : binding.credentials;
        JSONObject run = activeRun(state(app));
        // State comes first, then the binding check, so a session change during the read aborts
        // before any claim.
        if (binding != null) binding.requireCurrent();
        if (run == null) return new Preparation(null, Collections.emptyList());
        // The full run is fetched when state lacks the tasks list or the selected catalog needs
        // the exact run.
        if (run.optJSONArray("tasks") == null || ScanSelectedCatalog.needsExactRun(run)) {
            run = exactRun(app, run.optString("id"), binding);
        }
        // Login recovery is requested before claiming, and its failures are swallowed inside
        // beginRecovery.
        if (grantExecutor != null) beginRecovery(app, run, catalog, grantExecutor);
        return claimRun(app, credentials, run, catalog, false,
                binding == null ? null : binding::requireCurrent);
    }

    static Preparation prepareBackgroundAssistance(Context context, JSONArray catalog, String runId,
                                                   String mode, String registrationId) throws Exception {
        if (!ScanAssistWakePolicy.uuid(registrationId)) {
            // The wake registration id must be a UUID before any request is made.
            throw new IllegalArgumentException("scan_assist_wake_invalid");
        }
        Context app = context.getApplicationContext();
        ScanCoordinationClient.Credentials credentials = credentials(app);
        JSONObject run = exactRun(app, runId, null);
        if (!ScanAssistWakePolicy.matchingRun(run, runId, mode, credentials.deviceId)) {
            // A run that does not match the wake comes back with no leases, so hasRun is true
            // while hasLocalWork is false.
            return new Preparation(run, Collections.emptyList());
        }
        return claimRun(app, credentials, run, catalog, false, null);
    }

    static Preparation restartPickupLease(Context context, JSONArray catalog, Preparation preparation)
            throws Exception {
        Context app = context.getApplicationContext();
        // The old scan leases are given back first, then the run is read fresh and claimed again.
        releasePreparation(app, preparation, "transient_failure");
        ScanCoordinationClient.Credentials credentials = credentials(app);
        return claimRun(app, credentials, exactRun(app, preparation.runId, null), catalog, false, null);
    }

    static Preparation restartPickupLease(Context context, JSONArray catalog, Preparation preparation,
                                          String mode, String registrationId) throws Exception {
        // Here the re-claim goes through the same wake checks as the first background assistance.
        releasePreparation(context, preparation, "transient_failure");
        return prepareBackgroundAssistance(context, catalog, preparation.runId, mode, registrationId);
    }

    static Preparation prepareAutomatic(Context context, JSONObject state, JSONArray cases,
                                        ScanAuthRecovery.AutomaticGrantExecutor grantExecutor)
            throws Exception {
        Context app = context.getApplicationContext();
        if (!AutoScanManager.automaticCoordinationEnabledSnapshot(app)) {
            throw new CoordinationDisabledException();
        }
        String fingerprint = state == null ? "" : state.optString("credentialFingerprint", "");
        // The state's fingerprint is checked only when it has one. An empty value skips the check.
        if (!fingerprint.isEmpty() && !fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        ScanCoordinationClient.Credentials credentials = credentials(app);
        // On a conflict, startRun joins the automatic run that is already active instead of
        // failing.
        JSONObject run = startRun(app, credentials, "automatic", cases, new JSONObject());
        if (grantExecutor != null) beginRecovery(app, run, cases, grantExecutor);
        return claimRun(app, credentials, run, cases, false, null);
    }

    static Preparation prepareManual(Context context, JSONArray cases) throws Exception {
        return prepareManual(context, cases, null, null);
    }

    /**
     * Starts a manual run for the cases. The start request reuses the reservation's id, so a
     * priority reservation and its run share one id, and names the assist preparation when one is
     * stored.
     */
    static Preparation prepareManual(Context context, JSONArray cases, ManualPreparationBinding binding,
                                     JSONObject verifiedSources) throws Exception {
        Context app = context.getApplicationContext();
        if (!AutoScanManager.manualCoordinationEnabledSnapshot(app)) {
            throw new CoordinationDisabledException();
        }
        ScanCoordinationClient.Credentials credentials =
                binding == null ? credentials(app) : binding.credentials;
        ScanManualPreparationStore store = binding == null ? null : binding.preparationStore;
        String preparation = store == null ? "" : store.id();
        JSONObject extra = new JSONObject();
        // request_id is sent only when the stored request is a UUID, so the reservation and the
        // run share one id.
        if (store != null && ScanAssistWakePolicy.uuid(store.request)) extra.put("request_id", store.request);
        if (!preparation.isEmpty()) extra.put("preparation_id", preparation);
        if (binding != null && binding.authRecoverySessions.length() > 0) {
            extra.put("sessions", binding.authRecoverySessions);
        }
        if (verifiedSources != null && verifiedSources.length() > 0) {
            // Only the names of verifiedSources are sent, as a JSON array.
            extra.put("verified_sources", verifiedSources.names());
        }
        // The binding is checked before and after the start request, so nothing is recorded for a
        // session that changed meanwhile.
        if (binding != null) binding.requireCurrent();
        JSONObject run = startRun(app, credentials, "manual", cases, extra);
        if (binding != null) {
            binding.requireCurrent();
            binding.admittedManualRunId = run.optString("id");
            binding.admittedManualRequestId = run.optString("request_id");
            // The stored preparation is cleared only after the server admitted the run that named
            // it.
            if (!preparation.isEmpty()) store.clear(preparation);
        }
        return claimRun(app, credentials, run, cases, false,
                binding == null ? null : binding::requireCurrent);
    }

    /** Asks the server to retry the parent run's sources as a new manual run. */
    static Preparation preparePortalRetry(Context context, JSONObject parent, JSONArray cases,
                                          JSONArray retrySources, String requestId,
                                          ManualPreparationBinding binding,
                                          JSONObject verifiedSources) throws Exception {
        Context app = context.getApplicationContext();
        JSONArray sources = new JSONArray();
        // The source entries follow startRun's format, but the digests use the given requestId.
        for (Map.Entry<String, Integer> entry : countsBySource(cases).entrySet()) {
            sources.put(new JSONObject()
                    .put("source", entry.getKey())
                    .put("total_cases", entry.getValue())
                    .put("catalog_digest", ScanCoordinationPolicy.createCatalogDigest(
                            requestId, entry.getKey(), cases)));
        }
        JSONObject body = new JSONObject()
                .put("request_id", requestId)
                .put("mode", "manual")
                .put("portal_retry_v1", true)
                .put("parent_run_id", parent.getString("id"))
                .put("retry_sources", retrySources)
                .put("sources", sources);
        if (verifiedSources != null && verifiedSources.length() > 0) {
            body.put("verified_sources", verifiedSources.names());
        }
        binding.requireCurrent();
        ScanCoordinationClient.Response response = execute(app, binding.credentials,
                ScanCoordinationClient.retryRunRequest(parent.getString("id"), body));
        binding.requireCurrent();
        // A disabled answer becomes CoordinationDisabledException before the status is examined.
        if (disabled(response)) throw new CoordinationDisabledException();
        JSONObject run = response.payload.optJSONObject("run");
        if (!response.isSuccessful() || run == null) {
            throw new StateUnavailableException(unavailable(response.status, response.payload, null));
        }
        // The admitted ids are recorded before claiming, so they stay set even if the claim fails.
        binding.admittedManualRunId = run.optString("id");
        binding.admittedManualRequestId = run.optString("request_id");
        invalidateStateCache();
        return claimRun(app, binding.credentials, run, cases, false, binding::requireCurrent);
    }

    /** Takes the job's leases again; a sealed checkpoint must be committed first. */
    static Preparation reclaimForJob(Context context, JSONObject job) throws Exception {
        // A sealed checkpoint starts the cloud commit and fails, so no new lease is taken until it
        // is committed.
        if (ScanPartialCheckpoint.sealed(job)) {
            ScanCloudCommitWorker.enqueue(context);
            throw new CheckpointDeferredException();
        }
        // Tasks waiting for their commit are recovered only when the job itself is still marked
        // syncPending.
        return reclaim(context.getApplicationContext(), job,
                job.optBoolean("coordinationSyncPending", false));
    }

    /** Takes the job's leases back, including tasks waiting for their cloud commit. */
    static Preparation reclaimCommitForJob(Context context, JSONObject job) throws Exception {
        return reclaim(context.getApplicationContext(), job, true);
    }

    private static Preparation reclaim(Context app, JSONObject job, boolean recover) throws Exception {
        String runId = job == null ? "" : job.optString("coordinationRunId", "");
        // A job without a run id gives an empty preparation, and nothing is sent.
        if (runId.isEmpty()) return new Preparation(null, Collections.emptyList());
        ScanCoordinationClient.Credentials credentials = credentials(app);
        JSONArray cases = job.optJSONArray("cases");
        return claimRun(app, credentials, exactRun(app, runId, null),
                cases == null ? new JSONArray() : cases, recover, null);
    }

    /**
     * 0 when the job already ran under exactly these leases, 1 when it has read nothing and can
     * start under them, 2 otherwise.
     */
    static int resumeCheckpointState(JSONObject job, Preparation preparation) {
        if (job == null || preparation == null) return 2;
        try {
            JSONObject epochs = job.optJSONObject("coordinationLeaseEpochs");
            boolean same = true;
            boolean untouched = job.optInt("index", 0) == 0;
            // Example: the job has epochs {pjn:5} and 10 pjn cases processed, and the lease is pjn
            // epoch 5 with 8 processed, so the result is 0. With lease epoch 6, job index 0, and a
            // lease with processed 0 and progressSeq 0, the result is 1. Any other mix gives 2.
            for (Lease lease : preparation.leases) {
                if (lease.syncPending) continue;
                int processed = ScanCoordinationRuntime.counts(job, lease.source).optInt("processed");
                same &= epochs != null && epochs.optLong(lease.source, 0L) == lease.epoch
                        && lease.processed <= processed;
                untouched &= lease.processed == 0 && lease.progressSeq == 0L;
            }
            // syncPending leases are skipped, so a preparation with no scan leases gives 0.
            return same ? 0 : untouched ? 1 : 2;
        } catch (Exception invalid) {
            return 2;
        }
    }

    static void releasePreparation(Context context, Preparation preparation, String reason) {
        releasePreparation(context, preparation, reason, null);
    }

    /** Gives back every scan lease of the preparation; failures only leave the lease to expire. */
    static void releasePreparation(Context context, Preparation preparation, String reason,
                                   ManualPreparationBinding binding) {
        if (preparation == null) return;
        Context app = context.getApplicationContext();
        for (Lease lease : preparation.leases) {
            // Commit-only leases are kept, because they still have to commit earlier reads.
            if (!lease.syncPending) releaseLease(app, binding, lease, reason);
        }
        invalidateStateCache();
    }

    static void releaseLease(Context app, ManualPreparationBinding binding, Lease lease, String reason) {
        try {
            // Only the owner check is used, so a stopped or superseded pass can still give back
            // its claims.
            if (binding != null) binding.requireOwner();
            execute(app, binding == null ? credentials(app) : binding.credentials,
                    ScanCoordinationClient.releaseTaskRequest(lease.runId, lease.source, new JSONObject()
                            .put("lease_token", lease.token)
                            .put("lease_epoch", lease.epoch)
                            .put("reason", ScanCoordinationPolicy.releaseReason(reason))));
        } catch (Exception ignored) {}
    }

    /**
     * Exposes run, mode, status and claimed sources, but no lease token or epoch.
     */
    static JSONObject publicPreparation(Preparation preparation) {
        JSONObject out = new JSONObject();
        if (preparation == null) return out;
        try {
            out.put("coordinationRunId", preparation.runId)
                    .put("mode", preparation.mode)
                    .put("runStatus", preparation.run == null ? "" : preparation.run.optString("status"))
                    .put("claimedSources", preparation.claimedSources())
                    .put("localScan", preparation.hasScanWork());
        } catch (Exception ignored) {}
        return out;
    }

    /** Reserves manual priority locally, then on the server, and keeps the shorter expiry. */
    static void acquireManualPriority(Context context, ManualPreparationBinding binding,
                                      ManualScanStartGate.Reservation reservation) throws Exception {
        Context app = context.getApplicationContext();
        binding.requireCurrent();
        // The local reservation comes before the server request.
        JSONObject item = ScanManualPriority.begin(app, reservation);
        ScanCoordinationClient.Response response = execute(app, binding.credentials,
                ScanCoordinationClient.manualPriorityRequest(reservation.requestId));
        binding.requireCurrent();
        // 404 means the server has no priority support and 409 means another priority is active.
        // Any other failure is reported as scan_run_active when the server said so, else as
        // unavailable.
        if (response.status == 404) throw new IllegalStateException("scan_manual_priority_unsupported");
        if (response.status == 409) throw new IllegalStateException("scan_manual_priority_active");
        if (!response.isSuccessful()) {
            String error = response.payload.optString("error");
            throw new IllegalStateException("scan_run_active".equals(error)
                    ? error : "scan_manual_priority_unavailable");
        }
        long serverTime = ScanAssistWakePolicy.time(response.payload.optString("server_time"));
        long expiresAt = ScanAssistWakePolicy.time(response.payload.optString("expires_at"));
        // The remaining time uses the server's own clock, so device clock skew does not count. For
        // example, server_time T and expires_at T+90 s give 90,000 ms, capped at MAX_MS. Missing
        // or inverted times give MAX_MS.
        long remaining = serverTime > 0L && expiresAt > serverTime
                ? Math.min(ScanManualPriority.MAX_MS, expiresAt - serverTime) : ScanManualPriority.MAX_MS;
        // The same remaining time gives a wall-clock expiry stored locally and an elapsed-realtime
        // deadline on the reservation.
        ScanManualPriority.accepted(app, item, System.currentTimeMillis() + remaining);
        reservation.manualPriorityDeadlineElapsed = SystemClock.elapsedRealtime() + remaining;
        invalidateStateCache();
    }

    /** A priority reservation may only be used by the run started for it. */
    static void requirePriorityRun(JSONObject run, String id) {
        if (id == null || id.isEmpty()) return;
        // The run's manual_priority_id is used, else its request_id. An empty id skips the check.
        if (run == null || !id.equals(run.optString("manual_priority_id", run.optString("request_id")))) {
            throw new IllegalStateException("scan_start_superseded");
        }
    }

    /** Cancels the assist preparation stored for this start. */
    static void cancelManualPreparation(Context context, ManualPreparationBinding binding) {
        ScanManualPreparationStore store = binding == null ? null : binding.preparationStore;
        String id = store == null ? "" : store.id();
        if (id.isEmpty()) return;
        try {
            // The server cancel is best effort. The local store is cleared even when the owner
            // check or the request fails.
            binding.requireOwner();
            execute(context.getApplicationContext(), binding.credentials,
                    ScanCoordinationClient.assistWakeCancelRequest(id));
        } catch (Exception ignored) {}
        store.clear(id);
    }

    /** Drops the stored preparation of a stopped start when it still belongs to that binding. */
    static void cancelStoredManualPreparation(Context context, String reservationId,
                                              AutoScanManager.SessionBinding binding) {
        Context app = context.getApplicationContext();
        try {
            String request = ScanManualPreparationStore.requestForAccountSwitch(app,
                    binding.ownerKey, binding.accountEpoch, NativeLicenseGate.credentialFingerprint(app));
            // Everything is cleared only when the stored request for this binding is the stopped
            // reservation.
            if (!request.isEmpty() && request.equals(reservationId)) {
                ScanManualPreparationStore.clearAll(app);
            }
        } catch (Exception ignored) {}
    }

    /** Discovery of manual collaborators for the sources, through the assist preparation. */
    static JSONObject manualPreflight(Context context, JSONArray sources, ManualPreparationBinding binding,
                                      JSONObject previous, boolean freshAssist) throws Exception {
        // By default the preparation may be retried.
        return manualPreflight(context, sources, binding, previous, freshAssist, true);
    }

    static JSONObject manualPreflight(Context context, JSONArray sources, ManualPreparationBinding binding,
                                      JSONObject previous, boolean freshAssist,
                                      boolean retryPreparation) throws Exception {
        Context app = context.getApplicationContext();
        ScanManualPreparationStore store = binding.preparationStore;
        return ScanAssistDiscovery.discover(sources, new ScanAssistDiscovery.Port() {
            @Override public long elapsed() { return SystemClock.elapsedRealtime(); }

            @Override public void validate() { binding.requireCurrent(); }

            // A negative wait is treated as no wait.
            @Override public void waitMs(long ms) throws Exception { Thread.sleep(Math.max(0L, ms)); }

            @Override public JSONObject request(ScanCoordinationClient.RequestSpec spec, long timeoutMs)
                    throws Exception {
                ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(
                        binding.credentials, ScanCoordinationClient.boundedManualDiscovery(
                                spec, Math.max(1L, Math.min(4_000L, timeoutMs))));
                if (!response.isSuccessful()) throw new ScanCoordinationClient.HttpFailure(response);
                return response.payload;
            }

            @Override public void rememberPreparation(String wakeId, JSONArray wanted) {
                if (store != null) store.remember(wakeId, wanted);
            }

            @Override public void acceptPreparation(String wakeId, long ttlMs) {
                if (store != null) store.accept(wakeId, ttlMs);
            }

            // The binding is the scope, so discovery results are tied to this one start.
            @Override public Object scope() { return binding; }

            @Override public JSONObject resumePreparation(JSONArray wanted) {
                return store == null ? null : store.resume(wanted);
            }
        }, previous, freshAssist, retryPreparation);
    }

    private static ScanCoordinationClient.Response execute(
            Context app, ScanCoordinationClient.Credentials credentials,
            ScanCoordinationClient.RequestSpec spec) throws Exception {
        // Every request is traced under a stage taken from its path.
        return ScanCoordinationTrace.request(ScanCoordinationTrace.requestStage(spec.path),
                () -> new ScanCoordinationClient(app).execute(credentials, spec));
    }

    private static boolean disabled(ScanCoordinationClient.Response response) {
        // Only a 403 with exactly this error counts as disabled. Other 403s are ordinary failures.
        return response.status == 403
                && "scan_coordination_disabled".equals(response.payload.optString("error"));
    }

    /**
     * Starts a run for the cases, one source entry per portal with its case count and catalog
     * digest. Manual runs also carry the selected case refs, which the answer must accept.
     */
    private static JSONObject startRun(Context app, ScanCoordinationClient.Credentials credentials,
                                       String mode, JSONArray cases, JSONObject extra) throws Exception {
        Map<String, Integer> counts = countsBySource(cases);
        // At least one case with a counted source is needed, or no request is sent.
        if (counts.isEmpty()) throw new IllegalArgumentException("scan_cases_required");
        String requestId = extra.optString("request_id", "");
        // A caller's request_id is reused, otherwise a new UUID. The per-source digests below are
        // made with that id.
        if (requestId.isEmpty()) requestId = UUID.randomUUID().toString();
        // The body starts as a copy of extra, so the caller's object is not changed.
        JSONObject body = new JSONObject(extra.toString())
                .put("mode", mode)
                .put("request_id", requestId)
                .put("background_assist_v1", true)
                .put("manual_assist_v1", true)
                .put("partial_checkpoint_v1", true);
        JSONArray sources = new JSONArray();
        for (Map.Entry<String, Integer> entry : counts.entrySet()) {
            sources.put(new JSONObject()
                    .put("source", entry.getKey())
                    .put("total_cases", entry.getValue())
                    .put("catalog_digest", ScanCoordinationPolicy.createCatalogDigest(
                            requestId, entry.getKey(), cases)));
        }
        body.put("sources", sources);
        if ("manual".equals(mode)) ScanSelectedCatalog.addToManualRequest(body, cases);
        ScanParticipationPolicy.advertiseNetwork(app, body);
        ScanCoordinationClient.Response response =
                execute(app, credentials, ScanCoordinationClient.startRunRequest(body));
        if (disabled(response)) throw new CoordinationDisabledException();
        JSONObject run = response.payload.optJSONObject("run");
        // An automatic start joins the run that is already active.
        if (response.status == 409 && run != null && "automatic".equals(mode)
                && "automatic".equals(run.optString("mode"))) {
            return run;
        }
        if (!response.isSuccessful() || run == null) {
            throw new StateUnavailableException(unavailable(response.status, response.payload, null));
        }
        // The server must have accepted the selection sent, and the exact run is then fetched if
        // the answer needs it.
        ScanSelectedCatalog.requireAccepted(run, body);
        if (ScanSelectedCatalog.needsExactRun(run)) run = exactRun(app, run.getString("id"), null);
        invalidateStateCache();
        return run;
    }

    /** Claims every task of the run this device may read and has cases for. */
    private static Preparation claimRun(Context app, ScanCoordinationClient.Credentials credentials,
                                        JSONObject run, JSONArray cases, boolean recover,
                                        Runnable validate) throws Exception {
        List<Lease> leases = new ArrayList<>();
        String status = run.optString("status");
        JSONArray tasks = run.optJSONArray("tasks");
        // No leases when the run has no tasks or is not pending or running, or sync_pending when
        // recovering.
        if (tasks == null || !("pending".equals(status) || "running".equals(status)
                || recover && "sync_pending".equals(status))) {
            return new Preparation(run, leases);
        }
        JSONArray candidates = ScanSelectedCatalog.selectForClaim(run,
                ScanCoordinationCatalog.forFrozenAuto(run, cases));
        Set<String> seen = new HashSet<>();
        try {
            for (int i = 0; i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                String source = task == null ? "" : ScanCoordinationPolicy.source(task.optString("source"));
                // seen makes each source claimed at most once even if the tasks list repeats it.
                // Tasks not open to this device, held for commit, or blocked by court logout
                // evidence are skipped.
                if (source.isEmpty() || !seen.add(source)
                        || !claimableTask(task, credentials.deviceId, recover)
                        || !recover && heldForCommit(app, run, task)
                        || CourtLogoutEvidence.preventsClaim(app, source)) continue;
                JSONArray sourceCases = new JSONArray();
                for (int j = 0; candidates != null && j < candidates.length(); j++) {
                    JSONObject item = candidates.optJSONObject(j);
                    // Candidates are matched on their stored source text against the normalized
                    // task source.
                    if (item != null && source.equals(item.optString("source"))) sourceCases.put(item);
                }
                // A source with no local cases is skipped, because a lease without cases would
                // read nothing.
                if (sourceCases.length() == 0) continue;
                Lease lease = claim(app, credentials, run, task, source, sourceCases,
                        recover && "sync_pending".equals(task.optString("status")));
                // validate runs after every claim, so a session change stops the pass part way.
                if (validate != null) validate.run();
                if (lease != null) leases.add(lease);
            }
        } catch (Exception failure) {
            // Leases already taken in this pass are given back before the failure surfaces.
            for (Lease lease : leases) releaseLease(app, null, lease, "transient_failure");
            // The leases released are those already in the list. A lease whose claim was just
            // validated away is not among them.
            throw failure;
        }
        invalidateStateCache();
        return new Preparation(run, leases);
    }

    private static Lease claim(Context app, ScanCoordinationClient.Credentials credentials,
                               JSONObject run, JSONObject task, String source, JSONArray cases,
                               boolean recover) throws Exception {
        String runId = run.getString("id");
        // The server's digest is preferred. Otherwise it is computed from the run's request_id, or
        // the run id when that is missing.
        String digest = ScanCoordinationPolicy.caseRef(task.optString("catalog_digest"));
        if (digest.isEmpty()) {
            digest = ScanCoordinationPolicy.createCatalogDigest(
                    run.optString("request_id", runId), source, cases);
        }
        String salt = run.optString("case_ref_salt", "");
        // A partial checkpoint needs both the task flag and a run salt.
        boolean partial = task.optBoolean("partial_checkpoint_v1", false) && !salt.isEmpty();
        // Without a run salt the outcome refs are scoped by the run id.
        if (salt.isEmpty()) salt = runId;
        JSONArray refs = new JSONArray();
        ScanCoordinationClient.RequestSpec spec;
        try {
            if (partial) refs = ScanPartialCheckpoint.catalogRefs(cases, source, salt);
            spec = partial
                    ? ScanCoordinationClient.partialClaimRequest(runId, source, cases.length(), digest,
                            recover, refs, ScanPortalRetry.isRetry(run))
                    : ScanCoordinationClient.claimTaskRequest(runId, source, cases.length(), digest, recover);
        } catch (Exception invalidCatalog) {
            // A catalog that cannot form a request skips this source instead of failing the whole
            // pass.
            return null;
        }
        ScanCoordinationClient.Response response = execute(app, credentials, spec);
        if (disabled(response)) throw new CoordinationDisabledException();
        // A refused claim gives no lease without failing the pass. Only a disabled answer throws.
        if (!response.isSuccessful()) return null;
        JSONObject granted = response.payload.optJSONObject("lease");
        // The lease fields may come nested under lease or at the top level. The task falls back to
        // the one sent.
        if (granted == null) granted = response.payload;
        JSONObject claimed = response.payload.optJSONObject("task");
        if (claimed == null) claimed = task;
        String token = granted.optString("lease_token", "").trim();
        long epoch = granted.optLong("lease_epoch", 0L);
        // A token outside 32 to 240 characters, or a non-positive epoch, is not accepted as a
        // lease.
        if (token.length() < 32 || token.length() > 240 || epoch <= 0L) return null;
        return new Lease(new JSONObject()
                .put("runId", runId)
                .put("source", source)
                .put("token", token)
                .put("epoch", epoch)
                .put("total", cases.length())
                .put("processed", Math.max(0, claimed.optInt("processed_cases", 0)))
                .put("progressSeq", Math.max(0L, claimed.optLong("progress_seq", 0L)))
                .put("syncPending", "sync_pending".equals(claimed.optString("status")))
                .put("partialCheckpoint", partial)
                .put("remainingRefs", refs)
                .put("caseRefSalt", salt)
                .put("catalogDigest", digest));
    }

    /** Asks for automatic login recovery of the run's sources; unavailability is not fatal. */
    private static void beginRecovery(Context app, JSONObject run, JSONArray cases,
                                      ScanAuthRecovery.AutomaticGrantExecutor executor) {
        try {
            JSONArray sources = new JSONArray();
            // The sources asked for are those counted in the cases. The identity check inside runs
            // each time the recovery code calls it.
            for (String source : countsBySource(cases).keySet()) sources.put(source);
            ScanAuthRecovery.beginAutomatic(app, run, sources, sessionSnapshot(app), () -> {
                if (!identityAvailable(app)) throw new IllegalStateException("scan_owner_mismatch");
            }, executor);
        } catch (Exception ignored) {}
    }

    private static Lease scanLease(Preparation preparation, String source) {
        for (Lease lease : preparation.leases) {
            // Returns the first scanning lease for the source. Commit-only leases are never
            // returned.
            if (!lease.syncPending && lease.source.equals(source)) return lease;
        }
        return null;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (value.equals(values.optString(i))) return true;
        return false;
    }
}
