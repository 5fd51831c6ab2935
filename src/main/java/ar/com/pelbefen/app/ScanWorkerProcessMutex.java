/*
 * One static Gate holds at most one owning Permit and at most one reader-blocking Permit, each in
 * an atomic reference. Waiters sleep on the changed monitor. A permit may acquire only while no
 * other permit holds the block, and once stopped it can never acquire. Holding the block does not
 * grant ownership, so the blocking permit must still acquire. Each actual release of ownership
 * wakes waiters and calls ScanLocalPickupHandoff.released.
 */
package ar.com.pelbefen.app;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Process-wide mutex for scan workers, with an optional block on new readers.
 */
final class ScanWorkerProcessMutex {
    /**
     * Compared by identity only; stopped is one-way.
     */
    static final class Permit {
        private final AtomicBoolean stopped = new AtomicBoolean(false);
    }

    static final class Gate {
        private final AtomicReference<Permit> owner = new AtomicReference<>();
        private final AtomicReference<Permit> readerBlock = new AtomicReference<>();
        private final Object changed = new Object();

        /**
         * The block is checked again after the compare-and-set, because blockReaders or onStopped
         * may run in between. Example: A passes the block check, B blocks readers, A wins
         * ownership, the recheck sees B's block, and A releases and returns false.
         */
        boolean tryAcquire(Permit permit) {
            if (permit == null || permit.stopped.get()) return false;
            Permit blocker = readerBlock.get();
            if (blocker != null && blocker != permit) return false;
            if (!owner.compareAndSet(null, permit)) return false;
            Permit afterCompetingReadBlock = readerBlock.get();
            if (permit.stopped.get()
                    || (afterCompetingReadBlock != null && afterCompetingReadBlock != permit)) {
                finish(permit);
                return false;
            }
            return true;
        }

        /**
         * Returns true again for the permit that already holds the block; it fails for a stopped
         * permit or when another permit holds the block.
         */
        boolean blockReaders(Permit permit) {
            return permit != null && !permit.stopped.get()
                    && (readerBlock.get() == permit || readerBlock.compareAndSet(null, permit));
        }

        /**
         * Only the holder of the block can release it; any other permit is a no-op.
         */
        void releaseReaderBlock(Permit permit) {
            if (permit != null && readerBlock.compareAndSet(permit, null)) {
                // Releasing the block also stops the permit and gives up its ownership.
                onStopped(permit);
                finish(permit);
                synchronized (changed) { changed.notifyAll(); }
                ScanLocalPickupHandoff.released();
            }
        }

        void onStopped(Permit permit) {
            if (permit != null) permit.stopped.set(true);
            synchronized (changed) { changed.notifyAll(); }
        }

        /**
         * A negative timeout counts as zero, giving one try. timedWait gives up the monitor while
         * it sleeps, and wake-ups from onStopped, finish or releaseReaderBlock rerun tryAcquire.
         */
        boolean awaitAcquire(Permit permit, long timeoutMillis) throws InterruptedException {
            long deadline = System.nanoTime()
                    + TimeUnit.MILLISECONDS.toNanos(Math.max(0L, timeoutMillis));
            synchronized (changed) {
                while (!tryAcquire(permit)) {
                    if (permit == null || permit.stopped.get()) return false;
                    long remaining = deadline - System.nanoTime();
                    if (remaining <= 0L) return false;
                    // It can wake early, so the loop rechecks both the permit and the deadline.
                    TimeUnit.NANOSECONDS.timedWait(changed, remaining);
                }
                return true;
            }
        }

        /**
         * Only the current owner can release. Notifying and the handoff happen only on a real
         * release, and the return value says whether one occurred.
         */
        boolean finish(Permit permit) {
            boolean released = permit != null && owner.compareAndSet(permit, null);
            if (released) {
                synchronized (changed) { changed.notifyAll(); }
                ScanLocalPickupHandoff.released();
            }
            return released;
        }

        boolean isHeld() { return owner.get() != null; }
    }

    private static final Gate GATE = new Gate();

    private ScanWorkerProcessMutex() {}

    static Permit newPermit() { return new Permit(); }

    static boolean tryAcquire(Permit permit) { return GATE.tryAcquire(permit); }

    /** Waits up to timeoutMillis to acquire; false if the permit is stopped or time runs out. */
    static boolean awaitAcquire(Permit permit, long timeoutMillis) throws InterruptedException {
        return GATE.awaitAcquire(permit, timeoutMillis);
    }

    /** Marks the permit stopped and wakes any waiters. */
    static void onStopped(Permit permit) { GATE.onStopped(permit); }

    static void finish(Permit permit) { GATE.finish(permit); }

    static boolean isHeld() { return GATE.isHeld(); }

    /**
     * Blocks new readers for this permit; true if the permit already holds the block or
     * takes it now.
     */
    static boolean blockReaders(Permit permit) { return GATE.blockReaders(permit); }

    static void releaseReaderBlock(Permit permit) { GATE.releaseReaderBlock(permit); }

    /**
     * A snapshot that can change right after it is read.
     */
    static boolean readersBlocked() { return GATE.readerBlock.get() != null; }

    /**
     * A null permit is never an owner.
     */
    static boolean ownedBy(Permit permit) {
        return permit != null && GATE.owner.get() == permit;
    }
}
