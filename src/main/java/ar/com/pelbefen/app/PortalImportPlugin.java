/*
 * Runs a single, process-wide portal import as a Capacitor plugin, tied to one court account use,
 * owner key and account epoch. `collect` checks the request and the session binding, then reserves
 * the reader mutex and stores a `Job` in `ACTIVE` before launching `PortalImportActivity`. The
 * collect call stays open until `Job.finish` resolves it with the catalog. A finished job can keep
 * a lease so that `beginBatch`, `read`, `validate` and `endBatch` can work on selected items, one
 * `Read` at a time. Every callback runs on the main looper, which is where `ACTIVE`, the lease
 * timer and the job fields are changed.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;

/** Exclusive, account-bound native implementation of the portal import action. */
@CapacitorPlugin(name = "PortalImport")
public final class PortalImportPlugin extends Plugin {
    /**
     * Main-looper handler. Every plugin method reposts its work here, and both the lease expiry
     * and the read timeout are scheduled on it, so job state changes on a single thread.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * A retained job is released 600000 ms (ten minutes) after the last `renew` call.
     */
    private static final long JOB_LEASE_MS = 10L * 60L * 1000L;
    /**
     * A single item read is completed as an error after 300000 ms (five minutes).
     */
    private static final long READ_TIMEOUT_MS = 5L * 60L * 1000L;
    /**
     * Holds the one import job allowed in the process. It is set only by a compare-and-set from
     * null in `collect`, and cleared only by that job's own `release`.
     */
    private static final AtomicReference<Job> ACTIVE = new AtomicReference<>();

    /**
     * Returns false without acting when called off the main thread, so the caller has to retry on
     * the main looper. On the main thread it cancels any active job as owner-changed and releases
     * it, and returns true even when there was no job.
     */
    static boolean cancelForAccountChange() {
        if (android.os.Looper.myLooper() != android.os.Looper.getMainLooper()) return false;
        Job current = ACTIVE.get();
        if (current != null) {
            if (!current.finished) current.finish("cancelled", "owner-changed");
            // `release` is idempotent, so this is harmless for a job that was already released.
            current.release();
        }
        return true;
    }

    /**
     * Gives back the active job only while it matches the request id, has not finished collecting
     * and is still bound to the same account. Otherwise it returns null.
     */
    static Job take(String requestId) {
        Job current = ACTIVE.get();
        return current != null && current.requestId.equals(requestId) && current.current()
                ? current : null;
    }

    /**
     * Used by every batch-level call. The job must belong to this plugin instance and must have
     * finished collecting, and the request must match its request id, owner, epoch, account id and
     * revision. Any mismatch is reported as `changed`. An unbound job is also released here, so
     * stale leases do not stay held.
     */
    private Job requireBatchJob(PortalImportBatch.Request request) {
        Job job = ACTIVE.get();
        if (job == null || job.plugin != this || !job.finished
                || !request.matches(job.requestId, job.owner, job.epoch,
                job.use.accountId, job.use.revision)) {
            throw PortalImportBatch.changed();
        }
        if (!job.bound()) {
            job.release();
            throw PortalImportBatch.changed();
        }
        return job;
    }

    private JSObject batchResponse(Job job, PortalImportBatch.Request request) {
        return new JSObject()
                .put("requestId", job.requestId)
                .put("batchId", request.batchId)
                .put("ownerKey", job.owner)
                .put("accountEpoch", job.epoch)
                .put("judicialRevision", job.use.revision)
                .put("accountId", job.use.accountId);
    }

