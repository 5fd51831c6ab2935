package ar.com.pelbefen.app;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.getcapacitor.Bridge;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Keeps the bridge's activity alive in the background, instead of finishing it, while a manual
 * preparation started from its page holds the foreground. ManualPreparationBridgeLifetime decides
 * how long; when it ends the activity is finished after all. Main thread only.
 */
final class ManualPreparationBridgeHost {
    /** What PortalBrowserPlugin grants for the preparation of its current document. */
    interface Authority {
        boolean current();
        boolean finished();
        boolean foregroundHeld();
        long deadline();
        void cancel();
        boolean owns(ManualPreparationForegroundService.Lease lease);
        void stop();
        JSONObject presentation();
        boolean choose(String choiceId, String source, String body);
    }

    private static final long PULSE_MS = 1_000L;
    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final Runnable PULSE = ManualPreparationBridgeHost::pulse;
    private static volatile Retention retained;
    private static Activity finishing;

    private ManualPreparationBridgeHost() {}

    /**
     * For the bridge activity's finish(): true when the activity was moved to the back and is
     * retained, false when it should finish now.
     */
    static boolean retain(Activity activity, Bridge bridge) {
        if (activity == null || activity == finishing) return false;
        Retention current = retained;
        if (current != null && current.activity.get() == activity) {
            return activity.moveTaskToBack(true);
        }
        Authority authority = PortalBrowserPlugin.retainedPreparationAuthority(bridge);
        if (authority == null || !activity.moveTaskToBack(true)) return false;
        if (current != null) current.lifetime.close();
        retained = new Retention(activity, authority);
        MAIN.removeCallbacks(PULSE);
        MAIN.postDelayed(PULSE, PULSE_MS);
        return true;
    }

    /** The notification's stop action; false when the lease is not the retained preparation's. */
    static boolean stopFromNotification(ManualPreparationForegroundService.Lease lease) {
        Retention current = retained;
        if (current == null || !current.authority.owns(lease)) return false;
        current.authority.stop();
        pulseNow();
        return true;
    }

    /** The document's notice ended, so a retained activity need not wait for the next pulse. */
    static void noticeFinished() {
        pulseNow();
    }

    /** The retained activity while the app is in the foreground, else null. */
    static Activity foregroundActivity() {
        Retention current = retained;
        Activity activity = current == null ? null : current.activity.get();
        return activity != null && !activity.isFinishing() && !activity.isDestroyed()
                && PelbeFenApplication.isAppInForeground() ? activity : null;
    }

    private static void pulseNow() {
        MAIN.post(() -> {
            MAIN.removeCallbacks(PULSE);
            pulse();
        });
    }

    private static void pulse() {
        Retention current = retained;
        if (current == null) return;
        Activity activity = current.activity.get();
        // Destroyed, or the user came back to it: there is nothing left to keep in the background.
        if (activity == null || activity.isDestroyed() || activity.hasWindowFocus()) {
            retained = null;
            return;
        }
        if (current.lifetime.pulse()) MAIN.postDelayed(PULSE, PULSE_MS);
    }

    private static final class Retention implements ManualPreparationBridgeLifetime.Port {
        final WeakReference<Activity> activity;
        final Authority authority;
        final ManualPreparationBridgeLifetime lifetime;

        Retention(Activity activity, Authority authority) {
            this.activity = new WeakReference<>(activity);
            this.authority = authority;
            this.lifetime = new ManualPreparationBridgeLifetime(this);
        }

        @Override public long elapsed() { return SystemClock.elapsedRealtime(); }
        @Override public boolean current() { return authority.current(); }
        @Override public boolean documentFinished() { return authority.finished(); }
        @Override public boolean foregroundHeld() { return authority.foregroundHeld(); }
        @Override public long deadline() { return authority.deadline(); }

        /** The page goes away with the activity, so an unfinished preparation is canceled. */
        @Override public void release() {
            if (retained == this) {
                retained = null;
                MAIN.removeCallbacks(PULSE);
            }
            if (!authority.finished()) authority.cancel();
            Activity host = activity.get();
            if (host != null && !host.isFinishing() && !host.hasWindowFocus()) {
                finishing = host;
                try {
                    host.finish();
                } finally {
                    finishing = null;
                }
            }
        }
    }
}
