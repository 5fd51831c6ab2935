/*
 * Validates and normalizes agenda reminder JSON, and decides whether a scheduled worker or
 * credential still belongs to the reminder's owner. sanitizeSnapshot runs each array entry through
 * sanitize. sanitize rejects reminders with no id or no usable trigger window, and copies the rest
 * into a fresh object with bounded strings and clamped numbers. The identity checks compare an
 * owner binding with credential fingerprints, and for workers also the reminder id and trigger
 * time. workName derives a stable work name from the same owner and fingerprint pair.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class AgendaReminderPolicy {
    /**
     * Only the first 10,000 array entries are examined, and later ones are ignored.
     */
    private static final int MAX_REMINDERS = 10_000;
    /**
     * 525,600 minutes, a 365-day year; reminderMinutes is clamped to 0..this value.
     */
    private static final long MAX_REMINDER_MINUTES = 60L * 24L * 365L;
    /**
     * An already-due reminder is moved one second past now so it still fires, capped at
     * alertUntil.
     */
    private static final long CATCH_UP_DELAY_MS = 1_000L;

    private AgendaReminderPolicy() {}

    static Map<String, JSONObject> sanitizeSnapshot(JSONArray source, long now) {
        LinkedHashMap<String, JSONObject> result = new LinkedHashMap<>();
        if (source == null) return result;
        for (int i = 0, count = Math.min(source.length(), MAX_REMINDERS); i < count; i += 1) {
            JSONObject reminder = sanitize(source.optJSONObject(i), now);
            // Keyed by the sanitized id, which is never empty. A duplicate id replaces the earlier
            // value but keeps the first entry's position in iteration order.
            if (reminder != null) result.put(reminder.optString("id", ""), reminder);
        }
        return result;
    }

    static JSONObject sanitize(JSONObject input, long now) {
        if (input == null) return null;
        String id = limited(input.optString("id", ""), 480);
        long triggerAt = input.optLong("triggerAt", 0L);
        long alertUntil = input.optLong("alertUntil", 0L);
        if (id.isEmpty() || triggerAt <= 0L || alertUntil <= 0L
                || triggerAt > alertUntil || now > alertUntil) return null;
        // Example: now=10,000, triggerAt=5,000 and alertUntil=20,000 give min(20,000,
        // 11,000)=11,000. With alertUntil=10,000 the result is 10,000, which is not after now, so
        // the reminder is dropped.
        if (triggerAt <= now) {
            triggerAt = Math.min(alertUntil, now + CATCH_UP_DELAY_MS);
            if (triggerAt <= now) return null;
        }
        String notificationId = limited(input.optString("notificationId", ""), 480);
        // An empty or blank notificationId falls back to the reminder id.
        if (notificationId.isEmpty()) notificationId = id;
        try {
            JSONObject output = new JSONObject();
            output.put("id", id);
            output.put("notificationId", notificationId);
            output.put("eventId", limited(input.optString("eventId", ""), 480));
            output.put("caseId", limited(input.optString("caseId", ""), 480));
            output.put("type", normalizeType(input.optString("type", "tarea")));
            output.put("date", limited(input.optString("date", ""), 32));
            output.put("time", limited(input.optString("time", ""), 16));
            output.put("title", limited(input.optString("title", "Recordatorio de agenda"), 240));
            output.put("message", limited(input.optString("message", ""), 2000));
            output.put("eventAt", Math.max(0L, input.optLong("eventAt", 0L)));
            output.put("triggerAt", triggerAt);
            output.put("alertUntil", alertUntil);
            output.put("reminderMinutes", Math.max(0L, Math.min(MAX_REMINDER_MINUTES,
                    input.optLong("reminderMinutes", 0L))));
            return output;
        } catch (Exception ignored) {
            return null;
        }
    }

    static boolean isExpired(JSONObject reminder, long now) {
        if (reminder == null) return true;
        long alertUntil = reminder.optLong("alertUntil", 0L);
        return alertUntil <= 0L || now > alertUntil;
    }

    static boolean workerIdentityMatches(String ownerBinding, String fingerprint,
                                         JSONObject reminder, String scheduledId, long scheduledAt) {
        // True only when all of these hold: the fingerprint is non-empty and equals the owner
        // binding, and the worker's id and positive trigger time equal the stored reminder's id
        // and triggerAt. Once a reminder gets a new triggerAt, work scheduled for the old time no
        // longer matches.
        return fingerprint != null && !fingerprint.isEmpty()
                && fingerprint.equals(ownerBinding)
                && reminder != null && scheduledId != null && scheduledId.equals(reminder.optString("id", ""))
                && scheduledAt > 0L && scheduledAt == reminder.optLong("triggerAt", 0L);
    }

    static boolean credentialIdentityMatches(String ownerBinding, String originFingerprint,
                                             String currentFingerprint) {
        return originFingerprint != null && !originFingerprint.isEmpty()
                && originFingerprint.equals(ownerBinding)
                && originFingerprint.equals(currentFingerprint);
    }

    /**
     * The same owner and fingerprint always yield the same name, because nameUUIDFromBytes builds
     * a name-based UUID from the UTF-8 bytes of both values joined by a newline.
     */
    static String workName(String ownerBinding, String fingerprint) {
        String scope = ownerBinding + "\n" + fingerprint;
        return "pelbefen-agenda-reminder-v1-" + UUID.nameUUIDFromBytes(
                scope.getBytes(StandardCharsets.UTF_8));
    }

    private static String normalizeType(String type) {
        String normalized = type == null ? "" : type.trim().toLowerCase(Locale.ROOT);
        // Only audiencia and vencimiento survive, after trimming and lowercasing; anything else,
        // including null, becomes tarea.
        return "audiencia".equals(normalized) || "vencimiento".equals(normalized) ? normalized : "tarea";
    }

    private static String limited(String value, int maximum) {
        String normalized = value == null ? "" : value.trim();
        // Trims first, then cuts to at most maximum chars; null becomes empty.
        return normalized.length() <= maximum ? normalized : normalized.substring(0, maximum);
    }
}