    @PluginMethod
    public void beginBatch(PluginCall call) {
        MAIN.post(() -> {
            Job job = null;
            try {
                PortalImportBatch.Request request =
                        PortalImportBatch.request(call.getData());
                job = requireBatchJob(request);
                // A new batch cannot start while an item read is in flight, a session probe is
                // running or a hidden portal scan is active. When a batch is already current,
                // these checks are skipped and the request is handed to the slot.
                if (job.batches.current() == null &&
                        (job.read != null || CourtSessionWorker.isProbeRunning()
                        || CourtSessionManager.hiddenPortalScanActive(job.context))) {
                    throw PortalImportBatch.busy();
                }
                job.batches.begin(request, PortalImportBatch.nativeAdmission());
                // Capture the reader identity when the portal differs from the account realm.
                if (job.readUse == null && !job.portal.equals(job.use.realm)) {
                    job.readUse = CourtAccountsStore.captureIdentity(
                            job.context, job.portal);
                }
                // Binding is checked again after capturing the reader identity, because that
                // identity is now part of `bound()` and may already be stale.
                if (!job.bound()) {
                    job.release();
                    throw PortalImportBatch.changed();
                }
                // A successful start pushes the lease expiry out by another ten minutes.
                job.renew();
                call.resolve(batchResponse(job, request)
                        .put("status", "started")
                        .put("leaseRetained", true));
            } catch (PortalImportBatch.Rejected e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                if (job != null) job.release();
                call.reject("No pude reservar el lector para esta importación.",
                        "reader-unavailable");
            }
        });
    }

    /**
     * Ends the given batch. Any read still in flight is completed as user-cancelled through the
     * runnable passed to the slot.
     */
    @PluginMethod
    public void endBatch(PluginCall call) {
        MAIN.post(() -> {
            try {
                PortalImportBatch.Request request =
                        PortalImportBatch.request(call.getData());
                // With no active job there is nothing to end, so the call resolves with ended set
                // to false instead of rejecting.
                if (ACTIVE.get() == null) {
                    call.resolve(new JSObject()
                            .put("ended", false).put("batchId", request.batchId));
                    return;
                }
                Job job = requireBatchJob(request);
                boolean ended = job.batches.end(request, new Runnable() {
                    @Override public void run() {
                        if (job.read != null) job.read.complete(
                                "cancelled",
                                "user-cancelled", null);
                    }
                });
                // A cancelled read always releases its job in `Read.complete`, so the lease is
                // renewed only if the job survived ending the batch.
                if (!job.released) job.renew();
                call.resolve(batchResponse(job, request).put("ended", ended));
            } catch (PortalImportBatch.Rejected e) {
                call.reject(e.getMessage(), e.code);
            }
        });
    }

