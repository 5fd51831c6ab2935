/*
 * Brings the EJE authorization for one owner and epoch to a usable state on a two-thread daemon
 * pool, either blocking through recover or asynchronously through start with delivery on a
 * Handler. recoverNow does the work: it rejects mismatched snapshots, reuses a header not expiring
 * within the leeway, and otherwise refreshes through EjeRefreshStore when the session binding
 * matches. Both entry points give the task a RefreshBudget whose expiry cancels it, and both keep
 * checking that the identity is still current, turning a change into STALE. Timeouts, a full queue
 * and failures while still current become TRANSIENT.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Recovers the EJE session of one exact owner:epoch snapshot off the calling thread. */
final class EjeSessionRecovery {
    enum Outcome { AVAILABLE, SESSION_LOST, TRANSIENT, STALE }

    interface Callback { void onComplete(Result result); }

    /**
     * A header expiring within 90 seconds is refreshed rather than reused.
     */
    private static final long ACCESS_LEEWAY_MS = 90_000L;
    /**
     * Two threads plus a queue of four: with six tasks already held, a seventh submission is
     * rejected by AbortPolicy and callers report TRANSIENT.
     */
    private static final ThreadPoolExecutor IO = new ThreadPoolExecutor(2, 2, 0,
            TimeUnit.MILLISECONDS, new ArrayBlockingQueue<>(4), runnable -> {
                Thread thread = new Thread(runnable, "pelbefen-eje-session-recovery");
                thread.setDaemon(true);
                return thread;
            }, new ThreadPoolExecutor.AbortPolicy());

    private EjeSessionRecovery() {}

    static final class Result {
        final Outcome outcome;
        private Result(Outcome outcome) { this.outcome = outcome; }
        boolean available() { return outcome == Outcome.AVAILABLE; }
    }

    /** Blocking variant with a 30 second budget. */
    static Result recover(Context context, String owner, long epoch,
                          CourtAccountsStore.Use use, BooleanSupplier current) {
        return recover(context, owner, epoch, use, current, 30_000L);
    }

    static Result recover(Context context, String owner, long epoch,
                          CourtAccountsStore.Use use, BooleanSupplier current,
                          long timeoutMs) {
        // The budget's cancel callback reads this reference, which is only filled after submit
        // returns.
        AtomicReference<Future<?>> reference = new AtomicReference<>();
        try (EjeRefreshStore.RefreshBudget budget = new EjeRefreshStore.RefreshBudget(timeoutMs,
                () -> cancel(reference.get()))) {
            Future<Result> future;
            try {
                future = IO.submit(() -> recoverNow(context, owner, epoch, use, current, budget));
                reference.set(future);
                // If the budget expired before the reference was set, its callback cancelled
                // nothing, so the future is cancelled here.
                if (!budget.active()) cancel(future);
            } catch (RuntimeException queueFull) {
                return result(Outcome.TRANSIENT);
            }
            try {
                while (sameCurrentIdentity(context, owner, epoch, use, current)) {
                    if (budget.timedOut()) {
                        budget.cancel();
                        cancel(future);
                        return result(Outcome.TRANSIENT);
                    }
                    try {
                        // Waits in slices of at most 100 ms and at least 1 ms: 40 ms remaining
                        // gives a 40 ms wait, 0 remaining gives 1 ms.
                        Result result = future.get(Math.max(1,
                                Math.min(100, budget.remainingMs())), TimeUnit.MILLISECONDS);
                        // A result that arrives after the budget expired is still reported as
                        // TRANSIENT.
                        if (budget.timedOut()) return result(Outcome.TRANSIENT);
                        // The identity is checked again because the account may have switched
                        // while the task ran.
                        return sameCurrentIdentity(context, owner, epoch, use, current)
                                ? result : result(Outcome.STALE);
                    } catch (TimeoutException stillRunning) {
                        // Poll again while the snapshot stays current.
                    }
                }
                budget.cancel();
                cancel(future);
                return result(Outcome.STALE);
            } catch (InterruptedException interrupted) {
                budget.cancel();
                cancel(future);
                Thread.currentThread().interrupt();
                return result(Outcome.STALE);
            } catch (CancellationException canceled) {
                // Cancellation while the identity is still current came from the budget, so it is
                // TRANSIENT rather than STALE.
                return result(sameCurrentIdentity(context, owner, epoch, use, current)
                        ? Outcome.TRANSIENT : Outcome.STALE);
            } catch (Exception failed) {
                return result(Outcome.TRANSIENT);
            }
        }
    }

    static Handle start(Context context, String owner, long epoch,
                        CourtAccountsStore.Use use, BooleanSupplier current,
                        Handler main, Callback callback) {
        return start(context, owner, epoch, use, current, main, callback, 30_000L);
    }

    static Handle start(Context context, String owner, long epoch,
                        CourtAccountsStore.Use use, BooleanSupplier current,
                        Handler main, Callback callback, long timeoutMs) {
        // Callback delivery needs a Handler and a callback; there is no blocking fallback.
        if (context == null || main == null || callback == null) throw new IllegalArgumentException("eje_session_recovery_invalid");
        Context app = context.getApplicationContext();
        // Handle.finish uses this check to turn late results into STALE once the account has
        // switched.
        BooleanSupplier guarded = () -> sameCurrentIdentity(app, owner, epoch, use, current);
        Handle handle = new Handle(main, callback, guarded);
        // The budget is created after the Handle because its timeout callback refers back to it.
        handle.budget = new EjeRefreshStore.RefreshBudget(timeoutMs, handle::timeout);
        try {
            handle.task = IO.submit(() -> handle.finish(recoverNow(context, owner, epoch, use, current,
                    handle.budget)));
            // A timeout or close that happened before task was assigned cancelled nothing, so the
            // task is cancelled here.
            if (handle.canceled.get() || handle.timedOut.get()) cancel(handle.task);
        } catch (RuntimeException queueFull) { handle.finish(result(Outcome.TRANSIENT)); }
        return handle;
    }

