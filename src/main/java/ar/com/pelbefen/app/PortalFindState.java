package ar.com.pelbefen.app;

/**
 * Estado desacoplado para descartar contadores tardíos de WebView.findAllAsync.
 */
final class PortalFindState {
    private long generation;
    private boolean active;

    long start() {
        active = true;
        return ++generation;
    }

    void close() {
        active = false;
        // Closing also advances the generation, so an id held by a late callback never matches
        // again.
        ++generation;
    }

    boolean accepts(long callbackGeneration) {
        return active && callbackGeneration == generation;
    }

    /**
     * activeMatchOrdinal es cero-indexado; la posición mostrada se acota
     * entre 1 y el total de coincidencias.
     */
    static String countLabel(int activeMatchOrdinal, int numberOfMatches) {
        int total = Math.max(0, numberOfMatches);
        if (total == 0) return "0/0";
        // Ordinal 0 of 5 shows "1/5". An out-of-range ordinal is clamped, so -1 shows "1/5" and 9
        // shows "5/5".
        int current = Math.min(total, Math.max(1, activeMatchOrdinal + 1));
        return current + "/" + total;
    }
}
