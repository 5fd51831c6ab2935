/*
 * Runs a foreground service that keeps one manual preparation lease alive, with a partial wake
 * lock limited to the lifetime's CPU window. begin creates a Lease, claims the static CURRENT slot
 * and starts the service with the lease token; onStartCommand matches that token, enters the
 * foreground, acknowledges the lifetime and starts a one-second pulse on the main thread. adopt
 * later binds a reservation to the acknowledged lease. phase, recoveryPhase and the Lease
 * presentation methods change what is displayed, and publish then reposts the notification and
 * re-arms the wake lock on the main thread. When the lifetime finishes, its release callback
 * clears CURRENT, wakes any awaitReady caller and posts the service-side release that drops the
 * wake lock and stops the service.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.Uri;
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
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/** Holds the single manual-preparation lease in a foreground service with a bounded wake lock. */
public final class ManualPreparationForegroundService extends Service {
    /**
     * Used both as the foreground notification id and as the request code of its stop and home
     * PendingIntents.
     */
    private static final int NOTIFICATION_ID = 3352;
    /**
     * Extra carrying the lease token; onStartCommand only acts on starts whose token equals the
     * lease in CURRENT.
     */
    private static final String EXTRA_TOKEN = "pelbefen_preparation_hold";
    private static final String ACTION_STOP = "ar.com.pelbefen.app.STOP_MANUAL_PREPARATION";

    /**
     * One preparation hold. Its ManualPreparationLifetime decides when the hold ends, and the Port
     * adapter below answers from the reservation once bound, or from the origin before that.
     */
    static final class Lease implements AutoCloseable {
        /**
         * Before a reservation is bound, the lease stays current for at most five minutes, and
         * only while the origin supplier still returns true.
         */
        private static final long BEFORE_NATIVE_START_MS = 5L * 60L * 1000L;
        /**
         * Random token that identifies this lease in start intents, the stop PendingIntent and
         * every lifetime call.
         */
        final String token = UUID.randomUUID().toString();
        /**
         * Counted down either on acknowledgement or on release, so an awaitReady caller is never
         * left waiting after the lifetime ends.
         */
        final CountDownLatch acknowledgement = new CountDownLatch(1);
        final Context context;
        final Object authority;
        final long beforeNativeDeadline, retentionDeadline;
        final ManualPreparationLifetime lifetime;
        /**
         * Stays -1 until onStartCommand acknowledges; diagnosticActive requires it to be set.
         */
        private volatile long acknowledgedAtElapsed = -1L;
        /**
         * Null until adopt binds it; its presence switches currency checks, the cancel target and
         * the retention deadline.
         */
        volatile ManualScanStartGate.Reservation reservation;
        volatile String displayPhase = "sync";
        volatile String displaySource = "";
        volatile PendingIntent attention;
        volatile long attentionDeadline;
        /**
         * Code thrown by awaitReady; denied() swaps it for the denial code.
         */
        private volatile String failureCode = "scan_preparation_foreground_superseded";

        Lease(Context context, Object authority, BooleanSupplier originCurrent, Runnable cancelOrigin) {
            // The application context is kept, so the lease does not pin the calling component.
            this.context = context.getApplicationContext();
            this.authority = authority;
            long now = SystemClock.elapsedRealtime();
            beforeNativeDeadline = now + BEFORE_NATIVE_START_MS;
            // Matches the lifetime's own MAX_HOLD_MS deadline, measured from almost the same
            // instant.
            retentionDeadline = now + ManualPreparationLifetime.MAX_HOLD_MS;
            this.lifetime = new ManualPreparationLifetime(token, new ManualPreparationLifetime.Port() {
                @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
                // Once the bound reservation is handed off, pulse ends the lifetime without
                // requesting cancellation.
                @Override public boolean handedOff() {
                    ManualScanStartGate.Reservation owned = reservation;
                    return owned != null && owned.handedOff;
                }
                // With a reservation, a binding validation that throws means not current; without
                // one, the five-minute limit and the origin supplier decide. Any RuntimeException
                // yields false, which makes pulse finish with cancellation.
                @Override public boolean current() {
                    try {
                        ManualScanStartGate.Reservation owned = reservation;
                        if (owned != null) {
                            ManualScanManager.validatePreparationBinding(Lease.this.context, owned);
                            return true;
                        }
                        return SystemClock.elapsedRealtime() < beforeNativeDeadline && originCurrent.getAsBoolean();
                    } catch (RuntimeException ignored) {
                        return false;
                    }
                }
                // Before adoption the origin is cancelled; after it, the reservation is cancelled,
                // and its preflight is closed only when that cancellation reports success.
                @Override public void cancelExact() {
                    ManualScanStartGate.Reservation owned = reservation;
                    if (owned == null) cancelOrigin.run();
                    else if (ManualScanManager.cancelPreparation(owned)) ManualScanManager.closeAbandonedPreflight(owned);
                }
                // Runs once, from the lifetime's finish. compareAndSet clears CURRENT only if it
                // still holds this lease, and the reservation is read now so the posted callback
                // reports the handoff state as it was at release.
                @Override public void release() {
                    CURRENT.compareAndSet(Lease.this, null);
                    ManualScanStartGate.Reservation released = reservation;
                    acknowledgement.countDown();
                    MAIN.post(() -> {
                        ManualScanNotice.foregroundPreparationClosed(Lease.this.context, Lease.this,
                                released != null && released.handedOff);
                        ManualPreparationForegroundService service = instance.get();
                        if (service != null) service.release(Lease.this);
                    });
                }
            });
        }

