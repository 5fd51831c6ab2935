/*
 * Validates a JSON batch request into an immutable identity, then guards a single active import
 * batch behind an Admission that must first block readers and then be acquired. Slot.begin creates
 * a Reservation, or returns the existing one for an identical retry. Slot.require and Slot.end
 * check later calls against that reservation. Closing runs a callback and then releases the
 * admission. Each closed batch id goes into a retired set so that batch cannot begin again, and
 * once that set holds 5000 ids no new batch can begin. Slot's fields are plain and have no
 * synchronization of their own.
 */
package ar.com.pelbefen.app;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

/** Owner-bound reservation for one portal import batch plus its shared Worker admission. */
final class PortalImportBatch {
    private PortalImportBatch() {}

    /** Boundary-validated batch identity. */
    static final class Request {
        final String requestId;
        final String batchId;
        final String owner;
        final long epoch;
        final String accountId;
        final long revision;

        Request(String requestId, String batchId, String owner, long epoch, String accountId, long revision) {
            this.requestId = requestId;
            this.batchId = batchId;
            this.owner = owner;
            this.epoch = epoch;
            this.accountId = accountId;
            this.revision = revision;
        }

        /**
         * Compares every identity field except batchId. same adds the batchId check and a null
         * check, so two requests that differ only in batch id match here but not in same.
         */
        boolean matches(String requestId, String owner, long epoch, String accountId, long revision) {
            return this.requestId.equals(requestId) && this.owner.equals(owner) && this.epoch == epoch
                    && this.accountId.equals(accountId) && this.revision == revision;
        }

        boolean same(Request other) {
            return other != null && batchId.equals(other.batchId)
                    && matches(other.requestId, other.owner, other.epoch, other.accountId, other.revision);
        }
    }

