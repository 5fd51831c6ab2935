/*
 * Pauses scan work for an account switch through one shared active ticket. reserve validates the
 * session identity, takes a lease in LEASES, blocks scan readers with the ticket's permit and
 * schedules release after LEASE_MS. stop then cancels manual preparation, stops the hidden portal
 * scan, waits for the worker mutex and running scans until the ticket deadline, reconciles readers
 * and records terminal activities, and finally marks the ticket stopped. Between steps,
 * requireCurrent throws as soon as the ticket is replaced, its lease lapses or the binding
 * changes. requireStopped lets later steps confirm that the same stopped ticket still holds the
 * mutex, and release lifts the reader block.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class AccountSwitchLocalStop {
    static final String STOPPED = "accountSwitchStopped";
    private static final long LEASE_MS = 180_000L;
    private static final Object LOCK = new Object();
    private static final AccountSwitchStopLeaseState LEASES =
            new AccountSwitchStopLeaseState();
    private static final ScheduledExecutorService EXPIRY =
            Executors.newSingleThreadScheduledExecutor();
    /**
     * Volatile because requireCurrent and requireStopped read it without holding LOCK.
     */
    private static volatile Ticket active;

    private AccountSwitchLocalStop() {
    }

    static Ticket reserve(Context context, JSONObject attributes,
            ExportCredentialWitness.Value credential) {
        Ticket ticket = new Ticket(context, attributes, credential);
        // Identity and credential are checked before any lock is taken.
        requireIdentity(ticket);
        // The pattern also rejects an empty requestId.
        if (!ticket.request.matches("[A-Za-z0-9._:-]{1,120}")) {
            throw new IllegalStateException("account_switch_stop_invalid");
        }
        synchronized (LOCK) {
            boolean leased = LEASES.begin(ticket.owner, ticket.epoch, ticket.request,
                    SystemClock.elapsedRealtime(), LEASE_MS);
            if (!leased) throw new IllegalStateException("account_switch_stop_superseded");
            Ticket previous = active;
            // An identical reservation reuses the ticket that already blocks readers. The new
            // ticket and its permit are dropped, and no second expiry is scheduled.
            if (previous != null
                    && matches(previous, ticket.owner, ticket.epoch, ticket.request)) {
                return previous;
            }
            // The replaced ticket's reader block is lifted before readers are blocked with the new
            // permit.
            if (previous != null) ScanWorkerProcessMutex.releaseReaderBlock(previous.permit);
            if (!ScanWorkerProcessMutex.blockReaders(ticket.permit)) {
                // Undoes the lease so a failed reservation does not hold it until expiry.
                LEASES.release(ticket.owner, ticket.epoch, ticket.request,
                        SystemClock.elapsedRealtime());
                throw new IllegalStateException("account_switch_stop_pending");
            }
            active = ticket;
        }
        // The timer releases only if owner, epoch and request still match the active ticket, so a
        // replacement ticket keeps its reader block.
        EXPIRY.schedule(() -> release(ticket.owner, ticket.epoch, ticket.request),
                LEASE_MS, TimeUnit.MILLISECONDS);
        return ticket;
    }

    static JSONObject stop(Ticket ticket) throws Exception {
        requireCurrent(ticket);
        // A one-element array lets the lambda hand the reservation back out.
        final ManualScanStartGate.Reservation[] reservation = new ManualScanStartGate.Reservation[1];
        if (!AutoScanManager.runIfSessionBindingCurrent(ticket.app, ticket.owner,
                ticket.epoch, false, () -> {
                    requireCurrent(ticket);
                    reservation[0] = ManualScanManager.stopPreparationForAccountSwitch(ticket.owner,
                            ticket.epoch, ticket.credential.fingerprint());
                    return true;
                })) {
            throw new SecurityException("scan_owner_mismatch");
        }
        // Cancels both the in-memory preparation reservation and any reservation staged in the
        // store; an empty string means none is staged.
        if (reservation[0] != null) cancelPreparation(ticket, reservation[0].requestId);
        String staged = ScanManualPreparationStore.requestForAccountSwitch(ticket.app,
                ticket.owner, ticket.epoch, ticket.credential.fingerprint());
        if (!staged.isEmpty()) cancelPreparation(ticket, staged);
        requireCurrent(ticket);
        HiddenPortalScanController.stopForAccountSwitch(ticket.owner, ticket.epoch,
                ticket.credential.fingerprint(), () -> requireCurrent(ticket));
        // Waits in slices of at most 250 ms so that currency is rechecked between them. For
        // example, with 600 ms left the waits are at most 250, 250 and then 100 ms before the
        // timeout.
        while (!ScanWorkerProcessMutex.ownedBy(ticket.permit)) {
            requireCurrent(ticket);
            long remaining = ticket.deadline - SystemClock.elapsedRealtime();
            if (remaining <= 0) throw new IllegalStateException("account_switch_stop_timeout");
            if (ScanWorkerProcessMutex.awaitAcquire(ticket.permit, Math.min(remaining, 250))) {
                break;
            }
        }
        requireCurrent(ticket);
        // Polls every 25 ms until no hidden portal scan remains, bounded by the same deadline.
        while (HiddenPortalScanController.hasActiveScan()) {
            requireCurrent(ticket);
            if (SystemClock.elapsedRealtime() >= ticket.deadline) {
                throw new IllegalStateException("account_switch_stop_timeout");
            }
            Thread.sleep(25);
        }
        // Each returned entry is a string passed to ManualActivityOutbox.terminal, with currency
        // rechecked before each one.
        JSONArray metadata = AutoScanManager.reconcileAccountSwitchReaders(ticket.app,
                ticket.owner, ticket.epoch, ticket.credential,
                () -> requireCurrent(ticket), ticket.preservePending);
        for (int i = 0; i < metadata.length(); i++) {
            requireCurrent(ticket);
            ManualActivityOutbox.terminal(ticket.app, metadata.getString(i));
        }
        // When allowPending was requested, empty jobs are left in place.
        if (!ticket.preservePending) retireEmpty(ticket);
        requireCurrent(ticket);
        // Set only after the final currency check; requireStopped refuses a ticket until this flag
        // is true.
        ticket.stopped = true;
        return new JSONObject()
                .put("ownerBinding", ticket.owner)
                .put("accountEpoch", ticket.epoch)
                .put("requestId", ticket.request)
                .put("stopped", true);
    }

    /**
     * Cancels the reservation in the preflight, in the priority queue and in stored coordination,
     * each scoped to this owner and epoch.
     */
    private static void cancelPreparation(Ticket ticket, String reservationId) {
        requireCurrent(ticket);
        ManualScanPreflight.cancel(reservationId, ticket.owner, ticket.epoch);
        ScanManualPriority.cancelPreparation(ticket.app, reservationId,
                ticket.owner, ticket.epoch);
        ScanCoordinationManager.cancelStoredManualPreparation(ticket.app, reservationId,
                new AutoScanManager.SessionBinding(ticket.owner, ticket.epoch));
    }

    /**
     * Missing fields default to "" and -1, which no active ticket can carry because
     * requireIdentity rejects them. Such a call unblocks nothing but still reports released true.
     */
    static JSONObject release(JSONObject attributes) throws Exception {
        String owner = attributes.optString("ownerBinding", "");
        String request = attributes.optString("requestId", "");
        long epoch = attributes.optLong("accountEpoch", -1);
        release(owner, epoch, request);
        return new JSONObject()
                .put("ownerBinding", owner)
                .put("accountEpoch", epoch)
                .put("requestId", request)
                .put("released", true);
    }

    /**
     * The lease is ended under LOCK, but the mutex reader block is lifted after LOCK is let go.
     */
    private static void release(String owner, long epoch, String request) {
        Ticket released = null;
        synchronized (LOCK) {
            LEASES.release(owner, epoch, request, SystemClock.elapsedRealtime());
            if (matches(active, owner, epoch, request)) {
                released = active;
                active = null;
            }
        }
        if (released != null) ScanWorkerProcessMutex.releaseReaderBlock(released.permit);
    }

    /**
     * Passes without checks when no requestId is given. Otherwise the active ticket must match, be
     * stopped, own the worker mutex and carry the same credential fingerprint before the full
     * currency check runs.
     */
    static void requireStopped(Context context, JSONObject attributes,
            ExportCredentialWitness.Value credential) {
        String request = attributes.optString("requestId", "");
        if (request.isEmpty()) return;
        Ticket ticket = active;
        if (!matches(ticket, attributes.optString("ownerBinding", ""),
                attributes.optLong("accountEpoch", -1), request)
                || !ticket.stopped
                || !ScanWorkerProcessMutex.ownedBy(ticket.permit)
                || !credential.fingerprint().equals(ticket.credential.fingerprint())) {
            throw new IllegalStateException("account_switch_stop_superseded");
        }
        requireCurrent(ticket);
    }

    /**
     * Exceptions thrown inside the bound callback are captured and rethrown afterwards. A captured
     * failure takes precedence over the binding-mismatch error.
     */
    private static void retireEmpty(Ticket ticket) throws Exception {
        Exception[] failure = new Exception[1];
        boolean bound = AutoScanManager.runIfSessionBindingCurrent(ticket.app,
                ticket.owner, ticket.epoch, false, () -> {
                    try {
                        requireCurrent(ticket);
                        // Rechecked under the binding because the mutex or a scan may have changed
                        // since stop waited.
                        if (!ScanWorkerProcessMutex.ownedBy(ticket.permit)
                                || HiddenPortalScanController.hasActiveScan()) {
                            throw new IllegalStateException("account_switch_stop_pending");
                        }
                        ScanResultStore.retireEmptyAccountSwitchJobs(ticket.app,
                                ticket.owner, ticket.epoch, ticket.credential.fingerprint());
                        return true;
                    } catch (Exception e) {
                        failure[0] = e;
                        return false;
                    }
                });
        if (failure[0] != null) throw failure[0];
        if (!bound) throw new SecurityException("scan_owner_mismatch");
    }

    private static boolean matches(Ticket ticket, String owner, long epoch, String request) {
        return ticket != null && ticket.owner.equals(owner)
                && ticket.epoch == epoch && ticket.request.equals(request);
    }

    private static void requireIdentity(Ticket ticket) {
        if (ticket.owner.isEmpty() || ticket.epoch < 0
                || !AutoScanManager.sessionBindingMatchesSnapshot(ticket.app,
                        ticket.owner, ticket.epoch, false)) {
            throw new SecurityException("scan_owner_mismatch");
        }
        AutoScanManager.requireAccountSwitchCredential(ticket.app, ticket.owner,
                ticket.credential);
    }

    /**
     * Compares by reference, so only the exact reserved ticket object passes. It also re-validates
     * the session binding and credential on every call.
     */
    private static void requireCurrent(Ticket ticket) {
        if (active != ticket || !LEASES.current(ticket.owner, ticket.epoch,
                ticket.request, SystemClock.elapsedRealtime())) {
            throw new IllegalStateException("account_switch_stop_superseded");
        }
        requireIdentity(ticket);
    }

    static final class Ticket {
        final Context app;
        final String owner;
        final long epoch;
        final String request;
        /**
         * Each ticket has its own permit, so blocking readers and owning the mutex are tied to one
         * reservation.
         */
        final ScanWorkerProcessMutex.Permit permit = ScanWorkerProcessMutex.newPermit();
        final ExportCredentialWitness.Value credential;
        final boolean preservePending;
        /**
         * The instant after which stop's waits throw account_switch_stop_timeout. For example, a
         * timeoutMs of 90,000 becomes 60,000 ms after construction, and 0 becomes 1 ms.
         */
        final long deadline;
        /**
         * Volatile because stop sets it and requireStopped may read it from another thread.
         */
        volatile boolean stopped;

        Ticket(Context context, JSONObject attributes,
                ExportCredentialWitness.Value credential) {
            app = context.getApplicationContext();
            owner = attributes.optString("ownerBinding", "");
            request = attributes.optString("requestId", "");
            epoch = attributes.optLong("accountEpoch", -1);
            this.credential = credential;
            preservePending = attributes.optBoolean("allowPending", false);
            // Requested timeout, clamped to 1 ms .. 60 s
            deadline = SystemClock.elapsedRealtime()
                    + Math.max(1L, Math.min(60_000L,
                            attributes.optLong("timeoutMs", 60_000L)));
        }
    }
}