        /**
         * Polls every 200 ms for up to 10 seconds, pulsing the lifetime on each miss so a lost
         * origin ends the wait early. On timeout, denied() finishes the lifetime with
         * cancellation. Because release also counts the latch down, ready() is checked afterwards
         * to tell acknowledgement from release.
         */
        void awaitReady() throws Exception {
            long deadline = SystemClock.elapsedRealtime() + 10_000L;
            while (!acknowledgement.await(200, TimeUnit.MILLISECONDS)) {
                if (!lifetime.pulse()) throw new IllegalStateException(failureCode);
                if (SystemClock.elapsedRealtime() >= deadline) { denied(); throw new IllegalStateException(failureCode); }
            }
            if (!lifetime.ready()) throw new IllegalStateException(failureCode);
        }

        /**
         * Only a lease that was never adopted is closed here; an adopted lease is left to its
         * reservation's path.
         */
        void closeIfUnbound() {
            if (reservation == null) close();
        }

        boolean presentationActive() { return CURRENT.get() == this; }
        long acknowledgementElapsed() { return acknowledgedAtElapsed; }

        /**
         * True only while this lease holds CURRENT, has been acknowledged, elapsed lies between
         * the acknowledgement time and the retention deadline, and any reservation is neither
         * canceled nor handed off. For example, with acknowledgement at 1000 and no reservation,
         * the window runs from 1000 to beforeNativeDeadline.
         */
        boolean diagnosticActive(long elapsed) {
            ManualScanStartGate.Reservation owned = reservation;
            return presentationActive()
                    && acknowledgedAtElapsed >= 0L
                    && elapsed >= acknowledgedAtElapsed
                    && elapsed < bridgeRetentionDeadline()
                    && (owned == null || !owned.canceled && !owned.handedOff);
        }

        boolean retainableForeground() {
            return presentationActive() && lifetime.ready();
        }

        /**
         * Five minutes from creation before adoption, and 75 minutes after it.
         */
        long bridgeRetentionDeadline() {
            return reservation == null ? beforeNativeDeadline : retentionDeadline;
        }

        /**
         * Any phase other than login-required drops a pending attention intent, so the
         * notification stops opening it.
         */
        void presentation(String phase, String blockingClass) {
            if (!presentationActive()) return;
            displayPhase = phase;
            displaySource = blockingClass;
            if (!"login-required".equals(phase)) {
                attention = null;
                attentionDeadline = 0L;
            }
            publish(this);
        }

        /**
         * Accepted only for the bound request id while login-required is displayed. The
         * notification then opens the given intent until windowMs elapses; for example, with 30000
         * the content intent is the attention intent for 30 seconds and none afterwards while the
         * lifetime waits for a human.
         */
        boolean attention(String requestId, PendingIntent pendingIntent, long windowMs) {
            ManualScanStartGate.Reservation owned = reservation;
            if (!presentationActive() || owned == null || !requestId.equals(owned.requestId)
                    || !"login-required".equals(displayPhase) || pendingIntent == null || windowMs <= 0L) return false;
            attention = pendingIntent;
            attentionDeadline = SystemClock.elapsedRealtime() + windowMs;
            publish(this);
            return true;
        }

        /**
         * A reference comparison, so an older caller cannot clear a newer attention intent.
         */
        void clearAttention(PendingIntent pendingIntent) {
            if (attention != pendingIntent) return;
            attention = null;
            attentionDeadline = 0L;
            publish(this);
        }

