/*
 * Runs one court-portal browsing session in a WebView for the account owner and epoch captured at
 * creation, in one of several modes chosen from intent extras: an automatic login for a pending
 * scan, an invisible bulk update job, a movement or document open, or manual browsing with case
 * detection, scanning and temporary PDF export. Page callbacks and an 850 ms polling loop feed
 * every new URL into beginCaseNavigation, which advances caseNavigationEpoch; scanner, license and
 * capture callbacks capture that epoch and the URL, and their results are dropped once either
 * changes. Static weak-reference registries keyed by session, job, preparation token and instance
 * id let outside code cancel a job, deliver a library lookup or revoke every screen on an account
 * change, and each entry is removed only by the instance it points to. Results, page state, login
 * state and progress go back to the launching plugin as JSON payloads through a ResultReceiver.
 */
package ar.com.pelbefen.app;
import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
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
import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Court portal window hosting manual scans, bulk jobs and automatic login
 * sessions.
 */
public class PortalActivity extends AppCompatActivity {
    /**
     * Intent extra keys. onCreate and its helpers read these same keys through string literals
     * rather than through the constants, so a changed value here must also be changed in the
     * matching literal; the bulk job key, for example, is also tested literally before
     * super.onCreate to choose the transparent theme.
     */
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
    /**
     * Saved-state keys for the court login intent id and the owner and epoch it was created under.
     * onSaveInstanceState and resolveCourtLoginIntent use matching literals, and a saved intent id
     * is reused only when the saved owner and epoch equal the current binding.
     */
    private static final String STATE_LOGIN_INTENT = "court_login_native_intent";
    private static final String STATE_LOGIN_EPOCH = "court_login_native_epoch";
    private static final String STATE_LOGIN_OWNER = "court_login_native_owner";
    /**
     * The return flag makes returnsToCourtImport true, which lets a successful login close with
     * RESULT_OK and affects finish; the explicit and user-intent extras feed
     * createCourtAccountLogin; the realm extra pins the realm for login and boundary inspection
     * instead of deriving it from the URL.
     */
    public static final String EXTRA_COURT_ACCOUNT_RETURN = "court_account_return";
    public static final String EXTRA_COURT_ACCOUNT_EXPLICIT = "court_account_explicit";
    public static final String EXTRA_COURT_ACCOUNT_USER_INTENT = "court_account_user_intent";
    public static final String EXTRA_COURT_ACCOUNT_REALM = "court_account_realm";
    /**
     * The historical flag is the default for manual scans. When the on-demand flag is also set,
     * onCreate forces the default to false and each PJN scan decides it after a license check.
     */
    public static final String EXTRA_ALLOW_HISTORICAL = "portal_allow_historical";
    public static final String EXTRA_HISTORICAL_ON_DEMAND = "portal_historical_on_demand";

    /**
     * Longest wait, in milliseconds, for finishAllForAccountChange when it has to post the
     * revocation to the main thread from another thread.
     */
    private static final long ACCOUNT_CHANGE_UI_TIMEOUT_MS = 5000L;
    /**
     * Manual login target probes: at most eight per login attempt, each no sooner than 2200 ms
     * after the previous one, so the eighth can start no earlier than 15.4 seconds after the
     * first. The count resets when beginManualLogin or cancelManualLoginAttempt runs.
     */
    private static final long MANUAL_LOGIN_TARGET_PROBE_INTERVAL_MS = 2200L;
    private static final int MAX_MANUAL_LOGIN_TARGET_PROBES = 8;
    /**
     * Movement session probes made after a login: only probes with engineTurnComplete count toward
     * the limit of four, spaced at least 2200 ms apart; beginMovementOpen and beginMovementLogin
     * reset the count.
     */
    private static final int MAX_MOVEMENT_LOGIN_PROBES = 4;
    private static final long MOVEMENT_LOGIN_PROBE_INTERVAL_MS = 2200L;
    /**
     * Request code for InternalDocumentActivity; onActivityResult uses it to restart access after
     * the viewer reports an expired session and to close movement-only sessions when the viewer
     * returns.
     */
    private static final int REQUEST_INTERNAL_DOCUMENT = 7104;

    /**
     * Process-wide lookups from a job or session key to the live activity, used by the static
     * entry points. Values are weak references so a destroyed activity is not kept alive, and
     * removeOwnedActivity leaves a key alone once it points at another instance.
     */
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_BULK = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_LOGIN_JOBS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_PREPARATIONS = new ConcurrentHashMap<>();
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_SESSIONS = new ConcurrentHashMap<>();
    /**
     * Every instance that passes the binding check in onCreate registers here under its own random
     * activityRegistryId; both account-change revocation paths walk this map.
     */
    private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_INSTANCES = new ConcurrentHashMap<>();

    /**
     * What a completed manual login resumes: DETECT only shows the detected case again, SCAN also
     * re-runs scanManualCurrentPage shortly after the target page is confirmed.
     */
    private enum ManualLoginResumeAction { DETECT, SCAN }
    /**
     * Viewport profiles for applyPortalViewport. portalViewportMode starts null, so the first
     * request always writes the settings, and a request for the mode already applied is skipped.
     */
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
    /**
     * Last scanner result adopted for the current page. looksLikeCase(detectedPage) gates the
     * scan, export and back-navigation decisions, and clearCaseContextForNavigation resets it to
     * null.
     */
    private JSONObject detectedPage;

    private boolean allowHistorical;
    private boolean autoLoginCompleted;
    private boolean autoLoginMode;
    /**
     * Engine probing the pending case during auto-login. resetAutoLoginTargetProbe cancels it on
     * every page start, and the probe callback compares itself with this field to drop superseded
     * results.
     */
    private AutoScanEngine autoLoginTargetProbe;
    private boolean autoLoginTerminalEmitted;
    /**
     * Running success and failure counts of the bulk job, read from the stored job on start
     * (negative values become 0) and written back after every case.
     */
    private int bulkFailed;
    private boolean bulkFinished;
    private JSONObject bulkJob;
    /**
     * True while a bulk job shows its login surface; showLoginSurface sets it and hideBulkSurface
     * clears it.
     */
    private boolean bulkLoginSurfaceVisible;
    private boolean bulkPausedForLogin;
    private ProgressBar bulkProgress;
    private int bulkSucceeded;
    /**
     * Reloads of the current bulk case when its finished page is not a direct case page: the first
     * miss reloads the case URL once, the second fails the case. Reset whenever a case loads or a
     * login resumes.
     */
    private int bulkTargetReloadAttempts;
    private boolean caseExistsInLibrary;
    /**
     * While Back leaves a case, caseExitInProgress makes navigation walk back through history
     * until a trusted non-case page appears, and caseExitHistorySteps caps that walk at eight
     * steps.
     */
    private int caseExitHistorySteps;
    private boolean caseExitInProgress;
    private boolean caseIdentityProbeRunning;
    /**
     * Navigation generation advanced by advanceCaseNavigationEpoch. Asynchronous callbacks capture
     * it and are ignored once it has moved, so a result from an earlier page cannot change the
     * current one.
     */
    private long caseNavigationEpoch;
    private LinearLayout casePanel;
    /**
     * True while a boundary inspection script runs for courtBoundaryInspectionDocument; the serial
     * lets a callback see that a newer inspection has replaced it.
     */
    private boolean courtBoundaryInspection;
    private long courtBoundaryInspectionSerial;
    /**
     * courtLoginDocument counts page starts and secure PJN redirects; login and logout callbacks
     * capture it and drop their result once another document has started. courtDocumentOrder is
     * the order value the logout observer gave the current document and courtDocumentStartedAt its
     * wall-clock start.
     */
    private long courtDocumentOrder;
    private long courtDocumentStartedAt;
    private long courtLoginDocument;
    private JSONObject currentBulkCase;
    /**
     * Set when the document viewer is launched; it holds back case discovery and identity probes,
     * and onResume clears it and decides whether to reload the case page.
     */
    private boolean documentViewerOpen;
    private Button ephemeralCaptureCancel;
    /**
     * Generation for temporary PDF export captures, bumped on start, cancel and navigation so
     * queued dialog, license and scanner callbacks of an earlier capture do nothing.
     */
    private long ephemeralCaptureGeneration;
    private boolean ephemeralCaptureRunning;
    private Button ephemeralDownloadButton;
    /**
     * Receiver supplied by the launching plugin through the intent; emit sends every event through
     * it, and events are dropped when it is absent.
     */
    private ResultReceiver eventReceiver;
    private PortalFindBar findBar;
    private boolean historicalOnDemand;
    /**
     * Throttle timestamps in wall-clock milliseconds for the identity probe, boundary inspection,
     * login verification ticks and the manual and movement target probes.
     */
    private long lastCaseIdentityProbeAt;
    private long lastCourtBoundaryInspectionAt;
    private long lastLoginProbeAt;
    private long lastManualLoginTargetProbeAt;
    private long lastMovementLoginProbeAt;
    /**
     * Generation for background historical-license checks, bumped by navigation, revocation and
     * destroy; finishManualHistoricalCheck ignores answers carrying an older value.
     */
    private long manualHistoricalRequestGeneration;
    /**
     * Generation of the manual login attempt. Delayed openManualLogin calls, verification
     * callbacks and target probes compare it and stop once a newer attempt or a cancellation has
     * bumped it.
     */
    private int manualLoginGeneration;
    /**
     * manualLoginPending means a login was requested and a return to the case target is still
     * owed; manualLoginStarted means the login page was actually opened, which is what enables the
     * verification ticks.
     */
    private boolean manualLoginPending;
    private boolean manualLoginStarted;
    private AutoScanEngine manualLoginTargetProbe;
    private int manualLoginTargetProbeAttempts;
    private boolean manualLoginTargetProbeRunning;
    /**
     * True after an authenticated detection sent the view back to the target; the next detection
     * must then confirm the case instead of starting another return.
     */
    private boolean manualReturningToTarget;
    private FrameLayout manualScanOverlay;
    private TextView manualScanOverlayStatus;
    private TextView manualScanOverlayTitle;
    /**
     * Movement flow state: access pending means the session for a movement link is being checked,
     * login pending means a login page was opened for it, returning means the login was confirmed
     * and the target is loading, and launching blocks a second viewer start.
     */
    private boolean movementAccessPending;
    private boolean movementDocumentLaunching;
    private boolean movementLoginPending;
    private int movementLoginProbeAttempts;
    /**
     * Set when the activity was opened only to show a movement, or later by beginMovementOpen;
     * Back and the viewer's return then close the activity instead of browsing.
     */
    private boolean movementOnlyMode;
    private boolean movementReturningToTarget;
    private AutoScanEngine movementSessionProbe;
    private boolean movementSessionProbeRunning;
    private MovementBottomSheetController movementSheetController;
    /**
     * Retry count and start time (uptime milliseconds, 0 when unset) of the current discovery
     * window; PortalDiscoveryRetryPolicy turns them into the next retry delay.
     */
    private int pageDetectionAttempts;
    private long pageDiscoveryStartedAt;
    private ProgressBar pageProgress;
    private TextView panelHandle;
    /**
     * Candidate captured when a saved PJN case opens a document; onResume consumes it through
     * prepareSavedPjnDocumentReturn to choose whether to reload the permanent case URL.
     */
    private SavedPjnMovementContextCandidate pendingPjnDocumentReturn;
    private PortalViewportMode portalViewportMode;
    private boolean portalWebViewsDestroyed;
    /**
     * Resources held while a PJN reference from the intent is resolved: the captured identity, the
     * process mutex permit and the resolver. cleanupReference releases all three; referenceRecord
     * keeps the resolved reference afterwards for strict identity checks and result attestation.
     */
    private CourtAccountsStore.Use referenceIdentity;
    private ScanWorkerProcessMutex.Permit referencePermit;
    private JSONObject referenceRecord;
    private PortalImportPjnResolver referenceResolver;
    private boolean restoringAfterDocument;
    /**
     * Saved PJN movement context taken from the intent's movement session; it is told about each
     * navigation and detection, and retired on account changes, stale identity probes and destroy.
     */
    private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
    /**
     * Number of transport diagnostic lines logged so far; recordScanTransportDiagnostic stops at
     * MAX_SCAN_TRANSPORT_DIAGNOSTICS.
     */
    private int scanTransportDiagnosticCount;
    private boolean scanTransportDiagnosticEnabled;
    private PortalScanner scanner;
    /**
     * Single-flight flag for the page scanner and the work that borrows it, such as license checks
     * and export captures. Most entry points return early while it is set, and refresh, find and
     * Ctrl+F are ignored too.
     */
    private boolean scannerRunning;
    private WebView webView;

    private final CourtPortalReturn courtPortalReturn = new CourtPortalReturn();
    private final CourtImportLoginReturn courtImportLoginReturn = new CourtImportLoginReturn();
    /**
     * All delayed work is posted here; revocation, preparation retirement and destroy clear every
     * pending callback at once with removeCallbacksAndMessages(null).
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs historical license validation off the main thread, one request at a time; revocation
     * and destroy shut it down.
     */
    private final ExecutorService manualLicenseExecutor = Executors.newSingleThreadExecutor();
    private final EjeWebViewAuthCapture ejeAuthCapture = new EjeWebViewAuthCapture();
    /**
     * Random key of this instance in ACTIVE_INSTANCES, so the registry can hold several activities
     * at once.
     */
    private final String activityRegistryId = UUID.randomUUID().toString();
    /**
     * Popup windows created by onCreateWindow, compared by identity; they are paused, resumed and
     * destroyed together with the main WebView.
     */
    private final Set<WebView> popupWebViews =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Tracks resumed and paused state. Its Effects callbacks stop or restart the URL observer loop
     * and pause or resume every portal WebView, including popups.
     */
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

    /**
     * courtLogoutObserver watches portal pages for logouts under this binding; ejeLogoutNavigation
     * holds the chain of EJE logout navigations that are let through without the portal policy.
     */
    private final CourtLogoutObserver courtLogoutObserver = new CourtLogoutObserver();
    private final EjeLogoutNavigation.Chain ejeLogoutNavigation = new EjeLogoutNavigation.Chain();
    /**
     * Realm the court account controller works in; it stays empty unless the realm resolved in
     * onCreate is one of CourtAccountsPolicy.REALMS, and then no controller exists.
     */
    private String courtCredentialRealm = "";
    private String courtLoginIntentId = "";
    /**
     * Last page start URL trusted for the PJN account realm; securePjnLoginReturn acts only after
     * such a navigation.
     */
    private String lastTrustedPjnLoginNavigation = "";
    /**
     * Document number at which the current login controller last saw a page; CourtAutoLoginRearm
     * compares it with the finished document to decide whether a new controller may be created.
     */
    private long courtLoginAttemptDocument = -1L;
    private final CourtAccountsManualBoundary courtManualBoundary = new CourtAccountsManualBoundary();
    private long courtBoundaryInspectionDocument = -1L;
    /**
     * Account owner and epoch captured from the intent at creation. accountBindingStillCurrent
     * compares them with the live session binding, and store, license and login calls are scoped
     * to them; empty and -1 mean no binding.
     */
    private String accountOwnerAtCreate = "";
    private long accountEpochAtCreate = -1L;
    /**
     * Key in ACTIVE_SESSIONS and suffix of the manual result job id.
     */
    private String sessionId = "";
    /**
     * Case this session expects: library id, case number, lower-case source and a direct case URL.
     * They start from the intent and are replaced as detection and library lookups confirm a case.
     */
    private String expectedCaseId = "";
    private String expectedCaseNumber = "";
    private String expectedSource = "";
    private String expectedCaseUrl = "";
    /**
     * Lower-case purpose from the intent, portal when blank; movement selects movementOnlyMode.
     */
    private String openPurpose = "portal";
    /**
     * activePageCaseIdentity is the identity derived from the URL being shown;
     * activeDetectedCaseFingerprint is the one computed from a confirmed scanner result, and a
     * change in the latter resets the case context.
     */
    private String activePageCaseIdentity = "";
    private String activeDetectedCaseFingerprint = "";
    /**
     * Epoch at which a scanner result last confirmed the case; looksLikeCase requires it to match
     * the current epoch, and -1 means none.
     */
    private long confirmedCaseNavigationEpoch = -1L;
    /**
     * Epoch of the last MEV commit-time probe (one per navigation) and the MEV URL whose case is
     * currently confirmed.
     */
    private long mevCommittedProbeEpoch = -1L;
    private String confirmedMevCaseLocation = "";
    /**
     * Remembers stable and temporary PJN case links seen during navigation and offers a stable
     * candidate for detection and login returns.
     */
    private final PjnStableNavigationTracker stablePjnNavigation = new PjnStableNavigationTracker();
    /**
     * Empty unless the activity runs a bulk job; many checks branch on whether it is empty.
     */
    private String bulkJobId = "";
    private ManualLoginResumeAction manualLoginResumeAction = ManualLoginResumeAction.DETECT;
    /**
     * Target URL and expected case number for the return after a manual login, filled by
     * beginManualLogin.
     */
    private String manualLoginTargetUrl = "";
    private String manualLoginExpectedNumber = "";
    private boolean loginSurfaceVisible = true;
    private String autoLoginSource = "";
    private String autoLoginJobId = "";
    /**
     * Manual scan preparation token; when set, login, resume and cancel calls go through
     * ManualScanPreflight instead of the job stores.
     */
    private String manualPreparationToken = "";
    /**
     * Hands out tickets for auto-login target probes; resetAutoLoginTargetProbe resets it on every
     * page start so older probe results are rejected.
     */
    private final PortalLoginProbeCycle autoLoginProbeCycle = new PortalLoginProbeCycle();
    /**
     * Case page to reload after the document viewer closes; set only to trusted URLs that are not
     * documents themselves.
     */
    private String documentReturnUrl = "";
    private String documentMovementContextId = "";
    /**
     * MEV movement page confirmed in this navigation; isConfirmedMevMovementPanel requires the
     * epoch and URL to still match.
     */
    private long confirmedMevMovementEpoch = -1L;
    private String confirmedMevMovementUrl = "";
    /**
     * Movement being opened: URL, source, referer case page, title, MIME type and content
     * disposition, kept until the viewer launches or the flow is canceled.
     */
    private String pendingMovementUrl = "";
    private String pendingMovementSource = "";
    private String pendingMovementReferer = "";
    private String pendingMovementTitle = "";
    private String pendingMovementMimeType = "";
    private String pendingMovementContentDisposition = "";
    /**
     * Last case page shown, preferred as the return URL and referer when a document opens.
     */
    private String lastCasePageUrl = "";
    /**
     * URL of the case the user is looking at, used as the default login return target.
     */
    private String manualTargetUrl = "";
    private String manualLoginSource = "";
    /**
     * lastFinishedUrl suppresses a repeated finish of the same URL during a scan; lastObservedUrl
     * is the URL beginCaseNavigation last recorded, which the observer loop compares against.
     */
    private String lastFinishedUrl = "";
    private String lastObservedUrl = "";
    /**
     * Epoch for which a detection retry is already scheduled, or -1; it limits retries to one
     * pending per navigation.
     */
    private long scheduledDiscoveryEpoch = -1L;

