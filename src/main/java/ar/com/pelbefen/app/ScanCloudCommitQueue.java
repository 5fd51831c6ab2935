/*
 * Holds the scheduling rules for the cloud commit worker, kept free of Android types. It provides
 * the unique work names, a clamped delay calculation and a reconcile decision over the abstract
 * Pending and Backend interfaces. Lease wraps a java.nio file lock so callers can hold it in
 * try-with-resources.
 */
package ar.com.pelbefen.app;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

final class ScanCloudCommitQueue {
    static final String WORK = "pelbefen-scan-cloud-commit-v2";
    static final String LEGACY_WORK = "pelbefen-scan-cloud-commit-v1";
    static final long RETRY_DELAY_MS = 30_000L;

    private ScanCloudCommitQueue() {}

    /**
     * Buckets delays so each recovery tier has one unique name: up to 300000 maps to "5", up to
     * 900000 to "15", and anything larger to "60". Zero or negative delays land in "5", and 2
     * hours shares "60" with 1 hour.
     */
    static String recoveryWork(long delayMs) {
        return "pelbefen-scan-cloud-commit-v2-recovery-" + (delayMs <= 300_000L ? "5"
            : delayMs <= 900_000L ? "15" : "60");
    }

    /**
     * The follow-up floor is 30000 plus jitter clamped to 0..5000. The remaining backoff is
     * clamped to 0..3600000, and the larger value wins. For example, followUp with jitter 7000 and
     * remaining 10000 gives max(35000, 10000) = 35000.
     */
    static long delay(boolean followUp, long remainingMs, int jitterMs) {
        long followupDelay = followUp
            ? RETRY_DELAY_MS + Math.max(0, Math.min(5000, jitterMs)) : 0L;
        return Math.max(followupDelay, Math.max(0, Math.min(3_600_000L, remainingMs)));
    }

    static boolean reconcile(Pending pending, Backend backend, long delayMs)
            throws Exception {
        if (!pending.exists()) return true;
        State state = backend.state();
        // An instance that is already waiting will do the work, so enqueueing another would only
        // stack duplicates.
        if (state.waiting > 0) return true;
        // Checked again because state() can block for seconds, and the pending work may have
        // finished in the meantime.
        if (!pending.exists()) return true;
        return backend.enqueue(state.running > 0, Math.max(0, delayMs));
    }

    interface Pending { boolean exists(); }

    interface Backend {
        State state() throws Exception;
        boolean enqueue(boolean running, long delayMs) throws Exception;
    }

    static final class State {
        final int running;
        final int waiting;
        State(int running, int waiting) {
            // Negative counts are clamped to zero, so the waiting > 0 and running > 0 tests only
            // see real instances.
            this.running = Math.max(0, running);
            this.waiting = Math.max(0, waiting);
        }
    }

    static final class Lease implements AutoCloseable {
        private final RandomAccessFile file;
        private final FileLock lock;

        private Lease(RandomAccessFile file, FileLock lock) {
            this.file = file;
            this.lock = lock;
        }

        static Lease acquire(File path) throws IOException {
            return acquire(path, false);
        }

        static Lease serialize(File path) throws IOException {
            return acquire(path, true);
        }

        /**
         * Returns null when tryLock finds the lock taken, or when this JVM already holds an
         * overlapping lock. Every failure path closes the file before returning or rethrowing, so
         * a missed lock leaves no open descriptor.
         */
        private static Lease acquire(File path, boolean blocking)
                throws IOException {
            RandomAccessFile file = new RandomAccessFile(path, "rw");
            try {
                FileLock lock;
                try {
                    lock = blocking ? file.getChannel().lock()
                        : file.getChannel().tryLock();
                } catch (OverlappingFileLockException ignored) {
                    file.close();
                    return null;
                }
                if (lock == null) {
                    file.close();
                    return null;
                }
                return new Lease(file, lock);
            } catch (IOException | RuntimeException e) {
                file.close();
                throw e;
            }
        }

        @Override public void close() throws IOException {
            // The lock is released first, and finally closes the file even if release throws.
            try { lock.release(); } finally { file.close(); }
        }
    }
}
