/*
 * Shows a single high-priority banner asking the user to sign in to a court portal while a manual
 * scan waits for login, and keeps it tied to the session and credentials captured at construction.
 * The constructor snapshots the session owner, account epoch and credential fingerprint, then
 * hands timing to a ManualPreparationNoticePolicy whose Port calls back into publish to show and
 * remove to dismiss. Callers drive it with showIfWaiting, which also retries delivery after
 * notifications were blocked, and end it with close. A process-wide set of live tags lets
 * clearAbandoned cancel banners that no instance in this process still owns.
 */
package ar.com.pelbefen.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemClock;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class ManualPreparationNotification {
  private static final int ID = 3351;
  private static final String TAG_PREFIX = "pelbefen-manual-login-preparation:";
  /**
   * Tags of instances in this process that may still have a banner; clearAbandoned cancels any
   * prefixed banner not found here, so after a process restart every earlier banner counts as
   * abandoned.
   */
  private static final Set<String> LIVE_TAGS = new HashSet<String>();
  private final Context context;
  private final ManualPreparationNoticePolicy policy;
  private final BooleanSupplier current;
  /**
   * Unique per instance, so each wait gets its own notification slot and its own PendingIntent
   * even though all of them share ID.
   */
  private final String tag = TAG_PREFIX + UUID.randomUUID();
  private final String owner;
  private final String fingerprint;
  private final long epoch;
  private final String requestId;
  /**
   * Set by publish and cancelled and cleared by remove; null until the first successful publish
   * attempt.
   */
  private PendingIntent pending;
  private boolean deliveryBlocked;
  private int lastAvailability;
  /**
   * Elapsed-realtime deadline that limits availability re-checks while delivery is blocked to one
   * per second.
   */
  private long nextAvailabilityCheck;

  ManualPreparationNotification(Context context, String source, long timeoutMs, BooleanSupplier current) {
    // Uses an empty request id, which makes publish fall back to the random tag when building the
    // attention key.
    this(context, source, timeoutMs, current, "");
  }

  ManualPreparationNotification(
      Context context,
      String source,
      long timeoutMs,
      BooleanSupplier current,
      String requestId) {
    Context application = context.getApplicationContext();
    this.context = application;
    this.requestId = requestId;
    this.current = current;
    // Captured once; with no active binding the owner stays empty, which makes currentWait false
    // for the life of this instance.
    AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(context, false);
    owner = binding == null ? "" : binding.ownerKey;
    epoch = binding == null ? -1L : binding.accountEpoch;
    fingerprint = NativeLicenseGate.credentialFingerprint(context);
    LIVE_TAGS.add(tag);
    policy = new ManualPreparationNoticePolicy(timeoutMs, new ManualPreparationNoticePolicy.Port() {
      @Override
      public long now() {
        return SystemClock.elapsedRealtime();
      }

      @Override
      public boolean current() {
        return current.getAsBoolean();
      }

      @Override
      public void show(long timeout) {
        publish(source, timeout);
      }

      @Override
      public void dismiss() {
        remove();
      }
    });
  }

  void showIfWaiting() {
    if (deliveryBlocked && SystemClock.elapsedRealtime() >= nextAvailabilityCheck) {
      // Bitmask from availability(): 1 permission, 2 notifications enabled, 4 session channel
      // enabled, so 7 means all three.
      int availability = availability();
      // Retry delivery once permission, notifications and the session channel all become available.
      if (availability == 7 && lastAvailability != 7) {
        deliveryBlocked = false;
        policy.retryDelivery();
      }
      lastAvailability = availability;
      nextAvailabilityCheck = SystemClock.elapsedRealtime() + 1000L;
    }
    policy.showIfWaiting();
  }

  void close() {
    policy.close();
  }

  /**
   * Reached only through the policy Port's show; every check that fails either records a blocked
   * state for showIfWaiting to retry or returns quietly.
   */
  private void publish(String source, long timeoutMs) {
    // On Android 13 and later the runtime notification permission is required; blocked(0) records
    // nothing as available.
    if (Build.VERSION.SDK_INT >= 33
        && ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
      blocked(0);
      return;
    }
    PelbeFenNotificationStore.ensureChannels(context);
    org.json.JSONObject settings = PelbeFenNotificationStore.notificationStatus(context);
    if (!settings.optBoolean("notificationsEnabled", false)
        || !settings.optBoolean("sessionChannelEnabled", false)) {
      blocked(availability());
      return;
    }
    // The wait may have ended or the session may have changed since the timer fired.
    if (!currentWait()) {
      return;
    }
    String portal = "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
        ? source.toUpperCase(Locale.ROOT)
        : "el portal judicial";
    // The tag as action keeps the intent distinct from other instances' intents with the same
    // request code, so FLAG_UPDATE_CURRENT does not overwrite their extras.
    Intent intent = new Intent(context, MainActivity.class)
        .setAction(tag)
        .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    int flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
    pending = PendingIntent.getActivity(context, ID, intent, flags);
    ManualScanNotice.preparationAttention(context, requestId, source, pending, timeoutMs);
    // The request id identifies the wait when present; otherwise the per-instance tag does, so two
    // waits without ids never share a key.
    String attentionKey = CourtSessionAttentionGate.key(
        owner, epoch, fingerprint,
        "preparation:" + (requestId.isEmpty() ? tag : requestId), source,
        requestId.isEmpty() ? tag : requestId);
    // The gate decides whether this key may alert now; when the claim is refused nothing is
    // posted.
    if (!CourtSessionAttentionGate.claim(attentionKey, source, SystemClock.elapsedRealtime())) return;
    // Shown instead of the full banner on secure lock screens because the main notification is
    // VISIBILITY_PRIVATE, hiding the portal name there.
    Notification publicVersion = new NotificationCompat.Builder(context, "pelbefen_court_session_v2")
        .setSmallIcon(R.drawable.ic_pelbefen_foreground)
        .setContentTitle("PelbeFen necesita tu atención")
        .setContentText("Abrí PelbeFen para continuar la actualización.")
        .setContentIntent(pending)
        .setAutoCancel(true)
        .build();
    Notification notification = new NotificationCompat.Builder(context, "pelbefen_court_session_v2")
        .setSmallIcon(R.drawable.ic_pelbefen_foreground)
        .setContentTitle("Iniciá sesión para continuar el escaneo")
        .setContentText("Tocá para ingresar a " + portal + ". También podés cancelar desde PelbeFen.")
        .setCategory(NotificationCompat.CATEGORY_ERROR)
        .setPriority(NotificationCompat.PRIORITY_HIGH)
        .setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE)
        .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
        .setPublicVersion(publicVersion)
        .setContentIntent(pending)
        .setAutoCancel(true)
        .setOnlyAlertOnce(true)
        .setTimeoutAfter(timeoutMs)
        .build();
    // Checked again after building because session, credentials or the gate may have changed
    // during the work above; the claim is released through failed.
    if (!currentWait() || !CourtSessionAttentionGate.current(attentionKey, source)) {
      CourtSessionAttentionGate.failed(attentionKey, source);
      return;
    }
    // Re-added because an earlier remove() may have dropped the tag, and clearAbandoned must not
    // cancel a banner that is about to be live.
    LIVE_TAGS.add(tag);
    try {
      NotificationManagerCompat.from(context).notify(tag, ID, notification);
    } catch (RuntimeException error) {
      CourtSessionAttentionGate.failed(attentionKey, source);
      // Mark delivery as blocked and roll back the attention state and pending intent.
      blocked(availability());
      remove();
    }
  }

  /**
   * True only while the caller still reports waiting and the owner, account epoch and credential
   * fingerprint all match the values captured at construction.
   */
  private boolean currentWait() {
    return current.getAsBoolean()
        && !owner.isEmpty()
        && AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)
        && fingerprint.equals(NativeLicenseGate.credentialFingerprint(context));
  }

  private int availability() {
    try {
      org.json.JSONObject settings = PelbeFenNotificationStore.notificationStatus(context);
      int value = (settings.optBoolean("permissionGranted", false) ? 1 : 0)
          | (settings.optBoolean("notificationsEnabled", false) ? 2 : 0);
      if (settings.optBoolean("sessionChannelEnabled", false)) value |= 4;
      return value;
    } catch (RuntimeException ignored) {
      // A status read that throws counts as nothing available, the same as all three bits clear.
      return 0;
    }
  }

  private void blocked(int currentAvailability) {
    deliveryBlocked = true;
    lastAvailability = currentAvailability;
    nextAvailabilityCheck = SystemClock.elapsedRealtime() + 1000L;
  }

  private void remove() {
    LIVE_TAGS.remove(tag);
    // Runs before the field is cleared so the notice receives the same PendingIntent that publish
    // handed it.
    ManualScanNotice.dismissPreparationAttention(context, requestId, pending);
    try {
      NotificationManagerCompat.from(context).cancel(tag, ID);
    } catch (RuntimeException ignored) {
    }
    PendingIntent previous = pending;
    if (previous != null) {
      try {
        previous.cancel();
      } catch (RuntimeException ignored) {
      }
      pending = null;
    }
  }

  /** Cancels preparation banners whose tags are no longer live in this process. */
  static void clearAbandoned(Context context) {
    try {
      NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager == null) return;
      for (StatusBarNotification active : manager.getActiveNotifications()) {
        String tag = active.getTag();
        if (tag != null
            && tag.startsWith(TAG_PREFIX)
            && !LIVE_TAGS.contains(tag)) {
          manager.cancel(tag, active.getId());
        }
      }
    } catch (RuntimeException ignored) {
    }
  }
}
