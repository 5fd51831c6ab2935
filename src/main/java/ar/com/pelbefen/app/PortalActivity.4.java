package ar.com.pelbefen.app;
import android.annotation.SuppressLint;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;
import org.json.JSONObject;

/**
 * Hosts the court portal in one main WebView plus short-lived popup views, and tracks which case
 * the visible page belongs to so that login, scan and document flows can resume on it.
 */
public class PortalActivity extends AppCompatActivity {

    private WebView webView;
    private TextView titleView;
    private ProgressBar pageProgress;
    private LinearLayout casePanel;
    private CourtAutoLoginController courtAccountLogin;
    private MovementPanelView movementPanel;
    private Button scanButton;
    private Button ephemeralDownloadButton;
    private FrameLayout manualScanOverlay;

    private JSONObject referenceRecord;
    private JSONObject detectedPage;
    private boolean caseExistsInLibrary;
    private boolean autoLoginMode;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private boolean manualReturningToTarget;
    private boolean bulkPausedForLogin;
    private boolean bulkFinished;
    private boolean scannerRunning;
    private boolean movementAccessPending;
    private boolean movementLoginPending;
    private boolean movementReturningToTarget;
    private boolean restoringAfterDocument;
    private boolean manualLoginTargetProbeRunning;
    private int manualLoginGeneration;
    private int manualLoginTargetProbeAttempts;
    private long lastManualLoginTargetProbeAt;
    private long courtLoginDocument;
    private long courtDocumentOrder;
    private long courtDocumentStartedAt;
    private AutoScanEngine manualLoginTargetProbe;
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();
    /**
     * Popups are tracked by reference (identity map), so membership never depends on how WebView
     * defines equality.
     */
    private final Set<WebView> popupWebViews = Collections.newSetFromMap(new IdentityHashMap<>());
    private final CourtLogoutObserver courtLogoutObserver = new CourtLogoutObserver();
    private final EjeLogoutNavigation.Chain ejeLogoutNavigation = new EjeLogoutNavigation.Chain();
    private String lastTrustedPjnLoginNavigation = "";
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;

    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    private long confirmedCaseNavigationEpoch = -1L;
    private String bulkJobId = "";
    private int pageDetectionAttempts;
    private ManualLoginResumeAction manualLoginResumeAction = ManualLoginResumeAction.DETECT;
    private String manualLoginTargetUrl = "";
    private String manualLoginExpectedNumber = "";
    private String documentReturnUrl = "";
    private String documentMovementContextId = "";
    private String pendingMovementUrl = "";
    private String pendingMovementReferer = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    private String lastCasePageUrl = "";
    private String manualTargetUrl = "";
    private String lastFinishedUrl = "";

    private enum ManualLoginResumeAction {
        DETECT,
        SCAN
    }

    /**
     * Decides whether navigating to nextUrl leaves the current case; if it does, every case field
     * is wiped before the new page is detected.
     */
    private void clearStaleCaseContextForUrl(String nextUrl) {
        Uri nextUri = Uri.parse(nextUrl == null ? "" : nextUrl);
        boolean trustedPortal = PortalPolicy.isTrustedCourtUri(nextUri);
        String nextSource = supportedSource(PortalPolicy.sourceForUri(nextUri));
        String nextCase = PortalPolicy.navigationCaseIdentity(nextUri, nextSource);
        // Login, bulk, movement and document pages are transitional, so reaching them must not
        // wipe the case the user is working on.
        boolean keepVisibleCase = autoLoginMode || !bulkJobId.isEmpty()
                || bulkPausedForLogin || manualLoginPending || movementAccessPending
                || movementLoginPending
                || PortalPolicy.looksLikeLogin(nextUri, "")
                || PortalPolicy.looksLikeDocument(nextUri, "", "");
        boolean hasLoadedCase = detectedPage != null || caseExistsInLibrary
                || !expectedCaseId.isEmpty() || !expectedCaseNumber.isEmpty()
                || (movementPanel != null && movementPanel.hasMovements());
        if (PortalCaseRules.shouldClearKnownContext(
                activePageCaseIdentity, trustedPortal, nextCase,
                keepVisibleCase, hasLoadedCase
        )) {
            // The clear also empties activePageCaseIdentity, manualTargetUrl and expectedCaseUrl,
            // so they are refilled from the new URL only after this call.
            clearCaseContextForNavigation(false);
            expectedSource = nextSource;
            activePageCaseIdentity = nextCase;
            if (PortalPolicy.isDirectCaseUri(nextUri, nextSource)) {
                manualTargetUrl = nextUri.toString();
            }
            if (!nextCase.isEmpty() && !PortalPolicy.directCaseIdentity(nextUri, nextSource).isEmpty()) {
                expectedCaseUrl = nextUri.toString();
            }
            return;
        }
        // When the case is kept, a known identity is never overwritten here; one is only adopted
        // if none was known yet.
        if (activePageCaseIdentity.isEmpty() && !nextCase.isEmpty()) {
            activePageCaseIdentity = nextCase;
        }
    }

