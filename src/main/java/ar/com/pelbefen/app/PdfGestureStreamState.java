/*
 * Tracks whether the current touch stream has become a scale or pan sequence. Per event the caller
 * runs beginEvent, then shouldIntercept or shouldPan, then finishEvent. The flag is cleared only
 * in finishEvent after a terminal action, so queries during that last event still see it.
 */
package ar.com.pelbefen.app;

final class PdfGestureStreamState {
    private boolean scaleSequence;
    private boolean terminalEvent;

    boolean beginEvent(boolean actionDown, boolean terminalAction, int pointerCount,
                       boolean actionMove) {
        return beginEvent(
                actionDown, terminalAction, pointerCount, actionMove, false);
    }

    boolean beginEvent(boolean actionDown, boolean terminalAction, int pointerCount,
                       boolean actionMove, boolean scaleInProgress) {
        if (actionDown) scaleSequence = false;
        if (actionDown && scaleInProgress) scaleSequence = true;
        // Any move after down, or any event with more than one pointer, marks the sequence.
        if (!actionDown && (pointerCount > 1 || actionMove)) scaleSequence = true;
        terminalEvent = terminalAction;
        return scaleSequence;
    }

    boolean shouldIntercept() {
        return scaleSequence;
    }

    boolean shouldPan(int pointerCount, boolean actionDown) {
        return scaleSequence && pointerCount == 1 && !actionDown;
    }

    void finishEvent() {
        if (terminalEvent) scaleSequence = false;
        terminalEvent = false;
    }
}
