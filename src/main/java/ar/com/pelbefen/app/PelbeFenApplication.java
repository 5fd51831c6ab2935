/*
 * Application entry point that runs a fixed series of startup calls, then registers itself for
 * activity lifecycle callbacks. Which stored-session helpers run depends on
 * AutoScanManager.shouldRetainSessionsSnapshot: one branch restores, the other clears. Visibility
 * is kept in a static tracker that isAppInForeground exposes across the process. When a stopped
 * activity leaves the app with nothing in the foreground, two background hooks run.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Installs process-wide helpers and owns real app-visibility bookkeeping. */
public final class PelbeFenApplication extends Application
        implements Application.ActivityLifecycleCallbacks {
    /**
     * Static, so one tracker holds visibility for the whole process.
     */
    private static final AppVisibilityTracker VISIBILITY =
            new AppVisibilityTracker();

    @Override public void onCreate() {
        super.onCreate();
        CourtBrowserContext.initialize(this);
        BackgroundWakeScheduler.recordProcessStart(this);
        ScanCoordinationManager.migrateLegacyOneShotQueue(this);
        ScanCloudCommitWorker.enqueue(this);
        ScanControlOutbox.restore(this);
        ManualScanNotice.restore(this);
        AutoStartupManager.restore(this);
        BackgroundWakeScheduler.forceRearm(this);
        // Either the vault is restored and configured cases are noted, or both the EJE refresh
        // store and the cookie vault are cleared. These two paths never run together.
        if (AutoScanManager.shouldRetainSessionsSnapshot(this)) {
            CourtCookieVault.restoreActive(this);
            CourtSessionManager.noteConfiguredCases(this,
                    AutoScanManager.getSessionCatalog(this));
        } else {
            EjeRefreshStore.clear(this);
            CourtCookieVault.clear(this);
        }
        // Lifecycle callbacks are registered only after the startup calls above have run.
        registerActivityLifecycleCallbacks(this);
        ScanAssistPushManager.ensureRegistered(this);
    }

    static boolean isAppInForeground() { return VISIBILITY.isForeground(); }

    @Override public void onActivityStarted(Activity activity) {
        VISIBILITY.activityStarted(activity);
    }

    @Override public void onActivityStopped(Activity activity) {
        VISIBILITY.activityStopped(activity);
        // These hooks run only when the tracker reports no foreground activity after this stop.
        if (!VISIBILITY.isForeground()) {
            AppLifecycleMaintenance.backgroundNotice(this);
            AutoStartupManager.background(this);
        }
    }

    @Override public void onActivityDestroyed(Activity activity) {
        // A destroyed activity is reported to the tracker through the same stop call, but the
        // background hooks run only from onActivityStopped.
        VISIBILITY.activityStopped(activity);
    }

    @Override public void onActivityCreated(Activity activity, Bundle saved) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
}
