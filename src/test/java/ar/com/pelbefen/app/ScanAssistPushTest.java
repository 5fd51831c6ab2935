package ar.com.pelbefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job 12: a push delivered as the system delivers it reaches the push manager. */
@RunWith(AppHostRunner.class)
@Config(shadows = {AppHost.RecordingWebView.class, AppHost.DeviceServiceWorkerController.class,
        ScanAssistPushTest.PushSpy.class}, instrumentedPackages = "ar.com.pelbefen.app.ScanAssistPushManager")
public class ScanAssistPushTest {
    /** Records the data that reaches ScanAssistPushManager.receive, then lets it run as written. */
    @Implements(value = ScanAssistPushManager.class, isInAndroidSdk = false)
    public static class PushSpy {
        static final List<Map<String, String>> RECEIVED = new ArrayList<>();

        @Implementation
        protected static void receive(Context context, Map<String, String> data, int original, int effective) {
            RECEIVED.add(data);
            Shadow.directlyOn(ScanAssistPushManager.class, "receive", ClassParameter.from(Context.class, context),
                    ClassParameter.from(Map.class, data), ClassParameter.from(int.class, original),
                    ClassParameter.from(int.class, effective));
        }
    }

    /** Resolves the messaging event to the app's service through its manifest and runs it. */
    private static void deliver(AppHost host, Intent message) throws Exception {
        message.setAction("com.google.firebase.MESSAGING_EVENT").setPackage(host.context().getPackageName());
        List<ResolveInfo> services = host.context().getPackageManager().queryIntentServices(message, 0);
        assertEquals(1, services.size());
        Robolectric.buildService(Class.forName(services.get(0).serviceInfo.name).asSubclass(Service.class), message)
                .create().startCommand(0, 1).destroy();
        host.waitFor(300);
    }

    private static Intent wake(String wakeId) {
        return new Intent().putExtra("type", "scan_assist_v1").putExtra("wake_id", wakeId)
                .putExtra("registration_id", UUID.randomUUID().toString()).putExtra("google.priority", "high");
    }

    @Test
    public void dataMessageReachesThePushManagerWhichWaitsForAConfirmedRegistration() throws Exception {
        PushSpy.RECEIVED.clear();
        AppHost host = AppHost.start();
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", "tok-a"));
        host.call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", "owner-a"));
        JSONObject owner = new JSONObject().put("ownerBinding", "owner-a").put("deviceId", "dev-1");
        assertTrue(host.call("PortalBrowser", "bindOwner", owner).getBoolean("success"));
        assertTrue(host.call("PortalBrowser", "configureScanCoordinationPreference",
                new JSONObject(owner.toString()).put("manualCoordinationEnabled", true)).getBoolean("success"));
        assertTrue(host.call("PortalBrowser", "bindOwner", owner).getBoolean("success"));
        host.waitFor(500);
        String wakeId = UUID.randomUUID().toString();
        deliver(host, wake(wakeId).putExtra("from", "sender").putExtra("intent", "manual_run"));
        assertEquals(1, PushSpy.RECEIVED.size());
        assertEquals(wakeId, PushSpy.RECEIVED.get(0).get("wake_id"));
        assertEquals("scan_assist_v1", PushSpy.RECEIVED.get(0).get("type"));
        assertEquals(4, PushSpy.RECEIVED.get(0).size());
        // The coordination server never confirmed this device's registration, so no wake is queued.
        assertTrue(WorkManager.getInstance(host.context()).getWorkInfosByTag("pelbefen-scan-push-v1").get().isEmpty());
        // A message that carries a notification payload is left to the system tray.
        deliver(host, wake(UUID.randomUUID().toString()).putExtra("gcm.notification.title", "Aviso"));
        assertEquals(1, PushSpy.RECEIVED.size());
    }
}
