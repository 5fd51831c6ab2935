/*
 * Allows a single account transition at a time: the active reference holds the current Lease,
 * claim fails while one is held, and claimAfterCurrent waits on that lease's latch until it
 * closes. Both claim paths refuse to run while the caller holds the scan monitor, so nobody waits
 * under it. A lease works only on its claiming thread and only while it is still active. locked
 * runs an action inside the monitor, and outside runs one with the monitor not held. matches
 * compares an expected session identity with the actual one.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/** Exclusion de una transicion de cuenta; la limpieza corre fuera del monitor de escaneo. */
final class AccountTransitionGate {
    interface Action<T> {
        T run() throws Exception;
    }

    final class Lease implements AutoCloseable {
        /**
         * Set to the thread that constructs the lease, which in both claim paths is the claiming
         * thread.
         */
        private final Thread caller = Thread.currentThread();
        private final Object monitor;
        private final CountDownLatch released = new CountDownLatch(1);
        /**
         * Set only by claimAfterCurrent, when an interrupt was cleared or caught while waiting;
         * close re-raises it.
         */
        private boolean restoreInterrupt;

        private Lease(Object monitor) {
            this.monitor = monitor;
        }

        <T> T locked(Action<T> action) throws Exception {
            check();
            synchronized (monitor) {
                return action.run();
            }
        }

        <T> T outside(Action<T> action) throws Exception {
            check();
            if (Thread.holdsLock(monitor)) {
                throw new IllegalStateException("La limpieza debe liberar el monitor de escaneo.");
            }
            return action.run();
        }

        private void check() {
            // Also fails after close, because close empties the active slot.
            if (Thread.currentThread() != caller || active.get() != this) {
                throw new IllegalStateException("La transicion de cuenta ya no pertenece a este intento.");
            }
        }

        @Override public void close() {
            if (Thread.currentThread() != caller) {
                throw new IllegalStateException("Transicion de otro hilo.");
            }
            // compareAndSet leaves a newer holder untouched, and the latch is counted down
            // regardless so that waiters re-check.
            active.compareAndSet(this, null);
            released.countDown();
            if (restoreInterrupt) Thread.currentThread().interrupt();
        }
    }

    private final AtomicReference<Lease> active = new AtomicReference<>();

    Lease claim(Object monitor) {
        if (Thread.holdsLock(monitor)) {
            throw new IllegalStateException(
                    "No se puede cerrar una cuenta reteniendo el monitor de escaneo.");
        }
        Lease lease = new Lease(monitor);
        if (!active.compareAndSet(null, lease)) {
            throw new IllegalStateException(
                    "Todavia se esta cerrando la sesion judicial anterior.");
        }
        return lease;
    }

    Lease claimAfterCurrent(Object monitor) {
        if (Thread.holdsLock(monitor)) {
            throw new IllegalStateException(
                    "No se puede esperar una cuenta reteniendo el monitor de escaneo.");
        }
        // Clears the interrupt flag first so that await blocks instead of throwing at once; the
        // flag is restored either on failure below or by the returned lease's close.
        boolean restoreInterrupt = Thread.interrupted();
        try {
            while (true) {
                Lease lease = new Lease(monitor);
                if (active.compareAndSet(null, lease)) {
                    lease.restoreInterrupt = restoreInterrupt;
                    return lease;
                }
                Lease current = active.get();
                // The holder closed between the failed swap and this read, so the loop retries.
                if (current == null) continue;
                // Waiting on a lease held by this same thread would never end.
                if (current.caller == Thread.currentThread()) {
                    throw new IllegalStateException("Transicion recursiva.");
                }
                try {
                    current.released.await();
                } catch (InterruptedException ignored) {
                    restoreInterrupt = true;
                }
            }
        } catch (Throwable e) {
            if (restoreInterrupt) Thread.currentThread().interrupt();
            throw e;
        }
    }

    static boolean matches(
            String expectedOwner,
            String expectedSession,
            long expectedEpoch,
            boolean expectedLogin,
            String actualOwner,
            String actualSession,
            long actualEpoch,
            boolean actualAuthenticated,
            boolean actualLogin) {
        // Requires a non-negative expected epoch, an authenticated actual state, equal epochs and
        // login flags, and a non-null owner and session that equal the actual ones.
        return expectedEpoch >= 0L
                && actualAuthenticated
                && expectedEpoch == actualEpoch
                && expectedLogin == actualLogin
                && expectedOwner != null
                && expectedOwner.equals(actualOwner)
                && expectedSession != null
                && expectedSession.equals(actualSession);
    }
}
