/*
 * Pure classification helpers for background execution. Restriction outranks a missing battery
 * exemption, which outranks a rare or restricted standby bucket. Any of these three levels
 * warrants recommending access. The exact-promotion delay is how far now has passed the exact run
 * time, floored at 0; for example run 1000 and now 1500 give 500.
 */
package ar.com.pelbefen.app;

final class BackgroundExecutionPolicy {
    private BackgroundExecutionPolicy() {}

    static String risk(
            boolean supported,
            boolean batteryExempt,
            boolean restricted,
            String bucket) {
        if (restricted) return "restricted";
        if (supported && !batteryExempt) return "optimized";
        if ("rare".equals(bucket) || "restricted".equals(bucket)) return "standby";
        return "protected";
    }

    static boolean shouldRecommendAccess(String risk) {
        return "restricted".equals(risk)
                || "optimized".equals(risk)
                || "standby".equals(risk);
    }

    static long exactPromotionDelay(long exactRunAt, long nowMs) {
        return nowMs > exactRunAt ? nowMs - exactRunAt : 0L;
    }

    static boolean shouldUseExactWake(boolean exactSupported) {
        return exactSupported;
    }
}
