/*
 * Runs one login recovery through CourtAutoLoginController on the main looper and hands a single
 * result to a callback. The static factories differ only in which controller entry they wrap as
 * the Starter. start posts begin, begin launches the controller, and the controller's result is
 * posted back to accept, which either completes or restarts begin once after 500 ms. close may be
 * called from any thread: it reposts itself to the main thread, closes the running controller and
 * completes with that controller's cancellation result. The completed flag keeps the callback to
 * at most one call.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.function.BooleanSupplier;

final class CourtScanLoginRecovery implements AutoCloseable {
    interface Starter {
        CourtAutoLoginController start(CourtAutoLoginController.RecoveryCallback callback);
    }

    /**
     * All fields except cancelled are read and written only in code run on this main-looper
     * handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BooleanSupplier current;
    private final Starter starter;
    private final CourtAutoLoginController.RecoveryCallback callback;
    private CourtAutoLoginController active;
    /**
     * Number of restarts so far; shouldContinue allows one only while this is zero.
     */
    private int continuations;
    private boolean completed;
    /**
     * Volatile because close sets it on the calling thread before reposting itself to the main
     * thread.
     */
    private volatile boolean cancelled;

    private CourtScanLoginRecovery(
        BooleanSupplier current,
        Starter starter,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        this.current = current;
        this.starter = starter;
        this.callback = callback;
    }

    static CourtScanLoginRecovery recover(
        Context context,
        String court,
        String username,
        long generation,
        ScanWorkerProcessMutex.Permit processLeaseOwner,
        BooleanSupplier current,
        boolean allowInitialLogin,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        return start(current, control ->
            CourtAutoLoginController.recover(
                context, court, username, generation, processLeaseOwner,
                current, allowInitialLogin, control),
            callback);
    }

    static CourtScanLoginRecovery recover(
        Context context,
        String court,
        String username,
        long generation,
        ScanWorkerProcessMutex.Permit processLeaseOwner,
        BooleanSupplier current,
        boolean allowInitialLogin,
        String password,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        return start(current, control ->
            CourtAutoLoginController.recover(
                context, court, username, generation, processLeaseOwner,
                current, allowInitialLogin, password, control),
            callback);
    }

    static CourtScanLoginRecovery probeRetainedPjn(
        Context context,
        String username,
        long generation,
        ScanWorkerProcessMutex.Permit processLeaseOwner,
        BooleanSupplier current,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        return start(current, control ->
            CourtAutoLoginController.probeRetainedPjn(
                context, username, generation, processLeaseOwner,
                current, control),
            callback);
    }

    static CourtScanLoginRecovery recover(
        Context context,
        String court,
        String username,
        long generation,
        ScanWorkerProcessMutex.Permit processLeaseOwner,
        BooleanSupplier current,
        boolean allowInitialLogin,
        String password,
        CourtAutoLoginController.CredentialDispatchGate credentialDispatchGate,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        return start(current, control ->
            CourtAutoLoginController.recover(
                context, court, username, generation, processLeaseOwner,
                current, allowInitialLogin, password, credentialDispatchGate,
                control),
            callback);
    }

    static CourtScanLoginRecovery start(
        BooleanSupplier current,
        Starter starter,
        CourtAutoLoginController.RecoveryCallback callback
    ) {
        CourtScanLoginRecovery recovery = new CourtScanLoginRecovery(current, starter, callback);
        // Posting rather than calling begin returns the object first, so the caller can close it
        // before any controller starts.
        recovery.handler.post(recovery::begin);
        return recovery;
    }

    static long waitBudgetMs(String username) {
        // Budget covers two controller timeouts plus a fixed 310 s margin; for example a 60000 ms
        // timeout gives 60000 * 2 + 310000 = 430000 ms.
        return CourtAutoLoginController.recoveryTimeoutMs(username) * 2L + 310_000L;
    }

    static boolean shouldContinue(CourtAutoLoginController.RecoveryResult result, int continuations) {
        // Continues only after the first result, and only when the result can continue visibly and
        // its policy state is "available".
        return result != null
            && continuations == 0
            && result.canContinueVisibly()
            && "available".equals(result.policyState);
    }

    static boolean requiresHuman(CourtAutoLoginController.RecoveryResult result) {
        // A cancelled or authenticated status never needs a person; otherwise any listed status or
        // policy state does, so status "transient" with policy "disabled" returns true.
        return result != null
            && !"cancelled".equals(result.status)
            && !"authenticated".equals(result.status)
            && ("rejected".equals(result.status)
                || "challenge".equals(result.status)
                || "identity-unverified".equals(result.status)
                || "missing".equals(result.policyState)
                || "disabled".equals(result.policyState)
                || "rejected".equals(result.policyState)
                || "challenge".equals(result.policyState)
                || "account-change".equals(result.policyState));
    }

    private boolean isCurrent() {
        try {
            // A supplier that throws counts as no longer current.
            return !cancelled && current.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    private void begin() {
        // begin can still run from the queue after close or completion; the flag turns it into a
        // no-op.
        if (completed) return;
        if (!isCurrent()) {
            close();
            return;
        }
        try {
            // The controller may report on any thread; reposting to the handler serializes accept
            // with begin and close.
            active = starter.start(result -> handler.post(() -> accept(result)));
        } catch (RuntimeException ignored) {
            // A starter that throws becomes a "transient" result passed through accept, so the
            // callback still gets a result.
            accept(new CourtAutoLoginController.RecoveryResult("transient", "", false));
        }
    }

    private void accept(CourtAutoLoginController.RecoveryResult result) {
        if (completed) return;
        // The controller has reported, so close must no longer cancel it.
        active = null;
        if (!isCurrent()) {
            close();
            return;
        }
        // Results that do not qualify for a restart, including a null result, are delivered as
        // they are.
        if (!shouldContinue(result, continuations)) {
            complete(result);
            return;
        }
        continuations++;
        handler.postDelayed(this::begin, 500L);
    }

    private void complete(CourtAutoLoginController.RecoveryResult result) {
        if (completed) return;
        completed = true;
        if (callback != null) callback.onComplete(result);
    }

    @Override
    public void close() {
        // Set before the thread check so isCurrent on the main thread sees the cancellation before
        // the reposted close runs.
        cancelled = true;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            handler.post(this::close);
            return;
        }
        if (completed) return;
        // Drops any queued begin or accept so nothing runs after the cancellation result is
        // delivered.
        handler.removeCallbacksAndMessages(null);
        CourtAutoLoginController controller = active;
        active = null;
        // A running controller reports its own cancellation result; otherwise a plain "cancelled"
        // result is used.
        CourtAutoLoginController.RecoveryResult result = controller == null
            ? new CourtAutoLoginController.RecoveryResult("cancelled", "", false)
            : controller.cancellationResult();
        if (controller != null) controller.close();
        complete(result);
    }
}