    /**
     * Cancels any manual login first, so callbacks from that attempt see a new generation and are
     * ignored.
     */
    private void clearCaseContextForNavigation(boolean keepActiveIdentity) {
        cancelManualLoginAttempt();
        referenceRecord = null;
        caseExistsInLibrary = false;
        expectedCaseId = "";
        expectedCaseNumber = "";
        expectedCaseUrl = "";
        detectedPage = null;
        activeDetectedCaseFingerprint = "";
        confirmedCaseNavigationEpoch = -1L;
        lastCasePageUrl = "";
        manualTargetUrl = "";
        documentMovementContextId = "";
        if (manualScanOverlay != null) hideManualScanOverlay();
        if (movementPanel != null) movementPanel.clearMovements();
        if (scanButton != null) {
            scanButton.setText("Escanear y guardar");
            scanButton.setVisibility(View.GONE);
        }
        if (ephemeralDownloadButton != null) {
            ephemeralDownloadButton.setVisibility(View.GONE);
        }
        if (casePanel != null) {
            setPanelState(0, false);
            casePanel.setVisibility(View.GONE);
        }
        if (!keepActiveIdentity) activePageCaseIdentity = "";
    }

    private void cancelManualLoginAttempt() {
        // Bumping the generation invalidates callbacks from earlier login attempts; wraps back to 1.
        manualLoginGeneration = manualLoginGeneration != Integer.MAX_VALUE ? manualLoginGeneration + 1 : 1;
        if (manualLoginTargetProbe != null) manualLoginTargetProbe.cancel();
        manualLoginTargetProbe = null;
        manualLoginTargetProbeRunning = false;
        manualLoginTargetProbeAttempts = 0;
        lastManualLoginTargetProbeAt = 0L;
        manualLoginPending = false;
        manualLoginStarted = false;
        manualReturningToTarget = false;
        manualLoginTargetUrl = "";
        manualLoginExpectedNumber = "";
        manualLoginResumeAction = ManualLoginResumeAction.DETECT;
    }

