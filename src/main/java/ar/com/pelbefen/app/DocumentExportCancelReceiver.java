/*
 * Handles the cancel-export broadcast: once the action matches and
 * DocumentExportReceiptPolicy.jobId accepts the extra, the cancellation runs on a background
 * thread.
 */
package ar.com.pelbefen.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class DocumentExportCancelReceiver extends BroadcastReceiver {
    private static final ExecutorService EXECUTOR =
            Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !"ar.com.pelbefen.app.CANCEL_DOCUMENT_EXPORT".equals(intent.getAction())) {
            return;
        }
        String jobId = intent.getStringExtra("pelbefen_export_job_id");
        if (DocumentExportReceiptPolicy.jobId(jobId).isEmpty()) {
            return;
        }
        Context appContext = context.getApplicationContext();
        // goAsync keeps the broadcast alive past onReceive; finish runs in finally so it is
        // released even when cancellation throws, and the single thread runs cancellations one at
        // a time.
        PendingResult pending = goAsync();
        EXECUTOR.execute(() -> {
            try {
                DocumentExportJobs.cancelFromNotification(appContext, jobId);
            } catch (Exception ignored) {
            } finally {
                pending.finish();
            }
        });
    }
}
