/*
 * Tracks bytes against a fixed limit shared by the transfers of one export. checkAvailable tests a
 * size without recording it, and consume checks and records it in one synchronized call, so
 * concurrent transfers cannot both use the last bytes.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

/** Byte budget shared by every transfer needed to prepare one protected export. */
final class ExportTransferBudget {
    private final long limit;
    private long used;

    ExportTransferBudget(long limit) {
        if (limit < 0) throw new IllegalArgumentException(
                "Invalid export budget");
        this.limit = limit;
    }

    synchronized void checkAvailable(long bytes) throws IOException {
        // Comparing against limit - used instead of used + bytes avoids overflow. For example,
        // with limit 100 and used 60, a request of 50 fails because 50 > 40. Zero or negative
        // sizes always pass.
        if (bytes > 0 && bytes > limit - used) {
            throw new IOException("La descarga supera el limite de seguridad.");
        }
    }

    synchronized void consume(long bytes) throws IOException {
        // Negative sizes are a programming error, not a budget overrun, so they throw
        // IllegalArgumentException instead of IOException.
        if (bytes < 0) throw new IllegalArgumentException(
                "Invalid transfer size");
        checkAvailable(bytes);
        used += bytes;
    }

    synchronized long usedBytes() {
        return used;
    }
}