    private static Result recoverNow(Context context, String owner, long epoch,
                                     CourtAccountsStore.Use use, BooleanSupplier current,
                                     EjeRefreshStore.RefreshBudget budget) {
        // A use that does not match owner, epoch and realm is STALE before any storage is read.
        if (context == null || use == null || owner == null || owner.isEmpty()
                || !owner.equals(use.ownerKey) || epoch != use.accountEpoch
                || !"eje".equals(use.realm))
            return result(Outcome.STALE);
        Context app = context.getApplicationContext();
        try {
            if (!budget.active()) return result(Outcome.TRANSIENT);
            if (!isCurrent(current) || !use.isCurrent(app)) return result(Outcome.STALE);
            BooleanSupplier guarded = () -> budget.active() && use.isCurrentFast(app);
            String authorization = EjeAuthStore.authorizationHeader(app, owner, epoch);
            if (!guarded.getAsBoolean() || !isCurrent(current)) return result(Outcome.STALE);
            // A present header that is not close to expiry is returned without any network work.
            if (!authorization.isEmpty()
                    && !EjeAuthStore.expiresSoon(app, owner, epoch, ACCESS_LEEWAY_MS))
                return result(Outcome.AVAILABLE);
            // When the session binding does not match, no refresh is attempted; an existing header
            // is kept, and a missing one means the session is lost.
            if (!AutoScanManager.sessionBindingMatchesSnapshot(app, owner, epoch, true)) {
                return result(authorization.isEmpty() ? Outcome.SESSION_LOST : Outcome.AVAILABLE);
            }
            // The guard stops the refresh once the budget ends or the use stops being current.
            EjeRefreshStore.RefreshResult refresh = EjeRefreshStore.refreshAuthorizationResult(
                    app, false, owner, epoch, guarded, budget);
            if (budget.timedOut()) return result(Outcome.TRANSIENT);
            if (!guarded.getAsBoolean() || !isCurrent(current))
                return result(Outcome.STALE);
            // The stored header is re-read, so a header present after refreshing counts as
            // AVAILABLE whatever the refresh disposition says.
            if (!EjeAuthStore.authorizationHeader(app, owner, epoch).isEmpty()) return result(Outcome.AVAILABLE);
            return result(refresh.disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                    ? Outcome.SESSION_LOST : Outcome.TRANSIENT);
        } catch (RuntimeException storageOrClock) {
            // A failure while the snapshot is still current is reported as transient.
            return result(isCurrent(current) && use.isCurrentFast(app) ? Outcome.TRANSIENT : Outcome.STALE);
        }
    }

    /**
     * A supplier that throws counts as not current.
     */
    private static boolean isCurrent(BooleanSupplier supplier) {
        try { return supplier != null && supplier.getAsBoolean(); }
        catch (RuntimeException revocationFailed) { return false; }
    }
    private static Result result(Outcome outcome) { return new Result(outcome); }
    private static boolean sameCurrentIdentity(Context context, String owner, long epoch,
                                               CourtAccountsStore.Use use, BooleanSupplier current) {
        return context != null && use != null && owner != null && owner.equals(use.ownerKey)
                && epoch == use.accountEpoch && "eje".equals(use.realm)
                && isCurrent(current)
                && use.isCurrentFast(context.getApplicationContext());
    }
    private static void cancel(Future<?> future) {
        if (future != null) future.cancel(true);
        // Purging drops cancelled tasks from the queue so they stop taking its four slots.
        IO.purge();
    }

    /** One owner:epoch recovery attempt; closing it delivers STALE once. */
    static final class Handle implements AutoCloseable {
        private final Handler main;
        private final Callback callback;
        private final BooleanSupplier current;
        private final AtomicBoolean canceled = new AtomicBoolean();
        private final AtomicBoolean timedOut = new AtomicBoolean();
        private final AtomicBoolean delivered = new AtomicBoolean();
        private volatile Future<?> task;
        private volatile EjeRefreshStore.RefreshBudget budget;
        private Handle(Handler main, Callback callback, BooleanSupplier current) {
            this.main = main; this.callback = callback; this.current = current;
        }
        /**
         * finish may run from the task, timeout and close; only the first runnable posted to main
         * delivers, and there cancellation or a switched identity gives STALE, then a timeout
         * gives TRANSIENT, before the raw result.
         */
        private void finish(Result raw) {
            EjeRefreshStore.RefreshBudget owned = budget;
            if (owned != null) owned.close();
            main.post(() -> {
                Result result = raw;
                if (!delivered.compareAndSet(false, true)) return;
                Callback target = callback;
                if (canceled.get() || !isCurrent(current)) result = result(Outcome.STALE);
                else if (timedOut.get() || (owned != null && owned.timedOut())) result = result(Outcome.TRANSIENT);
                target.onComplete(result);
            });
        }
        /**
         * Marks the timeout before cancelling so finish reports TRANSIENT even if the task
         * finished first.
         */
        private void timeout() { timedOut.set(true); cancel(task); finish(result(Outcome.TRANSIENT)); }
        /**
         * Cancels the budget and task; if nothing was delivered yet, the callback receives STALE.
         */
        @Override public void close() {
            canceled.set(true); EjeRefreshStore.RefreshBudget owned = budget;
            if (owned != null) owned.cancel(); cancel(task); finish(result(Outcome.STALE));
        }
    }
}
