/*
 * Returns the owner label from an encoded session value, parsing only when the value differs from
 * the last one seen. Access is synchronized, and a parser can be injected for testing.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Caches only the non-secret owner label for one encoded session value. */
final class ExportSessionOwnerSnapshot {
    interface OwnerParser {
        String parse(String encoded);
    }

    private String encoded;
    /**
     * Starts as "". The cached encoded value starts as null, so the first call, even with "",
     * always parses.
     */
    private String owner = "";
    private final OwnerParser parser;

    ExportSessionOwnerSnapshot(OwnerParser parser) {
        this.parser = parser;
    }

    ExportSessionOwnerSnapshot() {
        this(ExportSessionOwnerSnapshot::parseOwner);
    }

    synchronized String owner(String next) {
        if (next == null) next = "";
        // A null argument is treated as "", so null and "" share one cache entry.
        if (next.equals(encoded)) return owner;
        owner = parser.parse(next);
        encoded = next;
        return owner;
    }

    static String parseOwner(String next) {
        try {
            // Invalid JSON or a missing ownerKey gives "" rather than an exception.
            return new JSONObject(next).optString("ownerKey", "");
        } catch (Exception ignored) {
            return "";
        }
    }
}
