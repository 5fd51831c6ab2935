/*
 * Keeps agenda reminders for one bound owner and credential fingerprint in private preferences,
 * and mirrors each reminder as unique WorkManager work named from the owner and the reminder id.
 * bindOwner sets or resets that binding. sync applies a new snapshot by cancelling removed or
 * changed work and scheduling new or changed entries, and ensureScheduled re-enqueues the stored
 * set. The worker side calls currentForWorker, reschedule, discardIfCurrent and deliverIfCurrent,
 * and each of them re-checks the stored owner, the credential and the reminder identity before
 * acting. Delivered ids are remembered so that a later snapshot does not schedule them again.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/** Persiste un snapshot ya autorizado y lo programa en el limite del owner PelbeFen. */
final class AgendaReminderManager {
    private static final String PREFS = "pelbefen_agenda_reminders_v1";
    private static final String OWNER = "owner";
    private static final String CREDENTIAL_FINGERPRINT = "credential_fingerprint";
    static final String INPUT_OWNER = "owner";
    static final String INPUT_CREDENTIAL_FINGERPRINT = CREDENTIAL_FINGERPRINT;
    static final String INPUT_REMINDER_ID = "reminder_id";
    static final String INPUT_TRIGGER_AT = "trigger_at";
    /**
     * Stored as a JSON object from reminder id to reminder; DELIVERED holds a JSON array of ids
     * already shown.
     */
    private static final String REMINDERS = "reminders";
    private static final String DELIVERED = "delivered";

    private AgendaReminderManager() {}

    static JSONObject sync(Context context, String ownerBinding, JSONArray reminders)
            throws Exception {
        Context app = context.getApplicationContext();
        PelbeFenNotificationStore.ensureChannels(app);
        // Owner and fingerprint are read before taking the class lock and are compared inside it.
        String activeOwner = AutoScanManager.activeOwnerKey(app);
        String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (AgendaReminderManager.class) {
            if (ownerBinding == null || ownerBinding.isEmpty()
                    || !ownerBinding.equals(activeOwner)
                    || activeFingerprint.isEmpty()) {
                throw new IllegalArgumentException(
                        "La cuenta de PelbeFen cambio antes de programar los avisos de agenda.");
            }
            SharedPreferences pending = prefs(app);
            String previousOwner = pending.getString(OWNER, "");
            // sync only fills a binding already set by bindOwner; a stored owner that differs is
            // refused rather than replaced.
            if (!ownerBinding.equals(previousOwner)) {
                throw new IllegalArgumentException(
                        "La cuenta de PelbeFen cambio antes de programar los avisos de agenda.");
            }
            // A changed credential for the same owner cancels all stored work and clears the
            // reminders and delivered ids before the snapshot is applied.
            if (!activeFingerprint.equals(pending.getString(CREDENTIAL_FINGERPRINT, ""))) {
                cancelStored(app, previousOwner, readReminderMap(app));
                writeEmptyBinding(app, ownerBinding, activeFingerprint);
            }
            long now = System.currentTimeMillis();
            Map<String, JSONObject> previous = readReminderMap(app);
            Map<String, JSONObject> current =
                    AgendaReminderPolicy.sanitizeSnapshot(reminders, now);
            Set<String> snapshotIds = snapshotIds(reminders);
            Set<String> delivered = readDelivered(app);
            // Delivered ids are kept only while the snapshot still lists them, and those ids are
            // dropped from current so they are not scheduled again.
            delivered.retainAll(snapshotIds);
            for (String id : delivered) current.remove(id);

            WorkManager workManager = WorkManager.getInstance(app);
            int canceled = 0;
            // Work is cancelled for stored entries that vanished or whose serialized text changed;
            // the changed ones are rescheduled in the loop below.
            for (Map.Entry<String, JSONObject> entry : previous.entrySet()) {
                JSONObject next = current.get(entry.getKey());
                if (next == null || !equivalent(entry.getValue(), next)) {
                    workManager.cancelUniqueWork(
                            AgendaReminderPolicy.workName(ownerBinding, entry.getKey()));
                    canceled++;
                }
            }
            writeState(app, current, delivered);

            int scheduled = 0;
            for (Map.Entry<String, JSONObject> entry : current.entrySet()) {
                JSONObject old = previous.get(entry.getKey());
                // New ids and entries whose text changed are scheduled; unchanged entries keep
                // their existing work.
                if (old == null || !equivalent(old, entry.getValue())) {
                    schedule(app, ownerBinding, activeFingerprint, entry.getValue(), now);
                    scheduled++;
                }
            }
            JSONObject status = PelbeFenNotificationStore.notificationStatus(app);
            status.put("ownerBinding", ownerBinding);
            status.put("accepted", current.size());
            status.put("scheduled", scheduled);
            status.put("canceled", canceled);
            // Omitted counts snapshot entries that were not accepted, including those dropped by
            // sanitizing and those already delivered: 5 entries with 1 dropped and 1 delivered
            // give accepted 3 and omitted 2.
            status.put("omitted", Math.max(0,
                    reminders == null ? 0 : reminders.length() - current.size()));
            return status;
        }
    }

