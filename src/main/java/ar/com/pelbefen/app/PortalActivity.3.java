package ar.com.pelbefen.app;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import org.json.JSONArray;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
    private boolean autoLoginMode;
    private boolean bulkFinished;
    private boolean bulkLoginSurfaceVisible;
    private boolean caseExistsInLibrary;
    private int caseExitHistorySteps;
    private boolean caseExitInProgress;
    private boolean caseIdentityProbeRunning;
    private long caseNavigationEpoch;
    private LinearLayout casePanel;
    private TextView caseStatusView;
    private TextView caseTitleView;
    private JSONObject detectedPage;
    private Button ephemeralCaptureCancel;
    private long ephemeralCaptureGeneration;
    private boolean ephemeralCaptureRunning;
    private PortalFindBar findBar;
    private long manualHistoricalRequestGeneration;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private FrameLayout manualScanOverlay;
    private TextView manualScanOverlayStatus;
    private TextView manualScanOverlayTitle;
    private boolean movementAccessPending;
    private boolean movementDocumentLaunching;
    private boolean movementLoginPending;
    private boolean movementOnlyMode;
    private MovementPanelView movementPanel;
    private boolean movementReturningToTarget;
    private AutoScanEngine movementSessionProbe;
    private boolean movementSessionProbeRunning;
    private MovementBottomSheetController movementSheetController;
    private long pageDiscoveryStartedAt;
    private ProgressBar pageProgress;
    private LinearLayout panelDetails;
    private TextView panelHandle;
    private LinearLayout rootView;
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    private Button scanButton;
    private PortalScanner scanner;
    private boolean scannerRunning;
    private View toolbarView;
    private WebView webView;

    private final EjeLogoutNavigation.Chain ejeLogoutNavigation = new EjeLogoutNavigation.Chain();

    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;

    private String expectedCaseId = "", expectedCaseNumber = "", expectedSource = "", expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    private long confirmedCaseNavigationEpoch = -1L;
    private long mevCommittedProbeEpoch = -1L;
    private String confirmedMevCaseLocation = "";
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();
    private String bulkJobId = "";

    private String documentMovementContextId = "";
    private long confirmedMevMovementEpoch = -1L;
    private String confirmedMevMovementUrl = "";
    private String pendingMovementUrl = "";
    private String pendingMovementSource = "";
    private String pendingMovementReferer = "";
    private String pendingMovementTitle = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    private String lastObservedUrl = "";
    private long scheduledDiscoveryEpoch = -1L;

    /**
     * Back handling is a priority chain: each running flow is cancelled before any history
     * navigation, and only the first matching branch acts. Reordering the checks changes which
     * flow a single Back press ends.
     */
    private void handlePortalBack() {
        if (ephemeralCaptureRunning) {
            cancelEphemeralCapture();
            return;
        }
        if (autoLoginMode) {
            cancelAutoLoginAndFinish("Inicio de sesion cancelado.");
            return;
        }
        if (!bulkJobId.isEmpty() && !bulkFinished) {
            cancelBulkFromUi();
            return;
        }
        if (PortalCaseRules.shouldCloseMovementFlowOnBack(movementOnlyMode, movementLoginPending, movementAccessPending)) {
            cancelMovementFlowAndFinish();
            return;
        }
        if (manualLoginPending || manualLoginStarted) {
            // Clears the case context before finishing so a pending login does not leave a
            // half-bound case behind.
            abandonCurrentCaseReturn();
            finish();
            return;
        }
        if (isConfirmedMevMovementPanel() && webView != null && webView.canGoBack()) {
            hideUnverifiedCasePanel();
            webView.goBack();
            return;
        }
        if (hasActiveCaseContext()) {
            // Falls through on purpose: after the context is cleared, the same press still goes
            // back in history or finishes.
            abandonCurrentCaseReturn();
        }
        if (webView != null && webView.canGoBack()) {
            // Count the history steps taken while leaving a case.
            if (caseExitInProgress) {
                caseExitHistorySteps++;
            }
            webView.goBack();
            return;
        }
        finish();
    }

    private void cancelMovementFlowAndFinish() {
        // The previous document is taken from the history first, because the pending movement
        // fields are wiped just below.
        DocumentNavigationHistory.Entry previous = MovementPanelSessionStore.returnToPreviousDocument(documentMovementContextId);
        if (movementSessionProbe != null) {
            movementSessionProbe.cancel();
        }
        movementSessionProbe = null;
        movementSessionProbeRunning = false;
        movementAccessPending = false;
        movementLoginPending = false;
        movementReturningToTarget = false;
        movementDocumentLaunching = false;
        pendingMovementUrl = "";
        pendingMovementSource = "";
        pendingMovementReferer = "";
        pendingMovementTitle = "";
        pendingMovementMimeType = "";
        pendingMovementContentDisposition = "";
        if (webView != null) {
            webView.stopLoading();
        }
        // A previous document is reopened only when its URL passes the http check; otherwise the
        // history for this context is cleared and the activity closes with no transition
        // animation.
        if (previous != null && PortalPolicy.isAllowedHttpUri(Uri.parse(previous.url))) {
            if (movementPanel != null) {
                if (!previous.movementIdentity.isEmpty()) {
                    movementPanel.setActiveIdentity(previous.movementIdentity);
                } else {
                    movementPanel.markActiveByUrl(previous.url);
                }
            }
            openInternalDocument(previous.url, previous.mimeType, previous.contentDisposition, previous.referer);
            return;
        }
        MovementPanelSessionStore.clearDocumentHistory(documentMovementContextId);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Any remembered case signal counts before the live URL is consulted; only with none of them
     * set and a WebView present does a direct case URL decide.
     */
    private boolean hasActiveCaseContext() {
        if (detectedPage != null && looksLikeCase(detectedPage)) {
            return true;
        }
        if (!activeDetectedCaseFingerprint.isEmpty() || !activePageCaseIdentity.isEmpty() || caseExistsInLibrary
                || !expectedCaseId.isEmpty() || !expectedCaseUrl.isEmpty()) {
            return true;
        }
        if (webView == null) {
            return false;
        }
        String currentUrl = webView.getUrl();
        Uri uri = Uri.parse(currentUrl == null ? "" : currentUrl);
        return PortalPolicy.isDirectCaseUri(uri, PortalPolicy.sourceForUri(uri));
    }

    private void abandonCurrentCaseReturn() {
        // Marks the exit and resets the step count to 0; the goBack branch in handlePortalBack
        // then counts from 1 for the press that started the exit.
        caseExitInProgress = true;
        ejeLogoutNavigation.clear();
        caseExitHistorySteps = 0;
        if (scanner != null) {
            scanner.cancel();
        }
        scannerRunning = false;
        caseIdentityProbeRunning = false;
        stablePjnNavigation.clear();
        advanceCaseNavigationEpoch();
        clearCaseContextForNavigation(false);
    }

    private void applySystemBarInsets(LinearLayout toolbar) {
        // The top inset goes to the toolbar, not the root, so the toolbar draws under the status
        // bar while its content stays clear of it. The bottom padding takes the larger of the bar
        // and keyboard insets: with a 48px navigation bar and a 700px keyboard it is 700.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            rootView.setPadding(bars.left, 0, bars.right, Math.max(bars.bottom, ime.bottom));
            toolbar.setPadding(dp(8), dp(4) + bars.top, dp(8), dp(4));
            ViewGroup.LayoutParams toolbarParams = toolbar.getLayoutParams();
            // The toolbar grows by the top inset so its content area keeps dp(56).
            toolbarParams.height = dp(56) + bars.top;
            toolbar.setLayoutParams(toolbarParams);
            // Insets are returned unconsumed so child views still receive them.
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    private FrameLayout buildManualScanOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.rgb(245, 249, 247));
        // Clickable and focusable so touches and focus stop at the overlay instead of reaching the
        // WebView beneath it.
        overlay.setClickable(true);
        overlay.setFocusable(true);
        // Starts hidden; showManualScanOverlay reveals it.
        overlay.setVisibility(View.GONE);

        LinearLayout card = new LinearLayout(this);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setPadding(dp(28), dp(28), dp(28), dp(28));
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(dp(22));
        cardBackground.setStroke(dp(1), Color.rgb(214, 229, 220));
        card.setBackground(cardBackground);

        TextView logo = new TextView(this);
        logo.setText("F");
        logo.setGravity(Gravity.CENTER);
        logo.setTextColor(Color.rgb(20, 78, 52));
        logo.setTextSize(30.0F);
        logo.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        card.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(64)));

        manualScanOverlayTitle = new TextView(this);
        manualScanOverlayTitle.setText("Escaneando expediente");
        manualScanOverlayTitle.setGravity(Gravity.CENTER);
        manualScanOverlayTitle.setTextColor(Color.rgb(16, 45, 32));
        manualScanOverlayTitle.setTextSize(22.0F);
        manualScanOverlayTitle.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        manualScanOverlayTitle.setPadding(0, dp(18), 0, dp(8));
        card.addView(manualScanOverlayTitle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        spinner.setIndeterminateTintList(ColorStateList.valueOf(Color.rgb(42, 132, 87)));
        LinearLayout.LayoutParams spinnerParams = new LinearLayout.LayoutParams(dp(52), dp(52));
        spinnerParams.gravity = Gravity.CENTER_HORIZONTAL;
        spinnerParams.setMargins(0, dp(8), 0, dp(12));
        card.addView(spinner, spinnerParams);

        manualScanOverlayStatus = new TextView(this);
        manualScanOverlayStatus.setText("PelbeFen esta leyendo todos los movimientos del portal.");
        manualScanOverlayStatus.setGravity(Gravity.CENTER);
        manualScanOverlayStatus.setTextColor(Color.rgb(70, 91, 79));
        manualScanOverlayStatus.setTextSize(14.0F);
        card.addView(manualScanOverlayStatus, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        ephemeralCaptureCancel = actionButton("Cancelar", false);
        ephemeralCaptureCancel.setVisibility(View.GONE);
        ephemeralCaptureCancel.setOnClickListener(view -> cancelEphemeralCapture());
        card.addView(ephemeralCaptureCancel);

        FrameLayout.LayoutParams cardParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        cardParams.setMargins(dp(24), dp(24), dp(24), dp(24));
        overlay.addView(card, cardParams);
        return overlay;
    }

    private void showManualScanOverlay(String title, String status) {
        // Only the overlay is null-checked; its title and status views are created with it in
        // buildManualScanOverlay.
        if (manualScanOverlay == null) {
            return;
        }
        // A null or blank title or status falls back to the default text.
        manualScanOverlayTitle.setText(title == null || title.trim().isEmpty() ? "Escaneando expediente" : title);
        manualScanOverlayStatus.setText(status == null || status.trim().isEmpty()
                ? "PelbeFen esta leyendo todos los movimientos del portal." : status);
        manualScanOverlay.setVisibility(View.VISIBLE);
        // Brought to front so it draws above the WebView and the case panel.
        manualScanOverlay.bringToFront();
    }

    private void hideManualScanOverlay() {
        if (manualScanOverlay != null) {
            manualScanOverlay.setVisibility(View.GONE);
        }
        // The cancel button is hidden along with the overlay so it is not shown again the next
        // time the overlay appears.
        if (ephemeralCaptureCancel != null) {
            ephemeralCaptureCancel.setVisibility(View.GONE);
        }
    }

    private void attachBottomSheetGestures() {
        movementSheetController = new MovementBottomSheetController(rootView, casePanel, panelDetails, panelHandle,
                dp(74), dp(280), this::movementSheetFullHeight, movementPanel::revealActive, new View[]{webView});
        movementSheetController.attach(panelHandle, caseTitleView);
    }

    private void setPanelExpanded(boolean expanded) {
        setPanelState(expanded ? 1 : 0);
    }

    private void setPanelState(int state) {
        setPanelState(state, true);
    }

    private void setPanelState(int state, boolean animate) {
        if (movementSheetController != null) {
            movementSheetController.setState(state, animate);
        }
    }

    private int movementSheetFullHeight() {
        int rootHeight = rootView == null ? 0 : rootView.getHeight();
        int chromeHeight = (toolbarView == null ? 0 : toolbarView.getHeight())
                + (pageProgress == null ? 0 : pageProgress.getHeight());
        int rootPadding = rootView != null ? rootView.getPaddingTop() + rootView.getPaddingBottom() : 0;
        // Height left for the sheet after the toolbar, progress bar and root padding, never below
        // dp(281), one dp above the dp(280) given to the sheet controller. With root 2000px,
        // toolbar 200px, progress 10px and padding 100px it returns 1690px.
        return Math.max(dp(281), rootHeight - chromeHeight - rootPadding);
    }

    private void hideBulkSurface() {
        // Only acts in bulk mode; outside it the portal surface is left as is.
        if (bulkJobId.isEmpty()) {
            return;
        }
        bulkLoginSurfaceVisible = false;
        rootView.setBackgroundColor(Color.TRANSPARENT);
        toolbarView.setVisibility(View.GONE);
        pageProgress.setVisibility(View.GONE);
        // The WebView is made fully transparent, not removed, so it keeps loading while hidden.
        webView.setAlpha(0.0F);
        webView.setBackgroundColor(Color.TRANSPARENT);
        casePanel.setVisibility(View.GONE);
        getWindow().setDimAmount(0.0F);
    }

    private void showLoginSurface(String message) {
        // The flag is set only when a bulk job is active.
        bulkLoginSurfaceVisible = !bulkJobId.isEmpty();
        rootView.setBackgroundColor(Color.WHITE);
        toolbarView.setVisibility(View.VISIBLE);
        webView.setAlpha(1.0F);
        webView.setBackgroundColor(Color.WHITE);
        hideUnverifiedCasePanel();
    }

    private void applyCaseContext(JSONObject context) {
        if (context == null || !bulkJobId.isEmpty() || autoLoginMode) {
            return;
        }
        // Context built before the latest navigation carries an older epoch and is dropped here; a
        // context without "navigationEpoch" arrives as -1, which the epoch wrap in
        // advanceCaseNavigationEpoch keeps from ever matching a live value.
        if (!PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, context.optLong("navigationEpoch", -1L))) {
            return;
        }
        String contextUrl = context.optString("url");
        String currentUrl = webView != null && webView.getUrl() != null ? webView.getUrl() : "";
        // A missing "isCasePage" is read as a case page. A non-case page clears the context only
        // when no movement or login flow is active; during those flows the panel is just collapsed
        // and hidden so the context survives.
        if (!context.optBoolean("isCasePage", true)) {
            if (isConfirmedMevMovementPanel() || knownMevMovement(currentUrl) != null) {
                return;
            }
            if (!movementOnlyMode && !movementAccessPending && !movementLoginPending && !manualLoginPending
                    && !manualLoginStarted) {
                clearCaseContextForNavigation(false);
                return;
            }
            setPanelState(0);
            casePanel.setVisibility(View.GONE);
            return;
        }
        // An empty context URL skips the location check; a non-empty one must point at the case
        // now shown.
        if (!contextUrl.isEmpty() && !sameCaseLocation(contextUrl, currentUrl)) {
            return;
        }
        if (detectedPage == null || !looksLikeCase(detectedPage)) {
            return;
        }
        String detectedSource = supportedSource(detectedPage.optString("source"));
        String contextSource = supportedSource(context.optString("source"));
        String detectedNumber = first(caseObject(detectedPage), detectedPage, "caseNumber", "number",
                "identity", "caseIdentity");
        String contextNumber = context.optString("caseNumber");
        if (!PortalCaseRules.pageIdentityMatches(detectedSource, contextSource, detectedNumber, contextNumber)) {
            return;
        }
        String detectedIdentity = PortalPolicy.directCaseIdentity(Uri.parse(detectedPage.optString("url", "")),
                detectedSource);
        String stableUrl = context.optString("stableUrl", "");
        String stableIdentity = PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), contextSource);
        // Identities are compared only when both sides yield one; an empty identity on either side
        // never causes a rejection.
        if (!detectedIdentity.isEmpty() && !stableIdentity.isEmpty() && !detectedIdentity.equals(stableIdentity)) {
            return;
        }
        boolean exists = context.optBoolean("exists", false);
        caseExistsInLibrary = exists;
        expectedCaseId = exists ? context.optString("caseId") : "";
        expectedCaseNumber = !contextNumber.isEmpty() ? contextNumber : detectedNumber;
        expectedSource = !contextSource.isEmpty() ? contextSource : detectedSource;
        // expectedCaseUrl is only ever overwritten with a URL that yields a direct case identity,
        // stableUrl first; when neither does, the earlier value is kept, not cleared.
        if (exists && !PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), expectedSource).isEmpty()) {
            expectedCaseUrl = stableUrl;
        } else if (exists && !PortalPolicy.directCaseIdentity(Uri.parse(contextUrl), expectedSource).isEmpty()) {
            expectedCaseUrl = contextUrl;
        }
        String title = context.optString("title");
        if (!title.isEmpty()) {
            caseTitleView.setText(title);
        }
        JSONArray movements = context.optJSONArray("movements");
        if (exists && movements != null) {
            // Reuse the movement session only while it belongs to the same case and account.
            MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
            if (session != null && expectedCaseId.equals(session.caseId)
                    && accountOwnerAtCreate.equals(session.ownerKey)
                    && accountEpochAtCreate == session.accountEpoch) {
                MovementPanelSessionStore.updateMovements(documentMovementContextId, movements);
            } else {
                documentMovementContextId = MovementPanelSessionStore.putBound(expectedCaseId,
                        accountOwnerAtCreate, accountEpochAtCreate, title, expectedSource,
                        expectedCaseUrl, movements, "");
            }
            movementPanel.bindContext(documentMovementContextId);
            renderMovementPreview(movements);
        } else if (!exists) {
            bindEphemeralCase(detectedPage, false);
        }
        scanButton.setText(exists ? "Actualizar expediente" : "Escanear y guardar");
        updateLicensePresentation();
        // "movementCount" wins over the array length; with neither present the count shown is 0.
        caseStatusView.setText(exists
                ? context.optInt("movementCount", movements != null ? movements.length() : 0)
                + " movimientos en tu biblioteca."
                : getString(R.string.portal_unsaved_case_help));
        // Unsaved cases open the panel expanded, saved ones collapsed.
        setPanelExpanded(!exists);
    }

    private void beginCaseNavigation(String url) {
        JSONObject movement = knownMevMovement(url);
        // A known MEV movement is only marked pending outside auto-login, bulk and login flows;
        // otherwise the URL is treated as a plain navigation.
        if (movement != null && !autoLoginMode && bulkJobId.isEmpty() && !manualLoginPending && !movementLoginPending) {
            movementAccessPending = true;
            pendingMovementUrl = url;
            pendingMovementSource = "mev";
            pendingMovementReferer = movementCaseReferer();
            if (movementPanel != null) {
                movementPanel.setActiveIdentity(MovementPanelView.identity(movement));
            }
        }
        if (scanner != null) {
            scanner.cancel();
        }
        scannerRunning = false;
        caseIdentityProbeRunning = false;
        // The scanner is cancelled and the epoch advanced before the new URL is recorded, so
        // results still arriving for the previous page carry an old epoch and are rejected by
        // applyCaseContext.
        advanceCaseNavigationEpoch();
        if (bulkJobId.isEmpty()) {
            hideUnverifiedCasePanel();
        }
        // Normalised after knownMevMovement has already seen the raw value, so only the steps
        // below rely on it being non-null.
        if (url == null) {
            url = "";
        }
        lastObservedUrl = url;
        Uri uri = Uri.parse(url);
        observeStablePjnNavigation(uri);
        // This must run after advanceCaseNavigationEpoch so the tracker binds the document to the
        // new epoch, not the one being left.
        stablePjnNavigation.bindDocument(PortalPolicy.isStablePjnCaseUri(uri), PortalPolicy.isTemporaryPjnCaseUri(uri),
                caseNavigationEpoch, System.currentTimeMillis());
        if (savedPjnMovementCandidate != null) {
            boolean directPjnCase = "pjn".equals(PortalPolicy.sourceForUri(uri))
                    && PortalPolicy.isDirectCaseUri(uri, "pjn")
                    && !PortalPolicy.looksLikeLogin(uri, "");
            savedPjnMovementCandidate.navigationStarted(caseNavigationEpoch, directPjnCase,
                    PortalPolicy.isStablePjnCaseUri(uri) ? uri.toString() : "");
        }
        clearStaleCaseContextForUrl(lastObservedUrl);
    }

    private void advanceCaseNavigationEpoch() {
        if (findBar != null) {
            findBar.close();
        }
        if (ephemeralCaptureRunning) {
            cancelEphemeralCapture();
        }
        // Bumping both generation counters lets in-flight ephemeral captures and historical
        // requests tell that they belong to an earlier navigation.
        ephemeralCaptureGeneration += 1L;
        ephemeralCaptureRunning = false;
        manualHistoricalRequestGeneration += 1L;
        // Wrap around to 1 instead of overflowing; the epoch never goes below 1.
        caseNavigationEpoch = caseNavigationEpoch != Long.MAX_VALUE ? Math.max(1L, caseNavigationEpoch + 1L) : 1L;
        // Every confirmation is reset to -1 or empty, so nothing confirmed on the previous page
        // counts for the new one until it is confirmed again.
        confirmedCaseNavigationEpoch = -1L;
        mevCommittedProbeEpoch = -1L;
        confirmedMevCaseLocation = "";
        confirmedMevMovementEpoch = -1L;
        confirmedMevMovementUrl = "";
        pageDiscoveryStartedAt = 0L;
        scheduledDiscoveryEpoch = -1L;
    }

    private void observeStablePjnNavigation(Uri uri) {
        // A non-stable URL is passed as an empty string together with its temporary flag.
        String stableUrl = PortalPolicy.isStablePjnCaseUri(uri) ? uri.toString() : "";
        stablePjnNavigation.observe(stableUrl, PortalPolicy.isTemporaryPjnCaseUri(uri), System.currentTimeMillis());
    }
}
