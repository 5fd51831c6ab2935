package ar.com.pelbefen.app;

import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import androidx.appcompat.app.AppCompatActivity;
import java.util.Locale;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {

    private enum PortalViewportMode {
        DEFAULT,
        SCBA_LOGIN,
        MEV_LOGIN,
        MEV_PORTAL,
        MOVEMENT
    }

    private enum ManualLoginResumeAction {
        DETECT,
        SCAN
    }

    private PortalScanner scanner;
    private WebView webView;
    private Button scanButton;
    private TextView titleView;
    private MovementPanelView movementPanel;
    private LinearLayout casePanel;
    private TextView caseTitleView;
    private TextView caseStatusView;
    private Button ephemeralDownloadButton;
    private Button historicalPlanButton;
    private JSONObject detectedPage;
    private boolean scannerRunning;
    private boolean autoLoginMode;
    private JSONObject currentBulkCase;
    private boolean bulkPausedForLogin;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private long lastLoginProbeAt;
    private boolean movementAccessPending;
    private boolean movementLoginPending;
    private boolean movementReturningToTarget;
    private boolean movementSessionProbeRunning;
    private AutoScanEngine movementSessionProbe;
    private boolean movementDocumentLaunching;
    private long lastMovementLoginProbeAt;
    private int movementLoginProbeAttempts;
    private String pendingMovementUrl = "";
    private String pendingMovementSource = "";
    private String pendingMovementReferer = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    private int bulkTargetReloadAttempts;
    private String expectedCaseId = "";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PortalActivityLifecycle activityLifecycle = new PortalActivityLifecycle();
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String activeDetectedCaseFingerprint = "";
    private String confirmedMevCaseLocation = "";
    private String bulkJobId = "";
    private String documentMovementContextId = "";
    private long confirmedMevMovementEpoch = -1L;
    private String confirmedMevMovementUrl = "";
    private boolean documentViewerOpen;
    private PortalViewportMode portalViewportMode;
    private boolean caseExitInProgress;

    private long caseNavigationEpoch;
    private long pageDiscoveryStartedAt;
    /**
     * A value of -1 never equals a navigation epoch, so the first commit can always be probed.
     */
    private long mevCommittedProbeEpoch = -1L;

    private void probeMovementSession(boolean engineTurnComplete) {
        if (movementSessionProbeRunning || pendingMovementUrl.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (engineTurnComplete) {
            // Only probes triggered by a finished engine turn are rationed: at most 4 attempts, at
            // least 2200 ms apart. Both counters are reset to zero when beginMovementLogin starts
            // a new login.
            if (movementLoginProbeAttempts >= 4
                    || now - lastMovementLoginProbeAt < 2200L) return;
            movementLoginProbeAttempts++;
            lastMovementLoginProbeAt = now;
        }
        final String probeSource = pendingMovementSource;
        final String probeReferer = movementCaseReferer();
        Uri refererUri = Uri.parse(probeReferer);
        // A referer that is not a direct case link for the source cannot be probed, so the target
        // is loaded as plain navigation with the session unconfirmed.
        if (!PortalPolicy.isDirectCaseUri(refererUri, probeSource)) {
            loadPendingMovementTarget(false);
            return;
        }
        movementSessionProbeRunning = true;
        AutoScanEngine probe = new AutoScanEngine(this);
        movementSessionProbe = probe;
        JSONObject options = new JSONObject();
        try {
            options.put("url", probeReferer);
            options.put("source", probeSource);
            options.put("sessionProbeOnly", true);
        } catch (Exception ignored) {
        }
        probe.scanPrepared(options, (page, error, locked) -> {
            // Clear the running flag before any early return; otherwise every later probe would be
            // skipped.
            movementSessionProbeRunning = false;
            movementSessionProbe = null;
            if (isFinishing() || isDestroyed() || pendingMovementUrl.isEmpty()) return;
            if (locked || resultSignalsLogin(page)) {
                // Reload the login page only when no login is in progress or the probe was not
                // engine-triggered. Otherwise just refocus the fields so the user's input is not
                // wiped.
                if (!engineTurnComplete || !movementLoginPending) {
                    beginMovementLogin("La sesion judicial vencio. Inicia sesion para abrir el movimiento.");
                } else {
                    focusLoginFields();
                }
                return;
            }
            boolean sessionConfirmed = error == null && page != null && page.optBoolean("ok", false);
            if (engineTurnComplete) {
                // After an engine turn, both a ready credential and a confirmed probe are needed
                // to leave the login screen. Either one alone keeps the user on the login fields.
                if (!PortalPolicy.sessionCredentialReady(pendingMovementSource, ejeAuthorizationHeader())) {
                    focusLoginFields();
                    return;
                }
                if (!sessionConfirmed) {
                    focusLoginFields();
                    return;
                }
                emitLoginState(pendingMovementSource, "authenticated", probeReferer);
                movementReturningToTarget = true;
            }
            // A probe not triggered by an engine turn still loads the target when unconfirmed, but
            // only a confirmed session is remembered.
            if (sessionConfirmed) {
                rememberAuthenticatedCourtSession(pendingMovementSource, probeReferer);
            }
            loadPendingMovementTarget(sessionConfirmed);
        });
    }

    private void loadPendingMovementTarget(boolean sessionConfirmed) {
        Uri target = Uri.parse(pendingMovementUrl);
        if (!PortalPolicy.isAllowedHttpUri(target)) {
            movementAccessPending = false;
            showBlockedScheme(target);
            return;
        }
        // A confirmed session without a ready credential stops here. Clearing
        // movementReturningToTarget lets beginMovementLogin reload the login page instead of only
        // refocusing it.
        if (sessionConfirmed
                && !PortalPolicy.sessionCredentialReady(pendingMovementSource, ejeAuthorizationHeader())) {
            movementReturningToTarget = false;
            return;
        }
        configureMovementViewport();
        // Only a confirmed session opens documents or EJE API links directly. Everything else
        // loads in the WebView and goes through page-finished handling again.
        if (sessionConfirmed && (PortalPolicy.looksLikeDocument(target,
                pendingMovementMimeType, pendingMovementContentDisposition)
                || PortalPolicy.isEjeApiUri(target))) {
            launchPendingMovementDocument();
            return;
        }
        if (webView != null) {
            webView.loadUrl(target.toString());
        }
    }

    private void launchPendingMovementDocument() {
        // movementDocumentLaunching blocks a second launch for the same pending movement until
        // beginMovementLogin resets it.
        if (movementDocumentLaunching || pendingMovementUrl.isEmpty()) return;
        if (!PortalPolicy.sessionCredentialReady(pendingMovementSource, ejeAuthorizationHeader())) {
            if (movementLoginPending) focusLoginFields();
            else beginMovementLogin("Inicia sesion en EJE para abrir este movimiento.");
            return;
        }
        // Pending flags are cleared before opening, so later page loads no longer route through
        // verifyMovementAccessAndContinue.
        movementDocumentLaunching = true;
        movementAccessPending = false;
        movementLoginPending = false;
        movementReturningToTarget = false;
        openInternalDocument(pendingMovementUrl, pendingMovementMimeType,
                pendingMovementContentDisposition, pendingMovementReferer);
    }

    private void beginMovementLogin(String reason) {
        if (pendingMovementUrl.isEmpty()) return;
        String source = supportedSource(pendingMovementSource);
        String url = PortalPolicy.loginUrl(source);
        if (url.isEmpty() || !PortalPolicy.isAllowedHttpUri(Uri.parse(url))) {
            Toast.makeText(this, "No pude abrir el acceso judicial.", Toast.LENGTH_LONG).show();
            movementAccessPending = false;
            movementLoginPending = false;
            return;
        }
        // A repeat request for the same source while login is already shown only refocuses the
        // fields. When movementReturningToTarget is set, the target sent the user back to login,
        // so login starts over.
        if (movementLoginPending && source.equals(pendingMovementSource)
                && !movementReturningToTarget) {
            focusLoginFields();
            return;
        }
        // The EJE authorization is cleared before showing its login, so a credential from before
        // this login is not counted as ready.
        if ("eje".equals(source)) clearEjeAuthorizationForActivity();
        movementAccessPending = true;
        movementLoginPending = true;
        movementReturningToTarget = false;
        movementDocumentLaunching = false;
        movementLoginProbeAttempts = 0;
        lastMovementLoginProbeAt = 0L;
        pendingMovementSource = source;
        titleView.setText("Iniciar sesion en " + source.toUpperCase(Locale.ROOT));
        setPanelState(0);
        casePanel.setVisibility(View.GONE);
        webView.setAlpha(1f);
        webView.setBackgroundColor(Color.WHITE);
        emitLoginState(source, "login-required", webView.getUrl());
        Toast.makeText(this, reason, Toast.LENGTH_LONG).show();
        // The viewport is set before loadUrl so the login page loads with its own zoom settings.
        configurePortalViewport(Uri.parse(url));
        webView.loadUrl(url);
    }

    private void verifyMovementAccessAndContinue() {
        if (!(movementAccessPending || movementLoginPending) || scannerRunning
                || movementSessionProbeRunning || webView == null) return;
        lastLoginProbeAt = System.currentTimeMillis();
        String current = webView.getUrl() == null ? "" : webView.getUrl();
        Uri currentUri = Uri.parse(current);
        if (!PortalPolicy.isTrustedCourtUri(currentUri)) return;
        // The epoch and URL are captured so a result for a page the user has already left is
        // discarded in the callback.
        long sequence = caseNavigationEpoch;
        final String expectedLocation = currentUri.toString();
        scannerRunning = true;
        JSONObject options = new JSONObject();
        scanner.scan(webView, "detect", options, (page, error) -> {
            scannerRunning = false;
            // State is checked again because login, account or navigation may have changed while
            // the scan ran.
            if (!(movementAccessPending || movementLoginPending) || isFinishing()
                    || isDestroyed() || !accountBindingStillCurrent()
                    || !scannerResultBelongsToCurrentPage(sequence, expectedLocation)) return;
            boolean signalsLogin = error == null && resultSignalsLogin(page);
            boolean requiresLogin = signalsLogin
                    || PortalPolicy.looksLikeLogin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()),
                    webView.getTitle());
            // While logging in, three outcomes are possible: the page looks authenticated and the
            // target loads, there is no login signal and the session is probed directly, or the
            // login fields are refocused.
            if (movementLoginPending && !movementReturningToTarget) {
                if (!requiresLogin && loginLooksAuthenticated(pendingMovementSource, page)) {
                    movementReturningToTarget = true;
                    emitLoginState(pendingMovementSource, "authenticated", webView.getUrl());
                    rememberAuthenticatedCourtSession(pendingMovementSource, webView.getUrl());
                    loadPendingMovementTarget(true);
                } else if (!signalsLogin && error == null) {
                    // Sin senal de login en el resultado: se consulta la sesion directamente.
                    probeMovementSession(true);
                } else {
                    focusLoginFields();
                }
                return;
            }
            if (requiresLogin) {
                beginMovementLogin("Inicia sesion para abrir el movimiento.");
                return;
            }
            // A scan error with no login signal leaves the pending flags set, so the next finished
            // page tries again.
            if (error == null) {
                Uri target = Uri.parse(pendingMovementUrl);
                if (PortalPolicy.looksLikeDocument(target, pendingMovementMimeType,
                        pendingMovementContentDisposition)
                        || PortalPolicy.isEjeApiUri(target)) {
                    launchPendingMovementDocument();
                } else {
                    // A non-document target is the movement page itself, so pending state ends
                    // here and the movement panel is shown if the page matches a known movement.
                    movementAccessPending = false;
                    movementLoginPending = false;
                    movementReturningToTarget = false;
                    movementDocumentLaunching = false;
                    configureMovementViewport();
                    if (!showMevMovementPanel(page)) hideUnverifiedCasePanel();
                    rememberAuthenticatedCourtSession(pendingMovementSource, webView.getUrl());
                }
            }
        });
    }

    private JSONObject knownMevMovement(String url) {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        return MevMovementPanelPolicy.findMovement(
                session,
                accountOwnerAtCreate,
                accountEpochAtCreate,
                movementPanelCaseId(),
                url);
    }

    private String movementPanelCaseId() {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        // The session's case id is used only for an ephemeral case bound to the same account owner
        // and epoch captured at creation. Otherwise expectedCaseId is used.
        if (session != null && session.ephemeralCase != null && accountOwnerAtCreate.equals(session.ownerKey)
                && accountEpochAtCreate == session.accountEpoch) return session.caseId;
        return expectedCaseId;
    }

    /**
     * Confirmation holds only for the same navigation epoch and exact URL, so any new navigation
     * invalidates it.
     */
    private boolean isConfirmedMevMovementPanel() {
        return webView != null
                && confirmedMevMovementEpoch == caseNavigationEpoch
                && !confirmedMevMovementUrl.isEmpty()
                && confirmedMevMovementUrl.equals(webView.getUrl())
                && !movementLoginPending
                && !movementAccessPending
                && accountBindingStillCurrent()
                && MevMovementPanelPolicy.bound(
                MovementPanelSessionStore.get(documentMovementContextId),
                accountOwnerAtCreate,
                accountEpochAtCreate,
                movementPanelCaseId());
    }

    private boolean showMevMovementPanel(JSONObject page) {
        if (webView == null || !MevMovementPanelPolicy.pageAllowsPanel(page)) return false;
        String currentNavigation = webView.getUrl();
        JSONObject movement = knownMevMovement(currentNavigation);
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        if (movement == null || session == null) return false;
        // Records the epoch and URL that isConfirmedMevMovementPanel compares against.
        confirmedMevMovementEpoch = caseNavigationEpoch;
        confirmedMevMovementUrl = currentNavigation;
        movementPanel.bindContext(documentMovementContextId);
        movementPanel.setActiveIdentity(MovementPanelView.identity(movement));
        MovementPanelSessionStore.updateActive(documentMovementContextId, movementPanel.activeIdentity());
        caseTitleView.setText(session.caseTitle);
        // For example, a library session with 12 movements shows "12 movimientos en tu
        // biblioteca.".
        caseStatusView.setText(session.movements.length()
                + (session.ephemeralCase == null ? " movimientos en tu biblioteca."
                : " movimientos para descarga temporal."));
        scanButton.setVisibility(View.GONE);
        ephemeralDownloadButton.setVisibility(View.GONE);
        historicalPlanButton.setVisibility(View.GONE);
        casePanel.setVisibility(View.VISIBLE);
        setPanelState(0, false);
        return true;
    }

    private void configureMovementViewport() {
        applyPortalViewport(PortalViewportMode.MOVEMENT);
    }

    private void configurePortalViewport(Uri uri) {
        if (uri != null && ScbaLoginViewport.matches(
                uri.getScheme(), uri.getHost(), uri.getPort(), uri.getPath())) {
            applyPortalViewport(PortalViewportMode.SCBA_LOGIN);
            return;
        }
        if (!"mev".equals(PortalPolicy.sourceForUri(uri))) {
            applyPortalViewport(PortalViewportMode.DEFAULT);
            return;
        }
        applyPortalViewport(PortalPolicy.isMevLoginUri(uri)
                ? PortalViewportMode.MEV_LOGIN : PortalViewportMode.MEV_PORTAL);
    }

    private void applyPortalViewport(PortalViewportMode requestedMode) {
        // Settings are written only when the mode changes. portalViewportMode starts as null, so
        // the first call always applies.
        if (webView == null || requestedMode == null || portalViewportMode == requestedMode) return;
        portalViewportMode = requestedMode;
        // Zoom is disabled only for MEV_LOGIN. Every mode except DEFAULT uses overview mode and
        // 100% text, while DEFAULT uses 105%.
        final boolean empirical = requestedMode == PortalViewportMode.MEV_LOGIN;
        final boolean overview = requestedMode == PortalViewportMode.MEV_LOGIN
                || requestedMode == PortalViewportMode.SCBA_LOGIN
                || requestedMode == PortalViewportMode.MEV_PORTAL
                || requestedMode == PortalViewportMode.MOVEMENT;
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        // El login de MEV se muestra sin zoom.
        settings.setSupportZoom(!empirical);
        settings.setBuiltInZoomControls(!empirical);
        settings.setDisplayZoomControls(false);
        settings.setLoadWithOverviewMode(overview);
        settings.setTextZoom(overview ? 100 : 105);
        // A scale of 0 leaves the initial zoom to the WebView default, which works with wide
        // viewport and overview mode.
        webView.setInitialScale(0);
    }

    /**
     * Each finished page goes to exactly one flow, in this order: external page, movement access,
     * auto login, bulk, manual login, then detection.
     */
    private void handleFinishedPage() {
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (bulkJobId.isEmpty() && !isConfirmedMevCasePanel()) {
            hideUnverifiedCasePanel();
        }
        emitPageState(null, "loaded");
        if (!PortalPolicy.isTrustedCourtUri(uri)) {
            // The EJE authentication pages are outside the court hosts but must stay usable while
            // an EJE login is in progress.
            if (PortalPolicy.isAllowedEjeAuthenticationUri(uri)
                    && ejeAuthenticationInProgress()) {
                focusLoginFields();
                return;
            }
            hideCasePanelUnlessBulk("Pagina externa abierta dentro de PelbeFen. El escaner esta deshabilitado aqui.");
            return;
        }
        if (movementAccessPending || movementLoginPending) {
            verifyMovementAccessAndContinue();
            return;
        }
        if (autoLoginMode) {
            verifyAutoLogin();
            return;
        }
        if (!bulkJobId.isEmpty()) {
            if (PortalPolicy.looksLikeLogin(uri, webView.getTitle())) {
                pauseBulkForLogin("Inicia sesion en el portal. PelbeFen continuara automaticamente.", false);
                return;
            }
            if (bulkPausedForLogin) {
                verifyBulkLoginAndContinue();
                return;
            }
            if (!PortalPolicy.isDirectCaseUri(uri, currentBulkCase == null ? "" : currentBulkCase.optString("source"))) {
                // Un unico reintento de carga del enlace directo antes de saltar el expediente.
                if (bulkTargetReloadAttempts++ == 0 && currentBulkCase != null
                        && !currentBulkCase.optString("url").isEmpty()) {
                    String previousUrl = currentBulkCase.optString("url");
                    // The URL is captured now, so the delayed reload uses the case that failed
                    // even if currentBulkCase changes within the 350 ms.
                    handler.postDelayed(() -> webView.loadUrl(previousUrl), 350L);
                } else {
                    advanceBulk(null, "El portal no abrio el enlace directo del expediente.");
                }
                return;
            }
            scanBulkCurrentPage();
            return;
        }
        if (manualLoginPending && manualLoginStarted) {
            verifyManualLoginAndContinue();
            return;
        }
        detectCurrentPage();
    }

    private void detectMevCaseAtCommit(WebView view, String url) {
        // Ignores callbacks from another WebView or for a URL that is no longer current.
        if (view != webView || url == null || !url.equals(view.getUrl())
                || isFinishing() || isDestroyed()) return;
        Uri uri = Uri.parse(url);
        String source = supportedSource(PortalPolicy.sourceForUri(uri));
        boolean browserReady = !scannerRunning && !autoLoginMode && bulkJobId.isEmpty()
                && !manualLoginPending && !manualLoginStarted
                && !movementAccessPending && !movementLoginPending
                && !documentViewerOpen && !caseExitInProgress;
        if (!MevCaseDiscoveryPolicy.shouldProbeAtCommit(
                source, PortalPolicy.isTrustedCourtUri(uri)
                        && PortalPolicy.isDirectCaseUri(uri, source),
                accountBindingStillCurrent(), activityLifecycle.isResumed(), browserReady,
                caseNavigationEpoch, mevCommittedProbeEpoch)) return;
        // Un commit por navegación se prueba una sola vez.
        mevCommittedProbeEpoch = caseNavigationEpoch;
        detectCurrentPage();
    }

    private boolean isConfirmedMevCasePanel() {
        // Any login, bulk, movement or exit flow in progress means the page is not treated as a
        // confirmed MEV case.
        if (webView == null || confirmedMevCaseLocation.isEmpty() || !accountBindingStillCurrent()
                || autoLoginMode || !bulkJobId.isEmpty() || manualLoginPending
                || manualLoginStarted || movementAccessPending || movementLoginPending
                || caseExitInProgress) return false;
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        Uri uri = Uri.parse(currentUrl);
        return confirmedMevCaseLocation.equals(currentUrl) && "mev".equals(PortalPolicy.sourceForUri(uri))
                && PortalPolicy.isTrustedCourtUri(uri) && !PortalPolicy.looksLikeLogin(uri, webView.getTitle())
                && looksLikeCase(detectedPage);
    }

    private void detectCurrentPage() {
        if (isConfirmedMevMovementPanel()
                || scannerRunning || !accountBindingStillCurrent()
                || isFinishing() || isDestroyed()) return;
        Uri uri = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String directSource = supportedSource(PortalPolicy.sourceForUri(uri));
        // While leaving a case, pages that are not case links hide the panel without scanning.
        if (caseExitInProgress && !PortalPolicy.isDirectCaseUri(uri, directSource)) {
            setPanelState(0);
            casePanel.setVisibility(View.GONE);
            return;
        }
        final long sequence = caseNavigationEpoch;
        final String expectedLocation = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        // Captured before the scan, so the callback can tell whether the same verified case was
        // already shown.
        final boolean hadConfirmedMevPage = isConfirmedMevCasePanel();
        final String previousDetectedCase = activeDetectedCaseFingerprint;
        // Set only on the first attempt of a discovery. Uptime is used because it does not jump
        // when the wall clock changes.
        if (pageDiscoveryStartedAt == 0L) pageDiscoveryStartedAt = SystemClock.uptimeMillis();
        boolean sameSessionUrl = PortalPolicy.isDirectCaseUri(uri, directSource);
        scannerRunning = true;
        String discoveryMode = PortalDiscoveryRetryPolicy.discoveryMode(directSource, sameSessionUrl);
        scanner.scan(webView, discoveryMode, scannerOptions(), (page, error) -> {
            if (!accountBindingStillCurrent() || !scannerResultBelongsToCurrentPage(sequence, expectedLocation)) return;
            scannerRunning = false;
            if (error != null) {
                confirmedMevCaseLocation = "";
                hideCasePanelUnlessBulk(error);
                return;
            }
            registerDetectedCaseIdentity(page);
            // A rescan of the same verified case leaves the panel as it is.
            if (MevCaseDiscoveryPolicy.sameVerifiedCase(hadConfirmedMevPage, looksLikeCase(page),
                    previousDetectedCase, activeDetectedCaseFingerprint)) return;
            detectedPage = page;
            // Only an MEV page recognized as a case records a confirmed location. Any other result
            // clears it.
            confirmedMevCaseLocation = "mev".equals(directSource) && looksLikeCase(page) ? expectedLocation : "";
            emitPageState(page, "ready");
            if (isLoginRequired(page)) {
                beginManualLogin(page, "Inicia sesion para abrir este expediente.", ManualLoginResumeAction.DETECT);
            } else if (looksLikeCase(page)) {
                rememberManualTarget(page);
                showDetectedCase(page, false);
            } else {
                setPanelState(0);
                casePanel.setVisibility(View.GONE);
                scheduleDetectionRetry();
            }
        });
    }

}
