/*
 * Keeps run controls in the secure store under one key until the server has taken them, so a
 * control made offline or while another is in flight is not lost. prepare gives each entry a fresh
 * id that also becomes the request's request_id, and enqueue stores it unless a control for the
 * same run is already waiting. deliver sends an entry and removes it once the status is terminal,
 * and restore sends every live entry again, one at a time, on a single background thread. Pruning
 * drops entries whose owner, epoch, credential fingerprint or age no longer fit, and every store
 * read and write runs under the class lock.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Run controls (pause, resume, cancel, skip) that wait to reach the server, stored as one JSON
 * object keyed by control id under KEY. An entry lives at most 30 minutes and only for the owner
 * and account epoch it was made for.
 */
final class ScanControlOutbox {
    static final String KEY = "pelbefen-scan-controls-v1";
    /**
     * 30 minutes, which is 1,800,000 ms, counted from the entry's createdAt.
     */
    static final long TTL_MS = 30 * 60_000L;
    /**
     * Runs on one thread, so redeliveries from repeated restore calls run one after another and
     * never at the same time.
     */
    private static final ExecutorService DELIVERY = Executors.newSingleThreadExecutor();

    private ScanControlOutbox() {}

    static boolean matches(JSONObject entry, String owner, long epoch) {
        // A missing epoch reads as -1, so an entry without one matches only a caller epoch of -1.
        // A null or empty owner never matches.
        return entry != null && owner != null && !owner.isEmpty()
                && owner.equals(entry.optString("owner")) && epoch == entry.optLong("epoch", -1L);
    }

    /** Success and definitive 4xx rejections end a control; timeouts, 429 and 5xx do not. */
    static boolean terminalResponse(int status) {
        // For example, 200, 204, 404 and 409 end the control, while 408, 425, 429, 500 and 503
        // keep it for another try. A status below 200, such as 0, also keeps it.
        return status >= 200 && status < 500 && status != 408 && status != 425 && status != 429;
    }

    /** Builds the entry; the request gets the entry id so a repeated delivery is idempotent. */
    static JSONObject prepare(Context context, String runId, JSONObject request,
                              AutoScanManager.SessionBinding session) throws Exception {
        String id = UUID.randomUUID().toString();
        // The request is parsed again from its text, so adding request_id leaves the caller's
        // object unchanged.
        JSONObject body = new JSONObject(request.toString()).put("request_id", id);
        // The built request is thrown away. Building it here means any exception it raises stops
        // prepare before an entry exists.
        ScanCoordinationClient.controlRunRequest(runId, body);
        // runId is stored trimmed and lower-cased. The duplicate check in enqueue and the run
        // match in deliver compare against this form.
        return new JSONObject()
                .put("id", id)
                .put("runId", runId.trim().toLowerCase(java.util.Locale.ROOT))
                .put("request", body)
                .put("owner", session.ownerKey)
                .put("epoch", session.accountEpoch)
                .put("fingerprint", NativeLicenseGate.credentialFingerprint(context))
                .put("createdAt", System.currentTimeMillis());
    }

    /**
     * Refuses a second pending control for the same run; the pending one is then sent again in the
     * background.
     */
    static void enqueue(Context context, JSONObject entry) throws Exception {
        synchronized (ScanControlOutbox.class) {
            // The pruned store is written back only when the new entry is added. On a duplicate,
            // restore writes it instead.
            JSONObject store = prune(context, read(context));
            Iterator<String> keys = store.keys();
            while (keys.hasNext()) {
                JSONObject other = store.optJSONObject(keys.next());
                if (other != null && entry.optString("runId").equals(other.optString("runId"))) {
                    // The caller gets scan_control_pending, and the control already waiting is
                    // queued for another delivery. restore only submits work, so holding the lock
                    // here cannot block it.
                    restore(context);
                    throw new IllegalStateException("scan_control_pending");
                }
            }
            store.put(entry.getString("id"), entry);
            SecureStorePlugin.writeValue(context, KEY, store.toString());
        }
    }

    /**
     * Sends one stored control. Returns null when the entry is no longer stored. A terminal answer
     * removes it; a successful one is applied to the local run and, for an accepted resume, to the
     * retained manual job.
     */
    static ScanCoordinationClient.Response deliver(Context context, JSONObject entry)
            throws Exception {
        Context app = context.getApplicationContext();
        // The entry may already be gone because another delivery finished it or pruning dropped
        // it. The null result tells the caller nothing was sent.
        if (stored(app, entry.optString("id")) == null) return null;
        if (!current(app, entry)) {
            remove(app, entry.optString("id"));
            throw new IllegalStateException("scan_owner_mismatch");
        }
        ScanCoordinationClient.Credentials credentials = ScanCoordinationManager.credentials(app);
        // The binding is checked again after fetching credentials and again after the network
        // call. This stops an answer given for one account from being applied after the session
        // has changed. Those two later throws leave the entry stored for pruning to drop.
        if (!current(app, entry)) throw new IllegalStateException("scan_owner_mismatch");
        ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(
                credentials, ScanCoordinationClient.controlRunRequest(
                        entry.getString("runId"), entry.getJSONObject("request")));
        if (!current(app, entry)) throw new IllegalStateException("scan_owner_mismatch");
        // Removal comes before the answer is applied. A definitive rejection is removed without
        // touching local state.
        if (terminalResponse(response.status)) remove(app, entry.optString("id"));
        if (response.isSuccessful()) {
            JSONObject run = response.payload.optJSONObject("run");
            ScanCoordinationManager.invalidateStateCache();
            // The run is applied only when the answer's run id equals the entry's stored
            // lower-case runId, so an answer about another run changes nothing locally.
            if (run != null && entry.optString("runId").equals(run.optString("id"))) {
                ScanCoordinationRuntime.applyRunResponse(app, run);
                ManualScanManager.resumeAcceptedCoordinatedControl(app, entry, run);
            }
        }
        return response;
    }

