package ar.com.pelbefen.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;

import androidx.activity.result.ActivityResult;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
    /**
     * Result codes for the event ResultReceiver; eventName maps each to a listener event name, and
     * codes 3 to 5 are also decorated with job data by ManualScanManager.decorateEvent before
     * delivery.
     */
    static final int EVENT_PAGE_STATE = 1;
    static final int EVENT_LOGIN_STATE = 2;
    static final int EVENT_SCAN_PROGRESS = 3;
    static final int EVENT_SCAN_RESULT = 4;
    static final int EVENT_SCAN_FINISHED = 5;
    /**
     * Intent extra key under which a ResultReceiver is handed to other components; open() puts the
     * same literal key on the portal intent.
     */
    static final String EXTRA_EVENT_RECEIVER = "pelbefen_event_receiver";

    /**
     * Points at the plugin instance from the latest load(); handleOnDestroy clears it only if it
     * still points at that instance, and every static helper returns early or does nothing when it
     * is empty.
     */
    private static WeakReference<PortalBrowserPlugin> activePlugin = new WeakReference<>(null);
    /**
     * Handler on the main looper, used to deliver listener notifications, replies and flag resets
     * on the UI thread whatever thread produced them.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * One worker thread, so the account-level operations queued here (owner binding, auto-scan
     * configuration, account switch preparation, session maintenance, catalog and preference
     * updates, presentation queueing, commit acknowledgement, archive state) run one at a time in
     * submission order.
     */
    private static final ExecutorService ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Separate single-thread executors keep scan preparation, control delivery and state reads
     * from waiting behind one another.
     */
    private static final ExecutorService SCAN_PREPARATION_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SCAN_CONTROL_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SCAN_STATE_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * Account-switch stops, holds and auto startup each get their own worker so a slow call in one
     * cannot delay the others.
     */
    private static final ExecutorService ACCOUNT_STOP_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final ExecutorService ACCOUNT_HOLD_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final ExecutorService AUTO_STARTUP_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Zero core threads and at most one worker that dies after 10 seconds idle; the queue holds
     * 128 tasks, and a 129th pending task makes execute throw RejectedExecutionException, which
     * recordManualPreparationCheckpoint turns into a false result.
     */
    private static final ExecutorService PREPARATION_DIAGNOSTIC_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(128));
    /**
     * True while a pending-login check is scheduled or running; the compareAndSet in
     * launchPendingManualLoginIfForeground lets only one check be in flight.
     */
    private static final AtomicBoolean LOGIN_LAUNCH_CHECK_SCHEDULED =
            new AtomicBoolean(false);
    /**
     * Set by calls that arrive while a check is in flight, so finishPendingLoginCheck runs exactly
     * one more check afterwards however many calls were folded into it.
     */
    private static final AtomicBoolean LOGIN_LAUNCH_CHECK_REQUESTED =
            new AtomicBoolean(false);
    /**
     * At most one thread with an unbounded queue, so login lookups run in order and execute never
     * rejects.
     */
    private static final ExecutorService LOGIN_DELIVERY_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L,
                    TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
    /**
     * One worker with an unbounded queue keeps scan events in the order they arrived while their
     * JSON parsing and decoration happen off the main thread.
     */
    private static final ExecutorService SCAN_EVENT_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L,
                    TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
    /**
     * Initial presentation tasks run on an executor with at most one thread and a one-slot queue;
     * the handler passed here ignores the error it receives and only logs the deferred tag.
     */
    private static final CoalescingSerialTaskQueue INITIAL_PRESENTATION =
            new CoalescingSerialTaskQueue(new ThreadPoolExecutor(
                    0, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1)),
                    error -> Log.w("PelbeFenLifecycle",
                            "initial_presentation_deferred"));
    /**
     * Writes chosen diagnostic exports off the main thread, one at a time.
     */
    private static final ExecutorService DIAGNOSTIC_EXPORT_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Serializes export job operations (reconcile, enqueue, list, deliver, retry, resume, cancel)
     * on one thread so they see each other's effects in order.
     */
    private static final ExecutorService EXPORT_CONTROL_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * Last preparation event passed to emitManualPreparation; the Authority reads it to expose a
     * choiceId only when it matches the lease's request, owner and epoch. Volatile because it is
     * written and read from different threads.
     */
    private volatile JSONObject manualPreparationPresentation;
    /**
     * One preparation notice for a document, bound to an owner, account epoch and credential
     * fingerprint. closed is set by endDocumentNotice, endedByCaller only by endManualScanNotice,
     * and preparation holds the foreground lease started in beginManualScanNotice.
     */
    private static final class ManualDocumentNotice {
        final String id;
        final String owner;
        final long epoch;
        final String fingerprint;
        final ManualPreparationCheckpoint checkpoints;
        final String documentId;
        volatile ManualPreparationForegroundService.Lease preparation;
        volatile boolean closed;
        volatile boolean endedByCaller;
        ManualDocumentNotice(String id, String owner, long epoch,
                String fingerprint, String documentId) {
            this.id = id;
            this.owner = owner;
            this.epoch = epoch;
            this.fingerprint = fingerprint;
            this.documentId = documentId;
            // Checkpoints are built from the same identifiers as the notice, so every captured
            // diagnostic event carries the notice, owner, epoch, document and credential it
            // belongs to.
            this.checkpoints = new ManualPreparationCheckpoint(
                    id, owner, epoch, documentId, fingerprint);
        }
    }
    /**
     * Stands for one page load of the web view: the origin token identifies it to the start gate,
     * and notice is its single current notice. Both the field manualDocument and notice are read
     * and written under manualDocumentLock.
     */
    private static final class ManualDocument {
        final ManualScanStartGate.Origin origin =
                new ManualScanStartGate.Origin();
        ManualDocumentNotice notice;
    }
    /**
     * Guards manualDocument and each document's notice field; callers copy both under it and do
     * slower checks outside.
     */
    private final Object manualDocumentLock = new Object();
    /**
     * Replaced with a fresh document on each page start and set to null only by handleOnDestroy,
     * after which every reply through replyToManualDocument is dropped.
     */
    private ManualDocument manualDocument = new ManualDocument();
    /**
     * Every page start retires the current document and installs a new one, so pending starts,
     * notices and replies from the previous page stop matching.
     */
    private final WebViewListener manualDocumentListener =
            new WebViewListener() {
                @Override
                public void onPageStarted(WebView webView) {
                    retireManualDocument(false);
                }
            };
    /**
     * A prepared export artifact waiting for the user's delivery choice. deliveryFinished is
     * flipped once by finishPreparedDelivery, so only the first of save, share, cancel or failure
     * carries on.
     */
    private static final class PendingDocumentExport {
        final File artifact;
        final JSONObject prepared;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
        final String jobId;
        boolean deliveryFinished;
        PendingDocumentExport(File artifact, JSONObject prepared,
                DocumentExportGuard guard,
                DocumentExportReceiptStore.Receipt receipt,
                String jobId) {
            this.artifact = artifact;
            this.prepared = prepared;
            this.guard = guard;
            this.receipt = receipt;
            // A null job id is stored as "" so progress events and map keys never carry null.
            this.jobId = jobId == null ? "" : jobId;
        }
    }

    /**
     * Keyed by the call's callback id; holds exports whose save-as picker is open until
     * savePreparedExportResult or finishPreparedDelivery removes them.
     */
    private final Map<String, PendingDocumentExport> pendingDocumentExports =
            new ConcurrentHashMap<>();
    /**
     * Tracks the account-switch hold across begin, release and destroy, each stamped with
     * SystemClock.elapsedRealtime.
     */
    private final AccountSwitchLifetime accountSwitchHold = new AccountSwitchLifetime();
    /**
     * A request waiting for export consent; the origin activity is held weakly so a closed screen
     * is not kept alive, and dialog and consent are filled in later by withExportConsent on the
     * main thread.
     */
    private static final class PendingExportPreparation {
        final PluginCall call;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
        final WeakReference<Activity> activity;
        AlertDialog dialog;
        DocumentExportConsentGate consent;
        PendingExportPreparation(
                PluginCall call, DocumentExportGuard guard,
                DocumentExportReceiptStore.Receipt receipt,
                Activity activity) {
            this.call = call;
            this.guard = guard;
            this.receipt = receipt;
            this.activity = new WeakReference<>(activity);
        }
    }

    /**
     * Keyed by the call's jobId; putIfAbsent in withExportConsent rejects a second request with
     * the same jobId while the first is pending, including two requests that both carry an empty
     * jobId.
     */
    private final Map<String, PendingExportPreparation> pendingExportPreparations =
            new ConcurrentHashMap<>();
    /**
     * A save-as picker started from a movement panel activity with its own request code, so its
     * result reaches handleMovementPanelActivityResult instead of a bridge callback.
     */
    private static final class PanelSave {
        final WeakReference<Activity> activity;
        final PluginCall call;
        PanelSave(Activity activity, PluginCall call) {
            this.activity = new WeakReference<>(activity);
            this.call = call;
        }
    }
    /**
     * Request code to panel save; entries are removed when the result arrives, when the launch
     * throws, or when finishPreparedDelivery runs for the same call.
     */
    private final Map<Integer, PanelSave> pendingPanelSaves = new ConcurrentHashMap<>();
    /**
     * A delivery dialog shown over a movement panel activity, kept so it can be dismissed and
     * canceled when that activity goes away.
     */
    private static final class PanelDelivery {
        final PluginCall call;
        final PendingDocumentExport pending;
        final AlertDialog dialog;
        PanelDelivery(PluginCall call,
                PendingDocumentExport pending, AlertDialog dialog) {
            this.call = call;
            this.pending = pending;
            this.dialog = dialog;
        }
    }
    /**
     * Holds panel deliveries by callback id and owning activity; remove drops one by id, takeOwned
     * hands over all entries of a closing activity.
     */
    private final MovementPanelDeliveryRegistry<Activity, PanelDelivery>
            panelDeliveries = new MovementPanelDeliveryRegistry<>();
    /**
     * Next request code for a panel save; startSaveAs advances it through 47000..47999 and wraps
     * back to 47000.
     */
    private int nextPanelSaveCode = 47_000;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4401;
    /**
     * Activity that received the current notification permission request; forwarded results from
     * other activities are ignored by comparing against it.
     */
    private WeakReference<Activity> notificationPermissionActivity =
            new WeakReference<>(null);
    /**
     * Keyed by callback id; the busy check in exportAndroidDiagnostics keeps at most one entry at
     * a time.
     */
    private final Map<String, AndroidDiagnosticExport>
            pendingDiagnosticExports = new ConcurrentHashMap<>();
    /**
     * Other components send scan and page events here; the JSON text is read from the "payload"
     * key, and a missing bundle or key becomes "{}" before queueing.
     */
    private final ResultReceiver eventReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String payload = resultData == null
                    ? "{}"
                    : resultData.getString("payload", "{}");
            queueScanEvent(resultCode, payload);
        }
    };

    /**
     * Unknown codes map to an empty name and are dropped; known ones are parsed and, for progress,
     * result and finished, decorated on SCAN_EVENT_EXECUTOR, then delivered on the main thread.
     */
    private void queueScanEvent(int resultCode, String rawPayload) {
        String eventName = eventName(resultCode);
        if (eventName.isEmpty()) return;
        // The application context is taken on the calling thread because the lambda runs later on
        // the worker.
        android.content.Context appContext =
                getContext().getApplicationContext();
        SCAN_EVENT_EXECUTOR.execute(() -> {
            // Only scan progress, result and finished events are decorated, and the same flag is
            // passed as notifyListeners' retain flag, so these stay queued for a listener that
            // subscribes later while page and login state do not.
            boolean shouldMirror = resultCode == EVENT_SCAN_PROGRESS
                    || resultCode == EVENT_SCAN_RESULT
                    || resultCode == EVENT_SCAN_FINISHED;
            final JSObject event;
            try {
                JSONObject raw = new JSONObject(rawPayload);
                event = js(shouldMirror
                        ? ManualScanManager.decorateEvent(
                                appContext,
                                raw.optString("jobId", ""), raw)
                        : raw);
            } catch (Exception error) {
                // When parsing or decoration throws, listeners get only a fixed error message
                // under "error", not the invalid payload, and that event is not retained.
                JSObject sanitized = new JSObject();
                sanitized.put(
                        "error",
                        "La app recibio un evento judicial invalido.");
                MAIN_HANDLER.post(() -> {
                    // The active plugin is read when the post runs, so the event reaches whichever
                    // plugin is active then, or nobody if none is.
                    PortalBrowserPlugin plugin =
                            activePlugin.get();
                    if (plugin != null) {
                        plugin.notifyListeners(
                                eventName, sanitized, false);
                    }
                });
                return;
            }
            MAIN_HANDLER.post(() -> {
                PortalBrowserPlugin plugin = activePlugin.get();
                if (plugin != null) {
                    plugin.notifyListeners(
                            eventName, event, shouldMirror);
                }
            });
        });
    }

    @Override
    public void load() {
        // Registers this instance as the target of every static emitter and of
        // currentEventReceiver.
        activePlugin = new WeakReference<>(this);
        // Hooks page starts so each new page retires the previous manual document.
        getBridge().addWebViewListener(manualDocumentListener);
        android.content.Context appContext =
                getContext().getApplicationContext();
        // State reads happen off the main thread; load returns without waiting for them.
        queueInitialPresentation(appContext);
        // A login left waiting while the app was away is launched once the activity is focused.
        launchPendingManualLoginIfForeground();
        // Export jobs are reconciled with the current owner on the export executor, after any
        // export operation already queued there.
        EXPORT_CONTROL_EXECUTOR.execute(() ->
                DocumentExportJobs.reconcileOwner(appContext));
    }

    private void queueInitialPresentation(
            android.content.Context appContext) {
        // A weak reference keeps the queued task from holding a destroyed plugin alive.
        WeakReference<PortalBrowserPlugin> ownerReference =
                new WeakReference<>(this);
        INITIAL_PRESENTATION.submit(() -> {
            try {
                PelbeFenNotificationStore.ensureChannels(appContext);
                AutoScanManager.SessionBinding owner =
                        AutoScanManager.activeSessionBindingSnapshot(
                                appContext, false);
                // No active session means there is nothing to present.
                if (owner == null) return;
                JSONObject state =
                        AutoScanManager.getPresentationState(appContext);
                JSONObject notifications =
                        PelbeFenNotificationStore.get(appContext);
                // The stored presentation must belong to the current owner, and the binding must
                // still match its epoch, before anything is sent.
                if (!owner.ownerKey.equals(state.optString("ownerBinding"))
                        || !AutoScanManager.sessionBindingMatchesSnapshot(
                                appContext,
                                owner.ownerKey,
                                owner.accountEpoch,
                                false)) {
                    return;
                }
                notifications.put("ownerBinding", owner.ownerKey);
                // The owner, epoch and transition state are checked again on the main thread
                // because the account may have changed while the state was being read; only then
                // are both retained events sent.
                MAIN_HANDLER.post(() -> {
                    PortalBrowserPlugin plugin =
                            ownerReference.get();
                    if (plugin == null
                            || activePlugin.get() != plugin
                            || !owner.ownerKey.equals(
                                    AutoScanManager
                                            .activeOwnerKeySnapshot(
                                                    appContext))
                            || owner.accountEpoch
                                    != AutoScanManager
                                            .activeSessionEpochSnapshot(
                                                    appContext)
                            || AutoScanManager
                                    .sessionTransitionActiveSnapshot(
                                            appContext)) {
                        return;
                    }
                    plugin.notifyListeners(
                            "autoScanState",
                            js(state), true);
                    plugin.notifyListeners(
                            "notificationsChanged",
                            js(notifications), true);
                });
            } catch (Exception ignored) {
                Log.w("PelbeFenLifecycle",
                        "initial_presentation_unavailable");
            }
        });
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        if (intent == null) return;
        String action = intent.getStringExtra("pelbefen_launch_action");
        // An intent without a launch action is left to the default handling only.
        if (action == null || action.trim().isEmpty()) return;
        String owner = intent.getStringExtra("pelbefen_owner_binding");
        String notificationId = intent.getStringExtra("pelbefen_notification_id");
        String eventId = intent.getStringExtra("pelbefen_agenda_event_id");
        String caseId = intent.getStringExtra("pelbefen_agenda_case_id");
        // The launch extras are removed after reading so the same intent cannot trigger the action
        // again when it is delivered again.
        intent.removeExtra("pelbefen_launch_action");
        intent.removeExtra("pelbefen_owner_binding");
        intent.removeExtra("pelbefen_notification_id");
        intent.removeExtra("pelbefen_agenda_event_id");
        intent.removeExtra("pelbefen_agenda_case_id");
        // Agenda actions are dropped unless they name the active owner and the reminder still
        // exists; other actions pass through without an owner check.
        if ("agenda".equalsIgnoreCase(action)) {
            String active = AutoScanManager.activeOwnerKeySnapshot(getContext());
            if (owner == null || owner.isEmpty() || !owner.equals(active)
                    || !PelbeFenNotificationStore.hasAgendaReminder(
                            getContext(), notificationId)) return;
        }
        JSObject event = new JSObject();
        event.put("action", action);
        event.put("ownerBinding", owner);
        event.put("notificationId", notificationId);
        event.put("eventId", eventId);
        event.put("caseId", caseId);
        // Retained so a listener that subscribes after the app opens still receives the launch
        // action.
        notifyListeners("launchAction", event, true);
    }

    /**
     * Returns null when no plugin is active, so callers must fall back to their own receiver.
     */
    static ResultReceiver currentEventReceiver() {
        PortalBrowserPlugin plugin = activePlugin.get();
        return plugin == null ? null : plugin.eventReceiver;
    }

    /**
     * Prefers the plugin's own activity when it is alive and has window focus, otherwise asks the
     * bridge host for its foreground activity.
     */
    static android.app.Activity foregroundOriginActivity() {
        PortalBrowserPlugin plugin = activePlugin.get();
        android.app.Activity activity = plugin == null
                ? null
                : plugin.getActivity();
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.hasWindowFocus()) {
            return activity;
        }
        return ManualPreparationBridgeHost.foregroundActivity();
    }

    /**
     * Stores the event for later Authority.presentation calls, updates the preparation notice,
     * then sends a non-retained listener event; with no active plugin nothing happens.
     */
    static void emitManualPreparation(JSONObject event) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin != null) {
            plugin.manualPreparationPresentation = event;
            ManualScanNotice.preparation(plugin.getContext(), event);
            plugin.notifyListeners(
                    "manualScanPreparation", js(event), false);
        }
    }

    /**
     * Returns false when no plugin is active so the caller knows the action was not delivered.
     */
    static boolean emitMovementPanelAction(JSONObject event) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return false;
        plugin.notifyListeners(
                "movementPanelAction", js(event), false);
        return true;
    }

    /**
     * The active plugin's receiver replaces the one given, which is only a fallback; with neither,
     * the event is dropped. A null event is sent as "{}".
     */
    static void emitScanEvent(
            ResultReceiver receiver, int resultCode, JSONObject event) {
        ResultReceiver current = currentEventReceiver();
        if (current != null) receiver = current;
        if (receiver == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("payload", event == null ? "{}" : event.toString());
        receiver.send(resultCode, data);
    }

    /**
     * While the interactive presentation is mounted nothing is sent and false is returned;
     * otherwise the payload goes out as a scan-finished event.
     */
    static boolean emitNonInteractiveLoginTerminal(
            ResultReceiver receiver,
            boolean interactivePresentationMounted,
            JSONObject payload) {
        if (interactivePresentationMounted) return false;
        emitScanEvent(receiver, EVENT_SCAN_FINISHED, payload);
        return true;
    }

    /**
     * Coalesces calls: only one check is in flight, and calls that arrive meanwhile set a flag
     * that triggers one follow-up check.
     */
    static void launchPendingManualLoginIfForeground() {
        if (!LOGIN_LAUNCH_CHECK_SCHEDULED.compareAndSet(false, true)) {
            LOGIN_LAUNCH_CHECK_REQUESTED.set(true);
            return;
        }
        // Waits 280 ms before checking, then requires the plugin's activity to be focused.
        MAIN_HANDLER.postDelayed(() -> {
            PortalBrowserPlugin plugin = activePlugin.get();
            android.app.Activity activity = plugin == null
                    ? null
                    : plugin.getActivity();
            if (!pendingLoginActivityCurrent(plugin, activity)) {
                finishPendingLoginCheck();
                return;
            }
            android.content.Context appContext =
                    plugin.getContext().getApplicationContext();
            WeakReference<PortalBrowserPlugin> pluginReference =
                    new WeakReference<>(plugin);
            WeakReference<android.app.Activity> activityReference =
                    new WeakReference<>(activity);
            // The pending-login lookup runs off the main thread; a lookup failure counts as
            // nothing pending.
            LOGIN_DELIVERY_EXECUTOR.execute(() -> {
                boolean pending;
                try {
                    pending = ManualScanManager.hasPendingInteractiveLogin(appContext);
                } catch (Exception error) {
                    pending = false;
                }
                boolean hasPendingLogin = pending;
                // Back on the main thread, the plugin and activity are checked again because focus
                // or the active plugin may have changed during the lookup.
                MAIN_HANDLER.post(() -> {
                    try {
                        PortalBrowserPlugin livePlugin = pluginReference.get();
                        android.app.Activity liveActivity = activityReference.get();
                        if (!hasPendingLogin || !pendingLoginActivityCurrent(livePlugin, liveActivity)) {
                            return;
                        }
                        // Takes the pending login; both jobId and source are needed, and a missing
                        // one ends the check without launching.
                        JSONObject pendingLogin = ManualScanManager.takePendingLogin(appContext, true);
                        String jobId = pendingLogin.optString("jobId", "");
                        String source = pendingLogin.optString("source", "");
                        if (jobId.isEmpty() || source.isEmpty()) {
                            return;
                        }
                        PelbeFenNotificationStore.dismissLoginRequired(
                                appContext, source, jobId);
                        // If the login screen cannot be launched, the manual job is paused instead
                        // of being left waiting.
                        if (!PortalLoginLauncher.launch(
                                liveActivity, jobId, source,
                                livePlugin.eventReceiver)) {
                            ManualScanManager.pause(appContext, jobId);
                        }
                    } finally {
                        // Runs on every path from here, including early returns, so the scheduled
                        // flag is always released.
                        finishPendingLoginCheck();
                    }
                });
            });
        }, 280L);
    }

    private static boolean pendingLoginActivityCurrent(
            PortalBrowserPlugin plugin, android.app.Activity activity) {
        // True only when the plugin is still the active one, the activity is still the plugin's
        // current activity, and it is alive and has window focus.
        return plugin != null
                && activePlugin.get() == plugin
                && plugin.getActivity() == activity
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.hasWindowFocus();
    }

    private static void finishPendingLoginCheck() {
        // The reset is posted to the main thread so it runs after the current task; if calls
        // arrived during the check, exactly one new check starts.
        MAIN_HANDLER.post(() -> {
            LOGIN_LAUNCH_CHECK_SCHEDULED.set(false);
            if (LOGIN_LAUNCH_CHECK_REQUESTED.getAndSet(false)) {
                launchPendingManualLoginIfForeground();
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // The hold is destroyed and the foreground authority for this bridge is dropped before the
        // document is retired.
        accountSwitchHold.destroy(SystemClock.elapsedRealtime());
        AccountSwitchForegroundService.destroyAuthority(getBridge());
        // Retiring with destroying true sets manualDocument to null, so later replies are dropped
        // and later retire calls do nothing.
        retireManualDocument(true);
        // Pending export consents are canceled so their calls resolve as canceled instead of
        // waiting on a dead activity.
        for (PendingExportPreparation active :
                pendingExportPreparations.values()) {
            cancelExportPreparation(active);
        }
        // Cleared only if no newer plugin has already replaced this one.
        if (activePlugin.get() == this) {
            activePlugin.clear();
        }
        super.handleOnDestroy();
    }

    private void retireManualDocument(boolean destroying) {
        ManualDocument document;
        ManualDocumentNotice notice;
        // The swap happens under the lock so no reader sees the old document after it is retired;
        // with destroying true no replacement is installed.
        synchronized (manualDocumentLock) {
            document = manualDocument;
            notice = document == null ? null : document.notice;
            manualDocument = document == null || destroying
                    ? null : new ManualDocument();
        }
        if (document == null) return;
        // Closing the document's origin returns its start reservation, if any, so an abandoned
        // preflight can be closed.
        ManualScanStartGate.Reservation origin =
                ManualScanManager.closePreparationOrigin(
                        document.origin);
        // Preflight close failures are ignored so the notice below is still ended.
        try {
            ManualScanManager.closeAbandonedPreflight(origin);
        } catch (RuntimeException ignored) {
        }
        endDocumentNotice(notice);
    }

    private void endDocumentNotice(ManualDocumentNotice notice) {
        if (notice == null) return;
        // Marked closed first, which makes manualNoticeStillCurrent false for this notice before
        // any cleanup runs.
        notice.closed = true;
        ManualPreparationForegroundService.Lease lease =
                notice.preparation;
        // The foreground lease is closed only when nothing is bound to it.
        if (lease != null) lease.closeIfUnbound();
        try {
            // Ends the notification only if every identifier matches exactly; failures are ignored
            // so the bridge host is still told.
            ManualScanNotice.endPreparationExact(getContext(),
                    notice.id, notice.owner, notice.epoch,
                    notice.fingerprint, notice.documentId);
        } catch (RuntimeException ignored) {
        }
        ManualPreparationBridgeHost.noticeFinished();
    }

    /**
     * Returns an Authority only for the active plugin's own bridge, when the current notice has a
     * lease that is still current and can keep the foreground; otherwise null.
     */
    static ManualPreparationBridgeHost.Authority
            retainedPreparationAuthority(Bridge bridge) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null || plugin.getBridge() != bridge) {
            return null;
        }
        ManualDocument document;
        ManualDocumentNotice notice;
        synchronized (plugin.manualDocumentLock) {
            document = plugin.manualDocument;
            notice = document == null ? null : document.notice;
        }
        ManualPreparationForegroundService.Lease lease =
                notice == null ? null : notice.preparation;
        if (lease == null
                || !plugin.manualNoticeStillCurrent(document, notice)
                || !lease.retainableForeground()) {
            return null;
        }
        android.content.Context appContext =
                plugin.getContext().getApplicationContext();
        // The Authority captures this exact document, notice and lease, so every answer refers to
        // them even after a newer document exists.
        return new ManualPreparationBridgeHost.Authority() {
            @Override
            public boolean current() {
                // Current only while the same document and notice are installed, the binding still
                // matches the notice's owner and epoch, and the credential fingerprint is
                // unchanged.
                ManualDocument currentDocument;
                ManualDocumentNotice currentNotice;
                synchronized (plugin.manualDocumentLock) {
                    currentDocument = plugin.manualDocument;
                    currentNotice = currentDocument == null
                            ? null : currentDocument.notice;
                }
                return currentDocument == document
                        && currentNotice == notice
                        && AutoScanManager.sessionBindingMatchesSnapshot(
                                appContext, notice.owner, notice.epoch,
                                false)
                        && notice.fingerprint.equals(
                                NativeLicenseGate.credentialFingerprint(
                                        appContext));
            }

            @Override
            public boolean finished() {
                return notice.endedByCaller;
            }

            @Override
            public boolean foregroundHeld() {
                return lease.retainableForeground();
            }

            @Override
            public long deadline() {
                return lease.bridgeRetentionDeadline();
            }

            @Override
            public void cancel() {
                // Cancels through the lease's lifetime with the lease's own token, so an unrelated
                // later lease is not affected.
                lease.lifetime.cancel(lease.token);
            }

            @Override
            public boolean owns(
                    ManualPreparationForegroundService.Lease value) {
                return value == lease;
            }

            @Override
            public void stop() {
                plugin.stopAdmittedPreparation(
                        document, notice, lease);
            }

            @Override
            public JSONObject presentation() {
                // Always returns phase, source and cancelable; choiceId is added only when the
                // last preparation event matches this lease's reservation request id, the notice's
                // owner and epoch, and the lease is in the collaborator-choice phase. Errors leave
                // a partial object.
                JSONObject value = new JSONObject();
                try {
                    value.put("phase", lease.displayPhase)
                            .put("source", lease.displaySource)
                            .put("cancelable", lease.presentationActive());
                    JSONObject presentation =
                            plugin.manualPreparationPresentation;
                    ManualScanStartGate.Reservation origin =
                            lease.reservation;
                    if (presentation != null && origin != null
                            && origin.requestId.equals(
                                    presentation.optString(
                                            "startRequestId"))
                            && notice.owner.equals(
                                    presentation.optString(
                                            "ownerBinding"))
                            && notice.epoch
                                    == presentation.optLong(
                                            "accountEpoch")
                            && "collaborator-choice".equals(
                                    lease.displayPhase)) {
                        value.put("choiceId", presentation.optString(
                                "choiceId"));
                    }
                } catch (Exception ignored) {
                }
                return value;
            }

            // Accepts a choice only if the Authority is current and not finished, the lease has a
            // reservation and an active presentation, and the choice id and source match what
            // presentation() exposes; only then is the cooperation choice forwarded.
            @Override
            public boolean choose(String choiceId, String source,
                    String body) {
                ManualScanStartGate.Reservation origin =
                        lease.reservation;
                JSONObject presentation = presentation();
                return current()
                        && !finished()
                        && origin != null
                        && lease.presentationActive()
                        && !choiceId.isEmpty()
                        && choiceId.equals(
                                presentation.optString("choiceId"))
                        && source.equals(
                                presentation.optString("source"))
                        && ManualScanPreflight.chooseCooperation(
                                origin.requestId, notice.owner,
                                notice.epoch, source, choiceId, body);
            }

        };
    }

  /**
   * Reads the current document and notice under the lock and stops only when the given lease is
   * that notice's lease.
   */
  static boolean stopPreparationFromNotification(ManualPreparationForegroundService.Lease lease) {
    PortalBrowserPlugin plugin = activePlugin.get();
    if (plugin == null) return false;
    ManualDocument document;
    ManualDocumentNotice notice;
    synchronized (plugin.manualDocumentLock) {
      document = plugin.manualDocument;
      notice = document == null ? null : document.notice;
    }
    return plugin.stopAdmittedPreparation(document, notice, lease);
  }

  private boolean stopAdmittedPreparation(
    ManualDocument document,
    ManualDocumentNotice notice,
    ManualPreparationForegroundService.Lease lease
  ) {
    // Returns false unless the lease belongs to the current notice and that notice is still
    // current.
    if (notice == null || notice.preparation != lease || !manualNoticeStillCurrent(document, notice)) {
      return false;
    }
    ManualScanStartGate.Reservation start = lease.reservation;
    // A reservation already handed off to a running scan is not canceled; a failed cancel also
    // returns false.
    if ((start != null && start.handedOff) || !lease.lifetime.cancel(lease.token)) return false;
    // Read again after the cancel because the reservation may have been handed off in between; in
    // that case true is returned without announcing a cancel.
    start = lease.reservation;
    if (start != null && start.handedOff) return true;
    try {
      // The canceled event carries the notice identifiers, and startRequestId falls back to the
      // notice id when no reservation exists yet.
      notifyListeners(
        "manualScanPreparation",
        js(
          new JSONObject()
            .put("phase", "canceled")
            .put("retainedBridgeStop", true)
            .put("ownerBinding", notice.owner)
            .put("accountEpoch", notice.epoch)
            .put("documentId", notice.documentId)
            .put("noticeId", notice.id)
            .put("startRequestId", start == null ? notice.id : start.requestId)
        ),
        false
      );
    } catch (Exception ignored) {
      // Cancellation already happened; the notification is best-effort.
    }
    return true;
  }

  /**
   * Posted to the main thread and run only while the given document is still installed; after a
   * page start or destroy the reply is dropped and the call is left unanswered.
   */
  private void replyToManualDocument(ManualDocument document, Runnable deliver) {
    MAIN_HANDLER.post(() -> {
      synchronized (manualDocumentLock) {
        if (document == null || manualDocument != document) return;
      }
      deliver.run();
    });
  }

  @PluginMethod
  public void openAppUpdate(PluginCall call) {
    Activity activity = getActivity();
    // A finishing or destroyed activity cannot start the browser intent.
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      call.reject("Volve a abrir PelbeFen para actualizar.");
      return;
    }
    // Started on the UI thread; the call resolves with opened true once startActivity returns, or
    // is rejected if it throws.
    activity.runOnUiThread(() -> {
      try {
        Intent intent = new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://app-downloads.example/downloads/app-android-latest.apk")
        ).addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(intent);
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
      } catch (Exception openError) {
        call.reject("No pude abrir la descarga de PelbeFen.", openError);
      }
    });
  }

  @PluginMethod
  public void openPublicPage(PluginCall call) {
    String page = call.getString("page", "");
    // A page with no initial URL in the public account policy is rejected before any activity is
    // touched.
    if (PublicAccountPolicy.initialUrl(page).isEmpty()) {
      call.reject("La pagina de PelbeFen no esta disponible.");
      return;
    }

    Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      call.reject("Volve a abrir PelbeFen para continuar.");
      return;
    }

    // The device id is forwarded only for the register page; every other page gets an empty
    // string.
    Intent intent = new Intent(activity, PublicAccountActivity.class)
      .putExtra("pelbefen_public_page", page)
      .putExtra(
        "pelbefen_public_device_id",
        "register".equals(page) ? call.getString("deviceId", "") : ""
      );
    // The result comes back in publicPageClosed.
    startActivityForResult(call, intent, "publicPageClosed");
  }

  @ActivityCallback
  private void publicPageClosed(PluginCall call, ActivityResult result) {
    // A missing call means the bridge no longer holds the request, so nothing can be answered.
    if (call == null) return;

    // Resolves with opened, closed and page whatever the result code.
    JSObject response = new JSObject();
    response.put("opened", true);
    response.put("closed", true);
    response.put("page", call.getString("page", ""));

    Intent data = result.getData();
    // Registration data is read only for an OK result when both the request and the returned
    // intent name the register page.
    if (
      result.getResultCode() == Activity.RESULT_OK &&
      "register".equals(call.getString("page", "")) &&
      data != null &&
      "register".equals(data.getStringExtra("pelbefen_public_page"))
    ) {
      String token = data.getStringExtra("pelbefen_registration_token");
      String userId = data.getStringExtra("pelbefen_registration_user");
      // Both token and user id are required; a trial notice is added only when non-empty and
      // accepted by the handoff check.
      if (token != null && userId != null) {
        JSObject registration = new JSObject().put("token", token).put("userId", userId);
        String trialNotice = data.getStringExtra("pelbefen_registration_trial_notice");
        if (
          trialNotice != null &&
          !trialNotice.isEmpty() &&
          PublicRegistrationHandoff.validTrialNotice(trialNotice)
        ) {
          registration.put("trialNotice", trialNotice);
        }
        response.put("registration", registration);
        // The credentials are removed from the result intent once copied into the response.
        data.removeExtra("pelbefen_registration_token");
        data.removeExtra("pelbefen_registration_user");
        data.removeExtra("pelbefen_registration_trial_notice");
      }
    }
    call.resolve(response);
  }

  @PluginMethod
  public void configureLicensePresentation(PluginCall call) {
    String ownerBinding = call.getString("ownerBinding", "");
    // PluginCall.getLong answers only a Long; a small epoch arrives as an Integer.
    long accountEpoch = call.getData().optLong("accountEpoch", -1L);
    // checkedAt defaults to 0 when absent.
    long checkedAt = call.getLong("checkedAt", 0L);
    JSONObject denials = call.getObject("denials", new JSObject());
    // A one-element array lets the lambda record its result; it stays false when the binding no
    // longer matches and the lambda is not run.
    boolean[] remembered = new boolean[]{false};
    AutoScanManager.runIfSessionBindingCurrent(
      getContext(),
      ownerBinding,
      accountEpoch,
      false,
      () -> remembered[0] = NativeLicensePresentation.remember(
        ownerBinding,
        accountEpoch,
        checkedAt,
        denials,
        System.currentTimeMillis()
      )
    );
    call.resolve(new JSObject().put("remembered", remembered[0]));
  }

  @PluginMethod
  public void open(PluginCall call) {
    String urlString = call.getString("url", "");
    // A PJN reference lookup replaces the given URL with the portal's initial URL for the first
    // requested scope, except for movement-purpose opens.
    boolean pjnReference =
      "pjn".equals(call.getString("source", "")) &&
      PortalImportPjnReference.requiresLookup(call.getData()) &&
      !"movement".equals(call.getString("purpose", ""));
    if (pjnReference) {
      urlString = PortalImportPolicy.initialUrl(
        "pjn",
        PortalImportPjnReference.scopes(call.getData()).optString(0)
      );
    }
    Uri uri = Uri.parse(urlString);
    // The URL must belong to an allowed portal before any session or job work is done.
    if (!PortalPolicy.isAllowedHttpUri(uri)) {
      call.reject("El enlace no pertenece a un portal judicial permitido.");
      return;
    }
    AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    if (binding == null) {
      call.reject("La cuenta esta cambiando o no hay una sesion de PelbeFen activa.");
      return;
    }

    String caseId = call.getString("caseId", "");
    String purpose = call.getString("purpose", "portal");
    // Source is lowercased with Locale.ROOT; when blank it is derived from the URL.
    String source = call.getString("source", "").trim().toLowerCase(Locale.ROOT);
    if (source.trim().isEmpty()) source = PortalPolicy.sourceForUri(uri);
    // A login open is one with no case id, no movement purpose, and a MEV login URL; it lets the
    // remembered entry URL differ from a case URL.
    boolean loginOpen = caseId.trim().isEmpty() && !"movement".equalsIgnoreCase(purpose) && PortalPolicy.isMevLoginUri(uri);
    // The preferred entry URL may differ from the requested one, so it is validated again below.
    uri = Uri.parse(CourtSessionManager.preferredPortalEntryUrl(getContext(), source, urlString, loginOpen));
    if (!PortalPolicy.isAllowedHttpUri(uri)) {
      call.reject("El acceso judicial recordado ya no es valido.");
      return;
    }
    // A random session id links the portal activity, the manual session job and the returned
    // result.
    String sessionId = UUID.randomUUID().toString();
    try {
      // A manual session job is created only when the binding has a non-empty owner key; a store
      // failure rejects the open.
      if (!binding.ownerKey.isEmpty()) {
        ScanResultStore.createManualSessionJob(getContext(), "manual-" + sessionId);
      }
    } catch (Exception storeError) {
      call.reject("No pude vincular el navegador con la cuenta activa.", storeError);
      return;
    }

    Intent intent = new Intent(getContext(), PortalActivity.class);
    intent.putExtra("portal_account_owner", binding.ownerKey);
    intent.putExtra("portal_account_epoch", binding.accountEpoch);
    intent.putExtra("portal_url", uri.toString());
    if (pjnReference) {
      intent.putExtra("portal_pjn_reference_json", PortalImportPjnReference.from(call.getData()).toString());
      intent.putExtra("portal_pjn_scopes_json", PortalImportPjnReference.scopes(call.getData()).toString());
    }
    intent.putExtra("portal_title", call.getString("title", "Portal judicial"));
    intent.putExtra("portal_case_id", caseId);
    intent.putExtra("portal_ephemeral_export", call.getBoolean("ephemeralExport", false));
    intent.putExtra("portal_case_number", call.getString("caseNumber", ""));
    intent.putExtra("portal_source", source);
    intent.putExtra("portal_purpose", purpose);
    // The auto-login intent is issued for this owner, epoch and source, so it cannot be reused for
    // another account.
    intent.putExtra(
      "court_account_user_intent",
      CourtAutoLoginOpenIntent.issue(
        binding.ownerKey,
        binding.accountEpoch,
        source
      )
    );
    intent.putExtra("portal_allow_historical", Boolean.TRUE.equals(call.getBoolean("allowHistorical", false)));
    intent.putExtra("portal_historical_on_demand", Boolean.TRUE.equals(call.getBoolean("historicalOnDemand", false)));
    intent.putExtra("portal_session_id", sessionId);
    // An empty id means no movement context was stored, and the movement extras are left off.
    String movementContextId = createMovementContext(call, uri, binding);
    if (!movementContextId.isEmpty()) {
      MovementPanelSessionStore.Session movementSession = MovementPanelSessionStore.get(movementContextId);
      intent.putExtra("portal_movement_context_id", movementContextId);
      intent.putExtra("portal_active_movement_id", movementSession != null ? movementSession.activeIdentity : "");
    }
    intent.putExtra("pelbefen_event_receiver", eventReceiver);
    // The binding is checked again just before launching because the extras above were built from
    // the earlier snapshot.
    if (
      !AutoScanManager.sessionBindingMatchesSnapshot(
        getContext(),
        binding.ownerKey,
        binding.accountEpoch,
        false
      )
    ) {
      call.reject("La cuenta cambio antes de abrir el portal judicial.");
      return;
    }
    getActivity().startActivity(intent);

    JSObject result = new JSObject();
    result.put("opened", true);
    result.put("sessionId", sessionId);
    call.resolve(result);
  }

  /**
   * Returns the stored context id, or "" when there are no movements, no binding, or any step
   * throws.
   */
  private String createMovementContext(PluginCall call, Uri uri, AutoScanManager.SessionBinding binding) {
    try {
      JSONObject context = call.getObject("movementContext", new JSObject());
      JSONArray movements = context.optJSONArray("movements");
      JSONObject movement = call.getObject("movement", new JSObject());
      // A single movement is used as a one-item list when the context has none.
      if ((movements == null || movements.length() == 0) && movement.length() > 0) {
        movements = new JSONArray().put(movement);
      }
      if (movements == null || movements.length() == 0) return "";

      // Each field takes the first non-blank candidate from the context, then the call, then (for
      // source) the URL.
      String title = firstNonEmpty(
        context.optString("caseTitle"),
        context.optString("title"),
        call.getString("caseTitle", ""),
        call.getString("title", ""));
      String source = firstNonEmpty(
        context.optString("source"),
        call.getString("source", ""),
        PortalPolicy.sourceForUri(uri));
      String caseUrl = firstNonEmpty(
        context.optString("caseUrl"),
        context.optString("url"),
        call.getString("caseUrl", ""));
      // The explicit movement defines the active identity; otherwise the hint is matched against
      // each candidate's id, key or movementKey, and the first match wins.
      String activeIdentity = movement.length() > 0 ? MovementPanelView.identity(movement) : "";
      String activeHint = firstNonEmpty(
        context.optString("activeMovementId"),
        context.optString("activeMovementKey"),
        call.getString("movementKey", ""));
      if (activeIdentity.isEmpty() && !activeHint.isEmpty()) {
        for (int index = 0; index < movements.length(); index++) {
          JSONObject candidate = movements.optJSONObject(index);
          if (candidate == null) continue;
          if (activeHint.equals(candidate.optString("id"))
              || activeHint.equals(candidate.optString("key"))
              || activeHint.equals(candidate.optString("movementKey"))) {
            activeIdentity = MovementPanelView.identity(candidate);
            break;
          }
        }
      }
      if (binding == null) return "";
      return MovementPanelSessionStore.putBound(
        firstNonEmpty(context.optString("caseId"), call.getString("caseId", "")),
        binding.ownerKey,
        binding.accountEpoch,
        title,
        source,
        caseUrl,
        movements,
        activeIdentity);
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Returns the first non-blank value trimmed, or "" when all are blank or null; for ("", "  Caso
   * ", "x") it returns "Caso".
   */
  private String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) return value.trim();
    }
    return "";
  }

  @PluginMethod
  public void beginManualScanNotice(PluginCall call) {
    // Defaults give ok false, an empty documentId and epoch -1 when the request does not match the
    // current owner or notice id.
    String documentId = "";
    String rejectionStage = "notice-visibility";
    boolean ok = false;
    // Foreground is computed outside the lock; the origin window must be visible and the
    // application in the foreground.
    boolean foreground = manualPreparationOriginVisible() && PelbeFenApplication.isAppInForeground();
    ManualDocument document;
    AutoScanManager.SessionBinding expectedBinding;
    String rejection;
    ManualDocumentNotice started;
    long accountEpoch;
    ManualDocumentNotice current;
    synchronized (manualDocumentLock) {
      document = manualDocument;
      expectedBinding = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
      String ownerBinding = call.getString("ownerBinding", "");
      String noticeId = call.getString("noticeId", "");
      current = document == null ? null : document.notice;
      // A background request is rejected with the foreground-denied code.
      if (!foreground) {
        rejection = "scan_preparation_foreground_denied";
        started = null;
        accountEpoch = -1L;
      } else if (
        document != null &&
        expectedBinding != null &&
        expectedBinding.ownerKey.equals(ownerBinding) &&
        ScanAssistWakePolicy.uuid(noticeId)
      ) {
        String fingerprint = NativeLicenseGate.credentialFingerprint(getContext());
        if (
          current != null &&
          !current.closed &&
          !current.id.equals(noticeId) &&
          current.owner.equals(ownerBinding) &&
          current.epoch == expectedBinding.accountEpoch &&
          current.fingerprint.equals(fingerprint)
        ) {
          // Another live notice of the same account and credential is still open.
          rejection = "scan_manual_busy";
          rejectionStage = "notice-existing";
          started = null;
          accountEpoch = -1L;
        } else {
          documentId = document.origin.documentId;
          accountEpoch = expectedBinding.accountEpoch;
          // The notice store begins the notice for this document; its result becomes ok, while the
          // in-memory notice is installed either way.
          ok = ManualScanNotice.begin(getContext(), noticeId, ownerBinding, document.origin.documentId);
          // A repeat call for the same live notice with the same owner, epoch and credential keeps
          // the existing notice and its lease instead of creating a second one.
          boolean sameActive =
            current != null &&
            !current.closed &&
            current.id.equals(noticeId) &&
            current.owner.equals(ownerBinding) &&
            current.epoch == expectedBinding.accountEpoch &&
            current.fingerprint.equals(fingerprint);
          started = sameActive
            ? current
            : new ManualDocumentNotice(
              noticeId,
              ownerBinding,
              expectedBinding.accountEpoch,
              fingerprint,
              document.origin.documentId
            );
          document.notice = started;
          rejection = null;
        }
      } else {
        rejection = null;
        started = null;
        accountEpoch = -1L;
      }
    }
    // Rejections are answered through the document gate, so a request from a page that has since
    // reloaded gets no reply.
    if (rejection != null) {
      IllegalStateException rejected = new ManualScanStartGate.Rejected(rejection, rejectionStage);
      replyToManualDocument(document, () -> rejectManualPreparation(call, rejected, null, expectedBinding));
      return;
    }
    // The replaced notice is ended outside the lock, which closes its lease and notification.
    if (started != null && current != started) endDocumentNotice(current);
    if (started != null) {
      try {
        // A lease is started only once per notice; the supplied callbacks let the service check
        // currency and end the notice later.
        if (started.preparation == null) {
          started.preparation = ManualPreparationForegroundService.begin(
            getContext(),
            started,
            () -> manualNoticeStillCurrent(document, started),
            () -> endDocumentNotice(started),
            manualPreparationOriginVisible()
          );
        }
        ManualScanNotice.bindForegroundPreparation(
          getContext(),
          started.id,
          started.owner,
          started.documentId,
          started.preparation
        );
        // Blocks until the foreground service is ready; failure ends the notice and rejects with
        // stage notice-foreground.
        started.preparation.awaitReady();
        // A native acknowledgement checkpoint is recorded once the lease is ready.
        recordNativeManualPreparationAck(document, started);
      } catch (Exception noticeError) {
        endDocumentNotice(started);
        replyToManualDocument(document, () -> rejectManualPreparation(call, noticeError, null, expectedBinding, "notice-foreground"));
        return;
      }
    }
    JSObject result = new JSObject();
    result.put("ok", ok);
    result.put("documentId", documentId);
    result.put("accountEpoch", accountEpoch);
    replyToManualDocument(document, () -> call.resolve(result));
  }

  /**
   * Identity checks run under the lock; the binding and credential checks run outside it. An empty
   * fingerprint never counts as current.
   */
  private boolean manualNoticeStillCurrent(
    ManualDocument document,
    ManualDocumentNotice notice
  ) {
    synchronized (manualDocumentLock) {
      if (
        document == null ||
        notice == null ||
        notice.closed ||
        manualDocument != document ||
        document.notice != notice
      ) return false;
    }
    return AutoScanManager.sessionBindingMatchesSnapshot(
      getContext(),
      notice.owner,
      notice.epoch,
      false
    ) && !notice.fingerprint.isEmpty() &&
      notice.fingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()));
  }

  /**
   * Records a checkpoint sent by the web layer and answers whether it was queued.
   */
  @PluginMethod
  public void manualPreparationCheckpoint(PluginCall call) {
    ManualDocument document;
    ManualDocumentNotice notice;
    synchronized (manualDocumentLock) {
      document = manualDocument;
      notice = document == null ? null : document.notice;
    }
    boolean recorded = recordManualPreparationCheckpoint(
      document,
      notice,
      call.getData(),
      false
    );
    JSObject result = new JSObject();
    result.put("recorded", recorded);
    replyToManualDocument(document, () -> call.resolve(result));
  }

  private void recordNativeManualPreparationAck(
    ManualDocument document,
    ManualDocumentNotice notice
  ) {
    try {
      // The marker carries the notice identifiers with stage native-ack and edge end.
      JSONObject marker = new JSONObject()
        .put("noticeId", notice.id)
        .put("ownerBinding", notice.owner)
        .put("documentId", notice.documentId)
        .put("accountEpoch", notice.epoch)
        .put("stage", "native-ack")
        .put("edge", "end");
      recordManualPreparationCheckpoint(document, notice, marker, true);
    } catch (Exception ignored) {
      // Checkpoint loss is diagnostic only.
    }
  }

  /**
   * Returns true once the event is queued for writing, not when it is written; any failure,
   * including a full diagnostic queue, returns false.
   */
  private boolean recordManualPreparationCheckpoint(
    ManualDocument document,
    ManualDocumentNotice notice,
    JSONObject checkpointData,
    boolean nativeAcknowledgement
  ) {
    try {
      Context applicationContext = getContext().getApplicationContext();
      JSONObject event;
      AutoScanManager.SessionBinding binding;
      synchronized (manualDocumentLock) {
        // The notice must be current for this document and binding before a checkpoint is
        // captured.
        if (
          document == null ||
          notice == null ||
          notice.closed ||
          manualDocument != document ||
          document.notice != notice ||
          !AutoScanManager.sessionBindingMatchesSnapshot(
            applicationContext,
            notice.owner,
            notice.epoch,
            false
          )
        ) return false;
        ManualPreparationForegroundService.Lease lease = notice.preparation;
        long now = SystemClock.elapsedRealtime();
        // The lease must belong to this notice and still accept diagnostics at this moment.
        if (
          lease == null ||
          lease.authority != notice ||
          !lease.diagnosticActive(now)
        ) return false;
        // Capture can return null, in which case nothing is recorded.
        event = notice.checkpoints.capture(
          checkpointData,
          NativeLicenseGate.credentialFingerprint(applicationContext),
          lease.acknowledgementElapsed(),
          now,
          PelbeFenApplication.isAppInForeground(),
          nativeAcknowledgement
        );
        if (event == null) return false;
        // A copy of the binding is taken for the worker, which checks it again before writing.
        binding = new AutoScanManager.SessionBinding(notice.owner, notice.epoch);
      }
      // The notice's fingerprint at capture time; the worker writes only if the current credential
      // still has it.
      String revision = notice.fingerprint;
      PREPARATION_DIAGNOSTIC_EXECUTOR.execute(() -> {
        try {
          AutoScanManager.runIfSessionBindingCurrent(
            applicationContext,
            binding.ownerKey,
            binding.accountEpoch,
            false,
            () -> {
              if (!revision.equals(NativeLicenseGate.credentialFingerprint(applicationContext))) return false;
              try {
                JSONObject current = AndroidDiagnosticRingBuffer.append(
                  null,
                  event,
                  System.currentTimeMillis()
                );
                // Logs the first event of a one-event ring buffer built from this event; logging
                // failures do not stop the store write.
                Log.i("PelbeFenManualPrep", current.getJSONArray("events").getJSONObject(0).toString());
              } catch (Exception ignored) {
                // Logging failure is non-fatal.
              }
              AndroidDiagnosticStore.append(
                applicationContext,
                event,
                binding
              );
              return true;
            }
          );
        } catch (Exception ignored) {
          // Diagnostics are best-effort.
        }
      });
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Throws the superseded code unless the notice is current, has the given id and a lease, and the
   * reservation has this document's origin and the notice's owner, epoch and fingerprint;
   * otherwise the lease is adopted by the reservation.
   */
  private ManualPreparationForegroundService.Lease adoptManualPreparation(
    ManualDocument document,
    ManualDocumentNotice notice,
    ManualScanStartGate.Reservation activating,
    String noticeId
  ) {
    if (
      !manualNoticeStillCurrent(document, notice) ||
      !notice.id.equals(noticeId) ||
      notice.preparation == null ||
      activating.origin != document.origin ||
      !activating.owner.equals(notice.owner) ||
      activating.epoch != notice.epoch ||
      !activating.fingerprint.equals(notice.fingerprint)
    ) throw new IllegalStateException("scan_preparation_foreground_superseded");
    return ManualPreparationForegroundService.adopt(
      getContext(),
      notice,
      activating
    );
  }

  @PluginMethod
  public void endManualScanNotice(PluginCall call) {
    ManualDocument origin;
    ManualDocumentNotice current;
    synchronized (manualDocumentLock) {
      origin = manualDocument;
      // A request for a document other than the current one is left unanswered.
      if (origin == null || !ManualScanStartGate.matchesDocumentToken(
          origin.origin,
          call.getString("documentId", ""))) {
        return;
      }
      current = origin.notice;
    }
    long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
    AutoScanManager.SessionBinding caller =
        AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    // The notice is ended only when the caller's binding and epoch match both the session and the
    // notice, and the notice id and owner match the request.
    if (caller != null && ManualScanStartGate.matchesCallerEpoch(requestEpoch, caller.accountEpoch)
        && current != null
        && ManualScanStartGate.matchesCallerEpoch(requestEpoch, current.epoch)
        && caller.ownerKey.equals(current.owner)
        && current.id.equals(call.getString("noticeId", ""))
        && current.owner.equals(call.getString("ownerBinding", ""))) {
      current.endedByCaller = true;
      endDocumentNotice(current);
    }
    // Resolved whenever the document is still current, whether or not a notice was ended.
    replyToManualDocument(origin, call::resolve);
  }

  @PluginMethod
  public void startBulkScan(PluginCall call) {
    JSArray arr = call.getArray("cases");
    String casesJson = arr == null ? "[]" : arr.toString();
    String retryParentRunId = call.getString("retryParentRunId", "");
    JSONArray retrySources = call.getArray("retrySources", new JSArray());
    // A retry forces interactive login, coordination and library-update purpose, and turns off
    // silent mode.
    boolean retry = !retryParentRunId.isEmpty();
    boolean silent = !retry && Boolean.TRUE.equals(call.getBoolean("silent", false));
    boolean interactive = retry || !Boolean.FALSE.equals(call.getBoolean("interactiveLogin", true));
    // Java precedence reads this as retry || (requested && enabled): a retry always coordinates,
    // other starts only when requested and coordination is enabled.
    boolean coordinate = retry || Boolean.TRUE.equals(call.getBoolean("coordinateAcrossDevices", false))
        && AutoScanManager.manualCoordinationEnabledSnapshot(getContext());
    String purpose = retry ? "library-update" : call.getString("purpose", "library-update");
    // Manual priority applies only to a non-retry, non-silent, interactive library update that
    // asks for it.
    boolean manualPriority = !retry && !silent && interactive
        && "library-update".equals(purpose)
        && Boolean.TRUE.equals(call.getBoolean("manualPriority", false));
    AutoScanManager.SessionBinding binding =
        AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String noticeId = call.getString("noticeId", "");
    String startRequestId = call.getString("startRequestId", "");

    ManualPreparationForegroundService.Lease preparation = null;
    ManualScanStartGate.Reservation reservation = null;
    ManualDocument origin;
    ManualDocumentNotice notice;
    synchronized (manualDocumentLock) {
      origin = manualDocument;
      notice = origin == null ? null : origin.notice;
    }
    String receivedDocumentId = call.getString("documentId", "");
    long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
    // An interactive, non-silent library update is treated as a start from the app; the check
    // below ignores it, leaving the call unanswered, unless it carries the current document's
    // token. Other starts may also pass with no document id.
    boolean appInitiatedManual = !silent && interactive && "library-update".equals(purpose);
    // A request that is not bound to the current document is ignored.
    if (origin == null || !(!appInitiatedManual && receivedDocumentId.isEmpty()
        || ManualScanStartGate.matchesDocumentToken(origin.origin, receivedDocumentId))) {
      return;
    }
    try {
      // Starts from the app and any start naming a document need a binding whose epoch matches the
      // request's epoch.
      if (appInitiatedManual || !receivedDocumentId.isEmpty()) {
        if (binding == null) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        if (!ManualScanStartGate.matchesCallerEpoch(requestEpoch, binding.accountEpoch)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
      }
      // The caller's owner must match the active binding; the start gate decides how
      // startRequestId takes part.
      ManualScanStartGate.requireCallerOwner(
          startRequestId,
          call.getString("ownerBinding", ""),
          binding == null ? "" : binding.ownerKey);
      // Reserves the start with the caller's request id or, when absent, a random UUID, tied to
      // this document's origin.
      reservation = ManualScanManager.reserveStart(
          getContext(),
          binding,
          startRequestId == null || startRequestId.isEmpty()
              ? UUID.randomUUID().toString()
              : startRequestId,
          origin.origin);
      ManualScanNotice.bindPreparation(
          getContext(),
          noticeId,
          reservation.requestId,
          reservation.owner,
          origin.origin.documentId);
    } catch (Exception error) {
      AutoScanManager.SessionBinding rejectedBinding = binding;
      replyToManualDocument(origin, () ->
          rejectManualPreparation(call, error, null, rejectedBinding));
      return;
    }
    // App starts adopt the notice's foreground lease; on failure the reservation is canceled, an
    // abandoned preflight closed, the matching notice ended, and the call rejected.
    if (appInitiatedManual) {
      try {
        preparation = adoptManualPreparation(origin, notice, reservation, noticeId);
      } catch (RuntimeException error) {
        if (ManualScanManager.cancelPreparation(reservation)) {
          ManualScanManager.closeAbandonedPreflight(reservation);
        }
        if (notice != null && notice.id.equals(noticeId)) {
          endDocumentNotice(notice);
        }
        AutoScanManager.SessionBinding rejectedBinding = binding;
        replyToManualDocument(origin, () ->
            rejectManualPreparation(call, error, null, rejectedBinding));
        return;
      }
    }
    // Effectively final copies for the worker lambda.
    ManualScanStartGate.Reservation manualReservation = reservation;
    ManualPreparationForegroundService.Lease manualPreparation = preparation;
    ManualDocument owner = origin;
    AutoScanManager.SessionBinding preparationBinding = binding;
    boolean acquireManualPriority = manualPriority;
    try {
      SCAN_PREPARATION_EXECUTOR.execute(() -> {
        final class Start implements ManualScanStartGate.Start<
            ScanCoordinationManager.Preparation,
            JSObject> {
          /**
           * State shared between prepare, launch and abandon of one start attempt.
           */
          ScanCoordinationManager.Preparation coordination;
          ManualScanPreflight preflight;
          JSONObject retryParent;
          JSONArray requestedCases;
          JSONObject verifiedSources;
          /**
           * True while claimed coordination work must be given back if the start does not reach a
           * running job.
           */
          boolean releaseClaimedPreparation;
          /**
           * Id of a job created but not yet started; abandon discards it when non-empty.
           */
          String preparedJobId = "";
          ScanCoordinationManager.ManualPreparationBinding coordinationBinding;

          @Override
          public void validate() {
            // Fails when the reservation is no longer valid; called again after each slow step.
            ManualScanManager.validateStart(getContext(), manualReservation);
          }

          @Override
          public ScanCoordinationManager.Preparation prepare() throws Exception {
            // Waits for the foreground lease before any scan work.
            if (manualPreparation != null) {
              manualPreparation.awaitReady();
            }
            requestedCases = new JSONArray(casesJson);
            // Coordinated non-retry updates keep only cases the shared batch accepts; none left is
            // an error.
            if (coordinate && !retry && "library-update".equals(purpose)) {
              requestedCases = ScanCoordinationCatalog.sharedBatchCases(requestedCases);
              if (requestedCases.length() == 0) {
                throw new IllegalArgumentException("No hay expedientes válidos para actualizar.");
              }
            }
            // The coordination binding is captured only when coordination or manual priority needs
            // it; otherwise it stays null.
            if (coordinate || acquireManualPriority) {
              coordinationBinding = ManualScanManager.captureCoordinationBinding(
                  getContext(), manualReservation);
            }
            // A retry reads its exact parent run and selects the sources to retry from it.
            if (retry) {
              retryParent = ScanCoordinationManager.exactRun(
                  getContext(), retryParentRunId, coordinationBinding);
              requestedCases = ScanPortalRetry.selectedSources(
                  retryParent, ScanCoordinationManager.catalog(getContext()), retrySources);
            }
            boolean foregroundPreflight = ManualScanPreflightPolicy.applies(
                coordinate, silent, interactive, purpose);
            if (foregroundPreflight || acquireManualPriority) {
              if (acquireManualPriority) {
                // With manual priority the reservation's request id doubles as the priority id.
                manualReservation.manualPriorityId = manualReservation.requestId;
              }
              preflight = ManualScanPreflight.reserve(getContext(), manualReservation);
            }
            // After taking manual priority the reservation is validated again and the scanner is
            // awaited.
            if (acquireManualPriority) {
              ScanCoordinationManager.acquireManualPriority(
                  getContext(), coordinationBinding, manualReservation);
              validate();
              preflight.awaitScanner();
            }
            // The foreground preflight verifies sources; the result narrows what coordination
            // prepares.
            if (foregroundPreflight) {
              verifiedSources = preflight.run(requestedCases, coordinationBinding);
              validate();
            }
            // Retries prepare a portal retry, coordinated starts a manual preparation, and other
            // starts get no coordination.
            coordination = retry
                ? ScanCoordinationManager.preparePortalRetry(
                    getContext(), retryParent, requestedCases, retrySources,
                    manualReservation.requestId, coordinationBinding, verifiedSources)
                : coordinate
                    ? ScanCoordinationManager.prepareManual(
                        getContext(), requestedCases, coordinationBinding, verifiedSources)
                    : null;
            releaseClaimedPreparation = coordination != null && coordination.hasScanWork();
            // Coordination was switched off meanwhile: give back what was claimed.
            if (!retry && coordination != null
                && !AutoScanManager.manualCoordinationEnabledSnapshot(getContext())) {
              if (releaseClaimedPreparation) {
                ScanCoordinationManager.releasePreparation(
                    getContext(), coordination, "transient_failure", coordinationBinding);
                releaseClaimedPreparation = false;
              }
              coordination = null;
            } else if (coordination != null && !coordination.hasRun()) {
              coordination = null;
            }
            return coordination;
          }

          @Override
          public JSObject launch(ScanCoordinationManager.Preparation preparation)
              throws Exception {
            // Coordination with no local scan work means another device runs it: the reply is a
            // delegated job named "coordination-" plus the run id, and the manual start is
            // finished as delegated.
            if (coordination != null && !coordination.hasScanWork()) {
              JSObject delayed =
                  js(ScanCoordinationManager.publicPreparation(coordination));
              delayed.put("jobId", "coordination-" + coordination.runId);
              delayed.put("total", requestedCases.length());
              delayed.put("status", "running");
              delayed.put("delegated", true);
              delayed.put("run", coordination.run);
              delayed.put("startRequestId", manualReservation.requestId);
              ManualScanNotice.attach(
                  getContext(), noticeId, manualReservation.owner, coordination.run, "",
                  owner.origin.documentId);
              ManualScanManager.finishDelegatedStart(getContext(), manualReservation);
              if (preflight != null) preflight.readyForDelegatedRun(coordination.run, coordinationBinding);
              ScanManualPriority.consumed(getContext(), manualReservation.manualPriorityId, coordination.run);
              ScanCoordinationManager.enqueueNow(getContext());
              if (preflight != null) preflight.announceDelegatedPending();
              return delayed;
            }
            // Local cases are limited to those coordination left to this device.
            JSONArray launchCases = coordination == null
                ? requestedCases
                : ScanCoordinationManager.filterCases(requestedCases, coordination);
            JSONObject result = ManualScanManager.createStartJob(
                getContext(), manualReservation, launchCases, silent, interactive,
                purpose == null ? "" : purpose, coordination, verifiedSources);
            String jobId = result.getString("jobId");
            // Recorded before validation so abandon can discard the job if a later step fails.
            preparedJobId = jobId;
            validate();
            if (coordination != null) {
              ScanCoordinationRuntime.attach(getContext(), jobId, coordination);
            }
            validate();
            if (preflight != null) preflight.readyForJob(jobId);
            ManualScanNotice.attach(
                getContext(), noticeId, manualReservation.owner,
                coordination == null ? null : coordination.run, jobId,
                owner.origin.documentId);
            // A refused start means another start superseded this one.
            if (!ManualScanManager.start(getContext(), jobId, manualReservation)) {
              throw new IllegalStateException("scan_start_superseded");
            }
            // Once started, claimed work belongs to the job and must not be released.
            releaseClaimedPreparation = false;
            JSObject started = new JSObject();
            started.put("jobId", jobId);
            started.put("total", result.getJSONArray("cases").length());
            started.put("silent", silent);
            started.put("purpose", purpose == null ? "" : purpose);
            // Owner, revision and status are read from the manager's state after start.
            JSONObject current = ManualScanManager.getState(getContext());
            started.put("ownerBinding", current.optString("ownerBinding", ""));
            started.put("revision", current.optLong("revision", 0));
            started.put("status", current.optString("status", "queued"));
            started.put("coordinationRunId", coordination != null ? coordination.runId : "");
            started.put(
                "claimedSources",
                coordination == null ? new JSONArray() : coordination.claimedSources());
            started.put("startRequestId", manualReservation.requestId);
            if (coordination != null) started.put("run", coordination.run);
            return started;
          }

          @Override
          public void abandon(ScanCoordinationManager.Preparation preparation) {
            // Nothing is undone once the reservation has been handed off to a running scan.
            if (manualReservation.handedOff) return;
            ScanManualPriority.cancelUnstarted(
                getContext(), manualReservation.manualPriorityId,
                manualReservation.owner, manualReservation.epoch, preparedJobId);
            // Only a canceled reservation also cancels the coordination's manual preparation.
            if (manualReservation.canceled) {
              ScanCoordinationManager.cancelManualPreparation(
                  getContext(), coordinationBinding);
            }
            if (releaseClaimedPreparation && coordination != null) {
              releaseClaimedPreparation = false;
              ScanCoordinationManager.releasePreparation(
                  getContext(), coordination, "transient_failure",
                  coordinationBinding);
            }
            // An unstarted job is discarded and its notice ended, then the id is cleared so a
            // second abandon does nothing.
            if (!preparedJobId.isEmpty()) {
              ManualScanManager.discardUnstartedJob(getContext(), manualReservation, preparedJobId);
              ManualScanNotice.endUnstartedJobExact(
                  getContext(), noticeId, manualReservation, owner.origin.documentId,
                  preparedJobId);
              preparedJobId = "";
            }
          }
        }
        Start start = new Start();
        try {
          JSObject output = ManualScanManager.START_GATE.execute(manualReservation, start);
          // The binding is checked after the gate returns; a change turns success into an owner
          // mismatch and runs abandon.
          if (!AutoScanManager.sessionBindingMatchesSnapshot(
              getContext(), manualReservation.owner, manualReservation.epoch, false)) {
            throw new IllegalStateException("scan_owner_mismatch");
          }
          replyToManualDocument(owner, () -> call.resolve(output));
        } catch (Exception error) {
          start.abandon(start.coordination);
          // When the start failed but a run exists and nothing was canceled, the notice is
          // attached to that run.
          if (!manualReservation.canceled && start.coordination != null
              && start.coordination.hasRun()) {
            ManualScanNotice.attach(
                getContext(), noticeId, manualReservation.owner, start.coordination.run, "",
                owner.origin.documentId);
          }
          replyToManualDocument(owner, () ->
              rejectManualPreparation(call, error, start.coordination, preparationBinding));
        } finally {
          // The nested finally closes the lease even if closing the preflight throws.
          try {
            if (start.preflight != null) start.preflight.close();
          } finally {
            if (manualPreparation != null) {
              manualPreparation.close();
            }
          }
        }
      });
    } catch (RejectedExecutionException error) {
      if (manualPreparation != null) {
        manualPreparation.close();
      }
      if (ManualScanManager.cancelPreparation(manualReservation)) {
        try {
          ManualScanManager.closeAbandonedPreflight(manualReservation);
        } catch (RuntimeException ignored) {
          // Best effort; the start is rejected either way.
        }
      }
      if (notice != null && notice.id.equals(noticeId)) {
        endDocumentNotice(notice);
      }
      AutoScanManager.SessionBinding rejectedBinding = binding;
      AutoScanManager.SessionBinding rejectionBinding = rejectedBinding;
      replyToManualDocument(origin, () -> rejectManualPreparation(
          call, new IllegalStateException("scan_start_failed"), null, rejectionBinding));
    }
  }

  /**
   * True only when the activity is alive and its window's decor view is VISIBLE.
   */
  private boolean manualPreparationOriginVisible() {
    Activity activity = getActivity();
    return activity != null
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && activity.getWindow() != null
        && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE;
  }

    @PluginMethod
    public void cancelManualScanPreparation(PluginCall call) {
        final ManualDocument document;
        synchronized (manualDocumentLock) { document = manualDocument; }
        // A request for another document is left unanswered.
        if (document == null || !ManualScanStartGate.matchesDocumentToken(
            document.origin, call.getString("documentId", ""))) return;
        AutoScanManager.SessionBinding caller = AutoScanManager
            .activeSessionBindingSnapshot(getContext(), false);
        String startRequestId = call.getString("startRequestId", "");
        String ownerBinding = call.getString("ownerBinding", "");
        long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
        ManualScanStartGate.Reservation reservation = null;
        // The reservation is canceled only for the active owner with a matching epoch;
        // closeAbandonedPreflight then receives a null reservation otherwise.
        if (caller != null && caller.ownerKey.equals(ownerBinding)
            && ManualScanStartGate.matchesCallerEpoch(
            requestEpoch, caller.accountEpoch)) {
            reservation = ManualScanManager.cancelPreparation(
                getContext(), startRequestId, ownerBinding, requestEpoch, document.origin);
        }
        ManualScanManager.closeAbandonedPreflight(reservation);
        final ManualDocumentNotice notice;
        synchronized (manualDocumentLock) { notice = document.notice; }
        boolean noticeClosed = false;
        // The notice id defaults to the start request id.
        String noticeId = call.getString("noticeId", startRequestId);
        // The notice is closed only while its lease has no reservation yet, so a start already
        // under way is handled by the reservation cancel above.
        if (caller != null && ManualScanStartGate.matchesCallerEpoch(
            requestEpoch, caller.accountEpoch) && notice != null
            && notice.id.equals(noticeId)
            && notice.owner.equals(ownerBinding) && notice.epoch == requestEpoch
            && manualNoticeStillCurrent(document, notice)
            && notice.preparation != null && notice.preparation.reservation == null) {
            endDocumentNotice(notice);
            noticeClosed = true;
        }
        JSObject result = new JSObject();
        // True if either the reservation or the notice was canceled.
        result.put("canceled", reservation != null || noticeClosed);
        result.put("startRequestId", startRequestId == null ? "" : startRequestId);
        result.put("preparationOnly", true);
        replyToManualDocument(document, () -> {
            call.resolve(result);
        });
    }

    @PluginMethod
    public void chooseManualScanPreparation(PluginCall call) {
        AutoScanManager.SessionBinding caller = AutoScanManager
            .activeSessionBindingSnapshot(getContext(), false);
        String startRequestId = call.getString("startRequestId", "");
        String ownerBinding = call.getString("ownerBinding", "");
        // Accepted only for the active owner with a matching epoch; this reply does not go through
        // the document gate.
        boolean accepted = caller != null && caller.ownerKey.equals(ownerBinding)
            && caller.accountEpoch == ManualCooperationChoice.requestEpoch(call.getData())
            && ManualScanPreflight.chooseCooperation(
            startRequestId, ownerBinding, caller.accountEpoch,
            call.getString("source", ""), call.getString("choiceId", ""),
            call.getString("decision", ""));
        JSObject result = new JSObject();
        result.put("accepted", accepted);
        call.resolve(result);
    }

    private void rejectManualPreparation(
        PluginCall call, Exception exception,
        ScanCoordinationManager.Preparation preparation,
        AutoScanManager.SessionBinding caller) {
        rejectManualPreparation(call, exception, preparation, caller, "start-preparation");
    }

    private void rejectManualPreparation(
        PluginCall call, Exception exception,
        ScanCoordinationManager.Preparation preparation,
        AutoScanManager.SessionBinding caller,
        String defaultStage) {
        // Converts the exception message to a public error code that drives both the diagnostic
        // and the user message.
        String error = ManualScanStartGate.publicErrorCode(exception.getMessage());
        try {
            JSONObject diagnostic = ManualScanStartGate.rejectionDiagnostic(
                error, PelbeFenApplication.isAppInForeground());
            // The stage comes from a Rejected exception, or the default when another exception
            // type is thrown.
            diagnostic.put("rejectionStage", exception instanceof ManualScanStartGate.Rejected
                ? ((ManualScanStartGate.Rejected) exception).stage : defaultStage);
            JSONObject snapshot = ManualScanManager.startRejectionSnapshot(getContext(), caller);
            // Snapshot fields are copied into the diagnostic, overwriting keys of the same name;
            // diagnostic failures are ignored.
            Iterator<String> keys = snapshot.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                diagnostic.put(key, snapshot.get(key));
            }
            AndroidDiagnosticStore.append(getContext(), diagnostic, caller);
        } catch (Exception ignored) {}
        String message;
        if ("scan_manual_busy".equals(error)) {
            message = "Ya hay una actualizacion activa o pendiente de sincronizar. "
                + "Terminá o cancelala antes de iniciar otra.";
        } else if ("scan_reader_timeout".equals(error)) {
            message = "La revision anterior no termino a tiempo. "
                + "Cerrá el portal abierto y volvé a tocar Actualizar.";
        } else if ("scan_login_recovery_unavailable".equals(error)) {
            message = "El portal no confirmo el acceso automatico. El auto-login sigue activado; no hace falta reingresar ni volver a activarlo.";
        } else if ("scan_login_recovery_timeout".equals(error)) {
            message = "El navegador judicial no respondió. Cerrá y volvé a abrir PelbeFen "
                + "para reintentar. Tus resultados se conservaron.";
        } else if ("scan_start_superseded".equals(error)) {
            message = "La preparacion de esta actualizacion ya no esta activa.";
        } else if ("scan_owner_mismatch".equals(error)) {
            message = "La sesion cambio durante la preparacion.";
        } else if ("scan_manual_priority_active".equals(error)
            || "scan_run_active".equals(error)) {
            message = "Ya se está preparando o ejecutando otro escaneo manual. "
                + "Esperá a que termine.";
        } else if ("scan_manual_priority_unavailable".equals(error)) {
            message = "La preparación venció o fue cancelada. Podés iniciar otra actualización.";
        } else if ("scan_manual_priority_unsupported".equals(error)) {
            message = "El servidor necesita actualizarse para dar prioridad al escaneo manual.";
        } else if ("scan_manual_collaboration_unavailable".equals(error)) {
            message = "No pude confirmar un dispositivo disponible. "
                + "Reintentá en unos segundos con PelbeFen abierta en ambos dispositivos.";
        } else if ("scan_preparation_foreground_denied".equals(error)) {
            message = "Android no permitió iniciar la preparación. Abrí PelbeFen y tocá "
                + "Actualizar. [MANUAL-FG-INICIO]";
        } else if ("scan_preparation_foreground_superseded".equals(error)) {
            message = "La preparación venció o fue cancelada. Tocá Actualizar para "
                + "iniciar otra. [MANUAL-FG-VENCIDO]";
        } else {
            message = "No pude preparar la actualizacion. Los resultados anteriores se conservaron.";
        }
        JSObject result = new JSObject();
        // Run details are attached only while the caller's binding still matches; a preparation's
        // run overrides one from an unavailable-state payload.
        if (exception instanceof ScanCoordinationManager.StateUnavailableException
            && caller != null && AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), caller.ownerKey, caller.accountEpoch, false)) {
            JSONObject payload = ((ScanCoordinationManager.StateUnavailableException) exception).payload;
            result.put("run", payload.optJSONObject("run"));
            result.put("status", payload.optInt("status", 0));
        }
        if (preparation != null && caller != null && AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), caller.ownerKey, caller.accountEpoch, false)) {
            result.put("run", preparation.run);
            result.put("coordinationRunId", preparation.runId);
        }
        // Rejects with the localized message, the error code, and the extra run data.
        call.reject(message, error, result);
    }

    @PluginMethod
    public void getManualScanState(PluginCall call) {
        // Resolves from the manager's callback, whatever thread that runs on.
        ManualScanManager.getStateAsync(getContext(), state -> call.resolve(js(state)));
    }

    @PluginMethod
    public void getManualScanNotificationPreferences(PluginCall call) {
        try {
            // The call data is copied into a plain JSONObject through its text form before
            // reaching the manager.
            JSONObject input = new JSONObject(call.getData().toString());
            call.resolve(js(ManualScanManager.getNotificationPreferences(
                getContext(), input)));
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null
                ? "No pude leer la preferencia de notificaciones manuales."
                : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void configureManualScanNotificationPreferences(PluginCall call) {
        try {
            JSONObject input = new JSONObject(call.getData().toString());
            call.resolve(js(ManualScanManager.configureNotificationPreferences(
                getContext(), input)));
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null
                ? "No pude guardar la preferencia de notificaciones manuales."
                : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void pauseScan(PluginCall call) {
        String jobId = call.getString("jobId", "");
        // Rejects when the manager refuses; otherwise resolves with the fresh state.
        if (!ManualScanManager.pause(getContext(), jobId)) {
            call.reject("No hay una actualizacion manual en curso que se pueda pausar.");
            return;
        }
        call.resolve(js(ManualScanManager.getState(getContext())));
    }

    @PluginMethod
    public void resumeScan(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (!ManualScanManager.resume(getContext(), jobId)) {
            call.reject("La actualizacion manual no se puede reanudar con esta cuenta o desde su estado actual.");
            return;
        }
        call.resolve(js(ManualScanManager.getState(getContext())));
    }

    @PluginMethod
    public void skipScanCase(PluginCall call) {
        String jobId = call.getString("jobId", "");
        if (!ManualScanManager.skipCurrentCase(getContext(), jobId)) {
            call.reject("No hay un expediente cargandose que se pueda saltar.");
            return;
        }
        call.resolve(js(ManualScanManager.getState(getContext())));
    }

    @PluginMethod
    public void dismissManualScanState(PluginCall call) {
        String jobId = call.getString("jobId", "");
        // The state is read before dismissing so the login source (loginSource, else source) is
        // still available for clearing its notification.
        JSONObject before = ManualScanManager.getState(getContext());
        if (!ManualScanManager.dismiss(getContext(), jobId)) {
            call.reject("La actualizacion sigue en curso o no pertenece a la cuenta activa.");
            return;
        }
        String notificationSource = before.optString(
            "loginSource", before.optString("source", ""));
        if (!notificationSource.isEmpty()) {
            PelbeFenNotificationStore.dismissLoginRequired(
                getContext(), notificationSource, jobId);
        }
        call.resolve(js(ManualScanManager.getState(getContext())));
    }

    @PluginMethod
    public void consumeScanResults(PluginCall call) {
        try {
            String jobId = call.getString("jobId", "");
            JSArray refs = call.getArray("refs", null);
            boolean acknowledge = Boolean.TRUE.equals(
                call.getBoolean("deleteAfterRead", false));
            int limit = call.getInt("limit", 5);
            // With deleteAfterRead and refs, only acknowledgement runs; otherwise results are
            // consumed with a default limit of 5.
            JSONObject result = acknowledge && refs != null && refs.length() > 0
                ? ScanResultStore.acknowledge(getContext(), refs)
                : ScanResultStore.consume(getContext(), jobId, refs, acknowledge, limit);
            call.resolve(js(result));
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null
                ? "No pude leer los resultados del escaneo."
                : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void readScanResultChunk(PluginCall call) {
        try {
            // Default chunk size is 512 * 1024 = 524288 bytes from offset 0.
            call.resolve(JSObject.fromJSONObject(ScanResultStore.readChunk(
                getContext(),
                call.getString("ref", ""),
                call.getInt("offset", 0),
                call.getInt("maxBytes", 512 * 1024))));
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null
                ? "No pude leer el resultado pendiente."
                : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void cancelScan(PluginCall call) {
        String jobId = call.getString("jobId", "");
        try {
            // Both the manager and the portal activity are asked to cancel; when neither owns the
            // job, a finished event is synthesized so listeners still see it end.
            boolean managed = ManualScanManager.cancel(getContext(), jobId);
            boolean cooperative = PortalActivity.requestCancel(jobId);
            if (!managed && !cooperative) {
                emitCanceledScan(jobId, "Actualizacion detenida por el usuario.");
            }
            // Resolves canceled true unless a cancel step threw.
            JSObject result = new JSObject();
            result.put("canceled", true);
            result.put("jobId", jobId);
            call.resolve(result);
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null
                ? "No pude detener la actualizacion."
                : exception.getMessage(), exception);
        }
    }

    private void emitCanceledScan(String jobId, String message) {
        JSONObject payload = new JSONObject();
        try {
            // When the job cannot be read, the payload stays incomplete but is still decorated and
            // sent.
            JSONObject descriptor = ScanResultStore.readJob(getContext(), jobId);
            JSONArray cases = descriptor.optJSONArray("cases");
            payload.put("jobId", jobId);
            payload.put("status", "canceled");
            payload.put("completed", false);
            payload.put("canceled", true);
            payload.put("message", message);
            payload.put("total", cases == null ? 0 : cases.length());
            payload.put("processed", descriptor.optInt("index", 0));
            payload.put("succeeded", descriptor.optInt("succeeded", 0));
            payload.put("failed", descriptor.optInt("failed", 0));
            payload.put("skipped", descriptor.optInt("skipped", 0));
            payload.put("silent", descriptor.optBoolean("silent", false));
            payload.put("purpose", descriptor.optString("purpose", ""));
        } catch (Exception ignored) {}
        JSONObject scoped = ManualScanManager.decorateEvent(getContext(), jobId, payload);
        Bundle bundle = new Bundle();
        bundle.putString("payload", scoped.toString());
        // Sent through this plugin's own receiver, so it follows the same queueing path as events
        // from other components.
        eventReceiver.send(EVENT_SCAN_FINISHED, bundle);
    }

    @PluginMethod
    public void getAutoScanSettings(PluginCall call) {
        // Holds the AutoScanManager class lock so the state and binding reads run together with
        // other code that locks on that class.
        synchronized (AutoScanManager.class) {
            JSONObject state = AutoScanManager.getStateForOwner(getContext(), call.getData());
            AutoScanManager.SessionBinding current = AutoScanManager
                .activeSessionBindingSnapshot(getContext(), false);
            // The epoch is added only when the request names the active owner.
            if (current != null && current.ownerKey.equals(
                AutoScanManager.ownerBinding(call.getData()))) {
                try { state.put("accountEpoch", current.accountEpoch); }
                catch (Exception ignored) {}
            }
            // signedOut is reported only when there is no active owner and no account transition
            // in progress.
            if (AutoScanManager.activeOwnerKeySnapshot(getContext()).isEmpty()
                && !AutoScanManager.sessionTransitionActiveSnapshot(getContext())) {
                try { state.put("signedOut", true); } catch (Exception ignored) {}
            }
            call.resolve(js(state));
        }
    }

    @PluginMethod
    public void getBackgroundExecutionStatus(PluginCall call) {
        call.resolve(js(BackgroundExecutionManager.status(getContext())));
    }

    @PluginMethod
    public void exportAndroidDiagnostics(PluginCall call) {
        try {
            // Capture happens before the busy check; a second export while one is pending is
            // rejected.
            AndroidDiagnosticExport export = AndroidDiagnosticExport.capture(
                getContext(), call.getData());
            synchronized (pendingDiagnosticExports) {
                if (!pendingDiagnosticExports.isEmpty()) {
                    call.reject("diagnostic_export_busy");
                    return;
                }
                pendingDiagnosticExports.put(call.getCallbackId(), export);
            }
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json")
                .putExtra(Intent.EXTRA_TITLE, "PelbeFen-diagnostico-Android.json");
            startActivityForResult(
                call, intent, "saveAndroidDiagnosticResult");
        } catch (Exception error) {
            // Removing on failure frees the slot for the next export.
            pendingDiagnosticExports.remove(call.getCallbackId());
            call.reject("No pude abrir el guardado del diagnostico. Verifica la sesion e intenta nuevamente.");
        }
    }

    @ActivityCallback
    private void saveAndroidDiagnosticResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // The entry is removed whatever the outcome, so a canceled picker also frees the slot.
        AndroidDiagnosticExport export = pendingDiagnosticExports.remove(
            call.getCallbackId());
        Uri destination = result == null || result.getData() == null
            ? null : result.getData().getData();
        // A missing export, a non-OK result or no destination resolves as canceled, not as an
        // error.
        if (export == null || result == null
            || result.getResultCode() != android.app.Activity.RESULT_OK
            || destination == null) {
            call.resolve(new JSObject().put("canceled", true));
            return;
        }
        // Writing happens on a worker; the call resolves from there.
        DIAGNOSTIC_EXPORT_EXECUTOR.execute(() -> {
            try {
                export.save(getContext(), destination);
                call.resolve(new JSObject().put("saved", true));
            } catch (Exception error) {
                call.reject("No pude completar el guardado del diagnostico. "
                    + "Verifica la sesion y el destino elegido.");
            }
        });
    }

    @PluginMethod
    public void getSessionMaintenanceSettings(PluginCall call) {
        call.resolve(js(CourtSessionPreferences.snapshot(getContext())));
    }

    @PluginMethod
    public void getResourceConsumption(PluginCall call) {
        call.resolve(js(CourtResourceMetrics.snapshot(getContext())));
    }

    @PluginMethod
    public void configureSessionMaintenance(PluginCall call) {
        // The binding is captured on the calling thread and must still match when the worker runs.
        final AutoScanManager.SessionBinding binding = AutoScanManager
            .activeSessionBindingSnapshot(getContext(), false);
        if (binding == null) {
            call.reject("scan_owner_mismatch");
            return;
        }
        JSONObject options;
        try {
            options = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("La preferencia de sesiones no es valida.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                if (!AutoScanManager.sessionBindingMatchesSnapshot(
                    getContext(), binding.ownerKey, binding.accountEpoch, false)) {
                    call.reject("scan_owner_mismatch");
                    return;
                }
                call.resolve(js(
                    AutoScanManager.configureSessionMaintenance(getContext(), options)));
            } catch (Exception error) {
                call.reject("No pude guardar la preferencia de sesiones.", error);
            }
        });
    }

    @PluginMethod
    public void requestBackgroundExecutionAccess(PluginCall call) {
        if (!BackgroundExecutionManager.openAccessSettings(getActivity())) {
            call.reject("No pude abrir la configuracion de segundo plano de Android.");
            return;
        }
        JSObject result = js(BackgroundExecutionManager.status(getContext()));
        result.put("opened", true);
        call.resolve(result);
    }

    @PluginMethod
    public void bindOwner(PluginCall call) {
        JSONObject options;
        try {
            // Parse failure rejects before anything is queued.
            options = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("La cuenta nativa recibida no es valida.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                // After binding, archived results are restored only if the active binding now
                // matches the requested owner.
                AutoScanManager.bindOwner(getContext(), options);
                AutoScanManager.SessionBinding binding = AutoScanManager
                    .activeSessionBindingSnapshot(getContext(), false);
                if (binding != null && binding.ownerKey.equals(
                    AutoScanManager.ownerBinding(options))) {
                    AccountSwitchPendingArchive.restoreResults(
                        getContext(), binding.ownerKey, binding.accountEpoch);
                }
                if (options.optBoolean("autoStartupForeground", false)) {
                    AutoStartupManager.prepare(getContext(), false);
                }
                // Coordination identity and export jobs are realigned with the new owner before
                // state is returned.
                ScanCoordinationManager.bindIdentity(getContext(), options);
                DocumentExportJobs.reconcileOwner(getContext());
                JSONObject state = AutoScanManager.getStateForOwner(getContext(), options);
                AutoScanManager.SessionBinding current = AutoScanManager
                    .activeSessionBindingSnapshot(getContext(), false);
                // The epoch is added only when the active binding matches the requested owner.
                if (current != null && current.ownerKey.equals(
                    AutoScanManager.ownerBinding(options))) {
                    state.put("accountEpoch", current.accountEpoch);
                }
                call.resolve(js(state));
            } catch (Exception exception) {
                call.reject(exception.getMessage() == null
                    ? "No pude vincular la cuenta nativa."
                    : exception.getMessage(), exception);
            }
        });
    }

  @PluginMethod
  public void beginAccountSwitchHold(PluginCall call) {
    String requestId = call.getString("requestId", "");
    Activity activity = getActivity();
    // A hold can begin only from a focused, live activity while the application is in the
    // foreground.
    if (activity == null || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
        || !PelbeFenApplication.isAppInForeground()) {
      call.reject("Abrí PelbeFen para comenzar el cambio de cuenta.");
      return;
    }
    // A request id the hold refuses is rejected without starting a service.
    if (!accountSwitchHold.begin(requestId, SystemClock.elapsedRealtime())) {
      call.reject("El cambio de cuenta ya terminó o sigue en curso.");
      return;
    }
    final AccountSwitchForegroundService.Lease lease;
    try {
      lease = AccountSwitchForegroundService.begin(getContext(), getBridge(), requestId, accountSwitchHold, true);
    } catch (RuntimeException error) {
      // A service start failure releases the hold so it does not stay claimed.
      accountSwitchHold.release(requestId, SystemClock.elapsedRealtime());
      call.reject("No pude proteger el cambio de cuenta. Volvé a abrir PelbeFen e intentá nuevamente.");
      return;
    }
    // Readiness is awaited on a worker; failure closes the lease and rejects.
    ACCOUNT_HOLD_EXECUTOR.execute(() -> {
      try {
        lease.awaitReady();
        JSObject result = new JSObject();
        result.put("held", true);
        result.put("requestId", requestId);
        call.resolve(result);
      } catch (Exception error) {
        lease.close();
        call.reject("No pude proteger el cambio de cuenta. Volvé a abrir PelbeFen e intentá nuevamente.");
      }
    });
  }

  @PluginMethod
  public void endAccountSwitchHold(PluginCall call) {
    String requestId = call.getString("requestId", "");
    // Releases the hold and the service lease for the request and always resolves.
    accountSwitchHold.release(requestId, SystemClock.elapsedRealtime());
    AccountSwitchForegroundService.release(getBridge(), requestId);
    call.resolve();
  }

  @PluginMethod
  public void accountSwitchCheckpoint(PluginCall call) {
    boolean recorded = false;
    try {
      // A missing jsElapsedMs becomes NaN; a null frame means nothing was recorded.
      AccountSwitchCheckpointLedger.Frame frame = AccountSwitchForegroundService.checkpoint(
        getBridge(),
        call.getString("requestId", ""),
        call.getString("stage", ""),
        call.getString("edge", ""),
        call.getInt("sequence", 0),
        call.getData().optDouble("jsElapsedMs", Double.NaN));
      if (frame != null) {
        // Logs one JSON line with the frame timings and foreground state; any failure leaves
        // recorded false.
        Log.i("PelbeFenAccountSwitch", new JSONObject()
          .put("component", "app")
          .put("code", "account_switch_checkpoint")
          .put("stage", frame.stage)
          .put("edge", frame.edge)
          .put("sequence", frame.sequence)
          .put("jsElapsedMs", frame.jsElapsedMs)
          .put("nativeElapsedMs", frame.nativeElapsedMs)
          .put("durationMs", frame.durationMs)
          .put("foreground", PelbeFenApplication.isAppInForeground())
          .toString());
        recorded = true;
      }
    } catch (Exception ignored) {
    }
    JSObject result = new JSObject();
    result.put("recorded", recorded);
    call.resolve(result);
  }

  @PluginMethod
  public void beginAccountSwitchStop(PluginCall call) {
    final AccountSwitchLocalStop.Ticket ticket;
    try {
      JSONObject request = new JSONObject(call.getData().toString());
      // The export credential is captured on the calling thread; a SecurityException maps to
      // scan_owner_mismatch, any other failure to superseded.
      ticket = AccountSwitchLocalStop.reserve(
        getContext(),
        request,
        SecureStorePlugin.captureExportCredential(getContext()));
    } catch (Exception error) {
      call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_stop_superseded");
      return;
    }
    ACCOUNT_STOP_EXECUTOR.execute(() -> {
      try {
        // The stop runs on its own executor; failures map to owner mismatch or pending.
        call.resolve(js(AccountSwitchLocalStop.stop(ticket)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_stop_pending");
      }
    });
  }

  @PluginMethod
  public void releaseAccountSwitchStop(PluginCall call) {
    try {
      JSONObject request = new JSONObject(call.getData().toString());
      call.resolve(js(AccountSwitchLocalStop.release(request)));
    } catch (Exception error) {
      call.reject("account_switch_stop_invalid");
    }
  }

  @PluginMethod
  public void getAccountSwitchDrainState(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    try {
      // Request and credential are captured before queueing, so the worker sees the values from
      // call time.
      request = new JSONObject(call.getData().toString());
      witness = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoScanManager.getAccountSwitchDrainState(getContext(), request, witness)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_state_unavailable");
      }
    });
  }

  @PluginMethod
  public void drainAccountSwitchMetadata(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    final long drainDeadlineElapsedMs;
    try {
      request = new JSONObject(call.getData().toString());
      witness = SecureStorePlugin.captureExportCredential(getContext());
      long now = SystemClock.elapsedRealtime();
      // Timeout is clamped to 1..60000 ms with 60000 as default: 120000 becomes 60000 and 0
      // becomes 1. The deadline is fixed before queueing, so time spent waiting in the queue
      // counts.
      long timeoutMs = Math.max(1L, Math.min(60_000L, request.optLong("timeoutMs", 60_000L)));
      drainDeadlineElapsedMs = now + timeoutMs;
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoScanManager.drainAccountSwitchMetadata(
          getContext(),
          request,
          witness,
          drainDeadlineElapsedMs)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_metadata_pending");
      }
    });
  }

  @PluginMethod
  public void getAccountSwitchArchiveState(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    try {
      request = new JSONObject(call.getData().toString());
      witness = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        // Retirement state is read on the account executor after earlier account work.
        call.resolve(js(AccountSwitchPendingArchive.retirementState(getContext(), request, witness)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_archive_unavailable");
      }
    });
  }

  @PluginMethod
  public void prepareAccountSwitch(PluginCall call) {
    final JSONObject binding;
    final ExportCredentialWitness.Value exportCredential;
    try {
      binding = new JSONObject(call.getData().toString());
      // La credencial se captura antes de pasar al hilo de trabajo.
      exportCredential = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("La cuenta de origen no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        // Preparation runs on the account executor; the credential taken before queueing is passed
        // along.
        call.resolve(js(AutoScanManager.prepareAccountSwitch(getContext(), binding, exportCredential)));
      } catch (Exception error) {
        call.reject(error.getMessage() == null ? "No pude preparar el cambio de cuenta." : error.getMessage(), error);
      }
    });
  }

  @PluginMethod
  public void autoStartup(PluginCall call) {
    final JSONObject input;
    try {
      input = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("No pude preparar Auto.", error);
      return;
    }
    AUTO_STARTUP_EXECUTOR.execute(() -> {
      try {
        // Startup phases run on their own executor, one at a time.
        call.resolve(js(AutoStartupManager.phase(getContext(), input)));
      } catch (Exception error) {
        call.reject("No pude preparar Auto; se reintentará al recuperar conexión.", error);
      }
    });
  }

  @PluginMethod
  public void configureScanCoordinationCatalog(PluginCall call) {
    final JSONObject request;
    try {
      request = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("La biblioteca recibida no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(ScanCoordinationCatalog.update(getContext(), request)));
      } catch (Exception error) {
        call.reject(
            error.getMessage() == null ? "No pude preparar la biblioteca para coordinar escaneos." : error.getMessage(),
            error);
      }
    });
  }

  @PluginMethod
  public void configureScanCoordinationPreference(PluginCall call) {
    final JSONObject request;
    try {
      request = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("La preferencia de escaneo recibida no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(
            js(AutoScanManager.configureCoordinationPreference(getContext(), request)));
      } catch (Exception error) {
        call.reject(
            error.getMessage() == null ? "No pude guardar el modo de escaneo." : error.getMessage(),
            error);
      }
    });
  }

  /**
   * Entrega el estado compartido de coordinación al Promise del bridge, leído fuera del
   * hilo principal.
   */
  @PluginMethod
  public void getScanCoordinationState(PluginCall call) {
    // A missing session rejects before any network or store access.
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    if (session == null) {
      call.reject("scan_owner_mismatch");
      return;
    }
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    boolean pulseOnly = call.getBoolean("pulseOnly", false);
    // Manual assist polling needs the flag, the active owner in the request, and a foreground
    // origin activity.
    boolean manualAssistPolling = call.getBoolean("manualAssistPolling", false)
      && session.ownerKey.equals(call.getString("ownerBinding", ""))
      && foregroundOriginActivity() != null;
    String manualAssistCredential = credentialFingerprint;
    // Polling is marked before queueing with the credential fingerprint from call time.
    if (manualAssistPolling) {
      // La asistencia manual solo se marca con la sesión activa y la Activity propia visible.
      ScanManualAssistReadiness.polling(
          session.ownerKey, session.accountEpoch, manualAssistCredential, true, SystemClock.elapsedRealtime());
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        JSONObject state;
        try {
          if (manualAssistPolling) {
            // Binding and credential are checked again on the worker before the poll is announced.
            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                getContext(), session.ownerKey, session.accountEpoch, false)
                || !manualAssistCredential.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
              call.reject("scan_owner_mismatch");
              return;
            }
            ScanCoordinationManager.announceManualAssistPolling(getContext());
          }
          // A pulse is tried only for manual-assist pulse requests.
          state = pulseOnly && manualAssistPolling
            ? ScanCoordinationManager.cooperationPulse(getContext())
            : null;
          if (state != null && state.optString("active_run_id").isEmpty()) {
            // Sin run activa alcanza con el pulso; con run activa se pide el estado completo.
            state.put("pulse_only", true);
          } else {
            state = ScanCoordinationManager.state(getContext());
          }
        } catch (ScanCoordinationManager.StateUnavailableException unavailable) {
          // Si el estado no está disponible se devuelve la carga que acompaña al error.
          state = unavailable.payload;
        }
        // A binding or credential change during the read rejects instead of returning another
        // account's state.
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)
            || !manualAssistCredential.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          call.reject("scan_owner_mismatch");
          return;
        }
        // Pending controls from the outbox are added to every returned state.
        state.put("pending_controls", ScanControlOutbox.publicPending(getContext()));
        // The observed manual run is picked up only when the state does not report ok false.
        if (manualAssistPolling && state.optBoolean("ok", true)) {
          ScanCoordinationManager.pickupObservedManual(getContext(), state);
        }
        call.resolve(js(state));
      } catch (Exception error) {
        call.reject("No pude consultar el estado compartido.");
      }
    });
  }

  /**
   * Cierra solo la asistencia observada iniciada por este ownership.
   */
  @PluginMethod
  public void stopManualAssistPolling(PluginCall call) {
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    // Mismatched requests resolve without doing anything.
    if (session == null || !session.ownerKey.equals(call.getString("ownerBinding", ""))) {
      call.resolve();
      return;
    }
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    // Only when the polling mark actually changes is the change announced, and only if the binding
    // and credential still match on the worker.
    if (!ScanManualAssistReadiness.polling(
        session.ownerKey, session.accountEpoch, credentialFingerprint, false, SystemClock.elapsedRealtime())) {
      call.resolve();
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        if (AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)
            && credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          ScanCoordinationManager.announceManualAssistPolling(getContext());
        }
      } catch (Exception ignored) {
      }
    });
    // Resolves at once without waiting for the announcement.
    call.resolve();
  }

  /**
   * Guarda en el outbox una orden de control sobre la run y la entrega en segundo plano.
   */
  @PluginMethod
  public void controlScanCoordinationRun(PluginCall call) {
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String runId = call.getString("runId", "");
    String command = call.getString("command", "");
    // Only pause, resume, cancel and skip are accepted, and only with an active session.
    if (session == null
        || !("pause".equals(command)
            || "resume".equals(command)
            || "cancel".equals(command)
            || "skip".equals(command))) {
      call.reject("No pude identificar la orden o la cuenta del escaneo.");
      return;
    }
    final JSONObject prepared;
    try {
      JSONObject request = new JSONObject();
      request.put("command", command);
      request.put("intent_reason", "user_control");
      // A base command sequence below zero, including a missing one, is refused.
      long baseSequence = call.getData().optLong("baseCommandSeq", -1L);
      if (baseSequence < 0L) {
        throw new IllegalArgumentException("scan_command_base_required");
      }
      request.put("base_command_seq", baseSequence);
      if ("skip".equals(command)) {
        request.put("source", ScanCoordinationPolicy.source(call.getString("source", "")));
        // Skip adds a normalized source and case reference, and an ordinal clamped to at least 0:
        // -3 becomes 0.
        request.put("ordinal", Math.max(0, call.getInt("ordinal", 0)));
        request.put("case_ref", ScanCoordinationPolicy.caseRef(call.getString("caseRef", "")));
      }
      ScanCoordinationClient.controlRunRequest(runId, request);
      // La orden solo se persiste mientras la sesión sigue vigente.
      if (!AutoScanManager.sessionBindingMatchesSnapshot(
          getContext(), session.ownerKey, session.accountEpoch, false)) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // The order is stored in the outbox and queued before any delivery attempt.
      prepared = ScanControlOutbox.prepare(getContext(), runId, request, session);
      ScanControlOutbox.enqueue(getContext(), prepared);
    } catch (Exception error) {
      call.reject("No pude guardar la orden. Si hay otra pendiente, espera su confirmacion.");
      return;
    }
    // The local run reflects the command immediately, before the server confirms.
    ScanCoordinationRuntime.localControl(getContext(), runId, command);
    SCAN_CONTROL_EXECUTOR.execute(() -> {
      try {
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        // Delivery runs on the control executor; the binding is checked before and after.
        ScanCoordinationClient.Response response = ScanControlOutbox.deliver(getContext(), prepared);
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        // No response means the outcome is unknown and the state must be reconciled.
        if (response == null) {
          call.resolve(js(new JSONObject().put("ok", false).put("reconcile_needed", true)));
          return;
        }
        response.payload.put("status", response.status);
        response.payload.put("ok", response.isSuccessful());
        // A non-terminal status leaves the order pending in the outbox.
        if (!ScanControlOutbox.terminalResponse(response.status)) {
          response.payload.put("pending", true);
        }
        call.resolve(js(response.payload));
      } catch (Exception error) {
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          call.reject("scan_owner_mismatch");
          return;
        }
        // La orden sigue en el outbox; se informa como pendiente.
        JSObject pending = new JSObject();
        pending.put("ok", false);
        pending.put("pending", true);
        call.resolve(pending);
      }
    });
  }

  @PluginMethod
  public void getScanCoordinationContexts(PluginCall call) {
    String jobId = call.getString("jobId", "");
    // Queues the cloud commit worker and returns an empty context list with the job's
    // native-commit flag.
    ScanCloudCommitWorker.enqueue(getContext());
    JSObject result = new JSObject();
    result.put("jobId", jobId);
    result.put("contexts", new JSArray());
    result.put("nativeCommit", ScanResultStore.usesNativeCloudCommit(getContext(), jobId));
    call.resolve(result);
  }

  /** Devuelve el estado de commit en la nube si pertenece a la sesión activa. */
  @PluginMethod
  public void getScanCloudCommitState(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    JSONObject state = ScanResultStore.cloudCommitState(getContext());
    // The owner must be non-empty, equal to the state's owner, and current at the state's epoch.
    if (ownerKey.isEmpty() || !ownerKey.equals(state.optString("ownerBinding", ""))
        || !AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), ownerKey, state.optLong("accountEpoch", -1), false)) {
      call.reject("scan_owner_mismatch");
      return;
    }
    call.resolve(js(state));
  }

  /** Reconcilia las recuperaciones en la nube pendientes de la sesión activa. */
  @PluginMethod
  public void reconcileScanCloudCommits(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    long ownerEpoch = call.getData().optLong("accountEpoch", -1);
    String trigger = call.getString("trigger", "sync");
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    // The request must name the active owner and epoch, and the trigger must be sync or
    // manual-sync.
    if (session == null || ownerKey.isEmpty() || !ownerKey.equals(session.ownerKey)
        || ownerEpoch != session.accountEpoch
        || !("sync".equals(trigger) || "manual-sync".equals(trigger))) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        // Recovery is reconciled with the Wi-Fi eligibility of the moment; manual-sync sets the
        // manual flag.
        JSONObject recovery = ScanResultStore.reconcileCloudRecovery(
            getContext(), session, credentialFingerprint, "manual-sync".equals(trigger), false,
            new ScanCloudWifiTransport(getContext()).eligible());
        // Owner mismatch is signaled by the exception message, which the catch maps back to
        // scan_owner_mismatch.
        if (!AutoScanManager.sessionBindingMatchesSnapshot(getContext(), ownerKey, ownerEpoch, false)
            || !credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          throw new IOException("scan_owner_mismatch");
        }
        ScanCloudCommitWorker.enqueue(getContext());
        JSONObject state = ScanResultStore.cloudCommitState(getContext());
        if (!ownerKey.equals(state.optString("ownerBinding", ""))
            || ownerEpoch != state.optLong("accountEpoch", -1)
            || !credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          throw new IOException("scan_owner_mismatch");
        }
        // Missing counts are reported as 0.
        state.put("queuedJobs", recovery.optInt("queuedJobs", 0))
            .put("deferredJobs", recovery.optInt("deferredJobs", 0));
        call.resolve(js(state));
      } catch (Exception error) {
        call.reject(!"scan_owner_mismatch".equals(error.getMessage())
            ? "scan_recovery_unavailable" : "scan_owner_mismatch");
      }
    });
  }

  /** Solicita recuperar en la nube un resultado de la sesión activa. */
  @PluginMethod
  public void retryScanCloudCommit(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    long ownerEpoch = call.getData().optLong("accountEpoch", -1);
    String jobId = call.getString("jobId", "");
    String localRunId = call.getString("runId", "");
    long revision = call.getData().optLong("revision", -1);
    try {
      // Empty owner or a negative epoch or revision is refused as an owner mismatch.
      if (ownerKey.isEmpty() || ownerEpoch < 0 || revision < 0) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // The lambda cannot throw the store's exception, so it is kept here and rethrown after the
      // bound check.
      AtomicReference<Exception> failure = new AtomicReference<>();
      boolean requested = AutoScanManager.runIfSessionBindingCurrent(
          getContext(), ownerKey, ownerEpoch, false, () -> {
            try {
              ScanResultStore.requestCloudRecovery(
                  getContext(), jobId, localRunId, revision);
              return true;
            } catch (Exception error) {
              failure.set(error);
              return false;
            }
          });
      if (!requested) {
        // A false result with no stored failure means the binding was not current.
        throw failure.get() == null ? new IllegalStateException("scan_owner_mismatch") : failure.get();
      }
      ScanCloudCommitWorker.enqueue(getContext());
      JSONObject state = ScanResultStore.cloudCommitState(getContext());
      if (!ownerKey.equals(state.optString("ownerBinding", ""))
          || ownerEpoch != state.optLong("accountEpoch", -1)) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // Listeners get the new state before the call resolves.
      emitScanCloudCommitState(state);
      call.resolve(js(state));
    } catch (Exception error) {
      call.reject(!"scan_owner_mismatch".equals(error.getMessage())
          ? "scan_recovery_unavailable" : "scan_owner_mismatch");
    }
  }

  @PluginMethod
  public void getPendingScanCoordinationContexts(PluginCall call) {
    // Queues the commit worker and reports that commits are handled natively with no pending jobs.
    ScanCloudCommitWorker.enqueue(getContext());
    call.resolve(new JSObject().put("jobs", new JSArray()).put("nativeCommit", true));
  }

    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 4401;

    @PluginMethod
    public void acknowledgeScanCoordinationCommit(PluginCall call) {
        String jobId = call.getString("jobId", "");
        JSArray sources = call.getArray("sources");
        final JSONArray verifiedSources;
        try {
            // Sources are copied into a plain JSONArray through their text form; null means an
            // empty list.
            verifiedSources = sources == null ? new JSONArray() : new JSONArray(sources.toString());
        } catch (Exception exception) {
            call.reject("Las fuentes confirmadas no son validas.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                ScanCoordinationRuntime.acknowledgeCloudCommitted(getContext(), jobId, verifiedSources);
                // Manual jobs are dismissed from the manual state once their cloud commit is
                // acknowledged.
                if (jobId.startsWith("manual-")) {
                    ManualScanManager.dismiss(getContext(), jobId);
                }
                ScanCoordinationManager.enqueueNow(getContext());
                JSObject response = new JSObject();
                response.put("acknowledged", true);
                response.put("jobId", jobId);
                call.resolve(response);
            } catch (Exception exception) {
                call.reject(
                    exception.getMessage() == null
                        ? "No pude confirmar la sincronizacion coordinada."
                        : exception.getMessage(),
                    exception
                );
            }
        });
    }

    @PluginMethod
    public void configureAutoScan(PluginCall call) {
        final JSONObject config;
        try {
            config = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("La configuracion nativa recibida no es valida.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                JSONObject state = AutoScanManager.configure(getContext(), config);
                // Agenda reminders are rebound to whatever owner is active after configuration.
                AgendaReminderManager.bindOwner(getContext(), AutoScanManager.activeOwnerKey(getContext()));
                DocumentExportJobs.reconcileOwner(getContext());
                call.resolve(js(state));
            } catch (Exception exception) {
                call.reject(
                    exception.getMessage() == null
                        ? "No pude configurar el escaneo automatico."
                        : exception.getMessage(),
                    exception
                );
            }
        });
    }

    @PluginMethod
    public void runAutoScanNow(PluginCall call) {
        // The request's owner must match before an auto scan is queued.
        if (!AutoScanManager.ownerMatches(getContext(), call.getData())) {
            call.reject("La cuenta de PelbeFen cambio antes de iniciar el escaneo.");
            return;
        }
        AutoScanManager.enqueueNow(getContext());
        call.resolve(js(AutoScanManager.getPresentationState(getContext())));
    }

    @PluginMethod
    public void retryAutoScanFailures(PluginCall call) {
        try {
            JSONObject prepared = AutoScanManager.prepareRetry(getContext(), call.getData());
            String retryJobId = prepared.optString("jobId", "");
            String source = prepared.optString("retrySource", call.getString("source", ""));
            Activity activity = getActivity();
            // The login screen is launched without an event receiver; on launch failure or no
            // usable activity the retry is marked canceled and its job deleted.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && PortalLoginLauncher.launch(activity, retryJobId, source, null)) {
                JSObject response = js(AutoScanManager.getPresentationState(getContext()));
                response.put("jobId", retryJobId);
                response.put("source", source);
                call.resolve(response);
                return;
            }
            AutoScanManager.markLoginCanceled(getContext(), retryJobId);
            ScanResultStore.deleteJob(getContext(), retryJobId);
            call.reject("No pude abrir el inicio de sesion de " + source.toUpperCase(Locale.ROOT) + ".");
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? "No pude preparar el reintento automatico." : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void dismissAutoScanResult(PluginCall call) {
        if (!AutoScanManager.ownerMatches(getContext(), call.getData())) {
            call.reject("La cuenta de PelbeFen cambio antes de cerrar el resultado.");
            return;
        }
        call.resolve(js(AutoScanManager.dismissLastResult(getContext(), call.getData())));
    }

    @PluginMethod
    public void getNotifications(PluginCall call) {
        boolean ownerMatches = AutoScanManager.ownerMatches(getContext(), call.getData());
        // A mismatched owner gets an empty payload, but ownerBinding from the request is still
        // set.
        JSONObject result = ownerMatches ? PelbeFenNotificationStore.get(getContext()) : new JSONObject();
        try {
            result.put("ownerBinding", AutoScanManager.ownerBinding(call.getData()));
        } catch (Exception ignored) {
        }
        call.resolve(js(result));
    }

    @PluginMethod
    public void updateScanPresentation(PluginCall call) {
        final JSONObject payload;
        try {
            payload = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("scan_presentation_invalid");
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                // Presentation updates are queued on the account executor.
                call.resolve(js(ScanPresentationManager.queue(getContext(), payload)));
            } catch (Exception exception) {
                call.reject("scan_presentation_unavailable");
            }
        });
    }

    @PluginMethod
    public void markNotificationsSeen(PluginCall call) {
        if (!AutoScanManager.ownerMatches(getContext(), call.getData())) {
            call.reject("La cuenta de PelbeFen cambio antes de actualizar las alertas.");
            return;
        }
        try {
            // seen defaults to true and all to false; the active session epoch is passed with the
            // owner.
            JSONObject result = PelbeFenNotificationStore.markSeenForOwner(
                getContext(),
                AutoScanManager.ownerBinding(call.getData()),
                AutoScanManager.activeSessionEpochSnapshot(getContext()),
                call.getArray("ids", new JSArray()),
                Boolean.TRUE.equals(call.getBoolean("all", false)),
                !Boolean.FALSE.equals(call.getBoolean("seen", true)),
                call.getArray("keys", new JSArray()),
                call.getArray("readActions", new JSArray())
            );
            call.resolve(js(result));
        } catch (Exception exception) {
            call.reject("No pude guardar el estado de la alerta.", exception);
        }
    }

    @PluginMethod
    public void syncAgendaReminders(PluginCall call) {
        String ownerBinding = AutoScanManager.ownerBinding(call.getData());
        if (ownerBinding.isEmpty() || !AutoScanManager.ownerMatches(getContext(), call.getData())) {
            call.reject("La cuenta de PelbeFen cambio antes de programar los avisos de agenda.");
            return;
        }
        try {
            JSArray reminders = call.getArray("reminders", new JSArray());
            // Entitlement is remembered only when there are reminders and the caller says they are
            // allowed.
            if (reminders.length() > 0 && Boolean.TRUE.equals(call.getBoolean("entitlementAllowed", false))) {
                NativeLicenseGate.rememberAgendaNotificationsAllowed(
                    getContext(),
                    call.getLong("entitlementValidatedAt", 0L)
                );
            }
            JSONObject result = AgendaReminderManager.sync(getContext(), ownerBinding, reminders);
            call.resolve(js(result));
        } catch (Exception exception) {
            call.reject(exception.getMessage() == null ? "No pude programar los avisos de agenda." : exception.getMessage(), exception);
        }
    }

    @PluginMethod
    public void requestNotificationPermission(final PluginCall call) {
        // Below Android 13 (TIRAMISU) no runtime permission is needed, so it counts as granted.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Already granted or non-interactive requests resolve with the current status and no
        // prompt.
        if (granted || !Boolean.TRUE.equals(call.getBoolean("interactive", true))) {
            resolveNotificationPermissionSnapshot(call, granted);
            return;
        }
        // Panel requests prompt over the movement panel activity; others over the plugin's
        // activity.
        Activity origin = call.getString("movementPanelRequestId", "").isEmpty()
            ? getActivity()
            : exportOriginActivity(call);
        if (!notificationPermissionOriginVisible(origin)) {
            resolveNotificationPermissionSnapshot(call, false);
            return;
        }
        origin.runOnUiThread(() -> {
            // Checked again on the UI thread; an existing saved call means another request is
            // waiting, so this one resolves as not granted.
            if (!notificationPermissionOriginVisible(origin) || getSavedCall() != null) {
                resolveNotificationPermissionSnapshot(call, false);
                return;
            }
            // The call is saved and the activity remembered so the result can be matched to this
            // request.
            saveCall(call);
            notificationPermissionActivity = new WeakReference<>(origin);
            try {
                ActivityCompat.requestPermissions(
                    origin,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                );
            } catch (RuntimeException exception) {
                // A prompt that fails to open frees the saved call only if it is still this call.
                if (getSavedCall() == call) {
                    freeSavedCall();
                    notificationPermissionActivity.clear();
                }
                resolveNotificationPermissionSnapshot(call, false);
            }
        });
    }

    private void resolveNotificationPermissionSnapshot(PluginCall call, boolean granted) {
        // Channels are ensured before the status is read so it reflects them.
        PelbeFenNotificationStore.ensureChannels(getContext());
        JSONObject result = PelbeFenNotificationStore.notificationStatus(getContext());
        try {
            result.put("granted", granted);
        } catch (Exception ignored) {
            // Booleans from JSONObject cannot fail.
        }
        call.resolve(js(result));
    }

    private boolean notificationPermissionOriginVisible(Activity activity) {
        // True only with the application in the foreground and the activity's window visible.
        return PelbeFenApplication.isAppInForeground()
            && activity != null
            && !activity.isFinishing()
            && !activity.isDestroyed()
            && activity.getWindow() != null
            && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE;
    }

    @PluginMethod
    public void openScanNotificationSettings(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("Abri PelbeFen para revisar las notificaciones.");
            return;
        }
        try {
            boolean channelOnly = Boolean.TRUE.equals(call.getBoolean("channelOnly", false));
            Intent intent;
            // From Android 8 a channel-only request opens the background scan channel's settings;
            // otherwise app notification settings, or app details on older versions.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && channelOnly) {
                intent = new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName())
                    .putExtra(Settings.EXTRA_CHANNEL_ID, "pelbefen_background_scan_v4");
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                    .putExtra(Settings.EXTRA_APP_PACKAGE, getContext().getPackageName());
            } else {
                intent = new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getContext().getPackageName())
                );
            }
            activity.startActivity(intent);
            call.resolve();
        } catch (Exception exception) {
            call.reject("No pude abrir la configuracion de notificaciones.", exception);
        }
    }

    @Override
    protected void handleRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the notification request code is handled; the saved call is resolved once and
        // freed.
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            PluginCall call = getSavedCall();
            if (call != null) {
                PelbeFenNotificationStore.ensureChannels(getContext());
                JSONObject result = PelbeFenNotificationStore.notificationStatus(getContext());
                // Empty result arrays count as denied.
                boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                try {
                    result.put("granted", granted);
                } catch (Exception ignored) {
                    // Booleans from JSONObject cannot fail.
                }
                call.resolve(js(result));
                freeSavedCall();
                notificationPermissionActivity.clear();
            }
        }
    }

    static void forwardExportNotificationPermissionResult(
        Activity activity,
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        PortalBrowserPlugin plugin = activePlugin.get();
        // Results from a movement panel activity are handled only if that activity made the
        // request.
        if (plugin != null
            && requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE
            && plugin.notificationPermissionActivity.get() == activity) {
            plugin.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @PluginMethod
    public void setCaseContext(PluginCall call) {
        boolean updated = PortalActivity.setCaseContext(call.getString("sessionId", ""), call.getData());
        JSObject result = new JSObject();
        result.put("updated", updated);
        call.resolve(result);
    }

    @PluginMethod
    public void completeMovementPanelAction(PluginCall call) {
        // Panel actions run on the main thread.
        MAIN_HANDLER.post(() -> {
            JSObject result = new JSObject();
            result.put("updated", MovementPanelActions.complete(getContext(), call.getData()));
            call.resolve(result);
        });
    }

    @PluginMethod
    public void validateMovementPanelAction(PluginCall call) {
        MAIN_HANDLER.post(() -> {
            JSObject result = new JSObject();
            boolean valid = MovementPanelActions.validate(getContext(), call.getData());
            result.put("valid", valid);
            // An ephemeral case snapshot is added only for valid actions that have one.
            if (valid) {
                JSONObject caseSnapshot = MovementPanelActions.ephemeralSnapshot(getContext(), call.getData());
                if (caseSnapshot != null) {
                    result.put("ephemeralCase", caseSnapshot);
                }
            }
            call.resolve(result);
        });
    }

    @PluginMethod
    public void getCapabilities(PluginCall call) {
        JSObject result = new JSObject();
        result.put("documentDownloads", true);
        result.put("casePdf", true);
        result.put("pdfOutputModes", new JSArray().put("branded").put("original"));
        result.put("pdfDeliveryModes", new JSArray().put("merged").put("separate_zip"));
        result.put("pdfDeliveryActions", new JSArray().put("save_as").put("share"));
        result.put("pdfExportProgress", true);
        result.put("pdfExportCancellation", true);
        result.put("pdfBackgroundExports", true);
        call.resolve(result);
    }

    @PluginMethod
    public void downloadDocuments(PluginCall call) {
        // Background requests go through the job queue instead of direct preparation.
        if (call.getBoolean("background", false)) {
            enqueueBackgroundExport(call, false, null);
            return;
        }
        JSONObject caseData = call.getObject("case", new JSObject());
        JSArray documents = call.getArray("documents", new JSArray());
        int requestedCount = call.getInt("maxDocuments", 0);
        if (documents.length() == 0) {
            call.reject("Selecciona al menos un movimiento con PDF.");
            return;
        }
        // maxDocuments must be between 1 and the number of documents: with 3 documents, 4 or 0 is
        // rejected.
        if (requestedCount <= 0 || requestedCount > documents.length()) {
            call.reject("La autorizacion previa de cantidad de documentos no es valida.");
            return;
        }
        DocumentExportGuard snapshot;
        DocumentExportReceiptStore.Receipt receipt;
        try {
            snapshot = DocumentExportGuard.capture(getContext(), call.getData());
            receipt = DocumentExportReceiptStore.capture(
                getContext(),
                snapshot,
                call.getString("jobId", ""),
                call.getString("payloadFingerprint", "")
            );
            // A replayed receipt returns the earlier result without preparing again; otherwise the
            // receipt is claimed for this request.
            JSONObject cached = receipt.replayOrClaim();
            if (cached != null) {
                call.resolve(js(cached));
                return;
            }
        } catch (Exception exception) {
            call.reject(exception.getMessage());
            return;
        }
        // Output and delivery modes accept either key name and default to branded and merged.
        String outputMode = call.getString("outputMode", call.getString("pdfOutputMode", "branded"));
        String deliveryMode = call.getString("deliveryMode", call.getString("pdfDeliveryMode", "merged"));
        String jobId = call.getString("jobId", "");
        // Preparation starts only after consent; its result is posted to the main thread for
        // delivery.
        withExportConsent(
            call,
            snapshot,
            receipt,
            () -> DocumentExportManager.prepareDocuments(
                getContext(),
                caseData,
                documents,
                requestedCount,
                outputMode,
                deliveryMode,
                snapshot,
                receipt,
                exportProgress(jobId),
                prepared -> new Handler(Looper.getMainLooper())
                    .post(() -> finishExportPreparation(call, prepared, snapshot, receipt, jobId))
            )
        );
    }

    @PluginMethod
    public void downloadCasePdf(PluginCall call) {
        if (call.getBoolean("background", false)) {
            enqueueBackgroundExport(call, true, null);
            return;
        }
        JSONObject caseData = call.getObject("case", new JSObject());
        JSArray movements = call.getArray("movements", new JSArray());
        int requestedCount = call.getInt("maxDocuments", 0);
        if (movements.length() == 0) {
            call.reject("El expediente no tiene movimientos para exportar.");
            return;
        }
        // Same bound as for documents, counted against movements.
        if (requestedCount <= 0 || requestedCount > movements.length()) {
            call.reject("La autorizacion previa de cantidad de documentos no es valida.");
            return;
        }
        DocumentExportGuard snapshot;
        DocumentExportReceiptStore.Receipt receipt;
        try {
            snapshot = DocumentExportGuard.capture(getContext(), call.getData());
            receipt = DocumentExportReceiptStore.capture(
                getContext(),
                snapshot,
                call.getString("jobId", ""),
                call.getString("payloadFingerprint", "")
            );
            JSONObject cached = receipt.replayOrClaim();
            if (cached != null) {
                call.resolve(js(cached));
                return;
            }
        } catch (Exception exception) {
            call.reject(exception.getMessage());
            return;
        }
        String outputMode = call.getString("outputMode", call.getString("pdfOutputMode", "branded"));
        String deliveryMode = call.getString("deliveryMode", call.getString("pdfDeliveryMode", "merged"));
        String jobId = call.getString("jobId", "");
        withExportConsent(
            call,
            snapshot,
            receipt,
            () -> DocumentExportManager.prepareCasePdf(
                getContext(),
                caseData,
                movements,
                requestedCount,
                outputMode,
                deliveryMode,
                snapshot,
                receipt,
                exportProgress(jobId),
                prepared -> new Handler(Looper.getMainLooper())
                    .post(() -> finishExportPreparation(call, prepared, snapshot, receipt, jobId))
            )
        );
    }

    private void enqueueBackgroundExport(PluginCall call, boolean casePdf, JSONObject retryRequest) {
        final JSONObject request;
        DocumentExportGuard snapshot;
        DocumentExportReceiptStore.Receipt receipt;
        try {
            // A fresh request is copied from call data, marked usageRequired and stripped of
            // parentJobId; a retry request is used as given.
            request = retryRequest == null ? new JSONObject(call.getData().toString()) : retryRequest;
            if (retryRequest == null) {
                request.put("usageRequired", true);
                request.remove("parentJobId");
            }
            JSONArray items = request.optJSONArray(casePdf ? "movements" : "documents");
            int requestedCount = request.optInt("maxDocuments", 0);
            // Items must be present and maxDocuments within 1..items.length.
            if (items == null || items.length() == 0 || requestedCount <= 0 || requestedCount > items.length()) {
                throw new IOException("La seleccion de documentos no es valida.");
            }
            // The guard comes from the call data even for a retry request.
            snapshot = DocumentExportGuard.capture(getContext(), call.getData());
            receipt = DocumentExportReceiptStore.capture(
                getContext(),
                snapshot,
                request.optString("jobId", ""),
                request.optString("payloadFingerprint", "")
            );
        } catch (Exception exception) {
            call.reject(exception.getMessage());
            return;
        }
        withExportConsent(
            call,
            snapshot,
            receipt,
            () -> EXPORT_CONTROL_EXECUTOR.execute(() -> {
                try {
                    // The guard is verified on the export executor just before enqueueing.
                    snapshot.verify(getContext());
                    JSONObject job = DocumentExportJobs.enqueue(getContext(), request, snapshot, receipt);
                    // A cancel that arrived during consent is applied to the job just enqueued.
                    if (snapshot.isCanceled()) {
                        DocumentExportJobs.cancel(getContext(), call.getData(), request.optString("jobId"));
                    }
                    // The pending entry is removed so a later request with this jobId can wait for
                    // consent again.
                    pendingExportPreparations.remove(call.getString("jobId", ""));
                    MAIN_HANDLER.post(() -> {
                        JSONObject caseData = request.optJSONObject("case");
                        MovementPanelActions.exportQueued(
                            call.getString("movementPanelRequestId", ""),
                            caseData != null ? caseData.optString("id") : ""
                        );
                        call.resolve(js(job));
                    });
                } catch (Exception exception) {
                    pendingExportPreparations.remove(call.getString("jobId", ""));
                    // A failure clears the receipt claim so the request can be retried.
                    receipt.clearClaimed();
                    call.reject(
                        exception.getMessage() == null
                            ? "No pude iniciar la descarga en segundo plano."
                            : exception.getMessage()
                    );
                }
            })
        );
    }

    @PluginMethod
    public void listDocumentExports(PluginCall call) {
        EXPORT_CONTROL_EXECUTOR.execute(() -> {
            try {
                DocumentExportGuard guard = DocumentExportGuard.capture(getContext(), call.getData());
                JSONArray jobs = DocumentExportJobs.list(getContext(), call.getData());
                // Verified after listing, so an account change during the read rejects the list.
                guard.verify(getContext());
                JSObject result = new JSObject();
                result.put("ownerBinding", AutoScanManager.ownerBinding(call.getData()));
                result.put("jobs", jobs);
                call.resolve(result);
            } catch (Exception exception) {
                call.reject("La cuenta cambio antes de consultar las descargas.");
            }
        });
    }

    @PluginMethod
    public void deliverDocumentExport(PluginCall call) {
        EXPORT_CONTROL_EXECUTOR.execute(() -> {
            try {
                DocumentExportGuard guard = DocumentExportGuard.capture(getContext(), call.getData());
                // Reading the job for the owner fails when it belongs to another account.
                DocumentExportJobs.readForOwner(getContext(), call.getData(), call.getString("jobId", ""));
                String action = call.getString("action", "save_as");
                if (!"save_as".equals(action) && !"share".equals(action)) {
                    throw new IOException("Accion no valida.");
                }
                MAIN_HANDLER.post(() -> {
                    try {
                        // Verified again on the main thread before the delivery activity starts.
                        guard.verify(getContext());
                        Activity activity = getActivity();
                        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                            throw new IOException("Volve a PelbeFen para guardar el archivo.");
                        }
                        activity.startActivity(
                            new Intent(activity, DocumentExportDeliveryActivity.class)
                                .putExtra("pelbefen_export_job_id", call.getString("jobId", ""))
                                .putExtra("pelbefen_export_action", action)
                        );
                        JSObject result = new JSObject();
                        result.put("opened", true);
                        call.resolve(result);
                    } catch (Exception exception) {
                        call.reject(exception.getMessage());
                    }
                });
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void retryDocumentExport(PluginCall call) {
        EXPORT_CONTROL_EXECUTOR.execute(() -> {
            try {
                JSONObject request = DocumentExportJobs.prepareRetryRequest(
                    getContext(),
                    call.getData(),
                    call.getString("jobId", "")
                );
                // The request kind follows from the presence of movements, and it is re-enqueued
                // on the main thread.
                MAIN_HANDLER.post(() -> enqueueBackgroundExport(call, request.has("movements"), request));
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }

    @PluginMethod
    public void resumeDocumentExport(PluginCall call) {
        EXPORT_CONTROL_EXECUTOR.execute(() -> {
            try {
                String jobId = call.getString("jobId", "");
                final JSONObject job = DocumentExportJobs.readForOwner(getContext(),
                        call.getData(), jobId);
                // A job past its resumable window is refused.
                if (!DocumentExportResumePolicy.resumable(job, System.currentTimeMillis())) {
                    throw new IOException("Esta descarga ya no se puede continuar.");
                }
                // The guard is restored from the job's saved snapshot, and the receipt is keyed by
                // its payload fingerprint.
                DocumentExportGuard guard =
                        DocumentExportGuard.restore(getContext(), job.getJSONObject("guardSnapshot"));
                DocumentExportReceiptStore.Receipt receipt =
                        DocumentExportReceiptStore.capture(getContext(), guard, jobId,
                                job.getJSONObject("request").getString("payloadFingerprint"));
                withExportConsent(call, guard, receipt, () -> EXPORT_CONTROL_EXECUTOR.execute(() -> {
                    try {
                        guard.verify(getContext());
                        JSONObject resumed = DocumentExportJobs.resume(getContext(),
                                call.getData(), jobId);
                        // A cancel during consent is applied to the resumed job.
                        if (guard.isCanceled()) DocumentExportJobs.cancel(
                                getContext(), call.getData(), jobId);
                        call.resolve(js(resumed));
                    } catch (Exception error) {
                        call.reject(error.getMessage());
                    } finally {
                        pendingExportPreparations.remove(jobId);
                    }
                }));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    static void emitDocumentExportJobsChanged() {
        // Posted so the owner is read and listeners notified on the main thread.
        MAIN_HANDLER.post(() -> {
            PortalBrowserPlugin plugin = activePlugin.get();
            if (plugin == null) return;
            JSObject event = new JSObject();
            event.put("ownerBinding", AutoScanManager.activeOwnerKeySnapshot(plugin.getContext()));
            plugin.notifyListeners("documentExportJobsChanged", event, false);
        });
    }

    static void reconcileDocumentExportOwner() {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin != null) {
            EXPORT_CONTROL_EXECUTOR.execute(() ->
                    DocumentExportJobs.reconcileOwner(plugin.getContext()));
        }
    }

    /**
     * Any failure counts as not on Wi-Fi, which leads to the consent dialog.
     */
    private boolean exportStartsOnWifi() {
        try {
            ConnectivityManager network =
                    getContext().getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = network == null ? null
                    : network.getNetworkCapabilities(network.getActiveNetwork());
            return DocumentExportConsentGate.confirmedWifi(capabilities != null,
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        } catch (Exception error) {
            return false;
        }
    }

    private void withExportConsent(PluginCall call, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, Runnable approved) {
        // Runs on the main thread so dialog and map updates happen together.
        MAIN_HANDLER.post(() -> {
            String jobId = call.getString("jobId", "");
            Activity activity = exportOriginActivity(call);
            PendingExportPreparation preparation =
                    new PendingExportPreparation(call, guard, receipt, activity);
            if (pendingExportPreparations.putIfAbsent(jobId, preparation) != null) {
                call.reject("Esta descarga ya esta esperando confirmacion.");
                return;
            }
            // The gate gets a precondition, an approve action and a cancel action; the
            // precondition requires a valid guard and the same live origin activity.
            preparation.consent = new DocumentExportConsentGate(() -> {
                guard.verify(getContext());
                if (activity == null || activity.isFinishing() ||
                        activity.isDestroyed() || activity != exportOriginActivity(call)) {
                    throw new IOException("Volve al expediente antes de iniciar la descarga.");
                }
            }, () -> {
                dismissExportConsent(preparation);
                approved.run();
            }, message -> {
                pendingExportPreparations.remove(jobId, preparation);
                dismissExportConsent(preparation);
                receipt.clearClaimed();
                call.resolve(canceledExportResult(message));
            });
            // A missing origin cancels at once.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                preparation.consent.cancel("Volve al expediente antes de iniciar la descarga.");
                return;
            }
            // On Wi-Fi consent is granted without asking.
            if (exportStartsOnWifi()) {
                preparation.consent.approve();
                return;
            }
            // The panel shows a waiting message while the dialog is open.
            MovementPanelActions.exportProgress(
                    call.getString("movementPanelRequestId", ""),
                    "Esperando confirmacion para descargar sin Wi-Fi…", true);
            preparation.dialog = new AlertDialog.Builder(activity)
                    .setTitle("Descargar sin Wi-Fi")
                    .setMessage("No se detecto una conexion Wi-Fi. Descargar el expediente o "
                            + "sus PDF puede consumir muchos datos moviles. ¿Queres continuar "
                            + "con la red disponible?")
                    .setNegativeButton("Cancelar", (dialog, which) ->
                            cancelExportPreparation(preparation))
                    .setPositiveButton("Continuar con datos", (dialog, which) ->
                            preparation.consent.approve())
                    .create();
            // Back or outside taps also cancel the guard through cancelExportPreparation.
            preparation.dialog.setOnCancelListener(dialog ->
                    cancelExportPreparation(preparation));
            preparation.dialog.setOnDismissListener(dialog ->
                    preparation.consent.cancel("Descarga cancelada. No se guardo ningun archivo."));
            // A dialog that cannot be shown cancels the request.
            try {
                preparation.dialog.show();
            } catch (Exception error) {
                preparation.consent.cancel(
                        "No pude mostrar la confirmacion. Volve a intentar la descarga.");
            }
        });
    }

    private static JSObject canceledExportResult(String message) {
        JSObject result = new JSObject();
        result.put("ok", false);
        result.put("saved", 0);
        result.put("canceled", true);
        // A null or empty message falls back to the default cancel text.
        result.put("message", message == null || message.isEmpty()
                ? "Descarga cancelada. No se guardo ningun archivo." : message);
        return result;
    }

    private static void dismissExportConsent(PendingExportPreparation preparation) {
        if (preparation.dialog == null) return;
        // The field is cleared before dismissing so listeners triggered by the dismiss see no
        // dialog.
        AlertDialog dialog = preparation.dialog;
        preparation.dialog = null;
        try { dialog.dismiss(); } catch (Exception ignored) {}
    }

    private void cancelExportPreparation(PendingExportPreparation preparation) {
        // The guard is canceled first so preparation already running sees the cancel.
        preparation.guard.cancel();
        if (preparation.consent != null) {
            preparation.consent.cancel("Descarga cancelada. No se guardo ningun archivo.");
        }
    }

    @PluginMethod
    public void cancelDocumentExport(PluginCall call) {
        MAIN_HANDLER.post(() -> {
            try {
                final boolean discardReadyOnly =
                        Boolean.TRUE.equals(call.getBoolean("discardReadyOnly", false));
                DocumentExportGuard requestGuard =
                        DocumentExportGuard.capture(getContext(), call.getData());
                PendingExportPreparation preparation =
                        pendingExportPreparations.get(call.getString("jobId", ""));
                // A pending consent is canceled only when the request's owner matches the pending
                // one, and never for discardReadyOnly.
                final boolean requestedCancel = !discardReadyOnly && preparation != null &&
                        requestGuard.receiptOwnerBinding()
                                .equals(preparation.guard.receiptOwnerBinding());
                if (requestedCancel) cancelExportPreparation(preparation);
                // The stored job is canceled or discarded on the export executor; the result is
                // true if either step canceled.
                EXPORT_CONTROL_EXECUTOR.execute(() -> {
                    try {
                        boolean discarded = DocumentExportJobs.cancel(getContext(),
                                call.getData(), call.getString("jobId", ""), discardReadyOnly);
                        JSObject canceled = new JSObject();
                        canceled.put("canceled", requestedCancel || discarded);
                        canceled.put("discarded", discardReadyOnly && discarded);
                        call.resolve(canceled);
                    } catch (Exception e) {
                        call.reject("No pude confirmar la cancelacion de la descarga.");
                    }
                });
            } catch (Exception error) {
                call.reject("La cuenta cambio. No se cancelo una descarga de otra sesion.");
            }
        });
    }

    static void cancelMovementPanelExport(String requestId) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        // Every pending consent started from that panel request is canceled.
        for (PendingExportPreparation preparation : plugin.pendingExportPreparations.values()) {
            if (requestId.equals(preparation.call.getString("movementPanelRequestId", ""))) {
                plugin.cancelExportPreparation(preparation);
            }
        }
    }

    static void emitPdfExportCancel(JSONObject request) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin != null) plugin.notifyListeners("pdfExportCancel", js(request), false);
    }

    private void finishExportPreparation(PluginCall call, JSONObject prepared,
            DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, String jobId) {
        // Removed first so a cancel arriving now does not find a finished preparation.
        pendingExportPreparations.remove(jobId);
        // A canceled guard deletes the artifact and resolves canceled even though preparation
        // succeeded.
        if (guard.isCanceled()) {
            File artifact = DocumentExportManager.preparedArtifact(getContext(), prepared);
            if (artifact != null) artifact.delete();
            receipt.clearClaimed();
            call.resolve(canceledExportResult("Descarga cancelada. No se guardo ningun archivo."));
            return;
        }
        MovementPanelActions.exportProgress(call.getString("movementPanelRequestId", ""),
                "Archivo listo. Elegi Guardar, Compartir o Cancelar.", false);
        handlePreparedExport(call, prepared, guard, receipt, jobId);
    }

    private DocumentExportManager.ProgressCallback exportProgress(String jobId) {
        return (stage, percent, message, done, total) ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    PendingExportPreparation preparation = pendingExportPreparations.get(jobId);
                    // Panel progress stays active unless the export was canceled or has reached
                    // the delivery stage.
                    if (preparation != null) MovementPanelActions.exportProgress(
                            preparation.call.getString("movementPanelRequestId", ""),
                            preparation.guard.isCanceled() ? "Cancelando descarga…" : message,
                            !preparation.guard.isCanceled() &&
                                    !"delivery".equals(stage));
                    JSObject event = new JSObject();
                    event.put("jobId", jobId == null ? "" : jobId);
                    event.put("stage", stage == null ? "" : stage);
                    // Values are clamped for listeners: percent 140 becomes 100 and -5 becomes 0,
                    // negative counts become 0, and null strings become "".
                    event.put("percent", Math.max(0, Math.min(100, percent)));
                    event.put("message", message == null ? "" : message);
                    event.put("done", Math.max(0, done));
                    event.put("total", Math.max(0, total));
                    notifyListeners("pdfExportProgress", event, true);
                });
    }

    private void handlePreparedExport(PluginCall call, JSONObject prepared,
            DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, String jobId) {
        // A failed preparation passes its public result through unchanged.
        if (prepared == null || !prepared.optBoolean("ok", false)) {
            call.resolve(js(DocumentExportManager.publicResult(prepared)));
            return;
        }
        File artifact = DocumentExportManager.preparedArtifact(getContext(), prepared);
        // The artifact may have been removed since preparation; the claim is cleared and a failure
        // returned.
        if (artifact == null) {
            receipt.clearClaimed();
            JSONObject result = DocumentExportManager.publicResult(prepared);
            try {
                result.put("ok", false);
                result.put("saved", 0);
                result.put("message", "El archivo preparado ya no esta disponible.");
            } catch (Exception ignored) {}
            call.resolve(js(result));
            return;
        }
        // The account must not have changed since preparation.
        try {
            guard.verify(getContext());
        } catch (Exception error) {
            receipt.clearClaimed();
            artifact.delete();
            resolveDeliveryFailure(call, prepared, error, "La cuenta cambio antes de entregar el archivo.");
            return;
        }
        Activity activity = exportOriginActivity(call);
        if (activity == null || activity.isFinishing()) {
            receipt.clearClaimed();
            artifact.delete();
            resolveDeliveryFailure(call, prepared, null, "No pude abrir las opciones para guardar o compartir.");
            return;
        }
        PendingDocumentExport pending = new PendingDocumentExport(
                artifact, prepared, guard, receipt, jobId);
        // Cleanup of the artifact is scheduled in case no delivery choice ever removes it.
        ExportArtifactCleanupWorker.schedule(getContext(), artifact);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Archivo listo")
                .setMessage("Elegi donde guardarlo en el dispositivo o compartilo con otra app.")
                .setPositiveButton("Guardar como", (d, w) -> startSaveAs(call, pending))
                .setNeutralButton("Compartir", (d, w) -> sharePreparedExport(call, pending))
                .setNegativeButton("Cancelar", (d, w) -> cancelPreparedExport(call, pending))
                .create();
        // Back or outside taps count as cancel.
        dialog.setOnCancelListener(dialogInterface -> cancelPreparedExport(call, pending));
        // Panel deliveries are registered so a closing panel can dismiss the dialog.
        if (!call.getString("movementPanelRequestId", "").isEmpty()) {
            panelDeliveries.put(call.getCallbackId(), activity,
                    new PanelDelivery(call, pending, dialog));
        }
        try {
            dialog.show();
        } catch (Exception error) {
            // If another path already finished delivery, nothing more is done here.
            if (!finishPreparedDelivery(call, pending)) return;
            clearPendingReceipt(pending);
            pending.artifact.delete();
            resolveDeliveryFailure(call, prepared, error, "No pude abrir las opciones de entrega.");
        }
    }

    private void startSaveAs(PluginCall call, PendingDocumentExport pending) {
        // Ignored once delivery is finished.
        if (pending.deliveryFinished) return;
        try {
            pending.guard.verify(getContext());
            pendingDocumentExports.put(call.getCallbackId(), pending);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(pending.prepared.optString("mimeType", "application/pdf"));
            intent.putExtra(Intent.EXTRA_TITLE,
                    pending.prepared.optString("filename", "PelbeFen.pdf"));
            if (!call.getString("movementPanelRequestId", "").isEmpty()) {
                Activity activity = exportOriginActivity(call);
                // Panel saves need the panel activity to launch the picker.
                if (activity == null) throw new IOException(
                        "Volve al expediente antes de guardar el archivo.");
                // Panel save request codes cycle within 47000..47999.
                int requestCode = nextPanelSaveCode;
                // Example: 47999 is followed by 47000.
                nextPanelSaveCode = nextPanelSaveCode >= 47999 ? 47000 : nextPanelSaveCode + 1;
                pendingPanelSaves.put(requestCode, new PanelSave(activity, call));
                try {
                    // A launch failure removes the request code before rethrowing.
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception error) {
                    pendingPanelSaves.remove(requestCode);
                    throw error;
                }
            } else {
                // Non-panel saves use the bridge so the result reaches savePreparedExportResult.
                startActivityForResult(call, intent, "savePreparedExportResult");
            }
        } catch (Exception error) {
            if (!finishPreparedDelivery(call, pending)) return;
            clearPendingReceipt(pending);
            pending.artifact.delete();
            resolveDeliveryFailure(call, pending.prepared, error,
                    "No pude abrir el selector de ubicacion.");
        }
    }

    private Activity exportOriginActivity(PluginCall call) {
        String requestId = call.getString("movementPanelRequestId", "");
        // Panel requests return the panel's activity, others the plugin's.
        return requestId.isEmpty() ? getActivity()
                : MovementPanelActions.activity(getContext(), requestId);
    }

    static boolean handleMovementPanelActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return false;
        // The result is claimed only for a known code from the same activity.
        PanelSave save = plugin.pendingPanelSaves.get(requestCode);
        if (save == null || save.activity.get() != activity) return false;
        plugin.pendingPanelSaves.remove(requestCode);
        plugin.savePreparedExportResult(save.call, new ActivityResult(resultCode, data));
        return true;
    }

    static void cancelMovementPanelDeliveries(Activity activity) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        // Empty arrays resolve any permission request from this activity as not granted.
        forwardExportNotificationPermissionResult(
                activity, NOTIFICATION_PERMISSION_REQUEST_CODE,
                new String[0], new int[0]);
        for (PendingExportPreparation preparation : plugin.pendingExportPreparations.values()) {
            if (preparation.activity.get() == activity) {
                plugin.cancelExportPreparation(preparation);
            }
        }
        // Deliveries owned by the closing activity are dismissed and canceled.
        for (PanelDelivery delivery : plugin.panelDeliveries.takeOwned(activity)) {
            dismissPanelDelivery(delivery);
            plugin.cancelPreparedExport(delivery.call, delivery.pending);
        }
    }

    private boolean finishPreparedDelivery(PluginCall call, PendingDocumentExport pending) {
        // Returns false after the first finish, so each delivery path runs its cleanup once.
        if (pending.deliveryFinished) return false;
        pending.deliveryFinished = true;
        pendingDocumentExports.remove(call.getCallbackId());
        // All tracking entries for this call are dropped.
        pendingPanelSaves.entrySet().removeIf(entry -> entry.getValue().call == call);
        dismissPanelDelivery(panelDeliveries.remove(call.getCallbackId()));
        return true;
    }

    private static void dismissPanelDelivery(PanelDelivery delivery) {
        if (delivery == null) return;
        try { delivery.dialog.dismiss(); } catch (Exception ignored) {}
    }

    @ActivityCallback
    private void savePreparedExportResult(PluginCall call, ActivityResult result) {
        if (call == null) return;
        PendingDocumentExport pending = pendingDocumentExports.remove(call.getCallbackId());
        // No pending entry means the export is no longer held in memory: the claim is cleared
        // through a recaptured receipt and the call resolves as canceled with the outcome known.
        if (pending == null) {
            try {
                DocumentExportGuard callerGuard = DocumentExportGuard.capture(
                        getContext(), call.getData());
                DocumentExportReceiptStore.capture(getContext(), callerGuard,
                        call.getString("jobId", ""),
                        call.getString("payloadFingerprint", "")).clearClaimed();
            } catch (Exception ignored) {}
            JSONObject restarted = new JSONObject();
            try {
                restarted.put("ok", false);
                restarted.put("saved", 0);
                restarted.put("outcomeUnknown", false);
                restarted.put("canceled", true);
                restarted.put("message", "Android reinicio el selector antes de comenzar a guardar. Volve a intentarlo.");
            } catch (Exception ignored) {}
            call.resolve(js(restarted));
            return;
        }
        // A save finished elsewhere is not processed again.
        if (!finishPreparedDelivery(call, pending)) return;
        Intent data = result == null ? null : result.getData();
        Uri documentUri = data == null ? null : data.getData();
        // Only an OK result with a document URI saves; anything else clears the receipt and
        // deletes the artifact.
        if (result != null && result.getResultCode() == Activity.RESULT_OK && documentUri != null) {
            try {
                pending.guard.verify(getContext());
                // The receipt is marked as writing before copying begins.
                pending.receipt.markWriting();
            } catch (Exception error) {
                clearPendingReceipt(pending);
                pending.artifact.delete();
                resolveDeliveryFailure(call, pending.prepared, error,
                        "No pude iniciar el guardado en la ubicacion elegida.");
                return;
            }
            // Copying runs asynchronously; the outcome is posted to the main thread for resolving.
            DocumentExportManager.savePreparedArtifact(
                    getContext(), pending.artifact, documentUri, pending.prepared,
                    pending.guard, pending.receipt, exportProgress(pending.jobId),
                    outcome -> new Handler(Looper.getMainLooper()).post(() ->
                            call.resolve(js(outcome))));
        } else {
            clearPendingReceipt(pending);
            pending.artifact.delete();
            JSONObject canceled = DocumentExportManager.publicResult(pending.prepared);
            try {
                canceled.put("ok", false); canceled.put("saved", 0);
                canceled.put("canceled", true); canceled.put("deliveryPending", false);
                canceled.put("message", "Guardado cancelado.");
            } catch (Exception ignored) {}
            call.resolve(js(canceled));
        }
    }

    static void emitAutoScanState(JSONObject state) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active != null) {
            JSONObject payload = state != null ? state : new JSONObject();
            try {
                // An owner binding is added only when the state lacks one.
                if (!payload.has("ownerBinding")) {
                    payload.put(
                            "ownerBinding",
                            AutoScanManager.activeOwnerKeySnapshot(active.getContext()));
                }
            } catch (Exception ignored) {
            }
            active.notifyListeners(
                    "autoScanState",
                    js(payload),
                    true);
        }
    }

    static void emitScanCloudCommitState(JSONObject state) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active == null || state == null) {
            return;
        }
        String identity = state.optString("ownerBinding", "");
        long accountEpoch = state.optLong("accountEpoch", -1);
        // Sent only when the state names an owner that is current at its epoch.
        if (identity.isEmpty()
                || !AutoScanManager.sessionBindingMatchesSnapshot(
                active.getContext(),
                identity,
                accountEpoch,
                false)) {
            return;
        }
        active.notifyListeners("scanCloudCommitState", js(state), true);
    }

    static void emitNotificationsChanged(JSONObject change) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active != null) {
            JSONObject payload = change != null ? change : new JSONObject();
            try {
                // The payload's owner is replaced with the active owner.
                payload.put(
                        "ownerBinding",
                        AutoScanManager.activeOwnerKeySnapshot(active.getContext()));
            } catch (Exception ignored) {
            }
            active.notifyListeners(
                    "notificationsChanged", js(payload), true);
        }
    }

    private void sharePreparedExport(PluginCall call, PendingDocumentExport pending) {
        // Ignored when another path already finished the delivery.
        if (!finishPreparedDelivery(call, pending)) {
            return;
        }
        JSONObject result = DocumentExportManager.publicResult(pending.prepared);
        boolean launched = false;
        try {
            pending.guard.verify(getContext());
            Activity activity = exportOriginActivity(call);
            if (activity == null) {
                throw new IOException("Volve al expediente antes de compartir el archivo.");
            }
            pending.receipt.markWriting();
            // The authority is the package name plus ".fileprovider". The shared display name
            // falls back to PelbeFen.pdf.
            Uri uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".fileprovider",
                    pending.artifact,
                    pending.prepared.optString("filename", "PelbeFen.pdf"));
            // The receipt records the shared URI before the chooser opens.
            pending.receipt.markPrepared(uri);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(pending.prepared.optString("mimeType", "application/pdf"));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(
                    Intent.EXTRA_SUBJECT,
                    pending.prepared.optString("filename", "Archivo PelbeFen"));
            share.setClipData(ClipData.newRawUri("Archivo PelbeFen", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Once the chooser starts, the share counts as launched and the receipt is completed
            // with share details.
            activity.startActivity(Intent.createChooser(share, "Compartir archivo PelbeFen"));
            launched = true;
            result.put("ok", true);
            result.put("saved", 1);
            result.put("shared", true);
            result.put("deliveryPending", false);
            result.put("deliveryAction", "share");
            result.put("location", "menu Compartir");
            result.put("uri", uri.toString());
            pending.receipt.complete(result);
            exportProgress(pending.jobId).update("done", 100,
                    "Archivo listo para compartir.", 1, 1);
            call.resolve(js(result));
        } catch (Exception exception) {
            // Before launch the artifact and claim are discarded; after launch the claim is
            // released and the outcome marked unknown.
            if (!launched) {
                clearPendingReceipt(pending);
                pending.artifact.delete();
            } else {
                // El menu ya se abrio: el resultado de la entrega queda sin confirmar.
                pending.receipt.releaseProcessClaim();
                try {
                    result.put("outcomeUnknown", true);
                } catch (Exception ignored) {
                }
            }
            resolveDeliveryFailure(call, result, exception,
                    launched
                            ? "El archivo pudo haberse compartido, pero no pude confirmar la operacion."
                            : "No pude abrir el menu para compartir.");
        }
    }

    private void cancelPreparedExport(PluginCall call, PendingDocumentExport pending) {
        if (!finishPreparedDelivery(call, pending)) {
            return;
        }
        // Clears the receipt and deletes the artifact before resolving as canceled.
        clearPendingReceipt(pending);
        pending.artifact.delete();
        JSONObject result = DocumentExportManager.publicResult(pending.prepared);
        try {
            result.put("ok", false);
            result.put("saved", 0);
            result.put("canceled", true);
            result.put("deliveryPending", false);
            result.put("message", "Exportacion cancelada.");
        } catch (Exception ignored) {
        }
        call.resolve(js(result));
    }

    private void resolveDeliveryFailure(PluginCall call, JSONObject result,
                                        Exception exception, String fallbackMessage) {
        // Starts from the public result and forces ok false, saved 0 and no delivery pending.
        result = DocumentExportManager.publicResult(result);
        try {
            result.put("ok", false);
            result.put("saved", 0);
            result.put("deliveryPending", false);
            // Line breaks in the exception message collapse to one space: "a\r\nb" becomes "a b".
            // An empty message uses the fallback.
            String message = exception == null || exception.getMessage() == null ? "" :
                    exception.getMessage().replaceAll("[\\r\\n]+", " ").trim();
            result.put("message", message.isEmpty() ? fallbackMessage : message);
        } catch (Exception ignored) {
        }
        call.resolve(js(result));
    }

    private void clearPendingReceipt(PendingDocumentExport pending) {
        // Incomplete artifact data is cleared before the claim is released.
        pending.receipt.clearIncompleteArtifact();
        pending.receipt.clearClaimed();
    }

    /**
     * Returns "" for any unknown code, which queueScanEvent drops.
     */
    private static String eventName(int type) {
        if (type == EVENT_PAGE_STATE) return "pageState";
        if (type == EVENT_LOGIN_STATE) return "loginState";
        if (type == EVENT_SCAN_PROGRESS) return "scanProgress";
        if (type == EVENT_SCAN_RESULT) return "scanResult";
        if (type == EVENT_SCAN_FINISHED) return "scanFinished";
        return "";
    }

    private static JSObject js(JSONObject value) {
        try {
            // Null becomes an empty object, and a conversion failure returns an empty object too.
            return JSObject.fromJSONObject(value != null ? value : new JSONObject());
        } catch (Exception exception) {
            return new JSObject();
        }
    }

    // Relanza cualquier Throwable sin tener que declararlo.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable propagates unchanged; the return type
        // lets callers write throw rethrowUnchecked(x).
        throw (T) thrown;
    }

}
