/*
 * Remembers database quota exhaustion app-wide in SharedPreferences. observe stores a deadline
 * when a 503 with "d1_quota_exceeded" arrives, and remaining reads how much time is left. response
 * builds a matching 503 while the deadline lies ahead, or returns null once it has passed.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import org.json.JSONObject;

final class ScanTransportBackoff {
    private static final String PREFS = "pelbefen_scan_transport_v1";

    private ScanTransportBackoff() {}

    /**
     * retry_after_seconds defaults to 900 and is clamped to 60 to 3,600 s, then converted to ms.
     * Example: 5 gives 60,000 ms, and 7,200 gives 3,600,000 ms.
     */
    static long boundedDelay(int status, JSONObject payload) {
        if (status == 503
                && payload != null
                && "d1_quota_exceeded".equals(payload.optString("error", ""))) {
            return Math.max(60L, Math.min(3_600L, payload.optLong("retry_after_seconds", 900L)))
                    * 1_000L;
        }
        return 0L;
    }

    static void observe(Context context, int status, JSONObject payload) {
        long delay = boundedDelay(status, payload);
        if (delay <= 0) return;
        // commit writes synchronously; each new quota response overwrites the deadline, even with
        // a shorter one.
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putLong("quotaUntil", System.currentTimeMillis() + delay)
                .commit();
    }

    static long remaining(Context context) {
        long until = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong("quotaUntil", 0L);
        // Capped at one hour, so a stored deadline far ahead counts as 3,600,000 ms at most; a
        // past deadline gives 0.
        return Math.max(0L, Math.min(3_600_000L, until - System.currentTimeMillis()));
    }

    static ScanCoordinationClient.Response response(Context context) {
        long remaining = remaining(context);
        if (remaining <= 0L) return null;
        JSONObject payload = new JSONObject();
        try {
            payload.put("ok", false)
                    .put("error", "d1_quota_exceeded")
                    .put("retryable", true)
                    .put("retry_after_seconds", (remaining + 999L) / 1_000L);
        } catch (Exception ignore) {}
        return new ScanCoordinationClient.Response(503, payload, "");
    }
}
