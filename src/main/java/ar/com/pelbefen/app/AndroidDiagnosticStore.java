/*
 * Persists the device diagnostic event buffer in private SharedPreferences under the active scan
 * session. Writers and the status reader run inside AutoScanManager.runIfSessionBindingCurrent and
 * hold LOCK around each read-modify-write. AndroidDiagnosticSession rebuilds the buffer for the
 * session's binding, so events from another owner or epoch are dropped on the next append or
 * status read.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

final class AndroidDiagnosticStore {
    private static final String PREFS = "pelbefen_android_diagnostics_v1";
    private static final String STATE = "events";
    /**
     * Serializes the read-modify-write of the stored buffer within this process, so concurrent
     * appends do not overwrite each other.
     */
    private static final Object LOCK = new Object();

    private AndroidDiagnosticStore() {}

    static void append(Context context, JSONObject event) {
        if (context == null) return;
        // Uses the session active at call time; with no active session, nothing is stored.
        append(context, event, AutoScanManager.activeSessionBindingSnapshot(context, false));
    }

    static void append(
            Context context,
            JSONObject event,
            AutoScanManager.SessionBinding session
    ) {
        if (context == null || session == null) return;
        Context app = context.getApplicationContext();
        // Use the caller's session binding; the write only happens while it is still current.
        AutoScanManager.runIfSessionBindingCurrent(
                app, session.ownerKey, session.accountEpoch, false, () -> {
                    synchronized (LOCK) {
                        SharedPreferences storage = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        JSONObject buffer = AndroidDiagnosticSession.append(
                                read(storage),
                                AndroidDiagnosticSession.binding(
                                        session.ownerKey, session.accountEpoch
                                ),
                                event,
                                System.currentTimeMillis()
                        );
                        // apply updates the in-memory preferences at once and writes to disk
                        // asynchronously.
                        storage.edit().putString(STATE, buffer.toString()).apply();
                    }
                    return true;
                }
        );
    }

    /**
     * Null fields are stored as empty strings, and the event then goes through the active-session
     * append.
     */
    static void append(Context context, String component, String code,
                       String trigger, String outcome, String reason) {
        JSONObject event = new JSONObject();
        try {
            event.put("component", component == null ? "" : component);
            event.put("code", code == null ? "" : code);
            event.put("trigger", trigger == null ? "" : trigger);
            event.put("outcome", outcome == null ? "" : outcome);
            event.put("reason", reason == null ? "" : reason);
        } catch (Exception ignored) {
            // All values are ordinary strings and cannot make JSONObject throw.
        }
        append(context, event);
    }

    static JSONObject status(Context context) {
        final JSONObject[] result = new JSONObject[1];
        // The default result is an empty pruned buffer, returned unchanged when there is no
        // context or no active session.
        result[0] = AndroidDiagnosticRingBuffer.prune(null, System.currentTimeMillis());
        if (context == null) return result[0];
        Context app = context.getApplicationContext();
        AutoScanManager.SessionBinding session =
                AutoScanManager.activeSessionBindingSnapshot(app, false);
        if (session == null) return result[0];
        // Prune, store and read back only while the session binding is still current.
        AutoScanManager.runIfSessionBindingCurrent(
                app, session.ownerKey, session.accountEpoch, false, () -> {
                    synchronized (LOCK) {
                        SharedPreferences storage = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                        String sessionBinding = AndroidDiagnosticSession.binding(
                                session.ownerKey, session.accountEpoch
                        );
                        long now = System.currentTimeMillis();
                        JSONObject buffer = AndroidDiagnosticSession.select(
                                read(storage), sessionBinding, now
                        );
                        // The reset or pruned buffer is written back as text before publicSnapshot
                        // strips correlation hashes, so the stored events keep them.
                        storage.edit().putString(STATE, buffer.toString()).apply();
                        result[0] = AndroidDiagnosticSession.publicSnapshot(
                                buffer, sessionBinding, now
                        );
                    }
                    return true;
                }
        );
        return result[0];
    }

    private static JSONObject read(SharedPreferences storage) {
        try {
            String value = storage.getString(STATE, "");
            // Missing, empty or unparsable stored text yields an empty buffer instead of an error.
            return value == null || value.isEmpty() ? new JSONObject() : new JSONObject(value);
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }
}
