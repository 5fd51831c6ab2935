/*
 * Captures a diagnostic snapshot for the active scan session and writes it to a content URI.
 * capture checks that the request names the current owner and account epoch. It then encodes
 * device and scan diagnostics while the session binding is current, and keeps the bytes with the
 * session and credential fingerprint. verify repeats both checks before and during save, so a
 * change of session or credential after capture fails with scan_owner_mismatch.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.OutputStream;

import org.json.JSONObject;

final class AndroidDiagnosticExport {
    /**
     * Called between write steps; throwing IOException stops the write.
     */
    interface Guard {
        void check() throws IOException;
    }

    private final AutoScanManager.SessionBinding session;
    private final String fingerprint;
    /**
     * Encoded bytes fixed at capture time; save writes them unchanged.
     */
    private final byte[] snapshot;

    private AndroidDiagnosticExport(AutoScanManager.SessionBinding session,
                                    String fingerprint, byte[] snapshot) {
        this.session = session;
        this.fingerprint = fingerprint;
        this.snapshot = snapshot;
    }

    static AndroidDiagnosticExport capture(Context context, JSONObject request) throws Exception {
        AutoScanManager.SessionBinding session =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
        if (session == null || !matchesRequest(request, session.ownerKey, session.accountEpoch)) {
            throw new IOException("scan_owner_mismatch");
        }
        String fingerprint = NativeLicenseGate.credentialFingerprint(context);
        if (fingerprint.isEmpty()) throw new IOException("scan_owner_mismatch");
        // Single-element arrays carry the bytes and any exception out of the callback, since the
        // lambda can only assign into captured array slots.
        byte[][] output = new byte[1][];
        Exception[] error = new Exception[1];
        boolean committed = AutoScanManager.runIfSessionBindingCurrent(
                context, session.ownerKey, session.accountEpoch, false, () -> {
                    try {
                        // The fingerprint is checked before encoding and again after it. A
                        // credential change during encoding makes the callback return false, and
                        // capture then fails.
                        if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))) {
                            return false;
                        }
                        JSONObject android = AndroidDiagnosticStore.status(context);
                        JSONObject scan = ScanDiagnosticStore.status(context, session.ownerKey);
                        output[0] = AndroidDiagnosticSnapshot.encode(android, scan,
                                System.currentTimeMillis());
                        return fingerprint.equals(NativeLicenseGate.credentialFingerprint(context));
                    } catch (Exception exception) {
                        error[0] = exception;
                        return false;
                    }
                });
        // Failures inside the callback are rethrown here rather than swallowed.
        if (error[0] != null) throw error[0];
        if (!committed || output[0] == null) throw new IOException("scan_owner_mismatch");
        AndroidDiagnosticExport export = new AndroidDiagnosticExport(session, fingerprint, output[0]);
        // Checked once more so the returned export matches the session at the time capture
        // returns.
        export.verify(context);
        return export;
    }

    static boolean matchesRequest(JSONObject request, String ownerKey, long accountEpoch) {
        // Requires a numeric accountEpoch equal to the epoch both as a double and as a long. A
        // string such as "3", or the number 3.5, does not match epoch 3.
        return request != null && ownerKey != null && !ownerKey.isEmpty()
                && ownerKey.equals(request.optString("ownerBinding", ""))
                && request.opt("accountEpoch") instanceof Number
                && request.optDouble("accountEpoch", -1D) == accountEpoch
                && request.optLong("accountEpoch", -1L) == accountEpoch;
    }

    void verify(Context context) throws IOException {
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
                context, session.ownerKey, session.accountEpoch, false
        ) || !fingerprint.equals(NativeLicenseGate.credentialFingerprint(context))) {
            throw new IOException("scan_owner_mismatch");
        }
    }

    void save(Context context, Uri destination) throws Exception {
        verify(context);
        // Only content-scheme URIs are accepted; file and other schemes fail before anything is
        // opened.
        if (destination == null || !"content".equals(destination.getScheme())) {
            throw new IOException("diagnostic_destination_invalid");
        }
        // The stream is closed by try-with-resources, even when a guard check throws mid-write.
        try (OutputStream output = context.getContentResolver().openOutputStream(destination, "w")) {
            if (output == null) throw new IOException("diagnostic_destination_unavailable");
            writeSnapshot(snapshot, () -> verify(context), output);
        }
    }

    static void writeSnapshot(byte[] bytes, Guard guard, OutputStream output) throws IOException {
        guard.check();
        if (bytes == null || bytes.length > AndroidDiagnosticSnapshot.MAX_BYTES) {
            throw new IOException("diagnostic_size_limit");
        }
        // Example: 10,000 bytes are written as 4,096, 4,096 and 1,808. The guard runs before the
        // size check, before each chunk and after the flush, five times in all.
        for (int offset = 0; offset < bytes.length; offset += 4096) {
            guard.check();
            int length = Math.min(4096, bytes.length - offset);
            output.write(bytes, offset, length);
        }
        output.flush();
        guard.check();
    }
}