    /**
     * Every failure surfaces as the same invalid-request Rejected: a non-string id field, an epoch
     * of 0, or an integer that CourtAccountsPolicy rejects with RecoveryException.
     */
    static Request request(JSONObject request) {
        if (request == null
                || !(request.opt("requestId") instanceof String)
                || !(request.opt("batchId") instanceof String)
                || !(request.opt("ownerKey") instanceof String)
                || !(request.opt("accountId") instanceof String)) throw invalid();
        String requestId = request.optString("requestId");
        String batchId = request.optString("batchId");
        String owner = request.optString("ownerKey");
        // batchId must be lowercase hexadecimal in 8-4-4-4-12 groups, so an id containing
        // uppercase letters is rejected. accountId is only type-checked.
        if (!PortalImportPolicy.validRequestId(requestId)
                || !batchId.matches("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
                || owner.isEmpty()) throw invalid();
        try {
            long epoch = CourtAccountsPolicy.exactNonNegativeInteger(request.opt("accountEpoch"));
            long revision = CourtAccountsPolicy.exactNonNegativeInteger(request.opt("judicialRevision"));
            // Revision may be 0, but epoch must be at least 1.
            if (epoch == 0) throw invalid();
            return new Request(requestId, batchId, owner, epoch, request.optString("accountId"), revision);
        } catch (CourtAccountsPolicy.RecoveryException error) {
            throw invalid();
        }
    }

    /**
     * Carries a machine-readable code beside the user-facing Spanish message, and is unchecked
     * because it extends IllegalArgumentException.
     */
    static final class Rejected extends IllegalArgumentException {
        final String code;
        Rejected(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static Rejected invalid() {
        return new Rejected("invalid-request", "La solicitud del lote de importación no es válida.");
    }

    static Rejected changed() {
        return new Rejected("import-batch-changed", "El lote cambió o terminó. Volvé a iniciar la importación.");
    }

    static Rejected busy() {
        return new Rejected("court-busy", "Hay otra tarea judicial en curso. Esperá a que termine antes de importar.");
    }

    /**
     * Slot.begin calls block and then acquire, and calls release whenever either one fails.
     * release therefore also runs after a partial admission.
     */
    interface Admission {
        boolean block();
        boolean acquire();
        boolean owned();
        void release();
    }

    /** Production admission backed by the process-wide Worker token and reader barrier. */
    static Admission nativeAdmission() {
        // Each call creates a fresh permit, so each Admission tracks its own token. release drops
        // the reader block before finishing the permit.
        return new Admission() {
            final ScanWorkerProcessMutex.Permit permit = ScanWorkerProcessMutex.newPermit();
            @Override public boolean block() { return ScanWorkerProcessMutex.blockReaders(permit); }
            @Override public boolean acquire() { return ScanWorkerProcessMutex.tryAcquire(permit); }
            @Override public boolean owned() { return ScanWorkerProcessMutex.ownedBy(permit); }
            @Override public void release() {
                ScanWorkerProcessMutex.releaseReaderBlock(permit);
                ScanWorkerProcessMutex.finish(permit);
            }
        };
    }

    /** One admission lease; closing runs the callback once and then releases the admission. */
    static final class Reservation {
        final Request request;
        private final Admission admission;
        private boolean closed;
        Reservation(Request request, Admission admission) {
            this.request = request;
            this.admission = admission;
        }
        /**
         * A lease counts as current only while it is unclosed and the admission still reports
         * ownership. If the token is lost elsewhere, matches fails and Slot throws changed.
         */
        boolean current() { return !closed && admission.owned(); }
        boolean matches(Request expected) { return current() && request.same(expected); }
        /**
         * The closed flag makes a second close a no-op. The finally block releases the admission
         * even if the callback throws.
         */
        void close(Runnable nativeAfter) {
            if (closed) return;
            closed = true;
            try { nativeAfter.run(); } finally { admission.release(); }
        }
    }

    /** Synchronization state for the single process-global batch plus bounded terminal identities. */
    static final class Slot {
        private Reservation active;
        private final Set<String> retired = new HashSet<>();
        Reservation current() { return active; }

        Reservation begin(Request request, Admission admission) {
            // An exact retry of the active batch returns the existing lease without acquiring again.
            if (active != null) {
                // A different request while a batch is active is reported as changed instead of
                // replacing the lease.
                if (!active.matches(request)) throw changed();
                return active;
            }
            // A retired batch id is refused, and once 5000 ids are retired every new batch is
            // refused.
            if (retired.contains(request.batchId) || retired.size() >= 5000) throw changed();
            // acquire runs only if block succeeded. Either failure releases the admission and
            // reports busy, leaving active null.
            if (!admission.block() || !admission.acquire()) {
                admission.release();
                throw busy();
            }
            active = new Reservation(request, admission);
            return active;
        }

        /**
         * Validates follow-up calls and throws changed when nothing is active or the active lease
         * no longer matches.
         */
        Reservation require(Request request) {
            if (active == null || !active.matches(request)) throw changed();
            return active;
        }

        /** Returns whether an active lease was closed; without one, only records the batch as retired. */
        boolean end(Request request, Runnable nativeAfter) {
            // With no active lease, the batch id is retired (up to the 5000 cap) and nativeAfter
            // is not run.
            if (active == null) {
                if (retired.size() < 5000) retired.add(request.batchId);
                return false;
            }
            // A mismatched request throws changed here, before anything is closed.
            close(require(request), nativeAfter);
            return true;
        }

        /**
         * Unconditional shutdown: when idle it runs nativeAfter directly, otherwise it closes the
         * active lease whatever request that lease holds.
         */
        void close(Runnable nativeAfter) {
            Reservation reservation = active;
            if (reservation == null) {
                nativeAfter.run();
                return;
            }
            close(reservation, nativeAfter);
        }

        private void close(Reservation reservation, Runnable nativeAfter) {
            // The identity check ignores a reservation that is no longer active. active is cleared
            // and the id retired before the callback runs, so the slot is free and the batch
            // cannot restart even if the callback throws.
            if (active != reservation) return;
            active = null;
            retired.add(reservation.request.batchId);
            reservation.close(nativeAfter);
        }
    }
}
