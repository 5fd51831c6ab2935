/*
 * Confirms that a cloud commit may keep running: not stopped, owner still current and credential
 * unchanged since capture. capture records a credential witness through the Port and runs a first
 * check; check, requireFingerprint and the merge-host guard from until all repeat these checks,
 * the last also enforcing an elapsed-time deadline.
 */
package ar.com.pelbefen.app;

import java.io.IOException;

final class ScanCloudCommitGuard {
    /**
     * Source of stop state, owner and credential checks, and of the elapsed time compared with
     * deadlines.
     */
    interface Port {
        boolean stopped();

        boolean ownerCurrent();

        ExportCredentialWitness.Value captureCredential() throws Exception;

        boolean credentialCurrent(ExportCredentialWitness.Value expected);

        long elapsed();
    }

    private final Port port;

    private final ExportCredentialWitness.Value witness;

    private ScanCloudCommitGuard(Port port, ExportCredentialWitness.Value witness) {
        this.port = port;
        this.witness = witness;
    }

    static ScanCloudCommitGuard capture(Port port) throws Exception {
        if (port.stopped()) {
            throw new IOException("scan_commit_stopped");
        }
        ScanCloudCommitGuard guard = new ScanCloudCommitGuard(port, port.captureCredential());
        guard.check();
        return guard;
    }

    void requireFingerprint(String fingerprint) throws Exception {
        check();
        // A null or empty fingerprint never matches.
        if (fingerprint == null || fingerprint.isEmpty() || !fingerprint.equals(witness.fingerprint())) {
            throw new IOException("scan_owner_mismatch");
        }
        check();
    }

    void check() throws Exception {
        if (port.stopped()) {
            throw new IOException("scan_commit_stopped");
        }
        // Owner is checked before and after the credential, so a change during the credential
        // check is still caught.
        if (!port.ownerCurrent() || !port.credentialCurrent(witness) || !port.ownerCurrent()) {
            throw new IOException("scan_owner_mismatch");
        }
        if (port.stopped()) {
            throw new IOException("scan_commit_stopped");
        }
    }

    /**
     * The deadline is checked on both sides of check, so a deadline passed while check ran is
     * still reported as scan_worker_deadline.
     */
    ScanCloudMergeHost.Guard until(long deadline) {
        return () -> {
            checkDeadline(deadline);
            check();
            checkDeadline(deadline);
        };
    }

    private void checkDeadline(long deadline) throws IOException {
        if (port.stopped()) {
            throw new IOException("scan_commit_stopped");
        }
        if (port.elapsed() >= deadline) {
            throw new IOException("scan_worker_deadline");
        }
    }
}
