/*
 * Schedules the WorkManager job that finishes cloud commits for scan results, and funnels every
 * scheduling decision through one single-thread executor and a blocking file lock so two decisions
 * never race. enqueue fires a reconcile pass and returns at once, while followup runs the same
 * pass with a retry delay and waits for its answer. reconcile reads the active session binding and
 * its recovery plan, then picks a unique work name and a delay. It hands the enqueue-or-skip
 * choice to ScanCloudCommitQueue.reconcile through a Backend backed by WorkManager. acquire and
 * cancel expose a separate commit lock and clear every work name this class can create.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

final class ScanCloudCommitManager {
    /**
     * A single thread means reconcile passes in this process run one after another, so followup
     * waits behind any enqueue task already queued.
     */
    private static final ExecutorService ENQUEUE = Executors.newSingleThreadExecutor();
    /**
     * True while an enqueue task is queued but has not yet started, so a burst of calls in that
     * window yields one pass.
     */
    private static final AtomicBoolean ENQUEUE_PENDING = new AtomicBoolean();

    private ScanCloudCommitManager() {}

    static void enqueue(Context context) {
        Context app = context.getApplicationContext();
        if (!ENQUEUE_PENDING.compareAndSet(false, true)) return;
        ENQUEUE.execute(() -> {
            // The flag is cleared before reconcile runs, not after, so a request that arrives
            // during a pass schedules another pass and sees the newer state.
            ENQUEUE_PENDING.set(false);
            reconcile(app, false);
        });
    }

    /**
     * Returns the reconcile result, or false on interruption, on any exception, or if the pass
     * takes more than 20 seconds. Passing true makes the delay at least 30 seconds plus up to 5
     * seconds of jitter.
     */
    static boolean followup(Context context) {
        Context app = context.getApplicationContext();
        try {
            return ENQUEUE.submit(() -> reconcile(app, true)).get(20, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that get() cleared, so callers further up can still see
            // the interruption.
            Thread.currentThread().interrupt();
            return false;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Returns true when nothing needs scheduling or the queue decision succeeded. Returns false
     * when the lease is null or any step throws, including the 10-second WorkInfo timeout.
     */
    private static boolean reconcile(Context context, boolean followUp) {
        try {
            AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(context, false);
            // With no active session there is nothing to commit, which counts as success.
            if (binding == null) return true;
            JSONObject recovery = ScanResultStore.reconcileCloudRecovery(
                context, binding, NativeLicenseGate.credentialFingerprint(context),
                false, false, new ScanCloudWifiTransport(context).eligible());
            // Defaults to -1 when the plan carries no delay. A negative value means no recovery is
            // due, which the Pending check below relies on.
            long recoveryAt = recovery.optLong("delayMs", -1L);
            try (ScanCloudCommitQueue.Lease lease = ScanCloudCommitQueue.Lease.serialize(
                new java.io.File(context.getNoBackupFilesDir(), "scan-cloud-commit-queue.lock"))) {
                // serialize blocks for the lock, so null here means only that this JVM already
                // holds an overlapping lock on the file.
                if (lease == null) return false;
                WorkManager manager = WorkManager.getInstance(context);
                // Pending coordinated jobs, or a recovery that is due now, use the main work name.
                // Otherwise the delay picks a bucket: recoveryAt 600000 maps to the "15" recovery
                // name.
                boolean immediateRecovery = ScanResultStore.pendingCoordinatedJobIds(context)
                    .length() > 0 || recoveryAt <= 0L;
                String work = immediateRecovery ? ScanCloudCommitQueue.WORK
                    : ScanCloudCommitQueue.recoveryWork(recoveryAt);
                long delay = ScanCloudCommitQueue.delay(followUp,
                    ScanTransportBackoff.remaining(context),
                    ThreadLocalRandom.current().nextInt(5001));
                // A scheduled recovery never runs earlier than its plan. For example, a follow-up
                // delay of 32000 with recoveryAt 900000 becomes 900000.
                if (!immediateRecovery) delay = Math.max(delay, recoveryAt);
                // This predicate is evaluated twice by the queue, before and after reading
                // WorkInfo, so it must reflect live state rather than a snapshot.
                return ScanCloudCommitQueue.reconcile(
                    () -> ScanCoordinationManager.identityAvailable(context)
                        && (ScanResultStore.pendingCoordinatedJobIds(context).length() > 0
                        || recoveryAt >= 0L),
                    new ScanCloudCommitQueue.Backend() {
                        // Counts RUNNING instances as running and ENQUEUED or BLOCKED ones as
                        // waiting; finished, failed and cancelled instances are ignored.
                        public ScanCloudCommitQueue.State state() throws Exception {
                            int active = 0;
                            int waiting = 0;
                            for (WorkInfo info : manager.getWorkInfosForUniqueWork(work)
                                .get(10, TimeUnit.SECONDS)) {
                                if (info.getState() == WorkInfo.State.RUNNING) active++;
                                else if (info.getState() == WorkInfo.State.ENQUEUED
                                    || info.getState() == WorkInfo.State.BLOCKED) waiting++;
                            }
                            return new ScanCloudCommitQueue.State(active, waiting);
                        }
                        // When a worker is running, APPEND_OR_REPLACE chains a new pass after it
                        // so changes made during that run are picked up. With none running, KEEP
                        // leaves any existing entry alone.
                        public boolean enqueue(boolean running, long appendDelay) {
                            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                                ScanCloudCommitWorker.class)
                                .setConstraints(new Constraints.Builder()
                                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
                                .setInitialDelay(appendDelay, TimeUnit.MILLISECONDS)
                                .setBackoffCriteria(BackoffPolicy.LINEAR, 10L, TimeUnit.SECONDS)
                                .build();
                            return WorkEnqueueAwaiter.accepted(manager.enqueueUniqueWork(work,
                                running ? ExistingWorkPolicy.APPEND_OR_REPLACE
                                    : ExistingWorkPolicy.KEEP, request));
                        }
                    }, delay);
            }
        } catch (Exception ignored) { return false; }
    }

    /**
     * Non-blocking, so it returns null when the commit lock is already held. It uses a different
     * file from the scheduling lock in reconcile, so holding one does not block the other.
     */
    static ScanCloudCommitQueue.Lease acquire(Context context) throws IOException {
        return ScanCloudCommitQueue.Lease.acquire(
            new java.io.File(context.getNoBackupFilesDir(), "scan-cloud-commit.lock"));
    }

    static void cancel(Context context) {
        WorkManager manager = WorkManager.getInstance(context);
        manager.cancelUniqueWork(ScanCloudCommitQueue.WORK);
        manager.cancelUniqueWork(ScanCloudCommitQueue.LEGACY_WORK);
        // These three delays fall into the 5, 15 and 60 buckets of recoveryWork, one each, so
        // every recovery name is cancelled.
        for (long delay : new long[] {300_000L, 900_000L, 3_600_000L}) {
            manager.cancelUniqueWork(ScanCloudCommitQueue.recoveryWork(delay));
        }
    }
}
