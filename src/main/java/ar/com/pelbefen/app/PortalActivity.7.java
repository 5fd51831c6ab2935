package ar.com.pelbefen.app;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ExecutorService manualLicenseExecutor = Executors.newSingleThreadExecutor();
    private final PortalActivityLifecycle activityLifecycle = new PortalActivityLifecycle();
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();

    private WebView webView;
    private TextView caseStatusView;
    private Button scanButton;
    private MovementPanelView movementPanel;
    private PortalScanner scanner;
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    private JSONObject currentBulkCase;
    private JSONObject detectedPage;
    private boolean allowHistorical;
    private boolean scannerRunning;
    private boolean caseIdentityProbeRunning;
    private boolean bulkFinished;
    private boolean bulkPausedForLogin;
    private boolean caseExitInProgress;
    private boolean caseExistsInLibrary;
    private boolean historicalOnDemand;
    private boolean autoLoginMode;
    private boolean documentViewerOpen;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private boolean movementAccessPending;
    private boolean movementLoginPending;
    private int pageDetectionAttempts;
    private long pageDiscoveryStartedAt;
    private long lastCaseIdentityProbeAt;
    private long caseNavigationEpoch;
    private Button ephemeralCaptureCancel;
    private boolean ephemeralCaptureRunning;
    private long ephemeralCaptureGeneration;
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    private String bulkJobId = "";
    private String documentMovementContextId = "";
    private String manualTargetUrl = "";
    private long scheduledDiscoveryEpoch = -1L;
    private enum ManualLoginResumeAction { DETECT, SCAN }

    /**
     * Schedules one delayed page detection per navigation, spaced by PortalDiscoveryRetryPolicy
     * from the attempt count and time since discovery began; bulk jobs and auto-login never retry.
     */
    private void scheduleDetectionRetry() {
        if (!bulkJobId.isEmpty() || autoLoginMode || isFinishing() || isDestroyed()
                || !activityLifecycle.isResumed()) return;
        // A retry is already pending for this navigation.
        if (scheduledDiscoveryEpoch == caseNavigationEpoch) return;
        if (webView == null) return;
        String url = webView.getUrl();
        Uri uri = Uri.parse(url == null ? "" : url);
        String source = supportedSource(PortalPolicy.sourceForUri(uri));
        long delay = PortalDiscoveryRetryPolicy.nextDelay(
                source,
                PortalPolicy.isDirectCaseUri(uri, source),
                pageDetectionAttempts,
                Math.max(0, SystemClock.uptimeMillis() - pageDiscoveryStartedAt));
        // A negative delay means the policy has no retry left for this page.
        if (delay < 0) return;
        pageDetectionAttempts++;
        // Recording the epoch makes later calls in the same navigation return early until this
        // callback runs, so at most one retry is pending per navigation.
        final long epoch = scheduledDiscoveryEpoch = caseNavigationEpoch;
        final String expectedUrl = url;
        handler.postDelayed(() -> {
            // Clear the marker only if it still names this epoch, so a retry scheduled for a newer
            // navigation stays guarded against duplicates.
            if (scheduledDiscoveryEpoch == epoch) scheduledDiscoveryEpoch = -1;
            if (isFinishing() || isDestroyed() || scannerRunning || webView == null
                    || !bulkJobId.isEmpty() || !accountBindingStillCurrent()
                    || epoch != caseNavigationEpoch) return;
            // Only retry while the page is idle and no case has been detected yet.
            if (isConfirmedMevCasePanel() || !activityLifecycle.isResumed() || autoLoginMode
                    || manualLoginPending || manualLoginStarted || movementAccessPending
                    || movementLoginPending || documentViewerOpen || caseExitInProgress
                    || looksLikeCase(detectedPage)) return;
            // A redirect or navigation since scheduling drops the retry, as does leaving a trusted
            // court address.
            if (!String.valueOf(webView.getUrl()).equals(String.valueOf(expectedUrl))
                    || !PortalPolicy.isTrustedCourtUri(android.net.Uri.parse(webView.getUrl()))) return;
            detectCurrentPage();
        }, delay);
    }

    /**
     * Re-checks that the page still shows the detected case; it needs a non-empty fingerprint and
     * no other scan, login, document or movement flow in progress.
     */
    private void probeCurrentCaseIdentity() {
        if (isConfirmedMevMovementPanel()) return;
        long now = System.currentTimeMillis();
        if (caseIdentityProbeRunning || scannerRunning || autoLoginMode
                || !bulkJobId.isEmpty() || manualLoginPending || manualLoginStarted
                || movementAccessPending
                || movementLoginPending || documentViewerOpen || activeDetectedCaseFingerprint.isEmpty()
                || webView == null) return;
        android.net.Uri uri = android.net.Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        String source = supportedSource(PortalPolicy.sourceForUri(uri));
        if (source.isEmpty() || !PortalPolicy.isDirectCaseUri(uri, source)
                || PortalPolicy.looksLikeLogin(uri, webView.getTitle())
                || PortalPolicy.looksLikeDocument(uri, "", "")) {
            // No longer on a case page: drop the stale case context.
            if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
            clearCaseContextForNavigation(false);
            emitPageState(null, "ready");
            return;
        }
        long epoch = caseNavigationEpoch;
        final String url = uri.toString();
        lastCaseIdentityProbeAt = now;
        // Both flags block other scans, retries and probes while the identity probe runs; every
        // exit path below clears them, including the JSON failure.
        caseIdentityProbeRunning = true;
        scannerRunning = true;
        JSONObject options = new JSONObject();
        try {
            options.put("pjnReferenceRequired", strictPjnHeaderRequired());
            options.put("pjnVisibleReferenceRequired", visiblePjnHeaderRequired());
        } catch (JSONException e) {
            caseIdentityProbeRunning = false;
            scannerRunning = false;
            return;
        }
        scanner.scan(webView, "identity", options, (details, error) -> {
            caseIdentityProbeRunning = false;
            scannerRunning = false;
            // Stale callbacks are dropped before looking at the error, so a result from an earlier
            // page never changes the current state.
            if (!scannerResultBelongsToCurrentPage(epoch, url)) return;
            if (error != null) return;
            if (details == null || isLoginRequired(details)
                    || !scannerConfirmsCurrentCase(details)
                    || (visiblePjnHeaderRequired()
                    && !Boolean.TRUE.equals(details.opt("pjnVisibleReferenceVerified")))) {
                if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
                clearCaseContextForNavigation(false);
                emitPageState(null, "ready");
                return;
            }
            String fingerprint = detectedCaseFingerprint(details);
            // An empty fingerprint leaves the current binding untouched.
            if (fingerprint.isEmpty()) return;
            // Same case still shown: only refresh readiness, without touching the epoch or
            // binding.
            if (fingerprint.equals(activeDetectedCaseFingerprint)) {
                refreshDetectedScanReadiness(details);
                return;
            }
            // The page left the original expediente: invalidate queued results and
            // the old binding, then keep only the newly detected identity.
            if (scanner != null) scanner.cancel();
            advanceCaseNavigationEpoch();
            clearCaseContextForNavigation(false);
            expectedSource = supportedSource(details.optString("source"));
            // Falls back to the source taken from the current address when the scanner reports
            // none usable.
            if (expectedSource.isEmpty()) expectedSource = source;
            android.net.Uri currentUri = android.net.Uri.parse(
                    webView.getUrl() == null ? "" : webView.getUrl());
            activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(
                    currentUri, expectedSource);
            String nextCaseUrl = first(caseObject(details), details, "stableUrl", "permanentUrl", "url");
            if (PortalPolicy.isDirectCaseUri(currentUri, expectedSource)) {
                manualTargetUrl = currentUri.toString();
            }
            // Only a direct case address is promoted to the durable case address.
            if (!PortalPolicy.directCaseIdentity(android.net.Uri.parse(nextCaseUrl), expectedSource).isEmpty()) {
                expectedCaseUrl = nextCaseUrl;
                manualTargetUrl = expectedCaseUrl;
            }
            activeDetectedCaseFingerprint = fingerprint;
            emitPageState(null, "loading");
            // Detection runs 180 ms later only if the address is unchanged and no scanner has
            // started meanwhile.
            handler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed() && webView != null
                        && !scannerRunning && url.equals(String.valueOf(webView.getUrl()))) detectCurrentPage();
            }, 180L);
        });
    }

    /**
     * Restarts discovery only when PortalDiscoveryRetryPolicy agrees: discovery began earlier, no
     * case was found yet, the activity is idle and the account binding holds.
     */
    private void resumeUnresolvedEjeDiscovery() {
        if (webView == null || !activityLifecycle.isResumed()
                || isFinishing() || isDestroyed()) return;
        android.net.Uri uri = android.net.Uri.parse(
                webView.getUrl() == null ? "" : webView.getUrl());
        String source = supportedSource(PortalPolicy.sourceForUri(uri));
        boolean idle = !scannerRunning && !autoLoginMode && bulkJobId.isEmpty()
                && !manualLoginPending && !manualLoginStarted
                && !movementAccessPending
                && !movementLoginPending && !documentViewerOpen && !caseExitInProgress;
        if (!PortalDiscoveryRetryPolicy.resumeUnresolved(
                source, PortalPolicy.isDirectCaseUri(uri, source),
                pageDiscoveryStartedAt > 0,
                looksLikeCase(detectedPage), idle,
                accountBindingStillCurrent())) return;
        // Restart the discovery window and its attempt budget.
        pageDiscoveryStartedAt = SystemClock.uptimeMillis();
        pageDetectionAttempts = 0;
        detectCurrentPage();
    }

    /**
     * A bulk case supplies every expectation; outside bulk the activity's fields are used. If a
     * put fails, the options filled so far are returned.
     */
    private JSONObject scannerOptions() {
        JSONObject options = new JSONObject();
        try {
            // Prefer the stable PJN navigation candidate, then the known case URL,
            // then the manual target.
            String preferredPjn = "";
            // Preferred expected address outside bulk: the stable PJN navigation candidate on PJN
            // pages, then the durable case address, then the manual target.
            if (currentBulkCase == null) {
                preferredPjn = "pjn".equals(supportedSource(PortalPolicy.sourceForUri(android.net.Uri.parse(
                        webView == null || webView.getUrl() == null ? "" : webView.getUrl()))))
                        ? stablePjnNavigation.candidate(System.currentTimeMillis()) : "";
                if (preferredPjn.isEmpty()) preferredPjn = expectedCaseUrl;
                if (preferredPjn.isEmpty()) preferredPjn = manualTargetUrl;
            }
            options.put("expectedCaseId", currentBulkCase == null ? expectedCaseId : currentBulkCase.optString("id"));
            options.put("expectedUrl", currentBulkCase == null ? preferredPjn : currentBulkCase.optString("url"));
            options.put("expectedCaseNumber", currentBulkCase == null ? expectedCaseNumber : currentBulkCase.optString("caseNumber"));
            options.put("latestMovementKey", currentBulkCase == null ? "" : currentBulkCase.optString("latestMovementKey"));
            // Known movement keys are sanitized before they reach the scanner; no bulk case means
            // an empty list.
            options.put("knownMovementKeys", currentBulkCase == null ? new JSONArray() : MovementCutoff.sanitize(currentBulkCase.optJSONArray("knownMovementKeys")));
            options.put("allowHistorical", currentBulkCase == null ? allowHistorical : currentBulkCase.optBoolean("allowHistorical", false));
            options.put("pjnReferenceRequired", strictPjnHeaderRequired());
            options.put("pjnVisibleReferenceRequired", visiblePjnHeaderRequired());
        } catch (Exception ignored) {}
        return options;
    }

    /**
     * Priority: finish a completed bulk job, resume a bulk job paused for login, ignore taps while
     * busy, reopen a pending login, scan a detected case, otherwise detect the page.
     */
    private void handleScanAction() {
        if (bulkFinished) {
            finish();
            return;
        }
        if (!bulkJobId.isEmpty()) {
            if (bulkPausedForLogin) retryBulkAfterLogin();
            return;
        }
        if (scannerRunning || ephemeralCaptureRunning) return;
        if (manualLoginPending) {
            openManualLogin();
            return;
        }
        if (detectedPage != null && looksLikeCase(detectedPage)) {
            scanManualCurrentPage();
            return;
        }
        detectCurrentPage();
    }

    private void handleEphemeralDownload() {
        if (scannerRunning || ephemeralCaptureRunning || caseExistsInLibrary
                || !bulkJobId.isEmpty() || autoLoginMode || !accountBindingStillCurrent()
                || !looksLikeCase(detectedPage)) return;
        // Block only when neither PDF export tier is allowed.
        NativeLicensePresentation.Denial exportDenial = planRestriction("pdf");
        // The PDF denial is shown only when the original_pdf tier is denied too; either tier alone
        // is enough to continue.
        if (exportDenial != null && planRestriction("original_pdf") != null) {
            NativeLicenseUi.show(this, exportDenial);
            return;
        }
        rememberManualTarget(detectedPage);
        if (!hasManualCaseAnchor()) {
            caseStatusView.setText(R.string.ephemeral_export_identity_unconfirmed);
            return;
        }
        bindEphemeralCase(detectedPage, false);
        MovementPanelSessionStore.Session currentSession =
                MovementPanelSessionStore.get(documentMovementContextId);
        if (currentSession != null && currentSession.ephemeralCase != null
                && currentSession.movements.length() > 0) {
            // Movements already staged for this case are reused without reading them again.
            movementPanel.openExportSelector();
            return;
        }
        // Each attempt gets a new generation; the capture runnable and both dialog cancel paths
        // compare against it, so a superseded attempt neither runs nor cancels the current one.
        long generation = ++ephemeralCaptureGeneration;
        long epoch = caseNavigationEpoch;
        String url = webView == null ? "" : String.valueOf(webView.getUrl());
        ephemeralCaptureRunning = true;
        updateLicensePresentation();
        Runnable capture = () -> {
            if (generation != ephemeralCaptureGeneration) return;
            if (activityLifecycle.isResumed() && ephemeralCaptureCurrent(generation, epoch, url)) {
                prepareEphemeralCapture(generation, epoch, url);
            } else {
                // Cancellation or an account/navigation change stops the capture.
                cancelEphemeralCapture();
            }
        };
        // If the network cannot be read, Wi-Fi counts as unconfirmed and the mobile-data dialog is
        // shown.
        boolean wifiConfirmed = false;
        try {
            ConnectivityManager manager = getSystemService(ConnectivityManager.class);
            NetworkCapabilities capabilities = manager == null ? null
                    : manager.getNetworkCapabilities(manager.getActiveNetwork());
            wifiConfirmed = DocumentExportConsentGate.confirmedWifi(capabilities != null,
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI),
                    capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR));
        } catch (Exception ignored) {}
        if (wifiConfirmed) {
            capture.run();
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Descargar sin Wi-Fi")
                .setMessage("Leer los movimientos y descargar sus PDF puede consumir datos m\u00f3viles. \u00bfQuer\u00e9s continuar con la red disponible?")
                .setNegativeButton("Cancelar", (dialog, which) -> {
                    if (generation == ephemeralCaptureGeneration) cancelEphemeralCapture();
                })
                .setPositiveButton("Continuar con datos", (dialog, which) -> capture.run())
                .setOnCancelListener(dialog -> {
                    if (generation == ephemeralCaptureGeneration) cancelEphemeralCapture();
                })
                .show();
    }

    /**
     * A capture stays valid only while it is running, is the latest generation, the account
     * binding holds, the activity is alive, and the page epoch and address are unchanged.
     */
    private boolean ephemeralCaptureCurrent(long generation, long epoch, String url) {
        return ephemeralCaptureRunning
                && generation == ephemeralCaptureGeneration
                && accountBindingStillCurrent()
                && !isFinishing()
                && !isDestroyed()
                && scannerResultBelongsToCurrentPage(epoch, url);
    }

    /**
     * The cancel button is shown for the whole preparation, including any background historical
     * validation.
     */
    private void prepareEphemeralCapture(long generation, long epoch, String url) {
        scannerRunning = true;
        showManualScanOverlay("Preparando descarga",
                "Leyendo movimientos sin guardar el expediente en tu biblioteca.");
        ephemeralCaptureCancel.setVisibility(View.VISIBLE);
        updateLicensePresentation();
        if (historicalOnDemand && "pjn".equals(expectedSource)) {
            // Historical access is validated in the background before the capture starts.
            allowHistorical = false;
            manualLicenseExecutor.execute(() -> {
                if (!accountBindingStillCurrent()) return;
                String startedFingerprint = NativeLicenseGate.credentialFingerprint(getApplicationContext());
                NativeLicenseGate.Result authorization = NativeLicenseGate.validateHistoricalScan(
                        getApplicationContext(), accountOwnerAtCreate, startedFingerprint);
                handler.post(() -> {
                    if (!ephemeralCaptureCurrent(generation, epoch, url)) return;
                    // A credential change while validating cancels the capture.
                    String currentFingerprint = NativeLicenseGate.credentialFingerprint(getApplicationContext());
                    // An empty starting fingerprint counts as changed, so validation without a
                    // credential always cancels the capture.
                    if (startedFingerprint.isEmpty() || !startedFingerprint.equals(currentFingerprint)) {
                        cancelEphemeralCapture();
                        return;
                    }
                    // A null result or any outcome other than ALLOWED leaves historical access off
                    // for this capture.
                    allowHistorical = authorization != null
                            && authorization.outcome == NativeLicenseGate.Outcome.ALLOWED;
                    captureEphemeralMovements(generation, epoch, url);
                });
            });
            return;
        }
        captureEphemeralMovements(generation, epoch, url);
    }

    private void captureEphemeralMovements(long generation, long epoch, String url) {
        if (!ephemeralCaptureCurrent(generation, epoch, url)) return;
        scanner.scan(webView, "scan", scannerOptions(), (details, error) -> {
            // Ignore results from a capture that was canceled or whose page changed.
            if (!ephemeralCaptureCurrent(generation, epoch, url)) return;
            // These flags are reset only by the current capture; stale results return above and
            // leave them alone.
            ephemeralCaptureRunning = false;
            scannerRunning = false;
            scanButton.setEnabled(true);
            hideManualScanOverlay();
            ephemeralCaptureCancel.setVisibility(View.GONE);
            updateLicensePresentation();
            if (error != null) {
                caseStatusView.setText(error);
                return;
            }
            if (isLoginRequired(details)) {
                beginManualLogin(details, "Inici\u00e1 sesi\u00f3n para descargar el expediente.",
                        ManualLoginResumeAction.DETECT);
                return;
            }
            if (details == null || !details.optBoolean("ok") || !manualIdentityMatches(details)) {
                caseStatusView.setText(R.string.ephemeral_export_movements_unconfirmed);
                return;
            }
            // Adopt the confirmed result as the current page before staging it.
            registerDetectedCaseIdentity(details);
            detectedPage = details;
            if (bindEphemeralCase(details, true)) {
                caseStatusView.setText(R.string.ephemeral_export_temporary_notice);
                if (activityLifecycle.isResumed()) movementPanel.openExportSelector();
            }
        });
    }

    /**
     * Does nothing unless a capture is running; view checks tolerate views not yet bound.
     */
    private void cancelEphemeralCapture() {
        if (!ephemeralCaptureRunning) return;
        // Bumping the generation makes every pending capture callback and dialog handler from this
        // attempt a no-op.
        ephemeralCaptureGeneration++;
        ephemeralCaptureRunning = false;
        if (scannerRunning && scanner != null) scanner.cancel();
        scannerRunning = false;
        if (scanButton != null) scanButton.setEnabled(true);
        hideManualScanOverlay();
        if (ephemeralCaptureCancel != null) ephemeralCaptureCancel.setVisibility(View.GONE);
        if (caseStatusView != null) {
            caseStatusView.setText(R.string.ephemeral_export_preparation_canceled);
        }
        updateLicensePresentation();
    }

    /**
     * Returns true only when a session exists and the panel is bound to it; an empty case id, a
     * missing session or a store error returns false.
     */
    private boolean bindEphemeralCase(JSONObject details, boolean replaceMovements) {
        // Library cases and stale account bindings never get an ephemeral composite.
        if (caseExistsInLibrary || !accountBindingStillCurrent() || !looksLikeCase(details)) return false;
        rememberManualTarget(details);
        // The canonical case prefers the direct identity of the durable address, else the detected
        // fingerprint, so the same case maps to the same id.
        String canonicalCase = PortalPolicy.directCaseIdentity(
                android.net.Uri.parse(expectedCaseUrl), expectedSource);
        if (canonicalCase.isEmpty()) canonicalCase = detectedCaseFingerprint(details);
        String caseId = EphemeralCaseExport.caseId(
                accountOwnerAtCreate, expectedSource, canonicalCase);
        if (caseId.isEmpty()) return false;
        try {
            String existing = MovementPanelSessionStore.findEphemeral(
                    caseId, accountOwnerAtCreate, accountEpochAtCreate);
            // Reuse a staged composite unless new movements replace it.
            if (replaceMovements || existing.isEmpty()) {
                String title = first(caseObject(details), details, "title", "caseTitle", "caratula");
                String url = expectedCaseUrl.isEmpty() ? String.valueOf(webView.getUrl()) : expectedCaseUrl;
                // Without replacement a new record starts with no movements; they come later from
                // a capture.
                JSONArray movements = replaceMovements ? movementArray(details) : new JSONArray();
                JSONObject record = EphemeralCaseExport.record(
                        caseId, title, expectedSource, url, expectedCaseNumber, movements);
                documentMovementContextId = MovementPanelSessionStore.putEphemeral(
                        accountOwnerAtCreate, accountEpochAtCreate, record);
            } else {
                documentMovementContextId = existing;
            }
            MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(
                    documentMovementContextId);
            if (session == null) return false;
            movementPanel.bindContext(documentMovementContextId);
            movementPanel.setMovements(session.movements, session.source);
            // Tells listeners the set of export jobs may have changed after binding.
            MovementPanelActions.exportJobsChanged(this);
            return true;
        } catch (Exception error) {
            caseStatusView.setText(getString(R.string.ephemeral_export_preparation_error,
                    error.getMessage() == null ? "" : error.getMessage()));
            return false;
        }
    }

    /**
     * The historical check runs only for PJN pages outside a bulk job; other scans start directly.
     */
    private void scanManualCurrentPage() {
        if (scannerRunning || !accountBindingStillCurrent()) return;
        NativeLicensePresentation.Denial denial = planRestriction("scan");
        if (denial != null) {
            NativeLicenseUi.show(this, denial);
            return;
        }
        rememberManualTarget(detectedPage);
        // A manual capture must start from a confirmed case identity.
        if (!hasManualCaseAnchor()) {
            caseStatusView.setText("No pude confirmar la identidad de este expediente. PelbeFen cancelo la captura para no mezclar movimientos.");
            scanButton.setEnabled(true);
            return;
        }
        String source = PortalPolicy.sourceForUri(android.net.Uri.parse(
                webView != null && webView.getUrl() != null ? webView.getUrl() : ""));
        // The source here is the raw value from the address, not filtered through supportedSource.
        if (historicalOnDemand && bulkJobId.isEmpty() && "pjn".equals(source)) {
            checkManualHistoricalAndScan();
        } else {
            startManualCurrentPageScan();
        }
    }

}
