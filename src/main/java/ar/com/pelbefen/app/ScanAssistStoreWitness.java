/*
 * Caches one credentials read per encoded store text and proves later that a given read is still
 * current. capture reuses the cached Value while the text is unchanged. matches accepts only that
 * exact Value from the current generation. invalidate replaces the generation object, so every
 * earlier witness stops matching.
 */
package ar.com.pelbefen.app;

final class ScanAssistStoreWitness {
    private Object generation = new Object();
    private Value current;

    synchronized Value capture(String encoded, Reader reader) throws Exception {
        encoded = encoded == null ? "" : encoded;
        // Returning the same object for unchanged text keeps the identity check in matches true.
        if (current != null && current.encoded.equals(encoded)) return current;
        invalidate();
        // Empty encoded text skips the reader and records "" as the credentials. A null read
        // throws, and the cache has already been invalidated.
        String credentials = encoded.isEmpty() ? "" : reader.read();
        if (credentials == null) throw new IllegalStateException("scan_assist_store_unavailable");
        return current = new Value(generation, encoded, credentials);
    }

    synchronized boolean matches(String encoded, Value witness) {
        encoded = encoded == null ? "" : encoded;
        // A change in the text invalidates the cache even when the witness is null, so the next
        // capture reads again.
        if (current != null && !current.encoded.equals(encoded)) invalidate();
        return witness != null && current == witness
                && witness.generation == generation
                && witness.encoded.equals(encoded);
    }

    synchronized void invalidate() {
        generation = new Object();
        current = null;
    }

    static final class Value {
        private final Object generation;
        private final String encoded;
        private final String text;

        private Value(Object generation, String encoded, String text) {
            this.generation = generation;
            this.encoded = encoded;
            this.text = text;
        }

        String text() { return text; }
    }

    interface Reader { String read() throws Exception; }
}
