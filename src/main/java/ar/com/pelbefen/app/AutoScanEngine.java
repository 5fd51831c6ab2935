/*
 * Runs one court-portal case read or session check per start call on the Android main thread, and
 * reports the outcome at most once through a Callback. A run copies the record and may first
 * resolve a PJN reference into a URL. It then either reads EJE through EjeApiScanner with a stored
 * authorization header, or loads the case URL in a WebView and, after each finished page and a
 * short settle delay, dispatches scanLoadedPage. That dispatcher may branch into polling loops for
 * the MEV access gate and the EJE credential, into landing inspections and into retry timers,
 * which report their outcomes through finish. Every asynchronous closure captures the generation
 * counter (runId) and navigationEpoch, so callbacks from an older run or page are dropped, while
 * completed makes finish act once per run. The account binding, the browser lease and optional
 * Wi-Fi eligibility are rechecked throughout via bindingStillCurrent and assistanceAllowed.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Holds mutable per-run state. start, the WebViewClient page callbacks, the handler posts and the
 * evaluateJavascript results all run on the main looper. shouldInterceptRequest runs on a WebView
 * background thread and there only reads the volatile flags, captures headers and calls
 * invalidateAssistance.
 */
final class AutoScanEngine {
    /**
     * Poll interval and total wait for an EJE authorization header to appear in EjeAuthStore once
     * a direct case page has loaded. The wait is measured with System.currentTimeMillis, so 8000 /
     * 250 allows about 32 polls, fewer when each stored-authorization capture takes time before
     * the next poll is posted.
     */
    private static final long EJE_CREDENTIAL_POLL_MS = 250L;
    private static final long EJE_CREDENTIAL_WAIT_MS = 8000L;
    /**
     * Poll interval and budget for the MEV access gate. waitForMevAccessGate sets the deadline
     * once with elapsedRealtime, and only start and destroyWebView clear it, so all gate waits
     * inside one run share a single 15 s budget even across navigations.
     */
    private static final long MEV_ACCESS_GATE_POLL_MS = 300L;
    private static final long MEV_ACCESS_GATE_WAIT_MS = 15000L;
    /**
     * Whole-run timeout posted by start; reader-account probes use 6 s instead. It counts from
     * start, not from the last page, so redirects, polls and retries all consume the same 75 s.
     */
    private static final long PAGE_TIMEOUT_MS = 75000L;
    /**
     * Cap checked in shouldRetryCaseReadiness. With the table in caseReadinessRetryDelayMs, the
     * five retries add 250 + 500 + 900 + 1400 + 2000 = 5050 ms of waiting.
     */
    private static final int PJN_CASE_READY_MAX_RETRIES = 5;

    private final Context context;
    /**
     * Read only inside the supplier given to CourtResourceMetrics.start, where it is ANDed with
     * bindingStillCurrent. The one-argument constructor supplies a supplier that always answers
     * false.
     */
    private final BooleanSupplier allowStaticFetch;
    private final boolean assistanceWifiOnly;
    /**
     * Owner key and session epoch captured when the engine is built. EjeAuthStore,
     * CourtLogoutEvidence, the browser broker and bindingStillCurrent all use this snapshot, so
     * the engine stays tied to the binding seen at construction.
     */
    private final String expectedOwner;
    private final long expectedEpoch;
    /**
     * Empty means start builds a private WebView through browserFactory and destroys it at
     * teardown. Non-empty means the view is leased from CourtBrowserSessionBroker and handed back
     * with lease.release instead.
     */
    private final String browserIntentId;
    private final ScanWorkerProcessMutex.Permit browserPermit;
    private final BooleanSupplier browserCurrent;
    private final CourtBrowserSessionBroker.Factory browserFactory;
    /**
     * Replaced on every start and nulled in destroyWebView; closures compare their captured view
     * with it to detect that their browser is gone. It is volatile because shouldInterceptRequest
     * reads it off the main thread.
     */
    private volatile WebView webView;

    /**
     * Non-null only while a broker lease is held. While it is set, destroyWebView skips
     * WebView.destroy and bindingStillCurrent requires lease.isCurrent.
     */
    private CourtBrowserSessionBroker.Lease browserLease;
    private PortalScanner scanner;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The run's own copy of the record; identity checks, scanner options and every per-source
     * decision read it. The token-rejection restart and the post-resolution restart both begin
     * from a fresh copy of it.
     */
    private JSONObject expected;
    /**
     * finish takes and clears it before delivery, so a run reports at most once even if finish is
     * reached again.
     */
    private Callback callback;
    private volatile boolean completed;
    /**
     * Set by invalidateAssistance when the Wi-Fi watch fires or a route check fails. It stays true
     * for the rest of the run, so assistanceAllowed keeps answering false until the next start
     * clears it.
     */
    private volatile boolean assistanceInvalidated;
    /**
     * Created per run when Wi-Fi gating is on, and also handed to EjeApiScanner, so the direct API
     * read uses the same route.
     */
    private ScanCloudWifiTransport assistanceRoute;
    private AutoCloseable assistanceWatch;
    /**
     * Outstanding PJN reference lookup. cancel and finish cancel it, and its own callback clears
     * it before anything else.
     */
    private PortalImportPjnResolver pjnResolver;
    /**
     * Readiness helper for PJN session probes. installPjnSessionProbeReady sets it before loadUrl,
     * and destroyWebView closes it.
     */
    private CourtLoginDocumentReady pjnSessionProbeReady;

    /**
     * Computed in finish and read by destroyWebView when a broker lease is released. start resets
     * it to false first, so a lease left by a previous run is released without retention.
     */
    private boolean retainBrowser;
    /**
     * True only for runs started by inspectReaderAccount, which calls the four-argument start
     * directly. The three-argument start clears it, so ordinary scans and the EJE token-rejection
     * restart always run with it false.
     */
    private boolean readerAccountProbe;
    /**
     * Run counter. start takes a new value as runId and cancel increments it, so any closure
     * holding an older runId sees runId != generation and does nothing.
     */
    private volatile int generation;
    /**
     * Counts main-frame page starts within the run. Async work records it before it begins and
     * drops its result if a newer page started meanwhile.
     */
    private int navigationEpoch;
    private volatile CourtResourceMetrics.Scope resourceMetrics;
    /**
     * Prevents overlapping landing or reader-account inspections. It is cleared when the callback
     * for the current navigation arrives, on a new page start, and by start.
     */
    private boolean landingInspectionRunning;
    /**
     * Each poll chain carries the epoch value it started with. Incrementing the epoch in start,
     * onPageStarted or destroyWebView orphans any queued poll, and the polling flag blocks a
     * second chain while one is active; the MEV fields below follow the same scheme.
     */
    private boolean ejeCredentialPolling;
    private int ejeCredentialPollEpoch;
    private long ejeCredentialDeadlineAt;
    private boolean mevAccessGatePolling;
    private int mevAccessGatePollEpoch;
    private long mevAccessGateDeadlineAt;
    /**
     * Handle of an in-flight direct API read. cancel reads it from any thread, and destroyWebView
     * clears and cancels it.
     */
    private EjeApiScanner.ScanHandle ejeApiScan;
    /**
     * Installed on each new view except in reader probes, and uninstalled from the view in
     * destroyWebView.
     */
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();

    /**
     * URL on which the EJE credential wait began. If the WebView moves elsewhere, polling stops
     * and the new page is scanned instead.
     */
    private String ejeCredentialPageUrl = "";
    /**
     * Retries already scheduled on the current page. It is reset on each page start and each run,
     * so the five-retry cap applies per navigation.
     */
    private int caseReadinessRetries;
    private boolean caseReadinessRetryScheduled;
    /**
     * Landing retries for a PJN session probe. Unlike caseReadinessRetries, only start resets it,
     * so it accumulates across navigations within one run.
     */
    private int pjnProbeLandingRetries;
    /**
     * Label of the evidence seen by a PJN session probe: inconclusive, landing, dom-login,
     * case-dom or portal_maintenance. finish maps it through PjnSessionProbePolicy.evidence into
     * the result's probeEvidence.
     */
    private String pjnProbeEvidence = "inconclusive";
    /**
     * Elapsed-realtime deadline for a PJN session probe, set in start. The probe steps compare
     * elapsedRealtime with it and give up once it is reached.
     */
    private long pjnProbeDeadline;

    /**
     * Chooses the direct EJE API path. The hint is trimmed and lowercased, so " EJE " becomes eje
     * and null becomes empty and gives false. PortalPolicy.sessionCredentialReady must also accept
     * the header.
     */
    static boolean shouldUseDirectEjeApi(
            String sourceHint, boolean sessionProbeOnly, String authorizationHeader) {
        String source = sourceHint == null ? "" : sourceHint.trim().toLowerCase(Locale.ROOT);
        return "eje".equals(source)
                && PortalPolicy.sessionCredentialReady("eje", authorizationHeader);
    }

    /**
     * Receives a run's outcome from finish: a result object or null, an error text or null, and a
     * flag that is true when the portal asked for login. The wrappers built in observedCase and
     * inspectReaderAccount may rewrite all three before passing them on.
     */
    interface Callback {
        void onComplete(JSONObject result, String error, boolean loginRequired);
    }

    /**
     * Static fetches are never allowed and Wi-Fi gating is off.
     */
    AutoScanEngine(Context context) {
        this(context, () -> false, false);
    }

    AutoScanEngine(Context context, BooleanSupplier allowStaticFetch) {
        this(context, allowStaticFetch, false);
    }

    /**
     * Supplies an empty browser intent id, no permit, an always-true current check and the default
     * factory, so runs from this constructor create and destroy their own WebView.
     */
    AutoScanEngine(
            Context context, BooleanSupplier allowStaticFetch, boolean assistanceWifiOnly) {
        this(
                context,
                allowStaticFetch,
                assistanceWifiOnly,
                "",
                null,
                () -> true,
                CourtBrowserSessionBroker.DEFAULT_FACTORY);
    }

    AutoScanEngine(
            Context context,
            BooleanSupplier allowStaticFetch,
            boolean assistanceWifiOnly,
            String browserIntentId,
            ScanWorkerProcessMutex.Permit browserPermit,
            BooleanSupplier browserCurrent) {
        this(
                context,
                allowStaticFetch,
                assistanceWifiOnly,
                browserIntentId,
                browserPermit,
                browserCurrent,
                CourtBrowserSessionBroker.DEFAULT_FACTORY);
    }

    /**
     * Switches to the application context and takes the owner and epoch snapshot here, so the
     * engine is bound to the session active at construction, not at scan time. A null intent id
     * becomes empty, which selects the standalone-WebView mode.
     */
    AutoScanEngine(
            Context context,
            BooleanSupplier allowStaticFetch,
            boolean assistanceWifiOnly,
            String browserIntentId,
            ScanWorkerProcessMutex.Permit browserPermit,
            BooleanSupplier browserCurrent,
            CourtBrowserSessionBroker.Factory browserFactory) {
        this.context = context.getApplicationContext();
        this.allowStaticFetch = allowStaticFetch;
        this.assistanceWifiOnly = assistanceWifiOnly;
        expectedOwner = AutoScanManager.activeOwnerKeySnapshot(this.context);
        expectedEpoch = AutoScanManager.activeSessionEpochSnapshot(this.context);
        this.browserIntentId = browserIntentId == null ? "" : browserIntentId;
        this.browserPermit = browserPermit;
        this.browserCurrent = browserCurrent;
        this.browserFactory = browserFactory;
    }

