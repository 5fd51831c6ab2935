/*
 * Tracks one preparation hold, identified by a token, and decides when it ends: a fixed
 * MAX_HOLD_MS deadline from construction, the port reporting it no longer current, handoff,
 * explicit cancel or close. Every state-changing call checks the token and runs pulse, which
 * finishes the lifetime as soon as any end condition holds. Phases set cpuDeadline: ordinary work
 * phases get a two-minute window, human-waiting phases none, and recovery a per-source window
 * capped at nine minutes. finish runs at most once, asks the port to cancel only on abnormal ends
 * without handoff, and always calls port.release.
 */
package ar.com.pelbefen.app;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** One owner for the manual-preparation FGS: CPU/wake upper fail-safes and exact recovery. */
final class ManualPreparationLifetime {
    static final long CPU_WINDOW_MS = 2L * 60L * 1000L;
    static final long MAX_RECOVERY_CPU_MS = 9L * 60L * 1000L;
    static final long MAX_HOLD_MS = 75L * 60L * 1000L;

    interface Port {
        long elapsed();
        boolean current();
        boolean handedOff();
        void cancelExact();
        void release();
    }

    private final String token;
    private final Port port;
    private final long deadline;
    private long cpuDeadline;
    private final Map<String, Long> recoveryDeadlines = new HashMap<>();
    private String activeRecovery = "";
    /**
     * acknowledged gates ready and recoveryPhase; once closed is set, every pulse returns false.
     */
    private boolean acknowledged, closed, waitingForHuman;

    ManualPreparationLifetime(String token, Port port) {
        if (token == null || token.isEmpty() || port == null) throw new IllegalArgumentException("preparation_identity");
        this.token = token;
        this.port = port;
        this.deadline = port.elapsed() + MAX_HOLD_MS;
    }

    synchronized boolean acknowledge(String candidate) {
        if (!token.equals(candidate) || !pulse()) return false;
        acknowledged = true;
        return true;
    }

    synchronized boolean ready() { return acknowledged && pulse(); }

    /**
     * An unknown transition returns false without changing any state.
     */
    synchronized boolean phase(String candidate, String transition) {
        if (!token.equals(candidate) || !pulse()) return false;
        if ("login-required".equals(transition) || "collaborator-choice".equals(transition)) {
            waitingForHuman = true;
            cpuDeadline = 0L;
            activeRecovery = "";
            return true;
        }
        if (!Arrays.asList("preparing", "scanner-wait", "session-check", "session-recovery", "session-ok",
                "collaborator-check", "collaborator-ready", "collaborator-unconfirmed")
                .contains(transition)) return false;
        waitingForHuman = false;
        // A session-recovery phase after recoveryPhase reuses that source's stored deadline
        // instead of opening a fresh window.
        if ("session-recovery".equals(transition) && !activeRecovery.isEmpty()) {
            cpuDeadline = recoveryDeadlines.get(activeRecovery);
        } else {
            activeRecovery = "";
            // Clamped to the hold deadline: 74 minutes into a 75-minute hold, the window shrinks
            // from two minutes to one.
            cpuDeadline = Math.min(deadline, port.elapsed() + CPU_WINDOW_MS);
        }
        return true;
    }

    synchronized boolean recoveryPhase(String candidate, String source, long recoveryWindowMs) {
        if (!token.equals(candidate) || !acknowledged || recoveryWindowMs <= 0L
                || !Arrays.asList("pjn", "mev", "eje").contains(source) || !pulse()) return false;
        // Each source keeps the first recovery deadline it was granted.
        Long existing = recoveryDeadlines.get(source);
        long recoveryDeadline;
        if (existing == null) {
            // For example, a requested 15-minute window is capped to nine, and then to whatever
            // remains of the hold.
            recoveryDeadline = Math.min(deadline,
                    port.elapsed() + Math.min(recoveryWindowMs, MAX_RECOVERY_CPU_MS));
            recoveryDeadlines.put(source, recoveryDeadline);
        } else {
            recoveryDeadline = existing;
        }
        activeRecovery = source;
        waitingForHuman = false;
        cpuDeadline = recoveryDeadline;
        return true;
    }

    synchronized long cpuRemaining() { return closed ? 0L : Math.max(0L, cpuDeadline - port.elapsed()); }

    synchronized boolean waitingForHuman() { return waitingForHuman; }

    synchronized boolean pulse() {
        if (closed) return false;
        // Handoff ends without cancellation, while timeout or lost currency ends with it.
        if (port.handedOff()) { finish(false); return false; }
        if (port.elapsed() >= deadline || !port.current()) { finish(true); return false; }
        return true;
    }

    synchronized boolean cancel(String candidate) {
        if (closed || !token.equals(candidate)) return false;
        finish(true);
        return true;
    }

    synchronized void close() { finish(false); }

    synchronized void interrupted() { finish(true); }

    /**
     * The finally block makes release run even if cancelExact throws.
     */
    private void finish(boolean requestCancellation) {
        if (closed) return;
        closed = true;
        try {
            if (requestCancellation && !port.handedOff()) port.cancelExact();
        } finally { port.release(); }
    }
}
