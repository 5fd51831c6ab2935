package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.activity.result.ActivityResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
    /**
     * Static entry points do nothing while this holds no plugin.
     */
    private static WeakReference<PortalBrowserPlugin> activePlugin =
            new WeakReference<>(null);

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs resume, cancel and owner reconciliation in the order they are
     * submitted, so they never overlap.
     */
    private static final ExecutorService EXPORT_CONTROL_EXECUTOR =
            Executors.newSingleThreadExecutor();
    private final Map<String, PendingDocumentExport> pendingDocumentExports =
            new ConcurrentHashMap<>();
    private final Map<String, PendingExportPreparation> pendingExportPreparations =
            new ConcurrentHashMap<>();
    private final Map<Integer, PanelSave> pendingPanelSaves = new ConcurrentHashMap<>();
    private final MovementPanelDeliveryRegistry<Activity, PanelDelivery> panelDeliveries =
            new MovementPanelDeliveryRegistry<>();
    private int nextPanelSaveCode = 47000;

    private static final class PendingExportPreparation {
        final PluginCall call;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
        final WeakReference<Activity> activity;
        DocumentExportConsentGate consent;
        AlertDialog dialog;

        PendingExportPreparation(PluginCall call, DocumentExportGuard guard,
                DocumentExportReceiptStore.Receipt receipt, Activity activity) {
            this.call = call;
            this.guard = guard;
            this.receipt = receipt;
            this.activity = new WeakReference<>(activity);
        }
    }

    private static final class PendingDocumentExport {
        final File artifact;
        final JSONObject prepared;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
        final String jobId;
        /**
         * Set only by finishPreparedDelivery, so late button clicks or results cannot deliver
         * twice.
         */
        boolean deliveryFinished;

        PendingDocumentExport(File artifact, JSONObject prepared, DocumentExportGuard guard,
                DocumentExportReceiptStore.Receipt receipt, String jobId) {
            this.artifact = artifact;
            this.prepared = prepared;
            this.guard = guard;
            this.receipt = receipt;
            this.jobId = jobId == null ? "" : jobId;
        }
    }

    private static final class PanelSave {
        final WeakReference<Activity> activity;
        final PluginCall call;

        PanelSave(Activity activity, PluginCall call) {
            this.activity = new WeakReference<>(activity);
            this.call = call;
        }
    }

    private static final class PanelDelivery {
        final PluginCall call;
        final PendingDocumentExport pending;
        final AlertDialog dialog;

        PanelDelivery(PluginCall call, PendingDocumentExport pending, AlertDialog dialog) {
            this.call = call;
            this.pending = pending;
            this.dialog = dialog;
        }
    }

    @PluginMethod
    public void resumeDocumentExport(PluginCall call) {
        EXPORT_CONTROL_EXECUTOR.execute(() -> {
            try {
                String jobId = call.getString("jobId", "");
                final JSONObject job = DocumentExportJobs.readForOwner(getContext(),
                        call.getData(), jobId);
                if (!DocumentExportResumePolicy.resumable(job, System.currentTimeMillis())) {
                    throw new IOException("Esta descarga ya no se puede continuar.");
                }
                DocumentExportGuard guard =
                        DocumentExportGuard.restore(getContext(), job.getJSONObject("guardSnapshot"));
                DocumentExportReceiptStore.Receipt receipt =
                        DocumentExportReceiptStore.capture(getContext(), guard, jobId,
                                job.getJSONObject("request").getString("payloadFingerprint"));
                // The gate approves on the main thread, so the approved work is handed back to the
                // export executor. The guard is verified again there because the account may have
                // changed while the user was deciding.
                withExportConsent(call, guard, receipt, () -> EXPORT_CONTROL_EXECUTOR.execute(() -> {
                    try {
                        guard.verify(getContext());
                        JSONObject resumed = DocumentExportJobs.resume(getContext(),
                                call.getData(), jobId);
                        if (guard.isCanceled()) DocumentExportJobs.cancel(
                                getContext(), call.getData(), jobId);
                        call.resolve(js(resumed));
                    } catch (Exception error) {
                        call.reject(error.getMessage());
                    } finally {
                        // The preparation was entered under this jobId by withExportConsent. It is
                        // removed on every outcome so a later resume of the same job is not
                        // rejected as already waiting.
                        pendingExportPreparations.remove(jobId);
                    }
                }));
            } catch (Exception error) {
                call.reject(error.getMessage());
            }
        });
    }

    static void emitDocumentExportJobsChanged() {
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

    private boolean exportStartsOnWifi() {
        try {
            ConnectivityManager network =
                    getContext().getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = network == null ? null
                    : network.getNetworkCapabilities(network.getActiveNetwork());
            // Any failure reading connectivity counts as not Wi-Fi, so the user is asked instead
            // of downloading silently.
            return DocumentExportConsentGate.confirmedWifi(capabilities != null,
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        } catch (Exception error) {
            return false;
        }
    }

    private void withExportConsent(PluginCall call, DocumentExportGuard guard,
            DocumentExportReceiptStore.Receipt receipt, Runnable approved) {
        MAIN_HANDLER.post(() -> {
            String jobId = call.getString("jobId", "");
            Activity activity = exportOriginActivity(call);
            PendingExportPreparation preparation =
                    new PendingExportPreparation(call, guard, receipt, activity);
            // Only one preparation can wait per jobId. A second request is rejected without
            // touching the first one's dialog. Requests without a jobId all share the "" key.
            if (pendingExportPreparations.putIfAbsent(jobId, preparation) != null) {
                call.reject("Esta descarga ya esta esperando confirmacion.");
                return;
            }
            preparation.consent = new DocumentExportConsentGate(() -> {
                guard.verify(getContext());
                // Approval also fails if the origin activity changed while the dialog was open,
                // for example after a different panel took the request id.
                if (activity == null || activity.isFinishing() ||
                        activity.isDestroyed() || activity != exportOriginActivity(call)) {
                    throw new IOException("Volve al expediente antes de iniciar la descarga.");
                }
            }, () -> {
                dismissExportConsent(preparation);
                approved.run();
            }, message -> {
                // This removes the entry only if it still maps to this preparation, so a newer
                // preparation under the same jobId is kept. A cancel is resolved, not rejected.
                pendingExportPreparations.remove(jobId, preparation);
                dismissExportConsent(preparation);
                receipt.clearClaimed();
                call.resolve(canceledExportResult(message));
            });
            // With no live origin activity the request is canceled without showing a dialog.
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                preparation.consent.cancel("Volve al expediente antes de iniciar la descarga.");
                return;
            }
            if (exportStartsOnWifi()) {
                preparation.consent.approve();
                return;
            }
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
            preparation.dialog.setOnCancelListener(dialog ->
                    cancelExportPreparation(preparation));
            // dismiss() from dismissExportConsent also fires this listener, including on the
            // approve path, so the gate receives cancel right after approve.
            preparation.dialog.setOnDismissListener(dialog ->
                    preparation.consent.cancel("Descarga cancelada. No se guardo ningun archivo."));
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
        result.put("message", message == null || message.isEmpty()
                ? "Descarga cancelada. No se guardo ningun archivo." : message);
        return result;
    }

    /**
     * The field is cleared before dismiss() runs. dismiss() fires the dismiss listener, which
     * cancels the gate, whose cancel callback calls back into here; that nested call finds null
     * and returns.
     */
    private static void dismissExportConsent(PendingExportPreparation preparation) {
        if (preparation.dialog == null) return;
        AlertDialog dialog = preparation.dialog;
        preparation.dialog = null;
        try { dialog.dismiss(); } catch (Exception ignored) {}
    }

    private void cancelExportPreparation(PendingExportPreparation preparation) {
        // The guard is canceled first so work that polls isCanceled() stops even if no consent
        // gate exists yet.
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
                // Only a preparation owned by the same account binding is canceled from here. When
                // discardReadyOnly is set, only ready jobs are discarded and a waiting preparation
                // is left alone.
                final boolean requestedCancel = !discardReadyOnly && preparation != null &&
                        requestGuard.receiptOwnerBinding()
                                .equals(preparation.guard.receiptOwnerBinding());
                if (requestedCancel) cancelExportPreparation(preparation);
                EXPORT_CONTROL_EXECUTOR.execute(() -> {
                    try {
                        boolean discarded = DocumentExportJobs.cancel(getContext(),
                                call.getData(), call.getString("jobId", ""), discardReadyOnly);
                        JSObject canceled = new JSObject();
                        // Reports true if either the waiting preparation or the stored job was
                        // canceled.
                        canceled.put("canceled", requestedCancel || discarded);
                        canceled.put("discarded", discardReadyOnly && discarded);
                        call.resolve(canceled);
                    } catch (Exception e) {
                        call.reject("No pude confirmar la cancelacion de la descarga.");
                    }
                });
            } catch (Exception error) {
                // capture() throwing is treated as an account change, so nothing is canceled.
                call.reject("La cuenta cambio. No se cancelo una descarga de otra sesion.");
            }
        });
    }

    static void cancelMovementPanelExport(String requestId) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        // Every waiting preparation with this panel request id is canceled. Preparations started
        // outside a panel carry "", so passing "" cancels all of those.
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

    /**
     * The preparation entry is dropped first. A cancel that arrived while preparing deletes the
     * artifact and releases the receipt claim instead of offering delivery.
     */
    private void finishExportPreparation(PluginCall call, JSONObject prepared,
            DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, String jobId) {
        pendingExportPreparations.remove(jobId);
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
        return (stage, percent, message, receivedBytes, totalBytes) ->
                new Handler(Looper.getMainLooper()).post(() -> {
                    PendingExportPreparation preparation = pendingExportPreparations.get(jobId);
                    // Once the guard is canceled the panel shows the canceling text, and the
                    // progress flag is false during the "delivery" stage.
                    if (preparation != null) MovementPanelActions.exportProgress(
                            preparation.call.getString("movementPanelRequestId", ""),
                            preparation.guard.isCanceled() ? "Cancelando descarga…" : message,
                            !preparation.guard.isCanceled() &&
                                    !"delivery".equals(stage));
                    JSObject event = new JSObject();
                    event.put("jobId", jobId == null ? "" : jobId);
                    event.put("stage", stage == null ? "" : stage);
                    // Values are clamped for listeners: percent 140 becomes 100 and -5 becomes 0,
                    // negative byte counts become 0, and null strings become "".
                    event.put("percent", Math.max(0, Math.min(100, percent)));
                    event.put("message", message == null ? "" : message);
                    event.put("done", Math.max(0, receivedBytes));
                    event.put("total", Math.max(0, totalBytes));
                    notifyListeners("pdfExportProgress", event, true);
                });
    }

    private void handlePreparedExport(PluginCall call, JSONObject prepared,
            DocumentExportGuard guard, DocumentExportReceiptStore.Receipt receipt, String jobId) {
        if (prepared == null || !prepared.optBoolean("ok", false)) {
            call.resolve(js(DocumentExportManager.publicResult(prepared)));
            return;
        }
        File artifact = DocumentExportManager.preparedArtifact(getContext(), prepared);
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
        ExportArtifactCleanupWorker.schedule(getContext(), artifact);
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Archivo listo")
                .setMessage("Elegi donde guardarlo en el dispositivo o compartilo con otra app.")
                .setPositiveButton("Guardar como", (d, w) -> startSaveAs(call, pending))
                .setNeutralButton("Compartir", (d, w) -> sharePreparedExport(call, pending))
                .setNegativeButton("Cancelar", (d, w) -> cancelPreparedExport(call, pending))
                .create();
        dialog.setOnCancelListener(dialogInterface -> cancelPreparedExport(call, pending));
        if (!call.getString("movementPanelRequestId", "").isEmpty()) {
            // Panel deliveries are recorded by callback id and activity so
            // cancelMovementPanelDeliveries can dismiss them when that activity goes away.
            panelDeliveries.put(call.getCallbackId(), activity,
                    new PanelDelivery(call, pending, dialog));
        }
        try {
            dialog.show();
        } catch (Exception error) {
            // If the delivery already finished, the call was resolved elsewhere and cleanup is
            // skipped.
            if (!finishPreparedDelivery(call, pending)) return;
            clearPendingReceipt(pending);
            pending.artifact.delete();
            resolveDeliveryFailure(call, prepared, error, "No pude abrir las opciones de entrega.");
        }
    }

    private void startSaveAs(PluginCall call, PendingDocumentExport pending) {
        if (pending.deliveryFinished) return;
        try {
            pending.guard.verify(getContext());
            // This is registered before launching the picker so savePreparedExportResult can find
            // the delivery by callback id.
            pendingDocumentExports.put(call.getCallbackId(), pending);
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            intent.addCategory(Intent.CATEGORY_OPENABLE);
            intent.setType(pending.prepared.optString("mimeType", "application/pdf"));
            intent.putExtra(Intent.EXTRA_TITLE,
                    pending.prepared.optString("filename", "PelbeFen.pdf"));
            if (!call.getString("movementPanelRequestId", "").isEmpty()) {
                Activity activity = exportOriginActivity(call);
                if (activity == null) throw new IOException(
                        "Volve al expediente antes de guardar el archivo.");
                // Panel save request codes cycle within 47000..47999.
                int requestCode = nextPanelSaveCode;
                nextPanelSaveCode = nextPanelSaveCode >= 47999 ? 47000 : nextPanelSaveCode + 1;
                // After 1000 saves the codes wrap, and put replaces any save still waiting under
                // the reused code.
                pendingPanelSaves.put(requestCode, new PanelSave(activity, call));
                try {
                    activity.startActivityForResult(intent, requestCode);
                } catch (Exception error) {
                    // The code is released if the picker cannot be launched, so no stale save
                    // remains.
                    pendingPanelSaves.remove(requestCode);
                    throw error;
                }
            } else {
                // The callback name must match the @ActivityCallback method
                // savePreparedExportResult.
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
        // Without a panel request id, the plugin's own activity is the origin.
        return requestId.isEmpty() ? getActivity()
                : MovementPanelActions.activity(getContext(), requestId);
    }

    static boolean handleMovementPanelActivityResult(Activity activity, int requestCode,
            int resultCode, Intent data) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return false;
        PanelSave save = plugin.pendingPanelSaves.get(requestCode);
        // The activity identity check keeps another activity that reuses the same request code
        // from resolving this save. Returning false leaves the result to the caller.
        if (save == null || save.activity.get() != activity) return false;
        plugin.pendingPanelSaves.remove(requestCode);
        plugin.savePreparedExportResult(save.call, new ActivityResult(resultCode, data));
        return true;
    }

    /**
     * Preparations tied to the activity are canceled, then each panel delivery it owns is
     * dismissed and canceled.
     */
    static void cancelMovementPanelDeliveries(Activity activity) {
        PortalBrowserPlugin plugin = activePlugin.get();
        if (plugin == null) return;
        forwardExportNotificationPermissionResult(
                activity, 4401,
                new String[0], new int[0]);
        for (PendingExportPreparation preparation : plugin.pendingExportPreparations.values()) {
            if (preparation.activity.get() == activity) {
                plugin.cancelExportPreparation(preparation);
            }
        }
        for (PanelDelivery delivery : plugin.panelDeliveries.takeOwned(activity)) {
            dismissPanelDelivery(delivery);
            plugin.cancelPreparedExport(delivery.call, delivery.pending);
        }
    }

    /**
     * Returns true only on the first call for a delivery. A caller that gets false must not
     * resolve the call again. This removes every trace of the delivery: the pending export, any
     * panel save request codes held by this exact call, and the panel dialog.
     */
    private boolean finishPreparedDelivery(PluginCall call, PendingDocumentExport pending) {
        if (pending.deliveryFinished) return false;
        pending.deliveryFinished = true;
        pendingDocumentExports.remove(call.getCallbackId());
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
        // With no pending delivery, such as after process loss, the call's own data is used to
        // release the receipt claim and the call resolves as canceled.
        PendingDocumentExport pending = pendingDocumentExports.remove(call.getCallbackId());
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
        // Guard verification and markWriting happen before the write starts; if either fails the
        // artifact is deleted and the claim released.
        if (!finishPreparedDelivery(call, pending)) return;
        Intent data = result == null ? null : result.getData();
        Uri documentUri = data == null ? null : data.getData();
        if (result != null && result.getResultCode() == Activity.RESULT_OK && documentUri != null) {
            try {
                pending.guard.verify(getContext());
                pending.receipt.markWriting();
            } catch (Exception error) {
                clearPendingReceipt(pending);
                pending.artifact.delete();
                resolveDeliveryFailure(call, pending.prepared, error,
                        "No pude iniciar el guardado en la ubicacion elegida.");
                return;
            }
            DocumentExportManager.savePreparedArtifact(
                    getContext(), pending.artifact, documentUri, pending.prepared,
                    pending.guard, pending.receipt, exportProgress(pending.jobId),
                    outcome -> new Handler(Looper.getMainLooper()).post(() ->
                            call.resolve(js(outcome))));
        } else {
            // A canceled picker or a missing document Uri discards the artifact and resolves as a
            // cancel.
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

}
