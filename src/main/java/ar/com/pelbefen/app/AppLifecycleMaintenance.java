/*
 * Does app-lifecycle upkeep off the caller's thread: it re-schedules three background managers,
 * shows a background notice, and flushes WebView cookies. Each kind of work is handed to its own
 * CoalescingSerialTaskQueue. Restore and notice share one single-thread executor, while the cookie
 * flush runs on a separate executor. Failures are never rethrown to callers; they end up only as
 * warning markers in the log.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

final class AppLifecycleMaintenance {
    /**
     * Zero core threads and one maximum thread means at most one worker, which exits after 10 idle
     * seconds. At most two tasks can wait in the queue. The thread is a daemon, so it never keeps
     * the process from exiting.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(
        0,
        1,
        10,
        TimeUnit.SECONDS,
        new ArrayBlockingQueue<>(2),
        runnable -> {
            Thread thread = new Thread(runnable, "pelbefen-lifecycle-maintenance");
            thread.setDaemon(true);
            return thread;
        }
    );
    private static final CoalescingSerialTaskQueue RESTORE = new CoalescingSerialTaskQueue(
        EXECUTOR,
        error -> report("lifecycle_restore_deferred")
    );
    private static final CoalescingSerialTaskQueue NOTICE = new CoalescingSerialTaskQueue(
        EXECUTOR,
        error -> report("lifecycle_notice_deferred")
    );
    /**
     * The cookie flush has its own one-thread executor with a one-slot queue, so a slow flush
     * never waits behind schedule restores or notices.
     */
    private static final CoalescingSerialTaskQueue COOKIE_FLUSH = new CoalescingSerialTaskQueue(
        new ThreadPoolExecutor(
            0,
            1,
            10,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(1),
            runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-lifecycle-cookies");
                thread.setDaemon(true);
                return thread;
            }
        ),
        error -> report("lifecycle_cookie_flush_deferred")
    );

    private AppLifecycleMaintenance() {}

    static void restore(Context context) {
        // Only the application context is captured, so the queued task does not hold on to the
        // caller's context after it returns.
        Context app = context.getApplicationContext();
        RESTORE.submit(() -> {
            // Each manager is wrapped in its own attempt, so a RuntimeException from one still
            // lets the remaining two be scheduled.
            attempt(() -> AutoScanManager.ensureScheduled(app));
            attempt(() -> AgendaReminderManager.ensureScheduled(app));
            attempt(() -> CourtSessionManager.ensureScheduled(app));
        });
    }

    static void backgroundNotice(Context context) {
        Context app = context.getApplicationContext();
        NOTICE.submit(() -> ManualScanNotice.backgroundIfNotForeground(app));
    }

    static void flushCookies() {
        COOKIE_FLUSH.submit(() -> CookieManager.getInstance().flush());
    }

    /**
     * Catches only RuntimeException and logs a marker in its place; errors outside that type
     * escape to the queue's error handler.
     */
    private static void attempt(Runnable action) {
        try {
            action.run();
        } catch (RuntimeException ignored) {
            report("lifecycle_schedule_deferred");
        }
    }

    private static void report(String marker) {
        Log.w("PelbeFenLifecycle", marker);
    }
}
