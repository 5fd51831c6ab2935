package ar.com.pelbefen.app;

/** Helpers for push urgency intents, priorities and ticket matching. */
final class ScanAssistUrgency {
    static final String PREPARATION = "manual_preparation";
    static final String RUN = "manual_run";
    static final String AUTOMATIC = "automatic_run";

    private ScanAssistUrgency() {}

    /** Accepts the known urgency intents. */
    static boolean intent(String value) {
        return PREPARATION.equals(value) || RUN.equals(value) || AUTOMATIC.equals(value);
    }

    static boolean manual(String value) {
        return PREPARATION.equals(value) || RUN.equals(value);
    }

    /** Expedites only manual intents delivered at high priority while active. */
    static boolean expedite(String value, int fcmPriority, boolean active) {
        // Priority 1 is the value priority() reports as "high".
        return manual(value) && fcmPriority == 1 && active;
    }

    static String priority(int absoluteWirePriority) {
        if (absoluteWirePriority == 1) return "high";
        if (absoluteWirePriority == 2) return "normal";
        return "unknown";
    }

    /** Derives a stable notification id from the job id. */
    static int notificationId(String jobId) {
        // The mask keeps 28 hash bits and the OR sets bit 29, so ids fall in
        // 0x20000000..0x2FFFFFFF and are never negative. For example, a hash of -1 gives
        // 0x2FFFFFFF. Null and "" share an id.
        return 0x20000000 | ((jobId == null ? "" : jobId).hashCode() & 0x0fffffff);
    }

    /** Checks that the urgency fits the ticket's intent and activity. */
    static boolean matchesTicket(String urgency, String ticketIntent, boolean active) {
        // A null or empty urgency matches any ticket. Preparation needs an inactive manual ticket,
        // a run needs an active manual one, and automatic needs an active automatic one.
        return urgency == null || urgency.isEmpty() || PREPARATION.equals(urgency)
                && "manual".equals(ticketIntent) && !active
                || RUN.equals(urgency) && "manual".equals(ticketIntent) && active
                || AUTOMATIC.equals(urgency) && "automatic".equals(ticketIntent) && active;
    }
}
