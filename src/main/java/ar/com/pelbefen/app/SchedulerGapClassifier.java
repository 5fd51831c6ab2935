/*
 * Works out which stage of the scheduling pipeline most likely explains a late run, from the
 * signals seen for one cycle, and returns that as a Result that can be turned into JSON. Callers
 * build an Evidence from now and the due time, chain setters for whatever was seen, and then call
 * classify. classify checks the stages in a fixed order, from worker completion back to the alarm
 * and system restrictions, and returns at the first match. Timestamps are checked against a padded
 * window around the cycle, so events from earlier cycles are ignored.
 */
package ar.com.pelbefen.app;

import org.json.JSONObject;

/**
 * Classifies why a scheduled run is overdue, based on the evidence observed for
 * the current cycle (alarm, enqueue, worker start/stop/completion and system
 * restrictions).  Signals that were not observed stay explicitly UNKNOWN.
 */
final class SchedulerGapClassifier {
    /**
     * Two minutes (120000 ms). It is the tolerance for lateness and also the padding on each side
     * of the cycle window.
     */
    static final long DEFAULT_GRACE_MS = 2L * 60L * 1000L;

    private SchedulerGapClassifier() {}

    enum Signal { YES, NO, UNKNOWN }

    static final class Evidence {
        final long now;
        final long dueAt;
        long graceMs = DEFAULT_GRACE_MS;
        Signal alarmFired = Signal.UNKNOWN;
        Signal enqueueAccepted = Signal.UNKNOWN;
        Signal workerStarted = Signal.UNKNOWN;
        Signal workerCompleted = Signal.UNKNOWN;
        Signal workerStopped = Signal.UNKNOWN;
        Signal constraintBlocked = Signal.UNKNOWN;
        Signal backgroundRestricted = Signal.UNKNOWN;
        Signal exactAlarmAllowed = Signal.UNKNOWN;
        Signal forceStopConfirmed = Signal.UNKNOWN;
        long alarmFiredAt;
        long enqueuedAt;
        long workerStartedAt;
        long workerCompletedAt;
        long workerStoppedAt;

        Evidence(long now, long dueAt) { this.now = now; this.dueAt = dueAt; }
        /**
         * Negative values become zero, so the window never shrinks below [dueAt, now].
         */
        Evidence graceMs(long v) { graceMs = Math.max(0, v); return this; }
        Evidence alarm(Signal s, long at) { alarmFired = safe(s); alarmFiredAt = at; return this; }
        Evidence enqueue(Signal s, long at) { enqueueAccepted = safe(s); enqueuedAt = at; return this; }
        Evidence workerStart(Signal s, long at) { workerStarted = safe(s); workerStartedAt = at; return this; }
        Evidence workerComplete(Signal s, long at) { workerCompleted = safe(s); workerCompletedAt = at; return this; }
        Evidence workerStop(Signal s, long at) { workerStopped = safe(s); workerStoppedAt = at; return this; }
        Evidence constraintBlocked(Signal s) { constraintBlocked = safe(s); return this; }
        Evidence backgroundRestricted(Signal s) { backgroundRestricted = safe(s); return this; }
        Evidence exactAlarmAllowed(Signal s) { exactAlarmAllowed = safe(s); return this; }
        Evidence forceStopConfirmed(Signal s) { forceStopConfirmed = safe(s); return this; }
        /**
         * A null signal is stored as UNKNOWN, so classify never compares against null.
         */
        private static Signal safe(Signal s) { return s == null ? Signal.UNKNOWN : s; }
    }

    static final class Result {
        final String code;
        final String stage;
        final long overdueMs;
        final boolean actionable;

        Result(String code, String stage, long overdueMs, boolean actionable) {
            this.code = code;
            this.stage = stage;
            // Clamped so a negative overdue never reaches the JSON.
            this.overdueMs = Math.max(0, overdueMs);
            this.actionable = actionable;
        }

        JSONObject toJson() {
            JSONObject j = new JSONObject();
            try {
                j.put("code", code);
                j.put("stage", stage);
                j.put("overdueMs", overdueMs);
                j.put("actionable", actionable);
            } catch (Exception ignored) {}
            return j;
        }
    }

    static Result classify(Evidence e) {
        // Zero or negative times count as missing data.
        if (e == null || e.now <= 0 || e.dueAt <= 0) {
            return result("unknown", "unknown", 0, false);
        }
        long overdue = Math.max(0L, e.now - e.dueAt);
        // overdue is already 0 here, because now < dueAt.
        if (e.now < e.dueAt) return result("not_due", "schedule", 0L, false);

        boolean completed = observed(e.workerCompleted, e.workerCompletedAt, e);
        // Completion is checked before the grace test, so a finished run reports "completed" even
        // when it is still inside the grace period.
        if (completed) return result("completed", "completed", overdue, false);
        if (overdue <= e.graceMs) return result("within_grace", "schedule", overdue, false);

        boolean started = observed(e.workerStarted, e.workerStartedAt, e);
        boolean stopped = observed(e.workerStopped, e.workerStoppedAt, e);
        // Stop is checked before start, so a worker that started and then stopped is reported as
        // stopped, not running.
        if (stopped) return result("worker_stopped", "worker", overdue, true);
        if (started) return result("worker_running", "worker", overdue, false);

        boolean enqueued = observed(e.enqueueAccepted, e.enqueuedAt, e);
        if (enqueued) {
            // Only an explicit YES counts here; UNKNOWN constraints give enqueue_not_started.
            return e.constraintBlocked == Signal.YES
                ? result("constraint_wait", "enqueue", overdue, true)
                : result("enqueue_not_started", "enqueue", overdue, true);
        }

        boolean alarmFired = observed(e.alarmFired, e.alarmFiredAt, e);
        if (alarmFired) return result("alarm_not_enqueued", "alarm", overdue, true);
        if (e.forceStopConfirmed == Signal.YES) return result("force_stopped", "process", overdue, true);
        if (e.backgroundRestricted == Signal.YES) return result("background_restricted", "schedule", overdue, true);
        // Reached only when no alarm was observed. If exact alarms are explicitly disallowed, the
        // result is inexact delivery; YES or UNKNOWN permission gives alarm_not_fired.
        if (e.alarmFired == Signal.NO) {
            return e.exactAlarmAllowed == Signal.NO
                ? result("inexact_alarm_delayed", "alarm", overdue, true)
                : result("alarm_not_fired", "alarm", overdue, true);
        }
        return result("unknown", "unknown", overdue, false);
    }

    // With a timestamp, the event counts only if it falls within the current cycle.
    private static boolean observed(Signal signal, long at, Evidence e) {
        // An in-window timestamp makes even an UNKNOWN signal count as observed. An explicit NO
        // never counts.
        if (at > 0) return signal != Signal.NO && belongsToCycle(at, e);
        return signal == Signal.YES;
    }

    private static boolean belongsToCycle(long at, Evidence e) {
        // Example: dueAt 1000000, graceMs 120000 and now 1300000 give the window [880000,
        // 1420000], with both ends inclusive.
        long start = Math.max(0L, e.dueAt - e.graceMs);
        long end = saturatingAdd(e.now, e.graceMs);
        return at >= start && at <= end;
    }

    private static Result result(String code, String stage, long overdue, boolean actionable) {
        return new Result(code, stage, overdue, actionable);
    }

    private static long saturatingAdd(long value, long delta) {
        // Caps the result at Long.MAX_VALUE instead of letting it wrap to a negative value, which
        // would empty the window.
        if (delta > 0 && value > Long.MAX_VALUE - delta) return Long.MAX_VALUE;
        return value + delta;
    }
}
