/*
 * Gives retry delays for portal case discovery, with -1 meaning stop. A saved MEV flow on the
 * "eje" source gets up to 8 attempts inside a 30-second window. Every other source gets 4 attempts
 * with no time limit. Attempts after the third all use the same step.
 */
package ar.com.pelbefen.app;

final class PortalDiscoveryRetryPolicy {
    private static final long EJE_WINDOW_MS = 30_000L;

    private PortalDiscoveryRetryPolicy() {}

    static long nextDelay(
            String source,
            boolean savedMevFlow,
            int attemptIndex,
            long elapsedMs
    ) {
        // Negative inputs always stop the retries.
        if (attemptIndex < 0 || elapsedMs < 0L) return -1L;
        boolean eje = "eje".equals(source) && savedMevFlow;
        if (!eje && attemptIndex >= 4) return -1L;
        if (eje && (attemptIndex >= 8 || elapsedMs >= EJE_WINDOW_MS)) return -1L;
        // The schedule is 900, 1800 and 3200 ms, then 5200 ms for every later attempt. An eje
        // attempt 5 at 26000 ms elapsed has 4000 ms left, which is less than 5200, so it returns
        // -1. A non-eje attempt 3 returns 5200, and attempt 4 returns -1.
        long delay = attemptIndex == 0
                ? 900L
                : attemptIndex == 1
                ? 1_800L
                : attemptIndex == 2
                ? 3_200L
                : 5_200L;
        if (eje && delay > EJE_WINDOW_MS - elapsedMs) return -1L;
        return delay;
    }

    static String discoveryMode(String source, boolean savedMevFlow) {
        // The eje saved flow always uses "identity". Every other case is decided by
        // MevCaseDiscoveryPolicy.
        return "eje".equals(source) && savedMevFlow
                ? "identity"
                : MevCaseDiscoveryPolicy.discoveryMode(source, savedMevFlow);
    }

    static boolean resumeUnresolved(
            String source,
            boolean savedMevFlow,
            boolean hasPendingFor,
            boolean alreadyResolved,
            boolean panelVisible,
            boolean foreground
    ) {
        // Resuming requires all six conditions.
        return "eje".equals(source) && savedMevFlow && hasPendingFor
                && !alreadyResolved && panelVisible && foreground;
    }
}
