package ar.com.pelbefen.app;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    private WebView webView;
    private TextView caseStatusView;
    private Button scanButton;
    private PortalScanner scanner;
    private JSONObject currentBulkCase;
    private JSONObject detectedPage;
    private boolean scannerRunning;
    private boolean bulkPausedForLogin;
    private boolean bulkFinished;
    private int bulkTargetReloadAttempts;
    private boolean autoLoginMode;
    private boolean allowHistorical;
    private boolean caseExistsInLibrary;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService manualLicenseExecutor = Executors.newSingleThreadExecutor();
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String sessionId = "";
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private long caseNavigationEpoch;
    private long manualHistoricalRequestGeneration;
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();
    private long courtLoginDocument;
    private long lastLoginProbeAt;
    private long lastManualLoginTargetProbeAt;
    private int manualLoginGeneration;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private boolean manualReturningToTarget;
    private AutoScanEngine manualLoginTargetProbe;
    private int manualLoginTargetProbeAttempts;
    private boolean manualLoginTargetProbeRunning;
    private ManualLoginResumeAction manualLoginResumeAction = ManualLoginResumeAction.DETECT;
    private String manualLoginTargetUrl = "";
    private String manualLoginExpectedNumber = "";
    private String autoLoginSource = "";
    private String manualPreparationToken = "";
    private String manualTargetUrl = "";
    private String manualLoginSource = "";

    private enum ManualLoginResumeAction {
        DETECT,
        SCAN
    }

    private void checkManualHistoricalAndScan() {
        // Historical access is cleared before the check, so a failed or dropped check never keeps
        // a permission granted earlier.
        allowHistorical = false;
        scannerRunning = true;
        scanButton.setEnabled(false);
        caseStatusView.setText(R.string.portal_checking_historical_access);
        showManualScanOverlay("Preparando escaneo",
                "Verificando si tu plan incluye el historial del expediente.");
        // Each check takes a new generation, and a result whose generation is no longer the latest
        // is dropped. Repeated taps therefore apply only the last license answer.
        final long requestGeneration = ++manualHistoricalRequestGeneration;
        final long pageEpoch = caseNavigationEpoch;
        // The URL and navigation epoch are captured here on the main thread. The result is later
        // matched against them to make sure it still belongs to the page that was scanned.
        final String scanPageUrl = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        manualLicenseExecutor.execute(() -> {
            // If the account changed before the worker ran, nothing is posted back.
            if (!accountBindingStillCurrent()) return;
            String binding = NativeLicenseGate.credentialFingerprint(getApplicationContext());
            NativeLicenseGate.Result result = NativeLicenseGate.validateHistoricalScan(
                    getApplicationContext(), accountOwnerAtCreate, binding);
            handler.post(() -> finishManualHistoricalCheck(requestGeneration, pageEpoch, scanPageUrl, binding, result));
        });
    }

    private void finishManualHistoricalCheck(long requestGeneration, long pageEpoch, String scanPageUrl,
                                             String binding, NativeLicenseGate.Result result) {
        // Ignore results from superseded requests or from a page that is no longer shown.
        if (requestGeneration != manualHistoricalRequestGeneration || isFinishing() || isDestroyed()
                || !scannerResultBelongsToCurrentPage(pageEpoch, scanPageUrl)) return;
        scannerRunning = false;
        scanButton.setEnabled(true);
        hideManualScanOverlay();
        // The account may have changed while the license call ran off the main thread. The
        // fingerprint and owner are re-read here and must equal the values captured at creation.
        // An empty fingerprint also counts as a changed session.
        if (!accountBindingStillCurrent() || binding.isEmpty()
                || !binding.equals(NativeLicenseGate.credentialFingerprint(getApplicationContext()))
                || !accountOwnerAtCreate.equals(
                NativeLicenseGate.credentialOwnerBinding(getApplicationContext())) || !hasManualCaseAnchor()) {
            caseStatusView.setText(R.string.portal_scan_session_changed);
            return;
        }
        // A null result or any outcome other than ALLOWED scans without history.
        allowHistorical = result != null && result.outcome == NativeLicenseGate.Outcome.ALLOWED;
        startManualCurrentPageScan();
    }

    private void startManualCurrentPageScan() {
        scannerRunning = true;
        scanButton.setEnabled(false);
        caseStatusView.setText(expectedCaseId.isEmpty() ? "Escaneando expediente..." : "Actualizando expediente...");
        showManualScanOverlay(caseExistsInLibrary ? "Actualizando expediente" : "Escaneando expediente",
                "PelbeFen esta leyendo el expediente completo y sus movimientos.");
        final long pageEpoch = caseNavigationEpoch;
        final String scanPageUrl = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        scanner.scan(webView, expectedCaseId.isEmpty() ? "scan" : "update", scannerOptions(), (page, error) -> {
            scannerRunning = false;
            scanButton.setEnabled(true);
            // The flags and the overlay are reset even for a stale result, so the button is not
            // left disabled after the user navigates away.
            if (!scannerResultBelongsToCurrentPage(pageEpoch, scanPageUrl)) {
                hideManualScanOverlay();
                return;
            }
            if (error != null) {
                hideManualScanOverlay();
                caseStatusView.setText(error);
                return;
            }
            if (isLoginRequired(page)) {
                hideManualScanOverlay();
                beginManualLogin(page, "La sesion judicial vencio. Inicia sesion para continuar.",
                        ManualLoginResumeAction.SCAN);
                return;
            }
            if (page != null && page.optBoolean("ok", false)) {
                if (!manualIdentityMatches(page)) {
                    hideManualScanOverlay();
                    caseStatusView.setText("El portal mostro otro expediente. PelbeFen cancelo la captura para no mezclar movimientos.");
                    return;
                }
                hideManualScanOverlay();
                registerDetectedCaseIdentity(page);
                detectedPage = page;
                showDetectedCase(page, true);
                // Manual captures are saved under the "manual-" prefix plus this activity's
                // session id.
                saveAndEmitResult("manual-" + sessionId, inferredCaseId(page), page, false);
            } else {
                hideManualScanOverlay();
                caseStatusView.setText(page == null
                        ? "No pude completar el escaneo del expediente."
                        : page.optString("error", page.optString("reason",
                        "No pude completar el escaneo del expediente.")));
            }
        });
    }

    private void beginManualLogin(JSONObject page, String prompt, ManualLoginResumeAction resumeAction) {
        // The login source is taken from the first supported value in this order: the expected
        // source, the manual target URL, the page's "source" field, then the URL currently loaded.
        String loginSource = supportedSource(expectedSource);
        if (loginSource.isEmpty()) {
            loginSource = supportedSource(PortalPolicy.sourceForUri(Uri.parse(manualTargetUrl)));
        }
        if (loginSource.isEmpty()) {
            loginSource = supportedSource(page == null ? "" : page.optString("source"));
        }
        if (loginSource.isEmpty()) {
            loginSource = supportedSource(PortalPolicy.sourceForUri(Uri.parse(
                    webView.getUrl() == null ? "" : webView.getUrl())));
        }
        // Any probe still running belongs to the previous attempt, so it is cancelled before the
        // generation moves on.
        if (manualLoginTargetProbe != null) {
            manualLoginTargetProbe.cancel();
            manualLoginTargetProbe = null;
        }
        manualLoginTargetProbeRunning = false;
        manualLoginTargetProbeAttempts = 0;
        lastManualLoginTargetProbeAt = 0L;
        // The generation wraps from Integer.MAX_VALUE back to 1 instead of overflowing to a
        // negative value. Delayed callbacks compare against it and ignore any attempt that is not
        // the latest.
        manualLoginGeneration = manualLoginGeneration == Integer.MAX_VALUE ? 1 : manualLoginGeneration + 1;
        manualLoginSource = loginSource;
        manualLoginResumeAction = resumeAction == null ? ManualLoginResumeAction.DETECT : resumeAction;
        manualLoginTargetUrl = preferredManualLoginTarget();
        Uri targetUri = Uri.parse(manualLoginTargetUrl);
        // Without a direct case URL there is nothing to return to after login. In that case only
        // the plain login panel is shown, with no automatic return or probing.
        if (!PortalPolicy.isDirectCaseUri(targetUri, loginSource)) {
            cancelManualLoginAttempt();
            manualLoginSource = loginSource;
            showLoginPanel(prompt);
            scanButton.setVisibility(android.view.View.GONE);
            emitLoginState(loginSource, "login-required", webView == null ? "" : webView.getUrl());
            focusLoginFields();
            return;
        }
        JSONObject targetCase = caseObject(page);
        manualLoginExpectedNumber = first(targetCase, page, "caseNumber", "number", "identity", "caseIdentity");
        // The expected number comes from the case object or page first, and falls back to the
        // activity's expected case number.
        if (manualLoginExpectedNumber.isEmpty()) manualLoginExpectedNumber = expectedCaseNumber;
        manualLoginPending = true;
        manualLoginStarted = false;
        manualReturningToTarget = false;
        showLoginPanel(prompt + " PelbeFen volvera al expediente automaticamente.");
        emitLoginState(loginSource, "login-required", webView.getUrl());
        final int generation = manualLoginGeneration;
        // Opening the login page is delayed 250 ms. It is skipped if the attempt was cancelled or
        // replaced in the meantime.
        handler.postDelayed(() -> {
            if (manualLoginPending && generation == manualLoginGeneration) openManualLogin();
        }, 250);
    }

    private void openManualLogin() {
        if (!manualLoginPending || isFinishing() || isDestroyed() || webView == null) return;
        String loginSource = supportedSource(manualLoginSource);
        if (loginSource.isEmpty()) loginSource = supportedSource(PortalPolicy.sourceForUri(Uri.parse(manualTargetUrl)));
        String loginUrl = PortalPolicy.loginUrl(loginSource);
        Uri loginUri = Uri.parse(loginUrl);
        if (loginUrl.isEmpty() || !PortalPolicy.isAllowedHttpUri(loginUri)) {
            caseStatusView.setText("No pude determinar el acceso del portal judicial. Volve al expediente e intenta otra vez.");
            scanButton.setEnabled(true);
            return;
        }
        manualLoginSource = loginSource;
        manualLoginStarted = true;
        manualReturningToTarget = false;
        scanButton.setEnabled(false);
        scanButton.setVisibility(android.view.View.GONE);
        caseStatusView.setText("Abriendo el inicio de sesion dentro de PelbeFen...");
        configurePortalViewport(loginUri);
        webView.loadUrl(loginUrl);
    }

    /**
     * Candidates are tried in this order: the manual URL carrying a case identity, a stable PJN
     * navigation candidate (PJN only), the expected case URL carrying an identity, then the manual
     * URL if it is at least a direct case URI. An empty string means no target.
     */
    private String preferredManualLoginTarget() {
        String source = supportedSource(manualLoginSource);
        Uri manual = Uri.parse(manualTargetUrl == null ? "" : manualTargetUrl);
        if (!PortalPolicy.directCaseIdentity(manual, source).isEmpty()) {
            return manual.toString();
        }
        if ("pjn".equals(source)) {
            String stableCandidate = stablePjnNavigation.candidate(System.currentTimeMillis());
            if (!PortalPolicy.directCaseIdentity(Uri.parse(stableCandidate), source).isEmpty()) {
                return stableCandidate;
            }
        }
        Uri expected = Uri.parse(expectedCaseUrl == null ? "" : expectedCaseUrl);
        if (!PortalPolicy.directCaseIdentity(expected, source).isEmpty()) return expected.toString();
        if (PortalPolicy.isDirectCaseUri(manual, source)) return manual.toString();
        return "";
    }

    private void verifyManualLoginAndContinue() {
        if (scannerRunning || !manualLoginPending || !manualLoginStarted) return;
        final int generation = manualLoginGeneration;
        scannerRunning = true;
        scanButton.setEnabled(false);
        caseStatusView.setText(manualReturningToTarget
                ? "Verificando el expediente despues de iniciar sesion..." : "Verificando la sesion judicial...");
        scanner.scan(webView, "detect", scannerOptions(), (page, error) -> {
            scannerRunning = false;
            if (!manualLoginPending || !manualLoginStarted || generation != manualLoginGeneration) return;
            if (error != null) {
                Uri current = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
                if (PortalPolicy.isTrustedCourtUri(current)
                        && !PortalPolicy.looksLikeLogin(current, webView.getTitle())) {
                    probeManualLoginAgainstTarget(generation);
                }
                showLoginPanel("No pude verificar la sesion. Completa el ingreso; PelbeFen lo detectara automaticamente.");
                return;
            }
            if (!loginLooksAuthenticated(manualLoginSource, page)) {
                if (!resultSignalsLogin(page)) probeManualLoginAgainstTarget(generation);
                // If the page shows a login form again after returning to the target, the session
                // did not hold. Login is reopened, and for "eje" the stored authorization is
                // cleared first.
                if (manualReturningToTarget && resultSignalsLogin(page)) {
                    manualReturningToTarget = false;
                    if ("eje".equals(manualLoginSource)) clearEjeAuthorizationForActivity();
                    handler.postDelayed(() -> {
                        if (manualLoginPending && generation == manualLoginGeneration) openManualLogin();
                    }, 250L);
                }
                showLoginPanel("Completa el inicio de sesion en el portal. PelbeFen continuara automaticamente.");
                emitLoginState(manualLoginSource, "login-required", webView.getUrl());
                focusLoginFields();
                return;
            }
            // The first authenticated detection only navigates back to the target. The detection
            // after that page loads is the one that checks for the case.
            if (!manualReturningToTarget) {
                returnToManualTarget(page, generation);
                return;
            }
            if (!looksLikeCase(page)) {
                probeManualLoginAgainstTarget(generation);
                showLoginPanel("La sesion se inicio, pero el portal todavia no devolvio el expediente. PelbeFen sigue intentando.");
                return;
            }
            // Identity is enforced only when resuming a scan, so movements from a different case
            // are never captured. Plain detection accepts whatever case is shown.
            if (manualLoginResumeAction == ManualLoginResumeAction.SCAN && !manualIdentityMatches(page)) {
                cancelManualLoginAttempt();
                caseStatusView.setText("El portal mostro otro expediente. PelbeFen cancelo la captura para no mezclar movimientos.");
                scanButton.setText("Reintentar");
                scanButton.setVisibility(android.view.View.VISIBLE);
                scanButton.setEnabled(true);
                return;
            }
            completeManualLoginAtTarget(page, generation);
        });
    }

    private void probeManualLoginAgainstTarget(int generation) {
        long now = System.currentTimeMillis();
        // Probes run one at a time, at most 8 per login attempt and at least 2200 ms apart. They
        // stop once the return to the target has begun.
        if (!manualLoginPending || !manualLoginStarted || manualReturningToTarget
                || generation != manualLoginGeneration || manualLoginTargetProbeRunning
                || manualLoginTargetProbeAttempts >= 8 || now - lastManualLoginTargetProbeAt < 2_200) {
            return;
        }
        Uri targetUri = Uri.parse(manualLoginTargetUrl == null ? "" : manualLoginTargetUrl);
        if (!PortalPolicy.isDirectCaseUri(targetUri, manualLoginSource)) return;
        JSONObject probeOptions = new JSONObject();
        try {
            probeOptions.put("url", targetUri.toString());
            probeOptions.put("source", manualLoginSource);
            probeOptions.put("sessionProbeOnly", true);
            if (!manualLoginExpectedNumber.isEmpty()) probeOptions.put("caseNumber", manualLoginExpectedNumber);
        } catch (Exception ignored) {
        }
        // The target is snapshotted here, and a probe result is dropped if the login target
        // changed while it ran.
        final String targetSnapshot = targetUri.toString();
        lastManualLoginTargetProbeAt = now;
        manualLoginTargetProbeAttempts += 1;
        manualLoginTargetProbeRunning = true;
        manualLoginTargetProbe = new AutoScanEngine(this);
        manualLoginTargetProbe.scanPrepared(probeOptions, (page, error, blocked) -> {
            manualLoginTargetProbeRunning = false;
            manualLoginTargetProbe = null;
            if (!manualLoginPending || !manualLoginStarted || generation != manualLoginGeneration
                    || !targetSnapshot.equals(manualLoginTargetUrl) || isFinishing() || isDestroyed()) return;
            // A successful probe is not enough on its own. The session credential for the source
            // must also be ready before returning to the target.
            if (!blocked && error == null && page != null && page.optBoolean("ok", false)
                    && PortalPolicy.sessionCredentialReady(manualLoginSource, ejeAuthorizationHeader())) {
                returnToManualTarget(page, generation);
            } else {
                focusLoginFields();
            }
        });
    }

    private void returnToManualTarget(JSONObject page, int generation) {
        if (generation != manualLoginGeneration) return;
        Uri targetUri = Uri.parse(manualLoginTargetUrl == null ? "" : manualLoginTargetUrl);
        // Without a direct case URL the attempt ends here. The page is kept so the user can retry
        // by hand.
        if (!PortalPolicy.isDirectCaseUri(targetUri, manualLoginSource)) {
            cancelManualLoginAttempt();
            detectedPage = page;
            caseStatusView.setText("La sesion se inicio, pero no pude recuperar la URL original del expediente.");
            scanButton.setText("Reintentar");
            scanButton.setEnabled(true);
            return;
        }
        manualReturningToTarget = true;
        caseStatusView.setText("Sesion detectada. Volviendo al expediente...");
        scanButton.setEnabled(false);
        webView.loadUrl(targetUri.toString());
    }

    private void completeManualLoginAtTarget(JSONObject page, int generation) {
        if (generation != manualLoginGeneration) return;
        // The resume action is read before the attempt state is reset. It decides whether a scan
        // is retried.
        ManualLoginResumeAction resumeAction = manualLoginResumeAction;
        if (manualLoginTargetProbe != null) {
            manualLoginTargetProbe.cancel();
            manualLoginTargetProbe = null;
        }
        manualLoginTargetProbeRunning = false;
        manualLoginPending = false;
        manualLoginStarted = false;
        manualReturningToTarget = false;
        manualLoginTargetUrl = "";
        manualLoginExpectedNumber = "";
        registerDetectedCaseIdentity(page);
        detectedPage = page;
        rememberManualTarget(page);
        emitLoginState(manualLoginSource, "authenticated", webView.getUrl());
        emitPageState(page, "ready");
        showDetectedCase(page, false);
        if (resumeAction == ManualLoginResumeAction.SCAN) {
            caseStatusView.setText("Sesion iniciada. Reintentando el escaneo...");
            // The retry scan waits 400 ms. It is skipped if another scan started, the login
            // attempt or navigation epoch changed, or the WebView left a trusted court URL.
            final long navigationEpoch = caseNavigationEpoch;
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || scannerRunning || webView == null
                        || generation != manualLoginGeneration || navigationEpoch != caseNavigationEpoch
                        || !PortalPolicy.isTrustedCourtUri(Uri.parse(
                        webView.getUrl() == null ? "" : webView.getUrl()))) return;
                scanManualCurrentPage();
            }, 400);
        }
    }

    private void verifyBulkLoginAndContinue() {
        if (!bulkPausedForLogin || scannerRunning || currentBulkCase == null) return;
        lastLoginProbeAt = System.currentTimeMillis();
        scannerRunning = true;
        scanner.scan(webView, "detect", scannerOptions(), (page, error) -> {
            scannerRunning = false;
            // Results that arrive after the bulk run resumed or finished are ignored.
            if (!bulkPausedForLogin || bulkFinished) return;
            String source = supportedSource(currentBulkCase.optString("source"));
            if (error == null && loginLooksAuthenticated(source, page)) {
                bulkPausedForLogin = false;
                emitLoginState(source, "authenticated", webView.getUrl());
                rememberAuthenticatedCourtSession(source, webView.getUrl());
                hideBulkSurface();
                String url = currentBulkCase.optString("url");
                bulkTargetReloadAttempts = 0;
                // The case URL reloads 250 ms later with the reload counter reset to 0. A case
                // with no URL is advanced with an error instead of being retried.
                if (!url.isEmpty()) handler.postDelayed(() -> webView.loadUrl(url), 250);
                else advanceBulk(null, "El expediente no conserva un enlace directo.");
                return;
            }
            focusLoginFields();
        });
    }

    private void verifyAutoLogin() {
        if (!autoLoginMode || scannerRunning || webView == null || !accountBindingStillCurrent()) return;
        // The preparation token is checked only when one was set. A stale token ends auto-login.
        if (!manualPreparationToken.isEmpty()
                && !ManualScanPreflight.isCurrent(manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate)) {
            cancelAutoLoginAndFinish("La preparacion ya no esta activa.");
            return;
        }
        lastLoginProbeAt = System.currentTimeMillis();
        scannerRunning = true;
        final long epoch = courtLoginDocument;
        final WebView targetWebView = webView;
        JSONObject options = new JSONObject();
        scanner.scan(webView, "detect", options, (page, error) -> {
            // Results from an earlier login document or a replaced WebView are dropped before any
            // state is touched.
            if (epoch != courtLoginDocument || targetWebView != webView || !accountBindingStillCurrent()) return;
            scannerRunning = false;
            if (!autoLoginMode || isFinishing() || isDestroyed()) return;
            if (error != null) {
                focusLoginFields();
                return;
            }
            // If the page neither looks authenticated nor signals a login form, the pending case
            // is probed to see whether the session is already active.
            if (loginLooksAuthenticated(autoLoginSource, page)) completeAutoLogin(webView.getUrl());
            else if (!resultSignalsLogin(page)) probeAutoLoginAgainstPendingCase();
            else focusLoginFields();
        });
    }
}
