/*
 * Keeps, per owner key, a JSON array of alerts in SharedPreferences and mirrors each alert as an
 * Android notification tagged with the alert's id. The show methods build an entry with base
 * (through entry for scan alerts) and hand it to publish. publish drops alerts for an owner that
 * is not active or whose key is shared-deleted, stores the rest at the front of the list under
 * LOCK, and posts them unless the key is already seen elsewhere. markSeenForOwner and applyShared
 * rewrite the list under LOCK inside an AutoScanManager session-binding check, then cancel
 * notifications and notify the page through emit after the lock is released. Login notices bypass
 * the list: they live in a second preferences file keyed by portal source, with one notification
 * per source.
 */
package ar.com.pelbefen.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The alerts list of each PelbeFen owner (scan results, novelties, agenda reminders) and the
 * Android notifications that go with it. Each alert carries a presentation key: shared alerts of
 * a coordinated run sync their seen and deleted state through ScanPresentationManager.
 */
final class PelbeFenNotificationStore {
    /**
     * Each preference key is an owner key, and its value is that owner's alerts as a JSON array
     * text, newest first because publish prepends.
     */
    private static final String PREFS = "pelbefen_notifications_v1";
    /**
     * Each preference key is a portal source, and its value is the last login notice shown for it
     * as {owner, epoch, jobId, token}.
     */
    private static final String LOGIN_PREFS = "pelbefen_login_notices_v1";
    /**
     * Android keeps the user's settings for a channel id that already exists, so the importance
     * and sound given in ensureChannels only take effect for ids not yet created on the device.
     */
    private static final String BACKGROUND_CHANNEL = "pelbefen_background_scan_v4";
    private static final String SESSION_CHANNEL = "pelbefen_court_session_v2";
    private static final String ALERTS_CHANNEL = "pelbefen_scan_alerts_v1";
    private static final String AGENDA_CHANNEL = "pelbefen_agenda_v1";
    /**
     * Every notification uses this one numeric id and is told apart by its tag, the alert id, so
     * cancel(tag, NOTIFICATION_ID) removes exactly one alert's notification.
     */
    private static final int NOTIFICATION_ID = 3310;
    /**
     * publish starts the new list with the new entry and adds old ones while the list is shorter
     * than this. With 200 stored alerts and a new one, only the first 199 old entries survive and
     * the oldest is dropped.
     */
    private static final int LIMIT = 200;
    /**
     * Serializes every read-modify-write of both preferences files within the process, so two
     * concurrent updates cannot overwrite each other's changes.
     */
    private static final Object LOCK = new Object();

    private PelbeFenNotificationStore() {}

