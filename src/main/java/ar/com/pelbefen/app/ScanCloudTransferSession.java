/*
 * Wraps one HTTP transfer so that a deadline, a network route change or a caller guard can stop it
 * from another thread. open schedules the deadline, starts watching the route and opens the
 * connection, with checks in between. writeBody and readBody move data in 64 KiB chunks and call
 * check around each one. An abort records the first reason code and disconnects the live
 * connection, and the next check raises that code as an IOException. close cancels the deadline,
 * marks the session closed and releases the connection and the watcher.
 */
package ar.com.pelbefen.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

final class ScanCloudTransferSession implements AutoCloseable {
    interface Guard { void check() throws Exception; }
    interface Route {
        boolean eligible() throws Exception;
        AutoCloseable watch(Runnable invalidate) throws Exception;
        HttpURLConnection open(URL url) throws Exception;
    }

    /**
     * Limits route checks that are not forced to one every 250 ms.
     */
    private static final long ROUTE_RECHECK_NANOS = TimeUnit.MILLISECONDS.toNanos(250L);
    /**
     * One daemon thread shared by all sessions runs the deadline aborts, so pending timers do not
     * keep the process alive.
     */
    private static final ScheduledExecutorService DEADLINES =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-cloud-transfer-deadline");
                thread.setDaemon(true);
                return thread;
            });

    /**
     * Wi-Fi is required only in "automatic" mode when the network setting is anything other than
     * "any".
     */
    static boolean requiresWifi(String mode, String network) {
        return "automatic".equals(mode) && !"any".equals(network);
    }

    private final Guard guard;
    private final Route route;
    /**
     * Holds the first abort reason, and compareAndSet drops any later ones.
     */
    private final AtomicReference<String> abortCode = new AtomicReference<>();
    /**
     * Volatile because abort reads it from the deadline thread or from a network callback.
     */
    private volatile HttpURLConnection connection;
    private ScheduledFuture<?> timeout;
    private AutoCloseable watcher;
    private long received;
    private long sent;
    private boolean routeChecked;
    private long nextRouteCheckNanos;

    private ScanCloudTransferSession(Guard guard, Route route) {
        this.guard = guard;
        this.route = route;
    }

    static ScanCloudTransferSession open(URL url, Route route, Guard guard) throws Exception {
        return open(url, route, guard, 240_000L);
    }

    static ScanCloudTransferSession open(URL url, Route requestedRoute,
            Guard guard, long timeoutMillis) throws Exception {
        ScanCloudTransferSession session =
                new ScanCloudTransferSession(guard, requestedRoute);
        // The deadline is measured from here, so time spent in the first guard check is taken off:
        // 240000 ms less 3 ms spent leaves about 239997 ms.
        long started = System.nanoTime();
        try {
            session.check();
            if (timeoutMillis <= 0L)
                throw new IOException("scan_worker_deadline");
            long remaining = TimeUnit.MILLISECONDS.toNanos(
                    timeoutMillis) - Math.max(0L, System.nanoTime() - started);
            if (remaining <= 0L)
                throw new IOException("scan_worker_deadline");
            session.timeout = DEADLINES.schedule(
                    () -> session.abort("scan_worker_deadline"),
                    remaining, TimeUnit.NANOSECONDS);
            // The watcher is registered before the forced eligibility check, so a change between
            // the two still causes an abort.
            if (requestedRoute != null) {
                session.watcher = requestedRoute.watch(
                        () -> session.abort("scan_cloud_waiting_wifi"));
                session.checkRoute(true);
            }
            session.check();
            session.connection = requestedRoute == null
                    ? (HttpURLConnection) url.openConnection()
                    : requestedRoute.open(url);
            session.check();
            // Checked again after opening, because the route may have changed while the connection
            // was being created.
            session.checkRoute(true);
            session.check();
            return session;
        } catch (Exception e) {
            session.close();
            throw e;
        }
    }

    HttpURLConnection connection() { return connection; }
    long receivedBytes() { return received; }
    long sentBytes() { return sent; }

    void writeBody(OutputStream output, byte[] bytes) throws Exception {
        for (int offset = 0; offset < bytes.length;) {
            check();
            int count = Math.min(64 * 1024, bytes.length - offset);
            output.write(bytes, offset, count);
            sent += count;
            offset += count;
            check();
        }
    }

    byte[] readBody(InputStream input, int limit) throws Exception {
        try (ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            if (input != null) {
                byte[] buffer = new byte[64 * 1024];
                while (true) {
                    check();
                    int count = input.read(buffer);
                    if (count < 0) break;
                    received += count;
                    check();
                    // The limit is tested before appending, so a body of exactly limit bytes
                    // passes and one byte more fails. received still counts the chunk that went
                    // over.
                    if (output.size() + count > limit)
                        throw new IOException("scan_cloud_too_large");
                    output.write(buffer, 0, count);
                }
            }
            check();
            return output.toByteArray();
        }
    }

    /**
     * The abort code is read again after the guard and after the route check, so an abort raised
     * by another thread in the meantime surfaces as its own reason and not as a later error.
     */
    void check() throws Exception {
        String code = abortCode.get();
        if (code != null) throw new IOException(code);
        guard.check();
        code = abortCode.get();
        if (code != null) throw new IOException(code);
        checkRoute(false);
        code = abortCode.get();
        if (code != null) throw new IOException(code);
    }

    private void checkRoute(boolean force) throws IOException {
        if (route == null) return;
        long now = System.nanoTime();
        // Comparing by subtraction keeps nanoTime comparisons correct across wraparound.
        if (!force && routeChecked && now - nextRouteCheckNanos < 0L) return;
        try {
            if (!route.eligible())
                throw new IOException("scan_cloud_waiting_wifi");
            routeChecked = true;
            nextRouteCheckNanos = now + ROUTE_RECHECK_NANOS;
        } catch (Exception e) {
            abort("scan_cloud_waiting_wifi");
            throw new IOException("scan_cloud_waiting_wifi", e);
        }
    }

    private void abort(String code) {
        abortCode.compareAndSet(null, code);
        HttpURLConnection active = connection;
        if (active != null) active.disconnect();
    }

    @Override public void close() {
        ScheduledFuture<?> deadline = timeout;
        timeout = null;
        if (deadline != null) deadline.cancel(false);
        // Marks the session closed unless an earlier reason is already recorded, so that later
        // checks fail.
        abortCode.compareAndSet(null, "scan_cloud_transfer_closed");
        HttpURLConnection active = connection;
        connection = null;
        if (active != null) active.disconnect();
        AutoCloseable activeWatcher = watcher;
        watcher = null;
        if (activeWatcher != null) {
            // Errors from closing the watcher are swallowed, so close never throws.
            try { activeWatcher.close(); } catch (Exception ignored) {}
        }
    }
}
