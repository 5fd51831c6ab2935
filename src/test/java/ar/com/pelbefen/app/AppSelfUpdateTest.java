/*
 * Tests the app's self-update flow end to end, driving the AppUpdate plugin through AppHost as the
 * web page would and checking its state, listener events, WorkManager work, notifications and
 * logs. The first test sends HTTPS through a local proxy that drops every tunnel, so the update
 * check fails as if offline. The second serves a release manifest and an unsigned zip through the
 * stub servers, so the download completes but verification fails. The third checks the foreground
 * rule, reuse of the running update, stale ids and cancelling from the notification. System
 * properties a test sets are cleared in finally blocks so later tests in the same JVM do not
 * inherit them.
 */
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
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import ar.com.pelbefen.stubs.StubServers;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;

/**
 * AppHostRunner creates the manifest's content providers before Application.onCreate and clears
 * WorkManager's static instance, so WorkManager.getInstance works in each test and refers to that
 * test's app.
 */
@RunWith(AppHostRunner.class)
public class AppSelfUpdateTest {
    /** A network proxy that records where each tunnel goes and then drops it, as an offline network would. */
    private static List<String> recordingProxy() throws Exception {
        // The accept thread adds entries while the test thread reads them, so the list must
        // tolerate concurrent access.
        List<String> targets = new CopyOnWriteArrayList<>();
        // Port 0 lets the OS pick a free port, and binding to loopback keeps the proxy local to
        // this machine.
        ServerSocket server = new ServerSocket(0, 8, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(() -> {
            // For each client only the first line is read, which for an HTTPS proxy client is the
            // CONNECT request line; try-with-resources then closes the socket, so the client sees
            // its tunnel dropped. Exceptions are swallowed so the loop keeps accepting.
            while (true) {
                try (Socket socket = server.accept()) {
                    targets.add(new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine());
                } catch (Exception ignored) {
                }
            }
        });
        // A daemon thread does not keep the JVM alive after the tests end, even though this loop
        // never exits.
        thread.setDaemon(true);
        thread.start();
        // These standard properties send HTTPS connections through the proxy process-wide, which
        // is why the test clears them in finally.
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", String.valueOf(server.getLocalPort()));
        return targets;
    }

    @Test
    public void updateAsksTheUpdateServerAndReportsItUnreachable() throws Exception {
        AppHost host = AppHost.start();
        List<String> proxied = recordingProxy();
        List<JSONObject> events = new ArrayList<>();
        // The returned callback id is later used to keep only this listener's events.
        String listener = host.post("AppUpdate", "addListener", new JSONObject().put("eventName", "updateProgress"));
        JSONObject started;
        try {
            started = host.call("AppUpdate", "start", null).getJSONObject("data");
            // Polls getState every 200 ms for up to 20 s until the status is "failed"; each
            // getState call may wait up to 10 s, and messages arriving meanwhile are added to
            // events.
            for (long deadline = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < deadline
                    && !"failed".equals(host.call("AppUpdate", "getState", null, 10_000, events::add).getJSONObject("data").getString("status")); ) {
                host.waitFor(200);
            }
        } finally {
            System.clearProperty("https.proxyHost");
            System.clearProperty("https.proxyPort");
        }
        // start answers at once with stage "checking" and the request id that later state must
        // match.
        assertEquals("checking", started.getString("stage"));
        String requestId = started.getString("requestId");
        JSONObject state = host.call("AppUpdate", "getState", null, 10_000, events::add).getJSONObject("data");
        assertEquals(requestId, state.getString("requestId"));
        assertEquals("failed", state.getString("status"));
        assertEquals("network_unavailable", state.getString("errorCode"));
        assertFalse(state.getBoolean("canCancel"));
        // The first recorded tunnel shows the app asked the manifest host on port 443; for a host
        // h the line is "CONNECT h:443 HTTP/1.1".
        assertEquals("CONNECT " + Uri.parse(AppUpdatePolicy.MANIFEST_URL).getHost() + ":443 HTTP/1.1", proxied.get(0));
        // Drops answers to the getState calls, leaving only updateProgress events.
        events.removeIf(message -> !listener.equals(message.optString("callbackId")));
        assertTrue(events.toString(), events.toString().contains("network_unavailable"));
        // The update's work is unique per request id, and it must have reached a finished state.
        assertTrue(WorkManager.getInstance(host.context()).getWorkInfosForUniqueWork(AppUpdateManager.workName(requestId))
                .get().get(0).getState().isFinished());
        // The failure text is read from the notification posted under NOTIFICATION_ID + 1.
        NotificationManager notifications = host.context().getSystemService(NotificationManager.class);
        assertEquals("No pude completar la descarga. Revisá la conexión y volvé a intentar.",
                shadowOf(notifications).getNotification(AppUpdateManager.NOTIFICATION_ID + 1).extras.getString("android.text"));
    }

    @Test
    public void updateDownloadsThePublishedApkAndRefusesOneTheAppDidNotSign() throws Exception {
        AppHost host = AppHost.start();
        // The update server's folder: a release one build newer than the installed app and its APK,
        // a zip that no key of the app signed.
        File updates = Files.createTempDirectory("updates").toFile();
        // A real zip with a single manifest entry: well-formed, but carrying no signature.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("AndroidManifest.xml"));
            out.write("ar.com.pelbefen.app 1.0.1".getBytes(StandardCharsets.UTF_8));
        }
        byte[] apk = zip.toByteArray();
        String name = "PelbeFen-Android-1.0.1-build2.apk";
        Files.write(new File(updates, name).toPath(), apk);
        // bytes and sha256 are computed from the same bytes that were written, so the size and
        // hash checks pass and only the package and signer checks can refuse the file; versionCode
        // 2 makes it newer than the installed build.
        Files.write(new File(updates, "android-release.json").toPath(), new JSONObject().put("schemaVersion", 1)
                .put("applicationId", AppUpdatePolicy.APP_ID).put("minSdk", 24).put("certificateSha256", AppUpdatePolicy.CERTIFICATE)
                .put("version", "1.0.1").put("versionCode", 2).put("bytes", apk.length).put("apk", name)
                .put("sha256", AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(apk)))
                .toString().getBytes(StandardCharsets.UTF_8));
        // The stub update server's folder is named by this property, which is cleared in finally.
        System.setProperty("stubs.updates.dir", updates.getPath());
        List<JSONObject> events = new ArrayList<>();
        host.post("AppUpdate", "addListener", new JSONObject().put("eventName", "updateProgress"));
        JSONObject state;
        try {
            host.call("AppUpdate", "start", null);
            // The do-while waits first, then polls until the status is terminal or 30 s have
            // passed.
            long deadline = System.currentTimeMillis() + 30_000;
            do {
                host.waitFor(200);
                state = host.call("AppUpdate", "getState", null, 10_000, events::add).getJSONObject("data");
            } while (!AppUpdatePolicy.terminal(state.getString("status")) && System.currentTimeMillis() < deadline);
        } finally {
            System.clearProperty("stubs.updates.dir");
        }
        assertEquals("verification_failed", state.getString("errorCode"));
        assertEquals("La actualización no pasó la verificación. No se instaló ningún archivo.", state.getString("message"));
        assertEquals(2, state.getInt("versionCode"));
        // receivedBytes equal to the APK's length shows the download completed before verification
        // refused it.
        assertEquals(apk.length, state.getLong("receivedBytes"));
        // The stub servers log each request as "METHOD host/path".
        assertTrue(StubServers.requests().containsAll(List.of("GET updates.example/android-release.json",
                "GET updates.example/downloads/" + name)));
        assertTrue(events.toString(), events.toString().contains("\"stage\":\"verifying\""));
        // Its size and hash matched the release, so the worker handed the APK to Android's package
        // parser; one that no key of the app signed passes neither it nor the signer comparison.
        assertTrue(ShadowLog.getLogsForTag("PackageManager").toString(), ShadowLog.getLogsForTag("PackageManager").stream()
                .anyMatch(log -> log.msg.startsWith("Failure to parse package archive")));
    }

    @Test
    public void oneUpdateAtATimeCancelledFromItsNotification() throws Exception {
        AppHost host = AppHost.start();
        ConnectivityManager connectivity = host.context().getSystemService(ConnectivityManager.class);
        // Gives the active network an empty set of capabilities before any update is started.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), ShadowNetworkCapabilities.newInstance());
        // While the window lacks focus, start is refused with foreground_required.
        host.controller.windowFocusChanged(false);
        assertEquals("foreground_required", host.call("AppUpdate", "start", null).getJSONObject("error").getString("code"));
        host.controller.windowFocusChanged(true);
        String requestId = host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId");
        // A second start while the first update is active returns the same request id rather than
        // a new one.
        assertEquals(requestId, host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId"));
        // An id that matches no started update is refused as stale.
        JSONObject stale = host.call("AppUpdate", "cancel", new JSONObject().put("requestId", "00000000-0000-0000-0000-000000000000"));
        assertEquals("stale_update", stale.getJSONObject("error").getString("code"));
        // Sends the same explicit broadcast the notification's cancel action would, carrying the
        // request id in the data URI.
        host.context().sendBroadcast(new Intent(AppUpdateManager.CANCEL_ACTION).setClass(host.context(), AppUpdateInstallReceiver.class)
                .setData(Uri.parse("pelbefen-update://cancel/" + requestId)));
        // Gives the receiver and WorkManager time to process the cancellation.
        host.waitFor(500);
        assertEquals("cancelled", host.call("AppUpdate", "getState", null).getJSONObject("data").getString("status"));
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(host.context())
                .getWorkInfosForUniqueWork(AppUpdateManager.workName(requestId)).get().get(0).getState());
        // After the cancel, start gives a new request id.
        String next = host.call("AppUpdate", "start", null).getJSONObject("data").getString("requestId");
        assertFalse(requestId.equals(next));
        // continueInstall with the current id answers with stage "checking".
        JSONObject continued = host.call("AppUpdate", "continueInstall", new JSONObject().put("requestId", next)).getJSONObject("data");
        assertEquals("checking", continued.getString("stage"));
    }
}
