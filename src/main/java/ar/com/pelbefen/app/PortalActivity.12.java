package ar.com.pelbefen.app;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import androidx.appcompat.app.AppCompatActivity;
import java.lang.ref.WeakReference;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONObject;

public class PortalActivity extends AppCompatActivity {
  /**
   * Static registries map an id to the activity that owns it. Weak references let a destroyed
   * activity be collected even if its entry is never removed, so callers must handle a null from
   * get().
   */
  private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_BULK
      = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_LOGIN_JOBS
      = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_PREPARATIONS
      = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_SESSIONS
      = new ConcurrentHashMap<>();
  private static final ConcurrentHashMap<String, WeakReference<PortalActivity>> ACTIVE_INSTANCES
      = new ConcurrentHashMap<>();

  private PortalFindBar findBar;
  private WebView webView;
  private Button scanButton;
  private Button ephemeralDownloadButton;
  private boolean manualLoginPending;
  private boolean autoLoginMode;
  private String autoLoginSource = "";
  private String autoLoginJobId = "";
  private String manualPreparationToken = "";
  private boolean autoLoginTerminalEmitted;
  private boolean autoLoginCompleted;
  private JSONObject detectedPage;
  private boolean scannerRunning;
  private String sessionId = "";
  private String expectedCaseId = "";
  private String expectedSource = "";
  private boolean caseExistsInLibrary;
  private String bulkJobId = "";
  private JSONObject currentBulkCase;
  private PortalScanner scanner;
  private boolean movementOnlyMode;
  private boolean movementDocumentLaunching;
  private boolean documentViewerOpen;
  private boolean movementAccessPending;
  private boolean restoringAfterDocument;
  private String documentReturnUrl = "";
  private String documentMovementContextId = "";
  private String pendingMovementUrl = "";
  private String pendingMovementSource = "";
  private String pendingMovementReferer = "";
  private String pendingMovementTitle = "";
  private String pendingMovementMimeType = "";
  private String pendingMovementContentDisposition = "";
  private boolean movementLoginPending;
  private boolean movementReturningToTarget;
  private MovementBottomSheetController movementSheetController;
  private MovementPanelView movementPanel;
  private SavedPjnMovementContextCandidate savedPjnMovementCandidate;
  private SavedPjnMovementContextCandidate pendingPjnDocumentReturn;
  private AutoScanEngine movementSessionProbe;
  private AutoScanEngine manualLoginTargetProbe;
  private final CourtPortalReturn courtPortalReturn = new CourtPortalReturn();
  private CourtAutoLoginController courtAccountLogin;
  private String courtCredentialRealm = "";
  private Button historicalPlanButton;
  private boolean ephemeralCaptureRunning;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private final ExecutorService manualLicenseExecutor
      = Executors.newSingleThreadExecutor();
  private long manualHistoricalRequestGeneration;
  private final String activityRegistryId = UUID.randomUUID().toString();
  private ResultReceiver eventReceiver;

  private final PortalActivityLifecycle activityLifecycle = new PortalActivityLifecycle();
  private String courtLoginIntentId = "";
  private String accountOwnerAtCreate = "";
  private long accountEpochAtCreate = -1L;

  /**
   * Result code 2 marks login-state events for the receiver.
   */
  private void emitLoginState(String source, String state, String finalUrl) {
    JSONObject value = baseEvent();
    try {
      value.put("source", source);
      value.put("state", state);
      value.put("finalUrl", finalUrl == null ? "" : finalUrl);
      value.put("jobId", bulkJobId);
    } catch (Exception ignored) {}
    emit(2, value);
  }

