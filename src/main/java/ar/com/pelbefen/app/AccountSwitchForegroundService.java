/*
 * Keeps a foreground notification and a partial wake lock alive while one account switch runs,
 * guarded by a single static Lease. begin checks authorization and the request lifetime, installs
 * the lease in CURRENT and starts the service with the lease token. onStartCommand matches that
 * token, and activate enters the foreground, takes the wake lock for the lifetime's remaining time
 * and opens the latch that awaitReady waits on. Closing a lease, by its holder, the expiry timer,
 * a timeout or destruction, clears CURRENT and posts a release to the main thread, which drops the
 * wake lock and stops the service once no lease remains.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

/** Short-lived foreground hold (notification and wake lock) kept during one account switch. */
public final class AccountSwitchForegroundService extends Service {
  private static final String CHANNEL = "pelbefen_account_switch_v1";
  private static final String EXTRA_TOKEN = "pelbefen_account_switch_hold";
  private static final int NOTIFICATION_ID = 3354;
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  private static final AtomicReference<Lease> CURRENT = new AtomicReference<>();
  /**
   * Weak, so the static field does not keep a destroyed service alive; Lease.close reaches the
   * running service through it.
   */
  private static WeakReference<AccountSwitchForegroundService> instance =
      new WeakReference<>(null);

  private Lease active;
  private PowerManager.WakeLock wakeLock;
  private int lastStartId;
  /**
   * Posted on the main handler for the lifetime's remaining time, closing the active lease when it
   * fires.
   */
  private final Runnable expire = () -> {
    Lease lease = active;
    if (lease != null) lease.close();
  };

  /** Requires foreground authorization, a foreground app and a current lifetime for the request. */
  static Lease begin(
      Context context, Object expectedAuthority, String request, AccountSwitchLifetime lifetime,
      boolean foregroundAuthorized) {
    if (!foregroundAuthorized
        || !PelbeFenApplication.isAppInForeground()
        || expectedAuthority == null
        || !lifetime.current(request, SystemClock.elapsedRealtime())) {
      throw new IllegalStateException("account_switch_hold_unavailable");
    }
    Lease previous = CURRENT.get();
    // current() closes a stale previous lease and so clears CURRENT for the new one; a previous
    // lease that is still valid makes the compareAndSet fail with busy.
    if (previous != null) previous.current();
    Lease lease = new Lease(expectedAuthority, request, lifetime);
    if (!CURRENT.compareAndSet(null, lease)) {
      throw new IllegalStateException("account_switch_hold_busy");
    }
    try {
      // If the service cannot be started, the new lease is closed so CURRENT is not left holding
      // it.
      ContextCompat.startForegroundService(
          context.getApplicationContext(),
          new Intent(context, AccountSwitchForegroundService.class)
              .putExtra(EXTRA_TOKEN, lease.token));
      return lease;
    } catch (RuntimeException e) {
      lease.close();
      throw e;
    }
  }

  /** Releases the lease bound to this authority and request. */
  static void release(Object expectedAuthority, String request) {
    Lease lease = CURRENT.get();
    if (lease != null
        && expectedAuthority != null
        && lease.authority.get() == expectedAuthority
        && lease.request.equals(request)) {
      lease.close();
    }
  }

  static AccountSwitchCheckpointLedger.Frame checkpoint(
      Object expectedAuthority, String request, String stage, String edge, int sequence,
      double elapsedMs) {
    Lease lease = CURRENT.get();
    // Frames are recorded only for the live lease of the same authority and request; current() may
    // close the lease as a side effect.
    if (lease == null
        || expectedAuthority == null
        || lease.authority.get() != expectedAuthority
        || !lease.request.equals(request)
        || !lease.current()) return null;
    return lease.checkpoints.capture(
        stage, edge, sequence, elapsedMs, SystemClock.elapsedRealtime());
  }