    @SuppressWarnings({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void scan(JSONObject record, Callback callback) {
        Callback session = observedCase(record, callback);
        new Handler(Looper.getMainLooper()).post(() -> start(record, session, true));
    }

    /**
     * Main-thread variant that starts the run synchronously. Called from any other thread, it
     * throws scan_assist_main_required before any state changes.
     */
    void scanPrepared(JSONObject record, Callback callback) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            throw new IllegalStateException("scan_assist_main_required");
        }
        start(record, observedCase(record, callback), true);
    }

    /**
     * Wraps the callback with CourtLogoutEvidence captured now for the record's source, so a
     * session-probe outcome can be rejected if the session changed while the run was in flight.
     * Without evidence or without a callback, the original callback is returned unchanged. Records
     * without sessionProbeOnly pass through the wrapper untouched.
     */
    private Callback observedCase(JSONObject record, Callback callback) {
        CourtLogoutEvidence evidence = CourtLogoutEvidence.capture(
                context,
                expectedOwner,
                expectedEpoch,
                record == null ? "" : record.optString("source"));
        if (evidence == null || callback == null) {
            return callback;
        }
        return (result, error, retain) -> {
            // Success means ok is true, the login flag is false and there is no error text. Only a
            // successful probe must additionally have its authentication confirmed.
            boolean success = result != null
                    && result.optBoolean("ok")
                    && !retain
                    && (error == null || error.isEmpty());
            boolean current = evidence.current(context);
            // A successful result needs evidence that is still current and confirms authenticated;
            // any other result only needs current evidence. Example: an ok result with current
            // evidence whose confirm fails becomes session-observation-stale, while a failed
            // result with current evidence passes through.
            if ((success && current
                            ? !evidence.confirm(context, "authenticated")
                            : !current)
                    && record.optBoolean("sessionProbeOnly")) {
                error = "session-observation-stale";
                result = null;
                retain = false;
            }
            callback.onComplete(result, error, retain);
        };
    }

