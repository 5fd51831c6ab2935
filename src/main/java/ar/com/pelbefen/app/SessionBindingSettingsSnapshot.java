/*
 * Caches a decoded view of encoded session settings. get pulls text from a Reader, reparses it
 * only when it differs from the last text seen, and returns the cached Value once a second read
 * confirms the text held still. The default parser runs the text through
 * SessionSettingsMetadataReader's case-presence mode and maps the resulting JSON onto Value's
 * owner and five flags.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class SessionBindingSettingsSnapshot {
    /**
     * Fallback for unparseable, null-parsed or unstable input: blank owner, not enabled, and
     * licenseRequired set to true.
     */
    private static final Value EMPTY = new Value("", false, true);

    @FunctionalInterface
    interface Reader {
        String read();
    }

    @FunctionalInterface
    interface Parser {
        Value parse(String encoded);
    }

    static final class Value {
        final String owner;
        final boolean enabled;
        final boolean licenseRequired;
        final boolean hasCases;
        final boolean automaticCoordination;
        final boolean manualCoordination;

        Value(String owner, boolean enabled, boolean licenseRequired) {
            this(owner, enabled, licenseRequired, false, false, false);
        }

        Value(String owner, boolean enabled, boolean licenseRequired, boolean hasCases) {
            this(owner, enabled, licenseRequired, hasCases, false, false);
        }

        Value(String owner, boolean enabled, boolean licenseRequired, boolean hasCases,
              boolean automaticCoordination, boolean manualCoordination) {
            this.owner = owner;
            this.enabled = enabled;
            this.licenseRequired = licenseRequired;
            this.hasCases = hasCases;
            this.automaticCoordination = automaticCoordination;
            this.manualCoordination = manualCoordination;
        }
    }

    private final Parser parser;
    /**
     * Normalized text behind value. It stays null until the first parse, so the first get always
     * parses because the current text is never null.
     */
    private String encoded;
    private Value value = EMPTY;

    SessionBindingSettingsSnapshot(Parser parser) {
        this.parser = parser;
    }

    SessionBindingSettingsSnapshot() {
        this(SessionBindingSettingsSnapshot::parse);
    }

    /**
     * Synchronized so that encoded and value change together. Each attempt costs two reads. After
     * three mismatched attempts, such as a source alternating between two texts, EMPTY is returned
     * while the cache keeps the last parse.
     */
    synchronized Value get(Reader reader) {
        // The cached parse is only returned when two consecutive reads agree.
        for (int attempt = 0; attempt < 3; attempt++) {
            String current = normalize(reader.read());
            if (!current.equals(encoded)) {
                // The cache is reset before parsing, so a failed parse leaves EMPTY, and a null
                // result from the parser is also treated as EMPTY.
                encoded = null;
                value = EMPTY;
                try {
                    Value parsed = parser.parse(current);
                    if (parsed != null) value = parsed;
                } catch (RuntimeException ignored) {
                    // A failing parser leaves the empty value in place.
                }
                // Recorded even when parsing failed, so the same bad text is not reparsed on the
                // next attempt or call.
                encoded = current;
            }
            if (current.equals(normalize(reader.read()))) return value;
        }
        // The source kept changing between reads; no stable snapshot was observed.
        return EMPTY;
    }

    static Value parse(String encoded) {
        try {
            JSONObject settings = SessionSettingsMetadataReader.readWithCasePresence(encoded);
            return project(settings);
        } catch (Exception emptyOrInvalid) {
            return EMPTY;
        }
    }

    static Value project(JSONObject settings) {
        // automaticCoordination is true when coordinateAcrossDevices is set, or when
        // sharedScheduleVersion is at least 2 and enabled is true, because && binds before ||.
        // manualCoordination follows its own key when present, and otherwise only the
        // coordinateAcrossDevices flag. So {"sharedScheduleVersion":3,"enabled":true} gives
        // automatic true but manual false.
        boolean automatic = settings.optBoolean("coordinateAcrossDevices", false);
        // licenseRequired needs status to be exactly "license-required". hasCases is true only for
        // a non-empty cases array; the null the reader stores for a non-array value counts as no
        // cases.
        return new Value(
                settings.optString("ownerKey", ""),
                settings.optBoolean("enabled", false),
                "license-required".equals(settings.optString("status", "disabled")),
                settings.optJSONArray("cases") != null && settings.optJSONArray("cases").length() > 0,
                automatic || settings.optInt("sharedScheduleVersion", 0) >= 2 && settings.optBoolean("enabled", false),
                settings.has("manualCoordinateAcrossDevices")
                        ? settings.optBoolean("manualCoordinateAcrossDevices", false)
                        : automatic);
    }

    private static String normalize(String value) { return value == null ? "" : value; }
}
