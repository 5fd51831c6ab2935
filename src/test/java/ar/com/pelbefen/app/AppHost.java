package ar.com.pelbefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.system.ErrnoException;
import android.view.View;
import android.view.ViewGroup;
import android.system.Os;
import android.system.OsConstants;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import org.robolectric.RuntimeEnvironment;

import ar.com.pelbefen.stubs.StubServers;
import com.getcapacitor.MessageHandler;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Starts the app under Robolectric the way a device does and talks to it the way the web page
 * does. What Robolectric lacks and a device has (an installed WebView package, the service worker
 * controller, every script the bridge evaluates) is supplied here, not by the app.
 */
final class AppHost {
    /** Every script the bridge evaluates, in order; ShadowWebView keeps only the last one. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) { SCRIPTS.add(script); }
        }
    }

    /** A device's service worker controller: it only keeps the client the bridge installs. */
    @Implements(ServiceWorkerController.class)
    public static class DeviceServiceWorkerController {
        private static final ServiceWorkerController INSTANCE = new ServiceWorkerController() {
            @Override public ServiceWorkerWebSettings getServiceWorkerWebSettings() { return null; }
            @Override public void setServiceWorkerClient(ServiceWorkerClient client) {}
        };

        @Implementation
        protected static ServiceWorkerController getInstance() { return INSTANCE; }
    }

    /** A device opens a directory read-only to sync its entries; Robolectric's Os.open fails on one. */
    @Implements(Os.class)
    public static class DeviceDirectories {
        @Implementation
        protected static FileDescriptor open(String path, int flags, int mode) throws ErrnoException {
            if (new File(path).isDirectory()) return new FileDescriptor();
            try {
                return new RandomAccessFile(path, (flags & OsConstants.O_ACCMODE) == OsConstants.O_RDONLY ? "r" : "rw").getFD();
            } catch (IOException error) {
                throw new ErrnoException("open", OsConstants.EIO);
            }
        }
    }

    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";
    private final AtomicInteger callbackIds = new AtomicInteger();
    private int seenScripts;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /** Launches MainActivity as the launcher does. */
    static AppHost start() throws Exception {
        StubServers.start();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        DeviceKeyStore.install();
        synchronized (RecordingWebView.SCRIPTS) { RecordingWebView.SCRIPTS.clear(); }
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        // As on a device: the default network is validated, and the launched activity's window
        // is visible and has focus.
        ConnectivityManager connectivity = host.context().getSystemService(ConnectivityManager.class);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), capabilities);
        ReflectionHelpers.callInstanceMethod(host.activity.getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        host.controller.windowFocusChanged(true);
        host.idle();
        return host;
    }

    Context context() { return RuntimeEnvironment.getApplication(); }

    WebView webView() { return activity.getBridge().getWebView(); }

    /** Posts one call as the page's androidBridge.postMessage does; returns its callback id. */
    String post(String plugin, String method, JSONObject options) throws Exception {
        String callbackId = String.valueOf(callbackIds.incrementAndGet());
        JSONObject message = new JSONObject()
                .put("type", "message")
                .put("callbackId", callbackId)
                .put("pluginId", plugin)
                .put("methodName", method)
                .put("options", options == null ? new JSONObject() : options);
        MessageHandler handler = (MessageHandler) shadowOf(webView()).getJavascriptInterface("androidBridge");
        handler.postMessage(message.toString());
        return callbackId;
    }

    /** Posts a call and waits up to timeoutMs for its first answer; other answers go to events. */
    JSONObject call(String plugin, String method, JSONObject options, long timeoutMs,
                    Consumer<JSONObject> events) throws Exception {
        String callbackId = post(plugin, method, options);
        long deadline = System.currentTimeMillis() + timeoutMs;
        JSONObject answer = null;
        while (answer == null && System.currentTimeMillis() < deadline) {
            idle();
            for (JSONObject message : drain()) {
                if (answer == null && callbackId.equals(message.optString("callbackId"))) {
                    answer = message;
                } else if (events != null) {
                    events.accept(message);
                }
            }
            if (answer == null) Thread.sleep(5);
        }
        if (answer == null) throw new AssertionError(plugin + "." + method + " gave no answer");
        return answer;
    }

    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return call(plugin, method, options, 10_000, null);
    }

    /** The fromNative payloads evaluated since the last drain. */
    List<JSONObject> drain() throws Exception {
        List<String> scripts;
        synchronized (RecordingWebView.SCRIPTS) {
            scripts = new ArrayList<>(RecordingWebView.SCRIPTS.subList(seenScripts, RecordingWebView.SCRIPTS.size()));
            seenScripts = RecordingWebView.SCRIPTS.size();
        }
        List<JSONObject> messages = new ArrayList<>();
        for (String script : scripts) {
            if (!script.startsWith(FROM_NATIVE)) continue;
            messages.add(new JSONObject(script.substring(FROM_NATIVE.length(), script.length() - 1)));
        }
        return messages;
    }

    /**
     * Signs in as the page does: the session token and owner go to the secure store, then the
     * owner is bound. Returns the account epoch the binding answered with.
     */
    long signIn(String owner, String token) throws Exception {
        call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-token").put("value", token));
        call("SecureStore", "set", new JSONObject().put("key", "pelbefen-auth-owner").put("value", owner));
        JSONObject bound = call("PortalBrowser", "bindOwner", new JSONObject().put("ownerBinding", owner));
        if (!bound.getBoolean("success")) throw new AssertionError(bound.toString());
        return bound.getJSONObject("data").getLong("accountEpoch");
    }

    /** The first view of the activity's window that matches, searched depth first; null if none. */
    static View findView(Activity activity, Predicate<View> match) {
        return findView(activity.getWindow().getDecorView(), match);
    }

    private static View findView(View view, Predicate<View> match) {
        if (match.test(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = findView(((ViewGroup) view).getChildAt(i), match);
            if (found != null) return found;
        }
        return null;
    }

    /** Delivers an intent to one of the app's receivers or services as the system does. */
    void broadcast(String component, String action, JSONObject extras) throws Exception {
        Class<?> type = Class.forName(component.contains(".") ? component : "ar.com.pelbefen.app." + component);
        Intent intent = new Intent(action).setClass(context(), type);
        if (extras != null) {
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = extras.get(key);
                if (value instanceof Boolean) intent.putExtra(key, (Boolean) value);
                else if (value instanceof Integer) intent.putExtra(key, (Integer) value);
                else if (value instanceof Long) intent.putExtra(key, (Long) value);
                else intent.putExtra(key, String.valueOf(value));
            }
        }
        if (Service.class.isAssignableFrom(type)) {
            // A service intent (a push message for the messaging service) is started as the system does.
            Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 1);
        } else {
            context().sendBroadcast(intent);
        }
        idle();
    }

    /** Lets the main looper, background threads and enqueued work run for about ms milliseconds. */
    void waitFor(long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        do {
            idle();
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