    /**
     * A static synchronized method locks the class object, so this shares one lock with the
     * synchronized blocks elsewhere.
     */
    static synchronized void bindOwner(Context context, String ownerBinding) {
        Context app = context.getApplicationContext();
        String normalized = ownerBinding == null ? "" : ownerBinding;
        // An empty owner stores an empty fingerprint, so an unbound state is compared as empty
        // against empty.
        String fingerprint = normalized.isEmpty()
                ? ""
                : NativeLicenseGate.credentialFingerprint(app);
        SharedPreferences pending = prefs(app);
        String previousOwner = pending.getString(OWNER, "");
        String previousFingerprint = pending.getString(CREDENTIAL_FINGERPRINT, "");
        // Rebinding the same owner and credential keeps the reminders; any change cancels the old
        // owner's work and starts with an empty set.
        if (normalized.equals(previousOwner)
                && fingerprint.equals(previousFingerprint)) {
            return;
        }
        cancelStored(app, previousOwner, readReminderMap(app));
        writeEmptyBinding(app, normalized, fingerprint);
    }

    static void ensureScheduled(Context context) {
        Context app = context.getApplicationContext();
        String activeOwner = AutoScanManager.activeOwnerKey(app);
        String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (AgendaReminderManager.class) {
            SharedPreferences pending = prefs(app);
            String owner = pending.getString(OWNER, "");
            // Does nothing unless the stored binding belongs to the active owner and is non-empty.
            if (!activeOwner.equals(owner)) {
                return;
            }
            if (owner.isEmpty()) return;
            String storedFingerprint = pending.getString(CREDENTIAL_FINGERPRINT, "");
            // The stored fingerprint is passed in both positions, so this compares the active
            // credential with the stored one.
            if (!AgendaReminderPolicy.credentialIdentityMatches(
                    activeFingerprint, storedFingerprint, storedFingerprint)) {
                cancelStored(app, owner, readReminderMap(app));
                writeEmptyBinding(app, activeOwner, activeFingerprint);
                return;
            }
            long now = System.currentTimeMillis();
            Map<String, JSONObject> previous = readReminderMap(app);
            Set<String> delivered = readDelivered(app);
            Map<String, JSONObject> valid = new LinkedHashMap<>();
            for (Map.Entry<String, JSONObject> entry : previous.entrySet()) {
                // Each stored reminder is sanitized again against now. Invalid or delivered ones
                // lose their work, and the rest are re-enqueued with REPLACE and a delay computed
                // from now.
                JSONObject current = AgendaReminderPolicy.sanitize(entry.getValue(), now);
                if (current == null || delivered.contains(entry.getKey()))
                    WorkManager.getInstance(app).cancelUniqueWork(
                            AgendaReminderPolicy.workName(activeOwner, entry.getKey()));
                else {
                    valid.put(entry.getKey(), current);
                    schedule(app, activeOwner, activeFingerprint, current, now);
                }
            }
            // The delivered set is written back unchanged.
            writeState(app, valid, delivered);
        }
    }

