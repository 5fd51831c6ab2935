/*
 * Keeps a single wake-up alarm for background work and stores scheduling state and worker
 * diagnostics in a private SharedPreferences file. Each public method that arms first checks
 * shouldRemainArmed and cancels when it is false; otherwise it ends in arm, which sets an
 * elapsed-realtime alarm, tries exact before inexact, and saves the target wall-clock time and
 * exact-attempt marks. When the alarm fires, onAlarm clears the stored target, arms a watchdog,
 * enqueues auto-scan, session and coordination work, and may re-arm for the next scan.
 * promoteToExactIfAllowed and forceRearm read and reset the same four scheduling keys that arm,
 * cancel and clearScheduleDiagnostics write, so those keys must stay in step.
 */
package ar.com.pelbefen.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;

import java.util.Locale;

import org.json.JSONObject;

/**
 * Static-only holder whose state lives in SharedPreferences rather than in fields, so it persists
 * across process restarts between alarms.
 */
final class BackgroundWakeScheduler {
  private static final String PREFS = "pelbefen_background_wake_v1";
  private static final String ACTION = "ar.com.pelbefen.app.BACKGROUND_WAKE";
  /**
   * Together with ACTION and the receiver class, this fixed request code makes every pendingIntent
   * call yield the same PendingIntent, so a new alarm replaces the old one and cancel reaches it.
   */
  private static final int REQUEST_CODE = 7412;
  /**
   * 240000 ms, four minutes: the longest delay that ensureScheduled, forceRearm, rearmSoon and
   * rearmAfter ever arm.
   */
  static final long HEARTBEAT_INTERVAL_MS = 0x000000000003A980L;

  private BackgroundWakeScheduler() {
  }

  /**
   * Arms from the scan schedule unless a near target is already stored. Example: delayUntilNextRun
   * returning 20 s arms 60 s ahead, and returning 30 minutes arms 240 s ahead.
   */
  static void ensureScheduled(Context context) {
    Context app = context.getApplicationContext();
    if (!shouldRemainArmed(app)) {
      cancel(app);
      return;
    }
    SharedPreferences prefs = prefs(app);
    long now = System.currentTimeMillis();
    // Holds 0 when nothing is armed, and shouldPreserveTarget never keeps 0, so a fresh alarm is
    // set.
    long scheduledAt = prefs.getLong("scheduledAt", 0L);
    // Una alarma pendiente cercana se conserva en vez de reprogramarla.
    if (shouldPreserveTarget(now, scheduledAt)) {
      return;
    }
    long delay = AutoScanManager.delayUntilNextRun(
        app,
        now,
        HEARTBEAT_INTERVAL_MS
    );
    arm(app, recoveryDelay(delay));
  }

  /**
   * Re-arms even when a near target exists and keeps short remainders short through
   * allowImmediate. Example: a target 30 s ahead arms at 30000 ms instead of being raised to
   * 60000.
   */
  static void forceRearm(Context context) {
    Context app = context.getApplicationContext();
    if (!shouldRemainArmed(app)) {
      cancel(app);
      return;
    }
    SharedPreferences prefs = prefs(app);
    long now = System.currentTimeMillis();
    long scheduledAt = prefs.getLong("scheduledAt", 0L);
    // A target 10 minutes away gives min(240000, 600000) = 240000, and a missing or past target
    // gives 60000.
    long delay = scheduledAt > now
      ? Math.min(HEARTBEAT_INTERVAL_MS, scheduledAt - now)
      : 60000L;
    // Se limpia la marca del intento exacto previo para que la promoción pueda repetirse.
    prefs.edit()
      .putLong("scheduledAt", 0L)
      .putLong("scheduledElapsed", 0L)
      .putBoolean("exactAlarmUsed", false)
      .putLong("exactAttemptedForScheduledAt", 0L)
      .apply();
    // If arm cannot schedule, it clears these keys again, so no stale target is left behind.
    arm(app, Math.max(1L, delay), true);
  }

