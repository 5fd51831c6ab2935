package ar.com.pelbefen.app;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import org.json.JSONObject;

/**
 * Court portal window hosting manual scans, bulk jobs and automatic login
 * sessions.
 */
public class PortalActivity extends AppCompatActivity {
    public static final String EXTRA_URL = "portal_url";
    public static final String EXTRA_TITLE = "portal_title";
    public static final String EXTRA_ACCOUNT_OWNER = "portal_account_owner";
    public static final String EXTRA_ACCOUNT_EPOCH = "portal_account_epoch";
    public static final String EXTRA_CASE_ID = "portal_case_id";
    public static final String EXTRA_CASE_NUMBER = "portal_case_number";
    public static final String EXTRA_SOURCE = "portal_source";
    public static final String EXTRA_SESSION_ID = "portal_session_id";
    public static final String EXTRA_BULK_JOB_ID = "portal_bulk_job_id";
    public static final String EXTRA_AUTO_LOGIN_JOB_ID = "portal_auto_login_job_id";
    public static final String EXTRA_AUTO_LOGIN_SOURCE = "portal_auto_login_source";
    public static final String EXTRA_ACTIVE_MOVEMENT_ID = "portal_active_movement_id";
    public static final String EXTRA_MOVEMENT_CONTEXT_ID = "portal_movement_context_id";
    public static final String EXTRA_MANUAL_PREPARATION = "portal_manual_preparation";
    public static final String EXTRA_PJN_REFERENCE_JSON = "portal_pjn_reference_json";
    public static final String EXTRA_PJN_SCOPES_JSON = "portal_pjn_scopes_json";
    public static final String EXTRA_PURPOSE = "portal_purpose";
    public static final String EXTRA_EPHEMERAL_EXPORT = "portal_ephemeral_export";
    private static final String STATE_LOGIN_INTENT = "court_login_native_intent";
    private static final String STATE_LOGIN_EPOCH = "court_login_native_epoch";
    private static final String STATE_LOGIN_OWNER = "court_login_native_owner";
    public static final String EXTRA_COURT_ACCOUNT_RETURN = "court_account_return";
    public static final String EXTRA_COURT_ACCOUNT_EXPLICIT = "court_account_explicit";
    public static final String EXTRA_COURT_ACCOUNT_USER_INTENT = "court_account_user_intent";
    public static final String EXTRA_COURT_ACCOUNT_REALM = "court_account_realm";
    public static final String EXTRA_ALLOW_HISTORICAL = "portal_allow_historical";
    public static final String EXTRA_HISTORICAL_ON_DEMAND = "portal_historical_on_demand";

    /**
     * Upper bound a non-main caller waits for account-change revocation.
     */
    private static final long ACCOUNT_CHANGE_UI_TIMEOUT_MS = 5000L;
    private static final long MANUAL_LOGIN_TARGET_PROBE_INTERVAL_MS = 2200L;
    private static final int MAX_MANUAL_LOGIN_TARGET_PROBES = 8;
    private static final int MAX_MOVEMENT_LOGIN_PROBES = 4;
    private static final long MOVEMENT_LOGIN_PROBE_INTERVAL_MS = 2200L;
    private static final int REQUEST_INTERNAL_DOCUMENT = 7104;

    /**
     * Registries hold weak references so static maps never keep a destroyed screen alive. A
     * cleared reference is treated as absent.
     */
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_BULK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_LOGIN_JOBS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_PREPARATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_SESSIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_INSTANCES = new ConcurrentHashMap<>();

    private enum ManualLoginResumeAction { DETECT, SCAN }
    private enum PortalViewportMode { DEFAULT, SCBA_LOGIN, MEV_LOGIN, MEV_PORTAL, MOVEMENT }


    private LinearLayout rootView;
    private View toolbarView;
    private TextView titleView;
    private MovementPanelView movementPanel;
    private Button scanButton;
    private Button historicalPlanButton;
    private Button cancelButton;
    private TextView caseTitleView;
    private LinearLayout panelDetails;
    private TextView caseStatusView;
    private JSONObject detectedPage;