    /** Revalida owner, credencial e identidad exacta del aviso antes de entregarlo al worker. */
    static JSONObject currentForWorker(Context context, String workOwner,
                                       String workFingerprint, String workId, long workTriggerAt) {
        Context app = context.getApplicationContext();
        String activeOwner = AutoScanManager.activeOwnerKey(app);
        String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (AgendaReminderManager.class) {
            SharedPreferences pending = prefs(app);
            // A stored owner other than the work's owner means the work belongs to an earlier
            // binding.
            if (!workOwner.equals(pending.getString(OWNER, ""))) return null;
            if (!AgendaReminderPolicy.credentialIdentityMatches(
                    activeFingerprint, workFingerprint,
                    pending.getString(CREDENTIAL_FINGERPRINT, ""))) {
                return null;
            }
            JSONObject current = readReminderMap(app).get(workId);
            // The stored entry for workId is checked against both owners, the id and the trigger
            // time.
            if (!AgendaReminderPolicy.workerIdentityMatches(
                    activeOwner, workOwner, current, workId, workTriggerAt)) {
                return null;
            }
            try {
                // Returns a copy parsed from the text, so changes made by the worker do not reach
                // the stored map; a copy that fails to parse gives null.
                return new JSONObject(current.toString());
            } catch (Exception ignored) {
                return null;
            }
        }
    }

    /** Prepara una repeticion solo con las mismas comprobaciones que currentForWorker. */
    static void reschedule(Context context, String workOwner,
                           String workFingerprint, JSONObject fromWorker) {
        if (fromWorker == null) return;
        Context app = context.getApplicationContext();
        String activeOwner = AutoScanManager.activeOwnerKey(app);
        String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
        synchronized (AgendaReminderManager.class) {
            // Only the id and triggerAt of the worker's object are used; what gets scheduled is
            // the stored reminder.
            String id = fromWorker.optString("id", "");
            long triggerAt = fromWorker.optLong("triggerAt", 0L);
            JSONObject current = readReminderMap(app).get(id);
            SharedPreferences pending = prefs(app);
            if (!workOwner.equals(pending.getString(OWNER, ""))
                    || !AgendaReminderPolicy.credentialIdentityMatches(
                    activeFingerprint, workFingerprint,
                    pending.getString(CREDENTIAL_FINGERPRINT, ""))
                    || !AgendaReminderPolicy.workerIdentityMatches(
                    activeOwner, workOwner, current, id, triggerAt)) return;
            // schedule does nothing when the stored triggerAt is not after now.
            schedule(app, workOwner, workFingerprint, current, System.currentTimeMillis());
        }
    }

