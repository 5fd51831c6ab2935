/*
 * Runs a one-shot hidden WebView check of whether a court portal session ("pjn" or "mev") is still
 * signed in, blocking the calling background thread until it yields a CourtSessionPolicy
 * disposition. probe validates its inputs, posts ProbeSession.start to the main looper and waits
 * on a latch. ProbeSession then loads the target, vets every main-frame navigation, and inspects
 * the rendered DOM through evaluateJavascript until CourtSessionPolicy gives a conclusive answer
 * or a watchdog fires. Mutable session state is touched only on the main thread; the result and
 * the stale-binding flag are volatile so the waiting thread can read them. A null return means
 * missing inputs, a failed post, or an owner/epoch binding that lapsed during the check.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Runs an isolated WebView verification and returns a conservative
 * classification. The page's own DOM text is inspected only in memory.
 */
final class CourtSessionWebViewProbe {
    /**
     * Watchdog budget: start posts forceTimeout this long after setup, and probe's first wait adds
     * AWAIT_CLEANUP_MS to it, giving 22,500 ms.
     */
    private static final long TOTAL_TIMEOUT_MS = 20_000L;
    /**
     * Used twice: once added to the first wait and once alone for the post-timeout wait, so a
     * caller can block for about 20,000 + 2,500 + 2,500 = 25,000 ms in all.
     */
    private static final long AWAIT_CLEANUP_MS = 2_500L;
    /**
     * Delay between onPageFinished and the first inspection of that navigation.
     */
    private static final long PAGE_SETTLE_MS = 180L;
    /**
     * Retry interval both for inconclusive classifications and while an MEV human-verification
     * gate is showing.
     */
    private static final long INSPECTION_POLL_MS = 400L;
    /**
     * Interval at which watchBinding rechecks the binding while the session runs.
     */
    private static final long BINDING_POLL_MS = 250L;
    /**
     * Budget counted from the first time an MEV verification gate is seen; a gate first seen at
     * t=1,000 fails the probe at the first poll at or after t=13,000.
     */
    private static final long MEV_GATE_TIMEOUT_MS = 12_000L;
    /**
     * Because the check is inconclusivePolls++ < 5, counts 0 to 4 reschedule, so the sixth
     * inconclusive result on one navigation finishes INCONCLUSIVE.
     */
    private static final int MAX_INCONCLUSIVE_POLLS = 5;

    /**
     * Caller-supplied liveness check; a throwing implementation is read as not current by
     * safeCurrent.
     */
    interface BindingGuard {
        boolean isCurrent();
    }

    /**
     * Static entry point only.
     */
    private CourtSessionWebViewProbe() {
    }

    /**
     * Blocking call that must run off the main looper. Every early exit closes the ticket itself,
     * because only a started ProbeSession closes it in finish.
     */
    static CourtSessionPolicy.ResponseDisposition probe(
            Context context,
            String source,
            String target,
            String expectedOwner,
            long expectedEpoch,
            BindingGuard guard,
            CourtSessionProbeLifetime.Ticket probeTicket) {
        // With no ticket there is nothing to close, so the call returns at once.
        if (probeTicket == null) return null;
        if (context == null || guard == null
                || !bindingCurrent(context, expectedOwner, expectedEpoch, guard)) {
            probeTicket.close();
            return null;
        }
        // Only these two sources have classification rules; anything else is reported as
        // inconclusive rather than as a failure.
        if (!"pjn".equals(source) && !"mev".equals(source)) {
            probeTicket.close();
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        }
        // The initial target passes the same source check that later redirects and page URLs must
        // pass.
        if (!CourtSessionPolicy.isTrustedNavigationForSource(source, target)) {
            probeTicket.close();
            return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // The synchronous verifier must never be called from the WebView thread;
            // otherwise callbacks and latch wait would deadlock.
            probeTicket.close();
            return CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
        }

        // A fresh Handler is used so that finish can clear every callback it posted without
        // touching other main-thread work.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        ProbeSession session = new ProbeSession(
                context.getApplicationContext(), source, target, expectedOwner,
                expectedEpoch, guard, mainHandler, probeTicket);
        // post fails when the main looper is exiting; start then never runs, so the ticket must be
        // closed here.
        if (!mainHandler.post(session::start)) {
            probeTicket.close();
            return null;
        }

