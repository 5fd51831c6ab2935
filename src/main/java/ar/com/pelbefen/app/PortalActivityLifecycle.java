/*
 * Tracks the activity phase and turns resume and pause events into calls on Effects. The observer
 * is removed on every event and rescheduled only on resume. Web views are paused or resumed only
 * when the phase actually changes, so repeated events never pause twice. PAUSED_ACTIVE marks a
 * pause caused by a transient native overlay, during which web views keep running.
 */
package ar.com.pelbefen.app;

final class PortalActivityLifecycle {
    interface Effects {
        void removeObserver();

        void resumeWebViews();

        void scheduleObserver();

        void pauseWebViews();
    }

    private enum Phase {
        CREATED,
        RESUMED,
        PAUSED,
        PAUSED_ACTIVE
    }

    private Phase phase = Phase.CREATED;

    void onResume(Effects effects) {
        if (effects == null) return;
        // Web views are resumed only if they were really paused. Coming from CREATED or
        // PAUSED_ACTIVE, they were never paused.
        boolean resumeWebViews = phase == Phase.PAUSED;
        phase = Phase.RESUMED;
        effects.removeObserver();
        if (resumeWebViews) effects.resumeWebViews();
        effects.scheduleObserver();
    }

    void onPauseOrStop(Effects effects) {
        onPauseOrStop(effects, false);
    }

    void onPauseOrStop(Effects effects, boolean transientNativeOverlay) {
        if (effects == null) return;
        // An overlay pause that arrives while already PAUSED resumes the web views and moves to
        // PAUSED_ACTIVE.
        boolean recoverTransientDispatchPause =
                transientNativeOverlay && phase == Phase.PAUSED;
        // A regular pause pauses web views only if they were running. Going from CREATED to PAUSED
        // calls nothing, but later web views will then be created paused.
        boolean pauseWebViews =
                !transientNativeOverlay
                        && (phase == Phase.RESUMED || phase == Phase.PAUSED_ACTIVE);
        phase = transientNativeOverlay
                ? Phase.PAUSED_ACTIVE
                : Phase.PAUSED;
        effects.removeObserver();
        if (recoverTransientDispatchPause) effects.resumeWebViews();
        if (pauseWebViews) effects.pauseWebViews();
    }

    boolean isResumed() {
        return phase == Phase.RESUMED;
    }

    boolean shouldPauseNewWebView() {
        // Only a full pause holds back new web views. Web views created in PAUSED_ACTIVE or
        // CREATED start running.
        return phase == Phase.PAUSED;
    }
}
