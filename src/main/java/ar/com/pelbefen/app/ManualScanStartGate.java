/*
 * Admits at most one manual scan start at a time and runs it through validation, preparation and
 * launch while checking that its reservation is still the current one. A caller reserves with a
 * request id, owner, epoch, fingerprint and optionally an Origin, and execute then drives a Start.
 * The cancel, close, release and invalidate methods clear the single current slot under this
 * object's monitor. The static helpers map internal failure codes to public ones, build rejection
 * diagnostics and decide from presentation and reader JSON whether a finished scan presentation
 * may be retired.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

final class ManualScanStartGate {
    /**
     * Maps a failure code to what callers may see: a code in the fixed list comes back unchanged,
     * and anything else, including null, becomes scan_start_failed, so for example "io_error" is
     * reported as scan_start_failed.
     */
    static String publicErrorCode(String code) {
        if (Arrays.asList("scan_retry_parent_superseded", "scan_run_active",
                "scan_retry_nothing_pending", "scan_catalog_mismatch",
                "scan_retry_parent_active", "scan_retry_manifest_unavailable",
                "scan_retry_run_mismatch", "scan_retry_request_invalid",
                "scan_retry_source_invalid").contains(code)
                || "scan_manual_busy".equals(code)
                || "scan_start_superseded".equals(code)
                || "scan_reader_timeout".equals(code)
                || "scan_login_recovery_timeout".equals(code)
                || "scan_owner_mismatch".equals(code)
                || "scan_start_request_invalid".equals(code)
                || "scan_start_storage".equals(code)
                || "scan_coordination_disabled".equals(code)
                || "scan_manual_collaboration_unavailable".equals(code)
                || "scan_manual_collaboration_unconfirmed".equals(code)
                || "scan_start_reconciliation_pending".equals(code)
                || "scan_manual_preemption_pending".equals(code)
                || "scan_manual_priority_active".equals(code)
                || "scan_manual_priority_unavailable".equals(code)
                || "scan_manual_priority_unsupported".equals(code)
                || "scan_manual_priority_conflict".equals(code)
                || "scan_preparation_foreground_denied".equals(code)
                || "scan_preparation_foreground_superseded".equals(code)) {
            return code;
        }
        return "scan_start_failed";
    }

    /**
     * Throws scan_owner_mismatch when a request value is present but the caller gave no owner
     * after trimming, or when a non-blank caller owner differs from owner; requested "r1" with
     * callerOwner "  " fails, while requested null with callerOwner null passes.
     */
    static void requireCallerOwner(String requested, String callerOwner, String owner) {
        String normalized = callerOwner == null ? "" : callerOwner.trim();
        if ((requested != null && !requested.isEmpty() && normalized.isEmpty())
                || (!normalized.isEmpty() && !normalized.equals(owner))) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
    }

    /**
     * Rejection that carries the public code as its message and the internal step label, such as
     * reservation-existing, in stage.
     */
    static final class Rejected extends IllegalStateException {
        final String stage;

        Rejected(String code, String stage) {
            // The message is filtered through publicErrorCode, so an unlisted code surfaces as
            // scan_start_failed.
            super(publicErrorCode(code));
            this.stage = stage;
        }
    }

    /**
     * Steps that execute calls in the order validate, prepare, validate again, launch; abandon
     * receives the prepared value only when a later step fails after prepare returned non-null.
     */
    interface Start<PreparedStart, Response> {
        void validate() throws Exception;
        PreparedStart prepare() throws Exception;
        Response launch(PreparedStart prepared) throws Exception;
        void abandon(PreparedStart prepared);
    }

    /**
     * Identifies the presentation that requested a start; once closeOrigin marks it closed under
     * the gate's monitor, reserve rejects it with scan_start_superseded.
     */
    static final class Origin {
        /** Random identity of the originating presentation document. */
        final String documentId = UUID.randomUUID().toString();
        /** Set once the origin is closed; a closed origin cannot reserve. */
        private boolean closed;
    }

    /**
     * State of one admitted start; object identity, not field equality, decides whether it is
     * still current.
     */
    static final class Reservation {
        final String requestId;
        final String owner;
        final long epoch;
        final Origin origin;
        /**
         * Set by cancelExact and cancelForAccountSwitch; release and invalidateAll clear the slot
         * without setting it.
         */
        volatile boolean canceled;
        /**
         * When true, cancel and cancelExact refuse to cancel this reservation.
         */
        volatile boolean handedOff;
        /**
         * Deadline checked by requirePriorityTime; zero or a negative value means no deadline.
         */
        volatile long manualPriorityDeadlineElapsed;
        final String fingerprint;
        String manualPriorityId = "";
        String retainedJobId;
        boolean prepared;

        Reservation(String requestId, String owner, long epoch, String fingerprint) {
            this(requestId, owner, epoch, fingerprint, null);
        }

        Reservation(String requestId, String owner, long epoch, String fingerprint,
                Origin origin) {
            this.requestId = requestId;
            this.owner = owner;
            this.epoch = epoch;
            this.fingerprint = fingerprint;
            this.origin = origin;
        }
    }

    /**
     * The single reservation slot; null means no start is admitted.
     */
    private Reservation current;

    /**
     * Reserves one active start. Account epoch zero is accepted; owners and
     * fingerprints are mandatory.
     */
    synchronized Reservation reserve(
            String requestId, String owner, long epoch, String fingerprint) {
        // Reserves with no origin, so neither closeOrigin nor cancelOwned can ever cancel the
        // result.
        return reserve(requestId, owner, epoch, fingerprint, null);
    }

    synchronized Reservation reserve(String requestId, String owner, long epoch,
            String fingerprint, Origin origin) {
        // Checked first, so a closed origin is rejected even when its other arguments are also
        // invalid.
        if (origin != null && origin.closed) throw new IllegalStateException("scan_start_superseded");
        // The request id must be 1 to 120 characters drawn from letters, digits, dot, underscore,
        // colon and hyphen; "job 7" fails on the space.
        if (requestId == null || !requestId.matches("[A-Za-z0-9._:-]{1,120}")) {
            throw new IllegalArgumentException("scan_start_request_invalid");
        }
        // Epoch 0 passes, but -1 raises scan_owner_mismatch, as does an empty owner or
        // fingerprint.
        if (owner == null || owner.isEmpty() || epoch < 0
                || fingerprint == null || fingerprint.isEmpty()) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        // Only one start may be held; a second reserve fails as scan_manual_busy until the first
        // is released or canceled.
        if (current != null) {
            throw new Rejected("scan_manual_busy", "reservation-existing");
        }
        current = new Reservation(requestId, owner, epoch, fingerprint, origin);
        return current;
    }

    synchronized void requireCurrent(Reservation reservation) {
        // Compares by reference, so after a newer reservation with the same request id, owner and
        // epoch is made, the old object still fails with scan_start_superseded.
        if (reservation == null || current != reservation) {
            throw new IllegalStateException("scan_start_superseded");
        }
    }

    synchronized boolean isReserved() {
        return current != null;
    }

    synchronized Reservation cancelForAccountSwitch(
            String owner, long epoch, String fingerprint) {
        // Returns null when nothing is reserved, but throws rather than canceling when the
        // reservation belongs to another owner, epoch or fingerprint. Unlike cancelExact, it
        // ignores handedOff and does not call ScanLocalPickupHandoff.released.
        Reservation reservation = current;
        if (reservation == null) return null;
        if (!reservation.owner.equals(owner) || reservation.epoch != epoch
                || !reservation.fingerprint.equals(fingerprint)) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        reservation.canceled = true;
        current = null;
        return reservation;
    }

    /**
     * A deadline of 5000 with now 5000 throws scan_manual_priority_unavailable, while now 4999 or
     * a deadline of 0 passes; a null reservation always passes.
     */
    static void requirePriorityTime(Reservation reservation, long now) {
        if (reservation != null
                && reservation.manualPriorityDeadlineElapsed > 0
                && now >= reservation.manualPriorityDeadlineElapsed) {
            throw new IllegalStateException("scan_manual_priority_unavailable");
        }
    }

    /**
     * Compares request id, owner and epoch against the current slot but not the fingerprint.
     */
    synchronized boolean matches(String requestId, String owner, long epoch) {
        return current != null && current.requestId.equals(requestId)
                && current.owner.equals(owner) && current.epoch == epoch;
    }

    synchronized boolean cancel(String requestId, String owner, long epoch) {
        // Refuses a handed-off reservation before comparing ids; cancelExact then repeats the
        // identity check and performs the release, reentering the monitor.
        return current != null && !current.handedOff
                && current.requestId.equals(requestId)
                && current.owner.equals(owner) && current.epoch == epoch
                && cancelExact(current);
    }

    /** Cancels exactly this reservation if it is current and not handed off. */
    synchronized boolean cancelExact(Reservation reservation) {
        // Returns false with no side effects for a null, stale or handed-off reservation.
        if (reservation == null || current != reservation || reservation.handedOff) {
            return false;
        }
        reservation.canceled = true;
        current = null;
        // No accepted handoff exists for this reservation, so release is safe.
        ScanLocalPickupHandoff.released();
        return true;
    }

    /** Cancels the reservation still owned by the given origin presentation. */
    synchronized Reservation cancelOwned(Origin origin, String requestId,
            String owner, long epoch) {
        Reservation reservation = current;
        // Returns null unless the current reservation was created with this exact Origin object
        // and the same request id, owner and epoch, and cancelExact succeeded.
        if (reservation == null || origin == null || reservation.origin != origin
                || !reservation.requestId.equals(requestId)
                || !reservation.owner.equals(owner)
                || reservation.epoch != epoch
                || !cancelExact(reservation)) return null;
        return reservation;
    }

    /**
     * The token must equal the origin's random documentId exactly; a null origin or token never
     * matches.
     */
    static boolean matchesDocumentToken(Origin origin, String documentToken) {
        return origin != null && documentToken != null
                && origin.documentId.equals(documentToken);
    }

    /** Closes an origin under the same monitor that admits/cancels reservations. */
    synchronized Reservation closeOrigin(Origin origin) {
        // A second close of the same origin returns null; the origin is marked closed even when it
        // holds no current reservation, so later reserve calls with it fail.
        if (origin == null || origin.closed) return null;
        origin.closed = true;
        Reservation reservation = current;
        // Returns the canceled reservation only when it was reserved through this origin and was
        // not handed off; otherwise the closed flag still stands but the slot is left untouched.
        return reservation != null && reservation.origin == origin
                && cancelExact(reservation) ? reservation : null;
    }

    synchronized void release(Reservation reservation) {
        // A stale reservation releases nothing, so a late release from an old start cannot clear a
        // newer one.
        if (current == reservation) {
            current = null;
            // A completed or abandoned local start can no longer claim a pickup.
            ScanLocalPickupHandoff.released();
        }
    }

    /** Drops the current reservation regardless of its owner. */
    synchronized void invalidateAll() {
        // Does not set canceled on the dropped reservation, so its holder learns of the loss only
        // when requireCurrent fails.
        current = null;
        // Account invalidation also invalidates any local-start authorization.
        ScanLocalPickupHandoff.released();
    }

    <PreparedStart, Response> Response execute(
            Reservation reservation, Start<PreparedStart, Response> start) throws Exception {
        // The steps run outside the monitor, so a cancellation can land between any two of them;
        // each requireCurrent catches that before the next step, and validate runs again after
        // prepare so its checks see whatever changed while preparing.
        PreparedStart prepared = null;
        Response result;
        try {
            requireCurrent(reservation);
            start.validate();
            requireCurrent(reservation);
            prepared = start.prepare();
            requireCurrent(reservation);
            start.validate();
            requireCurrent(reservation);
            result = start.launch(prepared);
        } catch (Throwable failure) {
            // Abandon runs only for a value that prepare actually returned. The finally releases
            // the slot even if abandon throws, and in that case abandon's exception propagates
            // instead of the original failure.
            try {
                if (prepared != null) start.abandon(prepared);
            } finally {
                release(reservation);
            }
            throw failure;
        }
        // Success also releases the slot, so one reservation covers a single execute.
        release(reservation);
        return result;
    }

    /**
     * Unlike reserve, epoch 0 never matches here: callerEpoch 0 with epoch 0 returns false, while
     * 7 with 7 returns true.
     */
    static boolean matchesCallerEpoch(long callerEpoch, long epoch) {
        return callerEpoch > 0 && callerEpoch == epoch;
    }

    /**
     * Decides whether the presentation may be retired given the current reader
     * record; cloud-pending work is retired only while it stays recoverable.
     */
    static boolean mayRetirePresentation(
            JSONObject presentation, JSONObject reader, boolean blocked) {
        // Blocked always refuses; a presentation without a jobId has nothing launched and may be
        // retired.
        if (blocked) return false;
        if (presentation == null || presentation.optString("jobId", "").isEmpty()) {
            return true;
        }
        // The presentation must itself be terminal or have the legacy failed shape, and a reader,
        // when present, must also be terminal; a reader with running true returns false.
        boolean postLaunchTerminal = terminalReader(presentation)
                || legacyTerminalRecoveryPresentation(presentation, reader);
        if (!postLaunchTerminal || (reader != null && !terminalReader(reader))) {
            return false;
        }
        // With nothing pending on either side and no retention required by
        // ScanCloudCommitRecovery, retirement is allowed; otherwise it needs a reader of the same
        // job that ScanCloudCommitRecovery reports as recoverable.
        if (!pending(presentation) && !pending(reader)
                && !ScanCloudCommitRecovery.retain(reader)) return true;
        return reader != null
                && presentation.optString("jobId").equals(reader.optString("jobId"))
                && ScanCloudCommitRecovery.recoverable(reader);
    }

    static boolean terminalReader(JSONObject reader) {
        if (reader == null) return false;
        // Terminal only when neither running nor resumable and the status is terminal.
        return !reader.optBoolean("running", false)
                && !reader.optBoolean("resumable", false)
                && terminal(reader.optString("status", ""));
    }

    /**
     * Accepts only the old failed terminal shape whose summary matches the
     * terminal, recoverable reader record of the same job and run.
     */
    static boolean legacyTerminalRecoveryPresentation(
            JSONObject presentation, JSONObject reader) {
        if (presentation == null || reader == null
                || !terminalReader(reader)
                || !ScanCloudCommitRecovery.recoverableOrSaved(reader)
                || !presentation.optString("jobId", "").equals(reader.optString("jobId", ""))
                || presentation.optBoolean("running", false)) return false;
        // Only failed or error statuses qualify, compared exactly as stored.
        String status = presentation.optString("status", "");
        if (!"failed".equals(status) && !"error".equals(status)) return false;
        JSONObject summary = presentation.optJSONObject("summary");
        String readerRun = reader.optString("coordinationRunId", "");
        String presentationRun = presentation.optString("coordinationRunId", "");
        // cloudCommitted must be an explicit Boolean false, so an absent key fails. The summary
        // run must equal the reader run, and two empty runs match. An empty presentation run is
        // accepted.
        return summary != null && "failed".equals(summary.optString("status", ""))
                && Boolean.FALSE.equals(summary.opt("cloudCommitted"))
                && summary.optBoolean("coordinatedPortal", false)
                && summary.has("readCases")
                && readerRun.equals(summary.optString("coordinationRunId", ""))
                && (presentationRun.isEmpty() || presentationRun.equals(readerRun));
    }

    /** Diagnostic record for a rejected manual start. */
    static JSONObject rejectionDiagnostic(String code, boolean foreground) throws Exception {
        // The code passes through publicErrorCode, so diagnostics never carry an unlisted internal
        // code.
        return new JSONObject()
                .put("component", "scan")
                .put("code", "manual_start_rejected")
                .put("trigger", "manual")
                .put("outcome", "failed")
                .put("foreground", foreground)
                .put("rejectionCode", publicErrorCode(code));
    }

    /**
     * Matches either the same live job or a dismissal recorded for the same
     * retained job id.
     */
    static boolean sameRetainedPresentation(String retainedJobId,
            JSONObject presentation) {
        // A live match needs equal jobIds; a dismissed record with an empty jobId matches when its
        // dismissedJobId equals retainedJobId, for example dismissedJobId "j7" with retained "j7".
        String jobId = presentation.optString("jobId", "");
        if (jobId.equals(retainedJobId)) return true;
        return jobId.isEmpty()
                && presentation.optBoolean("dismissed", false)
                && retainedJobId.equals(presentation.optString("dismissedJobId", ""));
    }

    private static boolean pending(JSONObject progress) {
        if (progress == null) return false;
        String status = progress.optString("status", "").trim().toLowerCase(Locale.ROOT);
        String phase = progress.optString("phase", "").trim().toLowerCase(Locale.ROOT);
        // Because && binds tighter than ||, this is true when coordinationSyncPending is set, when
        // a recoverable or finalization-failed flag has neither nativeCloudCommitted nor
        // nativeCloudDataSaved, when nativeCloudFinalization runs without commit or settlement,
        // when status or phase is sync_pending, or when status is syncing or finalizing.
        return progress.optBoolean("coordinationSyncPending", false)
                || (progress.optBoolean("nativeCloudRecoverable", false)
                || progress.optBoolean("nativeCloudFinalizationFailed", false))
                && !progress.optBoolean("nativeCloudCommitted", false)
                && !progress.optBoolean("nativeCloudDataSaved", false)
                || progress.optBoolean("nativeCloudFinalization", false)
                && !progress.optBoolean("nativeCloudCommitted", false)
                && !progress.optBoolean("nativeCloudFinalizationSettled", false)
                || "sync_pending".equals(status) || "sync_pending".equals(phase)
                || "syncing".equals(status) || "finalizing".equals(status);
    }

    private static boolean terminal(String status) {
        // Trimmed and case-insensitive, so " Completed " counts; null or any other value, such as
        // running, is not terminal.
        String normalized = status == null ? "" : status.trim().toLowerCase(Locale.ROOT);
        return "completed".equals(normalized) || "partial".equals(normalized)
                || "failed".equals(normalized) || "error".equals(normalized)
                || "canceled".equals(normalized) || "preempted".equals(normalized);
    }
}
