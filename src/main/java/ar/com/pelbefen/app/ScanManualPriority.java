/*
 * Keeps a persisted map of manual-scan priority reservations, keyed by request id and stored as
 * one JSON value in secure storage, and moves each entry through reserve, accept, handoff to a
 * job, and release. Every change reads the whole store, edits it and writes it back while holding
 * the one static lock. Most changes run inside AutoScanManager.runIfSessionBindingCurrent with a
 * credential fingerprint check, so a stale owner/epoch binding cannot alter entries. Releasing
 * first marks an entry "release", then a single background thread sends a cancel request and
 * removes the entry only after a successful response; restore walks the stored entries and starts
 * release again where needed.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONException;
import org.json.JSONObject;

final class ScanManualPriority {
    private static final String KEY = "scan_manual_priority_v1";
    /**
     * Lifetime cap for a reservation of 15 minutes (900000 ms): begin sets expiresAt to now plus
     * this, and accepted can only shorten it.
     */
    static final long MAX_MS = 15 * 60_000L;
    private static final Object LOCK = new Object();
    /**
     * One worker thread, so cancel requests run one at a time and never on the caller's thread.
     */
    private static final ExecutorService RELEASES = Executors.newSingleThreadExecutor();
    /**
     * Holds owner:epoch:id keys of releases that are queued or running, so one entry is not sent
     * twice at once; each key is removed in the task's finally block or when the executor rejects
     * the task.
     */
    private static final Set<String> RELEASING = ConcurrentHashMap.newKeySet();

    private ScanManualPriority() {}

    /**
     * A missing epoch reads as -1, and the stored id must also pass the uuid check; owner and
     * fingerprint must be non-null or equals throws.
     */
    static boolean matches(JSONObject item, String owner, long epoch, String fingerprint) {
        return item != null && owner.equals(item.optString("owner"))
            && epoch == item.optLong("epoch", -1)
            && fingerprint.equals(item.optString("fingerprint"))
            && ScanAssistWakePolicy.uuid(item.optString("id"));
    }

    /**
     * Checks against the session binding snapshot and the current credential fingerprint without
     * running anything; the background release uses it between its slow steps.
     */
    static boolean current(Context context, JSONObject item) {
        return item != null
            && AutoScanManager.sessionBindingMatchesSnapshot(context, item.optString("owner"), item.optLong("epoch", -1), false)
            && item.optString("fingerprint").equals(NativeLicenseGate.credentialFingerprint(context));
    }

    /**
     * Returns false without running the operation when the item is null, the binding is stale or
     * the fingerprint has changed; the fingerprint is checked again inside the bound callback.
     */
    private static boolean withCurrent(Context context, JSONObject item, Runnable operation) {
        return item != null && AutoScanManager.runIfSessionBindingCurrent(
            context,
            item.optString("owner"),
            item.optLong("epoch", -1),
            false,
            () -> {
                if (!item.optString("fingerprint").equals(NativeLicenseGate.credentialFingerprint(context))) return false;
                operation.run();
                return true;
            }
        );
    }

    /**
     * A missing, unreadable or unparsable value yields an empty store, so the next write replaces
     * whatever was there.
     */
    private static JSONObject read(Context context) {
        try {
            return new JSONObject(SecureStorePlugin.readValue(context, KEY));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    /**
     * Any storage failure becomes IllegalStateException("scan_start_storage"), the error code
     * callers report.
     */
    private static void write(Context context, JSONObject store) {
        try {
            SecureStorePlugin.writeValue(context, KEY, store.toString());
        } catch (Exception e) { throw new IllegalStateException("scan_start_storage"); }
    }

    /**
     * Creates the entry for reservation.requestId, or returns the existing one when the same
     * request is repeated, and always hands back a copy; throws scan_owner_mismatch if the binding
     * is stale or the fingerprint differs.
     */
    static JSONObject begin(Context context, ManualScanStartGate.Reservation reservation)
        throws Exception {
        ManualScanManager.validatePreparationBinding(context, reservation);
        // A one-slot array lets the lambda pass the entry back out.
        JSONObject[] result = new JSONObject[1];
        boolean started = AutoScanManager.runIfSessionBindingCurrent(
            context,
            reservation.owner,
            reservation.epoch,
            false,
            () -> {
                if (!reservation.fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))) {
                    return false;
                }
                synchronized (LOCK) {
                    try {
                        JSONObject store = read(context);
                        long now = System.currentTimeMillis();
                        // Prunes every entry of another owner, epoch or fingerprint, with a bad
                        // id, or expired; a missing expiresAt reads as 0 and so counts as expired.
                        // After this the store holds only live entries of the current binding.
                        Iterator<String> keys = store.keys();
                        while (keys.hasNext()) {
                            JSONObject item = store.optJSONObject(keys.next());
                            if (item == null || !matches(item, reservation.owner, reservation.epoch, reservation.fingerprint)
                                || item.optLong("expiresAt") <= now) {
                                keys.remove();
                            }
                        }
                        JSONObject existing = store.optJSONObject(reservation.requestId);
                        if (existing == null) {
                            // At most 8 live reservations: with 8 already present, a ninth
                            // distinct request fails.
                            if (store.length() >= 8) {
                                throw new IllegalStateException("scan_manual_priority_unavailable");
                            }
                            JSONObject item = new JSONObject()
                                .put("id", reservation.requestId)
                                .put("owner", reservation.owner)
                                .put("epoch", reservation.epoch)
                                .put("fingerprint", reservation.fingerprint)
                                .put("createdAt", now)
                                .put("expiresAt", now + MAX_MS);
                            store.put(reservation.requestId, item);
                            // The store is written only here, so entries pruned on the reuse path
                            // stay stored until a later write.
                            write(context, store);
                            // Returns a copy made through toString, so the caller cannot change
                            // the stored object.
                            result[0] = new JSONObject(item.toString());
                        } else {
                            // A repeated request id is accepted only while its entry is not being
                            // released and has not been handed to a job.
                            if (!matches(existing, reservation.owner, reservation.epoch, reservation.fingerprint)
                                || existing.optBoolean("release", false)
                                || !existing.optString("jobId").isEmpty()) {
                                throw new IllegalStateException("scan_manual_priority_unavailable");
                            }
                            result[0] = new JSONObject(existing.toString());
                        }
                        return true;
                    } catch (JSONException error) {
                        throw new IllegalStateException("scan_start_storage", error);
                    }
                }
            }
        );
        // result[0] stays null whenever the lambda returned false or did not run.
        if (!started || result[0] == null) throw new IllegalStateException("scan_owner_mismatch");
        return result[0];
    }

    /**
     * Keeps the smaller of the stored and given expiry: with a stored value of now+900000 and a
     * given value of now+300000, the entry keeps now+300000. Throws scan_start_superseded if the
     * entry is gone, changed or being released, and scan_owner_mismatch if the binding is stale.
     */
    static void accepted(Context context, JSONObject reservation, long expiresAt) {
        if (!withCurrent(context, reservation, () -> {
            synchronized (LOCK) {
                JSONObject store = read(context);
                JSONObject item = store.optJSONObject(reservation.optString("id"));
                if (!same(item, reservation) || item.optBoolean("release", false)) {
                    throw new IllegalStateException("scan_start_superseded");
                }
                try {
                    item.put("expiresAt", Math.min(item.optLong("expiresAt"), expiresAt));
                } catch (Exception e) {
                    throw new IllegalStateException("scan_start_storage");
                }
                write(context, store);
            }
        })) throw new IllegalStateException("scan_owner_mismatch");
    }

    /**
     * A null current fails inside matches; the ids must also be equal.
     */
    static boolean same(JSONObject current, JSONObject expected) {
        return expected != null
            && matches(
                current,
                expected.optString("owner"),
                expected.optLong("epoch", -1),
                expected.optString("fingerprint")
            )
            && expected.optString("id").equals(current.optString("id"));
    }

    /**
     * Links the reservation to its job. A coordinated job (non-empty coordinationRunId) must
     * belong to the priority run and its entry is dropped; a local job's jobId is recorded, which
     * terminal and cancelUnstarted later compare against. An empty id does nothing.
     */
    static void handoff(Context context, String id, JSONObject job, JSONObject run)
        throws Exception {
        if (id == null || id.isEmpty()) return;
        if (!job.optString("coordinationRunId").isEmpty()) {
            ScanCoordinationManager.requirePriorityRun(run, id);
        }
        JSONObject snapshot;
        // The snapshot is read under the lock, and the bound callback reads the store again;
        // same() then catches any change made in between.
        synchronized (LOCK) { snapshot = read(context).optJSONObject(id); }
        if (!withCurrent(context, snapshot, () -> {
            synchronized (LOCK) {
                JSONObject store = read(context);
                JSONObject item = store.optJSONObject(id);
                if (!same(item, snapshot) || item.optBoolean("release", false)) {
                    throw new IllegalStateException("scan_start_superseded");
                }
                if (!job.optString("coordinationRunId").isEmpty()) {
                    store.remove(id);
                } else {
                    try {
                        // getString throws if jobId is missing, which is reported as a storage
                        // error.
                        item.put("jobId", job.getString("jobId"));
                    } catch (Exception e) {
                        throw new IllegalStateException("scan_start_storage");
                    }
                }
                write(context, store);
            }
        })) throw new IllegalStateException("scan_start_superseded");
    }

    /**
     * Unlike handoff, this does nothing if the binding is stale or the entry has changed; only the
     * run check can throw.
     */
    static void consumed(Context context, String id, JSONObject run) {
        if (id == null || id.isEmpty()) return;
        ScanCoordinationManager.requirePriorityRun(run, id);
        JSONObject snapshot;
        synchronized (LOCK) { snapshot = read(context).optJSONObject(id); }
        withCurrent(context, snapshot, () -> {
            synchronized (LOCK) {
                JSONObject store = read(context);
                if (same(store.optJSONObject(id), snapshot)) {
                    store.remove(id);
                    write(context, store);
                }
            }
        });
    }

    static void cancelPreparation(Context context, String id, String owner, long epoch) {
        cancelUnstarted(context, id, owner, epoch, "");
    }

    /**
     * Releases only an entry that matches this owner, epoch and the current fingerprint and whose
     * jobId equals recordedJobId; cancelPreparation passes "" to target entries not yet handed to
     * a job.
     */
    static void cancelUnstarted(
        Context context, String id, String owner, long epoch, String recordedJobId
    ) {
        String fingerprint = NativeLicenseGate.credentialFingerprint(context);
        JSONObject item;
        synchronized (LOCK) {
            item = read(context).optJSONObject(id);
            if (item == null || !matches(item, owner, epoch, fingerprint)
                || !item.optString("jobId").equals(recordedJobId)) return;
        }
        release(context, item);
    }

    /**
     * Releases the entry once its job is canceled or has reached a final status, and only if the
     * entry still records this job; every error is swallowed.
     */
    static void terminal(Context context, String recordedJobId) {
        try {
            JSONObject job = ScanResultStore.readJob(context, recordedJobId);
            String status = job.optString("status");
            if (!job.optBoolean("canceled", false) && !Arrays.asList(
                "completed", "partial", "failed", "error", "canceled"
            ).contains(status)) return;
            JSONObject item;
            synchronized (LOCK) { item = read(context).optJSONObject(job.optString("manualPriorityId")); }
            if (item == null
                || !recordedJobId.equals(item.optString("jobId"))) return;
            release(context, item);
        } catch (Exception ignored) {}
    }

    /**
     * Phase one marks the entry under the binding check; phase two queues the network cancel only
     * if phase one ran. An entry that is already marked is marked again, so a repeat call can
     * queue its cancel again.
     */
    private static void release(Context context, JSONObject item) {
        Context appContext = context.getApplicationContext();
        boolean[] marked = new boolean[1];
        boolean current = withCurrent(appContext, item, () -> {
            synchronized (LOCK) {
                JSONObject store = read(appContext);
                JSONObject stored = store.optJSONObject(item.optString("id"));
                if (!same(stored, item)) return;
                try {
                    stored.put("release", true);
                } catch (Exception e) { return; }
                write(appContext, store);
                marked[0] = true;
            }
        });
        if (!current || !marked[0]) return;
        String key = item.optString("owner") + ":" + item.optLong("epoch") + ":" + item.optString("id");
        // A release already queued or running for this key makes this call a no-op.
        if (!RELEASING.add(key)) return;
        try {
            RELEASES.execute(() -> {
                try {
                    // Checked before and after fetching credentials and again after the request,
                    // so a binding change at any point stops the release.
                    if (!current(appContext, item)) return;
                    ScanCoordinationClient.Credentials credentials = ScanCoordinationManager.credentials(appContext);
                    if (!current(appContext, item)) return;
                    ScanCoordinationClient.Response response = new ScanCoordinationClient(appContext).execute(
                        credentials,
                        ScanCoordinationClient.manualPriorityCancelRequest(item.optString("id"))
                    );
                    // A failed response leaves the entry marked, so restore will try it again.
                    if (!current(appContext, item) || !response.isSuccessful()) return;
                    withCurrent(appContext, item, () -> {
                        synchronized (LOCK) {
                            JSONObject store = read(appContext);
                            JSONObject stored = store.optJSONObject(item.optString("id"));
                            // Removed only if the stored entry is still the same one and still
                            // marked.
                            if (same(stored, item) && stored.optBoolean("release", false)) {
                                store.remove(item.optString("id"));
                                write(appContext, store);
                            }
                        }
                    });
                    // Runs after every successful cancel response, whether or not the entry was
                    // removed.
                    ScanStateCache.invalidate();
                } catch (Exception ignored) {
                } finally {
                    RELEASING.remove(key);
                }
            });
        } catch (RejectedExecutionException error) {
            // The key is freed so a later release can queue again; the entry stays marked.
            RELEASING.remove(key);
        }
    }

    /**
     * Entries that do not match the current binding are skipped and kept. Marked entries are
     * released again; entries with a job are released if orphaned, otherwise checked for a
     * finished job; entries without a job are released unless the start gate still holds the same
     * id, owner and epoch.
     */
    static void restore(Context context) {
        JSONObject store;
        synchronized (LOCK) { store = read(context); }
        Iterator<String> keys = store.keys();
        while (keys.hasNext()) {
            JSONObject item = store.optJSONObject(keys.next());
            if (item == null || !current(context, item)) continue;
            if (item.optBoolean("release", false)) {
                release(context, item);
            } else if (!item.optString("jobId").isEmpty()) {
                if (ManualScanManager.orphanedPriority(context, item)) release(context, item);
                else terminal(context, item.optString("jobId"));
            } else if (!ManualScanManager.START_GATE.matches(
                item.optString("id"),
                item.optString("owner"),
                item.optLong("epoch", -1)
            )) {
                release(context, item);
            }
        }
    }

    /**
     * Pure check with no storage access. It is true only for an unfinished, unreleased local
     * handoff whose priority entry and job agree on job id, priority id, owner and fingerprint,
     * while the first queued uncoordinated run carries a different job id.
     */
    static boolean orphanedLocalHandoff(
        JSONObject priority,
        JSONObject enqueuedJob,
        JSONObject enqueuedRun,
        boolean handoffComplete,
        boolean priorityReleased
    ) {
        if (handoffComplete || priorityReleased
            || priority == null || enqueuedJob == null || enqueuedRun == null) return false;
        String jobId = priority.optString("jobId");
        return !jobId.isEmpty() && jobId.equals(enqueuedJob.optString("jobId"))
            && priority.optString("id").equals(enqueuedJob.optString("manualPriorityId"))
            && priority.optString("owner").equals(enqueuedJob.optString("ownerKey"))
            && priority.optString("fingerprint").equals(
                enqueuedJob.optString("credentialFingerprint")
            )
            && enqueuedRun.optString("coordinationRunId").isEmpty()
            && "queued".equals(enqueuedRun.optString("status"))
            && enqueuedRun.optInt("index", -1) == 0
            && !jobId.equals(enqueuedRun.optString("jobId"));
    }

    /**
     * Removes the whole store under the lock, so no read-modify-write runs at the same time.
     */
    static void clear(Context context) { synchronized (LOCK) { SecureStorePlugin.removeValue(context, KEY); } }
}
