/*
 * Runs automated court-portal sign-ins inside WebViews on the main thread and reports a single
 * terminal result string for each attempt. Three kinds of caller drive it: recover and
 * probeRetainedPjn start a bounded hidden recovery in a WebView the controller creates or leases;
 * maintain blocks a worker thread while an isolated WebView checks a session; and
 * onPageStarted/onPageFinished are fed by a visible view that is owned elsewhere. Every page start
 * bumps a navigation counter, and every submit bumps a submission serial. Each asynchronous script
 * callback and timer compares these counters and rechecks currentOwner before it acts. Page
 * scripts built here return JSON states that drive inspect. finish stores the outcome, and close
 * then releases every resource and runs one completion.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Drives one automatic court login attempt in a WebView, from admission through
 * identity proof.
 */
final class CourtAutoLoginController implements AutoCloseable {
    /**
     * Attempt budget in milliseconds for realms other than eje. beginDeadline and maintain use it,
     * maintain's latch waits this plus 3000 ms, and recoveryTimeoutMs falls back to it.
     */
    private static final long MAX_MS = 20000L;
    /**
     * Budget used instead of MAX_MS for eje. Only eje can enter the Miba broker flow and the token
     * and userinfo proof steps.
     */
    private static final long MAX_EJE_MS = 45000L;
    /**
     * SCW list page on the PJN host. Bounded PJN recovery starts here, and it is loaded a second
     * time after a pjn-main proof to obtain SCW account evidence.
     */
    private static final String LOGIN_URL_SCW = "https://scw.pjn.gov.ar/scw/consultaListaRelacionados.seam";
    /**
     * Delay between inspections queued by schedule. Bounded recovery derives its poll cap from it;
     * for pjn that is 75000 / 700 = 107, plus one, giving 108 polls.
     */
    private static final long SCHEDULE_MS = 700;
    /**
     * Poll cap for attempts that are not bounded. 27 polls at 700 ms span 18900 ms, which is
     * inside the 20000 ms budget.
     */
    private static final int MAX_POLLS = 27;
    /**
     * Poll cap for eje attempts that are not bounded. 60 polls at 700 ms span 42000 ms, which is
     * inside the 45000 ms eje budget.
     */
    private static final int MAX_EJE_POLLS = 60;
    /**
     * Re-inspection delay used when an unconfirmed native eje submission already shows a
     * rejection. inspect allows at most six such waits before it ends the attempt as transient.
     */
    private static final long NATIVE_REJECTION_GRACE_MS = 250L;
    /**
     * Window after a wake time, or after recovery starts, during which a busy admission may still
     * be retried. recoveryAdmissionDeadline is set to min(deadline, start + 3000).
     */
    private static final long EPISODE_RESERVE_MS = 3000L;
    /**
     * Shared retry step for busy admission, submission receipt reconciliation, eje evidence waits
     * and identity page scans.
     */
    private static final long ADMISSION_RETRY_MS = 250L;

    /**
     * Receives the RecoveryResult of a controller built by recover. The completion runnable calls
     * it from close, which only proceeds on the main looper.
     */
    interface RecoveryCallback {
        void onComplete(RecoveryResult result);
    }

    /**
     * Snapshot of a recovery's outcome handed to RecoveryCallback. The full constructor turns each
     * null text into an empty string, so readers never see null in the string fields.
     */
    static final class RecoveryResult {
        /**
         * Terminal result as passed to finish, such as authenticated, transient, challenge or
         * cancelled.
         */
        final String status;
        /**
         * Scope of the proof, such as pjn-main, pjn-scw or eje. It is empty when no proof scope
         * was recorded.
         */
        final String scope;
        /**
         * True once the dispatch marker was written and credentials went to the page. It makes
         * canContinueVisibly false.
         */
        final boolean credentialDispatchStarted;
        /** Coarse custody/quarantine state; never contains account labels or keys. */
        final String policyState;
        /** Low-cardinality lifecycle phase, never a URL or provider token. */
        final String phase;
        /**
         * This field and the next three describe the last navigation blocked by the guard, using
         * CourtAutoLoginRecoveryPolicy classifiers. They stay empty when no navigation was
         * blocked.
         */
        final String navigationReason;
        final String navigationRoute;
        final String clientKind;
        final String guardShape;
        /**
         * Describes the most recent page observed, not a blocked one. observeLoginPage reduces the
         * page state and provider to fixed values or to unknown.
         */
        final String lastNavigationRoute;
        final String lastPageState;
        final String lastProvider;
        /**
         * The close method captures these three flags only while the owner is still current;
         * otherwise they stay false.
         */
        final boolean documentReadyObserved;
        final boolean submissionConfirmed;
        final boolean tokenResponseObserved;

        /**
         * The shorter constructors chain down to the full one, using empty strings for missing
         * text, ADMISSION for a missing phase and false for each flag.
         */
        RecoveryResult(String status, String scope, boolean credentialDispatchStarted) {
            this(status, scope, credentialDispatchStarted, "");
        }

        RecoveryResult(String status, String scope, boolean credentialDispatchStarted,
                       String policyState) {
            this(status, scope, credentialDispatchStarted, policyState, Phase.ADMISSION);
        }

        RecoveryResult(String status, String scope, boolean credentialDispatchStarted,
                       String policyState, Phase phase) {
            this(status, scope, credentialDispatchStarted, policyState, phase, "");
        }

        RecoveryResult(String status, String scope, boolean credentialDispatchStarted,
                       String policyState, Phase phase, String navigationReason) {
            this(status, scope, credentialDispatchStarted, policyState, phase, navigationReason,
                    "", "", "");
        }

        RecoveryResult(String status, String scope, boolean credentialDispatchStarted,
                       String policyState, Phase phase, String navigationReason,
                       String navigationRoute, String clientKind, String guardShape) {
            this(status, scope, credentialDispatchStarted, policyState, phase, navigationReason,
                    navigationRoute, clientKind, guardShape, "", "", "", false, false, false);
        }

        RecoveryResult(String status, String scope, boolean credentialDispatchStarted,
                       String policyState, Phase phase, String navigationReason,
                       String navigationRoute, String clientKind, String guardShape,
                       String lastNavigationRoute, String lastPageState, String lastProvider,
                       boolean documentReadyObserved, boolean submissionConfirmed,
                       boolean tokenResponseObserved) {
            this.status = status;
            this.scope = scope;
            this.credentialDispatchStarted = credentialDispatchStarted;
            this.policyState = policyState == null ? "" : policyState;
            // Renders the phase in lower case with dashes, so NATIVE_SUBMIT becomes native-submit.
            // A null phase becomes admission.
            this.phase = (phase == null ? Phase.ADMISSION : phase).name()
                    .toLowerCase(Locale.ROOT).replace('_', '-');
            this.navigationReason = navigationReason == null ? "" : navigationReason;
            this.navigationRoute = navigationRoute == null ? "" : navigationRoute;
            this.clientKind = clientKind == null ? "" : clientKind;
            this.guardShape = guardShape == null ? "" : guardShape;
            this.lastNavigationRoute = lastNavigationRoute == null ? "" : lastNavigationRoute;
            this.lastPageState = lastPageState == null ? "" : lastPageState;
            this.lastProvider = lastProvider != null ? lastProvider : "";
            this.documentReadyObserved = documentReadyObserved;
            this.submissionConfirmed = submissionConfirmed;
            this.tokenResponseObserved = tokenResponseObserved;
        }

        /**
         * Compares only the status string; scope and proof flags are not consulted.
         */
        boolean authenticated() { return "authenticated".equals(status); }

        /** A request failure before credential dispatch is a visible viewer fallback. */
        boolean canContinueVisibly() {
            // For example, status transient with no dispatch gives true, while the same status
            // after credentials were dispatched gives false. Statuses such as challenge or
            // rejected give false in either case.
            return !credentialDispatchStarted && ("transient".equals(status)
                    || "inconclusive".equals(status) || "admission-busy".equals(status));
        }
    }

    /**
     * Coarse progress marker that the controller updates as it moves and reports when it ends.
     * COMPLETE is set only by finish, and only for an authenticated result.
     */
    enum Phase {
        ADMISSION, PORTAL, NAVIGATION_GUARD, NATIVE_FORM, MIBA_BROKER, MIBA_FORM,
        NATIVE_SUBMIT, MIBA_SUBMIT, TOKEN_PROOF, USERINFO_PROOF, COMPLETE
    }

    /**
     * Supplies the WebView and the eje identity verifier. The plain constructors and the recover
     * and maintain overloads without a factory use new WebView.
     */
    interface BrowserFactory {
        WebView create(Context context);

        default CourtEjeIdentityProof createIdentityProof() { return new CourtEjeIdentityProof(); }
    }

    /** Lets a native attempt prove dispatch is current before credentials are read. */
    interface CredentialDispatchGate {
        /**
         * The gate may poll current to confirm the attempt is still live, and must call back with
         * TRUE to allow dispatch. submit reposts the callback onto the main handler and checks
         * current() once more before reading credentials.
         */
        void authorize(BooleanSupplier current, Consumer<Boolean> callback);
        default boolean current() { return true; }
    }

    /**
     * Records timing for one maintain run from both the worker thread and the main thread, so
     * every method is synchronized. Each timestamp is written once (−1 means unset), and later
     * calls leave it unchanged.
     */
    static final class MaintenanceDiagnostics {
        private boolean awaitInterrupted;
        private boolean awaitTimeout;
        private boolean deadlineReached;
        private long navigationAt = -1L;
        private long readyAt = -1L;
        private long proofAt = -1L;
        private long terminalAt = -1L;
        private long cleanupStartedAt = -1L;
        private long cleanupCompletedAt = -1L;
        private String terminal = "not-started";
        private String phase = "admission";
        private final long started;

        MaintenanceDiagnostics(long started) {
            // A negative start value is clamped to zero so that durations built from it are not
            // inflated.
            this.started = Math.max(0L, started);
        }

        /**
         * The first navigation time wins; appendTo measures most of the other durations from it.
         */
        synchronized void navigation(long elapsedMs) {
            if (navigationAt < 0L) navigationAt = elapsedMs;
        }

        synchronized void documentReady(long elapsedMs) {
            if (readyAt < 0L) readyAt = elapsedMs;
        }

        synchronized void mainProofObserved(long elapsedMs) {
            if (proofAt < 0L) proofAt = elapsedMs;
        }

        synchronized void deadlineReached() {
            deadlineReached = true;
        }

        /**
         * Only the first terminal call counts, so close after finish does not overwrite finish's
         * result. Unknown terminal names become unknown and unknown phases become admission. An
         * admission phase is reported as portal once a navigation was recorded.
         */
        synchronized void terminal(String terminal, String lastPhase, long elapsedMs) {
            if (terminalAt >= 0L) return;
            terminalAt = elapsedMs;
            this.terminal = Arrays.asList("authenticated", "challenge", "rejected",
                    "confirmation-required", "identity-unverified", "inconclusive",
                    "login-required", "manual-logout", "transient", "admission-busy",
                    "cancelled", "skipped", "closed", "failed", "await-timeout")
                    .contains(terminal) ? terminal : "unknown";
            List<String> phases = Arrays.asList("admission", "portal", "navigation-guard",
                    "native-form", "miba-broker", "miba-form", "native-submit", "miba-submit",
                    "token-proof", "userinfo-proof", "complete");
            String known = phases.contains(lastPhase) ? lastPhase : "admission";
            phase = known;
            if ("admission".equals(known) && navigationAt >= 0L) phase = "portal";
        }

        synchronized void cleanupStarted(long elapsedMs) {
            if (cleanupStartedAt < 0L) cleanupStartedAt = elapsedMs;
        }

        synchronized void cleanupCompleted(long elapsedMs) {
            if (cleanupCompletedAt < 0L) cleanupCompletedAt = elapsedMs;
        }

        /**
         * Sets exactly one of the two await flags. The terminal it passes on is dropped if a
         * terminal was already recorded, but the flags still change.
         */
        synchronized void awaitFailed(boolean interrupted, long elapsedMs) {
            awaitInterrupted = interrupted;
            awaitTimeout = !interrupted;
            terminal(interrupted ? "cancelled" : "await-timeout", "admission", elapsedMs);
        }

        /**
         * Durations other than the cleanup duration are emitted only after a navigation was
         * recorded. For example, navigation at 1000 and ready at 1800 give maintenanceReadyMs 800.
         * Any negative difference is clamped to zero.
         */
        synchronized void appendTo(JSONObject target) throws Exception {
            target.put("maintenanceTerminal", terminal).put("maintenancePhase", phase)
                    .put("mainProofObserved", proofAt >= 0L)
                    .put("maintenanceDocumentReady", readyAt >= 0L)
                    .put("maintenanceDeadline", deadlineReached)
                    .put("maintenanceAwaitTimeout", awaitTimeout)
                    .put("maintenanceAwaitInterrupted", awaitInterrupted)
                    .put("maintenanceCleanupStarted", cleanupStartedAt >= 0L)
                    .put("maintenanceCleanupComplete", cleanupCompletedAt >= 0L);
            if (navigationAt >= 0L) {
                target.put("maintenanceNavigationMs", Math.max(0L, navigationAt - started));
            }
            if (readyAt >= 0L && navigationAt >= 0L) {
                target.put("maintenanceReadyMs", Math.max(0L, readyAt - navigationAt));
            }
            if (proofAt >= 0L && navigationAt >= 0L) {
                target.put("maintenanceProofMs", Math.max(0L, proofAt - navigationAt));
            }
            if (terminalAt >= 0L && navigationAt >= 0L) {
                target.put("maintenanceTerminalMs", Math.max(0L, terminalAt - navigationAt));
            }
            if (cleanupCompletedAt >= 0L && cleanupStartedAt >= 0L) {
                target.put("maintenanceCleanupMs",
                        Math.max(0L, cleanupCompletedAt - cleanupStartedAt));
            }
        }
    }

    /**
     * Application context, so the controller does not hold the caller's component.
     */
    private final Context context;
    /**
     * Owner and epoch must match the active session binding and the acquired account use for
     * currentOwner to hold.
     */
    private final String owner;
    private final long epoch;
    /**
     * Realm as returned by CourtAccountsPolicy.realm. It selects the login URL, the budgets and
     * the realm-specific branches.
     */
    private final String realm;
    /**
     * When true, submission permission comes from whether stored credentials exist rather than
     * from automatic eligibility, and episode preparation is skipped.
     */
    private final boolean explicit;
    private final BrowserFactory browserFactory;
    /**
     * Main-looper handler for every timer and callback. close removes all pending messages from
     * it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Bumped on each page start and on each loadUrl issued by the controller. Async results that
     * carry an older value are discarded.
     */
    private int navigation;
    /**
     * Counts scheduled inspections over the whole attempt and is never reset, so the cap in
     * schedule bounds total polling.
     */
    private int polls;
    /**
     * Becomes true only when advanceScript reports navigating. Until then inspect may try the
     * advance again on later inspections.
     */
    private boolean advanced;
    /**
     * True after submit dispatched credentials. Only the Miba fallback in inspect clears it again.
     */
    private boolean submitted;
    /**
     * Guards openMiba so the broker opens at most once per controller.
     */
    private boolean mibaAdvanced;
    /**
     * While true, permitsNavigation also admits Miba broker URLs for eje.
     */
    private boolean mibaFlow;
    /**
     * Navigation in which openMiba ran; inspect skips that navigation because the page is already
     * leaving for the broker.
     */
    private int mibaBrokerNavigation;
    /**
     * Reentrancy guard that stops inspect while a script, the reveal click or a child probe is
     * still pending.
     */
    private boolean inspecting;
    /**
     * Set only by close. It is volatile, like cancelled, and isClosed reads both.
     */
    private volatile boolean closed;
    /**
     * Permit acquired by reserveReader itself, which close releases. A borrowed permit belongs to
     * the caller and close does not release it.
     */
    private ScanWorkerProcessMutex.Permit readerPermit;
    /**
     * WebView this controller created or leased. It stays null when pages come from a view owned
     * elsewhere.
     */
    private WebView ownedView;
    /**
     * Capture installed on ownedView; close uninstalls it before the view is dropped.
     */
    private EjeWebViewAuthCapture ownedCapture;
    /**
     * Lease from CourtBrowserSessionBroker, used when an intent id is present. close releases it
     * instead of destroying the view.
     */
    private CourtBrowserSessionBroker.Lease browserLease;
    /**
     * Child controller running a hidden SCW check for a visible PJN page. Each page start closes
     * it.
     */
    private CourtAutoLoginController pjnAccountProbe;
    /**
     * Limits the controller to a single visible PJN account probe.
     */
    private boolean visiblePjnAccountProbeStarted;
    /**
     * Marks a child probe whose account use belongs to the parent. close does not close that use,
     * and navigation and requests are narrowed.
     */
    private boolean borrowedPjnAccountUse;
    private ScanWorkerProcessMutex.Permit borrowedPermit;
    /**
     * Maintenance lifetime ticket; while it is set, currentOwner also requires it to be current.
     */
    private CourtSessionProbeLifetime.Ticket borrowedLifetime;
    /**
     * Observe-only mode; submit ends such an attempt with confirmation-required.
     */
    private boolean retainedPjnOnly;
    /**
     * Set by recover and child probes. It selects the longer poll cap, hidden episode waits, SCW
     * confirmation and eje reauthentication.
     */
    private boolean boundedRecovery;
    /**
     * Username the child probe saw; the parent reads it in completeVisiblePjnAccountProbe.
     */
    private String borrowedPjnObservedUsername = "";
    /**
     * An empty value disables episode waits, the authentication clock and leased browsers.
     */
    private String nativeIntentId = "";
    private boolean forceEjePrompt;
    /**
     * One-shot guard for reauthenticateRetainedEje.
     */
    private boolean forcedEjeReauthentication;
    /**
     * Navigation in which the eje login URL started while a forced prompt was pending. −1 means
     * none has started.
     */
    private int forcedPromptNavigation = -1;
    /**
     * Cleared on each page start, so the SCW account reveal click runs at most once per
     * navigation.
     */
    private boolean scwAccountRevealAttempted;
    /**
     * Checks an existing session without submitting; a login form then ends the attempt as
     * login-required.
     */
    private boolean probeOnly;
    /**
     * Set once a bounded PJN recovery has loaded SCW after a pjn-main proof, so that redirect
     * happens once.
     */
    private boolean scwConfirmation;
    /**
     * These three are copied in close while the owner is still current and are then reported
     * through RecoveryResult.
     */
    private boolean resultDocumentReadyObserved;
    private boolean resultSubmissionConfirmed;
    private boolean resultTokenResponseObserved;
    /**
     * Set by the caller, or by submit when the script returned a state other than submitted.
     * hasUnacknowledgedSubmission reports a submission that has neither.
     */
    private boolean submissionAcknowledged;
    /**
     * Set when the submit script returned submitted or when the capture confirmed the armed
     * receipt nonce.
     */
    private boolean submissionConfirmed;
    /**
     * Set only after the dispatch marker is stored and before credentials reach the page. It is
     * never cleared.
     */
    private boolean credentialDispatchStarted;
    /**
     * An attempt ticket was claimed for this form; this blocks a second claim.
     */
    private boolean claimed;
    /**
     * Computed at admission. While false, most states other than authenticated end in
     * confirmation-required.
     */
    private boolean submissionPermitted;
    /**
     * True when the episode policy returned REVALIDATE. It lets some paths continue without
     * submission permission.
     */
    private boolean revalidatingChallenge;
    /**
     * At most one schedule timer is pending at a time.
     */
    private boolean inspectionScheduled;
    /**
     * Set by a confirmed Miba submission. rememberMiba and the own-token proof flag depend on it.
     */
    private boolean mibaSubmitted;
    /**
     * Limits the catalog recheck after a blocked plain-http SCW return to a single run.
     */
    private boolean pjnCatalogRecheckStarted;
    /**
     * Gate state. Pending stops duplicate authorize calls, and authorized lets the next submit
     * skip the gate.
     */
    private boolean dispatchAuthorizationPending;
    private boolean dispatchAuthorized;
    /**
     * Caller's liveness check, which defaults to always true. currentBorrower treats an exception
     * from it as false.
     */
    private BooleanSupplier borrowedCurrent = () -> true;
    private CredentialDispatchGate credentialDispatchGate;
    /**
     * Counts grace waits for an early native rejection; submit resets it to zero.
     */
    private int submissionWaits;
    /**
     * Bumped by submit, openMiba and reauthentication. Script callbacks captured with an older
     * value are dropped.
     */
    private int submissionSerial;
    /**
     * Ticket from claimProviderAttempt or claimMibaFallback. It tags the dispatch marker, the
     * submission receipt and the proof records.
     */
    private String attemptTicket = "";
    /**
     * Provider for the next submission, native or miba, starting from the stored preference.
     */
    private String provider = "native";
    /**
     * Set when close is called off the main thread. currentOwner fails at once even before the
     * reposted close runs.
     */
    private volatile boolean cancelled;
    /**
     * Stays inconclusive until finish stores a result.
     */
    private String result = "inconclusive";
    private String resultScope = "";
    private String submittedUrl = "";
    /**
     * Last trusted PJN URL that started. securePjnReturn and the catalog recheck require it.
     */
    private String lastTrustedPjnNavigation = "";
    /**
     * Nonce armed with authCapture for the current submission. An empty value means no page
     * receipt is expected.
     */
    private String submissionReceiptNonce = "";
    private boolean submissionReceiptMiba;
    private String resultPolicyState = "";
    private String navigationReason = "";
    private String navigationRoute = "";
    private String clientKind = "";
    private String guardShape = "";
    private String lastNavigationRoute = "";
    private String lastPageState = "";
    private String lastProvider = "";
    /**
     * Current progress phase, reported on finish and close.
     */
    private Phase phase = Phase.ADMISSION;
    /**
     * Runs once at the end of close; afterClose keeps only the first action.
     */
    private Runnable completion;
    /**
     * Account use from CourtAccountsStore. It is null until admission, released while waiting for
     * an episode, and closed in close unless it is borrowed.
     */
    private CourtAccountsStore.Use use;
    /**
     * Identity captured while the use is released. currentOwner requires it to stay current.
     */
    private CourtAccountsStore.Use waitingAdmissionIdentity;
    /**
     * deadline is the elapsedRealtime limit for the current wait. operationDeadline caps the whole
     * operation, and recoveryAdmissionDeadline bounds retries of a busy admission.
     */
    private long deadline;
    private long operationDeadline;
    private long recoveryAdmissionDeadline;
    /**
     * eje capture that reports the own token response and confirms the submission receipt.
     */
    private EjeWebViewAuthCapture authCapture;
    /**
     * Installed on controller-owned views; it calls onLoginDocumentReady once a document is fully
     * loaded.
     */
    private CourtLoginDocumentReady documentReady;
    /**
     * In-flight userinfo verification. While it is non-null, verifyEjeIdentity does not start
     * another.
     */
    private CourtEjeIdentityProof ejeProof;
    /**
     * These hold performance.timeOrigin values of specific documents, and 0 means none recorded.
     * Scripts compare them so that an answer from a replaced document becomes stale.
     */
    private double readyDocumentStartedAt;
    private double loginFormDocumentStartedAt;
    private double ejeReturnDocumentStartedAt;
    /**
     * A posted timer acts only if its captured serial still matches, so bumping a serial disables
     * older timers without removing them.
     */
    private int authenticationTimerSerial;
    private int inspectionTimerSerial;
    private int episodeWaitSerial;
    /**
     * Marks an attempt on a visible view that waited for an episode, which enables
     * startAuthenticationClock for it.
     */
    private boolean visibleEpisodeWait;
    /**
     * Number of brief waits for eje token and receipt evidence; mayWaitForEjeProof receives it.
     */
    private int evidenceWaits;
    private MaintenanceDiagnostics maintenanceDiagnostics;

