/*
 * Pure arithmetic for a bottom sheet with three states, HIDDEN, HALF and FULL, anchored at the
 * heights minimum, preferred and maximum. tap and step move between states, dragHeight and
 * clampHeight bound a height during a drag, and settle and nearestState choose a state for a
 * released or arbitrary height. Every state argument is clamped to 0..2 first, so out-of-range
 * input behaves like the nearest state.
 */
package ar.com.pelbefen.app;

final class ThreeStateBottomSheet {
    static final int HIDDEN = 0;
    static final int HALF = 1;
    static final int FULL = 2;

    private ThreeStateBottomSheet() {}

    /**
     * Only the sign of direction matters, and moves stop at either end: step(2, 1) stays 2 and
     * step(0, -1) stays 0.
     */
    static int step(int current, int direction) {
        int state = Math.max(HIDDEN, Math.min(FULL, current));
        if (direction > 0) return Math.min(FULL, state + 1);
        if (direction < 0) return Math.max(HIDDEN, state - 1);
        return state;
    }

    static int tap(int current) {
        // Tapping a hidden sheet opens it halfway; otherwise it steps down one state.
        return current == HIDDEN ? HALF : step(current, -1);
    }

    /**
     * Heights below max(0, minimum) are raised and heights above the largest anchor are lowered:
     * with 100/400/800, 900 becomes 800 and -50 becomes 100. A preferred above maximum still
     * raises the ceiling.
     */
    static int clampHeight(int height, int minimum, int preferred, int maximum) {
        int lowerBound = Math.max(HIDDEN, minimum);
        int visualMaximum = Math.max(Math.max(lowerBound, preferred), maximum);
        return Math.max(lowerBound, Math.min(visualMaximum, height));
    }

    /**
     * Height while dragging, limited to the range adjacent to the current state.
     */
    static int dragHeight(
            int currentState,
            int startHeight,
            float dragDelta,
            int minimum,
            int preferred,
            int maximum) {
        // HIDDEN drags within minimum..preferred, HALF within minimum..maximum and FULL within
        // preferred..maximum. With 100/400/800, a HIDDEN sheet starting at 100 and dragged by 500
        // reaches candidate 600 and stops at 400.
        int state = Math.max(HIDDEN, Math.min(FULL, currentState));
        int upperAnchor = state == FULL ? preferred : minimum;
        int lowerAnchor = state == HIDDEN ? preferred : maximum;
        int candidate = clampHeight(Math.round(startHeight + dragDelta), minimum, preferred, maximum);
        return Math.max(upperAnchor, Math.min(lowerAnchor, candidate));
    }

    /**
     * Settles by fling velocity when it is decisive, and by measured visual distance otherwise.
     */
    static int settle(
            int currentState,
            int currentHeight,
            float velocityY,
            float threshold,
            int minimum,
            int preferred,
            int maximum) {
        int state = Math.max(HIDDEN, Math.min(FULL, currentState));
        float velocity = Math.abs(velocityY);
        // A velocity at or above the threshold moves one state: negative velocityY steps up toward
        // FULL, and any other value steps down. A threshold of 0 or less makes this branch always
        // win, so even zero velocity collapses one state.
        if (velocity >= Math.max(0f, threshold)) return step(state, velocityY < 0f ? 1 : -1);

        // Otherwise midpoints decide. With 100/400/800 they are 250 and 600, so HIDDEN released at
        // 260 opens to HALF and FULL released at 600 drops to HALF. Only HALF can reach either end
        // here.
        int height = clampHeight(currentHeight, minimum, preferred, maximum);
        if (state == HIDDEN) {
            return height >= midpoint(minimum, preferred) ? HALF : HIDDEN;
        }
        if (state == FULL) {
            return height <= midpoint(preferred, maximum) ? HALF : FULL;
        }
        if (height < preferred) {
            return height <= midpoint(minimum, preferred) ? HIDDEN : HALF;
        }
        return height >= midpoint(preferred, maximum) ? FULL : HALF;
    }

    static int nearestState(int height, int minimum, int preferred, int maximum) {
        int clamped = clampHeight(height, minimum, preferred, maximum);
        int hiddenDistance = Math.abs(clamped - Math.max(HIDDEN, minimum));
        int halfFloor = Math.max(Math.max(HIDDEN, minimum), preferred);
        int halfDistance = Math.abs(clamped - halfFloor);
        int fullDistance = Math.abs(clamped - Math.max(halfFloor, maximum));
        // Ties go to the smaller state: with 100/400/800, height 250 is 150 from both HIDDEN and
        // HALF and returns HIDDEN.
        if (hiddenDistance <= halfDistance && hiddenDistance <= fullDistance) return HIDDEN;
        if (halfDistance <= fullDistance) return HALF;
        return FULL;
    }

    /**
     * Integer division rounds down, and an upper below lower yields lower instead of a point
     * outside the range.
     */
    private static int midpoint(int lower, int upper) {
        return lower + Math.max(0, upper - lower) / 2;
    }
}
