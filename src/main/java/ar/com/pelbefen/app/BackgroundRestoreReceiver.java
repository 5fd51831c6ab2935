/*
 * Restores background scheduling after boot, unlock or app update. It records a start event and
 * keeps the broadcast alive with goAsync and a bounded wake lock. On a worker thread it re-arms
 * wake alarms, auto-scan and agenda schedules, refreshes configured cases when sessions are
 * retained, and reschedules court sessions. A runtime failure is recorded as a stopped event. The
 * lock and the pending result are always released.
 */
package ar.com.pelbefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class BackgroundRestoreReceiver extends BroadcastReceiver {
    /**
     * Other broadcasts are ignored, so this receiver cannot be used to trigger a re-arm by any
     * other action.
     */
    private static final Set<String> ALLOWED_ACTIONS = new HashSet<>(Arrays.asList(
            Intent.ACTION_BOOT_COMPLETED,
            Intent.ACTION_MY_PACKAGE_REPLACED,
            Intent.ACTION_USER_UNLOCKED));

    @Override public void onReceive(Context context, Intent intent) {
        // A null intent or a null action is not in the set and returns early.
        String action = intent == null ? "" : intent.getAction();
        if (!ALLOWED_ACTIONS.contains(action)) return;
        Context app = context.getApplicationContext();
        // The browser context is initialized on the main thread before any scheduling code runs.
        CourtBrowserContext.initialize(app);
        recordRestoreEvent(app, "running");
        // goAsync keeps the broadcast alive after onReceive returns; finish must be called exactly
        // once, which the finally block does.
        PendingResult result = goAsync();
        PowerManager.WakeLock lock = acquireWakeLock(app);
        new Thread(() -> {
            try {
                BackgroundWakeScheduler.forceRearm(app);
                AutoScanManager.ensureScheduledDurably(app);
                AgendaReminderManager.ensureScheduled(app);
                // Cases are refreshed only while the session snapshot is retained.
                if (AutoScanManager.shouldRetainSessionsSnapshot(app)) {
                    CourtSessionManager.noteConfiguredCases(
                            app, AutoScanManager.getCases(app));
                }
                CourtSessionManager.ensureScheduledDurably(app);
            } catch (RuntimeException ignored) {
                recordRestoreEvent(app, "failed");
            } finally {
                release(lock);
                result.finish();
            }
        }, "pelbefen-background-restore").start();
    }

    private static void recordRestoreEvent(Context context, String outcome) {
        JSONObject event = new JSONObject();
        try {
            event.put("component", "process");
            event.put("code", "failed".equals(outcome) ? "process_stopped" : "process_started");
            event.put("trigger", "boot");
            event.put("outcome", "failed".equals(outcome) ? "failed" : "running");
        } catch (Exception ignored) {}
        AndroidDiagnosticStore.append(context, event);
    }

    /**
     * The lock is not reference-counted, so one release frees it. It also times out after 10
     * seconds, and work running longer continues without it. A null return means the work runs
     * with no lock.
     */
    private static PowerManager.WakeLock acquireWakeLock(Context context) {
        try {
            PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (power == null) return null;
            PowerManager.WakeLock lock = power.newWakeLock(
                    PowerManager.PARTIAL_WAKE_LOCK, "PelbeFen:BackgroundRestore");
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