        // The internal watchdog is 20 seconds. Give the WebView thread a small
        // extra window to cancel and destroy it before forcing a timeout.
        boolean completed;
        try {
            completed = session.await(TOTAL_TIMEOUT_MS + AWAIT_CLEANUP_MS);
        } catch (InterruptedException consumed) {
            Thread.currentThread().interrupt();
            completed = false;
        }
        if (!completed) {
            // Cancel the ticket before posting the forced timeout to the WebView thread.
            probeTicket.cancel();
            // finish is guarded by compareAndSet, so this does nothing if the session completed
            // between the failed wait and this post.
            mainHandler.post(session::forceTimeout);
            try {
                // The result of this second wait is ignored; if the session still has not
                // finished, result() is null and becomes TRANSIENT_FAILURE below.
                session.await(AWAIT_CLEANUP_MS);
            } catch (InterruptedException consumed) {
                Thread.currentThread().interrupt();
            }
        }
        // The binding is checked again after waiting, so even a conclusive disposition is
        // discarded as null when the owner or epoch moved on.
        if (!bindingCurrent(context, expectedOwner, expectedEpoch, guard)
                || session.bindingChanged()) return null;
        CourtSessionPolicy.ResponseDisposition disposition = session.result();
        // A null disposition here means the session never finished, for example when both waits
        // expired.
        return disposition != null ? disposition
                : CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE;
    }

    /**
     * A null guard or one that throws counts as not current, so guard failures end the probe
     * instead of propagating.
     */
    private static boolean safeCurrent(BindingGuard guard) {
        if (guard == null) return false;
        try {
            return guard.isCurrent();
        } catch (RuntimeException ex) {
            return false;
        }
    }

    /**
     * Both the caller's guard and AutoScanManager's stored owner/epoch snapshot must agree for the
     * binding to hold.
     */
    private static boolean bindingCurrent(
            Context context, String expectedOwner, long expectedEpoch, BindingGuard guard) {
        return safeCurrent(guard)
                && AutoScanManager.sessionBindingMatchesSnapshot(
                context.getApplicationContext(), expectedOwner, expectedEpoch, true);
    }

    /**
     * State for one probe run. Fields that are neither volatile nor atomic are read and written
     * only on the main thread, through handler posts and WebView callbacks.
     */
    private static final class ProbeSession {
        private final Context context;
        private final String source;
        private final String target;
        private final String expectedOwner;
        private final long expectedEpoch;
        private final BindingGuard guard;
        private final Handler handler;
        private final CourtSessionProbeLifetime.Ticket ticket;
        /**
         * Counted down exactly once, at the end of finish, which releases probe's await.
         */
        private final CountDownLatch done = new CountDownLatch(1);
        /**
         * The single gate that lets only the first finish call record a result and tear down.
         */
        private final AtomicBoolean finished = new AtomicBoolean(false);
        /**
         * Volatile because the waiting caller thread reads it through result().
         */
        private volatile CourtSessionPolicy.ResponseDisposition disposition;
        private volatile boolean staleBinding;
        private WebView webView;
        private CourtLoginDocumentReady documentReady;
        private volatile CourtResourceMetrics.Scope resourceMetrics;
        /**
         * Incremented on each onPageStarted; scheduled inspections and JavaScript callbacks
         * carrying an older value are dropped.
         */
        private int navigationEpoch;
        private int inconclusivePolls;
        private boolean pageFinished;
        /**
         * Blocks overlapping evaluateJavascript calls; it is cleared by the callback, by
         * onPageStarted, or when evaluation throws.
         */
        private boolean inspectionInFlight;
        /**
         * Zero means no MEV gate is currently being timed.
         */
        private long mevGateDeadlineAt;

        ProbeSession(Context context, String source, String target,
                     String expectedOwner, long expectedEpoch, BindingGuard guard,
                     Handler handler, CourtSessionProbeLifetime.Ticket ticket) {
            this.context = context;
            this.source = source;
            this.target = target;
            this.expectedOwner = expectedOwner;
            this.expectedEpoch = expectedEpoch;
            this.guard = guard;
            this.handler = handler;
            this.ticket = ticket;
        }

        boolean await(long timeoutMs) throws InterruptedException {
            // Clamped to at least 1 ms, so a zero or negative timeout still waits briefly instead
            // of returning immediately.
            return done.await(Math.max(1L, timeoutMs), TimeUnit.MILLISECONDS);
        }

        CourtSessionPolicy.ResponseDisposition result() {
            return disposition;
        }

        boolean bindingChanged() {
            return staleBinding;
        }

        /**
         * Creates the isolated WebView, installs its watchdogs and loads the target.
         */
        void start() {
            // Checked before any WebView or metrics scope exists, so a stale binding costs nothing
            // to unwind.
            if (!bindingCurrent()) {
                finishForBindingChange();
                return;
            }
            try {
                // Metrics for this session; mobile data use depends on the user's preference.
                resourceMetrics = CourtResourceMetrics.start(context, "session",
                        () -> bindingCurrent() && CourtSessionPreferences.allowMobileData(context));
                // JavaScript is required for the DOM inspection. CookieManager is process-wide, so
                // this WebView sends and receives the same cookies as the app's other WebViews.
                webView = new WebView(context);
                WebSettings settings = webView.getSettings();
                settings.setJavaScriptEnabled(true);
                settings.setDomStorageEnabled(true);
                settings.setDatabaseEnabled(true);
                settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
                settings.setAllowFileAccess(false);
                settings.setAllowContentAccess(false);
                settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
                settings.setSupportMultipleWindows(false);
                settings.setJavaScriptCanOpenWindowsAutomatically(false);
                settings.setUserAgentString(CourtBrowserContext.userAgent(context));
                if (Build.VERSION.SDK_INT >= 26) {
                    settings.setSafeBrowsingEnabled(true);
                }
                CookieManager cookies = CookieManager.getInstance();
                cookies.setAcceptCookie(true);
                cookies.setAcceptThirdPartyCookies(webView, true);
                webView.setWebViewClient(new ProbeClient());
                // documentReady calls onDocumentReady once the login document looks settled,
                // giving a second route into inspect besides onPageFinished.
                documentReady = new CourtLoginDocumentReady(
                        webView, source, this::bindingCurrent, this::onDocumentReady);
                documentReady.install();

                // Both watchdogs are posted before loading, so a hung load still ends through
                // forceTimeout.
                handler.postDelayed(this::forceTimeout, TOTAL_TIMEOUT_MS);
                handler.postDelayed(this::watchBinding, BINDING_POLL_MS);
                // Rechecked after the slow setup steps so that a binding lost meanwhile never
                // triggers a network load.
                if (!bindingCurrent()) {
                    finishForBindingChange();
                    return;
                }
                webView.loadUrl(target);
            } catch (RuntimeException ex) {
                finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
            }
        }

        /**
         * A timeout reached after the binding lapsed is reported as a binding change, so the
         * caller gets null rather than a failure.
         */
        void forceTimeout() {
            if (!bindingCurrent()) finishForBindingChange();
            else finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
        }

        /**
         * Reschedules itself every 250 ms until finish sets the flag or clears the handler's
         * callbacks.
         */
        private void watchBinding() {
            if (finished.get()) return;
            if (!bindingCurrent()) {
                finishForBindingChange();
                return;
            }
            handler.postDelayed(this::watchBinding, BINDING_POLL_MS);
        }

        private boolean bindingCurrent() {
            // The ticket must also be current, so cancelling the ticket ends an otherwise valid
            // session at its next check.
            return ticket.isCurrent()
                    && CourtSessionWebViewProbe.bindingCurrent(
                    context, expectedOwner, expectedEpoch, guard);
        }

        /**
         * When this returns false, finish has already run; callers turn that into a blocked
         * navigation or stopLoading.
         */
        private boolean allowNavigation(String rawUrl) {
            if (!bindingCurrent()) {
                finishForBindingChange();
                return false;
            }
            if (CourtSessionPolicy.isTrustedNavigationForSource(source, rawUrl)) return true;
            finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
            return false;
        }

        private void scheduleInspection(int epoch, long delayMs) {
            handler.postDelayed(() -> {
                // The epoch is compared when the task runs, not when it is scheduled, so a
                // navigation that starts in between cancels it.
                if (finished.get() || epoch != navigationEpoch) return;
                inspect(epoch);
            }, Math.max(0L, delayMs));
        }

        private void onDocumentReady(WebView view, String url, double settledHeight) {
            // Ignores callbacks from a destroyed view, and readiness reports for a URL that is no
            // longer the one loaded.
            if (finished.get() || view != webView || !bindingCurrent() || !url.equals(view.getUrl())) return;
            inspect(navigationEpoch, url, settledHeight);
        }

        /**
         * With a URL, CourtLoginDocumentReady's guard decides readiness; without one, the page is
         * always treated as ready. Body text is whitespace-collapsed and capped at 24,000
         * characters, and any script exception returns an empty object.
         */
        static String inspectionScript(String expectedUrl, double settledHeight) {
            String ready = expectedUrl == null
                    ? "JSON.stringify({ready:true})"
                    : CourtLoginDocumentReady.guard(expectedUrl, settledHeight);
            return "(function(){try{var r=JSON.parse(" + ready + ");"
                    + "if(!r.ready)return JSON.stringify({ready:false});"
                    + "var b=String(document.body&&document.body.innerText||'')"
                    + ".replace(/\\s+/g,' ').slice(0,24000);"
                    + "return JSON.stringify({ready:true,url:String(location.href||''),"
                    + "title:String(document.title||''),"
                    + "body:b,credentialForm:!!document.querySelector(\"input[type='password']\")});"
                    + "}catch(_){return JSON.stringify({});}})()";
        }

        private void inspect(int epoch) {
            // Path used by scheduled polls, which do not require a readiness snapshot.
            inspect(epoch, null, 0);
        }

        private void inspect(int epoch, String expectedUrl, double settledHeight) {
            if (finished.get() || epoch != navigationEpoch || inspectionInFlight) return;
            if (!bindingCurrent()) {
                finishForBindingChange();
                return;
            }
            WebView view = webView;
            if (view == null) {
                finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
                return;
            }
            // Set before the asynchronous call; the callback clears it only if the epoch still
            // matches, otherwise onPageStarted has already cleared it.
            inspectionInFlight = true;
            final boolean requireReady = expectedUrl != null;
            try {
                view.evaluateJavascript(inspectionScript(expectedUrl, settledHeight), result -> {
                    if (finished.get() || epoch != navigationEpoch) return;
                    inspectionInFlight = false;
                    if (!bindingCurrent()) {
                        finishForBindingChange();
                        return;
                    }
                    // An empty object comes back for anything undecodable, so the opt lookups
                    // below fall back to defaults.
                    JSONObject decoded = decodeJavascriptObject(result);
                    if (requireReady && (!Boolean.TRUE.equals(decoded.opt("ready"))
                            || !expectedUrl.equals(view.getUrl()))) {
                        // onPageFinished can arrive before this bridge call runs. Keep
                        // polling the current document until it is the ready snapshot.
                        if (pageFinished) scheduleInspection(epoch, 0L);
                        return;
                    }
                    // Missing keys, such as after the script's catch branch, fall back to the
                    // WebView's own URL and title.
                    String url = decoded.optString("url", view.getUrl() == null ? "" : view.getUrl());
                    String page = decoded.optString("title", view.getTitle() == null ? "" : view.getTitle());
                    String body = decoded.optString("body", "");
                    boolean passwordForm = decoded.optBoolean("credentialForm", false);
                    // The DOM's location is checked again because script or redirects can move the
                    // document off the trusted host after loading.
                    if (!CourtSessionPolicy.isTrustedNavigationForSource(source, url)) {
                        finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
                        return;
                    }
                    if (!pageFinished) {
                        // Before the page has finished loading, only an authenticated
                        // result is conclusive.
                        CourtSessionPolicy.ResponseDisposition early =
                                CourtSessionPolicy.classifyRenderedPage(source, url, page, body,
                                        passwordForm);
                        // Any other early result is dropped; onPageFinished will schedule a full
                        // inspection later.
                        if (early == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED) {
                            finish(early);
                        }
                        return;
                    }
                    // On MEV a human-verification interstitial is waited out instead of being
                    // classified as a login or logout page.
                    if ("mev".equals(source) && (CourtSessionPolicy.signalsHumanVerification(page + " " + body)
                            || PortalPolicy.isMevHumanVerificationLocation(Uri.parse(url), page))) {
                        long now = System.currentTimeMillis();
                        // The deadline is not reset by onPageStarted, so a gate that redirects
                        // through several pages still shares one 12-second budget.
                        if (mevGateDeadlineAt <= 0L) mevGateDeadlineAt = now + MEV_GATE_TIMEOUT_MS;
                        if (now >= mevGateDeadlineAt) {
                            finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
                            return;
                        }
                        scheduleInspection(epoch, INSPECTION_POLL_MS);
                        return;
                    }
                    // A total gate budget is honored across navigations, but any real page
                    // becomes authoritative again as soon as the gate is absent.
                    mevGateDeadlineAt = 0L;
                    CourtSessionPolicy.ResponseDisposition rendered =
                            CourtSessionPolicy.classifyRenderedPage(source, url, page, body,
                                    passwordForm);
                    // Only these three results are conclusive; anything else, such as
                    // INCONCLUSIVE, is polled again up to the limit.
                    if (rendered == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
                            || rendered == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
                            || rendered == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE) {
                        finish(rendered);
                    } else if (inconclusivePolls++ < MAX_INCONCLUSIVE_POLLS) {
                        scheduleInspection(epoch, INSPECTION_POLL_MS);
                    } else {
                        finish(CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE);
                    }
                });
            } catch (RuntimeException ex) {
                // The callback will never run, so the in-flight flag must be cleared here.
                inspectionInFlight = false;
                finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
            }
        }

        /**
         * Marks the session stale before finishing, so the caller discards any result.
         */
        private void finishForBindingChange() {
            staleBinding = true;
            finish(null);
        }

        private void finish(CourtSessionPolicy.ResponseDisposition value) {
            if (!finished.compareAndSet(false, true)) return;
            // Removes the watchdog, the binding poll and any scheduled inspections in one call,
            // since this handler belongs to this session alone.
            handler.removeCallbacksAndMessages(null);
            // The binding is checked once more here, so a conclusive value found just as the
            // binding lapsed becomes null.
            if (!bindingCurrent()) {
                staleBinding = true;
                value = null;
            }
            disposition = value;
            if (documentReady != null) {
                documentReady.close();
                documentReady = null;
            }
            WebView view = webView;
            webView = null;
            // Cookie writes are flushed to storage only for a session whose binding still holds.
            if (!staleBinding) {
                try {
                    CookieManager.getInstance().flush();
                } catch (RuntimeException ignored) {
                }
            }
            // Each teardown step is isolated so that one throwing call cannot skip destroy.
            if (view != null) {
                try { view.stopLoading(); } catch (RuntimeException ignored) {}
                try { view.setWebChromeClient(null); } catch (RuntimeException ignored) {}
                try { view.setWebViewClient(null); } catch (RuntimeException ignored) {}
                try { view.removeAllViews(); } catch (RuntimeException ignored) {}
                try { view.destroy(); } catch (RuntimeException ignored) {}
            }
            // The finally block closes the ticket and releases the waiting caller even if
            // finishing the metrics throws.
            try {
                if (resourceMetrics != null) resourceMetrics.finish();
            } finally {
                resourceMetrics = null;
                // Close the ticket only after pending callbacks are removed and the
                // WebView has been destroyed.
                ticket.close();
                done.countDown();
            }
        }

        /**
         * evaluateJavascript JSON-encodes the script's return value, and the script returns a
         * string, so the result is a JSON string literal that must be parsed twice. A null result
         * becomes JSONObject.NULL and yields an empty object.
         */
        private JSONObject decodeJavascriptObject(String encoded) {
            try {
                Object first = new JSONTokener(encoded == null ? "null" : encoded).nextValue();
                if (first instanceof JSONObject) return (JSONObject) first;
                if (first instanceof String) {
                    Object second = new JSONTokener((String) first).nextValue();
                    if (second instanceof JSONObject) return (JSONObject) second;
                }
            } catch (Exception ignored) {
            }
            return new JSONObject();
        }

        private final class ProbeClient extends WebViewClient {
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // Every subresource request passes through the static cache with this session's
                // metrics scope, which becomes null once the session finishes.
                return CourtStaticResourceCache.intercept(request, resourceMetrics);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Subframe navigations are not vetted here; only main-frame URLs go through
                // allowNavigation.
                if (!request.isForMainFrame()) return false;
                String url = request.getUrl() == null ? "" : request.getUrl().toString();
                return !allowNavigation(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Legacy overload, so older WebView versions apply the same navigation rule.
                return !allowNavigation(url == null ? "" : url);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // The new epoch invalidates earlier scheduled inspections and pending script
                // callbacks, and the poll counter restarts for the new page.
                navigationEpoch++;
                pageFinished = false;
                if (documentReady != null) documentReady.navigationStarted();
                inconclusivePolls = 0;
                inspectionInFlight = false;
                // finish has already run when this fails; stopping the load just prevents further
                // network work.
                if (!allowNavigation(url == null ? "" : url)) {
                    try { view.stopLoading(); } catch (RuntimeException ignored) {}
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The URL is vetted again because a load can finish on a URL that onPageStarted
                // never reported.
                if (view != webView || !allowNavigation(url == null ? "" : url)) return;
                pageFinished = true;
                int epoch = navigationEpoch;
                scheduleInspection(epoch, PAGE_SETTLE_MS);
            }

            @Override
            public void onReceivedHttpError(
                    WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (!request.isForMainFrame() || finished.get()) return;
                if (!bindingCurrent()) {
                    finishForBindingChange();
                    return;
                }
                int status = response == null ? 0 : response.getStatusCode();
                // Timeout, too-early, rate-limit and server errors are transient. Other statuses,
                // and 401/403 on MEV, do not end the session, so the page is still inspected.
                if (status == 408 || status == 425 || status == 429 || status >= 500) {
                    finish(CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE);
                } else if ((status == 401 || status == 403) && "pjn".equals(source)) {
                    // On PJN a 401/403 is treated only as a suspected session loss.
                    finish(CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED);
                }
            }

            @Override
            public void onReceivedError(
                    WebView view, WebResourceRequest request, WebResourceError error) {
                // Only main-frame load errors are fatal; a failed subresource leaves the page to
                // be classified.
                if (request.isForMainFrame()) {
                    finish(bindingCurrent()
                            ? CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                            : null);
                }
            }

            @Override
            public void onReceivedSslError(
                    WebView view, SslErrorHandler handler, SslError error) {
                // The SSL error is never allowed to proceed; the request is cancelled before
                // finishing.
                if (handler != null) handler.cancel();
                finish(bindingCurrent()
                        ? CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                        : null);
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                finish(bindingCurrent()
                        ? CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
                        : null);
                // Returning true reports the crash as handled, so the app process is not killed
                // along with the renderer.
                return true;
            }
        }
    }
}
