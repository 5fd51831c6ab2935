/*
 * A WorkManager worker that deletes an exported file 24 hours after it is scheduled. schedule
 * accepts only files that DocumentExportManager recognises as prepared artifacts. It keys the work
 * by the file's canonical path, so rescheduling the same file replaces the earlier request and
 * restarts the delay. doWork repeats the same check before deleting, so a path that no longer
 * qualifies is never removed.
 */
package ar.com.pelbefen.app;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

/** Durable cleanup for exported artifacts after their bounded access window. */
public final class ExportArtifactCleanupWorker extends Worker {
    private static final String INPUT_PATH = "artifact_path";
    private static final long RETENTION_HOURS = 24L;

    public ExportArtifactCleanupWorker(Context context,
            WorkerParameters parameters) {
        super(context, parameters);
    }

    static void schedule(Context context, File artifact) {
        Context appContext = context.getApplicationContext();
        // Files that fail this check are never scheduled, and the method returns quietly.
        if (!DocumentExportManager.isPreparedArtifact(appContext, artifact)) return;
        final String path;
        try {
            // The canonical path is used both as the worker input and as the basis of the unique
            // work name, so different spellings of one file map to a single job. If it cannot be
            // resolved, nothing is scheduled.
            path = artifact.getCanonicalPath();
        } catch (Exception ignored) {
            return;
        }
        Data input = new Data.Builder().putString(INPUT_PATH, path).build();
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
                ExportArtifactCleanupWorker.class).setInputData(input)
                .setInitialDelay(RETENTION_HOURS, TimeUnit.HOURS).build();
        // A name-based UUID of the path gives a fixed-length, deterministic name, so REPLACE
        // cancels any pending cleanup for the same file.
        String name = "pelbefen-export-cleanup-" + UUID.nameUUIDFromBytes(path.getBytes(
                StandardCharsets.UTF_8));
        WorkManager.getInstance(appContext).enqueueUniqueWork(name,
                ExistingWorkPolicy.REPLACE, request);
    }

    @Override
    public Result doWork() {
        String path = getInputData().getString(INPUT_PATH);
        File artifact = path == null || path.isEmpty() ? null : new File(path);
        // A missing path or an already-absent file counts as done, so WorkManager does not retry
        // it.
        if (artifact == null || !artifact.exists()) return Result.success();
        // Failure rather than retry: a file that is no longer a prepared artifact is left in place
        // and the work is not rerun.
        if (!DocumentExportManager.isPreparedArtifact(getApplicationContext(), artifact)) {
            return Result.failure();
        }
        // A failed delete of a still-existing file asks WorkManager to retry later.
        if (artifact.exists() && !artifact.delete()) return Result.retry();
        return Result.success();
    }
}
