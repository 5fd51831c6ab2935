/*
 * Coalesces pickup requests so that only the newest one is tried, running the attempt on the given
 * executor with at most one drain in flight. request replaces the pending entry and signals.
 * signal dispatches a drain unless one is already scheduled, and marks signalled so that a running
 * drain loops again. Each pass checks whether the entry is still current and unblocked, clears it
 * when it is finished or about to run, and calls enqueue outside the lock. A static listener
 * receives release notices, and mayDefer lists the start errors for which deferral applies.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.Executor;
import java.util.function.BooleanSupplier;

/**
 * Keeps only the latest local pickup request and runs it on the
 * executor once it is still current and no longer blocked.
 */
final class ScanLocalPickupHandoff {
    /**
     * A single listener for the whole process; volatile so that released sees the latest
     * registration from any thread.
     */
    private static volatile Runnable releaseListener;

    static void observeReleases(Runnable listener) {
        // A later call replaces the listener, and null turns notifications off.
        releaseListener = listener;
    }

    // Notifies the registered release listener, if any.
    static void released() {
        final Runnable listener = releaseListener;
        if (listener != null) {
            try { listener.run(); } catch (RuntimeException ignored) {
                // Listener failures are ignored.
            }
        }
    }

    static boolean mayDefer(boolean scanAlreadyRunning, String startError) {
        // True only when no scan is running and the error is one of the four busy codes; any other
        // value, including null, gives false.
        return !scanAlreadyRunning && ("pickup_busy".equals(startError)
                || "scanner_mutex_busy".equals(startError)
                || "reader_busy".equals(startError)
                || "manual_preflight_busy".equals(startError));
    }

    private static final class Entry {
        final BooleanSupplier current;
        final BooleanSupplier blocked;
        final Runnable enqueue;
        Entry(BooleanSupplier current, BooleanSupplier blocked, Runnable enqueue) {
            this.current = current;
            this.blocked = blocked;
            this.enqueue = enqueue;
        }
    }

    private final Executor executor;
    /**
     * Newest request. It is cleared once it has run or is no longer current, and it stays while
     * blocked so that a later signal retries it.
     */
    private Entry pending;
    /**
     * True while a drain is scheduled or running, which stops signal from dispatching a second
     * one.
     */
    private boolean dispatched;
    /**
     * Set by signal and cleared at the start of each pass; if it is still set at the end of a
     * pass, new work arrived and the loop runs again.
     */
    private boolean signalled;

    ScanLocalPickupHandoff(Executor executor) {
        this.executor = executor;
    }

    /** Replaces any older request. */
    void request(
            BooleanSupplier current,
            BooleanSupplier blocked,
            Runnable enqueue
    ) {
        synchronized (this) {
            // An older pending entry is discarded without ever running.
            pending = new Entry(current, blocked, enqueue);
        }
        signal();
    }

    /** Schedules a drain of the pending request unless one is already running. */
    void signal() {
        synchronized (this) {
            // With nothing pending there is nothing to drain, so signalled stays unset.
            if (pending == null) return;
            signalled = true;
            if (dispatched) return;
            dispatched = true;
        }
        try {
            executor.execute(this::drain);
        } catch (RuntimeException error) {
            synchronized (this) {
                dispatched = false;
            }
        }
    }

    private void drain() {
        while (true) {
            final Entry candidate;
            synchronized (this) {
                signalled = false;
                candidate = pending;
            }
            boolean enqueue = false;
            boolean done = false;
            if (candidate != null) {
                try {
                    // An entry that is no longer current is dropped, and a blocked one stays
                    // pending. If a supplier throws, both flags stay false and the entry is kept.
                    if (!candidate.current.getAsBoolean()) {
                        done = true;
                    } else {
                        enqueue = !candidate.blocked.getAsBoolean();
                    }
                } catch (RuntimeException error) {
                    // Keep the current request retryable.
                }
            }
            synchronized (this) {
                // If request replaced the entry during the checks, the stale entry does not run
                // and the newer one waits for the next pass.
                if (pending != candidate) {
                    enqueue = false;
                } else if (enqueue || done) {
                    pending = null;
                }
            }
            if (enqueue) {
                try {
                    // enqueue runs outside the lock. If it throws, the entry is restored unless a
                    // newer request has already arrived.
                    candidate.enqueue.run();
                } catch (RuntimeException error) {
                    synchronized (this) {
                        if (pending == null) pending = candidate;
                    }
                }
            }
            synchronized (this) {
                // Loops only when a signal arrived during this pass and something is pending;
                // otherwise dispatched is released. Both checks share the lock that signal uses,
                // so no signal is lost between them.
                if (signalled && pending != null) continue;
                dispatched = false;
                return;
            }
        }
    }
}
