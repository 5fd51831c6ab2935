/*
 * Runs a fetch immediately and holds either its result or its exception until take or close. take
 * hands over the value once, and then close will no longer dispose it. If take is never called,
 * close passes the untaken value to the disposer, so try-with-resources cleans up results that
 * were abandoned.
 */
package ar.com.pelbefen.app;

/**
 * Closes successful and abandoned export-fetch candidates.
 */
final class ExportFetchAttempt<T> implements AutoCloseable {
    interface Fetch<T> {
        T run() throws Exception;
    }

    interface Dispose<T> {
        void run(T value);
    }

    private final Dispose<T> dispose;
    private T value;
    private Exception failure;
    private boolean consumed;

    /**
     * Exceptions are stored rather than thrown, so construction itself never fails and close still
     * runs.
     */
    ExportFetchAttempt(Fetch<T> fetch, Dispose<T> dispose) {
        this.dispose = dispose;
        try {
            value = fetch.run();
        } catch (Exception error) {
            failure = error;
        }
    }

    T take() throws Exception {
        // Only one take is allowed, and any take after close is rejected as well.
        if (consumed) throw new IllegalStateException(
                "Export candidate already consumed");
        consumed = true;
        if (failure != null) throw failure;
        T result = value;
        // Clearing the field hands ownership to the caller, so the later close finds null and does
        // not dispose it.
        value = null;
        return result;
    }

    @Override
    public void close() {
        consumed = true;
        T result = value;
        value = null;
        // A null value is never passed to the disposer, whether the fetch failed or the value was
        // already taken.
        if (result != null) dispose.run(result);
    }
}
