/*
 * Answers whether scan coordination is enabled for a manual or automatic origin, parsing the
 * settings text only when it differs from the cached text. The Reader overload reads storage
 * before and after evaluating and trusts the answer only when both reads agree, trying at most
 * three times.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/** Caches parsed settings by their encoded text and trusts them only when both reads match. */
final class ScanAssistSettingsSnapshot {
    private final Parser parser;
    /**
     * The text the cached value came from. It is null while nothing is cached or while a parse is
     * in progress.
     */
    private String encoded;
    private Value value = new Value(false, false);

    ScanAssistSettingsSnapshot() {
        this(ScanAssistSettingsSnapshot::parse);
    }

    ScanAssistSettingsSnapshot(Parser parser) {
        this.parser = parser;
    }

    /**
     * A null read and an empty read count as equal. After three mismatched pairs the answer is
     * false.
     */
    synchronized boolean enabled(Reader storage, String origin) {
        // Retry when storage changes during the bounded double read.
        for (int attempt = 0; attempt < 3; attempt++) {
            String first = storage.read(), second;
            boolean enabled = enabled(first, origin);
            second = storage.read();
            if ((first == null ? "" : first).equals(second == null ? "" : second)) return enabled;
        }
        return false; // Close rather than derive a witness from two spanning writes.
    }

    synchronized boolean enabled(String text, String origin) {
        text = text == null ? "" : text;
        // The cache is reset before parsing, so a parser that throws leaves both answers false and
        // encoded null, and the next call parses again.
        if (!text.equals(encoded)) {
            value = new Value(false, false);
            encoded = null;
            Value parsed = parser.parse(text);
            if (parsed != null) value = parsed; // Only a successful full parse may replace settings.
            encoded = text;
        }
        if ("manual".equals(origin)) return value.manual;
        if ("automatic".equals(origin)) return value.automatic;
        // A null or unrecognised origin is enabled if either kind is.
        return value.manual || value.automatic;
    }

    /**
     * Both answers need a non-empty ownerKey. The automatic answer also needs the schedule
     * transport check and coordinateAcrossDevices set to true. Unparsable text disables both, and
     * this parser never returns null.
     */
    static Value parse(String text) {
        try {
            JSONObject document = new JSONObject(text);
            boolean hasOwner = !document.optString("ownerKey", "").isEmpty();
            return new Value(
                    hasOwner && AutoScanManager.manualCoordinationSetting(document),
                    hasOwner && AutoScanSchedulePolicy.transport(document)
                            && document.optBoolean("coordinateAcrossDevices", false)
            );
        } catch (Exception unusable) {
            return new Value(false, false);
        }
    }

    interface Reader { String read(); }
    interface Parser { Value parse(String text); }

    static final class Value {
        final boolean manual;
        final boolean automatic;

        Value(boolean manual, boolean automatic) {
            this.manual = manual;
            this.automatic = automatic;
        }
    }
}
