/*
 * Keeps the durable queue of pending push-registration revocations as a JSON array text. enqueue
 * adds an entry carrying the registration id, an advanced token revision, and the bearer and
 * device to send it with. It first merges any queued entry for the same registration, device and
 * bearer. read filters out malformed and expired entries. body builds the disable request,
 * terminal decides whether a response ends retries, and same matches a completed request to its
 * queued entry by revision.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistRevocations {
    static final String KEY = "pelbefen-scan-push-revocations-v1";

    /** Pending revocations older than this are dropped. */
    private static final long MAX_AGE_MS = 30L * 24L * 60L * 60L * 1000L;
    /**
     * Five minutes in milliseconds.
     */
    static final long RETRY_MS = 5L * 60L * 1000L;

    private ScanAssistRevocations() {}

    /**
     * An entry is dropped when it lacks a well-formed registration id, a positive revision or
     * timestamp, a bearer or a device id, or when it is at least 30 days old. For example, at =
     * current - MAX_AGE_MS is dropped. Text that cannot be parsed yields an empty array.
     */
    static JSONArray read(String encoded, long current) {
        JSONArray valid = new JSONArray();
        try {
            JSONArray entries = new JSONArray(encoded);
            for (int index = 0; index < entries.length(); index++) {
                JSONObject entry = entries.optJSONObject(index);
                if (entry == null
                        || !ScanAssistWakePolicy.uuid(entry.optString("registration_id"))
                        || entry.optLong("token_revision", 0) <= 0
                        || entry.optLong("at", 0) <= 0
                        || current - entry.optLong("at", 0) >= MAX_AGE_MS
                        || entry.optString("bearer").isEmpty()
                        || entry.optString("device_id").isEmpty()) continue;
                valid.put(entry);
            }
            return valid;
        } catch (Exception ignored) {
            // Corrupt durable revocation state reads as empty.
            return new JSONArray();
        }
    }

    static String enqueue(
            String encoded,
            JSONObject registration,
            ScanCoordinationClient.Credentials credentials,
            long revokedAt
    ) throws Exception {
        // Reading with revokedAt as the current time prunes expired entries on every enqueue.
        JSONArray entries = read(encoded, revokedAt);
        JSONArray next = new JSONArray();
        // The credentials must belong to the registration's device, otherwise an exception is
        // thrown and the queue is left unchanged.
        if (registration == null
                || credentials == null
                || !credentials.deviceId.equals(registration.optString("device_id"))) {
            throw new IllegalArgumentException("scan_push_revocation_invalid");
        }
        // The revision is one above the registration's own value, and the attempt timestamp starts
        // at 0 so the entry is tried promptly.
        JSONObject entry = new JSONObject()
                .put("registration_id", registration.getString("registration_id"))
                .put("token_revision", ScanAssistTokenRevision.revoke(registration))
                .put("bearer", credentials.bearer)
                .put("device_id", credentials.deviceId)
                .put("at", revokedAt)
                .put("attempted_at", 0L);
        // Entries for the same registration, device and bearer are removed and their revision
        // folded in. For example, a queued 5 and a new 4 leave a single entry with 5, stamped with
        // the new revokedAt.
        for (int index = 0; index < entries.length(); index++) {
            JSONObject current = entries.getJSONObject(index);
            if (!sameRegistration(current, entry)) {
                next.put(current);
                continue;
            }
            // Keep the highest revision for this exact registration.
            entry.put("token_revision",
                    Math.max(entry.getLong("token_revision"), current.getLong("token_revision")));
        }
        // The limit counts only the other entries. With 32 of them, enqueue throws instead of
        // silently dropping one.
        if (next.length() >= 32) throw new IllegalStateException("scan_push_revocations_full");
        return next.put(entry).toString();
    }

    /** Scopes revocation completion to the registration that reached the backend. */
    static boolean same(JSONObject left, JSONObject right) {
        // The different defaults keep two entries that both lack a revision from comparing equal.
        return sameRegistration(left, right)
                && left.optLong("token_revision", -1)
                == right.optLong("token_revision", -2);
    }

    private static boolean sameRegistration(JSONObject left, JSONObject right) {
        return left != null && right != null
                && left.optString("registration_id").equals(right.optString("registration_id"))
                && left.optString("device_id").equals(right.optString("device_id"))
                && left.optString("bearer").equals(right.optString("bearer"));
    }

    /**
     * Sending enabled false with the exact revision asks the backend to disable that registration
     * revision.
     */
    static JSONObject body(JSONObject entry) throws Exception {
        return new JSONObject()
                .put("registration_id", entry.getString("registration_id"))
                .put("token_revision", entry.getLong("token_revision"))
                .put("enabled", false);
    }

    /** Whether the response settles this revocation so it should not be retried. */
    static boolean terminal(ScanCoordinationClient.Response response, JSONObject entry) {
        // Because && binds tighter than ||, three cases settle the entry. The first is a success
        // that echoes enabled false with the same id and revision. The second is a 401 or 403. The
        // third is a 409 with the registration conflict error. A success that echoes a different
        // revision is not terminal and is retried.
        return response.isSuccessful()
                && Boolean.FALSE.equals(response.payload.opt("enabled"))
                && entry.optString("registration_id")
                .equals(response.payload.optString("registration_id"))
                && entry.optLong("token_revision", -1)
                == response.payload.optLong("token_revision", -2)
                || response.status == 401 || response.status == 403
                || response.status == 409 && "scan_push_registration_conflict".equals(
                response.payload.optString("error")
        );
    }
}
