/*
 * Builds a stable identifier for an export from a case and turns that case's movements into a
 * self-contained JSON record. caseId hashes the trimmed court URL, source and case number into a
 * prefixed 64-character SHA-256 hex string, or returns "" when any input is unusable. record
 * accepts only identifiers of exactly that shape, so an empty caseId result cannot reach it. Each
 * movement is copied and stamped with keys derived from the identifier and its position. permits
 * names the two action strings this export path accepts.
 */
package ar.com.pelbefen.app;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Durable, credential-free identity for exports from an ephemeral case. */
final class EphemeralCaseExport {
    static final String PREFIX = "ephemeral-export-";
    static final int MAX_MOVEMENTS = 20_000;

    private EphemeralCaseExport() {}

    static String caseId(String courtUrl, String source, String legalCaseNumber) {
        // Blank or null URL or case number, or any source other than the three listed codes,
        // yields "" instead of throwing; callers must treat "" as no identifier.
        if (courtUrl == null || courtUrl.trim().isEmpty()
                || legalCaseNumber == null || legalCaseNumber.trim().isEmpty()
                || (!"pjn".equals(source) && !"mev".equals(source)
                && !"eje".equals(source))) {
            return "";
        }
        // Newline separators keep the fields distinct when hashed, so shifting text from one field
        // into a neighbour changes the digest.
        return PREFIX + digest(courtUrl.trim() + '\n' + source + '\n'
                + legalCaseNumber.trim());
    }

    static JSONObject record(String id, String title, String source, String url,
            String caseNumber, JSONArray sourceMovements) throws Exception {
        // The regex must match the whole string, so only PREFIX followed by exactly 64 lowercase
        // hex digits passes. A null movement array is allowed and produces an empty list, but more
        // than MAX_MOVEMENTS entries is rejected before any copying.
        if (id == null || !id.matches(PREFIX + "[a-f0-9]{64}")
                || sourceMovements != null && sourceMovements.length() > MAX_MOVEMENTS) {
            throw new IllegalArgumentException("No pude preparar los movimientos "
                    + "de esta descarga.");
        }
        JSONArray movements = new JSONArray();
        // Entries that are not JSON objects are skipped without renumbering. For example, if entry
        // 1 is a string, the output keys end in -movement-0 and -movement-2.
        for (int i = 0; sourceMovements != null && i < sourceMovements.length(); i++) {
            JSONObject movement = sourceMovements.optJSONObject(i);
            if (movement == null) continue;
            // Re-parsing the serialized text yields a separate object, so the stamping below does
            // not modify the caller's array.
            JSONObject copy = new JSONObject(movement.toString());
            String key = id + "-movement-" + i;
            // The same derived key is written to three fields, and any existing values there, or
            // in source, are overwritten.
            copy.put("key", key).put("movementKey", key).put("id", key)
                    .put("source", source);
            movements.put(copy);
        }
        return new JSONObject().put("id", id).put("title", title)
                .put("source", source).put("url", url)
                .put("caseNumber", caseNumber).put("ephemeralExport", true)
                .put("movements", movements);
    }

    /** Only the explicit export actions are permitted. */
    static boolean permits(String action) {
        return "export_case".equals(action) || "export_selected".equals(action);
    }

    private static String digest(String input) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : hash) {
                // Masking with 0xff formats each byte as unsigned, so a byte of -1 becomes "ff".
                // The 32 digest bytes give the 64 hex characters that record requires.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }
}
