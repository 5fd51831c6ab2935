/*
 * Stores background document-export jobs as one JSON state file each and moves them through
 * queued, running, ready, delivering and terminal statuses, coordinating WorkManager workers,
 * delivery receipts and temporary artifacts. Every job state read or write runs under one static
 * lock, and the ACTIVE map names the jobs with a live preparation attempt in this process. enqueue
 * writes a queued job and schedules a worker, which then calls startAttempt, progress and
 * finishAttempt. Delivery runs claimDelivery and verifyDeliveryAuthorization, then
 * completeDelivery or releaseDelivery. Reconciliation revisits stored jobs after a restart, using
 * a per-process marker to find work left by an earlier process.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;
import android.os.SystemClock;
import android.util.AtomicFile;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable ownership, lifecycle and recovery for background document exports. */
final class DocumentExportJobs {
    /**
     * Input-data keys for worker requests. enqueuePreparation sets only the job id.
     * scheduleExpiryAfter also sets the expire flag to true, which tells its requests apart from
     * preparation requests for the same job.
     */
    static final String INPUT_JOB_ID = "export_job_id", INPUT_EXPIRE = "export_expire";
    /**
     * Jobs stamped with this schema value are bound to the court account identity captured at
     * enqueue; checkpointCourtMatches skips the identity check for any other value, including a
     * missing one (read as 0).
     */
    private static final int CHECKPOINT_SCHEMA_VERSION = 1;
    /**
     * 24 hours in milliseconds (24 * 60 * 60 * 1000 = 86,400,000). At enqueue it sets both
     * checkpointExpiresAt and the initial expiresAt.
     */
    private static final long CHECKPOINT_TTL = 24L * 60 * 60 * 1000L;
    /**
     * Random marker that is new for each process. It is written into queueProcess, deliveryProcess
     * and attemptProcess, so a stored job whose marker differs was left by an earlier process and
     * recoverJobLocked requeues or settles it.
     */
    private static final String PROCESS = UUID.randomUUID().toString();
    /**
     * Single monitor guarding the job files, PANEL_ROWS, panelRevision and panelRowsLoaded.
     * Methods whose names end in Locked assume the caller already holds it. Java monitors are
     * reentrant, so nested synchronized blocks on it in this class do not deadlock.
     */
    private static final Object LOCK = new Object();
    /**
     * Live attempts in this process, keyed by job id. Entries are added in startAttempt and
     * removed in finishAttempt, both under LOCK. A concurrent map lets hasActivePreparation read
     * it without the lock.
     */
    private static final ConcurrentHashMap<String, Attempt> ACTIVE = new ConcurrentHashMap<>();
    /**
     * Cache of panel rows keyed by job id. movementPanelSnapshot fills it once from disk. After
     * that, writeLocked adds or replaces a row on every stored write and purgeLocked removes rows.
     */
    private static final Map<String, MovementPanelExportProgress.Row> PANEL_ROWS = new LinkedHashMap<>();
    /**
     * Incremented on every change to the cached rows. A PanelSnapshot records the value it saw,
     * and publishMovementPanelSnapshot rejects the snapshot once the value has moved on.
     */
    private static long panelRevision;
    /**
     * Becomes true after the first full load. The shown code never sets it back, so later updates
     * reach the cache only through writeLocked and purgeLocked.
     */
    private static boolean panelRowsLoaded;
    private DocumentExportJobs() {}

    /**
     * Reads ACTIVE without LOCK, so the answer can be stale by the time the caller acts on it.
     */
    static boolean hasActivePreparation() { return !ACTIVE.isEmpty(); }

    /** Runs the action while holding the job lock. */
    static <T> T whileAccountSwitchFenced(AccountTransitionGate.Action<T> action) throws Exception {
        // LOCK is taken before the receipt store's own fence, so no job state write from this
        // class can interleave with the action.
        synchronized (LOCK) { return DocumentExportReceiptStore.whileAccountSwitchFenced(action); }
    }

    /** Lists the temporary files of jobs that are not terminal yet. */
    static Map<String, File> accountSwitchPendingArtifacts(Context context) throws Exception {
        // Holding LOCK keeps the job set from changing while the pending artifacts are collected.
        synchronized (LOCK) {
            Map<String, File> artifacts = new LinkedHashMap<>();
            for (JSONObject job : readAllLocked(context)) {
                // Jobs in a terminal status are skipped; only files of jobs that are still in
                // progress, ready or delivering are listed.
                if (DocumentExportJobPolicy.terminal(job.optString("status", ""))) continue;
                File artifact = artifact(context, job);
                // A job without a prepared artifact, or whose path is not a regular file, adds
                // nothing. Keys carry a digest of the job id with an "artifact-" prefix rather
                // than the raw id.
                if (artifact != null && artifact.isFile())
                    artifacts.put("artifact-" + DocumentExportJobPolicy.digest(job.optString("jobId")), artifact);
            }
            return artifacts;
        }
    }

    /** Runs the action only when no job is active or pending. */
    static <T> T whileAccountSwitchIdle(Context context, AccountTransitionGate.Action<T> action) throws Exception {
        synchronized (LOCK) {
            // A live attempt in this process blocks the switch at once, before any file is read.
            if (!ACTIVE.isEmpty()) throw new IllegalStateException("Guarda o descarta las descargas pendientes antes de cambiar de cuenta.");
            // Lists the raw state files instead of calling readAllLocked. Here a failed listing or
            // an unreadable file throws, while readAllLocked would return an empty list or skip
            // the file, so a corrupt state file blocks the account switch.
            File[] files = storeDirectory(context).listFiles((directory, name) ->
                    name.matches("[a-f0-9]{64}\\.json(?:\\.bak)?"));
            if (files == null) throw new IOException("No pude comprobar las descargas pendientes.");
            Set<String> checked = new HashSet<>();
            for (File file : files) {
                // A ".bak" name is mapped back to its main file, because AtomicFile.openRead reads
                // the backup when one is present; the checked set makes each job read once even
                // when both names exist.
                if (file.getName().endsWith(".bak")) file = new File(file.getParentFile(), file.getName()
                        .substring(0, file.getName().length() - 4));
                // checked.add runs first and short-circuits, so a job seen under its other name is
                // not read again. Any job whose status is not terminal refuses the switch.
                if (checked.add(file.getName()) && !DocumentExportJobPolicy.terminal(
                        readFile(file).optString("status", "")))
                    throw new IllegalStateException("Guarda o descarta las descargas pendientes antes de cambiar de cuenta.");
            }
            // The receipt store's idle check runs only after every stored job proved terminal, and
            // still under LOCK.
            return DocumentExportReceiptStore.whileAccountSwitchIdle(context, action);
        }
    }

    static JSONObject enqueue(Context context, JSONObject request,
                              DocumentExportGuard guard, DocumentExportReceiptStore.Receipt uiClaim)
            throws Exception {
        // Everything below uses the application context rather than the caller's context.
        Context app = context.getApplicationContext();
        // The guard is verified before any state is touched and again right before the job is
        // written, so an account change during validation leaves nothing stored.
        guard.verify(app);
        // Keeps only whitelisted keys, validates the job id, fingerprint and selection size, and
        // returns a deep copy. Any failure throws before the lock is taken.
        JSONObject safeRequest = sanitizedRequest(request);
        String jobId = safeRequest.getString("jobId");
        synchronized (LOCK) {
            // Reconciling first settles expired, orphaned and foreign jobs, so the duplicate,
            // single-preparation and limit checks below count only current state.
            reconcileLocked(app);
            JSONObject existing = readLocked(app, jobId);
            // A repeated job id is an idempotent replay. It needs the same owner binding and the
            // same payload fingerprint, and then returns the stored job's current status without
            // enqueuing again. Note that the caller's raw request, not safeRequest, is used for
            // the owner check.
            if (existing != null) {
                verifyOwner(app, existing, request);
                String incoming = safeRequest.getString("payloadFingerprint");
                String stored = existing.getJSONObject("request").optString("payloadFingerprint");
                if (!incoming.equals(stored)) {
                    throw new IOException("El identificador de descarga pertenece a otra seleccion.");
                }
                return queuedResult(existing);
            }
            // Only one preparation at a time: a live attempt in this process, or any stored job in
            // a preparing status, possibly left by another process, refuses the new job.
            if (!ACTIVE.isEmpty()) {
                throw new IOException("Espera a que finalice o se cancele la descarga actual.");
            }
            List<JSONObject> jobs = readAllLocked(app);
            for (JSONObject current : jobs) {
                if (DocumentExportJobPolicy.preparing(current.optString("status"))) {
                    throw new IOException("Ya hay una descarga en preparacion. Podes verla o cancelarla en Descargas.");
                }
            }
            // Pruning deletes old terminal jobs, so the list is read again afterwards. Example: 22
            // stored jobs may prune down to 19, which passes the limit of 20 below.
            pruneTerminalLocked(app, jobs);
            if (readAllLocked(app).size() >= 20) {
                throw new IOException("Guarda o descarta alguna descarga pendiente antes de preparar otra.");
            }
            // Example: with now = T, both expiresAt and checkpointExpiresAt are T + 86,400,000 ms.
            // finishAttempt later moves expiresAt to 24 hours after the job becomes ready.
            long now = System.currentTimeMillis();
            // percent starts at 1, the same floor that progress clamps to. queueProcess records
            // this process so that a restarted process requeues the job.
            JSONObject job = new JSONObject().put("jobId", jobId).put("request", safeRequest)
                    .put("guardSnapshot", guard.snapshot()).put("status", "queued")
                    .put("percent", 1).put("checkpointSchema", CHECKPOINT_SCHEMA_VERSION)
                    .put("checkpointExpiresAt", now + CHECKPOINT_TTL)
                    .put("checkpointCourtIdentity", captureCourtIdentity(app, safeRequest))
                    .put("queueProcess", PROCESS)
                    .put("message", "Descarga en espera. Podes seguir usando la app.")
                    .put("createdAt", now).put("updatedAt", now).put("expiresAt", now + CHECKPOINT_TTL);
            // When create returns null, no usage authorization is attached and no cross-check is
            // made.
            JSONObject usage = DocumentExportUsagePolicy.create(job, now);
            if (usage != null) { // The usage authorization must match the selection and output format.
                JSONObject usagePayload = usage.getJSONObject("usagePayload");
                // Example: a selection with maxDocuments 5 and no outputMode compares against the
                // normalized "branded" mode. It passes only when the usage payload has
                // movement_count 5 and the same normalized pdf_output_mode.
                if (usagePayload.optInt("movement_count") != safeRequest.optInt("maxDocuments")
                        || !usagePayload.optString("pdf_output_mode").equals(
                        DocumentExportManager.normalizedOutputMode(safeRequest.optString("outputMode", "branded")))) {
                    throw new IOException("La autorizacion de descarga no coincide con la seleccion o el formato.");
                }
            }
            guard.verify(app);
            // Store the queued job before releasing the caller's process claim.
            writeLocked(app, job);
            uiClaim.releaseProcessClaim();
            // If WorkManager cannot accept the work, the job already on disk is marked failed with
            // its checkpoint invalidated, and the caller's claim is cleared so the request can be
            // tried again.
            try {
                enqueuePreparation(app, jobId);
                scheduleExpiry(app, job);
            } catch (Exception error) {
                job.put("checkpointInvalidated", true);
                terminalLocked(app, job, "failed", "Android no pudo iniciar la descarga en segundo plano.", null);
                uiClaim.clearClaimed();
                throw new IOException("Android no pudo iniciar la descarga en segundo plano.", error);
            }
            // The queued result reports saved 0 because nothing has been delivered yet.
            return queuedResult(job);
        }
    }

