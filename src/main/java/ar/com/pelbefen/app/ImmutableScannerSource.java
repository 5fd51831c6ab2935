package ar.com.pelbefen.app;

import java.io.IOException;

/** The page-scanner script, read from the app's assets once per process and reused afterwards. */
final class ImmutableScannerSource {
    static final String ASSET = "pelbefen_page_scanner.js";

    interface Loader {
        String load(String path) throws IOException;
    }

    private volatile String source;

    /** A failed load is not remembered, so the next call tries again. */
    String get(Loader loader) throws IOException {
        String loaded = source;
        if (loaded != null) return loaded;
        synchronized (this) {
            if (source == null) source = loader.load(ASSET);
            return source;
        }
    }
}
