/*
 * Persists progress events for one bound run and sends them in sequence order. A run is bound with
 * bind. offer records progress. claimNextForSend marks the oldest event in flight. The caller then
 * settles it with acknowledge, or with retry to release it. Every mutation reloads the state
 * through loadOwned and writes the whole state back through Store as one JSON string, so nothing
 * is cached between calls. Owner and device are kept only as SHA-256 hashes, and state stored
 * under other hashes is replaced by an empty state.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/* Durable, bounded progress delivery state for one owner and device.
 *
 * Progress is kept as one state object with at most MAX_PENDING events; newer
 * progress is merged into the last pending event where possible.
 */
final class ScanCoordinationOutbox {
    /**
     * load treats stored state with any other schema value as empty.
     */
    private static final int SCHEMA = 1;
    /**
     * compact runs once a ninth event is added, and load reads at most the first eight stored
     * entries.
     */
    private static final int MAX_PENDING = 8;
    private static final String PREFS = "pelbefen_scan_coordination_outbox_v1";
    private static final String VALUE = "state";
    /**
     * Run ids are lowercased in safeRunId before being matched against this UUID text form.
     */
    private static final Pattern RUN_ID = Pattern.compile(
            "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$", Pattern.CASE_INSENSITIVE
    );
    /**
     * The constructor checks the value returned by ScanCoordinationPolicy.text against this
     * pattern of 1 to 120 characters.
     */
    private static final Pattern DEVICE_ID = Pattern.compile("^[A-Za-z0-9._:-]{1,120}$");

    /**
     * Holds a single string slot. The Context constructor uses SharedPreferencesStore, and the
     * Store constructor accepts any other backing.
     */
    interface Store {
        String read();
        void write(String value);
        void clear();
    }

    /**
     * Immutable. Changing inFlight or progress means replacing the event in the list. inFlight
     * marks an event claimed for sending, which offer will not merge into. A null progress becomes
     * Progress.empty().
     */
    static final class Event {
        final long seq;
        final boolean inFlight;
        final long createdAt;
        final ScanCoordinationPolicy.Progress progress;

        Event(long seq, boolean inFlight, long createdAt, ScanCoordinationPolicy.Progress progress) {
            this.seq = seq;
            this.inFlight = inFlight;
            this.createdAt = createdAt;
            this.progress = progress == null ? ScanCoordinationPolicy.Progress.empty() : progress;
        }
    }

    /**
     * Returned by snapshot with copied events, so changing it does not touch stored state.
     */
    static final class Snapshot {
        final String deviceId;
        final String runId;
        final String source;
        final long leaseEpoch;
        final long issuedSeq;
        final long acknowledgedSeq;
        final List<Event> events;

        Snapshot(
                String deviceId,
                String runId,
                String source,
                long leaseEpoch,
                long issuedSeq,
                long acknowledgedSeq,
                List<Event> events
        ) {
            this.deviceId = deviceId;
            this.runId = runId;
            this.source = source;
            this.leaseEpoch = leaseEpoch;
            this.issuedSeq = issuedSeq;
            this.acknowledgedSeq = acknowledgedSeq;
            this.events = events;
        }
    }

    /**
     * In-memory form of the stored JSON. issuedSeq is the last sequence assigned and
     * acknowledgedSeq the highest one confirmed.
     */
    private static final class State {
        String ownerHash;
        String deviceHash;
        String runId = "";
        String source = "";
        long leaseEpoch;
        long issuedSeq;
        long acknowledgedSeq;
        final List<Event> events = new ArrayList<>();
    }

    private final Store store;
    private final String deviceId;
    private final String ownerHash;

    ScanCoordinationOutbox(Context context, String ownerKey, String deviceId) {
        this(new SharedPreferencesStore(context), ownerKey, deviceId);
    }