    static JSONArray list(Context context, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        // The guard captured from the request is checked before and after the scan, so a session
        // change during listing throws instead of returning a partial list.
        DocumentExportGuard.capture(app, request).verify(app);
        synchronized (LOCK) {
            // Reconciliation may purge jobs whose guard no longer restores and settle orphaned
            // ones, so the listing only holds current, recoverable jobs.
            reconcileLocked(app);
            List<JSONObject> jobs = readAllLocked(app);
            // Newest first by createdAt; a job without createdAt counts as 0 and sorts last.
            jobs.sort(Comparator.comparingLong((JSONObject job) -> job.optLong("createdAt")).reversed());
            JSONArray result = new JSONArray();
            for (JSONObject job : jobs) {
                try {
                    verifyOwner(app, job, request);
                    // This projection reads the artifact's size from disk, which feeds the
                    // available, canRedeliver and retentionReason fields.
                    result.put(publicJob(app, job));
                } catch (IOException ignored) {
                    // Do not reveal another account/session and do not fail listing of owned jobs.
                }
            }
            DocumentExportGuard.capture(app, request).verify(app);
            return result;
        }
    }

    static JSONObject readForOwner(Context context, JSONObject request, String jobId) throws Exception {
        synchronized (LOCK) {
            // Unlike list, this recovers only the requested job and not the whole store. It throws
            // when the job does not exist or belongs to another owner binding.
            JSONObject job = readRequiredLocked(context, jobId);
            verifyOwner(context, job, request);
            recoverJobLocked(context, job);
            // The returned copy is rebuilt from JSON text, so edits by the caller do not reach the
            // stored state.
            return copy(job);
        }
    }


    /** Movement-panel-scoped activity snapshot; exposes no other account/case jobs. */
    static PanelSnapshot movementPanelSnapshot(Context context, String panelId, long expectedGeneration, String caseId)
            throws Exception {
        synchronized (LOCK) {
            // The panel binding and generation must still be current before any row is read;
            // otherwise the call throws.
            if (!AutoScanManager.exportSessionBindingMatchesSnapshot(context, panelId, expectedGeneration)) {
                throw new IOException("La sesion del panel cambio.");
            }
            // The first call reconciles every job and fills the cache from disk. Later calls reuse
            // the cache, which writeLocked and purgeLocked keep in step.
            if (!panelRowsLoaded) {
                reconcileLocked(context);
                PANEL_ROWS.clear();
                for (JSONObject current : readAllLocked(context)) {
                    PANEL_ROWS.put(current.optString("jobId"), new MovementPanelExportProgress.Row(current));
                }
                panelRowsLoaded = true;
                // The revision bump invalidates any snapshot taken before the cache was loaded.
                panelRevision++;
            }
            List<MovementPanelExportProgress.Row> candidates = new ArrayList<>();
            Map<String, DocumentExportGuard> restoredGuards = new LinkedHashMap<>();
            long now = System.currentTimeMillis();
            for (MovementPanelExportProgress.Row row : PANEL_ROWS.values()) {
                // A row must match this panel id, generation and case, and also be visible at the
                // current time, before its guard is tried.
                if (row.matches(panelId, expectedGeneration, caseId) && row.visible(now)) {
                    try {
                        // Rows whose guard cannot be restored belong to another account and stay private.
                        DocumentExportGuard guard = DocumentExportGuard.restore(context, row.guardSnapshot);
                        candidates.add(row);
                        // The restored guard is kept by job id, so the selected row's guard can be
                        // attached below without restoring it again.
                        restoredGuards.put(row.jobId, guard);
                    } catch (IOException ignored) {
                        // A foreign/malformed cached row is never displayed for this signed panel.
                    }
                }
            }
            // The selection may be empty, in which case the snapshot carries no guard and
            // publishing falls back to the panel binding fence.
            MovementPanelExportProgress.Model model = MovementPanelExportProgress.select(
                    candidates, panelId, expectedGeneration, caseId, now);
            DocumentExportGuard selectedGuard = model.selected == null ? null
                    : restoredGuards.get(model.selected.jobId);
            // The snapshot records the revision at capture time; any later stored write or purge
            // makes it unpublishable.
            return new PanelSnapshot(panelRevision, panelId, expectedGeneration, caseId, model, selectedGuard);
        }
    }

    /** Publishes a previously captured panel snapshot only when no guarded state changed since then. */
    static boolean publishMovementPanelSnapshot(Context context, PanelSnapshot snapshot, Runnable change) {
        synchronized (LOCK) {
            // A null snapshot, or one taken before any later writeLocked or purgeLocked, is
            // refused, and the caller has to take a new snapshot.
            if (snapshot == null || snapshot.revision != panelRevision) return false;
            // A selected row that stopped being visible since capture, for example because it
            // expired, also refuses the publish.
            if (snapshot.model.selected != null && !snapshot.model.selected.visible(System.currentTimeMillis())) {
                return false;
            }
            try {
                if (snapshot.guard != null) {
                    // The change runs while the selected job's guard is still current.
                    snapshot.guard.runWhileCurrentForPresentation(context, change);
                    return true;
                }
                // No selected export has its own account guard, so fence just this panel binding instead.
                return AutoScanManager.runIfExportSessionBindingCurrent(
                        context, snapshot.owner, snapshot.epoch, () -> {
                            change.run();
                            return true;
                        });
            } catch (IOException ignored) {
                return false;
            }
        }
    }

    /** Cancels only a job that is still visible in this exact panel binding/account guard. */
    static boolean cancelForMovementPanel(
            Context context, String panelId, long expectedGeneration, String caseId, String jobId) throws Exception {
        synchronized (LOCK) {
            // Throws when the job is missing, belongs to another panel, case or generation, or
            // when its guard no longer restores. The job is also recovered, so its status may have
            // changed.
            JSONObject job = requireMovementPanelJobLocked(context, panelId, expectedGeneration, caseId, jobId);
            // cancel receives the job's own stored request as the owner proof, so the panel match
            // above is the check tied to this caller. The nested lock on LOCK is reentrant.
            if (MovementPanelExportProgress.cancellable(job.optString("status"))) {
                return cancel(context, job.getJSONObject("request"), jobId);
            }
        }
        // A job whose status is not cancellable for the panel returns false and is left unchanged.
        return false;
    }

    /** Returns the guard of a ready job that is visible in this panel. */
    static DocumentExportGuard movementPanelDeliveryGuard(
            Context context, String panelId, long expectedGeneration, String caseId, String jobId)
            throws Exception {
        synchronized (LOCK) {
            JSONObject job = requireMovementPanelJobLocked(
                    context, panelId, expectedGeneration, caseId, jobId);
            // Recovery above may have turned a ready job into expired, so the status is checked
            // after it.
            if (!"ready".equals(job.optString("status"))) {
                throw new IOException("La descarga cambio de estado.");
            }
            // The returned guard is the job's own stored guard, restored again here.
            return restoreGuard(context, job);
        }
    }

    private static JSONObject requireMovementPanelJobLocked(
            Context context, String panelId, long expectedGeneration, String caseId, String jobId)
            throws Exception {
        JSONObject job = readRequiredLocked(context, jobId);
        // A throwaway Row is built from the stored job so that the same matching rule as the
        // cached panel rows decides whether it belongs to this panel.
        if (!new MovementPanelExportProgress.Row(job).matches(panelId, expectedGeneration, caseId)) {
            throw new IOException("La descarga pertenece a otro panel o sesion.");
        }
        // Called only for its exception: a job whose guard does not restore belongs to another
        // account and is refused.
        restoreGuard(context, job);
        recoverJobLocked(context, job);
        return job;
    }

    static JSONObject readForDelivery(Context context, String jobId) throws Exception {
        synchronized (LOCK) {
            // No owner request is checked here; the stored guard must restore, and the job is
            // recovered before a copy is returned.
            JSONObject job = readRequiredLocked(context, jobId);
            restoreGuard(context, job);
            recoverJobLocked(context, job);
            return copy(job);
        }
    }