  /** Releases any lease held by the given authority. */
  static void destroyAuthority(Object expectedAuthority) {
    Lease lease = CURRENT.get();
    if (lease != null && expectedAuthority != null && lease.authority.get() == expectedAuthority) {
      lease.close();
    }
  }

  @Override
  public void onCreate() {
    super.onCreate();
    instance = new WeakReference<>(this);
    Lease current = CURRENT.get();
    // onCreate may already activate the lease, so the later onStartCommand for it returns early in
    // activate once ready is set.
    if (current != null && current.current()) activate(current);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    lastStartId = startId;
    Lease lease = CURRENT.get();
    String token = intent == null ? "" : intent.getStringExtra(EXTRA_TOKEN);
    // Without a lease the service still calls startForeground briefly, as the platform expects
    // after startForegroundService, then stops; this is skipped while a lease is active.
    if (lease == null) {
      if (active == null) {
        enterForegroundBriefly();
        stopSelfResult(startId);
      }
      return START_NOT_STICKY;
    }
    // A token from an older start is ignored and leaves the current lease alone.
    if (!lease.token.equals(token)) {
      if (active == null) enterForegroundBriefly();
      return START_NOT_STICKY;
    }
    if (!lease.current()) {
      if (active == null) enterForegroundBriefly();
      release(lease);
      return START_NOT_STICKY;
    }
    activate(lease);
    return START_NOT_STICKY;
  }

  private void activate(Lease lease) {
    // A repeat call for the same ready lease does nothing; a different active lease is released
    // first.
    if (active == lease && lease.ready) return;
    if (active != null && active != lease) release(active);
    try {
      enterForeground();
      active = lease;
      PowerManager power = getSystemService(PowerManager.class);
      if (power == null) throw new IllegalStateException("account_switch_hold_unavailable");
      wakeLock = power.newWakeLock(
          PowerManager.PARTIAL_WAKE_LOCK, "PelbeFen:AccountSwitch");
      // Not reference counted, so one release frees the lock however often acquire ran.
      wakeLock.setReferenceCounted(false);
      long remaining = lease.lifetime.remaining(lease.request, SystemClock.elapsedRealtime());
      // The lifetime may have run out since begin; the lease is then closed instead of taking the
      // lock.
      if (remaining <= 0L || !lease.current()) {
        lease.close();
        return;
      }
      // The lock timeout and the expire callback share remaining, so 45000 ms left gives a lock
      // that lapses and a close that fires after 45 seconds.
      wakeLock.acquire(remaining);
      MAIN.removeCallbacks(expire);
      MAIN.postDelayed(expire, remaining);
      lease.ready = true;
      // ready is set before the latch opens, so awaitReady sees it after waking.
      lease.acknowledgement.countDown();
    } catch (RuntimeException e) {
      lease.close();
      release(lease);
    }
  }

