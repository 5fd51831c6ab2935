/*
 * Bounds how long a preparation bridge stays open. Callers poll pulse, which returns true while
 * the bridge may continue and false once finish has released it through the Port. While the
 * foreground is held, the Port's deadline applies. The first pulse without it starts a fixed
 * COMPLETION_GRACE_MS window, which is not reset if the foreground returns. A bridge that is no
 * longer current, a finished document or a Port runtime error ends it at once.
 */
package ar.com.pelbefen.app;

final class ManualPreparationBridgeLifetime {

    static final long COMPLETION_GRACE_MS = 12_000;

    interface Port {
        long elapsed();
        boolean current();
        boolean documentFinished();
        boolean foregroundHeld();
        long deadline();
        void release();
    }

    private final Port port;
    /**
     * 0 means no grace window has started.
     */
    private long completionDeadline;
    private boolean closed;

    ManualPreparationBridgeLifetime(Port port) {
        this.port = port;
    }

    boolean pulse() {
        if (closed) return false;
        try {
            if (!port.current() || port.documentFinished()) return finish();
            long now = port.elapsed();
            if (!port.foregroundHeld() && completionDeadline == 0) {
                completionDeadline = now + COMPLETION_GRACE_MS;
            }
            boolean expired = completionDeadline == 0
                    ? now >= port.deadline() : now >= completionDeadline;
            return expired ? finish() : true;
        } catch (RuntimeException ignored) {
            return finish();
        }
    }

    void close() {
        finish();
    }

    /**
     * release runs at most once; later pulse or close calls return false without touching the
     * Port.
     */
    private boolean finish() {
        if (!closed) {
            closed = true;
            try {
                port.release();
            } catch (RuntimeException ignored) {
                // Release failures are ignored; the lifetime is already closed.
            }
        }
        return false;
    }
}
