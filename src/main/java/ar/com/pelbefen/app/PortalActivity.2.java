package ar.com.pelbefen.app;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Hosts one court portal WebView. The static registries map a session id, bulk job id, login job
 * id, preparation token or instance id to the activity that owns it. They hold weak references so
 * a registry entry never keeps a destroyed activity alive.
 */
public class PortalActivity extends AppCompatActivity {
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_SESSIONS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_BULK =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_LOGIN_JOBS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_PREPARATIONS =
            new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_INSTANCES =
            new ConcurrentHashMap<>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String activityRegistryId = UUID.randomUUID().toString();

    private PortalScanner scanner;
    private WebView webView;
    private PortalFindBar findBar;
    private LinearLayout rootView;
    private View toolbarView;
    private TextView titleView;
    private ProgressBar pageProgress;
    private FrameLayout manualScanOverlay;
    private ResultReceiver eventReceiver;

    private LinearLayout casePanel;
    private TextView caseTitleView;
    private TextView caseStatusView;
    private LinearLayout panelDetails;
    private TextView panelHandle;
    private MovementPanelView movementPanel;
    private Button scanButton;
    private Button ephemeralDownloadButton;
    private ProgressBar bulkProgress;
    private Button cancelButton;
    private Button historicalPlanButton;
    private boolean scannerRunning;
    private boolean caseExistsInLibrary;
    private boolean allowHistorical;
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    private boolean historicalOnDemand;
    private String openPurpose = "portal";
    private boolean movementOnlyMode;
    private String sessionId = "";
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String activePageCaseIdentity = "";
    private String bulkJobId = "";
    private String autoLoginSource = "";
    private String autoLoginJobId = "";
    private String manualPreparationToken = "";
    private String documentMovementContextId = "";
    private String manualTargetUrl = "";
    private String manualLoginSource = "";
    private String courtCredentialRealm = "";
    private String courtLoginIntentId = "";
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private boolean scanTransportDiagnosticEnabled;
    private boolean autoLoginMode;
    private boolean bulkFinished;
    private PortalImportPjnResolver referenceResolver;
    private CourtAccountsStore.Use referenceIdentity;
    private ScanWorkerProcessMutex.Permit referencePermit;
    private JSONObject referenceRecord;

    /**
     * Both parts of the snapshot must be present: an empty owner or an epoch of -1 (extra absent)
     * always counts as stale.
     */
    private boolean accountBindingStillCurrent() {
        return !accountOwnerAtCreate.isEmpty() && accountEpochAtCreate >= 0
                && AutoScanManager.sessionBindingMatchesSnapshot(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate, false);
    }

    /**
     * Drops the entry only while it still points at this activity, so a newer activity registered
     * under the same key is left in place. The two-argument remove also keeps an entry that was
     * replaced between the get and the remove.
     */
    private static void removeOwnedActivity(
            ConcurrentHashMap<String, WeakReference<PortalActivity>> registry,
            String key,
            PortalActivity activity
    ) {
        if (registry == null || key == null || key.isEmpty() || activity == null) return;
        WeakReference<PortalActivity> current = registry.get(key);
        if (current != null && current.get() == activity) registry.remove(key, current);
    }