    /**
     * Throws IllegalArgumentException for a missing store, an invalid device id or a blank owner.
     * The owner is trimmed and lowercased before hashing, so " Owner" and "owner" share state.
     * State stored for another owner or device is overwritten at once.
     */
    ScanCoordinationOutbox(Store store, String ownerKey, String deviceId) {
        if (store == null) throw new IllegalArgumentException("scan_outbox_store_required");
        String safeDevice = ScanCoordinationPolicy.text(deviceId, 120);
        if (!DEVICE_ID.matcher(safeDevice).matches()) {
            throw new IllegalArgumentException("scan_device_id_invalid");
        }
        String normalizedOwner = ownerKey == null ? "" : ownerKey.trim().toLowerCase(Locale.ROOT);
        if (normalizedOwner.isEmpty()) throw new IllegalArgumentException("scan_owner_required");
        this.store = store;
        this.ownerHash = sha256(normalizedOwner);
        this.deviceId = safeDevice;
        State state = load();
        if (!ownerHash.equals(state.ownerHash) || !sha256(safeDevice).equals(state.deviceHash)) {
            save(emptyState());
        }
    }

    /**
     * Rebinding to the same run, source and epoch is a no-op that keeps pending events. Any change
     * resets both sequences and discards all events.
     */
    synchronized void bind(String runId, String source, long leaseEpoch) {
        String cleanRun = safeRunId(runId);
        String cleanSource = ScanCoordinationPolicy.source(source);
        if (cleanSource.isEmpty()) throw new IllegalArgumentException("scan_source_invalid");
        if (leaseEpoch <= 0L) throw new IllegalArgumentException("scan_lease_epoch_invalid");
        State state = loadOwned();
        if (cleanRun.equals(state.runId) && cleanSource.equals(state.source)
                && leaseEpoch == state.leaseEpoch) return;
        state.runId = cleanRun;
        state.source = cleanSource;
        state.leaseEpoch = leaseEpoch;
        state.issuedSeq = 0L;
        state.acknowledgedSeq = 0L;
        state.events.clear();
        save(state);
    }

    /** Merges progress into the last pending event that is not in flight, or
     *  appends a new event. Returns the sequence of the event holding it.
     */
    synchronized long offer(ScanCoordinationPolicy.Progress progress, long observedAt) {
        State state = loadOwned();
        requireBound(state);
        ScanCoordinationPolicy.Progress next = progress == null
                ? ScanCoordinationPolicy.Progress.empty() : progress;
        if (!state.events.isEmpty()) {
            int last = state.events.size() - 1;
            Event current = state.events.get(last);
            ScanCoordinationPolicy.Progress merged = ScanCoordinationPolicy.mergeProgress(
                    current.progress, next
            );
            // When merging changes nothing, the existing sequence is returned without a write.
            if (current.progress.sameAs(merged)) return current.seq;
            // An in-flight last event is left as sent, and the new progress falls through to a
            // fresh event.
            if (!current.inFlight) {
                state.events.set(last, new Event(
                        current.seq, false, current.createdAt, merged
                ));
                save(state);
                return current.seq;
            }
        }
        long assigned = ScanCoordinationPolicy.nextProgressSeq(
                state.issuedSeq, state.acknowledgedSeq
        );
        // Refuses to assign a new sequence once issuedSeq has reached Long.MAX_VALUE and
        // nextProgressSeq returns that value again.
        if (assigned == Long.MAX_VALUE && state.issuedSeq == Long.MAX_VALUE) {
            throw new IllegalStateException("scan_progress_seq_exhausted");
        }
        state.issuedSeq = assigned;
        // A negative observedAt is stored as 0.
        state.events.add(new Event(assigned, false, Math.max(0L, observedAt), next));
        // Compaction runs before saving, so the persisted list never holds more than MAX_PENDING
        // events.
        compact(state);
        save(state);
        return assigned;
    }

