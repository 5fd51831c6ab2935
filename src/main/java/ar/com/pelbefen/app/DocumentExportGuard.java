/*
 * Ties an export to the owner key, credential fingerprint and account epoch captured when it
 * starts, and rechecks them each time verify is called. capture builds it from the live session,
 * snapshot stores those three values as JSON, and restore rebuilds and verifies a guard from that
 * JSON; a restored guard captures its credential witness lazily on first check. The same object
 * carries a cancellation handle for registered HTTP connections, an optional court account check
 * and resume checkpoints set by bindCheckpoints, and it gates authorization-header access and
 * session-bound actions on the binding still matching.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/** Binds a detached export to one authenticated identity and account epoch. */
final class DocumentExportGuard {
    private final String ownerKey;
    private final String credentialFingerprint;
    /**
     * The epoch snapshot from capture, or the stored value on restore, where a non-numeric value
     * reads as -1.
     */
    private final long accountEpoch;
    /**
     * verify checks it at its start and end; connections are registered with it and cancel and
     * abortPendingTransfers both cancel it.
     */
    private final DocumentExportCancellation cancellation = new DocumentExportCancellation();
    /**
     * Set only by cancel, so isCanceled tells a user cancel apart from abortPendingTransfers,
     * which cancels the same handle.
     */
    private volatile boolean userCanceled;
    /**
     * Volatile and filled lazily under the object lock in verifyCredential when the guard was
     * restored rather than captured.
     */
    private volatile ExportCredentialWitness.Value credentialWitness;
    /**
     * Empty until bindBackgroundJob stores the digest of the job id; bindCheckpoints passes it as
     * the checkpoint key.
     */
    private String backgroundArtifactKey = "";
    /**
     * Null until bindCheckpoints confirms the court account; from then on verify also requires it
     * to be current.
     */
    private CourtAccountsStore.Use checkpointCourtUse;
    private DocumentExportCheckpoints checkpoints;

    private DocumentExportGuard(String ownerKey, String credentialFingerprint, long accountEpoch) {
        this.ownerKey = ownerKey;
        this.credentialFingerprint = credentialFingerprint;
        this.accountEpoch = accountEpoch;
    }

    /**
     * Reads the owner key and credential first, then rejects an empty owner key and an epoch or
     * credential that no longer match, with the same re-login message for each case.
     */
    static DocumentExportGuard capture(Context context, JSONObject request) throws IOException {
        String ownerKey = AutoScanManager.ownerBinding(request);
        ExportCredentialWitness.Value credential = captureCredential(context);
        String credentialFingerprint = credential.fingerprint();
        if (ownerKey.isEmpty()) {
            throw new IOException("La sesion de PelbeFen cambio. Volve a ingresar antes de exportar.");
        }
        long epoch = AutoScanManager.activeSessionEpochSnapshot(context.getApplicationContext());
        if (!AutoScanManager.exportSessionBindingMatchesSnapshot(context, ownerKey, epoch)
            || !SecureStorePlugin.exportCredentialMatches(context, credential)) {
            throw new IOException("La sesion de PelbeFen cambio. Volve a ingresar antes de exportar.");
        }
        DocumentExportGuard guard = new DocumentExportGuard(ownerKey, credentialFingerprint, epoch);
        guard.credentialWitness = credential;
        return guard;
    }

    /**
     * Only these three values are persisted; the witness, cancellation state and checkpoint
     * bindings are not part of the snapshot.
     */
    JSONObject snapshot() throws IOException {
        try {
            return new JSONObject().put("ownerKey", ownerKey)
                .put("credentialFingerprint", credentialFingerprint).put("accountEpoch", accountEpoch);
        } catch (Exception error) {
            throw new IOException("No pude conservar la sesion de la descarga.", error);
        }
    }

    /**
     * Any missing or empty field rejects the snapshot. The rebuilt guard has no witness, so the
     * verify inside restore captures the current credential and compares fingerprints.
     */
    static DocumentExportGuard restore(Context context, JSONObject snapshot) throws IOException {
        if (snapshot == null || snapshot.optString("ownerKey", "").isEmpty()
            || snapshot.optString("credentialFingerprint", "").isEmpty()
            || !snapshot.has("accountEpoch")) {
            throw new IOException("La descarga no tiene una sesion valida.");
        }
        DocumentExportGuard guard = new DocumentExportGuard(snapshot.optString("ownerKey"),
            snapshot.optString("credentialFingerprint"), snapshot.optLong("accountEpoch", -1));
        guard.verify(context);
        return guard;
    }

    /** Checked at every untrusted boundary before file/auth/upload work proceeds. */
    void verify(Context context) throws IOException {
        // Cancellation is checked first and again last, so a cancel arriving during the session
        // checks still stops the caller.
        cancellation.check();
        verifyCredential(context);
        // Compare the account epoch captured at export start with the current one.
        if (!AutoScanManager.exportSessionBindingMatchesSnapshot(context, ownerKey, accountEpoch))
            throw new IOException("La cuenta de PelbeFen cambio durante la exportacion. Se descarto el archivo.");
        // Only applies after bindCheckpoints has set a court account.
        if (checkpointCourtUse != null && !checkpointCourtUse.isCurrent(context))
            throw new IOException("La cuenta judicial cambio durante la descarga.");
        cancellation.check();
    }

    private static ExportCredentialWitness.Value captureCredential(Context context) throws IOException {
        try {
            return SecureStorePlugin.captureExportCredential(context);
        } catch (Exception error) {
            throw new IOException("La sesion de PelbeFen cambio. Volve a ingresar antes de exportar.", error);
        }
    }