    /**
     * These checks run on the calling thread before anything is posted. An unknown portal realm, a
     * malformed request id, or the pjn portal with an unusable list mode is rejected at once.
     */
    @PluginMethod
    public void collect(PluginCall call) {
        String portal = call.getString("portal", "");
        String requestId = call.getString("requestId", "");
        String listMode = PortalImportPolicy.listMode(
                call.getString("listMode", "both"));
        if (PortalImportPolicy.realm(portal).isEmpty()
                || !PortalImportPolicy.validRequestId(requestId)
                || ("pjn".equals(portal) && listMode.isEmpty())) {
            call.reject("La solicitud de importación no es válida.", "invalid-request");
            return;
        }
        MAIN.post(() -> {
            // Only one import can run per process, whichever plugin instance started it.
            if (ACTIVE.get() != null) {
                call.reject("Ya hay una importación en curso.", "import-busy");
                return;
            }
            // The caller's owner key and account epoch must match the live session binding before
            // any account resource is taken.
            AutoScanManager.SessionBinding snapshot = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
            if (snapshot == null || !PortalImportPolicy.matchesOwnerBinding(call.getData(), snapshot.ownerKey, snapshot.accountEpoch)) {
                call.reject("La cuenta cambió. Volvé a abrir Importar.", "owner-changed");
                return;
            }
            if (CourtSessionWorker.isProbeRunning()
                    || CourtSessionManager.hiddenPortalScanActive(getContext())
                    || ScanWorkerProcessMutex.isHeld()) {
                call.reject("Esperá a que termine la operación judicial en curso.", "court-busy");
                return;
            }
            // Clears the voluntary-logout state for this owner, epoch and realm before acquiring
            // the account use.
            CourtAccountsStore.releaseVoluntaryLogoutForUserIntent(getContext(),
                    snapshot.ownerKey, snapshot.accountEpoch,
                    PortalImportPolicy.realm(portal));
            CourtAccountsStore.Use use;
            try {
                use = CourtAccountsStore.acquireUse(getContext(), PortalImportPolicy.realm(portal));
            } catch (Exception ignored) {
                call.reject("Hay otra operación judicial en curso.", "court-busy");
                return;
            }
            if (use == null) {
                call.reject("La sesión judicial no está disponible.", "court-busy");
                return;
            }
            // The job takes its owner and epoch from the acquired use. They are compared with the
            // snapshot so that an account switch between the snapshot and the acquire is detected,
            // and the use is closed when the job is not installed.
            Job job = new Job(this, call, use);
            if (!job.owner.equals(snapshot.ownerKey) || job.epoch != snapshot.accountEpoch
                    || !job.current() || !ACTIVE.compareAndSet(null, job)) {
                use.close(); call.reject("La cuenta cambió.", "owner-changed"); return;
            }
            // Readers are blocked and the mutex is taken with this job's permit. If the mutex is
            // lost, or a probe or hidden scan started meanwhile, `finish` resolves the collect
            // call as court-busy and releases the job.
            if (!ScanWorkerProcessMutex.blockReaders(job.readerPermit)
                    || !ScanWorkerProcessMutex.tryAcquire(job.readerPermit)
                    || CourtSessionWorker.isProbeRunning()
                    || CourtSessionManager.hiddenPortalScanActive(getContext())) {
                job.finish("error", "court-busy"); return;
            }
            // With no live activity, the job ends as app-closed instead of launching the import
            // screen.
            if (getActivity() == null || getActivity().isFinishing()) { job.finish("cancelled", "app-closed"); return; }
            try {
                getActivity().startActivity(new Intent(getActivity(), PortalImportActivity.class).putExtra("requestId", requestId));
            } catch (Exception ignored) {
                job.finish("error", "reader-unavailable");
            }
        });
    }

    /**
     * Cancels only a job owned by this plugin with the same request id. A job still collecting has
     * its collect call resolved as user-cancelled before the lease is dropped.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        MAIN.post(() -> {
            Job job = ACTIVE.get();
            boolean matched = job != null && job.plugin == this
                    && job.requestId.equals(call.getString("requestId", ""));
            if (matched) {
                if (!job.finished) job.finish("cancelled", "user-cancelled");
                job.release();
            }
            call.resolve(new JSObject().put("cancelled", matched));
        });
    }

    /**
     * Starts reading one catalog item inside the current batch. The `PluginCall` is held by the
     * new `Read` and resolved later in `Read.complete`.
     */
    @PluginMethod
    public void read(PluginCall call) {
        MAIN.post(() -> {
            Job job = null;
            PortalImportBatch.Reservation reservation = null;
            try {
                PortalImportBatch.Request request =
                        PortalImportBatch.request(call.getData());
                job = requireBatchJob(request);
                // Returns the batch reservation this request belongs to. The slot rejects requests
                // for any other batch.
                reservation = job.batches.require(request);
                if (job.read != null) {
                    call.reject("Ya se está leyendo un expediente.", "import-busy"); return;
                }
                // The item id has to resolve to an entry of the collected catalog. Otherwise the
                // read is refused as identity-unverified.
                JSONObject item = PortalImportReadPolicy.selected(job.catalog,
                        call.getString("itemId", ""));
                if (item == null) {
                    call.reject("El expediente no pertenece a esta selección.",
                            "identity-unverified");
                    return;
                }
                // The lease is renewed before the read starts, so an open read is not cut off by
                // the ten-minute expiry right away.
                job.renew(); job.read = new Read(job, call, item, reservation); job.read.start();
            } catch (PortalImportBatch.Rejected e) {
                call.reject(e.getMessage(), e.code);
            } catch (Exception e) {
                if (job != null && job.read != null) job.read.complete(
                        "error",
                        "reader-unavailable", null);
                else call.reject("No pude validar la cuenta judicial.", "owner-changed");
            }
        });
    }