    static JSONObject claimDelivery(Context context, String jobId) throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            restoreGuard(context, job);
            recoverJobLocked(context, job);
            // A missing artifact counts as size 0 in the redelivery check.
            File current = artifact(context, job);
            boolean redeliverable = DocumentExportRetentionPolicy.redeliverable(
                    job, System.currentTimeMillis(), current == null ? 0 : current.length());
            // Allowed only when the job is ready for its first delivery, or is a completed job
            // that the retention policy still allows to be delivered again.
            if (!"ready".equals(job.optString("status")) && !redeliverable) {
                throw new IOException("Esta descarga no esta disponible para guardar. Revisa su estado en Descargas.");
            }
            if (DocumentExportJobPolicy.expired(job.optLong("expiresAt"), System.currentTimeMillis())) {
                throw new IOException("El archivo temporal vencio. Prepara una descarga nueva.");
            }
            if (artifact(context, job) == null) throw new IOException("El archivo preparado ya no esta disponible.");
            // A redelivery gets a fresh receipt id, so its receipt is separate from the first
            // delivery's; deliveryReceipt switches keys on deliveryRepeat. A first delivery
            // removes stale repeat fields so its receipt is keyed by the job id.
            if (redeliverable) {
                job.put("deliveryRepeat", true)
                        .put("deliveryReceiptId", "pdf-redelivery-" + UUID.randomUUID());
            } else {
                job.remove("deliveryRepeat");
                job.remove("deliveryReceiptId");
            }
            DocumentExportReceiptStore.Receipt receipt = deliveryReceipt(context, job);
            // A receipt that already holds an ok or an unknown outcome means a delivery may
            // already have happened, so claiming again is refused.
            JSONObject existing = receipt.replayOrClaim();
            if (existing != null && (existing.optBoolean("outcomeUnknown") || existing.optBoolean("ok"))) {
                throw new IOException("La entrega anterior pudo haberse realizado. Revisa tus archivos antes de repetirla.");
            }
            // The fresh deliveryToken must be presented by releaseDelivery, completeDelivery and
            // verifyDeliveryAuthorization. deliveryProcess lets a later process detect a claim
            // left behind.
            job.put("status", "delivering").put("deliveryToken", UUID.randomUUID().toString())
                    .put("deliveryProcess", PROCESS)
                    .put("message", "Eligiendo donde guardar o compartir...");
            writeLocked(context, job);
            return copy(job);
        }
    }

    static boolean releaseDelivery(Context context, String jobId, String deliveryToken) throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            restoreGuard(context, job);
            // A wrong token or a job no longer delivering returns false and changes nothing.
            if (!DocumentExportJobPolicy.deliveryClaimMatches(job.optString("status"),
                    job.optString("deliveryToken"), deliveryToken)) return false;
            DocumentExportReceiptStore.Receipt receipt = deliveryReceipt(context, job);
            // Before the claim is given back, the receipt is replayed. If a delivery did record an
            // outcome, the job settles on that outcome instead of returning to ready.
            JSONObject outcome = receipt.replayOrClaim();
            if (outcome != null && (outcome.optBoolean("outcomeUnknown") || outcome.optBoolean("ok"))) {
                // A redelivery with a recorded outcome stays completed; only its redelivery fields
                // and retention are updated.
                if (job.optBoolean("deliveryRepeat")) {
                    finishRedeliveryLocked(context, job, outcome);
                    DocumentExportNotifications.dismiss(context, jobId);
                    return true;
                }
                // A recorded ok completes the job and confirms usage. An unknown outcome fails the
                // job and schedules no usage action, since the file may have been delivered.
                if (outcome.optBoolean("ok")) {
                    terminalLocked(context, job, "completed", "La entrega ya se realizo.", outcome);
                    DocumentExportUsage.schedule(context, copy(job), "confirm");
                } else terminalLocked(context, job, "failed",
                        "La entrega pudo haberse realizado. Revisa tus archivos.", outcome);
                DocumentExportNotifications.dismiss(context, jobId);
                return true;
            }
            // Nothing was recorded: the receipt claim is cleared and the job goes back to ready,
            // or to completed for a redelivery, with every delivery claim field removed.
            boolean repeat = job.optBoolean("deliveryRepeat");
            receipt.clearClaimed();
            job.put("status", repeat ? "completed" : "ready")
                    .put("message", repeat
                            ? "Archivo disponible para volver a guardar o compartir hasta su vencimiento."
                            : "Archivo listo. Toca Guardar o Compartir; disponible durante 24 horas.");
            job.remove("deliveryToken");
            job.remove("deliveryProcess");
            job.remove("deliveryRepeat");
            job.remove("deliveryReceiptId");
            writeLocked(context, job);
            // Recovery right after the revert turns a job whose artifact expired or vanished
            // meanwhile into expired immediately.
            recoverJobLocked(context, job);
            DocumentExportNotifications.showTerminal(context, job);
            return true;
        }
    }

    static boolean completeDelivery(Context context, String jobId, String deliveryToken, JSONObject result)
            throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            restoreGuard(context, job); // Prove account/version before changing the delivery claim.
            if (!DocumentExportJobPolicy.deliveryClaimMatches(job.optString("status"),
                    job.optString("deliveryToken"), deliveryToken)) {
                return false;
            }
            // A redelivery outcome never changes the usage of the first delivery; only the
            // redelivery fields and retention are updated.
            if (job.optBoolean("deliveryRepeat")) {
                finishRedeliveryLocked(context, job, result);
                DocumentExportNotifications.dismiss(context, jobId);
                return true;
            }
            // A null result counts as ok false, saved 0, shared false and a known outcome.
            boolean outcomeUnknown = result != null && result.optBoolean("outcomeUnknown");
            if (DocumentExportJobPolicy.delivered(result != null && result.optBoolean("ok"),
                    result == null ? 0 : result.optInt("saved"),
                    result != null && result.optBoolean("shared"), outcomeUnknown)) {
                // A delivered job completes with a message for either sharing or saving. The
                // retention decision and usage confirmation follow.
                terminalLocked(context, job, "completed",
                        result.optBoolean("shared") ? "Archivo entregado para compartir." : "Archivo guardado.",
                        result);
                finalizeRetentionLocked(context, job);
                DocumentExportUsage.schedule(context, copy(job), "confirm");
            } else {
                terminalLocked(context, job, "failed",
                        outcomeUnknown
                                ? "La entrega pudo haberse realizado. Revisa tus archivos antes de repetirla."
                                : result == null ? "No pude entregar el archivo."
                                : result.optString("message", "No pude entregar el archivo."),
                        result);
                // A known failure deletes the artifact and cancels usage. An unknown outcome keeps
                // the file and schedules nothing, so the file stays while the user checks whether
                // it was delivered.
                if (!outcomeUnknown) {
                    deleteArtifact(context, job);
                    DocumentExportUsage.schedule(context, copy(job), "cancel");
                }
            }
            DocumentExportNotifications.dismiss(context, jobId);
            return true;
        }
    }

    /** Verifies and binds the WebView delivery IPC under the same transition lock used by account changes. */
    static boolean verifyDeliveryAuthorization(Context context, JSONObject request) throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, request.optString("jobId"));
            // The stored guard must restore and also verify as current before the request is bound
            // to the job.
            restoreGuard(context, job).verify(context);
            if (!DocumentExportJobPolicy.deliveryClaimMatches(job.optString("status"),
                    job.optString("deliveryToken"), request.optString("deliveryToken"))) {
                throw new IOException("La entrega cambio de estado. Volve a abrir Descargas.");
            }
            // The file must not be past expiresAt and must still resolve to a path, so an expired
            // claim cannot hand out a stale file.
            if (DocumentExportJobPolicy.expired(job.optLong("expiresAt"), System.currentTimeMillis())
                    || artifact(context, job) == null) {
                throw new IOException("El archivo temporal vencio o ya no esta disponible.");
            }
            boolean redelivery = job.optBoolean("deliveryRepeat");
            // A redelivery additionally needs a delivered first result, no blocked redelivery and
            // a receipt id set by claimDelivery.
            if (redelivery && (!DocumentExportRetentionPolicy.delivered(job.optJSONObject("result"))
                    || job.optBoolean("redeliveryBlocked") || job.optString("deliveryReceiptId").isEmpty())) {
                throw new IOException("No pude verificar la entrega anterior. Revisa Descargas.");
            }
            // Returns true for a redelivery and false for a first delivery.
            return redelivery;
        }
    }

    static DocumentExportReceiptStore.Receipt deliveryReceipt(Context context, JSONObject job) throws IOException {
        // This method does not take LOCK itself; the callers in this class hold it.
        DocumentExportGuard guard = restoreGuard(context, job);
        JSONObject request = job.optJSONObject("request");
        if (request == null) throw new IOException("No pude recuperar la identidad del archivo.");
        // The receipt is keyed by deliveryReceiptId for a repeat and by jobId otherwise, and is
        // always paired with the request's payload fingerprint.
        return DocumentExportReceiptStore.capture(context, guard,
                job.optString(job.optBoolean("deliveryRepeat") ? "deliveryReceiptId" : "jobId"),
                request.optString("payloadFingerprint"));
    }

    private static void finishRedeliveryLocked(Context context, JSONObject job, JSONObject outcome)
            throws Exception {
        boolean unknown = outcome != null && outcome.optBoolean("outcomeUnknown");
        // An unknown outcome sets redeliveryBlocked, which verifyDeliveryAuthorization checks to
        // refuse further redeliveries and publicJob reports as deliveryOutcomeUnknown.
        job.put("redeliveryBlocked", unknown);
        if (DocumentExportRetentionPolicy.wasShared(job, outcome)) job.put("sharedArtifact", true);
        // The outcome goes into redeliveryResult, and terminalLocked gets null below, so the first
        // delivery's result field stays as it was.
        if (outcome != null) job.put("redeliveryResult", DocumentExportManager.publicResult(outcome));
        job.remove("deliveryRepeat");
        job.remove("deliveryReceiptId");
        terminalLocked(context, job, "completed", unknown
                ? "La copia pudo haberse guardado o compartido. Revisa tus archivos; no se repetira automaticamente."
                : "Archivo disponible para volver a guardar o compartir hasta su vencimiento.", null);
        // terminalLocked reset retentionChecked for completed, so retention is decided again here,
        // taking a new share or block into account.
        finalizeRetentionLocked(context, job);
    }

    static boolean cancel(Context context, JSONObject request, String jobId) throws Exception {
        // A plain cancel: retained completed files are not discarded.
        return cancel(context, request, jobId, false);
    }

    static boolean cancel(Context context, JSONObject request, String jobId, boolean discardRetainedArtifact)
            throws Exception {
        synchronized (LOCK) {
            // The caller's request must still capture a guard that verifies as current.
            DocumentExportGuard.capture(context, request).verify(context);
            JSONObject job = readLocked(context, jobId);
            // An unknown job id returns false instead of throwing.
            if (job == null) return false;
            verifyOwner(context, job, request);
            // A retained completed file is not cancelable, but its temporary copy can be discarded.
            if (discardRetainedArtifact && "completed".equals(job.optString("status"))) {
                // Throws if deletion cannot be confirmed, leaving the job state untouched.
                deleteArtifactConfirmed(context, job);
                job.put("retentionReason", "removed")
                        .put("message", "Archivo temporal quitado. Los archivos guardados no se modificaron.");
                writeLocked(context, job);
                DocumentExportNotifications.dismiss(context, jobId);
                return true;
            }
            // Proceeds when the status is cancelable. For a plain cancel it also proceeds for a
            // resumable job, such as an interrupted one with kept checkpoints; discard mode needs
            // a cancelable status.
            if (!DocumentExportJobPolicy.cancelable(job.optString("status"), discardRetainedArtifact)
                    && (discardRetainedArtifact
                    || !DocumentExportResumePolicy.resumable(job, System.currentTimeMillis()))) {
                return false;
            }
            Attempt active = ACTIVE.get(jobId);
            // A live attempt in this process is only signalled. finishAttempt sees the canceling
            // status and completes the cleanup, so the job is not terminal yet.
            if (active != null) {
                active.guard.cancel();
                job.put("status", "canceling")
                        .put("message", "Cancelando descarga y eliminando archivos temporales...");
                writeLocked(context, job);
                DocumentExportNotifications.updateProgress(context, job);
                return true;
            }
            // With no live attempt the job becomes terminal now: artifact and checkpoints deleted,
            // start receipt cleared, usage canceled and the preparation work canceled.
            terminalLocked(context, job, "canceled", discardRetainedArtifact
                            ? "Archivo temporal descartado. No se modificaron archivos guardados ni la biblioteca."
                            : "Descarga cancelada. No se guardo ningun archivo.", null);
            deleteArtifact(context, job);
            purgeCheckpoints(context, jobId);
            // Close the start receipt of this job.
            receipt(context, job, restoreGuard(context, job)).clearClaimed();
            DocumentExportUsage.schedule(context, copy(job), "cancel");
            if (active == null) WorkManager.getInstance(context).cancelUniqueWork(workName(jobId));
            DocumentExportNotifications.dismiss(context, jobId);
            return true;
        }
    }

    /** Cancels a job from its notification by its job identifier. */
    static boolean cancelFromNotification(Context context, String jobId) throws Exception {
        // Two separate lock holds: cancel reads the job again and applies its own checks, so a
        // change in between is seen there.
        JSONObject job = readForDelivery(context, jobId);
        return cancel(context, job.getJSONObject("request"), jobId);
    }

    static Attempt startAttempt(Context context, String jobId) throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            // A guard that does not restore throws before anything is claimed or written.
            DocumentExportGuard guard = restoreGuard(context, job);
            recoverJobLocked(context, job);
            // Returns null rather than throwing when the job is not queued or another attempt is
            // live, so a duplicate start does nothing.
            if (!"queued".equals(job.optString("status")) || !ACTIVE.isEmpty()) return null;
            if (!checkpointCourtMatches(context, job)) {
                throw new IOException("La cuenta judicial cambio. Inicia una descarga nueva.");
            }
            DocumentExportReceiptStore.Receipt receipt = receipt(context, job, guard);
            // replayOrClaim either returns a stored outcome or takes the claim for this attempt.
            JSONObject existing = receipt.replayOrClaim();
            // A previous receipt means this job already ran; do not repeat it.
            if (existing != null) {
                terminalLocked(context, job, existing.optBoolean("ok") ? "completed" : "interrupted",
                        "Hay un recibo previo para esta descarga. No se repitio el proceso.", existing);
                return null;
            }
            // The attempt holds a copy of the job and a fresh random token. Writing the token into
            // attemptToken is what later lets owns tell this attempt from a stale one.
            Attempt attempt = new Attempt(guard, receipt, copy(job));
            job.put("status", "running").put("attemptToken", attempt.token)
                    .put("attemptProcess", PROCESS)
                    .put("message", "Preparando descarga. Podes seguir usando la app.");
            // If the running state cannot be stored, the claim just taken is cleared so the job
            // can be started again.
            try {
                writeLocked(context, job);
            } catch (Exception error) {
                receipt.clearClaimed();
                throw error;
            }
            // The attempt is registered only after its running state is on disk.
            ACTIVE.put(jobId, attempt);
            return attempt;
        }
    }

    static JSONObject progress(Context context, String jobId, Attempt attempt, String stage, int percent,
                               String message, int done, int total) {
        // Throttling uses the attempt's own monitor and not LOCK, so throttled calls never wait
        // for the lock. elapsedRealtime keeps wall-clock changes out of it. Example: two
        // "download" calls 400 ms apart store only the first; a new stage is stored at once.
        synchronized (attempt) {
            long now = SystemClock.elapsedRealtime();
            // At most one update per second while the stage stays the same.
            if (now - attempt.lastProgressAt < 1000L && String.valueOf(stage).equals(attempt.lastProgressStage)) {
                return null;
            }
            attempt.lastProgressAt = now;
            attempt.lastProgressStage = String.valueOf(stage);
        }
        synchronized (LOCK) {
            try {
                JSONObject job = readRequiredLocked(context, jobId);
                // Guard and ownership are checked on every stored update; a job that moved to
                // canceling or to another attempt accepts no more progress.
                attempt.guard.verify(context);
                if (!owns(job, attempt) || !"running".equals(job.optString("status"))) return null;
                // Clamps: percent 0 becomes 1 and 100 becomes 95, leaving 100 for the ready state;
                // stage is cut to 40 characters, message to 600, and negative counts become 0.
                job.put("stage", clean(stage, 40)).put("percent", Math.max(1, Math.min(95, percent)))
                        .put("message", clean(message, 600)).put("done", Math.max(0, done))
                        .put("total", Math.max(0, total));
                writeLocked(context, job);
                return copy(job);
            } catch (Exception error) {
                // Any failure, including a guard that no longer verifies, aborts pending transfers
                // and returns null.
                attempt.guard.abortPendingTransfers();
                return null;
            }
        }
    }

    static void finishAttempt(Context context, String jobId, Attempt attempt, JSONObject result) {
        synchronized (LOCK) {
            // The prepared file is resolved from the worker result before any branch, so every
            // path below can delete it.
            File prepared = DocumentExportManager.preparedArtifact(context, result);
            try {
                // Holds a copied artifact that is not yet recorded in the job state, so the catch
                // block can delete it.
                File persisted = null;
                try {
                    JSONObject job = readRequiredLocked(context, jobId);
                    // A cancel arrived during the run: the prepared file is dropped, the claim
                    // cleared and the job finished as canceled here.
                    if (owns(job, attempt) && "canceling".equals(job.optString("status"))) {
                        if (prepared != null) prepared.delete();
                        restoreGuard(context, job);
                        attempt.receipt.clearClaimed();
                        terminalLocked(context, job, "canceled",
                                "Descarga cancelada. Se eliminaron los archivos temporales.", null);
                        scheduleClosedPreparationUsage(context, job);
                        DocumentExportNotifications.dismiss(context, jobId);
                        return;
                    }
                    if (!owns(job, attempt) || !"running".equals(job.optString("status"))) {
                        // The job no longer belongs to this attempt.
                        if (prepared != null) prepared.delete();
                        attempt.receipt.clearClaimed();
                        return;
                    }
                    // The guard must still verify before the result is kept; a failure falls to
                    // the catch block, which deletes the files.
                    attempt.guard.verify(context);
                    // interrupted takes precedence over any result, and a missing result, an ok of
                    // false or no prepared file all fail the job.
                    if (attempt.interrupted || result == null || !result.optBoolean("ok") || prepared == null) {
                        if (prepared != null) prepared.delete();
                        terminalLocked(context, job, attempt.interrupted ? "interrupted" : "failed",
                                attempt.interrupted
                                        ? "Android interrumpio la descarga. No se guardo un archivo incompleto."
                                        : result == null ? "No pude preparar la descarga."
                                        : result.optString("message", "No pude preparar la descarga."),
                                result);
                        attempt.receipt.clearClaimed();
                        scheduleClosedPreparationUsage(context, job);
                    } else {
                        // Evicts other artifacts to make room. An empty protected job id protects
                        // none, and the returned flag becomes retainAfterDelivery.
                        boolean retain = ensureRetentionSpaceLocked(context, prepared.length(), "");
                        File stored = persistArtifact(context, jobId, prepared, attempt.guard);
                        persisted = stored;
                        // The stored path goes into the prepared result as _artifactPath, from
                        // which artifact later resolves the file.
                        JSONObject preparedResult = copy(result).put("_artifactPath", stored.getAbsolutePath());
                        // The ready state records percent 100 and moves expiresAt to 24 hours
                        // after now. Example: ready at R gives expiresAt R + 86,400,000 ms.
                        job.put("prepared", preparedResult).put("status", "ready")
                                .put("percent", 100)
                                .put("readyAt", System.currentTimeMillis())
                                .put("artifactBytes", stored.length())
                                .put("retainAfterDelivery", retain)
                                .put("filename", preparedResult.optString("filename", "PelbeFen.pdf"))
                                .put("expiresAt", System.currentTimeMillis() + TimeUnit.HOURS.toMillis(24))
                                .put("message", "Archivo listo. Toca Guardar o Compartir; disponible durante 24 horas.");
                        writeLocked(context, job);
                        // Once the ready state is stored, the artifact belongs to the job.
                        persisted = null;
                        // The start receipt keeps its outcome slot but releases the process claim
                        // once the job is ready.
                        attempt.receipt.releaseProcessClaim();
                        scheduleExpiry(context, job);
                    }
                    DocumentExportNotifications.showTerminal(context, job);
                } catch (Exception error) {
                    // Any failure removes both the prepared file and any persisted copy, clears
                    // the claim, and marks the job failed or interrupted only if it still runs
                    // under this attempt.
                    if (prepared != null) prepared.delete();
                    if (persisted != null) persisted.delete();
                    attempt.receipt.clearClaimed();
                    try {
                        JSONObject job = readRequiredLocked(context, jobId);
                        restoreGuard(context, job);
                        if (owns(job, attempt) && "running".equals(job.optString("status"))) {
                            terminalLocked(context, job, attempt.interrupted ? "interrupted" : "failed",
                                    "No pude conservar la descarga preparada.", null);
                            scheduleClosedPreparationUsage(context, job);
                        }
                    } catch (Exception ignored) {
                        // The job state could not be recovered; cleanup below still runs.
                    }
                }
            } finally {
                // Always runs: work files are removed and checkpoints are purged unless the job
                // still needs them to resume.
                cleanupWorkFiles(context, jobId);
                try {
                    if (!DocumentExportResumePolicy.retainsAcquisitions(readLocked(context, jobId),
                            System.currentTimeMillis())) {
                        purgeCheckpoints(context, jobId);
                    }
                } catch (Exception ignored) {}
                // The two-argument remove drops the entry only if it is still this attempt.
                ACTIVE.remove(jobId, attempt);
            }
        }
    }

    /** Requeues an interrupted job that can still be continued from its checkpoints. */
    static JSONObject resume(Context context, JSONObject request, String jobId) throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            verifyOwner(context, job, request);
            recoverJobLocked(context, job);
            // The job must still be resumable and its court account identity unchanged.
            if (!DocumentExportResumePolicy.resumable(job, System.currentTimeMillis())
                    || !checkpointCourtMatches(context, job)) {
                throw new IOException("Esta descarga ya no se puede continuar. Inicia una nueva.");
            }
            // Same single-preparation rule as enqueue.
            if (!ACTIVE.isEmpty()) throw new IOException("Espera a que termine la descarga actual.");
            for (JSONObject current : readAllLocked(context)) {
                if (DocumentExportJobPolicy.preparing(current.optString("status"))) {
                    throw new IOException("Ya hay una descarga en preparacion.");
                }
            }
            DocumentExportReceiptStore.Receipt receipt = receipt(context, job, restoreGuard(context, job));
            // An existing receipt outcome refuses the resume so a finished run is not repeated.
            if (receipt.replayOrClaim() != null) {
                throw new IOException("Existe un recibo previo. No se repetira la entrega.");
            }
            try {
                // The old result is removed so a previous failure is not shown on the requeued
                // job.
                job.put("status", "queued").put("queueProcess", PROCESS).put("stage", "resume")
                        .put("message", "Continuando descarga; se reutilizaran los documentos conservados.");
                job.remove("result");
                writeLocked(context, job);
                receipt.releaseProcessClaim();
                // REPLACE is used so that a unique work item still left under this name is
                // replaced instead of kept.
                enqueuePreparation(context, jobId, true);
                scheduleExpiry(context, job);
                return queuedResult(job);
            } catch (Exception enqueueError) {
                // On failure the claim is cleared and the job returns to interrupted.
                receipt.clearClaimed();
                terminalLocked(context, job, "interrupted",
                        "No pude reiniciar la descarga. El progreso sigue conservado.", null);
                throw enqueueError;
            }
        }
    }

    private static JSONObject captureCourtIdentity(Context context, JSONObject request) throws Exception {
        JSONObject caseJson = request.getJSONObject("case");
        // Lower-cased source; anything other than the three listed values is derived from the case
        // URL instead.
        String source = caseJson.optString("source").toLowerCase(Locale.ROOT);
        if (!source.matches("pjn|mev|eje")) {
            source = PortalPolicy.sourceForUri(Uri.parse(caseJson.optString("url")));
        }
        CourtAccountsStore.Use use = CourtAccountsStore.captureIdentity(context, source);
        // Records the realm, account id and revision at enqueue; checkpointCourtMatches compares
        // them later.
        return new JSONObject().put("realm", source).put("accountId", use.accountId).put("revision", use.revision);
    }

    /** Jobs without a schema-1 checkpoint are not bound to a court account identity. */
    static boolean checkpointCourtMatches(Context context, JSONObject job) {
        if (job.optInt("checkpointSchema") != CHECKPOINT_SCHEMA_VERSION) return true;
        // A missing identity fails the match; a missing revision is read as -1.
        JSONObject identity = job.optJSONObject("checkpointCourtIdentity");
        return identity != null && CourtAccountsStore.identityMatches(
                context, identity.optString("realm"), identity.optString("accountId"),
                identity.optLong("revision", -1));
    }

    private static void scheduleClosedPreparationUsage(Context context, JSONObject job) throws Exception {
        // Only a job that cannot be resumed cancels its usage, so a resumable interrupted job
        // keeps it open.
        if (!DocumentExportResumePolicy.resumable(job, System.currentTimeMillis())) {
            DocumentExportUsage.schedule(context, copy(job), "cancel");
        }
    }

    private static void purgeCheckpoints(Context context, String jobId) {
        // Checkpoints live in a directory under filesDir, keyed by the job id's digest.
        DocumentExportCheckpoints.purge(new File(context.getFilesDir(), "pelbefen-export-checkpoints"),
                DocumentExportJobPolicy.digest(jobId));
    }

    static JSONObject prepareRetryRequest(Context context, JSONObject request, String jobId)
            throws Exception {
        synchronized (LOCK) {
            JSONObject job = readRequiredLocked(context, jobId);
            verifyOwner(context, job, request);
            JSONObject result = job.optJSONObject("result");
            // Only a completed job whose stored result counts as delivered can produce a retry
            // request.
            if (!"completed".equals(job.optString("status")) || result == null
                    || !DocumentExportJobPolicy.delivered(result.optBoolean("ok"),
                    result.optInt("saved"), result.optBoolean("shared"),
                    result.optBoolean("outcomeUnknown"))) {
                throw new IOException("El complemento solo esta disponible para una descarga parcial ya guardada o compartida.");
            }
            JSONObject original = job.getJSONObject("request");
            // Uses documents when the original had them, otherwise movements, and writes the retry
            // list back under the same key.
            JSONArray source = original.optJSONArray(original.has("documents") ? "documents" : "movements");
            JSONArray retry = retryMovements(source, result.optJSONArray("skipped"));
            if (retry.length() == 0) throw new IOException("No hay documentos omitidos para reintentar.");
            JSONObject copy = copy(original);
            copy.remove("documents");
            copy.remove("movements");
            copy.put(original.has("documents") ? "documents" : "movements", retry);
            // New random job id linked to its parent. maxDocuments equals the retry count, and
            // usage is not required, with any usage payload dropped.
            copy.put("jobId", "pdf-retry-" + UUID.randomUUID())
                    .put("maxDocuments", retry.length()).put("parentJobId", jobId)
                    .put("usageRequired", false).remove("usagePayload");
            // The digest covers the copied object's JSON text at that point, old fingerprint field
            // included, then replaces that field.
            copy.put("payloadFingerprint", DocumentExportJobPolicy.digest(copy.toString()));
            return copy;
        }
    }

    static JSONArray retryMovements(JSONArray documents, JSONArray skipped) throws Exception {
        JSONArray retry = new JSONArray();
        // A missing list on either side yields an empty result, which prepareRetryRequest reports
        // as nothing to retry.
        if (documents == null || skipped == null) return retry;
        // Keeps the source order, and the break below adds each source at most once.
        for (int position = 0; position < documents.length(); position++) {
            JSONObject source = documents.optJSONObject(position);
            if (source == null) continue;
            for (int omitted = 0; omitted < skipped.length(); omitted++) {
                JSONObject skip = skipped.optJSONObject(omitted);
                // Omissions with the "limit" code are not retried.
                if (skip == null || "limit".equals(skip.optString("code"))) continue;
                // The source id falls back to key, then movementKey; the skip id falls back to key
                // only.
                String sourceId = source.optString("id", source.optString("key", source.optString("movementKey", "")));
                String skipId = skip.optString("id", skip.optString("key", ""));
                // Match on equal non-empty ids. Failing that, when both ids are empty, both need
                // an index, equal index values and the same non-empty url. Example: {index:3,
                // url:"u"} matches a skip {index:3, url:"u"}.
                boolean sameIdentity = (!sourceId.isEmpty() && sourceId.equals(skipId)) || (sourceId.isEmpty()
                        && skipId.isEmpty() && source.has("index") && skip.has("index")
                        && source.optInt("index", -1) == skip.optInt("index", -2)
                        && !source.optString("url").isEmpty()
                        && source.optString("url").equals(skip.optString("url")));
                if (sameIdentity) {
                    JSONObject movement = copy(source);
                    int entryIndex = skip.optInt("entryIndex", -1);
                    int entryTotal = skip.optInt("entryTotal", 0);
                    // Entry position is copied only when it lies within the total. Example:
                    // entryIndex 2 of 5 is kept; 5 of 5 or -1 is dropped.
                    if (entryIndex >= 0 && entryIndex < entryTotal) {
                        movement.put("entryIndex", entryIndex).put("entryTotal", entryTotal);
                    }
                    retry.put(movement); break;
                }
            }
        }
        return retry;
    }

    /** Reconciles the stored jobs, then recovers pending usage reports. */
    static void reconcileOwner(Context context) {
        synchronized (LOCK) {
            // Reconcile errors are swallowed; usage recovery then runs outside LOCK.
            try { reconcileLocked(context.getApplicationContext()); } catch (Exception ignored) {}
        }
        DocumentExportUsage.recover(context.getApplicationContext());
    }

    static void expire(Context context, String jobId) {
        synchronized (LOCK) {
            try {
                JSONObject job = readRequiredLocked(context, jobId);
                restoreGuard(context, job);
                recoverJobLocked(context, job);
                // A job still delivering or preparing is not expired; it is checked again in one
                // hour.
                if ("delivering".equals(job.optString("status"))) {
                    scheduleExpiryAfter(context, job, TimeUnit.HOURS.toMillis(1));
                } else if (DocumentExportJobPolicy.preparing(job.optString("status"))) {
                    scheduleExpiryAfter(context, job, TimeUnit.HOURS.toMillis(1));
                } else if ("ready".equals(job.optString("status"))) scheduleExpiry(context, job);
            } catch (Exception ignored) {
                // Fall back to reconciling every stored job.
                reconcileOwner(context);
            }
        }
    }

    /** Interrupts running attempts and removes every stored export job with its files. */
    static void clearAll(Context context) {
        synchronized (LOCK) {
            // Every live attempt is flagged and its transfers aborted before the files are
            // removed.
            for (Attempt attempt : ACTIVE.values()) interrupt(attempt);
            try {
                // Every readable job is purged; errors are ignored.
                for (JSONObject job : readAllLocked(context)) purgeLocked(context, job);
            } catch (Exception ignored) {}
        }
    }

    static void interrupt(Attempt attempt) {
        // A null attempt is ignored. The flag is what finishAttempt checks to report the job as
        // interrupted.
        if (attempt != null) { attempt.interrupted = true; attempt.guard.abortPendingTransfers(); }
    }

    private static void reconcileLocked(Context context) throws Exception {
        for (JSONObject job : readAllLocked(context)) {
            // A job whose guard no longer restores is purged entirely, so jobs tied to another
            // account are removed on any reconcile.
            try { restoreGuard(context, job); } catch (Exception error) { purgeLocked(context, job); continue; }
            recoverJobLocked(context, job);
        }
    }

    private static void recoverJobLocked(Context context, JSONObject job) throws Exception {
        String status = job.optString("status");
        String jobId = job.optString("jobId");
        // Without a live attempt, kept checkpoints bound to a court account that changed
        // invalidate the job and fail it.
        if (!ACTIVE.containsKey(jobId) && DocumentExportResumePolicy.retainsAcquisitions(job,
                System.currentTimeMillis()) && !checkpointCourtMatches(context, job)) {
            job.put("checkpointInvalidated", true);
            terminalLocked(context, job, "failed", "La cuenta judicial cambio. Inicia una descarga nueva.", null);
            status = "failed";
        }
        // A preparing status with no live attempt in this process is orphaned: canceling becomes
        // canceled, anything else interrupted, and its files, receipt claim and usage are closed.
        if (DocumentExportJobPolicy.orphanedPreparation(status, ACTIVE.containsKey(jobId))) {
            terminalLocked(context, job, "canceling".equals(status) ? "canceled" : "interrupted",
                    "canceling".equals(status) ? "Descarga cancelada. No se guardo ningun archivo."
                            : "La descarga se interrumpio. No se guardo un archivo incompleto.", null);
            deleteArtifact(context, job);
            receipt(context, job, restoreGuard(context, job)).clearClaimed();
            scheduleClosedPreparationUsage(context, job);
        } else if ("queued".equals(status) && DocumentExportJobPolicy.expired(job.optLong("expiresAt"), System.currentTimeMillis())) {
            terminalLocked(context, job, "interrupted",
                    "Android no pudo iniciar esta descarga. Volve a intentarlo.", null);
            receipt(context, job, restoreGuard(context, job)).clearClaimed();
            DocumentExportUsage.schedule(context, copy(job), "cancel");
        } else if ("queued".equals(status) && !PROCESS.equals(job.optString("queueProcess"))) {
            // The job was queued by an earlier process; enqueue it again for this one.
            enqueuePreparation(context, jobId);
            scheduleExpiry(context, job);
            job.put("queueProcess", PROCESS);
            writeLocked(context, job);
        } else if ("delivering".equals(status) && !PROCESS.equals(job.optString("deliveryProcess"))) {
            DocumentExportReceiptStore.Receipt receipt = deliveryReceipt(context, job);
            JSONObject outcome = receipt.replayOrClaim();
            if (job.optBoolean("deliveryRepeat") && outcome != null
                    && (outcome.optBoolean("ok") || outcome.optBoolean("outcomeUnknown"))) {
                finishRedeliveryLocked(context, job, outcome);
            } else if (outcome != null && outcome.optBoolean("ok")) {
                terminalLocked(context, job, "completed", "La entrega anterior ya se realizo.", outcome);
                DocumentExportUsage.schedule(context, copy(job), "confirm");
            } else if (outcome != null && outcome.optBoolean("outcomeUnknown")) {
                terminalLocked(context, job, "failed",
                        "La entrega anterior pudo haberse realizado. Revisa tus archivos.", outcome);
            } else {
                // Nothing recorded: the job returns to ready, or completed for a repeat, and the
                // receipt's process claim is released.
                job.put("status", job.optBoolean("deliveryRepeat") ? "completed" : "ready")
                        .put("message", "Archivo listo. Toca Guardar o Compartir.");
                job.remove("deliveryToken");
                job.remove("deliveryProcess");
                job.remove("deliveryRepeat");
                job.remove("deliveryReceiptId");
                writeLocked(context, job);
                receipt.releaseProcessClaim();
            }
        }
        // Read again because the branches above may have changed the status.
        status = job.optString("status");
        // A ready job whose file is gone or past expiresAt becomes expired, with artifact, receipt
        // claim, usage and notification closed.
        if ("ready".equals(status) && (artifact(context, job) == null
                || DocumentExportJobPolicy.expired(job.optLong("expiresAt"), System.currentTimeMillis()))) {
            terminalLocked(context, job, "expired",
                    "El archivo temporal vencio o ya no esta disponible. Prepara una descarga nueva.", null);
            deleteArtifact(context, job);
            receipt(context, job, restoreGuard(context, job)).clearClaimed();
            DocumentExportUsage.schedule(context, copy(job), "cancel");
            DocumentExportNotifications.dismiss(context, jobId);
        } else if (DocumentExportJobPolicy.terminal(status)
                && DocumentExportJobPolicy.expired(job.optLong("expiresAt"), System.currentTimeMillis())) {
            deleteArtifact(context, job);
            if ("completed".equals(status) && job.optString("retentionReason").isEmpty()) {
                job.put("retentionReason", "expired");
                writeLocked(context, job);
            }
            // Terminal state is kept for a day after expiry, then purged.
            if (System.currentTimeMillis() - job.optLong("expiresAt")
                    >= TimeUnit.HOURS.toMillis(24)) {
                purgeLocked(context, job);
                return;
            }
        }
        status = job.optString("status");
        // A completed job not yet retention-checked gets its retention decided here.
        if ("completed".equals(status) && !job.optBoolean("retentionChecked")) {
            finalizeRetentionLocked(context, job);
        }
        JSONObject terminalResult = job.optJSONObject("result");
        boolean deliveryUnknown = terminalResult != null
                && terminalResult.optBoolean("outcomeUnknown");
        // Runs on every recovery pass, so the same usage action may be scheduled more than once
        // for one job.
        if ("completed".equals(status) && terminalResult != null
                && DocumentExportJobPolicy.delivered(terminalResult.optBoolean("ok"),
                terminalResult.optInt("saved"), terminalResult.optBoolean("shared"),
                deliveryUnknown)) {
            DocumentExportUsage.schedule(context, copy(job), "confirm");
        } else if (DocumentExportJobPolicy.terminal(status) && !"completed".equals(status)
                && !deliveryUnknown) {
            scheduleClosedPreparationUsage(context, job);
        }
        // Work files are removed for terminal jobs without a live attempt, and checkpoints once
        // they are no longer kept for resuming.
        if (DocumentExportJobPolicy.terminal(status) && !ACTIVE.containsKey(jobId)) cleanupWorkFiles(context, jobId);
        if (!ACTIVE.containsKey(jobId) && !DocumentExportResumePolicy.retainsAcquisitions(job, System.currentTimeMillis())) {
            purgeCheckpoints(context, jobId);
        }
    }

    static void notifyIfCurrent(Context context, JSONObject snapshot, Runnable action) {
        synchronized (LOCK) {
            try {
                JSONObject current = readRequiredLocked(context, snapshot.optString("jobId"));
                // writeLocked stamps updatedAt on every write, so any write since the snapshot was
                // taken stops the action.
                if (!current.optString("status").equals(snapshot.optString("status"))
                        || current.optLong("updatedAt") != snapshot.optLong("updatedAt")) return;
                // Hold the lock while the action runs so the job cannot change in between.
                restoreGuard(context, current).runWhileCurrent(context, action);
            } catch (Exception ignored) {
                // Account/session changed after asynchronous work finished.
            }
        }
    }

    private static void terminalLocked(Context context, JSONObject job, String status, String message,
                                       JSONObject result) throws Exception {
        // Messages are cut to 600 characters. A completed job resets retentionChecked so
        // finalizeRetentionLocked runs again.
        job.put("status", status).put("message", clean(message, 600));
        if ("completed".equals(status)) job.put("retentionChecked", false);
        if (DocumentExportRetentionPolicy.wasShared(job, result)) {
            job.put("sharedArtifact", true);
        }
        // A null result leaves any earlier result in place. The delivery claim fields are always
        // cleared.
        if (result != null) job.put("result", DocumentExportManager.publicResult(result));
        job.remove("deliveryToken");
        job.remove("deliveryProcess");
        writeLocked(context, job);
    }

    static JSONObject publicJob(Context context, JSONObject job) throws Exception {
        File artifact = artifact(context, job);
        // A missing artifact counts as size 0.
        return publicJob(job, artifact == null ? 0 : artifact.length(), System.currentTimeMillis());
    }

    /** Builds the WebView projection without filesystem or worker-lock side effects. */
    static JSONObject publicJob(JSONObject job) throws Exception {
        return publicJob(job, 0, System.currentTimeMillis());
    }

    static JSONObject publicJob(JSONObject job, long artifactBytes, long currentTime) throws Exception {
        JSONObject view = new JSONObject();
        // Only these fields are copied; the request and guard snapshot are never exposed in full.
        for (String key : new String[] {
                "jobId", "status", "percent", "message", "filename", "expiresAt",
                "createdAt", "updatedAt", "stage", "done", "total"
        }) {
            if (job.has(key)) view.put(key, job.get(key));
        }
        JSONObject request = job.optJSONObject("request");
        JSONObject caseJson = request == null ? null : request.optJSONObject("case");
        view.put("caseId", caseJson == null ? "" : caseJson.optString("id"));
        view.put("caseTitle", caseJson == null ? "Expediente"
                : clean(caseJson.optString("title", "Expediente"), 500));
        // title repeats caseTitle.
        view.put("title", view.getString("caseTitle"));
        view.put("source", caseJson == null ? "" : clean(caseJson.optString("source"), 12).toLowerCase(Locale.ROOT));
        view.put("portalUrl", DocumentExportRetentionPolicy.portalUrl(
                caseJson == null ? "" : caseJson.optString("url")));
        view.put("ephemeral", request != null && (request.optBoolean("ephemeralExport")
                || (caseJson != null && caseJson.optBoolean("ephemeralExport"))));
        view.put("artifactBytes", artifactBytes);
        // A job without the field reports true.
        view.put("retainAfterDelivery", job.optBoolean("retainAfterDelivery", true));
        view.put("available", DocumentExportRetentionPolicy.available(
                job.optString("status"), job.optLong("expiresAt"), currentTime, artifactBytes));
        view.put("canRedeliver", DocumentExportRetentionPolicy.redeliverable(
                job, currentTime, artifactBytes));
        view.put("deliveryOutcomeUnknown", job.optBoolean("redeliveryBlocked"));
        // A stored retentionReason wins. Otherwise it is expired when past expiresAt, missing when
        // the size is 0 or less, or empty. publicJob(job) passes size 0, so it reports missing
        // unless expired.
        view.put("retentionReason", job.optString("retentionReason",
                DocumentExportJobPolicy.expired(job.optLong("expiresAt"), currentTime)
                        ? "expired" : artifactBytes <= 0 ? "missing" : ""));
        view.put("progress", new JSONObject().put("percent", job.optInt("percent"))
                .put("done", job.optInt("done")).put("total", job.optInt("total"))
                .put("message", job.optString("message")));
        // Same condition cancel uses for a plain cancel: cancelable status or resumable job.
        view.put("canCancel", DocumentExportJobPolicy.cancelable(job.optString("status"))
                || DocumentExportResumePolicy.resumable(job, currentTime));
        view.put("canResume", DocumentExportResumePolicy.resumable(job, currentTime));
        JSONObject result = job.optJSONObject("result");
        // Falls back to the prepared result when no terminal result exists yet.
        if (result == null) result = job.optJSONObject("prepared");
        if (result != null) view.put("result", DocumentExportManager.publicResult(result));
        // Offered only for completed jobs with at least one skipped entry; the same value is also
        // published under a second key.
        view.put("canRetryOmitted", "completed".equals(job.optString("status")) && result != null
                && result.optJSONArray("skipped") != null && result.optJSONArray("skipped").length() > 0);
        view.put("canRetryOmissions", view.getBoolean("canRetryOmitted"));
        return view;
    }

    private static JSONObject queuedResult(JSONObject job) throws Exception {
        // saved is 0 because a queued job has delivered nothing.
        return new JSONObject().put("ok", true).put("queued", true)
                .put("jobId", job.optString("jobId")).put("status", job.optString("status"))
                .put("background", true).put("saved", 0);
    }

    private static JSONObject sanitizedRequest(JSONObject request) throws Exception {
        JSONObject safe = new JSONObject();
        // Whitelist of request keys; anything else the caller sent is dropped before storage.
        for (String key : new String[] {"jobId", "payloadFingerprint", "ownerBinding", "ownerId", "ownerEmail", "deviceId", "case", "documents", "movements", "maxDocuments", "outputMode", "deliveryMode", "usageRequired", "usagePayload", "parentJobId", "ephemeralExport"}) {
            if (request.has(key)) safe.put(key, request.get(key));
        }
        String jobId = safe.optString("jobId");
        // The receipt policy returns an empty value for an invalid job id or fingerprint, and
        // either one refuses the request.
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty() || DocumentExportReceiptPolicy.fingerprint(
                safe.optString("payloadFingerprint")).isEmpty()) {
            throw new IOException("La identidad de descarga no es valida.");
        }
        JSONArray documents = safe.optJSONArray(safe.has("documents") ? "documents" : "movements");
        // Example: 3 documents with maxDocuments 4 is refused, and so is maxDocuments 0 or an
        // empty list.
        if (documents == null || documents.length() == 0 || safe.optInt("maxDocuments") <= 0
                || safe.optInt("maxDocuments") > documents.length()) {
            throw new IOException("La seleccion de descarga no es valida.");
        }
        // Limit of 16 MiB on the UTF-8 JSON text, below the 20 MiB limit on stored state.
        if (safe.toString().getBytes(StandardCharsets.UTF_8).length > 16 * 1024 * 1024) {
            throw new IOException("La seleccion es demasiado grande. Descarga menos movimientos por vez.");
        }
        // Do not keep source item objects owned by the caller.
        return copy(safe);
    }

    private static void verifyOwner(Context context, JSONObject job, JSONObject request) throws IOException {
        // Compares the owner binding derived from the caller's request with the one from the
        // stored guard. A stored guard that does not restore also throws IOException.
        DocumentExportGuard expected = DocumentExportGuard.capture(context, request);
        DocumentExportGuard stored = restoreGuard(context, job);
        if (!expected.receiptOwnerBinding().equals(stored.receiptOwnerBinding())) {
            throw new IOException("La descarga pertenece a otra sesion.");
        }
    }

    private static DocumentExportGuard restoreGuard(Context context, JSONObject job) throws IOException {
        return DocumentExportGuard.restore(context, job.optJSONObject("guardSnapshot"));
    }

    private static DocumentExportReceiptStore.Receipt receipt(
            Context context, JSONObject job, DocumentExportGuard guard) throws Exception {
        // The start receipt is always keyed by the job id and fingerprint; getString throws when
        // either is missing.
        return DocumentExportReceiptStore.capture(context, guard, job.getString("jobId"),
                job.getJSONObject("request").getString("payloadFingerprint"));
    }

    private static boolean owns(JSONObject job, Attempt attempt) {
        // A null attempt never owns a job.
        return attempt != null && attempt.token.equals(job.optString("attemptToken"));
    }

    private static String workName(String jobId) {
        // Uses a digest instead of the raw id. The expiry timer appends "-expiry", so each job has
        // two separate unique work names.
        return "pelbefen-export-" + DocumentExportJobPolicy.digest(jobId);
    }

    private static String clean(String value, int max) {
        // Null becomes "". Example: a 700-character message keeps its first 600 characters.
        String text = value == null ? "" : value;
        return text.substring(0, Math.min(max, text.length()));
    }

    private static JSONObject copy(JSONObject source) throws Exception {
        // The round trip through JSON text gives a deep, independent copy; its cost grows with the
        // size of the job.
        return new JSONObject(source.toString());
    }

    private static File storeDirectory(Context context) throws IOException {
        File directory = new File(context.getApplicationContext().getFilesDir(), "pelbefen-export-jobs");
        // isDirectory is checked again after mkdirs fails, so a directory created at the same
        // moment by someone else still counts as success.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("No pude guardar el estado de la descarga.");
        }
        return directory;
    }

    private static File stateFile(Context context, String jobId) throws IOException {
        // Invalid ids are rejected before hashing. The scans accept only names of 64 lowercase hex
        // characters plus .json.
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) {
            throw new IOException("El identificador de descarga no es valido.");
        }
        return new File(storeDirectory(context), DocumentExportJobPolicy.digest(jobId) + ".json");
    }

    private static JSONObject readRequiredLocked(Context context, String jobId) throws Exception {
        JSONObject job = readLocked(context, jobId);
        if (job == null) throw new IOException("La descarga ya no esta disponible.");
        return job;
    }

    private static JSONObject readLocked(Context context, String jobId) throws Exception {
        File file = stateFile(context, jobId);
        // Present if either the main file or its AtomicFile backup exists, since AtomicFile can
        // restore from the backup.
        if (!file.exists() && !new File(file.getPath() + ".bak").exists()) return null;
        JSONObject job = readFile(file);
        // The stored content must carry the same job id as the name it was read under.
        if (!jobId.equals(job.optString("jobId"))) {
            throw new IOException("El estado de descarga no es valido.");
        }
        return job;
    }

    private static JSONObject readFile(File file) throws Exception {
        try (FileInputStream input = new AtomicFile(file).openRead();
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // Reads in 8 KiB chunks and stops as soon as the total would pass 20 MiB (20,971,520
            // bytes), so an oversized file is never fully buffered.
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) {
                if (output.size() + read > 20 * 1024 * 1024) {
                    throw new IOException("Estado de descarga demasiado grande.");
                }
                output.write(buffer, 0, read);
            }
            return new JSONObject(output.toString("UTF-8"));
        }
    }

    private static List<JSONObject> readAllLocked(Context context) throws Exception {
        List<JSONObject> result = new ArrayList<>();
        Set<String> canonicalNames = new HashSet<>();
        File[] files = storeDirectory(context).listFiles((dir, name) ->
                name.matches("[a-f0-9]{64}\\.json(?:\\.bak)?"));
        // A failed listing returns an empty list here, while whileAccountSwitchIdle throws
        // instead.
        if (files == null) return result;
        for (File file : files) {
            // Each job is read once through AtomicFile, whether its main file or only its backup exists.
            if (file.getName().endsWith(".bak")) {
                file = new File(file.getParentFile(),
                        file.getName().substring(0, file.getName().length() - 4));
            }
            if (!canonicalNames.add(file.getName())) continue;
            try {
                JSONObject job = readFile(file);
                // Entries whose stored job id fails validation are dropped.
                if (DocumentExportReceiptPolicy.jobId(job.optString("jobId")).isEmpty()) continue;
                result.add(job);
            } catch (Exception ignored) {
                // Unreadable state files are skipped.
            }
        }
        return result;
    }

    private static void writeLocked(Context context, JSONObject job) throws Exception {
        // Stamped before serializing, so every write changes updatedAt, which notifyIfCurrent
        // relies on.
        job.put("updatedAt", System.currentTimeMillis());
        byte[] bytes = job.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 20 * 1024 * 1024) {
            throw new IOException("Estado de descarga demasiado grande.");
        }
        // AtomicFile writes a new copy and commits it in finishWrite; failWrite abandons the
        // partial write and keeps the previous state.
        AtomicFile file = new AtomicFile(stateFile(context, job.getString("jobId")));
        FileOutputStream output = null;
        try {
            output = file.startWrite();
            output.write(bytes);
            file.finishWrite(output);
        } catch (Exception error) {
            if (output != null) file.failWrite(output);
            throw error;
        }
        // The panel cache, the revision and both listeners are updated only after the file is
        // committed; a failed write throws before reaching them.
        PANEL_ROWS.put(job.getString("jobId"), new MovementPanelExportProgress.Row(job));
        panelRevision++;
        MovementPanelActions.exportJobsChanged(context);
        PortalBrowserPlugin.emitDocumentExportJobsChanged();
    }

    private static File artifact(Context context, JSONObject job) {
        // Resolved from the prepared result; null when the job has none.
        return DocumentExportManager.preparedArtifact(context, job.optJSONObject("prepared"));
    }

    private static boolean ensureRetentionSpaceLocked(
            Context context, long additionalBytes, String protectedJobId) {
        try {
            // Maps each job's canonical artifact path to its job so the files found in the
            // directory can be attributed to jobs.
            List<JSONObject> jobs = readAllLocked(context);
            Map<String, JSONObject> ownerByPath = new LinkedHashMap<>();
            Map<String, JSONObject> jobById = new LinkedHashMap<>();
            for (JSONObject job : jobs) {
                File artifact = artifact(context, job);
                if (artifact != null) ownerByPath.put(artifact.getCanonicalPath(), job);
                jobById.put(job.optString("jobId"), job);
            }
            List<DocumentExportRetentionPolicy.Entry> entries = new ArrayList<>();
            File root = new File(context.getApplicationContext().getFilesDir(), "pelbefen-export-artifacts");
            File[] artifacts = root.listFiles();
            if (artifacts != null) for (File artifact : artifacts) {
                // Only regular files directly inside the artifact directory are counted; the
                // protected job's file is left out.
                if (!artifact.isFile() || !root.getCanonicalFile().equals(artifact.getCanonicalFile().getParentFile())) continue;
                JSONObject owner = ownerByPath.get(artifact.getCanonicalPath());
                if (owner != null && owner.optString("jobId").equals(protectedJobId)) continue;
                // Files with no owning job enter under their file name with eviction state from a
                // null owner and a timestamp of 0.
                entries.add(new DocumentExportRetentionPolicy.Entry(
                        owner == null ? artifact.getName() : owner.optString("jobId"),
                        DocumentExportRetentionPolicy.evictionState(owner, System.currentTimeMillis()),
                        artifact.length(), owner == null ? 0 : owner.optLong("readyAt", owner.optLong("createdAt"))));
            }
            // null means space cannot be made; otherwise the job ids to evict are returned.
            List<String> evictions = DocumentExportRetentionPolicy.evictions(entries, additionalBytes);
            if (evictions == null) return false;
            for (String jobId : evictions) {
                JSONObject owner = jobById.get(jobId);
                // An eviction naming a file with no owning job fails the whole call; earlier
                // evictions in the loop have already been written.
                if (owner == null) return false;
                File artifact = artifact(context, owner);
                // A file that cannot be deleted and still exists also fails the call.
                if (artifact != null && !artifact.delete() && artifact.exists()) return false;
                owner.put("retainAfterDelivery", false)
                        .put("retentionReason", "capacity")
                        .put("message", "El temporal se libero para hacer espacio. Los archivos guardados no se modificaron.");
                writeLocked(context, owner);
            }
            return true;
        } catch (Exception ignored) {
            // Any exception is treated as not enough space.
            return false;
        }
    }

    private static void finalizeRetentionLocked(Context context, JSONObject job) throws Exception {
        // Runs once per completed job; terminalLocked resets the flag to bring it back.
        if (!"completed".equals(job.optString("status")) || job.optBoolean("retentionChecked")) return;
        File artifact = artifact(context, job);
        // A shared file or a blocked redelivery keeps the file whatever the space, so it stays
        // available until it expires.
        boolean lifetimeObligation = DocumentExportRetentionPolicy.wasShared(job, null)
                || job.optBoolean("redeliveryBlocked");
        boolean retained = artifact != null && (lifetimeObligation || ensureRetentionSpaceLocked(
                context, artifact.length(), job.optString("jobId")));
        if (artifact != null && !retained) {
            try {
                deleteArtifactConfirmed(context, job);
                job.put("retentionReason", "capacity")
                        .put("message", "Archivo guardado. No se conservo otra copia temporal por el limite de espacio.");
            } catch (IOException ignored) {
                // Keep the file when its deletion cannot be confirmed.
                retained = true;
            }
        }
        // The outcome is recorded even when there is no artifact, in which case retained is false.
        job.put("retainAfterDelivery", retained).put("retentionChecked", true);
        writeLocked(context, job);
    }

    private static void deleteArtifact(Context context, JSONObject job) {
        // Best effort: deletes the recorded path plus both standard names under the artifact
        // directory, each only as a direct child of it.
        File primary = artifact(context, job);
        if (primary != null) primary.delete();
        String jobId = job.optString("jobId");
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) return;
        File root = new File(context.getApplicationContext().getFilesDir(), "pelbefen-export-artifacts");
        String digest = DocumentExportJobPolicy.digest(jobId);
        deleteExactChild(root, new File(root, digest + ".pdf"));
        deleteExactChild(root, new File(root, digest + ".zip"));
    }

    private static void deleteArtifactConfirmed(Context context, JSONObject job) throws IOException {
        // Unlike deleteArtifact, every deletion must be confirmed or it throws, and a child whose
        // canonical path leaves the directory is refused.
        DocumentExportRetentionPolicy.deleteConfirmed(artifact(context, job));
        String jobId = job.optString("jobId");
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) {
            throw new IOException("La identidad del archivo temporal no es valida.");
        }
        File root = new File(context.getApplicationContext().getFilesDir(), "pelbefen-export-artifacts")
                .getCanonicalFile();
        String digest = DocumentExportJobPolicy.digest(jobId);
        for (String extension : new String[] {".pdf", ".zip"}) {
            File child = new File(root, digest + extension).getCanonicalFile();
            if (!root.equals(child.getParentFile())) {
                throw new IOException("La ubicacion del archivo temporal no es valida.");
            }
            DocumentExportRetentionPolicy.deleteConfirmed(child);
        }
    }

    private static void cleanupWorkFiles(Context context, String jobId) {
        // Invalid ids do nothing.
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) return;
        String digest = DocumentExportJobPolicy.digest(jobId);
        File cache = context.getApplicationContext().getCacheDir();
        File temp = new File(cache, "pelbefen-pdf-export-job-" + digest);
        try {
            // The job's temporary tree is removed only if it resolves directly inside the cache
            // directory.
            if (cache.getCanonicalFile().equals(temp.getCanonicalFile().getParentFile())) {
                deleteBoundedTree(temp, temp.getCanonicalFile());
            }
        } catch (IOException ignored) {
            // A bad temporary path must not block cleanup of other jobs or state.
        }
        File downloads = new File(cache, "pelbefen-export-downloads");
        File download = new File(downloads, "job-" + digest);
        try {
            // The download tree must sit inside the downloads directory, which in turn must sit
            // inside the cache directory.
            if (cache.getCanonicalFile().equals(downloads.getCanonicalFile().getParentFile())
                    && downloads.getCanonicalFile().equals(download.getCanonicalFile().getParentFile())) {
                deleteBoundedTree(download, download.getCanonicalFile());
            }
        } catch (IOException ignored) {
            // Other terminal jobs must still be reconciled.
        }
        File root = new File(cache, "pelbefen-export-artifacts");
        deleteExactChild(root, new File(root, digest + ".pdf"));
        deleteExactChild(root, new File(root, digest + ".zip"));
    }

    private static void deleteExactChild(File root, File child) {
        try {
            // Deletes only when the child's canonical parent equals the canonical root, so a path
            // that resolves elsewhere through ".." or a link is left alone.
            if (root.getCanonicalFile().equals(child.getCanonicalFile().getParentFile())) child.delete();
        } catch (IOException ignored) {}
    }

    private static void deleteBoundedTree(File file, File root) throws IOException {
        File canonical = file.getCanonicalFile();
        // Anything resolving outside root is skipped. The separator in the prefix test keeps a
        // sibling such as "x2" from passing as inside "x".
        if (!canonical.equals(root) && !canonical.getPath().startsWith(root.getPath() + File.separator)) return;
        File[] children = file.isDirectory() ? file.listFiles() : null;
        // Children are removed before the directory itself.
        if (children != null) for (File child : children) deleteBoundedTree(child, root);
        file.delete();
    }

    private static File persistArtifact(
            Context context, String jobId, File source, DocumentExportGuard guard) throws Exception {
        File directory = new File(context.getApplicationContext().getFilesDir(), "pelbefen-export-artifacts");
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) {
            throw new IOException("No pude conservar el archivo preparado.");
        }
        // The destination is named by the job id's digest and keeps .zip when the source is a zip,
        // .pdf otherwise.
        File destination = new File(directory, DocumentExportJobPolicy.digest(jobId)
                + (source.getName().endsWith(".zip") ? ".zip" : ".pdf"));
        guard.verify(context);
        // An existing destination is refused, so a second finish cannot overwrite a prepared file.
        if (destination.exists()) throw new IOException("Ya existe un archivo preparado para esta descarga.");
        // A rename is used first. If it fails, the bytes are copied in 64 KiB chunks with a guard
        // check before each write and a sync to disk before the source is deleted.
        if (source.renameTo(destination)) {
            // Verify again after the rename and remove the file if the guard no longer holds.
            try { guard.verify(context); } catch (Exception error) { destination.delete(); throw error; }
            return destination;
        }
        boolean complete = false;
        try (FileInputStream input = new FileInputStream(source);
             FileOutputStream output = new FileOutputStream(destination)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                guard.verify(context);
                output.write(buffer, 0, read);
            }
            output.getFD().sync();
            guard.verify(context);
            complete = true;
        } finally {
            // A partial copy is deleted whenever the copy did not complete.
            if (!complete) destination.delete();
        }
        source.delete();
        return destination;
    }

    private static void scheduleExpiry(Context context, JSONObject job) throws Exception {
        // Delay at least one second. Example: an expiresAt already in the past schedules the run
        // 1000 ms from now.
        scheduleExpiryAfter(context, job, Math.max(1000,
                job.optLong("expiresAt") - System.currentTimeMillis()));
    }

    private static void enqueuePreparation(Context context, String jobId) throws Exception {
        enqueuePreparation(context, jobId, false);
    }

    private static void enqueuePreparation(Context context, String jobId, boolean replaceStarted) throws Exception {
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(DocumentExportWorker.class)
                .setInputData(new Data.Builder().putString(INPUT_JOB_ID, jobId).build())
                .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        // KEEP leaves an existing work item of the same name in place; resume passes REPLACE.
        // Waits up to 15 seconds for WorkManager's result, and a timeout throws to the caller.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(jobId),
                replaceStarted ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP, worker)
                .getResult().get(15, TimeUnit.SECONDS);
    }

    private static void scheduleExpiryAfter(Context context, JSONObject job, long delay) throws Exception {
        OneTimeWorkRequest worker = new OneTimeWorkRequest.Builder(DocumentExportWorker.class)
                .setInputData(new Data.Builder().putString(INPUT_JOB_ID, job.getString("jobId"))
                        .putBoolean(INPUT_EXPIRE, true).build())
                .setInitialDelay(delay, TimeUnit.MILLISECONDS).build();
        // REPLACE keeps a single expiry timer per job, each call replacing the previous one.
        // Unlike preparation, the result is not awaited.
        WorkManager.getInstance(context).enqueueUniqueWork(workName(job.getString("jobId"))
                + "-expiry", ExistingWorkPolicy.REPLACE, worker);
    }

    private static void purgeLocked(Context context, JSONObject job) throws Exception {
        String jobId = job.getString("jobId");
        Attempt attempt = ACTIVE.get(jobId);
        // Any live attempt is flagged and its transfers aborted before its files go.
        interrupt(attempt);
        // A resumable job cancels its usage only if its guard still restores.
        if (DocumentExportResumePolicy.resumable(job, System.currentTimeMillis())) {
            try {
                restoreGuard(context, job);
                DocumentExportUsage.schedule(context, copy(job), "cancel");
            } catch (Exception ignored) {
                // Without a valid guard no usage cancellation is scheduled.
            }
        }
        purgeCheckpoints(context, jobId);
        deleteArtifact(context, job);
        // An active attempt cleans up its own work files when it finishes.
        if (attempt == null) cleanupWorkFiles(context, jobId);
        // AtomicFile.delete removes both the state file and its backup. Both unique work items,
        // the notification and the cached row are then removed.
        new AtomicFile(stateFile(context, jobId)).delete();
        WorkManager.getInstance(context).cancelUniqueWork(workName(jobId));
        WorkManager.getInstance(context).cancelUniqueWork(workName(jobId) + "-expiry");
        DocumentExportNotifications.dismiss(context, jobId);
        PANEL_ROWS.remove(jobId);
        panelRevision++;
        MovementPanelActions.exportJobsChanged(context);
        PortalBrowserPlugin.emitDocumentExportJobsChanged();
    }

    private static void pruneTerminalLocked(Context context, List<JSONObject> jobs) throws Exception {
        // Sorts the caller's list in place, oldest first.
        jobs.sort(Comparator.comparingLong(job -> job.optLong("createdAt")));
        int active = jobs.size();
        for (JSONObject job : jobs) {
            // Stops once fewer than 20 jobs remain. Example: 22 jobs prune at most 3 (22, 21, 20
            // each remove one), leaving 19.
            if (active < 20) break;
            if (!DocumentExportRetentionPolicy.prunable(
                    job, artifact(context, job) != null, System.currentTimeMillis())) continue;
            // A job whose artifact deletion cannot be confirmed is skipped rather than purged.
            try { deleteArtifactConfirmed(context, job); } catch (IOException error) { continue; }
            purgeLocked(context, job);
            active--;
        }
    }

    static final class Attempt {
        /**
         * Written into attemptToken; owns compares against it.
         */
        final String token = UUID.randomUUID().toString();
        /**
         * Volatile so a flag set by interrupt is seen by the thread finishing the attempt.
         */
        volatile boolean interrupted;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
        final JSONObject job;
        /**
         * Guarded by the attempt's own monitor in progress, not by LOCK.
         */
        long lastProgressAt;
        String lastProgressStage = "";
        Attempt(DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, JSONObject job) {
            this.guard = guard; this.receipt = receipt; this.job = job;
        }
    }

    static final class PanelSnapshot {
        /**
         * panelRevision at capture; publishing needs it unchanged.
         */
        final long revision;
        /**
         * owner is the panel id and epoch its generation, used for the fallback binding fence.
         */
        final String owner, caseId;
        final long epoch;
        final MovementPanelExportProgress.Model model;
        /**
         * Guard of the selected row, or null when nothing was selected.
         */
        final DocumentExportGuard guard;

        PanelSnapshot(long revision, String owner, long epoch, String caseId,
                      MovementPanelExportProgress.Model model,
                      DocumentExportGuard guard) {
            this.revision = revision; this.owner = owner; this.epoch = epoch;
            this.caseId = caseId; this.model = model; this.guard = guard;
        }
    }

}
