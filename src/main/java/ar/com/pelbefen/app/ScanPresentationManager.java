/*
 * Keeps one JSON record in shared preferences that binds scan-presentation sync to an owner key,
 * account epoch and credential fingerprint. The record holds the last server projection and
 * outgoing queues of dismissed runs, seen keys, query keys and deletions. queue and queueSeen add
 * to those queues and schedule a network-bound worker. flush and flushForAccountSwitch send one
 * page of each queue, pass the response to apply, then drop what the server acknowledged. Every
 * mutation first passes AutoScanManager.runIfSessionBindingCurrent and a fingerprint recheck, and
 * a record bound to another identity is replaced by a fresh one.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanPresentationManager {
    private static final String PREFS = "pelbefen_shared_presentation_v1";
    private static final String VALUE = "state";
    private static final String WORK = "pelbefen-presentation-v1";
    /**
     * Guards every read-modify-write of the record; projected, isSeen and deletedSnapshot read it
     * without taking this lock.
     */
    private static final Object LOCK = new Object();
    /**
     * Held around both flush entry points, so two flushes in this process never build and send the
     * same first page at once.
     */
    private static final Object TRANSPORT = new Object();
    private ScanPresentationManager() {}
    static void requireAccountSwitchIdle(Context context) throws Exception {
        // Checks only for non-empty queues, ignoring owner binding and the enabled flag, so
        // entries left in a disabled or stale record still block a switch; an unparsable record
        // makes the JSONObject constructor throw.
        if (hasPending(new JSONObject(context.getSharedPreferences(PREFS, 0).getString(VALUE, "{}")))) throw new IllegalStateException("Termina o cancela el trabajo pendiente y sincroniza sus resultados antes de cambiar de cuenta.");
    }
    static boolean accountSwitchPending(Context context) throws Exception {
        return hasPending(new JSONObject(context.getSharedPreferences(PREFS, 0).getString(VALUE, "{}")));
    }
    static JSONObject queue(Context context, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        // This snapshot is taken before validation; runIfSessionBindingCurrent checks the same
        // owner and epoch again, so a switch in between is caught.
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(app, false);
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        // A missing session binding fails the same way as a mismatched ownerBinding.
        if (binding == null || !binding.ownerKey.equals(request.optString("ownerBinding", ""))) throw new IllegalStateException("scan_owner_mismatch");
        JSONObject state = read(app);
        boolean deletedRequest = (request.optJSONArray("deleted_keys") != null && request.optJSONArray("deleted_keys").length() > 0) || (request.optJSONArray("query_deleted_keys") != null && request.optJSONArray("query_deleted_keys").length() > 0);
        // Sync must be bound to the current identity and enabled, except that deletion requests
        // are queued even for a disabled or unbound record; otherwise the caller gets supported
        // false and nothing is stored.
        if (!((bound(state, binding.ownerKey, binding.accountEpoch, fingerprint) && state.optBoolean("enabled", false)) || deletedRequest))
            return new JSONObject().put("supported", false).put("ownerBinding", binding.ownerKey);
        String ownerKey = binding.ownerKey;
        long epoch = binding.accountEpoch;
        boolean queued = AutoScanManager.runIfSessionBindingCurrent(app, ownerKey, epoch, false, () -> {
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            synchronized (LOCK) {
                try {
                    // A record bound to another owner, epoch or fingerprint is replaced by a fresh
                    // base, which drops its queues and stored projection.
                    JSONObject next = bound(read(app), binding.ownerKey, binding.accountEpoch, fingerprint) ? read(app) : base(binding.ownerKey, binding.accountEpoch, fingerprint);
                    // Deletions always re-enable shared presentation sync.
                    if (deletedRequest) next.put("enabled", true);
                    // Run ids are lowercased before validation and storage, so one run sent in
                    // different letter case is queued once.
                    String dismissRun = request.optString("dismiss_run_id", "").toLowerCase(java.util.Locale.ROOT);
                    if (!dismissRun.isEmpty() && !ScanPresentationKeys.run(dismissRun)) throw new IllegalArgumentException("scan_run_id_invalid");
                    if (!dismissRun.isEmpty()) next.put("dismiss", pendingUnion(next.optJSONArray("dismiss"), new JSONArray().put(dismissRun), false));
                    // pendingUnion throws past 1000 entries; that exception happens before write,
                    // so the whole request is rejected rather than partly stored.
                    next.put("seen", pendingUnion(next.optJSONArray("seen"), request.optJSONArray("seen_keys"), true));
                    next.put("query", pendingUnion(next.optJSONArray("query"), request.optJSONArray("query_keys"), true));
                    // Deletion queues are strict: more than 1000 distinct keys throws instead of
                    // evicting, so no queued deletion is silently dropped.
                    next.put("deleted", deletionUnion(next.optJSONArray("deleted"), request.optJSONArray("deleted_keys"), 1000, true));
                    next.put("queryDeleted", deletionUnion(next.optJSONArray("queryDeleted"), request.optJSONArray("query_deleted_keys"), 1000, true));
                    write(app, next);
                } catch (Exception e) {
                    throw new IllegalStateException("scan_presentation_storage", e);
                }
            }
            return true;
        });
        // False when the binding check or the fingerprint recheck rejected the callback.
        if (!queued) throw new IllegalStateException("scan_owner_mismatch");
        // Deleted keys take effect in the local notification store at once, before any server
        // round trip.
        PelbeFenNotificationStore.applySharedDeleted(app, binding.ownerKey, binding.accountEpoch, fingerprint, request.optJSONArray("deleted_keys"));
        enqueue(app);
        return new JSONObject().put("queued", true).put("ownerBinding", binding.ownerKey);
    }
    static void queueSeen(Context context, JSONArray keys) {
        if (keys == null || keys.length() == 0) return;
        try {
            // Best effort: any exception, such as an owner mismatch or a full queue, is swallowed,
            // and a supported false reply is ignored too.
            queue(context, new JSONObject().put("ownerBinding", AutoScanManager.activeOwnerKeySnapshot(context)).put("seen_keys", keys));
        } catch (Exception ignored) {
        }
    }
    static void clear(Context context, String ownerKey) {
        synchronized (LOCK) {
            // The empty-key guard stops a caller without an owner from matching a record whose
            // owner field is missing.
            if (!ownerKey.isEmpty() && ownerKey.equals(read(context).optString("owner")))
                context.getSharedPreferences(PREFS, 0).edit().remove(VALUE).commit();
        }
    }
    static JSONObject projected(Context context, String ownerKey, long epoch, String fingerprint) {
        JSONObject state = read(context);
        // Null when the record is not bound to this identity or holds no projection yet.
        return bound(state, ownerKey, epoch, fingerprint) ? state.optJSONObject("presentation") : null;
    }
    static boolean isSeen(Context context, String ownerKey, String key) {
        if (!ScanPresentationKeys.valid(key)) return false;
        JSONObject state = read(context.getApplicationContext());
        if (!bound(state, ownerKey, AutoScanManager.activeSessionEpochSnapshot(context), NativeLicenseGate.credentialFingerprint(context))) return false;
        // A key counts as seen if it is still queued for upload or already in the server
        // projection.
        return contains(state.optJSONArray("seen"), key) || contains(state.optJSONObject("presentation") == null ? null : state.optJSONObject("presentation").optJSONArray("seen_keys"), key);
    }
    static boolean isDeleted(Context context, String ownerKey, String key) {
        if (!ScanPresentationKeys.deletionValid(key)) return false;
        return deletedSnapshot(context, ownerKey).contains(key);
    }
    static java.util.Set<String> deletedSnapshot(Context context, String ownerKey) {
        java.util.Set<String> keys = new java.util.HashSet<>();
        // Only the active owner's deletions are reported; for any other owner the set is empty.
        if (ownerKey.isEmpty() || !ownerKey.equals(AutoScanManager.activeOwnerKeySnapshot(context))) return keys;
        try {
            // The per-owner deletion store is read first; unparsable JSON there is skipped and the
            // bound record still contributes.
            JSONArray legacy = new JSONArray(context.getSharedPreferences("pelbefen_notification_deletions_v1", 0).getString(ownerKey, "[]"));
            for (int index = 0; index < legacy.length(); index++) if (ScanPresentationKeys.deletionValid(legacy.optString(index))) keys.add(legacy.optString(index));
        } catch (Exception ignored) {
        }
        JSONObject state = read(context.getApplicationContext());
        // If the record is not bound to the active epoch and fingerprint, only the per-owner
        // store's keys are returned.
        if (!bound(state, ownerKey, AutoScanManager.activeSessionEpochSnapshot(context), NativeLicenseGate.credentialFingerprint(context))) return keys;
        for (JSONArray collection : new JSONArray[]{state.optJSONArray("deleted"), state.optJSONObject("presentation") == null ? null : state.optJSONObject("presentation").optJSONArray("deleted_keys")}) {
            for (int index = 0; collection != null && index < collection.length(); index++) if (ScanPresentationKeys.deletionValid(collection.optString(index))) keys.add(collection.optString(index));
        }
        return keys;
    }
    /**
     * Records server-confirmed deletions in a per-owner store separate from the bound record, so
     * clear, which removes only the record, leaves them readable by deletedSnapshot.
     */
    private static void rememberDeleted(Context context, String ownerKey, JSONArray deleted) throws Exception {
        if (deleted == null || deleted.length() == 0) return;
        SharedPreferences prefs = context.getSharedPreferences("pelbefen_notification_deletions_v1", 0);
        String original = prefs.getString(ownerKey, "[]");
        // Past 5000 the oldest stored deletions are evicted so later applies keep working. The
        // commit is skipped when nothing changed.
        JSONArray merged = deletionUnion(new JSONArray(original), deleted, 5000, false);
        String next = merged.toString();
        if (!next.equals(original) && !prefs.edit().putString(ownerKey, next).commit()) throw new IllegalStateException("notification_delete_storage");
    }
    static void apply(Context context, String ownerKey, long epoch, String fingerprint, JSONObject response) {
        // The public entry applies immediately and may itself schedule the worker and a
        // reconciling query.
        apply(context, ownerKey, epoch, fingerprint, response, false);
    }
    private static boolean apply(Context context, String ownerKey, long epoch, String fingerprint, JSONObject response, boolean deferEnqueue) {
        return apply(context, ownerKey, epoch, fingerprint, response, deferEnqueue, null);
    }
    /**
     * Returns true only when the callback stored a projection for this exact binding; the fence,
     * when given, is checked before touching storage and again before the notification store is
     * updated.
     */
    private static boolean apply(Context context, String ownerKey, long epoch, String fingerprint, JSONObject response, boolean deferEnqueue, AccountSwitchMetadataDrain.Fence fence) {
        if (response == null || response.optJSONObject("presentation") == null) return false;
        Context app = context.getApplicationContext();
        JSONObject source = response.optJSONObject("presentation");
        JSONObject[] projection = new JSONObject[1];
        boolean[] changed = new boolean[1];
        boolean[] enqueue = new boolean[1];
        boolean current = AutoScanManager.runIfSessionBindingCurrent(app, ownerKey, epoch, false, () -> {
            if (fence != null) fence.requireBinding(ownerKey, epoch, fingerprint);
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            synchronized (LOCK) {
                try {
                    JSONObject state = read(app);
                    if (!bound(state, ownerKey, epoch, fingerprint)) state = base(ownerKey, epoch, fingerprint);
                    JSONObject previous = state.optJSONObject("presentation");
                    boolean wasEnabled = state.optBoolean("enabled", false);
                    long oldRevision = previous == null ? -1 : previous.optLong("revision", -1);
                    long newRevision = source.optLong("revision", -1);
                    // A missing or negative revision rejects the response without writing;
                    // projection stays null, so the method returns false.
                    if (newRevision < 0) return false;
                    // This commit happens before the projection merge, so confirmed deletions
                    // persist even if a later step fails.
                    rememberDeleted(app, ownerKey, source.optJSONArray("deleted_keys"));
                    // An older revision keeps the stored projection but still merges its deletions.
                    JSONObject next = new JSONObject((newRevision < oldRevision ? previous : source).toString());
                    // Example: stored revision 7 and response revision 5 give next a copy of the
                    // stored projection with seen_keys unchanged, while deleted_keys below still
                    // gains the response's keys; seen keys are capped at 256, oldest first out.
                    next.put("seen_keys", union(previous == null ? null : previous.optJSONArray("seen_keys"), newRevision < oldRevision ? null : source.optJSONArray("seen_keys"), 256, true));
                    next.put("deleted_keys", deletionUnion(previous == null ? null : previous.optJSONArray("deleted_keys"), source.optJSONArray("deleted_keys"), 256, false));
                    state.put("presentation", next);
                    state.put("enabled", true);
                    // Writes only when sync was disabled, no projection existed, or the merged
                    // projection differs as text from the stored one.
                    if (!wasEnabled || previous == null || !next.toString().equals(previous.toString())) write(app, state);
                    // Equal revisions count as unchanged: 5 over 5 triggers no reconciling query,
                    // 6 over 5 does.
                    changed[0] = newRevision > oldRevision;
                    // The worker is scheduled only when this response re-enables a disabled record
                    // that still has queued entries.
                    enqueue[0] = shouldResume(wasEnabled, state);
                    projection[0] = next;
                } catch (Exception e) {
                    // Storage and JSON failures become false instead of propagating.
                    return false;
                }
            }
            return true;
        });
        if (!current || projection[0] == null) return false;
        if (fence != null) fence.check();
        PelbeFenNotificationStore.applySharedSeen(app, ownerKey, epoch, fingerprint, projection[0].optJSONArray("seen_keys"));
        PelbeFenNotificationStore.applySharedDeleted(app, ownerKey, epoch, fingerprint, projection[0].optJSONArray("deleted_keys"));
        // flushSerial passes deferEnqueue true, so applying a flush response never schedules work
        // or queues a query from inside the flush.
        if (!deferEnqueue && enqueue[0]) enqueue(app);
        if (!deferEnqueue && changed[0]) {
            JSONArray keys = PelbeFenNotificationStore.sharedKeys(app);
            JSONArray deleted = PelbeFenNotificationStore.sharedDeletionKeys(app);
            // After a revision advance, every key in the notification store is queued as a query
            // so the server reports its state; nothing is queued when the store is empty, and
            // failures are ignored.
            if (keys.length() > 0 || deleted.length() > 0) try {
                queue(app, new JSONObject().put("ownerBinding", ownerKey).put("query_keys", keys).put("query_deleted_keys", deleted));
            } catch (Exception ignored) {
            }
        }
        return true;
    }
    static boolean flush(Context context) throws Exception {
        synchronized (TRANSPORT) {
            return flushSerial(context, null, null);
        }
    }
    static boolean flushForAccountSwitch(Context context, AccountSwitchMetadataDrain.Fence fence, ScanCoordinationClient.Credentials credentials) throws Exception {
        synchronized (TRANSPORT) {
            // beforeSend runs here under TRANSPORT and again right before the POST.
            fence.beforeSend();
            return flushSerial(context, fence, credentials);
        }
    }
    private static boolean flushSerial(Context context, AccountSwitchMetadataDrain.Fence fence, ScanCoordinationClient.Credentials credentials) throws Exception {
        Context app = context.getApplicationContext();
        JSONObject bookkeeping = read(app);
        // The identity comes from the stored record, not the active session; current then confirms
        // the two still match.
        String ownerKey = bookkeeping.optString("owner", "");
        String fingerprint = bookkeeping.optString("fingerprint", "");
        long epoch = bookkeeping.optLong("epoch", -1);
        if (fence != null) fence.requireBinding(ownerKey, epoch, fingerprint);
        // A stale or disabled record reports true without sending, and its queued entries stay in
        // place.
        if (!current(app, ownerKey, epoch, fingerprint) || !bookkeeping.optBoolean("enabled", false)) return true;
        JSONObject request = new JSONObject();
        JSONArray dismiss = bookkeeping.optJSONArray("dismiss");
        JSONArray seen = firstPage(bookkeeping.optJSONArray("seen"));
        JSONArray query = firstPage(bookkeeping.optJSONArray("query"));
        JSONArray deleted = firstPage(bookkeeping.optJSONArray("deleted"));
        JSONArray queryDeleted = firstPage(bookkeeping.optJSONArray("queryDeleted"));
        // Only one dismiss id goes per request; the rest wait for later flushes.
        if (dismiss != null && dismiss.length() > 0) request.put("dismiss_run_id", dismiss.getString(0));
        if (seen != null && seen.length() > 0) request.put("seen_keys", seen);
        if (query != null && query.length() > 0) request.put("query_keys", query);
        if (deleted.length() > 0) request.put("deleted_keys", deleted);
        if (queryDeleted.length() > 0) request.put("query_deleted_keys", queryDeleted);
        // A request with nothing to send counts as done without touching the network.
        if (request.length() == 0) return true;
        ScanCoordinationClient.Credentials resolved = credentials == null ? ScanCoordinationManager.credentials(app) : credentials;
        // Rechecked after resolving credentials, because the binding may have changed meanwhile; a
        // change skips the send.
        if (!current(app, ownerKey, epoch, fingerprint)) return true;
        if (fence != null) fence.beforeSend();
        ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(resolved, new ScanCoordinationClient.RequestSpec("POST", "/license-api/scan-coordination/presentation", request, false));
        if (fence != null) fence.check();
        // If the binding changed during the request, the response is discarded and the flush
        // reports done.
        if (!current(app, ownerKey, epoch, fingerprint)) return true;
        // On denied authority, sync is disabled for the still-bound record but its queues are
        // kept; a later apply re-enables it and shouldResume schedules the worker.
        if (AutoStartupPolicy.authorityDenied(response.status)) {
            AutoScanManager.runIfSessionBindingCurrent(app, ownerKey, epoch, false, () -> {
                if (fence != null) fence.requireBinding(ownerKey, epoch, fingerprint);
                if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
                synchronized (LOCK) {
                    JSONObject next = read(app);
                    if (bound(next, ownerKey, epoch, fingerprint)) {
                        try {
                            next.put("enabled", false);
                            write(app, next);
                        } catch (Exception e) {
                            throw new IllegalStateException("scan_presentation_storage", e);
                        }
                        return true;
                    }
                    return false;
                }
            });
            return true;
        }
        if (!response.isSuccessful() || !response.payload.optBoolean("presentation_v1", false) || response.payload.optJSONObject("presentation") == null)
            throw new IOException("scan_presentation_unavailable");
        JSONArray appliedDeleted = response.payload.getJSONObject("presentation").optJSONArray("deleted_keys");
        // The server must echo deleted_keys when deletions or deletion queries were sent;
        // otherwise an IOException leaves every queue untouched.
        if ((deleted.length() > 0 || queryDeleted.length() > 0) && appliedDeleted == null)
            throw new IOException("scan_notification_deletion_unsupported");
        // Applied with deferEnqueue true and the same fence, so apply repeats the binding checks
        // before storing.
        if (!apply(app, ownerKey, epoch, fingerprint, response.payload, true, fence)) throw new IOException("scan_presentation_storage");
        boolean[] pending = new boolean[1];
        // Drop the entries the server acknowledged; deletions only as far as the server echoed them back.
        AutoScanManager.runIfSessionBindingCurrent(app, ownerKey, epoch, false, () -> {
            if (fence != null) fence.requireBinding(ownerKey, epoch, fingerprint);
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            synchronized (LOCK) {
                try {
                    JSONObject next = read(app);
                    if (!bound(next, ownerKey, epoch, fingerprint)) return false;
                    next.put("seen", subtract(next.optJSONArray("seen"), seen));
                    next.put("query", subtract(next.optJSONArray("query"), query));
                    next.put("dismiss", subtract(next.optJSONArray("dismiss"), new JSONArray().put(request.optString("dismiss_run_id", ""))));
                    // Example: sent deletions [a, b, c] with an echoed list [a, c] leave b queued
                    // for the next flush.
                    next.put("deleted", subtract(next.optJSONArray("deleted"), appliedDeleted));
                    next.put("queryDeleted", subtract(next.optJSONArray("queryDeleted"), queryDeleted));
                    pending[0] = hasPending(next);
                    write(app, next);
                } catch (Exception e) {
                    throw new IllegalStateException("scan_presentation_storage", e);
                }
            }
            return true;
        });
        // True only when all five queues are empty after subtraction; pending also stays false
        // when the callback does not run, so that case returns true as well.
        return !pending[0];
    }
    private static boolean current(Context context, String ownerKey, long epoch, String fingerprint) {
        // An empty fingerprint is never current.
        return !fingerprint.isEmpty() && fingerprint.equals(NativeLicenseGate.credentialFingerprint(context)) && AutoScanManager.sessionBindingMatchesSnapshot(context, ownerKey, epoch, false);
    }
    static boolean shouldResume(boolean wasEnabled, JSONObject bookkeeping) {
        // True only on the transition from disabled to enabled while queued work remains.
        return !wasEnabled && hasPending(bookkeeping);
    }
    static boolean hasPending(JSONObject bookkeeping) {
        for (String name : new String[]{"dismiss", "seen", "query", "deleted", "queryDeleted"}) {
            JSONArray values = bookkeeping.optJSONArray(name);
            if (values != null && values.length() > 0) return true;
        }
        return false;
    }
    private static boolean bound(JSONObject state, String ownerKey, long epoch, String fingerprint) {
        // An empty owner or fingerprint or a negative epoch never binds, so an empty record, whose
        // owner reads as an empty string, matches no identity.
        return !ownerKey.isEmpty() && !fingerprint.isEmpty() && ownerKey.equals(state.optString("owner")) && epoch >= 0 && epoch == state.optLong("epoch", -1) && fingerprint.equals(state.optString("fingerprint"));
    }
    private static JSONObject base(String ownerKey, long epoch, String fingerprint) throws Exception {
        return new JSONObject().put("owner", ownerKey).put("epoch", epoch).put("fingerprint", fingerprint);
    }
    private static JSONObject read(Context context) {
        try {
            return new JSONObject(context.getSharedPreferences(PREFS, 0).getString(VALUE, "{}"));
        } catch (Exception e) {
            return new JSONObject();
        }
    }
    private static void write(Context context, JSONObject value) {
        // Committed synchronously so the next read sees the value; a failed commit throws rather
        // than passing silently.
        if (!context.getSharedPreferences(PREFS, 0).edit().putString(VALUE, value.toString()).commit())
            throw new IllegalStateException("scan_presentation_storage");
    }
    /**
     * Example: first [k1, k2], second [k2, k3] with limit 2 build k1, k2, k3 in insertion order,
     * then k1 is evicted, giving [k2, k3].
     */
    private static JSONArray union(JSONArray first, JSONArray second, int limit, boolean requireKey) {
        java.util.LinkedHashSet<String> values = new java.util.LinkedHashSet<>();
        for (JSONArray source : new JSONArray[]{first, second}) {
            for (int index = 0; source != null && index < source.length(); index++) {
                String value = source.optString(index, "");
                // requireKey true filters with ScanPresentationKeys.valid for seen and query keys,
                // false with ScanPresentationKeys.run for dismissed run ids.
                if (requireKey ? ScanPresentationKeys.valid(value) : ScanPresentationKeys.run(value)) values.add(value);
            }
        }
        // Evict the oldest entries beyond the limit.
        while (values.size() > limit) values.remove(values.iterator().next());
        JSONArray result = new JSONArray();
        for (String value : values) result.put(value);
        return result;
    }
    private static JSONArray pendingUnion(JSONArray first, JSONArray second, boolean requireKey) {
        // Unbounded union, then a throw instead of eviction: 995 stored plus 10 new distinct keys
        // gives 1005 and fails.
        JSONArray result = union(first, second, Integer.MAX_VALUE, requireKey);
        if (result.length() > 1000) throw new IllegalStateException("scan_presentation_queue_full");
        return result;
    }
    /**
     * Strict mode throws past the limit, non-strict evicts the earliest entries of the first
     * array; callers use 1000 strict for queues and 256 or 5000 non-strict for projections and the
     * per-owner store.
     */
    static JSONArray deletionUnion(JSONArray first, JSONArray second, int limit, boolean strict) {
        java.util.LinkedHashSet<String> values = new java.util.LinkedHashSet<>();
        for (JSONArray source : new JSONArray[]{first, second}) {
            for (int index = 0; source != null && index < source.length(); index++) {
                String value = source.optString(index, "");
                if (ScanPresentationKeys.deletionValid(value)) values.add(value);
            }
        }
        if (strict && values.size() > limit) throw new IllegalStateException("scan_presentation_queue_full");
        while (values.size() > limit) values.remove(values.iterator().next());
        JSONArray result = new JSONArray();
        for (String value : values) result.put(value);
        return result;
    }
    // At most 100 entries of each queue are sent per request.
    private static JSONArray firstPage(JSONArray source) {
        JSONArray result = new JSONArray();
        // A null source yields an empty array, so callers may call length on the result without a
        // null check.
        for (int index = 0; source != null && index < source.length() && index < 100; index++) result.put(source.opt(index));
        return result;
    }
    /**
     * Keeps order and duplicates of values; a null acknowledged list removes nothing.
     */
    static JSONArray subtract(JSONArray values, JSONArray acknowledged) {
        JSONArray result = new JSONArray();
        for (int index = 0; values != null && index < values.length(); index++) {
            String value = values.optString(index, "");
            if (!contains(acknowledged, value)) result.put(value);
        }
        return result;
    }
    private static boolean contains(JSONArray values, String target) {
        for (int index = 0; values != null && index < values.length(); index++) if (target.equals(values.optString(index))) return true;
        return false;
    }
    private static void enqueue(Context context) {
        OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(ScanPresentationWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build()).build();
        // Runs only with a connected network; REPLACE cancels any existing work under this unique
        // name before enqueueing the new request.
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, work);
    }
}
