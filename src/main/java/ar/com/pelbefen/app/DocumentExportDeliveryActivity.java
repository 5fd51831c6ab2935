/*
 * Shows a spinner while it takes a delivery claim on a prepared export job, then hands the
 * prepared file either to the system save picker or to the share chooser, as the action extra
 * selects. onCreate claims the job, or after recreation reloads it and checks the saved token.
 * restoreBinding rebuilds the session guard and receipt, and verifyThen runs the checks off the
 * main thread before posting the chosen step back. The flags copying, settled and awaitingPicker
 * are shared across callbacks: settled stops any second outcome, copying keeps the claim while a
 * save runs, and release hands the claim back.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public final class DocumentExportDeliveryActivity extends AppCompatActivity {
    public static final String EXTRA_JOB_ID = "pelbefen_export_job_id";
    public static final String EXTRA_ACTION = "pelbefen_export_action";
    /**
     * Request code that onActivityResult matches to recognize the save picker's answer.
     */
    private static final int SAVE_REQUEST = 48010;
    /**
     * Static and single-threaded, so verification from every instance of this activity, including
     * one recreated after a configuration change, runs one task at a time off the main thread.
     */
    private static final ExecutorService DELIVERY_CONTROL = Executors.newSingleThreadExecutor();

    /**
     * Posts executor and save-callback results back onto the UI thread, where the fields and
     * lifecycle checks are used.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private TextView label;
    private String jobId = "";
    /**
     * Token from the delivery claim; it is kept in the instance state and must match the job's
     * stored token after recreation, and while it is empty release does nothing.
     */
    private String deliveryToken = "";
    private JSONObject job;
    private DocumentExportGuard guard;
    private DocumentExportReceiptStore.Receipt receipt;
    /**
     * True from the start of a save copy until its callback runs; while set, release and onDestroy
     * leave the claim held.
     */
    private boolean copying;
    /**
     * Set once an outcome is final so later picker results, posted actions and release all do
     * nothing.
     */
    private boolean settled;
    /**
     * True while the save picker is open; after recreation it stops onCreate from verifying again
     * and opening a second picker.
     */
    private boolean awaitingPicker;

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL); root.setGravity(Gravity.CENTER); root.setPadding(24, 24, 24, 24);
        ProgressBar spinner = new ProgressBar(this); root.addView(spinner);
        label = new TextView(this); label.setText("Preparando las opciones del archivo…"); label.setGravity(Gravity.CENTER); root.addView(label);
        setContentView(root);
        jobId = getIntent().getStringExtra(EXTRA_JOB_ID);
        if (jobId == null) jobId = "";
        try {
            String action = getIntent().getStringExtra(EXTRA_ACTION);
            if (!"save_as".equals(action) && !"share".equals(action)) throw new IOException("Accion de archivo no valida.");
            // A non-empty saved token means the activity is being recreated mid-delivery, so it
            // reloads the job it already claimed instead of claiming again.
            if (state != null && !state.getString("deliveryToken", "").isEmpty()) {
                job = DocumentExportJobs.readForDelivery(this, jobId);
                deliveryToken = state.getString("deliveryToken", "");
                // A missing token, or one that no longer matches the job, means the claim was lost
                // while the activity was gone.
                if (deliveryToken.isEmpty() || !deliveryToken.equals(job.optString("deliveryToken")))
                    throw new IOException("El selector anterior se interrumpio. Abri el archivo desde Descargas pendientes.");
                // A copy was already running when the activity went away; settled keeps release
                // from handing back the claim, and the user is only told where to check.
                if (state.getBoolean("copying", false)) {
                    copying = true; settled = true;
                    Toast.makeText(this, "El guardado continua. Consulta Descargas pendientes.", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                awaitingPicker = state.getBoolean("awaitingPicker", false);
            } else {
                // First start: claim the job for delivery; the token stored in the job is what
                // release and completion must present later.
                job = DocumentExportJobs.claimDelivery(this, jobId);
                deliveryToken = job.optString("deliveryToken", "");
            }
            restoreBinding();
            // With the picker still open after recreation nothing starts here; its result still
            // arrives through onActivityResult.
            if (!awaitingPicker) verifyThen(() -> {
                if ("share".equals(action)) share();
                else openSavePicker();
            });
        } catch (Exception e) { fail(e); }
    }

    /**
     * Rebuilds the guard from the job's stored snapshot, where restore also verifies it, and
     * fetches the job's receipt. A replay that exists and is not marked exportInProgress means
     * this delivery already reached an outcome, so it refuses to deliver twice.
     */
    private void restoreBinding() throws IOException {
        guard = DocumentExportGuard.restore(this, job.optJSONObject("guardSnapshot"));
        if (job.optJSONObject("request") == null) throw new IOException("No pude recuperar la descarga pendiente.");
        receipt = DocumentExportJobs.deliveryReceipt(this, job);
        JSONObject replay = receipt.replayOrClaim();
        if (replay != null && !replay.optBoolean("exportInProgress", false)) {
            throw new IOException("Esta entrega ya termino o pudo haberse guardado. Revisa tus archivos.");
        }
    }

    /**
     * Runs the guard check, the authorization step and the guard check again on the delivery
     * executor, then runs the action on the main thread; any exception from the checks is posted
     * to fail.
     */
    private void verifyThen(Runnable action) {
        DELIVERY_CONTROL.execute(() -> {
            try {
                guard.verify(getApplicationContext());
                // Check delivery authorization before any destination side
                // effect, falling back to usage verification when it is missing.
                if (!DocumentExportJobs.verifyDeliveryAuthorization(getApplicationContext(), job))
                    DocumentExportUsage.verifyDelivery(getApplicationContext(), job);
                // Checked again after the authorization calls so a session change during them is
                // caught before the action runs.
                guard.verify(getApplicationContext());
                main.post(() -> {
                    // The activity may have finished or settled while the checks ran on the
                    // executor.
                    if (isFinishing() || isDestroyed() || settled) return;
                    try { action.run(); } catch (Exception e) { fail(e); }
                });
            } catch (Exception e) { main.post(() -> fail(e)); }
        });
    }

    private void openSavePicker() {
        try {
            guard.verify(this);
            JSONObject result = job.optJSONObject("prepared");
            File artifact = DocumentExportManager.preparedArtifact(this, result);
            if (artifact == null) throw new IOException("El archivo ya no esta disponible.");
            Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE);
            // The prepared result's mimeType and filename seed the picker; absent values fall back
            // to PDF defaults.
            create.setType(result.optString("mimeType", "application/pdf"));
            create.putExtra(Intent.EXTRA_TITLE, result.optString("filename", "PelbeFen.pdf"));
            // Set before launching so a recreation while the picker is open saves it and does not
            // open a second picker.
            awaitingPicker = true;
            startActivityForResult(create, SAVE_REQUEST);
        } catch (Exception e) { awaitingPicker = false; fail(e); }
    }

    /**
     * Saves the three values onCreate needs to resume: the token to reload the claim, and the
     * flags deciding whether to wait for the picker or stop because a copy runs.
     */
    @Override protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("awaitingPicker", awaitingPicker);
        outState.putBoolean("copying", copying);
        outState.putString("deliveryToken", deliveryToken);
        super.onSaveInstanceState(outState);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result arriving after settled, for example after a failure already released the claim,
        // is ignored.
        if (requestCode != SAVE_REQUEST || settled) return;
        awaitingPicker = false;
        // A null intent or a missing Uri is treated the same as a non-OK result.
        Uri picked = data == null ? null : data.getData();
        if (resultCode != Activity.RESULT_OK || picked == null) {
            // The picker was canceled; return the job to the pending list.
            release();
            Toast.makeText(this, "El archivo sigue en Descargas pendientes.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        label.setText("Guardando en la ubicacion elegida…");
        save(picked);
    }

    /**
     * Copies the prepared file to the picked Uri through the export manager. The callback records
     * the outcome on the job: deliveryNotStarted hands the claim back, otherwise the saved result
     * completes the delivery; errors there are swallowed so the screen still closes.
     */
    private void save(Uri uri) {
        try {
            guard.verify(this);
            JSONObject result = job.optJSONObject("prepared");
            File source = DocumentExportManager.preparedArtifact(this, result);
            if (source == null) throw new IOException("El archivo ya no esta disponible.");
            // Set before the copy starts so onDestroy and release keep the claim while the copy
            // runs.
            copying = true;
            DocumentExportManager.saveReadyArtifact(getApplicationContext(), source, uri, result, guard, receipt, job, saved -> {
                try {
                    if (saved.optBoolean("deliveryNotStarted")) DocumentExportJobs.releaseDelivery(getApplicationContext(), jobId, deliveryToken);
                    else DocumentExportJobs.completeDelivery(getApplicationContext(), jobId, deliveryToken, saved);
                } catch (Exception ignored) {}
                // Flags are cleared on the main thread even when the activity was destroyed; the
                // toast and finish only happen while it still exists.
                main.post(() -> {
                    copying = false; settled = true;
                    if (isDestroyed()) return;
                    Toast.makeText(this, saved.optBoolean("ok") ? "Archivo guardado." : saved.optString("message", "Revisa el resultado del guardado."), Toast.LENGTH_LONG).show();
                    finish();
                });
            });
        } catch (Exception e) { fail(e); }
    }

    /**
     * Shares the prepared file through a FileProvider content Uri and the system chooser, then
     * records a completed share at once. The started flag splits failures: before the chooser
     * launches, the receipt's partial artifact is cleared; after it, the outcome is stored as
     * unknown.
     */
    private void share() {
        // publicResult builds the object that is filled in and stored, while the file itself is
        // resolved from the raw prepared object.
        JSONObject result = DocumentExportManager.publicResult(job.optJSONObject("prepared"));
        boolean started = false;
        try {
            guard.verify(this);
            DocumentExportJobs.verifyDeliveryAuthorization(this, job);
            File artifact = DocumentExportManager.preparedArtifact(this, job.optJSONObject("prepared"));
            if (artifact == null) throw new IOException("El archivo ya no esta disponible.");
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".fileprovider",
                    artifact, result.optString("filename", "PelbeFen.pdf"));
            Intent send = new Intent(Intent.ACTION_SEND).setType(result.optString("mimeType", "application/pdf"));
            send.putExtra(Intent.EXTRA_STREAM, uri).putExtra(Intent.EXTRA_SUBJECT, result.optString("filename", "Archivo PelbeFen"));
            send.setClipData(ClipData.newRawUri("Archivo PelbeFen", uri));
            // The read grant travels with the intent, and the ClipData copy of the Uri, so the
            // chosen app can open the content Uri.
            send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // Receipt steps run in the order writing, then prepared with the Uri, before the
            // chooser starts; complete follows only after launch.
            receipt.markWriting();
            receipt.markPrepared(uri);
            startActivity(Intent.createChooser(send, "Compartir archivo PelbeFen"));
            // The chooser is a one-way handoff; the result names the share
            // menu rather than a saved location.
            started = true;
            // ok true, saved 1 and deliveryPending false are exactly what
            // DocumentExportJobPolicy.delivered counts as delivered.
            result.put("ok", true).put("saved", 1).put("shared", true).put("deliveryPending", false)
                .put("deliveryAction", "share").put("location", "menu Compartir").put("uri", uri.toString());
            receipt.complete(result);
            DocumentExportJobs.completeDelivery(getApplicationContext(), jobId, deliveryToken, result);
            settled = true;
            finish();
        } catch (Exception e) {
            if (started) {
                // The external handoff began, so an exception near completion is
                // not evidence that the share failed.
                try {
                    result.put("ok", false).put("outcomeUnknown", true)
                        .put("message", "El archivo pudo haberse compartido. Revisa la app elegida.");
                    DocumentExportJobs.completeDelivery(this, jobId, deliveryToken, result);
                } catch (Exception ignored) {}
                // Marking settled keeps fail's release from returning a job to the pending list
                // that may already have been shared.
                settled = true;
            } else if (receipt != null) {
                // Nothing was handed off, so only the receipt's incomplete artifact is cleared and
                // fail then releases the claim.
                receipt.clearIncompleteArtifact();
            }
            fail(e);
        }
    }

    /**
     * Hands the claim back so the job returns to the pending list; it does nothing once settled,
     * while a copy runs, or without a token, and marks settled even if the release call throws.
     */
    private void release() {
        if (settled || copying || deliveryToken.isEmpty()) return;
        try {
            DocumentExportJobs.releaseDelivery(this, jobId, deliveryToken);
        } catch (Exception ignored) {}
        settled = true;
    }

    /**
     * Releases the claim first, then shows the exception message or a generic one; when the
     * activity is already destroyed only the release happens.
     */
    private void fail(Exception e) {
        release();
        if (isDestroyed()) return;
        String message = e.getMessage();
        Toast.makeText(this, message == null ? "No pude abrir la entrega del archivo." : message, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override protected void onDestroy() {
        // Only release when the activity is really finishing; a configuration
        // change keeps the delivery claim.
        if (isFinishing() && !copying) release();
        super.onDestroy();
    }
}