    /**
     * Reports whether the client can still use the job. Without a batch id, the job must be
     * finished, idle, bound and owned by the caller, and no batch may be open. With a batch id,
     * that batch's reservation must be current.
     */
    @PluginMethod
    public void validate(PluginCall call) {
        MAIN.post(() -> {
            Job job = ACTIVE.get();
            boolean valid = job != null && job.plugin == this && job.finished
                    && job.read == null && job.bound()
                    && job.requestId.equals(call.getString("requestId", ""))
                    && PortalImportPolicy.matchesOwnerBinding(call.getData(), job.owner, job.epoch);
            // A request that carries a batch id is judged only through the batch path, whatever
            // the first check gave. Only a batch validation renews the lease.
            if (call.getData().has("batchId")) {
                valid = false;
                try {
                    PortalImportBatch.Request request =
                            PortalImportBatch.request(call.getData());
                    Job current = requireBatchJob(request);
                    if (current.read == null
                            && current.batches.require(request).current()) {
                        current.renew();
                        job = current;
                        valid = true;
                    }
                } catch (PortalImportBatch.Rejected ignored) {
                    valid = false;
                }
            } else if (job != null && job.batches.current() != null) {
                valid = false;
            }
            JSObject response = new JSObject().put("valid", valid);
            if (valid) {
                response.put("requestId", job.requestId)
                        .put("ownerKey", job.owner)
                        .put("accountEpoch", job.epoch)
                        .put("accountId", job.use.accountId)
                        .put("judicialRevision", job.use.revision);
            }
            // The open batch id is echoed back so the client can resume it.
            if (valid && job.batches.current() != null) {
                response.put("batchId", job.batches.current().request.batchId);
            }
            call.resolve(response);
        });
    }

    /**
     * Finish and release are posted to the main looper. Both are idempotent, so a job that already
     * finished is simply released.
     */
    @Override
    protected void handleOnDestroy() {
        MAIN.post(() -> {
            Job job = ACTIVE.get();
            if (job != null && job.plugin == this) {
                job.finish("cancelled", "document-closed");
                job.release();
            }
        });
        super.handleOnDestroy();
    }

    /**
     * State of one import. `finished` means the collect call has been resolved. `released` means
     * the account uses are closed and the job has left `ACTIVE`. A finished job that is not
     * released is a retained lease.
     */
    static final class Job {
        final PortalImportPlugin plugin; final PluginCall call; final CourtAccountsStore.Use use;
        final Context context; final String requestId; final String portal; final String listMode;
        final String owner; final long epoch; final PortalImportPolicy.Catalog catalog =
                new PortalImportPolicy.Catalog();
        final ScanWorkerProcessMutex.Permit readerPermit = ScanWorkerProcessMutex.newPermit();
        final PortalImportBatch.Slot batches = new PortalImportBatch.Slot();
        /**
         * Expiry runnable used by the lease timer. It is a single instance so that `renew` can
         * remove it before posting it again.
         */
        final Runnable expiry = this::release; volatile boolean finished; volatile boolean released;
        /**
         * Second account use, captured in `beginBatch` when the portal differs from the account
         * realm. It is checked in `bound()` and closed on release.
         */
        CourtAccountsStore.Use readUse;
        /**
         * `closeActivity` is run once by `finish`. `read` is the only in-flight item read.
         * `pjnReconciliation` is returned only with a retained result.
         */
        Runnable closeActivity; Read read; JSONObject pjnReconciliation;

