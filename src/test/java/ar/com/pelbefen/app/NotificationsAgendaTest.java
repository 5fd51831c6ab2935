/*
 * Drives the app host through the PortalBrowser bridge to check the device's alerts list, agenda
 * reminders, the notification permission prompt and the notification preferences. Each test starts
 * from signedIn, and its answers are unwrapped by data or error, imported from AutoScanTest, which
 * assert success or failure first. Alerts are seeded straight into shared preferences under the
 * owner key, so the list and mark-seen calls read what the test wrote. The reminder tests either
 * poll WorkManager until the reminder's work finishes or call the delivery step directly, then
 * count the notifications the shadow notification manager holds.
 */
package ar.com.pelbefen.app;

import static ar.com.pelbefen.app.AutoScanTest.data;
import static ar.com.pelbefen.app.AutoScanTest.error;
import static ar.com.pelbefen.app.AutoScanTest.owner;
import static ar.com.pelbefen.app.AutoScanTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/** Job 15: the alerts list, agenda reminders and the notification permission and settings. */
@RunWith(AppHostRunner.class)
public class NotificationsAgendaTest {
    /** Signs owner-a in and binds the agenda to it, as the page does before syncing reminders. */
    private static AppHost signedIn() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        // The owner is bound before the auto-scan call, which carries the same owner key.
        data(host.call("PortalBrowser", "bindOwner", owner("owner-a")));
        // Background scanning for owner-a is set off before any test step runs.
        data(host.call("PortalBrowser", "configureAutoScan", owner("owner-a").put("enabled", false)));
        return host;
    }

    /** Two alerts delivered earlier on this device, stored as the alerts store keeps them. */
    private static void storedAlerts(AppHost host) throws Exception {
        // Two unseen alerts: r0 of kind agenda, whose key is name-based on "r0" and so the same on
        // every run, and f1 of kind final with a random key; r0's createdAt is an hour after f1's.
        JSONArray alerts = new JSONArray()
                .put(new JSONObject().put("id", "r0").put("key", "agenda:" + UUID.nameUUIDFromBytes("r0".getBytes()))
                        .put("kind", "agenda").put("title", "Audiencia").put("message", "Mañana 10:00")
                        .put("createdAt", "2026-12-01T10:00:00.000Z").put("updatedAt", "2026-12-01T10:00:00.000Z")
                        .put("seen", false).put("seenAt", ""))
                .put(new JSONObject().put("id", "f1").put("key", "local:" + UUID.randomUUID()).put("kind", "final")
                        .put("title", "Actualización manual finalizada").put("message", "1 exp. con novedades")
                        .put("createdAt", "2026-12-01T09:00:00.000Z").put("updatedAt", "2026-12-01T09:00:00.000Z")
                        .put("seen", false).put("seenAt", ""));
        // commit rather than apply, so the write is done before the next bridge call reads it; the
        // assertion fails the test if the write fails. The preferences name and owner key must
        // match what the alerts store reads, or the list would not hold these two.
        assertTrue(host.context().getSharedPreferences("pelbefen_notifications_v1", 0).edit()
                .putString("owner-a", alerts.toString()).commit());
    }

    /**
     * Waits up to 5000 ms for the answer and hands every message delivered meanwhile to events, so
     * notificationsChanged payloads can be checked afterwards.
     */
    private static JSONObject seen(AppHost host, JSONObject request, List<JSONObject> events) throws Exception {
        return data(host.call("PortalBrowser", "markNotificationsSeen", request, 5000, events::add));
    }

    @Test
    public void alertsAreListedAndMarkedSeenWhileTheLicenceRefusesReminders() throws Exception {
        AppHost host = signedIn();
        storedAlerts(host);
        List<JSONObject> events = new ArrayList<>();
        // The notificationsChanged listener is registered before any marking; a later assertion
        // looks among the collected messages for one of its payloads.
        host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "notificationsChanged"));

        JSONObject listed = data(host.call("PortalBrowser", "getNotifications", owner("owner-a")));
        assertEquals(2, listed.getJSONArray("notifications").length());
        assertEquals(2, listed.getInt("unseenCount"));
        // Another owner's request still succeeds, since data asserts success, but its data carries
        // no notifications array.
        assertFalse(data(host.call("PortalBrowser", "getNotifications", owner("owner-b"))).has("notifications"));

        // Marking r0 alone: updated is 1, unseen drops from 2 to 1, and the first listed alert,
        // r0, now has seen true and a non-empty seenAt.
        JSONObject one = seen(host, owner("owner-a").put("ids", new JSONArray().put("r0")), events);
        assertEquals(1, one.getInt("updated"));
        assertEquals(1, one.getInt("unseenCount"));
        JSONObject agenda = one.getJSONArray("notifications").getJSONObject(0);
        assertTrue(agenda.getBoolean("seen"));
        assertFalse(agenda.getString("seenAt").isEmpty());
        // Some collected message must carry data.unseenCount 1, the count after r0; the optInt
        // default of -1 keeps messages without that field from matching.
        assertTrue(events.toString(), events.stream().anyMatch(e -> e.optJSONObject("data") != null
                && e.optJSONObject("data").optInt("unseenCount", -1) == 1));
        // all true marks the remaining alert, bringing unseen to 0.
        assertEquals(0, seen(host, owner("owner-a").put("all", true), events).getInt("unseenCount"));
        // seen false on f1 turns it back to unseen, giving 1; the fresh list read that follows
        // shows the change was stored.
        JSONObject back = seen(host, owner("owner-a").put("ids", new JSONArray().put("f1")).put("seen", false), events);
        assertEquals(1, back.getInt("unseenCount"));
        assertEquals(1, data(host.call("PortalBrowser", "getNotifications", owner("owner-a"))).getInt("unseenCount"));
        // Tapping the agenda alert brings MainActivity back with it; a tap on a gone reminder does nothing.
        host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "launchAction"));
        // Both intents go to the running activity; "gone" names no stored alert, so only the r0
        // tap may produce a message with an action.
        for (String id : new String[] {"gone", "r0"}) {
            host.controller.newIntent(new Intent(host.context(), MainActivity.class)
                    .putExtra("pelbefen_launch_action", "agenda").putExtra("pelbefen_owner_binding", "owner-a")
                    .putExtra("pelbefen_notification_id", id));
        }
        // Gives the delivered intents time to be handled before the messages are drained.
        host.waitFor(100);
        List<JSONObject> taps = new ArrayList<>();
        // Only drained messages whose data has an action field count as taps; all others are
        // skipped.
        host.drain().stream().map(m -> m.optJSONObject("data")).filter(d -> d != null && d.has("action")).forEach(taps::add);
        assertEquals(taps.toString(), 1, taps.size());
        assertEquals("r0", taps.get(0).getString("notificationId"));

        // triggerAt is 1.5 s ahead and alertUntil an hour ahead, so the reminder is accepted and
        // scheduled rather than omitted like a past or windowless one.
        long now = System.currentTimeMillis();
        JSONArray reminders = new JSONArray().put(new JSONObject().put("id", "r1").put("title", "Vencimiento")
                .put("type", "vencimiento").put("triggerAt", now + 1500).put("alertUntil", now + 3_600_000));
        JSONObject synced = data(host.call("PortalBrowser", "syncAgendaReminders", owner("owner-a").put("reminders", reminders)));
        assertEquals(1, synced.getInt("accepted"));
        assertEquals(1, synced.getInt("scheduled"));
        // The reminder's work runs when due and asks the licence server, which refuses: the
        // reminder is dropped and no alert is delivered.
        List<WorkInfo> work = new ArrayList<>();
        // Each round waits 100 ms on the host and advances the main looper 100 ms, so work delayed
        // 1.5 s can come due after about 15 rounds; the loop ends once the first work info for the
        // worker's tag is finished, or after 300 rounds.
        for (int i = 0; i < 300 && (work.isEmpty() || !work.get(0).getState().isFinished()); i++) {
            host.waitFor(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            work = WorkManager.getInstance(host.context()).getWorkInfosByTag(AgendaReminderWorker.class.getName()).get();
        }
        // One run attempt ending CANCELLED; no notification was posted and the list still holds
        // only the two seeded alerts.
        assertEquals(1, work.get(0).getRunAttemptCount());
        assertEquals(WorkInfo.State.CANCELLED, work.get(0).getState());
        assertEquals(0, shadowOf(host.context().getSystemService(NotificationManager.class)).size());
        assertEquals(2, data(host.call("PortalBrowser", "getNotifications", owner("owner-a"))).getJSONArray("notifications").length());
    }

    @Test
    public void dueReminderIsDeliveredOnceBehindTheLicenceCheck() throws Exception {
        AppHost host = signedIn();
        // Due half a second out; the 600 ms sleep puts the wall clock past triggerAt before
        // delivery is called.
        long triggerAt = System.currentTimeMillis() + 500;
        JSONArray reminders = new JSONArray().put(new JSONObject().put("id", "r1").put("title", "Vencimiento")
                .put("message", "Presentar escrito").put("triggerAt", triggerAt).put("alertUntil", triggerAt + 3_600_000));
        assertEquals(1, data(host.call("PortalBrowser", "syncAgendaReminders", owner("owner-a").put("reminders", reminders))).getInt("scheduled"));
        // The looper's clock stays put, so the scheduled work does not run; the test takes its
        // place once the reminder is due, at the step that follows an allowed licence check.
        Thread.sleep(600);
        String credential = NativeLicenseGate.credentialFingerprint(host.context());
        // The first call for r1 at this trigger delivers and returns true; the identical second
        // call returns false, so the same reminder is delivered once.
        assertTrue(AgendaReminderManager.deliverIfCurrent(host.context(), "owner-a", credential, "r1", triggerAt));
        assertFalse(AgendaReminderManager.deliverIfCurrent(host.context(), "owner-a", credential, "r1", triggerAt));
        NotificationManager notifications = host.context().getSystemService(NotificationManager.class);
        assertEquals(1, shadowOf(notifications).size());
        // The posted notification's title extra is the reminder title.
        assertEquals("Vencimiento", shadowOf(notifications).getAllNotifications().get(0).extras.getString("android.title"));
        // No alerts were seeded here, so the first listed alert is the one delivery just stored,
        // of kind agenda with the reminder's message.
        JSONObject alert = data(host.call("PortalBrowser", "getNotifications", owner("owner-a"))).getJSONArray("notifications").getJSONObject(0);
        assertEquals("agenda", alert.getString("kind"));
        assertEquals("Presentar escrito", alert.getString("message"));
    }

    @Test
    public void notificationPermissionPromptIsAnsweredAndSettingsOpen() throws Exception {
        AppHost host = signedIn();
        // interactive false answers at once with granted false and opens no permission request.
        JSONObject quiet = data(host.call("PortalBrowser", "requestNotificationPermission", new JSONObject().put("interactive", false)));
        assertFalse(quiet.getBoolean("granted"));
        assertNull(shadowOf(host.activity).getLastRequestedPermission());

        // post returns a callback id without waiting; the answer is fetched by awaitAnswer after
        // the prompt is answered.
        String callbackId = host.post("PortalBrowser", "requestNotificationPermission", new JSONObject());
        host.waitFor(100);
        ShadowActivity.PermissionsRequest prompt = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, prompt.requestedPermissions[0]);
        // The user denies it; asked again, the user allows it: the system records each answer and
        // hands it to the activity, whose next prompt the second call opens.
        assertTrue(host.answerPrompt(false));
        host.waitFor(100);
        // The denied prompt yields granted false.
        assertFalse(data(host.awaitAnswer(callbackId, 5_000, null)).getBoolean("granted"));
        String again = host.post("PortalBrowser", "requestNotificationPermission", new JSONObject());
        host.waitFor(100);
        assertTrue(host.answerPrompt(true));
        host.waitFor(100);
        // The allowed prompt yields granted true, and the same answer reports agenda and alerts as
        // enabled.
        JSONObject answer = host.awaitAnswer(again, 5_000, null);
        assertTrue(data(answer).getBoolean("granted"));
        assertTrue(data(answer).getBoolean("agendaEnabled"));
        assertTrue(data(answer).getBoolean("alertsEnabled"));

        // With channelOnly, the started intent is the channel settings action naming the
        // background scan channel id.
        data(host.call("PortalBrowser", "openScanNotificationSettings", new JSONObject().put("channelOnly", true)));
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals("pelbefen_background_scan_v4", settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));

        // The saved final-result preference for owner-a is read back with the same values.
        JSONObject prefs = data(host.call("PortalBrowser", "configureManualScanNotificationPreferences",
                owner("owner-a").put("notifyFinalResult", true).put("notifyFinalMode", "always")));
        assertEquals("always", prefs.getString("notifyFinalMode"));
        JSONObject read = data(host.call("PortalBrowser", "getManualScanNotificationPreferences", owner("owner-a")));
        assertTrue(read.getBoolean("notifyFinalResult"));
        assertEquals("always", read.getString("notifyFinalMode"));
    }

    @Test
    public void alertsRemindersAndPreferencesRefuseAnotherOwnerOrBadInput() throws Exception {
        AppHost host = signedIn();
        // The same refusal comes for a request with no owner key and for owner-b.
        String changed = "La cuenta de PelbeFen cambio antes de programar los avisos de agenda.";
        assertEquals(changed, error(host.call("PortalBrowser", "syncAgendaReminders", new JSONObject().put("reminders", new JSONArray()))));
        assertEquals(changed, error(host.call("PortalBrowser", "syncAgendaReminders", owner("owner-b").put("reminders", new JSONArray()))));
        assertEquals("La cuenta de PelbeFen cambio antes de actualizar las alertas.",
                error(host.call("PortalBrowser", "markNotificationsSeen", owner("owner-b").put("all", true))));

        long now = System.currentTimeMillis();
        // late has a window already over, no-window lacks alertUntil, ok is due in a minute with a
        // window ending in two; only ok is accepted and the other two are counted as omitted.
        JSONArray reminders = new JSONArray()
                .put(new JSONObject().put("id", "late").put("triggerAt", now - 60_000).put("alertUntil", now - 1))
                .put(new JSONObject().put("id", "no-window").put("triggerAt", now + 60_000))
                .put(new JSONObject().put("id", "ok").put("triggerAt", now + 60_000).put("alertUntil", now + 120_000));
        JSONObject synced = data(host.call("PortalBrowser", "syncAgendaReminders", owner("owner-a").put("reminders", reminders)));
        assertEquals(1, synced.getInt("accepted"));
        assertEquals(2, synced.getInt("omitted"));
        // Syncing an empty list cancels the one reminder accepted before, so each sync replaces
        // the owner's set.
        JSONObject cleared = data(host.call("PortalBrowser", "syncAgendaReminders", owner("owner-a").put("reminders", new JSONArray())));
        assertEquals(1, cleared.getInt("canceled"));
        assertEquals(0, cleared.getInt("accepted"));

        // "never" is refused as a final-result mode, and owner-b is refused even with "always", a
        // mode accepted for owner-a.
        assertEquals("Elige cuándo avisar el resultado manual.", error(host.call("PortalBrowser",
                "configureManualScanNotificationPreferences", owner("owner-a").put("notifyFinalMode", "never"))));
        assertEquals("La preferencia de notificaciones pertenece a otra cuenta.", error(host.call("PortalBrowser",
                "configureManualScanNotificationPreferences", owner("owner-b").put("notifyFinalMode", "always"))));
    }
}
