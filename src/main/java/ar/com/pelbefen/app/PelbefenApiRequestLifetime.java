/*
 * Tracks one request's deadline, its single start, the cancellation hook for the active
 * connection, and how the request ended. The first call to finish or stop ends the request, and
 * every later call to either returns false. stop runs the attached cancellation outside the lock.
 * finish just drops it. Most methods synchronize on this object.
 */
package ar.com.pelbefen.app;

/** Single owner for the timer, one in-flight cancel edge, and stop status. */
final class PelbefenApiRequestLifetime {
    private final long deadlineNanos;
    private Runnable disconnect;
    private boolean started;
    private boolean finished;
    private String stopCode = "";

    PelbefenApiRequestLifetime(long startedNanos, long budgetNanos) {
        if (budgetNanos <= 0) throw new IllegalArgumentException(
                "request_budget_invalid");
        // With a start of 1000 ns and a budget of 500 ns the deadline is 1500. remainingNanos is
        // 300 at 1200 and clamps to 0 at 1600.
        this.deadlineNanos = startedNanos + budgetNanos;
    }

    synchronized long remainingNanos(long nowNanos) {
        return Math.max(0L, deadlineNanos - nowNanos);
    }

    synchronized boolean start(long nowNanos) {
        // Start succeeds at most once, and never after the request has ended or its deadline has
        // passed.
        if (finished || started || remainingNanos(nowNanos) == 0L) return false;
        started = true;
        return true;
    }

    /**
     * Attaching after the request has ended runs the cancellation immediately, outside the
     * monitor, and reports false. Otherwise it replaces any previously attached hook.
     */
    boolean attach(Runnable cancellation) {
        synchronized (this) {
            if (!finished) {
                disconnect = cancellation;
                return true;
            }
        }
        disconnectSafely(cancellation);
        return false;
    }

    synchronized void detach(Runnable cancellation) {
        // Identity check, so detaching a stale hook does not remove a newer one.
        if (disconnect == cancellation) disconnect = null;
    }

    /**
     * Normal completion: the hook is dropped without being run, and stopCode stays "".
     */
    synchronized boolean finish() {
        if (finished) return false;
        finished = true;
        disconnect = null;
        return true;
    }

    /**
     * The code is recorded and the hook is taken under the lock, then run after releasing it, so
     * the callback never holds this object's monitor.
     */
    boolean stop(String code) {
        Runnable cancellation;
        synchronized (this) {
            if (finished) return false;
            finished = true;
            stopCode = code;
            cancellation = disconnect;
            disconnect = null;
        }
        disconnectSafely(cancellation);
        return true;
    }

    private static void disconnectSafely(Runnable cancellation) {
        // Only RuntimeException is swallowed, and errors still propagate.
        if (cancellation == null) return;
        try {
            cancellation.run();
        } catch (RuntimeException ignored) {
            // Disconnect is best-effort.
        }
    }

    synchronized boolean started() { return started; }
    synchronized boolean finished() { return finished; }
    synchronized String stopCode() { return stopCode; }
}
