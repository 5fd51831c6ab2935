package ar.com.pelbefen.app;

import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import org.json.JSONObject;

// This file shows one section of a larger activity class. This section handles
// web navigation decisions, EJE authentication capture and logout, case exit,
// popup and portal WebView teardown, and movement document and movement open flows.
// Members used here that are declared elsewhere in the class:
//   private final Runnable spaObserver
//   private String ejeAuthorizationHeader()
//   private boolean accountBindingStillCurrent()
//   private void setPanelState(int i)
//   private void setPanelState(int i, boolean z)
//   private void advanceCaseNavigationEpoch()
//   private void observeStablePjnNavigation(Uri uri)
//   private void clearCaseContextForNavigation(boolean z)
//   private void probeMovementSession(boolean z)
//   private void loadPendingMovementTarget(boolean z)
//   private void beginMovementLogin(String s)
//   private void configureMovementViewport()
//   private void resetAutoLoginTargetProbe()
//   private void captureSavedPjnDocumentReturn(String s)
//   private String supportedSource(String s)
//   private void emitPageState(JSONObject object, String s)
//   public void finish()
public class PortalActivity extends AppCompatActivity {
    private static final long SPA_OBSERVER_MS = 850;
    private static final String TAG = "PelbeFenPjnDiag";
    private static final int MAX_SCAN_TRANSPORT_DIAGNOSTICS = 16;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();
    private final Set<WebView> popupWebViews = Collections.newSetFromMap(new IdentityHashMap<>());
    private final PortalActivityLifecycle activityLifecycle = new PortalActivityLifecycle();
    private final CourtLogoutObserver courtLogoutObserver = new CourtLogoutObserver();
    private final EjeLogoutNavigation.Chain ejeLogoutNavigation =
            new EjeLogoutNavigation.Chain();
    private WebView webView;
    private TextView titleView;
    private TextView caseTitleView;
    private PortalFindBar findBar;
    private PortalScanner scanner;
    private boolean portalWebViewsDestroyed;
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String expectedCaseId = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private final PjnStableNavigationTracker stablePjnNavigation =
            new PjnStableNavigationTracker();
    private boolean caseExitInProgress;
    private int caseExitHistorySteps;

    private String bulkJobId = "";
    private boolean bulkPausedForLogin;
    private JSONObject currentBulkCase;
    private boolean scannerRunning;
    private boolean caseIdentityProbeRunning;
    private boolean autoLoginMode;
    private String autoLoginSource = "";
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private String manualTargetUrl = "";
    private String manualLoginSource = "";
    private boolean movementOnlyMode;
    private boolean movementAccessPending;
    private boolean movementLoginPending;
    private boolean movementReturningToTarget;
    private boolean movementDocumentLaunching;
    private int movementLoginProbeAttempts;
    private long lastMovementLoginProbeAt;
    private AutoScanEngine movementSessionProbe;
    private boolean movementSessionProbeRunning;
    private String pendingMovementUrl = "";
    private String pendingMovementSource = "";
    private String pendingMovementReferer = "";
    private String pendingMovementTitle = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    private String lastCasePageUrl = "";
    private String documentReturnUrl = "";
    private String documentMovementContextId = "";
    private SavedPjnMovementContextCandidate pendingPjnDocumentReturn;
    private String lastTrustedPjnLoginNavigation = "";
    private MovementPanelView movementPanel;
    private boolean documentViewerOpen;
    private long courtLoginDocument;
    private int scanTransportDiagnosticCount;
    private boolean scanTransportDiagnosticEnabled;

