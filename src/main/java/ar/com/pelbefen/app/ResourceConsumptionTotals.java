/*
 * Keeps running resource counters in a single JSONObject: four component sections with nine
 * counters each, app-wide received and sent byte totals, and start and update timestamps. The
 * constructor rebuilds the counters from an earlier snapshot, copying only the known names and
 * clamping negatives to zero. add and addUidInterval raise the counts while holding the instance
 * lock. snapshot returns a copy made by serializing and reparsing, so callers never touch the live
 * object. Counts never decrease and stop at Long.MAX_VALUE.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

final class ResourceConsumptionTotals {
    private static final String[] COMPONENTS = {
            "scan", "session", "cloud", "cache"
    };
    private static final String[] COUNTERS = {
            "operations", "durationMs", "rxBodyBytes", "txBodyBytes",
            "cacheHits", "cacheMisses", "cacheSavedBodyBytes",
            "cacheRejected", "retries"
    };
    private final JSONObject value = new JSONObject();

    /**
     * startedAt carries over from current when present, otherwise it is now; unknown keys in
     * current are dropped.
     */
    ResourceConsumptionTotals(JSONObject current, long now) {
        put(value, "version", 1);
        long startedAt = current == null ? now
                : Math.max(0, current.optLong("startedAt", now));
        put(value, "startedAt", startedAt);
        put(value, "updatedAt", now);
        for (String component : COMPONENTS) {
            JSONObject destination = new JSONObject();
            JSONObject source = current == null
                    ? null : current.optJSONObject(component);
            for (String counter : COUNTERS) {
                put(destination, counter, nonnegative(source == null
                        ? 0 : source.optLong(counter, 0)));
            }
            put(value, component, destination);
        }
        put(value, "appRxBytes", nonnegative(
                current == null ? 0 : current.optLong("appRxBytes", 0)));
        put(value, "appTxBytes", nonnegative(
                current == null ? 0 : current.optLong("appTxBytes", 0)));
    }

    /**
     * Unknown names and non-positive deltas are ignored; the section always exists because the
     * constructor created every component.
     */
    synchronized void add(String component, String counter, long delta,
                          long now) {
        if (!allowed(component, COMPONENTS) || !allowed(counter, COUNTERS)
                || delta <= 0) return;
        JSONObject section = value.optJSONObject(component);
        put(section, counter, saturatedAdd(section.optLong(counter), delta));
        put(value, "updatedAt", now);
    }

    /**
     * Adds the growth between two cumulative readings, e.g. rx 1000 then 1500 adds 500. A negative
     * previous value or a reading below the previous one is ignored for both directions.
     */
    synchronized void addUidInterval(long previousRx, long previousTx,
                                     long currentRx, long currentTx, long now) {
        if (previousRx < 0 || previousTx < 0
                || currentRx < previousRx || currentTx < previousTx) return;
        put(value, "appRxBytes", saturatedAdd(
                value.optLong("appRxBytes"), currentRx - previousRx));
        put(value, "appTxBytes", saturatedAdd(
                value.optLong("appTxBytes"), currentTx - previousTx));
        put(value, "updatedAt", now);
    }

    /**
     * Returns an empty object if the copy fails.
     */
    synchronized JSONObject snapshot() {
        try {
            return new JSONObject(value.toString());
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    /**
     * Negatives count as zero; e.g. MAX_VALUE - 10 plus 20 returns MAX_VALUE instead of wrapping
     * negative.
     */
    static long saturatedAdd(long left, long right) {
        left = nonnegative(left);
        right = nonnegative(right);
        return left > Long.MAX_VALUE - right
                ? Long.MAX_VALUE : left + right;
    }

    private static long nonnegative(long value) {
        return Math.max(0, value);
    }

    private static boolean allowed(String value, String[] values) {
        for (String candidate : values) {
            if (candidate.equals(value)) return true;
        }
        return false;
    }

    /**
     * Exceptions from put are discarded, leaving whatever value was there before.
     */
    private static void put(JSONObject object, String name, Object value) {
        try {
            object.put(name, value);
        } catch (Exception ignored) { }
    }
}
