/*
 * Links a coordinated scan job to its leases, both in memory (ACTIVE, keyed by job id) and in
 * private preferences, where each job id maps to one JSON record holding owner, runId, mode,
 * leases, loginSources, a preempted flag and commit contexts. attach must run first; until then
 * every other entry point does nothing for the job. While the job runs, progress hands counters to
 * the single DELIVERY thread, which sends them through the job's outbox and applies any control
 * found in the returned run snapshot; refreshCommands, applyRunResponse and localControl deliver
 * controls by other paths. When the job ends, terminalSyncPending turns each stored lease into a
 * commit context or releases it, and enqueues the cloud worker. The worker side reads the contexts
 * with contextsForJob and drops them with acknowledgeCloudCommitted. Where both locks are held,
 * this class's lock is taken before ScanResultStore.class.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Ties a local scan job to the coordination leases it runs under: reports progress through the
 * progress outbox, applies remote controls, and keeps the per-source commit contexts (lease token,
 * counts and outcome) that the cloud commit needs once the job ends. Attached jobs live in memory;
 * leases and contexts are also kept in private preferences so a later process can commit them.
 */
final class ScanCoordinationRuntime {
    /**
     * Preferences file holding one JSON string per job id; record() and save() are its only
     * readers and writers.
     */
    private static final String PREFS = "pelbefen_scan_coordination_runtime_v1";
    /**
     * Jobs attached in this process, keyed by job id. The map is lost when the process dies, which
     * is why leases and contexts are also saved to preferences. It is concurrent because the
     * delivery thread reads it while callers attach and clear jobs.
     */
    private static final ConcurrentHashMap<String, Attached> ACTIVE = new ConcurrentHashMap<>();
    /** One thread delivers progress, so events of a job reach the server in order. */
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "pelbefen-coordination-progress");
        // A daemon thread does not hold the VM open when only delivery work is left.
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Per-job state kept while attached: the fixed preparation, the aggregated run snapshots used
     * for the shared notification, and an outbox.
     */
    private static final class Attached {
        final ScanCoordinationManager.Preparation preparation;
        final ScanGlobalNotificationProgress progress = new ScanGlobalNotificationProgress();
        /**
         * Assigned and used only inside deliver, which runs on the single DELIVERY thread, so it
         * needs no lock.
         */
        ScanCoordinationOutbox outbox;

        Attached(ScanCoordinationManager.Preparation preparation) {
            this.preparation = preparation;
        }

        /**
         * Linear search by exact source string; callers pass the value of
         * ScanCoordinationPolicy.source. Null means the job holds no lease for that source.
         */
        ScanCoordinationManager.Lease lease(String source) {
            for (ScanCoordinationManager.Lease lease : preparation.leases) {
                if (lease.source.equals(source)) return lease;
            }
            return null;
        }
    }

    /**
     * Static helpers only; no instances.
     */
    private ScanCoordinationRuntime() {}

    /**
     * Binds the job to the preparation's leases and records the run, lease epochs, partial
     * checkpoint capabilities and novelty commit on the job.
     */
    static void attach(Context context, String jobId, ScanCoordinationManager.Preparation preparation)
            throws Exception {
        // A missing job id or a preparation without a run leaves the job unattached, so later
        // calls for it return early.
        if (jobId == null || jobId.isEmpty() || preparation == null || !preparation.hasRun()) return;
        Context app = context.getApplicationContext();
        Attached attached = new Attached(preparation);
        // Seeds the aggregated progress with the preparation's run so globalNotification has a
        // state before the first delivery answers.
        attached.progress.accept(preparation.runId, preparation.run, null);
        // The job is read, changed and written under ScanResultStore.class, the same lock
        // applyCommands and terminalSyncPending use, so concurrent job updates are not lost.
        synchronized (ScanResultStore.class) {
            JSONObject job = ScanResultStore.readJob(app, jobId);
            // Epochs stored by an earlier attach are kept; a source leased again gets its new
            // epoch.
            JSONObject epochs = job.optJSONObject("coordinationLeaseEpochs");
            if (epochs == null) epochs = new JSONObject();
            JSONObject capabilities = job.optJSONObject(ScanPartialCheckpoint.CAPS);
            if (capabilities == null) capabilities = new JSONObject();
            for (ScanCoordinationManager.Lease lease : preparation.leases) {
                epochs.put(lease.source, lease.epoch);
                // Only leases that allow partial checkpoints get a capability entry; commitContext
                // freezes a checkpoint only for such leases.
                if (lease.partialCheckpoint) {
                    capabilities.put(lease.source, new JSONObject()
                            .put("catalogDigest", lease.catalogDigest)
                            .put("leaseEpoch", lease.epoch));
                }
            }
            job.put("coordinationRunId", preparation.runId)
                    .put("coordinationMode", preparation.mode)
                    .put("coordinationLeaseEpochs", epochs);
            // The run, or a task of a source the job leased, that carries novelty_commit_v1
            // accepts novelty commits.
            boolean novelty = preparation.run.optBoolean("novelty_commit_v1", false);
            JSONArray tasks = preparation.run.optJSONArray("tasks");
            for (int i = 0; tasks != null && i < tasks.length(); i++) {
                JSONObject task = tasks.optJSONObject(i);
                // Because epochs also holds sources from earlier attaches, a flagged task counts
                // if its source was leased by any attach of this job. Example: a task for source X
                // with the flag and X in epochs turns novelty on.
                novelty |= task != null && task.optBoolean("novelty_commit_v1", false)
                        && epochs.has(ScanCoordinationPolicy.source(task.optString("source")));
            }
            if (novelty) job.put(ScanCommitNovelty.FLAG, true);
            // The capabilities key is written only when at least one entry exists.
            if (capabilities.length() > 0) job.put(ScanPartialCheckpoint.CAPS, capabilities);
            ScanParticipationPolicy.persist(job, preparation.run,
                    ScanCoordinationManager.deviceIdSnapshot(app));
            ScanResultStore.updateJob(app, job);
        }
        // The preference record is updated under this class's lock, separately from the job update
        // above, so the two writes are not atomic together.
        synchronized (ScanCoordinationRuntime.class) {
            JSONObject record = record(app, jobId);
            JSONObject leases = record.optJSONObject("leases");
            // Leases stored for another run are discarded; for the same run, stored leases of
            // sources not in this preparation are kept. Example: stored run r1 with {A}, new
            // preparation r1 with B gives {A, B}; preparation r2 with B gives {B}.
            if (leases == null || !preparation.runId.equals(record.optString("runId"))) {
                leases = new JSONObject();
            }
            for (ScanCoordinationManager.Lease lease : preparation.leases) {
                leases.put(lease.source, lease.toJson());
            }
            // The owner is stored so contextsForJob hands contexts back only to the same active
            // owner.
            record.put("owner", AutoScanManager.activeOwnerKeySnapshot(app))
                    .put("runId", preparation.runId)
                    .put("mode", preparation.mode)
                    .put("leases", leases);
            save(app, jobId, record);
        }
        // The job joins ACTIVE only after both writes succeed; if either throws, the exception
        // reaches the caller and the job stays unattached.
        ACTIVE.put(jobId, attached);
    }

    /** Forgets the in-memory binding; stored leases and contexts stay for the commit. */
    static void clear(String jobId) {
        // The stored record is untouched, so terminalSyncPending and the commit can still use it.
        if (jobId != null) ACTIVE.remove(jobId);
    }

    /** Adds the run identity to an event of an attached job. */
    static JSONObject decorate(String jobId, JSONObject event) {
        Attached attached = jobId == null ? null : ACTIVE.get(jobId);
        // Events of unattached jobs are returned unchanged; attached ones are changed in place and
        // the same object is returned.
        if (attached == null || event == null) return event;
        try {
            event.put("coordinationRunId", attached.preparation.runId)
                    .put("coordinationMode", attached.preparation.mode)
                    .put("coordinationSources", attached.preparation.claimedSources());
        } catch (Exception ignored) {}
        return event;
    }

    /**
     * Queues the job's counters for the event's source in the progress outbox and delivers them
     * in the background, applying any control the answer carries.
     */
    static void progress(Context context, String jobId, JSONObject job, JSONObject event) {
        Attached attached = jobId == null ? null : ACTIVE.get(jobId);
        if (attached == null || job == null || event == null) return;
        String source = ScanCoordinationPolicy.source(event.optString("source"));
        ScanCoordinationManager.Lease lease = attached.lease(source);
        // Only sources with a lease not already waiting for sync report progress.
        if (lease == null || lease.syncPending) return;
        JSONObject counts;
        try {
            counts = counts(job, source);
        } catch (Exception unreadable) {
            return;
        }
        // The position is processed + 1 capped at the lease total. Example: total 10 and processed
        // 3 gives 4; processed 10 gives 10. The case ref uses only the event's
        // coordinationPrivateId.
        ScanCoordinationPolicy.Progress progress = new ScanCoordinationPolicy.Progress(
                lease.total,
                counts.optInt("processed"),
                counts.optInt("novelty"),
                counts.optInt("movements"),
                counts.optInt("errors"),
                Math.min(lease.total, counts.optInt("processed") + 1),
                ScanCoordinationPolicy.createCaseRef(lease.caseRefSalt,
                        event.optString("coordinationPrivateId")));
        // The application context is captured so the queued task does not hold a shorter-lived
        // context.
        Context app = context.getApplicationContext();
        // The time is taken on the caller's thread, so it records when the event happened rather
        // than when the delivery thread got to it.
        long observedAt = System.currentTimeMillis();
        try {
            // A rejected task is dropped; since offer runs inside deliver, this report is never
            // queued.
            DELIVERY.execute(() -> deliver(app, jobId, attached, lease, progress, observedAt));
        } catch (RuntimeException ignored) {}
    }

    /**
     * Runs only on DELIVERY, one task at a time, so sends for a job cannot overlap or reorder.
     */
    private static void deliver(Context app, String jobId, Attached attached,
                                ScanCoordinationManager.Lease lease,
                                ScanCoordinationPolicy.Progress progress, long observedAt) {
        // Holds the event claimed but not yet acknowledged, so the catch block can hand it back;
        // it is reset after each acknowledgement.
        ScanCoordinationOutbox.Event event = null;
        try {
            ScanCoordinationClient.Credentials credentials = ScanCoordinationManager.credentials(app);
            // The outbox is created on first delivery with the active owner and the device id of
            // the credentials.
            if (attached.outbox == null) {
                attached.outbox = new ScanCoordinationOutbox(
                        app, AutoScanManager.activeOwnerKeySnapshot(app), credentials.deviceId);
            }
            // Bound before every offer because one job may hold several leases and each report
            // belongs to one run, source and epoch.
            attached.outbox.bind(lease.runId, lease.source, lease.epoch);
            attached.outbox.offer(progress, observedAt);
            // Drains the outbox one claimed event at a time until none is left or a send fails.
            while ((event = attached.outbox.claimNextForSend()) != null) {
                ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(
                        credentials, ScanCoordinationClient.progressTaskRequest(lease.runId,
                                lease.source, ScanCoordinationOutbox.deliveryBody(event, lease.token)));
                // On an unsuccessful answer the event is handed back and delivery stops; queued
                // events wait for the next progress call.
                if (!response.isSuccessful()) {
                    attached.outbox.retry(event.seq);
                    return;
                }
                // The server's acknowledged_seq is used when present, otherwise the sequence just
                // sent.
                attached.outbox.acknowledge(response.payload.optLong("acknowledged_seq", event.seq));
                event = null;
                JSONObject run = response.payload.optJSONObject("run");
                // Only a snapshot of the lease's own run updates progress and applies controls.
                if (run != null && lease.runId.equals(run.optString("id"))) {
                    attached.progress.accept(lease.runId, run, null);
                    applyCommands(app, jobId, attached, run);
                }
            }
        } catch (Exception failed) {
            // If an exception occurs after a claim, the claimed event is returned; failures before
            // any claim, such as reading credentials, are dropped.
            if (event != null && attached.outbox != null) {
                try { attached.outbox.retry(event.seq); } catch (RuntimeException ignored) {}
            }
        }
    }

    /** Reads the run and applies a pending control to the job. */
    static void refreshCommands(Context context, String jobId, JSONObject job) {
        Attached attached = jobId == null ? null : ACTIVE.get(jobId);
        // Only attached jobs poll the run.
        if (attached == null) return;
        Context app = context.getApplicationContext();
        try {
            ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(
                    ScanCoordinationManager.credentials(app),
                    ScanCoordinationClient.runRequest(attached.preparation.runId));
            JSONObject run = response.payload.optJSONObject("run");
            // An unsuccessful answer, a missing run or a snapshot of another run changes nothing.
            if (!response.isSuccessful() || run == null
                    || !attached.preparation.runId.equals(run.optString("id"))) return;
            attached.progress.accept(attached.preparation.runId, run, null);
            applyCommands(app, jobId, attached, run);
        } catch (Exception ignored) {}
    }

    /** Applies a run snapshot from any response to the jobs attached to that run. */
    static void applyRunResponse(Context context, JSONObject run) {
        // Snapshots without an id cannot be matched to a run.
        if (run == null || run.optString("id").isEmpty()) return;
        Context app = context.getApplicationContext();
        // Each matching job is handled separately; a failure for one job does not stop the others.
        for (Map.Entry<String, Attached> entry : ACTIVE.entrySet()) {
            Attached attached = entry.getValue();
            if (!attached.preparation.runId.equals(run.optString("id"))) continue;
            attached.progress.accept(attached.preparation.runId, run, null);
            try { applyCommands(app, entry.getKey(), attached, run); } catch (Exception ignored) {}
        }
    }

    /**
     * A control applies once, by sequence. A running controller is told directly; a job that is
     * not running is marked paused or canceled so its worker stops before reading.
     */
    private static void applyCommands(Context app, String jobId, Attached attached, JSONObject run)
            throws Exception {
        // A missing command reads as empty and a missing sequence as 0.
        String command = run.optString("command", "");
        long sequence = run.optLong("command_seq", 0L);
        synchronized (ScanResultStore.class) {
            JSONObject job = ScanResultStore.readJob(app, jobId);
            JSONArray cases = job.optJSONArray("cases");
            int index = job.optInt("index", 0);
            // The current case is cases[index], the next case to be read.
            JSONObject current = cases == null ? null : cases.optJSONObject(index);
            String source = current == null ? "" : ScanCoordinationPolicy.source(current.optString("source"));
            ScanCoordinationManager.Lease lease = attached.lease(source);
            // Counts the current case's 1-based position among cases of its source up to index.
            // Example: sources A, B, A, A with index 2 gives source A and ordinal 2.
            int ordinal = 0;
            for (int i = 0; cases != null && i <= index && i < cases.length(); i++) {
                JSONObject item = cases.optJSONObject(i);
                if (item != null && source.equals(ScanCoordinationPolicy.source(item.optString("source")))) ordinal++;
            }
            // The ref is empty when there is no current case or the job holds no lease for its
            // source.
            String caseRef = current == null || lease == null ? ""
                    : ScanCoordinationPolicy.createCaseRef(lease.caseRefSalt, current.optString(
                            "coordinationPrivateId", current.optString("id", "")));
            // appliesCommand compares the command's sequence, source, ordinal and case ref with
            // the stored sequence and the current case; a false answer leaves the job untouched.
            if (!ScanCoordinationPolicy.appliesCommand(command, sequence,
                    job.optLong("coordinationCommandSeq", 0L), run.optString("command_source"), source,
                    run.optInt("command_ordinal", 0), ordinal, run.optString("command_case_ref"), caseRef)) {
                return;
            }
            // The sequence is stored with the job, so a later snapshot carrying the same control
            // is checked against it.
            job.put("coordinationCommandSeq", sequence);
            // Status is written only when no controller is active; an active controller is told
            // below instead.
            boolean active = HiddenPortalScanController.isActive(jobId);
            // A job already paused is not rewritten.
            if (!active && "pause".equals(command) && !"paused".equals(job.optString("status"))) {
                job.put("status", "paused");
            } else if (!active && "cancel".equals(command)) {
                job.put("canceled", true);
            }
            ScanResultStore.updateJob(app, job);
        }
        // The controller calls run after the job is saved and outside the store lock, whatever the
        // active check found.
        if ("pause".equals(command)) {
            HiddenPortalScanController.pauseRemote(jobId);
        } else if ("cancel".equals(command)) {
            // Jobs whose id starts with manual- are canceled through ManualScanManager; others
            // through the controller.
            if (jobId.startsWith("manual-")) ManualScanManager.cancelCoordinated(app);
            else HiddenPortalScanController.cancel(jobId);
        } else if ("skip".equals(command)) {
            HiddenPortalScanController.skipCurrentRemote(jobId);
        }
    }

    /** Applies the user's own control at once to the local jobs of the run. */
    static void localControl(Context context, String runId, String command) {
        // Unlike applyCommands, this checks no sequence and writes nothing to the job; every
        // attached job of the run is told at once.
        for (Map.Entry<String, Attached> entry : ACTIVE.entrySet()) {
            if (!entry.getValue().preparation.runId.equals(runId)) continue;
            String jobId = entry.getKey();
            if ("pause".equals(command)) HiddenPortalScanController.pauseRemote(jobId);
            else if ("cancel".equals(command) && jobId.startsWith("manual-"))
                ManualScanManager.cancelCoordinated(context);
            else if ("cancel".equals(command)) HiddenPortalScanController.cancel(jobId);
            else if ("skip".equals(command)) HiddenPortalScanController.skipCurrentRemote(jobId);
        }
    }

    /** Shared multi-device progress for an attached job, or null. */
    static ManualScanNotificationPolicy.State globalNotification(Context context, String jobId) {
        Attached attached = jobId == null ? null : ACTIVE.get(jobId);
        // The state is built from the aggregated run snapshots with the current device id.
        return attached == null ? null
                : attached.progress.state(ScanCoordinationManager.deviceIdSnapshot(context));
    }

    /** A coordinated job may log in on its own only for a source it holds a scan lease for. */
    static boolean mayRecoverVoluntaryLogin(Context context, JSONObject job, String source) {
        // The job id is taken from the job's own jobId field.
        Attached attached = job == null ? null : ACTIVE.get(job.optString("jobId", ""));
        ScanCoordinationManager.Lease lease = attached == null ? null
                : attached.lease(ScanCoordinationPolicy.source(source));
        // A lease already waiting for sync does not allow a login.
        return lease != null && !lease.syncPending;
    }

    /**
     * Gives back a source that needs a login. Without anything read for it the lease is released
     * now; otherwise it is kept so the terminal sync can commit what was read.
     */
    static void releaseLoginSource(Context context, String jobId, String source) {
        String normalized = ScanCoordinationPolicy.source(source);
        // Empty sources are ignored.
        if (jobId == null || normalized.isEmpty()) return;
        Context app = context.getApplicationContext();
        try {
            ScanCoordinationManager.Lease lease;
            synchronized (ScanCoordinationRuntime.class) {
                JSONObject record = record(app, jobId);
                JSONObject leases = record.optJSONObject("leases");
                JSONObject stored = leases == null ? null : leases.optJSONObject(normalized);
                // Nothing stored for the source means nothing to release.
                if (stored == null) return;
                lease = ScanCoordinationManager.Lease.fromJson(stored);
                JSONObject job = ScanResultStore.readJob(app, jobId);
                // Once anything of the source is read, the lease is kept and the source noted in
                // loginSources; terminalSyncPending uses that list to release with login_required
                // if no context can be built.
                if (counts(job, normalized).optInt("processed") > 0) {
                    JSONArray login = record.optJSONArray("loginSources");
                    if (login == null) login = new JSONArray();
                    // A source can be listed more than once; terminalSyncPending reads the list
                    // into a set.
                    login.put(normalized);
                    save(app, jobId, record.put("loginSources", login));
                    return;
                }
                // The lease is removed and saved before release, and release runs outside the lock
                // so the call does not hold it.
                leases.remove(normalized);
                save(app, jobId, record);
            }
            ScanCoordinationManager.releaseLease(app, null, lease, "login_required");
        } catch (Exception ignored) {}
    }

    /** Keeps the job's leases stored without releasing them, for the run that took priority. */
    static void preservePreempted(Context context, String jobId) {
        if (jobId == null) return;
        Context app = context.getApplicationContext();
        synchronized (ScanCoordinationRuntime.class) {
            JSONObject record = record(app, jobId);
            // Only a record that has leases is marked.
            if (record.optJSONObject("leases") == null) return;
            try { save(app, jobId, record.put("preempted", true)); } catch (Exception ignored) {}
        }
    }

    /**
     * Builds the commit context of every leased source the job read: complete sources carry their
     * outcome, partially read ones freeze a checkpoint when the lease allows it. Sources that can
     * carry neither are released. The job is then marked for cloud sync.
     */
    static void terminalSyncPending(Context context, String jobId, JSONObject job, JSONObject summary) {
        if (jobId == null || jobId.isEmpty()) return;
        Context app = context.getApplicationContext();
        // Leases to release are collected under the locks and released only after both are let go.
        List<ScanCoordinationManager.Lease> released = new ArrayList<>();
        Set<String> login = new HashSet<>();
        boolean pending = false;
        try {
            synchronized (ScanCoordinationRuntime.class) {
                JSONObject record = record(app, jobId);
                JSONObject leases = record.optJSONObject("leases");
                // With no stored leases there is nothing to commit or release, and no worker is
                // enqueued.
                if (leases == null || leases.length() == 0) return;
                JSONArray loginSources = record.optJSONArray("loginSources");
                for (int i = 0; loginSources != null && i < loginSources.length(); i++) {
                    login.add(loginSources.optString(i));
                }
                // A login-required ending adds the summary's login source, falling back to its
                // source, to the set of sources released with login_required.
                if (summary != null && "login-required".equals(summary.optString("status"))) {
                    login.add(ScanCoordinationPolicy.source(summary.optString("loginSource",
                            summary.optString("source"))));
                }
                JSONObject contexts = record.optJSONObject("contexts");
                // Contexts from earlier calls are kept; a source processed again overwrites its
                // entry.
                if (contexts == null) contexts = new JSONObject();
                // Nested lock order: this class, then ScanResultStore.class.
                synchronized (ScanResultStore.class) {
                    JSONObject current;
                    try { current = ScanResultStore.readJob(app, jobId); }
                    catch (Exception missing) { current = job; }
                    if (current == null) return;
                    JSONArray sources = new JSONArray();
                    Iterator<String> keys = leases.keys();
                    while (keys.hasNext()) {
                        ScanCoordinationManager.Lease lease =
                                ScanCoordinationManager.Lease.fromJson(leases.getJSONObject(keys.next()));
                        JSONObject commit = commitContext(current, lease);
                        // A lease without a context is removed from the leases object and queued
                        // for release.
                        if (commit == null) {
                            released.add(lease);
                            keys.remove();
                            continue;
                        }
                        contexts.put(lease.source, commit);
                        sources.put(lease.source);
                    }
                    // The job is marked and the worker enqueued only when at least one source has
                    // a context.
                    pending = sources.length() > 0;
                    if (pending) {
                        current.put("coordinationSyncPending", true)
                                .put("coordinationPendingSources", sources);
                        ScanResultStore.updateJob(app, current);
                    }
                }
                // The record keeps only leases that got a context, plus every context.
                save(app, jobId, record.put("leases", leases).put("contexts", contexts));
            }
        } catch (Exception ignored) {}
        for (ScanCoordinationManager.Lease lease : released) {
            ScanCoordinationManager.releaseLease(app, null, lease,
                    login.contains(lease.source) ? "login_required" : "transient_failure");
        }
        if (pending) ScanCloudCommitWorker.enqueue(app);
    }

    /**
     * Returns null when nothing of the source was read, the outcome cannot be built, or a partial
     * read has no checkpoint permission; terminalSyncPending then releases the lease.
     */
    private static JSONObject commitContext(JSONObject job, ScanCoordinationManager.Lease lease) {
        try {
            JSONObject counts = counts(job, lease.source);
            int processed = counts.optInt("processed");
            if (processed <= 0) return null;
            // Complete only when processed reaches both the lease total and the job's count of
            // source cases. Example: lease total 5, job total 5, processed 5 is complete;
            // processed 3 is partial.
            if (processed >= lease.total && processed >= counts.optInt("total")) {
                JSONObject result = outcomeManifest(job, lease.source, lease.caseRefSalt);
                // A case without a usable ref makes the outcome null, so no full context is built.
                if (result == null) return null;
                JSONObject commit = new JSONObject()
                        .put("runId", lease.runId)
                        .put("source", lease.source)
                        .put("leaseToken", lease.token)
                        .put("leaseEpoch", lease.epoch)
                        .put("counts", counts)
                        .put("result", result)
                        .put("outcomeDigest", outcomeDigest(result));
                // The novelty flag set by attach is carried into the context.
                if (ScanCommitNovelty.enabled(job)) commit.put("noveltyCommitV1", true);
                return commit;
            }
            if (!lease.partialCheckpoint) return null;
            JSONObject checkpoint = ScanPartialCheckpoint.freeze(
                    job, lease.source, lease.caseRefSalt, lease.epoch, lease.total);
            // The checkpoint is copied through its text so adding runId and the token does not
            // change the object freeze returned.
            return checkpoint == null ? null : new JSONObject(checkpoint.toString())
                    .put("runId", lease.runId)
                    .put("leaseToken", lease.token);
        } catch (Exception failed) {
            return null;
        }
    }

    /** Drops the stored contexts and leases of the committed sources. */
    static void acknowledgeCloudCommitted(Context context, String jobId, JSONArray sources)
            throws Exception {
        // Null input changes nothing.
        if (jobId == null || sources == null) return;
        Context app = context.getApplicationContext();
        synchronized (ScanCoordinationRuntime.class) {
            JSONObject record = record(app, jobId);
            JSONObject contexts = record.optJSONObject("contexts");
            JSONObject leases = record.optJSONObject("leases");
            for (int i = 0; i < sources.length(); i++) {
                // Sources go through ScanCoordinationPolicy.source before removal, matching how
                // keys were stored.
                String source = ScanCoordinationPolicy.source(sources.optString(i));
                if (contexts != null) contexts.remove(source);
                if (leases != null) leases.remove(source);
            }
            // When neither contexts nor leases remain, the whole record, owner and runId included,
            // is deleted.
            if ((contexts == null || contexts.length() == 0) && (leases == null || leases.length() == 0)) {
                prefs(app).edit().remove(jobId).commit();
            } else {
                save(app, jobId, record);
            }
        }
    }

    /** The job's stored commit contexts, only for the active owner. */
    static JSONObject contextsForJob(Context context, String jobId) throws Exception {
        Context app = context.getApplicationContext();
        JSONArray out = new JSONArray();
        synchronized (ScanCoordinationRuntime.class) {
            JSONObject record = record(app, jobId);
            JSONObject contexts = record.optJSONObject("contexts");
            // A record of another owner yields an empty contexts array rather than an error.
            if (contexts != null && record.optString("owner").equals(
                    AutoScanManager.activeOwnerKeySnapshot(app))) {
                Iterator<String> keys = contexts.keys();
                while (keys.hasNext()) out.put(new JSONObject(contexts.getJSONObject(keys.next()).toString()));
            }
        }
        return new JSONObject().put("jobId", jobId).put("contexts", out);
    }

    /**
     * Counters of the read prefix [0, index) for one source: total cases of the source, processed,
     * failed (named in failureDetails), cases with novelty and their new movements.
     */
    static JSONObject counts(JSONObject job, String source) throws Exception {
        // A null job gives all counters as 0.
        JSONArray cases = job == null ? null : job.optJSONArray("cases");
        int index = job == null ? 0 : Math.max(0, job.optInt("index", 0));
        Set<String> failed = failedIds(job);
        JSONObject novelty = job == null ? null : job.optJSONObject("noveltyCaseCounts");
        int total = 0, processed = 0, errors = 0, noveltyCases = 0, movements = 0;
        // total counts every case of the source; processed counts only those before index.
        // Example: cases A, A, B, A with index 3 and source A gives total 3 and processed 2.
        for (int i = 0; cases != null && i < cases.length(); i++) {
            JSONObject item = cases.optJSONObject(i);
            if (item == null || !source.equals(ScanCoordinationPolicy.source(item.optString("source")))) continue;
            total++;
            if (i >= index) continue;
            processed++;
            String id = item.optString("id", "");
            // A failed case counts as an error and never as novelty, even if noveltyCaseCounts
            // lists it.
            if (failed.contains(id)) {
                errors++;
            } else if (novelty != null && novelty.optJSONObject(id) != null) {
                noveltyCases++;
                // Negative movement counts are clamped to 0.
                movements += Math.max(0, novelty.getJSONObject(id).optInt("count", 0));
            }
        }
        return new JSONObject()
                .put("total", total)
                .put("processed", processed)
                .put("errors", errors)
                .put("novelty", noveltyCases)
                .put("movements", movements);
    }

    /**
     * Sorted salted refs of the source's read cases, split into confirmed and failed. Null when a
     * case has no usable id.
     */
    static JSONObject outcomeManifest(JSONObject job, String source, String salt) throws Exception {
        // The job must not be null; unlike counts, it is read here without a null check.
        JSONArray cases = job.optJSONArray("cases");
        int index = Math.max(0, job.optInt("index", 0));
        Set<String> failedIds = failedIds(job);
        TreeSet<String> confirmed = new TreeSet<>();
        TreeSet<String> failed = new TreeSet<>();
        // The read prefix is bounded by both index and the case count.
        for (int i = 0; cases != null && i < Math.min(index, cases.length()); i++) {
            JSONObject item = cases.optJSONObject(i);
            if (item == null || !source.equals(ScanCoordinationPolicy.source(item.optString("source")))) continue;
            // The ref uses coordinationPrivateId, falling back to the case id.
            String ref = ScanCoordinationPolicy.createCaseRef(salt,
                    item.optString("coordinationPrivateId", item.optString("id", "")));
            // A single case without a ref makes the whole manifest null.
            if (ref.isEmpty()) return null;
            (failedIds.contains(item.optString("id", "")) ? failed : confirmed).add(ref);
        }
        return new JSONObject()
                .put("confirmed_case_refs", new JSONArray(confirmed))
                .put("failed_case_refs", new JSONArray(failed));
    }

    /** SHA-256 over the sorted confirmed and failed refs, as lowercase hex. */
    static String outcomeDigest(JSONObject result) {
        try {
            // The hashed text has the form outcome-v1, then a line confirmed_case_refs:a,b and a
            // line failed_case_refs:c, with each list sorted again so array order does not change
            // the digest.
            StringBuilder text = new StringBuilder("outcome-v1");
            for (String key : new String[]{"confirmed_case_refs", "failed_case_refs"}) {
                TreeSet<String> refs = new TreeSet<>();
                JSONArray values = result.optJSONArray(key);
                for (int i = 0; values != null && i < values.length(); i++) refs.add(values.optString(i));
                text.append('\n').append(key).append(':').append(String.join(",", refs));
            }
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(text.toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // Two hex digits per byte give 64 characters for SHA-256.
            for (byte value : digest) hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            return hex.toString();
        } catch (Exception error) {
            // Failures become unchecked, so callers such as commitContext see them as exceptions.
            throw new IllegalStateException("scan_outcome_digest_unavailable", error);
        }
    }

    /**
     * Collects caseId from each failureDetails entry; an entry without one adds the empty string.
     */
    private static Set<String> failedIds(JSONObject job) {
        Set<String> ids = new HashSet<>();
        JSONArray details = job == null ? null : job.optJSONArray("failureDetails");
        for (int i = 0; details != null && i < details.length(); i++) {
            JSONObject detail = details.optJSONObject(i);
            if (detail != null) ids.add(detail.optString("caseId", ""));
        }
        return ids;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * A missing or unreadable record reads as an empty object, so callers start from a fresh
     * record.
     */
    private static JSONObject record(Context context, String jobId) {
        try {
            return new JSONObject(prefs(context).getString(jobId, "{}"));
        } catch (Exception unreadable) {
            return new JSONObject();
        }
    }

    private static void save(Context context, String jobId, JSONObject record) {
        // commit writes synchronously; a false result throws, so callers know the record was not
        // saved.
        if (!prefs(context).edit().putString(jobId, record.toString()).commit()) {
            throw new IllegalStateException("scan_runtime_storage");
        }
    }
}
