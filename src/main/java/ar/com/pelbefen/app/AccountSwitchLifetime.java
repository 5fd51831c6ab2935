/*
 * Tracks at most one admitted token at a time, with a hold deadline of MAX_HOLD_MS, using
 * millisecond clocks supplied by the caller. Every public call first runs advance. It raises a
 * clock that never goes back, drops retired tokens whose quarantine has passed, and expires the
 * active token once its deadline is reached. Released or expired tokens are quarantined for
 * RETIRED_MS so they cannot be begun again. All public methods are synchronized on the instance,
 * so this shared state changes under one lock.
 */
package ar.com.pelbefen.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

final class AccountSwitchLifetime {
    static final long MAX_HOLD_MS = 180_000L;
    /**
     * The quarantine outlasts the longest hold by one minute, which gives 240,000 ms.
     */
    private static final long RETIRED_MS = MAX_HOLD_MS + 60_000L;
    private static final int MAX_RETIRED = 64;

    private final Map<String, Long> retired = new LinkedHashMap<>();
    private String active;
    private long admitted;
    private long deadline;
    private long highWater;
    /**
     * When the quarantine map is full, begin refuses every token until this time.
     */
    private long saturatedUntil;
    private boolean destroyed;

    synchronized boolean begin(String token, long nowMs) {
        if (!valid(token) || nowMs < 0) return false;
        // Later checks use the high-water time, so a smaller nowMs cannot undo an expiry that has
        // already happened.
        long now = advance(nowMs);
        if (destroyed || active != null
                || retired.containsKey(token) || now < saturatedUntil) return false;
        active = token;
        admitted = now;
        deadline = add(now, MAX_HOLD_MS);
        return true;
    }

    synchronized boolean current(String token, long nowMs) {
        if (!valid(token) || nowMs < 0) return false;
        advance(nowMs);
        return !destroyed && token.equals(active);
    }

    synchronized long remaining(String token, long nowMs) {
        if (!current(token, nowMs)) return 0;
        // Counts from the high-water mark, so a stale nowMs cannot stretch the hold. For example,
        // with deadline 180,000, highWater 100,000 and nowMs 90,000, the result is 80,000.
        return Math.max(0, deadline - Math.max(nowMs, highWater));
    }

    synchronized boolean release(String token, long nowMs) {
        if (!valid(token) || nowMs < 0) return false;
        long now = advance(nowMs);
        boolean wasActive = token.equals(active);
        if (wasActive) active = null;
        retire(token, now);
        return wasActive;
    }

    synchronized void destroy(long nowMs) {
        destroyed = true;
        String token = active;
        if (token != null) release(token, Math.max(0, nowMs));
    }

    private long advance(long nowMs) {
        highWater = Math.max(highWater, nowMs);
        Iterator<Map.Entry<String, Long>> iterator =
                retired.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= highWater) iterator.remove();
        }
        // Expiry is inclusive: at exactly the deadline the token is retired, and current returns
        // false.
        if (active != null && highWater >= deadline) {
            String expired = active;
            active = null;
            retire(expired, highWater);
        }
        return highWater;
    }

    private void retire(String token, long nowMs) {
        if (retired.containsKey(token)) return;
        long until = add(nowMs, RETIRED_MS);
        // Past 64 entries the token is not stored; instead every new begin is blocked until its
        // quarantine would have ended.
        if (retired.size() < MAX_RETIRED) {
            retired.put(token, until);
        } else {
            saturatedUntil = Math.max(saturatedUntil, until);
        }
    }

    private static boolean valid(String token) {
        return token != null && token.matches("[A-Za-z0-9._:-]{16,120}");
    }

    private static long add(long now, long amount) {
        // Saturates at Long.MAX_VALUE instead of wrapping negative when the sum would overflow.
        if (now > Long.MAX_VALUE - amount) return Long.MAX_VALUE;
        return now + amount;
    }
}