    /** Redelivers the current owner's pending controls in the background. */
    static void restore(Context context) {
        Context app = context.getApplicationContext();
        DELIVERY.execute(() -> {
            JSONArray pending;
            // Pruning and the write-back happen under the lock, but the network work happens
            // outside it because deliver takes the lock itself for each store access.
            synchronized (ScanControlOutbox.class) {
                try {
                    JSONObject store = prune(app, read(app));
                    SecureStorePlugin.writeValue(app, KEY, store.toString());
                    pending = values(store);
                } catch (Exception ignored) {
                    return;
                }
            }
            for (int i = 0; i < pending.length(); i++) {
                // Each failure is swallowed so one bad entry cannot stop the rest. Entries removed
                // in the meantime come back from deliver as null.
                try { deliver(app, pending.getJSONObject(i)); } catch (Exception ignored) {}
            }
        });
    }

    /** Public view of the current owner's pending controls; never holds owner or fingerprint. */
    static JSONArray publicPending(Context context) {
        JSONArray out = new JSONArray();
        try {
            JSONArray pending;
            // The pruned store is not written back here. Any exception returns whatever entries
            // were copied before it.
            synchronized (ScanControlOutbox.class) { pending = values(prune(context, read(context))); }
            for (int i = 0; i < pending.length(); i++) {
                JSONObject entry = pending.getJSONObject(i);
                JSONObject request = entry.getJSONObject("request");
                out.put(new JSONObject()
                        .put("id", entry.optString("id"))
                        .put("runId", entry.optString("runId"))
                        .put("command", request.optString("command"))
                        .put("baseCommandSeq", request.optLong("base_command_seq", 0L))
                        .put("createdAt", entry.optLong("createdAt", 0L)));
            }
        } catch (Exception ignored) {}
        return out;
    }

    private static boolean current(Context context, JSONObject entry) {
        // The false argument is passed through unchanged. The entry is live only while all three
        // checks hold at the moment of the call.
        return AutoScanManager.sessionBindingMatchesSnapshot(context,
                entry.optString("owner"), entry.optLong("epoch", -1L), false)
                && entry.optString("fingerprint").equals(
                        NativeLicenseGate.credentialFingerprint(context))
                && !expired(entry, System.currentTimeMillis());
    }

    private static boolean expired(JSONObject entry, long now) {
        long createdAt = entry.optLong("createdAt", 0L);
        // A missing or zero createdAt is expired. A clock set back before creation is expired too.
        // For example, created at 1,000,000 and checked at 2,800,000 gives a difference of
        // 1,800,000, which equals TTL_MS and so is expired.
        return createdAt <= 0L || now < createdAt || now - createdAt >= TTL_MS;
    }

    /** Drops expired entries and those of another owner, epoch or credential. */
    private static JSONObject prune(Context context, JSONObject store) {
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        String fingerprint = NativeLicenseGate.credentialFingerprint(context);
        Iterator<String> keys = store.keys();
        while (keys.hasNext()) {
            JSONObject entry = store.optJSONObject(keys.next());
            if (binding == null || !matches(entry, binding.ownerKey, binding.accountEpoch)
                    || !fingerprint.equals(entry.optString("fingerprint"))
                    || expired(entry, System.currentTimeMillis())) {
                // Removing through the key iterator edits the given store object itself, which is
                // then returned.
                keys.remove();
            }
        }
        return store;
    }

    private static JSONObject stored(Context context, String id) throws Exception {
        // This reads the raw store without pruning, so it only answers whether the id is still
        // there.
        synchronized (ScanControlOutbox.class) { return read(context).optJSONObject(id); }
    }

    private static void remove(Context context, String id) throws Exception {
        synchronized (ScanControlOutbox.class) {
            JSONObject store = read(context);
            // The store is written only when the id was actually present.
            if (store.remove(id) != null) SecureStorePlugin.writeValue(context, KEY, store.toString());
        }
    }

    private static JSONArray values(JSONObject store) {
        JSONArray values = new JSONArray();
        Iterator<String> keys = store.keys();
        while (keys.hasNext()) {
            JSONObject entry = store.optJSONObject(keys.next());
            if (entry != null) values.put(entry);
        }
        return values;
    }

    private static JSONObject read(Context context) throws Exception {
        String raw = SecureStorePlugin.readValue(context, KEY);
        // An empty stored value means no entries. Malformed text throws to the caller.
        return raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    }
}
