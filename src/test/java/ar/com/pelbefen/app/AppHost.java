package ar.com.pelbefen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.system.Os;
import android.system.OsConstants;
import android.webkit.JavascriptInterface;
import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.RuntimeEnvironment;

import ar.com.pelbefen.stubs.ScanCoordinationServer;
import ar.com.pelbefen.stubs.StubServers;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.UncheckedIOException;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Starts the app under Robolectric the way a device does and talks to it the way the web page
 * does. What Robolectric lacks and a device has (an installed WebView package, the service worker
 * controller, every script the bridge evaluates) is supplied here, not by the app. It also does the
 * device's part for what the app starts (screens, services, system pickers) and plays the pages
 * shown in the app's WebViews; the tests and the start command share it.
 */
final class AppHost {
    /**
     * Every script the bridge evaluates, in order (ShadowWebView keeps only the last one), the
     * scripts still waiting for the page's answer, and the WebViews the app drives (gave a client).
     */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        static final List<String> SCRIPTS = new ArrayList<>();
        /** Scripts evaluated with a callback that the page has not answered: {WebView, script, callback}. */
        static final List<Object[]> PENDING = new ArrayList<>();
        static final List<WebView> DRIVEN = new ArrayList<>();
        @RealObject private WebView realView;

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            super.evaluateJavascript(script, callback);
            synchronized (SCRIPTS) {
                SCRIPTS.add(script);
                if (callback != null) PENDING.add(new Object[] {realView, script, callback});
            }
        }

        @Implementation
        @Override
        protected void setWebViewClient(WebViewClient client) {
            super.setWebViewClient(client);
            synchronized (SCRIPTS) {
                DRIVEN.remove(realView);
                if (client != null) DRIVEN.add(realView);
            }
        }

        /** The laid-out page's height in CSS pixels, as the page line gives it (0: not laid out). */
        int contentHeight;
        private int initialScale;

        @Implementation
        protected int getContentHeight() { return contentHeight; }

        @Implementation
        protected void setInitialScale(int percent) { initialScale = percent; }

        /** View pixels per CSS pixel: the initial scale the app set, else the screen's density. */
        @Implementation
        protected float getScale() {
            return initialScale > 0 ? initialScale / 100f : realView.getResources().getDisplayMetrics().density;
        }
    }

    /** The system's record of each activity started: which activity asked, as the system knows it. */
    @Implements(Instrumentation.class)
    public static class DeviceInstrumentation extends ShadowInstrumentation {
        static final List<Started> STARTED = new ArrayList<>();

        @Implementation
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token,
                Activity target, Intent intent, int requestCode, Bundle options) {
            synchronized (STARTED) { STARTED.add(new Started(intent, target, requestCode)); }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }
    }

    /** An activity the app started: its intent, the activity that asked (null if none) and its request code. */
    static final class Started {
        final Intent intent;
        final Activity caller;
        final int requestCode;

        Started(Intent intent, Activity caller, int requestCode) {
            this.intent = intent;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /** A screen the system shows for the app, with the start that opened it (null for the launcher's). */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Started start;
        boolean covered;

        Screen(ActivityController<? extends Activity> controller, Started start) {
            this.controller = controller;
            this.start = start;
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
    private static final Pattern SCAN_POLL = Pattern.compile("__pelbefenNativeScan;if\\(!s\\|\\|s\\.id!==\"([0-9a-f-]{36})\"");
    private final AtomicInteger callbackIds = new AtomicInteger();
    private int seenScripts;
    private int seenReplies;
    final ActivityController<MainActivity> controller;
    final MainActivity activity;
    private final List<Screen> screens = new ArrayList<>();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final Map<WebView, JSONObject> scanners = new HashMap<>();
    /** The system picker (or another app's screen) the app waits on for a result; null if none. */
    Started picker;
    /** How many screens and pickers have opened: the user's turn comes with each. */
    int opened;
    /** When set, idle() also does the device's part (launch()) and tells each step to it. */
    private Consumer<JSONObject> device;
    private boolean launching;
    private long clock;
    private int startIds;
    /** How many of the coordination stand-in's pushes the push service has handled. */
    private int seenPushes;

    private AppHost(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        screens.add(new Screen(controller, null));
    }

    /** Launches MainActivity as the launcher does. */
    static AppHost start() throws Exception {
        endPreviousProcess();
        StubServers.start();
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "131.0.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        DeviceKeyStore.install();
        synchronized (RecordingWebView.SCRIPTS) {
            RecordingWebView.SCRIPTS.clear();
            RecordingWebView.PENDING.clear();
            RecordingWebView.DRIVEN.clear();
        }
        synchronized (DeviceInstrumentation.STARTED) { DeviceInstrumentation.STARTED.clear(); }
        // As on a phone at home: the default network is a validated, unmetered Wi-Fi.
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        network(connectivity, NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        AppHost host = new AppHost(Robolectric.buildActivity(MainActivity.class).setup());
        // The pushes of earlier apps in this process were theirs.
        host.seenPushes = StubServers.<ScanCoordinationServer>site("scan-primary.example").pushes().size();
        // The launched activity's window is visible and has focus.
        show(host.controller);
        synchronized (DeviceInstrumentation.STARTED) { DeviceInstrumentation.STARTED.clear(); }
        host.idle();
        previousWork = WorkManager.getInstance(host.context());
        return host;
    }

    /** The work of the app the previous test in this process started. */
    private static WorkManager previousWork;

    /**
     * A device runs each app in a process of its own; here the tests of a class share one, so the
     * previous test's app ends as its process would: its work and hidden scans stop (within 15 s)
     * before the next app starts, and its threads no longer touch what the apps share.
     */
    private static void endPreviousProcess() throws Exception {
        if (previousWork == null) return;
        previousWork.cancelAllWork().getResult().get();
        HiddenPortalScanController.cancelAllBlocking();
        Executor workers = ((WorkManagerImpl) previousWork).getConfiguration().getExecutor();
        if (workers instanceof ExecutorService) {
            ((ExecutorService) workers).shutdownNow();
            ((ExecutorService) workers).awaitTermination(15, TimeUnit.SECONDS);
        }
        previousWork = null;
    }

    /** The device leaves its Wi-Fi for mobile data: a validated, metered cellular network. */
    void onMobileData() {
        network(context().getSystemService(ConnectivityManager.class), NetworkCapabilities.TRANSPORT_CELLULAR);
    }

    /** The default network is a validated internet connection over this transport, with these further capabilities. */
    private static void network(ConnectivityManager connectivity, int transport, int... capabilities) {
        NetworkCapabilities network = ShadowNetworkCapabilities.newInstance();
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(network).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        for (int capability : capabilities) shadowOf(network).addCapability(capability);
        shadowOf(network).addTransportType(transport);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), network);
    }

    /** The screen's window is visible and has focus. */
    private static void show(ActivityController<? extends Activity> screen) {
        // The window is laid out and attached on its first frame.
        if (ShadowChoreographer.isPaused()) shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay());
        ReflectionHelpers.callInstanceMethod(screen.get().getWindow().getDecorView().getViewRootImpl(),
                "dispatchAppVisibility", ReflectionHelpers.ClassParameter.from(boolean.class, true));
        screen.windowFocusChanged(true);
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
        // The page posts to window.androidBridge: the bridge's web message listener on this WebView.
        if (DeviceWebMessages.post(webView(), "androidBridge", message.toString()) == null) throw new AssertionError("no androidBridge");
        return callbackId;
    }

    /** Posts a call and waits up to timeoutMs for its first answer; other answers go to events. */
    JSONObject call(String plugin, String method, JSONObject options, long timeoutMs,
                    Consumer<JSONObject> events) throws Exception {
        String callbackId = post(plugin, method, options);
        JSONObject answer = awaitAnswer(callbackId, timeoutMs, events);
        if (answer == null) throw new AssertionError(plugin + "." + method + " gave no answer");
        return answer;
    }

    /** Waits up to timeoutMs for the first answer to the call posted with callbackId (null if none); other answers go to events. */
    JSONObject awaitAnswer(String callbackId, long timeoutMs, Consumer<JSONObject> events) throws Exception {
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
        return answer;
    }

    JSONObject call(String plugin, String method, JSONObject options) throws Exception {
        return call(plugin, method, options, 10_000, null);
    }

    /** The fromNative payloads evaluated, and the bridge's replies to the page, since the last drain. */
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
        List<String> replies = DeviceWebMessages.replies(webView(), "androidBridge");
        for (String reply : replies.subList(seenReplies, replies.size())) messages.add(new JSONObject(reply));
        seenReplies = replies.size();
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
            context().startService(intent);
            startServices();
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
        if (device == null || launching) {
            shadowOf(Looper.getMainLooper()).idle();
            deliverPushes();
            return;
        }
        // The device's clock follows the real one: the main looper's delayed work comes due.
        long now = System.nanoTime();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - clock));
        clock = now;
        deliverPushes();
        launch();
        for (Map.Entry<WebView, JSONObject> page : scanners.entrySet()) {
            if (answerScans(page.getKey(), page.getValue()) > 0) tell(json("scanned", page.getKey().getUrl()));
        }
    }

    /**
     * The push service delivers each data message the coordination stand-in sent to this
     * installation's token to the app's messaging service, at high priority, as it was sent.
     */
    private void deliverPushes() {
        ScanCoordinationServer server = StubServers.site("scan-primary.example");
        List<JSONObject> sent = server.pushes();
        if (sent.size() <= seenPushes) return;
        List<String> tokens = server.pushTokens();
        String token = pushToken();
        while (seenPushes < sent.size()) {
            int push = seenPushes++;
            if (token == null || !token.equals(tokens.get(push))) continue;
            try {
                broadcast("ScanAssistMessagingService", "com.google.firebase.MESSAGING_EVENT",
                        new JSONObject(sent.get(push).toString()).put("google.priority", "high"));
            } catch (Exception error) {
                throw new AssertionError(error);
            }
        }
    }

    /** This installation's push token, as the push service knows it; null before the app set up push. */
    private String pushToken() {
        if (FirebaseApp.getApps(context()).isEmpty()) return null;
        String[] token = new String[1];
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(Runnable::run, value -> token[0] = value);
        return token[0];
    }

    // ---- the device's part: the screens, services and system pickers the app starts ----

    /**
     * From now on idle() also does what the device does with what the app starts (see launch()),
     * and tells each step to the consumer; the main looper's clock follows the real one, and so do
     * the frames.
     */
    void device(Consumer<JSONObject> steps) {
        device = steps;
        clock = System.nanoTime();
        // As on a device, a frame comes with the clock's next tick, not at once: a view that
        // redraws on every frame (fading scrollbars) can't keep the looper busy forever.
        ShadowChoreographer.setPaused(true);
    }

    /** The current screen. */
    Activity screen() {
        return screens.get(screens.size() - 1).controller.get();
    }

    /**
     * Does what the system does with what the app started since the last look: a screen that
     * finished closes and its result goes to the activity that asked; each of the app's activities
     * is launched and becomes the current screen; each service is created and started. A system
     * picker (or another app's screen opened for a result) waits for pick(); another app's screen
     * opened without one is only noted. Returns the current screen (it may have finished at once:
     * the next look closes it).
     */
    Activity launch() {
        launching = true;
        try {
            close();
            List<Started> started;
            synchronized (DeviceInstrumentation.STARTED) {
                started = new ArrayList<>(DeviceInstrumentation.STARTED);
                DeviceInstrumentation.STARTED.clear();
            }
            for (Started start : started) {
                ActivityInfo info = start.intent.resolveActivityInfo(context().getPackageManager(), 0);
                Class<? extends Activity> type = null;
                try {
                    if (info != null && context().getPackageName().equals(info.packageName)) {
                        type = Class.forName(info.name).asSubclass(Activity.class);
                    }
                } catch (ClassNotFoundException ignored) {
                }
                if (type == null) {
                    JSONObject intent = json("action", start.intent.getAction(), "type", start.intent.getType(),
                            "data", start.intent.getDataString(), "title", start.intent.getStringExtra(Intent.EXTRA_TITLE));
                    if (start.requestCode >= 0) {
                        cover();
                        picker = start;
                        opened++;
                        tell(json("picker", intent));
                    } else {
                        tell(json("outside", intent));
                    }
                } else {
                    cover();
                    ActivityController<? extends Activity> screen = Robolectric.buildActivity(type, start.intent).setup();
                    show(screen);
                    screens.add(new Screen(screen, start));
                    opened++;
                    tell(json("screen", type.getSimpleName()));
                }
            }
            startServices();
            promptOpen();
            return screen();
        } finally {
            launching = false;
        }
    }

    /** The current screen loses the foreground to a new screen or picker. */
    private void cover() {
        Screen top = screens.get(screens.size() - 1);
        if (top.covered) return;
        top.covered = true;
        top.controller.windowFocusChanged(false).pause().stop();
    }

    /** The current screen comes back to the foreground. */
    private void uncover() {
        Screen top = screens.get(screens.size() - 1);
        if (!top.covered || picker != null) return;
        top.covered = false;
        top.controller.restart().resume();
        top.controller.windowFocusChanged(true);
    }

    /** Closes each screen that finished (the launcher's stays) and hands its result to the activity that asked. */
    private void close() {
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) continue;
            boolean top = i == screens.size() - 1;
            if (top && !screen.covered) screen.controller.windowFocusChanged(false).pause();
            screens.remove(i);
            answer(screen.start, shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
            if (top) uncover();
            if (top && !screen.covered) screen.controller.stop();
            screen.controller.destroy();
            tell(json("closed", activity.getClass().getSimpleName(), "resultCode", shadowOf(activity).getResultCode()));
        }
    }

    private static void answer(Started start, int resultCode, Intent data) {
        if (start != null && start.caller != null && start.requestCode >= 0 && !start.caller.isDestroyed()) {
            shadowOf(start.caller).receiveResult(start.intent, resultCode, data);
        }
    }

    /**
     * The user answers the open system picker with this document (null: closes it); the result
     * goes to the activity that opened the picker, which comes back to the foreground.
     */
    void pick(Uri document) {
        Started open = picker;
        if (open == null) throw new AssertionError("no picker is open");
        picker = null;
        answer(open, document == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, document == null ? null
                : new Intent().setData(document).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                        | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        uncover();
        idle();
    }

    /** A documents provider's document that is this file: what the app writes to it lands in the file. */
    Uri document(File file) {
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/" + Uri.encode(file.getAbsolutePath()));
        ShadowContentResolver resolver = shadowOf(context().getContentResolver());
        resolver.registerOutputStreamSupplier(uri, () -> {
            try {
                file.getAbsoluteFile().getParentFile().mkdirs();
                return new FileOutputStream(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        resolver.registerInputStreamSupplier(uri, () -> {
            try {
                return new FileInputStream(file);
            } catch (IOException error) {
                throw new UncheckedIOException(error);
            }
        });
        return uri;
    }

    /** Creates and starts each service the app started, as the system does; returns them in order. */
    List<Service> startServices() {
        List<Service> started = new ArrayList<>();
        Application application = (Application) context();
        for (Intent stopped; (stopped = shadowOf(application).getNextStoppedService()) != null; ) {
            ServiceController<? extends Service> service = services.remove(serviceType(stopped));
            if (service != null) service.destroy();
        }
        for (Intent intent; (intent = shadowOf(application).getNextStartedService()) != null; ) {
            Class<? extends Service> type = serviceType(intent);
            ServiceController<? extends Service> service = services.get(type);
            if (service == null || shadowOf(service.get()).isStoppedBySelf()) {
                if (service != null) service.destroy();
                service = Robolectric.buildService(type, intent).create();
                services.put(type, service);
            }
            service.withIntent(intent).startCommand(0, ++startIds);
            started.add(service.get());
            tell(json("service", type.getSimpleName()));
        }
        return started;
    }

    private static Class<? extends Service> serviceType(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException error) {
            throw new AssertionError(error);
        }
    }

    /** What the user sees on top: the open dialog's window, else the current screen's. */
    View window() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow().getDecorView();
        }
        return screen().getWindow().getDecorView();
    }

    /**
     * The user taps the shown view (or dialog button) whose text, description or id name is label,
     * as a finger does: down and up at its centre, delivered to the window; false if none.
     */
    boolean tap(String label) {
        View window = window();
        View view = findView(window, v -> v.isShown() && (label.equals(label(v)) || label.equals(idName(v))));
        if (view == null) return false;
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            MotionEvent touch = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
            window.dispatchTouchEvent(touch);
            touch.recycle();
        }
        idle();
        return true;
    }

    /** The user presses Back: the open dialog's, else the current screen's. */
    void back() {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            if (dialogs.get(i).isShowing()) {
                dialogs.get(i).onBackPressed();
                idle();
                return;
            }
        }
        screen().onBackPressed();
        idle();
    }

    // ---- the system's permission prompt ----

    /** The permission prompt the app opened and the user has not answered, and the screen that asked. */
    private ShadowActivity.PermissionsRequest prompt;
    private Activity prompter;
    private final Set<ShadowActivity.PermissionsRequest> prompts = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Notes a permission prompt that a screen opened since the last look; true while one waits for the user. */
    boolean promptOpen() {
        for (Screen screen : screens) {
            ShadowActivity.PermissionsRequest asked = shadowOf(screen.controller.get()).getLastRequestedPermission();
            if (prompt != null || asked == null || !prompts.add(asked)) continue;
            prompt = asked;
            prompter = screen.controller.get();
            opened++;
            JSONArray permissions = new JSONArray();
            for (String permission : asked.requestedPermissions) permissions.put(permission);
            tell(json("permissions", permissions));
        }
        return prompt != null;
    }

    /**
     * The user answers the open permission prompt: the system records the grant or the denial
     * of each permission asked and answers the activity that asked; false when none is open.
     */
    boolean answerPrompt(boolean allow) {
        if (!promptOpen()) return false;
        ShadowActivity.PermissionsRequest answered = prompt;
        prompt = null;
        int[] results = new int[answered.requestedPermissions.length];
        Arrays.fill(results, allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allow) shadowOf((Application) context()).grantPermissions(answered.requestedPermissions);
        else shadowOf((Application) context()).denyPermissions(answered.requestedPermissions);
        // The system hands the answer back as the prompt's result, which also ends the activity's request.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, answered.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(prompter).internalCallDispatchActivityResult("@android:requestPermissions:", answered.requestCode,
                Activity.RESULT_OK, answer);
        idle();
        return true;
    }

    /** What the user sees: the current screen's (and open dialog's) shown texts, buttons and page. */
    JSONObject look() throws Exception {
        JSONObject look = contents(screen().getWindow().getDecorView()).put("screen", screen().getClass().getSimpleName());
        View window = window();
        if (window != screen().getWindow().getDecorView()) look.put("dialog", contents(window));
        WebView web = shownWebView();
        if (web != null && web.getUrl() != null) look.put("page", web.getUrl());
        return look;
    }

    private static JSONObject contents(View root) throws Exception {
        JSONArray texts = new JSONArray();
        JSONArray buttons = new JSONArray();
        findView(root, v -> {
            String label = v.isShown() ? label(v) : null;
            if (label != null && !label.isEmpty()) (v.isClickable() ? buttons : texts).put(label);
            return false;
        });
        return new JSONObject().put("texts", texts).put("buttons", buttons);
    }

    private static String label(View view) {
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) return ((TextView) view).getText().toString();
        return view.getContentDescription() == null ? null : view.getContentDescription().toString();
    }

    private static String idName(View view) {
        try {
            return view.getId() == View.NO_ID ? null : view.getResources().getResourceEntryName(view.getId());
        } catch (RuntimeException unnamed) {
            return null;
        }
    }

    /** A JSON object of these names and values; null values are left out. */
    static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) object.putOpt((String) pairs[i], pairs[i + 1]);
        } catch (org.json.JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return object;
    }

    private void tell(JSONObject step) {
        if (device != null) device.accept(step);
    }

    // ---- the pages shown in the app's WebViews ----

    /**
     * The WebView the page line plays: the one the user sees on the current screen (the topmost
     * shown one), or (hidden) the last one the app gave a client and drives off screen; null if none.
     */
    WebView webView(boolean hidden) {
        if (!hidden) return shownWebView();
        synchronized (RecordingWebView.SCRIPTS) {
            for (int i = RecordingWebView.DRIVEN.size() - 1; i >= 0; i--) {
                WebView web = RecordingWebView.DRIVEN.get(i);
                if (!web.isAttachedToWindow() && !shadowOf(web).wasDestroyCalled()) return web;
            }
        }
        return null;
    }

    /** The current screen's shown WebView drawn last (over any other); null if none. */
    private WebView shownWebView() {
        WebView[] shown = new WebView[1];
        findView(screen(), v -> {
            if (v instanceof WebView && v.isShown()) shown[0] = (WebView) v;
            return false;
        });
        return shown[0];
    }

    /**
     * The WebView shows the page at url, as it reports it to the app's client: it navigates there
     * when it shows another page (the user followed a link), then the page starts and finishes loading.
     */
    static void load(WebView web, String url) {
        if (!url.equals(web.getUrl())) web.loadUrl(url);
        WebViewClient client = shadowOf(web).getWebViewClient();
        if (client == null) return;
        client.onPageStarted(web, url, null);
        client.onPageFinished(web, url);
    }

    /** The page in web is laid out this many CSS pixels high, as the WebView then reports it. */
    static void layOut(WebView web, int contentHeight) {
        ((RecordingWebView) Shadow.extract(web)).contentHeight = contentHeight;
    }

    /**
     * The page answers a script the app evaluated in web and awaits (the oldest one, or the latest
     * one containing marker when given) with the value the script returns, waiting for it up to
     * timeoutMs; returns the script, or null when none came.
     */
    String answer(WebView web, String marker, Object value, long timeoutMs) throws Exception {
        Object[] found = null;
        for (long end = System.currentTimeMillis() + timeoutMs; found == null; waitFor(20)) {
            found = take(web, script -> marker == null || script.contains(marker), marker != null);
            if (found == null && System.currentTimeMillis() > end) return null;
        }
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = (ValueCallback<String>) found[2];
        callback.onReceiveValue(value instanceof String ? JSONObject.quote((String) value) : String.valueOf(value));
        idle();
        return (String) found[1];
    }

    /** The page answers the latest awaiting script (in any WebView) that contains marker with this JSON text. */
    static void answer(String marker, String json) {
        Object[] found = take(null, script -> script.contains(marker), true);
        if (found == null) throw new AssertionError("no script with " + marker);
        @SuppressWarnings("unchecked")
        ValueCallback<String> callback = (ValueCallback<String>) found[2];
        callback.onReceiveValue(JSONObject.quote(json));
    }

    private static Object[] take(WebView web, Predicate<String> match, boolean latest) {
        synchronized (RecordingWebView.SCRIPTS) {
            List<Object[]> pending = RecordingWebView.PENDING;
            for (int i = 0; i < pending.size(); i++) {
                Object[] script = pending.get(latest ? pending.size() - 1 - i : i);
                if ((web == null || script[0] == web) && match.test((String) script[1])) {
                    pending.remove(script);
                    return script;
                }
            }
        }
        return null;
    }

    /**
     * The page's scanner in web answers each scan the app has asked of it so far: the scan starts,
     * and its poll finds it done with this value. Returns how many polls it answered.
     */
    static int answerScans(WebView web, JSONObject value) {
        int polls = 0;
        for (Object[] script; (script = take(web, s -> s.contains(PortalScanner.INVOCATION_SCRIPT)
                || SCAN_POLL.matcher(s).find(), false)) != null; ) {
            @SuppressWarnings("unchecked")
            ValueCallback<String> callback = (ValueCallback<String>) script[2];
            Matcher poll = SCAN_POLL.matcher((String) script[1]);
            if (!poll.find()) {
                callback.onReceiveValue("\"started\"");
                continue;
            }
            callback.onReceiveValue(JSONObject.quote(json("id", poll.group(1), "state", "done", "value", value).toString()));
            polls++;
        }
        return polls;
    }

    /** The page's scanner answers the app's next scan in web (see answerScans); false when none came within timeoutMs. */
    boolean answerScan(WebView web, JSONObject value, long timeoutMs) throws Exception {
        for (long end = System.currentTimeMillis() + timeoutMs; answerScans(web, value) == 0; waitFor(20)) {
            if (System.currentTimeMillis() > end) return false;
        }
        waitFor(100);
        return true;
    }

    /** From now on the page's scanner in web answers every scan with this value (null: the page has no scanner). */
    void scanner(WebView web, JSONObject value) {
        if (value == null) scanners.remove(web);
        else scanners.put(web, value);
    }

    /**
     * The page calls a method of an object the app added to web for its scripts (name
     * "Object.method") with these string arguments; returns what the method returns.
     */
    static Object callBridge(WebView web, String name, List<String> arguments) throws Exception {
        String[] parts = name.split("\\.", 2);
        Object bridge = shadowOf(web).getJavascriptInterface(parts[0]);
        for (Method method : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            if (method.getName().equals(parts[1]) && method.getParameterCount() == arguments.size()
                    && method.isAnnotationPresent(JavascriptInterface.class)) {
                method.setAccessible(true);
                return method.invoke(bridge, arguments.toArray());
            }
        }
        throw new AssertionError("the page has no " + name + " with " + arguments.size() + " arguments");
    }
}