  /**
   * Arms exactly four minutes out and ignores any stored target and the scan schedule.
   */
  static void rearmSoon(Context context) {
    Context app = context.getApplicationContext();
    if (!shouldRemainArmed(app)) {
      cancel(app);
      return;
    }
    arm(app, HEARTBEAT_INTERVAL_MS);
  }

  /**
   * Clamps the request to one to four minutes: 10000 becomes 60000 and 900000 becomes 240000.
   */
  static void rearmAfter(Context context, long delayMs) {
    Context app = context.getApplicationContext();
    if (!shouldRemainArmed(app)) {
      cancel(app);
      return;
    }
    arm(app, Math.max(60000L, Math.min(HEARTBEAT_INTERVAL_MS, delayMs)));
  }

  /**
   * Same clamp as rearmAfter but without arming, so a negative delay from the scan schedule also
   * becomes 60000.
   */
  static long recoveryDelay(long delayMs) {
    return Math.max(60000L, Math.min(HEARTBEAT_INTERVAL_MS, delayMs));
  }

  /**
   * Cancels through the identical PendingIntent and resets only the four scheduling keys, leaving
   * counters and last-run timestamps for status.
   */
  static void cancel(Context context) {
    Context app = context.getApplicationContext();
    AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
    if (alarms != null) {
      alarms.cancel(pendingIntent(app));
    }
    prefs(app)
      .edit()
      .putLong("scheduledAt", 0L)
      .putLong("scheduledElapsed", 0L)
      .putBoolean("exactAlarmUsed", false)
      .putLong("exactAttemptedForScheduledAt", 0L)
      .apply();
  }

  /** Encola los workers correspondientes y rearma la alarma; el trabajo real ocurre fuera del receiver. */
  static void onAlarm(Context context) {
    Context app = context.getApplicationContext();
    SharedPreferences prefs = prefs(app);
    long now = System.currentTimeMillis();
    // Clearing scheduledAt means a later ensureScheduled will not preserve the target that has
    // just fired.
    prefs
      .edit()
      .putLong("lastFiredAt", now)
      .putLong("firedCount", prefs.getLong("firedCount", 0L) + 1L)
      .putLong("scheduledAt", 0L)
      .apply();
    AndroidDiagnosticStore.append(
      app,
      "scheduler",
      "alarm_fired",
      "alarm",
      "running",
      "completed"
    );

    // The auto state and device id are read once, so the ownership flag, the due check and the
    // next delay all come from the same snapshot.
    JSONObject autoState = AutoScanManager.raw(app);
    String deviceId = ScanCoordinationManager.deviceIdSnapshot(app);
    boolean coordinatorManagedAutomatic = AutoScanSchedulePolicy.coordinatorOwnsScheduledAuto(autoState);
    long nextScanDelay = AutoScanManager.delayUntilNextRun(autoState, deviceId, now, HEARTBEAT_INTERVAL_MS);
    boolean scheduledRunDue = AutoScanManager.scheduledRunDue(autoState, deviceId, now);
    // Watchdog armado antes de encolar, por si el proceso muere durante el encolado.
    rearmAfter(
      app,
      dispatchWatchdogDelay(coordinatorManagedAutomatic, scheduledRunDue, nextScanDelay)
    );
    // Each enqueue result is kept to choose the follow-up alarm and which timestamps are recorded
    // below.
    boolean enqueued = AutoScanManager.enqueueScheduledIfDue(app, now);
    boolean sessionEnqueued = CourtSessionManager.enqueueWakeProbe(app);
    boolean coordinationAvailable = ScanCoordinationManager.identityAvailable(app);
    // With a coordination identity, a due run that the coordinator owns is enqueued at once; in
    // every other case only an alarm pickup is enqueued.
    if (coordinationAvailable) {
      if (coordinatorManagedAutomatic && scheduledRunDue) {
        ScanCoordinationManager.enqueueNow(app);
      } else {
        ScanCoordinationManager.enqueueAlarmPickup(app);
      }
    }
    // When no auto run was enqueued and the coordinator does not own scheduling, this call
    // replaces the two-minute watchdog (same PendingIntent) with the clamped delay to the next
    // scan. When a run was enqueued, the watchdog stays.
    if (!enqueued && !coordinatorManagedAutomatic) {
      rearmAfter(
        app,
        nextScanDelay
      );
    }

    // Only the paths that actually enqueued get a fresh timestamp, and all are written in one
    // edit.
    SharedPreferences.Editor marks = prefs.edit();
    if (sessionEnqueued) {
      marks.putLong("lastSessionQueuedAt", now);
    }
    if (enqueued) {
      marks.putLong("lastAutoQueuedAt", now);
    }
    if (coordinationAvailable) {
      marks.putLong("lastCoordinationQueuedAt", now);
    }
    marks.apply();
  }

