package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.WebViewListener;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
    static final int EVENT_PAGE_STATE = 1;
    static final int EVENT_LOGIN_STATE = 2;
    static final int EVENT_SCAN_PROGRESS = 3;
    static final int EVENT_SCAN_RESULT = 4;
    static final int EVENT_SCAN_FINISHED = 5;
    static final String EXTRA_EVENT_RECEIVER = "pelbefen_event_receiver";

    private static WeakReference<PortalBrowserPlugin> activePlugin = new WeakReference<>(null);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    private static final ExecutorService ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SCAN_PREPARATION_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SCAN_CONTROL_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService SCAN_STATE_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService ACCOUNT_STOP_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final ExecutorService ACCOUNT_HOLD_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final ExecutorService AUTO_STARTUP_EXECUTOR =
            Executors.newSingleThreadExecutor();
    /**
     * At most one thread, and up to 128 waiting tasks. Beyond that, execute throws
     * RejectedExecutionException. The thread ends after 10 seconds idle.
     */
    private static final ExecutorService PREPARATION_DIAGNOSTIC_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(128));
    private static final AtomicBoolean LOGIN_LAUNCH_CHECK_SCHEDULED =
            new AtomicBoolean(false);
    private static final AtomicBoolean LOGIN_LAUNCH_CHECK_REQUESTED =
            new AtomicBoolean(false);
    /**
     * The unbounded queue never rejects work. The single thread runs deliveries in order and exits
     * after 10 seconds idle.
     */
    private static final ExecutorService LOGIN_DELIVERY_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L,
                    TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
    private static final ExecutorService SCAN_EVENT_EXECUTOR =
            new ThreadPoolExecutor(0, 1, 10L,
                    TimeUnit.SECONDS, new java.util.concurrent.LinkedBlockingQueue<>());
    /**
     * At most one task runs and one more can wait in the queue of size 1. A submission that cannot
     * be accepted is only logged as deferred.
     */
    private static final CoalescingSerialTaskQueue INITIAL_PRESENTATION =
            new CoalescingSerialTaskQueue(new ThreadPoolExecutor(
                    0, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1)),
                    error -> Log.w("PelbeFenLifecycle",
                            "initial_presentation_deferred"));
    private static final ExecutorService DIAGNOSTIC_EXPORT_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private static final ExecutorService EXPORT_CONTROL_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private volatile JSONObject manualPreparationPresentation;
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
            this.checkpoints = new ManualPreparationCheckpoint(
                    id, owner, epoch, documentId, fingerprint);
        }
    }
    private static final class ManualDocument {
        final ManualScanStartGate.Origin origin =
                new ManualScanStartGate.Origin();
        ManualDocumentNotice notice;
    }
    private final Object manualDocumentLock = new Object();
    private ManualDocument manualDocument = new ManualDocument();
    private final WebViewListener manualDocumentListener =
            new WebViewListener() {
                @Override
                public void onPageStarted(WebView webView) {
                    // Navigating the page retires the current manual document and starts a fresh
                    // one.
                    retireManualDocument(false);
                }
            };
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
            // A null jobId is stored as an empty string.
            this.jobId = jobId == null ? "" : jobId;
        }
    }

    private final Map<String, PendingDocumentExport> pendingDocumentExports =
            new ConcurrentHashMap<>();
    private final AccountSwitchLifetime accountSwitchHold = new AccountSwitchLifetime();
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

    private final Map<String, PendingExportPreparation> pendingExportPreparations =
            new ConcurrentHashMap<>();
    private static final class PanelSave {
        final WeakReference<Activity> activity;
        final PluginCall call;
        PanelSave(Activity activity, PluginCall call) {
            this.activity = new WeakReference<>(activity);
            this.call = call;
        }
    }
    private final Map<Integer, PanelSave> pendingPanelSaves = new ConcurrentHashMap<>();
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
    private final MovementPanelDeliveryRegistry<Activity, PanelDelivery>
            panelDeliveries = new MovementPanelDeliveryRegistry<>();
    private int nextPanelSaveCode = 47_000;
    private static final int NOTIFICATION_PERMISSION_REQUEST = 4401;
    private WeakReference<Activity> notificationPermissionActivity =
            new WeakReference<>(null);
    private final Map<String, AndroidDiagnosticExport>
            pendingDiagnosticExports = new ConcurrentHashMap<>();
    private final ResultReceiver eventReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // A missing bundle or payload is treated as an empty JSON object.
            String payload = resultData == null
                    ? "{}"
                    : resultData.getString("payload", "{}");
            queueScanEvent(resultCode, payload);
        }
    };

    private void queueScanEvent(int resultCode, String rawPayload) {
        String eventName = eventName(resultCode);
        if (eventName.isEmpty()) return;
        android.content.Context appContext =
                getContext().getApplicationContext();
        // One worker thread keeps scan events in the order they arrive, and JSON parsing stays off
        // the main thread. Delivery looks up the active plugin when the event is posted, not this
        // instance.
        SCAN_EVENT_EXECUTOR.execute(() -> {
            boolean shouldMirror = resultCode == EVENT_SCAN_PROGRESS
                    || resultCode == EVENT_SCAN_RESULT
                    || resultCode == EVENT_SCAN_FINISHED;
            final JSObject event;
            try {
                JSONObject raw = new JSONObject(rawPayload);
                // Only progress, result and finished events are decorated and retained for
                // listeners that attach later. Other events pass through unchanged and are not
                // retained.
                event = js(shouldMirror
                        ? ManualScanManager.decorateEvent(
                                appContext,
                                raw.optString("jobId", ""), raw)
                        : raw);
            } catch (Exception error) {
                // A payload that does not parse is replaced by a fixed error message and is not
                // retained, so bad data never reaches listeners.
                JSObject sanitized = new JSObject();
                sanitized.put(
                        "error",
                        "La app recibio un evento judicial invalido.");
                MAIN_HANDLER.post(() -> {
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
        // The most recently loaded instance becomes the target of all static emits and receivers.
        activePlugin = new WeakReference<>(this);
        getBridge().addWebViewListener(manualDocumentListener);
        android.content.Context appContext =
                getContext().getApplicationContext();
        queueInitialPresentation(appContext);
        launchPendingManualLoginIfForeground();
        EXPORT_CONTROL_EXECUTOR.execute(() ->
                DocumentExportJobs.reconcileOwner(appContext));
    }

    private void queueInitialPresentation(
            android.content.Context appContext) {
        WeakReference<PortalBrowserPlugin> ownerReference =
                new WeakReference<>(this);
        INITIAL_PRESENTATION.submit(() -> {
            try {
                PelbeFenNotificationStore.ensureChannels(appContext);
                AutoScanManager.SessionBinding owner =
                        AutoScanManager.activeSessionBindingSnapshot(
                                appContext, false);
                // Without an active session binding, no initial state is sent.
                if (owner == null) return;
                JSONObject state =
                        AutoScanManager.getPresentationState(appContext);
                JSONObject notifications =
                        PelbeFenNotificationStore.get(appContext);
                // The stored presentation state must belong to the active owner, and the session
                // snapshot must still match, before anything is sent.
                if (!owner.ownerKey.equals(state.optString("ownerBinding"))
                        || !AutoScanManager.sessionBindingMatchesSnapshot(
                                appContext,
                                owner.ownerKey,
                                owner.accountEpoch,
                                false)) {
                    return;
                }
                notifications.put("ownerBinding", owner.ownerKey);
                MAIN_HANDLER.post(() -> {
                    PortalBrowserPlugin plugin =
                            ownerReference.get();
                    // The owner, account epoch and transition flag are checked again on the main
                    // thread, because the session may have switched after the worker read them.
                    // Nothing is sent to a plugin that is no longer the active one.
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
        if (action == null || action.trim().isEmpty()) return;
        String owner = intent.getStringExtra("pelbefen_owner_binding");
        String notificationId = intent.getStringExtra("pelbefen_notification_id");
        String eventId = intent.getStringExtra("pelbefen_agenda_event_id");
        String caseId = intent.getStringExtra("pelbefen_agenda_case_id");
        // The extras are removed before any check, so this intent cannot replay the action, even
        // when an agenda action is then rejected.
        intent.removeExtra("pelbefen_launch_action");
        intent.removeExtra("pelbefen_owner_binding");
        intent.removeExtra("pelbefen_notification_id");
        intent.removeExtra("pelbefen_agenda_event_id");
        intent.removeExtra("pelbefen_agenda_case_id");
        if ("agenda".equalsIgnoreCase(action)) {
            String active = AutoScanManager.activeOwnerKeySnapshot(getContext());
            // An agenda action fires only for the active owner and only when the reminder still
            // exists. Other actions pass through, even with a null owner.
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
        notifyListeners("launchAction", event, true);
    }

    static ResultReceiver currentEventReceiver() {
        PortalBrowserPlugin plugin = activePlugin.get();
        return plugin == null ? null : plugin.eventReceiver;
    }

    static android.app.Activity foregroundOriginActivity() {
        PortalBrowserPlugin plugin = activePlugin.get();
        android.app.Activity activity = plugin == null
                ? null
                : plugin.getActivity();
        // The plugin's activity is preferred only while it is alive and focused. Otherwise the
        // bridge host supplies the foreground activity.
        if (activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.hasWindowFocus()) {
            return activity;
        }
        return ManualPreparationBridgeHost.foregroundActivity();
    }

    static void emitManualPreparation(JSONObject event) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin != null) {
            // The last preparation event is kept so the authority's presentation can match
            // choiceIds against it.
            plugin.manualPreparationPresentation = event;
            ManualScanNotice.preparation(plugin.getContext(), event);
            plugin.notifyListeners(
                    "manualScanPreparation", js(event), false);
        }
    }

    static boolean emitMovementPanelAction(JSONObject event) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return false;
        plugin.notifyListeners(
                "movementPanelAction", js(event), false);
        return true;
    }

    static void emitScanEvent(
            ResultReceiver receiver, int resultCode, JSONObject event) {
        // The live plugin's receiver replaces the one the caller passed. Events sent through a
        // receiver taken from an older plugin instance therefore reach the current one. With
        // neither receiver available, the event is dropped.
        ResultReceiver current = currentEventReceiver();
        if (current != null) receiver = current;
        if (receiver == null) {
            return;
        }
        Bundle data = new Bundle();
        data.putString("payload", event == null ? "{}" : event.toString());
        receiver.send(resultCode, data);
    }

    static boolean emitNonInteractiveLoginTerminal(
            ResultReceiver receiver,
            boolean interactivePresentationMounted,
            JSONObject payload) {
        // Nothing is sent while an interactive presentation is mounted. The return value tells the
        // caller whether the terminal event went out.
        if (interactivePresentationMounted) return false;
        emitScanEvent(receiver, EVENT_SCAN_FINISHED, payload);
        return true;
    }

    static void launchPendingManualLoginIfForeground() {
        // Only one foreground login check runs at a time. A call that arrives while one is
        // scheduled just sets the request flag, and finishPendingLoginCheck then starts exactly
        // one more check, however many calls came in.
        if (!LOGIN_LAUNCH_CHECK_SCHEDULED.compareAndSet(false, true)) {
            LOGIN_LAUNCH_CHECK_REQUESTED.set(true);
            return;
        }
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
            LOGIN_DELIVERY_EXECUTOR.execute(() -> {
                boolean pending;
                try {
                    // A failed lookup counts as no pending login, so an error never opens the
                    // login screen.
                    pending = ManualScanManager.hasPendingInteractiveLogin(appContext);
                } catch (Exception error) {
                    pending = false;
                }
                boolean hasPendingLogin = pending;
                // The activity is checked again on the main thread because the plugin or its focus
                // can change while the background lookup runs. The weak references keep this
                // queued work from holding a destroyed plugin or activity alive.
                MAIN_HANDLER.post(() -> {
                    try {
                        PortalBrowserPlugin livePlugin = pluginReference.get();
                        android.app.Activity liveActivity = activityReference.get();
                        if (!hasPendingLogin || !pendingLoginActivityCurrent(livePlugin, liveActivity)) {
                            return;
                        }
                        // The pending login is taken only after both checks pass, so a stale or
                        // unfocused check never touches it. A result without a jobId or source
                        // launches nothing.
                        JSONObject pendingLogin = ManualScanManager.takePendingLogin(appContext, true);
                        String jobId = pendingLogin.optString("jobId", "");
                        String source = pendingLogin.optString("source", "");
                        if (jobId.isEmpty() || source.isEmpty()) {
                            return;
                        }
                        PelbeFenNotificationStore.dismissLoginRequired(
                                appContext, source, jobId);
                        // If the login screen cannot be launched, the job is paused rather than
                        // left waiting for a login that never opens.
                        if (!PortalLoginLauncher.launch(
                                liveActivity, jobId, source,
                                livePlugin.eventReceiver)) {
                            ManualScanManager.pause(appContext, jobId);
                        }
                    } finally {
                        finishPendingLoginCheck();
                    }
                });
            });
        }, 280L);
    }

    private static boolean pendingLoginActivityCurrent(
            PortalBrowserPlugin plugin, android.app.Activity activity) {
        // The check counts as current only if this plugin is still the active one, its activity is
        // the same object as before, and that activity is alive and has window focus.
        return plugin != null
                && activePlugin.get() == plugin
                && plugin.getActivity() == activity
                && activity != null
                && !activity.isFinishing()
                && !activity.isDestroyed()
                && activity.hasWindowFocus();
    }

    private static void finishPendingLoginCheck() {
        // The flags are reset on the main thread, after the check's own main-thread work. Every
        // exit path of the check must reach this method, or the scheduled flag stays set and no
        // later check can ever run.
        MAIN_HANDLER.post(() -> {
            LOGIN_LAUNCH_CHECK_SCHEDULED.set(false);
            if (LOGIN_LAUNCH_CHECK_REQUESTED.getAndSet(false)) {
                launchPendingManualLoginIfForeground();
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Teardown order matters: the account hold and authority go first, then the manual
        // document is retired for good, then open export preparations are cancelled.
        accountSwitchHold.destroy(SystemClock.elapsedRealtime());
        AccountSwitchForegroundService.destroyAuthority(getBridge());
        retireManualDocument(true);
        for (PendingExportPreparation active :
                pendingExportPreparations.values()) {
            cancelExportPreparation(active);
        }
        // The global reference is cleared only if it still points here, so destroying an old
        // instance never detaches a newer one.
        if (activePlugin.get() == this) {
            activePlugin.clear();
        }
        super.handleOnDestroy();
    }

    private void retireManualDocument(boolean destroying) {
        ManualDocument document;
        ManualDocumentNotice notice;
        synchronized (manualDocumentLock) {
            document = manualDocument;
            notice = document == null ? null : document.notice;
            // The current document is swapped out under the lock, and closing happens outside it.
            // Navigation installs a fresh document. Destroying leaves null, so later calls return
            // at once and nothing new can attach.
            manualDocument = document == null || destroying
                    ? null : new ManualDocument();
        }
        if (document == null) return;
        ManualScanStartGate.Reservation origin =
                ManualScanManager.closePreparationOrigin(
                        document.origin);
        // Failures here are ignored so that the notice is still ended.
        try {
            ManualScanManager.closeAbandonedPreflight(origin);
        } catch (RuntimeException ignored) {
        }
        endDocumentNotice(notice);
    }

    private void endDocumentNotice(ManualDocumentNotice notice) {
        if (notice == null) return;
        // The notice is marked closed before its lease is released, so code reading closed never
        // sees a live notice whose lease is already gone.
        notice.closed = true;
        ManualPreparationForegroundService.Lease lease =
                notice.preparation;
        if (lease != null) lease.closeIfUnbound();
        // Failures are ignored so that noticeFinished is always reached.
        try {
            ManualScanNotice.endPreparationExact(getContext(),
                    notice.id, notice.owner, notice.epoch,
                    notice.fingerprint, notice.documentId);
        } catch (RuntimeException ignored) {
        }
        ManualPreparationBridgeHost.noticeFinished();
    }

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
        // An authority is returned only when the bridge belongs to the active plugin, the current
        // document has a notice with a lease, and that lease can still hold the foreground.
        if (lease == null
                || !plugin.manualNoticeStillCurrent(document, notice)
                || !lease.retainableForeground()) {
            return null;
        }
        android.content.Context appContext =
                plugin.getContext().getApplicationContext();
        return new ManualPreparationBridgeHost.Authority() {
            @Override
            public boolean current() {
                ManualDocument currentDocument;
                ManualDocumentNotice currentNotice;
                synchronized (plugin.manualDocumentLock) {
                    currentDocument = plugin.manualDocument;
                    currentNotice = currentDocument == null
                            ? null : currentDocument.notice;
                }
                // The authority is tied to the exact document and notice captured when it was
                // created. It stops being current once navigation or destroy swaps the document,
                // the session no longer matches, or the credential fingerprint changes.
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
                JSONObject value = new JSONObject();
                try {
                    value.put("phase", lease.displayPhase)
                            .put("source", lease.displaySource)
                            .put("cancelable", lease.presentationActive());
                    JSONObject presentation =
                            plugin.manualPreparationPresentation;
                    ManualScanStartGate.Reservation origin =
                            lease.reservation;
                    // A choiceId is exposed only when the last preparation event matches this
                    // lease's request, owner and epoch, and the phase is collaborator-choice.
                    // Otherwise the object has no choiceId.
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

            @Override
            public boolean choose(String choiceId, String source,
                    String body) {
                ManualScanStartGate.Reservation origin =
                        lease.reservation;
                JSONObject presentation = presentation();
                // Every check must pass, in this order, before chooseCooperation runs. An empty
                // choiceId is always refused.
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

}
