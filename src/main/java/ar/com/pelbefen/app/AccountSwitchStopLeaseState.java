/*
 * Keeps at most one time-limited lease, owned by a binding, epoch and request identity, with every
 * public method synchronized on the instance. Each call first runs advance, which clamps time to
 * the highest value seen, drops retired identities whose hold-off has ended and expires an overdue
 * owner. Released or expired identities are retired for RETIRED_TTL_MS so they cannot begin again.
 * Once MAX_RETIRED entries are held, begin is refused until saturatedUntil passes.
 */
package ar.com.pelbefen.app;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

final class AccountSwitchStopLeaseState {
    /**
     * begin caps the requested TTL here, so asking for 500000 ms at now 1000 gives expiresAt
     * 181000.
     */
    static final long MAX_TTL_MS = 180_000L;
    static final long RETIRED_TTL_MS = MAX_TTL_MS + 60_000L;
    static final int MAX_RETIRED = 64;

    private final Map<Identity, Long> retired = new LinkedHashMap<>();
    private Identity owner;
    /**
     * Highest now seen so far; using it means a clock that moves backwards cannot revive an
     * expired lease or shorten a hold-off.
     */
    private long highWaterTime;
    private long expiresAt;
    private long saturatedUntil;

    synchronized boolean begin(String binding, long epoch, String request, long now, long requestedTtlMs) {
        Identity candidate = identity(binding, epoch, request);
        if (candidate == null || now < 0L || requestedTtlMs <= 0L) return false;
        now = advance(now);
        // The same identity gets true again, but expiresAt is not extended.
        if (owner != null) return owner.equals(candidate);
        if (retired.containsKey(candidate) || now < saturatedUntil) return false;
        if (retired.size() >= MAX_RETIRED) return false;
        owner = candidate;
        long ttl = Math.min(requestedTtlMs, MAX_TTL_MS);
        expiresAt = add(now, ttl);
        return true;
    }

    synchronized boolean current(String binding, long epoch, String request, long now) {
        Identity candidate = identity(binding, epoch, request);
        if (candidate == null || now < 0L) return false;
        advance(now);
        return candidate.equals(owner);
    }

    synchronized boolean release(String binding, long epoch, String request, long now) {
        Identity candidate = identity(binding, epoch, request);
        if (candidate == null || now < 0L) return false;
        now = advance(now);
        boolean wasOwner = candidate.equals(owner);
        if (wasOwner) {
            owner = null;
            expiresAt = 0L;
        }
        // The identity is retired even when it was not the owner, so that request can no longer
        // begin.
        retire(candidate, now);
        return wasOwner;
    }

    synchronized boolean active(long now) {
        // Negative time counts as active and changes no state.
        if (now < 0L) return true;
        advance(now);
        return owner != null;
    }

    private long advance(long now) {
        highWaterTime = Math.max(highWaterTime, now);
        now = highWaterTime;
        for (Iterator<Map.Entry<Identity, Long>> iterator = retired.entrySet().iterator(); iterator.hasNext();) {
            if (iterator.next().getValue() <= now) iterator.remove();
        }
        // Expiry at expiresAt retires the owner at once, so expiresAt 181000 blocks that identity
        // until 421000.
        if (owner != null && expiresAt <= now) {
            Identity expired = owner;
            owner = null;
            expiresAt = 0L;
            retire(expired, now);
        }
        return now;
    }

    private void retire(Identity value, long now) {
        if (retired.containsKey(value)) return;
        long deadline = add(now, RETIRED_TTL_MS);
        if (retired.size() < MAX_RETIRED) {
            retired.put(value, deadline);
        } else {
            // A full table records nothing and instead blocks every begin until this deadline.
            saturatedUntil = Math.max(saturatedUntil, deadline);
        }
    }

    private static Identity identity(String binding, long epoch, String request) {
        // Blank or over-256-character parts, or a negative epoch, give null, which makes the
        // public methods return false.
        return binding == null || binding.trim().isEmpty() || binding.length() > 256
                || epoch < 0L || request == null || request.trim().isEmpty()
                || request.length() > 256
                ? null : new Identity(binding, epoch, request);
    }

    private static long add(long value, long delta) {
        // Saturates at Long.MAX_VALUE rather than wrapping; both callers pass a positive delta.
        return value > Long.MAX_VALUE - delta ? Long.MAX_VALUE : value + delta;
    }

    private static final class Identity {
        private final String binding;
        private final long epoch;
        private final String request;

        private Identity(String binding, long epoch, String request) {
            this.binding = binding;
            this.epoch = epoch;
            this.request = request;
        }

        @Override public boolean equals(Object value) {
            if (this == value) return true;
            if (!(value instanceof Identity)) return false;
            Identity other = (Identity) value;
            return epoch == other.epoch && binding.equals(other.binding) && request.equals(other.request);
        }

        @Override public int hashCode() { return Objects.hash(binding, epoch, request); }
    }
}
