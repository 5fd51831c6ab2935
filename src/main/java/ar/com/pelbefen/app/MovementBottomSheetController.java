/*
 * Resizes a panel between three detent heights (empty, half, full) in response to drags, taps and
 * flings. attach installs onTouch on the drag sources and posts an initial snap to empty. On touch
 * down the gesture records a start height and snaps the state to the nearest detent. Moves past
 * the touch slop resize the panel live. Up or cancel picks a final state and hands it to setState,
 * which animates the height and then calls applyState. The fields state, animator and dragging are
 * shared by the gesture, the animation and a root layout listener that re-applies the state when
 * the root's height changes.
 */
package ar.com.pelbefen.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Drives the three-detent movements sheet (0 = empty, 1 = half, 2 = full): its height,
 * drag gestures and snapping.
 */
final class MovementBottomSheetController {
    private static final long SNAP_DURATION_MS = 210L;

    /**
     * Supplies the height of the full detent; when it is null, the root's current height is used
     * instead.
     */
    interface HeightProvider {
        int fullHeight();
    }

    private final View root;
    private final View panel;
    private final View details;
    private final TextView handle;
    private final int hiddenHeight;
    private final int minimumHalfHeight;
    private final HeightProvider heightProvider;
    private final Runnable revealActive;
    private final View[] collapseAtFull;
    private final int touchSlop;
    private final int minimumFlingVelocity;

    private int state = 0;
    private ValueAnimator animator;
    private VelocityTracker velocityTracker;
    private float downY;
    private int startHeight;
    private boolean dragging;

    MovementBottomSheetController(View root,
                                  View panel,
                                  View details,
                                  TextView handle,
                                  int hiddenHeight,
                                  int minimumHalfHeight,
                                  HeightProvider heightProvider,
                                  Runnable revealActive,
                                  View... collapseAtFull) {
        this.root = root;
        this.panel = panel;
        this.details = details;
        this.handle = handle;
        this.hiddenHeight = Math.max(0, hiddenHeight);
        // This clamp keeps the half detent at or above the hidden height, so the detents cannot
        // invert.
        this.minimumHalfHeight = Math.max(this.hiddenHeight, minimumHalfHeight);
        this.heightProvider = heightProvider;
        this.revealActive = revealActive;
        this.collapseAtFull = collapseAtFull == null ? new View[0] : collapseAtFull;
        ViewConfiguration configuration = ViewConfiguration.get(panel.getContext());
        this.touchSlop = configuration.getScaledTouchSlop();
        // Fling threshold with a density-based floor.
        float density = panel.getResources().getDisplayMetrics().density;
        // A fling must beat both four times the system minimum and 500 dp/s. For example, at
        // density 2 that is at least 1000 px/s.
        this.minimumFlingVelocity = Math.max(
                configuration.getScaledMinimumFlingVelocity() * 4,
                Math.round(500f * density));
        root.addOnLayoutChangeListener((view, left, top, right, bottom,
                                        oldLeft, oldTop, oldRight, oldBottom) -> {
            // Re-snapping only while idle stops a layout pass from overwriting a drag or an
            // in-flight animation.
            if (!dragging && animator == null && bottom - top != oldBottom - oldTop) {
                applyState(state);
            }
        });
    }

    void attach(View... dragSources) {
        View.OnTouchListener listener = this::onTouch;
        if (dragSources != null) {
            for (View source : dragSources) {
                if (source != null) source.setOnTouchListener(listener);
            }
        }
        // The initial snap is posted so it runs after layout, when the root height is known.
        panel.post(() -> setState(0, false));
    }

    int state() {
        return state;
    }