    /**
     * Court account login controller, or null when the realm or intent does not allow one; it is
     * closed on revocation, preparation retirement, finish and destroy.
     */
    private CourtAutoLoginController courtAccountLogin;
    // Polls the current URL and re-runs page detection and login checks when it changes.
    private final Runnable spaObserver = new Runnable() {
        @Override
        public void run() {
            // Returning here without rescheduling stops the loop; the lifecycle's scheduleObserver
            // effect restarts it on resume.
            if (!activityLifecycle.isResumed() || isFinishing() || isDestroyed()
                    || webView == null) return;
            final String observedUrl = webView.getUrl() == null ? "" : webView.getUrl();
            // A URL that differs from the last one recorded by beginCaseNavigation is treated as a
            // new document. Page starts record their URL through beginCaseNavigation too, so this
            // branch catches URL changes that arrived without a page start.
            if (!observedUrl.equals(lastObservedUrl)) {
                beginCaseNavigation(observedUrl);
                // Same document bookkeeping as a page start: the new document number invalidates
                // login and logout callbacks captured for the previous one, and the logout
                // observer is called with the same final flag as onPageFinished.
                courtLoginDocument += 1;
                courtDocumentStartedAt = System.currentTimeMillis();
                courtDocumentOrder = courtLogoutObserver.navigationStarted(courtLoginDocument);
                courtLogoutObserver.watchEje(webView, observedUrl, courtLoginDocument, courtDocumentOrder,
                        ejeAuthCapture.logoutSession(), true);
                if (courtAccountLogin != null && accountBindingStillCurrent()) {
                    courtAccountLogin.onPageStarted(observedUrl);
                }
                observeCourtLoginPage(webView, observedUrl);
                courtLogoutObserver.landing(webView, observedUrl, courtLoginDocument);
                observeCourtAccountBoundary(webView, observedUrl);
                // A new document restarts the detection attempt count used by the retry policy.
                pageDetectionAttempts = 0;
                // After 700 ms, and only if the page is still a trusted court page with no scan
                // running, the active flow continues in priority order: movement access,
                // auto-login, paused bulk login, started manual login, detection when not in bulk,
                // otherwise a bulk scan.
                handler.postDelayed(() -> {
                    if (!activityLifecycle.isResumed() || isFinishing()
                            || isDestroyed() || scannerRunning || webView == null
                            || !PortalPolicy.isTrustedCourtUri(
                                    Uri.parse(webView.getUrl() == null
                                            ? ""
                                            : webView.getUrl()))) {
                        return;
                    }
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
            // Re-inspects the account boundary at most every 2400 ms while a manual boundary is
            // pending or the activity returns to court import, so a login completed without a URL
            // change is still noticed.
            long now = System.currentTimeMillis();
            if ((courtManualBoundary.pending()
                    || returnsToCourtImport())
                    && !scannerRunning
                    && now - lastCourtBoundaryInspectionAt >= 2400L) {
                observeCourtAccountBoundary(webView, observedUrl);
            }
            // Login verification tick, throttled by lastLoginProbeAt to more than 1400 ms. Only
            // the movement, auto-login and bulk verifiers stamp that time; manual verification is
            // held back by scannerRunning, and with no login flow the tick falls back to the case
            // identity probe every CASE_IDENTITY_PROBE_INTERVAL_MS.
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
            // Schedules the next pass; the loop keeps running every SPA_OBSERVER_MS while the
            // activity stays resumed.
            scheduleSpaObserver();
        }
    };

    /**
     * Minimum spacing between periodic case identity probes while no login flow is active.
     */
    private static final long CASE_IDENTITY_PROBE_INTERVAL_MS = 2400L;

    /**
     * Stops a job from outside the activity by its id. A live bulk activity cancels through
     * cancelBulkFromUi; otherwise a live auto-login activity cancels its login and finishes. Both
     * run on the UI thread, and false means neither registry holds a live instance.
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
     * Delivers a library lookup for the page of the given session; a null id is looked up as
     * empty. Returns false when no live, unfinished activity owns the session; otherwise
     * applyCaseContext runs later on the UI thread and checks the context's navigationEpoch
     * against the current one.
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
    /**
     * Set by the first revokeForAccountChange so the teardown runs once; later calls only make
     * sure the activity finishes.
     */
    private boolean accountRevoked;

    /**
     * Tears down all account-bound work after a binding change. The PJN movement candidate is
     * retired on every call; on the first call only, the reference lock, login controller, license
     * executor, pending callbacks, scanner and probes are stopped, registry entries removed and
     * the WebViews destroyed before finishing without animation.
     */
    private void revokeForAccountChange() {
        if (savedPjnMovementCandidate != null) {
            savedPjnMovementCandidate.retire();
        }
        if (accountRevoked) {
            if (!isFinishing()) {
                finish();
            }
            return;
        }
        accountRevoked = true;
        cleanupReference();
        if (courtAccountLogin != null) {
            courtAccountLogin.close();
        }
        manualHistoricalRequestGeneration += 1;
        manualLicenseExecutor.shutdownNow();
        // Setting the terminal flags keeps onDestroy from emitting an auto-login cancel and turns
        // finishBulk into a no-op, so revocation sends no job events for interrupted work.
        autoLoginTerminalEmitted = true;
        bulkFinished = true;
        manualLoginPending = false;
        movementAccessPending = false;
        movementLoginPending = false;
        // Removes every pending callback, including the observer loop and any delayed scan, reload
        // or login step.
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
        // Registry entries are removed here as well as in onDestroy, so outside callers stop
        // reaching this activity while it is still finishing.
        removeOwnedActivity(ACTIVE_SESSIONS, sessionId, this);
        removeOwnedActivity(ACTIVE_BULK, bulkJobId, this);
        removeOwnedActivity(ACTIVE_LOGIN_JOBS, autoLoginJobId, this);
        ACTIVE_INSTANCES.remove(activityRegistryId);
        // The WebViews are destroyed before finish so no portal page keeps running under the
        // revoked account while the activity winds down.
        destroyPortalWebViews();
        if (!isFinishing()) {
            finish();
        }
        overridePendingTransition(0, 0);
    }

    /**
     * Revokes every open portal screen for an account change. Off the main
     * thread it waits up to ACCOUNT_CHANGE_UI_TIMEOUT_MS for the revocation to
     * run and reports whether it completed.
     */
    static boolean finishAllForAccountChange() {
        // Snapshot of the registry taken before posting, so instances registered after this call
        // are not revoked by it.
        final List<WeakReference<PortalActivity>> currentInstances =
                new ArrayList<>(ACTIVE_INSTANCES.values());
        final Runnable revocation = () -> {
            // The import plugin's account-change cancellation runs first, in the same main-thread
            // task as the per-activity revocations.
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
        // On the main thread the revocation runs inline and the method reports true.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            revocation.run();
            return true;
        }
        final CountDownLatch done = new CountDownLatch(1);
        // Off the main thread the task is posted ahead of queued work; the latch is released in
        // finally, so an exception inside the revocation still frees the waiting thread.
        final boolean posted = new Handler(Looper.getMainLooper())
                .postAtFrontOfQueue(() -> {
                    try {
                        revocation.run();
                    } finally {
                        done.countDown();
                    }
                });
        // postAtFrontOfQueue returns false when the main looper is quitting; nothing was scheduled
        // then.
        if (!posted) {
            return false;
        }
        // True only if the revocation finished within ACCOUNT_CHANGE_UI_TIMEOUT_MS. After a
        // timeout the task stays queued and may still run; an interrupt restores the thread's
        // interrupt flag and reports false.
        try {
            return done.await(ACCOUNT_CHANGE_UI_TIMEOUT_MS,
                    TimeUnit.MILLISECONDS);
        } catch (InterruptedException interrupted) {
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
        // Activity fields are read directly below, so any other thread gets false and nothing is
        // revoked.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            return false;
        }
        final List<PortalActivity> targets = new ArrayList<>();
        for (WeakReference<PortalActivity> reference : ACTIVE_INSTANCES.values()) {
            final PortalActivity activity = reference == null
                    ? null
                    : reference.get();
            // Collected, destroyed and finishing activities are skipped; they cannot veto and need
            // no revocation.
            if (activity == null || activity.isDestroyed()
                    || activity.isFinishing()) {
                continue;
            }
            final WebView view = activity.webView;
            final String currentUrl = view == null
                    ? ""
                    : view.getUrl();
            // An activity belongs to the realm when its intent pinned that realm or its current
            // URL is trusted for it.
            if (!realm.equals(activity.stringExtra(EXTRA_COURT_ACCOUNT_REALM))
                    && !CourtAccountsPolicy.trusted(realm, currentUrl)) {
                continue;
            }
            // Any matching activity that is scanning, capturing an export or running an unfinished
            // bulk job vetoes the whole call; because revocation only starts after the loop, no
            // activity is revoked when the result is false.
            if (activity.scannerRunning || activity.ephemeralCaptureRunning
                    || (!activity.bulkJobId.isEmpty()
                    && !activity.bulkFinished)) {
                return false;
            }
            targets.add(activity);
        }
        for (PortalActivity activity : targets) {
            activity.revokeForAccountChange();
        }
        return true;
    }

    /**
     * Stored EJE Authorization header for this activity's owner and epoch; an empty value means no
     * credential, which the movement and login flows treat as needing a login.
     */
    private String ejeAuthorizationHeader() {
        return EjeAuthStore.authorizationHeader(getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
    }

    /**
     * Current only with a non-empty owner and a non-negative epoch that still match the session
     * snapshot, so an activity launched without binding extras never passes.
     */
    private boolean accountBindingStillCurrent() {
        return !accountOwnerAtCreate.isEmpty() && accountEpochAtCreate >= 0
                && AutoScanManager.sessionBindingMatchesSnapshot(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate, false);
    }

    /**
     * Removes the key only while it still maps to this activity; remove(key, current) also skips
     * it when another instance replaced the entry between the get and the remove. Null or empty
     * keys are ignored, so modes that never set an id can pass their empty id.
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

    /**
     * Drops the stored EJE authorization for this binding, so the next captured header has to come
     * from a fresh login.
     */
    private void clearEjeAuthorizationForActivity() {
        EjeAuthStore.clearAuthorizationForBinding(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
    }

    /**
     * Sets up one portal session. The binding check runs first, then the intent fixes the mode,
     * the court account controller is created when a supported realm applies, and only then are
     * the interface and WebView built and the first URL loaded.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The mere presence of the bulk extra, even with an empty value, selects the transparent
        // theme; it has to be applied before super.onCreate for the window to use it.
        boolean transparentLoginSurface = getIntent() != null
                && getIntent().hasExtra("portal_bulk_job_id");
        if (transparentLoginSurface) {
            setTheme(R.style.AppTheme_TransparentPortal);
        }
        super.onCreate(savedInstanceState);
        // Transport diagnostics are enabled only for builds whose version name contains the text
        // diagnostic; any failure reading the package info leaves them off.
        try {
            String versionName = getPackageManager()
                    .getPackageInfo(getPackageName(), 0).versionName;
            scanTransportDiagnosticEnabled = versionName != null
                    && versionName.contains("diagnostic");
        } catch (Exception ignored) {
        }
        accountOwnerAtCreate =
                stringExtra("portal_account_owner").trim();
        accountEpochAtCreate = getIntent() != null
                && getIntent().hasExtra("portal_account_epoch")
                ? getIntent().getLongExtra(
                "portal_account_epoch", -1L)
                : -1L;
        // A stale or missing binding ends the activity with RESULT_CANCELED before anything is
        // registered or built, so the teardown in onDestroy has to cope with null views and empty
        // ids.
        if (!accountBindingStillCurrent()) {
            setResult(RESULT_CANCELED);
            finish();
            overridePendingTransition(0, 0);
            return;
        }
        ACTIVE_INSTANCES.put(activityRegistryId, new WeakReference<>(this));
        // The window draws behind the system bars; applySystemBarInsets then pads the root and
        // toolbar by hand.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(
                getWindow(), getWindow().getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(true);
        getWindow().setBackgroundDrawable(new ColorDrawable(
                transparentLoginSurface
                        ? Color.TRANSPARENT
                        : Color.WHITE));

        // The session id keys ACTIVE_SESSIONS and the manual result job; a fresh UUID is used when
        // the launcher passed none or an empty one.
        sessionId = getIntent().getStringExtra("portal_session_id");
        if (sessionId == null || sessionId.isEmpty()) {
            sessionId = UUID.randomUUID().toString();
        }
        expectedCaseId = stringExtra("portal_case_id");
        // Temporary export launches never count as library cases, so their case id is dropped and
        // caseExistsInLibrary below comes out false.
        if (getIntent().getBooleanExtra("portal_ephemeral_export", false)
                || expectedCaseId.startsWith("ephemeral-export-")) {
            expectedCaseId = "";
        }
        expectedCaseNumber = stringExtra("portal_case_number");
        expectedSource = stringExtra("portal_source").toLowerCase(Locale.ROOT);
        openPurpose = stringExtra("portal_purpose").trim().toLowerCase(Locale.ROOT);
        if (openPurpose.isEmpty()) openPurpose = "portal";
        movementOnlyMode = "movement".equals(openPurpose);
        caseExistsInLibrary = !expectedCaseId.isEmpty();
        // On-demand historical access overrides the static flag: allowHistorical starts false and
        // each PJN scan decides it after a license check.
        allowHistorical = getIntent().getBooleanExtra("portal_allow_historical", false);
        historicalOnDemand = getIntent().getBooleanExtra("portal_historical_on_demand", false);
        if (historicalOnDemand) allowHistorical = false;
        bulkJobId = stringExtra("portal_bulk_job_id");
        autoLoginSource = supportedSource(stringExtra("portal_auto_login_source"));
        autoLoginJobId = stringExtra("portal_auto_login_job_id");
        manualPreparationToken = stringExtra("portal_manual_preparation");
        // A preparation launch must still be current for this owner and epoch, otherwise the
        // activity closes at once; a current one is registered so closeManualPreparation can reach
        // it.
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
        // Must run after the bulk, auto-login and preparation fields above are read, because
        // resolveCourtLoginIntent chooses its id from them.
        courtLoginIntentId = resolveCourtLoginIntent(savedInstanceState);
        autoLoginMode = !autoLoginSource.isEmpty();
        // Job ids starting with manual- belong to manual scans: their manager learns the login
        // screen opened, and the matching login-required notification is dismissed.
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
        // The event receiver comes from a parcelable extra and may be absent; emit then drops
        // every event.
        eventReceiver = getIntent().getParcelableExtra("pelbefen_event_receiver");
        scanner = new PortalScanner(this, handler);
        // The realm falls back to the auto-login source and then to the expected case source; only
        // a member of CourtAccountsPolicy.REALMS gets a login controller.
        String credentialRealm = stringExtra("court_account_realm");
        if (credentialRealm.isEmpty()) {
            credentialRealm = autoLoginSource.isEmpty() ? expectedSource : autoLoginSource;
        }
        if (Arrays.asList(CourtAccountsPolicy.REALMS).contains(credentialRealm)) {
            courtCredentialRealm = credentialRealm;
            boolean explicitIntent = getIntent().getBooleanExtra(
                    "court_account_explicit", false);
            // A user intent counts only on a fresh create and only if consume accepts it for this
            // owner, epoch and realm; the extra is then removed so a recreated activity cannot
            // present it again.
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

        // buildInterface creates the views and the WebView used by the next three calls, so this
        // order is required; a WebView created while the lifecycle asks for pausing starts paused.
        buildInterface();
        hydrateInitialMovementContext();
        configureWebView();
        pauseNewPortalWebViewIfNeeded(webView);
        // Back first closes an open find bar and otherwise goes to handlePortalBack.
        getOnBackPressedDispatcher().addCallback(this,
                new OnBackPressedCallback(true) {
                    @Override
                    public void handleOnBackPressed() {
                        if (findBar != null && findBar.close()) return;
                        handlePortalBack();
                    }
                });
        // Auto-login loads the source's login page directly; a source with no login URL shows a
        // toast and cancels the login job.
        if (autoLoginMode) {
            showLoginSurface("Inicia sesion en "
                    + autoLoginSource.toUpperCase(Locale.ROOT)
                    + ". PelbeFen continuara automaticamente.");
            String url = PortalPolicy.loginUrl(autoLoginSource);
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
            // Manual mode requires an allowed HTTP or HTTPS URL from the intent; anything else
            // shows a toast and closes.
            Uri requestedUri = Uri.parse(stringExtra("portal_url"));
            if (!PortalPolicy.isAllowedHttpUri(requestedUri)) {
                Toast.makeText(this, "Enlace judicial invalido.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // The requested URL seeds the manual target, the PJN stable tracker and the page case
            // identity, and for a library case with a direct case link also expectedCaseUrl.
            manualTargetUrl = requestedUri.toString();
            observeStablePjnNavigation(requestedUri);
            activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(
                    requestedUri, expectedSource);
            if (!expectedCaseId.isEmpty() && !PortalPolicy.directCaseIdentity(requestedUri,
                    expectedSource).isEmpty()) {
                expectedCaseUrl = requestedUri.toString();
            }
            manualLoginSource = expectedSource.isEmpty()
                    ? PortalPolicy.sourceForUri(requestedUri)
                    : expectedSource;
            // Target dispatch: the movement purpose opens the URL as a movement with the case page
            // as referer, document-like or EJE API links go straight to the viewer, a PJN
            // reference extra is resolved first, and anything else loads in the WebView.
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
     * Resolves a PJN reference passed by the launcher into a verified case URL and loads it. The
     * panel stays expanded with the scan button hidden while resolving. The process mutex permit
     * has to block readers and be acquired first; failing that, or unparsable reference JSON, ends
     * in the catch branch.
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
            // The reference is marked verified and carries the import scopes; after resolution the
            // same object becomes referenceRecord, which makes PJN header checks strict and manual
            // identity matching exact.
            JSONObject reference = new JSONObject()
                    .put("source", "pjn")
                    .put("pjnReferenceVerified", true)
                    .put("pjnReference",
                            new JSONObject(stringExtra("portal_pjn_reference_json")))
                    .put("pjnImportScopes",
                            new JSONArray(stringExtra("portal_pjn_scopes_json")));
            if (!ScanWorkerProcessMutex.blockReaders(referencePermit)
                    || !ScanWorkerProcessMutex.tryAcquire(referencePermit)) {
                throw new IllegalStateException("court-busy");
            }
            CourtAccountsStore.Use identity =
                    CourtAccountsStore.captureIdentity(this, "pjn");
            referenceIdentity = identity;
            caseStatusView.setText("Buscando el expediente en PJN…");
            // The resolver keeps working only while the binding is current, the activity is not
            // finishing and the captured court identity is still current.
            referenceResolver = new PortalImportPjnResolver(this,
                    () -> accountBindingStillCurrent()
                            && !isFinishing()
                            && identity.isCurrent(this));
            referenceResolver.resolve(reference,
                    (uri, error, requiresLogin) -> {
                        // The field is cleared before cleanupReference, so the cleanup does not
                        // cancel the resolver that is delivering this callback; the permit and
                        // identity are released either way.
                        referenceResolver = null;
                        cleanupReference();
                        if (!accountBindingStillCurrent() || isFinishing()) return;
                        if (!error.isEmpty()) {
                            caseStatusView.setText(requiresLogin
                                    ? "Iniciá sesión en PJN y volvé a abrir el expediente."
                                    : "No pude ubicar y verificar este expediente en PJN. "
                                    + "Volvé a intentar.");
                            // On a login failure the PJN login page opens; the user has to reopen
                            // the case afterwards.
                            if (requiresLogin) {
                                webView.loadUrl(PortalPolicy.loginUrl("pjn"));
                            }
                            return;
                        }
                        // Success: the case number comes from the reference, the panel collapses
                        // and hides, and the resolved URL becomes both the manual target and the
                        // loaded page.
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
     * Releases what openReference holds: cancels a resolver still in flight, closes the captured
     * identity, lifts the reader block and finishes the permit. It runs after resolution, on
     * failure, on revocation and in onDestroy.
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
     * Intent string extra with a missing value read as empty, so callers can trim and test it
     * directly.
     */
    private String stringExtra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }

    /**
     * Restores the movement panel from the session named in the intent, but only when that session
     * was created for the same owner, epoch and case id; otherwise the context id is dropped and
     * the panel stays empty.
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
        // The candidate lets a saved PJN case restore this movement context after its identity is
        // confirmed on the page.
        savedPjnMovementCandidate = SavedPjnMovementContextCandidate.capture(
                documentMovementContextId,
                expectedCaseNumber,
                accountOwnerAtCreate,
                accountEpochAtCreate
        );
        // The intent's active movement id wins over the one stored in the session, and the
        // session's source fills an empty expectedSource.
        String intentActiveId = stringExtra("portal_active_movement_id");
        movementPanel.setActiveIdentity(
                intentActiveId.isEmpty() ? session.activeIdentity : intentActiveId
        );
        if (!session.caseTitle.isEmpty()) caseTitleView.setText(session.caseTitle);
        if (expectedSource.isEmpty()) expectedSource = session.source;
    }

    /**
     * Builds the view tree in code: a column with toolbar, page progress bar, find bar, WebView
     * and collapsible case panel, placed in a frame that also holds the full-screen scan overlay.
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

        // Reload and find are ignored while a scan runs, so the scanner's page is not replaced or
        // disturbed under it.
        Button refresh = toolbarButton("↻");
        refresh.setContentDescription("Actualizar portal");
        refresh.setOnClickListener(view -> { if (!scannerRunning) webView.reload(); });
        toolbar.addView(refresh);

        Button find = toolbarButton("⌕");
        find.setContentDescription("Buscar en esta pagina");
        find.setOnClickListener(view -> { if (findBar != null && !scannerRunning) findBar.open(); });
        toolbar.addView(find);

        Button close = toolbarButton("×");
        close.setContentDescription("Cerrar portal");
        // Closing an unfinished bulk job goes through cancelBulkFromUi so the job is marked
        // canceled and a finish event is sent; anything else just finishes.
        close.setOnClickListener(view -> {
            if (!bulkJobId.isEmpty() && !bulkFinished) {
                cancelBulkFromUi();
            } else {
                finish();
            }
        });
        toolbar.addView(close);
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
        // Inserted at index 1, between the toolbar and the page progress bar.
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
        // A maximum of 1 is only a starting value; startOrResumeBulk sets it to the number of
        // cases.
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

        // Shown by updateLicensePresentation only on PJN pages where the plan denies historical
        // scans; tapping it explains the restriction.
        historicalPlanButton = actionButton("Historial", false);
        historicalPlanButton.setVisibility(View.GONE);
        historicalPlanButton.setOnClickListener(view -> NativeLicenseUi.show(this,
                planRestriction("historical_scan")));
        panelDetails.addView(historicalPlanButton);

        scanButton = actionButton("Escanear y guardar", true);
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
        // The download and scan buttons share the row at a width ratio of 1 to 1.15.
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
        // Gesture setup needs the case panel, its parts and the WebView, so it runs after all of
        // them exist.
        attachBottomSheetGestures();

        FrameLayout contentHost = new FrameLayout(this);
        contentHost.addView(rootView,
                new FrameLayout.LayoutParams(-1, -1));
        // Added after rootView, so the overlay draws above the portal when visible.
        manualScanOverlay = buildManualScanOverlay();
        contentHost.addView(manualScanOverlay,
                new FrameLayout.LayoutParams(-1, -1));
        setContentView(contentHost);
        applySystemBarInsets(toolbar);
    }

    /**
     * Back handling in priority order: cancel a running export capture, cancel auto-login, cancel
     * an unfinished bulk job, close a movement flow, abandon a manual login, step back from a
     * confirmed MEV movement page, then walk browser history, finishing when there is none.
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
        // During a manual login, Back abandons the case and closes the activity instead of
        // navigating.
        if (manualLoginPending || manualLoginStarted) {
            abandonCurrentCaseReturn();
            finish();
            return;
        }
        // Leaving a confirmed MEV movement page only hides the panel; no case exit starts, so the
        // case context stays.
        if (isConfirmedMevMovementPanel() && webView != null && webView.canGoBack()) {
            hideUnverifiedCasePanel();
            webView.goBack();
            return;
        }
        // Leaving a case starts a case exit: history is walked back until a trusted non-case page
        // loads (see finishCaseExitOnSafeSurface).
        if (hasActiveCaseContext()) {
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

    /**
     * Stops a pending movement open and shows the previous document from the movement history when
     * one exists and is allowed; otherwise clears that history and finishes without animation.
     */
    private void cancelMovementFlowAndFinish() {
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
        // The previous entry's movement identity, or else its URL, marks the active movement
        // before the viewer reopens it.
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
     * True when any case state is known: a case-looking detected page, a fingerprint, a page
     * identity, the library flag, an expected id or URL, or a current URL that is itself a direct
     * case link.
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

    /**
     * Begins a case exit: clears the EJE logout chain and the history step count, stops the
     * scanner, forgets the stable PJN candidate and advances the epoch so any pending scanner
     * result is rejected, then wipes the case context.
     */
    private void abandonCurrentCaseReturn() {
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

    /**
     * With the decor not fitting system windows, the root takes the side insets and the larger of
     * the navigation bar and keyboard insets at the bottom, while the toolbar grows by the top
     * inset; a 24 dp status bar, for example, gives an 80 dp toolbar with 28 dp top padding.
     */
    private void applySystemBarInsets(LinearLayout toolbar) {
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                    | WindowInsetsCompat.Type.displayCutout());
            Insets ime = windowInsets.getInsets(WindowInsetsCompat.Type.ime());
            rootView.setPadding(bars.left, 0, bars.right, Math.max(bars.bottom, ime.bottom));
            toolbar.setPadding(dp(8), dp(4) + bars.top, dp(8), dp(4));
            ViewGroup.LayoutParams toolbarParams = toolbar.getLayoutParams();
            toolbarParams.height = dp(56) + bars.top;
            toolbar.setLayoutParams(toolbarParams);
            return windowInsets;
        });
        ViewCompat.requestApplyInsets(rootView);
    }

    /**
     * Full-screen card shown during scans and export preparation. Being clickable and focusable,
     * it takes the touches so the portal underneath cannot be used meanwhile; the cancel button
     * inside is shown only for export captures.
     */
    private FrameLayout buildManualScanOverlay() {
        FrameLayout overlay = new FrameLayout(this);
        overlay.setBackgroundColor(Color.rgb(245, 249, 247));
        overlay.setClickable(true);
        overlay.setFocusable(true);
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

    /**
     * Null or blank texts fall back to the default title and status; bringToFront keeps the
     * overlay above the root.
     */
    private void showManualScanOverlay(String title, String status) {
        if (manualScanOverlay == null) {
            return;
        }
        manualScanOverlayTitle.setText(title == null || title.trim().isEmpty() ? "Escaneando expediente" : title);
        manualScanOverlayStatus.setText(status == null || status.trim().isEmpty()
                ? "PelbeFen esta leyendo todos los movimientos del portal." : status);
        manualScanOverlay.setVisibility(View.VISIBLE);
        manualScanOverlay.bringToFront();
    }

    /**
     * Also hides the export cancel button, so it never stays visible on a later scan overlay.
     */
    private void hideManualScanOverlay() {
        if (manualScanOverlay != null) {
            manualScanOverlay.setVisibility(View.GONE);
        }
        if (ephemeralCaptureCancel != null) {
            ephemeralCaptureCancel.setVisibility(View.GONE);
        }
    }

    /**
     * The controller moves the case panel between a 74 dp height, a 280 dp height and the full
     * height computed by movementSheetFullHeight; drags start on the handle or the case title.
     */
    private void attachBottomSheetGestures() {
        movementSheetController = new MovementBottomSheetController(rootView, casePanel, panelDetails, panelHandle,
                dp(74), dp(280), this::movementSheetFullHeight, movementPanel::revealActive, new View[]{webView});
        movementSheetController.attach(panelHandle, caseTitleView);
    }

    /**
     * Expanded maps to sheet state 1 and collapsed to 0, both animated.
     */
    private void setPanelExpanded(boolean expanded) {
        setPanelState(expanded ? 1 : 0);
    }

    private void setPanelState(int state) {
        setPanelState(state, true);
    }

    /**
     * A no-op until attachBottomSheetGestures has created the controller.
     */
    private void setPanelState(int state, boolean animate) {
        if (movementSheetController != null) {
            movementSheetController.setState(state, animate);
        }
    }

    /**
     * Full sheet height is the root height minus toolbar, page progress and root padding, never
     * below 281 dp. Example: root 2000 px, toolbar 210, progress 8 and padding 120 give 1662 px.
     */
    private int movementSheetFullHeight() {
        int rootHeight = rootView == null ? 0 : rootView.getHeight();
        int chromeHeight = (toolbarView == null ? 0 : toolbarView.getHeight())
                + (pageProgress == null ? 0 : pageProgress.getHeight());
        int rootPadding = rootView != null ? rootView.getPaddingTop() + rootView.getPaddingBottom() : 0;
        return Math.max(dp(281), rootHeight - chromeHeight - rootPadding);
    }

    /**
     * Makes a bulk run invisible: transparent root and WebView at alpha 0, hidden toolbar,
     * progress bar and panel, and no window dim. Does nothing outside bulk mode.
     */
    private void hideBulkSurface() {
        if (bulkJobId.isEmpty()) {
            return;
        }
        bulkLoginSurfaceVisible = false;
        rootView.setBackgroundColor(Color.TRANSPARENT);
        toolbarView.setVisibility(View.GONE);
        pageProgress.setVisibility(View.GONE);
        webView.setAlpha(0.0F);
        webView.setBackgroundColor(Color.TRANSPARENT);
        casePanel.setVisibility(View.GONE);
        getWindow().setDimAmount(0.0F);
    }

    /**
     * Shows the WebView again on white with the toolbar for a login and hides the case panel; in
     * bulk mode it records that the login surface is visible.
     */
    private void showLoginSurface(String message) {
        bulkLoginSurfaceVisible = !bulkJobId.isEmpty();
        rootView.setBackgroundColor(Color.WHITE);
        toolbarView.setVisibility(View.VISIBLE);
        webView.setAlpha(1.0F);
        webView.setBackgroundColor(Color.WHITE);
        hideUnverifiedCasePanel();
    }

    /**
     * Applies a library lookup for the detected page. It is ignored in bulk and auto-login modes
     * and when its navigationEpoch belongs to another navigation.
     */
    private void applyCaseContext(JSONObject context) {
        if (context == null || !bulkJobId.isEmpty() || autoLoginMode) {
            return;
        }
        if (!PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, context.optLong("navigationEpoch", -1L))) {
            return;
        }
        String contextUrl = context.optString("url");
        String currentUrl = webView != null && webView.getUrl() != null ? webView.getUrl() : "";
        // A non-case context keeps a confirmed MEV movement panel; outside movement and manual
        // login flows it clears the case context, and during them it only hides the panel.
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
        // The context must describe the same case location as the current URL (see
        // sameCaseLocation) and a case must already be detected on the page.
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
        // Source and case number of the scanner result and the context must agree, and when both
        // the detected URL and the context's stable URL yield a direct identity, those must be
        // equal too.
        if (!PortalCaseRules.pageIdentityMatches(detectedSource, contextSource, detectedNumber, contextNumber)) {
            return;
        }
        String detectedIdentity = PortalPolicy.directCaseIdentity(Uri.parse(detectedPage.optString("url", "")),
                detectedSource);
        String stableUrl = context.optString("stableUrl", "");
        String stableIdentity = PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), contextSource);
        if (!detectedIdentity.isEmpty() && !stableIdentity.isEmpty() && !detectedIdentity.equals(stableIdentity)) {
            return;
        }
        // A library case adopts the context's id, number and source; expectedCaseUrl takes the
        // stable URL first and then the context URL, each only when it is a direct case link.
        boolean exists = context.optBoolean("exists", false);
        caseExistsInLibrary = exists;
        expectedCaseId = exists ? context.optString("caseId") : "";
        expectedCaseNumber = !contextNumber.isEmpty() ? contextNumber : detectedNumber;
        expectedSource = !contextSource.isEmpty() ? contextSource : detectedSource;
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
        // Library movements update the current panel session when it belongs to the same case and
        // account, otherwise a new bound session is stored and the panel switches to it.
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
        caseStatusView.setText(exists
                ? context.optInt("movementCount", movements != null ? movements.length() : 0)
                + " movimientos en tu biblioteca."
                : getString(R.string.portal_unsaved_case_help));
        // The panel opens expanded for unsaved cases so the save action is in view, and collapsed
        // for library cases.
        setPanelExpanded(!exists);
    }

    /**
     * Runs for every new document. A URL matching a known MEV movement, outside login and bulk
     * flows, switches to movement access with that movement active. Then the scanner stops, the
     * epoch advances, the panel hides outside bulk mode, the PJN tracker records the document and
     * the saved PJN candidate learns whether this is a direct case page.
     */
    private void beginCaseNavigation(String url) {
        JSONObject movement = knownMevMovement(url);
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
        advanceCaseNavigationEpoch();
        if (bulkJobId.isEmpty()) {
            hideUnverifiedCasePanel();
        }
        // The null check comes after the movement lookup, which receives the raw value.
        if (url == null) {
            url = "";
        }
        lastObservedUrl = url;
        Uri uri = Uri.parse(url);
        observeStablePjnNavigation(uri);
        stablePjnNavigation.bindDocument(PortalPolicy.isStablePjnCaseUri(uri), PortalPolicy.isTemporaryPjnCaseUri(uri),
                caseNavigationEpoch, System.currentTimeMillis());
        if (savedPjnMovementCandidate != null) {
            boolean directPjnCase = "pjn".equals(PortalPolicy.sourceForUri(uri))
                    && PortalPolicy.isDirectCaseUri(uri, "pjn")
                    && !PortalPolicy.looksLikeLogin(uri, "");
            savedPjnMovementCandidate.navigationStarted(caseNavigationEpoch, directPjnCase,
                    PortalPolicy.isStablePjnCaseUri(uri) ? uri.toString() : "");
        }
        // Finally drops the known case when the new URL leaves it.
        clearStaleCaseContextForUrl(lastObservedUrl);
    }

    /**
     * Invalidates everything tied to the previous page: closes the find bar, cancels an export
     * capture, bumps the export and historical-license generations, advances the epoch and clears
     * the confirmed-case markers and the discovery window.
     */
    private void advanceCaseNavigationEpoch() {
        if (findBar != null) {
            findBar.close();
        }
        if (ephemeralCaptureRunning) {
            cancelEphemeralCapture();
        }
        ephemeralCaptureGeneration += 1L;
        ephemeralCaptureRunning = false;
        manualHistoricalRequestGeneration += 1L;
        // Wrap around to 1 instead of overflowing; the epoch never goes below 1.
        caseNavigationEpoch = caseNavigationEpoch != Long.MAX_VALUE ? Math.max(1L, caseNavigationEpoch + 1L) : 1L;
        confirmedCaseNavigationEpoch = -1L;
        mevCommittedProbeEpoch = -1L;
        confirmedMevCaseLocation = "";
        confirmedMevMovementEpoch = -1L;
        confirmedMevMovementUrl = "";
        pageDiscoveryStartedAt = 0L;
        scheduledDiscoveryEpoch = -1L;
    }

    /**
     * Feeds the tracker the URL when it is a stable PJN case link (empty otherwise), whether it is
     * a temporary one, and the time.
     */
    private void observeStablePjnNavigation(Uri uri) {
        String stableUrl = PortalPolicy.isStablePjnCaseUri(uri) ? uri.toString() : "";
        stablePjnNavigation.observe(stableUrl, PortalPolicy.isTemporaryPjnCaseUri(uri), System.currentTimeMillis());
    }

    /**
     * Decides whether the next URL leaves the known case. Login and document pages and any login,
     * bulk or movement flow keep the visible case; otherwise PortalCaseRules compares the current
     * page identity with the next URL's.
     */
    private void clearStaleCaseContextForUrl(String nextUrl) {
        Uri nextUri = Uri.parse(nextUrl == null ? "" : nextUrl);
        boolean trustedPortal = PortalPolicy.isTrustedCourtUri(nextUri);
        String nextSource = supportedSource(PortalPolicy.sourceForUri(nextUri));
        String nextCase = PortalPolicy.navigationCaseIdentity(nextUri, nextSource);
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
            // When cleared, the next URL's source and identity become current; a direct case link
            // also becomes the manual target and, when it has a direct identity, the expected case
            // URL.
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
        // An empty page identity is filled from the next URL even when nothing is cleared.
        if (activePageCaseIdentity.isEmpty() && !nextCase.isEmpty()) {
            activePageCaseIdentity = nextCase;
        }
    }

    /**
     * Resets case state for a new page: cancels any manual login attempt, forgets the reference
     * record, library flag, expected case data, detected page and fingerprint, hides the overlay,
     * panel, scan and download buttons and empties the movement list. The page identity survives
     * only when asked to.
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
        // Probe state and targets are reset too, so a later beginManualLogin starts with the full
        // probe budget.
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
     * Compares two URLs as case locations. Both must map to the same non-empty source. PJN
     * compares identificacion, idCamara and eid joined by bars, ignoring case; when both sides
     * have none (key of two bars), a non-empty cid must match. MEV needs equal non-empty nidCausa.
     * Others use the first of expId, cuij, listaCuij, expediente, id present on the first URL,
     * else full string equality. Example: identificacion=A1&idCamara=7 and
     * identificacion=a1&idCamara=7 match.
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
                    return currentValue.equalsIgnoreCase(queryValue(next, key));
                }
            }
            return current.toString().equals(next.toString());
        } catch (Exception exception) {
            return false;
        }
    }

    /**
     * Finds a query parameter by case-insensitive name and returns its trimmed value.
     * Uri.getQueryParameterNames throws for opaque URIs, which the catch turns into an empty
     * result.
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

    /**
     * Strong buttons are white on dark green, the others dark green on pale green; text keeps its
     * case.
     */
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
     * Installs the EJE auth capture and court logout observer on the main WebView before any page
     * loads, then sets the web settings, cookies, the chrome client for console, progress, title
     * and popups, the navigation client that drives detection and login flows, and the download
     * listener. The logout observer's callback closes the court account controller.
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
        // File and content URIs are not reachable from portal pages; documents open through the
        // viewer activity instead.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Popups are allowed but handled by onCreateWindow, which sends the popup's first URL into
        // the main view or the document viewer.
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

        // Portal logins rely on cookies, including third-party ones for this WebView;
        // onPageFinished flushes them to storage.
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        cookies.setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            // Console messages are only classified for transport diagnostics; returning true marks
            // them handled.
            @Override
            public boolean onConsoleMessage(ConsoleMessage message) {
                if (message != null) {
                    recordScanTransportDiagnostic(
                            PjnTransportDiagnostic.consoleKind(message.message())
                    );
                }
                return true;
            }

            // The thin progress bar stays visible until a page reports 100.
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                pageProgress.setProgress(newProgress);
                pageProgress.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
            }

