/*
 * Persists one manual-scan preparation record under a single key through SecureStorePlugin, tied
 * to the owner, epoch, fingerprint and request id of a start-gate reservation. remember writes a
 * record holding a collaboration id, the delivered sources and a deadline 15 minutes ahead.
 * resume, id, accept and clear act only when the stored record is bound to this instance's values.
 * All reads and writes go through one static lock, so instances for different reservations never
 * interleave on the shared key. requestForAccountSwitch and clearAll work without an instance.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanManualPreparationStore {
    /**
     * There is a single storage slot, so each remember overwrites whatever record was there,
     * whatever its binding.
     */
    private static final String KEY = "scan_manual_preparation_v2";
    /**
     * Shared by every instance and the static methods.
     */
    private static final Object LOCK = new Object();
    final Context app;
    final String owner;
    final long epoch;
    final String fingerprint;
    final String request;

    ScanManualPreparationStore(
            Context context,
            ManualScanStartGate.Reservation reservation
    ) {
        // Keeps the application context rather than the one passed in, so the store holds no
        // reference to the caller's context.
        this.app = context.getApplicationContext();
        this.owner = reservation.owner;
        this.epoch = reservation.epoch;
        this.fingerprint = reservation.fingerprint;
        this.request = reservation.requestId;
    }

    /**
     * Any read or parse failure yields an empty object instead of an exception.
     */
    private JSONObject read() {
        try {
            return new JSONObject(SecureStorePlugin.readValue(app, KEY));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    static boolean bound(
            JSONObject record, String owner, long epoch,
            String fingerprint, String request
    ) {
        // Matches only when owner, epoch (missing counts as -1), fingerprint and request equal the
        // given values and the stored id passes ScanAssistWakePolicy.uuid. The given owner,
        // fingerprint and request must be non-null.
        return record != null && owner.equals(record.optString("owner"))
                && epoch == record.optLong("epoch", -1)
                && fingerprint.equals(record.optString("fingerprint"))
                && request.equals(record.optString("request"))
                && ScanAssistWakePolicy.uuid(record.optString("id"));
    }

    /**
     * Returns the stored request id when the record belongs to the next binding, or empty when
     * nothing is stored; a record bound elsewhere throws SecurityException, and unparsable text
     * throws. The request comes from the record itself, so only owner, epoch, fingerprint and id
     * are effectively checked.
     */
    static String requestForAccountSwitch(
            Context context,
            String nextOwner,
            long nextEpoch,
            String nextFingerprint
    ) throws Exception {
        synchronized (LOCK) {
            final String raw = SecureStorePlugin.readValue(context, KEY);
            if (raw == null || raw.isEmpty()) return "";
            final JSONObject record = new JSONObject(raw);
            final String requestId = record.optString("request", "");
            if (!bound(
                    record,
                    nextOwner,
                    nextEpoch,
                    nextFingerprint,
                    requestId
            )) throw new SecurityException("scan_owner_mismatch");
            return requestId;
        }
    }

    JSONObject resume(JSONArray selected) {
        synchronized (LOCK) {
            final JSONObject record = read();
            // Returns null when the record belongs to another reservation or has no sources array;
            // the other failures below throw instead.
            if (!bound(record, owner, epoch, fingerprint, request)) return null;
            final long now = System.currentTimeMillis();
            final long remaining = record.optLong("deadline") - now;
            // Rejects a record whose created time lies in the future, whose deadline has passed,
            // or whose remaining time exceeds 15 minutes. For example, created at 1_000_000 with
            // deadline 1_900_000 and now at 1_300_000 leaves 600_000 ms.
            if (now < record.optLong("created")
                    || remaining <= 0 || remaining > 900_000L) {
                throw new IllegalStateException("scan_manual_collaboration_unavailable");
            }
            final JSONArray sources = record.optJSONArray("sources");
            if (sources == null) return null;
            // Each selected source must appear among the stored ones; the stored list may hold
            // extras, and an empty selection passes.
            for (int index = 0; index < selected.length(); index += 1) {
                boolean found = false;
                for (int stored = 0; stored < sources.length(); stored += 1) {
                    found |= selected.optString(index)
                            .equals(sources.optString(stored));
                }
                if (!found) throw new IllegalStateException(
                        "scan_manual_collaboration_unavailable");
            }
            try {
                // Returns the stored id, the stored sources rather than the selection, and the
                // remaining milliseconds.
                return new JSONObject()
                        .put("id", record.getString("id"))
                        .put("sources", sources)
                        .put("remaining", remaining);
            } catch (Exception ignored) {
                throw new IllegalStateException(
                        "scan_manual_collaboration_unavailable");
            }
        }
    }

    String id() {
        synchronized (LOCK) {
            final JSONObject r = read();
            // Empty when the stored record is not bound to this reservation.
            return bound(r, owner, epoch, fingerprint, request)
                    ? r.optString("id") : "";
        }
    }

    void remember(String collaborationId, JSONArray deliveredSources) {
        synchronized (LOCK) {
            try {
                final long now = System.currentTimeMillis();
                // Overwrites the slot with a new record whose created time is now and whose
                // deadline is now plus 15 minutes, which resume later enforces. Any storage or
                // JSON failure surfaces as scan_start_storage.
                SecureStorePlugin.writeValue(app, KEY, new JSONObject()
                        .put("owner", owner)
                        .put("epoch", epoch)
                        .put("fingerprint", fingerprint)
                        .put("request", request)
                        .put("id", collaborationId)
                        .put("sources", deliveredSources)
                        .put("created", now)
                        .put("deadline", now + 900_000L).toString());
            } catch (Exception ignored) {
                throw new IllegalStateException("scan_start_storage");
            }
        }
    }

    void accept(String collaborationId, long remainingMs) {
        synchronized (LOCK) {
            final JSONObject r = read();
            // Does nothing when the record belongs elsewhere or holds a different collaboration
            // id.
            if (!bound(r, owner, epoch, fingerprint, request)
                    || !collaborationId.equals(r.optString("id"))) return;
            try {
                // The deadline can only shrink: it becomes the earlier of the stored deadline and
                // now plus remainingMs, with negative values treated as 0. For example, a deadline
                // 10 minutes away with remainingMs of 300_000 moves to 5 minutes from now.
                r.put("deadline", Math.min(r.optLong("deadline"),
                        System.currentTimeMillis() + Math.max(0, remainingMs)));
                SecureStorePlugin.writeValue(app, KEY, r.toString());
            } catch (Exception ignored) {
                throw new IllegalStateException("scan_start_storage");
            }
        }
    }

    void clear(String collaborationId) {
        synchronized (LOCK) {
            final JSONObject r = read();
            // Removes the slot only when it holds this reservation's record with the given id, so
            // a record written for another reservation survives.
            if (bound(r, owner, epoch, fingerprint, request)
                    && collaborationId.equals(r.optString("id"))) {
                SecureStorePlugin.removeValue(app, KEY);
            }
        }
    }

    static void clearAll(Context context) {
        synchronized (LOCK) {
            // Removes the record whatever its binding.
            SecureStorePlugin.removeValue(context, KEY);
        }
    }
}
