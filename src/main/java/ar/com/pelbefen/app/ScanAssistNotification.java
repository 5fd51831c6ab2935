/*
 * Builds, posts and cancels the ongoing progress notification shown while a scan-assist request is
 * prepared, and wraps it in ForegroundInfo for WorkManager. Posting is gated by the stored
 * progressNotificationsVisible flag and, on Android 13 and later, by the POST_NOTIFICATIONS
 * permission. The notification id comes from ScanAssistUrgency, so show, foreground and clear
 * address the same notification for a given urgency.
 */
package ar.com.pelbefen.app;

import android.Manifest;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.work.ForegroundInfo;

final class ScanAssistNotification {
  private ScanAssistNotification() {}

  /**
   * Defaults to false when the stored status lacks the flag.
   */
  static boolean available(Context context) {
    return PelbeFenNotificationStore.notificationStatus(context)
        .optBoolean("progressNotificationsVisible", false);
  }

  /**
   * Returns true only if the notification was posted and the visibility flag still reads true
   * afterwards; a permission denial or a RuntimeException from the notification manager yields
   * false.
   */
  static boolean show(Context context, String urgency) {
    if (!available(context)) return false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
        && ContextCompat.checkSelfPermission(
                context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      return false;
    }
    try {
      NotificationManagerCompat.from(context).notify(
          ScanAssistUrgency.notificationId(urgency), notification(context, urgency));
      return available(context);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * On Android 10 and later the foreground info declares the data-sync service type; older
   * versions use the two-argument constructor.
   */
  static ForegroundInfo foreground(Context context, String urgency) {
    int id = ScanAssistUrgency.notificationId(urgency);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      return new ForegroundInfo(id, notification(context, urgency),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    }
    return new ForegroundInfo(id, notification(context, urgency));
  }

  /**
   * Failures while cancelling are swallowed, so clearing never throws a RuntimeException.
   */
  static void clear(Context context, String urgency) {
    try {
      NotificationManagerCompat.from(context).cancel(ScanAssistUrgency.notificationId(urgency));
    } catch (RuntimeException ignored) {}
  }

  /**
   * Channels are ensured first so the channel id used below exists when the notification is built.
   */
  private static Notification notification(Context context, String urgency) {
    PelbeFenNotificationStore.ensureChannels(context);
    Intent launch =
        context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    // The notification is ongoing, alerts only once, shows immediately when used in the
    // foreground, and expires after two minutes.
    NotificationCompat.Builder builder =
        new NotificationCompat.Builder(
                context, "pelbefen_background_scan_v4")
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("Actualización compartida solicitada")
            .setContentText("PelbeFen está preparando la ayuda pedida desde otro dispositivo")
            .setCategory(NotificationCompat.CATEGORY_PROGRESS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOnlyAlertOnce(true)
            .setOngoing(true)
            .setTimeoutAfter(120_000L)
            .setForegroundServiceBehavior(
                NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE);
    // Without a launch intent the notification has no tap action; the request code reuses the
    // notification id, so each urgency keeps its own pending intent.
    if (launch != null) {
      builder.setContentIntent(
          PendingIntent.getActivity(
              context,
              ScanAssistUrgency.notificationId(urgency),
              launch,
              PendingIntent.FLAG_UPDATE_CURRENT
                  | PendingIntent.FLAG_IMMUTABLE));
    }
    return builder.build();
  }
}