    static boolean discardIfCurrent(Context context, String workOwner,
                                    String workFingerprint, String workId,
                                    long workTriggerAt) {
        // Incomplete arguments are refused before any lock is taken.
        if (workOwner == null || workOwner.isEmpty() || workFingerprint == null
                || workFingerprint.isEmpty() || workId == null || workId.isEmpty()
                || workTriggerAt <= 0L) {
            return false;
        }
        Context app = context.getApplicationContext();
        // AutoScanManager.class is taken before this class's lock, as in deliverIfCurrent; keep
        // that order wherever both locks are held.
        synchronized (AutoScanManager.class) {
            // Nothing is discarded while a session transition is active.
            if (AutoScanManager.sessionTransitionActiveSnapshot(app)) return false;
            String activeOwner = AutoScanManager.activeOwnerKey(app);
            String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
            synchronized (AgendaReminderManager.class) {
                SharedPreferences pending = prefs(app);
                if (!workOwner.equals(pending.getString(OWNER, ""))
                        || !AgendaReminderPolicy.credentialIdentityMatches(
                        activeFingerprint, workFingerprint,
                        pending.getString(CREDENTIAL_FINGERPRINT, ""))) {
                    return false;
                }
                Map<String, JSONObject> current = readReminderMap(app);
                if (!AgendaReminderPolicy.workerIdentityMatches(
                        activeOwner, workOwner, current.get(workId), workId, workTriggerAt)) {
                    return false;
                }
                current.remove(workId);
                // The entry is removed without being added to delivered, so a later snapshot that
                // lists it can schedule it again.
                writeState(app, current, readDelivered(app));
            }
        }
        // The unique work is cancelled after both locks are released.
        WorkManager.getInstance(app).cancelUniqueWork(
                AgendaReminderPolicy.workName(workOwner, workId));
        return true;
    }

    static boolean deliverIfCurrent(Context context, String workOwner,
                                    String workFingerprint, String workId,
                                    long workTriggerAt) {
        Context app = context.getApplicationContext();
        synchronized (AutoScanManager.class) {
            if (AutoScanManager.sessionTransitionActiveSnapshot(app)) return false;
            String activeOwner = AutoScanManager.activeOwnerKey(app);
            String activeFingerprint = NativeLicenseGate.credentialFingerprint(app);
            synchronized (AgendaReminderManager.class) {
                SharedPreferences pending = prefs(app);
                if (!workOwner.equals(pending.getString(OWNER, ""))) return false;
                if (!AgendaReminderPolicy.credentialIdentityMatches(
                        activeFingerprint, workFingerprint,
                        pending.getString(CREDENTIAL_FINGERPRINT, ""))) return false;
                Map<String, JSONObject> current = readReminderMap(app);
                JSONObject reminder = current.get(workId);
                if (!AgendaReminderPolicy.workerIdentityMatches(
                        activeOwner, workOwner, reminder, workId, workTriggerAt)) return false;
                long now = System.currentTimeMillis();
                // A run before its trigger time returns false and leaves the reminder stored.
                if (now < workTriggerAt) return false;
                // An expired reminder is dropped without being shown and without being marked
                // delivered.
                if (AgendaReminderPolicy.isExpired(reminder, now)) {
                    current.remove(workId);
                    writeState(app, current, readDelivered(app));
                    return false;
                }
                // The reminder is shown first, then removed and added to delivered in one write,
                // so sync will not schedule that id again while the snapshot lists it.
                PelbeFenNotificationStore.showAgendaReminder(app, reminder, workOwner);
                current.remove(workId);
                Set<String> delivered = readDelivered(app);
                delivered.add(workId);
                writeState(app, current, delivered);
                return true;
            }
        }
    }

