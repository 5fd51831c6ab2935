package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import androidx.core.content.FileProvider;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {

    /**
     * Held weakly so this static field never keeps a destroyed plugin alive. The static emit
     * methods silently drop events while it is empty.
     */
    private static WeakReference<PortalBrowserPlugin> activePlugin = new WeakReference<>(null);

    /**
     * The activity is held weakly so a pending consent does not keep it alive. consent and dialog
     * are filled in after construction.
     */
    private static final class PendingExportPreparation {
        final PluginCall call;
        final WeakReference<Activity> activity;
        final DocumentExportGuard guard;
        final DocumentExportReceiptStore.Receipt receipt;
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
         * Mutable; the only field here that changes after construction.
         */
        boolean deliveryFinished;

        PendingDocumentExport(File artifact, JSONObject prepared,
                              DocumentExportGuard guard,
                              DocumentExportReceiptStore.Receipt receipt,
                              String jobId) {
            this.artifact = artifact;
            this.prepared = prepared;
            this.guard = guard;
            this.receipt = receipt;
            // A null jobId becomes "" so exportProgress never receives null.
            this.jobId = jobId == null ? "" : jobId;
        }
    }

    private static final class PanelSave {
        final PluginCall call;
        final WeakReference<Activity> activity;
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

    private static final class ManualDocumentNotice {
        final String id;
        final String owner;
        final long epoch;
        final String fingerprint;
        final String documentId;
        final ManualPreparationCheckpoint checkpoints;
        /**
         * Volatile because these are read and written from more than one thread.
         */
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
            // Checkpoints are keyed by the same id, owner, epoch, document and fingerprint as the
            // notice.
            checkpoints = new ManualPreparationCheckpoint(
                    id,
                    owner,
                    epoch,
                    documentId,
                    fingerprint);
        }
    }

    private static final class ManualDocument {
        ManualDocumentNotice notice;
        final ManualScanStartGate.Origin origin = new ManualScanStartGate.Origin();
    }

    /**
     * This writes into the caller's object. An ownerBinding already present is kept. If the
     * snapshot fails, the event is still sent without one.
     */
    static void emitAutoScanState(JSONObject state) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active != null) {
            JSONObject payload = state != null ? state : new JSONObject();
            try {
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

    /**
     * Drops the event unless it carries an ownerBinding that still matches the session snapshot. A
     * missing accountEpoch is checked as -1.
     */
    static void emitScanCloudCommitState(JSONObject state) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active == null || state == null) {
            return;
        }
        String identity = state.optString("ownerBinding", "");
        long accountEpoch = state.optLong("accountEpoch", -1);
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

    /**
     * Unlike autoScanState, this always overwrites any ownerBinding already in the change.
     */
    static void emitNotificationsChanged(JSONObject change) {
        PortalBrowserPlugin active = activePlugin.get();
        if (active != null) {
            JSONObject payload = change != null ? change : new JSONObject();
            try {
                payload.put(
                        "ownerBinding",
                        AutoScanManager.activeOwnerKeySnapshot(active.getContext()));
            } catch (Exception ignored) {
            }
            active.notifyListeners(
                    "notificationsChanged", js(payload), true);
        }
    }


    /**
     * Does nothing unless finishPreparedDelivery accepts this delivery. The guard is verified
     * before the receipt is marked writing. The receipt is marked prepared only once a content URI
     * exists.
     */
    private void sharePreparedExport(PluginCall call, PendingDocumentExport pending) {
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
            pending.receipt.markPrepared(uri);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType(pending.prepared.optString("mimeType", "application/pdf"));
            share.putExtra(Intent.EXTRA_STREAM, uri);
            share.putExtra(
                    Intent.EXTRA_SUBJECT,
                    pending.prepared.optString("filename", "Archivo PelbeFen"));
            // The chooser passes the read grant on through ClipData. EXTRA_STREAM alone would not
            // give the chosen app access to the URI.
            share.setClipData(ClipData.newRawUri("Archivo PelbeFen", uri));
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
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
            // Progress reaches "done" only after the receipt holds the completed result.
            exportProgress(pending.jobId).update("done", 100,
                    "Archivo listo para compartir.", 1, 1);
            call.resolve(js(result));
        } catch (Exception exception) {
            // Before the chooser opens, nothing has left the app, so the receipt is cleared and
            // the artifact deleted. Once it has opened, the artifact is kept and only the process
            // claim is released.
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

    /**
     * Clears the receipt and deletes the artifact before resolving, so a canceled export leaves no
     * file behind.
     */
    private void cancelPreparedExport(PluginCall call, PendingDocumentExport pending) {
        if (!finishPreparedDelivery(call, pending)) {
            return;
        }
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

    /**
     * The result is passed through publicResult again. Line breaks in the exception message
     * collapse to single spaces, and a null exception or empty message uses fallbackMessage.
     */
    private void resolveDeliveryFailure(PluginCall call, JSONObject result,
                                        Exception exception, String fallbackMessage) {
        result = DocumentExportManager.publicResult(result);
        try {
            result.put("ok", false);
            result.put("saved", 0);
            result.put("deliveryPending", false);
            String message = exception == null ? "" :
                    String.valueOf(exception.getMessage()).replaceAll("[\\r\\n]+", " ").trim();
            result.put("message", message.isEmpty() ? fallbackMessage : message);
        } catch (Exception ignored) {
        }
        call.resolve(js(result));
    }

    /**
     * The incomplete artifact is cleared before the claim is released.
     */
    private void clearPendingReceipt(PendingDocumentExport pending) {
        pending.receipt.clearIncompleteArtifact();
        pending.receipt.clearClaimed();
    }

    /**
     * Maps event codes 1 to 5 to names. Any other code gives "".
     */
    private static String eventName(int type) {
        if (type == 1) return "pageState";
        if (type == 2) return "loginState";
        if (type == 3) return "scanProgress";
        if (type == 4) return "scanResult";
        if (type == 5) return "scanFinished";
        return "";
    }

    /**
     * A null value or a failed conversion yields an empty JSObject, so listeners and resolve
     * always get an object.
     */
    private static JSObject js(JSONObject value) {
        try {
            return JSObject.fromJSONObject(value != null ? value : new JSONObject());
        } catch (Exception exception) {
            return new JSObject();
        }
    }

    // Relanza cualquier Throwable sin tener que declararlo.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow$(Throwable thrown) throws T {
        // The cast is erased, so any Throwable, checked or not, propagates unchanged. Nothing is
        // ever returned.
        throw (T) thrown;
    }
}