    @SuppressWarnings({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    void inspectReaderAccount(String source, Callback callback) throws JSONException {
        if (Looper.myLooper() != Looper.getMainLooper()
                || !Arrays.asList("pjn", "mev", "eje").contains(source)) {
            throw new IllegalStateException("scan_reader_probe_invalid");
        }
        readerAccountProbe = true;
        CourtLogoutEvidence evidence = CourtLogoutEvidence.capture(
                context, expectedOwner, expectedEpoch, source);
        start(
                new JSONObject()
                        .put("source", source)
                        .put("url", CourtAutoLoginController.recoveryLoginUrl(source)),
                (result, error, retain) -> {
                    // An error leaves state empty, so only the binding and currency checks apply
                    // in that case.
                    String state = result != null && error == null
                            ? result.optString("readerAccountState") : "";
                    // Any outcome needs a current binding and current evidence. A state of open
                    // must also confirm authenticated, and closed must confirm closed; otherwise
                    // the outcome becomes session-observation-stale. Because && binds tighter than
                    // ||, each state test pairs only with its own confirm.
                    if (evidence != null && (!bindingStillCurrent()
                            || !evidence.current(context)
                            || "open".equals(state) && !evidence.confirm(context, "authenticated")
                            || "closed".equals(state) && !evidence.confirm(context, "closed"))) {
                        result = null;
                        error = "session-observation-stale";
                        retain = false;
                    }
                    callback.onComplete(result, error, retain);
                },
                false,
                false);
    }

    /**
     * Stops the current run from any thread. The EJE API handle is cancelled at once, and the rest
     * runs on the main thread: bumping generation orphans every pending closure and finish reports
     * Escaneo detenido. If the run already completed, finish returns immediately and nothing is
     * reported.
     */
    void cancel() {
        EjeApiScanner.ScanHandle api = ejeApiScan;
        if (api != null) api.cancel();
        Runnable stop = () -> {
            if (pjnResolver != null) {
                pjnResolver.cancel();
                pjnResolver = null;
            }
            generation++;
            finish(null, "Escaneo detenido.", false);
        };
        if (Looper.myLooper() == Looper.getMainLooper()) stop.run();
        else handler.post(stop);
    }

    @SuppressWarnings({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void start(JSONObject record, Callback callback, boolean allowDirectEjeApi) {
        readerAccountProbe = false;
        start(record, callback, allowDirectEjeApi, true);
    }

    @SuppressWarnings({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private void start(
            JSONObject record,
            Callback callback,
            boolean allowDirectEjeApi,
            boolean verifyPelbefenReference) {
        // Reset before destroyWebView, so any lease left from an earlier run is released without
        // being retained.
        retainBrowser = false;
        destroyWebView();
        // Closes the previous metrics scope before opening this run's. The new scope permits
        // static fetches only while the binding is current and allowStaticFetch answers true.
        if (resourceMetrics != null) resourceMetrics.finish();
        resourceMetrics = CourtResourceMetrics.start(
                context,
                "scan",
                () -> bindingStillCurrent()
                        && allowStaticFetch != null
                        && allowStaticFetch.getAsBoolean());

        try {
            // The round trip through toString gives the run its own copy, so later edits to the
            // caller's record do not affect it. If copying throws, the record object itself is
            // used.
            expected = record == null ? new JSONObject() : new JSONObject(record.toString());
        } catch (Exception ignored) {
            expected = record == null ? new JSONObject() : record;
        }
        this.callback = callback;
        completed = false;
        assistanceInvalidated = false;
        // With Wi-Fi gating, eligibility is checked before and after the watch is installed, so a
        // change in between is not missed. A watch that cannot be installed is treated like no
        // Wi-Fi, and finish turns each of these exits into a network_policy_wait result.
        if (assistanceWifiOnly) {
            assistanceRoute = new ScanCloudWifiTransport(context);
            if (!assistanceAllowed()) {
                finish(null, "Esperando una conexion Wi-Fi.", false);
                return;
            }
            try {
                assistanceWatch = assistanceRoute.watch(this::invalidateAssistance);
            } catch (RuntimeException unavailable) {
                finish(null, "Esperando una conexion Wi-Fi.", false);
                return;
            }
            if (!assistanceAllowed()) {
                finish(null, "Esperando una conexion Wi-Fi.", false);
                return;
            }
        }
        // Per-run resets. Incrementing both poll epochs orphans any poll chain queued by an
        // earlier run.
        landingInspectionRunning = false;
        ejeCredentialPolling = false;
        ejeCredentialPollEpoch++;
        mevAccessGatePolling = false;
        mevAccessGatePollEpoch++;
        mevAccessGateDeadlineAt = 0L;
        caseReadinessRetries = 0;
        caseReadinessRetryScheduled = false;
        pjnProbeLandingRetries = 0;
        long defaultDeadline = SystemClock.elapsedRealtime() + PAGE_TIMEOUT_MS;
        // The record can only shorten the probe deadline. Example: with now at 1,000,000 ms the
        // default is 1,075,000; a record value of 1,030,000 gives 1,030,000, a value of 2,000,000
        // still gives 1,075,000, and an absent value gives the default.
        pjnProbeDeadline = Math.min(
                defaultDeadline,
                expected.optLong(
                        "sessionProbeDeadlineElapsed",
                        defaultDeadline));
        pjnProbeEvidence = "inconclusive";
        // Every closure below captures this runId, so cancel or a new start silences them by
        // changing generation.
        int runId = ++generation;
        // A PJN record whose reference needs a lookup is resolved to a URL first. The run then
        // restarts with verifyPelbefenReference false, so resolution happens at most once per scan.
        if (verifyPelbefenReference
                && "pjn".equals(expected.optString("source"))
                && PortalImportPjnReference.requiresLookup(expected)) {
            // The resolver's continue check uses the same run, completion and binding conditions
            // that its callback checks.
            pjnResolver = new PortalImportPjnResolver(
                    context,
                    () -> runId == generation && !completed && bindingStillCurrent(),
                    browserIntentId,
                    browserPermit,
                    browserFactory);
            // The resolver is dropped before any early return, so cancel and finish do not cancel
            // it again. A non-empty error ends the run with the resolver's retain flag. Otherwise
            // the run restarts on a copy of expected carrying the resolved url, and a failure to
            // build that copy is reported as identity-unverified.
            pjnResolver.resolve(expected, (url, error, retain) -> {
                pjnResolver = null;
                if (runId != generation || completed || !bindingStillCurrent()) return;
                if (!error.isEmpty()) {
                    finish(null, error, retain);
                    return;
                }
                try {
                    start(
                            new JSONObject(expected.toString()).put("url", url),
                            callback,
                            allowDirectEjeApi,
                            false);
                } catch (Exception ignored) {
                    finish(null, "identity-unverified", false);
                }
            });
            return;
        }
        // A missing url parses as an empty Uri, which fails isDirectCaseUri below unless one of
        // the two probe routes applies.
        Uri url = Uri.parse(expected.optString("url", ""));
        // Two routes bypass the direct-case URL check: the PJN public maintenance probe, and a
        // reader-account probe whose URL is exactly the source's recovery login URL.
        boolean pjnPublicProbe = PjnSessionProbePolicy.publicMaintenanceCheck(expected);
        boolean readerAccountRoute = readerAccountProbe
                && CourtAutoLoginController.recoveryLoginUrl(expected.optString("source"))
                .equals(url.toString());
        if (!pjnPublicProbe && !readerAccountRoute
                && !PortalPolicy.isDirectCaseUri(
                url, expected.optString("source", ""))) {
            finish(null, "El expediente no tiene un enlace judicial valido.", false);
            return;
        }
        // Run-wide timeout: if the run is still active after 6 s for reader probes or 75 s
        // otherwise, it ends with PortalScanner.timeoutResult and an error.
        handler.postDelayed(() -> {
            if (runId == generation && !completed) {
                finish(
                        PortalScanner.timeoutResult(),
                        "El portal tardo demasiado en abrir el expediente.",
                        false);
            }
        }, readerAccountProbe ? 6_000L : PAGE_TIMEOUT_MS);

        // Checked only after the timeout is posted, so even this early exit goes through the same
        // finish teardown.
        if (!bindingStillCurrent()) {
            finish(null, "La cuenta de PelbeFen cambio y el escaneo fue detenido.", false);
            return;
        }
        // The public maintenance probe and reader probes read no stored EJE header, so they pass
        // an empty header to the direct-API test.
        String authorizationHeader = pjnPublicProbe || readerAccountProbe
                ? ""
                : EjeAuthStore.authorizationHeader(context, expectedOwner, expectedEpoch);
        // With allowDirectEjeApi and a usable header, no WebView is created; scanEjeDirectly
        // handles the rest of the run.
        if (allowDirectEjeApi
                && shouldUseDirectEjeApi(
                expected.optString("source", ""),
                expected.optBoolean("sessionProbeOnly", false),
                authorizationHeader)) {
            scanEjeDirectly(runId, url, authorizationHeader);
            return;
        }

        try {
            // Without an intent id the factory creates a fresh WebView; otherwise the broker
            // leases a view for this source, owner, epoch and intent. A failure in either path
            // ends the run.
            if (browserIntentId.isEmpty()) {
                webView = browserFactory.create(context);
            } else {
                browserLease = CourtBrowserSessionBroker.acquire(
                        context,
                        expected.optString("source"),
                        expectedOwner,
                        expectedEpoch,
                        browserIntentId,
                        browserPermit,
                        browserCurrent,
                        browserFactory);
                webView = browserLease.view();
            }
        } catch (Exception browserUnavailable) {
            finish(
                    null,
                    "No pude reservar el navegador del portal para esta operacion.",
                    false);
            return;
        }
        // Reader probes skip auth capture, so classifying a login page stores no EJE header.
        if (!readerAccountProbe) ejeAuthCapture.install(context, webView);
        scanner = new PortalScanner(context, handler, expectedOwner, expectedEpoch);
        // JavaScript must be enabled for evaluateJavascript and the scanner scripts to run. The
        // cache is disabled so each read fetches the page again, and file, content and
        // multi-window access are turned off.
        WebSettings s = webView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setAllowFileAccess(false);
        s.setAllowContentAccess(false);
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        s.setSupportMultipleWindows(false);
        s.setJavaScriptCanOpenWindowsAutomatically(false);
        s.setUserAgentString(CourtBrowserContext.userAgent(context));
        // This setting exists only from API level 26.
        if (Build.VERSION.SDK_INT >= 26) {
            s.setSafeBrowsingEnabled(true);
        }
        // Cookies, including third-party ones for this view, are accepted so portal sessions
        // persist in CookieManager. scanEjeDirectly reads the eje cookie from the same store.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            // Filters every resource request, including the main page. A stale view, a finished or
            // superseded run, the maintenance-probe allow-list and lost Wi-Fi all answer with an
            // empty text/plain body. Otherwise the EJE header is captured and the static cache is
            // tried.
            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                if (view != webView || runId != generation || completed) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // The public maintenance probe allows exactly one request, the main-frame
                // home.seam page; every subresource and every other page gets an empty body.
                if (pjnPublicProbe && (!request.isForMainFrame()
                        || !"https://scw.pjn.gov.ar/scw/home.seam".equals(
                        request.getUrl().toString()))) {
                    return new WebResourceResponse(
                            "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // This runs on a WebView background thread, so the cancel inside
                // invalidateAssistance posts its stop to the main handler while this request is
                // already blocked.
                if (!assistanceAllowed()) {
                    invalidateAssistance();
                    return new WebResourceResponse(
                            "text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
                }
                // Headers are captured before the cache lookup, so even a request answered by
                // CourtStaticResourceCache contributes its authorization header.
                if (!readerAccountProbe) captureEjeAuthorization(request);
                WebResourceResponse cached =
                        CourtStaticResourceCache.intercept(request, resourceMetrics);
                // A null from the cache lets WebView perform the request normally.
                if (cached != null) return cached;
                return super.shouldInterceptRequest(view, request);
            }

            // Returning true cancels the navigation. Subframe navigations are allowed once the run
            // and network checks pass. A main-frame target accepted by isTrustedCourtUri loads, an
            // expected EJE authentication redirect ends the run as login-required, and any other
            // target ends it with the off-domain error.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                if (view != webView || runId != generation || completed) {
                    return true;
                }
                if (!assistanceAllowed()) {
                    invalidateAssistance();
                    return true;
                }
                if (!request.isForMainFrame()) return false;
                String target = request.getUrl().toString();
                if (pjnPublicProbe && !"https://scw.pjn.gov.ar/scw/home.seam".equals(target)) {
                    return true;
                }
                // Because of the leading negation, an accepted court URI short-circuits to false
                // without calling finish. Only rejected URIs reach keepLoginRedirect or
                // stopRedirect, and both of them finish the run and block the load.
                return !PortalPolicy.isTrustedCourtUri(request.getUrl())
                        && (isExpectedEjeAuthenticationRedirect(request.getUrl())
                        ? keepLoginRedirect()
                        : stopRedirect());
            }

            // String overload with the same rules. It has no main-frame flag, so every navigation
            // it receives, subframes included, goes through the domain check.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String legacyUrl) {
                if (view != webView || runId != generation || completed) {
                    return true;
                }
                if (!assistanceAllowed()) {
                    invalidateAssistance();
                    return true;
                }
                Uri target = Uri.parse(legacyUrl == null ? "" : legacyUrl);
                if (pjnPublicProbe
                        && !"https://scw.pjn.gov.ar/scw/home.seam".equals(legacyUrl)) {
                    return true;
                }
                return !PortalPolicy.isTrustedCourtUri(target)
                        && (isExpectedEjeAuthenticationRedirect(target)
                        ? keepLoginRedirect()
                        : stopRedirect());
            }

            private boolean keepLoginRedirect() {
                // Passing loginRequired true makes finish set retainBrowser while the binding is
                // current.
                finish(null, "La sesion judicial requiere iniciar sesion.", true);
                return true;
            }

            private boolean stopRedirect() {
                finish(
                        null,
                        "El portal redirigio fuera de un dominio judicial permitido.",
                        false);
                return true;
            }

            // Only a start whose url equals the view's current URL counts as a new navigation. It
            // bumps navigationEpoch, notifies the PJN readiness helper, stops both pollers and any
            // running scanner, and resets readiness retries, so work started for the previous page
            // is discarded.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view == webView && runId == generation && !completed
                        && url != null && url.equals(view.getUrl())) {
                    navigationEpoch++;
                    if (pjnSessionProbeReady != null) {
                        pjnSessionProbeReady.navigationStarted();
                    }
                    landingInspectionRunning = false;
                    ejeCredentialPolling = false;
                    ejeCredentialPollEpoch++;
                    mevAccessGatePolling = false;
                    mevAccessGatePollEpoch++;
                    caseReadinessRetries = 0;
                    caseReadinessRetryScheduled = false;
                    if (scanner != null) scanner.cancel();
                }
            }

            // After a finish on the current page, cookies are flushed and stored EJE authorization
            // is captured from the page. Only then is scanLoadedPage posted after the per-source
            // settle delay, and a newer navigation during that delay cancels it through
            // expectedNavigation. Reader probes skip the delay and classify the page at once.
            @Override
            public void onPageFinished(WebView view, String url) {
                if (view == webView && runId == generation && !completed
                        && url != null && url.equals(view.getUrl())) {
                    if (!assistanceAllowed()) {
                        invalidateAssistance();
                        return;
                    }
                    if (readerAccountProbe) {
                        inspectReaderAccountPage(runId);
                        return;
                    }
                    CookieManager.getInstance().flush();
                    int expectedNavigation = navigationEpoch;
                    ejeAuthCapture.captureStoredAuthorization(
                            view,
                            () -> handler.postDelayed(() -> {
                                if (view == webView && runId == generation && !completed
                                        && expectedNavigation == navigationEpoch) {
                                    scanLoadedPage(runId);
                                }
                            }, pageSettleDelayMs(expected != null
                                    ? expected.optString("source", "") : "")));
                }
            }

            // Returning true tells WebView the renderer loss was handled, so the app process is
            // not killed. Only the current run is ended; for a stale view the event is simply
            // ignored.
            @Override
            public boolean onRenderProcessGone(
                    WebView view, RenderProcessGoneDetail detail) {
                if (view == webView && runId == generation && !completed) {
                    finish(null, "El proceso judicial se reinicio por falta de memoria.", false);
                }
                return true;
            }
        });

        // Rechecked after setup, so no load starts once Wi-Fi eligibility has been lost.
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        try {
            // The PJN readiness hook is installed and the lease activated before loadUrl, so both
            // are in place when the first page arrives. A RuntimeException from any of the three
            // steps means the browser no longer belongs to this run.
            installPjnSessionProbeReady(runId);
            if (browserLease != null) browserLease.activate();
            webView.loadUrl(url.toString());
        } catch (RuntimeException navigationFailed) {
            finish(
                    null,
                    "El navegador judicial ya no pertenece a esta operacion.",
                    false);
        }
    }

    /**
     * Applies only to records that PjnSessionProbePolicy enables. The helper's callback goes to
     * inspectPjnSessionProbeReady, and its continue check requires the same view, run, completion
     * state and binding. If install fails, the helper is closed and forgotten, leaving detection
     * to the page-finished path.
     */
    private void installPjnSessionProbeReady(int runId) {
        if (!PjnSessionProbePolicy.enabled(expected) || webView == null) return;
        WebView view = webView;
        CourtLoginDocumentReady ready = new CourtLoginDocumentReady(
                view,
                "pjn",
                () -> view == webView
                        && runId == generation
                        && !completed
                        && bindingStillCurrent(),
                (servedView, url, loadedAt) -> inspectPjnSessionProbeReady(
                        runId, servedView, url, loadedAt));
        pjnSessionProbeReady = ready;
        if (!ready.install()) {
            ready.close();
            pjnSessionProbeReady = null;
        }
    }

    /**
     * Checks a document reported by the readiness helper for a PJN login form. It accepts only a
     * finite positive load time, the view's current URL and a deadline not yet reached, and the
     * result callback repeats these checks plus navigationEpoch. A positive login answer ends the
     * run as login-required with dom-login evidence; any other answer does nothing and leaves the
     * decision to scanLoadedPage.
     */
    private void inspectPjnSessionProbeReady(
            int runId, WebView servedView, String url, double loadedAt) {
        if (servedView != webView
                || runId != generation
                || completed
                || !PjnSessionProbePolicy.enabled(expected)
                || url == null
                || !url.equals(servedView.getUrl())
                || !bindingStillCurrent()
                || !Double.isFinite(loadedAt)
                || loadedAt <= 0
                || SystemClock.elapsedRealtime() >= pjnProbeDeadline) return;
        int expectedNavigation = navigationEpoch;
        servedView.evaluateJavascript(
                pjnSessionProbeReadyScript(url, loadedAt),
                result -> {
                    if (servedView != webView
                            || runId != generation
                            || completed
                            || expectedNavigation != navigationEpoch
                            || !PjnSessionProbePolicy.enabled(expected)
                            || !url.equals(servedView.getUrl())
                            || !bindingStillCurrent()
                            || SystemClock.elapsedRealtime() >= pjnProbeDeadline) return;
                    JSONObject document = decodeJavascriptObject(result);
                    if ("pjn".equals(document.optString("source"))
                            && Boolean.TRUE.equals(document.opt("loginRequired"))) {
                        pjnProbeEvidence = "dom-login";
                        finish(
                                document,
                                "La sesion judicial requiere iniciar sesion.",
                                true);
                    }
                });
    }

    /**
     * Builds a self-invoking script that reports loginRequired true only when all of these hold:
     * the readiness guard says ready; the page is https on one of the two PJN SSO hosts with no
     * port, credentials or hash; the path is one of the two realm endpoints; client_id appears
     * exactly once as pjn-scw; and the provider inspection reports a form. Any thrown error yields
     * loginRequired false.
     */
    static String pjnSessionProbeReadyScript(String expectedUrl, double loadedAt) {
        return "(function(){try{var no={source:'pjn',loginRequired:false};" +
                "var ready=JSON.parse(" +
                CourtLoginDocumentReady.guard(expectedUrl, loadedAt) + ");" +
                "if(ready.ready!==true)return JSON.stringify(no);" +
                "var u=new URL(location.href);" +
                "if(u.protocol!=='https:'||!['sso.pjn.gov.ar','sso2.pjn.gov.ar']" +
                ".includes(u.hostname)||u.port||u.username||u.password||u.hash||" +
                "!/^\\/auth\\/realms\\/pjn\\/" +
                "(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/" +
                ".test(u.pathname)||u.searchParams.getAll('client_id').length!==1||" +
                "u.searchParams.get('client_id')!=='pjn-scw')return JSON.stringify(no);" +
                "var page=JSON.parse(" +
                CourtAutoLoginProviderScripts.inspect("pjn", expectedUrl) + ");" +
                "return JSON.stringify({source:'pjn',loginRequired:" +
                "page.state==='form'});}catch(_){" +
                "return JSON.stringify({source:'pjn',loginRequired:false});}})()";
    }

    /**
     * Settle delay before a finished page is scanned: 160 ms for pjn and mev, 320 ms for anything
     * else. The source is trimmed and lowercased, so " MEV " gives 160 and null gives 320.
     */
    static long pageSettleDelayMs(String source) {
        String portal = source == null ? "" : source.trim().toLowerCase(Locale.ROOT);
        return "pjn".equals(portal) || "mev".equals(portal) ? 160L : 320L;
    }

    /**
     * Looks up the delay for the next retry, clamping the index into the table. Example:
     * priorAttempts 2 gives 900 ms, -1 gives 250 ms and 9 gives 2000 ms.
     */
    static long caseReadinessRetryDelayMs(int priorAttempts) {
        long[] delays = new long[]{250L, 500L, 900L, 1_400L, 2_000L};
        return delays[Math.max(0, Math.min(delays.length - 1, priorAttempts))];
    }

    /**
     * Decides whether a PJN direct-case page that was not recognized as a case should be scanned
     * again. It requires source pjn, a direct case URL and 0 to 4 prior attempts. It refuses a
     * null result and any result signalling login, a challenge, denied access or an identity
     * mismatch. Otherwise it looks for one of three fixed not-a-case phrases in the combined text.
     */
    static boolean shouldRetryCaseReadiness(
            String sourceHint,
            boolean directCaseUrl,
            JSONObject result,
            int priorAttempts) {
        String source = sourceHint == null ? "" : sourceHint.trim().toLowerCase(Locale.ROOT);
        if (!"pjn".equals(source)
                || priorAttempts < 0
                || priorAttempts >= PJN_CASE_READY_MAX_RETRIES
                || !directCaseUrl) {
            return false;
        }
        if (result == null
                || result.optBoolean("loginRequired", false)
                || result.optBoolean("securityChallenge", false)
                || PortalAccessResultPolicy.resourceDenied(result)
                || result.optBoolean("identityMismatch", false)) {
            return false;
        }
        // The three fields are joined with spaces and lowercased, so a phrase in any field and in
        // any letter case matches.
        String content = (result.optString("reason", "")
                + " " + result.optString("error", "")
                + " " + result.optString("message", ""))
                .trim()
                .toLowerCase(Locale.ROOT);
        return content.contains("no es la ficha de un expediente")
                || content.contains("no parece mostrar un expediente")
                || content.contains("no parece mostrar el expediente esperado");
    }

    /**
     * Reads EJE without a WebView. The base object presets ok, isCase, source, both URLs, case
     * number, title and an empty movement list, and is passed to EjeApiScanner together with the
     * eje cookie and the user agent, with CR and LF stripped from both. The returned handle is
     * kept so cancel and destroyWebView can stop the request.
     */
    private void scanEjeDirectly(int runId, Uri requestedUri, String authorizationHeader) {
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        JSONObject options = scannerOptions(requestedUri);
        JSONObject base = new JSONObject();
        try {
            base.put("ok", true);
            base.put("isCase", true);
            base.put("caseDetected", true);
            base.put("source", "eje");
            base.put("url", requestedUri.toString());
            base.put("pageUrl", requestedUri.toString());
            base.put("caseNumber", expected.optString("caseNumber", ""));
            base.put(
                    "title",
                    firstNonEmpty(
                            expected.optString("title", ""),
                            expected.optString("customTitle", "")));
            base.put("movements", new JSONArray());
        } catch (Exception ignored) {}
        String cookie = cleanHeader(
                CookieManager.getInstance().getCookie("https://eje.juscaba.gob.ar/"));
        String userAgent = cleanHeader(CourtBrowserContext.userAgent(context));
        ejeApiScan = EjeApiScanner.scan(
                context,
                expectedOwner,
                expectedEpoch,
                options,
                base,
                cookie,
                userAgent,
                handler,
                assistanceRoute,
                (apiResult, apiError, tokenRejected) -> {
                    if (runId != generation || completed) return;
                    // A rejected token clears exactly the header that was used and restarts the
                    // run through the WebView; allowDirectEjeApi false prevents a second direct
                    // attempt. The callback and a copy of expected are taken first because start
                    // rebuilds the run state, and the restart's destroyWebView also cancels this
                    // handle.
                    if (tokenRejected) {
                        EjeAuthStore.clearAuthorization(
                                context,
                                expectedOwner,
                                expectedEpoch,
                                authorizationHeader);
                        Callback pendingCallback = callback;
                        JSONObject pendingExpected;
                        try {
                            pendingExpected = new JSONObject(expected.toString());
                        } catch (Exception ignored) {
                            pendingExpected = expected;
                        }
                        start(pendingExpected, pendingCallback, false);
                        return;
                    }
                    // An ok API result is accepted only if its identity matches the requested URI.
                    // On a mismatch the result is still returned, but together with the mismatch
                    // error.
                    if (apiError == null
                            && apiResult != null
                            && apiResult.optBoolean("ok", false)) {
                        if (!identityMatches(apiResult, requestedUri)) {
                            finish(
                                    apiResult,
                                    "EJE devolvio otro expediente. PelbeFen cancelo la captura"
                                            + " para no mezclar movimientos.",
                                    false);
                            return;
                        }
                        finish(apiResult, null, false);
                        return;
                    }
                    // Any other outcome reports the API's error text, or a generic read failure
                    // when that text is blank.
                    finish(
                            apiResult,
                            firstNonEmpty(
                                    apiError,
                                    "No pude leer las actuaciones completas de EJE."),
                            false);
                });
    }

    /**
     * Runs on the WebView request thread. Only requests to host eje.juscaba.gob.ar with a path
     * under /iol-api/ are examined, comparing host and path in lowercase. The first header named
     * authorization, in any letter case, is stored for this owner and epoch, and errors while
     * reading headers are ignored.
     */
    private void captureEjeAuthorization(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return;
        String host = request.getUrl().getHost() == null
                ? "" : request.getUrl().getHost().toLowerCase(Locale.ROOT);
        String path = request.getUrl().getPath() == null
                ? "" : request.getUrl().getPath().toLowerCase(Locale.ROOT);
        if (!"eje.juscaba.gob.ar".equals(host) || !path.startsWith("/iol-api/")) return;
        try {
            Map<String, String> headers = request.getRequestHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if ("authorization".equalsIgnoreCase(header.getKey())) {
                    EjeAuthStore.captureAuthorization(
                            context,
                            expectedOwner,
                            expectedEpoch,
                            header.getValue());
                    return;
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only eje records treat an authentication redirect as a login signal; for other sources the
     * same URI falls to the off-domain redirect branch.
     */
    private boolean isExpectedEjeAuthenticationRedirect(Uri uri) {
        String source = expected == null
                ? "" : expected.optString("source", "").trim().toLowerCase(Locale.ROOT);
        return "eje".equals(source)
                && PortalPolicy.isAllowedEjeAuthenticationUri(uri);
    }

    /**
     * Main dispatcher after a page settles, also re-entered by retries and pollers. Its checks run
     * in order: network, run currency, reader-probe hand-off, PJN probe deadline, public
     * maintenance probe, MEV access gate, non-direct landing, login hints, EJE credential wait and
     * finally the scanner. Each step ends the run, starts a wait that later calls back here, or
     * falls through to the next.
     */
    private void scanLoadedPage(int runId) {
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        if (runId != generation || completed || webView == null || scanner == null) return;
        if (readerAccountProbe) {
            inspectReaderAccountPage(runId);
            return;
        }
        boolean awaitingPjnProbe = PjnSessionProbePolicy.enabled(expected);
        // A PJN session probe that lost its binding or ran past its deadline ends as inconclusive
        // without a scan.
        if (awaitingPjnProbe
                && (!bindingStillCurrent()
                || SystemClock.elapsedRealtime() >= pjnProbeDeadline)) {
            pjnProbeEvidence = "inconclusive";
            finish(null, "No se pudo confirmar la sesion judicial dentro del plazo.", false);
            return;
        }
        Uri currentUri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        // The maintenance probe reads only the home.seam page. Any other URL, or a scan that does
        // not return the maintenance code in time, ends with a null result and a null error.
        if (PjnSessionProbePolicy.publicMaintenanceCheck(expected)) {
            if (!"https://scw.pjn.gov.ar/scw/home.seam".equals(currentUri.toString())) {
                finish(null, null, false);
                return;
            }
            int expectedNavigation = navigationEpoch;
            scanner.scan(
                    webView,
                    "maintenance",
                    new JSONObject(),
                    (result, error) -> {
                        if (runId != generation
                                || expectedNavigation != navigationEpoch
                                || completed) return;
                        if (error == null
                                && result != null
                                && "portal_maintenance".equals(
                                result.optString("errorCode"))
                                && bindingStillCurrent()
                                && SystemClock.elapsedRealtime() < pjnProbeDeadline) {
                            pjnProbeEvidence = "portal_maintenance";
                            finish(result, "PJN está en mantenimiento.", false);
                            return;
                        }
                        finish(null, null, false);
                    });
            return;
        }
        // This first gate check passes no form, verification or challenge evidence, so only the
        // URL and title count. A WAIT decision starts the polling loop that reads evidence from
        // the page.
        MevAccessGatePolicy.Decision gate = mevAccessGateDecision(
                currentUri, false, false, false);
        if (gate == MevAccessGatePolicy.Decision.WAIT) {
            waitForMevAccessGate(runId);
            return;
        }
        if (gate == MevAccessGatePolicy.Decision.LOGIN_REQUIRED) {
            finish(
                    null,
                    "La sesion judicial requiere iniciar sesion.",
                    true);
            return;
        }
        if (gate == MevAccessGatePolicy.Decision.ACCESS_PENDING) {
            finishMevAccessPending();
            return;
        }
        // A page other than the direct case URL is either a login route that the probe policy
        // rejects, or a landing page that needs inspection.
        if (!PortalPolicy.isDirectCaseUri(
                currentUri, expected.optString("source", ""))) {
            if (PjnSessionProbePolicy.rejectRouteHint(
                    expected,
                    PortalPolicy.looksLikeLogin(currentUri, webView.getTitle()))) {
                finish(
                        null,
                        "La sesion judicial requiere iniciar sesion.",
                        true);
                return;
            }
            inspectJudicialLandingForLogin(runId, currentUri);
            return;
        }
        // Even on the direct case URL, a login-like URL or title can end the run before any scan.
        if (PjnSessionProbePolicy.rejectRouteHint(
                expected,
                PortalPolicy.looksLikeLogin(currentUri, webView.getTitle()))) {
            finish(
                    null,
                    "La sesion judicial requiere iniciar sesion.",
                    true);
            return;
        }
        JSONObject options = scannerOptions(currentUri);
        boolean probeOnly = expected.optBoolean("sessionProbeOnly", false);
        String eje = expected.optString("source", "")
                .trim().toLowerCase(Locale.ROOT);
        // EJE pages need a stored authorization header before scanning. Without one, the
        // credential poll waits while captureStoredAuthorization tries to read it from the page.
        if ("eje".equals(eje) && !PortalPolicy.sessionCredentialReady(
                "eje",
                EjeAuthStore.authorizationHeader(
                        context, expectedOwner, expectedEpoch))) {
            waitForEjeCredential(runId, currentUri.toString());
            return;
        }
        // Probe-only records scan in detect mode and full reads in update mode. The callback is
        // ignored if the run ended or a new page started.
        int expectedNavigation = navigationEpoch;
        scanner.scan(
                webView,
                probeOnly ? "detect" : "update",
                options,
                (result, error) -> {
                    if (runId != generation || completed
                            || navigationEpoch != expectedNavigation) return;
                    // These two internal probe fields are removed before any branch below passes
                    // the result on.
                    if (result != null) {
                        result.remove("ejeProbeStage");
                        result.remove("ejeProbeTransportRetry");
                    }
                    if (!bindingStillCurrent()) {
                        finish(
                                null,
                                "La cuenta de PelbeFen cambio y el escaneo fue detenido.",
                                false);
                        return;
                    }
                    // For PJN session probes, the callback must still fall within the deadline and
                    // belong to the same run and navigation; otherwise the evidence becomes
                    // inconclusive.
                    if (awaitingPjnProbe
                            && !PjnSessionProbePolicy.callbackCurrent(
                            generation,
                            runId,
                            navigationEpoch,
                            expectedNavigation,
                            completed,
                            bindingStillCurrent(),
                            SystemClock.elapsedRealtime(),
                            pjnProbeDeadline)) {
                        pjnProbeEvidence = "inconclusive";
                        finish(null, "No se pudo confirmar la sesion judicial dentro del plazo.", false);
                        return;
                    }
                    if (error != null) {
                        finish(result, error, false);
                        return;
                    }
                    if (result != null
                            && "pjn".equals(expected.optString("source"))
                            && "portal_maintenance".equals(result.optString("errorCode"))) {
                        pjnProbeEvidence = "portal_maintenance";
                        finish(result, "PJN está en mantenimiento.", false);
                        return;
                    }
                    // A security challenge consults the MEV gate with challenge evidence. WAIT
                    // starts polling, LOGIN_REQUIRED ends the run as login-required, and every
                    // other decision, CONTINUE included, ends it as access pending.
                    if (result != null
                            && result.optBoolean("securityChallenge", false)) {
                        MevAccessGatePolicy.Decision decision = mevAccessGateDecision(
                                currentUri, false, false, true);
                        if (decision == MevAccessGatePolicy.Decision.WAIT) {
                            waitForMevAccessGate(runId);
                            return;
                        }
                        if (decision == MevAccessGatePolicy.Decision.LOGIN_REQUIRED) {
                            finish(
                                    result,
                                    "La sesion judicial requiere iniciar sesion.",
                                    true);
                            return;
                        }
                        finishMevAccessPending();
                        return;
                    }
                    if (signalsLogin(result)) {
                        if (awaitingPjnProbe) pjnProbeEvidence = "dom-login";
                        finish(
                                result,
                                result == null
                                        ? "La sesion judicial requiere iniciar sesion."
                                        : result.optString(
                                        "reason",
                                        "La sesion judicial requiere iniciar sesion."),
                                true);
                        return;
                    }
                    // A successful probe passes only if the landing and reported sources agree
                    // with the record. PJN probes must also satisfy
                    // PjnSessionProbePolicy.authenticated, and when pjnCaseAccessWitness is set,
                    // the case identity must match as well.
                    if (probeOnly
                            && result != null
                            && result.optBoolean("ok", false)) {
                        if (!probeSourceMatches(result, currentUri)
                                || (awaitingPjnProbe
                                && (!PjnSessionProbePolicy.authenticated(result)
                                || (expected.optBoolean("pjnCaseAccessWitness")
                                && !identityMatches(result, currentUri))))) {
                            finish(
                                    result,
                                    "El portal respondio desde una fuente judicial distinta"
                                            + " durante la verificacion de sesion.",
                                    false);
                            return;
                        }
                        if (awaitingPjnProbe) pjnProbeEvidence = "case-dom";
                        finish(result, null, false);
                        return;
                    }
                    // A page not recognized as a case gets a readiness retry on PJN direct URLs.
                    // Otherwise the scanner's reason, or a default text, becomes the error.
                    if (!looksLikeCase(result)) {
                        if (shouldRetryCaseReadiness(
                                expected.optString("source", ""),
                                PortalPolicy.isDirectCaseUri(
                                        currentUri, expected.optString("source", "")),
                                result,
                                caseReadinessRetries)) {
                            scheduleCaseReadinessRetry(runId, currentUri);
                            return;
                        }
                        finish(
                                result,
                                result == null
                                        ? "La pagina no parece mostrar un expediente electronico."
                                        : result.optString(
                                        "reason",
                                        "La pagina no parece mostrar el expediente esperado."),
                                false);
                        return;
                    }
                    // Identity is checked only after case detection succeeds, so a wrong case is
                    // reported with identityMismatch set rather than as a non-case page.
                    if (!identityMatches(result, currentUri)) {
                        try {
                            result.put("identityMismatch", true)
                                    .put("errorCode", "identity-mismatch");
                        } catch (Exception ignored) {}
                        finish(
                                result,
                                "El portal mostro otro expediente. PelbeFen cancelo "
                                        + "la captura para no mezclar movimientos.",
                                false);
                        return;
                    }
                    finish(result, null, false);
                });
    }

    /**
     * Schedules one rescan of the same page at a time. The delay is looked up from the count
     * before it is incremented, so retries wait 250, 500, 900, 1400 and 2000 ms, and after the
     * fifth, shouldRetryCaseReadiness refuses. The rescan is skipped if the run ended, a new page
     * started, or the view's URL no longer equals the one that failed.
     */
    private void scheduleCaseReadinessRetry(int runId, Uri expectedUri) {
        if (runId != generation || completed || webView == null
                || caseReadinessRetryScheduled) return;
        int expectedNavigation = navigationEpoch;
        String expectedUrl = expectedUri == null ? "" : expectedUri.toString();
        long delay = caseReadinessRetryDelayMs(caseReadinessRetries);
        caseReadinessRetries++;
        caseReadinessRetryScheduled = true;
        handler.postDelayed(() -> {
            caseReadinessRetryScheduled = false;
            if (runId != generation
                    || completed
                    || webView == null
                    || expectedNavigation != navigationEpoch
                    || !expectedUrl.equals(
                    webView.getUrl() == null ? "" : webView.getUrl())) {
                return;
            }
            scanLoadedPage(runId);
        }, delay);
    }

    /**
     * Feeds the current URI and title to MevAccessGatePolicy.decide. A null URI becomes empty
     * parts and port -1, and the inspected argument is always false here.
     */
    private MevAccessGatePolicy.Decision mevAccessGateDecision(
            Uri uri, boolean passwordForm, boolean verification,
            boolean securityChallenge) {
        return MevAccessGatePolicy.decide(
                expected == null ? "" : expected.optString("source", ""),
                uri == null ? "" : uri.getScheme(),
                uri == null ? "" : uri.getHost(),
                uri == null ? -1 : uri.getPort(),
                uri == null ? "" : uri.getPath(),
                webView == null ? "" : webView.getTitle(),
                passwordForm,
                false,
                verification,
                securityChallenge,
                SystemClock.elapsedRealtime(),
                mevAccessGateDeadlineAt);
    }

    /**
     * Starts the gate poll unless one is already running. The deadline is set only when unset, so
     * a second WAIT in the same run keeps the first deadline.
     */
    private void waitForMevAccessGate(int runId) {
        if (runId != generation || completed || webView == null) return;
        if (mevAccessGateDeadlineAt <= 0L) {
            mevAccessGateDeadlineAt = SystemClock.elapsedRealtime() + MEV_ACCESS_GATE_WAIT_MS;
        }
        if (mevAccessGatePolling) return;
        mevAccessGatePolling = true;
        int pollId = ++mevAccessGatePollEpoch;
        pollMevAccessGate(runId, pollId);
    }

    /**
     * One gate poll runs the page-evidence script, then decides using the reported URL, title,
     * password-field presence and verification text. LOGIN_REQUIRED and ACCESS_PENDING end the
     * run, and CONTINUE posts a fresh scanLoadedPage. Any other decision schedules the next poll
     * after 300 ms with the same pollId, so a newer chain or a page start silences this one.
     */
    private void pollMevAccessGate(int runId, int pollId) {
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        if (runId != generation || completed || webView == null
                || !mevAccessGatePolling || pollId != mevAccessGatePollEpoch) {
            return;
        }
        if (!bindingStillCurrent()) {
            finish(null, "La cuenta de PelbeFen cambio y el escaneo fue detenido.", false);
            return;
        }
        // The page text is collected from at most 300 visible text nodes, capped at 6,000
        // characters. The scan skips the first 180 tables when one of their first 10 rows holds a
        // "fecha" cell and a description cell. It also skips script and form elements and
        // pelbefen-prefixed nodes, so that text cannot match the verification pattern. Any exception
        // yields "{}".
        String script = "(function(){try{var movementTables=Array.from(document.querySelectorAll("
                + "'table')).slice(0,180).filter(function(table){if(table.closest(\"[id^='pelbefen' i],"
                + "[class^='pelbefen' i]\")||!table.getClientRects().length)return false;"
                + "return Array.from(table.rows||[]).slice(0,10).some(function(row){"
                + "var cells=Array.from(row.cells||[]).map(function(cell){return String("
                + "cell.textContent||'').slice(0,100);});"
                + "return cells.some(function(cell){return /fecha/i.test(cell);})&&"
                + "cells.some(function(cell){return /descripci[oó]n|detalle|movimiento/i.test(cell);});});});"
                + "var text='',count=0,previousBlock=null,root=document.body||document.documentElement;"
                + "var walk=document.createTreeWalker(root,4),node;while((node=walk.nextNode())&&"
                + "count++<300&&text.length<6000){var parent=node.parentElement;"
                + "if(parent&&parent.getClientRects().length&&"
                + "movementTables.indexOf(parent.closest('table'))<0&&"
                + "!parent.closest(\"script,style,noscript,template,input,textarea,select,[id^='pelbefen' i],"
                + "[class^='pelbefen' i]\")){"
                + "var block=parent.closest('h1,h2,h3,p,div,section,article,td,th,tr,li')||root;"
                + "if(block!==previousBlock)text+=' ';text+=String(node.nodeValue||'').slice("
                + "0,6000-text.length);previousBlock=block;}}"
                + "text=text.replace(/\\s+/g,' ').slice(0,6000);"
                + "return JSON.stringify({inspected:true,url:String(location.href||''),title:"
                + "String(document.title||''),credentialForm:!!document.querySelector(\"input"
                + "[type='password']\"),verification:/validando\\s+acceso|"
                + "verificando.{0,160}(?:ser\\s+humano|humano)|"
                + "navegad[oa].{0,120}(?:ser\\s+humano|humano)/i.test(text)});"
                + "}catch(_){return JSON.stringify({});}})()";
        webView.evaluateJavascript(script, result -> {
            if (runId != generation || completed || webView == null
                    || !mevAccessGatePolling || pollId != mevAccessGatePollEpoch) return;
            if (!bindingStillCurrent()) {
                finish(
                        null,
                        "La cuenta de PelbeFen cambio y el escaneo fue detenido.",
                        false);
                return;
            }
            // The script's own URL and title take precedence; the webView's values are used only
            // when the keys are missing, as in the {} the script returns on error.
            JSONObject page = decodeJavascriptObject(result);
            Uri currentUri = Uri.parse(page.optString("url", webView.getUrl() == null
                    ? "" : webView.getUrl()));
            MevAccessGatePolicy.Decision decision = MevAccessGatePolicy.decide(
                    expected == null ? "" : expected.optString("source", ""),
                    currentUri.getScheme(),
                    currentUri.getHost(),
                    currentUri.getPort(),
                    currentUri.getPath(),
                    page.optString("title", webView.getTitle()),
                    page.optBoolean("credentialForm", false),
                    page.optBoolean("inspected", false),
                    page.optBoolean("verification", false),
                    false,
                    SystemClock.elapsedRealtime(),
                    mevAccessGateDeadlineAt);
            if (decision == MevAccessGatePolicy.Decision.LOGIN_REQUIRED) {
                mevAccessGatePolling = false;
                finish(
                        null,
                        "La sesion judicial requiere iniciar sesion.",
                        true);
                return;
            }
            if (decision == MevAccessGatePolicy.Decision.ACCESS_PENDING) {
                mevAccessGatePolling = false;
                finishMevAccessPending();
                return;
            }
            if (decision == MevAccessGatePolicy.Decision.CONTINUE) {
                mevAccessGatePolling = false;
                handler.post(() -> scanLoadedPage(runId));
                return;
            }
            handler.postDelayed(() -> pollMevAccessGate(runId, pollId),
                    MEV_ACCESS_GATE_POLL_MS);
        });
    }

    /**
     * Fixed result for an unresolved MEV access check. With ok and loginRequired both false,
     * finish neither treats it as success nor retains the browser.
     */
    static JSONObject mevAccessPendingResult() {
        JSONObject result = new JSONObject();
        try {
            result.put("ok", false)
                    .put("source", "mev")
                    .put("loginRequired", false)
                    .put("accessValidationPending", true)
                    .put("errorCode", "mev-access-validation-pending")
                    .put("movements", new JSONArray())
                    .put(
                            "reason",
                            "MEV todavia no permitio verificar el acceso al expediente. Intentalo nuevamente.");
        } catch (Exception ignored) {}
        return result;
    }

    private void finishMevAccessPending() {
        JSONObject result = mevAccessPendingResult();
        finish(result, result.optString("reason"), false);
    }

    /**
     * evaluateJavascript delivers the script's return value JSON-encoded, and these scripts return
     * JSON.stringify text, so the value usually decodes first to a string and then to an object.
     * An object decoded directly is accepted too. null, any other type and parse errors all yield
     * an empty object, so callers read defaults.
     */
    private JSONObject decodeJavascriptObject(String javascriptJson) {
        try {
            Object decoded = new JSONTokener(
                    javascriptJson == null ? "null" : javascriptJson).nextValue();
            if (decoded instanceof JSONObject) return (JSONObject) decoded;
            if (decoded instanceof String) {
                Object second = new JSONTokener((String) decoded).nextValue();
                if (second instanceof JSONObject) return (JSONObject) second;
            }
        } catch (Exception ignored) {}
        return new JSONObject();
    }

    /**
     * Starts one credential poll chain per page. It records the page URL and an 8 s wall-clock
     * deadline, and takes a fresh poll epoch.
     */
    private void waitForEjeCredential(int runId, String currentUrl) {
        if (runId != generation || completed || webView == null || ejeCredentialPolling) return;
        ejeCredentialPolling = true;
        ejeCredentialDeadlineAt = System.currentTimeMillis() + EJE_CREDENTIAL_WAIT_MS;
        ejeCredentialPageUrl = currentUrl == null ? "" : currentUrl;
        int pollId = ++ejeCredentialPollEpoch;
        pollEjeCredential(runId, pollId);
    }

    /**
     * Each poll returns to scanLoadedPage if the page changed. Otherwise it asks the page for a
     * stored authorization and checks EjeAuthStore: a usable header resumes scanning, a passed
     * deadline ends the run as login-required, and otherwise the next poll is posted 250 ms later.
     */
    private void pollEjeCredential(int runId, int pollId) {
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        if (runId != generation || completed || webView == null
                || !ejeCredentialPolling || pollId != ejeCredentialPollEpoch) return;
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        if (!ejeCredentialPageUrl.equals(currentUrl)) {
            ejeCredentialPolling = false;
            handler.post(() -> scanLoadedPage(runId));
            return;
        }
        ejeAuthCapture.captureStoredAuthorization(
                webView,
                () -> {
                    if (runId != generation || completed || webView == null
                            || !ejeCredentialPolling
                            || pollId != ejeCredentialPollEpoch) {
                        return;
                    }
                    if (PortalPolicy.sessionCredentialReady(
                            "eje",
                            EjeAuthStore.authorizationHeader(
                                    context, expectedOwner, expectedEpoch))) {
                        ejeCredentialPolling = false;
                        scanLoadedPage(runId);
                        return;
                    }
                    if (System.currentTimeMillis() >= ejeCredentialDeadlineAt) {
                        ejeCredentialPolling = false;
                        finish(
                                null,
                                "EJE requiere iniciar sesion para leer sus actuaciones.",
                                true);
                        return;
                    }
                    handler.postDelayed(
                            () -> pollEjeCredential(runId, pollId),
                            EJE_CREDENTIAL_POLL_MS);
                });
    }

    /**
     * Inspects a landing page reached instead of the direct case URL. eje uses its own DOM check,
     * while pjn and mev must land on their own portal; anything else ends as not opening the
     * direct link. The scanner's detect result then decides among maintenance, denied resource,
     * challenge, login and, for probe-only records, an inconclusive landing that may be retried.
     */
    private void inspectJudicialLandingForLogin(int runId, Uri currentUri) {
        if (!assistanceAllowed()) {
            invalidateAssistance();
            return;
        }
        if (landingInspectionRunning || runId != generation || completed || scanner == null) {
            return;
        }
        String expectedSource = expected.optString("source", "")
                .trim().toLowerCase(Locale.ROOT);
        if ("eje".equals(expectedSource)) {
            inspectEjeLandingForLogin(runId, currentUri);
            return;
        }
        String landingSource = PortalPolicy.sourceForUri(currentUri);
        if (!("pjn".equals(expectedSource) || "mev".equals(expectedSource))
                || !expectedSource.equals(landingSource)) {
            finish(null, "El portal no abrio el enlace directo del expediente.", false);
            return;
        }
        // Set before the scan and cleared only by a current callback, a new page start or start,
        // so a repeated page-finished does not launch a second inspection.
        landingInspectionRunning = true;
        boolean awaitingPjnProbe = PjnSessionProbePolicy.enabled(expected);
        int expectedNavigation = navigationEpoch;
        if (awaitingPjnProbe) pjnProbeEvidence = "landing";
        scanner.scan(
                webView,
                "detect",
                new JSONObject(),
                (result, error) -> {
                    if (runId != generation || completed || navigationEpoch != expectedNavigation) {
                        return;
                    }
                    if (!bindingStillCurrent()) {
                        finish(
                                null,
                                "La cuenta de PelbeFen cambio y el escaneo fue detenido.",
                                false);
                        return;
                    }
                    if (awaitingPjnProbe
                            && !PjnSessionProbePolicy.callbackCurrent(
                            generation,
                            runId,
                            navigationEpoch,
                            expectedNavigation,
                            completed,
                            bindingStillCurrent(),
                            SystemClock.elapsedRealtime(),
                            pjnProbeDeadline)) {
                        pjnProbeEvidence = "inconclusive";
                        finish(
                                null,
                                "No se pudo confirmar la sesion judicial dentro del plazo.",
                                false);
                        return;
                    }
                    landingInspectionRunning = false;
                    if (result != null
                            && "pjn".equals(expectedSource)
                            && "portal_maintenance".equals(
                            result.optString("errorCode"))) {
                        pjnProbeEvidence = "portal_maintenance";
                        finish(result, "PJN está en mantenimiento.", false);
                        return;
                    }
                    if (PortalAccessResultPolicy.resourceDenied(result)) {
                        finish(
                                result,
                                result.optString(
                                        "reason",
                                        "El enlace del expediente no esta disponible."),
                                false);
                        return;
                    }
                    if (result != null
                            && result.optBoolean("securityChallenge", false)) {
                        MevAccessGatePolicy.Decision decision = mevAccessGateDecision(
                                currentUri, false, false, true);
                        if (decision == MevAccessGatePolicy.Decision.WAIT) {
                            waitForMevAccessGate(runId);
                            return;
                        }
                        if (decision == MevAccessGatePolicy.Decision.LOGIN_REQUIRED) {
                            finish(
                                    result,
                                    "La sesion judicial requiere iniciar sesion.",
                                    true);
                            return;
                        }
                        finishMevAccessPending();
                        return;
                    }
                    if (signalsLogin(result)) {
                        if (awaitingPjnProbe) pjnProbeEvidence = "dom-login";
                        finish(
                                result,
                                result == null
                                        ? "La sesion judicial requiere iniciar sesion."
                                        : result.optString(
                                        "reason",
                                        "La sesion judicial requiere iniciar sesion."),
                                true);
                        return;
                    }
                    // An inconclusive probe landing is retried while
                    // PjnSessionProbePolicy.retryDelay still grants time. When it does not, the
                    // inconclusive object is returned without error text.
                    JSONObject inconclusive = inconclusiveSessionLanding(
                            expected, landingSource, result, error);
                    if (inconclusive != null) {
                        if (!schedulePjnProbeLandingRetry(
                                runId, expectedNavigation, currentUri, inconclusive)) {
                            finish(inconclusive, null, false);
                        }
                        return;
                    }
                    finish(null, "El portal no abrio el enlace directo del expediente.", false);
                });
    }

    /**
     * Checks an EJE landing page for a signed-out header with a login button. It runs only while
     * the view still shows the URL being inspected, and any answer other than a positive login
     * ends the run as not opening the direct link.
     */
    private void inspectEjeLandingForLogin(int runId, Uri currentUri) {
        WebView view = webView;
        String expectedUrl = currentUri == null ? "" : currentUri.toString();
        if (view == null || !expectedUrl.equals(view.getUrl())) {
            return;
        }
        landingInspectionRunning = true;
        int expectedNavigation = navigationEpoch;
        view.evaluateJavascript(
                ejeLoginLandingScript(expectedUrl),
                result -> {
                    if (view != webView
                            || runId != generation
                            || completed
                            || navigationEpoch != expectedNavigation
                            || !expectedUrl.equals(view.getUrl())) {
                        return;
                    }
                    landingInspectionRunning = false;
                    if (!assistanceAllowed()) {
                        invalidateAssistance();
                        return;
                    }
                    if (!bindingStillCurrent()) {
                        finish(
                                null,
                                "La cuenta de PelbeFen cambio y el escaneo fue detenido.",
                                false);
                        return;
                    }
                    JSONObject decoded = decodeJavascriptObject(result);
                    if ("eje".equals(decoded.optString("source"))
                            && Boolean.TRUE.equals(decoded.opt("loginRequired"))) {
                        finish(decoded, "EJE requiere iniciar sesion para leer sus actuaciones.", true);
                        return;
                    }
                    finish(null, "El portal no abrio el enlace directo del expediente.", false);
                });
    }

    /**
     * Classifies the recovery login page for a reader-account probe, repeating every 400 ms while
     * the answer is unknown, until the 6 s run timeout. closed finishes with loginRequired true,
     * open finishes as a plain result, and blocked ends with an error. The returned object carries
     * only readerAccountState, so finish retains the browser only for closed.
     */
    private void inspectReaderAccountPage(int runId) {
        WebView view = webView;
        int expectedNavigation = navigationEpoch;
        String expectedUrl = view.getUrl();
        String source = expected.optString("source");
        if (expectedUrl == null || landingInspectionRunning || !bindingStillCurrent()) return;
        landingInspectionRunning = true;
        view.evaluateJavascript(
                readerAccountStateScript(source, expectedUrl),
                result -> {
                    if (view != webView || runId != generation || completed
                            || navigationEpoch != expectedNavigation
                            || !expectedUrl.equals(view.getUrl())) return;
                    landingInspectionRunning = false;
                    if (!bindingStillCurrent()) {
                        finish(null, "La comprobación dejó de estar vigente.", false);
                        return;
                    }
                    JSONObject decoded = decodeJavascriptObject(result);
                    String state = decoded.optString("readerAccountState");
                    if ("closed".equals(state) || "open".equals(state)) {
                        finish(decoded, null, "closed".equals(state));
                    } else if ("blocked".equals(state)) {
                        finish(null, "El portal requiere validación.", false);
                    } else {
                        handler.postDelayed(() -> {
                            if (view == webView && runId == generation && !completed
                                    && navigationEpoch == expectedNavigation) {
                                inspectReaderAccountPage(runId);
                            }
                        }, 400L);
                    }
                });
    }

    /**
     * Builds the reader-account script. The page must be exactly the expected URL over https with
     * no port or credentials, otherwise the state is unknown; a provider challenge or rejection
     * gives blocked. Per source, a PJN SSO form or a MEV login form means closed, an authenticated
     * provider with matching scope and evidence means open, and for eje a login answer from the
     * landing script also means closed. A thrown error returns {}, which decodes to no state and
     * leads to another poll.
     */
    static String readerAccountStateScript(String source, String expectedUrl) {
        String ejeEvidence = "eje".equals(source)
                ? ejeLoginLandingScript(expectedUrl) : "'{}'";
        return "(function(){try{var u=new URL(location.href),r="
                + JSONObject.quote(source)
                + ",out=v=>JSON.stringify({readerAccountState:v});"
                + "if(u.href!==" + JSONObject.quote(expectedUrl)
                + "||u.protocol!=='https:'||u.port||u.username||u.password)"
                + "return out('unknown');"
                + "var p=JSON.parse(" + CourtAutoLoginProviderScripts.inspect(source, expectedUrl) + ");"
                + "if(p.state==='challenge'||p.state==='rejected')return out('blocked');"
                + "if(r==='pjn'){if(['sso.pjn.gov.ar','sso2.pjn.gov.ar'].includes(u.hostname)&&"
                + "/^\\/auth\\/realms\\/pjn\\/(?:protocol\\/openid-connect\\/auth|login-actions\\/authenticate)$/"
                + ".test(u.pathname)&&u.searchParams.getAll('client_id').length===1&&"
                + "u.searchParams.get('client_id')==='pjn-scw'&&p.state==='form')return out('closed');"
                + "if(u.hostname==='scw.pjn.gov.ar'&&u.pathname==='/scw/consultaListaRelacionados.seam'){var scw=JSON.parse("
                + ("pjn".equals(source) ? CourtAutoLoginController.inspectScript(source, expectedUrl) : "'{}'")
                + ");if(scw.state==='authenticated'&&scw.scope==='pjn-scw'&&scw.scwAccountEvidence)return out('open');}}"
                + "if(r==='mev'&&u.hostname==='mev.scba.gov.ar'&&/^\\/(?:POSLoguin|loguin)\\.asp$/i.test(u.pathname)){"
                + "if(p.state==='form')return out('closed');"
                + "if(p.state==='authenticated'&&p.scope==='mev'&&p.providerEvidence)return out('open');}"
                + "if(r==='eje'&&u.hostname==='eje.juscaba.gob.ar'){"
                + "if(p.state==='authenticated'&&p.scope==='eje'&&p.providerEvidence)return out('open');"
                + "if(JSON.parse(" + ejeEvidence + ").loginRequired===true)return out('closed');}"
                + "return out('unknown');}catch(_){return '{}';}})()";
    }

    /**
     * Builds a script that answers loginRequired only on exactly the expected https eje URL. It is
     * true when the provider shows a form with a single client_id of iol-ui. It is also true when
     * an inicio page has one fixed header and one visible user dropdown button, and its one menu
     * holds at most 12 entries, none labelled account or sign-out, with exactly one enabled
     * sign-in button. The visibility check walks at most 48 ancestors and requires reaching the
     * root, so any deeper element counts as hidden.
     */
    static String ejeLoginLandingScript(String expectedUrl) {
        return "(function(){try{var no={source:'eje',loginRequired:false};"
                + "if(location.href!==" + JSONObject.quote(expectedUrl) + ")return JSON.stringify(no);"
                + "var c=new URL(location.href);"
                + "if(c.protocol!=='https:'||c.hostname!=='eje.juscaba.gob.ar'||c.port||c.username||c.password)"
                + "return JSON.stringify(no);"
                + "var provider=JSON.parse(" + CourtAutoLoginProviderScripts.inspect("eje", expectedUrl) + ");"
                + "if(provider.state==='form'&&c.searchParams.getAll('client_id').length===1&&"
                + "c.searchParams.get('client_id')==='iol-ui')return JSON.stringify({source:'eje',loginRequired:true});"
                + "if(!/^\\/iol-ui\\/(?:p|u)\\/inicio$/.test(c.pathname)||c.search||c.hash)return JSON.stringify(no);"
                + "var text=n=>String(n&&n.textContent||'').replace(/\\s+/g,' ').trim();"
                + "var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;"
                + "for(var a=n,d=0;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);"
                + "if(a.hidden||a.getAttribute('aria-hidden')==='true'||s.display==='none'||"
                + "s.visibility!=='visible'||Number(s.opacity)===0)return false;}return !a;};"
                + "var heads=document.querySelectorAll('iol-encabezado#topFixed'),"
                + "users=Array.from(document.querySelectorAll("
                + "'iol-encabezado#topFixed button#dropdownMenuButton1[aria-label=usuario]"
                + "[aria-haspopup=true][data-toggle=dropdown]')).filter(visible);"
                + "if(heads.length!==1||users.length!==1||users[0].parentElement.tagName!=='DIV')"
                + "return JSON.stringify(no);"
                + "var menus=users[0].parentElement.querySelectorAll("
                + "':scope > div.dropdown-menu[aria-labelledby=dropdownMenuButton1]');"
                + "if(menus.length!==1)return JSON.stringify(no);"
                + "var labels=Array.from(menus[0].querySelectorAll('a,button')).slice(0,13);"
                + "if(labels.length>12||labels.some(n=>/^(?:Mi cuenta|Cerrar sesi[oó]n)$/i.test(text(n))))"
                + "return JSON.stringify(no);"
                + "var login=menus[0].querySelectorAll('button.btn.btn-sm.btn-danger.dropdown-item');"
                + "if(Array.from(login).filter(n=>!n.disabled&&/^Iniciar sesi[oó]n$/i.test(text(n))).length!==1)"
                + "return JSON.stringify(no);"
                + "return JSON.stringify({source:'eje',loginRequired:true});"
                + "}catch(_){return JSON.stringify({source:'eje',loginRequired:false});}})()";
    }

    /**
     * Schedules a rescan after an inconclusive PJN probe landing. The delay comes from
     * PjnSessionProbePolicy.retryDelay, given the retry count, the current time, the deadline and
     * the inconclusive result; zero or less means no retry, and the caller then finishes. The
     * rescan runs only if the run, navigation and deadline are still current and the view is on
     * the same URL.
     */
    private boolean schedulePjnProbeLandingRetry(
            int runId,
            int expectedNavigation,
            Uri currentUri,
            JSONObject inconclusive) {
        if (!PjnSessionProbePolicy.enabled(expected)
                || webView == null
                || !bindingStillCurrent()) return false;
        long remaining = PjnSessionProbePolicy.retryDelay(
                pjnProbeLandingRetries,
                SystemClock.elapsedRealtime(),
                pjnProbeDeadline,
                inconclusive);
        if (remaining <= 0) return false;
        pjnProbeLandingRetries++;
        String expectedUrl = currentUri == null ? "" : currentUri.toString();
        handler.postDelayed(() -> {
            if (webView == null
                    || !PjnSessionProbePolicy.callbackCurrent(
                    generation,
                    runId,
                    navigationEpoch,
                    expectedNavigation,
                    completed,
                    bindingStillCurrent(),
                    SystemClock.elapsedRealtime(),
                    pjnProbeDeadline)
                    || !expectedUrl.equals(webView.getUrl())) return;
            scanLoadedPage(runId);
        }, remaining);
        return true;
    }

    /**
     * Returns an inconclusive marker for a probe-only pjn or mev landing that shows neither a
     * login nor a failure, and null in every other case. Any error text, any errorCode, a numeric
     * status or httpStatus of 400 or more, or a status of error or failed disqualifies the result.
     * Example: status 302 with no error passes this first test, while status 403 returns null.
     */
    static JSONObject inconclusiveSessionLanding(
            JSONObject expected,
            String landingSource,
            JSONObject result,
            String error) {
        if (expected == null
                || !expected.optBoolean("sessionProbeOnly", false)
                || result == null
                || error != null
                || !result.optString("error", "").trim().isEmpty()
                || !result.optString("errorCode", "").trim().isEmpty()
                || result.optInt("status", 0) >= 400
                || result.optInt("httpStatus", 0) >= 400
                || "error".equalsIgnoreCase(result.optString("status", ""))
                || "failed".equalsIgnoreCase(result.optString("status", ""))) {
            return null;
        }
        String expectedSource = expected.optString("source", "")
                .trim().toLowerCase(Locale.ROOT);
        String reportedSource = result.optString("source", "")
                .trim().toLowerCase(Locale.ROOT);
        // Landing and reported sources must agree with the record, with a blank reported source
        // accepted. The result must also carry no login, denial, challenge or mismatch signal.
        if (!("pjn".equals(expectedSource) || "mev".equals(expectedSource))
                || !expectedSource.equals(landingSource)
                || !(reportedSource.isEmpty() || expectedSource.equals(reportedSource))
                || PortalAccessResultPolicy.login(result, expectedSource)
                || PortalAccessResultPolicy.resourceDenied(result)
                || result.optBoolean("securityChallenge", false)
                || result.optBoolean("identityMismatch", false)
                || "identity-mismatch".equalsIgnoreCase(
                result.optString("errorCode", ""))) {
            return null;
        }
        try {
            return new JSONObject()
                    .put("ok", false)
                    .put("source", expectedSource)
                    .put("sessionProbeInconclusive", true)
                    .put("errorCode", "preflight-landing-inconclusive")
                    .put(
                            "reason",
                            "La pagina de entrada no confirma la sesion; se verificara cada expediente.");
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Example: expected pjn, a landing URI that maps to pjn and a blank reported source give true,
     * while a reported source of mev gives false. A record without a source always gives false.
     */
    private boolean probeSourceMatches(JSONObject result, Uri currentUri) {
        String expectedSource = expected == null
                ? "" : expected.optString("source", "").trim().toLowerCase(Locale.ROOT);
        String currentSource = PortalPolicy.sourceForUri(currentUri);
        String reportedSource = result == null
                ? "" : result.optString("source", "").trim().toLowerCase(Locale.ROOT);
        return !expectedSource.isEmpty()
                && expectedSource.equals(currentSource)
                && (reportedSource.isEmpty() || expectedSource.equals(reportedSource));
    }

    /**
     * A record with a verified PJN reference needs a pjn URI, a reported source of pjn, and a case
     * number that parses to exactly the same reference. Other records defer to PortalCaseRules
     * with the identities derived from the expected and current URIs and the two case numbers. The
     * reported number is taken from the nested case object first, then the top level, trying
     * caseNumber, number, identity and caseIdentity in turn.
     */
    private boolean identityMatches(JSONObject result, Uri currentUri) {
        String expectedSource = expected.optString("source", "")
                .toLowerCase(Locale.ROOT);
        String currentSource = PortalPolicy.sourceForUri(currentUri);
        String reportedSource = result == null
                ? ""
                : result.optString("source", "").toLowerCase(Locale.ROOT);
        String expectedIdentity = PortalPolicy.directCaseIdentity(
                Uri.parse(expected.optString("url", "")), expectedSource);
        String currentIdentity = PortalPolicy.directCaseIdentity(currentUri, expectedSource);
        String expectedNumberText = expected.optString("caseNumber", "").trim();
        String reportedNumberText = first(
                caseObject(result), result,
                "caseNumber", "number", "identity", "caseIdentity");
        if (PortalImportPjnReference.verified(expected)) {
            return "pjn".equals(currentSource)
                    && "pjn".equals(reportedSource)
                    && PortalImportPjnReference.exact(
                    PortalImportPjnReference.from(expected),
                    PortalImportPjnReference.parse(reportedNumberText));
        }
        return PortalCaseRules.scanIdentityMatches(
                expectedSource,
                currentSource,
                reportedSource,
                expectedIdentity,
                currentIdentity,
                expectedNumberText,
                reportedNumberText);
    }

    /**
     * A case needs isCase or caseDetected and no login signal; a null result is never a case.
     */
    private boolean looksLikeCase(JSONObject result) {
        return result != null
                && !signalsLogin(result)
                && (result.optBoolean("isCase", false)
                || result.optBoolean("caseDetected", false));
    }

    private boolean signalsLogin(JSONObject result) {
        String source = expected == null
                ? "" : expected.optString("source", "");
        return PortalAccessResultPolicy.login(result, source);
    }

    @SuppressWarnings("unused")
    private JSONArray movements(JSONObject result) {
        if (result == null) return new JSONArray();
        JSONArray direct = result.optJSONArray("movements");
        if (direct != null) return direct;
        JSONArray nested = caseObject(result).optJSONArray("movements");
        return nested == null ? new JSONArray() : nested;
    }

    /**
     * Returns the first of case, caseRecord or record that holds an object, or an empty object, so
     * callers never receive null.
     */
    private JSONObject caseObject(JSONObject result) {
        if (result == null) return new JSONObject();
        String[] names = {"case", "caseRecord", "record"};
        for (String name : names) {
            JSONObject value = result.optJSONObject(name);
            if (value != null) return value;
        }
        return new JSONObject();
    }

    /**
     * Options for the scanner and the EJE API. A non-null url argument overrides the record's url,
     * known movement keys pass through MovementCutoff.sanitize, and coordinatedEjePreflight is
     * added only when true.
     */
    private JSONObject scannerOptions(Uri url) {
        JSONObject options = new JSONObject();
        try {
            options.put("expectedCaseId", expected.optString("id", ""));
            options.put("expectedUrl", expected.optString("url", ""));
            options.put("expectedCaseNumber", expected.optString("caseNumber", ""));
            options.put("latestMovementKey", expected.optString("latestMovementKey", ""));
            options.put("knownMovementKeys", MovementCutoff.sanitize(
                    expected.optJSONArray("knownMovementKeys")));
            options.put("allowHistorical", expected.optBoolean("allowHistorical", false));
            options.put(
                    "requireCompleteRead",
                    expected.optBoolean("requireCompleteRead", false));
            options.put("sessionProbeOnly", expected.optBoolean("sessionProbeOnly", false));
            if (expected.optBoolean("coordinatedEjePreflight")) {
                options.put("coordinatedEjePreflight", true);
            }
            options.put(
                    "pjnReferenceRequired",
                    PortalImportPjnReference.verified(expected));
            options.put("url", url == null ? expected.optString("url", "") : url.toString());
            options.put("source", expected.optString("source", ""));
        } catch (Exception ignored) {}
        return options;
    }

    /**
     * Returns the first value that is not blank, trimmed. Example: ("  ", " A ") gives A, and
     * all-blank or no values give an empty string.
     */
    private static String firstNonEmpty(String... values) {
        if (values == null) return "";
        for (String value : values) {
            if (value != null && !value.trim().isEmpty()) return value.trim();
        }
        return "";
    }

    /**
     * Removes CR and LF so a cookie or user agent stays on one header line, and drops the whole
     * value if it still exceeds 16,384 characters.
     */
    private static String cleanHeader(String value) {
        if (value == null) return "";
        String cleaned = value.replace("\r", "").replace("\n", "").trim();
        return cleaned.length() > 16_384 ? "" : cleaned;
    }

    /**
     * Names take precedence over objects: each name is tried in preferred, then in fallback,
     * before the next name. Example: preferred {number: 5} and fallback {caseNumber: 7}, with
     * caseNumber listed first, give 7.
     */
    private String first(
            JSONObject preferred,
            JSONObject fallback,
            String... names) {
        for (String name : names) {
            String value = preferred == null ? "" : preferred.optString(name, "").trim();
            if (!value.isEmpty()) return value;
            value = fallback == null ? "" : fallback.optString(name, "").trim();
            if (!value.isEmpty()) return value;
        }
        return "";
    }

    /**
     * Single exit of a run; a second call returns at once. Network loss and then a changed binding
     * override the outcome, in that order. PJN probes get probeEvidence on a copy of the result,
     * and a successful result for a verified PJN reference must pass attestation or it becomes
     * identity-mismatch. Teardown follows, and the callback, taken and cleared beforehand, runs
     * last.
     */
    private void finish(JSONObject result, String error, boolean loginRequired) {
        if (completed) return;
        if (assistanceWifiOnly && !assistanceAllowed()) {
            result = null;
            try {
                result = new JSONObject().put("network_policy_wait", true);
            } catch (Exception ignored) {}
            error = "Esperando una conexion Wi-Fi.";
            loginRequired = false;
        } else if (!bindingStillCurrent()) {
            result = null;
            error = "La cuenta de PelbeFen cambio y el escaneo fue detenido.";
            loginRequired = false;
        }
        // The result is copied before probeEvidence is added, so the object passed on differs from
        // the one the scanner built. A null result becomes an object holding only the evidence.
        if (PjnSessionProbePolicy.enabled(expected)) {
            try {
                result = result == null
                        ? new JSONObject()
                        : new JSONObject(result.toString());
                result.put("probeEvidence", PjnSessionProbePolicy.evidence(pjnProbeEvidence));
            } catch (Exception ignored) {}
        }
        if (result != null
                && result.optBoolean("ok")
                && (error == null || error.isEmpty())
                && !loginRequired
                && PortalImportPjnReference.verified(expected)) {
            try {
                result = PortalImportPjnReference.attest(expected, result);
            } catch (Exception mismatch) {
                result = null;
                error = "identity-mismatch";
            }
        }
        // Set before teardown, so any closure that fires during cleanup already sees the run as
        // done.
        completed = true;
        if (pjnResolver != null) {
            pjnResolver.cancel();
            pjnResolver = null;
        }
        CookieManager.getInstance().flush();
        Callback done = callback;
        callback = null;
        // The browser is kept for login-required and successful outcomes on a current binding.
        // This is computed before destroyWebView, which passes it to lease.release.
        retainBrowser = bindingStillCurrent() && (loginRequired
                || (result != null && result.optBoolean("ok")));
        destroyWebView();
        if (resourceMetrics != null) resourceMetrics.finish();
        resourceMetrics = null;
        // Drops every pending post on this engine's handler, including the page timeout, settle
        // delays and poll chains. The handler is private to this instance, so other engines' posts
        // are untouched.
        handler.removeCallbacksAndMessages(null);
        // Runs after all teardown, so the callback sees this engine with no browser, scanner or
        // pending posts.
        if (done != null) done.onComplete(result, error, loginRequired);
    }

    /**
     * Every check must hold: the browser-current supplier answers true without throwing, any lease
     * is still current, Wi-Fi gating allows work, and AutoScanManager confirms the owner and epoch
     * snapshot. A supplier that throws counts as stale.
     */
    private boolean bindingStillCurrent() {
        try {
            if (browserCurrent == null || !browserCurrent.getAsBoolean()) return false;
        } catch (RuntimeException stale) {
            return false;
        }
        return (browserLease == null || browserLease.isCurrent())
                && assistanceAllowed()
                && AutoScanManager.sessionBindingMatchesSnapshot(
                context,
                expectedOwner,
                expectedEpoch,
                false);
    }

    /**
     * Tears down everything tied to the current browser. Epoch bumps orphan the polls, the scanner
     * and API request are cancelled, Wi-Fi-gated views stop network loads, and clients are removed
     * so late events no longer reach this engine. The view is destroyed only when it is not
     * leased; a lease is released with retainBrowser instead.
     */
    private void destroyWebView() {
        if (pjnSessionProbeReady != null) pjnSessionProbeReady.close();
        pjnSessionProbeReady = null;
        if (assistanceWatch != null) {
            try {
                assistanceWatch.close();
            } catch (Exception ignored) {}
        }
        assistanceWatch = null;
        EjeApiScanner.ScanHandle api = ejeApiScan;
        ejeApiScan = null;
        if (api != null) api.cancel();
        ejeCredentialPolling = false;
        ejeCredentialPollEpoch++;
        mevAccessGatePolling = false;
        mevAccessGatePollEpoch++;
        mevAccessGateDeadlineAt = 0L;
        caseReadinessRetryScheduled = false;
        if (scanner != null) scanner.cancel();
        scanner = null;
        if (webView != null) {
            if (assistanceWifiOnly) {
                webView.getSettings().setBlockNetworkLoads(true);
            }
            ejeAuthCapture.uninstall(webView);
            webView.stopLoading();
            webView.setWebChromeClient(null);
            webView.setWebViewClient(null);
            // A leased view is not destroyed here; lease.release below receives it together with
            // the retain flag.
            if (browserLease == null) webView.destroy();
            webView = null;
        }
        CourtBrowserSessionBroker.Lease lease = browserLease;
        browserLease = null;
        if (lease != null) lease.release(retainBrowser);
    }

    /**
     * Always true without Wi-Fi gating. With gating, the route must exist, must not be invalidated
     * and must report eligible, and an exception counts as not allowed.
     */
    private boolean assistanceAllowed() {
        if (!assistanceWifiOnly) return true;
        try {
            return !assistanceInvalidated
                    && assistanceRoute != null
                    && assistanceRoute.eligible();
        } catch (RuntimeException stale) {
            return false;
        }
    }

    /**
     * Sticky until the next start. The cancel it triggers ends the run, and because
     * assistanceAllowed is now false, finish replaces the stop message with Esperando una conexion
     * Wi-Fi. and a network_policy_wait result.
     */
    private void invalidateAssistance() {
        assistanceInvalidated = true;
        cancel();
    }
}
