/*
 * Decides whether a wake request is still pending: its wake id must pass
 * ScanAssistWakePolicy.uuid, it must not be done, and its age must be between 0 and maxAge
 * inclusive. maxAge is 15 minutes for manual_preparation, 30 minutes for manual or automatic runs
 * and 2 minutes otherwise.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Pure predicate for a background wakeup request. */
final class ScanAssistInbox {
    private ScanAssistInbox() { }

    static boolean pending(JSONObject item, long now) {
        if (item == null) return false;
        String intent = item.optString("intent", "");
        return pending(item.optString("wake_id"), item.optLong("at", 0),
                item.optBoolean("done"), now, maxAge(intent));
    }

    static long maxAge(String intent) {
        return "manual_preparation".equals(intent)
                ? 900000L
                : "manual_run".equals(intent)
                || "automatic_run".equals(intent)
                ? 1800000L
                : 120000L;
    }

    static boolean pending(String wakeId, long at, boolean done, long now) {
        return pending(wakeId, at, done, now, 120000L);
    }

    /**
     * E.g. at 1000 with the 120000 limit is pending at now 121000 but not at 121001; an at later
     * than now is never pending.
     */
    static boolean pending(String wakeId, long at, boolean done, long now,
                           long maxAge) {
        if (!ScanAssistWakePolicy.uuid(wakeId) || done) return false;
        long age = now - at;
        return age >= 0 && age <= maxAge;
    }
}
