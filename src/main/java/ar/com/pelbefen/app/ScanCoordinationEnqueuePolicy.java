/*
 * Chooses how to queue a scan request from counts of running and queued work, with negative counts
 * read as zero.
 */
package ar.com.pelbefen.app;

final class ScanCoordinationEnqueuePolicy {
    enum Decision {
        START,
        APPEND_ONE,
        COALESCE,
        REPLACE_BACKLOG
    }

    private ScanCoordinationEnqueuePolicy() {}

    /**
     * The three-argument form assumes overflow is planned.
     */
    static Decision decide(int active, int cumulative, int generationScoped) {
        return decide(active, cumulative, generationScoped, true);
    }

    /**
     * Examples: 1 running and 0 queued gives APPEND_ONE, or COALESCE without planned overflow. At
     * most 1 running with 1 queued coalesces. 2 running, or 2 queued, replaces the backlog.
     */
    static Decision decide(int active, int cumulative, int generationScoped, boolean overflowPlanned) {
        int running = Math.max(0, active);
        int queued = Math.max(0, cumulative) + Math.max(0, generationScoped);
        if (running == 0 && queued == 0) return Decision.START;
        if (running == 1 && queued == 0) {
            return overflowPlanned ? Decision.APPEND_ONE : Decision.COALESCE;
        }
        if (running <= 1 && queued == 1) return Decision.COALESCE;
        return Decision.REPLACE_BACKLOG;
    }
}