    private static void schedule(Context context, String owner, String fingerprint,
                                 JSONObject reminder, long now) {
        long triggerAt = reminder.optLong("triggerAt", 0L);
        String id = reminder.optString("id", "");
        if (owner == null || owner.isEmpty() || fingerprint == null
                || fingerprint.isEmpty() || id.isEmpty() || triggerAt <= now) return;
        Data input = new Data.Builder()
                .putString(INPUT_OWNER, owner)
                .putString(INPUT_CREDENTIAL_FINGERPRINT, fingerprint)
                .putString(INPUT_REMINDER_ID, id)
                .putLong(INPUT_TRIGGER_AT, triggerAt)
                .build();
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
                AgendaReminderWorker.class).setInputData(input);
        // The delay is triggerAt minus now, at least 1 ms, so a triggerAt of now plus 90000 waits
        // 90000 ms.
        builder.setInitialDelay(Math.max(1L, triggerAt - now), TimeUnit.MILLISECONDS);
        // The unique name per owner and id makes REPLACE cancel any earlier request for the same
        // reminder.
        WorkManager.getInstance(context).enqueueUniqueWork(
                AgendaReminderPolicy.workName(owner, id),
                ExistingWorkPolicy.REPLACE, builder.build());
    }

    private static void cancelStored(Context context, String owner, Map<String, JSONObject> values) {
        // Work is only ever enqueued for a non-empty owner, so an empty owner has nothing to
        // cancel.
        if (owner == null || owner.isEmpty()) return;
        WorkManager workManager = WorkManager.getInstance(context);
        for (String id : values.keySet()) {
            workManager.cancelUniqueWork(AgendaReminderPolicy.workName(owner, id));
        }
    }

    private static boolean equivalent(JSONObject first, JSONObject second) {
        return first != null && second != null && first.toString().equals(second.toString());
    }

    private static void writeEmptyBinding(Context context, String owner, String fingerprint) {
        // clear removes every key in the file, and then the binding, an empty reminder object and
        // an empty delivered array are written.
        prefs(context).edit().clear()
                .putString(OWNER, owner == null ? "" : owner)
                .putString(CREDENTIAL_FINGERPRINT,
                        fingerprint == null ? "" : fingerprint)
                .putString(REMINDERS, "{}")
                .putString(DELIVERED, "[]")
                .apply();
    }

    private static Map<String, JSONObject> readReminderMap(Context context) {
        Map<String, JSONObject> out = new LinkedHashMap<>();
        JSONObject object;
        try {
            // Unparseable stored text is read as empty; entries that are not objects or that have
            // empty keys are skipped.
            object = new JSONObject(prefs(context).getString(REMINDERS, "{}"));
        } catch (Exception ignored) {
            object = new JSONObject();
        }
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject reminder = object.optJSONObject(key);
            if (reminder != null && !key.isEmpty()) out.put(key, reminder);
        }
        // The map is new and mutable, so callers may edit it before writeState.
        return out;
    }

    private static void writeState(Context context, Map<String, JSONObject> reminders,
                                   Set<String> delivered) {
        JSONObject reminderObject = new JSONObject();
        for (Map.Entry<String, JSONObject> entry : reminders.entrySet()) {
            // An entry that cannot be put is skipped silently.
            try { reminderObject.put(entry.getKey(), entry.getValue()); }
            catch (Exception ignored) {}
        }
        JSONArray deliveredArray = new JSONArray();
        for (String id : delivered) deliveredArray.put(id);
        // Replaces both lists wholesale and leaves the owner and fingerprint as they are.
        prefs(context).edit()
                .putString(REMINDERS, reminderObject.toString())
                .putString(DELIVERED, deliveredArray.toString())
                .apply();
    }

    private static Set<String> readDelivered(Context context) {
        Set<String> values = new HashSet<>();
        JSONArray array;
        // Unparseable text gives an empty set; empty ids are skipped.
        try { array = new JSONArray(prefs(context).getString(DELIVERED, "[]")); }
        catch (Exception ignored) { array = new JSONArray(); }
        for (int i = 0; i < array.length(); i++) {
            String id = array.optString(i, "");
            if (!id.isEmpty()) values.add(id);
        }
        return values;
    }

    private static Set<String> snapshotIds(JSONArray reminders) {
        Set<String> ids = new HashSet<>();
        if (reminders == null) return ids;
        // Reads at most the first 10000 entries, trimming each id and cutting it to 480
        // characters, so a 500-character id keeps its first 480.
        for (int i = 0; i < Math.min(reminders.length(), 10_000); i++) {
            JSONObject source = reminders.optJSONObject(i);
            String id = (source == null ? "" : source.optString("id", "")).trim();
            if (!id.isEmpty()) ids.add(id.length() <= 480 ? id : id.substring(0, 480));
        }
        return ids;
    }

    private static SharedPreferences prefs(Context context) {
        // MODE_PRIVATE keeps the file readable only by this app.
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
