/*
 * Paces login probes. begin hands out at most one outstanding Ticket, up to 6 per cycle, spaced
 * 2.5 s apart after the first. complete accepts only that ticket. reset opens a new generation, so
 * tickets issued before it are rejected.
 */
package ar.com.pelbefen.app;

final class PortalLoginProbeCycle {
    private static final long MIN_INTERVAL_MS = 2_500L;
    private static final int MAX_ATTEMPTS = 6;

    static final class Ticket {
        private final long generation;
        private Ticket(long generation) {
            this.generation = generation;
        }
    }

    private long generation;
    private Ticket active;
    private int attempts;
    private long lastStarted;

    Ticket begin(long now) {
        if (active != null || attempts >= MAX_ATTEMPTS ||
                attempts > 0 && now - lastStarted < MIN_INTERVAL_MS) return null;
        active = new Ticket(generation);
        attempts++;
        lastStarted = now;
        return active;
    }

    boolean complete(Ticket ticket) {
        // A ticket from an earlier generation or a superseded one leaves the active probe in
        // place.
        if (ticket == null || ticket != active || ticket.generation != generation) return false;
        active = null;
        return true;
    }

    void reset() {
        generation++;
        active = null;
        attempts = 0;
        lastStarted = 0L;
    }
}
