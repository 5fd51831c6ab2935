/*
 * Helpers for ending a scan. They cancel a reader remotely with a local fallback, run a publish
 * step and then every side effect even when publishing throws, and dispatch a task whose start and
 * attempted callbacks survive failures.
 */
package ar.com.pelbefen.app;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

final class ScanTerminalHandoff {
    static boolean cancelCoordinatedReader(
            BooleanSupplier cancelRemote,
            Runnable cancelLocal
    ) {
        // Local cancel runs only when the remote request was not made, and the result reports
        // which path was taken.
        boolean requested = cancelRemote.getAsBoolean();
        if (!requested) cancelLocal.run();
        return requested;
    }

    static void publishThenEffects(Runnable publishThenClear, List<Runnable> effects) {
        try {
            // If this throws, the effects still run in the finally block, and the exception then
            // propagates.
            publishThenClear.run();
        } finally {
            for (Runnable effect : effects) {
                try {
                    effect.run();
                } catch (RuntimeException ignore) {
                    // A failing effect must not stop the remaining effects.
                }
            }
        }
    }

    static void dispatch(
            Executor dispatcher,
            Runnable onStarted,
            Runnable task,
            Runnable onDispatchAttempted
    ) {
        AtomicBoolean completed = new AtomicBoolean();
        // Runs at most once: after the task finishes, or when the executor rejects it.
        Runnable notifyAttempted = () -> {
            if (completed.compareAndSet(false, true)) onDispatchAttempted.run();
        };
        try {
            // Runs before submission, and its failure does not stop the dispatch.
            onStarted.run();
        } catch (RuntimeException ignore) {}
        try {
            dispatcher.execute(() -> {
                try {
                    task.run();
                } catch (RuntimeException ignore) {
                } finally {
                    notifyAttempted.run();
                }
            });
        } catch (RuntimeException rejected) {
            // On rejection the callback fires on the caller's thread; the completed flag keeps it
            // from firing twice.
            notifyAttempted.run();
        }
    }
}
