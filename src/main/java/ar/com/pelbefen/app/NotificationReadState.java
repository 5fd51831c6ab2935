/*
 * Keeps a per-identity read flag inside a notification JSON object and reconciles it with server
 * replies. action writes a readState holding the flag, the identity as key and a UTC millisecond
 * stamp later than every stamp the notification already has. validCaptured and captured check a
 * reply against the same stamp offsets and merge it unless the local state is newer. state is the
 * shared gate for all three, and results are built on copies made by reparsing toString.
 */
package ar.com.pelbefen.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

final class NotificationReadState {
    private NotificationReadState() {
    }

    /**
     * Returns null, not an exception, when readState is absent, has another key, lacks a Boolean
     * seen, or has an updatedAt that stamp reads as 0.
     */
    static JSONObject state(JSONObject notification, String identity) {
        JSONObject state = notification == null ? null : notification.optJSONObject("readState");
        return state == null || !ScanPresentationKeys.deletionValid(identity)
                || !identity.equals(state.optString("key", ""))
                || !(state.opt("seen") instanceof Boolean) || stamp(
                state.optString("updatedAt", "")) <= 0 ? null : state;
    }

    static JSONObject action(JSONObject notification, boolean seen, String identity, long requestedMillis) {
        if (notification == null || Boolean.TRUE.equals(notification.opt("deleted"))
                || !ScanPresentationKeys.deletionValid(identity) || requestedMillis <= 0) {
            throw new IllegalArgumentException("notification_read_state_invalid");
        }
        JSONObject old = state(notification, identity);
        long floor = old == null ? 0 : stamp(old.optString("updatedAt", ""));
        // Raises the floor past every known time on the notification, so the new state sorts after
        // older ones even when the requested clock is behind.
        for (String field : new String[]{"updatedAt", "seenAt", "createdAt", "created_at"}) {
            floor = Math.max(floor, stamp(notification.optString(field, "")));
        }
        // Example: requested 1000 with a floor of 1500 gives 1501; the notification updatedAt
        // becomes 1501 when seen and 1502 when unseen, the offset validCaptured checks.
        long millis = Math.max(requestedMillis, floor + 1);
        long observed = millis + (seen ? 0 : 1);
        if (millis <= 0 || observed > 8_640_000_000_000_000L) {
            throw new IllegalArgumentException("notification_read_clock_invalid");
        }
        String stamp = format().format(new Date(millis));
        try {
            // Reparsing gives a copy, so a failing put leaves the caller's notification untouched.
            JSONObject next = new JSONObject(notification.toString());
            next.put("readState", new JSONObject().put("seen", seen).put("updatedAt", stamp)
                    .put("key", identity));
            next.put("seenAt", seen ? stamp : "");
            next.put("updatedAt", format().format(new Date(observed)));
            return next;
        } catch (Exception failure) {
            throw new IllegalStateException("notification_read_state_invalid", failure);
        }
    }

    static boolean validCaptured(JSONObject response, String identity, boolean seen) {
        JSONObject acknowledged = state(response, identity);
        if (acknowledged == null || acknowledged.optBoolean("seen") != seen) return false;
        long acknowledgedAt = stamp(acknowledged.optString("updatedAt", ""));
        // The reply must carry the same offset action writes: notification updatedAt equal to the
        // readState stamp when seen, one millisecond later when unseen.
        return acknowledgedAt + (seen ? 0 : 1) <= 8_640_000_000_000_000L
                && stamp(response.optString("updatedAt", "")) == acknowledgedAt + (seen ? 0 : 1);
    }

    static JSONObject captured(JSONObject current, JSONObject response, String identity, boolean seen) {
        if (current == null || !validCaptured(response, identity, seen)) {
            throw new IllegalArgumentException("notification_read_action_invalid");
        }
        JSONObject acknowledged = state(response, identity);
        JSONObject old = state(current, identity);
        long acknowledgedAt = stamp(acknowledged.optString("updatedAt", ""));
        long oldAt = old == null ? 0 : stamp(old.optString("updatedAt", ""));
        try {
            JSONObject next = new JSONObject(current.toString());
            // Keeps the local state when it is newer, or on equal stamps when it says unseen and
            // the reply says seen.
            if (old != null && (oldAt > acknowledgedAt
                    || oldAt == acknowledgedAt && !old.optBoolean("seen") && seen)) return next;
            next.put("readState", new JSONObject(acknowledged.toString()));
            next.put("seenAt", seen ? acknowledged.optString("updatedAt") : "");
            long newest = Math.max(stamp(current.optString("updatedAt", "")),
                    stamp(response.optString("updatedAt", "")));
            next.put("updatedAt", format().format(new Date(newest)));
            return next;
        } catch (Exception failure) {
            throw new IllegalStateException("notification_read_action_invalid", failure);
        }
    }

    /**
     * Returns epoch milliseconds for a strict, fully consumed timestamp with or without
     * milliseconds and with a zone designator; empty, unparsable or non-positive input gives 0,
     * which callers treat as missing.
     */
    private static long stamp(String value) {
        if (value == null || value.isEmpty()) return 0;
        for (String pattern : new String[]{"yyyy-MM-dd'T'HH:mm:ss.SSSX", "yyyy-MM-dd'T'HH:mm:ssX"}) {
            SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.ROOT);
            format.setLenient(false);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            ParsePosition position = new ParsePosition(0);
            Date parsed = format.parse(value, position);
            if (parsed != null && position.getIndex() == value.length()
                    && parsed.getTime() > 0) return parsed.getTime();
        }
        return 0;
    }

    /**
     * Makes a fresh formatter per call because SimpleDateFormat is not thread-safe; its output
     * always fits the first pattern stamp accepts.
     */
    private static SimpleDateFormat format() {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format;
    }
}
