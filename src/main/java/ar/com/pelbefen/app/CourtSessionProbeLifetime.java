/*
 * Reference-counts a probe's resources so the release action runs once, after the worker and every
 * ticket handed out have closed. The count starts at one for the worker; close drops that one, and
 * each Ticket drops its own. Cancelling only marks the lifetime stale and leaves the count
 * unchanged; from then on retain returns null and isCurrent is false.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.atomic.AtomicBoolean;

final class CourtSessionProbeLifetime implements AutoCloseable {
    private final Runnable release;
    private int references = 1;
    private boolean workerClosed;
    private boolean cancelled;

    CourtSessionProbeLifetime(Runnable release) {
        this.release = release;
    }

    synchronized Ticket retain() {
        // No new tickets are issued after cancel or close; a null return tells the caller not to
        // proceed.
        if (cancelled || workerClosed) return null;
        references++;
        return new Ticket(this);
    }

    synchronized boolean isCurrent() {
        return !cancelled && !workerClosed;
    }

    synchronized void cancel() {
        cancelled = true;
    }

    @Override
    public void close() {
        boolean releaseNow;
        synchronized (this) {
            // Repeated worker closes are ignored, so the worker reference is dropped once.
            if (workerClosed) return;
            workerClosed = true;
            references--;
            releaseNow = references == 0;
        }
        // release runs outside the lock, so its work does not block other threads calling into
        // this object.
        if (releaseNow) release.run();
    }

    private void releaseTicket() {
        boolean releaseNow;
        synchronized (this) {
            references--;
            releaseNow = references == 0;
        }
        if (releaseNow) release.run();
    }

    static final class Ticket implements AutoCloseable {
        private final CourtSessionProbeLifetime owner;
        private final AtomicBoolean closed = new AtomicBoolean();

        private Ticket(CourtSessionProbeLifetime owner) {
            this.owner = owner;
        }

        boolean isCurrent() {
            return !closed.get() && owner.isCurrent();
        }

        /**
         * Cancels the whole lifetime, not just this ticket.
         */
        void cancel() {
            owner.cancel();
        }

        @Override
        public void close() {
            // compareAndSet makes repeated closes harmless: each ticket lowers the count at most
            // once.
            if (closed.compareAndSet(false, true)) {
                owner.releaseTicket();
            }
        }
    }
}