  /**
   * Result code 3 marks progress events. The case fields are "" when no bulk case is current.
   */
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
    emit(3, value);
  }

  /**
   * Every event carries the session id and a millisecond timestamp.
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
   * With no receiver, events are dropped.
   */
  private void emit(int resultCode, JSONObject payload) {
    if (eventReceiver == null) return;
    Bundle bundle = new Bundle();
    bundle.putString("payload", payload == null ? "{}" : payload.toString());
    eventReceiver.send(resultCode, bundle);
  }

  /**
   * Rounds to the nearest pixel. For example, 16 dp at density 2.75 gives 44 px.
   */
  private int dp(int value) {
    return Math.round(value * getResources().getDisplayMetrics().density);
  }

  /**
   * null and whitespace-only extras count as missing, and a null fallback becomes "". A present
   * value is returned untrimmed.
   */
  private String extra(Intent intent, String key, String fallback) {
    if (intent == null || key == null) return fallback == null ? "" : fallback;
    String value = intent.getStringExtra(key);
    return value == null || value.trim().isEmpty()
        ? fallback == null ? "" : fallback
        : value;
  }

  /**
   * Resolution order: an account change yields "", then the preparation token, then the auto-login
   * job (preferred over the bulk job), then restored state, then the intent extra, and last a
   * freshly generated id.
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
      // A saved intent from another owner or account epoch is dropped and yields "" rather than a
      // new id.
      if (!accountOwnerAtCreate.equals(owner) || accountEpochAtCreate != epoch) return "";
      return CourtLoginIntent.independent(
          savedInstanceState.getString("court_login_native_intent", ""));
    }
    String explicit = stringExtra("court_login_native_intent");
    if (!explicit.isEmpty()) return CourtLoginIntent.independent(explicit);
    String generated = "portal:" + UUID.randomUUID();
    // Writing the generated id back into the intent means later resolutions in this activity read
    // it at the explicit-extra step instead of generating another.
    getIntent().putExtra("court_login_native_intent", generated);
    return generated;
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    // Owner and epoch are saved beside the intent id so the restore path can reject it after an
    // account change.
    outState.putString("court_login_native_intent", courtLoginIntentId);
    outState.putString("court_login_native_owner", accountOwnerAtCreate);
    outState.putLong("court_login_native_epoch", accountEpochAtCreate);
    super.onSaveInstanceState(outState);
  }

  @Override
  protected void onStart() {
    super.onStart();
    if (!accountBindingStillCurrent()) revokeForAccountChange();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // On an account change, the UI restore below is skipped entirely.
    if (!accountBindingStillCurrent()) {
      revokeForAccountChange();
      return;
    }
    activityLifecycle.onResume(activityLifecycleEffects);
    updateLicensePresentation();
    resumeUnresolvedEjeDiscovery();
    if (documentViewerOpen) {
      // Cleared first so the restore runs once per return from the viewer.
      documentViewerOpen = false;
      String currentUrl
          = webView != null && webView.getUrl() != null ? webView.getUrl() : "";
      String returnUrl = prepareSavedPjnDocumentReturn(currentUrl);
      if (!returnUrl.isEmpty()) {
        documentReturnUrl = returnUrl;
        hideUnverifiedCasePanel();
        if (movementPanel != null) movementPanel.clearMovements();
      }
      MovementPanelSessionStore.Session movementSession
          = MovementPanelSessionStore.get(documentMovementContextId);
      // Cached movements are rebound only when no saved-PJN return was prepared and the session
      // matches this owner, epoch, case and source exactly. An empty expected case id or source
      // never matches.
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
      // A reload happens only when a return URL exists and either a PJN return was just prepared
      // or the page has moved away from it. This avoids reloading a page that is already showing.
      if (webView != null
          && !documentReturnUrl.isEmpty()
          && (!returnUrl.isEmpty() || !currentUrl.equals(documentReturnUrl))) {
        // Set before loadUrl so the load it triggers is seen as a restore.
        restoringAfterDocument = true;
        webView.loadUrl(documentReturnUrl);
      }
    }
  }

  private NativeLicensePresentation.Denial planRestriction(String capability) {
    // null means no restriction. Bulk jobs and stale account bindings are never restricted here.
    if (!bulkJobId.isEmpty() || !accountBindingStillCurrent()) return null;
    return NativeLicensePresentation.denied(
        accountOwnerAtCreate,
        accountEpochAtCreate,
        capability,
        System.currentTimeMillis());
  }

  private void updateLicensePresentation() {
    if (scanButton == null || historicalPlanButton == null) return;
    NativeLicenseUi.decorate(
        scanButton,
        planRestriction("scan"),
        scanButton.getText().toString());
    // Applied after decorate, so a running ephemeral capture keeps the scan button disabled.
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
    // Historical restriction applies only on pjn pages. The button is visible only when a denial
    // exists and no scanner is running.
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

  @Override
  protected void onPause() {
    if (findBar != null) findBar.close();
    // Called from both onPause and onStop, so a normal stop runs it twice.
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

  @Override
  public void finish() {
    // && binds tighter than ||, so returnsToCourtImport() alone is enough. Otherwise every clause
    // after it must hold, starting with courtAccountLogin being non-null.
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

  @Override
  protected void onDestroy() {
    if (savedPjnMovementCandidate != null) savedPjnMovementCandidate.retire();
    if (pendingPjnDocumentReturn != null) pendingPjnDocumentReturn.retire();
    cleanupReference();
    PortalBrowserPlugin.cancelMovementPanelDeliveries(this);
    if (courtAccountLogin != null) {
      courtAccountLogin.close();
    }
    // Bumped before the executor shuts down, so any result tagged with an earlier generation no
    // longer matches the current value.
    manualHistoricalRequestGeneration++;
    manualLicenseExecutor.shutdownNow();
    if (findBar != null) findBar.close();
    // A configuration change is not a cancellation, and a job that already completed or emitted a
    // terminal event must not get a second one.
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
    // The registry id is unique per instance, so this removal is unconditional.
    ACTIVE_INSTANCES.remove(activityRegistryId);
    if (bulkJobId.isEmpty() && !sessionId.isEmpty()) {
      // Manual scans keep their results under a session-scoped job; drop it with the activity.
      ScanResultStore.deleteJob(this, "manual-" + sessionId);
    }
    // The WebViews are destroyed only after every scanner and probe is cancelled, and before auth
    // cleanup runs.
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
      // While a scan runs, Ctrl+F is not consumed and falls through to super.
      if (findBar != null && !scannerRunning) {
        findBar.open();
        return true;
      }
    }
    return super.onKeyShortcut(keyCode, event);
  }

  /**
   * Callable from any thread. The token must not be null, because ConcurrentHashMap.get(null)
   * throws. After hopping to the UI thread, the token is checked again so an activity now holding
   * a different token is left running.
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

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (PortalBrowserPlugin.handleMovementPanelActivityResult(
        this,
        requestCode,
        resultCode,
        data)) return;
    // Result code 42 resets every movement flag. Each pending field is then refilled from the
    // result, falling back to its current value.
    if (requestCode == 7104) {
      // The document viewer reports an expired court session with this result code.
      if (resultCode == 42) {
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
          // Source resolution order: the auth_source extra, then the cached session source, then
          // the source derived from the URL.
          pendingMovementSource = supportedSource(extra(
              data,
              "auth_source",
              pendingMovementSource));
          String resultContextId = extra(
              data,
              "movement_context_id",
              documentMovementContextId);
          // extra() already falls back to the current id, so this is empty only when both values
          // are empty. An empty result never overwrites the id.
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
      // In movement-only mode, any other viewer result closes the portal.
      if (movementOnlyMode) {
        documentViewerOpen = false;
        finish();
      }
    }
  }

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
}