    /**
     * Only requests to eje.juscaba.gob.ar under /iol-api/ are inspected, with host and path
     * lowercased. Only the first Authorization header, matched case-insensitively, is captured.
     * Failures reading headers are swallowed so interception never breaks the request.
     */
    private void captureEjeAuthorization(WebResourceRequest request) {
        if (request == null || request.getUrl() == null) return;
        String host = request.getUrl().getHost() == null ? "" : request.getUrl()
                .getHost().toLowerCase(Locale.ROOT);
        String path = request.getUrl().getPath() == null ? "" : request.getUrl()
                .getPath().toLowerCase(Locale.ROOT);
        if (!"eje.juscaba.gob.ar".equals(host) || !path.startsWith("/iol-api/")) return;
        try {
            Map<String, String> headers = request.getRequestHeaders();
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (!"authorization".equalsIgnoreCase(entry.getKey())) continue;
                ejeAuthCapture.captureAuthorizationFromRequest(entry.getValue());
                break;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Returns true when the navigation is consumed here and the WebView must not load it, and
     * false to let the WebView proceed. The PJN login return is checked before the logout chain,
     * so a secure catalog return wins even during logout handling.
     */
    private boolean handleNavigation(Uri uri, boolean redirect, String method) {
        if (securePjnLoginReturn(webView, uri == null ? "" : uri.toString(), method)) {
            return true;
        }
        // The logout chain is dropped when there is no WebView, the account binding is stale, or a
        // case exit is running. In those states no logout hop is honored.
        if (webView == null || !accountBindingStillCurrent() || caseExitInProgress) {
            ejeLogoutNavigation.clear();
        } else {
            String logoutUrl = EjeLogoutNavigation.officialLogout(
                    webView.getUrl(), uri == null ? "" : uri.toString(), method);
            boolean logoutStarted = !logoutUrl.isEmpty() || EjeLogoutNavigation.startsOfficialLogout(
                    webView.getUrl(), uri == null ? "" : uri.toString(), method);
            if (logoutStarted && EjeRefreshStore.observedLogout(
                    getApplicationContext(), ejeAuthCapture.logoutSession())) {
                courtLogoutObserver.officialEjeLogout(webView, courtLoginDocument);
            }
            // The chain is reset and re-armed for the official logout URL, which is loaded in
            // place of the requested navigation.
            if (!logoutUrl.isEmpty()) {
                ejeLogoutNavigation.clear();
                ejeLogoutNavigation.allow(webView.getUrl(), logoutUrl, method,
                        courtLoginDocument, SystemClock.elapsedRealtime());
                webView.loadUrl(logoutUrl);
                return true;
            }
            // A navigation the logout chain still allows returns false before the allowlist check,
            // so logout hops off the portal allowlist can still load.
            if (ejeLogoutNavigation.allow(webView.getUrl(), uri == null ? "" : uri.toString(),
                    method, courtLoginDocument, SystemClock.elapsedRealtime())) return false;
        }
        // During a case exit a disallowed URL is skipped by stepping back instead of showing the
        // blocked toast.
        if (!isAllowedPortalNavigation(uri)) {
            if (caseExitInProgress) {
                continueCaseExitThroughHistory();
                return true;
            }
            showBlockedScheme(uri);
            return true;
        }
        // A user-initiated (non-redirect) move to a temporary PJN case URI restarts
        // stable-navigation tracking before it is observed.
        if (!redirect && PortalPolicy.isTemporaryPjnCaseUri(uri)) {
            stablePjnNavigation.clear();
        }
        observeStablePjnNavigation(uri);
        // The pending movement target must pass straight to the WebView while access or login is
        // pending. Without this early return, the document check below would divert it into
        // InternalDocumentActivity.
        if ((movementAccessPending || movementLoginPending)
                && uri.toString().equals(pendingMovementUrl)
                && (PortalPolicy.looksLikeDocument(uri, pendingMovementMimeType,
                pendingMovementContentDisposition)
                || PortalPolicy.isEjeApiUri(uri))) {
            return false;
        }
        // Requested case navigations are remembered only outside bulk jobs and manual login, only
        // for non-redirects, and only for trusted court URIs that are not login or denied pages.
        if (bulkJobId.isEmpty() && !manualLoginPending && !redirect
                && PortalPolicy.isTrustedCourtUri(uri) && !looksLikeManualLoginOrDeniedUri(uri)) {
            rememberRequestedCaseNavigation(uri);
        }
        if (PortalPolicy.looksLikeDocument(uri, "", "")) {
            openInternalDocument(uri.toString(), "", "", webView.getUrl());
            return true;
        }
        return false;
    }

    /**
     * Runs only for a GET in the main WebView, with the account still bound, the activity alive,
     * no case exit, and the last PJN login navigation trusted. Incrementing courtLoginDocument
     * changes the value later passed to logout handling. stopLoading cancels the intercepted load
     * before the catalog target replaces it.
     */
    private boolean securePjnLoginReturn(WebView view, String url, String method) {
        if (view == null || view != webView || !"GET".equals(method)
                || !accountBindingStillCurrent() || isFinishing() || isDestroyed()
                || caseExitInProgress || !CourtAccountsPolicy.trusted(
                "pjn", lastTrustedPjnLoginNavigation)) return false;
        String target = CourtImportLoginReturn.securePjnCatalogReturn(url);
        if (target.isEmpty()) return false;
        courtLoginDocument++;
        resetAutoLoginTargetProbe();
        view.stopLoading();
        view.loadUrl(target);
        return true;
    }

    /**
     * Logging is capped at 16 messages, and the counter is not reset here. It runs only while
     * enabled, while the scanner runs, and while the current page maps to PJN.
     */
    private void recordScanTransportDiagnostic(String message) {
        if (!scanTransportDiagnosticEnabled || !scannerRunning
                || !accountBindingStillCurrent() || webView == null
                || !"pjn".equals(PortalPolicy.sourceForUri(Uri.parse(
                        webView.getUrl() == null ? "" : webView.getUrl())))
                || message == null || message.isEmpty()
                || scanTransportDiagnosticCount >= MAX_SCAN_TRANSPORT_DIAGNOSTICS) return;
        scanTransportDiagnosticCount++;
        Log.i(TAG, message);
    }

    private void rememberRequestedCaseNavigation(Uri uri) {
        String candidateSource = supportedSource(PortalPolicy.sourceForUri(uri));
        if (candidateSource.isEmpty() || !PortalPolicy.isDirectCaseUri(uri, candidateSource)
                || caseExitInProgress) return;
        caseExitInProgress = false;
        String nextIdentity = PortalPolicy.directCaseIdentity(uri, candidateSource);
        String expectedIdentity = PortalPolicy.directCaseIdentity(
                Uri.parse(expectedCaseUrl), supportedSource(expectedSource));
        // Context is reset only when both identities are known and differ. An empty identity on
        // either side keeps the current case context. The scanner is cancelled and the epoch
        // advanced before the new source is adopted.
        if (!nextIdentity.isEmpty() && !expectedIdentity.isEmpty()
                && !nextIdentity.equals(expectedIdentity)) {
            if (scanner != null) scanner.cancel();
            scannerRunning = false;
            caseIdentityProbeRunning = false;
            advanceCaseNavigationEpoch();
            clearCaseContextForNavigation(false);
            expectedSource = candidateSource;
            activePageCaseIdentity = nextIdentity;
        }
        manualTargetUrl = uri.toString();
        manualLoginSource = candidateSource;
        // manualTargetUrl always follows the request, but expectedCaseUrl changes only when the
        // new URI yields a case identity.
        if (!nextIdentity.isEmpty()) {
            expectedCaseUrl = uri.toString();
            activePageCaseIdentity = nextIdentity;
        }
    }

    /**
     * A case exit ends on the first trusted court page that is neither a direct case page nor a
     * document. History is cleared there so Back cannot return to the case. Untrusted, case or
     * document pages keep stepping back.
     */
    private boolean finishCaseExitOnSafeSurface(Uri uri) {
        if (!caseExitInProgress) return false;
        if (!PortalPolicy.isTrustedCourtUri(uri)) return continueCaseExitThroughHistory();
        String source = supportedSource(PortalPolicy.sourceForUri(uri));
        if (!PortalPolicy.isDirectCaseUri(uri, source)
                && !PortalPolicy.looksLikeDocument(uri, "", "")) {
            caseExitInProgress = false;
            caseExitHistorySteps = 0;
            clearCaseContextForNavigation(false);
            if (webView != null) webView.clearHistory();
            emitPageState(null, "ready");
            return true;
        }
        return continueCaseExitThroughHistory();
    }

    /**
     * At most 8 back steps are taken; with no WebView or no history left, the activity finishes
     * instead. goBack is posted, not called inline, and state is rechecked because the exit may
     * end or the activity may close first. Always returns true, so the caller consumes the
     * navigation.
     */
    private boolean continueCaseExitThroughHistory() {
        if (webView == null || caseExitHistorySteps >= 8 || !webView.canGoBack()) {
            caseExitInProgress = false;
            finish();
            return true;
        }
        caseExitHistorySteps++;
        handler.post(() -> {
            if (!caseExitInProgress || isFinishing() || isDestroyed()
                    || webView == null) return;
            webView.goBack();
        });
        return true;
    }

    private boolean isAllowedPortalNavigation(Uri uri) {
        return PortalPolicy.isAllowedNavigationUri(uri, ejeAuthenticationInProgress());
    }

    /**
     * EJE authentication counts as in progress if any login flow targets "eje". It also counts if
     * the current page is https on the default port (-1 or 443) at eje.juscaba.gob.ar under
     * /auth/realms/iol-caba/.
     */
    private boolean ejeAuthenticationInProgress() {
        if (autoLoginMode && "eje".equals(autoLoginSource)) return true;
        if (manualLoginPending && manualLoginStarted && "eje".equals(manualLoginSource)) {
            return true;
        }
        if (movementLoginPending && "eje".equals(pendingMovementSource)) return true;
        if (bulkPausedForLogin && currentBulkCase != null
                && "eje".equals(supportedSource(currentBulkCase.optString("source")))) {
            return true;
        }
        String currentUrl = webView == null || webView.getUrl() == null
                ? "" : webView.getUrl();
        Uri currentUri = Uri.parse(currentUrl);
        if (PortalPolicy.isAllowedEjeAuthenticationUri(currentUri)) return true;
        String host = currentUri.getHost() == null ? "" : currentUri.getHost()
                .toLowerCase(Locale.ROOT);
        String path = currentUri.getPath() == null
                ? "" : currentUri.getPath().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(currentUri.getScheme())
                && (currentUri.getPort() == -1 || currentUri.getPort() == 443)
                && "eje.juscaba.gob.ar".equals(host)
                && path.startsWith("/auth/realms/iol-caba/");
    }

    /**
     * Every URL on portalpjn.pjn.gov.ar counts here. Other URLs match the pattern on the
     * lowercased full string, for example "access-denied", "acceso_deneg" or "error/403".
     */
    private boolean looksLikeManualLoginOrDeniedUri(Uri uri) {
        if (PortalPolicy.looksLikeLogin(uri, "")) return true;
        String value = uri == null ? "" : uri.toString().toLowerCase(Locale.ROOT);
        String host = uri == null || uri.getHost() == null
                ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return "portalpjn.pjn.gov.ar".equals(host)
                || value.matches(".*(?:notfounddocument|access[-_]?denied|acceso[-_]?deneg|unauthoriz|forbidden|error[-_/]?40[13]).*");
    }

    private void showBlockedScheme(Uri uri) {
        String target = uri == null ? "" : uri.toString();
        Toast.makeText(this, "PelbeFen bloqueó el enlace: "
                + EjeLogoutNavigation.blockedDestination(target), Toast.LENGTH_LONG).show();
    }

    /**
     * The popup set is identity-based, so removal matches this exact instance. The view is
     * detached from its parent and its clients are cleared before destroy, so no later callback
     * reaches the activity.
     */
    private void destroyPopupWebView(WebView view) {
        if (view == null) return;
        popupWebViews.remove(view);
        ViewGroup parent = view.getParent() instanceof ViewGroup
                ? (ViewGroup) view.getParent() : null;
        if (parent != null) parent.removeView(view);
        view.stopLoading();
        view.setWebChromeClient(null);
        view.setWebViewClient(null);
        view.destroy();
    }

    /**
     * The observer is scheduled only while resumed, so a paused activity does not keep polling.
     */
    private void scheduleSpaObserver() {
        if (activityLifecycle.isResumed() && !isFinishing() && !isDestroyed()
                && webView != null) handler.postDelayed(spaObserver, SPA_OBSERVER_MS);
    }

    private void pauseNewPortalWebViewIfNeeded(WebView value) {
        if (value != null && activityLifecycle.shouldPauseNewWebView()) value.onPause();
    }

    /**
     * A copy is iterated so the popup set is not touched directly, and the main WebView is
     * included.
     */
    private void setPortalWebViewsPaused(boolean paused) {
        List<WebView> views = new ArrayList<>(popupWebViews);
        if (webView != null) views.add(webView);
        for (WebView view : views) {
            if (view == null) continue;
            if (paused) view.onPause();
            else view.onResume();
        }
    }

    /**
     * The logout chain is cleared on every call, even a repeated one. The destroyed flag is set
     * before popups are torn down, so later calls return early. webView is nulled before
     * destruction so other code sees no WebView. Capture and observer are uninstalled before
     * destroy.
     */
    private void destroyPortalWebViews() {
        ejeLogoutNavigation.clear();
        if (portalWebViewsDestroyed) return;
        if (findBar != null) {
            findBar.close();
            findBar = null;
        }
        portalWebViewsDestroyed = true;
        for (WebView popup : new ArrayList<>(popupWebViews)) destroyPopupWebView(popup);
        popupWebViews.clear();
        WebView value = webView;
        webView = null;
        if (value == null) return;
        ejeAuthCapture.uninstall(value);
        courtLogoutObserver.uninstall(value);
        ViewGroup parent = value.getParent() instanceof ViewGroup
                ? (ViewGroup) value.getParent() : null;
        if (parent != null) parent.removeView(value);
        value.stopLoading();
        value.setDownloadListener(null);
        value.setWebChromeClient(null);
        value.setWebViewClient(null);
        value.destroy();
    }

    private void openInternalDocument(String url, String mimeType, String contentDisposition,
                                      String referer) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            showBlockedScheme(uri);
            return;
        }
        if (movementPanel != null) {
            JSONObject activeMovement = movementPanel.activeMovement();
            if (activeMovement == null
                    || !uri.toString().equals(MovementPanelView.movementUrl(activeMovement))) {
                movementPanel.markActiveByUrl(uri.toString());
            }
        }
        Intent intent = new Intent(this, InternalDocumentActivity.class);
        intent.putExtra("document_account_owner", accountOwnerAtCreate);
        intent.putExtra("document_account_epoch", accountEpochAtCreate);
        intent.putExtra("document_url", uri.toString());
        JSONObject activeMovement = movementPanel == null ? null : movementPanel.activeMovement();
        String activeTitle = activeMovement == null ? "" : MovementPanelView.movementTitle(activeMovement);
        intent.putExtra("document_title", activeTitle.isEmpty() ? titleView.getText().toString() : activeTitle);
        intent.putExtra("document_mime_type", mimeType == null ? "" : mimeType);
        intent.putExtra("document_content_disposition", contentDisposition == null ? "" : contentDisposition);
        intent.putExtra("document_user_agent", webView.getSettings().getUserAgentString());
        intent.putExtra("document_referer", referer == null ? "" : referer);
        // The return URL prefers lastCasePageUrl, then the referer, then the stored panel
        // session's case URL. It is kept only if it is a trusted court page and not a document.
        String returnUrl = lastCasePageUrl.isEmpty() ? referer == null ? "" : referer : lastCasePageUrl;
        MovementPanelSessionStore.Session panelSession = MovementPanelSessionStore.get(documentMovementContextId);
        if (returnUrl.isEmpty() && panelSession != null) returnUrl = panelSession.caseUrl;
        Uri returnUri = Uri.parse(returnUrl);
        documentReturnUrl = PortalPolicy.isTrustedCourtUri(returnUri)
                && !PortalPolicy.looksLikeDocument(returnUri, "", "")
                ? returnUri.toString() : "";
        if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
        pendingPjnDocumentReturn = null;
        // An existing movement context is reused while the store still holds it; otherwise a new
        // bound session is stored. The id is then bound to the panel and passed to the viewer.
        if (movementPanel != null && movementPanel.hasMovements()) {
            String documentSource = expectedSource.isEmpty()
                    ? PortalPolicy.sourceForUri(Uri.parse(returnUrl)) : expectedSource;
            String id = documentMovementContextId;
            if (MovementPanelSessionStore.get(id) == null) {
                id = MovementPanelSessionStore.putBound(expectedCaseId, accountOwnerAtCreate,
                        accountEpochAtCreate, caseTitleView == null ? "" : caseTitleView.getText()
                                .toString(), documentSource, returnUrl, movementPanel.movementSnapshot(),
                        movementPanel.activeIdentity());
            } else {
                MovementPanelSessionStore.updateActive(id, movementPanel.activeIdentity());
            }
            documentMovementContextId = id;
            movementPanel.bindContext(id);
            captureSavedPjnDocumentReturn(id);
            intent.putExtra("movement_context_id", id);
            intent.putExtra("active_movement_id", movementPanel.activeIdentity());
        }
        documentViewerOpen = true;
        // Loading stops so the document navigation is not also loaded in the portal WebView.
        webView.stopLoading();
        startActivityForResult(intent, 7104);
    }