        Job(PortalImportPlugin plugin, PluginCall call, CourtAccountsStore.Use use) {
            this.plugin = plugin; this.call = call; this.use = use;
            this.context = plugin.getContext().getApplicationContext();
            this.requestId = call.getString("requestId", "");
            this.portal = call.getString("portal", ""); this.listMode = PortalImportPolicy.listMode(call.getString("listMode", "both"));
            this.owner = use.ownerKey; this.epoch = use.accountEpoch;
        }
        /**
         * Bound means not released, with the account use, any reader use and the session binding
         * all still current for this owner and epoch.
         */
        boolean bound() { return !released && use.isCurrent(context)
                && (readUse == null || readUse.isCurrent(context))
                && AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false); }
        /**
         * Current means still collecting and bound. After `finish` this is always false.
         */
        boolean current() { return !finished && bound(); }
        /**
         * After release no new expiry is posted, so a released job never comes back through the
         * timer.
         */
        void renew() { MAIN.removeCallbacks(expiry); if (!released) MAIN.postDelayed(expiry, JOB_LEASE_MS); }
        /**
         * Idempotent. It cancels any read as owner-changed while closing the batch slot, removes
         * itself from `ACTIVE` only if it is still the active job, and closes both account uses.
         */
        void release() {
            if (released) return; released = true; MAIN.removeCallbacks(expiry);
            batches.close(new Runnable() {
                @Override public void run() { if (read != null) read.complete(
                        "cancelled",
                        "owner-changed", null); }
            });
            ACTIVE.compareAndSet(this, null); use.close();
            if (readUse != null) { readUse.close(); readUse = null; }
        }
        /**
         * Progress events are dropped once the job has finished or lost its binding, so a stale
         * collection never reports counts.
         */
        void progress(int items, int pages) {
            if (!current()) return; plugin.notifyListeners("progress",
                    new JSObject().put("requestId", requestId).put("portal", portal)
                            .put("ownerKey", owner).put("accountEpoch", epoch)
                            .put("count", items).put("pages", pages), false);
        }
        /**
         * Resolves the collect call exactly once. Calls from other threads are reposted to the
         * main looper so they share state with the plugin methods.
         */
        synchronized void finish(String state, String reason) {
            if (Looper.myLooper() != Looper.getMainLooper()) { MAIN.post(() -> finish(state, reason)); return; }
            if (finished) return;
            // Ownership is sampled before `finished` is set, because `current()` is false from
            // then on.
            boolean ownerCurrent = current(); finished = true;
            Runnable close = closeActivity; if (close != null) { closeActivity = null; close.run(); }
            // The reader block and mutex permit are given back whether or not the lease is kept.
            // Only the account use stays reserved with a retained job.
            ScanWorkerProcessMutex.releaseReaderBlock(readerPermit);
            ScanWorkerProcessMutex.finish(readerPermit);
            String finalState = state;
            // When the owner changed mid-collection, the state is forced to cancelled and the
            // reason to owner-changed.
            if (!ownerCurrent) { finalState = "cancelled"; }
            // Items are returned only to the same owner, and never for a cancelled or
            // login-required result.
            JSONArray items = ownerCurrent && !"cancelled".equals(finalState)
                    && !"login-required".equals(finalState)
                    ? catalog.items : new JSONArray();
            // For example, a complete state with 3 skipped entries is reported as partial. In that
            // case `complete` is false, but the lease is still kept.
            if ("complete".equals(finalState) && catalog.skipped > 0) finalState = "partial";
            boolean complete = "complete".equals(finalState)
                    || "partial".equals(finalState);
            // The lease is kept only for complete or partial results of the same owner. Every
            // other outcome releases the job before the response is built.
            boolean retain = ownerCurrent && complete;
            if (retain) renew(); else release();
            JSObject response = new JSObject().put("requestId", requestId)
                    .put("portal", portal).put("realm", PortalImportPolicy.realm(portal))
                    .put("ownerKey", owner).put("accountEpoch", epoch)
                    .put("accountId", use.accountId)
                    .put("judicialRevision", use.revision)
                    .put("status", finalState)
                    .put("complete", "complete".equals(finalState))
                    .put("leaseRetained", retain)
                    .put("reason", ownerCurrent ? reason : "owner-changed")
                    .put("pages", catalog.pages)
                    .put("skipped", catalog.skipped).put("items", items);
            if (retain && pjnReconciliation != null) {
                response.put("pjnReconciliation", pjnReconciliation);
            }
            call.resolve(response);
        }
    }

    /**
     * One item read, bound to its job, its batch reservation and the credential fingerprint
     * captured when it was created.
     */
    static final class Read {
        final Job job; final PluginCall call; final JSONObject item; final String fingerprint;
        final PortalImportBatch.Reservation batch; boolean historical; AutoScanEngine engine; boolean done;
        /**
         * Scheduled in `start`, and removed by `complete`. It fires `complete` with time-limit if
         * no result arrived within five minutes.
         */
        final Runnable timeout = () -> complete("error", "time-limit", null);

        Read(Job job, PluginCall call, JSONObject item, PortalImportBatch.Reservation batch) {
            this.job = job; this.call = call; this.item = item;
            this.batch = batch;
            // An empty fingerprint makes `current()` false, so the read then ends as cancelled.
            this.fingerprint = NativeLicenseGate.credentialFingerprint(job.context);
        }
        /**
         * The read stays valid only while it is the job's read, the job is bound, its reservation
         * is still the slot's current and still valid, and the credential fingerprint is
         * unchanged.
         */
        boolean current() { return !done && job.read == this && job.bound()
                && job.batches.current() == batch && batch.current()
                && !fingerprint.isEmpty()
                && fingerprint.equals(NativeLicenseGate.credentialFingerprint(job.context)); }
        /**
         * License checks run on a one-shot worker thread. The result is posted back to the main
         * looper, where ownership is checked again before the scan starts.
         */
        void start() {
            if (!current()) {
                complete("cancelled", "owner-changed", null);
                return;
            }
            MAIN.postDelayed(timeout, READ_TIMEOUT_MS);
            // A new single-thread executor is used per read and shut down in `finally`. Shutdown
            // still lets the submitted task finish.
            ExecutorService worker = Executors.newSingleThreadExecutor();
            worker.execute(() -> {
                try {
                    NativeLicenseGate.Result license = NativeLicenseGate.validateImportScan(job.context, job.owner, fingerprint);
                    // The historical check runs only for the pjn portal and only after the import
                    // license was allowed. Otherwise `history` is null.
                    NativeLicenseGate.Result history = license.outcome == NativeLicenseGate.Outcome.ALLOWED
                            && "pjn".equals(job.portal)
                            ? NativeLicenseGate.validateHistoricalScan(
                            job.context, job.owner, fingerprint) : null;
                    MAIN.post(() -> {
                        // The account, batch or credential may have changed while the worker ran.
                        if (!current()) {
                            complete("cancelled",
                                    "owner-changed", null);
                            return;
                        }
                        String failure = PortalImportReadPolicy.licenseFailure(license, history,
                                "pjn".equals(job.portal));
                        if (!failure.isEmpty()) { complete("error", failure, null); return; }
                        // History is included only when the historical check explicitly allowed
                        // it.
                        historical = history != null
                                && history.outcome == NativeLicenseGate.Outcome.ALLOWED;
                        readCase();
                    });
                } catch (Exception ignored) {
                    MAIN.post(() -> complete("error",
                            "license-unavailable", null));
                } finally { worker.shutdown(); }
            });
        }
        private void readCase() {
            if (!current()) { complete("cancelled", "owner-changed", null); return; }
            try {
                engine = new AutoScanEngine(job.context);
                // The scan options come from the catalog item and the historical flag. The
                // callback checks ownership again before turning the scan outcome into a state.
                engine.scanPrepared(PortalImportReadPolicy.options(item, historical),
                        (scan, scanError, loginRequired) -> {
                    if (!current()) { complete("cancelled", "owner-changed", null); return; }
                    String error = PortalImportReadPolicy.failure(item, scan, scanError, loginRequired);
                    // An empty failure gives complete, login-required gives login-required, and
                    // any other failure gives error with that failure as the reason.
                    complete(error.isEmpty() ? "complete"
                            : ("login-required".equals(error)
                            ? "login-required" : "error"), error, scan);
                });
            } catch (Exception ignored) { complete("error",
                    "reader-unavailable", null); }
        }
        /**
         * Resolves the read call exactly once and cancels the engine and the timeout. Its lease
         * rule: an error keeps the job, while cancelled or login-required releases the whole job.
         */
        void complete(String state, String error, JSONObject scan) {
            // Ownership is sampled before `done` is set, because `current()` requires `!done`.
            if (done) return; boolean ownerCurrent = current(); done = true; MAIN.removeCallbacks(timeout);
            AutoScanEngine activeEngine = engine; if (activeEngine != null) { engine = null; activeEngine.cancel(); }
            if (job.read == this) job.read = null;
            // A result seen after an ownership change is reported as cancelled with reason
            // owner-changed, and it releases the job.
            String effective = ownerCurrent ? state : "cancelled";
            JSObject response = new JSObject().put("requestId", job.requestId)
                    .put("ownerKey", job.owner)
                    .put("accountEpoch", job.epoch)
                    .put("judicialRevision", job.use.revision)
                    .put("accountId", job.use.accountId)
                    .put("batchId", batch.request.batchId)
                    .put("itemId", item.optString("id"))
                    .put("portal", job.portal).put("realm", job.portal).put("status", effective)
                    .put("reason", ownerCurrent ? error : "owner-changed")
                    .put("historyIncluded", historical)
                    .put("attemptFinishedAt", PortalImportReadPolicy.finishedAt(
                            System.currentTimeMillis()));
            // Reader fields use the separately captured reader identity when there is one, and the
            // job's account use otherwise.
            CourtAccountsStore.Use activeUse = job.readUse == null ? job.use : job.readUse;
            response.put("readerJudicialRevision", activeUse.revision)
                    .put("readerAccountId", activeUse.accountId);
            // The decision is made here. If building the scan below fails and the status becomes
            // error, the lease is still kept.
            boolean retain = ownerCurrent && !"login-required".equals(effective)
                    && !"cancelled".equals(effective);
            if ("complete".equals(effective)) {
                try {
                    // The scan is deep-copied through its JSON text, and its identity is replaced
                    // with a copy of the catalog item's identity. The pjn reference metadata is
                    // added only for verified items.
                    JSONObject safe = new JSONObject(scan.toString());
                    safe.put("identity", new JSONObject(item.getJSONObject("identity").toString()));
                    if (PortalImportPjnReference.verified(item)) {
                        JSONObject metadata = safe.optJSONObject("metadata");
                        if (metadata == null) metadata = new JSONObject();
                        metadata.put("pjnReference", PortalImportPjnReference.from(item))
                                .put("pjnReferenceVerified", true)
                                .put("pjnImportScopes", PortalImportPjnReference.scopes(item));
                        safe.put("metadata", metadata);
                    }
                    response.put("scan", safe);
                } catch (Exception ignored) {
                    response.put("status", "error")
                            .put("reason", "response-unrecognized");
                }
            }
            // Renewing extends the lease for the next read. Releasing drops the account use and
            // closes the batch slot.
            response.put("leaseRetained", retain);
            if (retain) job.renew(); else job.release();
            call.resolve(response);
        }
    }
}
