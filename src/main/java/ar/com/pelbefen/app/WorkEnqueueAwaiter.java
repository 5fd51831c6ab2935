package ar.com.pelbefen.app;

import androidx.work.Operation;

import java.util.concurrent.TimeUnit;

/** Waits a bounded time for WorkManager to confirm that an enqueue was accepted. */
final class WorkEnqueueAwaiter {
    private static final long TIMEOUT_MS = 10_000L;

    private WorkEnqueueAwaiter() {}

    /** False when the operation failed, timed out or was interrupted. */
    static boolean accepted(Operation operation) {
        if (operation == null) return false;
        try {
            operation.getResult().get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            return true;
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception failed) {
            return false;
        }
    }
}
