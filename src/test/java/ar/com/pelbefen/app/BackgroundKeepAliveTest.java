/*
 * Exercises the background wake alarm and the court-session keep-alive through PortalBrowser's
 * status and settings calls. Tests read getBackgroundExecutionStatus again and again until a
 * predicate holds. They fire the alarm through Robolectric's alarm-manager shadow, after checking
 * that it targets BackgroundWakeReceiver. One test follows the alarm from arming, through a probe
 * whose page never loads, to a new schedule. The other covers the session-maintenance settings,
 * mobile data, boot versus time-change broadcasts and the battery-optimisation settings request.
 */
package ar.com.pelbefen.app;

import static ar.com.pelbefen.app.AutoScanTest.autoConfig;
import static ar.com.pelbefen.app.AutoScanTest.data;
import static ar.com.pelbefen.app.AutoScanTest.error;
import static ar.com.pelbefen.app.AutoScanTest.owner;
import static ar.com.pelbefen.app.AutoScanTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.function.Predicate;

/** Job 17: the background wake alarm, boot restore and the court-session keep-alive. */
@RunWith(AppHostRunner.class)
public class BackgroundKeepAliveTest {
    /**
     * Asks for the status with no options and unwraps its data object through AutoScanTest.data.
     */
    private static JSONObject status(AppHost host) throws Exception {
        return data(host.call("PortalBrowser", "getBackgroundExecutionStatus", null));
    }

    /**
     * Re-reads the status every 100 ms, up to 300 times (about 30 seconds). It returns the last
     * status even if the predicate never held, so callers must still assert on the result.
     */
    private static JSONObject waitForStatus(AppHost host, Predicate<JSONObject> done) throws Exception {
        JSONObject status = status(host);
        for (int i = 0; i < 300 && !done.test(status); i++) {
            host.waitFor(100);
            status = status(host);
        }
        return status;
    }