    /**
     * Public constructor; it uses plain new WebView as the browser factory.
     */
    CourtAutoLoginController(Context context, String owner, long epoch, String realm,
                             boolean explicit) {
        this.context = context.getApplicationContext();
        this.owner = owner;
        this.epoch = epoch;
        this.realm = CourtAccountsPolicy.realm(realm);
        this.explicit = explicit;
        browserFactory = candidate -> new WebView(candidate);
    }

    /** Binds hidden work to one user action. A missing or blank id stays visible/manual. */
    CourtAutoLoginController(Context context, String owner, long epoch, String realm,
                             boolean explicit, String nativeIntentId) {
        this(context, owner, epoch, realm, explicit);
        this.nativeIntentId = nativeIntentId == null ? "" : nativeIntentId;
    }

    CourtAutoLoginController(Context context, String owner, long epoch, String realm,
                             boolean explicit, String nativeIntentId,
                             BrowserFactory browserFactory) {
        // Delegates to the private constructor that stores the factory, then records the intent
        // id.
        this(context, owner, epoch, realm, explicit, browserFactory);
        this.nativeIntentId = nativeIntentId == null ? "" : nativeIntentId;
    }

    private CourtAutoLoginController(Context context, String owner, long epoch, String realm,
                                     boolean explicit, BrowserFactory browserFactory) {
        this.context = context.getApplicationContext();
        this.owner = owner;
        this.epoch = epoch;
        this.realm = CourtAccountsPolicy.realm(realm);
        this.explicit = explicit;
        this.browserFactory = browserFactory;
    }

    /**
     * Three realms use fixed login URLs here; every other realm is resolved by PortalPolicy.
     */
    static String loginUrl(String realm) {
        if ("scba-notificaciones".equals(realm)) {
            return "https://notificaciones.scba.gov.ar/InterfazBootstrap/Login.aspx";
        }
        if ("mev".equals(realm)) return "https://mev.scba.gov.ar/POSLoguin.asp";
        if ("eje".equals(realm)) return "https://eje.juscaba.gob.ar/iol-ui/u/inicio";
        return PortalPolicy.loginUrl(realm);
    }

    /** Confirms a session through the authenticated validation interface when one exists. */
    static String recoveryLoginUrl(String realm) {
        // PJN recovery opens the SCW list page; other realms open their login URL.
        return "pjn".equals(realm) ? LOGIN_URL_SCW : loginUrl(realm);
    }

    /**
     * For example, pjn gets 75000 ms, eje 90000 ms, and any other realm 20000 ms. recover adds
     * 300000 ms when an intent id is present.
     */
    static long recoveryTimeoutMs(String realm) {
        if ("pjn".equals(realm)) return 75_000L;
        return "eje".equals(realm) ? 90_000L : MAX_MS;
    }

    /**
     * Also true for cancelled, because an off-main close sets cancelled before the reposted close
     * runs.
     */
    boolean isClosed() { return closed || cancelled; }

    String result() { return result; }

    /** {@code pjn-main}, {@code pjn-scw}, or the realm that completed this attempt. */
    String resultScope() { return resultScope; }

    /**
     * Accepted only before admission, while no account use is held.
     */
    void bindAuthCapture(EjeWebViewAuthCapture capture) {
        if (!closed && use == null) authCapture = capture;
    }

    void afterClose(Runnable action) {
        if (!closed && completion == null) completion = action;
    }

    /** Adopts a caller's exclusive reader. */
    boolean borrowReader(ScanWorkerProcessMutex.Permit permit,
                         BooleanSupplier stillCurrent) {
        // Rejects the permit unless ScanWorkerProcessMutex.ownedBy confirms it and no permit or
        // use is held yet. After this, currentOwner checks stillCurrent and the permit on every
        // call.
        if (closed || use != null || readerPermit != null || permit == null
                || stillCurrent == null
                || !ScanWorkerProcessMutex.ownedBy(permit)) return false;
        borrowedPermit = permit;
        borrowedCurrent = stillCurrent;
        return true;
    }

    /** Empties a private voluntary-logout marker only for a fresh user intent. */
    void allowFreshUserIntent() {
        // Has no effect on a controller bound to a native intent or already admitted.
        if (closed || use != null || !nativeIntentId.isEmpty()) return;
        CourtAccountsStore.releaseVoluntaryLogoutForUserIntent(context, owner, epoch, realm);
    }

    /** Only the selected realm may navigate, plus an owned EJE Miba flow. */
    boolean permitsNavigation(String url) {
        // Order matters: a borrowed probe is narrowed first, then trusted realm URLs pass. Miba
        // broker URLs pass only for eje in an owned flow, and post-broker URLs only after
        // credential dispatch.
        if (borrowedPjnAccountUse && !borrowedPjnNavigationAllowed(url)) return false;
        if (CourtAccountsPolicy.trusted(realm, url)) return true;
        if ("eje".equals(realm) && mibaFlow && currentOwner()) {
            return CourtAutoLoginRecoveryPolicy.mibaNavigation(url)
                    || (credentialDispatchStarted
                            && CourtAutoLoginRecoveryPolicy.mibaPostBrokerNavigation(url));
        }
        return false;
    }

    /** Prevents the owner snapshot from reconciling while a submit still may be in flight. */
    boolean hasUnacknowledgedSubmission(String sourceRealm) {
        // True only for this realm while a submit is neither acknowledged nor ended.
        return realm.equals(sourceRealm) && submitted && !submissionAcknowledged;
    }

    void acknowledgeSubmission() { submissionAcknowledged = true; }

    /**
     * Page-start hook for both owned and visible views. It resets per-document state before any
     * inspection of the new document can run.
     */
    void onPageStarted(String url) {
        // A child SCW probe belongs to the previous document, so it is closed first.
        cancelPjnAccountProbe();
        if (documentReady != null) documentReady.navigationStarted();
        // Bumping navigation makes every pending inspection, advance and receipt callback from the
        // old document a no-op.
        navigation++;
        inspecting = false;
        readyDocumentStartedAt = 0;
        loginFormDocumentStartedAt = 0;
        resetObservedLoginDocument(url);
        // Cancels a pending episode wake, which checks this serial when it fires.
        episodeWaitSerial++;
        scwAccountRevealAttempted = false;
        // Records the navigation in which the eje login URL started; forceEjeAuthentication acts
        // only within that navigation.
        if (forceEjePrompt && loginUrl("eje").equals(url)) forcedPromptNavigation = navigation;
        // Bumping the inspection serial and clearing the flag drops any schedule timer queued for
        // the old document.
        inspectionTimerSerial++;
        inspectionScheduled = false;
        if ("pjn".equals(realm) && CourtAccountsPolicy.trusted("pjn", url)) {
            lastTrustedPjnNavigation = url;
        }
        // A logout URL is checked before the deadline starts, so a voluntary logout is recorded
        // even on an unpermitted path.
        observeLogout(url);
        // The deadline starts only for a live owner and a permitted URL; beginDeadline returns
        // early if a deadline already exists.
        if (!closed && currentOwner() && permitsNavigation(url)) beginDeadline();
    }

    /**
     * Rewrites a PJN return to the form given by CourtImportLoginReturn, or for the owned view by
     * CourtAutoLoginRecoveryPolicy, and loads it. It returns true so the caller cancels the
     * original navigation, and it requires an earlier trusted PJN page.
     */
    private boolean securePjnReturn(WebView view, String url) {
        if (!"pjn".equals(realm) || view == null || !currentOwner()
                || !CourtAccountsPolicy.trusted("pjn", lastTrustedPjnNavigation)) return false;
        String safe = CourtImportLoginReturn.securePjnCatalogReturn(url);
        if (safe.isEmpty() && view == ownedView) {
            safe = CourtAutoLoginRecoveryPolicy.securePjnHomeReturn(url);
        }
        if (safe.isEmpty()) return false;
        // navigation is bumped before loadUrl so that callbacks for the replaced URL are
        // discarded.
        navigation++;
        inspecting = false;
        view.loadUrl(safe);
        return true;
    }

    /** Rechecks the PJN account catalog once after a blocked plain-http SCW return. */
    private boolean recheckPjnCatalogAfterBlockedReturn(WebView view, String url) {
        // Runs once per controller, only on the owned view, and only after a confirmed credential
        // dispatch while the reader permit is still held. URLs longer than 8192 characters are
        // refused.
        if (!"pjn".equals(realm) || view == null || view != ownedView
                || pjnCatalogRecheckStarted || !currentOwner() || use == null
                || use.accountId.isEmpty() || !use.isCurrent(context) || !submitted
                || !submissionConfirmed || !credentialDispatchStarted
                || !ScanWorkerProcessMutex.ownedBy(
                        borrowedPermit == null ? readerPermit : borrowedPermit)
                || !CourtAccountsPolicy.trusted("pjn", lastTrustedPjnNavigation)
                || url == null || url.length() > 8192) return false;
        try {
            URI parsed = new URI(url);
            // Accepts only plain http on the SCW host with the default port, no user info, no
            // fragment and a path under /scw/.
            if (!"http".equals(parsed.getScheme())
                    || !"scw.pjn.gov.ar".equals(parsed.getHost())
                    || parsed.getPort() != -1 || parsed.getUserInfo() != null
                    || parsed.getFragment() != null
                    || !parsed.getRawPath().startsWith("/scw/")) return false;
            if (CourtAccountsPolicy.logoutUrl("https:"
                    + url.substring(url.indexOf(':') + 1))) return false;
            // A query parameter named actionMethod or actionOutcome, in any letter case, refuses
            // the URL. A missing query splits into one empty name that matches neither.
            for (String pair : (parsed.getRawQuery() == null
                    ? "" : parsed.getRawQuery()).split("&")) {
                String name = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
                if ("actionMethod".equalsIgnoreCase(name)
                        || "actionOutcome".equalsIgnoreCase(name)) return false;
            }
        } catch (Exception ignored) { return false; }
        // Ownership and the use are checked again after parsing, right before navigating.
        if (!currentOwner() || !use.isCurrent(context)) return false;
        pjnCatalogRecheckStarted = true;
        navigation++;
        inspecting = false;
        // Loads the https SCW page instead of following the plain-http address.
        view.loadUrl(recoveryLoginUrl("pjn"));
        return true;
    }

    /** Confirms the visible PJN page's account through one hidden SCW probe. */
    private boolean startVisiblePjnAccountProbe(WebView view, String url,
                                                int expectedNavigation,
                                                int expectedSubmission,
                                                JSONObject inspected) {
        // Only for a visible PJN view owned elsewhere, once, and only when the page itself did not
        // already show SCW account evidence.
        if (!"pjn".equals(realm) || boundedRecovery || borrowedPjnAccountUse
                || ownedView != null || visiblePjnAccountProbeStarted || view == null
                || view == ownedView || inspected == null
                || inspected.optBoolean("scwAccountEvidence")) return false;
        String inspectedState = inspected.optString("state");
        if (!"inconclusive".equals(inspectedState)
                && !"authenticated".equals(inspectedState)) return false;
        // The visible document must be ready and carry a positive, finite start stamp, because the
        // final recheck compares against it.
        if (!inspected.optBoolean("inspectionDocumentReady")) return false;
        double startedAt = inspected.optDouble("inspectionDocumentStartedAt", 0);
        String probeTicket = attemptTicket;
        if (!visiblePjnProbeCurrent(view, url, expectedNavigation, expectedSubmission,
                probeTicket) || !Double.isFinite(startedAt) || startedAt <= 0
                || !PortalPolicy.isDirectCaseUri(Uri.parse(url), "pjn")) return false;
        // Setting inspecting keeps inspect idle while the child works.
        visiblePjnAccountProbeStarted = true;
        inspecting = true;
        // The child borrows whichever permit this controller holds.
        ScanWorkerProcessMutex.Permit probePermit = borrowedPermit == null
                ? readerPermit : borrowedPermit;
        // The child's liveness is this controller's visiblePjnProbeCurrent for the same URL,
        // navigation, submission and ticket, so any change in the visible attempt invalidates the
        // child.
        CourtAutoLoginController probe = probeBorrowedPjnAccount(context, owner, epoch,
                use, probePermit, () -> visiblePjnProbeCurrent(view, url,
                        expectedNavigation, expectedSubmission, probeTicket),
                deadline, browserFactory);
        pjnAccountProbe = probe;
        // The completion runs when the child closes, whatever its result.
        probe.afterClose(() -> completeVisiblePjnAccountProbe(probe, view, url,
                expectedNavigation, expectedSubmission, probeTicket, startedAt));
        return true;
    }

    private boolean visiblePjnProbeCurrent(WebView view, String url,
                                           int expectedNavigation,
                                           int expectedSubmission,
                                           String probeTicket) {
        // Every condition is evaluated on each call. The visible URL must be unchanged, the
        // submission confirmed, the ticket unchanged, the permit owned and the deadline not yet
        // reached.
        if (boundedRecovery || borrowedPjnAccountUse || ownedView != null
                || !"pjn".equals(realm) || view == null || url == null
                || !url.equals(view.getUrl()) || !currentOwner() || expectedNavigation != navigation
                || expectedSubmission != submissionSerial || use == null
                || use.accountId.isEmpty() || !use.isCurrent(context) || !submitted
                || !credentialDispatchStarted || !submissionConfirmed
                || probeTicket == null || probeTicket.isEmpty()
                || !probeTicket.equals(attemptTicket)
                || !ScanWorkerProcessMutex.ownedBy(
                        borrowedPermit == null ? readerPermit : borrowedPermit)
                || SystemClock.elapsedRealtime() >= deadline) return false;
        return true;
    }