    private boolean allowHistorical;
    private boolean autoLoginCompleted;
    private boolean autoLoginMode;
    private AutoScanEngine autoLoginTargetProbe;
    private boolean autoLoginTerminalEmitted;
    private int bulkFailed;
    private boolean bulkFinished;
    private JSONObject bulkJob;
    private boolean bulkLoginSurfaceVisible;
    private boolean bulkPausedForLogin;
    private ProgressBar bulkProgress;
    private int bulkSucceeded;
    private int bulkTargetReloadAttempts;
    private boolean caseExistsInLibrary;
    private int caseExitHistorySteps;
    private boolean caseExitInProgress;
    private boolean caseIdentityProbeRunning;
    private long caseNavigationEpoch;
    private LinearLayout casePanel;
    private boolean courtBoundaryInspection;
    private long courtBoundaryInspectionSerial;
    private long courtDocumentOrder;
    private long courtDocumentStartedAt;
    private long courtLoginDocument;
    private JSONObject currentBulkCase;
    private boolean documentViewerOpen;
    private Button ephemeralCaptureCancel;
    private long ephemeralCaptureGeneration;
    private boolean ephemeralCaptureRunning;
    private Button ephemeralDownloadButton;
    private ResultReceiver eventReceiver;
    private PortalFindBar findBar;
    private boolean historicalOnDemand;
    private long lastCaseIdentityProbeAt;
    private long lastCourtBoundaryInspectionAt;
    private long lastLoginProbeAt;
    private long lastManualLoginTargetProbeAt;
    private long lastMovementLoginProbeAt;
    private long manualHistoricalRequestGeneration;
    private int manualLoginGeneration;
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private AutoScanEngine manualLoginTargetProbe;
    private int manualLoginTargetProbeAttempts;
    private boolean manualLoginTargetProbeRunning;
    private boolean manualReturningToTarget;
    private FrameLayout manualScanOverlay;
    private TextView manualScanOverlayStatus;
    private TextView manualScanOverlayTitle;
    private boolean movementAccessPending;
    private boolean movementDocumentLaunching;
    private boolean movementLoginPending;
    private int movementLoginProbeAttempts;
    private boolean movementOnlyMode;
    private boolean movementReturningToTarget;
    private AutoScanEngine movementSessionProbe;
    private boolean movementSessionProbeRunning;
    private MovementBottomSheetController movementSheetController;
    private int pageDetectionAttempts;
    private long pageDiscoveryStartedAt;
    private ProgressBar pageProgress;
    private TextView panelHandle;
    private SavedPjnMovementContextCandidate pendingPjnDocumentReturn;
    private PortalViewportMode portalViewportMode;
    private boolean portalWebViewsDestroyed;
    private CourtAccountsStore.Use referenceIdentity;
    private ScanWorkerProcessMutex.Permit referencePermit;
    private JSONObject referenceRecord;
    private PortalImportPjnResolver referenceResolver;
    private boolean restoringAfterDocument;
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    private int scanTransportDiagnosticCount;
    private boolean scanTransportDiagnosticEnabled;
    private PortalScanner scanner;
    private boolean scannerRunning;
    private WebView webView;

    private final CourtPortalReturn courtPortalReturn = new CourtPortalReturn();
    private final CourtImportLoginReturn courtImportLoginReturn = new CourtImportLoginReturn();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Single thread, so license work runs one task at a time.
     */
    private final ExecutorService manualLicenseExecutor = Executors.newSingleThreadExecutor();
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();
    /**
     * Random per instance, so each screen has its own key in ACTIVE_INSTANCES even when two
     * screens share a session or job id.
     */
    private final String activityRegistryId = UUID.randomUUID().toString();
    /**
     * An identity-based set: popup WebViews are told apart by reference.
     */
    private final Set<WebView> popupWebViews =
            Collections.newSetFromMap(new IdentityHashMap<>());

    private final PortalActivityLifecycle activityLifecycle =
            new PortalActivityLifecycle();
    private final PortalActivityLifecycle.Effects activityLifecycleEffects =
            new PortalActivityLifecycle.Effects() {

                @Override
                public void removeObserver() {
                    PortalActivity.this.handler.removeCallbacks(PortalActivity.this.spaObserver);
                }

                @Override
                public void scheduleObserver() {
                    PortalActivity.this.scheduleSpaObserver();
                }

                @Override
                public void pauseWebViews() {
                    PortalActivity.this.setPortalWebViewsPaused(true);
                }

                @Override
                public void resumeWebViews() {
                    PortalActivity.this.setPortalWebViewsPaused(false);
                }
            };

