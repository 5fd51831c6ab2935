/*
 * Handles wake-alarm broadcasts by handing BackgroundWakeScheduler.onAlarm to one shared, slightly
 * lowered-priority background thread. It holds goAsync and a 10-second partial wake lock until
 * that call ends. Because the executor has a single thread, alarm handling never overlaps. If the
 * task cannot be queued, the lock and the pending result are released at once.
 */
package ar.com.pelbefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackgroundWakeReceiver extends BroadcastReceiver {
    /**
     * A single-thread executor runs alarms one at a time in arrival order, across all broadcasts
     * for the life of the process.
     */
    private static final ExecutorService DISPATCH =
            Executors.newSingleThreadExecutor(runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-background-wake");
                thread.setPriority(Math.max(Thread.MIN_PRIORITY, Thread.NORM_PRIORITY - 1));
                return thread;
            });

    /**
     * The intent action is not checked; every delivered broadcast triggers onAlarm.
     */
    @Override public void onReceive(Context context, Intent intent) {
        Context app = context.getApplicationContext();
        PendingResult result = goAsync();
        PowerManager.WakeLock lock = acquireWakeLock(app);
        try {
            DISPATCH.execute(() -> {
                try {
                    BackgroundWakeScheduler.onAlarm(app);
                } finally {
                    release(lock);
                    result.finish();
                }
            });
        } catch (RuntimeException ignored) {
            release(lock);
            result.finish();
        }
    }

    private static PowerManager.WakeLock acquireWakeLock(Context context) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power == null) return null;
            PowerManager.WakeLock lock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PelbeFen:BackgroundWake");
            // The lock is not reference-counted, so the single release in the task frees it; the
            // 10-second timeout bounds how long it is held if the task runs long.
            lock.setReferenceCounted(false);
            lock.acquire(10_000L);
            return lock;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    private static void release(PowerManager.WakeLock lock) {
        try {
            if (lock != null && lock.isHeld()) lock.release();
        } catch (RuntimeException ignored) {}
    }
}