    private void openMovementFromPanel(JSONObject movement) {
        String url = MovementPanelView.movementUrl(movement);
        Uri uri = Uri.parse(url);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            showBlockedScheme(uri);
            return;
        }
        beginMovementOpen(url, "", "", webView == null ? "" : webView.getUrl(), false);
    }

    /**
     * Case referer priority: the stored panel session's case URL, then the last case page, then
     * the expected case URL, then the current page. Each must be a direct case URI; otherwise this
     * returns "".
     */
    private String movementCaseReferer() {
        MovementPanelSessionStore.Session panelSession =
                MovementPanelSessionStore.get(documentMovementContextId);
        if (panelSession != null
                && PortalPolicy.isDirectCaseUri(Uri.parse(panelSession.caseUrl), panelSession.source)) {
            return panelSession.caseUrl;
        }
        if (PortalPolicy.isDirectCaseUri(Uri.parse(lastCasePageUrl), expectedSource)) {
            return lastCasePageUrl;
        }
        if (PortalPolicy.isDirectCaseUri(Uri.parse(expectedCaseUrl), expectedSource)) {
            return expectedCaseUrl;
        }
        String current = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        if (PortalPolicy.isDirectCaseUri(Uri.parse(current), expectedSource)) return current;
        return "";
    }

    private void beginMovementOpen(
            String url, String mimeType, String contentDisposition, String referer,
            boolean movementOnly) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            showBlockedScheme(uri);
            return;
        }
        if (movementSessionProbe != null) movementSessionProbe.cancel();
        movementSessionProbe = null;
        movementSessionProbeRunning = false;
        pendingMovementUrl = uri.toString();
        pendingMovementSource = supportedSource(PortalPolicy.sourceForUri(uri));
        // The source falls back to the expected case source when the URL does not map to a
        // supported one.
        if (pendingMovementSource.isEmpty()) pendingMovementSource = supportedSource(expectedSource);
        pendingMovementReferer = PortalPolicy.isTrustedCourtUri(Uri.parse(
                referer == null ? "" : referer)) ? referer : movementCaseReferer();
        pendingMovementMimeType = mimeType == null ? "" : mimeType;
        pendingMovementContentDisposition = contentDisposition == null ? "" : contentDisposition;
        pendingMovementTitle = titleView == null ? "Movimiento" : titleView.getText().toString();
        // movementOnlyMode is sticky: once set, a later call cannot clear it.
        movementOnlyMode = movementOnlyMode || movementOnly;
        movementAccessPending = true;
        movementLoginPending = false;
        movementReturningToTarget = false;
        movementDocumentLaunching = false;
        movementLoginProbeAttempts = 0;
        lastMovementLoginProbeAt = 0;
        setPanelState(0);
        configureMovementViewport();
        // An EJE API movement without a captured authorization header goes to login first.
        if ("eje".equals(pendingMovementSource) && PortalPolicy.isEjeApiUri(uri)
                && ejeAuthorizationHeader().isEmpty()) {
            beginMovementLogin("Inicia sesion en EJE para abrir este movimiento.");
            return;
        }
        String caseReferer = movementCaseReferer();
        // With a direct case referer, the session is probed through the case page. Otherwise the
        // target loads directly.
        if (PortalPolicy.isDirectCaseUri(Uri.parse(caseReferer), pendingMovementSource)) {
            pendingMovementReferer = caseReferer;
            probeMovementSession(false);
            return;
        }
        loadPendingMovementTarget(false);
    }

}