    private void clearEjeAuthorizationForActivity() {
        EjeAuthStore.clearAuthorizationForBinding(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to take effect on the window. Bulk-job
        // launches get a transparent surface.
        boolean transparentLoginSurface = getIntent() != null
                && getIntent().hasExtra("portal_bulk_job_id");
        if (transparentLoginSurface) {
            setTheme(R.style.AppTheme_TransparentPortal);
        }
        super.onCreate(savedInstanceState);
        // The diagnostic flag is on only when the version name contains "diagnostic". Any lookup
        // failure leaves it false.
        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            scanTransportDiagnosticEnabled = versionName != null
                    && versionName.contains("diagnostic");
        } catch (Exception ignored) {
        }
        accountOwnerAtCreate =
                stringExtra("portal_account_owner").trim();
        // A missing epoch extra becomes -1, which makes the binding check above fail.
        accountEpochAtCreate = getIntent() != null
                && getIntent().hasExtra("portal_account_epoch")
                ? getIntent().getLongExtra(
                "portal_account_epoch", -1L)
                : -1L;
        // Exits before any registry or UI setup when the account changed since launch. The zero
        // transition hides the close animation.
        if (!accountBindingStillCurrent()) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        ACTIVE_INSTANCES.put(activityRegistryId, new WeakReference<>(this));
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                transparentLoginSurface
                        ? Color.TRANSPARENT
                        : Color.WHITE));

        // The session key must be non-empty because it indexes ACTIVE_SESSIONS; a fresh UUID is
        // used when the caller gave none.
        sessionId = getIntent().getStringExtra("portal_session_id");
        if (sessionId == null || sessionId.isEmpty()) {
            sessionId = UUID.randomUUID().toString();
        }
        expectedCaseId = stringExtra("portal_case_id");
        // Ephemeral exports are not library cases. Clearing the id makes caseExistsInLibrary false
        // below.
        if (getIntent().getBooleanExtra("portal_ephemeral_export", false)
                || expectedCaseId.startsWith("ephemeral-export-")) {
            expectedCaseId = "";
        }
        expectedCaseNumber = stringExtra("portal_case_number");
        // Locale.ROOT keeps the lowercasing independent of the device language, so source
        // comparisons stay stable.
        expectedSource = stringExtra("portal_source").toLowerCase(Locale.ROOT);
        openPurpose = stringExtra("portal_purpose").trim().toLowerCase(Locale.ROOT);
        if (openPurpose.isEmpty()) openPurpose = "portal";
        movementOnlyMode = "movement".equals(openPurpose);
        caseExistsInLibrary = !expectedCaseId.isEmpty();
        allowHistorical = getIntent().getBooleanExtra("portal_allow_historical", false);
        historicalOnDemand = getIntent().getBooleanExtra("portal_historical_on_demand", false);
        // On-demand historical mode overrides and disables automatic historical scanning.
        if (historicalOnDemand) allowHistorical = false;
        bulkJobId = stringExtra("portal_bulk_job_id");
        autoLoginSource = supportedSource(stringExtra("portal_auto_login_source"));
        autoLoginJobId = stringExtra("portal_auto_login_job_id");
        manualPreparationToken = stringExtra("portal_manual_preparation");
        // A preparation token that is no longer current for this account and epoch ends the
        // activity before anything else starts.
        if (!manualPreparationToken.isEmpty()) {
            boolean current = ManualScanPreflight.isCurrent(
                    manualPreparationToken,
                    accountOwnerAtCreate,
                    accountEpochAtCreate
            );
            if (!current) {
                finish();
                return;
            }
            // Register this activity under its preparation token.
            ACTIVE_PREPARATIONS.put(
                    manualPreparationToken,
                    new WeakReference<>(this)
            );
        }
        courtLoginIntentId = resolveCourtLoginIntent(savedInstanceState);
        autoLoginMode = !autoLoginSource.isEmpty();
        // Job ids with the "manual-" prefix are marked launched, and their login-required
        // notification is dismissed.
        if (autoLoginMode && autoLoginJobId.startsWith("manual-")) {
            ManualScanManager.markLoginLaunched(
                    getApplicationContext(),
                    autoLoginJobId
            );
            PelbeFenNotificationStore.dismissLoginRequired(
                    getApplicationContext(),
                    autoLoginSource,
                    autoLoginJobId,
                    accountOwnerAtCreate,
                    accountEpochAtCreate
            );
        }
        if (autoLoginMode && !autoLoginJobId.isEmpty()) {
            ACTIVE_LOGIN_JOBS.put(autoLoginJobId, new WeakReference<>(this));
        }
        eventReceiver = getIntent().getParcelableExtra("pelbefen_event_receiver");
        scanner = new PortalScanner(this, handler);
        // The realm is chosen in this order: the explicit extra, then the auto-login source, then
        // the expected source. Only values listed in CourtAccountsPolicy.REALMS set up a court
        // account login.
        String credentialRealm = stringExtra("court_account_realm");
        if (credentialRealm.isEmpty()) {
            credentialRealm = autoLoginSource.isEmpty() ? expectedSource : autoLoginSource;
        }
        if (Arrays.asList(CourtAccountsPolicy.REALMS).contains(credentialRealm)) {
            courtCredentialRealm = credentialRealm;
            boolean explicitIntent = getIntent().getBooleanExtra(
                    "court_account_explicit", false);
            // The user intent is consumed only on first creation, so a recreated activity cannot
            // spend it again. The extra is removed afterwards for the same reason.
            boolean accepted = savedInstanceState == null
                    && CourtAutoLoginOpenIntent.consume(
                    stringExtra("court_account_user_intent"),
                    accountOwnerAtCreate,
                    accountEpochAtCreate,
                    credentialRealm
            );
            createCourtAccountLogin(explicitIntent, accepted);
            getIntent().removeExtra("court_account_user_intent");
        }
        ACTIVE_SESSIONS.put(sessionId, new WeakReference<>(this));

        // buildInterface must run first: it creates webView, movementPanel and caseTitleView,
        // which the next calls use.
        buildInterface();
        hydrateInitialMovementContext();
        configureWebView();
        pauseNewPortalWebViewIfNeeded(webView);
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        // Back closes an open find bar first and only otherwise navigates the
                        // portal.
                        if (findBar != null && findBar.close()) return;
                        handlePortalBack();
                    }
                });
        // There are three launch modes: auto-login, bulk job, or a single portal URL.
        if (autoLoginMode) {
            showLoginSurface("Inicia sesion en "
                    + autoLoginSource.toUpperCase(Locale.ROOT)
                    + ". PelbeFen continuara automaticamente.");
            String url = PortalPolicy.loginUrl(autoLoginSource);
            // An empty login URL cancels the auto-login job instead of leaving a blank page.
            if (url.isEmpty()) {
                Toast.makeText(
                        this,
                        "No pude abrir el acceso judicial.",
                        Toast.LENGTH_LONG).show();
                cancelAutoLoginAndFinish("No pude abrir el acceso judicial.");
            } else {
                configurePortalViewport(Uri.parse(url));
                webView.loadUrl(url);
            }
        } else if (!bulkJobId.isEmpty()) {
            ACTIVE_BULK.put(bulkJobId, new WeakReference<>(this));
            startOrResumeBulk();
        } else {
            Uri requestedUri = Uri.parse(stringExtra("portal_url"));
            // Only URIs accepted by PortalPolicy are loaded; anything else closes the activity.
            if (!PortalPolicy.isAllowedHttpUri(requestedUri)) {
                Toast.makeText(this, "Enlace judicial invalido.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            manualTargetUrl = requestedUri.toString();
            observeStablePjnNavigation(requestedUri);
            activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(
                    requestedUri, expectedSource);
            // A case URL is remembered only for a library case whose URI identifies the case
            // directly.
            if (!expectedCaseId.isEmpty() && !PortalPolicy.directCaseIdentity(requestedUri,
                    expectedSource).isEmpty()) {
                expectedCaseUrl = requestedUri.toString();
            }
            manualLoginSource = expectedSource.isEmpty()
                    ? PortalPolicy.sourceForUri(requestedUri)
                    : expectedSource;
            // Dispatch order matters: movement mode wins, then documents and EJE API links, then a
            // PJN reference, then a plain page load.
            if (movementOnlyMode) {
                beginMovementOpen(
                        requestedUri.toString(), "", "", movementCaseReferer(), true);
            } else if (PortalPolicy.looksLikeDocument(requestedUri, "", "")
                    || PortalPolicy.isEjeApiUri(requestedUri)) {
                openInternalDocument(requestedUri.toString(), "", "", "");
            } else if (!stringExtra("portal_pjn_reference_json").isEmpty()) {
                openReference();
            } else {
                webView.loadUrl(requestedUri.toString());
            }
        }
    }

    /**
     * Holds the court permit while a PJN reference resolves to a case URL. Every path ends in
     * cleanupReference, so the permit and identity are released on success, error and exception
     * alike.
     */
    private void openReference() {
        referencePermit = ScanWorkerProcessMutex.newPermit();
        casePanel.setVisibility(View.VISIBLE);
        scanButton.setVisibility(View.GONE);
        if (ephemeralDownloadButton != null) {
            ephemeralDownloadButton.setVisibility(View.GONE);
        }
        setPanelState(1, false);
        try {
            // Malformed reference or scope JSON also lands in the catch and shows the same retry
            // message.
            JSONObject reference = new JSONObject()
                    .put("source", "pjn")
                    .put("pjnReferenceVerified", true)
                    .put("pjnReference",
                            new JSONObject(stringExtra("portal_pjn_reference_json")))
                    .put("pjnImportScopes",
                            new JSONArray(stringExtra("portal_pjn_scopes_json")));
            // Readers are blocked before the exclusive acquire. Failing either step throws
            // "court-busy" into the catch, which releases what was taken.
            if (!ScanWorkerProcessMutex.blockReaders(referencePermit)
                    || !ScanWorkerProcessMutex.tryAcquire(referencePermit)) {
                throw new IllegalStateException("court-busy");
            }
            CourtAccountsStore.Use identity =
                    CourtAccountsStore.captureIdentity(this, "pjn");
            referenceIdentity = identity;
            caseStatusView.setText("Buscando el expediente en PJN…");
            // The resolver keeps going only while the account binding, the activity and the
            // captured PJN identity are all still current.
            referenceResolver = new PortalImportPjnResolver(this,
                    () -> accountBindingStillCurrent()
                            && !isFinishing()
                            && identity.isCurrent(this));
            referenceResolver.resolve(reference,
                    (uri, error, requiresLogin) -> {
                        // Cleanup runs before the liveness check, so resources are freed even if
                        // the activity is finishing.
                        referenceResolver = null;
                        cleanupReference();
                        if (!accountBindingStillCurrent() || isFinishing()) return;
                        if (!error.isEmpty()) {
                            caseStatusView.setText(requiresLogin
                                    ? "Iniciá sesión en PJN y volvé a abrir el expediente."
                                    : "No pude ubicar y verificar este expediente en PJN. "
                                    + "Volvé a intentar.");
                            // A login-required error loads the PJN login page in place.
                            if (requiresLogin) {
                                webView.loadUrl(PortalPolicy.loginUrl("pjn"));
                            }
                            return;
                        }
                        // The case number comes from the verified reference, not from the launch
                        // intent.
                        expectedCaseNumber = PortalImportPjnReference.number(
                                PortalImportPjnReference.from(reference));
                        referenceRecord = reference;
                        activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(
                                Uri.parse(uri), "pjn");
                        setPanelState(0, false);
                        casePanel.setVisibility(View.GONE);
                        manualTargetUrl = uri;
                        webView.loadUrl(uri);
                    });
        } catch (Exception e) {
            cleanupReference();
            caseStatusView.setText("Terminá la operación judicial en curso y "
                    + "volvé a abrir este expediente.");
        }
    }

    /**
     * Shared by the resolve callback and the error path. Fields are nulled so a second call does
     * not cancel or close the same objects twice.
     */
    private void cleanupReference() {
        if (referenceResolver != null) {
            referenceResolver.cancel();
            referenceResolver = null;
        }
        if (referenceIdentity != null) {
            referenceIdentity.close();
            referenceIdentity = null;
        }
        ScanWorkerProcessMutex.releaseReaderBlock(referencePermit);
        ScanWorkerProcessMutex.finish(referencePermit);
        referencePermit = null;
    }

    /**
     * Returns "" for a missing extra, so callers can trim and test isEmpty without null checks.
     */
    private String stringExtra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Reuses a stored movement session only when its owner, epoch and case id all match this
     * launch. Otherwise the context id is cleared, so another account's movements are never shown.
     */
    private void hydrateInitialMovementContext() {
        documentMovementContextId = stringExtra("portal_movement_context_id");
        MovementPanelSessionStore.Session session =
                MovementPanelSessionStore.get(documentMovementContextId);
        boolean belongsToSession = session != null
                && movementPanel != null
                && accountOwnerAtCreate.equals(session.ownerKey)
                && accountEpochAtCreate == session.accountEpoch
                && expectedCaseId.equals(session.caseId);
        if (!belongsToSession) {
            documentMovementContextId = "";
            return;
        }
        movementPanel.bindContext(documentMovementContextId);
        movementPanel.setMovements(session.movements, session.source);
        savedPjnMovementCandidate = SavedPjnMovementContextCandidate.capture(
                documentMovementContextId,
                expectedCaseNumber,
                accountOwnerAtCreate,
                accountEpochAtCreate
        );
        // An active movement id in the intent takes precedence over the one saved in the session.
        String intentActiveId = stringExtra("portal_active_movement_id");
        movementPanel.setActiveIdentity(
                intentActiveId.isEmpty() ? session.activeIdentity : intentActiveId
        );
        if (!session.caseTitle.isEmpty()) caseTitleView.setText(session.caseTitle);
        // The session's source fills in only when the intent gave none.
        if (expectedSource.isEmpty()) expectedSource = session.source;
    }

    /**
     * Root order: toolbar, find bar, page progress, WebView (takes the remaining height), case
     * panel. The root is wrapped in a FrameLayout so the manual scan overlay can cover all of it.
     */
    private void buildInterface() {
        rootView = new LinearLayout(this);
        rootView.setOrientation(LinearLayout.VERTICAL);
        rootView.setBackgroundColor(Color.WHITE);

        LinearLayout toolbar = new LinearLayout(this);
        toolbarView = toolbar;
        toolbar.setGravity(Gravity.CENTER_VERTICAL);
        toolbar.setPadding(dp(8), dp(4), dp(8), dp(4));
        toolbar.setBackgroundColor(Color.rgb(16, 45, 32));

        Button back = toolbarButton("←");
        back.setContentDescription("Volver");
        back.setOnClickListener(view -> handlePortalBack());
        toolbar.addView(back);

        titleView = new TextView(this);
        titleView.setText(stringExtra("portal_title"));
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(15);
        titleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        titleView.setSingleLine(true);
        titleView.setPadding(dp(8), 0, dp(8), 0);
        toolbar.addView(titleView, new LinearLayout.LayoutParams(
                0, dp(48), 1f));

        Button refresh = toolbarButton("↻");
        refresh.setContentDescription("Actualizar portal");
        // Reload and find are ignored while the scanner runs, so the page stays put during a scan.
        refresh.setOnClickListener(view -> { if (!scannerRunning) webView.reload(); });
        toolbar.addView(refresh);

        Button find = toolbarButton("⌕");
        find.setContentDescription("Buscar en esta pagina");
        find.setOnClickListener(view -> { if (findBar != null && !scannerRunning) findBar.open(); });
        toolbar.addView(find);

        Button close = toolbarButton("×");
        close.setContentDescription("Cerrar portal");
        // While a bulk job is unfinished, close cancels the job instead of just finishing the
        // activity.
        close.setOnClickListener(view -> {
            if (!bulkJobId.isEmpty() && !bulkFinished) {
                cancelBulkFromUi();
            } else {
                finish();
            }
        });
        toolbar.addView(close);
        // -1 is MATCH_PARENT in these layout params.
        rootView.addView(toolbar, new LinearLayout.LayoutParams(-1, dp(56)));

        pageProgress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        pageProgress.setMax(100);
        pageProgress.setProgressTintList(
                ColorStateList.valueOf(Color.rgb(58, 138, 97)));
        rootView.addView(pageProgress,
                new LinearLayout.LayoutParams(-1, dp(3)));

        webView = new WebView(this);
        findBar = new PortalFindBar(this, webView);
        // Index 1 inserts the find bar directly under the toolbar, above the page progress bar.
        rootView.addView(findBar, 1, new LinearLayout.LayoutParams(
                -1, dp(48)));
        rootView.addView(webView, new LinearLayout.LayoutParams(
                -1, 0, 1f));

        // Case panel, hidden initially
        casePanel = new LinearLayout(this);
        casePanel.setOrientation(LinearLayout.VERTICAL);
        casePanel.setPadding(dp(14), dp(10), dp(14), dp(12));
        casePanel.setBackgroundColor(Color.rgb(244, 249, 246));
        casePanel.setVisibility(View.GONE);

        panelHandle = new TextView(this);
        panelHandle.setText("────────  Desliza para ver movimientos");
        panelHandle.setGravity(Gravity.CENTER);
        panelHandle.setTextColor(Color.rgb(58, 138, 97));
        panelHandle.setTextSize(11);
        panelHandle.setPadding(0, 0, 0, dp(3));
        casePanel.addView(panelHandle,
                new LinearLayout.LayoutParams(-1, dp(24)));

        caseTitleView = new TextView(this);
        caseTitleView.setTextColor(Color.rgb(16, 45, 32));
        caseTitleView.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        caseTitleView.setTextSize(15);
        caseTitleView.setSingleLine(true);
        caseTitleView.setEllipsize(TextUtils.TruncateAt.END);
        casePanel.addView(caseTitleView,
                new LinearLayout.LayoutParams(-1, dp(28)));

        panelDetails = new LinearLayout(this);
        panelDetails.setOrientation(LinearLayout.VERTICAL);

        caseStatusView = new TextView(this);
        caseStatusView.setTextColor(Color.rgb(70, 91, 79));
        caseStatusView.setTextSize(12);
        caseStatusView.setPadding(0, dp(3), 0, dp(5));
        panelDetails.addView(caseStatusView);

        bulkProgress = new ProgressBar(this, null,
                android.R.attr.progressBarStyleHorizontal);
        bulkProgress.setMax(1);
        bulkProgress.setVisibility(View.GONE);
        panelDetails.addView(bulkProgress,
                new LinearLayout.LayoutParams(-1, dp(5)));

        movementPanel = new MovementPanelView(this);
        movementPanel.setOnMovementOpenListener(this::openMovementFromPanel);
        panelDetails.addView(movementPanel,
                new LinearLayout.LayoutParams(-1, 0, 1f));

        LinearLayout buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        buttons.setPadding(0, dp(7), 0, 0);

        // The historical button sits in panelDetails, not in the button row.
        historicalPlanButton = actionButton("Historial", false);
        historicalPlanButton.setVisibility(View.GONE);
        historicalPlanButton.setOnClickListener(view -> NativeLicenseUi.show(this,
                planRestriction("historical_scan")));
        panelDetails.addView(historicalPlanButton);

        scanButton = actionButton("Escanear y guardar", true);
        // Zero minimum widths let the weights split the row. The cancel button, which has no
        // weight, is measured first. The rest is split 1 : 1.15, so the scan button gets 1.15 /
        // 2.15 ≈ 53.5% and the download button ≈ 46.5%.
        scanButton.setMinWidth(0);
        scanButton.setMinimumWidth(0);
        scanButton.setMinHeight(dp(48));
        scanButton.setMinimumHeight(dp(48));
        scanButton.setOnClickListener(view -> handleScanAction());
        ephemeralDownloadButton = actionButton("Descargar en PDF", false);
        ephemeralDownloadButton.setMinWidth(0);
        ephemeralDownloadButton.setMinimumWidth(0);
        ephemeralDownloadButton.setMinHeight(dp(48));
        ephemeralDownloadButton.setMinimumHeight(dp(48));
        ephemeralDownloadButton.setVisibility(View.GONE);
        ephemeralDownloadButton.setOnClickListener(view -> handleEphemeralDownload());
        buttons.addView(ephemeralDownloadButton,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(scanButton,
                new LinearLayout.LayoutParams(
                        0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.15f));
        cancelButton = actionButton("Detener", false);
        cancelButton.setVisibility(View.GONE);
        cancelButton.setOnClickListener(view -> cancelBulkFromUi());
        buttons.addView(cancelButton);
        panelDetails.addView(buttons);
        casePanel.addView(panelDetails,
                new LinearLayout.LayoutParams(-1, 0, 1f));
        rootView.addView(casePanel, new LinearLayout.LayoutParams(-1,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        attachBottomSheetGestures();

        FrameLayout contentHost = new FrameLayout(this);
        contentHost.addView(rootView,
                new FrameLayout.LayoutParams(-1, -1));
        // Added after rootView so the overlay draws on top of it.
        manualScanOverlay = buildManualScanOverlay();
        contentHost.addView(manualScanOverlay,
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(contentHost);
        // Insets are applied after setContentView because the window no longer fits system bars
        // (see setDecorFitsSystemWindows above).
        applySystemBarInsets(toolbar);
    }

}