    void setState(int requestedState, boolean animated) {
        int target = Math.max(0, Math.min(2, requestedState));
        cancelAnimator();
        int[] detents = detentHeights();
        int targetHeight = heightForState(target, detents);
        // An unmeasured panel starts the animation from the current state's detent.
        int sourceHeight = panel.getHeight() > 0
                ? panel.getHeight()
                : heightForState(state, detents);
        state = target;
        dragging = false;
        if (!animated || !panel.isLaidOut() || sourceHeight == targetHeight) {
            applyState(target);
            return;
        }

        // Details and the collapsible views stay shown while animating, and applyState hides them
        // at the end if the target needs it.
        details.setVisibility(View.VISIBLE);
        setCollapsedViewsVisible(true);
        animator = ValueAnimator.ofInt(sourceHeight, targetHeight);
        animator.setDuration(SNAP_DURATION_MS);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addUpdateListener(update ->
                applyHeight((Integer) update.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            // ValueAnimator also calls onAnimationEnd after a cancel, so this flag keeps a
            // cancelled snap from applying its target.
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                animator = null;
                if (!cancelled) applyState(target);
            }
        });
        animator.start();
    }

    void cancel() {
        cancelAnimator();
        recycleVelocityTracker();
        dragging = false;
    }

    private boolean onTouch(View view, MotionEvent event) {
        // ACTION_DOWN is fed to the tracker inside its own case, after the old tracker is
        // replaced.
        if (event.getActionMasked() != MotionEvent.ACTION_DOWN && velocityTracker != null) {
            velocityTracker.addMovement(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                cancelAnimator();
                recycleVelocityTracker();
                velocityTracker = VelocityTracker.obtain();
                velocityTracker.addMovement(event);
                downY = event.getRawY();
                int[] detents = detentHeights();
                startHeight = panel.getHeight() > 0
                        ? panel.getHeight()
                        : heightForState(state, detents);
                // The state is resynced to the detent nearest the start height, so a drag that
                // interrupts an animation starts from a real detent.
                state = ThreeStateBottomSheet.nearestState(startHeight,
                        detents[0], detents[1], detents[2]);
                dragging = false;
                // Returning true on down is needed to receive the following move and up events.
                return true;
            }

            case MotionEvent.ACTION_MOVE:
                float offset = downY - event.getRawY();
                if (!dragging && Math.abs(offset) > touchSlop) {
                    dragging = true;
                    details.setVisibility(View.VISIBLE);
                    setCollapsedViewsVisible(true);
                    // Disallowing intercept stops a scrolling parent from taking over the drag
                    // once it has started.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (dragging) {
                    int[] detents = detentHeights();
                    int height = ThreeStateBottomSheet.dragHeight(state, startHeight,
                            offset, detents[0], detents[1], detents[2]);
                    applyHeight(height);
                    updateHandleForHeight(height, detents);
                }
                return true;

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                float yVelocity = 0f;
                if (velocityTracker != null) {
                    velocityTracker.computeCurrentVelocity(1000);
                    yVelocity = velocityTracker.getYVelocity();
                }
                int settledState;
                if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
                    // A cancelled gesture returns to the state captured at down.
                    settledState = state;
                } else if (!dragging) {
                    // Movement within the slop counts as a tap, which advances the state through
                    // ThreeStateBottomSheet.tap.
                    settledState = ThreeStateBottomSheet.tap(state);
                    view.performClick();
                } else {
                    int[] detents = detentHeights();
                    settledState = ThreeStateBottomSheet.settle(state, panel.getHeight(),
                            yVelocity, minimumFlingVelocity,
                            detents[0], detents[1], detents[2]);
                }
                recycleVelocityTracker();
                view.getParent().requestDisallowInterceptTouchEvent(false);
                setState(settledState, true);
                return true;

            default:
                return true;
        }
    }

    private int[] detentHeights() {
        // Full is always at least one pixel above the minimum half height.
        int minimumFull = minimumHalfHeight + 1;
        int available = heightProvider == null ? root.getHeight() : heightProvider.fullHeight();
        int full = Math.max(minimumFull, available);
        // Half is at least minimumHalfHeight, but never above full.
        int half = Math.min(full, Math.max(minimumHalfHeight, full / 2));
        int empty = Math.min(hiddenHeight, half);
        return new int[]{empty, half, full};
    }

    /**
     * Any value other than 1 or 2 maps to the empty detent.
     */
    private static int heightForState(int state, int[] detents) {
        if (state == 2) return detents[2];
        if (state == 1) return detents[1];
        return detents[0];
    }

    private void applyState(int appliedState) {
        applyHeight(heightForState(appliedState, detentHeights()));
        details.setVisibility(appliedState == 0 ? View.GONE : View.VISIBLE);
        // The views in collapseAtFull are hidden only in the full state.
        setCollapsedViewsVisible(appliedState != 2);
        updateHandle(appliedState);
        panel.requestLayout();
        if (appliedState != 0 && revealActive != null) {
            // revealActive is posted so it runs after the requested layout.
            panel.post(revealActive);
        }
    }

    private void applyHeight(int height) {
        ViewGroup.LayoutParams lp = panel.getLayoutParams();
        if (lp instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) lp;
            // Zeroing the weight stops LinearLayout from sharing out extra space, so the explicit
            // height takes effect.
            params.weight = 0;
            params.height = Math.max(0, height);
            panel.setLayoutParams(params);
        } else {
            lp.height = Math.max(0, height);
            panel.setLayoutParams(lp);
        }
    }

    private void updateHandleForHeight(int height, int[] detents) {
        // The handle label switches at the midpoints between detents. For example, with detents
        // 0/800/1600 the thresholds are 400 and 1200, so a height of 500 shows the half label.
        int emptyHalfThreshold = detents[0] + (detents[1] - detents[0]) / 2;
        int halfFullThreshold = detents[1] + (detents[2] - detents[1]) / 2;
        if (height < emptyHalfThreshold) updateHandle(0);
        else if (height < halfFullThreshold) updateHandle(1);
        else updateHandle(2);
    }

    private void updateHandle(int appliedState) {
        if (handle == null) return;
        if (appliedState == 0) {
            handle.setText("--------  Desliza hacia arriba para ver movimientos");
        } else if (appliedState == 1) {
            handle.setText("--------  Desliza otra vez para pantalla completa");
        } else {
            handle.setText("--------  Desliza hacia abajo para media pantalla");
        }
    }

    private void setCollapsedViewsVisible(boolean visible) {
        for (View child : collapseAtFull) {
            if (child != null) child.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void cancelAnimator() {
        if (animator == null) return;
        ValueAnimator current = animator;
        // The field is cleared before cancel, so the end callback it triggers finds no animator to
        // touch and its cancelled flag skips applyState.
        animator = null;
        current.cancel();
    }

    private void recycleVelocityTracker() {
        if (velocityTracker == null) return;
        // A recycled tracker goes back to the pool and must not be used again, hence the null.
        velocityTracker.recycle();
        velocityTracker = null;
    }
}
