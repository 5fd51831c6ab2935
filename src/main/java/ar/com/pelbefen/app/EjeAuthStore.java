/*
 * Holds at most one bearer authorization in a process-wide atomic slot, optionally bound to an
 * owner key and account epoch, and hands it out only while its JWT expiry is more than fifteen
 * seconds away. Capture methods normalize the header and refuse values that are in a small
 * rejected set or near expiry. The variants that take a context run through
 * AutoScanManager.runIfSessionBindingCurrent, so the slot changes only for the current session
 * binding. Reads drop the slot once it nears expiry, and clears use compare-and-set so a
 * concurrent replacement is not wiped. Values removed by the clear methods join the rejected set
 * so they cannot be captured again.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

final class EjeAuthStore {
    /**
     * Replaced as a whole by an immutable State, so a reader never sees the token of one capture
     * with the binding of another; null means nothing is stored.
     */
    private static final AtomicReference<State> CURRENT = new AtomicReference<>();
    /**
     * Paired with REJECTED_ORDER: the set answers lookups and the queue keeps insertion order for
     * first-in, first-out eviction.
     */
    private static final Set<String> REJECTED = ConcurrentHashMap.newKeySet();
    private static final ConcurrentLinkedQueue<String> REJECTED_ORDER = new ConcurrentLinkedQueue<>();
    private static final int MAX_AUTHORIZATION_LENGTH = 16 * 1024;
    private static final int MAX_REJECTED_AUTHORIZATIONS = 8;
    /**
     * A token counts as expired 15 s before its exp claim, so a header is not handed out just as
     * it lapses.
     */
    private static final long EXPIRY_SKEW_MS = 15_000L;

    private EjeAuthStore() {}

    /**
     * Stores the token unbound (empty owner, epoch -1), so authorizationHeaderForBinding, which
     * refuses an empty owner, never returns it.
     */
    static boolean captureAuthorization(String authorization) {
        String normalized = normalizeAuthorization(authorization);
        if (!isAcceptableAuthorization(normalized)) return false;
        // The substring is safe because an acceptable value always starts with "Bearer ".
        long expiresAt = jwtExpiryMillis(normalized.substring("Bearer ".length()));
        CURRENT.set(new State(normalized, expiresAt, "", -1L));
        return true;
    }

    static boolean captureAuthorization(
            Context context, String ownerKey, long accountEpoch, String authorization) {
        if (context == null) return false;
        // Loads EjeLogoutSession before the bound capture, where retiredAccess is consulted.
        EjeLogoutSession.load(context);
        String normalized = normalizeAuthorization(authorization);
        if (!isAcceptableAuthorization(normalized)) return false;
        // The capture runs only inside the binding check, and the boolean comes from
        // runIfSessionBindingCurrent.
        return AutoScanManager.runIfSessionBindingCurrent(
                context, ownerKey, accountEpoch, false,
                () -> captureAuthorizationForBinding(ownerKey, accountEpoch, normalized));
    }

    static boolean captureAuthorizationForBinding(
            String ownerKey, long accountEpoch, String authorization) {
        String owner = ownerKey == null ? "" : ownerKey;
        String normalized = normalizeAuthorization(authorization);
        // Normalizes again because this method is also callable directly; an empty owner or a
        // token already retired for this owner and epoch is refused.
        if (owner.isEmpty() || !isAcceptableAuthorization(normalized)
                || EjeLogoutSession.retiredAccess(owner, accountEpoch, normalized)) {
            return false;
        }
        long expiresAt = jwtExpiryMillis(normalized.substring("Bearer ".length()));
        CURRENT.set(new State(normalized, expiresAt, owner, accountEpoch));
        return true;
    }

    /**
     * Example: a token with no readable exp yields 0 and is accepted as non-expiring; one whose
     * exp is 10 s away falls inside the 15 s skew and is refused.
     */
    static boolean isAcceptableAuthorization(String authorization) {
        String normalized = normalizeAuthorization(authorization);
        if (normalized.isEmpty() || REJECTED.contains(normalized)) return false;
        long expiresAt = jwtExpiryMillis(normalized.substring("Bearer ".length()));
        return expiresAt <= 0L || expiresAt > System.currentTimeMillis() + EXPIRY_SKEW_MS;
    }

    static String authorizationHeader() {
        State state = CURRENT.get();
        if (state == null) return "";
        if (state.expiresAt > 0L
                && state.expiresAt <= System.currentTimeMillis() + EXPIRY_SKEW_MS) {
            // compareAndSet leaves in place a token captured in the meantime; an expired token is
            // dropped without being added to the rejected set.
            CURRENT.compareAndSet(state, null);
            return "";
        }
        return state.authorization;
    }

    static String authorizationHeader(Context context) {
        State state = CURRENT.get();
        if (state == null) return "";
        // Unbound state falls back to the plain read; bound state is read again through its own
        // binding check.
        if (state.ownerKey.isEmpty()) return authorizationHeader();
        return authorizationHeader(context, state.ownerKey, state.accountEpoch);
    }

    static String authorizationHeader(Context context, String ownerKey, long accountEpoch) {
        if (context == null) return "";
        // The one-element array lets the lambda hand back its result; it stays empty when the
        // binding is not current and the lambda does not run.
        String[] result = {""};
        AutoScanManager.runIfSessionBindingCurrent(
                context, ownerKey, accountEpoch, false,
                () -> {
                    result[0] = authorizationHeaderForBinding(ownerKey, accountEpoch);
                    return true;
                });
        return result[0];
    }

    static boolean expiresSoon(long millisFromNow) {
        State state = CURRENT.get();
        // True when nothing is stored; a non-expiring token (expiresAt 0) never expires soon; a
        // negative window is clamped to 0. Example: window 60000 with exp 45 s away gives true.
        return state == null || state.expiresAt > 0L
                && state.expiresAt <= System.currentTimeMillis() + Math.max(0L, millisFromNow);
    }

    static boolean expiresSoon(Context context, long millisFromNow) {
        // An empty header already covers no token, another binding, or one inside the skew.
        if (authorizationHeader(context).isEmpty()) return true;
        return expiresSoon(millisFromNow);
    }

    static boolean expiresSoon(Context context, String ownerKey,
            long accountEpoch, long millisFromNow) {
        if (authorizationHeader(context, ownerKey, accountEpoch).isEmpty()) {
            return true;
        }
        // State is read again because it may have changed since the header check; it must still
        // match the requested binding.
        State state = CURRENT.get();
        return state == null || !state.matches(ownerKey, accountEpoch)
                || state.expiresAt > 0L
                && state.expiresAt <= System.currentTimeMillis() + Math.max(0L, millisFromNow);
    }

    static void clearAuthorization(String authorization) {
        // An empty or invalid argument clears whatever is stored without rejecting anything; a
        // valid argument is rejected even when it is not the stored one.
        String normalized = normalizeAuthorization(authorization);
        if (!normalized.isEmpty()) rejectAuthorization(normalized);
        State state = CURRENT.get();
        if (state != null && (normalized.isEmpty() || state.authorization.equals(normalized))) {
            CURRENT.compareAndSet(state, null);
        }
    }

    static void clearAuthorization(
            Context context, String ownerKey, long accountEpoch, String authorization) {
        String normalized = normalizeAuthorization(authorization);
        if (context == null || normalized.isEmpty()) return;
        AutoScanManager.runIfSessionBindingCurrent(
                context, ownerKey, accountEpoch, false,
                () -> {
                    clearAuthorizationForBinding(ownerKey, accountEpoch, normalized);
                    return true;
                });
    }

    static void clearAuthorizationForBinding(
            Context context, String ownerKey, long accountEpoch) {
        // Only the context is null-checked here; no binding check runs before the clear.
        if (context == null) return;
        clearAuthorizationForBinding(ownerKey, accountEpoch);
    }

    static void clearAuthorization() {
        // getAndSet removes the token unconditionally and adds it to the rejected set.
        State state = CURRENT.getAndSet(null);
        if (state != null) rejectAuthorization(state.authorization);
    }

    static String authorizationHeaderForBinding(String ownerKey, long accountEpoch) {
        String owner = ownerKey == null ? "" : ownerKey;
        if (owner.isEmpty()) return "";
        State state = CURRENT.get();
        // Same expiry handling as the unbound read, but only for an exact owner and epoch match.
        if (state == null || !state.matches(owner, accountEpoch)) return "";
        if (state.expiresAt > 0L
                && state.expiresAt <= System.currentTimeMillis() + EXPIRY_SKEW_MS) {
            CURRENT.compareAndSet(state, null);
            return "";
        }
        return state.authorization;
    }

    static void clearAuthorizationForBinding(
            String ownerKey, long accountEpoch, String authorization) {
        String owner = ownerKey == null ? "" : ownerKey;
        String normalized = normalizeAuthorization(authorization);
        if (owner.isEmpty() || normalized.isEmpty()) return;
        // Retries when another thread swaps the state between get and compareAndSet; the token is
        // rejected only after this thread has removed it.
        while (true) {
            State state = CURRENT.get();
            if (state == null || !state.matches(owner, accountEpoch)
                    || !state.authorization.equals(normalized)) {
                return;
            }
            if (CURRENT.compareAndSet(state, null)) {
                rejectAuthorization(normalized);
                return;
            }
        }
    }

    /**
     * Returns false and leaves the slot alone when the token bound to this session differs from
     * the session's access token; otherwise clears it or finds nothing to clear. This path does
     * not add to the rejected set.
     */
    static boolean retireObservedSession(EjeLogoutSession session) {
        EjeLogoutSession.retire(session);
        while (true) {
            State state = CURRENT.get();
            if (state == null || !state.matches(session.owner, session.epoch)) return true;
            if (!session.matchesAccess(state.authorization)) return false;
            if (CURRENT.compareAndSet(state, null)) return true;
        }
    }

    static void clearAuthorizationForBinding(String ownerKey, long accountEpoch) {
        String owner = ownerKey == null ? "" : ownerKey;
        if (owner.isEmpty()) return;
        while (true) {
            State state = CURRENT.get();
            if (state == null || !state.matches(owner, accountEpoch)) return;
            if (CURRENT.compareAndSet(state, null)) {
                rejectAuthorization(state.authorization);
                return;
            }
        }
    }

    private static void rejectAuthorization(String authorization) {
        // Set.add is false for duplicates, so each value enters the order queue once. With the cap
        // of 8, a ninth rejected token evicts the oldest.
        if (authorization == null || authorization.isEmpty() || !REJECTED.add(authorization)) return;
        REJECTED_ORDER.add(authorization);
        while (REJECTED.size() > MAX_REJECTED_AUTHORIZATIONS) {
            String oldest = REJECTED_ORDER.poll();
            if (oldest == null) return;
            REJECTED.remove(oldest);
        }
    }

    /**
     * Example: "  bearer abc.def  " becomes "Bearer abc.def"; "Basic abc" becomes empty. Values
     * containing CR or LF are refused so they cannot split into extra header lines.
     */
    private static String normalizeAuthorization(String raw) {
        if (raw == null) return "";
        String value = raw.trim();
        if (value.isEmpty() || value.length() > MAX_AUTHORIZATION_LENGTH
                || value.indexOf('\r') >= 0 || value.indexOf('\n') >= 0) {
            return "";
        }
        int space = value.indexOf(' ');
        if (space <= 0 || !"bearer".equals(value.substring(0, space).toLowerCase(Locale.ROOT))) {
            return "";
        }
        String token = value.substring(space + 1).trim();
        // A token containing spaces or other characters outside this set fails the match.
        if (token.isEmpty() || !token.matches("[A-Za-z0-9._~+\\/=-]+")) return "";
        return "Bearer " + token;
    }

    /**
     * Reads the exp claim from the second dot-separated segment without checking any signature; a
     * missing segment, bad Base64, bad JSON or exp ≤ 0 gives 0. Example: exp 2000 gives 2000000
     * ms. The bound check prevents overflow in the multiplication.
     */
    static long jwtExpiryMillis(String token) {
        String[] parts = token.split("\\.");
        if (parts.length < 2) return 0L;
        try {
            byte[] decoded = Base64.decode(
                    parts[1], Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
            JSONObject payload = new JSONObject(new String(decoded, StandardCharsets.UTF_8));
            long seconds = payload.optLong("exp", 0L);
            if (seconds <= 0L || seconds > Long.MAX_VALUE / 1000L) return 0L;
            return seconds * 1000L;
        } catch (Exception ignored) {
            return 0L;
        }
    }

    private static final class State {
        final String authorization;
        final long expiresAt;
        final String ownerKey;
        final long accountEpoch;

        State(String authorization, long expiresAt, String ownerKey, long accountEpoch) {
            this.authorization = authorization;
            this.expiresAt = expiresAt;
            this.ownerKey = ownerKey == null ? "" : ownerKey;
            this.accountEpoch = accountEpoch;
        }

        /**
         * A null owner compares as empty, which matches unbound state only when the epoch is also
         * -1.
         */
        boolean matches(String requestedOwner, long requestedEpoch) {
            return ownerKey.equals(requestedOwner == null ? "" : requestedOwner)
                    && accountEpoch == requestedEpoch;
        }
    }
}