    /**
     * Returns a copy of the lowest-sequence event, or null when none is pending. The in-flight
     * flag is saved before returning. Calling again before acknowledge or retry returns the same
     * event without writing.
     */
    synchronized Event claimNextForSend() {
        State state = loadOwned();
        requireBound(state);
        if (state.events.isEmpty()) return null;
        Event current = state.events.get(0);
        if (!current.inFlight) {
            current = new Event(current.seq, true, current.createdAt, current.progress);
            state.events.set(0, current);
            save(state);
        }
        return copy(current);
    }

    /**
     * Releases the matching in-flight event so it can be claimed again, and offer can merge into
     * it once it is the last event. An unknown or unclaimed seq is ignored.
     */
    synchronized void retry(long seq) {
        State state = loadOwned();
        for (int i = 0; i < state.events.size(); i++) {
            Event current = state.events.get(i);
            if (current.seq != seq || !current.inFlight) continue;
            state.events.set(i, new Event(current.seq, false, current.createdAt, current.progress));
            save(state);
            return;
        }
    }

    /**
     * Example: with issuedSeq 5, acknowledge(9) clamps to 5 and removes every event. A later
     * acknowledge(3) is then ignored, because it is not above acknowledgedSeq.
     */
    synchronized void acknowledge(long ackedSeq) {
        State state = loadOwned();
        long clamped = Math.max(0L, Math.min(ackedSeq, state.issuedSeq));
        if (clamped <= state.acknowledgedSeq) return;
        state.acknowledgedSeq = clamped;
        Iterator<Event> iterator = state.events.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().seq <= clamped) iterator.remove();
        }
        save(state);
    }

    /**
     * Keeps the owner and device hashes but clears the binding, so offer and claimNextForSend
     * throw scan_outbox_not_bound until bind is called again.
     */
    synchronized void clearClaim() {
        State state = loadOwned();
        state.runId = "";
        state.source = "";
        state.leaseEpoch = 0L;
        state.issuedSeq = 0L;
        state.acknowledgedSeq = 0L;
        state.events.clear();
        save(state);
    }

    synchronized Snapshot snapshot() {
        State state = loadOwned();
        List<Event> copies = new ArrayList<>();
        for (Event event : state.events) copies.add(copy(event));
        return new Snapshot(
                deviceId,
                state.runId,
                state.source,
                state.leaseEpoch,
                state.issuedSeq,
                state.acknowledgedSeq,
                copies
        );
    }

    /**
     * Throws IllegalArgumentException for a null event or a trimmed token outside 32 to 240
     * characters. The ordinal is sent as current_case_ordinal, while the stored JSON uses
     * current_ordinal.
     */
    static JSONObject deliveryBody(Event event, String leaseToken) {
        String token = leaseToken == null ? "" : leaseToken.trim();
        if (event == null) throw new IllegalArgumentException("scan_progress_event_required");
        if (token.length() < 32 || token.length() > 240) {
            throw new IllegalArgumentException("scan_lease_token_invalid");
        }
        ScanCoordinationPolicy.Progress progress = event.progress;
        JSONObject body = new JSONObject();
        put(body, "lease_token", token);
        put(body, "seq", event.seq);
        put(body, "total_cases", progress.totalCases);
        put(body, "processed_cases", progress.processedCases);
        put(body, "novelty_cases", progress.noveltyCases);
        put(body, "new_movements", progress.newMovements);
        put(body, "error_cases", progress.errorCases);
        put(body, "current_case_ordinal", progress.currentOrdinal);
        put(body, "current_case_ref", progress.currentCaseRef);
        return body;
    }

    /**
     * Keeps an in-flight head as it is and merges every other event into one. That event takes the
     * highest sequence and the first non-zero createdAt. Example: in-flight 1 followed by 2 to 9
     * becomes [1 in flight, 9 merged].
     */
    private void compact(State state) {
        if (state.events.size() <= MAX_PENDING) return;
        Event head = state.events.get(0);
        int start = head.inFlight ? 1 : 0;
        ScanCoordinationPolicy.Progress merged = ScanCoordinationPolicy.Progress.empty();
        long latestSeq = 0L;
        long createdAt = 0L;
        for (int i = start; i < state.events.size(); i++) {
            Event event = state.events.get(i);
            merged = ScanCoordinationPolicy.mergeProgress(merged, event.progress);
            if (createdAt == 0L) createdAt = event.createdAt;
            latestSeq = event.seq;
        }
        List<Event> compacted = new ArrayList<>();
        if (head.inFlight) compacted.add(head);
        // The merged event carries the highest sequence it replaces.
        if (latestSeq > 0L) compacted.add(new Event(latestSeq, false, createdAt, merged));
        state.events.clear();
        state.events.addAll(compacted);
    }

    /**
     * Unlike load, this persists the reset, so events from another owner or device are discarded
     * rather than returned.
     */
    private State loadOwned() {
        State loaded = load();
        if (ownerHash.equals(loaded.ownerHash) && sha256(deviceId).equals(loaded.deviceHash)) {
            return loaded;
        }
        State empty = emptyState();
        save(empty);
        return empty;
    }

    private State load() {
        try {
            String value = store.read();
            // The empty state returned here carries this instance's hashes, so loadOwned accepts
            // it without saving.
            if (value == null || value.trim().isEmpty()) return emptyState();
            JSONObject json = new JSONObject(value);
            if (json.optInt("schema", 0) != SCHEMA) return emptyState();
            State state = new State();
            state.ownerHash = json.optString("owner_hash", "");
            state.deviceHash = json.optString("device_hash", "");
            state.runId = json.optString("run_id", "");
            state.source = ScanCoordinationPolicy.source(json.optString("source", ""));
            state.leaseEpoch = Math.max(0L, json.optLong("lease_epoch", 0L));
            state.issuedSeq = Math.max(0L, json.optLong("issued_seq", 0L));
            state.acknowledgedSeq = Math.max(0L, Math.min(
                    state.issuedSeq, json.optLong("acknowledged_seq", 0L)
            ));
            JSONArray eventsJson = json.optJSONArray("events");
            if (eventsJson != null) {
                for (int i = 0; i < Math.min(MAX_PENDING, eventsJson.length()); i++) {
                    JSONObject item = eventsJson.optJSONObject(i);
                    if (item == null) continue;
                    long seq = item.optLong("seq", 0L);
                    // Drops events already acknowledged or never issued, which keeps stored
                    // sequences inside (acknowledgedSeq, issuedSeq].
                    if (seq <= state.acknowledgedSeq || seq > state.issuedSeq) continue;
                    state.events.add(new Event(
                            seq,
                            item.optBoolean("in_flight", false),
                            Math.max(0L, item.optLong("created_at", 0L)),
                            progressFromJson(item.optJSONObject("progress"))
                    ));
                }
            }
            // Sorting by sequence puts the oldest event at index 0 for claimNextForSend and
            // compact.
            state.events.sort((event, other) -> Long.compare(event.seq, other.seq));
            return state;
        } catch (Exception error) {
            // Unreadable state starts over empty.
            return emptyState();
        }
    }

    /**
     * Writes the whole state each time. With SharedPreferencesStore a failed commit throws, and
     * the earlier stored value stays in place.
     */
    private void save(State state) {
        JSONObject json = new JSONObject();
        put(json, "schema", SCHEMA);
        put(json, "owner_hash", state.ownerHash);
        put(json, "device_hash", state.deviceHash);
        put(json, "run_id", state.runId);
        put(json, "source", state.source);
        put(json, "lease_epoch", state.leaseEpoch);
        put(json, "issued_seq", state.issuedSeq);
        put(json, "acknowledged_seq", state.acknowledgedSeq);
        JSONArray events = new JSONArray();
        for (Event event : state.events) {
            JSONObject item = new JSONObject();
            put(item, "seq", event.seq);
            put(item, "in_flight", event.inFlight);
            put(item, "created_at", event.createdAt);
            put(item, "progress", progressToJson(event.progress));
            events.put(item);
        }
        put(json, "events", events);
        store.write(json.toString());
    }

    private State emptyState() {
        State state = new State();
        state.ownerHash = ownerHash;
        state.deviceHash = sha256(deviceId);
        return state;
    }

    private static JSONObject progressToJson(ScanCoordinationPolicy.Progress progress) {
        JSONObject json = new JSONObject();
        put(json, "total_cases", progress.totalCases);
        put(json, "processed_cases", progress.processedCases);
        put(json, "novelty_cases", progress.noveltyCases);
        put(json, "new_movements", progress.newMovements);
        put(json, "error_cases", progress.errorCases);
        put(json, "current_ordinal", progress.currentOrdinal);
        put(json, "current_case_ref", progress.currentCaseRef);
        return json;
    }

    /**
     * Wraps the checked JSONException from JSONObject.put so callers need not declare it.
     */
    private static JSONObject put(JSONObject object, String key, Object value) {
        try {
            return object.put(key, value);
        } catch (Exception error) {
            throw new IllegalStateException("scan_outbox_json_failed", error);
        }
    }

    /**
     * Missing fields read as 0 or "", and a missing object gives all-zero progress.
     */
    private static ScanCoordinationPolicy.Progress progressFromJson(JSONObject json) {
        if (json == null) json = new JSONObject();
        return new ScanCoordinationPolicy.Progress(
                json.optInt("total_cases", 0),
                json.optInt("processed_cases", 0),
                json.optInt("novelty_cases", 0),
                json.optInt("new_movements", 0),
                json.optInt("error_cases", 0),
                json.optInt("current_ordinal", 0),
                json.optString("current_case_ref", "")
        );
    }

    /**
     * Builds a new Progress, so callers cannot share the stored instance.
     */
    private static Event copy(Event event) {
        ScanCoordinationPolicy.Progress progress = event.progress;
        return new Event(
                event.seq,
                event.inFlight,
                event.createdAt,
                new ScanCoordinationPolicy.Progress(
                        progress.totalCases,
                        progress.processedCases,
                        progress.noveltyCases,
                        progress.newMovements,
                        progress.errorCases,
                        progress.currentOrdinal,
                        progress.currentCaseRef
                )
        );
    }

    private static String safeRunId(String value) {
        String clean = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        if (!RUN_ID.matcher(clean).matches()) {
            throw new IllegalArgumentException("scan_run_id_invalid");
        }
        return clean;
    }

    private static void requireBound(State state) {
        if (state.runId.isEmpty() || state.source.isEmpty() || state.leaseEpoch <= 0L) {
            throw new IllegalStateException("scan_outbox_not_bound");
        }
    }

    private static String sha256(String value) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(value.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(digest.length * 2);
            // Gives 64 lowercase hex characters, two per digest byte.
            for (byte part : digest) result.append(String.format(Locale.ROOT, "%02x", part & 0xff));
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException("scan_owner_hash_unavailable", error);
        }
    }

    /**
     * commit writes synchronously and reports success. A false result is turned into an exception.
     */
    private static final class SharedPreferencesStore implements Store {
        private final SharedPreferences preferences;

        SharedPreferencesStore(Context context) {
            preferences = context.getApplicationContext().getSharedPreferences(
                    PREFS, Context.MODE_PRIVATE
            );
        }

        @Override public String read() {
            // A missing value reads as "", which load treats as empty state.
            return preferences.getString(VALUE, "");
        }

        @Override public void write(String value) {
            if (!preferences.edit().putString(VALUE, value).commit()) {
                throw new IllegalStateException("scan_outbox_commit_failed");
            }
        }

        @Override public void clear() {
            if (!preferences.edit().remove(VALUE).commit()) {
                throw new IllegalStateException("scan_outbox_clear_failed");
            }
        }
    }
}