    static void ensureChannels(Context context) {
        // Channels exist only from Android 8; earlier versions post without them, so there is
        // nothing to create.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        NotificationChannel background = new NotificationChannel(BACKGROUND_CHANNEL,
                "Progreso de actualizaciones", NotificationManager.IMPORTANCE_LOW);
        background.setDescription("Avance de las revisiones de expedientes en curso.");
        // Progress updates are posted silently: removing the sound keeps repeated progress
        // notifications from making noise.
        background.setSound(null, null);
        // Same settings as CourtSessionWorker, which creates this channel too.
        NotificationChannel session = new NotificationChannel(SESSION_CHANNEL,
                "Sesiones judiciales", NotificationManager.IMPORTANCE_MIN);
        session.setDescription("Mantiene activas las sesiones judiciales autorizadas.");
        // The session channel may show its full content on the lock screen, while the alerts and
        // agenda channels use private visibility and hide their text there.
        session.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
        NotificationChannel alerts = new NotificationChannel(ALERTS_CHANNEL,
                "Novedades y avisos", NotificationManager.IMPORTANCE_DEFAULT);
        alerts.setDescription("Resultados de actualizaciones, novedades e inicios de sesión.");
        alerts.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel agenda = new NotificationChannel(AGENDA_CHANNEL,
                "Agenda", NotificationManager.IMPORTANCE_HIGH);
        agenda.setDescription("Recordatorios de audiencias, vencimientos y tareas.");
        agenda.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        List<NotificationChannel> channels = new ArrayList<>();
        channels.add(background);
        channels.add(session);
        channels.add(alerts);
        channels.add(agenda);
        manager.createNotificationChannels(channels);
    }

    static JSONObject notificationStatus(Context context) {
        Context app = context.getApplicationContext();
        // Notification permission is a runtime permission only from Android 13, so on older
        // versions it counts as granted.
        boolean permission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || ContextCompat.checkSelfPermission(app, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Each channel flag below is combined with the app-wide switch, except
        // sessionChannelEnabled, which reports only the channel's own state. A missing or blocked
        // channel reads as false.
        boolean enabled = NotificationManagerCompat.from(app).areNotificationsEnabled();
        boolean visible = permission && enabled;
        JSONObject status = new JSONObject();
        try {
            status.put("permissionGranted", permission)
                    .put("notificationsEnabled", enabled)
                    .put("progressNotificationsVisible", visible && channelEnabled(app, BACKGROUND_CHANNEL))
                    .put("sessionChannelEnabled", channelEnabled(app, SESSION_CHANNEL))
                    .put("alertsEnabled", visible && channelEnabled(app, ALERTS_CHANNEL))
                    .put("agendaEnabled", visible && channelEnabled(app, AGENDA_CHANNEL));
        } catch (JSONException ignored) {
        }
        return status;
    }

    static void showLoginRequired(Context context, String source, String jobId, String token) {
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context.getApplicationContext(), false);
        if (binding != null) {
            showLoginRequired(context, source, jobId, token, binding.ownerKey, binding.accountEpoch);
        }
    }

    static void showLoginRequired(Context context, String source, String jobId, String token,
                                  String owner, long epoch) {
        Context app = context.getApplicationContext();
        // A notice for an owner or epoch that is no longer the bound account is dropped rather
        // than shown to the wrong user.
        if (source == null || source.isEmpty() || owner == null || owner.isEmpty()
                || !AutoScanManager.sessionBindingMatchesSnapshot(app, owner, epoch, false)) return;
        String job = jobId == null ? "" : jobId;
        String attempt = token == null ? "" : token;
        // Only the three known sources get their name upper-cased in the text, for example "eje"
        // becomes "EJE"; any other source is called by the generic portal phrase.
        String portal = "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
                ? source.toUpperCase(Locale.ROOT) : "el portal judicial";
        try {
            synchronized (LOCK) {
                SharedPreferences prefs = app.getSharedPreferences(LOGIN_PREFS, 0);
                JSONObject previous = object(prefs.getString(source, "{}"));
                // A repeated call for the same owner, job and attempt posts nothing new.
                if (!attempt.isEmpty() && owner.equals(previous.optString("owner"))
                        && job.equals(previous.optString("jobId"))
                        && attempt.equals(previous.optString("token"))) return;
                // The record is written before posting, so a repeated call arriving while the
                // notice is being posted already sees it and returns.
                prefs.edit().putString(source, new JSONObject().put("owner", owner)
                        .put("epoch", epoch).put("jobId", job).put("token", attempt)
                        .toString()).commit();
            }
            // Login notices are posted directly, not through publish, so they never enter the
            // alerts list, carry no shared key and are not limited by LIMIT.
            post(app, owner, new JSONObject().put("id", "login:" + source)
                    .put("title", "Iniciá sesión en " + portal)
                    .put("message", "La sesión de " + portal + " venció. Tocá para ingresar y"
                            + " continuar la actualización."), ALERTS_CHANNEL, "login");
        } catch (JSONException ignored) {
        }
    }

    static void dismissLoginRequired(Context context, String source, String jobId) {
        // A null owner means the stored owner and epoch are not compared, so any matching job's
        // notice is removed.
        dismissLogin(context, source, jobId, null, -1L);
    }

    static void dismissLoginRequired(Context context, String source, String jobId,
                                     String owner, long epoch) {
        dismissLogin(context, source, jobId, owner, epoch);
    }

    /** A notice posted without a job (a deferred preparation) is dismissed by any job's login. */
    private static void dismissLogin(Context context, String source, String jobId,
                                     String owner, long epoch) {
        if (source == null || source.isEmpty()) return;
        Context app = context.getApplicationContext();
        synchronized (LOCK) {
            SharedPreferences prefs = app.getSharedPreferences(LOGIN_PREFS, 0);
            JSONObject record = object(prefs.getString(source, "{}"));
            String stored = record.optString("jobId", "");
            // No stored record means nothing to dismiss. A record for another job is kept: stored
            // "job-1" with jobId "job-2" or null returns here.
            if (record.length() == 0 || !stored.isEmpty() && !stored.equals(jobId)) return;
            // With an owner given, both the owner and the epoch must match. A record without an
            // epoch reads as -1.
            if (owner != null && (!owner.equals(record.optString("owner"))
                    || epoch != record.optLong("epoch", -1L))) return;
            prefs.edit().remove(source).commit();
        }
        // The notification is cancelled after the lock is released; the record is already gone, so
        // a concurrent show posts anew.
        cancel(app, "login:" + source);
    }

    static void showScanFinished(Context context, String owner, String mode, JSONObject result) {
        // A null result becomes an empty object, so the policy gets zero counts, an empty status
        // and an unparsed completion time.
        JSONObject source = result == null ? new JSONObject() : result;
        boolean automatic = "automatic".equals(mode);
        String status = source.optString("status", "");
        // Negative failure counts are clamped to zero before they reach the policy and the stored
        // entry.
        int errors = Math.max(0, source.optInt("failed", 0));
        ScanFinalNotificationPolicy.State state = ScanFinalNotificationPolicy.create(automatic,
                source.optInt("noveltyCases", 0), source.optInt("newMovements", 0), errors,
                source.optInt("succeeded", 0), source.optInt("total", 0),
                AutoScanManager.parseIsoTimestamp(source.optString("completedAt", "")),
                source.optBoolean("noveltyCountsConfirmed", true), status);
        try {
            // A valid coordination run id gives the key "run:<id>:final", so every device of the
            // run shares one seen or deleted state for this result.
            JSONObject entry = entry(source.optString("coordinationRunId", ""), "final",
                    state.title, state.privateText)
                    .put("mode", automatic ? "automatic" : "manual")
                    .put("status", status)
                    .put("noveltyCases", state.noveltyCases)
                    .put("newMovements", state.newMovements)
                    .put("errors", state.errors)
                    .put("updated", state.updated)
                    .put("total", state.total);
            // Automatic runs with errors are only posted, not kept in the alerts list.
            publish(context, owner, entry, ScanFinalNotificationPolicy.retainInNotificationCenter(
                    automatic, status, errors, state.title), ALERTS_CHANNEL, "scan-result");
        } catch (JSONException | RuntimeException ignored) {
            // An alert that cannot be stored is not posted.
        }
    }

    static void showNovelty(Context context, String owner, int count, JSONObject cases,
                            String scope, String runId) {
        if (count <= 0) return;
        int caseCount = cases == null ? 0 : cases.length();
        // For count 3, cases with 2 entries and scope "favorites" the text is "3 movimientos
        // nuevos en 2 expedientes favoritos."; with no cases the "en …" part is omitted.
        String message = count + (count == 1 ? " movimiento nuevo" : " movimientos nuevos")
                + (caseCount == 0 ? "" : " en " + caseCount
                + (caseCount == 1 ? " expediente" : " expedientes"))
                + ("favorites".equals(scope) ? " favoritos." : ".");
        try {
            JSONObject entry = entry(runId, "novelty", "Novedades en tus expedientes", message)
                    .put("newMovements", count)
                    .put("cases", cases == null ? new JSONObject() : new JSONObject(cases.toString()))
                    .put("scope", "all".equals(scope) ? "all" : "favorites");
            publish(context, owner, entry, true, ALERTS_CHANNEL, "novelties");
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    static void showAgendaReminder(Context context, JSONObject reminder, String owner) {
        if (reminder == null) return;
        // notificationId takes precedence over id; a reminder with neither is ignored.
        String id = reminder.optString("notificationId", reminder.optString("id", ""));
        if (id.isEmpty()) return;
        String message = reminder.optString("message", "");
        if (message.isEmpty()) {
            // When only the date is present, trim removes the trailing space left by the empty
            // time.
            message = (reminder.optString("date", "") + " " + reminder.optString("time", "")).trim();
        }
        try {
            // The key is derived from the reminder's notification id, so every device names the
            // same reminder alike.
            JSONObject entry = base(id, "agenda:" + UUID.nameUUIDFromBytes(
                    id.getBytes(StandardCharsets.UTF_8)), "agenda",
                    reminder.optString("title", "Recordatorio de agenda"), message)
                    .put("eventId", reminder.optString("eventId", ""))
                    .put("caseId", reminder.optString("caseId", ""))
                    .put("type", reminder.optString("type", ""))
                    .put("date", reminder.optString("date", ""))
                    .put("time", reminder.optString("time", ""));
            publish(context, owner, entry, true, AGENDA_CHANNEL, "agenda");
        } catch (JSONException | RuntimeException ignored) {
        }
    }

    static boolean hasAgendaReminder(Context context, String notificationId) {
        if (notificationId == null || notificationId.isEmpty()) return false;
        Context app = context.getApplicationContext();
        // Only the active owner's list is searched, so a reminder stored for another owner,
        // dropped by LIMIT or deleted reads as absent.
        JSONArray items = list(app, activeOwner(app));
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && "agenda".equals(item.optString("kind"))
                    && notificationId.equals(item.optString("id"))) return true;
        }
        return false;
    }

    /** The active owner's alerts, newest first, with the count of unseen ones. */
    static JSONObject get(Context context) {
        Context app = context.getApplicationContext();
        // Read without LOCK: it is a snapshot that a concurrent publish or mark may replace right
        // after.
        JSONArray items = list(app, activeOwner(app));
        int unseen = 0;
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            if (item != null && !item.optBoolean("seen", false)) unseen++;
        }
        JSONObject result = new JSONObject();
        try {
            result.put("notifications", items).put("unseenCount", unseen);
        } catch (JSONException ignored) {
        }
        return result;
    }

    /**
     * Marks the alerts named by id or key (or all of them) seen or unseen, and applies read
     * actions, each an alert answer with its id and an acknowledged readState.
     */
    static JSONObject markSeenForOwner(Context context, String owner, long epoch, JSONArray ids,
                                       boolean all, boolean seen, JSONArray keys,
                                       JSONArray readActions) throws Exception {
        Context app = context.getApplicationContext();
        Set<String> idSet = strings(ids);
        Set<String> keySet = strings(keys);
        Map<String, JSONObject> actions = new HashMap<>();
        // Read actions are indexed by alert id; a later action with the same id replaces an
        // earlier one.
        for (int index = 0; readActions != null && index < readActions.length(); index++) {
            JSONObject action = readActions.optJSONObject(index);
            if (action != null) actions.put(action.optString("id", ""), action);
        }
        List<String> dismissed = new ArrayList<>();
        JSONArray sharedSeen = new JSONArray();
        // A one-element array, so the lambda can increment a count that stays visible after it
        // returns.
        int[] updated = new int[1];
        boolean current = owner != null && !owner.isEmpty()
                && AutoScanManager.runIfSessionBindingCurrent(app, owner, epoch, false, () -> {
            synchronized (LOCK) {
                JSONArray items = list(app, owner);
                long now = System.currentTimeMillis();
                try {
                    for (int index = 0; index < items.length(); index++) {
                        JSONObject item = items.optJSONObject(index);
                        if (item == null) continue;
                        String key = item.optString("key", "");
                        JSONObject next = item;
                        // Only alerts whose seen flag actually differs get a new read action, so
                        // marking an already seen alert leaves its read state as it was.
                        if ((all || idSet.contains(item.optString("id")) || keySet.contains(key))
                                && item.optBoolean("seen", false) != seen) {
                            next = withSeen(NotificationReadState.action(next, seen, key, now));
                        }
                        JSONObject action = actions.get(item.optString("id"));
                        JSONObject acknowledged = action == null ? null : action.optJSONObject("readState");
                        // An acknowledged read state is applied only when its seen value is a real
                        // boolean and NotificationReadState accepts the capture for this key.
                        if (acknowledged != null && acknowledged.opt("seen") instanceof Boolean
                                && NotificationReadState.validCaptured(action, key,
                                acknowledged.optBoolean("seen"))) {
                            next = withSeen(NotificationReadState.captured(next, action, key,
                                    acknowledged.optBoolean("seen")));
                        }
                        // Alerts count as updated only when their JSON text changed, so repeated
                        // identical requests neither save nor emit.
                        if (next.toString().equals(item.toString())) continue;
                        items.put(index, next);
                        updated[0]++;
                        // Only alerts that end up seen are cancelled and shared; marking one
                        // unseen does not repost its notification.
                        if (next.optBoolean("seen", false)) {
                            dismissed.add(next.optString("id"));
                            if (ScanPresentationKeys.valid(key)) sharedSeen.put(key);
                        }
                    }
                } catch (JSONException e) {
                    // A JSON failure aborts the pass before anything is saved, reported as
                    // notification_storage.
                    throw new IllegalStateException("notification_storage", e);
                }
                // save throws if the commit fails, so a storage failure surfaces instead of
                // returning a count that was not persisted.
                if (updated[0] > 0) save(app, owner, items);
            }
            return true;
        });
        // An empty owner or a binding that is no longer current both end here.
        if (!current) throw new IllegalStateException("scan_owner_mismatch");
        // Notifications are cancelled outside LOCK, after the binding check has passed.
        for (String id : dismissed) cancel(app, id);
        // Keys the page names directly are shared as seen too, even without a local alert.
        if (seen) {
            for (String key : keySet) if (ScanPresentationKeys.valid(key)) sharedSeen.put(key);
        }
        // Called even when no key was collected.
        ScanPresentationManager.queueSeen(app, sharedSeen);
        if (updated[0] > 0) emit(app, owner);
        // The answer is the active owner's list as get reads it, plus how many alerts this call
        // changed.
        return get(app).put("updated", updated[0]);
    }

    /** Runs action only while the manual session binding and credential are still current. */
    static void runForManualSession(Context context, AutoScanManager.SessionBinding binding,
                                    String fingerprint, Runnable action) {
        Context app = context.getApplicationContext();
        if (binding == null || fingerprint == null || fingerprint.isEmpty() || action == null) return;
        AutoScanManager.runIfSessionBindingCurrent(app, binding.ownerKey, binding.accountEpoch,
                false, () -> {
            // A different credential fingerprint means the account changed since the manual
            // session began, so the action is skipped.
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            action.run();
            return true;
        });
    }

    /** Marks seen the alerts with these shared keys, unless a local read decision exists. */
    static void applySharedSeen(Context context, String owner, long epoch, String fingerprint,
                                JSONArray keys) {
        applyShared(context, owner, epoch, fingerprint, keys, false);
    }

    static void applySharedDeleted(Context context, String owner, long epoch, String fingerprint,
                                   JSONArray keys) {
        applyShared(context, owner, epoch, fingerprint, keys, true);
    }

    static JSONArray sharedKeys(Context context) {
        return keys(context.getApplicationContext(), false);
    }

    static JSONArray sharedDeletionKeys(Context context) {
        return keys(context.getApplicationContext(), true);
    }

    /**
     * Reports the active owner's keys that pass the chosen check. The deletion variant uses
     * ScanPresentationKeys.deletionValid, the seen variant ScanPresentationKeys.valid.
     */
    private static JSONArray keys(Context app, boolean deletion) {
        JSONArray items = list(app, activeOwner(app));
        JSONArray result = new JSONArray();
        for (int index = 0; index < items.length(); index++) {
            JSONObject item = items.optJSONObject(index);
            String key = item == null ? "" : item.optString("key", "");
            if (deletion ? ScanPresentationKeys.deletionValid(key) : ScanPresentationKeys.valid(key)) {
                result.put(key);
            }
        }
        return result;
    }

    private static void applyShared(Context context, String owner, long epoch, String fingerprint,
                                    JSONArray keys, boolean delete) {
        Set<String> wanted = strings(keys);
        // Without keys, owner or credential fingerprint there is nothing to apply.
        if (wanted.isEmpty() || owner == null || owner.isEmpty()
                || fingerprint == null || fingerprint.isEmpty()) return;
        Context app = context.getApplicationContext();
        List<String> changed = new ArrayList<>();
        AutoScanManager.runIfSessionBindingCurrent(app, owner, epoch, false, () -> {
            if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app))) return false;
            synchronized (LOCK) {
                JSONArray items = list(app, owner);
                JSONArray next = new JSONArray();
                long now = System.currentTimeMillis();
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    String key = item.optString("key", "");
                    // Alerts whose key is not named are copied unchanged; with delete, named
                    // alerts are left out of the new list.
                    if (!wanted.contains(key)) {
                        next.put(item);
                    } else if (delete) {
                        changed.add(item.optString("id"));
                    } else if (!item.optBoolean("seen", false)
                            && NotificationReadState.state(item, key) == null) {
                        next.put(withSeen(NotificationReadState.action(item, true, key, now)));
                        changed.add(item.optString("id"));
                    } else {
                        next.put(item);
                    }
                }
                // The list is rebuilt fully but written only when something changed.
                if (!changed.isEmpty()) save(app, owner, next);
            }
            return true;
        });
        // Deleted alerts and alerts newly seen from another device both lose their Android
        // notification.
        for (String id : changed) cancel(app, id);
        if (!changed.isEmpty()) emit(app, owner);
    }

    /**
     * Stores the alert (when retained) in place of any alert with the same key, and posts it
     * unless the key is deleted or already seen on another device.
     */
    private static void publish(Context context, String owner, JSONObject entry, boolean retain,
                                String channel, String action) throws JSONException {
        Context app = context.getApplicationContext();
        // Alerts for an owner that is not the active one are dropped entirely: neither stored nor
        // posted.
        if (owner == null || owner.isEmpty() || !owner.equals(activeOwner(app))) return;
        String key = entry.optString("key", "");
        if (ScanPresentationManager.isDeleted(app, owner, key)) return;
        boolean seen = ScanPresentationManager.isSeen(app, owner, key);
        // With retain false the alert is only posted and never enters the list.
        if (retain) {
            synchronized (LOCK) {
                JSONArray items = list(app, owner);
                JSONArray next = new JSONArray().put(entry);
                for (int index = 0; index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    if (item == null) continue;
                    // A replaced alert keeps its id, so its Android notification is updated.
                    if (key.equals(item.optString("key"))) entry.put("id", item.optString("id"));
                    else if (next.length() < LIMIT) next.put(item);
                }
                // Seen elsewhere: the stored copy gets a read action marking it seen at index 0,
                // and the notification is not posted below.
                if (seen) {
                    next.put(0, withSeen(NotificationReadState.action(
                            entry, true, key, System.currentTimeMillis())));
                }
                save(app, owner, next);
            }
            // The page is notified after the lock is released.
            emit(app, owner);
        }
        if (!seen) post(app, owner, entry, channel, action);
    }

    /** A shared run key when runId is a run id; otherwise a key of this device alone. */
    private static JSONObject entry(String runId, String kind, String title, String message)
            throws JSONException {
        // The run id is trimmed and lower-cased, so " ABC " becomes "abc" and, if
        // ScanPresentationKeys.run accepts it, the key is "run:abc:final". Otherwise the key is
        // "local:" plus the random id and is never shared.
        String run = runId == null ? "" : runId.trim().toLowerCase(Locale.ROOT);
        String id = UUID.randomUUID().toString();
        return base(id, ScanPresentationKeys.run(run) ? "run:" + run + ":" + kind : "local:" + id,
                kind, title, message).put("coordinationRunId", run);
    }

    private static JSONObject base(String id, String key, String kind, String title,
                                   String message) throws JSONException {
        // createdAt and updatedAt start equal, as UTC ISO text; seenAt stays empty until a read
        // action fills it.
        String now = iso(System.currentTimeMillis());
        return new JSONObject().put("id", id).put("key", key).put("kind", kind)
                .put("title", title).put("message", message)
                .put("createdAt", now).put("updatedAt", now)
                .put("seen", false).put("seenAt", "");
    }

    /**
     * Makes the plain seen flag mirror readState.seen, with no read state meaning unseen. It
     * changes the given object and returns that same object.
     */
    private static JSONObject withSeen(JSONObject item) {
        JSONObject state = item.optJSONObject("readState");
        try {
            return item.put("seen", state != null && state.optBoolean("seen", false));
        } catch (JSONException e) {
            throw new IllegalStateException("notification_storage", e);
        }
    }

    private static void post(Context app, String owner, JSONObject entry, String channel,
                             String action) {
        String id = entry.optString("id", "");
        boolean agenda = AGENDA_CHANNEL.equals(channel);
        // These flags reuse a MainActivity already on top instead of stacking another one; the
        // extras tell the page which alert and owner opened it.
        Intent intent = new Intent(app, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("pelbefen_launch_action", action)
                .putExtra("pelbefen_owner_binding", owner)
                .putExtra("pelbefen_notification_id", id);
        if (agenda) {
            intent.putExtra("pelbefen_agenda_event_id", entry.optString("eventId", ""))
                    .putExtra("pelbefen_agenda_case_id", entry.optString("caseId", ""));
        }
        // Extras do not tell PendingIntents apart, so each alert gets its own request code.
        PendingIntent open = PendingIntent.getActivity(app, (action + "\n" + id).hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        String message = entry.optString("message", "");
        Notification notification = new NotificationCompat.Builder(app, channel)
                .setSmallIcon(R.drawable.ic_pelbefen_foreground)
                .setContentTitle(entry.optString("title", ""))
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setCategory(agenda ? NotificationCompat.CATEGORY_REMINDER
                        : NotificationCompat.CATEGORY_STATUS)
                .setPriority(agenda ? NotificationCompat.PRIORITY_HIGH
                        : NotificationCompat.PRIORITY_DEFAULT)
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(open)
                .setAutoCancel(true)
                .build();
        // The channel must exist before posting on Android 8 and later, or the notification is not
        // shown.
        ensureChannels(app);
        try {
            // The alert id is the tag, so reposting the same id replaces its notification and
            // cancel can remove it.
            NotificationManagerCompat.from(app).notify(id, NOTIFICATION_ID, notification);
        } catch (RuntimeException ignored) {
            // Notification permission may be missing or revoked.
        }
    }

    private static void cancel(Context app, String tag) {
        try {
            NotificationManagerCompat.from(app).cancel(tag, NOTIFICATION_ID);
        } catch (RuntimeException ignored) {
        }
    }

    private static void emit(Context app, String owner) {
        // If the account changed meanwhile, the page is not told about an owner it no longer
        // shows.
        if (owner.equals(activeOwner(app))) PortalBrowserPlugin.emitNotificationsChanged(get(app));
    }

    private static boolean channelEnabled(Context app, String id) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return true;
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager == null ? null : manager.getNotificationChannel(id);
        // A channel that does not exist yet counts as disabled, as does one the user set to no
        // importance.
        return channel != null && channel.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    private static String activeOwner(Context app) {
        String owner = AutoScanManager.activeOwnerKeySnapshot(app);
        // With no active owner the empty string is returned; list then yields an empty array, so
        // reads see no alerts.
        return owner == null ? "" : owner;
    }

    private static JSONArray list(Context app, String owner) {
        if (owner.isEmpty()) return new JSONArray();
        try {
            return new JSONArray(app.getSharedPreferences(PREFS, 0).getString(owner, "[]"));
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void save(Context app, String owner, JSONArray items) {
        // commit writes synchronously and reports failure; that failure becomes
        // notification_storage instead of being lost.
        if (!app.getSharedPreferences(PREFS, 0).edit().putString(owner, items.toString()).commit()) {
            throw new IllegalStateException("notification_storage");
        }
    }

    private static JSONObject object(String value) {
        try {
            return new JSONObject(value);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    private static Set<String> strings(JSONArray values) {
        Set<String> result = new HashSet<>();
        for (int index = 0; values != null && index < values.length(); index++) {
            // Empty values are skipped, null arrays give an empty set, and repeated values
            // collapse into one.
            String value = values.optString(index, "");
            if (!value.isEmpty()) result.add(value);
        }
        return result;
    }

    private static String iso(long millis) {
        // A new formatter per call, because SimpleDateFormat is not safe to share between threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(millis));
    }
}