    /** Fires the app's pending wake alarm as the system does when it is due. */
    private static void fireWakeAlarm(AppHost host) {
        // Takes the next scheduled alarm. If nothing is armed this is null and the next line
        // throws, so callers must arm the alarm first.
        ShadowAlarmManager alarms = shadowOf(host.context().getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        Intent wake = shadowOf(alarm.operation).getSavedIntent();
        // Checks that the pending intent targets the wake receiver before firing it.
        assertEquals(BackgroundWakeReceiver.class.getName(), wake.getComponent().getClassName());
        alarms.fireAlarm(alarm);
    }

    /**
     * Signs in, binds the owner and configures the auto scan, in that order; the first test shows
     * this sequence arms the wake alarm.
     */
    private static AppHost scanConfigured() throws Exception {
        AppHost host = AppHost.start();
        signIn(host, "owner-a", "token-a");
        data(host.call("PortalBrowser", "bindOwner", owner("owner-a")));
        data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a")));
        return host;
    }

    @Test
    public void enabledScanArmsTheWakeAlarmAndTheAlarmProbesCourtSessions() throws Exception {
        AppHost host = AppHost.start();
        // A fresh app with no owner has its idle wake off, no ownerBinding in its status and no
        // alarm scheduled.
        JSONObject idle = status(host);
        assertFalse(idle.getJSONObject("wake").getBoolean("idleWakeEnabled"));
        assertFalse(idle.has("ownerBinding"));
        assertNull(shadowOf(host.context().getSystemService(AlarmManager.class)).peekNextScheduledAlarm());

        signIn(host, "owner-a", "token-a");
        data(host.call("PortalBrowser", "bindOwner", owner("owner-a")));
        data(host.call("PortalBrowser", "configureAutoScan", autoConfig("owner-a")));
        JSONObject armed = status(host);
        assertEquals("owner-a", armed.getString("ownerBinding"));
        // The first sign-in on a fresh app gives account epoch 1.
        assertEquals(1, armed.getLong("accountEpoch"));
        assertTrue(armed.getJSONObject("wake").getBoolean("idleWakeEnabled"));
        assertTrue(armed.getJSONObject("wake").getLong("scheduledAt") > System.currentTimeMillis());
        JSONObject sessions = armed.getJSONObject("sessions");
        assertTrue(sessions.getBoolean("enabled"));
        assertTrue(sessions.getJSONObject("pjn").getBoolean("remembered"));
        // The configured scan gives the remembered pjn session exactly one target to keep alive.
        assertEquals(1, sessions.getJSONObject("pjn").getInt("targetCount"));

        fireWakeAlarm(host);
        // The alarm queues one session probe; its worker opens the case page in a hidden WebView.
        JSONObject probing = waitForStatus(host, s -> s.optJSONObject("wake").optLong("lastSessionWorkerStartAt") > 0);
        // Exactly one firing is counted, and the probe it queued has started.
        assertEquals(1, probing.getJSONObject("wake").getLong("firedCount"));
        assertTrue(probing.getJSONObject("wake").getLong("lastSessionQueuedAt") > 0);
        assertEquals("running", probing.getJSONObject("sessions").getString("wakeState"));
        // The court portal can't be reached: the page never loads and the probe's watchdog ends it.
        host.waitFor(200);
        // Idles the main looper for 21 seconds, long enough for the probe's watchdog to end the
        // page that never loads.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(21));
        JSONObject done = waitForStatus(host, s -> !s.optJSONObject("wake").optString("lastSessionWorkerOutcome").isEmpty());
        assertEquals("idle", done.getJSONObject("sessions").getString("wakeState"));
        // A transient failure gives a retry outcome, the session state goes back to idle, and the
        // alarm is scheduled again in the future.
        assertEquals("TRANSIENT_FAILURE", done.getJSONObject("sessions").getJSONObject("pjn").getString("lastOutcome"));
        assertEquals("retry", done.getJSONObject("sessions").getString("lastWakeOutcome"));
        assertEquals("idle-alarm", done.getJSONObject("wake").getString("lastSessionTrigger"));
        assertTrue(done.getJSONObject("wake").getLong("scheduledAt") > System.currentTimeMillis());
    }

    @Test
    public void sessionPreferenceBootAndSettingsFollowTheirRules() throws Exception {
        AppHost device = AppHost.start();
        // Configuring session maintenance is refused when no owner has a scan configured.
        assertEquals("scan_owner_mismatch", error(device.call("PortalBrowser", "configureSessionMaintenance",
                new JSONObject().put("enabled", false))));
        AppHost host = scanConfigured();
        // Sends only allowMobileData; enabled comes back true, so fields left out keep their
        // values.
        JSONObject saved = data(host.call("PortalBrowser", "configureSessionMaintenance",
                new JSONObject().put("allowMobileData", false)));
        assertTrue(saved.getBoolean("enabled"));
        assertFalse(saved.getBoolean("allowMobileData"));
        assertFalse(data(host.call("PortalBrowser", "getSessionMaintenanceSettings", null)).getBoolean("allowMobileData"));
        // On mobile data the alarm still fires but queues no session probe.
        host.onMobileData();
        fireWakeAlarm(host);
        JSONObject fired = waitForStatus(host, s -> s.optJSONObject("wake").optLong("firedCount") > 0);
        // A zero lastSessionQueuedAt shows that no session probe was queued.
        assertEquals(0, fired.getJSONObject("wake").getLong("lastSessionQueuedAt"));

        JSONObject off = data(host.call("PortalBrowser", "configureSessionMaintenance", new JSONObject().put("enabled", false)));
        assertFalse(off.getBoolean("enabled"));
        assertFalse(status(host).getJSONObject("sessions").getBoolean("enabled"));

        // A time change reaches the same receiver but must not be recorded as a boot.
        host.broadcast("BackgroundRestoreReceiver", Intent.ACTION_TIME_CHANGED, null);
        host.waitFor(200);
        // Searches the diagnostics JSON text, so the boot trigger must appear nowhere in it.
        assertFalse(status(host).getJSONObject("androidDiagnostics").toString().contains("\"trigger\":\"boot\""));
        host.broadcast("BackgroundRestoreReceiver", Intent.ACTION_BOOT_COMPLETED, null);
        // After a boot the app records its start and arms the wake alarm again.
        JSONObject booted = waitForStatus(host, s -> s.optJSONObject("androidDiagnostics").toString()
                .matches(".*\"trigger\":\"boot\".*\"code\":\"alarm_scheduled\".*"));
        assertTrue(booted.getJSONObject("androidDiagnostics").toString()
                .matches(".*\"trigger\":\"boot\".*\"code\":\"alarm_scheduled\".*"));

        // The resource-consumption report answers with version 1.
        assertEquals(1, data(host.call("PortalBrowser", "getResourceConsumption", null)).getInt("version"));
        JSONObject access = data(host.call("PortalBrowser", "requestBackgroundExecutionAccess", null));
        assertTrue(access.getBoolean("opened"));
        // The access request starts the system page that asks to exempt the app from battery
        // optimisation. The scheme-specific part of its data URI is this package's name.
        Intent settings = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, settings.getAction());
        assertEquals(host.context().getPackageName(), settings.getData().getSchemeSpecificPart());

    }
}
