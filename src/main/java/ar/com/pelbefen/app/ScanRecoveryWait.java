package ar.com.pelbefen.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.LongSupplier;

/** Waits for a login recovery while re-validating its owner at least every 200 ms. */
final class ScanRecoveryWait {
    private static final long STEP_MS = 200L;

    private ScanRecoveryWait() {}

    /**
     * True once the latch opens within the budget. The validation runs before every step, so a
     * superseded owner ends the wait with its exception.
     */
    static boolean await(CountDownLatch done, Runnable validate, LongSupplier elapsed, long budgetMs)
            throws InterruptedException {
        long deadline = elapsed.getAsLong() + Math.max(0L, budgetMs);
        while (true) {
            validate.run();
            long remaining = deadline - elapsed.getAsLong();
            if (remaining <= 0L) return done.getCount() == 0L;
            if (done.await(Math.min(STEP_MS, remaining), TimeUnit.MILLISECONDS)) {
                validate.run();
                return true;
            }
        }
    }
}
