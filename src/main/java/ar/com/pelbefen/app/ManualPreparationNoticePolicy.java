/*
 * Shows a preparation notice at most once per attempt, and only while the port reports the request
 * current and the deadline has not passed, passing the remaining time as the timeout. A failed
 * show, lost currency or expiry closes the policy and dismisses once; retryDelivery allows another
 * attempt unless the policy is closed.
 */
package ar.com.pelbefen.app;

/** Presents a preparation notice only if the origin still owns the same live request. */
final class ManualPreparationNoticePolicy {
    interface Port {
        long now();
        boolean current();
        void show(long timeoutMs);
        void dismiss();
    }

    private final long deadline;
    private final Port port;
    private boolean attempted;
    private boolean closed;

    ManualPreparationNoticePolicy(long deadline, Port port) {
        this.deadline = deadline;
        this.port = port;
    }

    void showIfWaiting() {
        if (closed || attempted) return;
        long remaining = deadline - port.now();
        if (remaining <= 0L || !port.current()) { close(); return; }
        attempted = true;
        try { port.show(remaining); } catch (RuntimeException ignored) { close(); return; }
        // Re-checked after showing, because currency or the deadline may have changed while show
        // ran.
        if (!port.current() || port.now() >= deadline) close();
    }

    void close() {
        if (closed) return;
        closed = true;
        port.dismiss();
    }

    void retryDelivery() {
        if (!closed) attempted = false;
    }
}
