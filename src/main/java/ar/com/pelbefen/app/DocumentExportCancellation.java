/*
 * Shared cancel state for one export: a flag that work polls through check, which throws an
 * IOException carrying MESSAGE, plus the set of open connections that cancel disconnects.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

final class DocumentExportCancellation {
    static final String MESSAGE =
            "Descarga cancelada. No se guardo ningun archivo.";

    private final AtomicBoolean canceled = new AtomicBoolean();
    private final Set<HttpURLConnection> connections = ConcurrentHashMap.newKeySet();

    boolean isCanceled() {
        return canceled.get();
    }

    void check() throws IOException {
        if (isCanceled()) throw new IOException(MESSAGE);
    }

    /**
     * The flag is read before and after adding, so a cancel at any point during registration still
     * leaves this connection disconnected and the caller gets the IOException.
     */
    void register(HttpURLConnection connection) throws IOException {
        if (connection == null) return;
        if (isCanceled()) {
            connection.disconnect();
            check();
        }
        connections.add(connection);
        if (isCanceled()) {
            connections.remove(connection);
            connection.disconnect();
            check();
        }
    }

    void unregister(HttpURLConnection connection) {
        if (connection != null) connections.remove(connection);
    }

    /**
     * Setting the flag before iterating makes any later register refuse new connections.
     */
    void cancel() {
        canceled.set(true);
        for (HttpURLConnection connection : connections) {
            try {
                connection.disconnect();
            } catch (Exception cleanupError) {
                // One failed disconnect must not leave the remaining connections open.
            }
        }
    }
}
