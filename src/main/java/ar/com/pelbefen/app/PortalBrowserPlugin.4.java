package ar.com.pelbefen.app;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import androidx.activity.result.ActivityResult;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {

    /**
     * This is a single thread shared by every plugin instance. Owner binding and
     * session-maintenance saves run one at a time, in the order they were submitted.
     */
    private static final ExecutorService ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();
    private static final ExecutorService DIAGNOSTIC_EXPORT_EXECUTOR = Executors.newSingleThreadExecutor();
    private final Object manualDocumentLock = new Object();
    private ManualDocument manualDocument = new ManualDocument();
    private final Map<String, AndroidDiagnosticExport> pendingDiagnosticExports =
        new ConcurrentHashMap<>();

    private static final class ManualDocumentNotice {
        final String id;
        final String owner;
        final long epoch;
        final String fingerprint;
        final String documentId;
        final ManualPreparationCheckpoint checkpoints;
        /**
         * These are volatile because they are read and written from different threads without the
         * document lock.
         */
        volatile boolean closed;
        volatile boolean endedByCaller;
        volatile ManualPreparationForegroundService.Lease preparation;

        ManualDocumentNotice(
            String id, String owner, long epoch, String fingerprint, String documentId) {
            this.id = id;
            this.owner = owner;
            this.epoch = epoch;
            this.fingerprint = fingerprint;
            this.documentId = documentId;
            // Checkpoints are keyed by the same identity values as the notice itself.
            checkpoints = new ManualPreparationCheckpoint(
                id, owner, epoch, documentId, fingerprint);
        }
    }

    private static final class ManualDocument {
        final ManualScanStartGate.Origin origin =
            new ManualScanStartGate.Origin();
        ManualDocumentNotice notice;
    }

    /**
     * The receiver is bound to the main looper, so onReceiveResult runs on the main thread. A null
     * bundle or a missing payload key becomes "{}".
     */
    private final ResultReceiver eventReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            String payload = resultData == null ? "{}" : resultData.getString("payload", "{}");
            queueScanEvent(resultCode, payload);
        }
    };

    @PluginMethod
    public void cancelManualScanPreparation(PluginCall call) {
        final ManualDocument document;
        // Only the reference is read under the lock. Later checks use this snapshot even if
        // manualDocument is replaced.
        synchronized (manualDocumentLock) { document = manualDocument; }
        if (document == null || !ManualScanStartGate.matchesDocumentToken(
            document.origin, call.getString("documentId", ""))) return;
        AutoScanManager.SessionBinding caller = AutoScanManager
            .activeSessionBindingSnapshot(getContext(), false);
        String startRequestId = call.getString("startRequestId", "");
        String ownerBinding = call.getString("ownerBinding", "");
        long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
        ManualScanStartGate.Reservation reservation = null;
        // The reservation is cancelled only when the active binding's owner key equals the
        // requested ownerBinding and the request epoch matches the caller's. Otherwise reservation
        // stays null.
        if (caller != null && caller.ownerKey.equals(ownerBinding)
            && ManualScanStartGate.matchesCallerEpoch(
            requestEpoch, caller.accountEpoch)) {
            reservation = ManualScanManager.cancelPreparation(
                getContext(), startRequestId, ownerBinding, requestEpoch, document.origin);
        }
        // This runs whether or not a reservation was cancelled, so it can receive null.
        ManualScanManager.closeAbandonedPreflight(reservation);
        final ManualDocumentNotice notice;
        synchronized (manualDocumentLock) { notice = document.notice; }
        boolean noticeClosed = false;
        // noticeId falls back to startRequestId when it is absent.
        String noticeId = call.getString("noticeId", startRequestId);
        // The notice is closed only when every identity field matches and its preparation lease
        // holds no reservation. The notice is read separately from the document, so
        // manualNoticeStillCurrent checks again that it still belongs to this document.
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
        // True if either the reservation or the notice was cancelled.
        result.put("canceled", reservation != null || noticeClosed);
        // This guards against an explicit null value, which the default does not cover.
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
        // The checks short-circuit, so chooseCooperation runs only when the owner key matches and
        // the request epoch is exactly the caller's account epoch.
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
        // Callers without their own stage are reported as "start-preparation".
        rejectManualPreparation(call, exception, preparation, caller, "start-preparation");
    }

    private void rejectManualPreparation(
        PluginCall call, Exception exception,
        ScanCoordinationManager.Preparation preparation,
        AutoScanManager.SessionBinding caller,
        String defaultStage) {
        // The public code is also passed as the reject code at the end, so the caller can branch
        // on it without parsing the message.
        String error = ManualScanStartGate.publicErrorCode(exception.getMessage());
        // Recording the diagnostic is best effort. Any failure is swallowed so the rejection still
        // reaches the caller.
        try {
            JSONObject diagnostic = ManualScanStartGate.rejectionDiagnostic(
                error, PelbeFenApplication.isAppInForeground());
            // The stage carried by a Rejected exception wins. Any other exception gets
            // defaultStage.
            diagnostic.put("rejectionStage", exception instanceof ManualScanStartGate.Rejected
                ? ((ManualScanStartGate.Rejected) exception).stage : defaultStage);
            JSONObject snapshot = ManualScanManager.startRejectionSnapshot(getContext(), caller);
            Iterator<String> keys = snapshot.keys();
            // Snapshot keys overwrite diagnostic keys of the same name, including rejectionStage.
            while (keys.hasNext()) {
                String key = keys.next();
                diagnostic.put(key, snapshot.get(key));
            }
            AndroidDiagnosticStore.append(getContext(), diagnostic, caller);
        } catch (Exception ignored) {}
        String message;
        // Every code is mapped to a fixed user message. Any code not listed falls through to the
        // generic message.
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
        // State details are attached only while the caller's binding is still the active one, so
        // data is never returned across an account change.
        if (exception instanceof ScanCoordinationManager.StateUnavailableException
            && caller != null && AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), caller.ownerKey, caller.accountEpoch, false)) {
            JSONObject payload = ((ScanCoordinationManager.StateUnavailableException) exception).payload;
            result.put("run", payload.optJSONObject("run"));
            result.put("status", payload.optInt("status", 0));
        }
        // When both apply, the preparation's run replaces the run taken from the exception
        // payload.
        if (preparation != null && caller != null && AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), caller.ownerKey, caller.accountEpoch, false)) {
            result.put("run", preparation.run);
            result.put("coordinationRunId", preparation.runId);
        }
        call.reject(message, error, result);
    }

    @PluginMethod
    public void getManualScanState(PluginCall call) {
        ManualScanManager.getStateAsync(getContext(), state -> call.resolve(js(state)));
    }

    @PluginMethod
    public void getManualScanNotificationPreferences(PluginCall call) {
        try {
            // Round-tripping through a string gives an org.json JSONObject detached from the call
            // data.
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
        // The state is read before dismissing, so the login source is taken from the state as it
        // was before dismissal.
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
            // getBoolean can return null. Boolean.TRUE.equals treats null as false.
            boolean acknowledge = Boolean.TRUE.equals(
                call.getBoolean("deleteAfterRead", false));
            int limit = call.getInt("limit", 5);
            // When acknowledging with a non-empty refs list, only those refs are acknowledged.
            // Otherwise results are consumed with limit (default 5).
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
            // Both cancellation paths are always tried. If neither found anything to stop, a
            // synthetic canceled event is emitted so listeners still get a terminal event. The
            // reply reports canceled=true in every case.
            boolean managed = ManualScanManager.cancel(getContext(), jobId);
            boolean cooperative = PortalActivity.requestCancel(jobId);
            if (!managed && !cooperative) {
                emitCanceledScan(jobId, "Actualizacion detenida por el usuario.");
            }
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

    /**
     * The payload is filled in best effort. If readJob throws, the remaining fields are skipped,
     * but the partial payload is still decorated and sent. processed comes from the descriptor's
     * "index".
     */
    private void emitCanceledScan(String jobId, String message) {
        JSONObject payload = new JSONObject();
        try {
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
        // Result code 5 goes through the same receiver as native events, so it reaches
        // queueScanEvent on the main thread.
        eventReceiver.send(5, bundle);
    }

    @PluginMethod
    public void getAutoScanSettings(PluginCall call) {
        // Holding the AutoScanManager class monitor means the state and the binding snapshots are
        // read together, with no other holder of that monitor changing them in between.
        synchronized (AutoScanManager.class) {
            JSONObject state = AutoScanManager.getStateForOwner(getContext(), call.getData());
            AutoScanManager.SessionBinding current = AutoScanManager
                .activeSessionBindingSnapshot(getContext(), false);
            // accountEpoch is exposed only to the owner that is currently bound.
            if (current != null && current.ownerKey.equals(
                AutoScanManager.ownerBinding(call.getData()))) {
                try { state.put("accountEpoch", current.accountEpoch); }
                catch (Exception ignored) {}
            }
            // signedOut is reported only when no owner is active and no session transition is in
            // progress.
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
            AndroidDiagnosticExport export = AndroidDiagnosticExport.capture(
                getContext(), call.getData());
            // Only one export may wait for a destination at a time. isEmpty and put happen under
            // the same lock, because ConcurrentHashMap alone would not make the check and the
            // insert atomic.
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
            // The entry is removed when the picker fails to launch, so a failed attempt does not
            // leave later exports stuck on diagnostic_export_busy.
            pendingDiagnosticExports.remove(call.getCallbackId());
            call.reject("No pude abrir el guardado del diagnostico. Verifica la sesion e intenta nuevamente.");
        }
    }

    @ActivityCallback
    private void saveAndroidDiagnosticResult(PluginCall call, ActivityResult result) {
        if (call == null) {
            return;
        }
        // The entry is removed before the result is checked, so the busy slot is freed whether the
        // user saved or cancelled.
        AndroidDiagnosticExport export = pendingDiagnosticExports.remove(
            call.getCallbackId());
        Uri destination = result == null || result.getData() == null
            ? null : result.getData().getData();
        // If the user backs out, the result is not OK, or no URI comes back, the call resolves
        // with canceled=true instead of rejecting.
        if (export == null || result == null
            || result.getResultCode() != android.app.Activity.RESULT_OK
            || destination == null) {
            call.resolve(new JSObject().put("canceled", true));
            return;
        }
        // The file is written on a single background thread, off the main thread that delivers
        // activity results.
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
        // The binding is captured on the calling thread and checked again on the account executor.
        // A switch of account in between rejects with scan_owner_mismatch instead of saving under
        // the new owner.
        final AutoScanManager.SessionBinding binding = AutoScanManager
            .activeSessionBindingSnapshot(getContext(), false);
        if (binding == null) {
            call.reject("scan_owner_mismatch");
            return;
        }
        // Malformed input is rejected on the calling thread, before anything is queued.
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
        // Status is read right after the settings screen opens, so it may not yet reflect a change
        // the user makes there.
        JSObject result = js(BackgroundExecutionManager.status(getContext()));
        result.put("opened", true);
        call.resolve(result);
    }

    @PluginMethod
    public void bindOwner(PluginCall call) {
        JSONObject options;
        try {
            options = new JSONObject(call.getData().toString());
        } catch (Exception exception) {
            call.reject("La cuenta nativa recibida no es valida.", exception);
            return;
        }
        ACCOUNT_EXECUTOR.execute(() -> {
            try {
                AutoScanManager.bindOwner(getContext(), options);
                AutoScanManager.SessionBinding binding = AutoScanManager
                    .activeSessionBindingSnapshot(getContext(), false);
                // Archived results are restored only when the binding that results is for the
                // owner just requested.
                if (binding != null && binding.ownerKey.equals(
                    AutoScanManager.ownerBinding(options))) {
                    AccountSwitchPendingArchive.restoreResults(
                        getContext(), binding.ownerKey, binding.accountEpoch);
                }
                if (options.optBoolean("autoStartupForeground", false)) {
                    AutoStartupManager.prepare(getContext(), false);
                }
                ScanCoordinationManager.bindIdentity(getContext(), options);
                DocumentExportJobs.reconcileOwner(getContext());
                JSONObject state = AutoScanManager.getStateForOwner(getContext(), options);
                AutoScanManager.SessionBinding current = AutoScanManager
                    .activeSessionBindingSnapshot(getContext(), false);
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

}