  /** Creates the channel and puts the service in the foreground with its notification. */
  private void enterForeground() {
    NotificationManager notificationManager = getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
        && notificationManager != null) {
      NotificationChannel channel = new NotificationChannel(
          CHANNEL, "Cambio de cuenta", NotificationManager.IMPORTANCE_LOW);
      channel.setDescription("Protege el guardado local mientras cambiás de cuenta.");
      notificationManager.createNotificationChannel(channel);
    }
    Notification notification = notification();
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      startForeground(
          NOTIFICATION_ID, notification,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
    } else {
      startForeground(NOTIFICATION_ID, notification);
    }
  }

  /** Satisfies a pending foreground start request without holding a lease. */
  private void enterForegroundBriefly() {
    try {
      enterForeground();
      stopForeground(STOP_FOREGROUND_REMOVE);
    } catch (RuntimeException ignored) {
    }
  }

  private Notification notification() {
    Intent open = new Intent(this, MainActivity.class)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    PendingIntent pending = PendingIntent.getActivity(
        this, NOTIFICATION_ID, open,
        PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    return new NotificationCompat.Builder(this, CHANNEL)
        .setSmallIcon(R.drawable.ic_pelbefen_foreground)
        .setContentTitle("PelbeFen está cambiando de cuenta")
        .setContentText("Guardando los pendientes y preparando tu biblioteca.")
        .setContentIntent(pending)
        .setOngoing(true)
        .setSilent(true)
        .setOnlyAlertOnce(true)
        .setProgress(0, 0, true)
        .setCategory(NotificationCompat.CATEGORY_PROGRESS)
        .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
        .build();
  }

  private void release(Lease lease) {
    // A release for a lease other than the active one is ignored.
    if (active != null && active != lease) return;
    MAIN.removeCallbacks(expire);
    active = null;
    if (wakeLock != null) {
      try {
        if (wakeLock.isHeld()) wakeLock.release();
      } catch (RuntimeException ignored) {
        // Wake lock release failures are ignored.
      }
      wakeLock = null;
    }
    // The service stops only when no lease is installed, so a lease begun in the meantime keeps it
    // running.
    if (CURRENT.get() == null) {
      stopForeground(STOP_FOREGROUND_REMOVE);
      stopSelfResult(lastStartId);
    }
  }

  /**
   * At the foreground service time limit, closes and releases the active lease, then leaves the
   * foreground and stops.
   */
  @Override
  public void onTimeout(int startId, int fgsType) {
    Lease lease = active;
    if (lease != null) lease.close();
    if (lease != null) release(lease);
    stopForeground(STOP_FOREGROUND_REMOVE);
    stopSelf();
  }

  @Override
  public void onDestroy() {
    Lease lease = active;
    if (lease != null) {
      lease.close();
      release(lease);
    }
    MAIN.removeCallbacks(expire);
    if (instance.get() == this) instance = new WeakReference<>(null);
    super.onDestroy();
  }

  @Override
  public IBinder onBind(Intent intent) {
    return null;
  }

  /** Hold capability bound to one authority and request. */
  static final class Lease implements AutoCloseable {
    /**
     * Sent in the start intent so onStartCommand can tell this lease's start from stale ones.
     */
    final String token = UUID.randomUUID().toString();
    final WeakReference<Object> authority;
    final String request;
    final AccountSwitchLifetime lifetime;
    final AccountSwitchCheckpointLedger checkpoints;
    final CountDownLatch acknowledgement = new CountDownLatch(1);
    final AtomicBoolean closed = new AtomicBoolean();
    volatile boolean ready;

    Lease(Object authority, String request, AccountSwitchLifetime lifetime) {
      this.authority = new WeakReference<>(authority);
      this.request = request;
      this.lifetime = lifetime;
      checkpoints = new AccountSwitchCheckpointLedger(SystemClock.elapsedRealtime());
    }

    /**
     * Alive only while still installed, its authority not collected, not closed and within the
     * lifetime; any failure closes it, so calling this also retires stale leases.
     */
    boolean current() {
      boolean alive = CURRENT.get() == this
          && authority.get() != null
          && !closed.get()
          && lifetime.current(request, SystemClock.elapsedRealtime());
      if (!alive) close();
      return alive;
    }

    void awaitReady() throws Exception {
      // Waits up to 10 seconds for activate; a timeout, a failed activation or a stale lease
      // closes it and throws.
      if (!acknowledgement.await(10L, TimeUnit.SECONDS) || !ready || !current()) {
        close();
        throw new IllegalStateException("account_switch_hold_unavailable");
      }
    }

    @Override
    public void close() {
      // Runs only once. It releases the lifetime, clears CURRENT only if it still holds this
      // lease, wakes any awaitReady waiter, and posts the service-side release to the main thread.
      if (!closed.compareAndSet(false, true)) return;
      ready = false;
      lifetime.release(request, SystemClock.elapsedRealtime());
      CURRENT.compareAndSet(this, null);
      acknowledgement.countDown();
      MAIN.post(() -> {
        AccountSwitchForegroundService service = instance.get();
        if (service != null) service.release(this);
      });
    }
  }
}
