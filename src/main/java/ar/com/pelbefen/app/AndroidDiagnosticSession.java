/*
 * Ties the diagnostic ring buffer to one owner and account epoch. binding hashes the pair into a
 * key, and select discards a buffer stored under any other key. append adds events only when a key
 * exists. publicSnapshot produces the user-facing form with correlation hashes removed.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class AndroidDiagnosticSession {
    private AndroidDiagnosticSession() {}

    static String binding(String ownerKey, long accountEpoch) {
        // An empty binding means no session: select then always starts an empty buffer, and append
        // adds nothing.
        if (ownerKey == null || ownerKey.isEmpty() || accountEpoch < 0L) return "";
        try {
            // The SHA-256 digest of epoch:ownerKey is written as 64 lowercase hex characters, so
            // the same pair always gives the same binding.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (accountEpoch + ":" + ownerKey).getBytes(StandardCharsets.UTF_8)
            );
            StringBuilder value = new StringBuilder();
            for (byte current : digest) value.append(String.format(Locale.ROOT, "%02x", current & 0xff));
            return value.toString();
        } catch (Exception ignored) {
            return "";
        }
    }

    static JSONObject select(JSONObject buffer, String sessionBinding, long now) {
        if (buffer == null) buffer = new JSONObject();
        if (sessionBinding == null || sessionBinding.isEmpty()
                || !sessionBinding.equals(buffer.optString("binding", ""))) {
            buffer = new JSONObject();
        }
        buffer = AndroidDiagnosticRingBuffer.prune(buffer, now);
        try {
            buffer.put("binding", sessionBinding == null ? "" : sessionBinding);
        } catch (Exception ignored) {
            // An ordinary string value cannot make put throw.
        }
        return buffer;
    }

    static JSONObject append(
            JSONObject buffer,
            String sessionBinding,
            JSONObject event,
            long now
    ) {
        buffer = select(buffer, sessionBinding, now);
        if (sessionBinding != null && !sessionBinding.isEmpty()) {
            buffer = AndroidDiagnosticRingBuffer.append(buffer, event, now);
            try {
                buffer.put("binding", sessionBinding);
            } catch (Exception ignored) {
                // An ordinary string value cannot make put throw.
            }
        }
        return buffer;
    }

    static JSONObject publicSnapshot(
            JSONObject buffer,
            String sessionBinding,
            long now
    ) {
        buffer = AndroidDiagnosticRingBuffer.prune(select(buffer, sessionBinding, now), now);
        JSONArray events = buffer.optJSONArray("events");
        for (int index = 0; events != null && index < events.length(); index++) {
            JSONObject event = events.optJSONObject(index);
            // Removes the field from the event objects in place, so a caller that needs it kept
            // must serialize the buffer before this call.
            if (event != null) event.remove("correlationHash");
        }
        return buffer;
    }
}
