package ar.com.pelbefen.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capacitor bridge named "PortalBrowser". Methods that touch accounts or exports re-check that the
 * caller's owner binding still matches before acting, so a request made under one account is not
 * applied after a switch to another.
 */
@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
    /**
     * Shared by the prompt, the result handler and the forwarder. A result with any other request
     * code is never treated as the notification answer.
     */
    private static final int NOTIFICATION_PERMISSION_REQUEST_CODE = 4401;
    private static WeakReference<PortalBrowserPlugin> activePlugin = new WeakReference<>(null);
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs account work one task at a time, in submission order, so configure,
     * acknowledge and presentation updates never overlap.
     */
    private static final ExecutorService ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();
    /**
     * A separate single thread serialises export enqueue, list, deliver and retry, so an export
     * step never waits behind account work.
     */
    private static final ExecutorService EXPORT_CONTROL_EXECUTOR = Executors.newSingleThreadExecutor();
    private final Map<String, PendingExportPreparation> pendingExportPreparations = new ConcurrentHashMap<>();
    private WeakReference<Activity> notificationPermissionActivity = new WeakReference<>(null);

    @PluginMethod
    public void acknowledgeScanCoordinationCommit(PluginCall call) {
        String jobId = call.getString("jobId", "");
        JSArray sources = call.getArray("sources");
        final JSONArray verifiedSources;
        try {
            // The array is parsed into a new org.json array before the task is queued. Malformed
            // input is rejected right away instead of failing later on the worker. No sources
            // become an empty array rather than null.
            verifiedSources = sources == null ? new JSONArray() : new JSONArray(sources.toString());
        } catch (Exception exception) {
            call.reject("Las fuentes confirmadas no son validas.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                ScanCoordinationRuntime.acknowledgeCloudCommitted(getContext(), jobId, verifiedSources);
                // Jobs whose id starts with "manual-" are also dismissed from the manual scan list
                // once the commit is acknowledged.
                if (jobId.startsWith("manual-")) {
                    ManualScanManager.dismiss(getContext(), jobId);
                }
                // Queued after the acknowledgement, so the next coordination run sees the
                // committed sources.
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
            // Copied before the thread hop, so the worker reads its own parsed object rather than
            // the call's data.
            config = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("La configuracion nativa recibida no es valida.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                JSONObject state = AutoScanManager.configure(getContext(), config);
                // Runs after configure so reminders bind to the owner key that configure just set.
                // Export jobs are reconciled to that same owner last.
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
        // Stops a scan from starting if the account changed between the tap and this call.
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
            // Login opens only from a live activity. If the launch is refused, the code falls
            // through to undo the prepared retry.
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()
                    && PortalLoginLauncher.launch(activity, retryJobId, source, null)) {
                JSObject response = js(AutoScanManager.getPresentationState(getContext()));
                response.put("jobId", retryJobId);
                response.put("source", source);
                call.resolve(response);
                return;
            }
            // The retry job is marked canceled and its stored results are deleted, so a failed
            // launch leaves no half-started job behind.
            AutoScanManager.markLoginCanceled(getContext(), retryJobId);
            ScanResultStore.deleteJob(getContext(), retryJobId);
            // Locale.ROOT keeps the upper-casing the same on every device locale. For example, a
            // Turkish locale would otherwise turn "i" into a dotted capital I.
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
        // On an owner mismatch no notifications are returned, only an empty object, but
        // ownerBinding is still added so the caller can see which binding was answered.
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
            // Short codes are used here instead of the Spanish messages the other methods return.
            call.reject("scan_presentation_invalid");
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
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
        // An empty binding is rejected even when ownerMatches would accept it, so reminders are
        // never scheduled without an owner.
        if (ownerBinding.isEmpty() || !AutoScanManager.ownerMatches(getContext(), call.getData())) {
            call.reject("La cuenta de PelbeFen cambio antes de programar los avisos de agenda.");
            return;
        }
        try {
            JSArray reminders = call.getArray("reminders", new JSArray());
            // The entitlement is recorded only when there is at least one reminder and
            // entitlementAllowed is explicitly true. A missing timestamp is passed as 0.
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
        // Before API 33 there is no runtime notification permission, so the permission counts as
        // granted.
        boolean granted = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || ContextCompat.checkSelfPermission(getContext(), Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED;
        // Non-interactive calls, and calls where permission is already granted, get the current
        // status without a prompt. interactive defaults to true.
        if (granted || !Boolean.TRUE.equals(call.getBoolean("interactive", true))) {
            resolveNotificationPermissionSnapshot(call, granted);
            return;
        }
        // With a movement panel request id, the prompt is shown over the export origin activity
        // instead of the plugin's own activity.
        Activity origin = call.getString("movementPanelRequestId", "").isEmpty()
            ? getActivity()
            : exportOriginActivity(call);
        if (!notificationPermissionOriginVisible(origin)) {
            resolveNotificationPermissionSnapshot(call, false);
            return;
        }
        origin.runOnUiThread(() -> {
            // Checked again on the UI thread because the window may have hidden between posting
            // and running. An existing saved call is never replaced; the new caller gets a denied
            // snapshot instead.
            if (!notificationPermissionOriginVisible(origin) || getSavedCall() != null) {
                resolveNotificationPermissionSnapshot(call, false);
                return;
            }
            saveCall(call);
            // Records the prompting activity so only results from that activity are forwarded.
            notificationPermissionActivity = new WeakReference<>(origin);
            try {
                ActivityCompat.requestPermissions(
                    origin,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST_CODE
                );
            } catch (RuntimeException exception) {
                // Clears state only if this call is still the saved one, so another pending
                // request is left alone.
                if (getSavedCall() == call) {
                    freeSavedCall();
                    notificationPermissionActivity.clear();
                }
                resolveNotificationPermissionSnapshot(call, false);
            }
        });
    }

    private void resolveNotificationPermissionSnapshot(PluginCall call, boolean granted) {
        // Channels are created before the status is read, so the status includes them.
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
        // The prompt is attempted only while the app is in the foreground and the window is
        // actually visible, not merely alive.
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
            // Per-channel settings exist only from API 26. Without channelOnly, or on older
            // versions, the app-level page or the app details page opens instead.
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
        // The base class runs first so Capacitor's own permission handling still sees the result.
        super.handleRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST_CODE) {
            PluginCall call = getSavedCall();
            if (call != null) {
                PelbeFenNotificationStore.ensureChannels(getContext());
                JSONObject result = PelbeFenNotificationStore.notificationStatus(getContext());
                // An empty result array, as Android returns when the dialog is interrupted, counts
                // as denied.
                boolean granted = grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                try {
                    result.put("granted", granted);
                } catch (Exception ignored) {
                    // Booleans from JSONObject cannot fail.
                }
                // Resolved before the saved call is freed and the activity is forgotten, so no
                // later result can match it.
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
        // Forwards only while a plugin instance is alive, the request code matches, and the result
        // comes from the same activity that prompted. Otherwise it does nothing.
        PortalBrowserPlugin plugin = activePlugin.get();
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
        // Movement panel actions run on the main thread, and the call resolves from there.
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
            if (valid) {
                JSONObject caseSnapshot = MovementPanelActions.ephemeralSnapshot(getContext(), call.getData());
                if (caseSnapshot != null) {
                    result.put("ephemeralCase", caseSnapshot);
                }
            }
            call.resolve(result);
        });
    }

    /**
     * Fixed values, not checked against device state. The delivery actions listed match the only
     * two that deliverDocumentExport accepts.
     */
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
        // Background requests skip this validation; enqueueBackgroundExport applies the same count
        // rule to its own copy.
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
        // maxDocuments must be between 1 and the number sent. With 3 documents, 0 or 4 is rejected
        // and 1 to 3 is accepted.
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
            // A non-null result is replayed to the caller as is, with no new export started.
            JSONObject cached = receipt.replayOrClaim();
            if (cached != null) {
                call.resolve(js(cached));
                return;
            }
        } catch (Exception exception) {
            // The message may be null.
            call.reject(exception.getMessage());
            return;
        }
        // The newer keys win over the pdf-prefixed ones. The defaults are branded and merged.
        String outputMode = call.getString("outputMode", call.getString("pdfOutputMode", "branded"));
        String deliveryMode = call.getString("deliveryMode", call.getString("pdfDeliveryMode", "merged"));
        String jobId = call.getString("jobId", "");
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
            // Fresh requests are forced to usageRequired and lose any caller-supplied parentJobId.
            // Retry requests keep the fields prepared for them.
            request = retryRequest == null ? new JSONObject(call.getData().toString()) : retryRequest;
            if (retryRequest == null) {
                request.put("usageRequired", true);
                request.remove("parentJobId");
            }
            // Case PDFs are counted by movements, documents by documents, under the same
            // 1-to-length rule.
            JSONArray items = request.optJSONArray(casePdf ? "movements" : "documents");
            int requestedCount = request.optInt("maxDocuments", 0);
            if (items == null || items.length() == 0 || requestedCount <= 0 || requestedCount > items.length()) {
                throw new IOException("La seleccion de documentos no es valida.");
            }
            // The guard is always captured from the call data, even when the request comes from a
            // retry.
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
                    // Verified again because consent may have taken time and the account may have
                    // changed.
                    snapshot.verify(getContext());
                    JSONObject job = DocumentExportJobs.enqueue(getContext(), request, snapshot, receipt);
                    // A cancel that lands during enqueue still leaves a job record, and it is
                    // canceled right away.
                    if (snapshot.isCanceled()) {
                        DocumentExportJobs.cancel(getContext(), call.getData(), request.optString("jobId"));
                    }
                    // Removed on both success and failure, keyed by the call's jobId.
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
                    // Frees the receipt claim so a later attempt with the same job can proceed.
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
                // Captured before listing and verified after, so a change of account while listing
                // rejects the call instead of returning the old owner's jobs.
                DocumentExportGuard guard = DocumentExportGuard.capture(getContext(), call.getData());
                JSONArray jobs = DocumentExportJobs.list(getContext(), call.getData());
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
                // The return value is discarded; only an exception thrown here affects the
                // outcome.
                DocumentExportJobs.readForOwner(getContext(), call.getData(), call.getString("jobId", ""));
                String action = call.getString("action", "save_as");
                if (!"save_as".equals(action) && !"share".equals(action)) {
                    throw new IOException("Accion no valida.");
                }
                MAIN_HANDLER.post(() -> {
                    try {
                        // Verified again on the main thread just before the delivery screen opens.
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
                // A request carrying movements is re-enqueued as a case PDF. Passing it as
                // retryRequest keeps its prepared fields unchanged.
                MAIN_HANDLER.post(() -> enqueueBackgroundExport(call, request.has("movements"), request));
            } catch (Exception exception) {
                call.reject(exception.getMessage());
            }
        });
    }
}
