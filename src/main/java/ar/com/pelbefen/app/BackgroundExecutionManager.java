/*
 * Builds a JSON snapshot of how freely the app can run in the background. The snapshot combines
 * power-manager flags, background restriction, standby bucket, exact-alarm permission,
 * wake-scheduler signals and auto-scan state. status also classifies the gap between the scheduled
 * scan time and what the wake pipeline actually did. Each new gap is logged once per nextRunAt and
 * gap code, using a signature kept in private preferences. Owner-scoped diagnostics stay in the
 * result only when the session binding read at the start still matches at the end.
 * openAccessSettings uses status to choose the first settings screen that can be launched.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.usage.UsageStatsManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import org.json.JSONObject;

final class BackgroundExecutionManager {
    /**
     * Preferences file that holds only the last recorded gap signature and the time it was
     * recorded.
     */
    private static final String DIAGNOSTIC_PREFS =
            "pelbefen_background_execution_diagnostics_v1";

    private BackgroundExecutionManager() {}

    /**
     * Calling status is not read-only: it ensures the wake schedule exists, may promote it to an
     * exact alarm, and may append a diagnostic event.
     */
    static JSONObject status(Context context) {
        Context app = context.getApplicationContext();
        // The binding is captured before any work and rechecked at the end, so a session change
        // during the call withholds owner data.
        AutoScanManager.SessionBinding sessionBinding =
                AutoScanManager.activeSessionBindingSnapshot(app, false);
        BackgroundWakeScheduler.ensureScheduled(app);
        boolean ignoringBatteryOptimizations = false;
        boolean powerSaveMode = false;
        // If the power service fails, both flags stay false, which counts as not battery-exempt.
        try {
            PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
            if (power != null) {
                ignoringBatteryOptimizations =
                        power.isIgnoringBatteryOptimizations(app.getPackageName());
                powerSaveMode = power.isPowerSaveMode();
            }
        } catch (RuntimeException ignored) {}
        boolean restricted = false;
        // isBackgroundRestricted exists only from API 28; older devices report false.
        if (Build.VERSION.SDK_INT >= 28) {
            try {
                ActivityManager activity =
                        (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
                restricted = activity != null && activity.isBackgroundRestricted();
            } catch (RuntimeException ignored) {}
        }
        String bucket = standbyBucket(app);
        // supported is passed as true, so any app that is not restricted and not battery-exempt is
        // rated optimized before the standby bucket is even considered.
        String risk = BackgroundExecutionPolicy.risk(
                true,
                ignoringBatteryOptimizations,
                restricted,
                bucket);
        boolean exactSupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S;
        // Below Android 12 exact alarms need no permission, so they count as allowed.
        boolean exactAllowed = !exactSupported
                || BackgroundWakeScheduler.exactAlarmAllowed(app);
        JSONObject result = new JSONObject();
        // If anything in this block throws, the result keeps only the keys already written,
        // possibly none.
        try {
            BackgroundWakeScheduler.promoteToExactIfAllowed(app);
            JSONObject wake = BackgroundWakeScheduler.status(app);
            JSONObject scanState = AutoScanManager.getPresentationState(app);
            long gapNow = System.currentTimeMillis();
            SchedulerGapClassifier.Result gap = classifySchedulerGap(
                    scanState,
                    wake,
                    gapNow,
                    restricted,
                    exactAllowed);
            recordSchedulerGapIfNeeded(
                    app,
                    scanState.optLong("nextRunAt", 0L),
                    gap,
                    gapNow);
            result.put("supported", true);
            result.put("batteryOptimizationExempt", ignoringBatteryOptimizations);
            result.put("backgroundRestricted", restricted);
            result.put("powerSaveMode", powerSaveMode);
            result.put("standbyBucket", bucket);
            result.put("risk", risk);
            // An action is also recommended on Android 12+ when exact alarms are denied, even if
            // the battery risk is protected.
            result.put("actionRecommended", BackgroundExecutionPolicy.shouldRecommendAccess(risk)
                    || (exactSupported && !exactAllowed));
            result.put("manufacturer", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim());
            result.put("exactAlarmSupported", exactSupported);
            result.put("exactAlarmAllowed", exactAllowed);
            result.put("exactAlarmUsed", wake.optBoolean("exactAlarmUsed", false));
            result.put("wake", wake);
            result.put("sessions", CourtSessionManager.status(app));
            result.put("schedulerGap", gap.toJson());
            result.put("androidDiagnostics", AndroidDiagnosticStore.status(app));
            result.put("scanHistory", ScanDiagnosticStore.status(
                    app, scanState.optString("ownerBinding", "")));
        } catch (Exception ignored) {}
        try {
            // On a match, owner identity is added and the owner-scoped keys are kept.
            if (sessionBinding != null
                    && AutoScanManager.sessionBindingMatchesSnapshot(
                    app, sessionBinding.ownerKey, sessionBinding.accountEpoch, false)) {
                result.put("ownerBinding", sessionBinding.ownerKey);
                result.put("accountEpoch", sessionBinding.accountEpoch);
                return result;
            }
            // Without a matching session, owner-scoped diagnostics are withheld.
            result.remove("androidDiagnostics");
            result.remove("scanHistory");
        } catch (Exception ignored) {}
        return result;
    }
    /**
     * Null inputs are treated as empty objects, so every missing timestamp reads as 0 and becomes
     * UNKNOWN evidence.
     */
    static SchedulerGapClassifier.Result classifySchedulerGap(JSONObject scanState,
            JSONObject wake, long now, boolean restricted, boolean exactAllowed) {
        JSONObject state = scanState == null ? new JSONObject() : scanState;
        JSONObject signals = wake == null ? new JSONObject() : wake;
        long nextRunAt = state.optLong("nextRunAt", 0L);
        SchedulerGapClassifier.Evidence evidence =
                new SchedulerGapClassifier.Evidence(now, nextRunAt)
                        .backgroundRestricted(restricted
                                ? SchedulerGapClassifier.Signal.YES
                                : SchedulerGapClassifier.Signal.NO)
                        .exactAlarmAllowed(exactAllowed
                                ? SchedulerGapClassifier.Signal.YES
                                : SchedulerGapClassifier.Signal.NO);
        long alarmAt = signals.optLong("lastFiredAt", 0L);
        long enqueuedAt = signals.optLong("lastAutoQueuedAt", 0L);
        long startedAt = signals.optLong("lastAutoWorkerStartAt", 0L);
        long completedAt = signals.optLong("lastAutoWorkerFinishedAt", 0L);
        long stoppedAt = signals.optLong("lastAutoWorkerStopAt", 0L);
        evidence.alarm(signalForTimestamp(alarmAt, nextRunAt, now), alarmAt);
        evidence.enqueue(
                signalForTimestamp(enqueuedAt, nextRunAt, now),
                enqueuedAt);
        evidence.workerStart(
                signalForTimestamp(startedAt, nextRunAt, now),
                startedAt);
        // Only the newer of completion and stop is reported. A tie, including both being 0, is
        // reported as completion.
        if (completedAt >= stoppedAt) {
            evidence.workerComplete(
                    signalForTimestamp(completedAt, nextRunAt, now),
                    completedAt);
        } else {
            evidence.workerStop(
                    signalForTimestamp(stoppedAt, nextRunAt, now),
                    stoppedAt);
        }
        // Only the waiting-wifi status is marked as a constraint block; other statuses leave that
        // signal unset.
        if ("waiting-wifi".equals(state.optString("status", ""))) {
            evidence.constraintBlocked(SchedulerGapClassifier.Signal.YES);
        }
        SchedulerGapClassifier.Result gap = SchedulerGapClassifier.classify(evidence);
        // When the scan coordinator owns scheduled runs, a missing enqueue is expected. In that
        // case the code is downgraded to unknown, overdueMs is kept, and the final flag is false.
        if ("alarm_not_enqueued".equals(gap.code)
                && AutoScanSchedulePolicy.coordinatorOwnsScheduledAuto(state)) {
            return new SchedulerGapClassifier.Result(
                    "unknown", "unknown", gap.overdueMs, false);
        }
        return gap;
    }

    /**
     * Whitelist of gap codes worth logging. Any other code, including unknown, is never recorded.
     */
    static boolean shouldRecordSchedulerGap(SchedulerGapClassifier.Result gap) {
        if (gap == null) return false;
        String code = gap.code;
        return "worker_stopped".equals(code)
                || "constraint_wait".equals(code)
                || "enqueue_not_started".equals(code)
                || "alarm_not_enqueued".equals(code)
                || "background_restricted".equals(code)
                || "inexact_alarm_delayed".equals(code)
                || "alarm_not_fired".equals(code)
                || "force_stopped".equals(code);
    }

    /**
     * A timestamp counts as YES when it falls between two minutes before nextRunAt and two minutes
     * after now. Otherwise it is UNKNOWN, never NO. Example: nextRunAt 1_000_000 and now 1_500_000
     * give the window 880_000 to 1_620_000, so 900_000 is YES and 800_000 is UNKNOWN.
     */
    private static SchedulerGapClassifier.Signal signalForTimestamp(
            long timestamp, long nextRunAt, long now) {
        if (timestamp <= 0 || now <= 0 || nextRunAt <= 0) {
            return SchedulerGapClassifier.Signal.UNKNOWN;
        }
        long earliest = Math.max(0L, nextRunAt - 120_000L);
        // Saturates instead of overflowing when now is near Long.MAX_VALUE.
        long latest = now > Long.MAX_VALUE - 120_000L ? Long.MAX_VALUE : now + 120_000L;
        return timestamp >= earliest && timestamp <= latest
                ? SchedulerGapClassifier.Signal.YES
                : SchedulerGapClassifier.Signal.UNKNOWN;
    }
    private static void recordSchedulerGapIfNeeded(Context context, long nextRunAt,
            SchedulerGapClassifier.Result gap, long now) {
        // Without a positive nextRunAt there is no run to tie the gap to, so nothing is logged.
        if (!shouldRecordSchedulerGap(gap) || nextRunAt <= 0L) return;
        String signature = nextRunAt + ":" + gap.code;
        // The class lock makes the read, compare and write atomic across threads. commit writes
        // synchronously, so a concurrent caller sees the signature before the lock is released.
        synchronized (BackgroundExecutionManager.class) {
            SharedPreferences prefs = context.getSharedPreferences(DIAGNOSTIC_PREFS, Context.MODE_PRIVATE);
            if (signature.equals(prefs.getString("lastGapSignature", ""))) return;
            JSONObject event = new JSONObject();
            try {
                event.put("component", "scheduler");
                event.put("code", "scheduler_gap");
                event.put("trigger", "automatic");
                event.put("outcome", "deferred");
                event.put("reason", gap.code);
                event.put("gapMs", gap.overdueMs);
            } catch (Exception ignored) {}
            AndroidDiagnosticStore.append(context, event);
            prefs.edit().putString("lastGapSignature", signature)
                    .putLong("lastGapRecordedAt", Math.max(0L, now))
                    .commit();
        }
    }

    /**
     * Tries settings screens in order: the battery-exemption request when not exempt, then the
     * exact-alarm request on Android 12+ when denied, then the app details page, then the general
     * battery list. It returns whether any screen launched.
     */
    static boolean openAccessSettings(Activity activity) {
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) return false;
        // A partial status lacking supported skips the battery-exemption request.
        JSONObject status = status(activity);
        if (status.optBoolean("supported", false)
                && !status.optBoolean("batteryOptimizationExempt", false)
                && start(activity, new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS)
                .setData(Uri.parse("package:" + activity.getPackageName())))) return true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && !BackgroundWakeScheduler.exactAlarmAllowed(activity)
                && start(activity, new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM)
                .setData(Uri.parse("package:" + activity.getPackageName())))) return true;
        if (start(activity, new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                .setData(Uri.parse("package:" + activity.getPackageName())))) return true;
        return start(activity, new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
    }

    /**
     * A missing handler or a refused launch returns false, so the caller can fall through to the
     * next screen.
     */
    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException | SecurityException ignored) {
            return false;
        }
    }

    /**
     * Bucket constants rise as restriction rises, so each check catches everything up to that
     * tier. Example: a value between frequent and rare reports rare. A value above rare reports
     * restricted only on Android 12+, and unknown otherwise.
     */
    private static String standbyBucket(Context context) {
        if (Build.VERSION.SDK_INT < 28) return "unknown";
        try {
            UsageStatsManager usage =
                    (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            if (usage == null) return "unknown";
            int bucket = usage.getAppStandbyBucket();
            if (bucket <= UsageStatsManager.STANDBY_BUCKET_ACTIVE) return "active";
            if (bucket <= UsageStatsManager.STANDBY_BUCKET_WORKING_SET) return "working-set";
            if (bucket <= UsageStatsManager.STANDBY_BUCKET_FREQUENT) return "frequent";
            if (bucket <= UsageStatsManager.STANDBY_BUCKET_RARE) return "rare";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && bucket >= UsageStatsManager.STANDBY_BUCKET_RESTRICTED) return "restricted";
        } catch (RuntimeException ignored) {}
        return "unknown";
    }
}