        /**
         * The denial code is stored before the lifetime finishes with cancellation, so awaitReady
         * reports denial rather than supersession.
         */
        void denied() { failureCode = "scan_preparation_foreground_denied"; lifetime.interrupted(); }

        /**
         * Ends the lifetime without requesting cancellation.
         */
        @Override public void close() { lifetime.close(); }
    }

    // Single live lease shared across components.
    private static final AtomicReference<Lease> CURRENT = new AtomicReference<>();
    /**
     * Main-looper handler; notification, wake lock and pulse work all run on this single thread,
     * so service fields are not touched concurrently.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    /**
     * Weak, so the static field does not keep a destroyed service alive; onCreate sets it and
     * onDestroy clears it.
     */
    private static volatile WeakReference<ManualPreparationForegroundService> instance = new WeakReference<>(null);
    /**
     * Created per lease in onStartCommand; release drops it and sets it to null.
     */
    private PowerManager.WakeLock wakeLock;
    /**
     * Lease the service currently holds foreground for; it can differ from CURRENT while a release
     * is still pending on the main thread.
     */
    private Lease active;
    /**
     * Latest start id; passing it to stopSelfResult lets a newer start keep the service running.
     */
    private int lastStartId;
    private final Runnable pulse = this::pulse;

    /**
     * Requires a manual origin with the app in the foreground, then a current origin. The lease is
     * built before claiming CURRENT, and a held slot gives scan_manual_busy. If starting the
     * service throws, denied() finishes the lifetime, and its release clears CURRENT.
     */
    static Lease begin(Context context, Object authority, BooleanSupplier originCurrent, Runnable cancelOrigin,
                       boolean manualOrigin) {
        if (!manualOrigin || !PelbeFenApplication.isAppInForeground()) {
            throw new IllegalStateException("scan_preparation_foreground_denied");
        }
        if (authority == null || originCurrent == null || cancelOrigin == null || !originCurrent.getAsBoolean()) {
            throw new IllegalStateException("scan_preparation_foreground_superseded");
        }
        Lease lease = new Lease(context, authority, originCurrent, cancelOrigin);
        if (!CURRENT.compareAndSet(null, lease)) throw new IllegalStateException("scan_manual_busy");
        try {
            ContextCompat.startForegroundService(context, new Intent(context,
                    ManualPreparationForegroundService.class).putExtra(EXTRA_TOKEN, lease.token));
            return lease;
        } catch (RuntimeException e) {
            lease.denied();
            throw new IllegalStateException("scan_preparation_foreground_denied");
        }
    }

    /**
     * Binds a reservation to the acknowledged, unbound lease created with the same authority
     * object, compared by reference. The binding is validated before assignment, and assigning it
     * switches the lease to the reservation-based currency check and the 75-minute retention
     * deadline.
     */
    static Lease adopt(Context context, Object authority, ManualScanStartGate.Reservation reservation) {
        Lease lease = CURRENT.get();
        if (lease == null || lease.authority != authority || lease.reservation != null || !lease.lifetime.ready()) {
            throw new IllegalStateException("scan_preparation_foreground_superseded");
        }
        ManualScanManager.validatePreparationBinding(context, reservation);
        lease.reservation = reservation;
        if (!lease.lifetime.phase(lease.token, "preparing")) {
            throw new IllegalStateException("scan_preparation_foreground_superseded");
        }
        lease.displayPhase = "preparing";
        publish(lease);
        return lease;
    }

    /**
     * Ignored unless CURRENT is bound to this exact reservation and the lifetime accepts the
     * transition. Human-waiting phases keep the attention intent, and all others clear it.
     */
    static void phase(ManualScanStartGate.Reservation reservation, String phase) {
        Lease lease = CURRENT.get();
        if (lease != null && lease.reservation == reservation && lease.lifetime.phase(lease.token, phase)) {
            lease.displayPhase = phase;
            if (!lease.lifetime.waitingForHuman()) {
                lease.attention = null;
                lease.attentionDeadline = 0L;
            }
            publish(lease);
        }
    }

    /**
     * Shows session recovery for one source only when the lifetime grants a recovery window; the
     * attention intent is always cleared, because recovery is not a human-waiting phase.
     */
    static void recoveryPhase(ManualScanStartGate.Reservation reservation, String source, long recoveryWindowMs) {
        Lease lease = CURRENT.get();
        if (reservation != null && lease != null && lease.reservation == reservation
                && lease.lifetime.recoveryPhase(lease.token, source, recoveryWindowMs)) {
            lease.displayPhase = "session-recovery";
            lease.displaySource = source;
            lease.attention = null;
            lease.attentionDeadline = 0L;
            publish(lease);
        }
    }