            // Blank titles keep the previous toolbar title.
            @Override
            public void onReceivedTitle(WebView view, String title) {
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
                // Tracked in popupWebViews so lifecycle pausing and destroyPortalWebViews reach
                // it.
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

                    // Handles only the first non-blank URL. Allowed links open as documents, with
                    // the opener's URL as referer, or load in the main view after recording any
                    // case navigation; blocked ones show a toast. The popup is destroyed in every
                    // case.
                    private void consume(String url) {
                        if (consumed || url == null || url.equals("about:blank")) return;
                        consumed = true;
                        Uri nextUri = Uri.parse(url);
                        if (isAllowedPortalNavigation(nextUri)) {
                            observeStablePjnNavigation(nextUri);
                            if (PortalPolicy.looksLikeDocument(nextUri, "", "")) {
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

                    // Returning true keeps the popup from loading the URL itself.
                    @Override
                    public boolean shouldOverrideUrlLoading(
                            WebView view,
                            WebResourceRequest request
                    ) {
                        consume(request.getUrl().toString());
                        return true;
                    }

                    // Both this callback and the override call consume; the consumed flag makes
                    // the first one win.
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        consume(url);
                    }

                    // A popup whose renderer died is marked consumed and destroyed; returning true
                    // keeps the app process alive.
                    @Override
                    public boolean onRenderProcessGone(
                            WebView view,
                            RenderProcessGoneDetail detail
                    ) {
                        consumed = true;
                        destroyPopupWebView(view);
                        return true;
                    }
                });
                // The popup is attached invisibly, one by one pixel, to the main WebView's parent,
                // and paused when the activity is currently paused.
                ViewGroup host = (ViewGroup) webView.getParent();
                temporary.setAlpha(0f);
                host.addView(temporary, new LinearLayout.LayoutParams(1, 1));
                pauseNewPortalWebViewIfNeeded(temporary);
                ((WebView.WebViewTransport) resultMessage.obj).setWebView(temporary);
                // Sending the message with the transport lets the opener page start loading into
                // the popup.
                resultMessage.sendToTarget();
                return true;
            }

            // Only popups are destroyed here; a close request for the main view is ignored.
            @Override
            public void onCloseWindow(WebView closingWindow) {
                if (closingWindow != null && closingWindow != webView) {
                    destroyPopupWebView(closingWindow);
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {
            // Failed requests are summarised for transport diagnostics as scheme, host, port,
            // path, error code and main-frame flag; recordScanTransportDiagnostic decides whether
            // anything is logged.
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

            // Observes every request without replacing it: URLs go to the login controller for
            // logout detection and EJE API Authorization headers go to the capture. WebView calls
            // this on a background thread.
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

            // Only main-frame navigations are policed; subframes load without checks.
            @Override
            public boolean shouldOverrideUrlLoading(
                    WebView view,
                    WebResourceRequest request
            ) {
                if (!request.isForMainFrame()) return false;
                boolean redirect = request.isRedirect();
                return handleNavigation(request.getUrl(), redirect, request.getMethod());
            }

            // Older callback without a request object, treated as a non-redirect GET.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleNavigation(Uri.parse(url), false, "GET");
            }

            // Reloading the current URL may become a secure PJN catalog return, which restarts
            // loading and skips the rest of this callback.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                if (view == webView && url != null && url.equals(view.getUrl())
                        && securePjnLoginReturn(view, url, "GET")) {
                    return;
                }
                // The last PJN URL trusted for the court account is what later enables
                // securePjnLoginReturn.
                if (CourtAccountsPolicy.trusted("pjn", url)) {
                    lastTrustedPjnLoginNavigation = url;
                }
                // New document: advance the document counter, inform the logout observer and the
                // EJE logout chain, cancel any auto-login target probe, tell the login controller,
                // set the viewport and start a case navigation.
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
                // Clearing lastFinishedUrl lets onPageFinished handle this URL even when it equals
                // the previous one.
                lastFinishedUrl = "";
                pageDetectionAttempts = 0;
                emitPageState(null, "loading");
            }

            // Commit-time hook that lets a MEV case be detected before the page has finished
            // loading.
            @Override
            public void onPageCommitVisible(WebView view, String url) {
                detectMevCaseAtCommit(view, url);
            }

            // Finished-page order: logout observer, login controller, boundary inspection, cookie
            // flush, stored EJE auth capture, viewport, then the SCBA login viewport script,
            // session bookkeeping for trusted non-login pages and login-field assistance during
            // login flows, before the case handling at the end.
            @Override
            public void onPageFinished(WebView view, String url) {
                courtLogoutObserver.watchEje(
                        view, url, courtLoginDocument, courtDocumentOrder,
                        ejeAuthCapture.logoutSession(), true
                );
                observeCourtLoginPage(view, url);
                courtLogoutObserver.landing(view, url, courtLoginDocument);
                observeCourtAccountBoundary(view, url);
                CookieManager.getInstance().flush();
                ejeAuthCapture.captureStoredAuthorization(view, null);
                Uri uri = Uri.parse(url == null ? "" : url);
                configurePortalViewport(uri);
                // The viewport script runs only in the main view, for the URL it is showing, under
                // a current binding.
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
                // Login assistance runs on login-looking pages and during every login flow, except
                // while a manual or movement login is already returning to its target.
                if (PortalPolicy.looksLikeLogin(uri, view.getTitle())
                        || autoLoginMode
                        || bulkPausedForLogin
                        || (manualLoginPending && !manualReturningToTarget)
                        || (movementLoginPending && !movementReturningToTarget)) {
                    focusLoginFields();
                }
                // A repeated finish of the same URL while a scan runs is ignored so the scanner is
                // not interrupted.
                if (url == null || (url.equals(lastFinishedUrl) && scannerRunning)) return;
                lastFinishedUrl = url == null ? "" : url;
                // Arriving at the document return URL clears history, so Back does not lead into
                // the document again.
                if (restoringAfterDocument && url != null && url.equals(documentReturnUrl)) {
                    restoringAfterDocument = false;
                    view.clearHistory();
                }
                // A case exit in progress handles the page itself; otherwise the normal flow
                // dispatch runs.
                if (!finishCaseExitOnSafeSurface(uri)) {
                    handleFinishedPage();
                }
            }

