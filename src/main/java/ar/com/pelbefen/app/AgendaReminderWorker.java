/*
 * Runs one scheduled agenda reminder. It reads the owner, credential fingerprint, reminder id and
 * trigger time from the work input, and asks AgendaReminderManager for the matching reminder. It
 * then discards, reschedules or delivers that reminder, depending on expiry, the clock and the
 * notification license check.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import org.json.JSONObject;

public final class AgendaReminderWorker extends Worker {
    public AgendaReminderWorker(Context c, WorkerParameters p) { super(c, p); }

    @Override public Result doWork() {
        Context context = getApplicationContext();
        String owner = getInputData().getString("owner");
        String origin = getInputData().getString("credential_fingerprint");
        String reminderId = getInputData().getString("reminder_id");
        long scheduledAt = getInputData().getLong("trigger_at", 0L);
        // Incomplete input is treated as finished work, so WorkManager does not retry it.
        if (owner == null || origin == null || reminderId == null || owner.isEmpty()
                || origin.isEmpty() || reminderId.isEmpty() || scheduledAt <= 0L) {
            return Result.success();
        }
        JSONObject reminder = AgendaReminderManager.currentForWorker(
                context, owner, origin, reminderId, scheduledAt
        );
        if (reminder == null) return Result.success();
        long now = System.currentTimeMillis();
        if (AgendaReminderPolicy.isExpired(reminder, now)) {
            AgendaReminderManager.discardIfCurrent(context, owner, origin, reminderId, scheduledAt);
            return Result.success();
        }
        // The job ran before the reminder's trigger time, so the reminder is scheduled again
        // instead of delivered.
        if (now < scheduledAt) {
            AgendaReminderManager.reschedule(context, owner, origin, reminder);
            return Result.success();
        }
        NativeLicenseGate.Result license = NativeLicenseGate.validateAgendaNotifications(context);
        if (license.outcome == NativeLicenseGate.Outcome.DISABLED) {
            AgendaReminderManager.discardIfCurrent(context, owner, origin, reminderId, scheduledAt);
            return Result.success();
        }
        // Only RETRY asks WorkManager to run this work again later. Any outcome other than
        // DISABLED or RETRY goes on to delivery.
        if (license.outcome == NativeLicenseGate.Outcome.RETRY) return Result.retry();
        AgendaReminderManager.deliverIfCurrent(context, owner, origin, reminderId, scheduledAt);
        return Result.success();
    }
}
