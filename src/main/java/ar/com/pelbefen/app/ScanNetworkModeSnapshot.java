/*
 * Caches the network mode taken from a raw JSON settings string and parses again only when the raw
 * string changes; parsing falls back to "wifi" when the field is missing or the JSON is bad.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ScanNetworkModeSnapshot {
    interface Parser {
        String parse(String raw);
    }

    private final Parser parser;
    private String encoded;
    private String mode = "wifi";

    ScanNetworkModeSnapshot(Parser parser) { this.parser = parser; }

    ScanNetworkModeSnapshot() { this(ScanNetworkModeSnapshot::parse); }

    /**
     * encoded starts null, so the first call always parses; a null raw is treated as "", and
     * synchronization keeps encoded and mode in step.
     */
    synchronized String mode(String raw) {
        if (raw == null) raw = "";
        if (raw.equals(encoded)) return mode;
        mode = parser.parse(raw);
        encoded = raw;
        return mode;
    }

    static String parse(String raw) {
        try {
            return AutoScanManager.normalizeNetworkMode(
                new JSONObject(raw).optString("networkMode", "wifi")
            );
        } catch (Exception ignored) {
            return "wifi";
        }
    }
}