    private void completeVisiblePjnAccountProbe(CourtAutoLoginController probe,
                                                WebView view, String url,
                                                int expectedNavigation,
                                                int expectedSubmission,
                                                String probeTicket,
                                                double startedAt) {
        // Ignores a child that was cancelled or replaced, for example by a later page start.
        if (pjnAccountProbe != probe) return;
        pjnAccountProbe = null;
        if (!visiblePjnProbeCurrent(view, url, expectedNavigation, expectedSubmission,
                probeTicket)) {
            inspecting = false;
            if (!currentOwner()) close();
            return;
        }
        // The child must have ended authenticated in pjn-scw scope with a username that matches
        // the selected account; anything else counts as transient.
        if (!probe.closed || probe.ownedView != null
                || !"authenticated".equals(probe.result)
                || !"pjn-scw".equals(probe.resultScope)
                || !CourtAccountsStore.observedScwIdentityMatches(
                        context, use, "pjn-scw", probe.borrowedPjnObservedUsername)) {
            inspecting = false;
            finish("transient");
            return;
        }
        // Re-reads the visible page against the start stamp taken before the probe.
        // withLoginDocument answers stale if the document changed, and that falls through to
        // transient.
        String current = pageScript("pjn", url);
        view.evaluateJavascript(withLoginDocument(current, startedAt), raw -> {
            if (!visiblePjnProbeCurrent(view, url, expectedNavigation, expectedSubmission,
                    probeTicket)) {
                inspecting = false;
                if (!currentOwner()) close();
                return;
            }
            JSONObject state = decode(raw);
            String currentState = state.optString("state");
            inspecting = false;
            // A challenge or rejection on the same ready document takes precedence over the
            // child's success.
            if (state.optDouble("inspectionDocumentStartedAt", 0) == startedAt
                    && state.optBoolean("inspectionDocumentReady")
                    && ("challenge".equals(currentState)
                    || "rejected".equals(currentState))) {
                finish(currentState);
                return;
            }
            // Proof is stored only if the same ready document still reads inconclusive or
            // authenticated and the child's username still matches.
            if (state.optDouble("inspectionDocumentStartedAt", 0) != startedAt
                    || !state.optBoolean("inspectionDocumentReady")
                    || (!"inconclusive".equals(currentState)
                    && !"authenticated".equals(currentState))
                    || !CourtAccountsStore.observedScwIdentityMatches(
                            context, use, "pjn-scw", probe.borrowedPjnObservedUsername)) {
                finish("transient");
                return;
            }
            CourtAccountsStore.noteSelectedProof(context, use, "pjn-scw",
                    probe.borrowedPjnObservedUsername, false, "");
            CourtAccountsStore.noteProof(context, use, "pjn-scw");
            resultScope = "pjn-scw";
            finish("authenticated");
        });
    }

    /**
     * Clears the field before closing, so the child's completion sees a mismatch and returns.
     */
    private void cancelPjnAccountProbe() {
        CourtAutoLoginController probe = pjnAccountProbe;
        pjnAccountProbe = null;
        if (probe != null) probe.close();
    }

    /**
     * Used for borrowed probes. It requires a trusted PJN URL that is not a logout and has no
     * actionMethod or actionOutcome query names. Malformed URLs are refused.
     */
    private static boolean borrowedPjnNavigationAllowed(String url) {
        if (!CourtAccountsPolicy.trusted("pjn", url)
                || CourtAccountsPolicy.logoutUrl(url)) return false;
        try {
            URI parsed = new URI(url);
            for (String pair : (parsed.getRawQuery() == null
                    ? "" : parsed.getRawQuery()).split("&")) {
                String name = URLDecoder.decode(pair.split("=", 2)[0], "UTF-8");
                if ("actionMethod".equalsIgnoreCase(name)
                        || "actionOutcome".equalsIgnoreCase(name)) return false;
            }
            return true;
        } catch (Exception ignored) { return false; }
    }

    /** Re-checks the borrowed proof owner for every main-frame request. */
    private boolean borrowedPjnRequestCurrent(WebView view) {
        // Called from shouldInterceptRequest, which WebView invokes off the main thread; it uses
        // isCurrentFast rather than isCurrent.
        if (!borrowedPjnAccountUse || closed || cancelled || view == null || view != ownedView
                || use == null || !use.isCurrentFast(context)
                || !ScanWorkerProcessMutex.ownedBy(borrowedPermit)
                || !AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) {
            return false;
        }
        return true;
    }

    /** Opens one hidden SCW read using a borrowed credential use. */
    private static CourtAutoLoginController probeBorrowedPjnAccount(
            Context context, String owner, long epoch, CourtAccountsStore.Use use,
            ScanWorkerProcessMutex.Permit permit, BooleanSupplier stillCurrent,
            long importDeadline, BrowserFactory browserFactory) {
        // No intent id is set, so beginOwnedRecovery gives the child a fresh WebView rather than a
        // leased one.
        CourtAutoLoginController probe = new CourtAutoLoginController(
                context, owner, epoch, "pjn", false, browserFactory);
        probe.borrowedPjnAccountUse = true;
        probe.retainedPjnOnly = true;
        probe.probeOnly = true;
        probe.boundedRecovery = true;
        // The borrow result is captured now but acted on only in the posted task.
        boolean hasReader = probe.borrowReader(permit, stillCurrent);
        // Shares the parent's use object. The child's close leaves it open because
        // borrowedPjnAccountUse is set.
        probe.use = use;
        // For example, a parent deadline 8000 ms away gives the child 8000 ms; a parent with 40000
        // ms left gives 15000.
        probe.operationDeadline = probe.deadline = Math.min(importDeadline,
                SystemClock.elapsedRealtime() + 15_000L);
        probe.handler.post(() -> {
            if (probe.closed) return;
            // The shared use must be a PJN use of this owner and epoch with an account id.
            if (!hasReader || !probe.currentOwner() || null == use
                    || !"pjn".equals(use.realm) || !owner.equals(use.ownerKey)
                    || epoch != use.accountEpoch || use.accountId.isEmpty()
                    || SystemClock.elapsedRealtime() >= probe.deadline) {
                probe.finish("inconclusive");
                return;
            }
            // Hard stop at the child's deadline, with a delay of at least 1 ms.
            probe.handler.postDelayed(() -> probe.finish("transient"),
                    Math.max(1L, probe.deadline - SystemClock.elapsedRealtime()));
            probe.watchBinding();
            probe.beginOwnedRecovery();
        });
        return probe;
    }

    /** Redirects the owned EJE navigation once to its forced authentication prompt. */
    private boolean forceEjeAuthentication(WebView view, String url) {
        // Acts only within the navigation recorded by onPageStarted, on the owned view, before any
        // dispatch and while the account is automatically eligible.
        if (!forceEjePrompt || forcedPromptNavigation != navigation || view != ownedView
                || !currentOwner() || credentialDispatchStarted || !CourtAccountsStore.automaticEligible(
                        context, use)) return false;
        String forced = CourtAutoLoginRecoveryPolicy.forcedEjeAuthenticationUrl(url);
        if (forced.isEmpty()) return false;
        // The flag is cleared as soon as a forced URL exists. If the forced URL equals the current
        // one, that load continues unchanged.
        forceEjePrompt = false;
        if (forced.equals(url)) return false;
        view.loadUrl(forced);
        return true;
    }

    /** Starts one bounded reauthentication after current EJE proof fails to verify. */
    private boolean reauthenticateRetainedEje(WebView view, String url,
                                              int expectedNavigation) {
        // One-shot reauthentication for a bounded eje recovery that has not submitted. It requires
        // the same URL and navigation and an account that is eligible and has no pending
        // configuration.
        if (!boundedRecovery || !"eje".equals(realm) || forcedEjeReauthentication
                || submitted || credentialDispatchStarted || view != ownedView
                || !url.equals(view.getUrl()) || expectedNavigation != navigation
                || !currentOwner() || CourtAccountsStore.configurationPending(context, use)
                || !CourtAccountsStore.automaticEligible(context, use)) return false;
        // Setting forceEjePrompt with navigation −1 arms forceEjeAuthentication for the next start
        // of the eje login URL.
        forcedEjeReauthentication = true;
        forceEjePrompt = true;
        forcedPromptNavigation = -1;
        phase = Phase.PORTAL;
        navigation++;
        // Bumping the submission serial and the inspection state drops callbacks from the failed
        // proof.
        submissionSerial++;
        inspecting = false;
        inspectionScheduled = false;
        inspectionTimerSerial++;
        ejeReturnDocumentStartedAt = 0;
        readyDocumentStartedAt = 0;
        view.loadUrl(loginUrl("eje"));
        return true;
    }

    /**
     * Only the first call sets a deadline. recover and maintain set one before loading, so for
     * them this returns immediately. The timer ends the attempt as transient unless a later clock
     * bumps authenticationTimerSerial.
     */
    private void beginDeadline() {
        if (deadline != 0) return;
        long maxMs = "eje".equals(realm) ? MAX_EJE_MS : MAX_MS;
        deadline = SystemClock.elapsedRealtime() + maxMs;
        int timerSerial = ++authenticationTimerSerial;
        handler.postDelayed(() -> {
            if (timerSerial == authenticationTimerSerial) finish("transient");
        }, maxMs);
        watchBinding();
    }

    /** Converts the invocation-wide eligibility timer into one authentication wait. */
    private void startAuthenticationClock() {
        // Applies only to intent-bound hidden recoveries or visible episode waits. For example,
        // eje with operationDeadline 390000 ms away gets a deadline 90000 ms away. The bumped
        // serial disables the older authentication timer.
        if (nativeIntentId.isEmpty()
                || (!boundedRecovery && !visibleEpisodeWait)) return;
        deadline = Math.min(operationDeadline,
                SystemClock.elapsedRealtime() + recoveryTimeoutMs(realm));
        int timerSerial = ++authenticationTimerSerial;
        handler.postDelayed(() -> {
            if (timerSerial == authenticationTimerSerial) finish("transient");
        }, Math.max(1L, deadline - SystemClock.elapsedRealtime()));
    }

    private boolean waitForEpisode(CourtLoginEpisodePolicy.Decision decision,
                                    WebView view, String url, int visibleNavigation) {
        // Waits only on a WAIT decision for an intent-bound attempt that has not claimed or
        // submitted. A true return tells the caller the controller has taken over or ended.
        if (decision.kind != CourtLoginEpisodePolicy.Kind.WAIT || retainedPjnOnly
                || nativeIntentId.isEmpty() || claimed || submitted
                || credentialDispatchStarted) return false;
        boolean hiddenRecovery = boundedRecovery;
        // A visible wait needs a view owned elsewhere that still shows the URL and no maintenance
        // ticket.
        boolean visibleWait = !hiddenRecovery && borrowedLifetime == null
                && view != null && ownedView == null && url != null && url.equals(view.getUrl());
        if (!hiddenRecovery && !visibleWait) return false;
        long delayMs = decision.retryAfterMs;
        long now = SystemClock.elapsedRealtime();
        // A visible attempt gets an operation cap of 300000 ms plus the realm timeout the first
        // time it waits.
        if (visibleWait && operationDeadline == 0L) {
            operationDeadline = now + 300_000L + recoveryTimeoutMs(realm);
            visibleEpisodeWait = true;
        }
        // Delays outside 1..300000 ms, or wakes at or after the operation cap, are not waited for,
        // and the caller carries on.
        if (delayMs <= 0 || delayMs > 300_000L) return false;
        long wakeAt = now + delayMs;
        if (wakeAt >= operationDeadline) return false;
        try {
            // An identity capture replaces the released use, so currentOwner keeps watching the
            // account while others can admit.
            CourtAccountsStore.Use admitted = CourtAccountsStore.captureIdentity(
                    context, realm);
            if (!currentOwner() || !admitted.isCurrent(context)) {
                admitted.close();
                close();
                return true;
            }
            if (waitingAdmissionIdentity != null) waitingAdmissionIdentity.close();
            waitingAdmissionIdentity = admitted;
            if (use != null) use.close();
            use = null;
            // The authentication timer is pushed out to operationDeadline for the length of the
            // wait.
            int timerSerial = ++authenticationTimerSerial;
            int waitSerial = ++episodeWaitSerial;
            deadline = operationDeadline;
            handler.postDelayed(() -> {
                if (timerSerial == authenticationTimerSerial) finish("transient");
            }, Math.max(1L, operationDeadline - now));
            // For example, a wake 60000 ms from now gives an admission window up to 63000 ms,
            // capped at operationDeadline.
            recoveryAdmissionDeadline =
                    Math.min(operationDeadline, wakeAt + EPISODE_RESERVE_MS);
            inspecting = false;
            // Any page start bumps episodeWaitSerial and cancels this wake. Hidden recovery
            // without a view restarts admission; a visible view must still show the same URL, and
            // onPageFinished then acquires the use again.
            handler.postDelayed(() -> {
                if (waitSerial != episodeWaitSerial) return;
                if (!currentOwner() || visibleNavigation != navigation) {
                    close();
                    return;
                }
                if (view == null) {
                    beginOwnedRecovery();
                    return;
                }
                if ((view != ownedView && !visibleWait) || !url.equals(view.getUrl())) {
                    close();
                    return;
                }
                startAuthenticationClock();
                onPageFinished(view, url);
            }, delayMs);
            return true;
        } catch (Exception ignored) {
            finish("transient");
            return true;
        }
    }

    /** Records an explicit portal logout as voluntary. */
    void observeLogout(String url) {
        // Records a voluntary logout only for a trusted logout URL of this realm while the session
        // binding matches. For eje, EjeRefreshStore must also confirm the observed logout session.
        if (borrowedPjnAccountUse || !CourtAccountsPolicy.trusted(realm, url)
                || !CourtAccountsPolicy.logoutUrl(url)) return;
        if (!AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) return;
        if ("eje".equals(realm) && authCapture != null
                && !EjeRefreshStore.observedLogout(context, authCapture.logoutSession())) return;
        CourtAccountsStore.voluntaryLogout(context, realm, owner, epoch);
        // finish is posted to the handler rather than run inline.
        handler.post(() -> finish("manual-logout"));
    }

    /**
     * Entry point for each finished load. The first call with no use performs admission; later
     * calls go straight to inspect.
     */
    void onPageFinished(WebView view, String url) {
        if (closed || view == null || url == null || !url.equals(view.getUrl())
                || !currentOwner()) return;
        if (!permitsNavigation(url)) {
            recordSkippedVisibleMibaNavigation(url);
            return;
        }
        try {
            beginDeadline();
            if (use == null) {
                // A busy account store throws IllegalStateException, which becomes a delayed retry
                // rather than a failure.
                try {
                    use = CourtAccountsStore.acquireUse(context, realm);
                } catch (IllegalStateException waitedForAnotherUse) {
                    retryAdmission(view, url, navigation);
                    return;
                }
                // The acquired use must belong to this owner and epoch, or the attempt closes
                // without a result.
                if (!owner.equals(use.ownerKey) || epoch != this.use.accountEpoch) {
                    close();
                    return;
                }
                // Only automatic, intent-bound, non-retained attempts consult the episode policy;
                // INVALID ends the attempt as inconclusive.
                if (!explicit && !retainedPjnOnly && !nativeIntentId.isEmpty()) {
                    CourtLoginEpisodePolicy.Decision episode = CourtAccountsStore
                            .prepareAutomaticEpisode(context, this.use, nativeIntentId, false);
                    if (episode.kind == CourtLoginEpisodePolicy.Kind.INVALID) {
                        finish("inconclusive");
                        return;
                    }
                    revalidatingChallenge = episode.kind == CourtLoginEpisodePolicy.Kind.REVALIDATE;
                    if (waitForEpisode(episode, view, url, navigation)) return;
                }
                // Explicit attempts need stored credentials, automatic ones need eligibility, and
                // a retained PJN check is never permitted to submit.
                submissionPermitted = !retainedPjnOnly && (explicit
                        ? CourtAccountsStore.credentials(context, this.use, true) != null
                        : CourtAccountsStore.automaticEligible(context, this.use));
                // PJN alone has an SCW reveal path that can turn an existing portal
                // session into authenticated/manual evidence without submitting.
                if (!submissionPermitted && !"pjn".equals(realm) && !revalidatingChallenge) {
                    finish("confirmation-required");
                    return;
                }
                provider = CourtAccountsStore.preferredProvider(context, this.use);
            }
            // Uses the current navigation, so a retry that arrives after a newer page start
            // inspects nothing.
            inspect(view, url, navigation);
        } catch (Exception ignored) {
            close();
        }
    }

    /** Records a visible EJE navigation into a Miba flow this controller does not own. */
    private void recordSkippedVisibleMibaNavigation(String url) {
        // Only for a visible eje view outside an owned Miba flow. It records guard diagnostics
        // without ending the attempt.
        if (boundedRecovery || ownedView != null || !"eje".equals(realm) || mibaFlow
                || !currentOwner()
                || !"miba-flow-not-owned".equals(
                        CourtAutoLoginRecoveryPolicy.navigationReason(realm, url, false))) return;
        phase = Phase.NAVIGATION_GUARD;
        navigationReason = "miba-flow-not-owned";
        navigationRoute = CourtAutoLoginRecoveryPolicy.navigationRoute(url);
        clientKind = CourtAutoLoginRecoveryPolicy.navigationClientKind(url);
        guardShape = CourtAutoLoginRecoveryPolicy.navigationGuardShape(url);
    }

