package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(AppHostRunner.class)
public class AppSelfUpdateTest {
    /** A network proxy that records where each tunnel goes and then drops it, as an offline network would. */
    private static List<String> recordingProxy() throws Exception {
        List<String> targets = new CopyOnWriteArrayList<>();
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    targets.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                } catch (Exception ignored) {
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        return targets;
    }

    @Test
    public void updateAsksTheUpdateServerAndReportsItUnreachable() throws Exception {
        AppHost host = AppHost.start();
        List<String> proxied = recordingProxy();
        List<JSONObject> events = new ArrayList<>();
        String listener = host.post("AppUpdate", "addListener", new JSONObject().put("eventName", "updateProgress"));
        JSONObject started;
        try {
            started = host.call("AppUpdate", "start", null).getJSONObject("data");
            for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline
                    && !"failed".equals(host.call("AppUpdate", "getState", null, 10_000, events::add).getJSONObject("data").getString("status")); ) {
                host.waitFor(200);
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        assertEquals("checking", started.getString("stage"));
        String requestId = started.getString("requestId");
        JSONObject state = host.call("AppUpdate", "getState", null, 10_000, events::add).getJSONObject("data");
        assertEquals(requestId, state.getString("requestId"));
        assertEquals("failed", state.getString("status"));
        assertEquals("network_unavailable", state.getString("errorCode"));
        assertFalse(state.getBoolean("canCancel"));
        assertEquals("CONNECT " + Uri.parse(AppUpdatePolicy.MANIFEST_URL).getHost() + ":443 HTTP/1.1", proxied.get(0));
        events.removeIf(message -> !listener.equals(message.optString("callbackId")));
        assertTrue(events.toString(), events.toString().contains("network_unavailable"));
        assertTrue(WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork(AppUpdateManager.workName(requestId))
                .get().get(0).getState().isFinished());
        NotificationManager notifications = host.context().getSystemService(NotificationManager.class);
        assertEquals("No pude completar la descarga. Revisá la conexión y volvé a intentar.",
                shadowOf(notifications).getNotification(AppUpdateManager.NOTIFICATION_ID + 1).extras.getString("android.text"));
    }

    @Test
    public void oneUpdateAtATimeCancelledFromItsNotification() throws Exception {
        AppHost host = AppHost.start();
        ConnectivityManager connectivity = host.context().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        host.controller.windowFocusChanged(false);
        assertEquals("foreground_required", host.call("AppUpdate", "start", null).getJSONObject("error").getString("code"));
        host.controller.windowFocusChanged(true);
        String requestId = host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId");
        assertEquals(requestId, host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId"));
        JSONObject stale = host.call("AppUpdate", "cancel", new JSONObject().put("requestId", "00000000-0000-0000-0000-000000000000"));
        assertEquals("stale_update", stale.getJSONObject("error").getString("code"));
        host.context().sendBroadcast(new Intent(AppUpdateManager.CANCEL_ACTION).setClass(host.context(), AppUpdateInstallReceiver.class)
                .setData(Uri.parse("pelbefen-update://cancel/" + requestId)));
        host.waitFor(500);
        assertEquals("cancelled", host.call("AppUpdate", "getState", null).getJSONObject("data").getString("status"));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(host.context())
                .getWorkInfosForUniqueWork(AppUpdateManager.workName(requestId)).get().get(0).getState());
        String next = host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId");
        assertFalse(requestId.equals(next));
        JSONObject continued = host.call("AppUpdate", "continueInstall", new JSONObject().put("requestId", next)).getJSONObject("data");
        assertEquals("checking", continued.getString("stage"));
    }
}
