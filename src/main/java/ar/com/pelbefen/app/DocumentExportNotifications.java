/*
 * Builds and posts the notifications for a document export job. While the job runs, an ongoing
 * progress notification offers a cancel action. Afterwards, a terminal notice offers save and
 * share when the file is ready, or opens the app when the job failed or was interrupted. Each job
 * has two notification ids derived from DocumentExportJobPolicy.notificationId, and dismiss
 * cancels both. updateProgress and showTerminal hand each post to
 * DocumentExportJobs.notifyIfCurrent with the snapshot, and they swallow any exception.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.json.JSONObject;

final class DocumentExportNotifications {
    /**
     * Extra keys put on the cancel and delivery intents built here.
     */
    static final String EXTRA_JOB_ID = "pelbefen_export_job_id";
    static final String EXTRA_ACTION = "pelbefen_export_action";

    /**
     * Channel ids that ensureChannels registers on Android 8.0 and later.
     */
    private static final String PROGRESS_CHANNEL = "pelbefen_export_progress_v1";
    private static final String READY_CHANNEL = "pelbefen_export_ready_v1";

    private DocumentExportNotifications() {}

    /**
     * Builds, without posting, the progress notification from a snapshot's jobId, status, message
     * and percent. The lock-screen public version shows only generic text.
     */
    static Notification progress(Context context, JSONObject snapshot) {
        ensureChannels(context);
        String jobId = snapshot.optString("jobId");
        PendingIntent open = openApp(context, jobId);
        Notification publicVersion = base(context, PROGRESS_CHANNEL, "Preparando descarga",
                "PelbeFen esta preparando un archivo.", open)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .build();
        // The job-specific data URI keeps the cancel intents of different jobs apart as
        // PendingIntents, because extras play no part in that match.
        Intent cancel = new Intent(context, DocumentExportCancelReceiver.class)
                .setAction("ar.com.pelbefen.app.CANCEL_DOCUMENT_EXPORT")
                .setData(Uri.parse("pelbefen-export://cancel/" + Uri.encode(jobId)))
                .putExtra(EXTRA_JOB_ID, jobId);
        PendingIntent cancelPending = PendingIntent.getBroadcast(context,
                DocumentExportJobPolicy.notificationId(jobId), cancel,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        boolean canceling = "canceling".equals(snapshot.optString("status"));
        // Percent is clamped to 0 to 99 so the bar never looks complete while work remains. At 1
        // or below the bar is indeterminate.
        NotificationCompat.Builder builder = base(context, PROGRESS_CHANNEL,
                canceling ? "Cancelando descarga" : "Preparando descarga",
                snapshot.optString("message", "Preparando documentos..."), open)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setProgress(100, Math.max(0, Math.min(99, snapshot.optInt("percent"))),
                        snapshot.optInt("percent") <= 1)
                .setPublicVersion(publicVersion);
        // While canceling, the cancel button is left off so it cannot be pressed again.
        if (!canceling) {
            builder.addAction(android.R.drawable.ic_menu_close_clear_cancel, "Cancelar", cancelPending);
        }
        return builder.build();
    }

    /**
     * Posts the progress notification under the job's notification id. The post runs as a callback
     * given to notifyIfCurrent along with the snapshot.
     */
    static void updateProgress(Context context, JSONObject snapshot) {
        try {
            DocumentExportJobs.notifyIfCurrent(context, snapshot, () -> NotificationManagerCompat.from(context)
                    .notify(DocumentExportJobPolicy.notificationId(snapshot.optString("jobId")),
                            progress(context, snapshot)));
        } catch (Exception ignored) {
            // Notifications are best effort.
        }
    }

    /**
     * Calls DocumentExportGuard.restore with the guard snapshot first, then posts under the ready
     * id so the progress notification's id is not reused. Statuses other than ready, failed and
     * interrupted post nothing.
     */
    static void showTerminal(Context context, JSONObject snapshot) {
        try {
            DocumentExportGuard.restore(context, snapshot.optJSONObject("guardSnapshot"));
            ensureChannels(context);
            String jobId = snapshot.optString("jobId");
            String status = snapshot.optString("status");
            int notificationId = readyNotificationId(jobId);
            // The ready notice is ongoing and not auto-cancelled, so it stays until dismiss clears
            // it. Tapping its body does the same as Guardar.
            if ("ready".equals(status)) {
                PendingIntent save = delivery(context, jobId, "save_as");
                PendingIntent share = delivery(context, jobId, "share");
                Notification publicVersion = base(context, READY_CHANNEL, "Descarga lista",
                        "Toca para guardar o compartir. Disponible 24 horas.", save)
                        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                        .setOngoing(true)
                        .build();
                Notification notification = base(context, READY_CHANNEL, "Archivo listo para guardar",
                        "Toca para elegir la ubicacion o compartir. Disponible 24 horas.", save)
                        .setOngoing(true)
                        .setAutoCancel(false)
                        .setPublicVersion(publicVersion)
                        .addAction(android.R.drawable.ic_menu_save, "Guardar", save)
                        .addAction(android.R.drawable.ic_menu_share, "Compartir", share)
                        .build();
                DocumentExportJobs.notifyIfCurrent(context, snapshot, () -> NotificationManagerCompat
                        .from(context).notify(notificationId, notification));
            } else if ("failed".equals(status) || "interrupted".equals(status)) {
                PendingIntent open = openApp(context, jobId);
                Notification notification = base(context, READY_CHANNEL, "Descarga no completada",
                        "Abri PelbeFen para revisar el estado de la descarga.", open)
                        .setAutoCancel(true)
                        .build();
                DocumentExportJobs.notifyIfCurrent(context, snapshot, () -> NotificationManagerCompat
                        .from(context).notify(notificationId, notification));
            }
        } catch (Exception ignored) {
            // Notifications are best effort.
        }
    }

    /**
     * Cancels both ids a job can use: the progress id and the terminal id.
     */
    static void dismiss(Context context, String jobId) {
        NotificationManagerCompat.from(context).cancel(
                DocumentExportJobPolicy.notificationId(jobId));
        NotificationManagerCompat.from(context).cancel(readyNotificationId(jobId));
    }

    /**
     * Flipping bit 24 always gives an id that differs from the progress id, so a job's two notices
     * never replace each other.
     */
    private static int readyNotificationId(String jobId) {
        return DocumentExportJobPolicy.notificationId(jobId) ^ 0x01000000;
    }

    /**
     * Save and share intents differ only in the action segment of the data URI, which keeps their
     * PendingIntents separate despite the shared request code. FLAG_UPDATE_CURRENT refreshes the
     * extras of an existing match.
     */
    private static PendingIntent delivery(Context context, String jobId, String action) {
        Intent intent = new Intent(context, DocumentExportDeliveryActivity.class)
                .setData(Uri.parse("pelbefen-export://delivery/" + Uri.encode(jobId) + "/" + action))
                .putExtra(EXTRA_JOB_ID, jobId)
                .putExtra(EXTRA_ACTION, action)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return PendingIntent.getActivity(context,
                DocumentExportJobPolicy.notificationId(jobId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Carries the "downloads" launch action. With CLEAR_TOP and SINGLE_TOP, an existing
     * MainActivity in the task is brought to the top and reused rather than recreated.
     */
    private static PendingIntent openApp(Context context, String jobId) {
        Intent intent = new Intent(context, MainActivity.class)
                .setData(Uri.parse("pelbefen-export://status/" + Uri.encode(jobId)))
                .putExtra("pelbefen_launch_action", "downloads")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return PendingIntent.getActivity(context,
                DocumentExportJobPolicy.notificationId(jobId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Shared builder: private lock-screen visibility, a big-text style so long messages can
     * expand, and a tap intent.
     */
    private static NotificationCompat.Builder base(Context context, String channelId, String title,
            String text, PendingIntent content) {
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(R.drawable.ic_pelbefen_foreground)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                .setContentIntent(content);
    }

    /**
     * Channels exist only from Android 8.0. Creating a channel that already exists leaves the
     * user's choices, such as importance, in place, so this can run on every build.
     */
    private static void ensureChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager == null) return;
        // Low importance with no sound or vibration keeps frequent progress updates quiet.
        NotificationChannel progress = new NotificationChannel(PROGRESS_CHANNEL,
                "Progreso de descargas", NotificationManager.IMPORTANCE_LOW);
        progress.setDescription("Avance y cancelacion de PDF y expedientes solicitados por vos.");
        progress.setSound(null, null);
        progress.enableVibration(false);
        progress.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationChannel ready = new NotificationChannel(READY_CHANNEL,
                "Descargas listas", NotificationManager.IMPORTANCE_DEFAULT);
        ready.setDescription("Archivos temporales listos para elegir donde guardar o compartir.");
        ready.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        manager.createNotificationChannel(progress);
        manager.createNotificationChannel(ready);
    }
}
