package ar.com.pelbefen.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.IOException;

/** Sends the queued presentation changes that ScanPresentationManager.enqueue schedules. */
public final class ScanPresentationWorker extends Worker {
    private static final int MAX_PAGES = 20;

    public ScanPresentationWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public Result doWork() {
        // Each flush sends one page per queue and reports false while entries remain.
        try {
            for (int page = 0; page < MAX_PAGES && !isStopped(); page++) {
                if (ScanPresentationManager.flush(getApplicationContext())) return Result.success();
            }
            return retry();
        } catch (IOException unavailable) {
            return retry();
        } catch (Exception failure) {
            // Queues stay stored; the next queued change schedules a new run.
            return Result.failure();
        }
    }

    private Result retry() {
        // The attempt count starts at 0, so a run is retried at most nine times.
        return getRunAttemptCount() >= 9 ? Result.failure() : Result.retry();
    }
}
