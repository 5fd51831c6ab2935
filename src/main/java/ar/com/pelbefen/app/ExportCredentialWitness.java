/*
 * Records which encoded session value a protected export started under, and later confirms that
 * the value has not changed. capture reads a fingerprint only when the encoded value differs from
 * the cached one, and otherwise returns the same Value. matches drops the cached Value as soon as
 * a different encoded value is seen. It accepts a witness only if that exact object is still
 * current. All methods share one monitor.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

/** Binds one protected export to the exact store version proven at admission. */
final class ExportCredentialWitness {
    interface FingerprintReader {
        String read() throws Exception;
    }

    static final class Value {
        private final Object generation;
        private final String encoded;
        private final String fingerprint;

        private Value(Object generation, String encoded, String fingerprint) {
            this.generation = generation;
            this.encoded = encoded;
            this.fingerprint = fingerprint;
        }

        String fingerprint() {
            return fingerprint;
        }
    }

    /**
     * A fresh identity token is assigned on every invalidate, so a Value created before a reset
     * can never compare equal afterward.
     */
    private Object generation = new Object();
    private Value current;

    synchronized Value capture(String encoded, FingerprintReader reader)
            throws Exception {
        if (encoded == null) encoded = "";
        // Identical encoded text returns the cached Value without calling the reader again.
        if (current != null && current.encoded.equals(encoded)) return current;
        // Invalidating before validation means an empty value, or a failed or empty fingerprint
        // read, leaves no current witness behind.
        invalidate();
        if (encoded.isEmpty()) throw new IOException(
                "La sesion segura no esta disponible.");
        String fingerprint = reader.read();
        if (fingerprint == null || fingerprint.isEmpty()) {
            throw new IOException("La sesion segura no esta disponible.");
        }
        current = new Value(generation, encoded, fingerprint);
        return current;
    }

    synchronized boolean matches(String encoded, Value witness) {
        if (encoded == null) encoded = "";
        // Seeing a different encoded value discards the current witness, so any witness captured
        // earlier fails from then on.
        if (current != null && !current.encoded.equals(encoded)) invalidate();
        // Reference comparisons are intentional: only the object returned by the latest capture is
        // accepted, not an equal copy.
        return witness != null && current == witness
                && witness.generation == generation
                && !encoded.isEmpty()
                && witness.encoded.equals(encoded);
    }

    synchronized void invalidate() {
        generation = new Object();
        current = null;
    }
}
