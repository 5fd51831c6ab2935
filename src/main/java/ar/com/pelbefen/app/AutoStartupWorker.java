package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

public final class AutoStartupWorker extends Worker {
    public AutoStartupWorker(Context context, WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * Runs the server exchange AutoStartupManager left pending. A drain that used all its steps,
     * or failed, is retried with WorkManager backoff.
     */
    @Override
    public Result doWork() {
        if (isStopped()) return Result.success();
        try {
            return AutoStartupManager.drain(getApplicationContext()) ? Result.success() : Result.retry();
        } catch (Exception unavailable) {
            return Result.retry();
        }
    }
}