    private final CourtLogoutObserver courtLogoutObserver = new CourtLogoutObserver();
    private final EjeLogoutNavigation.Chain ejeLogoutNavigation = new EjeLogoutNavigation.Chain();
    private String courtCredentialRealm = "";
    private String courtLoginIntentId = "";
    private String lastTrustedPjnLoginNavigation = "";
    /**
     * -1 means no login attempt has been tied to a document yet.
     */
    private long courtLoginAttemptDocument = -1L;
    private final CourtAccountsManualBoundary courtManualBoundary = new CourtAccountsManualBoundary();
    private long courtBoundaryInspectionDocument = -1L;
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    private String sessionId = "";
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    private String openPurpose = "portal";
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    private long confirmedCaseNavigationEpoch = -1L;
    private long mevCommittedProbeEpoch = -1L;
    private String confirmedMevCaseLocation = "";
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();
    private String bulkJobId = "";
    private ManualLoginResumeAction manualLoginResumeAction = ManualLoginResumeAction.DETECT;
    private String manualLoginTargetUrl = "";
    private String manualLoginExpectedNumber = "";
    private boolean loginSurfaceVisible = true;
    private String autoLoginSource = "";
    private String autoLoginJobId = "";
    private String manualPreparationToken = "";
    private final PortalLoginProbeCycle autoLoginProbeCycle = new PortalLoginProbeCycle();
    private String documentReturnUrl = "";
    private String documentMovementContextId = "";
    private long confirmedMevMovementEpoch = -1L;
    private String confirmedMevMovementUrl = "";
    private String pendingMovementUrl = "";
    private String pendingMovementSource = "";
    private String pendingMovementReferer = "";
    private String pendingMovementTitle = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    private String lastCasePageUrl = "";
    private String manualTargetUrl = "";
    private String manualLoginSource = "";
    private String lastFinishedUrl = "";
    private String lastObservedUrl = "";
    private long scheduledDiscoveryEpoch = -1L;

    private CourtAutoLoginController courtAccountLogin;
    // Polls the current URL and re-runs page detection and login checks when it changes.
    private final Runnable spaObserver = new Runnable() {
        @Override
        public void run() {
            // Returning here does not reschedule, so polling stops until the lifecycle schedules
            // the observer again.
            if (!activityLifecycle.isResumed() || isFinishing() || isDestroyed()
                    || webView == null) return;
            // A null URL is treated as "", so a blank page counts as its own location.
            final String observedUrl = webView.getUrl() == null ? "" : webView.getUrl();
            if (!observedUrl.equals(lastObservedUrl)) {
                beginCaseNavigation(observedUrl);
                // Each URL change counts as a new court document. The logout observer and login
                // checks are keyed by this counter.
                courtLoginDocument += 1;
                courtDocumentStartedAt = System.currentTimeMillis();
                courtDocumentOrder = courtLogoutObserver.navigationStarted(courtLoginDocument);
                courtLogoutObserver.watchEje(webView, observedUrl, courtLoginDocument, courtDocumentOrder,
                        ejeAuthCapture.logoutSession(), true);
                // The login controller only sees page starts while the account binding from
                // creation is still current.
                if (courtAccountLogin != null && accountBindingStillCurrent()) {
                    courtAccountLogin.onPageStarted(observedUrl);
                }
                observeCourtLoginPage(webView, observedUrl);
                courtLogoutObserver.landing(webView, observedUrl, courtLoginDocument);
                observeCourtAccountBoundary(webView, observedUrl);
                pageDetectionAttempts = 0;
                // The check runs 700 ms after the URL change. Everything is re-checked here
                // because the screen, the scanner or the URL may have changed during the delay. It
                // never runs on a page whose URI is not a trusted court URI.
                handler.postDelayed(() -> {
                    if (!activityLifecycle.isResumed() || isFinishing()
                            || isDestroyed() || scannerRunning || webView == null
                            || !PortalPolicy.isTrustedCourtUri(
                                    Uri.parse(webView.getUrl() == null
                                            ? ""
                                            : webView.getUrl()))) {
                        return;
                    }
                    // Priority order: movement access, auto-login, paused bulk login, manual
                    // login, then page detection when no bulk job exists, and finally bulk
                    // scanning.
                    if (movementLoginPending || movementAccessPending) {
                        verifyMovementAccessAndContinue();
                    } else if (autoLoginMode) {
                        verifyAutoLogin();
                    } else if (!bulkJobId.isEmpty() && bulkPausedForLogin) {
                        verifyBulkLoginAndContinue();
                    } else if (bulkJobId.isEmpty() && manualLoginPending
                            && manualLoginStarted) {
                        verifyManualLoginAndContinue();
                    } else if (bulkJobId.isEmpty()) {
                        detectCurrentPage();
                    } else if (!bulkPausedForLogin) {
                        scanBulkCurrentPage();
                    }
                }, 700L);
            }
            long now = System.currentTimeMillis();
            // Boundary inspection is limited to once every 2400 ms and is skipped while scanning.
            if ((courtManualBoundary.pending()
                    || returnsToCourtImport())
                    && !scannerRunning
                    && now - lastCourtBoundaryInspectionAt >= 2400L) {
                observeCourtAccountBoundary(webView, observedUrl);
            }
            // Login probes run at most every 1400 ms and never while scanning. The case identity
            // probe runs only when no login is pending, every CASE_IDENTITY_PROBE_INTERVAL_MS. For
            // example, a probe at 10000 allows the next at 12400.
            if (now - lastLoginProbeAt > 1400L && !scannerRunning) {
                if (movementLoginPending || movementAccessPending) {
                    verifyMovementAccessAndContinue();
                } else if (autoLoginMode) {
                    verifyAutoLogin();
                } else if (bulkPausedForLogin) {
                    verifyBulkLoginAndContinue();
                } else if (manualLoginPending && manualLoginStarted) {
                    verifyManualLoginAndContinue();
                } else if (now - lastCaseIdentityProbeAt
                        >= CASE_IDENTITY_PROBE_INTERVAL_MS) {
                    probeCurrentCaseIdentity();
                }
            }
            // Reached on every pass that passes the guard, so polling continues while the screen
            // is resumed.
            scheduleSpaObserver();
        }
    };

