/*
 * Persists the scan diagnostic history as one JSON string in a private SharedPreferences file,
 * with every read-modify-write done under one lock. record loads the stored state, lets
 * ScanDiagnosticHistory append a run and commits the result. status loads, prunes, writes the
 * pruned state back and returns the version with a copy of the entries.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanDiagnosticStore {
    private static final String PREFS = "pelbefen_scan_diagnostic_history_v1";
    private static final String STATE = "history";
    /**
     * Serializes the read-modify-write sequences in this class so two concurrent records cannot
     * overwrite each other's append.
     */
    private static final Object LOCK = new Object();

    private ScanDiagnosticStore() { }

    static void record(Context context, String ownerKey, JSONObject job, JSONObject progress,
                       String readerStopCategory, JSONObject probe) {
        // A blank owner key returns before touching storage, so the stored history is kept.
        if (context == null || ownerKey == null || ownerKey.trim().isEmpty()) return;
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            JSONObject current = read(preferences);
            JSONObject next = ScanDiagnosticHistory.record(current, ownerKey, job, progress,
                    System.currentTimeMillis(), readerStopCategory, probe);
            // commit writes before the lock is released; status instead queues its write with
            // apply.
            preferences.edit().putString(STATE, next.toString()).commit();
        }
    }

    static JSONObject status(Context context, String ownerKey) {
        JSONObject status = new JSONObject();
        if (context == null || ownerKey == null || ownerKey.trim().isEmpty()) return status;
        Context appContext = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences preferences = appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            // Reading also writes: a different owner key replaces the stored history with an empty
            // one for that owner.
            JSONObject pruned = ScanDiagnosticHistory.prune(read(preferences), ownerKey,
                    System.currentTimeMillis());
            preferences.edit().putString(STATE, pruned.toString()).apply();
            try {
                JSONArray entries = pruned.optJSONArray("entries");
                status.put("version", ScanDiagnosticHistory.VERSION);
                // Rebuilding from text gives the caller an array independent of the pruned state.
                status.put("entries", entries == null ? new JSONArray() : new JSONArray(entries.toString()));
            } catch (Exception ignored) { }
        }
        return status;
    }

    private static JSONObject read(SharedPreferences preferences) {
        try {
            String raw = preferences.getString(STATE, "");
            // Unreadable JSON becomes an empty object, which has no ownerHash, so the next record
            // starts a fresh history.
            return raw == null || raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