    /**
     * Double-checked lock: the volatile read skips locking once a witness exists, and the second
     * read under the lock keeps two threads from both capturing one.
     */
    private void verifyCredential(Context context) throws IOException {
        ExportCredentialWitness.Value expected = credentialWitness;
        if (expected == null) {
            synchronized (this) {
                expected = credentialWitness;
                if (expected == null) {
                    expected = captureCredential(context);
                    // A restored guard accepts a fresh credential only if its fingerprint equals
                    // the stored one.
                    if (!credentialFingerprint.equals(expected.fingerprint()))
                        throw new IOException("La cuenta de PelbeFen cambio durante la exportacion. Se descarto el archivo.");
                    credentialWitness = expected;
                }
            }
        }
        // The retained witness must still match the stored credential.
        if (!SecureStorePlugin.exportCredentialMatches(context, expected)) {
            throw new IOException("La cuenta de PelbeFen cambio durante la exportacion. Se descarto el archivo.");
        }
    }

    void cancel() {
        userCanceled = true;
        cancellation.cancel();
    }

    /**
     * The job id must pass the receipt policy's check; the stored key is its SHA-256 hex digest,
     * 64 characters long.
     */
    void bindBackgroundJob(String authenticatedJobId) throws IOException {
        if (DocumentExportReceiptPolicy.jobId(authenticatedJobId).isEmpty())
            throw new IOException("Identidad de descarga invalida.");
        backgroundArtifactKey = DocumentExportJobPolicy.digest(authenticatedJobId);
    }

    String backgroundArtifactKey() { return backgroundArtifactKey; }

    /**
     * Binds the optional resume checkpoints to the live session and to the
     * recorded court account. If the checkpoint store cannot be opened, the
     * export continues without it.
     */
    void bindCheckpoints(Context context, JSONObject body) throws IOException {
        // Only checkpoint schema 1 is handled; any other value, including a missing one read as 0,
        // leaves checkpoints unbound.
        if (body.optInt("checkpointSchema") != 1) return;
        verify(context);
        try {
            JSONObject identity = body.getJSONObject("checkpointCourtIdentity");
            // The court identity captured now must match the account id and revision recorded in
            // the body; any failure in this block, the mismatch included, is rethrown wrapped in a
            // generic message.
            CourtAccountsStore.Use use = CourtAccountsStore.captureIdentity(
                context, identity.getString("realm"));
            if (!use.accountId.equals(identity.optString("accountId"))
                || use.revision != identity.optLong("revision", -1))
                throw new IOException("La cuenta judicial cambio. Inicia una descarga nueva.");
            checkpointCourtUse = use;
        } catch (Exception error) {
            throw new IOException("No pude verificar la cuenta judicial de la descarga.", error);
        }
        try {
            // The store is given the background key, a binding from the body, the expiry and the
            // guard's verify as a callback.
            checkpoints = DocumentExportCheckpoints.open(
                new File(context.getFilesDir(), "pelbefen-export-checkpoints"),
                backgroundArtifactKey, DocumentExportCheckpoints.binding(body),
                body.optLong("checkpointExpiresAt"), () -> verify(context));
        } catch (IOException unavailable) {
            // Re-run the session check without the checkpoints: an identity
            // change still fails, an unavailable store is only skipped.
            verify(context);
        }
    }

    DocumentExportCheckpoints checkpoints() { return checkpoints; }

    void abortPendingTransfers() { cancellation.cancel(); }

    boolean isCanceled() { return userCanceled; }

    void registerConnection(HttpURLConnection connection) throws IOException {
        cancellation.register(connection);
    }

    void unregisterConnection(HttpURLConnection connection) {
        cancellation.unregister(connection);
    }

    /**
     * Every header access is verified first and passes the owner key and epoch to the store, so
     * lookups and clears stay scoped to this binding.
     */
    String ejeAuthorization(Context context) throws IOException {
        verify(context);
        return EjeAuthStore.authorizationHeader(context, ownerKey, accountEpoch);
    }

    void clearEjeAuthorization(Context context, String authorization) throws IOException {
        verify(context);
        EjeAuthStore.clearAuthorization(context, ownerKey, accountEpoch, authorization);
    }

    void clearEjeAuthorizationForBinding(Context context) throws IOException {
        verify(context);
        EjeAuthStore.clearAuthorizationForBinding(context, ownerKey, accountEpoch);
    }

    /** Runs the action only while the session binding is still current. */
    void runWhileCurrent(Context context, Runnable action) throws IOException {
        // Checks the credential here and leaves the epoch check to runIfSessionBindingCurrent,
        // which receives the action; a false return from that call becomes an exception.
        if (action == null) return;
        verifyCredential(context);
        if (!AutoScanManager.runIfSessionBindingCurrent(
            context, ownerKey, accountEpoch, false, () -> {
                action.run();
                return true;
            })) throw new IOException("La cuenta de PelbeFen cambio durante la exportacion. Se descarto el archivo.");
    }

    /** Owner key and credential fingerprint used to bind receipts. */
    String receiptOwnerBinding() { return ownerKey + "|" + credentialFingerprint; }

    /** Runs destination presentation only while the export session binding is still current. */
    void runWhileCurrentForPresentation(Context context, Runnable action) throws IOException {
        // Same pattern as runWhileCurrent, but through the export-specific binding check and with
        // its own failure message.
        if (action == null) return;
        verifyCredential(context);
        if (!AutoScanManager.runIfExportSessionBindingCurrent(
            context, ownerKey, accountEpoch, () -> {
                action.run();
                return true;
            })) throw new IOException("La cuenta de PelbeFen cambio durante la exportacion.");
    }
}
