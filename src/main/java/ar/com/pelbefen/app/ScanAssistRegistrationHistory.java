/*
 * Keeps a versioned JSON history of retired push registration identities, at most 20 entries with
 * the newest first, so that a retry for the same owner, fingerprint and device can find its
 * registration again. retire writes an entry with an advanced token revision, and find reads the
 * newest matching one back with the caller's epoch and zeroed timestamps. recover turns a server
 * recovery response into an updated registration, and mayRotate allows rotation only when the
 * server explicitly reports no registration. Unreadable text, or text with a version other than 1,
 * reads as an empty history.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistRegistrationHistory {
    static final String KEY = "pelbefen-scan-push-history-v1"; // Retired live identities for retry recovery.

    private static final int MAX_ENTRIES = 20;

    private ScanAssistRegistrationHistory() {
        // Constants and pure helpers should not be instantiated.
    }

    /**
     * Entries are stored newest first, so the first valid match is the most recent retirement. The
     * result carries only the identity fields, plus the caller's epoch and zero registered_at and
     * attempted_at, and null means there is no match.
     */
    static JSONObject find(
            String encoded,
            String owner,
            String fingerprint,
            String deviceId,
            long epoch
    ) throws Exception {
        JSONArray entries = entries(encoded);
        for (int index = 0; index < entries.length(); index++) {
            JSONObject entry = entries.optJSONObject(index);
            if (matches(entry, owner, fingerprint, deviceId) && valid(entry)) {
                return metadata(entry)
                        .put("epoch", epoch)
                        .put("registered_at", 0L)
                        .put("attempted_at", 0L);
            }
        }
        return null;
    }

    static String retire(String encoded, JSONObject identity, long secondTimestamp)
            throws Exception {
        // ScanAssistTokenRevision.revoke below throws when the identity's revision is already at
        // its ceiling.
        if (!valid(identity)) return encoded == null ? "" : encoded; // Never persist an unusable history entry.
        // Dropping older entries for the same key keeps at most one entry per owner, fingerprint
        // and device. For example, with 20 unrelated stored entries, the new one and the first 19
        // are kept and the oldest is lost.
        JSONArray retained = new JSONArray();
        JSONObject entry = metadata(identity)
                .put("token_revision", ScanAssistTokenRevision.revoke(identity))
                .put("retired_at", secondTimestamp); // Newest entries survive the bound.
        retained.put(entry);
        JSONArray stored = entries(encoded);
        for (int index = 0; index < stored.length() && retained.length() < MAX_ENTRIES; index++) {
            JSONObject value = stored.optJSONObject(index);
            if (!valid(value) || matches(
                    value,
                    entry.optString("owner"),
                    entry.optString("fingerprint"),
                    entry.optString("device_id")
            )) continue;
            // Older invalid entries are skipped, and a missing retired_at is stored as 0.
            retained.put(metadata(value).put("retired_at", value.optLong("retired_at", 0L)));
        }
        return new JSONObject().put("version", 1).put("entries", retained).toString();
    }

    static JSONObject recover(
            JSONObject recovery,
            JSONObject previous,
            String activeToken
    ) throws Exception {
        // Both flags must be the JSON boolean true. Strings or numbers do not qualify.
        if (recovery == null || !Boolean.TRUE.equals(recovery.opt("ok"))
                || !Boolean.TRUE.equals(recovery.opt("registration_recovery_v1"))) return null;
        JSONObject registration = recovery.optJSONObject("registration");
        if (registration == null
                || !ScanAssistWakePolicy.uuid(registration.optString("registration_id"))
                || !(registration.opt("enabled") instanceof Boolean)
                || !(registration.opt("token_revision") instanceof Number)) {
            return null;
        }
        double recoveredRevision = registration.optDouble("token_revision", 0.0);
        // Only whole positive revisions below 9007199254740988 are accepted. After the +1 below,
        // the result still passes valid().
        if (!Double.isFinite(recoveredRevision) || recoveredRevision <= 0
                || Math.floor(recoveredRevision) != recoveredRevision
                || recoveredRevision >= 9.007199254740988E15) return null;
        // Starts from a copy of the previous registration, so the caller's object is left
        // unchanged.
        JSONObject updated = new JSONObject(previous.toString());
        // Taking the larger of the server and local revisions keeps the revision from going
        // backward. For example, server 7 and local 9 give a stored token_revision of 10.
        long knownRevision = Math.max(
                (long) recoveredRevision,
                updated.optLong("token_revision", 0L)
        );
        updated.put("registration_id", registration.getString("registration_id"))
                .put("token_revision", knownRevision + 1L)
                .put("token", activeToken)
                .put("registered_at", 0L)
                .put("attempted_at", 0L);
        updated.remove("last_error"); // A recovered success must not advertise stale failure status.
        return updated;
    }

    /**
     * The key must be present and hold JSON null, so a missing key does not qualify. A
     * registration already marked rotation_attempted is refused.
     */
    static boolean mayRotate(JSONObject recovery, JSONObject registration) {
        // Only an exact empty proof disproves a lost create; nonempty absence must fail closed.
        return recovery != null && Boolean.TRUE.equals(recovery.opt("ok"))
                && Boolean.TRUE.equals(recovery.opt("registration_recovery_v1"))
                && recovery.has("registration") && recovery.isNull("registration")
                && registration != null && !registration.optBoolean("rotation_attempted", false);
    }

    private static JSONArray entries(String encoded) {
        try {
            JSONObject document = new JSONObject(encoded == null ? "" : encoded);
            JSONArray entries = document.optInt("version", 0) == 1
                    ? document.optJSONArray("entries") : null;
            return entries == null ? new JSONArray() : entries;
        } catch (Exception unreadable) {
            return new JSONArray(); // Unreadable history is treated as empty.
        }
    }

    /**
     * Requires all three key strings to be non-empty, a well-formed registration id, and a token
     * revision from 1 up to 9007199254740988.
     */
    private static boolean valid(JSONObject identity) {
        return identity != null && !identity.optString("owner").isEmpty()
                && !identity.optString("fingerprint").isEmpty()
                && !identity.optString("device_id").isEmpty()
                && ScanAssistWakePolicy.uuid(identity.optString("registration_id"))
                && identity.optLong("token_revision", 0L) > 0
                && identity.optLong("token_revision", 0L) < 9007199254740989L;
    }

    /**
     * Null or empty search values never match, so a partial key cannot select an entry.
     */
    private static boolean matches(
            JSONObject identity,
            String owner,
            String fingerprint,
            String deviceId
    ) {
        return identity != null && owner != null && !owner.isEmpty()
                && owner.equals(identity.optString("owner"))
                && fingerprint != null && !fingerprint.isEmpty()
                && fingerprint.equals(identity.optString("fingerprint"))
                && deviceId != null && !deviceId.isEmpty()
                && deviceId.equals(identity.optString("device_id"));
    }

    /**
     * Copies only these five fields, so the token and any other registration data never enter the
     * history.
     */
    private static JSONObject metadata(JSONObject identity) throws Exception {
        return new JSONObject()
                .put("owner", identity.getString("owner"))
                .put("fingerprint", identity.getString("fingerprint"))
                .put("device_id", identity.getString("device_id"))
                .put("registration_id", identity.getString("registration_id"))
                .put("token_revision", identity.getLong("token_revision"));
    }
}
