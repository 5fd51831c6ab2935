/*
 * Keeps only the newest announcement and lets one thread drain at a time. Only the offer that
 * returns true must then call drain; any other offer just replaces the pending one.
 */
package ar.com.pelbefen.app;

final class ScanSessionAnnouncementQueue {
    private Runnable pending;
    private boolean draining;

    synchronized boolean offer(Runnable announcement) {
        pending = announcement;
        if (draining) return false;
        draining = true;
        return true;
    }

    private synchronized Runnable take() {
        Runnable current = pending;
        pending = null;
        // Draining ends under the same lock only when nothing is left, so a racing offer is either
        // taken or starts a new drainer.
        if (current == null) draining = false;
        return current;
    }

    void drain() {
        for (Runnable current = take(); current != null; current = take()) {
            try {
                current.run();
            } catch (RuntimeException failed) {
                // A failing announcement must not stop the drain.
            }
        }
    }
}
