package ar.com.pelbefen.app;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    private final CourtImportLoginReturn courtImportLoginReturn = new CourtImportLoginReturn();
    private final CourtAccountsManualBoundary courtManualBoundary = new CourtAccountsManualBoundary();
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private long courtLoginDocument;

    private WebView webView;
    private TextView caseTitleView;
    private ProgressBar bulkProgress;
    private Button scanButton;
    private Button cancelButton;
    private LinearLayout casePanel;
    private PortalScanner scanner;
    private MovementPanelView movementPanel;
    private JSONObject referenceRecord;
    private JSONObject detectedPage;
    private boolean caseExistsInLibrary;
    private boolean scannerRunning;
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    private long confirmedCaseNavigationEpoch = -1;
    private long caseNavigationEpoch;
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    private SavedPjnMovementContextCandidate pendingPjnDocumentReturn;
    private String documentReturnUrl = "";
    private String documentMovementContextId = "";
    private boolean caseIdentityProbeRunning;
    private boolean bulkPausedForLogin;
    private String bulkJobId = "";
    private JSONObject bulkJob;
    private JSONObject currentBulkCase;
    private String lastCasePageUrl = "";
    private boolean bulkFinished;
    private int bulkSucceeded;
    private int bulkFailed;
    private String autoLoginJobId = "";
    private String manualPreparationToken = "";
    private boolean autoLoginMode;
    private boolean autoLoginCompleted;
    private boolean autoLoginTerminalEmitted;
    private String manualTargetUrl = "";
    private String manualLoginSource = "";
    private CourtAutoLoginController courtAccountLogin;
    private int bulkTargetReloadAttempts;

    private boolean returnsToCourtImport() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("court_account_return", false);
    }

    private void returnToCourtImportAfterLogin(WebView view, String finalUrl, String source,
            JSONObject headers, long document) {
        // Drop stale callbacks. Go on only if this screen was opened to return to court import and
        // is still alive. The callback must also come from the current WebView and login document,
        // for a URL that is still loaded, under the same account binding.
        if (!returnsToCourtImport() || (isFinishing() || isDestroyed()) || view != webView
                || document != courtLoginDocument || !finalUrl.equals(view.getUrl())
                || !accountBindingStillCurrent()) {
            return;
        }
        // While an auto-login controller is open, it owns the flow, so a page load must neither
        // return nor redirect.
        CourtAutoLoginController controller = courtAccountLogin;
        if (controller != null && !controller.isClosed()) {
            return;
        }
        // The return policy chooses: open the PJN "relacionados" page, finish with RESULT_OK, or
        // do nothing. It also gets whether an EJE authorization header is currently available.
        CourtImportLoginReturn.Action action = courtImportLoginReturn.observe(source, finalUrl, headers,
                accountBindingStillCurrent(), !ejeAuthorizationHeader().isEmpty());
        if (action == CourtImportLoginReturn.Action.OPEN_SCW) {
            view.loadUrl(PortalImportPolicy.initialUrl("pjn", "relacionados"));
        } else if (action == CourtImportLoginReturn.Action.RETURN) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private void detectAuthenticatedPortalPage(WebView view, String finalUrl) {
        String source = PortalPolicy.sourceForUri(Uri.parse(finalUrl == null ? "" : finalUrl));
        // Capture the epoch before the asynchronous script so a navigation that happens meanwhile
        // makes the result count for nothing.
        long epoch = caseNavigationEpoch;
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(
                getApplicationContext(), false);
        if (binding == null || source.isEmpty() || !accountBindingStillCurrent()) {
            return;
        }
        // A visible password field means not authenticated. Otherwise only the first 200 links and
        // buttons are checked for a visible logout label. Any script error yields false.
        view.evaluateJavascript("(function(){try{"
                + "if(document.querySelector('input[type=password]'))return false;"
                + "var a=document.querySelectorAll('a,button,input[type=submit]');"
                + "for(var i=0;i<Math.min(a.length,200);i++){"
                + "var n=a[i];var t=String(n.textContent||n.value||'').trim();"
                + "if(/^(?:desconectarse|cerrar sesi[o\u00f3]n|salir|logout)$/i.test(t)&&n.getClientRects().length)return true;"
                + "}return false;}catch(e){return false;}})()", result -> {
            // evaluateJavascript hands back the JSON text of the value, so only the string "true"
            // counts. Every condition is checked again because the page, epoch or account may have
            // changed while the script ran.
            if ("true".equals(result) && accountBindingStillCurrent() && webView == view
                    && epoch == caseNavigationEpoch && finalUrl.equals(view.getUrl())
                    && AutoScanManager.sessionBindingMatchesSnapshot(getApplicationContext(),
                    binding.ownerKey, binding.accountEpoch, false)) {
                rememberAuthenticatedCourtSession(source, finalUrl);
            }
        });
    }

    private void rememberAuthenticatedCourtSession(String source, String finalUrl) {
        // PJN sessions count only on the scw.pjn.gov.ar host; other PJN hosts are ignored even if
        // the navigation rule accepts them.
        if (!CourtSessionPolicy.isTrustedNavigationForSource(source, finalUrl)
                || ("pjn".equals(source)
                && !"scw.pjn.gov.ar".equalsIgnoreCase(Uri.parse(finalUrl).getHost()))
                || !accountBindingStillCurrent()) {
            return;
        }
        // Manual-login completion is recorded only when the reported URL is still the one loaded,
        // and any pending controller submission is acknowledged in that case only.
        if (webView != null && finalUrl.equals(webView.getUrl())) {
            CourtAutoLoginController controller = courtAccountLogin;
            boolean recentSubmission = controller != null && controller.hasUnacknowledgedSubmission(source);
            if (courtManualBoundary.observe(source, "authenticated", recentSubmission, true)) {
                CourtAccountsStore.manualLoginCompleted(getApplicationContext(), accountOwnerAtCreate,
                        accountEpochAtCreate, source);
            }
            CourtAutoLoginController activeController = courtAccountLogin;
            if (activeController != null) {
                activeController.acknowledgeSubmission();
            }
        }
        // Fall back to rememberCourtSession only when the session manager did not record the
        // activity and the binding is still current.
        if (!CourtSessionManager.noteAuthenticatedActivity(getApplicationContext(),
                source == null ? "" : source, finalUrl == null ? "" : finalUrl,
                accountOwnerAtCreate, accountEpochAtCreate)
                && accountBindingStillCurrent()) rememberCourtSession(source, finalUrl);
    }

    /**
     * Order matters. A preparation token wins over any job id. "manual-" jobs resume through the
     * manual manager. An empty id enqueues a fresh auto scan, and an "auto-" id retries that job.
     * Any other id, or any exception, yields false.
     */
    private boolean resumeScanAfterLogin() {
        try {
            if (!manualPreparationToken.isEmpty()) {
                return ManualScanPreflight.completeLogin(manualPreparationToken,
                        accountOwnerAtCreate, accountEpochAtCreate, true);
            }
            if (autoLoginJobId.startsWith("manual-")) {
                return ManualScanManager.resumeAfterLogin(getApplicationContext(),
                        autoLoginJobId);
            }
            if (autoLoginJobId.isEmpty() || autoLoginJobId.startsWith("auto-")) {
                return autoLoginJobId.isEmpty()
                        ? AutoScanManager.enqueueNow(getApplicationContext())
                        : AutoScanManager.enqueuePreparedRetry(getApplicationContext(),
                                autoLoginJobId);
            }
        } catch (Exception ignored) {
        }
        return false;
    }

    private void cancelAutoLoginAndFinish(String message) {
        if (!manualPreparationToken.isEmpty()) {
            // The preparation browser is retired before the cancel event so nothing keeps using it
            // after the cancel is reported.
            retirePreparationBrowser();
        }
        emitAutoLoginCanceled(message);
        finish();
        overridePendingTransition(0, 0);
    }

    private void emitAutoLoginCanceled(String msg) {
        // Emits at most once per screen. The flag is set before any work, so a second call finds
        // it set and returns even if the steps below fail.
        if (!autoLoginMode || autoLoginCompleted || autoLoginTerminalEmitted) {
            return;
        }
        autoLoginTerminalEmitted = true;
        // A preparation flow only reports a failed login. It skips job cancellation and the event.
        if (!manualPreparationToken.isEmpty()) {
            ManualScanPreflight.completeLogin(manualPreparationToken, accountOwnerAtCreate,
                    accountEpochAtCreate, false);
            return;
        }
        JSONObject job = null;
        try {
            if (!autoLoginJobId.isEmpty()) {
                ScanResultStore.cancelJob(this, autoLoginJobId);
                if (autoLoginJobId.startsWith("manual-")) {
                    ManualScanManager.cancel(getApplicationContext(), autoLoginJobId);
                }
                job = ScanResultStore.readJob(this, autoLoginJobId);
            }
        } catch (Exception ignored) {
        }
        // Runs even with an empty job id and even when the job steps above threw.
        AutoScanManager.markLoginCanceled(getApplicationContext(), autoLoginJobId);
        JSONObject ev = new JSONObject();
        try {
            // When the job cannot be read, all counts fall back to 0 and the total is 0.
            JSONArray cases = job == null ? null : job.optJSONArray("cases");
            ev.put("jobId", autoLoginJobId);
            ev.put("status", "canceled");
            ev.put("completed", false);
            ev.put("canceled", true);
            ev.put("message", msg == null ? "Inicio de sesion cancelado." : msg);
            ev.put("total", cases == null ? 0 : cases.length());
            ev.put("processed", job == null ? 0 : job.optInt("index", 0));
            ev.put("succeeded", job == null ? 0 : job.optInt("succeeded", 0));
            ev.put("failed", job == null ? 0 : job.optInt("failed", 0));
        } catch (Exception ignored) {
        }
        // Only "manual-" jobs get a cancel event; other jobs keep only the stored cancellation.
        if (autoLoginJobId.startsWith("manual-")) {
            emit(5, ev);
        }
    }

    private void rememberManualTarget(JSONObject result) {
        // Only a recognised case on an allowed, non-login page becomes the manual target.
        if (result == null || !looksLikeCase(result) || webView == null) {
            return;
        }
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (!PortalPolicy.isAllowedHttpUri(uri) || PortalPolicy.looksLikeLogin(uri, webView.getTitle())) {
            return;
        }
        manualTargetUrl = uri.toString();
        lastCasePageUrl = uri.toString();
        String source = supportedSource(result.optString("source"));
        if (source.isEmpty()) source = supportedSource(PortalPolicy.sourceForUri(uri));
        String urlIdentity = PortalPolicy.directCaseIdentity(uri, source);
        // The case number is looked up in the nested case object first, then in the result itself,
        // under several key names.
        String expectedNumber = first(caseObject(result), result, "caseNumber", "number", "identity",
                "caseIdentity");
        JSONObject caseResult = caseObject(result);
        String stableUrl = first(caseResult, result, "stableUrl", "permanentUrl", "url");
        String stableIdentity = PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), source);
        if (!source.isEmpty()) {
            expectedSource = source;
            manualLoginSource = source;
        }
        String identity = PortalPolicy.navigationCaseIdentity(uri, source);
        if (!identity.isEmpty()) activePageCaseIdentity = identity;
        // Prefer a stable PJN case URL, then the current direct case URL, then the reported stable URL.
        if ("pjn".equals(source) && PortalPolicy.isStablePjnCaseUri(Uri.parse(stableUrl))
                && !stableIdentity.isEmpty()) {
            // The stable PJN URL replaces both the current page URL and the manual target.
            expectedCaseUrl = stableUrl;
            lastCasePageUrl = stableUrl;
            manualTargetUrl = stableUrl;
        } else if (!urlIdentity.isEmpty()) {
            // In this branch manualTargetUrl stays the current page URL set above.
            expectedCaseUrl = uri.toString();
            lastCasePageUrl = uri.toString();
        } else if (!stableIdentity.isEmpty()) {
            expectedCaseUrl = stableUrl;
            lastCasePageUrl = stableUrl;
            manualTargetUrl = stableUrl;
        }
        // Once the expected URL carries a direct PJN case identity, earlier observed navigations
        // are discarded.
        if ("pjn".equals(source) && !PortalPolicy.directCaseIdentity(
                Uri.parse(expectedCaseUrl), source).isEmpty()) {
            stablePjnNavigation.clear();
        }
        // An empty or unusable number never overwrites one already known.
        if (!normalizedIdentity(expectedNumber).isEmpty()) expectedCaseNumber = expectedNumber;
    }

    private boolean scannerResultBelongsToCurrentPage(long expectedEpoch, String requestUrl) {
        // A scanner result applies only if the navigation epoch is unchanged and the WebView still
        // shows the exact URL the scan started on.
        if (!PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, expectedEpoch)
                || webView == null) return false;
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        return String.valueOf(requestUrl).equals(String.valueOf(currentUrl));
    }

    private void registerDetectedCaseIdentity(JSONObject result) {
        // A login signal retires the saved movement candidate even when the result does not
        // confirm a case.
        if (savedPjnMovementCandidate != null && result != null && resultSignalsLogin(result)) {
            savedPjnMovementCandidate.retire();
        }
        if (result == null || !scannerConfirmsCurrentCase(result) || webView == null) return;
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        String source = supportedSource(result.optString("source"));
        if (source.isEmpty()) source = supportedSource(PortalPolicy.sourceForUri(uri));
        String detectedFingerprint = detectedCaseFingerprint(result);
        // A different case was detected on the page: reset the case context.
        if (!activeDetectedCaseFingerprint.isEmpty() && !detectedFingerprint.isEmpty()
                && !activeDetectedCaseFingerprint.equals(detectedFingerprint)) {
            // Cancel the scanner and advance the epoch before clearing, so results still in flight
            // for the old case fail the epoch check.
            if (scanner != null) scanner.cancel();
            scannerRunning = false;
            caseIdentityProbeRunning = false;
            advanceCaseNavigationEpoch();
            clearCaseContextForNavigation(false);
            expectedSource = source;
            activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(uri, source);
            if (PortalPolicy.isDirectCaseUri(uri, source)) manualTargetUrl = uri.toString();
            if (!PortalPolicy.directCaseIdentity(uri, source).isEmpty()) expectedCaseUrl = uri.toString();
        }
        activeDetectedCaseFingerprint = detectedFingerprint;
        // Records which epoch the case was confirmed in; prepareSavedPjnDocumentReturn compares it
        // with the current epoch.
        confirmedCaseNavigationEpoch = caseNavigationEpoch;
        if (savedPjnMovementCandidate != null) {
            // The current URL is used when it is already a stable PJN case URL; otherwise the
            // tracker supplies the URL it observed for this epoch.
            String permanentUrl = PortalPolicy.isStablePjnCaseUri(uri)
                    ? uri.toString()
                    : stablePjnNavigation.observedForDocument(caseNavigationEpoch,
                    System.currentTimeMillis());
            boolean currentContentConfirmed = looksLikeCase(result)
                    && Boolean.TRUE.equals(result.opt("pjnVisibleReferenceVerified"));
            savedPjnMovementCandidate.confirm(caseNavigationEpoch, currentContentConfirmed,
                    resultSignalsLogin(result), source,
                    first(caseObject(result), result, "caseNumber", "number", "identity",
                    "caseIdentity"), permanentUrl,
                    first(caseObject(result), result, "stableUrl", "permanentUrl", "url"),
                    accountOwnerAtCreate, accountEpochAtCreate, accountBindingStillCurrent());
        }
    }

    private boolean strictPjnHeaderRequired() {
        return referenceRecord != null || visiblePjnHeaderRequired();
    }

    private boolean visiblePjnHeaderRequired() {
        return savedPjnMovementCandidate != null
                && savedPjnMovementCandidate.requiresStrictReference(caseNavigationEpoch,
                accountOwnerAtCreate, accountEpochAtCreate, accountBindingStillCurrent());
    }

    private boolean restoreSavedPjnMovementContext() {
        // Returns true only when the panel ends up showing the saved context for the case already
        // in the library.
        if (savedPjnMovementCandidate == null || webView == null || !looksLikeCase(detectedPage)) {
            return false;
        }
        MovementPanelSessionStore.Session session = savedPjnMovementCandidate.current(
                caseNavigationEpoch, accountOwnerAtCreate, accountEpochAtCreate,
                accountBindingStillCurrent());
        if (session == null) {
            return false;
        }
        // The panel already shows this saved context; only refresh the title.
        if (caseExistsInLibrary && session.caseId.equals(expectedCaseId)
                && savedPjnMovementCandidate.contextId().equals(documentMovementContextId)
                && movementPanel.hasMovements()) {
            if (!session.caseTitle.isEmpty()) caseTitleView.setText(session.caseTitle);
            return true;
        }
        try {
            JSONObject result = new JSONObject()
                    .put("navigationEpoch", caseNavigationEpoch)
                    .put("isCasePage", true)
                    .put("exists", true)
                    .put("url", String.valueOf(webView.getUrl()))
                    .put("stableUrl", session.caseUrl)
                    .put("source", session.source)
                    .put("caseId", session.caseId)
                    .put("caseNumber", savedPjnMovementCandidate.caseNumber())
                    .put("title", session.caseTitle)
                    .put("movementCount", session.movements.length())
                    .put("movements", session.movements);
            // The context id is set before the case context is applied, so the next restore can
            // see the panel already shows it.
            documentMovementContextId = savedPjnMovementCandidate.contextId();
            applyCaseContext(result);
            if (session.caseId.equals(expectedCaseId) && caseExistsInLibrary) {
                scanButton.setVisibility(View.VISIBLE);
                scanButton.setEnabled(!scannerRunning);
                return true;
            }
        } catch (JSONException ignored) {
        }
        return false;
    }

    private void captureSavedPjnDocumentReturn(String sessionId) {
        // Only one pending return exists at a time; the previous one is retired before a new
        // capture.
        if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
        pendingPjnDocumentReturn = null;
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(sessionId);
        if (accountBindingStillCurrent() && caseExistsInLibrary && session != null
                && expectedCaseId.equals(session.caseId) && "pjn".equals(expectedSource)) {
            pendingPjnDocumentReturn = SavedPjnMovementContextCandidate.capture(sessionId,
                    expectedCaseNumber, accountOwnerAtCreate, accountEpochAtCreate);
        }
    }

    private String prepareSavedPjnDocumentReturn(String documentUrl) {
        SavedPjnMovementContextCandidate candidate = pendingPjnDocumentReturn;
        // The pending candidate is consumed on the first call whatever the outcome. An empty
        // result means no reload target.
        pendingPjnDocumentReturn = null;
        if (candidate == null) return "";
        String permanentUrl = candidate.permanentForDocumentReturn(accountOwnerAtCreate,
                accountEpochAtCreate, accountBindingStillCurrent());
        if (permanentUrl.isEmpty()) {
            candidate.retire();
            return "";
        }
        MovementPanelSessionStore.Session session = savedPjnMovementCandidate == null ? null
                : savedPjnMovementCandidate.current(caseNavigationEpoch,
                accountOwnerAtCreate, accountEpochAtCreate, accountBindingStillCurrent());
        // Returning to the same, still confirmed case context needs no reload target.
        if (documentUrl.equals(documentReturnUrl) && session != null && caseExistsInLibrary
                && confirmedCaseNavigationEpoch == caseNavigationEpoch
                && candidate.contextId().equals(savedPjnMovementCandidate.contextId())
                && expectedCaseId.equals(session.caseId)
                && expectedSource.equals(session.source)
                && PortalImportPjnReference.exact(
                PortalImportPjnReference.parse(expectedCaseNumber),
                PortalImportPjnReference.parse(candidate.caseNumber()))) {
            candidate.retire();
            return "";
        }
        // The previous saved candidate is retired so that only the returned one stays active.
        if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
        savedPjnMovementCandidate = candidate;
        return permanentUrl;
    }

    private String detectedCaseFingerprint(JSONObject result) {
        if (result == null) return "";
        String source = supportedSource(result.optString("source"));
        if (source.isEmpty() && webView != null) {
            source = supportedSource(PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? ""
                    : webView.getUrl())));
        }
        // Without a supported source no fingerprint is built, so the case-switch check above never
        // fires.
        if (source.isEmpty()) return "";
        return PortalCaseRules.detectedFingerprint(source,
                first(caseObject(result), result, "caseNumber", "number", "identity",
                        "caseIdentity"),
                PortalPolicy.directCaseIdentity(Uri.parse(first(caseObject(result), result,
                        "stableUrl", "permanentUrl", "url")), source),
                first(caseObject(result), result, "title", "caseTitle", "caratula"));
    }

    private boolean hasManualCaseAnchor() {
        // A manual anchor needs a supported source plus either a direct case URL or a usable case
        // number.
        String source = supportedSource(expectedSource);
        if (source.isEmpty()) return false;
        String urlIdentity = PortalPolicy.directCaseIdentity(Uri.parse(expectedCaseUrl), expectedSource);
        return !urlIdentity.isEmpty() || !normalizedIdentity(expectedCaseNumber).isEmpty();
    }

    private String supportedSource(String value) {
        // Trimmed and lowercased with the root locale, so " PJN" becomes "pjn". Anything other
        // than pjn, mev or eje becomes "".
        String source = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "pjn".equals(source) || "mev".equals(source) || "eje".equals(source) ? source : "";
    }

    private void startOrResumeBulk() {
        try {
            bulkJob = ScanResultStore.readJob(this, bulkJobId);
            // Stored counts below zero are clamped to 0.
            bulkSucceeded = Math.max(0, bulkJob.optInt("succeeded", 0));
            bulkFailed = Math.max(0, bulkJob.optInt("failed", 0));
            JSONArray cases = bulkJob.optJSONArray("cases");
            if (cases == null || cases.length() == 0) {
                // An empty batch throws, and the catch below turns that into a failed finish with
                // this message.
                throw new IOException("La tanda no contiene expedientes.");
            }
            casePanel.setVisibility(View.VISIBLE);
            bulkProgress.setVisibility(View.VISIBLE);
            bulkProgress.setMax(cases.length());
            cancelButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            String status = bulkJob.optString("status");
            // A job already completed or canceled only shows its final state; nothing is reloaded.
            if ("completed".equals(status) || "canceled".equals(status)) {
                finishBulk("completed".equals(status), "completed".equals(status)
                        ? "Actualizacion completada." : "Actualizacion detenida.");
                return;
            }
            // The running status is stored before the first case loads.
            bulkJob.put("status", "running");
            ScanResultStore.updateJob(this, bulkJob);
            hideBulkSurface();
            loadBulkCase();
        } catch (Exception error) {
            // Exceptions without a message get a generic text.
            finishBulk(false, error.getMessage() == null
                    ? "No pude recuperar la actualizacion." : error.getMessage());
        }
    }

    private void loadBulkCase() {
        if (bulkFinished) return;
        // A cancellation stored from elsewhere stops the batch before the next case opens.
        if (ScanResultStore.isCanceled(this, bulkJobId)) {
            finishBulk(false, "Actualizacion detenida.");
            return;
        }
        JSONArray cases = bulkJob.optJSONArray("cases");
        int index = bulkJob.optInt("index", 0);
        int total = cases == null ? 0 : cases.length();
        // The index is the next case to open. With 3 cases, index 3 means all were handled.
        if (index >= total) {
            finishBulk(true, "Actualizacion completada.");
            return;
        }
        currentBulkCase = cases.optJSONObject(index);
        // A non-object entry is counted through advanceBulk instead of stopping the batch.
        if (currentBulkCase == null) {
            advanceBulk(null, "Expediente invalido.");
            return;
        }
        bulkProgress.setProgress(index);
        // Reload attempts are counted per case.
        bulkTargetReloadAttempts = 0;
        movementPanel.clearMovements();
        emitProgress("loading", "Abriendo expediente", index, total, null);
        String url = currentBulkCase.optString("url");
        // Only direct case URLs for the entry's own source are opened; anything else is skipped
        // with a message.
        if (!PortalPolicy.isDirectCaseUri(Uri.parse(url), currentBulkCase.optString("source"))) {
            advanceBulk(null, "El expediente no tiene un enlace directo valido.");
            return;
        }
        bulkPausedForLogin = false;
        webView.loadUrl(url);
    }

}