    private static final long CASE_IDENTITY_PROBE_INTERVAL_MS = 2400L;

    /**
     * The bulk registry is checked before the login registry. Returns true once a cancel is posted
     * to a live screen, and false when the reference is missing or already cleared.
     */
    static boolean requestCancel(String jobId) {
        WeakReference<PortalActivity> bulkRef = ACTIVE_BULK.get(jobId);
        PortalActivity bulk =
                bulkRef == null ? null : bulkRef.get();
        if (bulk != null) {
            bulk.runOnUiThread(bulk::cancelBulkFromUi);
            return true;
        }
        WeakReference<PortalActivity> loginRef = ACTIVE_LOGIN_JOBS.get(jobId);
        PortalActivity login =
                loginRef == null ? null : loginRef.get();
        if (login != null) {
            login.runOnUiThread(() ->
                    login.cancelAutoLoginAndFinish(
                            "Actualizacion detenida por el usuario."));
            return true;
        }
        return false;
    }
    /**
     * A null session id is looked up as "". True means the context was posted to the UI thread,
     * not that it was applied.
     */
    static boolean setCaseContext(
            String sessionId,
            JSONObject caseContext) {
        WeakReference<PortalActivity> reference = ACTIVE_SESSIONS.get(
                sessionId == null ? "" : sessionId);
        PortalActivity activity = reference == null
                ? null
                : reference.get();
        if (activity == null || activity.isFinishing()
                || activity.isDestroyed()) {
            return false;
        }
        activity.runOnUiThread(() ->
                activity.applyCaseContext(caseContext));
        return true;
    }
    private boolean accountRevoked;

    private void revokeForAccountChange() {
        if (savedPjnMovementCandidate != null) {
            savedPjnMovementCandidate.retire();
        }
        // A repeated call only makes sure the screen finishes. The movement candidate is still
        // retired above on every call.
        if (accountRevoked) {
            if (!isFinishing()) {
                finish();
            }
            return;
        }
        // Set before cleanup so a call made during cleanup takes the early return instead of
        // repeating it.
        accountRevoked = true;
        cleanupReference();
        if (courtAccountLogin != null) {
            courtAccountLogin.close();
        }
        // Bumping the generation leaves any in-flight historical request holding an older value.
        manualHistoricalRequestGeneration += 1;
        // shutdownNow interrupts the running license task and rejects later submissions. After
        // revocation this executor cannot be reused.
        manualLicenseExecutor.shutdownNow();
        // Marks auto-login, bulk and pending-login state as finished, so code that checks these
        // flags treats the jobs as ended.
        autoLoginTerminalEmitted = true;
        bulkFinished = true;
        manualLoginPending = false;
        movementAccessPending = false;
        movementLoginPending = false;
        // A null token drops every pending post on this handler, including the SPA observer and
        // its delayed page detection.
        handler.removeCallbacksAndMessages(null);
        if (movementSheetController != null) {
            movementSheetController.cancel();
        }
        if (scanner != null) {
            scanner.cancel();
        }
        if (autoLoginTargetProbe != null) {
            autoLoginTargetProbe.cancel();
        }
        if (manualLoginTargetProbe != null) {
            manualLoginTargetProbe.cancel();
        }
        if (movementSessionProbe != null) {
            movementSessionProbe.cancel();
        }
        removeOwnedActivity(ACTIVE_SESSIONS, sessionId, this);
        removeOwnedActivity(ACTIVE_BULK, bulkJobId, this);
        removeOwnedActivity(ACTIVE_LOGIN_JOBS, autoLoginJobId, this);
        ACTIVE_INSTANCES.remove(activityRegistryId);
        // WebViews are destroyed before finish(), so no page keeps running under the revoked
        // account while the screen closes.
        destroyPortalWebViews();
        if (!isFinishing()) {
            finish();
        }
        // Zero resources suppress the exit animation.
        overridePendingTransition(0, 0);
    }