    /**
     * Posted to the main thread and applied only if the service is still holding this lease. A
     * failure while re-arming the wake lock or notifying interrupts the lifetime with cancellation
     * and releases the service.
     */
    private static void publish(Lease lease) {
        MAIN.post(() -> {
            ManualPreparationForegroundService service = instance.get();
            if (service != null && service.active == lease) {
                try {
                    service.applyCpuWindow(lease);
                    service.publishPhase(lease);
                } catch (RuntimeException e) {
                    lease.lifetime.interrupted();
                    service.release(lease);
                }
            }
        });
    }

    @Override public void onCreate() { super.onCreate(); instance = new WeakReference<>(this); }

    /**
     * Every path returns START_NOT_STICKY, so the system never restarts the service without a
     * lease. Because startForegroundService obliges a foreground call, stray starts enter the
     * foreground briefly when no lease is held.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        Lease lease = CURRENT.get();
        // A null intent gives "", which never equals a random UUID token.
        String token = intent == null ? "" : intent.getStringExtra(EXTRA_TOKEN);
        if (lease == null) {
            // With no lease anywhere, the foreground obligation is met and the service stops,
            // unless a lease is still active pending its release.
            if (active == null) { enterForegroundBriefly(); stopSelfResult(startId); }
            return START_NOT_STICKY;
        }
        // A start for an older or foreign token leaves the active lease untouched.
        if (!lease.token.equals(token)) {
            if (active == null) enterForegroundBriefly();
            return START_NOT_STICKY;
        }
        // The intent is non-null here because its token matched. The bridge host and then the
        // browser plugin get the chance to stop first; if neither handles it, the lifetime is
        // cancelled directly.
        if (ACTION_STOP.equals(intent.getAction())) {
            if (!ManualPreparationBridgeHost.stopFromNotification(lease)
                    && !PortalBrowserPlugin.stopPreparationFromNotification(lease)) lease.lifetime.cancel(token);
            return START_NOT_STICKY;
        }
        // The lifetime has already ended or its origin is no longer current, so the start is
        // dropped.
        if (!lease.lifetime.pulse()) {
            if (active == null) enterForegroundBriefly();
            stopSelfResult(startId);
            return START_NOT_STICKY;
        }
        // A repeated start for the lease already held changes nothing.
        if (active == lease) return START_NOT_STICKY;
        // A different lease still active is released before the new one takes over.
        if (active != null) release(active);
        active = lease;
        try {
            PelbeFenNotificationStore.ensureChannels(this);
            // Entering the foreground comes before the wake lock, so the start obligation is met
            // even if a later step throws.
            enterForeground(notification(lease));
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (power == null) throw new IllegalStateException("power_unavailable");
            wakeLock = power.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "PelbeFen:ManualPreparation");
            // Not reference counted, so one release drops the lock however many acquire calls
            // applyCpuWindow has made.
            wakeLock.setReferenceCounted(false);
            // Opens a CPU window before the lock is acquired; its result is not used, because
            // acknowledge re-checks the lifetime below.
            lease.lifetime.phase(token, "preparing");
            applyCpuWindow(lease);
            // acknowledge fails when pulse finds the lifetime finished or no longer current.
            if (!lease.lifetime.acknowledge(token)) { release(lease); return START_NOT_STICKY; }
            lease.acknowledgedAtElapsed = SystemClock.elapsedRealtime();
            // Wakes any awaitReady caller.
            lease.acknowledgement.countDown();
            // Removing any pending pulse first keeps a single one-second chain running.
            MAIN.removeCallbacks(pulse);
            MAIN.postDelayed(pulse, 1000L);
        } catch (RuntimeException e) {
            lease.denied();
            release(lease);
        }
        return START_NOT_STICKY;
    }

    private void enterForeground(Notification notification) {
        // From API 29 the foreground start declares the data-sync service type.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION_ID, notification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else startForeground(NOTIFICATION_ID, notification);
    }

    /** Satisfies a pending foreground start request without holding a lease. */
    private void enterForegroundBriefly() {
        // Failures are ignored, since this path only serves stray starts.
        try {
            PelbeFenNotificationStore.ensureChannels(this);
            enterForeground(new NotificationCompat.Builder(this, "pelbefen_background_scan_v4")
                    .setSmallIcon(R.drawable.ic_pelbefen_foreground)
                    .setContentTitle("Preparando actualización").build());
            // The placeholder notification is removed right away.
            stopForeground(STOP_FOREGROUND_REMOVE);
        } catch (RuntimeException ignored) { }
    }

