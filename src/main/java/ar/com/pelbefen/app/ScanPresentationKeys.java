package ar.com.pelbefen.app;

/**
 * Key formats of the shared scan presentation. Run ids are lowercase UUIDs. Shared keys name the
 * final or novelty alert of one coordinated run; deletion keys also accept the per-device
 * ("local:") and agenda ("agenda:") alert keys.
 */
final class ScanPresentationKeys {
    private static final String UUID =
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}";

    private ScanPresentationKeys() {}

    static boolean run(String value) {
        return value != null && value.matches(UUID);
    }

    static boolean valid(String key) {
        return key != null && key.matches("run:" + UUID + ":(?:final|novelty)");
    }

    static boolean deletionValid(String key) {
        return valid(key) || key != null && key.matches("(?:local|agenda):" + UUID);
    }
}
