/*
 * Decides whether a cloud data upload response proves the server accepted the write, and whether a
 * stored job record shows such a verified receipt.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class ScanCloudDataReceipt {
    private ScanCloudDataReceipt() {}

    /**
     * Needs a 2xx status, ok set to true, a base of at least 0 and a version above 0. A version
     * above the base is accepted. An equal version is accepted only as a patch no-op whose sent
     * body has the same baseVersion, an empty patch and conflict_response "metadata-only-v1". For
     * example, base 7 with version 8 passes, base 7 with 7 passes only as that no-op, and 6 fails.
     */
    static boolean accepted(int status, JSONObject response,
            JSONObject request, byte[] body) {
        if (status < 200 || status >= 300 || response == null
                || !response.optBoolean("ok", false) || request == null) return false;
        long base = request.optLong("baseVersion", -1L);
        long version = response.optLong("version", -1L);
        if (base < 0L || version <= 0L) return false;
        if (version > base) return true;
        if (version != base
                || !"patch".equals(request.optString("uploadKind", ""))
                || !response.optBoolean("no_op", false) || body == null) {
            return false;
        }
        // A body that is not valid JSON in UTF-8 makes this return false instead of throwing.
        try {
            JSONObject sent = new JSONObject(
                new String(body, StandardCharsets.UTF_8));
            JSONObject patch = sent.optJSONObject("patch");
            return sent.optLong("baseVersion", -1L) == base
                    && patch != null && patch.length() == 0
                    && "metadata-only-v1".equals(
                        sent.optString("conflict_response", ""));
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * A missing baseVersion defaults to Long.MAX_VALUE, so the version check fails unless
     * cloudVersion is itself that maximum.
     */
    static boolean verified(JSONObject job) {
        return job != null && job.optBoolean("dataSaved", false)
            && job.optBoolean("dataReceiptVerified", false)
            && job.optLong("cloudVersion", -1L) > 0L
            && job.optLong("cloudVersion", -1L)
                >= job.optLong("baseVersion", Long.MAX_VALUE);
    }
}