    /**
     * Every check is repeated on each call: binding, borrower, borrowed permit, maintenance
     * ticket, waiting identity, lease and use. A null use counts as current.
     */
    private boolean currentOwner() {
        if (closed || cancelled || !currentBorrower()
                || !AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false)) {
            return false;
        }
        if (borrowedPermit != null && !ScanWorkerProcessMutex.ownedBy(borrowedPermit)) {
            return false;
        }
        if (borrowedLifetime != null && !borrowedLifetime.isCurrent()) return false;
        if (waitingAdmissionIdentity != null && !waitingAdmissionIdentity.isCurrent(context)) {
            return false;
        }
        if (browserLease != null && !browserLease.isCurrent()) return false;
        return use == null || use.isCurrent(context);
    }

    /**
     * A borrower check that throws a RuntimeException counts as no longer current.
     */
    private boolean currentBorrower() {
        try {
            return borrowedCurrent.getAsBoolean();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Frees a held use while keeping an identity capture, then retries onPageFinished after 500
     * ms. For example, a deadline 400 ms away ends the attempt at once as admission-busy.
     */
    private void retryAdmission(WebView view, String url, int navigation) {
        if (!currentOwner()) {
            close();
            return;
        }
        // The use is released only when nothing has been claimed, submitted or reserved under it.
        if (use != null && !claimed && !submitted && readerPermit == null && borrowedPermit == null) {
            try {
                CourtAccountsStore.Use waiting = CourtAccountsStore.captureIdentity(context, realm);
                if (!currentOwner() || !waiting.isCurrent(context)) {
                    waiting.close();
                    close();
                    return;
                }
                if (waitingAdmissionIdentity != null) waitingAdmissionIdentity.close();
                waitingAdmissionIdentity = waiting;
                use.close();
                use = null;
            } catch (Exception ignored) {
                close();
                return;
            }
        }
        if (SystemClock.elapsedRealtime() + 500L >= deadline) {
            finish("admission-busy");
            return;
        }
        handler.postDelayed(() -> {
            // A page start during the delay cancels this retry.
            if (navigation != this.navigation || !currentOwner()) return;
            onPageFinished(view, url);
        }, 500L);
    }

    /**
     * Re-checks ownership every 500 ms until closed. close removes the pending repost, which ends
     * the loop.
     */
    private void watchBinding() {
        if (closed) return;
        if (!currentOwner()) {
            close();
            return;
        }
        handler.postDelayed(this::watchBinding, 500L);
    }

    /**
     * Reads the page state with a script and picks one action: wait, advance, open Miba, submit,
     * prove identity or finish. Each action reschedules or ends the attempt.
     */
    private void inspect(WebView view, String url, int navigation) {
        // Only one inspection runs at a time, and only for the current navigation.
        if (inspecting || !currentOwner() || navigation != this.navigation) return;
        if (mibaAdvanced && navigation == mibaBrokerNavigation) return;
        // The serial is captured so that a submit or Miba open during evaluation voids this
        // answer.
        int submissionSerial = this.submissionSerial;
        inspecting = true;
        // During PJN maintenance, the authorization-code callback is wrapped so that only the
        // portal home reached from it can prove pjn-main.
        boolean pjnMaintenanceCallback = maintenanceDiagnostics != null
                && "pjn".equals(realm)
                && (url.equals("https://portalpjn.pjn.gov.ar/auth/callback")
                || url.startsWith("https://portalpjn.pjn.gov.ar/auth/callback?")
                || url.startsWith("https://portalpjn.pjn.gov.ar/auth/callback#"));
        // The view has already moved on to /inicio while the callback URL is still the one being
        // inspected.
        boolean pjnMaintenanceLanding = pjnMaintenanceCallback
                && "https://portalpjn.pjn.gov.ar/inicio".equals(view.getUrl());
        String landingUrl = "https://portalpjn.pjn.gov.ar/inicio";
        String readUrl = pjnMaintenanceLanding ? landingUrl : url;
        // eje return addresses use the return-page script anchored to the stored return stamp;
        // other pages use pageScript.
        String page = "eje".equals(realm) && ejeReturnUrl(url)
                ? ejeReturnPageScript(url, ejeReturnDocumentStartedAt)
                : pageScript(realm, readUrl);
        if (pjnMaintenanceCallback) {
            page = pjnMaintenanceLandingScript(url, page, pjnMaintenanceLanding, readyDocumentStartedAt);
        }
        // withLoginDocument returns stale when readyDocumentStartedAt is set and the document has
        // changed.
        view.evaluateJavascript(withLoginDocument(page, readyDocumentStartedAt), raw -> {
            // Stale answers are dropped; a lost owner also closes the controller.
            if (!currentOwner() || navigation != this.navigation
                    || submissionSerial != this.submissionSerial) {
                if (!currentOwner()) close();
                return;
            }
            inspecting = false;
            JSONObject state = decode(raw);
            String current = state.optString("state");
            // Records the landing document's stamp once, then polls again so the next read is
            // compared against that stamp.
            if (state.optBoolean("pjnMaintenanceLandingReady")) {
                double over = state.optDouble("inspectionDocumentStartedAt", 0);
                if (pjnMaintenanceLanding && landingUrl.equals(view.getUrl())
                        && state.optBoolean("inspectionDocumentReady")
                        && readyDocumentStartedAt == 0 && over > 0 && Double.isFinite(over)) {
                    readyDocumentStartedAt = over;
                }
                schedule(view, url, navigation);
                return;
            }
            // A landing that reports authenticated counts only on the landing URL with the
            // recorded stamp.
            if (state.optBoolean("pjnMaintenanceLanding")) {
                if (!pjnMaintenanceLanding || !landingUrl.equals(view.getUrl())) {
                    schedule(view, url, navigation);
                    return;
                }
                double over = readyDocumentStartedAt;
                if (over <= 0 || over != state.optDouble("inspectionDocumentStartedAt", 0)) {
                    schedule(view, url, navigation);
                    return;
                }
            }
            // Diagnostics and any pending page receipt are updated before the state is acted on.
            observeLoginPage(state);
            acceptOwnSubmissionReceipt();
            // A form records its own stamp, which submit later uses to arm the receipt. For
            // intent-bound automatic attempts, the episode is prepared again with the true flag
            // before any claim.
            if ("form".equals(current)) {
                loginFormDocumentStartedAt = state.optDouble("loginFormDocumentStartedAt", 0);
                phase = "miba".equals(state.optString("provider"))
                        ? Phase.MIBA_FORM : Phase.NATIVE_FORM;
                if (!explicit && !retainedPjnOnly && !nativeIntentId.isEmpty() && !claimed
                        && !submitted) {
                    CourtLoginEpisodePolicy.Decision episode = CourtAccountsStore
                            .prepareAutomaticEpisode(context, use, nativeIntentId, true);
                    if (episode.kind == CourtLoginEpisodePolicy.Kind.INVALID) {
                        finish("inconclusive");
                        return;
                    }
                    revalidatingChallenge = episode.kind == CourtLoginEpisodePolicy.Kind.REVALIDATE;
                    if (waitForEpisode(episode, view, url, navigation)) return;
                    submissionPermitted = CourtAccountsStore.automaticEligible(context, use);
                }
            }
            // On an SCW list page that reads inconclusive, the owned view clicks the account menu
            // reveal once per navigation and then polls again.
            if ("pjn".equals(realm) && "inconclusive".equals(current)
                    && (borrowedPjnAccountUse || submissionPermitted
                            || CourtAccountsStore.mayObservePausedPjnAccount(context, use))
                    && view == ownedView
                    && !scwAccountRevealAttempted && pjnAccountCatalogUrl(url)) {
                scwAccountRevealAttempted = true;
                inspecting = true;
                view.evaluateJavascript(revealPjnAccountScript(url), ignored -> {
                    if (!currentOwner() || navigation != this.navigation
                            || submissionSerial != this.submissionSerial) return;
                    inspecting = false;
                    schedule(view, url, navigation);
                });
                return;
            }
            // Without permission, only authenticated proceeds normally. eje revalidation continues
            // on the eje login URL, PJN inconclusive keeps polling, and everything else ends as
            // confirmation-required.
            if (!submissionPermitted && !"authenticated".equals(current)) {
                boolean ejeRevalidation = "eje".equals(realm) && revalidatingChallenge
                        && !nativeIntentId.isEmpty()
                        && (!boundedRecovery || view == ownedView)
                        && "inconclusive".equals(current);
                if (!ejeRevalidation) {
                    if ("pjn".equals(realm) && "inconclusive".equals(current)) {
                        // Keep an existing portal login untouched until validation confirms it.
                        schedule(view, url, navigation);
                        return;
                    }
                    finish("confirmation-required");
                    return;
                }
                // Revalidation waits by polling until the page is the eje login URL.
                if (!loginUrl("eje").equals(url)) {
                    schedule(view, url, navigation);
                    return;
                }
            }
            // A native rejection seen before anything was claimed or submitted, while Miba is
            // preferred, switches to the broker instead.
            if ("rejected".equals(current) && "eje".equals(realm)
                    && state.optBoolean("nativeRejection") && !submitted && !claimed
                    && !mibaFlow && "miba".equals(provider)) {
                // No credentials have been supplied for this navigation; honor the
                // Miba preference.
                openMiba(view, url, navigation);
                return;
            }
            // For example, six waits of 250 ms give 1500 ms of grace; the seventh rejection, or a
            // deadline closer than 250 ms, ends the attempt as transient.
            if ("rejected".equals(current) && "eje".equals(realm)
                    && state.optBoolean("nativeRejection") && submitted && !submissionConfirmed
                    && !submissionAcknowledged && !mibaFlow && "native".equals(provider)) {
                // Give the unconfirmed native submission a short bounded grace.
                if (++submissionWaits > 6
                        || SystemClock.elapsedRealtime() + NATIVE_REJECTION_GRACE_MS
                        >= deadline) {
                    finish("transient");
                    return;
                }
                handler.postDelayed(() -> inspect(view, url, navigation),
                        NATIVE_REJECTION_GRACE_MS);
                return;
            }
            // claimMibaFallback returns an empty ticket when no fallback is allowed; the rejection
            // then ends the attempt below.
            if ("rejected".equals(current) && "eje".equals(realm)
                    && state.optBoolean("nativeRejection") && submitted && submissionConfirmed
                    && !mibaFlow && "native".equals(provider)) {
                // A confirmed native rejection may fall back to Miba once.
                String fallbackTicket = CourtAccountsStore.claimMibaFallback(
                        context, use, attemptTicket);
                // The fallback clears the submission flags so the Miba form can be claimed and
                // submitted under the new ticket.
                if (!fallbackTicket.isEmpty()) {
                    attemptTicket = fallbackTicket;
                    provider = "miba";
                    submitted = false;
                    submissionConfirmed = false;
                    openMiba(view, url, navigation);
                    return;
                }
            }
            // Challenge or rejection ends the attempt here, after the eje fallbacks had their
            // chance.
            if ("challenge".equals(current) || "rejected".equals(current)) {
                finish(current);
                return;
            }
            // A visible PJN page may delegate proof to a child SCW probe and stop here.
            if (startVisiblePjnAccountProbe(view, url, navigation,
                    submissionSerial, state)) return;
            // ejeReturnPageScript reports the real current address, which may have lost its code
            // parameters.
            String proofUrl = state.optString("currentDocumentUrl", url);
            // An inconclusive eje return page still proceeds to the token proof when this
            // controller owns the submission and its receipt.
            if ("inconclusive".equals(current) && hasOwnEjeReturnWitness(view,
                    proofUrl, navigation, state.optDouble("documentStartedAt", 0))) {
                ejeReturnDocumentStartedAt = state.optDouble("documentStartedAt", 0);
                verifyEjeIdentity(view, proofUrl, navigation, ejeReturnDocumentStartedAt);
                return;
            }
            // Authenticated pages still need their scope and identity checked before proof is
            // stored.
            if ("authenticated".equals(current)) {
                // Visible SCW account evidence must match the selected account. Without
                // permission, a mismatch is reported as confirmation-required.
                if (state.optBoolean("scwAccountEvidence") && !CourtAccountsStore
                        .observedScwIdentityMatches(context, use, state.optString("scope"),
                                state.optString("username"))) {
                    finish(submissionPermitted ? "identity-unverified" : "confirmation-required");
                    return;
                }
                if (!currentOwner() || navigation != this.navigation) {
                    close();
                    return;
                }
                // pjn-main is never final on its own. It is noted as evidence; bounded recovery
                // then loads SCW once, and otherwise the result is inconclusive.
                if ("pjn".equals(realm) && "pjn-main".equals(state.optString("scope"))) {
                    if (borrowedPjnAccountUse) {
                        finish("inconclusive");
                        return;
                    }
                    CourtAccountsStore.noteProof(context, use, "pjn-main");
                    CourtSessionManager.notePjnMainEvidence(context, owner, epoch);
                    if (maintenanceDiagnostics != null) {
                        maintenanceDiagnostics.mainProofObserved(SystemClock.elapsedRealtime());
                    }
                    if (boundedRecovery && !scwConfirmation) {
                        scwConfirmation = true;
                        view.loadUrl(LOGIN_URL_SCW);
                        return;
                    }
                    finish("inconclusive");
                    return;
                }
                // Any other PJN proof needs pjn-scw scope, SCW account evidence and an account id.
                if ("pjn".equals(realm) && (!"pjn-scw".equals(state.optString("scope"))
                        || !state.optBoolean("scwAccountEvidence") || use.accountId.isEmpty())) {
                    finish("confirmation-required");
                    return;
                }
                // A bounded eje recovery with provider evidence and nothing submitted proves the
                // retained session through the token instead.
                if ("eje".equals(realm) && boundedRecovery && state.optBoolean("providerEvidence")
                        && submissionPermitted && !probeOnly && !submitted
                        && !credentialDispatchStarted) {
                    if (ejeReturnDocumentStartedAt == 0) {
                        ejeReturnDocumentStartedAt =
                                state.optDouble("documentStartedAt", 0);
                    }
                    verifyEjeIdentity(view, proofUrl, navigation, ejeReturnDocumentStartedAt);
                    return;
                }
                // Provider evidence without an own submission cannot prove this account; eje
                // reaches this point only when the branch above did not apply.
                if (state.optBoolean("providerEvidence")
                        && !probeOnly && !submitted && !credentialDispatchStarted) {
                    finish("confirmation-required");
                    return;
                }
                // After its own submission, eje proves identity through the captured token.
                if ("eje".equals(realm) && state.optBoolean("providerEvidence") && !probeOnly) {
                    if (ejeReturnDocumentStartedAt == 0) {
                        ejeReturnDocumentStartedAt = state.optDouble("documentStartedAt", 0);
                    }
                    verifyEjeIdentity(view, proofUrl, navigation, ejeReturnDocumentStartedAt);
                    return;
                }
                // With provider evidence, the observed identity must match; a confirmed credential
                // login is passed to the match check.
                boolean credentialLoginConfirmed = submitted && submissionConfirmed;
                if (state.optBoolean("providerEvidence") && !probeOnly
                        && !CourtAccountsStore.observedIdentityMatches(
                                context, use, "", credentialLoginConfirmed)) {
                    finish("identity-unverified");
                    return;
                }
                // A child probe hands its username to the parent instead of storing proof.
                if (borrowedPjnAccountUse) {
                    borrowedPjnObservedUsername = state.optString("username");
                } else {
                    CourtAccountsStore.noteSelectedProof(context, use,
                            state.optString("scope", realm),
                            state.optString("username"),
                            submitted && credentialDispatchStarted
                                    && submissionConfirmed, attemptTicket);
                    CourtAccountsStore.noteProof(context, use, state.optString("scope", realm));
                }
                // A confirmed Miba submission records Miba as working for this account.
                if ("eje".equals(realm) && mibaSubmitted && submissionConfirmed) {
                    CourtAccountsStore.rememberMiba(context, use, attemptTicket);
                }
                resultScope = state.optString("scope", realm);
                finish("authenticated");
                return;
            }
            // A probe-only check that meets a login form reports login-required instead of
            // submitting.
            if (probeOnly && "form".equals(current)) {
                finish("login-required");
                return;
            }
            // Advancing needs a reader permit; if none can be reserved, admission is retried
            // later.
            if (!probeOnly && !advanced
                    && "inconclusive".equals(current)
                    && ("pjn".equals(realm) || "eje".equals(realm))) {
                // Advance at most once. Credentials may be filled only on the later,
                // freshly observed form document below.
                if (!reserveReader()) {
                    retryAdmission(view, url, navigation);
                    return;
                }
                // The advance holds inspecting until its callback, which then polls for the form.
                inspecting = true;
                view.evaluateJavascript(advanceScript(realm, url), advanceRaw -> {
                    if ("navigating".equals(decode(advanceRaw).optString("state"))) advanced = true;
                    if (!currentOwner() || navigation != this.navigation) return;
                    inspecting = false;
                    schedule(view, url, navigation);
                });
                return;
            }
            // The reader is reserved before the claim. A preferred Miba provider on eje diverts to
            // the broker instead of filling the native form.
            if ("form".equals(current) && !submitted && !claimed) {
                if (!reserveReader()) {
                    retryAdmission(view, url, navigation);
                    return;
                }
                if ("eje".equals(realm) && "miba".equals(provider)
                        && !mibaFlow) {
                    openMiba(view, url, navigation);
                    return;
                }
                // The attempt is claimed before any credential is read.
                claimed = true;
                // claimProviderAttempt returns an empty ticket when the attempt is refused, which
                // ends the attempt as confirmation-required.
                attemptTicket = CourtAccountsStore.claimProviderAttempt(
                        context, use, explicit, provider);
                if (attemptTicket.isEmpty()) {
                    finish("confirmation-required");
                    return;
                }
                submit(view, url, navigation);
                return;
            }
            // A Miba form inside an owned flow reuses a fallback ticket if one exists and claims a
            // new one otherwise.
            if ("form".equals(current) && mibaFlow
                    && "miba".equals(state.optString("provider")) && !submitted) {
                if (attemptTicket.isEmpty()
                        && (attemptTicket = CourtAccountsStore.claimProviderAttempt(
                                context, use, explicit, "miba")).isEmpty()) {
                    finish("confirmation-required");
                    return;
                }
                claimed = true;
                submit(view, url, navigation);
                return;
            }
            // Any other state waits for the next scheduled poll.
            schedule(view, url, navigation);
        });
    }

    /**
     * Result for a caller cancelling from outside; it leaves the navigation and page diagnostics
     * empty.
     */
    RecoveryResult cancellationResult() {
        return new RecoveryResult("cancelled", resultScope, credentialDispatchStarted,
                resultPolicyState, phase);
    }

    /**
     * Dispatches credentials once per claimed form. An optional gate must approve first, then the
     * dispatch marker is written, the receipt is armed and the script runs.
     */
    private void submit(WebView view, String url, int navigation) {
        if (retainedPjnOnly) {
            finish("confirmation-required");
            return;
        }
        // While authorization is pending, repeated calls return. The callback re-enters submit
        // with dispatchAuthorized set only if the same navigation is live and the gate is still
        // current.
        if (credentialDispatchGate != null && !dispatchAuthorized) {
            if (dispatchAuthorizationPending) return;
            dispatchAuthorizationPending = true;
            credentialDispatchGate.authorize(
                    () -> currentOwner() && navigation == this.navigation && !submitted,
                    allowed -> handler.post(() -> {
                        dispatchAuthorizationPending = false;
                        if (!currentOwner() || navigation != this.navigation || submitted) {
                            close();
                        } else if (!Boolean.TRUE.equals(allowed)
                                || !credentialDispatchGate.current()) {
                            finish("transient");
                        } else {
                            dispatchAuthorized = true;
                            submit(view, url, navigation);
                        }
                    }));
            return;
        }
        // The gate is checked again even after authorization.
        if (credentialDispatchGate != null && !credentialDispatchGate.current()) {
            finish("transient");
            return;
        }
        try {
            // Credentials are read only after the gate; missing credentials close the attempt
            // without a result.
            JSONObject credentials = CourtAccountsStore.credentials(context, use, true);
            if (credentials == null || !currentOwner()) {
                close();
                return;
            }
            String script = mibaFlow
                    ? CourtAutoLoginProviderScripts.submitMiba(url,
                            credentials.getString("username"), credentials.getString("password"))
                    : submitScript(realm, url, credentials.getString("username"),
                            credentials.getString("password"));
            // Record the dispatch before credentials reach the page.
            if (!CourtAccountsStore.markAttemptDispatched(context, use, attemptTicket)) {
                finish("transient");
                return;
            }
            // These flags change only after markAttemptDispatched succeeded; if it fails, the
            // attempt ends as transient before the page sees any credential.
            credentialDispatchStarted = true;
            phase = mibaFlow ? Phase.MIBA_SUBMIT : Phase.NATIVE_SUBMIT;
            submitted = true;
            // A hand-off before this submit is no longer pending after the new serial.
            submissionAcknowledged = false;
            // Every per-submit counter restarts for the new serial.
            submissionConfirmed = false;
            submissionWaits = 0;
            submittedUrl = url;
            // A new serial voids callbacks from any earlier submit.
            int submitSerial = ++submissionSerial;
            boolean completingMiba = mibaFlow;
            submissionReceiptNonce = "";
            submissionReceiptMiba = completingMiba;
            if ("eje".equals(realm) && authCapture != null) {
                // For eje, the capture is told about the owned attempt and returns a nonce tied to
                // the form stamp and ticket.
                authCapture.beginOwnedLoginAttempt();
                // The receipt is armed before credentials touch the DOM.
                submissionReceiptNonce = authCapture.armOwnSubmission(
                        url, loginFormDocumentStartedAt, attemptTicket);
            }
            // withSubmissionReceipt throws if the script does not contain the expected click
            // exactly once; the catch then finishes as transient.
            String receiptScript = withSubmissionReceipt(
                    script, submissionReceiptNonce, loginFormDocumentStartedAt);
            String submittedTicket = attemptTicket;
            String submitNonce = submissionReceiptNonce;
            // submitted confirms the submission. Any other non-empty state is only acknowledged
            // and ends the attempt as challenge or transient. An empty answer starts receipt
            // reconciliation.
            view.evaluateJavascript(receiptScript, raw -> {
                if (!currentOwner() || submitSerial != submissionSerial) return;
                String sent = decode(raw).optString("state");
                if ("submitted".equals(sent)) {
                    submissionConfirmed = true;
                    if (completingMiba) mibaSubmitted = true;
                }
                acceptOwnSubmissionReceipt();
                if (!submissionConfirmed && !sent.isEmpty()) submissionAcknowledged = true;
                if (!submissionConfirmed && sent.isEmpty()) {
                    handler.postDelayed(() -> reconcileOwnSubmissionReceipt(
                            view, url, navigation, submitSerial, submittedTicket,
                            submitNonce, 0), ADMISSION_RETRY_MS);
                    return;
                }
                if (!currentOwner() || navigation != this.navigation) return;
                if (!submissionConfirmed) {
                    finish("challenge".equals(sent) ? "challenge" : "transient");
                    return;
                }
                schedule(view, url, navigation);
            });
        } catch (Exception ignored) {
            finish("transient");
        }
    }

    /**
     * Confirms the submission when the capture reports the armed nonce for the current ticket.
     */
    private void acceptOwnSubmissionReceipt() {
        if (currentOwner() && authCapture != null && !submissionReceiptNonce.isEmpty()
                && authCapture.ownSubmissionConfirmed(submissionReceiptNonce, attemptTicket)) {
            submissionConfirmed = true;
            if (submissionReceiptMiba) mibaSubmitted = true;
        }
    }

    /** Waits briefly for the page's own submission receipt. */
    private void reconcileOwnSubmissionReceipt(WebView view, String url, int navigation,
                                               int submitSerial, String submittedTicket,
                                               String nonce, int attempt) {
        // Each check requires the same serial, ticket and nonce. Checks run at attempts 0 to 6,
        // 250 ms apart, so the last one is about 1750 ms after submit; an unconfirmed receipt then
        // ends as transient.
        if (!currentOwner() || submitSerial != submissionSerial
                || !submittedTicket.equals(attemptTicket)
                || !nonce.equals(submissionReceiptNonce)) return;
        acceptOwnSubmissionReceipt();
        if (submissionConfirmed) {
            if (navigation == this.navigation) schedule(view, url, navigation);
            return;
        }
        if (attempt >= 6
                || SystemClock.elapsedRealtime() + ADMISSION_RETRY_MS >= deadline) {
            finish("transient");
            return;
        }
        handler.postDelayed(() -> reconcileOwnSubmissionReceipt(view, url, navigation,
                submitSerial, submittedTicket, nonce, attempt + 1), ADMISSION_RETRY_MS);
    }

    /** Stamps an inspection with the current document's start time and readiness. */
    static String withLoginDocument(String pageScript, double expectedStartedAt) {
        // For example, an expected stamp of 0 skips the stale check. A positive stamp that differs
        // from the page's timeOrigin yields {state:'stale'}. A form answer also records its own
        // stamp.
        return "(function(){if(" + expectedStartedAt + ">0&&performance.timeOrigin!=="
                + expectedStartedAt + ")return JSON.stringify({state:'stale'});"
                + "var p=JSON.parse(" + pageScript + ");p.inspectionDocumentStartedAt="
                + "performance.timeOrigin;p.inspectionDocumentReady=['interactive','complete']"
                + ".includes(document.readyState);if(p.state==='form')p.loginFormDocumentStartedAt="
                + "performance.timeOrigin;return JSON.stringify(p);})()";
    }

    /** Leaves the provider's button click untouched and emits a delivery receipt before it. */
    static String withSubmissionReceipt(String provider, String nonce,
                                         double expectedStartedAt) {
        // Without a nonce, the script runs only when the document stamp matches exactly; a
        // non-finite or non-positive stamp always yields stale.
        if (nonce == null || nonce.isEmpty()) {
            return "(function(){if(!Number.isFinite(" + expectedStartedAt + ")||"
                    + expectedStartedAt + "<=0||performance.timeOrigin!=="
                    + expectedStartedAt
                    + ")return JSON.stringify({state:'stale'});return "
                    + provider + ";})()";
        }
        // The receipt is inserted just before this exact statement, which submitScript ends with.
        String submitResult = "b.click();return JSON.stringify({state:'submitted'});";
        int first = provider.indexOf(submitResult);
        int last = provider.lastIndexOf(submitResult);
        // A substituted provider snippet must fail loudly rather than certify a different
        // statement than the one armed for credential delivery.
        if (first < 0 || first != last || !Double.isFinite(expectedStartedAt)
                || expectedStartedAt <= 0) {
            throw new IllegalArgumentException("court_submission_receipt_invalid");
        }
        // The receipt checks the stamp again inside the provider body and posts the nonce, URL and
        // stamp to the native bridge, when one exists, just before the click.
        String receipt = "if(performance.timeOrigin!==" + expectedStartedAt + ")return JSON.stringify({state:'stale'});"
                + "if(window.pelbefenEjeAuthNative)window.pelbefenEjeAuthNative.postMessage(JSON.stringify({"
                + "type:'pelbefen-owned-submit',nonce:" + JSONObject.quote(nonce)
                + ",url:location.href,documentStartedAt:performance.timeOrigin}));";
        // The outer stamp check rejects a changed document before any provider code runs.
        return "(function(){if(performance.timeOrigin!==" + expectedStartedAt
                + ")return JSON.stringify({state:'stale'});return "
                + provider.substring(0, first) + receipt + provider.substring(first) + ";})()";
    }

    /**
     * Fails as inconclusive if the broker was already opened or no reader can be reserved.
     * Otherwise the current navigation is marked as the broker navigation, so inspect ignores it.
     */
    private void openMiba(WebView view, String url, int navigation) {
        if (mibaAdvanced || !currentOwner() || !reserveReader()) {
            finish("inconclusive");
            return;
        }
        mibaAdvanced = true;
        mibaFlow = true;
        provider = "miba";
        phase = Phase.MIBA_BROKER;
        mibaBrokerNavigation = navigation;
        // A new serial and an empty nonce void any pending submit callback or receipt.
        submissionSerial++;
        submissionReceiptNonce = "";
        view.evaluateJavascript(CourtAutoLoginProviderScripts.openMiba(url), raw -> {
            if (!currentOwner()) {
                close();
                return;
            }
            if (navigation != this.navigation) return;
            String state = decode(raw).optString("state");
            // Any non-empty answer other than navigating ends the attempt. An empty answer waits
            // for the broker page to start.
            if (!state.isEmpty() && !"navigating".equals(state)) finish("inconclusive");
        });
    }

    /** Admits only the first whole load of this current rendered document. */
    private void onLoginDocumentReady(WebView view, String url, double documentStartedAt) {
        // Called by CourtLoginDocumentReady. Once the guard confirms the same URL, navigation and
        // serial, the document stamp is stored and onPageFinished re-runs so inspect binds to it.
        if (!currentOwner() || !permitsNavigation(url)
                || !url.equals(view.getUrl())) return;
        int expectedNavigation = navigation;
        int expectedSubmission = submissionSerial;
        view.evaluateJavascript(CourtLoginDocumentReady.guard(url, documentStartedAt), raw -> {
            if (currentOwner() && expectedNavigation == navigation
                    && expectedSubmission == submissionSerial
                    && url.equals(view.getUrl()) && decode(raw).optBoolean("ready")) {
                readyDocumentStartedAt = documentStartedAt;
                if (maintenanceDiagnostics != null) {
                    maintenanceDiagnostics.documentReady(SystemClock.elapsedRealtime());
                }
                onPageFinished(view, url);
            }
        });
    }

    /**
     * Proves eje identity from the token stored in session storage, then the userinfo result, then
     * a combined page re-read. ejeProof blocks a second proof while one is running.
     */
    private void verifyEjeIdentity(WebView view, String url, int navigation, double returnStarted) {
        if (ejeProof != null || !currentOwner()) return;
        // A missing or non-positive return stamp cannot anchor the guard, so the attempt ends as
        // inconclusive.
        if (!Double.isFinite(returnStarted) || returnStarted <= 0) {
            finish("inconclusive");
            return;
        }
        String capture = ejeReturnAuthScript(url, returnStarted);
        // A bounded recovery that has not submitted anything itself proves the
        // retained session; it supplies no credential.
        boolean retainedProof = boundedRecovery && submissionPermitted && !probeOnly
                && !submitted && !credentialDispatchStarted;
        phase = Phase.TOKEN_PROOF;
        inspecting = true;
        view.evaluateJavascript(capture, raw -> {
            if (!currentOwner() || navigation != this.navigation) return;
            inspecting = false;
            JSONObject payload = decode(raw);
            // stale means the document no longer matches the return guard.
            if ("stale".equals(payload.optString("state"))) {
                finish("inconclusive");
                return;
            }
            // No stored authorization yet; polling continues.
            String authorization = payload.optString("authorization");
            if (authorization.isEmpty()) {
                schedule(view, url, navigation);
                return;
            }
            String ownToken = authCapture == null ? "" : authCapture.ownTokenResponse();
            // Unless the session was retained, the page token must equal the token response this
            // controller captured.
            if (!retainedProof && !ownToken.isEmpty() && !authorization.equals(ownToken)) {
                finish("inconclusive");
                return;
            }
            // Waits 250 ms at a time while mayWaitForEjeProof allows it, for the own token or the
            // submission receipt.
            if (!retainedProof && (ownToken.isEmpty() || !submissionConfirmed)) {
                // Wait briefly for the owned token response and submission receipt.
                if (authCapture == null || !CourtAutoLoginRecoveryPolicy.mayWaitForEjeProof(
                        submitted, !submissionConfirmed && !submissionAcknowledged,
                        ownToken.isEmpty(),
                        evidenceWaits, SystemClock.elapsedRealtime(), deadline)) {
                    finish("inconclusive");
                    return;
                }
                evidenceWaits++;
                handler.postDelayed(() -> {
                    if (currentOwner() && navigation == this.navigation) {
                        inspect(view, url, navigation);
                    }
                }, ADMISSION_RETRY_MS);
                return;
            }
            // The proof comes from the factory so callers can supply their own verifier.
            CourtEjeIdentityProof proof = browserFactory.createIdentityProof();
            ejeProof = proof;
            phase = Phase.USERINFO_PROOF;
            // Results are posted back to the main thread; a proof that was replaced or closed is
            // ignored.
            proof.verify(authorization, result -> handler.post(() -> {
                if (ejeProof != proof) return;
                ejeProof = null;
                if (!currentOwner() || navigation != this.navigation) {
                    close();
                    return;
                }
                // An unconfirmed result lets a retained proof try one reauthentication; otherwise
                // the attempt ends as inconclusive.
                if (!result.confirmed) {
                    if (!retainedProof || !reauthenticateRetainedEje(view, url, navigation)) {
                        finish("inconclusive");
                    }
                    return;
                }
                // The token must still equal the own token response when the server answer
                // arrives.
                if (!retainedProof && (authCapture == null
                        || !authorization.equals(authCapture.ownTokenResponse()))) {
                    finish("inconclusive");
                    return;
                }
                // Counts as own proof only after a confirmed Miba submission whose token matches.
                boolean ownProof = mibaSubmitted && submissionConfirmed
                        && authCapture != null
                        && authorization.equals(authCapture.ownTokenResponse());
                // On a match the page is read once more; on a mismatch the attempt ends as
                // identity-unverified unless one reauthentication can start.
                if (CourtAccountsStore.ejeServerIdentityMatches(
                        context, use, result, ownProof)) {
                    // Require the page and the captured token to agree before accepting.
                    confirmEjeIdentityPage(view, url, navigation, returnStarted, authorization,
                            capture, result, retainedProof, use, 0);
                    return;
                }
                if (!retainedProof || !reauthenticateRetainedEje(view, url, navigation)) {
                    finish("identity-unverified");
                }
            }));
        });
    }

    /**
     * True only on the owned eje view, for the same URL and navigation, after a confirmed dispatch
     * whose nonce the capture confirmed and whose token response was captured.
     */
    private boolean hasOwnEjeReturnWitness(WebView view, String url,
                                           int expectedNavigation,
                                           double returnStarted) {
        return "eje".equals(realm) && !probeOnly
                && view != null && view == ownedView && currentOwner()
                && expectedNavigation == navigation && url != null
                && url.equals(view.getUrl()) && ejeReturnUrl(url)
                && Double.isFinite(returnStarted) && returnStarted > 0
                && submitted && credentialDispatchStarted && submissionConfirmed
                && authCapture != null && !submissionReceiptNonce.isEmpty()
                && !attemptTicket.isEmpty()
                && authCapture.ownSubmissionConfirmed(
                        submissionReceiptNonce, attemptTicket)
                && !authCapture.ownTokenResponse().isEmpty();
    }

    /** Bounds reload settling and requires page/client/selected-token agreement. */
    private void confirmEjeIdentityPage(WebView view, String url, int navigation,
                                        double returnStarted, String authorization,
                                        String capture,
                                        CourtEjeIdentityProof.Result serverResult,
                                        boolean retainedProof,
                                        CourtAccountsStore.Use proofUse,
                                        int scans) {
        // The use must be the same object as at proof time; after an episode release and
        // reacquire, this closes the attempt.
        if (!currentOwner() || navigation != this.navigation || use != proofUse) {
            close();
            return;
        }
        inspecting = true;
        String pageProbe = ejeReturnPageScript(url, returnStarted);
        // A single evaluation keeps token and page coherent.
        String script = "(function(){return JSON.stringify({capture:JSON.parse("
                + capture + "),page:JSON.parse(" + pageProbe + ")});})()";
        // Reads the capture and the page in one evaluation so that both describe the same
        // document.
        view.evaluateJavascript(script, raw -> {
            if (!currentOwner() || navigation != this.navigation || use != proofUse) {
                close();
                return;
            }
            JSONObject payload = decode(raw);
            JSONObject captured = payload.optJSONObject("capture");
            JSONObject state = payload.optJSONObject("page");
            String stateValue = state == null ? "" : state.optString("state");
            // A challenge or rejection on the return page ends the attempt with that state.
            if ("challenge".equals(stateValue) || "rejected".equals(stateValue)) {
                finish(stateValue);
                return;
            }
            if (captured == null || state == null
                    || captured.optString("authorization").isEmpty()) {
                finish("inconclusive");
                return;
            }
            // A different token on the page means the page now shows another session.
            if (!authorization.equals(captured.optString("authorization"))) {
                finish("identity-unverified");
                return;
            }
            if (!retainedProof && (authCapture == null
                    || !authorization.equals(authCapture.ownTokenResponse()))) {
                finish("inconclusive");
                return;
            }
            // The controller's own return on the same document may remain inconclusive and still
            // count.
            boolean ownReturnSettling = !retainedProof && "inconclusive".equals(stateValue)
                    && state.optDouble("documentStartedAt", 0) == returnStarted
                    && hasOwnEjeReturnWitness(view, url, navigation, returnStarted)
                    && authorization.equals(authCapture.ownTokenResponse());
            // Re-scans every 250 ms for attempts 0 to 6; after the seventh scan, or when the
            // deadline is near, the result is inconclusive.
            if ("inconclusive".equals(stateValue) && !ownReturnSettling) {
                if (scans >= 6
                        || SystemClock.elapsedRealtime() + ADMISSION_RETRY_MS >= deadline) {
                    finish("inconclusive");
                    return;
                }
                handler.postDelayed(() -> confirmEjeIdentityPage(view, url, navigation,
                        returnStarted, authorization, capture, serverResult, retainedProof,
                        proofUse, scans + 1), ADMISSION_RETRY_MS);
                return;
            }
            if (!ownReturnSettling && (!"authenticated".equals(stateValue)
                    || !state.optBoolean("providerEvidence"))) {
                finish("inconclusive");
                return;
            }
            boolean ownToken = mibaSubmitted && submissionConfirmed
                    && authCapture != null
                    && authorization.equals(authCapture.ownTokenResponse());
            // The server identity is checked again against the current use before proof is stored.
            if (!CourtAccountsStore.ejeServerIdentityMatches(
                    context, use, serverResult, ownToken)) {
                finish("identity-unverified");
                return;
            }
            if (mibaSubmitted && submissionConfirmed) {
                CourtAccountsStore.rememberMiba(context, use, attemptTicket);
            }
            CourtAccountsStore.noteSelectedEjeProof(context, use, serverResult, ownToken);
            CourtAccountsStore.noteProof(context, use, "eje");
            resultScope = "eje";
            finish("authenticated");
        });
    }

    @Override
    public void close() {
        // An off-main call marks cancelled and reposts itself, so every teardown below runs on the
        // main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            cancelled = true;
            handler.post(this::close);
            return;
        }
        if (closed) return;
        // The diagnostic terminal is ignored when finish already recorded one.
        if (maintenanceDiagnostics != null) {
            maintenanceDiagnostics.terminal(cancelled ? "cancelled" : "closed", phase.name()
                    .toLowerCase(Locale.ROOT).replace('_', '-'), SystemClock.elapsedRealtime());
            maintenanceDiagnostics.cleanupStarted(SystemClock.elapsedRealtime());
        }
        // Evaluated before closed is set, because currentOwner returns false once closed is true.
        boolean authenticated = "authenticated".equals(result) && currentOwner();
        try {
            // A failure to read the policy state is reported as stale.
            if (use != null) {
                resultPolicyState = CourtAccountsStore.automaticRecoveryState(
                        context, use);
            }
        } catch (RuntimeException ignored) {
            resultPolicyState = "stale";
        }
        // The snapshot flags are copied only while the owner is current; otherwise they stay
        // false.
        if (currentOwner()) {
            resultDocumentReadyObserved = readyDocumentStartedAt > 0;
            resultSubmissionConfirmed = submissionConfirmed;
            resultTokenResponseObserved = ownTokenResponseObserved();
        }
        closed = true;
        // Drops every pending timer, including deadlines, polls and the binding watch.
        handler.removeCallbacksAndMessages(null);
        // A child probe closes with its parent.
        cancelPjnAccountProbe();
        try { if (authCapture != null) authCapture.clearOwnedLoginAttempt(); }
        catch (RuntimeException ignored) { }
        try { if (documentReady != null) documentReady.close(); }
        catch (RuntimeException ignored) { }
        documentReady = null;
        try { if (ejeProof != null) ejeProof.close(); }
        catch (RuntimeException ignored) { }
        ejeProof = null;
        WebView view = ownedView;
        ownedView = null;
        CourtBrowserSessionBroker.Lease lease = browserLease;
        browserLease = null;
        // A leased view is left running for the broker; only a view this controller created is
        // stopped, unhooked and destroyed.
        if (view != null) {
            try {
                if (ownedCapture != null) ownedCapture.uninstall(view);
            } catch (RuntimeException ignored) { }
            if (null == lease) {
                try { view.stopLoading(); } catch (RuntimeException ignored) { }
                try { view.setWebViewClient(null); } catch (RuntimeException ignored) { }
                try { view.destroy(); } catch (RuntimeException ignored) { }
            }
        }
        // The lease is told whether the attempt ended authenticated for a still-current owner.
        if (lease != null) lease.release(authenticated);
        // A borrowed Use is owned elsewhere; closing the borrower must never consume
        // or release its in-flight attempt ticket.
        if (use != null && !borrowedPjnAccountUse) use.close();
        // A borrowed use is left open and only the reference is cleared.
        use = null;
        if (waitingAdmissionIdentity != null) waitingAdmissionIdentity.close();
        waitingAdmissionIdentity = null;
        // Only a permit reserved by this controller is released; borrowed permits stay with the
        // caller.
        if (readerPermit != null) {
            ScanWorkerProcessMutex.releaseReaderBlock(readerPermit);
            ScanWorkerProcessMutex.finish(readerPermit);
            readerPermit = null;
        }
        // The completion is cleared before it runs, so it runs at most once.
        if (completion != null) {
            Runnable action = completion;
            completion = null;
            action.run();
        }
    }

    /**
     * Queues one inspection 700 ms ahead. Past the poll cap it queues nothing, and the attempt
     * then ends through its deadline timer. For example, visible eje stops after 60 polls.
     */
    private void schedule(WebView view, String url, int navigation) {
        if (inspectionScheduled || navigation != this.navigation || !currentOwner()) return;
        int maxPolls = boundedRecovery
                ? (int) (recoveryTimeoutMs(realm) / SCHEDULE_MS) + 1
                : ("eje".equals(realm) ? MAX_EJE_POLLS : MAX_POLLS);
        if (++polls > maxPolls) return;
        inspectionScheduled = true;
        int timerSerial = ++inspectionTimerSerial;
        handler.postDelayed(() -> {
            if (timerSerial != inspectionTimerSerial || navigation != this.navigation
                    || !currentOwner()) return;
            inspectionScheduled = false;
            inspect(view, url, navigation);
        }, SCHEDULE_MS);
    }

    /**
     * Borrowed or already held permits only need ownership. No permit is taken while a hidden
     * portal scan is active, and a candidate that cannot both block readers and acquire is
     * released.
     */
    private boolean reserveReader() {
        if (borrowedPermit != null) return ScanWorkerProcessMutex.ownedBy(borrowedPermit);
        if (readerPermit != null) return ScanWorkerProcessMutex.ownedBy(readerPermit);
        if (CourtSessionManager.hiddenPortalScanActive(context)) return false;
        ScanWorkerProcessMutex.Permit candidate = ScanWorkerProcessMutex.newPermit();
        if (!ScanWorkerProcessMutex.blockReaders(candidate)
                || !ScanWorkerProcessMutex.tryAcquire(candidate)) {
            ScanWorkerProcessMutex.releaseReaderBlock(candidate);
            ScanWorkerProcessMutex.finish(candidate);
            return false;
        }
        readerPermit = candidate;
        return true;
    }

    /**
     * Ignored once closed, so the first result wins.
     */
    private void finish(String result) {
        if (closed) return;
        if ("authenticated".equals(result)) phase = Phase.COMPLETE;
        this.result = result;
        if (maintenanceDiagnostics != null) {
            maintenanceDiagnostics.terminal(result, phase.name()
                    .toLowerCase(Locale.ROOT).replace('_', '-'), SystemClock.elapsedRealtime());
        }
        try {
            // Outcomes are stored only for a current, non-borrowed use. Probe-only checks store
            // none and only clear pjn-main evidence on login-required, challenge or rejected. PJN
            // without permission stores only authenticated.
            if (!borrowedPjnAccountUse && use != null && currentOwner()) {
                if (probeOnly) {
                    if ("login-required".equals(result) || "challenge".equals(result)
                            || "rejected".equals(result)) {
                        CourtSessionManager.clearPjnMainEvidence(context, owner, epoch);
                    }
                } else if (!"pjn".equals(realm) || submissionPermitted
                        || "authenticated".equals(result)) {
                    CourtAccountsStore.outcome(context, use, result);
                }
            }
        } finally {
            // The diagnostic and close run even if storing the outcome throws.
            recordVisibleRecoveryOutcome();
            close();
        }
    }

    /** Appends a coarse diagnostic for a visible recovery owned by the active session. */
    private void recordVisibleRecoveryOutcome() {
        // Only for a visible attempt not run by maintain, with a current owner and an active
        // binding for the same owner and epoch. Failures are ignored.
        if (boundedRecovery || ownedView != null || borrowedLifetime != null
                || !currentOwner()) return;
        try {
            AutoScanManager.SessionBinding binding =
                    AutoScanManager.activeSessionBindingSnapshot(context, false);
            if (binding == null || !owner.equals(binding.ownerKey)
                    || epoch != binding.accountEpoch) return;
            String policy = use == null
                    ? "stale" : CourtAccountsStore.automaticRecoveryState(context, use);
            AndroidDiagnosticStore.append(context, new JSONObject()
                    .put("component", "session").put("code", "court_recovery_result")
                    .put("source", realm).put("loginOutcome", result).put("loginPolicy", policy)
                    .put("loginPhase", phase.name().toLowerCase(Locale.ROOT).replace('_', '-'))
                    .put("loginMode", "automatic").put("navigationReason", navigationReason)
                    .put("navigationRoute", navigationRoute).put("clientKind", clientKind)
                    .put("guardShape", guardShape)
                    .put("credentialDispatchStarted", credentialDispatchStarted)
                    .put("lastNavigationRoute", lastNavigationRoute)
                    .put("lastPageState", lastPageState)
                    .put("lastProvider", lastProvider)
                    .put("documentReadyObserved", readyDocumentStartedAt > 0)
                    .put("submissionConfirmed", submissionConfirmed)
                    .put("tokenResponseObserved", ownTokenResponseObserved()), binding);
        } catch (Exception ignored) { }
    }

    /**
     * The route is derived only while the owner is current.
     */
    private void resetObservedLoginDocument(String url) {
        lastNavigationRoute = currentOwner()
                ? CourtAutoLoginRecoveryPolicy.observedNavigationRoute(url) : "";
        lastPageState = "";
        lastProvider = "";
    }

    /** Keeps only known low-cardinality page states and providers. */
    private void observeLoginPage(JSONObject state) {
        // Any other state or provider is stored as unknown.
        if (!currentOwner()) return;
        String pageState = state.optString("state");
        String pageProvider = state.optString("provider");
        lastPageState = Arrays.asList("form", "inconclusive", "authenticated", "challenge",
                "rejected", "manual", "stale").contains(pageState) ? pageState : "unknown";
        lastProvider = "native".equals(pageProvider) || "miba".equals(pageProvider)
                ? pageProvider : "unknown";
    }

    /**
     * A capture that throws counts as no token observed.
     */
    private boolean ownTokenResponseObserved() {
        try {
            return authCapture != null && !authCapture.ownTokenResponse().isEmpty();
        } catch (RuntimeException ignored) { return false; }
    }

    /**
     * Checks a retained PJN session without submitting, using the default WebView factory.
     */
    static CourtAutoLoginController probeRetainedPjn(Context context, String owner, long epoch,
                                                     ScanWorkerProcessMutex.Permit permit,
                                                     BooleanSupplier stillCurrent,
                                                     RecoveryCallback callback) {
        return probeRetainedPjn(context, owner, epoch, permit, stillCurrent, callback,
                candidate -> new WebView(candidate));
    }

    static CourtAutoLoginController probeRetainedPjn(Context context, String owner, long epoch,
                                                     ScanWorkerProcessMutex.Permit permit,
                                                     BooleanSupplier stillCurrent,
                                                     RecoveryCallback callback,
                                                     BrowserFactory browserFactory) {
        // Runs as a pjn recovery with no fresh intent and retainedPjnOnly set.
        return recover(context, "pjn", owner, epoch, permit, stillCurrent, false, callback,
                browserFactory, true);
    }

    /** Starts one bounded hidden login recovery. */
    static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            RecoveryCallback callback) {
        // Uses the default WebView factory and no intent id.
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, candidate -> new WebView(candidate));
    }

    /** Binds a bounded hidden recovery to one native user intent. */
    static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            String nativeIntentId,
                                            RecoveryCallback callback) {
        // Intent-bound overloads reject a missing id before any controller exists.
        if (nativeIntentId == null || nativeIntentId.isEmpty()) {
            throw new IllegalArgumentException("Falta la intencion nativa del acceso.");
        }
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, candidate -> new WebView(candidate),
                false, nativeIntentId);
    }

    static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            String nativeIntentId,
                                            CredentialDispatchGate dispatchGate,
                                            RecoveryCallback callback) {
        if (nativeIntentId == null || nativeIntentId.isEmpty()) {
            throw new IllegalArgumentException("Falta la intencion nativa del acceso.");
        }
        return recover(context, realm, owner, epoch, permit, stillCurrent, allowFreshIntent,
                callback, candidate -> new WebView(candidate), false, nativeIntentId,
                dispatchGate);
    }

    static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            String nativeIntentId,
                                            RecoveryCallback callback,
                                            BrowserFactory browserFactory) {
        if (nativeIntentId == null || nativeIntentId.isEmpty()) {
            throw new IllegalArgumentException("Falta la intencion nativa del acceso.");
        }
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, browserFactory, false, nativeIntentId);
    }

    static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            RecoveryCallback callback,
                                            BrowserFactory browserFactory) {
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, browserFactory, false);
    }

    private static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            RecoveryCallback callback,
                                            BrowserFactory browserFactory,
                                            boolean retainedPjnOnly) {
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, browserFactory, retainedPjnOnly, "");
    }

    private static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            RecoveryCallback callback,
                                            BrowserFactory browserFactory,
                                            boolean retainedPjnOnly,
                                            String nativeIntentId) {
        return recover(context, realm, owner, epoch, permit, stillCurrent,
                allowFreshIntent, callback, browserFactory, retainedPjnOnly,
                nativeIntentId, null);
    }

    /**
     * Builds the controller, then performs admission in a posted task. The completion builds the
     * RecoveryResult from the fields as they stand when close runs.
     */
    private static CourtAutoLoginController recover(Context context, String realm, String owner,
                                            long epoch,
                                            ScanWorkerProcessMutex.Permit permit,
                                            BooleanSupplier stillCurrent,
                                            boolean allowFreshIntent,
                                            RecoveryCallback callback,
                                            BrowserFactory browserFactory,
                                            boolean retainedPjnOnly,
                                            String nativeIntentId,
                                            CredentialDispatchGate dispatchGate) {
        CourtAutoLoginController controller = new CourtAutoLoginController(
                context, owner, epoch, realm, false, browserFactory);
        controller.credentialDispatchGate = dispatchGate;
        controller.retainedPjnOnly = retainedPjnOnly;
        controller.nativeIntentId = nativeIntentId == null ? "" : nativeIntentId;
        controller.boundedRecovery = true;
        controller.completion = () -> {
            if (callback != null) {
                callback.onComplete(new RecoveryResult(controller.result,
                        controller.resultScope, controller.credentialDispatchStarted,
                        controller.resultPolicyState, controller.phase,
                        controller.navigationReason, controller.navigationRoute,
                        controller.clientKind, controller.guardShape,
                        controller.lastNavigationRoute, controller.lastPageState,
                        controller.lastProvider, controller.resultDocumentReadyObserved,
                        controller.resultSubmissionConfirmed,
                        controller.resultTokenResponseObserved));
            }
        };
        // The borrow result is evaluated now and acted on in the posted task.
        boolean hasPermit = controller.borrowReader(permit, stillCurrent);
        controller.handler.post(() -> {
            if (controller.closed) return;
            try {
                // Without a permit or a current owner, the result is cancelled and the controller
                // closes with no outcome stored.
                if (!hasPermit || !controller.currentOwner()) {
                    controller.result = "cancelled";
                    controller.close();
                    return;
                }
                if (allowFreshIntent && controller.nativeIntentId.isEmpty()) {
                    controller.allowFreshUserIntent();
                }
                // For example, pjn with an intent id gets 75000 + 300000 = 375000 ms, and its
                // admission window ends 3000 ms after start.
                long now = SystemClock.elapsedRealtime();
                long timeout = recoveryTimeoutMs(realm)
                        + (controller.nativeIntentId.isEmpty() ? 0L : 300_000L);
                controller.operationDeadline = now + timeout;
                controller.deadline = now + timeout;
                controller.recoveryAdmissionDeadline =
                        Math.min(controller.deadline, now + EPISODE_RESERVE_MS);
                // Hard expiry for the whole recovery.
                controller.handler.postDelayed(() -> controller.finish("transient"),
                        timeout);
                // The binding watch starts before admission, so an owner change closes the
                // recovery while it waits.
                controller.watchBinding();
                controller.beginOwnedRecovery();
            } catch (Exception ignored) {
                controller.finish("transient");
            }
        });
        return controller;
    }

    /**
     * Hidden admission. It acquires or checks the use, applies the episode and permission rules,
     * reserves a reader, then configures and loads a WebView. A busy store is retried within the
     * admission window.
     */
    private void beginOwnedRecovery() {
        if (!currentOwner()) {
            close();
            return;
        }
        try {
            // A borrowed child must be retained, probe-only, without an intent id and within its
            // deadline.
            if (borrowedPjnAccountUse) {
                if (use == null || !retainedPjnOnly || !probeOnly
                        || !nativeIntentId.isEmpty()
                        || SystemClock.elapsedRealtime() >= deadline) {
                    finish("inconclusive");
                    return;
                }
            } else if (use == null) {
                // A busy store throws IllegalStateException here, which the catch below turns into
                // a retry.
                use = CourtAccountsStore.acquireUse(context, realm);
            }
            // A retained PJN check needs the store's consent to observe the paused account.
            if (retainedPjnOnly && !borrowedPjnAccountUse
                    && !CourtAccountsStore.mayObservePausedPjnAccount(context, use)) {
                finish("confirmation-required");
                return;
            }
            if (!retainedPjnOnly && !nativeIntentId.isEmpty()) {
                CourtLoginEpisodePolicy.Decision episode = CourtAccountsStore
                        .prepareAutomaticEpisode(context, use, nativeIntentId, false);
                if (episode.kind == CourtLoginEpisodePolicy.Kind.INVALID) {
                    finish("inconclusive");
                    return;
                }
                revalidatingChallenge = episode.kind
                        == CourtLoginEpisodePolicy.Kind.REVALIDATE;
                // A null view makes the wake call beginOwnedRecovery again.
                if (waitForEpisode(episode, null, "", navigation)) return;
            }
            submissionPermitted = !retainedPjnOnly
                    && CourtAccountsStore.automaticEligible(context, use);
            if (!currentOwner() || (!submissionPermitted && !"pjn".equals(realm)
                    && !revalidatingChallenge)) {
                finish("confirmation-required");
                return;
            }
            // Without a reader permit the recovery cannot proceed, so it ends as admission-busy.
            if (!reserveReader()) {
                finish("admission-busy");
                return;
            }
            provider = CourtAccountsStore.preferredProvider(context, use);
            phase = Phase.PORTAL;
            WebView bounded;
            // Without an intent id a fresh view is created; with one, the broker leases a view
            // tied to currentBorrower.
            if (nativeIntentId.isEmpty()) {
                bounded = browserFactory.create(context.getApplicationContext());
            } else {
                browserLease = CourtBrowserSessionBroker.acquire(
                        context, realm, owner, epoch, nativeIntentId, borrowedPermit,
                        this::currentBorrower, browserFactory::create);
                bounded = browserLease.view();
            }
            ownedView = bounded;
            // Replaces the recovery-wide deadline with the realm timeout when an intent id is
            // bound.
            startAuthenticationClock();
            // JavaScript and DOM storage are required by the page scripts; file and content access
            // are off and mixed content is refused.
            bounded.getSettings().setJavaScriptEnabled(true);
            bounded.getSettings().setDomStorageEnabled(true);
            bounded.getSettings().setAllowFileAccess(false);
            bounded.getSettings().setAllowContentAccess(false);
            bounded.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
            // Borrowed child probes load pages without the cache.
            if (borrowedPjnAccountUse) {
                // Borrowed probes never read cached pages.
                bounded.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
            }
            bounded.getSettings().setUserAgentString(CourtBrowserContext.userAgent(context));
            bounded.layout(0, 0, 1080, 1920);
            // Document readiness calls onLoginDocumentReady, which anchors inspect to the loaded
            // document.
            documentReady = new CourtLoginDocumentReady(bounded, realm,
                    this::currentOwner, this::onLoginDocumentReady);
            documentReady.install();
            // Only eje installs the auth capture that supplies token responses and receipts.
            if ("eje".equals(realm)) {
                EjeWebViewAuthCapture capture = new EjeWebViewAuthCapture();
                ownedCapture = capture;
                authCapture = capture;
                capture.install(context, bounded);
            }
            CookieManager.getInstance().setAcceptThirdPartyCookies(bounded, true);
            bounded.setWebViewClient(new WebViewClient() {
                @Override
                public WebResourceResponse shouldInterceptRequest(
                        WebView view, WebResourceRequest request) {
                    // Applies to borrowed probes and main-frame requests only. A request that is
                    // not a current GET to a permitted URL gets an empty 403 response, and finish
                    // is posted to the main thread.
                    if (!borrowedPjnAccountUse || !request.isForMainFrame()) return null;
                    if (borrowedPjnRequestCurrent(view) && "GET".equals(request.getMethod())
                            && permitsNavigation(request.getUrl().toString())) return null;
                    handler.post(() -> finish("inconclusive"));
                    return new WebResourceResponse("text/plain", "UTF-8", 403,
                            "Forbidden", Collections.emptyMap(),
                            new ByteArrayInputStream(new byte[0]));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    // Returning true cancels the navigation. The forced eje prompt, the PJN return
                    // rewrite and the catalog recheck take priority; an unpermitted URL records
                    // guard diagnostics and ends the attempt as transient.
                    if (view != bounded || !request.isForMainFrame()) return false;
                    // Stop immediately instead of allowing an off-origin renderer to
                    // autonomously navigate before polling detects the policy breach.
                    if (view == ownedView && !closed && !cancelled) {
                        if ("GET".equals(request.getMethod())
                                && forceEjeAuthentication(view, request.getUrl().toString())) {
                            return true;
                        }
                        if ("GET".equals(request.getMethod())
                                && securePjnReturn(view, request.getUrl().toString())) {
                            return true;
                        }
                        if ("GET".equals(request.getMethod())
                                && recheckPjnCatalogAfterBlockedReturn(
                                        view, request.getUrl().toString())) return true;
                        if (currentOwner()
                                && permitsNavigation(request.getUrl().toString())) return false;
                        phase = Phase.NAVIGATION_GUARD;
                        navigationReason = !currentOwner() ? "owner-changed"
                                : CourtAutoLoginRecoveryPolicy.navigationReason(
                                        realm, request.getUrl().toString(), mibaFlow);
                        navigationRoute = CourtAutoLoginRecoveryPolicy.navigationRoute(
                                request.getUrl().toString());
                        clientKind = CourtAutoLoginRecoveryPolicy.navigationClientKind(
                                request.getUrl().toString());
                        guardShape = CourtAutoLoginRecoveryPolicy.navigationGuardShape(
                                request.getUrl().toString());
                        finish("transient");
                    }
                    // A closed or cancelled controller also blocks every main-frame navigation of
                    // its view.
                    return true;
                }
                @Override
                public void onPageStarted(WebView view, String url, Bitmap icon) {
                    // Events whose URL differs from view.getUrl() are ignored.
                    if (view != ownedView || url == null || !url.equals(view.getUrl())) return;
                    if (securePjnReturn(view, url)) return;
                    if (!currentOwner() || !permitsNavigation(url)) {
                        phase = Phase.NAVIGATION_GUARD;
                        navigationReason = !currentOwner() ? "owner-changed"
                                : CourtAutoLoginRecoveryPolicy.navigationReason(
                                        realm, url, mibaFlow);
                        navigationRoute = CourtAutoLoginRecoveryPolicy.navigationRoute(url);
                        clientKind = CourtAutoLoginRecoveryPolicy.navigationClientKind(url);
                        guardShape = CourtAutoLoginRecoveryPolicy.navigationGuardShape(url);
                        finish("transient");
                        return;
                    }
                    CourtAutoLoginController.this.onPageStarted(url);
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    // Before inspection, an eje page's stored authorization is captured.
                    if (view != ownedView || url == null || !url.equals(view.getUrl())) return;
                    // Capture the stored EJE authorization of the finished page.
                    if (ownedCapture != null) ownedCapture.captureStoredAuthorization(view, null);
                    CourtAutoLoginController.this.onPageFinished(view, url);
                }
                // Any SSL error cancels the load and ends the attempt as transient.
                @Override
                public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) { handler.cancel(); finish("transient"); }
                @Override
                public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                    // Only a main-frame error for the current URL ends the attempt.
                    if (view == ownedView && request.isForMainFrame() && request.getUrl().toString().equals(view.getUrl())) finish("transient");
                }
                // Returning true tells WebView the lost renderer was handled.
                @Override
                public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) { finish("transient"); return true; }
            });
            // The lease is activated before the first load.
            if (browserLease != null) browserLease.activate();
            bounded.loadUrl(recoveryLoginUrl(realm));
        } catch (IllegalStateException busy) {
            if (use != null || !CourtAutoLoginRecoveryPolicy.mayWaitForAdmission(
                    SystemClock.elapsedRealtime(),
                    recoveryAdmissionDeadline, deadline)) {
                finish("admission-busy");
            } else {
                handler.postDelayed(this::beginOwnedRecovery, ADMISSION_RETRY_MS);
            }
        } catch (Exception ignored) {
            finish("transient");
        }
    }

    /**
     * Runs on a worker thread. A new isolated WebView is stopped and destroyed before
     * the caller can resume native work.
     */
    static boolean maintain(Context context, String realm, String owner, long epoch,
                            ScanWorkerProcessMutex.Permit permit,
                            CourtSessionProbeLifetime lifetime) {
        // Delegates with an empty intent id.
        return maintain(context, realm, owner, epoch, permit, lifetime, "");
    }

    static boolean maintain(Context context, String realm, String owner, long epoch,
                            ScanWorkerProcessMutex.Permit permit,
                            CourtSessionProbeLifetime lifetime,
                            String nativeIntentId) {
        return maintain(context, realm, owner, epoch, permit, lifetime, nativeIntentId, null);
    }

    static boolean maintain(Context context, String realm, String owner, long epoch,
                            ScanWorkerProcessMutex.Permit permit,
                            CourtSessionProbeLifetime lifetime,
                            String nativeIntentId,
                            MaintenanceDiagnostics diagnostics) {
        // Must run off the main thread, because it blocks on a latch that main-thread work opens.
        // It is skipped when sessions or the network are off, during a hidden scan, or without the
        // permit.
        if (Looper.myLooper() == Looper.getMainLooper()
                || !CourtSessionPreferences.enabled(context)
                || !CourtSessionPreferences.networkAllowed(context)
                || CourtSessionManager.hiddenPortalScanActive(context)
                || !ScanWorkerProcessMutex.ownedBy(permit)) {
            if (diagnostics != null) {
                diagnostics.terminal("skipped", "admission", SystemClock.elapsedRealtime());
            }
            return false;
        }
        // A null ticket means the lifetime refused another holder.
        CourtSessionProbeLifetime.Ticket ticket = lifetime.retain();
        if (ticket == null) {
            if (diagnostics != null) {
                diagnostics.terminal("skipped", "admission", SystemClock.elapsedRealtime());
            }
            return false;
        }
        // The worker and the main thread share the controller, view and capture through these
        // holders; the latch opens only after cleanup.
        Handler handler = new Handler(Looper.getMainLooper());
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<CourtAutoLoginController> active = new AtomicReference<>();
        AtomicReference<WebView> isolatedView = new AtomicReference<>();
        EjeWebViewAuthCapture ejeCapture = new EjeWebViewAuthCapture();
        // Destroys the isolated view, closes the ticket and opens the latch in that order. The
        // controller runs it as its completion.
        Runnable releaseTicket = () -> {
            if (diagnostics != null) {
                diagnostics.cleanupStarted(SystemClock.elapsedRealtime());
            }
            WebView view = isolatedView.getAndSet(null);
            try {
                if (view != null) {
                    try { ejeCapture.uninstall(view); } catch (RuntimeException ignored) { }
                    try { view.stopLoading(); } catch (RuntimeException ignored) { }
                    try { view.setWebViewClient(null); } catch (RuntimeException ignored) { }
                    try { view.destroy(); } catch (RuntimeException ignored) { }
                }
            } finally {
                ticket.close();
                if (diagnostics != null) {
                    diagnostics.cleanupCompleted(SystemClock.elapsedRealtime());
                }
                done.countDown();
            }
        };
        Runnable start = new CourtMaintenanceStart(ticket, diagnostics,
                releaseTicket, context, realm, epoch, owner, nativeIntentId, active, permit,
                isolatedView, ejeCapture);
        // If the post is refused, nothing ran, so the ticket is closed here.
        if (!handler.post(start)) {
            if (diagnostics != null) {
                diagnostics.terminal("failed", "admission", SystemClock.elapsedRealtime());
            }
            ticket.close();
            return false;
        }
        boolean completed;
        boolean interrupted = false;
        // For example, pjn waits up to 23000 ms and eje up to 48000 ms, which leaves 3000 ms past
        // the budget for cleanup.
        try { completed = done.await("eje".equals(realm)
                ? MAX_EJE_MS + 3_000L : MAX_MS + 3_000L, TimeUnit.MILLISECONDS); }
        catch (InterruptedException ignored) {
            interrupted = true;
            Thread.currentThread().interrupt();
            completed = false;
        }
        // On timeout or interrupt, the ticket is cancelled and teardown is posted to the main
        // thread. This method returns false without waiting for it.
        if (!completed) {
            if (diagnostics != null) {
                diagnostics.awaitFailed(interrupted, SystemClock.elapsedRealtime());
            }
            ticket.cancel();
            handler.post(() -> {
                CourtAutoLoginController controller = active.get();
                if (controller != null) controller.close();
                else releaseTicket.run();
            });
            return false;
        }
        // Success also requires the session binding to still match after the run.
        CourtAutoLoginController controller = active.get();
        return controller != null && "authenticated".equals(controller.result)
                && AutoScanManager.sessionBindingMatchesSnapshot(context, owner, epoch, false);
    }

    /** The body of the runnable that maintain() posts to the main thread. */
    static void startMaintenance(CourtSessionProbeLifetime.Ticket ticket,
            MaintenanceDiagnostics diagnostics, Runnable releaseTicket, Context context, String realm,
            long epoch, String owner, String nativeIntentId,
            AtomicReference<CourtAutoLoginController> active, ScanWorkerProcessMutex.Permit permit,
            AtomicReference<WebView> isolatedView, EjeWebViewAuthCapture ejeCapture) {
    // Exit paths end in releaseTicket, either directly or through close running before.completion,
    // so the worker's latch opens.
    try {
        if (!ticket.isCurrent()) {
            if (diagnostics != null) {
                diagnostics.terminal("cancelled", "admission", SystemClock.elapsedRealtime());
            }
            releaseTicket.run();
            return;
        }
        // Uses the default WebView factory and explicit false; the permit and ticket set below
        // make currentOwner depend on them.
        CourtAutoLoginController before = new CourtAutoLoginController(
                context, owner, epoch, realm, false, nativeIntentId);
        active.set(before);
        before.completion = releaseTicket;
        before.maintenanceDiagnostics = diagnostics;
        before.borrowedPermit = permit;
        before.borrowedLifetime = ticket;
        // A busy store throws here, and the catch closes the controller.
        before.use = CourtAccountsStore.acquireUse(context, realm);
        if (!before.currentOwner()) {
            before.close();
            return;
        }
        if (!before.nativeIntentId.isEmpty()) {
            CourtLoginEpisodePolicy.Decision episode = CourtAccountsStore
                    .prepareAutomaticEpisode(context, before.use,
                            before.nativeIntentId, false);
            if (episode.kind == CourtLoginEpisodePolicy.Kind.INVALID) {
                before.finish("inconclusive");
                return;
            }
            before.revalidatingChallenge = episode.kind
                    == CourtLoginEpisodePolicy.Kind.REVALIDATE;
        }
        // For example, an account that is not eligible becomes probe-only and not permitted;
        // REVALIDATE then turns probe-only off while submission stays unpermitted.
        before.probeOnly = !CourtAccountsStore.automaticEligible(context, before.use);
        before.submissionPermitted = !before.probeOnly;
        if (before.revalidatingChallenge) before.probeOnly = false;
        before.provider = CourtAccountsStore.preferredProvider(context, before.use);
        // Probe-only maintenance runs only for pjn while the main-portal probe is allowed.
        if (before.probeOnly
                && (!"pjn".equals(realm)
                || !CourtSessionManager.mayProbePjnMain(context, owner, epoch))) {
            before.close();
            return;
        }
        // With a borrowed permit, this only checks that the permit is still owned.
        if (!before.reserveReader()) {
            before.close();
            return;
        }
        // Stored first, so releaseTicket can destroy the view on any later exit.
        WebView webView = before.browserFactory.create(context.getApplicationContext());
        isolatedView.set(webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setAllowFileAccess(false);
        webView.getSettings().setAllowContentAccess(false);
        webView.getSettings().setMixedContentMode(
                WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        webView.getSettings().setUserAgentString(CourtBrowserContext.userAgent(context));
        webView.layout(0, 0, 1080, 1920);
        before.documentReady = new CourtLoginDocumentReady(
                webView, realm, before::currentOwner, before::onLoginDocumentReady);
        before.documentReady.install();
        if ("eje".equals(realm)) {
            ejeCapture.install(context, webView);
            before.authCapture = ejeCapture;
        }
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Same guard order as recovery, without the forced eje prompt or the catalog
                // recheck.
                if (view != isolatedView.get() || !request.isForMainFrame()) return false;
                if ("GET".equals(request.getMethod())
                        && before.securePjnReturn(view, request.getUrl().toString())) {
                    return true;
                }
                if (before.currentOwner()
                        && before.permitsNavigation(request.getUrl().toString())) return false;
                before.phase = Phase.NAVIGATION_GUARD;
                before.navigationReason = !before.currentOwner()
                        ? "owner-changed"
                        : CourtAutoLoginRecoveryPolicy.navigationReason(
                                realm, request.getUrl().toString(), before.mibaFlow);
                before.navigationRoute = CourtAutoLoginRecoveryPolicy.navigationRoute(
                        request.getUrl().toString());
                before.clientKind = CourtAutoLoginRecoveryPolicy.navigationClientKind(
                        request.getUrl().toString());
                before.guardShape = CourtAutoLoginRecoveryPolicy.navigationGuardShape(
                        request.getUrl().toString());
                before.finish("transient");
                return true;
            }
            @Override
            public void onPageStarted(WebView view, String url, Bitmap icon) {
                if (view != isolatedView.get() || url == null || !url.equals(view.getUrl())) return;
                if (before.securePjnReturn(view, url)) return;
                if (!before.currentOwner() || !before.permitsNavigation(url)) {
                    before.phase = Phase.NAVIGATION_GUARD;
                    before.navigationReason = !before.currentOwner()
                            ? "owner-changed"
                            : CourtAutoLoginRecoveryPolicy.navigationReason(
                                    realm, url, before.mibaFlow);
                    before.navigationRoute = CourtAutoLoginRecoveryPolicy.navigationRoute(url);
                    before.clientKind = CourtAutoLoginRecoveryPolicy.navigationClientKind(url);
                    before.guardShape = CourtAutoLoginRecoveryPolicy.navigationGuardShape(url);
                    before.finish("transient");
                    return;
                }
                before.onPageStarted(url);
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                // Only events for the isolated view and its current URL reach the controller.
                if (view == isolatedView.get() && url != null && url.equals(view.getUrl())) {
                    if ("eje".equals(realm)) {
                        ejeCapture.captureStoredAuthorization(view, null);
                    }
                    before.onPageFinished(view, url);
                }
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                handler.cancel();
                before.finish("transient");
            }
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (view == isolatedView.get() && request.isForMainFrame()
                        && request.getUrl().toString().equals(view.getUrl())) {
                    before.finish("transient");
                }
            }
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                before.finish("transient");
                return true;
            }
        });
        // Setting the deadline here makes beginDeadline return early on the first page start.
        before.deadline = SystemClock.elapsedRealtime()
                + ("eje".equals(realm) ? MAX_EJE_MS : MAX_MS);
        // Hard stop for a stuck portal page.
        before.handler.postDelayed(() -> {
            // The deadline flag is marked before finish records its terminal.
            if (diagnostics != null) diagnostics.deadlineReached();
            before.finish("transient");
        }, "eje".equals(realm) ? MAX_EJE_MS : MAX_MS);
        before.watchBinding();
        if (diagnostics != null) {
            diagnostics.navigation(SystemClock.elapsedRealtime());
        }
        // PJN maintenance starts at the portal home; other realms start at their login URL.
        webView.loadUrl("pjn".equals(realm)
                ? "https://portalpjn.pjn.gov.ar/inicio" : loginUrl(realm));
    } catch (Exception ignored) {
        // Falls back to releaseTicket when no controller was built.
        CourtAutoLoginController before = active.get();
        if (diagnostics != null) {
            diagnostics.terminal("failed", before == null
                    ? "admission" : before.phase.name()
                    .toLowerCase(Locale.ROOT).replace('_', '-'),
                    SystemClock.elapsedRealtime());
        }
        if (before != null) before.close();
        else releaseTicket.run();
    }
    }

    private static boolean pjnAccountCatalogUrl(String url) {
        try {
            URI parsed = new URI(url);
            return "https".equals(parsed.getScheme())
                    && "scw.pjn.gov.ar".equals(parsed.getHost())
                    && parsed.getPort() == -1
                    && parsed.getUserInfo() == null
                    && parsed.getFragment() == null
                    && parsed.getPath().matches(
                            "/scw/consultaLista(?:Favoritos|Relacionados)\\.seam");
        } catch (Exception ignored) { return false; }
    }

    /** Expands the collapsed SCW navigation so its account menu can be inspected. */
    static String revealPjnAccountScript(String expectedUrl) {
        // Answers stale if the URL changed. It clicks the toggle only when exactly one menu form,
        // one collapsed hidden nav and one visible toggle belong together, no password field
        // exists and a data table is visible; otherwise it answers manual.
        return "(function(){try{if(location.href!==" + JSONObject.quote(expectedUrl)
                + ")return JSON.stringify({state:'stale'});"
                + "var u=new URL(location.href);if(u.protocol!=='https:'||u.hostname!=='scw.pjn.gov.ar'||u.port||u.username||u.password||u.hash||!/^\\/scw\\/consultaLista(?:Favoritos|Relacionados)\\.seam$/.test(u.pathname))return JSON.stringify({state:'manual'});"
                + "var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;var a=n,d=0;for(;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);if(a.hidden||a.getAttribute('aria-hidden')==='true'||s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}return !a;};"
                + "if(document.querySelector('input[type=password]'))return JSON.stringify({state:'manual'});"
                + "var fs=document.querySelectorAll('form[id$=\":menuNavigation\"]'),ns=document.querySelectorAll('#nav-header'),bs=document.querySelectorAll('button.navbar-toggle[data-toggle=collapse][data-target=\"#nav-header\"]');if(fs.length!==1||ns.length!==1||bs.length!==1)return JSON.stringify({state:'manual'});"
                + "var f=fs[0],n=ns[0],b=bs[0];if(n.closest('form')!==f||b.form!==f||!f.contains(n)||!f.contains(b)||b.type!=='button'||b.hasAttribute('formaction')||b.hasAttribute('formmethod')||b.hasAttribute('formtarget')||!n.classList.contains('navbar-collapse')||!n.classList.contains('collapse')||n.classList.contains('in')||getComputedStyle(n).display!=='none'||!visible(b)||!Array.from(document.querySelectorAll('table[id*=\"dataTable\"]')).slice(0,10).some(visible))return JSON.stringify({state:'manual'});"
                + "b.click();return JSON.stringify({state:'expanded'});}catch(_){return JSON.stringify({state:'manual'});}})()";
    }

    /**
     * Only https eje addresses on the default port, without user info, under /iol-ui/u/.
     */
    private static boolean ejeReturnUrl(String url) {
        try {
            URI parsed = new URI(url);
            return "https".equals(parsed.getScheme())
                    && "eje.juscaba.gob.ar".equals(parsed.getHost())
                    && parsed.getPort() == -1
                    && parsed.getUserInfo() == null
                    && parsed.getPath().startsWith("/iol-ui/u/");
        } catch (Exception ignored) { return false; }
    }

    /** Guards must prove the exact authorization-code return before token inspection. */
    static String ejeReturnGuardScript(String expectedUrl, double expectedStartedAt) {
        // A statement prefix, not a whole function; it leaves stamp and current for the wrapping
        // script. For example, original ?code=a&state=b&x=1 with current ?x=1 passes, while ?x=2
        // is stale. An expected stamp of 0 accepts any document, and a loading document is
        // inconclusive.
        return "var original=new URL(" + JSONObject.quote(expectedUrl) + "),current=new URL(location.href);"
                + "var cleanup=(a,b)=>{if(a===b)return true;var p=new URLSearchParams(a.slice(1)),removed=false;"
                + "for(var k of ['code','state','session_state','iss']){if(p.has(k)){p.delete(k);removed=true;}}"
                + "var rest=p.toString();return removed&&b===(rest?a[0]+rest:'');};"
                + "if(original.protocol!=='https:'||original.hostname!=='eje.juscaba.gob.ar'||"
                + "original.port||original.username||original.password||!/^\\/iol-ui\\/u\\//.test(original.pathname)||"
                + "current.origin!==original.origin||current.username||current.password||current.pathname!==original.pathname||"
                + "!cleanup(original.search,current.search)||!cleanup(original.hash,current.hash))return JSON.stringify({state:'stale'});"
                + "var stamp=performance.timeOrigin,expected=" + expectedStartedAt + ";"
                + "if(!Number.isFinite(stamp)||stamp<=0||!Number.isFinite(expected)||expected<0||"
                + "(expected>0&&stamp!==expected))return JSON.stringify({state:'stale'});"
                + "if(document.readyState==='loading')return JSON.stringify({state:'inconclusive'});";
    }

    static String ejeReturnPageScript(String expectedUrl, double expectedStartedAt) {
        // The quoted expected URL inside pageScript is replaced by location.href, so pages
        // stripped of code parameters are not reported as stale.
        return "(function(){try{" + ejeReturnGuardScript(expectedUrl, expectedStartedAt)
                + "var page=JSON.parse(" + pageScript("eje", expectedUrl)
                .replace(JSONObject.quote(expectedUrl), "location.href")
                + ");page.documentStartedAt=stamp;page.currentDocumentUrl=current.href;"
                + "return JSON.stringify(page);}catch(_){return JSON.stringify({state:'inconclusive'});}})()";
    }

    static String ejeReturnAuthScript(String expectedUrl, double expectedStartedAt) {
        // For example, a stored bearer abc becomes Bearer abc. Any error returns an empty object,
        // which decodes to an empty authorization.
        return "(function(){try{" + ejeReturnGuardScript(expectedUrl, expectedStartedAt)
                + "var s=JSON.parse(sessionStorage.getItem('pelbefenEjeAndroidAuthV1')||'{}');return JSON.stringify({"
                + "authorization:String(s.authorization||'').trim().replace(/^bearer\\s+/i,'Bearer '),"
                + "documentStartedAt:stamp});}catch(_){return '{}';}})()";
    }

    /**
     * Order: stale, challenge, rejected, form, manual, then authenticated or inconclusive. Scope
     * is pjn-scw on the SCW host, pjn-main on other PJN hosts, and the realm otherwise.
     */
    static String inspectScript(String expectedRealm, String expectedUrl) {
        // A 21st challenge candidate counts as a challenge without a visibility check. SCW account
        // evidence needs exactly one visible 11-digit user entry that has both a personal-data
        // link and a logout link.
        return "(function(){try{if(location.href!==" + JSONObject.quote(expectedUrl) + ")"
                + "return JSON.stringify({state:'stale'});"
                + "var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;"
                + "var a=n,d=0;for(;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);"
                + "if(a.hidden||(a.getAttribute&&a.getAttribute('aria-hidden')==='true')||"
                + "s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
                + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();"
                + "if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||"
                + "(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}"
                + "return !a;};"
                + "var challenge=Array.from(document.querySelectorAll('[name*=captcha i],[id*=captcha i],"
                + "iframe[src*=recaptcha],iframe[src*=hcaptcha],input[name=otp],input[autocomplete=one-time-code]'))"
                + ".slice(0,21).some((n,i)=>i===20||visible(n)&&(n.children.length>0||Array.from(n.getClientRects()).some(r=>r.width>0&&r.height>0)));"
                + "if(challenge)return JSON.stringify({state:'challenge'});"
                + "var errors=Array.from(document.querySelectorAll('[role=alert],.kc-feedback-text,"
                + ".alert-error,.validation-summary-errors')).slice(0,12).filter(visible)"
                + ".map(n=>String(n.textContent||'').slice(0,400)).join(' ');"
                + "if(/(?:usuario|contrase[n\u00f1]a|credencial|password).{0,90}"
                + "(?:incorrect|invalid|rechaz|bloquead)|invalid.{0,30}(?:username|password)/i.test(errors))"
                + "return JSON.stringify({state:'rejected'});"
                + "var p=Array.from(document.querySelectorAll('input[type=password]')).filter(visible);"
                + "if(p.length===1&&p[0].form)return JSON.stringify({state:'form'});"
                + "if(p.length)return JSON.stringify({state:'manual'});"
                + "var links=Array.from(document.querySelectorAll('a[href],button')).slice(0,160).filter(visible);"
                + "var logout=links.some(n=>/^(?:salir|desconectarse|cerrar sesi[o\u00f3]n|logout)$/i.test(String(n.textContent||'').trim()));"
                + "var menu=links.some(n=>/favoritos|relacionados|novedades|mis expedientes|mis causas|ver causas/i.test(String(n.textContent||'').slice(0,120)));"
                + "var realm=" + JSONObject.quote(expectedRealm) + ";"
                + "var scope=realm==='pjn'?(location.hostname==='scw.pjn.gov.ar'?'pjn-scw':'pjn-main'):realm;"
                + "var accountMenu=realm==='pjn'&&location.hostname==='portalpjn.pjn.gov.ar'&&"
                + "Array.from(document.querySelectorAll('button[role=menuitem][aria-label][aria-haspopup]')).slice(0,30)"
                + ".filter(visible).some(n=>{var label=String(n.getAttribute('aria-label')||'').replace(/\\s+/g,' ').trim();"
                + "if(/^men[u\u00fa] de preferencias del usuario y cierre de sesi[o\u00f3]n$/i.test(label))return true;"
                + "if(!/^Mostrar men[u\u00fa] principal$/i.test(label)||n.getAttribute('aria-controls')!=='primary-account-menu'||"
                + "n.getAttribute('aria-haspopup')!=='true')return false;"
                + "var menus=document.querySelectorAll('#primary-account-menu');return menus.length===1&&!!menus[0].querySelector('[aria-label=\"Ir a ver Perfil del Usuario\"]')&&"
                + "!!menus[0].querySelector('[aria-label=\"Cerrar sesi\u00f3n del usuario\"]');});"
                + "var privateView=accountMenu&&Array.from(document.querySelectorAll('table[aria-label=\"Listado de eventos\"],a[href*=\"/scw/consultaNovedad.seam\"]'))"
                + ".slice(0,40).filter(visible).some(n=>{if(n.tagName==='TABLE')return true;try{var u=new URL(n.getAttribute('href'),location.href);"
                + "return u.protocol==='https:'&&!u.port&&!u.username&&!u.password&&u.hostname==='scw.pjn.gov.ar'&&u.pathname==='/scw/consultaNovedad.seam';}"
                + "catch(_){return false;}});"
                + "var scwPrivate=false,scwUsername='',current=new URL(location.href);"
                + "if(realm==='pjn'&&current.protocol==='https:'&&!current.port&&!current.username&&!current.password&&"
                + "current.hostname==='scw.pjn.gov.ar'&&/^\\/scw\\/consultaLista(?:Favoritos|Relacionados)\\.seam$/.test(current.pathname)){"
                + "var scwVisible=n=>{if(!visible(n))return false;var a=n,d=0;for(;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);"
                + "if(s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
                + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();"
                + "if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}"
                + "return !a&&Array.from(n.getClientRects()).some(r=>r.width>0&&r.height>0);};"
                + "var expired=Array.from(document.querySelectorAll('[role=alert],.alert-warning,.alert-danger,.ui-messages-error')).slice(0,12).filter(scwVisible)"
                + ".some(n=>/sesi[o\u00f3]n.{0,60}(?:expir|caduc|venc|finaliz)|session.{0,40}(?:expired|timeout)/i.test(String(n.textContent||'').slice(0,400)));"
                + "if(expired)return JSON.stringify({state:'inconclusive',scope:scope});"
                + "if(Array.from(document.querySelectorAll('table[id*=\"dataTable\"]')).slice(0,10).some(scwVisible)){"
                + "var users=[];for(var nav of Array.from(document.querySelectorAll('form[id$=\":menuNavigation\"]')).slice(0,10)){"
                + "for(var item of Array.from(nav.querySelectorAll('li.dropdown.usuario-dropdown')).slice(0,5)){"
                + "var account=item.querySelector(':scope > a.dropdown-toggle[data-toggle=\"dropdown\"][href=\"#\"]');"
                + "var user=String(account&&account.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(!scwVisible(account)||!/^\\d{11}$/.test(user))continue;"
                + "var actions=Array.from(item.querySelectorAll('a[href]')).slice(0,20).map(n=>{try{"
                + "var u=new URL(n.getAttribute('href'),location.href),keys=Array.from(u.searchParams.keys());"
                + "if(u.protocol!=='https:'||u.port||u.username||u.password||u.hash||u.hostname!==current.hostname||u.pathname!==current.pathname||"
                + "new Set(keys).size!==keys.length)return '';"
                + "var label=String(n.textContent||'').replace(/\\s+/g,' ').trim();"
                + "if(/^datos\\s*personales$/i.test(label)&&keys.length===1&&keys[0]==='actionOutcome'&&"
                + "u.searchParams.get('actionOutcome')==='/editDatosPersonales.xhtml')return 'personal';"
                + "if(/^cerrar sesi[o\u00f3]n$/i.test(label)&&keys.includes('actionMethod')&&keys.every(k=>k==='actionMethod'||k==='cid')&&"
                + "u.searchParams.get('actionMethod')===current.pathname.slice(current.pathname.lastIndexOf('/')+1).replace(/\\.seam$/,'.xhtml')+':identity.logout')"
                + "return 'logout';return '';}catch(_){return '';}});"
                + "if(actions.includes('personal')&&actions.includes('logout'))users.push(user);}}"
                + "scwPrivate=users.length===1;if(scwPrivate)scwUsername=users[0];}}"
                + "var answer={state:(logout&&menu)||privateView||scwPrivate?'authenticated':'inconclusive',scope:scope};"
                + "if(scwPrivate){answer.scwAccountEvidence=true;answer.username=scwUsername;}"
                + "return JSON.stringify(answer);}"
                + "catch(_){return JSON.stringify({state:'inconclusive'});}})()";
    }

    /**
     * For example, provider form with structural challenge yields challenge, while provider
     * inconclusive with structural authenticated yields authenticated.
     */
    static String pageScript(String expectedRealm, String expectedUrl) {
        // Challenge, rejection and provider evidence take priority; otherwise the
        // structural inspector answers when the provider inspection is inconclusive.
        return "(function(){var p=JSON.parse("
                + CourtAutoLoginProviderScripts.inspect(expectedRealm, expectedUrl)
                + ");if(p.state==='challenge'||p.state==='rejected'||p.providerEvidence||p.strictSurface)return JSON.stringify(p);"
                + "var l=JSON.parse(" + inspectScript(expectedRealm, expectedUrl) + ");"
                + "if(l.state==='challenge'||l.state==='rejected')return JSON.stringify(l);"
                + "return JSON.stringify(p.state==='inconclusive'?l:p);})()";
    }


    /** Separates the PJN authorization-code landing from the portal home during maintenance. */
    static String pjnMaintenanceLandingScript(String expectedUrl, String pageScript,
                                               boolean installableLanding,
                                               double landingStartedAt) {
        // The boolean and the stamp are spliced in as JavaScript literals. Before the home page
        // loads, an installable landing stays pending. On the home page without a stamp, a
        // callback navigation entry on a ready document yields landing-ready; with a matching
        // stamp, only pjn-main authenticated yields landing.
        return "(function(){var expected=" + JSONObject.quote(expectedUrl) + ",pending=JSON.stringify({state:'inconclusive'});"
                + "function inspect(){return " + pageScript + ";}"
                + "if(location.href!=='https://portalpjn.pjn.gov.ar/inicio')return "
                + installableLanding + "||location.href==='https://portalpjn.pjn.gov.ar/auth/callback'&&location.href!==expected?pending:inspect();"
                + "if(!" + installableLanding + ")return pending;"
                + "if(" + landingStartedAt + "<=0){try{var nav=performance.getEntriesByType('navigation')[0],loaded=new URL(nav.name),before=new URL(expected);"
                + "if(loaded.origin==='https://portalpjn.pjn.gov.ar'&&!loaded.username&&!loaded.password&&loaded.pathname==='/auth/callback'&&(!before.search||before.search===loaded.search)&&"
                + "['interactive','complete'].includes(document.readyState))return JSON.stringify({state:'inconclusive',pjnMaintenanceLandingReady:true});}catch(_){}return pending;}"
                + "if(performance.timeOrigin!==" + landingStartedAt + ")return pending;"
                + "var p=JSON.parse(inspect());return p.state==='authenticated'&&p.scope==='pjn-main'?JSON.stringify({state:'authenticated',scope:'pjn-main',pjnMaintenanceLanding:true}):pending;})()";
    }

    /** Clicks the single visible login entry of the inspected document. */
    static String advanceScript(String expectedRealm, String expectedUrl) {
        // Works only on https PJN or eje hosts with no password field, and clicks exactly one
        // visible entry whose label is a login word. Links must be safe; a button without a form
        // is accepted only on the realm's home host.
        return "(function(){try{if(location.href!==" + JSONObject.quote(expectedUrl) + ")"
                + "return JSON.stringify({state:'stale'});var realm=" + JSONObject.quote(expectedRealm) + ";"
                + "var hosts=realm==='pjn'?['portalpjn.pjn.gov.ar','sso.pjn.gov.ar','sso2.pjn.gov.ar','scw.pjn.gov.ar']:"
                + "realm==='eje'?['eje.juscaba.gob.ar']:[];"
                + "var safe=v=>{try{var u=new URL(v,location.href);return u.protocol==='https:'&&!u.port&&!u.username&&!u.password&&hosts.includes(u.hostname);}catch(_){return false;}};"
                + "if(!safe(location.href)||document.querySelector('input[type=password]'))return JSON.stringify({state:'manual'});"
                + "var entries=Array.from(document.querySelectorAll('a[href],button')).slice(0,100)"
                + ".filter(n=>!n.disabled&&n.getClientRects().length&&/^(?:ingresar|iniciar sesi[o\u00f3]n|acceder|log in|sign in)$/i"
                + ".test(String(n.textContent||'').replace(/\\s+/g,' ').trim()));"
                + "entries=entries.filter(n=>{var h=n.getAttribute('href');return h?safe(h):!n.form&&(realm==='pjn'?location.hostname==='portalpjn.pjn.gov.ar':location.hostname==='eje.juscaba.gob.ar');});"
                + "if(entries.length!==1)return JSON.stringify({state:'manual'});"
                + "entries[0].click();return JSON.stringify({state:'navigating'});"
                + "}catch(_){return JSON.stringify({state:'manual'});}})()";
    }

    /**
     * Credentials are embedded with JSONObject.quote. The script refuses with manual if the
     * username field holds a different value or the password field is already filled.
     */
    static String submitScript(String expectedRealm, String expectedUrl,
                               String username, String password) {
        // Values are set through the prototype setter, with input and change events dispatched.
        // The final click statement must match what withSubmissionReceipt looks for.
        return "(function(){try{if(location.href!==" + JSONObject.quote(expectedUrl) + ")"
                + "return JSON.stringify({state:'stale'});"
                + "var visible=n=>{if(!n||n.disabled||!n.getClientRects().length)return false;"
                + "var a=n,d=0;for(;a&&d<48;a=a.parentElement,d++){var s=getComputedStyle(a);"
                + "if(a.hidden||(a.getAttribute&&a.getAttribute('aria-hidden')==='true')||"
                + "s.display==='none'||s.visibility!=='visible'||Number(s.opacity)===0)return false;"
                + "if(/hidden|clip/.test(s.overflowX+' '+s.overflowY)){var r=a.getBoundingClientRect();"
                + "if((/hidden|clip/.test(s.overflowX)&&r.width<=0)||"
                + "(/hidden|clip/.test(s.overflowY)&&r.height<=0))return false;}}"
                + "return !a;};"
                + "if(Array.from(document.querySelectorAll('[name*=captcha i],[id*=captcha i],"
                + "iframe[src*=recaptcha],iframe[src*=hcaptcha],input[name=otp],input[autocomplete=one-time-code]'))"
                + ".some(n=>visible(n)&&(n.children.length>0||Array.from(n.getClientRects()).some(r=>r.width>0&&r.height>0))))"
                + "return JSON.stringify({state:'challenge'});"
                + "var selected=" + CourtAutoLoginProviderScripts
                .formSelection(expectedRealm, expectedUrl, false)
                + ";"
                + "if(!selected)return JSON.stringify({state:'manual'});"
                + "var f=selected.f,u=selected.u,p=[selected.p],b=selected.b;"
                + "if((String(u.value||'')&&String(u.value)!==" + JSONObject.quote(username)
                + ")||String(p[0].value||''))return JSON.stringify({state:'manual'});"
                + "var set=(n,v)=>{var d=Object.getOwnPropertyDescriptor(HTMLInputElement.prototype,'value');"
                + "d.set.call(n,v);n.dispatchEvent(new Event('input',{bubbles:true}));"
                + "n.dispatchEvent(new Event('change',{bubbles:true}));};"
                + "set(u," + JSONObject.quote(username) + ");"
                + "set(p[0]," + JSONObject.quote(password) + ");"
                + "b.click();return JSON.stringify({state:'submitted'});}catch(_){"
                + "return JSON.stringify({state:'manual'});}})()";
    }

    /**
     * evaluateJavascript returns the result encoded as JSON, and these scripts return JSON
     * strings, so a string value is parsed a second time. Null or unparsable input gives an empty
     * object, whose optString answers are empty.
     */
    static JSONObject decode(String raw) {
        try {
            Object value = new JSONTokener(raw == null ? "null" : raw).nextValue();
            if (value instanceof JSONObject) return (JSONObject) value;
            if (value instanceof String) return new JSONObject((String) value);
            return new JSONObject();
        } catch (Exception ignored) { return new JSONObject(); }
    }
}
