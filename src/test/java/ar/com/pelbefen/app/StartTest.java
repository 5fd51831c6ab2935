/*
 * Checks what launch produces: the resolved theme color, a recovery string, the registered plugin
 * names and the application class. A second test delivers two launch intents to the running
 * activity. It then registers a launchAction listener and waits. It keeps only the messages
 * carrying that listener's callbackId and expects just the scan-result action to arrive.
 */
package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.util.TypedValue;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppHostRunner.class)
public class StartTest {
    @Test
    public void launchShowsTheBridgeWithTheAppThemeAndEveryPlugin() throws Exception {
        AppHost host = AppHost.start();
        TypedValue primary = new TypedValue();
        // With resolveRefs true, primary.data holds the final color value, not a reference.
        assertTrue(host.activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, primary, true));
        assertEquals(host.activity.getColor(R.color.colorPrimary), primary.data);
        assertEquals("Reintentar", host.activity.getString(R.string.webview_recovery_retry));
        // containsAll lets further plugins be registered beyond these seven.
        assertTrue(AppStart.plugins(host).containsAll(List.of("AppUpdate", "CalendarExport", "CourtAccounts",
                "PelbefenApiTransport", "PortalBrowser", "PortalImport", "SecureStore")));
        assertTrue(host.context() instanceof PelbeFenApplication);
    }

    @Test
    public void notificationTapReachesThePageOnceAndAgendaNeedsItsOwner() throws Exception {
        AppHost host = AppHost.start();
        host.controller.newIntent(new Intent(host.context(), MainActivity.class)
                .putExtra("pelbefen_launch_action", "scan-result")
                .putExtra("pelbefen_notification_id", "n-1"));
        // This agenda intent names a different owner binding, so the test expects it to be
        // dropped.
        host.controller.newIntent(new Intent(host.context(), MainActivity.class)
                .putExtra("pelbefen_launch_action", "agenda")
                .putExtra("pelbefen_owner_binding", "someone-else")
                .putExtra("pelbefen_notification_id", "n-2"));
        // Both intents arrived before this listener existed, so the pending action must be handed
        // over once it registers.
        String listener = host.post("PortalBrowser", "addListener", new JSONObject().put("eventName", "launchAction"));
        // The 200 ms wait lets asynchronous delivery finish before draining.
        host.waitFor(200);
        List<JSONObject> events = host.drain();
        // drain returns every bridge message, so anything not addressed to this listener is
        // discarded.
        events.removeIf(message -> !listener.equals(message.optString("callbackId")));
        assertEquals(1, events.size());
        JSONObject event = events.get(0).getJSONObject("data");
        assertEquals("scan-result", event.getString("action"));
        assertEquals("n-1", event.getString("notificationId"));
    }
}
