/*
 * Keeps per-component resource counters in a lazily loaded ResourceConsumptionTotals, restored
 * from and saved to shared preferences as JSON. Each public entry loads the totals on first use,
 * and most also sample the app UID's TrafficStats counters, so the traffic since the previous
 * sample is added as one interval. A transfer is recorded either in one recordTransfer call or
 * through a Scope, which adds cache and body counts until finish adds one operation with its
 * elapsed time and persists. Shared static state is guarded by the class monitor, which Scope also
 * takes explicitly.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.TrafficStats;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class CourtResourceMetrics {
    private static final String PREFS = "pelbefen_resource_metrics_v1";
    /**
     * Null until initialize first loads it; every read or write happens under the class monitor.
     */
    private static ResourceConsumptionTotals totals;
    private static boolean uidSupported;
    /**
     * Hold the counters from the last successful read and become the start of the next interval
     * given to addUidInterval; -1 means no usable previous sample.
     */
    private static long lastRx = -1L;
    private static long lastTx = -1L;

    private CourtResourceMetrics() {
    }

    static synchronized Scope start(Context context, String component) {
        return start(context, component, () -> true);
    }

    /**
     * The UID sample taken here closes the interval up to the scope's start. The permit is not
     * checked now, only later by Scope.mayFetchStaticResource.
     */
    static synchronized Scope start(Context context, String component, BooleanSupplier networkPermit) {
        initialize(context);
        sampleUid();
        // The application context is kept so the scope does not hold on to a shorter-lived caller
        // context.
        return new Scope(context.getApplicationContext(), component, networkPermit);
    }

    static synchronized JSONObject snapshot(Context context) {
        initialize(context);
        sampleUid();
        JSONObject snapshot = totals.snapshot();
        // The scope labels tell readers what each counter covers; a failing put is swallowed so a
        // snapshot is still returned.
        try {
            snapshot.put("uidSupported", uidSupported);
            snapshot.put("uidScope", "app_all_networks_observed_intervals");
            snapshot.put("bodyScope", "instrumented_transfers_only");
            snapshot.put("durationScope", "elapsed_operations_not_cpu");
            snapshot.put("cacheRetainedBytes", CourtStaticResourceCache.retainedBytes());
        } catch (Exception ignored) {
        }
        return snapshot;
    }

    static synchronized void recordTransfer(
        Context context,
        String component,
        long rxBytes,
        long txBytes,
        long durationMs,
        boolean retry
    ) {
        initialize(context);
        long now = System.currentTimeMillis();
        totals.add(component, "rxBodyBytes", rxBytes, now);
        totals.add(component, "txBodyBytes", txBytes, now);
        totals.add(component, "durationMs", durationMs, now);
        // Each call counts as exactly one operation, plus one retry when flagged.
        totals.add(component, "operations", 1L, now);
        if (retry) {
            totals.add(component, "retries", 1L, now);
        }
        persist(context);
    }

    /**
     * Loads only once per process; a missing preference yields "{}", and unparsable JSON leaves
     * stored null for the totals constructor to handle.
     */
    private static void initialize(Context context) {
        if (totals != null) {
            return;
        }
        JSONObject stored = null;
        try {
            stored = new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getString("totals", "{}"));
        } catch (Exception ignored) {
        }
        totals = new ResourceConsumptionTotals(stored, System.currentTimeMillis());
    }

    private static void sampleUid() {
        try {
            long rx = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long tx = TrafficStats.getUidTxBytes(android.os.Process.myUid());
            // TrafficStats reports a negative value when per-UID counts are unavailable; an
            // interval is added only when both directions are readable, but the baselines are
            // updated either way.
            uidSupported = rx >= 0L && tx >= 0L;
            if (uidSupported) {
                totals.addUidInterval(lastRx, lastTx, rx, tx, System.currentTimeMillis());
            }
            lastRx = rx;
            lastTx = tx;
        } catch (RuntimeException ignored) {
            // A throwing read resets the baselines so no interval spans the failure.
            uidSupported = false;
            lastRx = -1L;
            lastTx = -1L;
        }
    }

    private static void persist(Context context) {
        // Sampling before saving puts the latest UID interval into the stored JSON; apply writes
        // asynchronously.
        sampleUid();
        try {
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("totals", totals.snapshot().toString()).apply();
        } catch (RuntimeException ignored) {
        }
    }

    static final class Scope {
        private final Context context;
        private final String component;
        private final BooleanSupplier networkPermit;
        /**
         * elapsedRealtime is monotonic, so the measured duration is unaffected by wall-clock
         * changes.
         */
        private final long started = SystemClock.elapsedRealtime();
        private final AtomicBoolean finished = new AtomicBoolean();

        Scope(Context context, String component, BooleanSupplier networkPermit) {
            this.context = context;
            this.component = component;
            this.networkPermit = networkPermit;
        }

        boolean isFinished() {
            return finished.get();
        }

        /**
         * Refuses once the scope is finished, when there is no permit, or when the permit answers
         * false or throws.
         */
        boolean mayFetchStaticResource() {
            if (finished.get()) {
                return false;
            }
            try {
                BooleanSupplier permit = networkPermit;
                if (permit == null || !permit.getAsBoolean()) {
                    return false;
                }
            } catch (RuntimeException ignored) {
                return false;
            }
            return true;
        }

        void cacheHit(long byteCount) {
            add("cacheHits", 1L);
            add("cacheSavedBodyBytes", byteCount);
        }

        void cacheMiss() {
            add("cacheMisses", 1L);
        }

        void cacheRejected() {
            add("cacheRejected", 1L);
        }

        void receivedBody(long byteCount) {
            add("rxBodyBytes", byteCount);
        }

        private void add(String metric, long value) {
            synchronized (CourtResourceMetrics.class) {
                // Additions after finish are dropped so a finished scope cannot change totals it
                // already persisted.
                if (!finished.get()) {
                    totals.add(component, metric, value, System.currentTimeMillis());
                }
            }
        }

        void finish() {
            synchronized (CourtResourceMetrics.class) {
                // compareAndSet lets only the first finish call count the operation; later calls
                // return at once.
                if (!finished.compareAndSet(false, true)) {
                    return;
                }
                totals.add(component, "operations", 1L, System.currentTimeMillis());
                // Clamped at zero so the added duration is never negative.
                totals.add(component, "durationMs",
                    Math.max(0L, SystemClock.elapsedRealtime() - started), System.currentTimeMillis());
                persist(context);
            }
        }
    }
}