    /**
     * Rules: a parse failure, an empty source or a change of source means a different case. For
     * pjn the key joins identificacion, idCamara and eid, e.g. "123|7|", compared
     * case-insensitively. When both keys are "||", cid decides and must be non-empty. For mev,
     * nidCausa must be non-empty and match exactly. Otherwise the first key present in the current
     * URL decides, and if no key is present the whole URLs must match exactly.
     */
    private boolean sameCaseLocation(String currentUrl, String nextUrl) {
        try {
            Uri current = Uri.parse(currentUrl);
            Uri next = Uri.parse(nextUrl);
            String source = PortalPolicy.sourceForUri(current);
            if (source.isEmpty() || !source.equals(PortalPolicy.sourceForUri(next))) return false;
            if ("pjn".equals(source)) {
                String currentCaseKey =
                        queryValue(current, "identificacion")
                                + "|" + queryValue(current, "idCamara")
                                + "|" + queryValue(current, "eid");
                String nextCaseKey =
                        queryValue(next, "identificacion")
                                + "|" + queryValue(next, "idCamara")
                                + "|" + queryValue(next, "eid");
                // If only one side is "||", the keys differ and the result is false.
                if ("||".equals(currentCaseKey) && "||".equals(nextCaseKey)) {
                    String currentCid = queryValue(current, "cid");
                    String nextCid = queryValue(next, "cid");
                    return !currentCid.isEmpty() && currentCid.equals(nextCid);
                }
                return currentCaseKey.equalsIgnoreCase(nextCaseKey);
            }
            if ("mev".equals(source)) {
                String currentCase = queryValue(current, "nidCausa");
                return !currentCase.isEmpty() && currentCase.equals(queryValue(next, "nidCausa"));
            }
            for (String key : new String[] {"expId", "cuij", "listaCuij", "expediente", "id"}) {
                String currentValue = queryValue(current, key);
                if (!currentValue.isEmpty()) {
                    // currentValue is non-empty here, so a next URL without this key never
                    // matches.
                    return currentValue.equalsIgnoreCase(queryValue(next, key));
                }
            }
            return current.toString().equals(next.toString());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Matches the parameter name case-insensitively and returns the first match, trimmed. A
     * missing name, a null value or a non-hierarchical URI (where getQueryParameterNames throws)
     * all give "".
     */
    private String queryValue(Uri uri, String key) {
        try {
            for (String name : uri.getQueryParameterNames()) {
                if (key.equalsIgnoreCase(name)) {
                    return uri.getQueryParameter(name) == null
                            ? "" : uri.getQueryParameter(name).trim();
                }
            }
        } catch (Exception ignored) { }
        return "";
    }

    private Button toolbarButton(String text) {
        return CourtNavigationButton.create(this, text);
    }

    private Button actionButton(String text, boolean strong) {
        Button button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextSize(12);
        button.setTextColor(strong ? Color.WHITE : Color.rgb(33, 92, 64));
        button.setBackgroundTintList(ColorStateList.valueOf(
                strong ? Color.rgb(33, 105, 70) : Color.rgb(225, 239, 231)
        ));
        return button;
    }

    /**
     * The auth capture and logout observer are installed before the clients are set, so they are
     * ready for the first request.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void configureWebView() {
        ejeAuthCapture.install(this, webView);
        courtLogoutObserver.install(
                getApplicationContext(), webView,
                accountOwnerAtCreate,
                accountEpochAtCreate,
                () -> {
                    if (courtAccountLogin != null) courtAccountLogin.close();
                }
        );
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setTextZoom(105);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);
        settings.setSaveFormData(true);
        settings.setUserAgentString(
                CourtBrowserContext.userAgent(this)
        );
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }

        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message != null) {
                    recordScanTransportDiagnostic(
                            PjnTransportDiagnostic.consoleKind(message.message())
                    );
                }
                // Returning true suppresses the default console logging; only the classified kind
                // is recorded.
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pageProgress.setProgress(newProgress);
                pageProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onReceivedTitle(WebView view, String title) {
                // Blank titles are ignored, so the previous title stays visible.
                if (title != null && !title.trim().isEmpty()) titleView.setText(title);
            }

            @Override
            public boolean onCreateWindow(
                    WebView view,
                    boolean dialog,
                    boolean userGesture,
                    Message resultMessage
            ) {
                // Hidden popup that only captures the first real URL and hands it to the main view.
                WebView temporary = new WebView(PortalActivity.this);
                popupWebViews.add(temporary);
                temporary.getSettings().setJavaScriptEnabled(true);
                temporary.getSettings().setDomStorageEnabled(true);
                temporary.getSettings().setAllowFileAccess(false);
                temporary.getSettings().setAllowContentAccess(false);
                temporary.getSettings().setUserAgentString(
                        webView.getSettings().getUserAgentString()
                );
                temporary.setWebViewClient(new WebViewClient() {
                    private boolean consumed;

                    private void consume(String url) {
                        // Both shouldOverrideUrlLoading and onPageStarted call this, so only the
                        // first URL that is not about:blank is acted on, and the popup is
                        // destroyed after it.
                        if (consumed || url == null || url.equals("about:blank")) return;
                        consumed = true;
                        Uri nextUri = Uri.parse(url);
                        if (isAllowedPortalNavigation(nextUri)) {
                            observeStablePjnNavigation(nextUri);
                            if (PortalPolicy.looksLikeDocument(nextUri, "", "")) {
                                // Documents opened from a popup use the opener's current URL as
                                // the referer.
                                openInternalDocument(url, "", "", view.getUrl());
                            } else {
                                rememberRequestedCaseNavigation(nextUri);
                                webView.loadUrl(url);
                            }
                        } else {
                            showBlockedScheme(nextUri);
                        }
                        destroyPopupWebView(temporary);
                    }

                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            WebResourceRequest request
                    ) {
                        consume(request.getUrl().toString());
                        // The popup itself never loads anything; every URL is redirected into the
                        // main view or blocked.
                        return true;
                    }

                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        consume(url);
                    }

                    @Override
                    public boolean onRenderProcessGone(
                            WebView view,
                            RenderProcessGoneDetail detail
                    ) {
                        // Marking the popup consumed makes any late callback a no-op. Returning
                        // true tells WebView the crash was handled, so the app process is not
                        // killed.
                        consumed = true;
                        destroyPopupWebView(view);
                        return true;
                    }
                });
                ViewGroup host = (ViewGroup) webView.getParent();
                temporary.setAlpha(0f);
                // The popup is kept invisible at 1x1 in the main view's parent rather than shown
                // to the user.
                host.addView(temporary, new LinearLayout.LayoutParams(1, 1));
                pauseNewPortalWebViewIfNeeded(temporary);
                ((WebView.WebViewTransport) resultMessage.obj).setWebView(temporary);
                resultMessage.sendToTarget();
                return true;
            }

            @Override
            public void onCloseWindow(WebView closingWindow) {
                // The main view is never destroyed through this callback.
                if (closingWindow != null && closingWindow != webView) {
                    destroyPopupWebView(closingWindow);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(
                    WebView view,
                    WebResourceRequest request,
                    WebResourceError error
            ) {
                if (request != null && request.getUrl() != null && error != null) {
                    Uri uri = request.getUrl();
                    recordScanTransportDiagnostic(PjnTransportDiagnostic.requestSummary(
                            uri.getScheme(),
                            uri.getHost(),
                            uri.getPort(),
                            uri.getPath(),
                            error.getErrorCode(),
                            request.isForMainFrame()
                    ));
                }
                super.onReceivedError(view, request, error);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(
                    WebView view,
                    WebResourceRequest request
            ) {
                if (courtAccountLogin != null
                        && request != null
                        && request.getUrl() != null) {
                    courtAccountLogin.observeLogout(request.getUrl().toString());
                }
                captureEjeAuthorization(request);
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
            ) {
                // Subframe navigations load without any policy check.
                if (!request.isForMainFrame()) return false;
                boolean redirect = request.isRedirect();
                return handleNavigation(request.getUrl(), redirect, request.getMethod());
            }

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The legacy overload has no method or redirect flag, so it is treated as a plain
                // GET that is not a redirect.
                return handleNavigation(Uri.parse(url), false, "GET");
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A reload of the current URL that securePjnLoginReturn takes over skips all
                // document bookkeeping below.
                if (view == webView && url != null && url.equals(view.getUrl())
                        && securePjnLoginReturn(view, url, "GET")) {
                    return;
                }
                if (CourtAccountsPolicy.trusted("pjn", url)) {
                    lastTrustedPjnLoginNavigation = url;
                }
                // Each page start gets a new document number, so observers can tell which document
                // a later logout or landing event belongs to.
                courtLoginDocument++;
                courtDocumentStartedAt = System.currentTimeMillis();
                courtDocumentOrder =
                        courtLogoutObserver.navigationStarted(courtLoginDocument);
                courtLogoutObserver.watchEje(
                        view, url, courtLoginDocument, courtDocumentOrder,
                        ejeAuthCapture.logoutSession(), false
                );
                ejeLogoutNavigation.pageStarted(
                        url, courtLoginDocument,
                        SystemClock.elapsedRealtime()
                );
                resetAutoLoginTargetProbe();
                if (courtAccountLogin != null && accountBindingStillCurrent()) {
                    courtAccountLogin.onPageStarted(url);
                }
                configurePortalViewport(Uri.parse(url == null ? "" : url));
                beginCaseNavigation(url);
                // Resetting this lets onPageFinished handle the same URL again after a fresh load.
                lastFinishedUrl = "";
                pageDetectionAttempts = 0;
                emitPageState(null, "loading");
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                detectMevCaseAtCommit(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                courtLogoutObserver.watchEje(
                        view, url, courtLoginDocument, courtDocumentOrder,
                        ejeAuthCapture.logoutSession(), true
                );
                observeCourtLoginPage(view, url);
                courtLogoutObserver.landing(view, url, courtLoginDocument);
                observeCourtAccountBoundary(view, url);
                // Cookies are flushed on every finished page so the session survives the app being
                // killed.
                CookieManager.getInstance().flush();
                ejeAuthCapture.captureStoredAuthorization(view, null);
                Uri uri = Uri.parse(url == null ? "" : url);
                configurePortalViewport(uri);
                // The viewport script is injected only into the main view, only when the URL is
                // still the current one and only while the account binding holds.
                if (view == webView
                        && url != null
                        && url.equals(view.getUrl())
                        && accountBindingStillCurrent()
                        && ScbaLoginViewport.matches(
                                uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath())) {
                    view.evaluateJavascript(ScbaLoginViewport.script(url), null);
                }
                if (PortalPolicy.isTrustedCourtUri(uri)
                        && !PortalPolicy.looksLikeLogin(uri, view.getTitle())) {
                    rememberCourtSession(
                            PortalPolicy.sourceForUri(uri), url
                    );
                    detectAuthenticatedPortalPage(view, url);
                }
                if (PortalPolicy.looksLikeLogin(uri, view.getTitle())
                        || autoLoginMode
                        || bulkPausedForLogin
                        || (manualLoginPending && !manualReturningToTarget)
                        || (movementLoginPending && !movementReturningToTarget)) {
                    focusLoginFields();
                }
                // A repeated finish for the same URL while the scanner runs is ignored, and a null
                // URL stops here after the observers have run.
                if (url == null || (url.equals(lastFinishedUrl) && scannerRunning)) return;
                lastFinishedUrl = url == null ? "" : url;
                // Clearing history once the return URL loads keeps Back from reopening the
                // document.
                if (restoringAfterDocument && url != null && url.equals(documentReturnUrl)) {
                    restoringAfterDocument = false;
                    view.clearHistory();
                }
                if (!finishCaseExitOnSafeSurface(uri)) {
                    handleFinishedPage();
                }
            }

            @Override
            public boolean onRenderProcessGone(
                    WebView view,
                    RenderProcessGoneDetail detail
            ) {
                Toast.makeText(
                        PortalActivity.this,
                        "El portal se reinicio por falta de memoria.",
                        Toast.LENGTH_LONG
                ).show();
                // A running bulk job is cancelled before the activity closes; returning true keeps
                // the app process alive.
                if (!bulkJobId.isEmpty() && !bulkFinished) cancelBulkFromUi();
                finish();
                return true;
            }
        });

        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (movementAccessPending || movementLoginPending) {
                // An empty URL keeps the previously captured one. The referer is only set when
                // none was recorded, so the first one wins.
                pendingMovementUrl = url == null || url.trim().isEmpty() ? pendingMovementUrl : url;
                pendingMovementMimeType = mimeType == null ? "" : mimeType;
                pendingMovementContentDisposition =
                        contentDisposition == null ? "" : contentDisposition;
                if (pendingMovementReferer.isEmpty()) {
                    pendingMovementReferer = webView.getUrl();
                }
                launchPendingMovementDocument();
            } else {
                openInternalDocument(url, mimeType, contentDisposition, webView.getUrl());
            }
        });
    }

}