    /**
     * Revokes every open portal screen for an account change. Off the main
     * thread it waits up to ACCOUNT_CHANGE_UI_TIMEOUT_MS for the revocation to
     * run and reports whether it completed.
     */
    static boolean finishAllForAccountChange() {
        // Snapshot taken before revoking, because each revocation removes its own entry from
        // ACTIVE_INSTANCES. Only screens registered at call time are revoked.
        final List<WeakReference<PortalActivity>> currentInstances =
                new ArrayList<>(ACTIVE_INSTANCES.values());
        final Runnable revocation = () -> {
            PortalImportPlugin.cancelForAccountChange();
            for (WeakReference<PortalActivity> reference : currentInstances) {
                final PortalActivity activity = reference == null
                        ? null
                        : reference.get();
                if (activity == null) {
                    continue;
                }
                activity.revokeForAccountChange();
            }
        };
        // On the main thread the revocation runs inline. Posting and then waiting on the latch
        // here would block the very thread the posted task needs.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            revocation.run();
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // Posted at the front of the queue so it runs before other pending main-thread work, such
        // as delayed page detection.
        final boolean posted = new Handler(Looper.getMainLooper())
                .postAtFrontOfQueue(() -> {
                    try {
                        revocation.run();
                    } finally {
                        done.countDown();
                    }
                });
        // Posting fails when the main looper is quitting. Nothing was revoked in that case.
        if (!posted) {
            return false;
        }
        try {
            // False on timeout only means the caller stopped waiting. The posted revocation still
            // runs later.
            return done.await(ACCOUNT_CHANGE_UI_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag that await cleared, so the caller can still see the
            // interruption.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /**
     * Revokes only the portal screens tied to one realm. Must run on the main
     * thread; returns false without revoking anything while one of those
     * screens is still scanning, capturing or running an unfinished bulk job.
     */
    static boolean finishRealmForAccountChange(String realm) {
        // Reads activity fields and calls WebView.getUrl(), which belong on the main thread.
        // Called from any other thread, it returns false and revokes nothing. realm must not be
        // null.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        final List<PortalActivity> targets = new ArrayList<>();
        for (WeakReference<PortalActivity> reference : ACTIVE_INSTANCES.values()) {
            final PortalActivity activity = reference == null
                    ? null
                    : reference.get();
            if (activity == null || activity.isDestroyed()
                    || activity.isFinishing()) {
                continue;
            }
            final WebView view = activity.webView;
            final String currentUrl = view == null
                    ? ""
                    : view.getUrl();
            // A screen matches if it was opened for this realm or if its current URL is trusted
            // for the realm, so a screen that navigated into the realm is also caught.
            if (!realm.equals(activity.stringExtra(EXTRA_COURT_ACCOUNT_REALM))
                    && !CourtAccountsPolicy.trusted(realm, currentUrl)) {
                continue;
            }
            // All or nothing: the first matching screen that is scanning, capturing or running an
            // unfinished bulk job makes the whole call return false, before any screen has been
            // revoked.
            if (activity.scannerRunning || activity.ephemeralCaptureRunning
                    || (!activity.bulkJobId.isEmpty()
                    && !activity.bulkFinished)) {
                return false;
            }
            targets.add(activity);
        }
        // Revocation waits until every target has been checked, so a busy screen found later
        // cannot leave earlier screens already closed.
        for (PortalActivity activity : targets) {
            activity.revokeForAccountChange();
        }
        return true;
    }

    /**
     * Bound to the account owner and epoch captured at creation, not to whichever account is
     * current.
     */
    private String ejeAuthorizationHeader() {
        return EjeAuthStore.authorizationHeader(getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
    }

}
