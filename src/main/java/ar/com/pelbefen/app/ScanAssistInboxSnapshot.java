/*
 * Selects a single wake entry from a JSON store text and caches the result. select returns the
 * cached entry when the store text, the generation object, the registration and the wake id all
 * match the last selection. Otherwise it clears the cache, runs the parser and caches the new
 * entry together with those inputs. A null result or a parser exception surfaces as an exception
 * and leaves nothing cached.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistInboxSnapshot {
    static final class Entry {
        final long at;
        final boolean done;
        final String intent;
        Entry(long at, boolean done) { this(at, done, ""); }
        Entry(long at, boolean done, String intent) {
            this.at = at;
            this.done = done;
            this.intent = intent;
        }
    }

    interface Parser {
        Entry parse(String encoded, String registration, String wakeId)
                throws Exception;
    }

    private final Parser parser;
    private String encoded;
    private Object version;
    private String selectedRegistration;
    private String selectedWake;
    private Entry entry;

    ScanAssistInboxSnapshot() { this(ScanAssistInboxSnapshot::parse); }

    ScanAssistInboxSnapshot(Parser parser) {
        this.parser = parser;
    }

    /**
     * generation is compared by reference, so an equal but distinct object forces a fresh parse;
     * registration and wake must not be null.
     */
    Entry select(String store, Object generation, String registration,
                 String wake) throws Exception {
        String payload = store == null ? "" : store;
        if (entry != null && payload.equals(encoded)
                && version == generation
                && registration.equals(selectedRegistration)
                && wake.equals(selectedWake)) return entry;
        // Cleared before parsing so a failed parse cannot leave a stale entry to be returned on
        // the next call.
        entry = null;
        encoded = null;
        version = null;

        Entry parsed = parser.parse(payload, registration, wake);
        if (parsed == null) throw new IOException("scan_assist_obsolete");
        // Cache only the selected entry together with the inputs it came from.
        entry = parsed;
        encoded = payload;
        version = generation;
        selectedRegistration = registration;
        selectedWake = wake;
        return entry;
    }

    /**
     * An empty store parses to an object with no entries and therefore ends as obsolete.
     */
    static Entry parse(String store, String registration, String wake)
            throws Exception {
        JSONObject document = store.isEmpty()
                ? new JSONObject() : new JSONObject(store);
        JSONArray entries = document.optJSONArray("entries");
        Entry result = null;
        // A registration mismatch, a missing wake id or a duplicate wake id
        // makes the request obsolete.
        boolean registrationMatches = registration.equals(
                document.optString("registration_id"));
        // A registration mismatch skips the loop entirely, leaving result null.
        for (int index = 0; registrationMatches && entries != null
                && index < entries.length(); index++) {
            JSONObject item = entries.optJSONObject(index);
            if (item != null && wake.equals(item.optString("wake_id"))) {
                if (result != null) throw new IOException("scan_assist_obsolete");
                // A missing at becomes -1, a missing done false and a missing intent "".
                result = new Entry(item.optLong("at", -1),
                        item.optBoolean("done"),
                        item.optString("intent", ""));
            }
        }
        if (result == null) throw new IOException("scan_assist_obsolete");
        return result;
    }
}