    /**
     * The stop intent carries a per-token data URI, and the data takes part in PendingIntent
     * matching while extras do not, so each lease gets its own stop intent.
     */
    private Notification notification(Lease lease) {
        PendingIntent stop = PendingIntent.getService(this, NOTIFICATION_ID,
                new Intent(this, ManualPreparationForegroundService.class).setAction(ACTION_STOP)
                        .setData(Uri.parse("pelbefen-preparation://stop/" + lease.token))
                        .putExtra(EXTRA_TOKEN, lease.token),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        PendingIntent home = PendingIntent.getActivity(this, NOTIFICATION_ID,
                new Intent(this, MainActivity.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_UPDATE_CURRENT
                        | PendingIntent.FLAG_IMMUTABLE);
        // When the lifetime waits for a human, the content intent is the attention intent until
        // its deadline and none afterwards; otherwise it opens MainActivity.
        return new NotificationCompat.Builder(this, "pelbefen_background_scan_v4")
                .setSmallIcon(R.drawable.ic_pelbefen_foreground)
                .setContentTitle("Preparando actualización")
                .setContentText(ManualScanNoticePolicy.phaseText(lease.displayPhase, lease.displaySource))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setCategory(NotificationCompat.CATEGORY_PROGRESS)
                .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
                .setProgress(0, 0, true)
                .setContentIntent(lease.lifetime.waitingForHuman()
                        ? lease.attentionDeadline > SystemClock.elapsedRealtime() ? lease.attention : null : home)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Detener", stop).build();
    }

    /**
     * A SecurityException from notify, such as a missing notification permission, is swallowed so
     * the lease keeps running.
     */
    private void publishPhase(Lease lease) {
        if (active != lease) return;
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            try { manager.notify(NOTIFICATION_ID, notification(lease)); }
            catch (SecurityException ignored) { }
        }
    }

    /**
     * Re-arms the lock with a timeout equal to the remaining CPU window. For example, a
     * cpuDeadline 120000 ms ahead gives acquire(120000); during a human-waiting phase cpuDeadline
     * is 0, remaining is 0 and the lock stays released.
     */
    private void applyCpuWindow(Lease lease) {
        if (wakeLock == null) return;
        if (wakeLock.isHeld()) wakeLock.release();
        long remaining = lease.lifetime.cpuRemaining();
        if (remaining > 0L) wakeLock.acquire(remaining);
    }

    /**
     * Pulses the lifetime every second; a failed pulse releases the lease instead of rescheduling.
     */
    private void pulse() {
        Lease lease = active;
        if (lease == null || !lease.lifetime.pulse()) { if (lease != null) release(lease); return; }
        MAIN.postDelayed(pulse, 1000L);
    }

    /**
     * A stale lease is ignored while another is active. The service stops only when CURRENT is
     * empty, so a lease that has just claimed the slot keeps it alive for its own start.
     */
    private void release(Lease lease) {
        if (active != null && active != lease) return;
        MAIN.removeCallbacks(pulse);
        active = null;
        if (wakeLock != null) {
            try { if (wakeLock.isHeld()) wakeLock.release(); }
            catch (RuntimeException ignored) { }
            wakeLock = null;
        }
        if (CURRENT.get() == null) {
            stopForeground(STOP_FOREGROUND_REMOVE);
            stopSelfResult(lastStartId);
        }
    }

    /**
     * Called when the system foreground time limit runs out; the active lease ends with
     * cancellation before the service stops.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        if (active != null) { active.lifetime.interrupted(); release(active); }
        stopForeground(STOP_FOREGROUND_REMOVE);
        stopSelf();
    }

    /**
     * Destruction ends any active lease with cancellation and clears the instance reference only
     * if it still points here.
     */
    @Override public void onDestroy() {
        if (active != null) { active.lifetime.interrupted(); release(active); }
        MAIN.removeCallbacks(pulse);
        if (instance.get() == this) instance = new WeakReference<>(null);
        super.onDestroy();
    }

    /**
     * A start-only service, so binding returns null.
     */
    @Override public IBinder onBind(Intent intent) { return null; }
}