            // Returning true keeps the app process alive; the activity cancels any unfinished bulk
            // job and finishes because its WebView is gone.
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
                if (!bulkJobId.isEmpty() && !bulkFinished) cancelBulkFromUi();
                finish();
                return true;
            }
        });

        // Downloads during a movement open complete that movement: the URL (if given), MIME type,
        // disposition and referer update the pending movement before it opens in the viewer. Any
        // other download opens directly in the viewer with the current page as referer.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (movementAccessPending || movementLoginPending) {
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

    /**
     * Interval of the URL observer loop in milliseconds.
     */
    private static final long SPA_OBSERVER_MS = 850;
    /**
     * Log tag for PJN transport diagnostics, which are capped at MAX_SCAN_TRANSPORT_DIAGNOSTICS
     * lines per activity.
     */
    private static final String TAG = "PelbeFenPjnDiag";
    private static final int MAX_SCAN_TRANSPORT_DIAGNOSTICS = 16;

    /**
     * Only requests to the EJE host under its API path prefix are inspected; the first header
     * named Authorization, in any letter case, goes to the capture. Header access failures are
     * ignored.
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
     * Returns true to cancel the WebView's own load. Order: secure PJN return; EJE logout
     * handling; the portal policy, whose blocked links step back during a case exit and show a
     * toast otherwise; stable PJN tracking; pass-through of the pending movement document for the
     * download listener; recording manual case navigation; and redirecting documents to the
     * viewer.
     */
    private boolean handleNavigation(Uri uri, boolean redirect, String method) {
        if (securePjnLoginReturn(webView, uri == null ? "" : uri.toString(), method)) {
            return true;
        }
        // With no WebView, a stale binding or a case exit, the logout chain is dropped and only
        // the policy below applies.
        if (webView == null || !accountBindingStillCurrent() || caseExitInProgress) {
            ejeLogoutNavigation.clear();
        } else {
            String logoutUrl = EjeLogoutNavigation.officialLogout(
                    webView.getUrl(), uri == null ? "" : uri.toString(), method);
            boolean logoutStarted = !logoutUrl.isEmpty() || EjeLogoutNavigation.startsOfficialLogout(
                    webView.getUrl(), uri == null ? "" : uri.toString(), method);
            // A started official logout that the refresh store records for this capture session is
            // reported to the logout observer.
            if (logoutStarted && EjeRefreshStore.observedLogout(
                    getApplicationContext(), ejeAuthCapture.logoutSession())) {
                courtLogoutObserver.officialEjeLogout(webView, courtLoginDocument);
            }
            // An official logout URL is loaded directly and let into the chain; navigations the
            // chain allows proceed without the portal policy.
            if (!logoutUrl.isEmpty()) {
                ejeLogoutNavigation.clear();
                ejeLogoutNavigation.allow(webView.getUrl(), logoutUrl, method,
                        courtLoginDocument, SystemClock.elapsedRealtime());
                webView.loadUrl(logoutUrl);
                return true;
            }
            if (ejeLogoutNavigation.allow(webView.getUrl(), uri == null ? "" : uri.toString(),
                    method, courtLoginDocument, SystemClock.elapsedRealtime())) return false;
        }
        if (!isAllowedPortalNavigation(uri)) {
            if (caseExitInProgress) {
                continueCaseExitThroughHistory();
                return true;
            }
            showBlockedScheme(uri);
            return true;
        }
        // A user-initiated jump to a temporary PJN case link forgets the stable candidate, which
        // belongs to the previous case; redirects keep it.
        if (!redirect && PortalPolicy.isTemporaryPjnCaseUri(uri)) {
            stablePjnNavigation.clear();
        }
        observeStablePjnNavigation(uri);
        // The pending movement's own document URL is left to load so the download listener can
        // pick it up.
        if ((movementAccessPending || movementLoginPending)
                && uri.toString().equals(pendingMovementUrl)
                && (PortalPolicy.looksLikeDocument(uri, pendingMovementMimeType,
                pendingMovementContentDisposition)
                || PortalPolicy.isEjeApiUri(uri))) {
            return false;
        }
        // Manual browsing records direct case links, except redirects, untrusted pages and login
        // or access-denied URLs.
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
     * For a main-view GET after a trusted PJN navigation, under a current binding and outside a
     * case exit, a URL that CourtImportLoginReturn maps to a secure catalog target is replaced by
     * that target. The document counter advances so callbacks of the abandoned load are dropped.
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
     * Logs only in diagnostic builds, only during a scan of a PJN page under a current binding,
     * and at most sixteen lines over the activity's lifetime, since the counter is never reset.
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

    /**
     * Records a direct case link being opened. When its direct identity differs from the expected
     * case URL's, the scanner stops and the case context switches to the new source and identity.
     * The link becomes the manual target and login source, and with a direct identity also the
     * expected case URL.
     */
    private void rememberRequestedCaseNavigation(Uri uri) {
        String candidateSource = supportedSource(PortalPolicy.sourceForUri(uri));
        if (candidateSource.isEmpty() || !PortalPolicy.isDirectCaseUri(uri, candidateSource)
                || caseExitInProgress) return;
        caseExitInProgress = false;
        String nextIdentity = PortalPolicy.directCaseIdentity(uri, candidateSource);
        String expectedIdentity = PortalPolicy.directCaseIdentity(
                Uri.parse(expectedCaseUrl), supportedSource(expectedSource));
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
        if (!nextIdentity.isEmpty()) {
            expectedCaseUrl = uri.toString();
            activePageCaseIdentity = nextIdentity;
        }
    }

    /**
     * During a case exit, an untrusted page keeps walking back; a trusted page that is neither a
     * case nor a document ends the exit, clears the case and history and reports ready. Returns
     * false only when no exit is in progress.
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
     * Steps one history entry back on the next loop turn. After eight steps, or with no history
     * left, the exit ends by finishing the activity; with caseExitHistorySteps at 8, for example,
     * the next call finishes instead of going back.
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

    /**
     * The portal policy also admits EJE authentication pages while an EJE login is under way.
     */
    private boolean isAllowedPortalNavigation(Uri uri) {
        return PortalPolicy.isAllowedNavigationUri(uri, ejeAuthenticationInProgress());
    }

    /**
     * EJE authentication is in progress during an EJE auto-login, a started EJE manual login, an
     * EJE movement login or a paused bulk case from EJE, or while the current page is an allowed
     * EJE auth page or an HTTPS page on the EJE host's realm auth path using the default port.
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
     * Matches login-like URLs, one specific PJN portal host, and URLs whose text carries
     * not-found-document, access-denied, unauthorized, forbidden or 401/403 error markers; a path
     * ending in error-403, for example, matches and is not recorded as a case target.
     */
    private boolean looksLikeManualLoginOrDeniedUri(Uri uri) {
        if (PortalPolicy.looksLikeLogin(uri, "")) return true;
        String value = uri == null ? "" : uri.toString().toLowerCase(Locale.ROOT);
        String host = uri == null || uri.getHost() == null
                ? "" : uri.getHost().toLowerCase(Locale.ROOT);
        return "portalpjn.pjn.gov.ar".equals(host)
                || value.matches(".*(?:notfounddocument|access[-_]?denied|acceso[-_]?deneg|unauthoriz|forbidden|error[-_/]?40[13]).*");
    }

    /**
     * The toast shows the destination in the form chosen by
     * EjeLogoutNavigation.blockedDestination.
     */
    private void showBlockedScheme(Uri uri) {
        String target = uri == null ? "" : uri.toString();
        Toast.makeText(this, "PelbeFen bloqueó el enlace: "
                + EjeLogoutNavigation.blockedDestination(target), Toast.LENGTH_LONG).show();
    }

    /**
     * Detaches, stops and unhooks the popup before destroy so no client callback reaches the
     * activity afterwards; null is ignored.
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
     * The loop is only scheduled while resumed; onResume restarts it through the lifecycle
     * effects.
     */
    private void scheduleSpaObserver() {
        if (activityLifecycle.isResumed() && !isFinishing() && !isDestroyed()
                && webView != null) handler.postDelayed(spaObserver, SPA_OBSERVER_MS);
    }

    /**
     * WebViews created while the lifecycle is paused start paused like the others.
     */
    private void pauseNewPortalWebViewIfNeeded(WebView value) {
        if (value != null && activityLifecycle.shouldPauseNewWebView()) value.onPause();
    }

    /**
     * Iterates a snapshot of the popups plus the main view, skipping nulls.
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
     * One-shot teardown of all portal WebViews; the EJE logout chain is cleared on every call.
     * webView is set to null before destroy, so code that checks webView stops using it.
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

    /**
     * Hands a document URL to InternalDocumentActivity with the account binding, title, MIME type,
     * disposition, user agent and referer; non-HTTP links are blocked.
     */
    private void openInternalDocument(String url, String mimeType, String contentDisposition,
                                      String referer) {
        Uri uri = Uri.parse(url == null ? "" : url);
        if (!PortalPolicy.isAllowedHttpUri(uri)) {
            showBlockedScheme(uri);
            return;
        }
        // The movement matching the URL becomes active unless it already is.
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
        // The active movement's title wins over the toolbar title.
        intent.putExtra("document_title", activeTitle.isEmpty() ? titleView.getText().toString() : activeTitle);
        intent.putExtra("document_mime_type", mimeType == null ? "" : mimeType);
        intent.putExtra("document_content_disposition", contentDisposition == null ? "" : contentDisposition);
        intent.putExtra("document_user_agent", webView.getSettings().getUserAgentString());
        intent.putExtra("document_referer", referer == null ? "" : referer);
        // Return URL: lastCasePageUrl, then the referer, then the panel session's case URL, kept
        // only when trusted and not itself a document.
        String returnUrl = lastCasePageUrl.isEmpty() ? referer == null ? "" : referer : lastCasePageUrl;
        MovementPanelSessionStore.Session panelSession = MovementPanelSessionStore.get(documentMovementContextId);
        if (returnUrl.isEmpty() && panelSession != null) returnUrl = panelSession.caseUrl;
        Uri returnUri = Uri.parse(returnUrl);
        documentReturnUrl = PortalPolicy.isTrustedCourtUri(returnUri)
                && !PortalPolicy.looksLikeDocument(returnUri, "", "")
                ? returnUri.toString() : "";
        if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
        pendingPjnDocumentReturn = null;
        // With movements on screen, the panel is stored (or its active movement updated) in the
        // session store so the viewer and the return path share it.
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
        // documentViewerOpen holds back discovery until onResume; loading stops so the page does
        // not change under the viewer.
        documentViewerOpen = true;
        webView.stopLoading();
        startActivityForResult(intent, REQUEST_INTERNAL_DOCUMENT);
    }

    /**
     * Panel taps open the movement with the current page as referer; non-HTTP links are blocked.
     */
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
     * Case page used as referer and session probe URL for movements: the panel session's case URL,
     * then lastCasePageUrl, then expectedCaseUrl, then the current URL, each only if it is a
     * direct case link for its source; empty when none qualifies.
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

    /**
     * Starts opening a movement link. Pending movement state is replaced, the source comes from
     * the URL or else the expected source, the referer is kept only when trusted, and the sheet
     * collapses with the movement viewport.
     */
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
        if (pendingMovementSource.isEmpty()) pendingMovementSource = supportedSource(expectedSource);
        pendingMovementReferer = PortalPolicy.isTrustedCourtUri(Uri.parse(
                referer == null ? "" : referer)) ? referer : movementCaseReferer();
        pendingMovementMimeType = mimeType == null ? "" : mimeType;
        pendingMovementContentDisposition = contentDisposition == null ? "" : contentDisposition;
        pendingMovementTitle = titleView == null ? "Movimiento" : titleView.getText().toString();
        movementOnlyMode = movementOnlyMode || movementOnly;
        movementAccessPending = true;
        movementLoginPending = false;
        movementReturningToTarget = false;
        movementDocumentLaunching = false;
        movementLoginProbeAttempts = 0;
        lastMovementLoginProbeAt = 0;
        setPanelState(0);
        configureMovementViewport();
        // An EJE API link with no stored Authorization header needs a login before anything loads.
        if ("eje".equals(pendingMovementSource) && PortalPolicy.isEjeApiUri(uri)
                && ejeAuthorizationHeader().isEmpty()) {
            beginMovementLogin("Inicia sesion en EJE para abrir este movimiento.");
            return;
        }
        // With a direct case page available, the session is probed on it first; otherwise the
        // target loads at once.
        String caseReferer = movementCaseReferer();
        if (PortalPolicy.isDirectCaseUri(Uri.parse(caseReferer), pendingMovementSource)) {
            pendingMovementReferer = caseReferer;
            probeMovementSession(false);
            return;
        }
        loadPendingMovementTarget(false);
    }

    /**
     * Checks the court session by probing the case referer with a session-only scan, one probe at
     * a time. Calls from login verification (engineTurnComplete) are limited to four, spaced at
     * least 2200 ms apart; calls at 0, 1000 and 2500 ms, for example, probe at 0 and 2500 only.
     */
    private void probeMovementSession(boolean engineTurnComplete) {
        if (movementSessionProbeRunning || pendingMovementUrl.isEmpty()) return;
        long now = System.currentTimeMillis();
        if (engineTurnComplete) {
            if (movementLoginProbeAttempts >= MAX_MOVEMENT_LOGIN_PROBES
                    || now - lastMovementLoginProbeAt < MOVEMENT_LOGIN_PROBE_INTERVAL_MS) return;
            movementLoginProbeAttempts++;
            lastMovementLoginProbeAt = now;
        }
        final String probeSource = pendingMovementSource;
        final String probeReferer = movementCaseReferer();
        Uri refererUri = Uri.parse(probeReferer);
        // Without a direct case page to probe, the target simply loads.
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
        probe.scanPrepared(options, (page, error, loginRequired) -> {
            movementSessionProbeRunning = false;
            movementSessionProbe = null;
            if (isFinishing() || isDestroyed() || pendingMovementUrl.isEmpty()) return;
            // A login result starts a movement login, or only reassists the form when this already
            // was a post-login verification.
            if (loginRequired || resultSignalsLogin(page)) {
                if (!engineTurnComplete || !movementLoginPending) {
                    beginMovementLogin("La sesion judicial vencio. Inicia sesion para abrir el movimiento.");
                } else {
                    focusLoginFields();
                }
                return;
            }
            boolean sessionConfirmed = error == null && page != null && page.optBoolean("ok", false);
            // After a login the target loads only once the credential is ready and the probe
            // confirmed the session; the flow then counts as returning.
            if (engineTurnComplete) {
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
            if (sessionConfirmed) {
                rememberAuthenticatedCourtSession(pendingMovementSource, probeReferer);
            }
            loadPendingMovementTarget(sessionConfirmed);
        });
    }

    /**
     * Loads or opens the pending movement. A confirmed session with a document or EJE API target
     * opens the viewer directly; otherwise the URL loads and the download listener or verification
     * continues. A confirmed session without a ready credential stops the return.
     */
    private void loadPendingMovementTarget(boolean sessionConfirmed) {
        Uri target = Uri.parse(pendingMovementUrl);
        if (!PortalPolicy.isAllowedHttpUri(target)) {
            movementAccessPending = false;
            showBlockedScheme(target);
            return;
        }
        if (sessionConfirmed
                && !PortalPolicy.sessionCredentialReady(pendingMovementSource, ejeAuthorizationHeader())) {
            movementReturningToTarget = false;
            return;
        }
        configureMovementViewport();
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

    /**
     * Opens the pending movement in the viewer once: the launching flag blocks a second start from
     * the download listener or a later verification, and clearing the pending flags ends the
     * movement flow.
     */
    private void launchPendingMovementDocument() {
        if (movementDocumentLaunching || pendingMovementUrl.isEmpty()) return;
        if (!PortalPolicy.sessionCredentialReady(pendingMovementSource, ejeAuthorizationHeader())) {
            if (movementLoginPending) focusLoginFields();
            else beginMovementLogin("Inicia sesion en EJE para abrir este movimiento.");
            return;
        }
        movementDocumentLaunching = true;
        movementAccessPending = false;
        movementLoginPending = false;
        movementReturningToTarget = false;
        openInternalDocument(pendingMovementUrl, pendingMovementMimeType,
                pendingMovementContentDisposition, pendingMovementReferer);
    }

    /**
     * Switches the pending movement to a login: loads the source's login URL and reports
     * login-required. Calls during the same login only reassist the form. EJE's stored
     * authorization is cleared first, so the next captured header comes from the new login.
     */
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
        if (movementLoginPending && source.equals(pendingMovementSource)
                && !movementReturningToTarget) {
            focusLoginFields();
            return;
        }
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
        configurePortalViewport(Uri.parse(url));
        webView.loadUrl(url);
    }

    /**
     * Runs a detect scan on the current trusted page to move the movement flow along; the result
     * is used only while the flow is pending, under a current binding, and for the same epoch and
     * URL.
     */
    private void verifyMovementAccessAndContinue() {
        if (!(movementAccessPending || movementLoginPending) || scannerRunning
                || movementSessionProbeRunning || webView == null) return;
        lastLoginProbeAt = System.currentTimeMillis();
        String current = webView.getUrl() == null ? "" : webView.getUrl();
        Uri currentUri = Uri.parse(current);
        if (!PortalPolicy.isTrustedCourtUri(currentUri)) return;
        long sequence = caseNavigationEpoch;
        final String expectedLocation = currentUri.toString();
        scannerRunning = true;
        JSONObject options = new JSONObject();
        scanner.scan(webView, "detect", options, (page, error) -> {
            scannerRunning = false;
            if (!(movementAccessPending || movementLoginPending) || isFinishing()
                    || isDestroyed() || !accountBindingStillCurrent()
                    || !scannerResultBelongsToCurrentPage(sequence, expectedLocation)) return;
            boolean signalsLogin = error == null && resultSignalsLogin(page);
            boolean requiresLogin = signalsLogin
                    || PortalPolicy.looksLikeLogin(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()),
                    webView.getTitle());
            // Login phase: an authenticated page returns to the target, a result with neither
            // login signal nor error triggers a session probe, and anything else reassists the
            // form.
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
            // Access phase with a usable page: document targets open in the viewer; otherwise the
            // page is the movement itself, so the flow ends and a MEV movement panel appears when
            // the movement is known.
            if (error == null) {
                Uri target = Uri.parse(pendingMovementUrl);
                if (PortalPolicy.looksLikeDocument(target, pendingMovementMimeType,
                        pendingMovementContentDisposition)
                        || PortalPolicy.isEjeApiUri(target)) {
                    launchPendingMovementDocument();
                } else {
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

    /**
     * Known MEV movement whose URL equals the given one, looked up in the panel session bound to
     * this owner, epoch and case.
     */
    private JSONObject knownMevMovement(String url) {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        return MevMovementPanelPolicy.findMovement(
                session,
                accountOwnerAtCreate,
                accountEpochAtCreate,
                movementPanelCaseId(),
                url);
    }

    /**
     * A temporary export session of this binding supplies its own case id; otherwise the expected
     * library case id is used.
     */
    private String movementPanelCaseId() {
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        if (session != null && session.ephemeralCase != null && accountOwnerAtCreate.equals(session.ownerKey)
                && accountEpochAtCreate == session.accountEpoch) return session.caseId;
        return expectedCaseId;
    }

    /**
     * True while the current page is the exact MEV movement confirmed in this navigation, no
     * movement flow is pending and the panel session is still bound to this account and case.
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

    /**
     * Shows the panel for a known MEV movement page with its case title and count; scan, download
     * and historical buttons are hidden, and the confirmed epoch and URL keep it shown on later
     * checks.
     */
    private boolean showMevMovementPanel(JSONObject page) {
        if (webView == null || !MevMovementPanelPolicy.pageAllowsPanel(page)) return false;
        String currentNavigation = webView.getUrl();
        JSONObject movement = knownMevMovement(currentNavigation);
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(documentMovementContextId);
        if (movement == null || session == null) return false;
        confirmedMevMovementEpoch = caseNavigationEpoch;
        confirmedMevMovementUrl = currentNavigation;
        movementPanel.bindContext(documentMovementContextId);
        movementPanel.setActiveIdentity(MovementPanelView.identity(movement));
        MovementPanelSessionStore.updateActive(documentMovementContextId, movementPanel.activeIdentity());
        caseTitleView.setText(session.caseTitle);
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

    /**
     * SCBA login pages, MEV login pages, other MEV pages and all other pages each get their own
     * viewport profile.
     */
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

    /**
     * Example: MEV_LOGIN disables zoom and uses overview mode with 100% text, while DEFAULT keeps
     * zoom, no overview and 105% text like configureWebView. setInitialScale(0) returns scaling to
     * the WebView default.
     */
    private void applyPortalViewport(PortalViewportMode requestedMode) {
        if (webView == null || requestedMode == null || portalViewportMode == requestedMode) return;
        portalViewportMode = requestedMode;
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
        webView.setInitialScale(0);
    }

    /**
     * Flow dispatch for a finished page. Untrusted pages only get EJE login assistance or hide the
     * panel; trusted pages continue the active flow in priority order: movement, auto-login, bulk,
     * manual login, otherwise detection.
     */
    private void handleFinishedPage() {
        Uri uri = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        if (bulkJobId.isEmpty() && !isConfirmedMevCasePanel()) {
            hideUnverifiedCasePanel();
        }
        emitPageState(null, "loaded");
        if (!PortalPolicy.isTrustedCourtUri(uri)) {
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
        // Bulk: a login page pauses the job, a paused job verifies the login, a non-case page gets
        // one reload before failing the case, and a case page is scanned.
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

    /**
     * Starts detection when a MEV case page commits, before it finishes loading, if the browser is
     * idle and MevCaseDiscoveryPolicy allows it.
     */
    private void detectMevCaseAtCommit(WebView view, String url) {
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

    /**
     * True while the case detected for this exact MEV URL is still shown and no login flow, bulk
     * job or case exit is active.
     */
    private boolean isConfirmedMevCasePanel() {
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

    /**
     * Runs discovery on the current page and shows the result. The epoch and URL are captured, the
     * discovery window starts if unset, and the mode depends on the source and whether the URL is
     * a direct case link.
     */
    private void detectCurrentPage() {
        if (isConfirmedMevMovementPanel()
                || scannerRunning || !accountBindingStillCurrent()
                || isFinishing() || isDestroyed()) return;
        Uri uri = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String directSource = supportedSource(PortalPolicy.sourceForUri(uri));
        // During a case exit, non-case pages are not scanned; the panel just stays hidden.
        if (caseExitInProgress && !PortalPolicy.isDirectCaseUri(uri, directSource)) {
            setPanelState(0);
            casePanel.setVisibility(View.GONE);
            return;
        }
        final long sequence = caseNavigationEpoch;
        final String expectedLocation = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        final boolean hadConfirmedMevPage = isConfirmedMevCasePanel();
        final String previousDetectedCase = activeDetectedCaseFingerprint;
        if (pageDiscoveryStartedAt == 0L) pageDiscoveryStartedAt = SystemClock.uptimeMillis();
        boolean sameSessionUrl = PortalPolicy.isDirectCaseUri(uri, directSource);
        scannerRunning = true;
        String discoveryMode = PortalDiscoveryRetryPolicy.discoveryMode(directSource, sameSessionUrl);
        scanner.scan(webView, discoveryMode, scannerOptions(), (page, error) -> {
            // Results from another epoch, URL or binding are discarded.
            if (!accountBindingStillCurrent() || !scannerResultBelongsToCurrentPage(sequence, expectedLocation)) return;
            scannerRunning = false;
            if (error != null) {
                confirmedMevCaseLocation = "";
                hideCasePanelUnlessBulk(error);
                return;
            }
            registerDetectedCaseIdentity(page);
            // An already confirmed MEV case with an unchanged fingerprint is left as shown.
            if (MevCaseDiscoveryPolicy.sameVerifiedCase(hadConfirmedMevPage, looksLikeCase(page),
                    previousDetectedCase, activeDetectedCaseFingerprint)) return;
            detectedPage = page;
            confirmedMevCaseLocation = "mev".equals(directSource) && looksLikeCase(page) ? expectedLocation : "";
            emitPageState(page, "ready");
            // A login result starts a manual login that resumes with detection, a case is
            // remembered and shown, and anything else hides the panel and schedules a retry.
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

    /**
     * Schedules one retry per navigation epoch, with a delay from PortalDiscoveryRetryPolicy; a
     * negative delay means the budget is spent.
     */
    private void scheduleDetectionRetry() {
        if (!bulkJobId.isEmpty() || autoLoginMode || isFinishing() || isDestroyed()
                || !activityLifecycle.isResumed()) return;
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
        if (delay < 0) return;
        pageDetectionAttempts++;
        final long epoch = scheduledDiscoveryEpoch = caseNavigationEpoch;
        final String expectedUrl = url;
        handler.postDelayed(() -> {
            // The retry runs only if nothing changed: same epoch and URL, trusted page, no flow,
            // viewer or exit, and still no case detected.
            if (scheduledDiscoveryEpoch == epoch) scheduledDiscoveryEpoch = -1;
            if (isFinishing() || isDestroyed() || scannerRunning || webView == null
                    || !bulkJobId.isEmpty() || !accountBindingStillCurrent()
                    || epoch != caseNavigationEpoch) return;
            // Only retry while the page is idle and no case has been detected yet.
            if (isConfirmedMevCasePanel() || !activityLifecycle.isResumed() || autoLoginMode
                    || manualLoginPending || manualLoginStarted || movementAccessPending
                    || movementLoginPending || documentViewerOpen || caseExitInProgress
                    || looksLikeCase(detectedPage)) return;
            if (!String.valueOf(webView.getUrl()).equals(String.valueOf(expectedUrl))
                    || !PortalPolicy.isTrustedCourtUri(android.net.Uri.parse(webView.getUrl()))) return;
            detectCurrentPage();
        }, delay);
    }

    /**
     * Periodic check that the page still shows the detected case. Leaving a case page clears the
     * context; otherwise an identity scan compares fingerprints.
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
        caseIdentityProbeRunning = true;
        scannerRunning = true;
        JSONObject options = new JSONObject();
        try {
            // The strict and visible PJN header requirements are passed so the identity scan
            // applies the same header rules as discovery.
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
            if (!scannerResultBelongsToCurrentPage(epoch, url)) return;
            if (error != null) return;
            // Failed confirmation, a login or a missing visible PJN reference clears the case
            // context.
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
            if (fingerprint.isEmpty()) return;
            // Same fingerprint: only scan readiness may have changed.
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
            if (expectedSource.isEmpty()) expectedSource = source;
            android.net.Uri currentUri = android.net.Uri.parse(
                    webView.getUrl() == null ? "" : webView.getUrl());
            activePageCaseIdentity = PortalPolicy.navigationCaseIdentity(
                    currentUri, expectedSource);
            // The new case's stable URL, when it has a direct identity, becomes the expected and
            // manual target URL.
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
            // After 180 ms, with the URL unchanged and the scanner idle, discovery runs for the
            // new case.
            handler.postDelayed(() -> {
                if (!isFinishing() && !isDestroyed() && webView != null
                        && !scannerRunning && url.equals(String.valueOf(webView.getUrl()))) detectCurrentPage();
            }, 180L);
        });
    }

    /**
     * Called from onResume: when the retry policy says an unresolved discovery should resume on an
     * idle browser, the discovery window and retry budget restart.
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
     * Options for discovery and scans: in bulk, the current bulk case's id, URL, number, known
     * movement keys and historical flag; otherwise the manual expectations and the preferred PJN
     * URL.
     */
    private JSONObject scannerOptions() {
        JSONObject options = new JSONObject();
        try {
            // Prefer the stable PJN navigation candidate, then the known case URL,
            // then the manual target.
            String preferredPjn = "";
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
            options.put("knownMovementKeys", currentBulkCase == null ? new JSONArray() : MovementCutoff.sanitize(currentBulkCase.optJSONArray("knownMovementKeys")));
            options.put("allowHistorical", currentBulkCase == null ? allowHistorical : currentBulkCase.optBoolean("allowHistorical", false));
            // Both PJN header requirements are sent in every mode; JSON errors leave a partly
            // filled object.
            options.put("pjnReferenceRequired", strictPjnHeaderRequired());
            options.put("pjnVisibleReferenceRequired", visiblePjnHeaderRequired());
        } catch (Exception ignored) {}
        return options;
    }

    /**
     * Scan button behaviour: after a bulk job it closes, in a paused bulk it retries, during a
     * manual login it opens the login, on a detected case it scans, otherwise it detects again.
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

    /**
     * Starts a temporary PDF export of an unsaved detected case; it is refused in library, bulk
     * and auto-login modes, on a stale binding and while anything runs.
     */
    private void handleEphemeralDownload() {
        if (scannerRunning || ephemeralCaptureRunning || caseExistsInLibrary
                || !bulkJobId.isEmpty() || autoLoginMode || !accountBindingStillCurrent()
                || !looksLikeCase(detectedPage)) return;
        // Block only when neither PDF export tier is allowed.
        NativeLicensePresentation.Denial exportDenial = planRestriction("pdf");
        // Only when both the pdf and original_pdf capabilities are denied does the plan block the
        // export.
        if (exportDenial != null && planRestriction("original_pdf") != null) {
            NativeLicenseUi.show(this, exportDenial);
            return;
        }
        rememberManualTarget(detectedPage);
        // The export needs a confirmed case anchor, otherwise movements of different cases could
        // mix.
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
        // A new generation plus the current epoch and URL scope the capture; the runnable checks
        // them first, so a dialog answered after navigation cancels instead.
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
        // Only a confirmed Wi-Fi connection skips the mobile data dialog; failure to read
        // capabilities counts as not confirmed.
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
        // Cancel and dismiss both end the capture, but only when it is still the latest one.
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
     * A capture stays current while it runs, has the latest generation, the binding holds, the
     * activity is alive and the page is the same epoch and URL.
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
     * Shows the overlay and, for on-demand historical PJN access, validates the license on the
     * executor first; the capture is canceled if the credential fingerprint was empty or changed
     * meanwhile.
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
                    if (startedFingerprint.isEmpty() || !startedFingerprint.equals(currentFingerprint)) {
                        cancelEphemeralCapture();
                        return;
                    }
                    allowHistorical = authorization != null
                            && authorization.outcome == NativeLicenseGate.Outcome.ALLOWED;
                    captureEphemeralMovements(generation, epoch, url);
                });
            });
            return;
        }
        captureEphemeralMovements(generation, epoch, url);
    }

    /**
     * Runs a full scan for the export; queued results of a superseded capture do nothing.
     */
    private void captureEphemeralMovements(long generation, long epoch, String url) {
        if (!ephemeralCaptureCurrent(generation, epoch, url)) return;
        scanner.scan(webView, "scan", scannerOptions(), (details, error) -> {
            // Ignore results from a capture that was canceled or whose page changed.
            if (!ephemeralCaptureCurrent(generation, epoch, url)) return;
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
            // A login result starts a manual login that resumes with detection.
            if (isLoginRequired(details)) {
                beginManualLogin(details, "Inici\u00e1 sesi\u00f3n para descargar el expediente.",
                        ManualLoginResumeAction.DETECT);
                return;
            }
            // The result must be ok and match the manual identity before its movements are staged.
            if (details == null || !details.optBoolean("ok") || !manualIdentityMatches(details)) {
                caseStatusView.setText(R.string.ephemeral_export_movements_unconfirmed);
                return;
            }
            // Adopt the confirmed result as the current page before staging it.
            registerDetectedCaseIdentity(details);
            detectedPage = details;
            // With the composite staged, the export selector opens if the activity is still in
            // front.
            if (bindEphemeralCase(details, true)) {
                caseStatusView.setText(R.string.ephemeral_export_temporary_notice);
                if (activityLifecycle.isResumed()) movementPanel.openExportSelector();
            }
        });
    }

    /**
     * Does nothing unless a capture runs. Bumping the generation turns queued callbacks of that
     * capture into no-ops.
     */
    private void cancelEphemeralCapture() {
        if (!ephemeralCaptureRunning) return;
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
     * Stages an unsaved case in the session store as a temporary export composite keyed by owner,
     * source and canonical case, which is the direct identity or else the fingerprint. An existing
     * composite is reused unless new movements replace it. Returns true once the panel shows the
     * stored session.
     */
    private boolean bindEphemeralCase(JSONObject details, boolean replaceMovements) {
        // Library cases and stale account bindings never get an ephemeral composite.
        if (caseExistsInLibrary || !accountBindingStillCurrent() || !looksLikeCase(details)) return false;
        rememberManualTarget(details);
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
            // Notifies the movement panel actions that the export list changed.
            MovementPanelActions.exportJobsChanged(this);
            return true;
        } catch (Exception error) {
            caseStatusView.setText(getString(R.string.ephemeral_export_preparation_error,
                    error.getMessage() == null ? "" : error.getMessage()));
            return false;
        }
    }

    /**
     * Manual scan entry: plan check, case anchor check, then either the historical license check
     * for on-demand PJN access or the scan itself.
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
        if (historicalOnDemand && bulkJobId.isEmpty() && "pjn".equals(source)) {
            checkManualHistoricalAndScan();
        } else {
            startManualCurrentPageScan();
        }
    }

    /**
     * Disables the scan button and validates historical access in the background; the generation,
     * epoch and URL captured here decide in finishManualHistoricalCheck whether the answer still
     * applies.
     */
    private void checkManualHistoricalAndScan() {
        allowHistorical = false;
        scannerRunning = true;
        scanButton.setEnabled(false);
        caseStatusView.setText(R.string.portal_checking_historical_access);
        showManualScanOverlay("Preparando escaneo",
                "Verificando si tu plan incluye el historial del expediente.");
        final long requestGeneration = ++manualHistoricalRequestGeneration;
        final long pageEpoch = caseNavigationEpoch;
        final String scanPageUrl = webView == null || webView.getUrl() == null ? "" : webView.getUrl();
        manualLicenseExecutor.execute(() -> {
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
                || !scannerResultBelongsToCurrentPage(pageEpoch, scanPageUrl)) {
            // A stale answer resets the button and overlay only if it is still the latest request
            // or no scan runs, so it never interrupts a newer scan.
            if (!isFinishing() && !isDestroyed()
                    && (requestGeneration == manualHistoricalRequestGeneration || !scannerRunning)) {
                scannerRunning = false;
                scanButton.setEnabled(true);
                hideManualScanOverlay();
            }
            return;
        }
        scannerRunning = false;
        scanButton.setEnabled(true);
        hideManualScanOverlay();
        // The binding, credential fingerprint, owner binding and case anchor must be unchanged
        // since the request; otherwise no scan starts.
        if (!accountBindingStillCurrent() || binding.isEmpty()
                || !binding.equals(NativeLicenseGate.credentialFingerprint(getApplicationContext()))
                || !accountOwnerAtCreate.equals(
                NativeLicenseGate.credentialOwnerBinding(getApplicationContext())) || !hasManualCaseAnchor()) {
            caseStatusView.setText(R.string.portal_scan_session_changed);
            return;
        }
        allowHistorical = result != null && result.outcome == NativeLicenseGate.Outcome.ALLOWED;
        startManualCurrentPageScan();
    }

    /**
     * Scans the current page in scan mode for new cases or update mode for library cases; the
     * result counts only for the same epoch and URL.
     */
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
            if (!scannerResultBelongsToCurrentPage(pageEpoch, scanPageUrl)) {
                hideManualScanOverlay();
                return;
            }
            if (error != null) {
                hideManualScanOverlay();
                caseStatusView.setText(error);
                return;
            }
            // A login result starts a manual login that repeats the scan afterwards.
            if (isLoginRequired(page)) {
                hideManualScanOverlay();
                beginManualLogin(page, "La sesion judicial vencio. Inicia sesion para continuar.",
                        ManualLoginResumeAction.SCAN);
                return;
            }
            if (page != null && page.optBoolean("ok", false)) {
                // The scanned identity must match the expected case, so movements of another case
                // are never saved.
                if (!manualIdentityMatches(page)) {
                    hideManualScanOverlay();
                    caseStatusView.setText("El portal mostro otro expediente. PelbeFen cancelo la captura para no mezclar movimientos.");
                    return;
                }
                hideManualScanOverlay();
                registerDetectedCaseIdentity(page);
                detectedPage = page;
                showDetectedCase(page, true);
                // Saved under manual- plus the session id; onDestroy deletes that job when the
                // activity ends outside bulk mode.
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

    /**
     * Prepares a login that returns to the case. The source comes from expectedSource, then the
     * manual target URL, then the result, then the current URL.
     */
    private void beginManualLogin(JSONObject page, String prompt, ManualLoginResumeAction resumeAction) {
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
        if (manualLoginTargetProbe != null) {
            manualLoginTargetProbe.cancel();
            manualLoginTargetProbe = null;
        }
        manualLoginTargetProbeRunning = false;
        manualLoginTargetProbeAttempts = 0;
        lastManualLoginTargetProbeAt = 0L;
        // A new generation invalidates delayed steps and probes of any earlier attempt.
        manualLoginGeneration = manualLoginGeneration == Integer.MAX_VALUE ? 1 : manualLoginGeneration + 1;
        manualLoginSource = loginSource;
        manualLoginResumeAction = resumeAction == null ? ManualLoginResumeAction.DETECT : resumeAction;
        manualLoginTargetUrl = preferredManualLoginTarget();
        Uri targetUri = Uri.parse(manualLoginTargetUrl);
        // With no direct case target to return to, only the panel is hidden and login assistance
        // shown; no return is scheduled.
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
        if (manualLoginExpectedNumber.isEmpty()) manualLoginExpectedNumber = expectedCaseNumber;
        manualLoginPending = true;
        manualLoginStarted = false;
        manualReturningToTarget = false;
        showLoginPanel(prompt + " PelbeFen volvera al expediente automaticamente.");
        emitLoginState(loginSource, "login-required", webView.getUrl());
        final int generation = manualLoginGeneration;
        // The login page opens after 250 ms unless another attempt replaced this one.
        handler.postDelayed(() -> {
            if (manualLoginPending && generation == manualLoginGeneration) openManualLogin();
        }, 250);
    }

    /**
     * Opens the source's login page and marks the login as started, which is what enables
     * verification ticks.
     */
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
     * Return target after login: the manual target with a direct identity, then for PJN the stable
     * candidate, then the expected case URL, then the manual target if it is merely a direct case
     * link; empty otherwise.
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

    /**
     * Verification tick for a started manual login through a detect scan; results of another
     * attempt are ignored.
     */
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
            // A scan error on a trusted non-login page may still hide a working session, so the
            // target is probed.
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
                // A page that fell back to login after a return attempt undoes the return and
                // reopens the login after 250 ms, clearing EJE authorization first.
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
            // after that page loads is the one that checks for the case; its identity is
            // registered for this navigation only in completeManualLoginAtTarget, so the check
            // asks the scanner result itself.
            if (!manualReturningToTarget) {
                returnToManualTarget(page, generation);
                return;
            }
            if (!scannerConfirmsCurrentCase(page)) {
                probeManualLoginAgainstTarget(generation);
                showLoginPanel("La sesion se inicio, pero el portal todavia no devolvio el expediente. PelbeFen sigue intentando.");
                return;
            }
            // A scan resume needs the exact expected identity; a different case cancels the
            // attempt.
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

    /**
     * Probes the target case with a session-only scan while the user is on the login pages, up to
     * eight probes at least 2200 ms apart per attempt; calls 850 ms apart, for example, start a
     * probe on at most every third call.
     */
    private void probeManualLoginAgainstTarget(int generation) {
        long now = System.currentTimeMillis();
        if (!manualLoginPending || !manualLoginStarted || manualReturningToTarget
                || generation != manualLoginGeneration || manualLoginTargetProbeRunning
                || manualLoginTargetProbeAttempts >= MAX_MANUAL_LOGIN_TARGET_PROBES
                || now - lastManualLoginTargetProbeAt < MANUAL_LOGIN_TARGET_PROBE_INTERVAL_MS) {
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
        final String targetSnapshot = targetUri.toString();
        lastManualLoginTargetProbeAt = now;
        manualLoginTargetProbeAttempts += 1;
        manualLoginTargetProbeRunning = true;
        manualLoginTargetProbe = new AutoScanEngine(this);
        manualLoginTargetProbe.scanPrepared(probeOptions, (page, error, loginRequired) -> {
            manualLoginTargetProbeRunning = false;
            manualLoginTargetProbe = null;
            // The result counts only for the same attempt and target URL.
            if (!manualLoginPending || !manualLoginStarted || generation != manualLoginGeneration
                    || !targetSnapshot.equals(manualLoginTargetUrl) || isFinishing() || isDestroyed()) return;
            // An ok probe with a ready credential proves the session, so the view returns to the
            // target.
            if (!loginRequired && error == null && page != null && page.optBoolean("ok", false)
                    && PortalPolicy.sessionCredentialReady(manualLoginSource, ejeAuthorizationHeader())) {
                returnToManualTarget(page, generation);
            } else {
                focusLoginFields();
            }
        });
    }

    /**
     * Loads the target and marks the return; a target that is no longer a direct case link ends
     * the attempt with a retry button.
     */
    private void returnToManualTarget(JSONObject page, int generation) {
        if (generation != manualLoginGeneration) return;
        Uri targetUri = Uri.parse(manualLoginTargetUrl == null ? "" : manualLoginTargetUrl);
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

    /**
     * Ends a manual login at the confirmed target: clears login state, adopts the result as the
     * detected case and reports authenticated and ready.
     */
    private void completeManualLoginAtTarget(JSONObject page, int generation) {
        if (generation != manualLoginGeneration) return;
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
            final long navigationEpoch = caseNavigationEpoch;
            // A scan resume waits 400 ms and runs only if the activity, attempt, epoch and trusted
            // page are unchanged.
            handler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || scannerRunning || webView == null
                        || generation != manualLoginGeneration || navigationEpoch != caseNavigationEpoch
                        || !PortalPolicy.isTrustedCourtUri(Uri.parse(
                        webView.getUrl() == null ? "" : webView.getUrl()))) return;
                scanManualCurrentPage();
            }, 400);
        }
    }

    /**
     * Verification for a bulk job paused on login; once authenticated it hides the surface again
     * and reloads the current case after 250 ms with a fresh reload budget, or fails the case when
     * it has no URL.
     */
    private void verifyBulkLoginAndContinue() {
        if (!bulkPausedForLogin || scannerRunning || currentBulkCase == null) return;
        lastLoginProbeAt = System.currentTimeMillis();
        scannerRunning = true;
        scanner.scan(webView, "detect", scannerOptions(), (page, error) -> {
            scannerRunning = false;
            if (!bulkPausedForLogin || bulkFinished) return;
            String source = supportedSource(currentBulkCase.optString("source"));
            if (error == null && loginLooksAuthenticated(source, page)) {
                bulkPausedForLogin = false;
                emitLoginState(source, "authenticated", webView.getUrl());
                rememberAuthenticatedCourtSession(source, webView.getUrl());
                hideBulkSurface();
                String url = currentBulkCase.optString("url");
                bulkTargetReloadAttempts = 0;
                if (!url.isEmpty()) handler.postDelayed(() -> webView.loadUrl(url), 250);
                else advanceBulk(null, "El expediente no conserva un enlace directo.");
                return;
            }
            focusLoginFields();
        });
    }

    /**
     * Auto-login tick: rechecks the preparation, then a detect scan decides. Results are tied to
     * the login document number and the WebView instance.
     */
    private void verifyAutoLogin() {
        if (!autoLoginMode || scannerRunning || webView == null || !accountBindingStillCurrent()) return;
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
            if (epoch != courtLoginDocument || targetWebView != webView || !accountBindingStillCurrent()) return;
            scannerRunning = false;
            if (!autoLoginMode || isFinishing() || isDestroyed()) return;
            if (error != null) {
                focusLoginFields();
                return;
            }
            // Authenticated completes the login; a page with no login signal is checked by probing
            // the pending case; otherwise the form is reassisted.
            if (loginLooksAuthenticated(autoLoginSource, page)) completeAutoLogin(webView.getUrl());
            else if (!resultSignalsLogin(page)) probeAutoLoginAgainstPendingCase();
            else focusLoginFields();
        });
    }

    /**
     * Probes the pending case of the preparation or job with a session-only scan, for pages that
     * show no login but are not recognisably authenticated.
     */
    private void probeAutoLoginAgainstPendingCase() {
        if (!autoLoginMode || webView == null || !accountBindingStillCurrent()) return;
        JSONObject candidate;
        try {
            if (!manualPreparationToken.isEmpty()) {
                candidate = ManualScanPreflight.pendingCase(
                        manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate);
            } else {
                JSONObject job = ScanResultStore.readJob(this, autoLoginJobId);
                JSONArray cases = job.optJSONArray("cases");
                // Before preflight completes the preflight index is used, falling back to index,
                // and negatives become 0; preflightCompleted false with preflightCaseIndex 2 and
                // index 0, for example, probes case 2.
                int phaseIndex = Math.max(0, job.optBoolean("preflightCompleted", false)
                        ? job.optInt("index", 0)
                        : job.optInt("preflightCaseIndex", job.optInt("index", 0)));
                JSONObject pending = cases == null ? null : cases.optJSONObject(phaseIndex);
                // Only a case of the auto-login source is probed, through a copy so the stored job
                // stays untouched.
                candidate = pending == null || !autoLoginSource.equals(supportedSource(pending.optString("source")))
                        ? null : new JSONObject(pending.toString());
                if (candidate != null) {
                    try {
                        candidate.put("sessionProbeOnly", true);
                    } catch (Exception ignored) {}
                }
            }
        } catch (Exception error) {
            candidate = null;
        }
        if (candidate == null) {
            focusLoginFields();
            return;
        }
        // The cycle hands out a ticket per probe; with no ticket nothing starts, and complete
        // rejects a ticket issued before the last reset.
        PortalLoginProbeCycle.Ticket ticket = autoLoginProbeCycle.begin(SystemClock.elapsedRealtime());
        if (ticket == null) return;
        long observedDocument = courtLoginDocument;
        AutoScanEngine probe = new AutoScanEngine(this);
        autoLoginTargetProbe = probe;
        probe.scanPrepared(candidate, (preflight, error, loginRequired) -> {
            if (!autoLoginProbeCycle.complete(ticket) || autoLoginTargetProbe != probe) return;
            autoLoginTargetProbe = null;
            if (!autoLoginMode || isFinishing() || isDestroyed()
                    || observedDocument != courtLoginDocument || !accountBindingStillCurrent()) return;
            if (loginRequired || error != null || preflight == null || !preflight.optBoolean("ok", false)) {
                // The probe did not confirm a session; restore the login assistant.
                focusLoginFields();
                return;
            }
            if (!PortalPolicy.sessionCredentialReady(autoLoginSource, ejeAuthorizationHeader())) {
                focusLoginFields();
                return;
            }
            rememberVerifiedAutoLoginPreflight();
            completeAutoLogin(preflight.optString("pageUrl", webView == null ? "" : webView.getUrl()));
        });
    }

    /**
     * Resets the ticket cycle first, so the canceled probe's callback is rejected even if it still
     * arrives.
     */
    private void resetAutoLoginTargetProbe() {
        autoLoginProbeCycle.reset();
        AutoScanEngine active = autoLoginTargetProbe;
        autoLoginTargetProbe = null;
        if (active != null) active.cancel();
    }

    /**
     * Records that the auto-login source passed preflight, saving the job only when the plan
     * reports a change.
     */
    private void rememberVerifiedAutoLoginPreflight() {
        if (autoLoginJobId == null || autoLoginJobId.isEmpty()) return;
        try {
            JSONObject job = ScanResultStore.readJob(this, autoLoginJobId);
            if (PortalScanPreflightPlan.advanceVerifiedSource(job, autoLoginSource))
                ScanResultStore.updateJob(this, job);
        } catch (Exception ignored) {}
    }

    /**
     * Finishes an auto-login once: rechecks the preparation and credential, reports authenticated,
     * retires a preparation browser, resumes the waiting scan and closes. A failed resume cancels
     * instead.
     */
    private void completeAutoLogin(String url) {
        if (!autoLoginMode || autoLoginCompleted || isFinishing() || isDestroyed()) return;
        if (!manualPreparationToken.isEmpty() && !ManualScanPreflight.isCurrent(
                manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate)) {
            cancelAutoLoginAndFinish("La preparacion ya no esta activa.");
            return;
        }
        if (!PortalPolicy.sessionCredentialReady(autoLoginSource, ejeAuthorizationHeader())) return;
        emitLoginState(autoLoginSource, "authenticated", url);
        rememberAuthenticatedCourtSession(autoLoginSource, url);

        if (!manualPreparationToken.isEmpty()) {
            retirePreparationBrowser();
        }
        if (!resumeScanAfterLogin()) {
            cancelAutoLoginAndFinish(
                    "No pude reanudar la actualizacion porque ya hay otro escaneo manual en curso.");
            return;
        }
        autoLoginCompleted = true;
        Toast.makeText(this, "Sesion iniciada. PelbeFen continua el escaneo.",
                Toast.LENGTH_SHORT).show();
        finish();
        overridePendingTransition(0, 0);
    }

    /** True when the current page belongs to the source and no longer looks like its login. */
    private boolean loginLooksAuthenticated(String source, JSONObject result) {
        String provider = supportedSource(source);
        Uri current = Uri.parse(webView == null || webView.getUrl() == null
                ? "" : webView.getUrl());
        // The page must belong to the source and show no login signal; a detected case settles it.
        if (!provider.equals(PortalPolicy.sourceForUri(current))
                || resultSignalsLogin(result)
                || PortalPolicy.looksLikeLogin(current,
                        webView == null ? "" : webView.getTitle())) return false;
        if (looksLikeCase(result)) return true;
        String host = current.getHost() == null ? "" : current.getHost().toLowerCase(Locale.ROOT);
        String path = current.getPath() == null ? "" : current.getPath().toLowerCase(Locale.ROOT);
        // Otherwise the URL decides per source: PJN only on the host checked here or its
        // subdomains, MEV on any page but its login pages, EJE on user UI paths outside auth with
        // a ready credential.
        if ("pjn".equals(provider)) return host.equals("scw.pjn.gov.ar") || host.endsWith(".scw.pjn.gov.ar");
        if ("mev".equals(provider)) return !path.matches(".*/(?:loguin|login|posloguin)\\.asp$");
        if ("eje".equals(provider)) return path.contains("/iol-ui/u/")
                && !path.contains("/auth/")
                && PortalPolicy.sessionCredentialReady(provider, ejeAuthorizationHeader());
        return false;
    }

    /**
     * Assists the user on login pages by injecting a script that can hide chat widgets, enlarge or
     * focus the login fields, or press an entry button.
     */
    private void focusLoginFields() {
        if (webView == null) return;
        final Uri current = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
        // Assist only on trusted court pages or on an EJE authentication page while it is in progress.
        boolean ejeCallback = PortalPolicy.isAllowedEjeAuthenticationUri(current)
                && ejeAuthenticationInProgress();
        // Only trusted court pages, or EJE auth pages during EJE authentication, are assisted.
        if (!PortalPolicy.isTrustedCourtUri(current) && !ejeCallback) return;
        // Source of the login currently in progress.
        String source = autoLoginMode ? autoLoginSource
                : (movementLoginPending ? pendingMovementSource
                : (bulkPausedForLogin && currentBulkCase != null
                ? currentBulkCase.optString("source") : manualLoginSource));
        boolean mevSource = "mev".equals(supportedSource(source));
        boolean mevLogin = mevSource && PortalPolicy.isMevLoginUri(current);
        // On MEV, assist only on its login page.
        if (mevSource && !mevLogin) return;
        // The optional sweep hides the matched elements plus the nearest ancestor within four
        // levels that is fixed-position or whose id or class matches. It installs one
        // MutationObserver per window to repeat the sweep. __pelbefenLoginAssistApplied makes the
        // rest run once per page. The MEV branch needs form#frmLoguin with both fields, adds its
        // enlarging style only once, and returns before the generic branch. Elsewhere, focus waits
        // 80 ms and is skipped if the user already focused a field. With no fields, one matching
        // entry button is clicked at most once per page.
        final String assistScript = "(function(){try{"
                + (PortalPolicy.shouldSuppressEjeLoginAssistant(current.getScheme(), current.getHost(),
                current.getPort(), current.getPath(), ejeAuthenticationInProgress())
                ? "var pelbefenHideBoti=function(node){if(!node||node===document.body||node===document.documentElement)return;"
                + "try{node.style.setProperty('display','none','important');"
                + "node.style.setProperty('pointer-events','none','important');"
                + "node.style.setProperty('width','0','important');"
                + "node.style.setProperty('height','0','important');"
                + "node.setAttribute('aria-hidden','true');}catch(_){}};"
                + "var pelbefenSweepBoti=function(){try{"
                + "var nodes=Array.from(document.querySelectorAll('#visibleBoti,#hiddenBoti,iframe[name=\\\"Botmaker\\\"],iframe[src*=\\\"botmaker\\\" i]'));"
                + "nodes.forEach(function(node){pelbefenHideBoti(node);var parent=node.parentElement;"
                + "for(var depth=0;parent&&depth<4&&parent!==document.body&&parent!==document.documentElement;depth++,parent=parent.parentElement){"
                + "var signal=String(parent.id||'')+' '+String(parent.className||'');var fixed=false;"
                + "try{fixed=getComputedStyle(parent).position==='fixed';}catch(_){}"
                + "if(fixed||/(?:boti|botmaker)/i.test(signal)){pelbefenHideBoti(parent);break;}"
                + "}});}catch(_){}};pelbefenSweepBoti();"
                + "if(!window.__pelbefenBotiObserver&&document.documentElement){"
                + "window.__pelbefenBotiObserver=new MutationObserver(pelbefenSweepBoti);"
                + "window.__pelbefenBotiObserver.observe(document.documentElement,{childList:true,subtree:true});}"
                : "")
                + "if(window.__pelbefenLoginAssistApplied)return 'done';"
                + (mevLogin
                ? "var form=document.querySelector('form#frmLoguin');"
                + "if(!form)return 'missing';"
                + "var p=form.querySelector('input[type=password]');"
                + "var u=form.querySelector('input[name*=usuario i],input[id*=usuario i],input[name*=user i],input[id*=user i],input[type=text]');"
                + "if(!u||!p)return 'missing';"
                + "window.__pelbefenLoginAssistApplied=true;"
                + "try{if(document.body)document.body.removeAttribute('onload');"
                + "if(document.activeElement&&form.contains(document.activeElement))document.activeElement.blur();}catch(_){}"
                + "var css=document.getElementById('__pelbefenMevLoginCss');"
                + "if(!css){css=document.createElement('style');css.id='__pelbefenMevLoginCss';"
                + "css.textContent='#frmLoguin p{display:grid!important;grid-template-columns:minmax(0,1fr)!important;"
                + "align-items:center!important;justify-items:center!important;gap:10px!important;"
                + "max-width:700px!important;margin:8px auto!important;white-space:normal!important}"
                + "#frmLoguin input,#frmLoguin select,#frmLoguin button{font-size:28px!important;min-height:58px!important;"
                + "width:92%!important;max-width:640px!important;margin:4px auto!important;"
                + "box-sizing:border-box!important}';document.head.appendChild(css);}"
                + "form.scrollIntoView({block:'center',inline:'nearest'});return 'fields';" : "")
                + (!mevLogin
                ? "var p=document.querySelector('input[type=password]');"
                + "var u=document.querySelector('input[autocomplete=username],"
                + "input[name*=usuario i],input[id*=usuario i],"
                + "input[name*=user i],input[id*=user i],"
                + "input[type=email],input[type=text]');" : "")
                + "var target=u||p;"
                + "if(target){window.__pelbefenLoginAssistApplied=true;"
                + "(target.closest('form')||target).scrollIntoView({block:'center',inline:'center'});"
                + (mevLogin
                ? "return 'fields';"
                : "setTimeout(function(){if(document.activeElement&&/^(?:INPUT|SELECT|TEXTAREA)$/.test("
                + "document.activeElement.tagName))return;try{target.focus({preventScroll:true});}"
                + "catch(_){target.focus();}},80);return 'fields';") + "}"
                + "if(!window.__pelbefenLoginEntryOpened){var nodes=Array.from(document.querySelectorAll("
                + "'button,a,input[type=button],input[type=submit]'));"
                + "var entry=nodes.find(function(n){var t=String(n.innerText||n.value||n.title||'')"
                + ".replace(/\\s+/g,' ').trim().toUpperCase();"
                + "return /^(?:INGRESAR|INICIAR SESION|ACCEDER|ENTRAR|LOGIN)$/.test(t);});"
                + "if(entry){window.__pelbefenLoginAssistApplied=true;window.__pelbefenLoginEntryOpened=true;"
                + "entry.scrollIntoView({block:'center'});entry.click();return 'opened';}}"
                + "return 'missing';}catch(_){return 'error';}})()";
        // The state at scheduling time is captured so the delayed injection can tell whether the
        // page or the login flow changed.
        final String expectedUrl = current.toString();
        final long epoch = caseNavigationEpoch;
        final int generation = manualLoginGeneration;
        final boolean expectedAutoLogin = autoLoginMode;
        final boolean expectedBulkLogin = bulkPausedForLogin;
        final boolean expectedManualLogin = manualLoginPending || manualLoginStarted;
        final boolean expectedMovementLogin = movementLoginPending || movementAccessPending;
        // After a short delay, inject only if the page and the login state are unchanged.
        handler.postDelayed(() -> {
            if (webView == null || isFinishing() || isDestroyed()) return;
            Uri latest = Uri.parse(webView.getUrl() == null ? "" : webView.getUrl());
            if (!expectedUrl.equals(latest.toString())
                    || epoch != caseNavigationEpoch
                    || (expectedAutoLogin && !autoLoginMode)
                    || (expectedBulkLogin && !bulkPausedForLogin)
                    || (expectedManualLogin
                    && (generation != manualLoginGeneration
                    || (!manualLoginPending && !manualLoginStarted)))
                    || (expectedMovementLogin
                    && !movementLoginPending && !movementAccessPending)) return;
            // With no login flow, the script runs only on login-looking pages or EJE auth pages
            // during EJE authentication.
            if (!expectedAutoLogin && !expectedBulkLogin
                    && !expectedManualLogin && !expectedMovementLogin
                    && !PortalPolicy.looksLikeLogin(latest, webView.getTitle())
                    && !(PortalPolicy.isAllowedEjeAuthenticationUri(latest)
                    && ejeAuthenticationInProgress())) return;
            // The script result is not used.
            webView.evaluateJavascript(assistScript, result -> { });
        }, 180L);
    }

    /**
     * Notes the visited portal page for the realm in the court session manager.
     */
    private void rememberCourtSession(String realm, String url) {
        CourtSessionManager.notePortal(getApplicationContext(),
                realm == null ? "" : realm, url == null ? "" : url);
    }

    /**
     * Creates the court account login controller for this realm and intent, replacing any previous
     * one. It needs realm, intent and binding, and a preparation may suppress automatic login.
     */
    private void createCourtAccountLogin(boolean manualIntent, boolean freshUserIntent) {
        if (courtCredentialRealm.isEmpty() || courtLoginIntentId.isEmpty()
                || !accountBindingStillCurrent()) return;
        if (!manualPreparationToken.isEmpty() && ManualScanPreflight.suppressesAutomaticLogin(
                manualPreparationToken, accountOwnerAtCreate, accountEpochAtCreate,
                courtCredentialRealm)) return;
        if (courtAccountLogin != null) courtAccountLogin.close();
        CourtAutoLoginController created = new CourtAutoLoginController(
                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate,
                courtCredentialRealm, manualIntent, courtLoginIntentId);
        courtAccountLogin = created;
        // On close the preparation is told, and if the activity is not resumed the pause handling
        // is reapplied with no open controller.
        created.afterClose(() -> {
            ManualScanPreflight.loginControllerClosed(
                    manualPreparationToken, accountOwnerAtCreate,
                    accountEpochAtCreate, created);
            if (!isFinishing() && !isDestroyed()
                    && !activityLifecycle.isResumed()) {
                activityLifecycle.onPauseOrStop(activityLifecycleEffects, false);
            }
        });
        created.bindAuthCapture(ejeAuthCapture);
        courtLoginAttemptDocument = courtLoginDocument;
        // A preparation must accept the controller; otherwise it is closed at once.
        if (!manualPreparationToken.isEmpty()
                && !ManualScanPreflight.bindLoginController(
                manualPreparationToken, accountOwnerAtCreate,
                accountEpochAtCreate, created)) {
            created.close();
        }
        if (manualPreparationToken.isEmpty() && freshUserIntent)
            created.allowFreshUserIntent();
        // Created while paused, the lifecycle pause handling is reapplied with the controller
        // open.
        if (!activityLifecycle.isResumed() && !created.isClosed())
            activityLifecycle.onPauseOrStop(activityLifecycleEffects, true);
    }

    /**
     * Passes a finished page to an open controller and records the document it saw.
     */
    private void observeCourtLoginPage(WebView view, String url) {
        if (courtAccountLogin == null || courtAccountLogin.isClosed()
                || !accountBindingStillCurrent()) return;
        courtLoginAttemptDocument = courtLoginDocument;
        courtAccountLogin.onPageFinished(view, url);
    }

    /**
     * Creates a fresh controller on a verified login form of the same realm, document and URL when
     * CourtAutoLoginRearm allows; MEV and EJE also need the logout observer installed. The new
     * controller then sees the page as started and finished.
     */
    private void rearmCourtLoginOnVerifiedForm(WebView view, String url, String realm, String state, long finishedDocument) {
        if (courtAccountLogin == null || !courtCredentialRealm.equals(realm)
                || scannerRunning || isFinishing() || isDestroyed()
                || webView != view || !url.equals(view.getUrl())
                || finishedDocument != courtLoginDocument
                || !CourtAccountsPolicy.trusted(realm, url)
                || (("mev".equals(realm) || "eje".equals(realm))
                && !courtLogoutObserver.isInstalled())
                || !CourtAutoLoginRearm.mayRearm(
                courtAccountLogin.isClosed(), courtAccountLogin.result(),
                state, courtLoginAttemptDocument, finishedDocument,
                accountBindingStillCurrent())) return;

        createCourtAccountLogin(false, false);
        if (courtAccountLogin != null && !courtAccountLogin.isClosed()) {
            courtAccountLogin.onPageStarted(url);
            observeCourtLoginPage(view, url);
        }
    }

    /**
     * Injects the realm's page script to classify the page and acts on the reported state; one
     * inspection per document runs at a time.
     */
    private void observeCourtAccountBoundary(WebView view, String url) {
        if (view == null || isFinishing() || isDestroyed() || !accountBindingStillCurrent()
                || (courtBoundaryInspection
                && courtBoundaryInspectionDocument == courtLoginDocument)) return;
        String realm = stringExtra("court_account_realm");
        if (realm.isEmpty()) realm = PortalPolicy.sourceForUri(Uri.parse(url == null ? "" : url));
        if (!CourtAccountsPolicy.trusted(realm, url)) return;
        final String finalRealm = realm;
        final long inspectedDocument = courtLoginDocument;
        final long inspectedNavigation = caseNavigationEpoch;
        final long boundaryInspectionSerial = ++courtBoundaryInspectionSerial;
        // Logout evidence captured before the script runs, so an authenticated result can confirm
        // it.
        final CourtLogoutEvidence pendingRevocation = CourtLogoutEvidence.capture(
                getApplicationContext(), accountOwnerAtCreate,
                accountEpochAtCreate, finalRealm);
        courtBoundaryInspectionDocument = inspectedDocument;
        courtBoundaryInspection = true;
        lastCourtBoundaryInspectionAt = System.currentTimeMillis();
        String pageScript = CourtAutoLoginController.pageScript(finalRealm, url);
        // When returning to court import from PJN, the script also carries the catalog proof.
        String script = returnsToCourtImport() && "pjn".equals(finalRealm)
                ? CourtImportLoginReturn.withPjnCatalogProof(
                pageScript, url) : pageScript;
        try {
            view.evaluateJavascript(script, jsonResult -> {
                // A newer inspection superseded this one; its result is ignored.
                if (boundaryInspectionSerial != courtBoundaryInspectionSerial) return;
                courtBoundaryInspection = false;
                if (!accountBindingStillCurrent() || webView != view
                        || isFinishing()
                        || isDestroyed()) return;
                // If the page changed meanwhile, the current page is inspected instead.
                if (inspectedDocument != courtLoginDocument
                        || inspectedNavigation != caseNavigationEpoch
                        || !url.equals(view.getUrl())) {
                    // The page changed during the inspection; inspect the current one.
                    handler.post(() -> {
                        if (webView == view) {
                            observeCourtAccountBoundary(view, view.getUrl());
                        }
                    });
                    return;
                }
                JSONObject result = CourtAutoLoginController.decode(jsonResult);
                String state = result.optString("state");
                // A manual boundary completed here marks the manual login as completed in the
                // store.
                if (courtManualBoundary.observe(finalRealm, state,
                        courtAccountLogin != null
                                && courtAccountLogin.hasUnacknowledgedSubmission(
                                finalRealm), true)) {
                    CourtAccountsStore.manualLoginCompleted(getApplicationContext(),
                            accountOwnerAtCreate, accountEpochAtCreate, finalRealm);
                }
                // Authenticated: confirm pending logout evidence when this document is newer and
                // the provider scope matches, arm logout observation, acknowledge the submission,
                // note PJN main evidence and return to import if it is waiting.
                if ("authenticated".equals(state)) {
                    if (pendingRevocation != null
                            && pendingRevocation.newerDocument(
                            getApplicationContext(), courtDocumentStartedAt)
                            && finalRealm.equals(result.optString("scope"))
                            && result.optBoolean("providerEvidence"))
                        pendingRevocation.confirm(getApplicationContext(), "authenticated");
                    courtLogoutObserver.arm(view, finalRealm, url, inspectedDocument,
                            courtDocumentOrder, result, ejeAuthCapture.logoutSession());
                    if (courtAccountLogin != null) {
                        courtAccountLogin.acknowledgeSubmission();
                    }
                    if ("pjn-main".equals(result.optString("scope")))
                        CourtSessionManager.notePjnMainEvidence(
                                getApplicationContext(), accountOwnerAtCreate, accountEpochAtCreate);
                    returnToCourtImportAfterLogin(view, url, finalRealm, result,
                            inspectedDocument);
                } else if ("catalog-ready".equals(state)) {
                    returnToCourtImportAfterLogin(view, url, finalRealm, result,
                            inspectedDocument);
                }
                // Every state may also rearm the login controller on a verified form.
                rearmCourtLoginOnVerifiedForm(view, url, finalRealm, state,
                        inspectedDocument);
            });
        } catch (RuntimeException ignored) {
            if (boundaryInspectionSerial == courtBoundaryInspectionSerial)
                courtBoundaryInspection = false;
        }
    }

    private boolean returnsToCourtImport() {
        Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra("court_account_return", false);
    }

    /**
     * Only when the import flow waits, the page and document are unchanged and no controller is
     * open. OPEN_SCW loads the PJN related-cases import page; RETURN closes with RESULT_OK.
     */
    private void returnToCourtImportAfterLogin(WebView view, String finalUrl, String source,
            JSONObject headers, long document) {
        if (!returnsToCourtImport() || (isFinishing() || isDestroyed()) || view != webView
                || document != courtLoginDocument || !finalUrl.equals(view.getUrl())
                || !accountBindingStillCurrent()) {
            return;
        }
        CourtAutoLoginController controller = courtAccountLogin;
        if (controller != null && !controller.isClosed()) {
            return;
        }
        CourtImportLoginReturn.Action action = courtImportLoginReturn.observe(source, finalUrl, headers,
                accountBindingStillCurrent(), !ejeAuthorizationHeader().isEmpty());
        if (action == CourtImportLoginReturn.Action.OPEN_SCW) {
            view.loadUrl(PortalImportPolicy.initialUrl("pjn", "relacionados"));
        } else if (action == CourtImportLoginReturn.Action.RETURN) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Treats a page as authenticated when it has no password field and one of its first 200 links,
     * buttons or submit inputs is a visible logout label; the session is recorded only if binding,
     * epoch and URL are unchanged.
     */
    private void detectAuthenticatedPortalPage(WebView view, String finalUrl) {
        String source = PortalPolicy.sourceForUri(Uri.parse(finalUrl == null ? "" : finalUrl));
        long epoch = caseNavigationEpoch;
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(
                getApplicationContext(), false);
        if (binding == null || source.isEmpty() || !accountBindingStillCurrent()) {
            return;
        }
        view.evaluateJavascript("(function(){try{"
                + "if(document.querySelector('input[type=password]'))return false;"
                + "var a=document.querySelectorAll('a,button,input[type=submit]');"
                + "for(var i=0;i<Math.min(a.length,200);i++){"
                + "var n=a[i];var t=String(n.textContent||n.value||'').trim();"
                + "if(/^(?:desconectarse|cerrar sesi[o\u00f3]n|salir|logout)$/i.test(t)&&n.getClientRects().length)return true;"
                + "}return false;}catch(e){return false;}})()", result -> {
            if ("true".equals(result) && accountBindingStillCurrent() && webView == view
                    && epoch == caseNavigationEpoch && finalUrl.equals(view.getUrl())
                    && AutoScanManager.sessionBindingMatchesSnapshot(getApplicationContext(),
                    binding.ownerKey, binding.accountEpoch, false)) {
                rememberAuthenticatedCourtSession(source, finalUrl);
            }
        });
    }

    /**
     * Records an authenticated session only for trusted navigation of the source (PJN only on its
     * SCW host) under a current binding. On the page shown it also completes a manual boundary and
     * acknowledges the controller's submission.
     */
    private void rememberAuthenticatedCourtSession(String source, String finalUrl) {
        if (!CourtSessionPolicy.isTrustedNavigationForSource(source, finalUrl)
                || ("pjn".equals(source)
                && !"scw.pjn.gov.ar".equalsIgnoreCase(Uri.parse(finalUrl).getHost()))
                || !accountBindingStillCurrent()) {
            return;
        }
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
        if (!CourtSessionManager.noteAuthenticatedActivity(getApplicationContext(),
                source == null ? "" : source, finalUrl == null ? "" : finalUrl,
                accountOwnerAtCreate, accountEpochAtCreate)
                && accountBindingStillCurrent()) rememberCourtSession(source, finalUrl);
    }

    /**
     * Resumes what waited for the login: a preparation completes successfully, a manual- job
     * resumes, an empty id enqueues an automatic scan now, an auto- job enqueues its prepared
     * retry; other ids and exceptions give false.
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

    /**
     * Retires a preparation browser, reports the cancel once, and closes without animation.
     */
    private void cancelAutoLoginAndFinish(String message) {
        if (!manualPreparationToken.isEmpty()) {
            retirePreparationBrowser();
        }
        emitAutoLoginCanceled(message);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Reports an auto-login cancel at most once. Preparations complete the login as failed; jobs
     * are canceled and their counts read for the event.
     */
    private void emitAutoLoginCanceled(String msg) {
        if (!autoLoginMode || autoLoginCompleted || autoLoginTerminalEmitted) {
            return;
        }
        autoLoginTerminalEmitted = true;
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
        AutoScanManager.markLoginCanceled(getApplicationContext(), autoLoginJobId);
        JSONObject ev = new JSONObject();
        try {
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
        // Only manual jobs send the cancel as a scan-finished event.
        if (autoLoginJobId.startsWith("manual-")) {
            emit(PortalBrowserPlugin.EVENT_SCAN_FINISHED, ev);
        }
    }

    /**
     * Updates manual targets from a case result on an allowed non-login page.
     */
    private void rememberManualTarget(JSONObject result) {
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
            expectedCaseUrl = stableUrl;
            lastCasePageUrl = stableUrl;
            manualTargetUrl = stableUrl;
        } else if (!urlIdentity.isEmpty()) {
            expectedCaseUrl = uri.toString();
            lastCasePageUrl = uri.toString();
        } else if (!stableIdentity.isEmpty()) {
            expectedCaseUrl = stableUrl;
            lastCasePageUrl = stableUrl;
            manualTargetUrl = stableUrl;
        }
        // Once a PJN case URL has a direct identity, the stable candidate is no longer needed.
        if ("pjn".equals(source) && !PortalPolicy.directCaseIdentity(
                Uri.parse(expectedCaseUrl), source).isEmpty()) {
            stablePjnNavigation.clear();
        }
        // A number is adopted only if normalization leaves something; a number made only of
        // punctuation keeps the previous one.
        if (!normalizedIdentity(expectedNumber).isEmpty()) expectedCaseNumber = expectedNumber;
    }

    /**
     * String.valueOf makes a null request URL compare as the text null.
     */
    private boolean scannerResultBelongsToCurrentPage(long expectedEpoch, String requestUrl) {
        if (!PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, expectedEpoch)
                || webView == null) return false;
        String currentUrl = webView.getUrl() == null ? "" : webView.getUrl();
        return String.valueOf(requestUrl).equals(String.valueOf(currentUrl));
    }

    /**
     * Records the case identity of a confirmed scanner result for the current navigation; a login
     * result retires the saved PJN candidate first.
     */
    private void registerDetectedCaseIdentity(JSONObject result) {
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
        // The fingerprint and the confirming epoch make looksLikeCase true for this navigation.
        activeDetectedCaseFingerprint = detectedFingerprint;
        confirmedCaseNavigationEpoch = caseNavigationEpoch;
        // Feeds the saved PJN candidate the permanent URL (the current stable URL or the observed
        // one) and whether the visible reference was verified.
        if (savedPjnMovementCandidate != null) {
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

    /**
     * Strict PJN header checks apply for a reference-resolved case or whenever the saved candidate
     * requires the visible reference.
     */
    private boolean strictPjnHeaderRequired() {
        return referenceRecord != null || visiblePjnHeaderRequired();
    }

    private boolean visiblePjnHeaderRequired() {
        return savedPjnMovementCandidate != null
                && savedPjnMovementCandidate.requiresStrictReference(caseNavigationEpoch,
                accountOwnerAtCreate, accountEpochAtCreate, accountBindingStillCurrent());
    }

    /**
     * Restores the saved PJN movement panel for a detected case by building a library context with
     * the current epoch and running it through applyCaseContext.
     */
    private boolean restoreSavedPjnMovementContext() {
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
        if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
        pendingPjnDocumentReturn = null;
        MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(sessionId);
        if (accountBindingStillCurrent() && caseExistsInLibrary && session != null
                && expectedCaseId.equals(session.caseId) && "pjn".equals(expectedSource)) {
            pendingPjnDocumentReturn = SavedPjnMovementContextCandidate.capture(sessionId,
                    expectedCaseNumber, accountOwnerAtCreate, accountEpochAtCreate);
        }
    }

    /**
     * Returns the permanent case URL to reload after the viewer closes, or empty. A return to the
     * same, still confirmed, case context needs no reload; otherwise the candidate replaces the
     * saved one.
     */
    private String prepareSavedPjnDocumentReturn(String documentUrl) {
        SavedPjnMovementContextCandidate candidate = pendingPjnDocumentReturn;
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
        if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
        savedPjnMovementCandidate = candidate;
        return permanentUrl;
    }

    /**
     * Fingerprint from source, case number, direct identity of the stable URL and title; empty
     * without a supported source.
     */
    private String detectedCaseFingerprint(JSONObject result) {
        if (result == null) return "";
        String source = supportedSource(result.optString("source"));
        if (source.isEmpty() && webView != null) {
            source = supportedSource(PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? ""
                    : webView.getUrl())));
        }
        if (source.isEmpty()) return "";
        return PortalCaseRules.detectedFingerprint(source,
                first(caseObject(result), result, "caseNumber", "number", "identity",
                        "caseIdentity"),
                PortalPolicy.directCaseIdentity(Uri.parse(first(caseObject(result), result,
                        "stableUrl", "permanentUrl", "url")), source),
                first(caseObject(result), result, "title", "caseTitle", "caratula"));
    }

    /**
     * A manual case anchor is a supported source plus a direct identity in expectedCaseUrl or a
     * case number that survives normalization; a number of 1.234/2021 with source pjn, for
     * example, is enough.
     */
    private boolean hasManualCaseAnchor() {
        String source = supportedSource(expectedSource);
        if (source.isEmpty()) return false;
        String urlIdentity = PortalPolicy.directCaseIdentity(Uri.parse(expectedCaseUrl), expectedSource);
        return !urlIdentity.isEmpty() || !normalizedIdentity(expectedCaseNumber).isEmpty();
    }

    /**
     * Trims and lower-cases, keeping only pjn, mev and eje: " PJN " gives pjn and any other value
     * gives empty.
     */
    private String supportedSource(String value) {
        String source = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        return "pjn".equals(source) || "mev".equals(source) || "eje".equals(source) ? source : "";
    }

    /**
     * Loads the stored bulk job. Finished jobs report at once; others are marked running and
     * saved, the surface hides and the current case loads. Missing or empty jobs end as canceled.
     */
    private void startOrResumeBulk() {
        try {
            bulkJob = ScanResultStore.readJob(this, bulkJobId);
            bulkSucceeded = Math.max(0, bulkJob.optInt("succeeded", 0));
            bulkFailed = Math.max(0, bulkJob.optInt("failed", 0));
            JSONArray cases = bulkJob.optJSONArray("cases");
            if (cases == null || cases.length() == 0) {
                throw new IOException("La tanda no contiene expedientes.");
            }
            casePanel.setVisibility(View.VISIBLE);
            bulkProgress.setVisibility(View.VISIBLE);
            bulkProgress.setMax(cases.length());
            cancelButton.setVisibility(View.VISIBLE);
            scanButton.setVisibility(View.GONE);
            String status = bulkJob.optString("status");
            if ("completed".equals(status) || "canceled".equals(status)) {
                finishBulk("completed".equals(status), "completed".equals(status)
                        ? "Actualizacion completada." : "Actualizacion detenida.");
                return;
            }
            bulkJob.put("status", "running");
            ScanResultStore.updateJob(this, bulkJob);
            hideBulkSurface();
            loadBulkCase();
        } catch (Exception error) {
            finishBulk(false, error.getMessage() == null
                    ? "No pude recuperar la actualizacion." : error.getMessage());
        }
    }

    /**
     * Loads the case at the stored index, checking for cancellation first. Past the last case the
     * job completes; invalid entries and cases without a direct link fail and advance.
     */
    private void loadBulkCase() {
        if (bulkFinished) return;
        if (ScanResultStore.isCanceled(this, bulkJobId)) {
            finishBulk(false, "Actualizacion detenida.");
            return;
        }
        JSONArray cases = bulkJob.optJSONArray("cases");
        int index = bulkJob.optInt("index", 0);
        int total = cases == null ? 0 : cases.length();
        if (index >= total) {
            finishBulk(true, "Actualizacion completada.");
            return;
        }
        currentBulkCase = cases.optJSONObject(index);
        if (currentBulkCase == null) {
            advanceBulk(null, "Expediente invalido.");
            return;
        }
        bulkProgress.setProgress(index);
        bulkTargetReloadAttempts = 0;
        movementPanel.clearMovements();
        emitProgress("loading", "Abriendo expediente", index, total, null);
        String url = currentBulkCase.optString("url");
        if (!PortalPolicy.isDirectCaseUri(Uri.parse(url), currentBulkCase.optString("source"))) {
            advanceBulk(null, "El expediente no tiene un enlace directo valido.");
            return;
        }
        bulkPausedForLogin = false;
        webView.loadUrl(url);
    }

    /**
     * Scans the loaded bulk case in update mode. Cancellation is checked after the scan; a login
     * pauses the job; wrong or missing cases fail; a match is saved.
     */
    private void scanBulkCurrentPage() {
        if (scannerRunning || bulkFinished || currentBulkCase == null) {
            return;
        }
        scannerRunning = true;
        emitProgress("scanning", "Leyendo movimientos", bulkJob.optInt("index", 0), bulkJob.optJSONArray("cases").length(), null);
        scanner.scan(webView, "update", scannerOptions(), (result, error) -> {
            scannerRunning = false;
            if (ScanResultStore.isCanceled(this, bulkJobId)) {
                finishBulk(false, "Actualizacion detenida.");
                return;
            }
            if (error != null) {
                advanceBulk(null, error);
                return;
            }
            if (isLoginRequired(result)) {
                pauseBulkForLogin(result.optString("message", "La sesion judicial vencio."), true);
                return;
            }
            if (!looksLikeCase(result)) {
                advanceBulk(result, result.optString("error", "La pagina no parece mostrar el expediente esperado."));
                return;
            }
            if (!bulkIdentityMatches(result)) {
                advanceBulk(result, "El portal mostro otro expediente. PelbeFen detuvo esta captura para no mezclar movimientos.");
                return;
            }
            saveAndEmitResult(bulkJobId, currentBulkCase.optString("id"), result, true);
        });
    }

    /**
     * Saves a copy of the scan result and announces it. Manual results get the session, epoch and
     * page URL and, for a reference, an attestation; bulk results advance the job.
     */
    private void saveAndEmitResult(String jobId, String caseId, JSONObject result, boolean inBulk) {
        Uri scanUri = Uri.parse(webView.getUrl());
        String source = PortalPolicy.sourceForUri(scanUri);
        try {
            JSONObject copy = result == null ? new JSONObject() : new JSONObject(result.toString());
            if (!inBulk && referenceRecord != null) {
                copy = PortalImportPjnReference.attest(referenceRecord, copy);
            }
            if (!inBulk) {
                copy.put("_portalSessionId", sessionId);
                copy.put("_navigationEpoch", caseNavigationEpoch);
                copy.put("_pageUrl", webView != null && webView.getUrl() != null ? webView.getUrl() : "");
            }
            String resultRef = ScanResultStore.saveResult(this, jobId, caseId, source, copy);
            JSONObject event = baseEvent();
            event.put("jobId", jobId);
            event.put("resultRef", resultRef);
            event.put("caseId", caseId);
            event.put("source", source);
            if (!inBulk) {
                event.put("navigationEpoch", caseNavigationEpoch);
            }
            event.put("movementCount", movementArray(result).length());
            emit(PortalBrowserPlugin.EVENT_SCAN_RESULT, event);
            if (inBulk) {
                advanceBulk(result, null);
            } else {
                caseStatusView.setText("Expediente escaneado. Sincronizando con tu biblioteca...");
            }
        } catch (Exception error) {
            if (inBulk) {
                advanceBulk(result, error.getMessage());
            } else {
                caseStatusView.setText(error.getMessage() == null ? "No pude guardar el resultado." : error.getMessage());
            }
        }
    }

    /**
     * Counts the outcome, saves the job and schedules the next case after 550 ms. Example: a
     * failure at index 2 of 5 stores the failure, increments failed and moves index and progress
     * to 3.
     */
    private void advanceBulk(JSONObject result, String error) {
        try {
            int index = bulkJob.optInt("index", 0);
            int total = bulkJob.optJSONArray("cases").length();
            if (error == null) {
                bulkSucceeded += 1;
            } else {
                bulkFailed += 1;
                JSONObject failure = result == null ? new JSONObject() : new JSONObject(result.toString());
                failure.put("ok", false);
                failure.put("error", error);
                saveBulkFailure(failure, currentBulkCase == null ? "" : currentBulkCase.optString("id"));
            }
            bulkJob.put("succeeded", bulkSucceeded);
            bulkJob.put("failed", bulkFailed);
            bulkJob.put("index", index + 1);
            ScanResultStore.updateJob(this, bulkJob);
            bulkProgress.setProgress(index + 1);
            emitProgress(error == null ? "case-done" : "failed-item", error == null ? "Expediente actualizado" : error, index + 1, total, error);
            handler.postDelayed(this::loadBulkCase, 550);
        } catch (Exception e) {
            finishBulk(false, e.getMessage() == null ? "No pude continuar la actualizacion." : e.getMessage());
        }
    }

    /**
     * Stores a failed bulk result and announces it with failed set; errors are ignored so the job
     * still advances.
     */
    private void saveBulkFailure(JSONObject failure, String caseId) {
        try {
            String source = currentBulkCase == null ? "" : currentBulkCase.optString("source");
            String resultRef = ScanResultStore.saveResult(this, bulkJobId, caseId, source, failure);
            JSONObject event = baseEvent();
            event.put("jobId", bulkJobId);
            event.put("resultRef", resultRef);
            event.put("caseId", caseId);
            event.put("source", source);
            event.put("failed", true);
            emit(PortalBrowserPlugin.EVENT_SCAN_RESULT, event);
        } catch (Exception ignored) {
        }
    }

    /**
     * Pauses the bulk job on a login: shows the surface, reports login-required and, when asked,
     * loads the source's login page after 350 ms unless the page already looks like a login.
     */
    private void pauseBulkForLogin(String message, boolean reloadLogin) {
        bulkPausedForLogin = true;
        showLoginSurface(message + " PelbeFen continuara automaticamente al detectarla.");
        String source = currentBulkCase == null ? PortalPolicy.sourceForUri(Uri.parse(webView.getUrl())) : currentBulkCase.optString("source");
        if (source.isEmpty()) {
            source = PortalPolicy.sourceForUri(Uri.parse(currentBulkCase == null ? "" : currentBulkCase.optString("url")));
        }
        emitLoginState(source, "login-required", webView.getUrl());
        emitProgress("login-required", message, bulkJob.optInt("index", 0), bulkJob.optJSONArray("cases").length(), message);
        if (reloadLogin && !PortalPolicy.looksLikeLogin(Uri.parse(webView.getUrl()), webView.getTitle())) {
            String loginUrl = PortalPolicy.loginUrl(source);
            if (!loginUrl.isEmpty()) {
                handler.postDelayed(() -> {
                    configurePortalViewport(Uri.parse(loginUrl));
                    webView.loadUrl(loginUrl);
                }, 350);
            }
        }
    }

    private void retryBulkAfterLogin() {
        if (currentBulkCase == null) return;
        scanButton.setEnabled(false);
        caseStatusView.setText("Verificando sesion y volviendo al expediente...");
        webView.loadUrl(currentBulkCase.optString("url"));
    }

    /**
     * Ends the bulk job once: stops the scanner, saves completed or canceled status, sends the
     * finish event with processed clamped to the total, and closes.
     */
    private void finishBulk(boolean completed, String message) {
        if (bulkFinished) return;
        bulkFinished = true;
        scanner.cancel();
        scannerRunning = false;
        hideBulkSurface();
        try {
            if (bulkJob != null) {
                bulkJob.put("status", completed ? "completed" : "canceled");
                bulkJob.put("canceled", !completed);
                ScanResultStore.updateJob(this, bulkJob);
                int total = bulkJob.optJSONArray("cases") == null ? 0 : bulkJob.optJSONArray("cases").length();
                bulkProgress.setMax(Math.max(1, total));
                bulkProgress.setProgress(completed ? total : bulkJob.optInt("index", 0));
            }
        } catch (Exception ignored) {
        }
        JSONObject event = baseEvent();
        try {
            event.put("jobId", bulkJobId);
            event.put("completed", completed);
            event.put("canceled", !completed);
            event.put("message", message);
            int total = bulkJob == null ? 0 : bulkJob.optJSONArray("cases") == null ? 0 : bulkJob.optJSONArray("cases").length();
            int processed = bulkJob == null ? 0 : Math.min(total, bulkJob.optInt("index", 0));
            event.put("total", total);
            event.put("processed", completed ? total : processed);
            event.put("succeeded", bulkSucceeded);
            event.put("failed", bulkFailed);
        } catch (Exception ignored) {
        }
        emit(PortalBrowserPlugin.EVENT_SCAN_FINISHED, event);
        finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Marks the job canceled in the store before finishing; with no unfinished job it just closes.
     */
    private void cancelBulkFromUi() {
        if (bulkJobId.isEmpty() || bulkFinished) {
            finish();
            return;
        }
        try {
            ScanResultStore.cancelJob(this, bulkJobId);
        } catch (Exception ignored) {
        }
        finishBulk(false, "Actualizacion detenida por el usuario.");
    }

    /**
     * Shows a case-looking result in the panel, restoring a saved PJN context when possible.
     * Scanned results report movement counts, e.g. 1 movimiento detectado. or 3 movimientos
     * detectados.
     */
    private void showDetectedCase(JSONObject result, boolean autoScanned) {
        if (!looksLikeCase(result)) {
            hideUnverifiedCasePanel();
            return;
        }
        String title = first(caseObject(result), result, "title", "caseTitle", "caratula", "number", "caseNumber");
        casePanel.setVisibility(View.VISIBLE);
        caseTitleView.setText(title.isEmpty() ? "Expediente detectado" : title);
        if (!autoScanned && restoreSavedPjnMovementContext()) {
            return;
        }
        JSONArray movements = movementArray(result);
        caseStatusView.setText(
            autoScanned
                ? movements.length() + " movimiento" + (movements.length() == 1 ? "" : "s") + " detectado" + (movements.length() == 1 ? "" : "s") + "."
                : caseExistsInLibrary
                    ? "Expediente detectado. Podes guardarlo o actualizar sus movimientos."
                    : getString(R.string.portal_unsaved_case_help)
        );
        scanButton.setText(caseExistsInLibrary ? "Actualizar expediente" : "Escanear y guardar");
        scanButton.setVisibility(View.VISIBLE);
        scanButton.setEnabled(!scannerRunning);
        updateLicensePresentation();
        if (!autoScanned && !caseExistsInLibrary) {
            bindEphemeralCase(result, false);
        } else {
            renderMovementPreview(movements);
        }
        setPanelExpanded(!caseExistsInLibrary);
    }

    /**
     * Refreshes the panel only when scan readiness or the required section changed.
     */
    private void refreshDetectedScanReadiness(JSONObject result) {
        if (detectedPage == null || result == null) return;
        boolean beforeReady = detectedPage.optBoolean("scanReady", true);
        boolean nowReady = result.optBoolean("scanReady", true);
        String beforeSection = detectedPage.optString("requiredSection", "");
        String nowSection = result.optString("requiredSection", "");
        if (beforeReady == nowReady && beforeSection.equals(nowSection)) return;
        try {
            detectedPage.put("scanReady", nowReady);
            detectedPage.put("actuacionesActive", result.optBoolean("actuacionesActive", nowReady));
            detectedPage.put("requiredSection", nowSection);
        } catch (Exception ignored) {
        }
        showDetectedCase(detectedPage, false);
        emitPageState(detectedPage, "ready");
    }

    /**
     * Hides the case panel and assists the login form.
     */
    private void showLoginPanel(String message) {
        hideUnverifiedCasePanel();
        focusLoginFields();
    }

    /**
     * Collapses without animation and hides, leaving the case state untouched.
     */
    private void hideUnverifiedCasePanel() {
        if (movementSheetController != null) movementSheetController.setState(0, false);
        if (casePanel != null) casePanel.setVisibility(View.GONE);
    }

    /**
     * Outside bulk mode the panel hides; in bulk mode the message shows in the panel instead.
     */
    private void hideCasePanelUnlessBulk(String message) {
        if (bulkJobId.isEmpty()) {
            setPanelState(0);
            casePanel.setVisibility(View.GONE);
        } else {
            caseStatusView.setText(message);
        }
    }

    private void renderMovementPreview(JSONArray movements) {
        String source = expectedSource;
        if (source.isEmpty() && webView != null) {
            source = PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
        }
        movementPanel.setMovements(movements, source);
    }

    /**
     * A result looks like a case only when the scanner confirms it, it signals no login and the
     * case was confirmed in this navigation epoch.
     */
    private boolean looksLikeCase(JSONObject result) {
        boolean scannerConfirmsCase = scannerConfirmsCurrentCase(result);
        return PortalCaseRules.shouldShowMovementPanel(scannerConfirmsCase, scannerConfirmsCase, resultSignalsLogin(result),
                PortalCaseRules.contextRevisionMatches(caseNavigationEpoch, confirmedCaseNavigationEpoch));
    }

    /**
     * Needs isCase or caseDetected, panelEligible and no login signal, and the current URL must be
     * a direct case link for the result's source, which defaults to the URL's.
     */
    private boolean scannerConfirmsCurrentCase(JSONObject result) {
        if (result == null || resultSignalsLogin(result)) return false;
        if (!result.optBoolean("isCase", false) && !result.optBoolean("caseDetected", false)) return false;
        if (!result.optBoolean("panelEligible", false)) return false;
        Uri current = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String source = result.optString("source", PortalPolicy.sourceForUri(current));
        return PortalPolicy.isDirectCaseUri(current, source);
    }

    private boolean isLoginRequired(JSONObject result) {
        if (result == null) return false;
        return resultSignalsLogin(result);
    }

    /**
     * Login detection is judged for the source of the current URL.
     */
    private boolean resultSignalsLogin(JSONObject result) {
        Uri current = Uri.parse(webView == null || webView.getUrl() == null ? "" : webView.getUrl());
        String source = PortalPolicy.sourceForUri(current);
        return PortalAccessResultPolicy.login(result, source);
    }

    /**
     * Nested case record under case, caseRecord or record, in that order; an empty object when
     * none exists.
     */
    private JSONObject caseObject(JSONObject result) {
        if (result == null) return new JSONObject();
        for (String key : new String[]{"case", "caseRecord", "record"}) {
            JSONObject nested = result.optJSONObject(key);
            if (nested != null) return nested;
        }
        return new JSONObject();
    }

    /**
     * Movements from the result root, else from the nested case record, else an empty array.
     */
    private JSONArray movementArray(JSONObject result) {
        if (result == null) return new JSONArray();
        JSONArray root = result.optJSONArray("movements");
        if (root != null) return root;
        JSONArray nested = caseObject(result).optJSONArray("movements");
        return nested == null ? new JSONArray() : nested;
    }

    private String inferredCaseId(JSONObject result) {
        if (!expectedCaseId.isEmpty()) return expectedCaseId;
        return "";
    }

    /**
     * With no current bulk case every result matches; otherwise PortalCaseRules compares sources,
     * direct identities and case numbers.
     */
    private boolean bulkIdentityMatches(JSONObject result) {
        if (currentBulkCase == null) return true;
        String expectedSource = currentBulkCase.optString("source").toLowerCase(Locale.ROOT);
        return PortalCaseRules.scanIdentityMatches(
            expectedSource,
            PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl())),
            result == null ? "" : result.optString("source").toLowerCase(Locale.ROOT),
            PortalPolicy.directCaseIdentity(Uri.parse(currentBulkCase.optString("url", "")), expectedSource),
            PortalPolicy.directCaseIdentity(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()), expectedSource),
            currentBulkCase.optString("caseNumber", ""),
            first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity")
        );
    }

    /**
     * Reference-resolved cases need an exact PJN match against the reference; otherwise
     * PortalCaseRules compares sources, direct identities and numbers.
     */
    private boolean manualIdentityMatches(JSONObject result) {
        String pageSource = PortalPolicy.sourceForUri(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()));
        String resultSource = result == null ? "" : result.optString("source").toLowerCase(Locale.ROOT);
        String expectedIdentity = PortalPolicy.directCaseIdentity(Uri.parse(expectedCaseUrl), expectedSource);
        String pageIdentity = PortalPolicy.directCaseIdentity(Uri.parse(webView.getUrl() == null ? "" : webView.getUrl()), expectedSource);
        if (pageIdentity.isEmpty() && result != null) {
            pageIdentity = PortalPolicy.directCaseIdentity(Uri.parse(result.optString("url", "")), expectedSource);
        }
        String resultIdentity = first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity");
        if (referenceRecord != null) {
            return "pjn".equals(pageSource)
                && "pjn".equals(resultSource)
                && PortalImportPjnReference.exact(
                    PortalImportPjnReference.from(referenceRecord),
                    PortalImportPjnReference.parse(resultIdentity)
                );
        }
        return PortalCaseRules.manualIdentityMatches(supportedSource(expectedSource), supportedSource(pageSource), supportedSource(resultSource), expectedIdentity, pageIdentity, expectedCaseNumber, resultIdentity);
    }

    /**
     * Strips accents and all non-alphanumerics after lower-casing: "Expte 1.234/2021" gives
     * expte12342021.
     */
    private String normalizedIdentity(String value) {
        if (value == null) return "";
        return Normalizer.normalize(value, Normalizer.Form.NFD)
            .replaceAll("\\p{M}+", "")
            .toLowerCase(Locale.ROOT)
            .replaceAll("[^a-z0-9]", "");
    }

    /**
     * Formats a date as day/month/two-digit year: 2021-03-05 gives 05/03/21, and 5/3/2021 with
     * 10:30 gives 05/03/21 10:30.
     */
    private String shortDateTime(String date, String time) {
        String cleanDate = date == null ? "" : date.trim();
        Matcher iso = Pattern.compile("^(\\d{4})-(\\d{1,2})-(\\d{1,2})").matcher(cleanDate);
        Matcher latin = Pattern.compile("^(\\d{1,2})[/.-](\\d{1,2})[/.-](\\d{2}|\\d{4})").matcher(cleanDate);
        if (iso.find()) {
            cleanDate = String.format(Locale.ROOT, "%02d/%02d/%02d",
                Integer.parseInt(iso.group(3)), Integer.parseInt(iso.group(2)), Integer.parseInt(iso.group(1)) % 100);
        } else if (latin.find()) {
            cleanDate = String.format(Locale.ROOT, "%02d/%02d/%02d",
                Integer.parseInt(latin.group(1)), Integer.parseInt(latin.group(2)), Integer.parseInt(latin.group(3)) % 100);
        }
        String cleanTime = time == null ? "" : time.trim();
        return cleanTime.isEmpty() ? cleanDate : cleanDate + " " + cleanTime;
    }

    /**
     * Key order wins over object order: each key is tried in the first object and then the second
     * before the next key.
     */
    private String first(JSONObject first, JSONObject second, String... keys) {
        for (String key : keys) {
            String a = first == null ? "" : first.optString(key, "").trim();
            if (!a.isEmpty()) return a;
            String b = second == null ? "" : second.optString(key, "").trim();
            if (!b.isEmpty()) return b;
        }
        return "";
    }

    /**
     * Reports the page state; case details are added only when the result looks like a case.
     */
    private void emitPageState(JSONObject result, String webState) {
        JSONObject event = baseEvent();
        try {
            Uri uri = Uri.parse(webView != null && webView.getUrl() != null ? webView.getUrl() : "");
            event.put("url", uri.toString());
            event.put("title", webView == null ? "" : webView.getTitle());
            event.put("source", PortalPolicy.sourceForUri(uri));
            event.put("trusted", PortalPolicy.isTrustedCourtUri(uri));
            event.put("state", webState);
            event.put("navigationEpoch", caseNavigationEpoch);
            event.put("ownerBinding", accountOwnerAtCreate);
            event.put("accountEpoch", accountEpochAtCreate);
            event.put("isLogin", PortalPolicy.looksLikeLogin(uri, webView == null ? "" : webView.getTitle()));
            event.put("isCase", looksLikeCase(result));
            event.put("isCasePage", looksLikeCase(result));
            event.put("canScan", PortalPolicy.isTrustedCourtUri(uri) && looksLikeCase(result));
            if (result != null && looksLikeCase(result)) {
                event.put("caseId", inferredCaseId(result));
                JSONObject record = caseObject(result);
                String caseTitle = first(record, result, "title", "caseTitle", "caratula", "number", "caseNumber");
                event.put("caseTitle", caseTitle);
                event.put("title", caseTitle);
                event.put("caseNumber", first(caseObject(result), result, "caseNumber", "number", "identity", "caseIdentity"));
                event.put("movementCount", movementArray(result).length());
                String stableUrl = first(caseObject(result), result, "stableUrl", "permanentUrl", "url");
                if (!PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), result.optString("source")).isEmpty()) event.put("stableUrl", stableUrl);
                String observedPermanent = stablePjnNavigation.observedForDocument(caseNavigationEpoch, System.currentTimeMillis());
                if (PortalPolicy.isStablePjnCaseUri(uri)) observedPermanent = uri.toString();
                if (accountBindingStillCurrent()
                        && !observedPermanent.isEmpty()
                        && PortalPolicy.directCaseIdentity(Uri.parse(observedPermanent), "pjn")
                            .equals(PortalPolicy.directCaseIdentity(Uri.parse(stableUrl), "pjn"))) {
                    event.put("pjnObservedPermanentUrl", observedPermanent);
                }
            }
        } catch (Exception ignored) {
        }
        emit(PortalBrowserPlugin.EVENT_PAGE_STATE, event);
    }

  private void emitLoginState(String source, String state, String finalUrl) {
    JSONObject value = baseEvent();
    try {
      value.put("source", source);
      value.put("state", state);
      value.put("finalUrl", finalUrl == null ? "" : finalUrl);
      value.put("jobId", bulkJobId);
    } catch (Exception ignored) {}
    emit(PortalBrowserPlugin.EVENT_LOGIN_STATE, value);
  }

  private void emitProgress(String phase, String message, int index, int total, String error) {
    JSONObject value = baseEvent();
    try {
      value.put("jobId", bulkJobId);
      value.put("phase", phase);
      value.put("message", message);
      value.put("index", index);
      value.put("total", total);
      value.put("caseId", currentBulkCase == null ? "" : currentBulkCase.optString("id"));
      value.put("caseTitle", currentBulkCase != null ? currentBulkCase.optString("title") : "");
      if (error != null) value.put("error", error);
    } catch (Exception ignored) {}
    emit(PortalBrowserPlugin.EVENT_SCAN_PROGRESS, value);
  }

  /**
   * Every event carries the session id and the send time.
   */
  private JSONObject baseEvent() {
    JSONObject value = new JSONObject();
    try {
      value.put("sessionId", sessionId);
      value.put("at", System.currentTimeMillis());
    } catch (Exception ignored) {}
    return value;
  }

  /**
   * The payload travels as JSON text under the payload key; without a receiver nothing is sent.
   */
  private void emit(int resultCode, JSONObject payload) {
    if (eventReceiver == null) return;
    Bundle bundle = new Bundle();
    bundle.putString("payload", payload == null ? "{}" : payload.toString());
    eventReceiver.send(resultCode, bundle);
  }

  /**
   * Converts dp to pixels: density 2.75 turns 56 dp into 154 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * Blank or missing extras fall back.
   */
  private String extra(Intent intent, String key, String fallback) {
    if (intent == null || key == null) return fallback == null ? "" : fallback;
    String value = intent.getStringExtra(key);
    return value == null || value.trim().isEmpty()
        ? fallback == null ? "" : fallback
        : value;
  }

  /**
   * Login intent id: the preparation's episode, the scan job's intent, a saved id for the same
   * binding, the intent's explicit id, or a new portal id stored back into the intent so
   * recreations reuse it.
   */
  private String resolveCourtLoginIntent(Bundle savedInstanceState) {
    if (!accountBindingStillCurrent()) return "";
    if (!manualPreparationToken.isEmpty()) {
      return ManualScanPreflight.episodeIntentId(
          manualPreparationToken,
          accountOwnerAtCreate,
          accountEpochAtCreate);
    }
    String scanJobId = autoLoginJobId.isEmpty() ? bulkJobId : autoLoginJobId;
    if (!scanJobId.isEmpty()) {
      return CourtLoginIntent.scan(
          getApplicationContext(),
          scanJobId,
          accountOwnerAtCreate,
          accountEpochAtCreate);
    }
    if (savedInstanceState != null
        && savedInstanceState.containsKey("court_login_native_intent")) {
      String owner = savedInstanceState.getString("court_login_native_owner", "");
      long epoch = savedInstanceState.getLong("court_login_native_epoch", -1L);
      if (!accountOwnerAtCreate.equals(owner) || accountEpochAtCreate != epoch) return "";
      return CourtLoginIntent.independent(
          savedInstanceState.getString("court_login_native_intent", ""));
    }
    String explicit = stringExtra("court_login_native_intent");
    if (!explicit.isEmpty()) return CourtLoginIntent.independent(explicit);
    String generated = "portal:" + UUID.randomUUID();
    getIntent().putExtra("court_login_native_intent", generated);
    return generated;
  }

  /**
   * Saves the login intent with its owner and epoch so a restore for another binding ignores it.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    outState.putString("court_login_native_intent", courtLoginIntentId);
    outState.putString("court_login_native_owner", accountOwnerAtCreate);
    outState.putLong("court_login_native_epoch", accountEpochAtCreate);
    super.onSaveInstanceState(outState);
  }

  /**
   * A binding changed while stopped revokes the activity on return.
   */
  @Override
  protected void onStart() {
    super.onStart();
    if (!accountBindingStillCurrent()) revokeForAccountChange();
  }

  /**
   * Revokes on a stale binding; otherwise resumes the observer and WebViews, refreshes license
   * state and EJE discovery, and handles the return from the viewer.
   */
  @Override
  protected void onResume() {
    super.onResume();
    if (!accountBindingStillCurrent()) {
      revokeForAccountChange();
      return;
    }
    activityLifecycle.onResume(activityLifecycleEffects);
    updateLicensePresentation();
    resumeUnresolvedEjeDiscovery();
    if (documentViewerOpen) {
      documentViewerOpen = false;
      String currentUrl
          = webView != null && webView.getUrl() != null ? webView.getUrl() : "";
      // A saved PJN case reopened from a document reloads its permanent URL with an empty panel.
      String returnUrl = prepareSavedPjnDocumentReturn(currentUrl);
      if (!returnUrl.isEmpty()) {
        documentReturnUrl = returnUrl;
        hideUnverifiedCasePanel();
        if (movementPanel != null) movementPanel.clearMovements();
      }
      MovementPanelSessionStore.Session movementSession
          = MovementPanelSessionStore.get(documentMovementContextId);
      // Otherwise a library session matching owner, epoch, case and source restores the panel.
      if (returnUrl.isEmpty()
          && movementSession != null
          && movementPanel != null
          && accountOwnerAtCreate.equals(movementSession.ownerKey)
          && accountEpochAtCreate == movementSession.accountEpoch
          && caseExistsInLibrary
          && !expectedCaseId.isEmpty()
          && expectedCaseId.equals(movementSession.caseId)
          && !expectedSource.isEmpty()
          && expectedSource.equals(movementSession.source)) {
        movementPanel.bindContext(documentMovementContextId);
        movementPanel.setMovements(movementSession.movements, movementSession.source);
        movementPanel.setActiveIdentity(movementSession.activeIdentity);
      }
      // restoringAfterDocument makes onPageFinished clear history on arrival.
      if (webView != null
          && !documentReturnUrl.isEmpty()
          && (!returnUrl.isEmpty() || !currentUrl.equals(documentReturnUrl))) {
        restoringAfterDocument = true;
        webView.loadUrl(documentReturnUrl);
      }
    }
  }

  /**
   * Null means allowed; bulk runs and stale bindings never get a plan denial.
   */
  private NativeLicensePresentation.Denial planRestriction(String capability) {
    if (!bulkJobId.isEmpty() || !accountBindingStillCurrent()) return null;
    return NativeLicensePresentation.denied(
        accountOwnerAtCreate,
        accountEpochAtCreate,
        capability,
        System.currentTimeMillis());
  }

  /**
   * Updates scan, download and historical buttons from plan restrictions and running state.
   */
  private void updateLicensePresentation() {
    if (scanButton == null || historicalPlanButton == null) return;
    NativeLicenseUi.decorate(
        scanButton,
        planRestriction("scan"),
        scanButton.getText().toString());
    if (ephemeralCaptureRunning) scanButton.setEnabled(false);
    if (ephemeralDownloadButton != null) {
      ephemeralDownloadButton.setVisibility(
          !caseExistsInLibrary
              && bulkJobId.isEmpty()
              && !autoLoginMode
              && detectedPage != null
              && looksLikeCase(detectedPage)
              ? View.VISIBLE
              : View.GONE);
      ephemeralDownloadButton.setEnabled(!scannerRunning && !ephemeralCaptureRunning);
      NativeLicensePresentation.Denial pdf = planRestriction("pdf");
      NativeLicenseUi.decorate(
          ephemeralDownloadButton,
          planRestriction("original_pdf") == null ? null : pdf,
          "Descargar en PDF sin guardar en Biblioteca");
    }
    String source = webView != null && webView.getUrl() != null
        ? PortalPolicy.sourceForUri(Uri.parse(webView.getUrl()))
        : "";
    NativeLicensePresentation.Denial historical = "pjn".equals(source)
        ? planRestriction("historical_scan")
        : null;
    historicalPlanButton.setVisibility(
        historical == null || scannerRunning ? View.GONE : View.VISIBLE);
    NativeLicenseUi.decorate(
        historicalPlanButton,
        historical,
        "Escanear actuaciones hist\u00f3ricas");
  }

  /**
   * Closes the find bar, pauses through the lifecycle helper and flushes cookies.
   */
  @Override
  protected void onPause() {
    if (findBar != null) findBar.close();
    activityLifecycle.onPauseOrStop(
        activityLifecycleEffects,
        courtAccountLogin != null && !courtAccountLogin.isClosed());
    AppLifecycleMaintenance.flushCookies();
    super.onPause();
  }

  @Override
  protected void onStop() {
    activityLifecycle.onPauseOrStop(
        activityLifecycleEffects,
        courtAccountLogin != null && !courtAccountLogin.isClosed());
    super.onStop();
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode,
      String[] permissions,
      int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    PortalBrowserPlugin.forwardExportNotificationPermissionResult(
        this, requestCode, permissions, grantResults);
  }

  /**
   * Returns to court import when the intent asks, or when a login controller exists outside
   * auto-login, bulk, manual login and scanning; CourtPortalReturn runs the teardown and platform
   * finish.
   */
  @Override
  public void finish() {
    boolean returnToImport = returnsToCourtImport()
        || courtAccountLogin != null && !autoLoginMode
        && bulkJobId.isEmpty()
        && !manualLoginPending
        && !scannerRunning;
    courtPortalReturn.finish(
        returnToImport,
        this::destroyPortalWebViews,
        () -> {
          handler.removeCallbacksAndMessages(null);
          if (courtAccountLogin != null) courtAccountLogin.close();
          if (scanner != null) scanner.cancel();
          resetAutoLoginTargetProbe();
          if (manualLoginTargetProbe != null) manualLoginTargetProbe.cancel();
          if (movementSessionProbe != null) movementSessionProbe.cancel();
        },
        () -> super.finish());
  }

  /**
   * Final cleanup, also after an early finish in onCreate; an unreported auto-login sends a cancel
   * unless this is a configuration change.
   */
  @Override
  protected void onDestroy() {
    if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
    if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
    cleanupReference();
    PortalBrowserPlugin.cancelMovementPanelDeliveries(this);
    if (courtAccountLogin != null) {
      courtAccountLogin.close();
    }
    manualHistoricalRequestGeneration++;
    manualLicenseExecutor.shutdownNow();
    if (findBar != null) findBar.close();
    if (autoLoginMode && !autoLoginCompleted
        && !autoLoginTerminalEmitted && !isChangingConfigurations()) {
      emitAutoLoginCanceled("Inicio de sesion cancelado.");
    }
    handler.removeCallbacksAndMessages(null);
    if (movementSheetController != null) movementSheetController.cancel();
    hideManualScanOverlay();
    if (scanner != null) scanner.cancel();
    resetAutoLoginTargetProbe();
    if (manualLoginTargetProbe != null) manualLoginTargetProbe.cancel();
    if (movementSessionProbe != null) {
      movementSessionProbe.cancel();
    }
    removeOwnedActivity(ACTIVE_SESSIONS, sessionId, this);
    removeOwnedActivity(ACTIVE_BULK, bulkJobId, this);
    removeOwnedActivity(ACTIVE_LOGIN_JOBS, autoLoginJobId, this);
    removeOwnedActivity(ACTIVE_PREPARATIONS, manualPreparationToken, this);
    ACTIVE_INSTANCES.remove(activityRegistryId);
    if (bulkJobId.isEmpty() && !sessionId.isEmpty()) {
      // Manual scans keep their results under a session-scoped job; drop it with the activity.
      ScanResultStore.deleteJob(this, "manual-" + sessionId);
    }
    destroyPortalWebViews();
    ScanAuthRecovery.afterPortalCleanup(
        getApplicationContext(),
        accountOwnerAtCreate,
        accountEpochAtCreate,
        courtCredentialRealm);
    super.onDestroy();
  }

  @Override
  public boolean onKeyShortcut(int keyCode, KeyEvent event) {
    // Ctrl+F opens the in-page find bar.
    if (keyCode == KeyEvent.KEYCODE_F && event.isCtrlPressed()) {
      if (findBar != null && !scannerRunning) {
        findBar.open();
        return true;
      }
    }
    return super.onKeyShortcut(keyCode, event);
  }

  /**
   * The token is rechecked on the UI thread before canceling.
   */
  static void closeManualPreparation(String token) {
    WeakReference<PortalActivity> reference = ACTIVE_PREPARATIONS.get(token);
    PortalActivity activity = reference == null ? null : reference.get();
    if (activity != null) {
      activity.runOnUiThread(() -> {
        if (token.equals(activity.manualPreparationToken)) {
          activity.cancelAutoLoginAndFinish("Preparacion detenida.");
        }
      });
    }
  }

  /**
   * Stops everything the preparation browser owns and destroys its WebViews before recovery runs.
   */
  private void retirePreparationBrowser() {
    if (courtAccountLogin != null) courtAccountLogin.close();
    handler.removeCallbacksAndMessages(null);
    if (scanner != null) scanner.cancel();
    resetAutoLoginTargetProbe();
    if (manualLoginTargetProbe != null) manualLoginTargetProbe.cancel();
    if (movementSessionProbe != null) movementSessionProbe.cancel();
    destroyPortalWebViews();
    ScanAuthRecovery.afterPortalCleanup(
        getApplicationContext(),
        accountOwnerAtCreate,
        accountEpochAtCreate,
        autoLoginSource);
  }

  /**
   * Handles viewer returns after the plugin's movement panel results.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (PortalBrowserPlugin.handleMovementPanelActivityResult(
        this,
        requestCode,
        resultCode,
        data)) return;
    if (requestCode == REQUEST_INTERNAL_DOCUMENT) {
      // The document viewer reports an expired court session with this result code.
      if (resultCode == InternalDocumentActivity.RESULT_AUTH_REQUIRED) {
        // An expired session from the viewer restarts access for that movement from the result
        // extras, blanks falling back to current values.
        documentViewerOpen = false;
        movementDocumentLaunching = false;
        movementAccessPending = true;
        movementLoginPending = false;
        movementReturningToTarget = false;
        if (data != null) {
          pendingMovementUrl = extra(
              data,
              "document_url",
              pendingMovementUrl);
          pendingMovementTitle = extra(
              data,
              "document_title",
              pendingMovementTitle);
          pendingMovementMimeType = extra(
              data,
              "document_mime_type",
              pendingMovementMimeType);
          pendingMovementContentDisposition = extra(
              data,
              "document_content_disposition",
              pendingMovementContentDisposition);
          pendingMovementReferer = extra(
              data,
              "document_referer",
              pendingMovementReferer);
          pendingMovementSource = supportedSource(extra(
              data,
              "auth_source",
              pendingMovementSource));
          String resultContextId = extra(
              data,
              "movement_context_id",
              documentMovementContextId);
          if (!resultContextId.isEmpty()) {
            documentMovementContextId = resultContextId;
          }
          String active = extra(data, "active_movement_id", "");
          MovementPanelSessionStore.Session session
              = MovementPanelSessionStore.get(documentMovementContextId);
          if (session != null && movementPanel != null) {
            movementPanel.setMovements(session.movements, session.source);
            movementPanel.setActiveIdentity(
                active.isEmpty() ? session.activeIdentity : active);
            if (pendingMovementReferer.isEmpty()) {
              pendingMovementReferer = session.caseUrl;
            }
            if (pendingMovementSource.isEmpty()) {
              pendingMovementSource = supportedSource(session.source);
            }
          }
        }
        if (pendingMovementSource.isEmpty()) {
          pendingMovementSource = supportedSource(
              PortalPolicy.sourceForUri(Uri.parse(pendingMovementUrl)));
        }
        beginMovementLogin("La sesion judicial vencio. Inicia sesion para volver a abrir el movimiento.");
        return;
      }
      // In movement-only mode any other viewer return closes the activity.
      if (movementOnlyMode) {
        documentViewerOpen = false;
        finish();
      }
    }
  }

}
