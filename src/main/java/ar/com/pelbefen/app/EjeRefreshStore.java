/*
 * Keeps one refresh token per signed-in binding (an owner key plus an account epoch), along with
 * its expiry, session state and capture time, and trades it at an OpenID Connect token endpoint
 * for a Bearer access header. The latest capture lives in the volatile ephemeral field and is
 * copied as JSON into SecureStorePlugin under KEY; STORE_LOCK serializes every change to either
 * copy. refreshAuthorizationResult picks the newer of the two copies, and callers that present the
 * same owner, epoch and token share one RefreshFlight, whose leader runs performRefresh. Each step
 * rechecks the AutoScanManager session binding and a caller-supplied currency test. Logout records
 * from EjeLogoutSession veto retired tokens, and a RefreshBudget caps the whole exchange at 30
 * seconds by disconnecting its connection from a shared timer.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;

final class EjeRefreshStore {
    /**
     * Storage key for the JSON form built by stateValue; it is read, written and removed only
     * through SecureStorePlugin.
     */
    private static final String KEY = "pelbefen-eje-refresh-v1";
    /**
     * Target of the refresh POST, and also the URL whose WebView cookies are sent and under which
     * response cookies are stored.
     */
    private static final String ENDPOINT = "https://eje.juscaba.gob.ar/auth/realms/IOL-CABA/protocol/openid-connect/token";
    private static final String CLIENT_ID = "iol-ui";
    /**
     * A token longer than this many characters sanitizes to the empty string and is treated as
     * absent.
     */
    private static final int MAX_TOKEN_LENGTH = 16384;
    /**
     * A non-forced call reuses the current access header unless EjeAuthStore.expiresSoon, given
     * this 90-second leeway, reports it as expiring.
     */
    private static final long ACCESS_LEEWAY_MS = 90_000L;
    // Upper bound for one complete refresh exchange.
    static final long REFRESH_BUDGET_MS = 30_000L;
    /**
     * Ten minutes: a capture taken at 1,000 ms stays usable up to now = 601,000 ms and is rejected
     * from 601,001 ms.
     */
    private static final long EPHEMERAL_CAPTURE_TTL_MS = 10 * 60_000L;
    /**
     * Guards every write of ephemeral and every read-check-write of the stored value, so the
     * in-memory and persisted state change together.
     */
    private static final Object STORE_LOCK = new Object();
    /**
     * Guards inFlight only; it is never held while the network exchange runs.
     */
    private static final Object FLIGHT_LOCK = new Object();
    /**
     * One daemon thread fires each budget's expire at its deadline.
     */
    private static final ScheduledThreadPoolExecutor DEADLINES = deadlineExecutor();
    /**
     * At most two disconnects run at once and eight more may queue. Beyond that, execute throws
     * RejectedExecutionException, which abort catches, and that task is dropped.
     */
    private static final ThreadPoolExecutor ABORTS = new ThreadPoolExecutor(
            2,
            2,
            0L,
            TimeUnit.MILLISECONDS,
            new ArrayBlockingQueue<>(8),
            runnable -> daemon(runnable, "pelbefen-eje-refresh-abort"),
            new ThreadPoolExecutor.AbortPolicy()
    );
    /**
     * Latest in-memory capture. It is volatile so that unlocked readers such as
     * persistEphemeralIfAvailable see the newest reference, while replacement and clearing happen
     * under STORE_LOCK.
     */
    private static volatile EphemeralState ephemeral;
    /**
     * The exchange currently led for some owner, epoch and token, or null. A caller with a
     * different token replaces it, and each leader clears it only if it still points at its own
     * flight.
     */
    private static RefreshFlight inFlight;

    private EjeRefreshStore() {
    }

    /**
     * Daemon threads do not keep the process alive for pending timers or disconnects.
     */
    private static Thread daemon(Runnable task, String name) {
        Thread thread = new Thread(task, name);
        thread.setDaemon(true);
        return thread;
    }

    private static ScheduledThreadPoolExecutor deadlineExecutor() {
        ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(
                1,
                runnable -> daemon(runnable, "pelbefen-eje-refresh-deadline")
        );
        // The timers of closed or canceled budgets leave the queue at once instead of waiting out
        // their delay.
        executor.setRemoveOnCancelPolicy(true);
        return executor;
    }

    /**
     * Records a refresh token for owner and epoch in memory, then on disk if the binding still
     * allows it. Returns false for an empty owner, a token that sanitizes to empty, a retired
     * token or a stale binding. Returns true when the memory capture succeeded but persistence is
     * not allowed; otherwise returns whether the write succeeded. A negative expiry becomes 0,
     * meaning no known expiry.
     */
    static boolean capture(Context context, String owner, long epoch, String refreshToken, long refreshExpiresAt, String sessionState) {
        final Context appContext = context.getApplicationContext();
        String token = sanitizeToken(refreshToken);
        String ownerKey = owner == null ? "" : owner;
        if (ownerKey.isEmpty() || token.isEmpty()) return false;
        // Called before retiredRefresh is consulted in the capture action, matching the order in
        // refreshAuthorizationResult.
        EjeLogoutSession.load(appContext);
        EphemeralState state = new EphemeralState(
                ownerKey,
                epoch,
                token,
                Math.max(0L, refreshExpiresAt),
                safeSessionState(sessionState),
                System.currentTimeMillis()
        );
        // Keep the captured refresh state in memory first; it is persisted below
        // only while the session binding still matches.
        AutoScanManager.SessionBindingAction captureEphemeral = () -> {
            synchronized (STORE_LOCK) {
                // A token whose logout was already observed for this owner, epoch and session
                // state is refused, even though it is well formed.
                if (EjeLogoutSession.retiredRefresh(ownerKey, epoch, token, state.sessionState)) {
                    return false;
                }
                ephemeral = state;
                return true;
            }
        };
        // The capture passes false as the binding flag, while the persistence check below passes
        // true, so a capture can succeed where persistence is then skipped.
        if (!AutoScanManager.runIfSessionBindingCurrent(appContext, ownerKey, epoch, false, captureEphemeral)) {
            return false;
        }
        if (!AutoScanManager.sessionBindingMatchesSnapshot(appContext, ownerKey, epoch, true)) {
            // The binding no longer allows persistence; the in-memory capture stays.
            return true;
        }
        return persistEphemeralState(appContext, state);
    }

    /**
     * Persists the current in-memory capture if it belongs to the active binding snapshot and is
     * still fresh. Otherwise it drops the capture, unless a newer one has replaced it meanwhile.
     */
    static boolean persistEphemeralIfAvailable(Context context) {
        Context appContext = context.getApplicationContext();
        // A single read of the volatile field, so that the checks and the write all see one
        // snapshot.
        EphemeralState state = ephemeral;
        if (state == null) return false;
        AutoScanManager.SessionBinding binding =
                AutoScanManager.activeSessionBindingSnapshot(appContext, false);
        long now = System.currentTimeMillis();
        if (binding == null || !isEphemeralCaptureUsable(
                state.ownerKey,
                state.accountEpoch,
                state.capturedAt,
                state.refreshExpiresAt,
                binding.ownerKey,
                binding.accountEpoch,
                now
        )) {
            discardEphemeralIfSame(state);
            return false;
        }
        return persistEphemeralState(appContext, state);
    }

    /**
     * Decides whether a capture may stand for the active binding. Owners must be equal and
     * non-empty, epochs equal and non-negative, the capture no more than ten minutes old and not
     * from the future, and the refresh expiry either unknown (0 or less) or later than now.
     * Example: owner "a", epoch 3, captured at 1,000, expiry 0 and now 5,000 gives true; the same
     * with active epoch 4, or with expiry 4,000, gives false.
     */
    static boolean isEphemeralCaptureUsable(
            String stateOwnerKey,
            long stateAccountEpoch,
            long capturedAt,
            long refreshExpiresAt,
            String activeOwnerKey,
            long activeAccountEpoch,
            long now
    ) {
        String stateOwner = stateOwnerKey == null ? "" : stateOwnerKey;
        String activeOwner = activeOwnerKey == null ? "" : activeOwnerKey;
        // A now earlier than capturedAt, as after a wall-clock step backwards, fails rather than
        // counting as age zero.
        if (stateOwner.isEmpty() || !stateOwner.equals(activeOwner)
                || stateAccountEpoch < 0L
                || stateAccountEpoch != activeAccountEpoch
                || capturedAt <= 0L || now < capturedAt
                || now - capturedAt > EPHEMERAL_CAPTURE_TTL_MS) {
            return false;
        }
        return refreshExpiresAt <= 0L || refreshExpiresAt > now;
    }

    /**
     * Writes the given capture only if it is still fresh and is still the object held in ephemeral
     * once the binding action runs, so an older capture never overwrites a newer one on disk.
     */
    private static boolean persistEphemeralState(Context appContext, EphemeralState state) {
        // Passing the state's own owner and epoch as the active pair reduces the check to
        // freshness, a non-empty owner, a non-negative epoch and the expiry.
        if (state == null || !isEphemeralCaptureUsable(
                state.ownerKey,
                state.accountEpoch,
                state.capturedAt,
                state.refreshExpiresAt,
                state.ownerKey,
                state.accountEpoch,
                System.currentTimeMillis()
        )) {
            discardEphemeralIfSame(state);
            return false;
        }
        AutoScanManager.SessionBindingAction persistEphemeral = () -> {
            synchronized (STORE_LOCK) {
                // Rechecked under STORE_LOCK, because another thread may have replaced ephemeral,
                // or the capture may have aged, since the first check.
                if (ephemeral != state || !isEphemeralCaptureUsable(
                        state.ownerKey,
                        state.accountEpoch,
                        state.capturedAt,
                        state.refreshExpiresAt,
                        state.ownerKey,
                        state.accountEpoch,
                        System.currentTimeMillis()
                )) {
                    return false;
                }
                return writeState(appContext, state);
            }
        };
        return AutoScanManager.runIfSessionBindingCurrent(
                appContext,
                state.ownerKey,
                state.accountEpoch,
                true,
                persistEphemeral
        );
    }

    /**
     * Compares by identity, so clearing an old snapshot leaves a newer capture in place.
     */
    private static void discardEphemeralIfSame(EphemeralState state) {
        if (state == null) return;
        synchronized (STORE_LOCK) {
            if (ephemeral == state) ephemeral = null;
        }
    }

    /**
     * Header-only form of refreshAuthorizationResult; an empty string stands for any result that
     * carries no header.
     */
    static String refreshAuthorization(Context context, boolean force, String ownerKey, long accountEpoch) {
        return refreshAuthorizationResult(context, force, ownerKey, accountEpoch).authorization;
    }

    static RefreshResult refreshAuthorizationResult(Context context, boolean force, String ownerKey, long accountEpoch) {
        // With no caller check, currency rests on the budget and the binding alone.
        return refreshAuthorizationResult(context, force, ownerKey, accountEpoch, () -> true);
    }

    static RefreshResult refreshAuthorizationResult(
            Context context,
            boolean force,
            String ownerKey,
            long accountEpoch,
            BooleanSupplier isCurrent
    ) {
        // The budget is closed on return, which cancels its timer; no timeout callback is
        // attached.
        try (RefreshBudget budget = new RefreshBudget(REFRESH_BUDGET_MS, null)) {
            return refreshAuthorizationResult(context, force, ownerKey, accountEpoch, isCurrent, budget);
        }
    }

    /**
     * Returns the existing header when one is present, the call is not forced and the header is
     * not near expiry. Otherwise it chooses the newest refresh state, rejects mismatched, retired
     * or expired material, and either leads a new exchange or waits on the one already running for
     * the same token. SESSION_LOST comes from a retired token, from missing refresh material with
     * no header, or from a server rejection.
     */
    static RefreshResult refreshAuthorizationResult(
            Context context,
            boolean force,
            String ownerKey,
            long accountEpoch,
            BooleanSupplier isCurrent,
            RefreshBudget budget
    ) {
        // Every later check uses this combined test, so an expired budget counts as no longer
        // current.
        BooleanSupplier active = () -> budget.active() && isCurrent(isCurrent);
        final Context appContext = context.getApplicationContext();
        // An empty header signals that the caller's context is gone, not that the session is.
        if (!isCurrent(active)) return RefreshResult.transientFailure("");
        String authorization = EjeAuthStore.authorizationHeader(appContext, ownerKey, accountEpoch);
        if (!AutoScanManager.sessionBindingMatchesSnapshot(appContext, ownerKey, accountEpoch, true)) {
            // The binding changed; do not refresh for it.
            return RefreshResult.transientFailure(authorization);
        }
        if (!force && !authorization.isEmpty()
                && !EjeAuthStore.expiresSoon(appContext, ownerKey, accountEpoch, ACCESS_LEEWAY_MS)) {
            return RefreshResult.cached(authorization);
        }
        StoredRead storedRead;
        synchronized (STORE_LOCK) {
            // Storage and the in-memory capture are read under one lock, so the comparison below
            // sees a consistent pair.
            storedRead = read(appContext);
            EphemeralState captured = ephemeral;
            // capturedAt serves as the version of the stored value; a missing field reads as 0.
            long storedVersion = storedRead.value.optLong("capturedAt", 0L);
            long now = System.currentTimeMillis();
            // A usable in-memory capture wins over stored state that is not newer.
            if (captured != null && isEphemeralCaptureUsable(
                    captured.ownerKey,
                    captured.accountEpoch,
                    captured.capturedAt,
                    captured.refreshExpiresAt,
                    ownerKey,
                    accountEpoch,
                    now
            ) && (storedRead.status != StoredReadStatus.PRESENT
                    || captured.capturedAt >= storedVersion)) {
                // Ties go to the capture: a stored capturedAt of 5,000 and a capture at 5,000 pick
                // the capture. A usable capture also replaces an absent, corrupt or failed read,
                // turning it into PRESENT.
                storedRead = StoredRead.present(stateValue(captured));
            }
        }
        if (storedRead.status == StoredReadStatus.TEMPORARY_FAILURE) {
            // A failed storage read does not prove the refresh token is gone.
            return RefreshResult.transientFailure(authorization);
        }
        JSONObject value = storedRead.value;
        // Absent or corrupt state yields an empty object whose owner is "", so for a non-empty
        // owner it always lands here. A non-empty header is then handed back as cached; otherwise
        // the session counts as lost.
        if (!ownerKey.equals(value.optString("ownerKey", "")) || accountEpoch != value.optLong("accountEpoch", 0L)) {
            return authorization.isEmpty() ? RefreshResult.sessionLost() : RefreshResult.cached(authorization);
        }
        EjeLogoutSession.load(appContext);
        // A stored token that fails sanitizing becomes empty and is treated as missing below.
        String refreshToken = sanitizeToken(value.optString("refreshToken", ""));
        if (EjeLogoutSession.retiredRefresh(ownerKey, accountEpoch, refreshToken, value.optString("sessionState"))) {
            return RefreshResult.sessionLost();
        }
        long refreshExpiresAt = value.optLong("refreshExpiresAt", 0L);
        if (refreshToken.isEmpty() || (refreshExpiresAt > 0L && refreshExpiresAt <= System.currentTimeMillis())) {
            // clearExpected removes the stored state only while it still belongs to this owner and
            // epoch and, for a non-empty token, still holds this token.
            clearExpected(appContext, ownerKey, accountEpoch, refreshToken, active);
            // Without a usable refresh token, fall back to the current access token if any.
            if (authorization.isEmpty()) return RefreshResult.sessionLost();
            return RefreshResult.cached(authorization);
        }
        // Storage access may have outlasted the budget or the caller's context.
        if (!isCurrent(active)) return RefreshResult.transientFailure("");

        RefreshFlight owned;
        boolean leader;
        synchronized (FLIGHT_LOCK) {
            RefreshFlight current = inFlight;
            // Flights are keyed by owner, epoch and the exact token, so a caller holding a rotated
            // token starts its own exchange instead of waiting on the old one.
            if (current != null && current.matches(ownerKey, accountEpoch, refreshToken)) {
                owned = current;
                leader = false;
            } else {
                owned = new RefreshFlight(ownerKey, accountEpoch, refreshToken);
                inFlight = owned;
                leader = true;
            }
        }
        // Followers never touch the network; they block until the leader completes or until their
        // own budget or currency ends.
        if (!leader) return owned.awaitResult(appContext, active, budget);

        // Default for the case where performRefresh throws, so that waiters still receive a
        // result.
        RefreshResult result = RefreshResult.transientFailure(authorization);
        try {
            result = performRefresh(
                    appContext,
                    ownerKey,
                    accountEpoch,
                    refreshToken,
                    refreshExpiresAt,
                    value,
                    authorization,
                    active,
                    budget
            );
            return result;
        } finally {
            // Waiters are released before the flight is unpublished. A caller arriving in between
            // joins the finished flight and gets its result without waiting.
            owned.complete(result);
            synchronized (FLIGHT_LOCK) {
                if (inFlight == owned) inFlight = null;
            }
        }
    }

    /**
     * Runs one refresh_token grant. Every exit on a stale binding or caller returns a transient
     * result with an empty header. Only an AUTHENTICATED response that survives the commit checks
     * updates the refresh state, the cookies and the stored header.
     */
    private static RefreshResult performRefresh(
            Context appContext,
            String ownerKey,
            long accountEpoch,
            String refreshToken,
            long refreshExpiresAt,
            JSONObject current,
            String fallbackAuthorization,
            BooleanSupplier isCurrent,
            RefreshBudget budget
    ) {
        HttpURLConnection connection = null;
        try {
            // Checked before any request material is built, so a stale caller opens no connection.
            if (!isCurrent(isCurrent)
                    || !AutoScanManager.sessionBindingMatchesSnapshot(appContext, ownerKey, accountEpoch, true)) {
                return RefreshResult.transientFailure("");
            }
            // The encoded form holds the refresh token; its byte length fixes the streamed body
            // size set below.
            byte[] body = formBody(refreshToken).getBytes(StandardCharsets.UTF_8);
            connection = (HttpURLConnection) new URL(ENDPOINT).openConnection();
            // Registers the connection with the budget so that expiry can disconnect it; a budget
            // already spent aborts the connection here.
            if (!budget.bind(connection)) return RefreshResult.transientFailure("");
            // A redirect is not followed, so a 3xx status reaches classifyRefreshResponse and
            // counts as transient.
            connection.setInstanceFollowRedirects(false);
            // Each timeout is 12 seconds, but the 30-second budget can cut the exchange shorter by
            // disconnecting.
            connection.setConnectTimeout(12000);
            connection.setReadTimeout(12000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            connection.setRequestProperty("Accept", "application/json, text/plain, */*");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            connection.setRequestProperty("User-Agent", CourtBrowserContext.userAgent(appContext));
            // Cookies from the WebView store for the endpoint go with the request; none are sent
            // when the store has none.
            String cookies = CookieManager.getInstance().getCookie(ENDPOINT);
            if (cookies != null && !cookies.trim().isEmpty()) {
                connection.setRequestProperty("Cookie", cookies);
            }
            // Check the binding again right before sending the request.
            if (!isCurrent(isCurrent)
                    || !AutoScanManager.sessionBindingMatchesSnapshot(appContext, ownerKey, accountEpoch, true)) {
                return RefreshResult.transientFailure("");
            }
            try (OutputStream stream = connection.getOutputStream()) {
                stream.write(body);
            }

            int code = connection.getResponseCode();
            // For 400 and above the error stream is read, so a rejection body is still consumed;
            // readLimited returns "" when that stream is null.
            InputStream input = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            // Throws InterruptedIOException when the budget or currency ends mid-read, which lands
            // in the catch below.
            String response = readLimited(input, budget, isCurrent);
            if (!isCurrent(isCurrent)
                    || !AutoScanManager.sessionBindingMatchesSnapshot(appContext, ownerKey, accountEpoch, true)) {
                // Discard the response of a request whose binding is no longer current.
                // Do not persist, import cookies, expose a Bearer value,
                // or reinterpret its status as a genuine session loss.
                return RefreshResult.transientFailure("");
            }
            CourtSessionPolicy.ResponseDisposition disposition =
                    classifyRefreshResponse(code, response);
            if (disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST) {
                // Removes the spent refresh state only if it still matches this token, then clears
                // the stored header tied to this binding while the binding holds.
                clearExpected(appContext, ownerKey, accountEpoch, refreshToken, isCurrent);
                // Clear the stored authorization only while the binding is still current.
                AutoScanManager.runIfSessionBindingCurrent(
                        appContext,
                        ownerKey,
                        accountEpoch,
                        true,
                        () -> {
                            if (!isCurrent(isCurrent)) return false;
                            EjeAuthStore.clearAuthorizationForBinding(
                                    ownerKey,
                                    accountEpoch,
                                    fallbackAuthorization
                            );
                            return true;
                        }
                );
                return RefreshResult.sessionLost();
            }
            // Covers 2xx bodies without an acceptable access token and every non-2xx status other
            // than 400, 401 and 403.
            if (disposition != CourtSessionPolicy.ResponseDisposition.AUTHENTICATED) {
                // Other responses keep the current authorization.
                return RefreshResult.transientFailure(fallbackAuthorization);
            }

            JSONObject token;
            try {
                token = new JSONObject(response);
            } catch (Exception parse) {
                return RefreshResult.transientFailure(fallbackAuthorization);
            }

            // Rebuilt as in classifyRefreshResponse, with the acceptability check repeated before
            // the header is used.
            String accessToken = sanitizeToken(token.optString("access_token", ""));
            String authorization = accessToken.isEmpty()
                    ? ""
                    : "Bearer " + accessToken;
            if (!EjeAuthStore.isAcceptableAuthorization(authorization)) {
                return RefreshResult.transientFailure(fallbackAuthorization);
            }

            String nextRefreshToken = sanitizeToken(token.optString("refresh_token", ""));
            // A response without a new refresh token keeps the spent one, so the same token stays
            // stored.
            if (nextRefreshToken.isEmpty()) nextRefreshToken = refreshToken;
            // A refresh_expires_in of 1,800 gives now plus 1,800,000 ms; a missing, zero, negative
            // or over-one-year value keeps the previous expiry.
            long nextRefreshExpiresAt = secondsFromNow(token.optLong("refresh_expires_in", 0L));
            if (nextRefreshExpiresAt <= 0L) nextRefreshExpiresAt = refreshExpiresAt;
            // The response's session_state wins; without it the stored value is kept. Either one
            // is emptied by safeSessionState if it is too long or spans lines.
            String sessionState = safeSessionState(token.optString("session_state", current.optString("sessionState", "")));

            EphemeralState next = new EphemeralState(
                    ownerKey,
                    accountEpoch,
                    nextRefreshToken,
                    nextRefreshExpiresAt,
                    sessionState,
                    System.currentTimeMillis()
            );
            // connection is reassigned above, so the lambda needs this final copy.
            HttpURLConnection completedRequest = connection;
            // Commit the refreshed state only while the session binding is current.
            boolean committed = AutoScanManager.runIfSessionBindingCurrent(
                    appContext,
                    ownerKey,
                    accountEpoch,
                    true,
                    () -> {
                        // Currency is rechecked both before and after taking STORE_LOCK, since
                        // waiting for the lock may outlast the budget.
                        if (!isCurrent(isCurrent)) return false;
                        synchronized (STORE_LOCK) {
                            if (!isCurrent(isCurrent)) return false;
                            // Storage is read again because another thread may have stored a
                            // different token since this exchange started.
                            StoredRead currentStored = read(appContext);
                            JSONObject currentValue = currentStored.value;
                            // Advancing the disk copy requires it to still hold exactly the spent
                            // token for this binding, with a compatible session state; if anything
                            // replaced it, this response is dropped.
                            boolean persistedCanAdvance = currentStored.status == StoredReadStatus.PRESENT
                                    && ownerKey.equals(currentValue.optString("ownerKey", ""))
                                    && accountEpoch == currentValue.optLong("accountEpoch", 0L)
                                    && refreshToken.equals(currentValue.optString("refreshToken", ""))
                                    && sessionMatches(current, currentValue);
                            // When storage could not be read, advance only if no other
                            // refresh token for this binding is held in memory.
                            boolean capturedCanAdvance = currentStored.status
                                            == StoredReadStatus.TEMPORARY_FAILURE
                                    && (ephemeral == null
                                    || (ephemeral.ownerKey.equals(ownerKey)
                                    && ephemeral.accountEpoch == accountEpoch
                                    && ephemeral.refreshToken.equals(refreshToken)));
                            // Neither path applies, as when storage now holds a different token,
                            // so the new tokens are discarded and nothing is published.
                            if (!persistedCanAdvance && !capturedCanAdvance) return false;
                            // A logout recorded for either the old or the new refresh
                            // material discards this response.
                            if (EjeLogoutSession.retiredRefresh(
                                    ownerKey,
                                    accountEpoch,
                                    refreshToken,
                                    current.optString("sessionState")
                            ) || EjeLogoutSession.retiredRefresh(
                                    ownerKey,
                                    accountEpoch,
                                    next.refreshToken,
                                    next.sessionState
                            )) {
                                return false;
                            }
                            if (!isCurrent(isCurrent)) return false;
                            // Publish in memory first; the disk write may fail.
                            ephemeral = next;
                            // The disk write runs only on the persisted path, and its failure is
                            // ignored; after a failed read only memory advances.
                            if (persistedCanAdvance) writeState(appContext, next);
                            if (!isCurrent(isCurrent)) return false;
                            // Cookies are imported only after every commit check has passed, so a
                            // dropped response leaves the cookie store untouched.
                            importResponseCookies(completedRequest);
                            return EjeAuthStore.captureAuthorizationForBinding(
                                    ownerKey,
                                    accountEpoch,
                                    authorization
                            );
                        }
                    }
            );
            // Not committed means the new tokens were not recorded, so no header is exposed.
            if (!committed) return RefreshResult.transientFailure("");
            // Returns the header read back from EjeAuthStore, falling back to the one built here
            // when that read comes back empty.
            String stored = EjeAuthStore.authorizationHeader(appContext, ownerKey, accountEpoch);
            return RefreshResult.authenticated(stored.isEmpty() ? authorization : stored);
        } catch (Exception ignored) {
            // Any exception ends here, including a timeout, a budget disconnect or readLimited's
            // InterruptedIOException. A caller that is still current receives the stored header as
            // a transient result.
            if (!isCurrent(isCurrent)
                    || !AutoScanManager.sessionBindingMatchesSnapshot(
                    appContext,
                    ownerKey,
                    accountEpoch,
                    true
            )) {
                return RefreshResult.transientFailure("");
            }
            String stored = EjeAuthStore.authorizationHeader(appContext, ownerKey, accountEpoch);
            return RefreshResult.transientFailure(stored);
        } finally {
            if (connection != null) {
                // Detached first, so a later budget expiry cannot queue a second disconnect of
                // this connection.
                budget.detach(connection);
                connection.disconnect();
            }
        }
    }


    /**
     * A null supplier, or one that throws, counts as not current, so a failing check stops the
     * refresh.
     */
    private static boolean isCurrent(BooleanSupplier isCurrent) {
        try {
            return isCurrent != null && isCurrent.getAsBoolean();
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Applies an observed logout. It calls EjeAuthStore.retireObservedSession, persists the logout
     * records when they need it, and erases the in-memory and stored refresh state that the logout
     * matches. A null session returns true without doing anything; otherwise the result is
     * whatever runIfSessionBindingCurrent reports for an action that returns the ambiguity flag.
     */
    static boolean observedLogout(Context context, EjeLogoutSession session) {
        if (session == null) return true;
        final Context appContext = context.getApplicationContext();
        AutoScanManager.SessionBindingAction retire = () -> {
            synchronized (STORE_LOCK) {
                EjeLogoutSession.load(appContext);
                boolean ambiguity = EjeAuthStore.retireObservedSession(session);
                if (EjeLogoutSession.needsPersistence()) {
                    EjeLogoutSession.persist(appContext);
                }
                EphemeralState captured = ephemeral;
                // Only a capture for the same owner and epoch whose token and session state the
                // logout matches is dropped; other captures stay.
                if (captured != null
                        && session.owner.equals(captured.ownerKey)
                        && session.epoch == captured.accountEpoch
                        && session.matchesRefresh(captured.refreshToken, captured.sessionState)) {
                    ephemeral = null;
                }
                JSONObject stored = read(appContext).value;
                // The epoch default of -1 keeps an absent or corrupt stored value from matching a
                // session with epoch 0.
                if (session.owner.equals(stored.optString("ownerKey"))
                        && session.epoch == stored.optLong("accountEpoch", -1L)
                        && session.matchesRefresh(
                        stored.optString("refreshToken"),
                        stored.optString("sessionState")
                )) {
                    SecureStorePlugin.removeValue(appContext, KEY);
                }
                return ambiguity;
            }
        };
        // Retire the logged-out refresh material only while its binding is current.
        return AutoScanManager.runIfSessionBindingCurrent(
                appContext,
                session.owner,
                session.epoch,
                false,
                retire
        );
    }

    /**
     * Drops the in-memory capture and the stored value unconditionally, and returns whether
     * storage reported a removal.
     */
    static boolean clear(Context context) {
        boolean removed;
        synchronized (STORE_LOCK) {
            ephemeral = null;
            removed = SecureStorePlugin.removeValue(context.getApplicationContext(), KEY);
        }
        return removed;
    }

    /**
     * Trims, then accepts only a non-empty string of at most 16,384 characters drawn from letters,
     * digits and . _ ~ + / = -. Example: " abc.def " yields "abc.def"; "abc def" or null yields
     * "".
     */
    static String sanitizeToken(String value) {
        String token = value == null ? "" : value.trim();
        if (token.isEmpty()
                || token.length() > MAX_TOKEN_LENGTH
                || token.indexOf('\r') >= 0
                || token.indexOf('\n') >= 0
                || !token.matches("[A-Za-z0-9._~+\\/=\\-]+")) {
            return "";
        }
        return token;
    }

    /**
     * Converts a lifetime in seconds into an absolute wall-clock time in milliseconds. Zero,
     * negative values and values above 31,536,000 (365 days) return 0, meaning unknown. Example:
     * 300 at now = 1,000,000 gives 1,300,000.
     */
    static long secondsFromNow(long seconds) {
        if (seconds <= 0L || seconds > 31_536_000L) return 0L;
        long now = System.currentTimeMillis();
        // Guards the multiplication and addition below against long overflow.
        if (seconds > (Long.MAX_VALUE - now) / 1000L) return 0L;
        return now + seconds * 1000L;
    }

    /**
     * Maps an HTTP status and body to a disposition. 400, 401 and 403 mean the session is lost,
     * any other non-2xx status is transient, and a 2xx is AUTHENTICATED only if its JSON carries
     * an access token that sanitizes and passes EjeAuthStore.isAcceptableAuthorization. Example:
     * 200 with {"error":"x"} is transient, and so is 500.
     */
    static CourtSessionPolicy.ResponseDisposition classifyRefreshResponse(int statusCode, String response) {
        if (statusCode == HttpURLConnection.HTTP_BAD_REQUEST
                || statusCode == HttpURLConnection.HTTP_UNAUTHORIZED
                || statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
            // Only explicit rejection statuses count as a lost session; every other
            // non-success status is treated as transient.
            return CourtSessionPolicy.ResponseDisposition.SESSION_LOST;
        }
        if (statusCode < 200 || statusCode >= 300) {
            return CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
        }
        try {
            // A null body parses as "", which throws and lands in the transient branch.
            JSONObject token = new JSONObject(response == null ? "" : response);
            String accessToken = sanitizeToken(token.optString("access_token", ""));
            String authorization = accessToken.isEmpty() ? "" : "Bearer " + accessToken;
            return EjeAuthStore.isAcceptableAuthorization(authorization)
                    ? CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                    : CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
        } catch (Exception ignored) {
            return CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
        }
    }

    /**
     * ABSENT and CORRUPT both carry an empty object; callers single out only PRESENT and
     * TEMPORARY_FAILURE.
     */
    private enum StoredReadStatus {
        PRESENT,
        ABSENT,
        CORRUPT,
        TEMPORARY_FAILURE
    }

    /**
     * Every caller holds STORE_LOCK, so the removal of a corrupt value below cannot race a
     * concurrent write.
     */
    private static StoredRead read(Context context) {
        String saved;
        try {
            saved = SecureStorePlugin.readValue(context, KEY);
        } catch (Exception error) {
            // A read error is reported separately from absent or corrupt data.
            return StoredRead.temporaryFailure();
        }
        // Null or empty stored text counts as absent, not corrupt.
        if (saved == null || saved.isEmpty()) return StoredRead.absent();
        try {
            return StoredRead.present(new JSONObject(saved));
        } catch (Exception ignored) {
            // An unparseable value is removed, so later reads report ABSENT instead of failing to
            // parse again.
            if (shouldRemoveStoredValueAfterRead(true, false)) {
                SecureStorePlugin.removeValue(context, KEY);
            }
            return StoredRead.corrupt();
        }
    }

    /**
     * Removes the stored refresh state for owner and epoch inside the binding action. An empty or
     * null token acts as a wildcard, while a non-empty one must equal the stored token. The
     * removal is refused outright if memory holds a different token for the same binding, and its
     * result is not reported.
     */
    private static void clearExpected(
            Context context,
            String ownerKey,
            long accountEpoch,
            String refreshToken,
            BooleanSupplier isCurrent
    ) {
        AutoScanManager.SessionBindingAction clear = () -> {
            if (!isCurrent(isCurrent)) return false;
            synchronized (STORE_LOCK) {
                if (!isCurrent(isCurrent)) return false;
                // A known older refresh token must not erase a different token
                // already captured in memory for the same binding.
                EphemeralState captured = ephemeral;
                if (captured != null
                        && captured.ownerKey.equals(ownerKey)
                        && captured.accountEpoch == accountEpoch
                        && refreshToken != null && !refreshToken.isEmpty()
                        && !refreshToken.equals(captured.refreshToken)) {
                    return false;
                }
                StoredRead storedRead = read(context);
                JSONObject stored = storedRead.value;
                boolean expectedStored = storedRead.status == StoredReadStatus.PRESENT
                        && ownerKey.equals(stored.optString("ownerKey", ""))
                        && accountEpoch == stored.optLong("accountEpoch", 0L)
                        && (refreshToken == null || refreshToken.isEmpty()
                        || refreshToken.equals(stored.optString("refreshToken", "")));
                if (!expectedStored) return false;
                // When the stored value qualifies, the in-memory capture is cleared along with it.
                ephemeral = null;
                return SecureStorePlugin.removeValue(context.getApplicationContext(), KEY);
            }
        };
        AutoScanManager.runIfSessionBindingCurrent(
                context,
                ownerKey,
                accountEpoch,
                true,
                clear
        );
    }

    /**
     * Returns false instead of throwing when the secure store write fails.
     */
    private static boolean writeState(Context context, EphemeralState state) {
        if (state == null) return false;
        try {
            SecureStorePlugin.writeValue(context, KEY, stateValue(state).toString());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Serializes a capture under the field names read back by read, observedLogout and the commit
     * check; a null state gives an empty object. version is written but not read in this class.
     */
    private static JSONObject stateValue(EphemeralState state) {
        JSONObject value = new JSONObject();
        if (state == null) return value;
        try {
            value.put("version", 2);
            value.put("ownerKey", state.ownerKey);
            value.put("accountEpoch", state.accountEpoch);
            value.put("refreshToken", state.refreshToken);
            value.put("refreshExpiresAt", state.refreshExpiresAt);
            value.put("sessionState", state.sessionState);
            value.put("capturedAt", state.capturedAt);
        } catch (Exception ignored) {
        }
        return value;
    }

    /**
     * Both values pass through safeSessionState first, so one over 512 characters counts as empty.
     * Example: "abc" against "" matches, but "abc" against "xyz" does not.
     */
    private static boolean sessionMatches(JSONObject refreshRequestSource, JSONObject current) {
        String requestSession = safeSessionState(refreshRequestSource == null ? "" : refreshRequestSource.optString("sessionState", ""));
        String storedSession = safeSessionState(current == null ? "" : current.optString("sessionState", ""));
        // An empty session state on either side is compatible; two different
        // non-empty values are not.
        return requestSession.isEmpty() || storedSession.isEmpty() || requestSession.equals(storedSession);
    }

    /**
     * Stores each non-blank Set-Cookie value, matched case-insensitively, under ENDPOINT in the
     * WebView cookie store, then flushes the store. The header map includes the status line under
     * a null key, which is skipped.
     */
    private static void importResponseCookies(HttpURLConnection connection) {
        Map<String, List<String>> headers = connection == null ? null : connection.getHeaderFields();
        if (headers == null) return;
        CookieManager cookieManager = CookieManager.getInstance();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            if (header.getKey() == null || !"set-cookie".equalsIgnoreCase(header.getKey())) continue;
            List<String> values = header.getValue();
            if (values == null) continue;
            for (String cookie : values) {
                if (cookie == null || cookie.trim().isEmpty()) continue;
                cookieManager.setCookie(ENDPOINT, cookie);
            }
        }
        cookieManager.flush();
    }

    /**
     * Builds the refresh_token grant with both values URL-encoded as UTF-8; the token has already
     * passed sanitizeToken.
     */
    private static String formBody(String refreshToken) throws Exception {
        return "grant_type=refresh_token"
                + "&refresh_token=" + URLEncoder.encode(refreshToken, StandardCharsets.UTF_8.name())
                + "&client_id=" + URLEncoder.encode(CLIENT_ID, StandardCharsets.UTF_8.name());
    }

    /**
     * Reads at most 65,536 bytes, in chunks of up to 2,048, and closes the stream afterwards. A
     * longer body is cut at the limit without error, so the truncated JSON then fails to parse and
     * counts as transient. Example: a 70,000-byte body yields its first 65,536 bytes.
     */
    private static String readLimited(
            InputStream input,
            RefreshBudget budget,
            BooleanSupplier isCurrent
    ) throws Exception {
        if (input == null) return "";
        try (InputStream source = input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[2048];
            int total = 0;
            int read;
            while (total < 65536 && (read = source.read(buffer, 0, Math.min(buffer.length, 65536 - total))) >= 0) {
                // Checked after each chunk, so a read that stalls is ended by the budget's
                // disconnect rather than by this test.
                if (!budget.active() || !isCurrent(isCurrent)) {
                    // Do not validate or expose a response cut short by the budget.
                    throw new InterruptedIOException("eje_refresh_expired");
                }
                output.write(buffer, 0, read);
                total += read;
            }
            return output.toString(StandardCharsets.UTF_8.name());
        }
    }

    /**
     * Returns the trimmed value, or "" if it exceeds 512 characters or contains a line break.
     */
    private static String safeSessionState(String value) {
        String state = value == null ? "" : value.trim();
        return state.length() <= 512 && state.indexOf('\r') < 0 && state.indexOf('\n') < 0 ? state : "";
    }

    /**
     * Example: (true, false) gives true, while a failed read (false, anything) or a parsed value
     * (true, true) gives false.
     */
    static boolean shouldRemoveStoredValueAfterRead(boolean readSucceeded, boolean parsedSuccessfully) {
        // Only a value that was read but could not be parsed is removed.
        return readSucceeded && !parsedSuccessfully;
    }

    private static final class StoredRead {
        final StoredReadStatus status;
        final JSONObject value;

        private StoredRead(StoredReadStatus status, JSONObject value) {
            this.status = status;
            // value is never null, so callers may call the opt methods without checking status
            // first.
            this.value = value == null ? new JSONObject() : value;
        }

        static StoredRead present(JSONObject value) {
            return new StoredRead(StoredReadStatus.PRESENT, value);
        }

        static StoredRead absent() {
            return new StoredRead(StoredReadStatus.ABSENT, null);
        }

        static StoredRead corrupt() {
            return new StoredRead(StoredReadStatus.CORRUPT, null);
        }

        static StoredRead temporaryFailure() {
            return new StoredRead(StoredReadStatus.TEMPORARY_FAILURE, null);
        }
    }

    /**
     * Immutable snapshot of one capture; the store compares snapshots by identity to tell whether
     * ephemeral was replaced.
     */
    static final class EphemeralState {
        final String ownerKey;
        final long accountEpoch;
        final String refreshToken;
        final long refreshExpiresAt;
        final String sessionState;
        final long capturedAt;

        EphemeralState(
                String ownerKey,
                long accountEpoch,
                String refreshToken,
                long refreshExpiresAt,
                String sessionState,
                long capturedAt
        ) {
            this.ownerKey = ownerKey;
            this.accountEpoch = accountEpoch;
            this.refreshToken = refreshToken;
            this.refreshExpiresAt = refreshExpiresAt;
            this.sessionState = sessionState;
            this.capturedAt = capturedAt;
        }
    }

    /**
     * Outcome handed to callers: a disposition plus a header that is never null. cached is also
     * AUTHENTICATED but sets localAccessOnly, and every shown use of cached returns an existing
     * header without any token exchange.
     */
    static final class RefreshResult {
        final CourtSessionPolicy.ResponseDisposition disposition;
        final boolean localAccessOnly;
        final String authorization;

        private RefreshResult(
                CourtSessionPolicy.ResponseDisposition disposition,
                String authorization,
                boolean localAccessOnly
        ) {
            this.localAccessOnly = localAccessOnly;
            // A null disposition is treated as transient.
            this.disposition = disposition == null
                    ? CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                    : disposition;
            this.authorization = authorization == null ? "" : authorization;
        }

        static RefreshResult authenticated(String authorization) {
            return new RefreshResult(
                    CourtSessionPolicy.ResponseDisposition.AUTHENTICATED,
                    authorization,
                    false
            );
        }

        static RefreshResult cached(String authorization) {
            return new RefreshResult(
                    CourtSessionPolicy.ResponseDisposition.AUTHENTICATED,
                    authorization,
                    true
            );
        }

        static RefreshResult sessionLost() {
            return new RefreshResult(
                    CourtSessionPolicy.ResponseDisposition.SESSION_LOST,
                    "",
                    false
            );
        }

        static RefreshResult transientFailure(String authorization) {
            return new RefreshResult(
                    CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE,
                    authorization,
                    false
            );
        }
    }

    /**
     * One token exchange shared by every caller that presents the same owner, epoch and refresh
     * token. The leader completes it once, in its finally block, and followers read the result.
     */
    private static final class RefreshFlight {
        final String ownerKey;
        final long accountEpoch;
        final String refreshToken;
        final CountDownLatch completed = new CountDownLatch(1);
        /**
         * Volatile so that followers read the leader's result; it stays a transient failure with
         * an empty header until complete runs.
         */
        volatile RefreshResult result = RefreshResult.transientFailure("");

        RefreshFlight(String ownerKey, long accountEpoch, String refreshToken) {
            this.ownerKey = ownerKey;
            this.accountEpoch = accountEpoch;
            this.refreshToken = refreshToken;
        }

        boolean matches(String owner, long epoch, String token) {
            return ownerKey.equals(owner) && accountEpoch == epoch && refreshToken.equals(token);
        }

        void complete(RefreshResult value) {
            // Written before the countdown, so a follower released by the latch sees this result.
            result = value == null ? RefreshResult.transientFailure("") : value;
            completed.countDown();
        }

        /**
         * Waits for the leader within the follower's own budget, then rechecks the binding. A
         * leader result that is transient with no header is replaced by the follower's own stored
         * header.
         */
        RefreshResult awaitResult(
                Context context,
                BooleanSupplier isCurrent,
                RefreshBudget budget
        ) {
            try {
                // Wait in short slices so the caller's budget and currency checks
                // are re-evaluated while the leading refresh is running.
                while (completed.getCount() > 0L) {
                    if (!budget.active() || !EjeRefreshStore.isCurrent(isCurrent)) {
                        return RefreshResult.transientFailure("");
                    }
                    // Waits at most 100 ms and at least 1 ms per slice. With 40 ms left the slice
                    // is 40 ms, and once no time is left the next active check ends the wait.
                    long slice = Math.max(1L, Math.min(100L, budget.remainingMs()));
                    if (completed.await(slice, TimeUnit.MILLISECONDS)) break;
                }
            } catch (InterruptedException interrupted) {
                // Restores the interrupt flag for the caller.
                Thread.currentThread().interrupt();
                return RefreshResult.transientFailure(EjeRefreshStore.isCurrent(isCurrent)
                        ? EjeAuthStore.authorizationHeader(context, ownerKey, accountEpoch)
                        : "");
            }
            // The leader's result is not handed over once this caller's binding or context has
            // changed.
            if (!EjeRefreshStore.isCurrent(isCurrent)
                    || !AutoScanManager.sessionBindingMatchesSnapshot(context, ownerKey, accountEpoch, true)) {
                return RefreshResult.transientFailure("");
            }
            RefreshResult shared = result;
            if (shared.disposition == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                    && shared.authorization.isEmpty()) {
                return RefreshResult.transientFailure(
                        EjeAuthStore.authorizationHeader(context, ownerKey, accountEpoch)
                );
            }
            return shared;
        }
    }

    /** Deadline and lifecycle guard for one refresh operation. */
    static final class RefreshBudget implements AutoCloseable {
        /**
         * The deadline is on the elapsed-realtime clock, so wall-clock changes do not move it.
         */
        private final long deadline;
        /**
         * Any of these three flags makes active false; expire does nothing once the budget is
         * closed or canceled.
         */
        private final AtomicBoolean canceled = new AtomicBoolean();
        private final AtomicBoolean expired = new AtomicBoolean();
        private final AtomicBoolean closed = new AtomicBoolean();
        /**
         * The connection currently exposed to expiry and cancel; it is taken and cleared
         * atomically when aborted.
         */
        private final AtomicReference<HttpURLConnection> connection = new AtomicReference<>();
        private final ScheduledFuture<?> timer;
        private final Runnable onTimeout;

        RefreshBudget(long timeoutMillis, Runnable onTimeout) {
            // The timeout is clamped to between 1 ms and REFRESH_BUDGET_MS: 45,000 becomes 30,000
            // and 0 becomes 1.
            long normalized = Math.max(1L, Math.min(REFRESH_BUDGET_MS, timeoutMillis));
            this.deadline = SystemClock.elapsedRealtime() + normalized;
            this.onTimeout = onTimeout;
            // Expiry is scheduled on the shared deadline executor.
            this.timer = DEADLINES.schedule(
                    this::expire,
                    normalized,
                    TimeUnit.MILLISECONDS
            );
        }

        long remainingMs() {
            return Math.max(0L, deadline - SystemClock.elapsedRealtime());
        }

        /**
         * Unlike active, this ignores close and cancel and never triggers expire.
         */
        boolean timedOut() {
            return expired.get() || remainingMs() == 0L;
        }

        boolean active() {
            if (closed.get() || canceled.get() || expired.get()) return false;
            // Handles a deadline that passed before the timer ran by firing the same expiry path.
            if (remainingMs() == 0L) {
                expire();
                return false;
            }
            return true;
        }

        private void expire() {
            // compareAndSet runs the abort and the onTimeout callback at most once, whether the
            // timer or active got there first.
            if (closed.get() || canceled.get() || !expired.compareAndSet(false, true)) return;
            abortConnection();
            if (onTimeout != null) onTimeout.run();
        }

        /**
         * Binds the connection only while the budget is active. The second check catches an expiry
         * that fired between the first check and the set, when expire found no connection to
         * abort.
         */
        boolean bind(HttpURLConnection value) {
            if (!active()) {
                abort(value);
                return false;
            }
            connection.set(value);
            if (!active()) {
                abortConnection();
                return false;
            }
            return true;
        }

        void detach(HttpURLConnection value) {
            // Clears only if still bound to this connection, leaving a later binding in place.
            connection.compareAndSet(value, null);
        }

        /**
         * Marks the budget canceled, removes its timer without interrupting an expire already
         * running, and disconnects any bound connection.
         */
        void cancel() {
            canceled.set(true);
            // Only this operation's wakeup is removed from the shared timer.
            timer.cancel(false);
            abortConnection();
        }

        private void abortConnection() {
            abort(connection.getAndSet(null));
        }

        private static void abort(HttpURLConnection value) {
            if (value == null) return;
            try {
                // Disconnect off the calling thread.
                ABORTS.execute(() -> {
                    try {
                        value.disconnect();
                    } catch (RuntimeException ignored) {
                    }
                });
            } catch (RuntimeException ignored) {
            }
        }

        /**
         * Stops the budget and its timer but leaves a bound connection alone; afterwards expire
         * does nothing and active returns false.
         */
        @Override
        public void close() {
            closed.set(true);
            timer.cancel(false);
        }
    }
}
