package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
  private static WeakReference<PortalBrowserPlugin> activePlugin = new WeakReference<>(null);
  private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
  /**
   * At most one worker thread, which exits after 10 idle seconds, plus 128 queued tasks; a 130th
   * pending task is rejected by execute, and recordManualPreparationCheckpoint turns that into
   * false.
   */
  private static final ExecutorService PREPARATION_DIAGNOSTIC_EXECUTOR =
    new ThreadPoolExecutor(
      0,
      1,
      10L,
      TimeUnit.SECONDS,
      new ArrayBlockingQueue<>(128)
    );

  /**
   * Identity fields are fixed at creation; preparation and the flags are volatile because the main
   * thread, the diagnostic worker and the notification path all read them.
   */
  private static final class ManualDocumentNotice {
    final String id;
    final String owner;
    final long epoch;
    final String fingerprint;
    final String documentId;
    final ManualPreparationCheckpoint checkpoints;
    volatile ManualPreparationForegroundService.Lease preparation;
    volatile boolean closed;
    volatile boolean endedByCaller;

    ManualDocumentNotice(
      String id,
      String owner,
      long epoch,
      String fingerprint,
      String documentId
    ) {
      this.id = id;
      this.owner = owner;
      this.epoch = epoch;
      this.fingerprint = fingerprint;
      this.documentId = documentId;
      this.checkpoints = new ManualPreparationCheckpoint(
        id,
        owner,
        epoch,
        documentId,
        fingerprint
      );
    }
  }

  /**
   * The Origin is created once per document, so a reservation whose origin is a different object
   * belongs to another document.
   */
  private static final class ManualDocument {
    final ManualScanStartGate.Origin origin = new ManualScanStartGate.Origin();
    ManualDocumentNotice notice;
  }

  private final Object manualDocumentLock = new Object();
  private ManualDocument manualDocument = new ManualDocument();
  /**
   * The handler on the main looper makes onReceiveResult run on the main thread; a missing bundle
   * or payload is queued as "{}".
   */
  private final ResultReceiver eventReceiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
      String payload = resultData != null ? resultData.getString("payload", "{}") : "{}";
      PortalBrowserPlugin.this.queueScanEvent(resultCode, payload);
    }
  };

  /**
   * Entry point for the notification's stop action; returns false when no live plugin is
   * registered or the lease no longer belongs to the current notice.
   */
  static boolean stopPreparationFromNotification(ManualPreparationForegroundService.Lease lease) {
    PortalBrowserPlugin plugin = activePlugin.get();
    if (plugin == null) return false;
    ManualDocument document;
    ManualDocumentNotice notice;
    // Take the document and notice under the lock, but stop outside it, since stopping re-enters
    // the lock through manualNoticeStillCurrent.
    synchronized (plugin.manualDocumentLock) {
      document = plugin.manualDocument;
      notice = document == null ? null : document.notice;
    }
    return plugin.stopAdmittedPreparation(document, notice, lease);
  }

  private boolean stopAdmittedPreparation(
    ManualDocument document,
    ManualDocumentNotice notice,
    ManualPreparationForegroundService.Lease lease
  ) {
    // The lease must be the very object stored on the notice, and the notice must still be the
    // current one for the same account and credential.
    if (notice == null || notice.preparation != lease || !manualNoticeStillCurrent(document, notice)) {
      return false;
    }
    ManualScanStartGate.Reservation start = lease.reservation;
    // Skip once the start was handed off; otherwise only the holder of this lease's token may
    // cancel, and a failed cancel means someone else already stopped or finished it.
    if ((start != null && start.handedOff) || !lease.lifetime.cancel(lease.token)) return false;
    // Reread after cancelling, because a handoff can land between the first check and the cancel;
    // that case still counts as stopped but sends no "canceled" event.
    start = lease.reservation;
    if (start != null && start.handedOff) return true;
    try {
      notifyListeners(
        "manualScanPreparation",
        js(
          new JSONObject()
            .put("phase", "canceled")
            .put("retainedBridgeStop", true)
            .put("ownerBinding", notice.owner)
            .put("accountEpoch", notice.epoch)
            .put("documentId", notice.documentId)
            .put("noticeId", notice.id)
            .put("startRequestId", start == null ? notice.id : start.requestId)
        ),
        false
      );
    } catch (Exception ignored) {
      // Cancellation already happened; the notification is best-effort.
    }
    return true;
  }

  /**
   * Replies run on the main thread and are dropped if manualDocument was replaced before the post
   * runs, so a stale call is then never resolved or rejected.
   */
  private void replyToManualDocument(ManualDocument document, Runnable deliver) {
    MAIN_HANDLER.post(() -> {
      synchronized (manualDocumentLock) {
        if (document == null || manualDocument != document) return;
      }
      deliver.run();
    });
  }

  @PluginMethod
  public void openAppUpdate(PluginCall call) {
    Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      call.reject("Volve a abrir PelbeFen para actualizar.");
      return;
    }
    // startActivity must run on the UI thread; the call resolves only after it returns without
    // throwing.
    activity.runOnUiThread(() -> {
      try {
        Intent intent = new Intent(
          Intent.ACTION_VIEW,
          Uri.parse("https://app-downloads.example/downloads/app-android-latest.apk")
        ).addCategory(Intent.CATEGORY_BROWSABLE);
        activity.startActivity(intent);
        JSObject result = new JSObject();
        result.put("opened", true);
        call.resolve(result);
      } catch (Exception openError) {
        call.reject("No pude abrir la descarga de PelbeFen.", openError);
      }
    });
  }

  @PluginMethod
  public void openPublicPage(PluginCall call) {
    String page = call.getString("page", "");
    // Only pages that PublicAccountPolicy maps to a non-empty initial URL may be opened.
    if (PublicAccountPolicy.initialUrl(page).isEmpty()) {
      call.reject("La pagina de PelbeFen no esta disponible.");
      return;
    }

    Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      call.reject("Volve a abrir PelbeFen para continuar.");
      return;
    }

    Intent intent = new Intent(activity, PublicAccountActivity.class)
      .putExtra("pelbefen_public_page", page)
      .putExtra(
        "pelbefen_public_device_id",
        "register".equals(page) ? call.getString("deviceId", "") : ""
      );
    startActivityForResult(call, intent, "publicPageClosed");
  }

  @ActivityCallback
  private void publicPageClosed(PluginCall call, ActivityResult result) {
    // A null call means the saved plugin call was lost, so there is no one to answer.
    if (call == null) return;

    JSObject response = new JSObject();
    response.put("opened", true);
    response.put("closed", true);
    response.put("page", call.getString("page", ""));

    Intent data = result.getData();
    // Both the requested page and the page the activity reports back must be "register" before any
    // credentials are read.
    if (
      result.getResultCode() == Activity.RESULT_OK &&
      "register".equals(call.getString("page", "")) &&
      data != null &&
      "register".equals(data.getStringExtra("pelbefen_public_page"))
    ) {
      String token = data.getStringExtra("pelbefen_registration_token");
      String userId = data.getStringExtra("pelbefen_registration_user");
      // Token and user are both required; the trial notice is optional and is passed on only when
      // it validates.
      if (token != null && userId != null) {
        JSObject registration = new JSObject().put("token", token).put("userId", userId);
        String trialNotice = data.getStringExtra("pelbefen_registration_trial_notice");
        if (
          trialNotice != null &&
          !trialNotice.isEmpty() &&
          PublicRegistrationHandoff.validTrialNotice(trialNotice)
        ) {
          registration.put("trialNotice", trialNotice);
        }
        response.put("registration", registration);
        // Strip the credentials from the result intent once they have been copied into the
        // response.
        data.removeExtra("pelbefen_registration_token");
        data.removeExtra("pelbefen_registration_user");
        data.removeExtra("pelbefen_registration_trial_notice");
      }
    }
    call.resolve(response);
  }

  @PluginMethod
  public void configureLicensePresentation(PluginCall call) {
    String ownerBinding = call.getString("ownerBinding", "");
    long accountEpoch = call.getLong("accountEpoch", -1L);
    long checkedAt = call.getLong("checkedAt", 0L);
    JSONObject denials = call.getObject("denials", new JSObject());
    // A one-element array lets the lambda hand its result out; it stays false unless the runnable
    // actually runs.
    boolean[] remembered = new boolean[]{false};
    AutoScanManager.runIfSessionBindingCurrent(
      getContext(),
      ownerBinding,
      accountEpoch,
      false,
      () -> remembered[0] = NativeLicensePresentation.remember(
        ownerBinding,
        accountEpoch,
        checkedAt,
        denials,
        System.currentTimeMillis()
      )
    );
    call.resolve(new JSObject().put("remembered", remembered[0]));
  }

  @PluginMethod
  public void open(PluginCall call) {
    String urlString = call.getString("url", "");
    // A PJN reference lookup, outside movement purpose, replaces the caller's URL with the
    // portal's initial URL for the first scope; optString(0) yields "" when there are no scopes.
    boolean pjnReference =
      "pjn".equals(call.getString("source", "")) &&
      PortalImportPjnReference.requiresLookup(call.getData()) &&
      !"movement".equals(call.getString("purpose", ""));
    if (pjnReference) {
      urlString = PortalImportPolicy.initialUrl(
        "pjn",
        PortalImportPjnReference.scopes(call.getData()).optString(0)
      );
    }
    Uri uri = Uri.parse(urlString);
    if (!PortalPolicy.isAllowedHttpUri(uri)) {
      call.reject("El enlace no pertenece a un portal judicial permitido.");
      return;
    }
    AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    if (binding == null) {
      call.reject("La cuenta esta cambiando o no hay una sesion de PelbeFen activa.");
      return;
    }

    String caseId = call.getString("caseId", "");
    String purpose = call.getString("purpose", "portal");
    // Normalize the source; an empty one is derived from the URL the caller passed, before any
    // remembered entry URL replaces it.
    String source = call.getString("source", "").trim().toLowerCase(Locale.ROOT);
    if (source.trim().isEmpty()) source = PortalPolicy.sourceForUri(uri);
    // A login open needs no case, a purpose other than movement and a MEV login URI.
    boolean loginOpen = caseId.trim().isEmpty() && !"movement".equalsIgnoreCase(purpose) && PortalPolicy.isMevLoginUri(uri);
    uri = Uri.parse(CourtSessionManager.preferredPortalEntryUrl(getContext(), source, urlString, loginOpen));
    // Checked again because the remembered entry URL may differ from the one validated above.
    if (!PortalPolicy.isAllowedHttpUri(uri)) {
      call.reject("El acceso judicial recordado ya no es valido.");
      return;
    }
    String sessionId = UUID.randomUUID().toString();
    try {
      // The manual session job is created only for a bound owner; a store failure rejects the
      // open.
      if (!binding.ownerKey.isEmpty()) {
        ScanResultStore.createManualSessionJob(getContext(), "manual-" + sessionId);
      }
    } catch (Exception storeError) {
      call.reject("No pude vincular el navegador con la cuenta activa.", storeError);
      return;
    }

    Intent intent = new Intent(getContext(), PortalActivity.class);
    intent.putExtra("portal_account_owner", binding.ownerKey);
    intent.putExtra("portal_account_epoch", binding.accountEpoch);
    intent.putExtra("portal_url", uri.toString());
    if (pjnReference) {
      intent.putExtra("portal_pjn_reference_json", PortalImportPjnReference.from(call.getData()).toString());
      intent.putExtra("portal_pjn_scopes_json", PortalImportPjnReference.scopes(call.getData()).toString());
    }
    intent.putExtra("portal_title", call.getString("title", "Portal judicial"));
    intent.putExtra("portal_case_id", caseId);
    intent.putExtra("portal_ephemeral_export", call.getBoolean("ephemeralExport", false));
    intent.putExtra("portal_case_number", call.getString("caseNumber", ""));
    intent.putExtra("portal_source", source);
    intent.putExtra("portal_purpose", purpose);
    intent.putExtra(
      "court_account_user_intent",
      CourtAutoLoginOpenIntent.issue(
        binding.ownerKey,
        binding.accountEpoch,
        source
      )
    );
    // Boolean.TRUE.equals keeps a null from getBoolean as false.
    intent.putExtra("portal_allow_historical", Boolean.TRUE.equals(call.getBoolean("allowHistorical", false)));
    intent.putExtra("portal_historical_on_demand", Boolean.TRUE.equals(call.getBoolean("historicalOnDemand", false)));
    intent.putExtra("portal_session_id", sessionId);
    String movementContextId = createMovementContext(call, uri, binding);
    if (!movementContextId.isEmpty()) {
      MovementPanelSessionStore.Session movementSession = MovementPanelSessionStore.get(movementContextId);
      intent.putExtra("portal_movement_context_id", movementContextId);
      intent.putExtra("portal_active_movement_id", movementSession != null ? movementSession.activeIdentity : "");
    }
    intent.putExtra("pelbefen_event_receiver", eventReceiver);
    // Recheck the binding right before launching, since the account may have changed while the
    // intent was built.
    if (
      !AutoScanManager.sessionBindingMatchesSnapshot(
        getContext(),
        binding.ownerKey,
        binding.accountEpoch,
        false
      )
    ) {
      call.reject("La cuenta cambio antes de abrir el portal judicial.");
      return;
    }
    getActivity().startActivity(intent);

    JSObject result = new JSObject();
    result.put("opened", true);
    result.put("sessionId", sessionId);
    call.resolve(result);
  }

  /**
   * Returns "" when there are no movements, no binding, or any step throws.
   */
  private String createMovementContext(PluginCall call, Uri uri, AutoScanManager.SessionBinding binding) {
    try {
      JSONObject context = call.getObject("movementContext", new JSObject());
      JSONArray movements = context.optJSONArray("movements");
      JSONObject movement = call.getObject("movement", new JSObject());
      // A single "movement" stands in for an empty or missing list, as a one-element array.
      if ((movements == null || movements.length() == 0) && movement.length() > 0) {
        movements = new JSONArray().put(movement);
      }
      if (movements == null || movements.length() == 0) return "";

      String title = firstNonEmpty(
        context.optString("caseTitle"),
        context.optString("title"),
        call.getString("caseTitle", ""),
        call.getString("title", ""));
      String source = firstNonEmpty(
        context.optString("source"),
        call.getString("source", ""),
        PortalPolicy.sourceForUri(uri));
      String caseUrl = firstNonEmpty(
        context.optString("caseUrl"),
        context.optString("url"),
        call.getString("caseUrl", ""));
      String activeIdentity = movement.length() > 0 ? MovementPanelView.identity(movement) : "";
      String activeHint = firstNonEmpty(
        context.optString("activeMovementId"),
        context.optString("activeMovementKey"),
        call.getString("movementKey", ""));
      // Without an explicit movement, the hint selects the first entry whose id, key or
      // movementKey matches it.
      if (activeIdentity.isEmpty() && !activeHint.isEmpty()) {
        for (int index = 0; index < movements.length(); index++) {
          JSONObject candidate = movements.optJSONObject(index);
          if (candidate == null) continue;
          if (activeHint.equals(candidate.optString("id"))
              || activeHint.equals(candidate.optString("key"))
              || activeHint.equals(candidate.optString("movementKey"))) {
            activeIdentity = MovementPanelView.identity(candidate);
            break;
          }
        }
      }
      if (binding == null) return "";
      return MovementPanelSessionStore.putBound(
        firstNonEmpty(context.optString("caseId"), call.getString("caseId", "")),
        binding.ownerKey,
        binding.accountEpoch,
        title,
        source,
        caseUrl,
        movements,
        activeIdentity);
    } catch (Exception ignored) {
      return "";
    }
  }

  /**
   * Whitespace-only values are skipped, and the chosen value is returned trimmed.
   */
  private String firstNonEmpty(String... values) {
    for (String value : values) {
      if (value != null && !value.trim().isEmpty()) return value.trim();
    }
    return "";
  }

  @PluginMethod
  public void beginManualScanNotice(PluginCall call) {
    String documentId = "";
    String rejectionStage = "notice-visibility";
    boolean ok = false;
    // Visibility is sampled once, before taking the lock.
    boolean foreground = manualPreparationOriginVisible() && PelbeFenApplication.isAppInForeground();
    ManualDocument document;
    AutoScanManager.SessionBinding expectedBinding;
    String rejection;
    ManualDocumentNotice started;
    long accountEpoch;
    ManualDocumentNotice current;
    synchronized (manualDocumentLock) {
      document = manualDocument;
      expectedBinding = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
      String ownerBinding = call.getString("ownerBinding", "");
      String noticeId = call.getString("noticeId", "");
      current = document == null ? null : document.notice;
      if (!foreground) {
        rejection = "scan_preparation_foreground_denied";
        started = null;
        accountEpoch = -1L;
      } else if (
        document != null &&
        expectedBinding != null &&
        expectedBinding.ownerKey.equals(ownerBinding) &&
        ScanAssistWakePolicy.uuid(noticeId)
      ) {
        String fingerprint = NativeLicenseGate.credentialFingerprint(getContext());
        // Busy only when a different, still-open notice exists for the same owner, epoch and
        // credential; a notice that differs in any of these is replaced instead.
        if (
          current != null &&
          !current.closed &&
          !current.id.equals(noticeId) &&
          current.owner.equals(ownerBinding) &&
          current.epoch == expectedBinding.accountEpoch &&
          current.fingerprint.equals(fingerprint)
        ) {
          // Another live notice of the same account and credential is still open.
          rejection = "scan_manual_busy";
          rejectionStage = "notice-existing";
          started = null;
          accountEpoch = -1L;
        } else {
          documentId = document.origin.documentId;
          accountEpoch = expectedBinding.accountEpoch;
          ok = ManualScanNotice.begin(getContext(), noticeId, ownerBinding, document.origin.documentId);
          // Repeating the same notice id for the same account and credential reuses the existing
          // notice and keeps its lease.
          boolean sameActive =
            current != null &&
            !current.closed &&
            current.id.equals(noticeId) &&
            current.owner.equals(ownerBinding) &&
            current.epoch == expectedBinding.accountEpoch &&
            current.fingerprint.equals(fingerprint);
          started = sameActive
            ? current
            : new ManualDocumentNotice(
              noticeId,
              ownerBinding,
              expectedBinding.accountEpoch,
              fingerprint,
              document.origin.documentId
            );
          document.notice = started;
          rejection = null;
        }
      } else {
        rejection = null;
        started = null;
        accountEpoch = -1L;
      }
    }
    if (rejection != null) {
      IllegalStateException rejected = new ManualScanStartGate.Rejected(rejection, rejectionStage);
      replyToManualDocument(document, () -> rejectManualPreparation(call, rejected, null, expectedBinding));
      return;
    }
    // The replaced notice is ended only after the lock has been released.
    if (started != null && current != started) endDocumentNotice(current);
    if (started != null) {
      try {
        // A foreground preparation starts at most once per notice.
        if (started.preparation == null) {
          started.preparation = ManualPreparationForegroundService.begin(
            getContext(),
            started,
            () -> manualNoticeStillCurrent(document, started),
            () -> endDocumentNotice(started),
            manualPreparationOriginVisible()
          );
        }
        ManualScanNotice.bindForegroundPreparation(
          getContext(),
          started.id,
          started.owner,
          started.documentId,
          started.preparation
        );
        // Blocks until the foreground preparation reports ready, then records the native
        // acknowledgement before replying.
        started.preparation.awaitReady();
        recordNativeManualPreparationAck(document, started);
      } catch (Exception noticeError) {
        // Any failure ends this notice and rejects with the "notice-foreground" stage.
        endDocumentNotice(started);
        replyToManualDocument(document, () -> rejectManualPreparation(call, noticeError, null, expectedBinding, "notice-foreground"));
        return;
      }
    }
    JSObject result = new JSObject();
    result.put("ok", ok);
    result.put("documentId", documentId);
    result.put("accountEpoch", accountEpoch);
    replyToManualDocument(document, () -> call.resolve(result));
  }

  /**
   * Identity is checked under the lock; binding and credential are checked outside it, and an
   * empty fingerprint never counts as current.
   */
  private boolean manualNoticeStillCurrent(
    ManualDocument document,
    ManualDocumentNotice notice
  ) {
    synchronized (manualDocumentLock) {
      if (
        document == null ||
        notice == null ||
        notice.closed ||
        manualDocument != document ||
        document.notice != notice
      ) return false;
    }
    return AutoScanManager.sessionBindingMatchesSnapshot(
      getContext(),
      notice.owner,
      notice.epoch,
      false
    ) && !notice.fingerprint.isEmpty() &&
      notice.fingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()));
  }

  @PluginMethod
  public void manualPreparationCheckpoint(PluginCall call) {
    ManualDocument document;
    ManualDocumentNotice notice;
    synchronized (manualDocumentLock) {
      document = manualDocument;
      notice = document == null ? null : document.notice;
    }
    boolean recorded = recordManualPreparationCheckpoint(
      document,
      notice,
      call.getData(),
      false
    );
    JSObject result = new JSObject();
    result.put("recorded", recorded);
    replyToManualDocument(document, () -> call.resolve(result));
  }

  private void recordNativeManualPreparationAck(
    ManualDocument document,
    ManualDocumentNotice notice
  ) {
    try {
      JSONObject marker = new JSONObject()
        .put("noticeId", notice.id)
        .put("ownerBinding", notice.owner)
        .put("documentId", notice.documentId)
        .put("accountEpoch", notice.epoch)
        .put("stage", "native-ack")
        .put("edge", "end");
      recordManualPreparationCheckpoint(document, notice, marker, true);
    } catch (Exception ignored) {
      // Checkpoint loss is diagnostic only.
    }
  }

  /**
   * Returns true once the event is queued, not when it is stored; the worker drops it if the
   * binding or credential changed in between.
   */
  private boolean recordManualPreparationCheckpoint(
    ManualDocument document,
    ManualDocumentNotice notice,
    JSONObject checkpointData,
    boolean nativeAcknowledgement
  ) {
    try {
      Context applicationContext = getContext().getApplicationContext();
      JSONObject event;
      AutoScanManager.SessionBinding binding;
      synchronized (manualDocumentLock) {
        if (
          document == null ||
          notice == null ||
          notice.closed ||
          manualDocument != document ||
          document.notice != notice ||
          !AutoScanManager.sessionBindingMatchesSnapshot(
            applicationContext,
            notice.owner,
            notice.epoch,
            false
          )
        ) return false;
        ManualPreparationForegroundService.Lease lease = notice.preparation;
        long now = SystemClock.elapsedRealtime();
        // Checkpoints count only while this notice owns the lease and the lease's diagnostic
        // window is open at the current elapsed time.
        if (
          lease == null ||
          lease.authority != notice ||
          !lease.diagnosticActive(now)
        ) return false;
        event = notice.checkpoints.capture(
          checkpointData,
          NativeLicenseGate.credentialFingerprint(applicationContext),
          lease.acknowledgementElapsed(),
          now,
          PelbeFenApplication.isAppInForeground(),
          nativeAcknowledgement
        );
        // A null capture records nothing and reports false.
        if (event == null) return false;
        binding = new AutoScanManager.SessionBinding(notice.owner, notice.epoch);
      }
      // Capture the credential fingerprint now so that the queued write can detect a later
      // credential change.
      String revision = notice.fingerprint;
      PREPARATION_DIAGNOSTIC_EXECUTOR.execute(() -> {
        try {
          AutoScanManager.runIfSessionBindingCurrent(
            applicationContext,
            binding.ownerKey,
            binding.accountEpoch,
            false,
            () -> {
              if (!revision.equals(NativeLicenseGate.credentialFingerprint(applicationContext))) return false;
              try {
                JSONObject current = AndroidDiagnosticRingBuffer.append(
                  null,
                  event,
                  System.currentTimeMillis()
                );
                Log.i("PelbeFenManualPrep", current.getJSONArray("events").getJSONObject(0).toString());
              } catch (Exception ignored) {
                // Logging failure is non-fatal.
              }
              AndroidDiagnosticStore.append(
                applicationContext,
                event,
                binding
              );
              return true;
            }
          );
        } catch (Exception ignored) {
          // Diagnostics are best-effort.
        }
      });
      return true;
    } catch (Exception ignored) {
      return false;
    }
  }

  private ManualPreparationForegroundService.Lease adoptManualPreparation(
    ManualDocument document,
    ManualDocumentNotice notice,
    ManualScanStartGate.Reservation activating,
    String noticeId
  ) {
    // Adoption requires the same current notice, an existing lease and a reservation from the same
    // document origin, owner, epoch and credential; anything else counts as superseded.
    if (
      !manualNoticeStillCurrent(document, notice) ||
      !notice.id.equals(noticeId) ||
      notice.preparation == null ||
      activating.origin != document.origin ||
      !activating.owner.equals(notice.owner) ||
      activating.epoch != notice.epoch ||
      !activating.fingerprint.equals(notice.fingerprint)
    ) throw new IllegalStateException("scan_preparation_foreground_superseded");
    return ManualPreparationForegroundService.adopt(
      getContext(),
      notice,
      activating
    );
  }

}