  /**
   * A coordinator-owned schedule makes the watchdog follow the next scan clamped to one to four
   * minutes; otherwise it is fixed at 120000. Example: a next scan 10 s away gives 60000 in the
   * first case and 120000 in the second.
   */
  static long dispatchWatchdogDelay(
    boolean coordinatorManagedAutomatic,
    boolean scheduledRunDue,
    long delayMs
  ) {
    return coordinatorManagedAutomatic ? recoveryDelay(delayMs) : (long) 120000L;
  }

  /**
   * Stores the start time and appends a fixed process_started event without touching the alarm.
   */
  static void recordProcessStart(Context context) {
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastProcessStartAt", System.currentTimeMillis())
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "process",
      "process_started",
      "app_start",
      "running",
      "completed"
    );
  }

  /**
   * The raw trigger goes to prefs, with null stored as empty, while the diagnostic receives the
   * normalized safeTrigger value. A negative attempt count is stored as 0.
   */
  static void recordAutoWorkerStart(Context context, String trigger, int runAttempts) {
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastAutoWorkerStartAt", System.currentTimeMillis())
      .putString("lastAutoTrigger", trigger == null ? "" : trigger)
      .putInt("lastAutoAttempt", Math.max(0, runAttempts))
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "scheduler",
      "worker_started",
      safeTrigger(trigger),
      "running",
      "completed"
    );
  }

  /**
   * The stop reason is stored as given, and the diagnostic always records a failed worker_stopped
   * event whatever the reason.
   */
  static void recordAutoWorkerStop(Context context, int stopReason) {
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastAutoWorkerStopAt", System.currentTimeMillis())
      .putInt("lastAutoStopReason", stopReason)
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "scheduler",
      "worker_stopped",
      "automatic",
      "failed",
      "worker_stopped"
    );
  }

  /**
   * Normalizes the outcome once, then maps it for the event. Example: ' Completed-With-Errors' is
   * stored as completed-with-errors and logged as failed, while an unknown value becomes completed
   * and ok.
   */
  static void recordAutoWorkerFinished(Context context, String outcome) {
    String safeOutcome = safeWorkerOutcome(outcome);
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastAutoWorkerFinishedAt", System.currentTimeMillis())
      .putString("lastAutoWorkerOutcome", safeOutcome)
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "scheduler",
      "worker_finished",
      "automatic",
      diagnosticOutcome(safeOutcome),
      safeOutcome
    );
  }

  /**
   * Mirrors recordAutoWorkerStart under the session keys and the session component.
   */
  static void recordSessionWorkerStart(Context context, String trigger, int runAttempts) {
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastSessionWorkerStartAt", System.currentTimeMillis())
      .putString("lastSessionTrigger", trigger == null ? "" : trigger)
      .putInt("lastSessionAttempt", Math.max(0, runAttempts))
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "session",
      "worker_started",
      safeTrigger(trigger),
      "running",
      "completed"
    );
  }

  /**
   * Uses the same normalization as recordAutoWorkerFinished, with the diagnostic trigger fixed to
   * periodic.
   */
  static void recordSessionWorkerFinished(Context context, String outcome) {
    String safeOutcome = safeWorkerOutcome(outcome);
    prefs(context.getApplicationContext())
      .edit()
      .putLong("lastSessionWorkerFinishedAt", System.currentTimeMillis())
      .putString("lastSessionWorkerOutcome", safeOutcome)
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "session",
      "worker_finished",
      "periodic",
      diagnosticOutcome(safeOutcome),
      safeOutcome
    );
  }

  /**
   * Increments a persistent recovery counter read from the same prefs and logs a retry event.
   */
  static void recordSessionWatchdogRecovery(Context context) {
    SharedPreferences prefs = prefs(context.getApplicationContext());
    prefs
      .edit()
      .putLong("lastSessionWatchdogRecoveryAt", System.currentTimeMillis())
      .putLong("sessionWatchdogRecoveryCount", prefs.getLong("sessionWatchdogRecoveryCount", 0L) + 1L)
      .apply();
    AndroidDiagnosticStore.append(
      context,
      "session",
      "watchdog_recovered",
      "watchdog",
      "retry",
      "enqueue_not_started"
    );
  }

  /** Estado local del scheduler para diagnóstico. */
  static JSONObject status(Context context) {
    // Absent keys come back as 0, empty or false. A JSON exception stops the filling, and the
    // partly filled object is still returned.
    SharedPreferences prefs = prefs(context.getApplicationContext());
    JSONObject out = new JSONObject();
    try {
      out.put("scheduledAt", prefs.getLong("scheduledAt", 0L));
      out.put("lastFiredAt", prefs.getLong("lastFiredAt", 0L));
      out.put("lastAutoQueuedAt", prefs.getLong("lastAutoQueuedAt", 0L));
      out.put("lastAutoWorkerStartAt", prefs.getLong("lastAutoWorkerStartAt", 0L));
      out.put("lastAutoWorkerStopAt", prefs.getLong("lastAutoWorkerStopAt", 0L));
      out.put("lastAutoStopReason", prefs.getInt("lastAutoStopReason", 0));
      out.put("lastAutoWorkerFinishedAt", prefs.getLong("lastAutoWorkerFinishedAt", 0L));
      out.put("lastAutoWorkerOutcome", prefs.getString("lastAutoWorkerOutcome", ""));
      out.put("lastAutoTrigger", prefs.getString("lastAutoTrigger", ""));
      out.put("lastSessionQueuedAt", prefs.getLong("lastSessionQueuedAt", 0L));
      out.put("lastCoordinationQueuedAt", prefs.getLong("lastCoordinationQueuedAt", 0L));
      out.put("lastSessionWorkerStartAt", prefs.getLong("lastSessionWorkerStartAt", 0L));
      out.put("lastSessionWorkerFinishedAt", prefs.getLong("lastSessionWorkerFinishedAt", 0L));
      out.put("lastSessionWorkerOutcome", prefs.getString("lastSessionWorkerOutcome", ""));
      out.put("lastSessionTrigger", prefs.getString("lastSessionTrigger", ""));
      out.put("lastSessionWatchdogRecoveryAt", prefs.getLong("lastSessionWatchdogRecoveryAt", 0L));
      out.put("sessionWatchdogRecoveryCount", prefs.getLong("sessionWatchdogRecoveryCount", 0L));
      out.put("lastProcessStartAt", prefs.getLong("lastProcessStartAt", 0L));
      out.put("firedCount", prefs.getLong("firedCount", 0L));
      // These two values are computed live rather than read from prefs, so they can disagree with
      // the exactAlarmUsed value recorded when the alarm was armed.
      out.put("idleWakeEnabled", shouldRemainArmed(context.getApplicationContext()));
      out.put("exactAlarmAllowed", exactAlarmAllowed(context.getApplicationContext()));
      out.put("exactAlarmUsed", prefs.getBoolean("exactAlarmUsed", false));
    } catch (Exception ignored) {}
    return out;
  }

  /** Rearma como alarma exacta el turno ya programado, una sola vez por turno. */
  static void promoteToExactIfAllowed(Context context) {
    if (context == null) return;
    Context app = context.getApplicationContext();
    if (!shouldRemainArmed(app) || !exactAlarmAllowed(app)) return;
    SharedPreferences prefs = prefs(app);
    // An alarm that is already exact needs no promotion.
    if (prefs.getBoolean("exactAlarmUsed", false)) return;
    long now = System.currentTimeMillis();
    long scheduledAt = prefs.getLong("scheduledAt", 0L);
    // exactPromotionDelay decides whether, and how soon, the stored turn can be re-armed; a result
    // of zero or less means no promotion.
    long delay = BackgroundExecutionPolicy.exactPromotionDelay(now, scheduledAt);
    if (delay <= 0L) return;
    // An exact attempt already made for this target, successful or not, is not repeated. arm marks
    // the new target as attempted, so a second call returns here. After cancel or a failed arm
    // both values are 0, which also returns.
    if (prefs.getLong("exactAttemptedForScheduledAt", 0L) == scheduledAt) return;
    // allowImmediate lets a promotion delay shorter than one minute stand.
    arm(app, delay, true);
  }

  private static void arm(Context context, long delayMs) {
    arm(context, delayMs, false);
  }

  /**
   * Floors the delay at 60000 ms, or 1 ms with allowImmediate, and targets elapsedRealtime so
   * wall-clock changes do not move the alarm. Example: delayMs 5000 without allowImmediate arms
   * 60000 ms ahead.
   */
  private static void arm(Context context, long delayMs, boolean allowImmediate) {
    AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) {
      // Without an AlarmManager nothing can fire, so stored targets are cleared instead of being
      // preserved.
      clearScheduleDiagnostics(context);
      return;
    }
    long delay = Math.max(allowImmediate ? 1L : 60000L, delayMs);
    long elapsed = SystemClock.elapsedRealtime() + delay;
    PendingIntent intent = pendingIntent(context);
    boolean exact = false;
    boolean exactAttempted = false;
    boolean scheduled = false;
    // The exact call runs only when the policy allows it for the current permission state. A
    // SecurityException falls through to the inexact path.
    if (BackgroundExecutionPolicy.shouldUseExactWake(exactAlarmAllowed(context))) {
      // El intento exacto queda registrado aunque falle, para no repetirlo sobre el mismo turno.
      exactAttempted = true;
      try {
        alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, intent);
        scheduled = true;
        exact = true;
      } catch (SecurityException noExactAccess) {
        // Sin acceso exacto se recurre a la alarma inexacta.
      }
    }
    if (!scheduled) {
      try {
        // Alarma inexacta de reemplazo cuando no se pudo usar la exacta.
        alarms.setAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, elapsed, intent);
        scheduled = true;
      } catch (SecurityException ignored) {
      }
    }
    // When both calls were refused, the stored target is cleared so ensureScheduled does not
    // preserve an alarm that does not exist.
    if (!scheduled) {
      clearScheduleDiagnostics(context);
      return;
    }
    long scheduledWallClock = System.currentTimeMillis() + delay;
    // exactAttemptedForScheduledAt is set to this new target whenever the exact call was tried,
    // and promoteToExactIfAllowed compares against that value.
    prefs(context)
      .edit()
      .putLong("scheduledAt", scheduledWallClock)
      .putLong("scheduledElapsed", elapsed)
      .putBoolean("exactAlarmUsed", exact)
      .putLong("exactAttemptedForScheduledAt", exactAttempted ? scheduledWallClock : 0L)
      .apply();
    JSONObject scheduledEvent = new JSONObject();
    try {
      scheduledEvent.put("component", "scheduler");
      scheduledEvent.put("code", "alarm_scheduled");
      scheduledEvent.put("trigger", "alarm");
      scheduledEvent.put("outcome", "ok");
      scheduledEvent.put("delayMs", delay);
      scheduledEvent.put("exact", exact);
    } catch (Exception ignored) {}
    AndroidDiagnosticStore.append(context, scheduledEvent);
  }

  /**
   * Below API 31 the method returns true whenever AlarmManager exists. From API 31 the platform
   * check decides, and any runtime failure counts as not allowed.
   */
  static boolean exactAlarmAllowed(Context context) {
    if (context == null) return false;
    AlarmManager alarms = (AlarmManager) context
      .getApplicationContext()
      .getSystemService(Context.ALARM_SERVICE);
    if (alarms == null) return false;
    if (Build.VERSION.SDK_INT < 31) return true;
    try {
      return alarms.canScheduleExactAlarms();
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * Resets the same four keys as cancel but leaves the alarm itself in place.
   */
  private static void clearScheduleDiagnostics(Context context) {
    prefs(context).edit()
      .putLong("scheduledAt", 0L)
      .putLong("scheduledElapsed", 0L)
      .putBoolean("exactAlarmUsed", false)
      .putLong("exactAttemptedForScheduledAt", 0L)
      .apply();
  }

  /**
   * Any one of three conditions keeps the alarm: auto scan enabled, a retained session snapshot
   * with targets, or an available coordination identity.
   */
  private static boolean shouldRemainArmed(Context context) {
    return AutoScanManager.isEnabled(context)
      || (AutoScanManager.shouldRetainSessionsSnapshot(context)
        && CourtSessionManager.hasTargets(context))
      || ScanCoordinationManager.identityAvailable(context);
  }

  /**
   * API 31 and later require a mutability flag. FLAG_UPDATE_CURRENT reuses the existing
   * PendingIntent, so every arming and cancel call addresses one alarm.
   */
  private static PendingIntent pendingIntent(Context context) {
    Intent intent = new Intent(context, BackgroundWakeReceiver.class).setAction(ACTION);
    return PendingIntent.getBroadcast(
      context,
      REQUEST_CODE,
      intent,
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
    );
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  /**
   * Trims and lowercases with Locale.ROOT, then returns the matching allowed value. Null, empty or
   * unknown text becomes completed: ' Retry ' gives retry and 'done' gives completed.
   */
  private static String safeWorkerOutcome(String outcome) {
    String value = outcome == null ? "" : outcome.trim().toLowerCase(Locale.ROOT);
    String[] allowed = {
      "completed",
      "completed-with-errors",
      "partial",
      "failed",
      "retry",
      "deferred",
      "inactive",
      "duplicate",
      "stopped",
      "login-required",
      "waiting-wifi"
    };
    for (String candidate : allowed) {
      if (candidate.equals(value)) return candidate;
    }
    return "completed";
  }

  /**
   * idle-alarm maps to alarm and opportunistic to retry. Anything outside the six allowed
   * triggers, including null, becomes periodic.
   */
  private static String safeTrigger(String trigger) {
    String raw = trigger == null ? "" : trigger.trim().toLowerCase(Locale.ROOT);
    if ("idle-alarm".equals(raw)) return "alarm";
    if ("opportunistic".equals(raw)) return "retry";
    String[] allowed = {"manual", "automatic", "alarm", "periodic", "retry", "watchdog"};
    for (String candidate : allowed) if (candidate.equals(raw)) return candidate;
    return "periodic";
  }

  /**
   * Normalizes again so any string is accepted, then maps completed to ok; failed,
   * completed-with-errors and stopped to failed; retry to retry; and the rest, such as partial or
   * waiting-wifi, to deferred.
   */
  private static String diagnosticOutcome(String safeOutcome) {
    String outcome = safeWorkerOutcome(safeOutcome);
    if ("completed".equals(outcome)) return "ok";
    if ("failed".equals(outcome) || "completed-with-errors".equals(outcome) || "stopped".equals(outcome)) return "failed";
    if ("retry".equals(outcome)) return "retry";
    return "deferred";
  }

  /**
   * Example: with now at 1,000,000, a target of 1,200,000 is kept. A target of 1,400,000 is past
   * 1,330,000 and is rejected, as is a past or 0 target.
   */
  static boolean shouldPreserveTarget(long now, long target) {
    // Solo se conserva un target futuro dentro de los próximos 5,5 minutos.
    return target > now
      && target <= now + 330000L;
  }
}
