package ar.com.pelbefen.app;

import android.app.Activity;
import android.os.SystemClock;
import android.util.Log;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {
  /**
   * Each lane has its own single-thread executor, so calls in one lane run in arrival order and a
   * slow lane never blocks another. They are static, so every plugin instance shares the same
   * lanes.
   */
  private static final ExecutorService ACCOUNT_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService SCAN_CONTROL_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService SCAN_STATE_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService ACCOUNT_STOP_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService ACCOUNT_HOLD_EXECUTOR = Executors.newSingleThreadExecutor();
  private static final ExecutorService AUTO_STARTUP_EXECUTOR = Executors.newSingleThreadExecutor();
  private final AccountSwitchLifetime accountSwitchHold = new AccountSwitchLifetime();

  @PluginMethod
  public void beginAccountSwitchHold(PluginCall call) {
    String requestId = call.getString("requestId", "");
    Activity activity = getActivity();
    // A hold may only start while the activity is alive, focused and the app is in the foreground;
    // otherwise the call is rejected before any state changes.
    if (activity == null || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()
        || !PelbeFenApplication.isAppInForeground()) {
      call.reject("Abrí PelbeFen para comenzar el cambio de cuenta.");
      return;
    }
    // A false result from begin means this requestId cannot start now, so nothing is acquired and
    // there is nothing to release.
    if (!accountSwitchHold.begin(requestId, SystemClock.elapsedRealtime())) {
      call.reject("El cambio de cuenta ya terminó o sigue en curso.");
      return;
    }
    final AccountSwitchForegroundService.Lease lease;
    try {
      lease = AccountSwitchForegroundService.begin(getContext(), getBridge(), requestId, accountSwitchHold, true);
    } catch (RuntimeException error) {
      // The hold was taken just above, so it must be released here when the foreground service
      // fails to start. Otherwise it would stay held with no lease.
      accountSwitchHold.release(requestId, SystemClock.elapsedRealtime());
      call.reject("No pude proteger el cambio de cuenta. Volvé a abrir PelbeFen e intentá nuevamente.");
      return;
    }
    // awaitReady blocks, so it runs off the bridge thread. If it fails, the lease is closed so the
    // service does not outlive a rejected call.
    ACCOUNT_HOLD_EXECUTOR.execute(() -> {
      try {
        lease.awaitReady();
        JSObject result = new JSObject();
        result.put("held", true);
        result.put("requestId", requestId);
        call.resolve(result);
      } catch (Exception error) {
        lease.close();
        call.reject("No pude proteger el cambio de cuenta. Volvé a abrir PelbeFen e intentá nuevamente.");
      }
    });
  }

  @PluginMethod
  public void endAccountSwitchHold(PluginCall call) {
    String requestId = call.getString("requestId", "");
    // Both the hold and the service are released for this requestId, and the call always resolves.
    accountSwitchHold.release(requestId, SystemClock.elapsedRealtime());
    AccountSwitchForegroundService.release(getBridge(), requestId);
    call.resolve();
  }

  @PluginMethod
  public void accountSwitchCheckpoint(PluginCall call) {
    // This method never rejects. Any failure, or a null frame, just reports recorded=false.
    boolean recorded = false;
    try {
      AccountSwitchCheckpointLedger.Frame frame = AccountSwitchForegroundService.checkpoint(
        getBridge(),
        call.getString("requestId", ""),
        call.getString("stage", ""),
        call.getString("edge", ""),
        call.getInt("sequence", 0),
        call.getData().optDouble("jsElapsedMs", Double.NaN));
      if (frame != null) {
        Log.i("PelbeFenAccountSwitch", new JSONObject()
          .put("component", "app")
          .put("code", "account_switch_checkpoint")
          .put("stage", frame.stage)
          .put("edge", frame.edge)
          .put("sequence", frame.sequence)
          .put("jsElapsedMs", frame.jsElapsedMs)
          .put("nativeElapsedMs", frame.nativeElapsedMs)
          .put("durationMs", frame.durationMs)
          .put("foreground", PelbeFenApplication.isAppInForeground())
          .toString());
        recorded = true;
      }
    } catch (Exception ignored) {
    }
    JSObject result = new JSObject();
    result.put("recorded", recorded);
    call.resolve(result);
  }

  @PluginMethod
  public void beginAccountSwitchStop(PluginCall call) {
    final AccountSwitchLocalStop.Ticket ticket;
    try {
      // The request is reserved synchronously, so stop reservations follow call order. Only the
      // actual stop waits on ACCOUNT_STOP_EXECUTOR.
      JSONObject request = new JSONObject(call.getData().toString());
      ticket = AccountSwitchLocalStop.reserve(
        getContext(),
        request,
        SecureStorePlugin.captureExportCredential(getContext()));
    } catch (Exception error) {
      // A SecurityException maps to scan_owner_mismatch; every other failure at reservation maps
      // to superseded.
      call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_stop_superseded");
      return;
    }
    ACCOUNT_STOP_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AccountSwitchLocalStop.stop(ticket)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_stop_pending");
      }
    });
  }

  @PluginMethod
  public void releaseAccountSwitchStop(PluginCall call) {
    try {
      JSONObject request = new JSONObject(call.getData().toString());
      call.resolve(js(AccountSwitchLocalStop.release(request)));
    } catch (Exception error) {
      call.reject("account_switch_stop_invalid");
    }
  }

  @PluginMethod
  public void getAccountSwitchDrainState(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    try {
      request = new JSONObject(call.getData().toString());
      // The request copy and the credential witness are taken on the calling thread, before the
      // work is queued.
      witness = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoScanManager.getAccountSwitchDrainState(getContext(), request, witness)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_state_unavailable");
      }
    });
  }

  @PluginMethod
  public void drainAccountSwitchMetadata(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    final long drainDeadlineElapsedMs;
    try {
      request = new JSONObject(call.getData().toString());
      witness = SecureStorePlugin.captureExportCredential(getContext());
      long now = SystemClock.elapsedRealtime();
      // The timeout is clamped to 1..60000 ms. A missing value gives 60000, 0 gives 1 and 120000
      // gives 60000. The deadline is fixed now, so time spent queued behind SCAN_STATE_EXECUTOR
      // counts against it.
      long timeoutMs = Math.max(1L, Math.min(60_000L, request.optLong("timeoutMs", 60_000L)));
      drainDeadlineElapsedMs = now + timeoutMs;
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoScanManager.drainAccountSwitchMetadata(
          getContext(),
          request,
          witness,
          drainDeadlineElapsedMs)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_metadata_pending");
      }
    });
  }

  @PluginMethod
  public void getAccountSwitchArchiveState(PluginCall call) {
    final JSONObject request;
    final ExportCredentialWitness.Value witness;
    try {
      request = new JSONObject(call.getData().toString());
      witness = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("scan_owner_mismatch");
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AccountSwitchPendingArchive.retirementState(getContext(), request, witness)));
      } catch (Exception error) {
        call.reject(error instanceof SecurityException ? "scan_owner_mismatch" : "account_switch_archive_unavailable");
      }
    });
  }

  @PluginMethod
  public void prepareAccountSwitch(PluginCall call) {
    final JSONObject binding;
    final ExportCredentialWitness.Value exportCredential;
    try {
      binding = new JSONObject(call.getData().toString());
      // La credencial se captura antes de pasar al hilo de trabajo.
      exportCredential = SecureStorePlugin.captureExportCredential(getContext());
    } catch (Exception error) {
      call.reject("La cuenta de origen no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoScanManager.prepareAccountSwitch(getContext(), binding, exportCredential)));
      } catch (Exception error) {
        // The manager's own exception message is passed to JS when it has one.
        call.reject(error.getMessage() == null ? "No pude preparar el cambio de cuenta." : error.getMessage(), error);
      }
    });
  }

  @PluginMethod
  public void autoStartup(PluginCall call) {
    final JSONObject input;
    try {
      input = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("No pude preparar Auto.", error);
      return;
    }
    AUTO_STARTUP_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(AutoStartupManager.phase(getContext(), input)));
      } catch (Exception error) {
        call.reject("No pude preparar Auto; se reintentará al recuperar conexión.", error);
      }
    });
  }

  @PluginMethod
  public void configureScanCoordinationCatalog(PluginCall call) {
    final JSONObject request;
    try {
      request = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("La biblioteca recibida no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(js(ScanCoordinationCatalog.update(getContext(), request)));
      } catch (Exception error) {
        call.reject(
            error.getMessage() == null ? "No pude preparar la biblioteca para coordinar escaneos." : error.getMessage(),
            error);
      }
    });
  }

  @PluginMethod
  public void configureScanCoordinationPreference(PluginCall call) {
    final JSONObject request;
    try {
      request = new JSONObject(call.getData().toString());
    } catch (Exception error) {
      call.reject("La preferencia de escaneo recibida no es valida.", error);
      return;
    }
    ACCOUNT_EXECUTOR.execute(() -> {
      try {
        call.resolve(
            js(AutoScanManager.configureCoordinationPreference(getContext(), request)));
      } catch (Exception error) {
        call.reject(
            error.getMessage() == null ? "No pude guardar el modo de escaneo." : error.getMessage(),
            error);
      }
    });
  }

  /**
   * Entrega el estado compartido de coordinación al Promise del bridge, leído fuera del
   * hilo principal.
   */
  @PluginMethod
  public void getScanCoordinationState(PluginCall call) {
    // The session is snapshotted on the calling thread. Every later check compares against this
    // owner and epoch.
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    if (session == null) {
      call.reject("scan_owner_mismatch");
      return;
    }
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    boolean pulseOnly = call.getBoolean("pulseOnly", false);
    // Manual-assist polling applies only when it is requested, ownerBinding matches the active
    // session and an own activity is in the foreground.
    boolean manualAssistPolling = call.getBoolean("manualAssistPolling", false)
      && session.ownerKey.equals(call.getString("ownerBinding", ""))
      && foregroundOriginActivity() != null;
    // The fingerprint is kept so the worker can reject if the license credential changed while the
    // call was queued.
    String manualAssistCredential = credentialFingerprint;
    if (manualAssistPolling) {
      // La asistencia manual solo se marca con la sesión activa y la Activity propia visible.
      ScanManualAssistReadiness.polling(
          session.ownerKey, session.accountEpoch, manualAssistCredential, true, SystemClock.elapsedRealtime());
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        JSONObject state;
        try {
          if (manualAssistPolling) {
            // The session and credential are checked again on the worker before anything is
            // announced.
            if (!AutoScanManager.sessionBindingMatchesSnapshot(
                getContext(), session.ownerKey, session.accountEpoch, false)
                || !manualAssistCredential.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
              call.reject("scan_owner_mismatch");
              return;
            }
            ScanCoordinationManager.announceManualAssistPolling(getContext());
          }
          // The cheaper pulse is tried only when pulseOnly and manual-assist polling are both set.
          state = pulseOnly && manualAssistPolling
            ? ScanCoordinationManager.cooperationPulse(getContext())
            : null;
          // The pulse is returned only when it has no active_run_id; otherwise the full state is
          // read.
          if (state != null && state.optString("active_run_id").isEmpty()) {
            // Sin run activa alcanza con el pulso; con run activa se pide el estado completo.
            state.put("pulse_only", true);
          } else {
            state = ScanCoordinationManager.state(getContext());
          }
        } catch (ScanCoordinationManager.StateUnavailableException unavailable) {
          // Si el estado no está disponible se devuelve la carga que acompaña al error.
          state = unavailable.payload;
        }
        // This check runs after the read, so a state taken while the session or credential changed
        // is never resolved.
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)
            || !manualAssistCredential.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          call.reject("scan_owner_mismatch");
          return;
        }
        // pending_controls is also added to the payload that comes with StateUnavailableException.
        state.put("pending_controls", ScanControlOutbox.publicPending(getContext()));
        // A missing ok counts as true, so the pickup is skipped only on an explicit ok=false.
        if (manualAssistPolling && state.optBoolean("ok", true)) {
          ScanCoordinationManager.pickupObservedManual(getContext(), state);
        }
        call.resolve(js(state));
      } catch (Exception error) {
        call.reject("No pude consultar el estado compartido.");
      }
    });
  }

  /**
   * Cierra solo la asistencia observada iniciada por este ownership.
   */
  @PluginMethod
  public void stopManualAssistPolling(PluginCall call) {
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    // A mismatched or absent session resolves quietly instead of rejecting, since there is nothing
    // of this owner to stop.
    if (session == null || !session.ownerKey.equals(call.getString("ownerBinding", ""))) {
      call.resolve();
      return;
    }
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    // A false result means this owner had no polling to close, so nothing is announced.
    if (!ScanManualAssistReadiness.polling(
        session.ownerKey, session.accountEpoch, credentialFingerprint, false, SystemClock.elapsedRealtime())) {
      call.resolve();
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        if (AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)
            && credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          ScanCoordinationManager.announceManualAssistPolling(getContext());
        }
      } catch (Exception ignored) {
      }
    });
    call.resolve();
  }

  /**
   * Guarda en el outbox una orden de control sobre la run y la entrega en segundo plano.
   */
  @PluginMethod
  public void controlScanCoordinationRun(PluginCall call) {
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String runId = call.getString("runId", "");
    String command = call.getString("command", "");
    // Only pause, resume, cancel and skip are accepted.
    if (session == null
        || !("pause".equals(command)
            || "resume".equals(command)
            || "cancel".equals(command)
            || "skip".equals(command))) {
      call.reject("No pude identificar la orden o la cuenta del escaneo.");
      return;
    }
    final JSONObject prepared;
    try {
      JSONObject request = new JSONObject();
      request.put("command", command);
      request.put("intent_reason", "user_control");
      // baseCommandSeq is required. A missing value defaults to -1 and is rejected like any
      // negative value.
      long baseSequence = call.getData().optLong("baseCommandSeq", -1L);
      if (baseSequence < 0L) {
        throw new IllegalArgumentException("scan_command_base_required");
      }
      request.put("base_command_seq", baseSequence);
      if ("skip".equals(command)) {
        request.put("source", ScanCoordinationPolicy.source(call.getString("source", "")));
        // A negative ordinal is stored as 0.
        request.put("ordinal", Math.max(0, call.getInt("ordinal", 0)));
        request.put("case_ref", ScanCoordinationPolicy.caseRef(call.getString("caseRef", "")));
      }
      // Any exception from here until the enqueue rejects the call, and nothing is persisted.
      ScanCoordinationClient.controlRunRequest(runId, request);
      // La orden solo se persiste mientras la sesión sigue vigente.
      if (!AutoScanManager.sessionBindingMatchesSnapshot(
          getContext(), session.ownerKey, session.accountEpoch, false)) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // The order is persisted to the outbox before it is applied locally or delivered, so a
      // failed delivery still leaves it pending.
      prepared = ScanControlOutbox.prepare(getContext(), runId, request, session);
      ScanControlOutbox.enqueue(getContext(), prepared);
    } catch (Exception error) {
      call.reject("No pude guardar la orden. Si hay otra pendiente, espera su confirmacion.");
      return;
    }
    // The local control runs only after the enqueue succeeded.
    ScanCoordinationRuntime.localControl(getContext(), runId, command);
    SCAN_CONTROL_EXECUTOR.execute(() -> {
      try {
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        ScanCoordinationClient.Response response = ScanControlOutbox.deliver(getContext(), prepared);
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        // A null response leaves the outcome unknown, so the caller is told to reconcile.
        if (response == null) {
          call.resolve(js(new JSONObject().put("ok", false).put("reconcile_needed", true)));
          return;
        }
        response.payload.put("status", response.status);
        response.payload.put("ok", response.isSuccessful());
        // A non-terminal status means the order is still in flight and is marked pending.
        if (!ScanControlOutbox.terminalResponse(response.status)) {
          response.payload.put("pending", true);
        }
        call.resolve(js(response.payload));
      } catch (Exception error) {
        // A failure after the session changed is reported as an owner mismatch. Otherwise the
        // order stays queued and the call resolves as pending.
        if (!AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), session.ownerKey, session.accountEpoch, false)) {
          call.reject("scan_owner_mismatch");
          return;
        }
        // La orden sigue en el outbox; se informa como pendiente.
        JSObject pending = new JSObject();
        pending.put("ok", false);
        pending.put("pending", true);
        call.resolve(pending);
      }
    });
  }

  @PluginMethod
  public void getScanCoordinationContexts(PluginCall call) {
    String jobId = call.getString("jobId", "");
    // Each call schedules the commit worker. contexts is always an empty array.
    ScanCloudCommitWorker.enqueue(getContext());
    JSObject result = new JSObject();
    result.put("jobId", jobId);
    result.put("contexts", new JSArray());
    result.put("nativeCommit", ScanResultStore.usesNativeCloudCommit(getContext(), jobId));
    call.resolve(result);
  }

  /** Devuelve el estado de commit en la nube si pertenece a la sesión activa. */
  @PluginMethod
  public void getScanCloudCommitState(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    JSONObject state = ScanResultStore.cloudCommitState(getContext());
    // An empty ownerBinding is rejected. The epoch comes from the stored state, defaulting to -1
    // when it is absent.
    if (ownerKey.isEmpty() || !ownerKey.equals(state.optString("ownerBinding", ""))
        || !AutoScanManager.sessionBindingMatchesSnapshot(
            getContext(), ownerKey, state.optLong("accountEpoch", -1), false)) {
      call.reject("scan_owner_mismatch");
      return;
    }
    call.resolve(js(state));
  }

  /** Reconcilia las recuperaciones en la nube pendientes de la sesión activa. */
  @PluginMethod
  public void reconcileScanCloudCommits(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    long ownerEpoch = call.getData().optLong("accountEpoch", -1);
    String trigger = call.getString("trigger", "sync");
    AutoScanManager.SessionBinding session = AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String credentialFingerprint = NativeLicenseGate.credentialFingerprint(getContext());
    // Only the sync and manual-sync triggers are accepted, and owner and epoch must both match the
    // snapshot.
    if (session == null || ownerKey.isEmpty() || !ownerKey.equals(session.ownerKey)
        || ownerEpoch != session.accountEpoch
        || !("sync".equals(trigger) || "manual-sync".equals(trigger))) {
      call.reject("scan_owner_mismatch");
      return;
    }
    SCAN_STATE_EXECUTOR.execute(() -> {
      try {
        JSONObject recovery = ScanResultStore.reconcileCloudRecovery(
            getContext(), session, credentialFingerprint, "manual-sync".equals(trigger), false,
            new ScanCloudWifiTransport(getContext()).eligible());
        // The IOException message is what the catch maps to scan_owner_mismatch. Any other message
        // becomes scan_recovery_unavailable.
        if (!AutoScanManager.sessionBindingMatchesSnapshot(getContext(), ownerKey, ownerEpoch, false)
            || !credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          throw new IOException("scan_owner_mismatch");
        }
        ScanCloudCommitWorker.enqueue(getContext());
        JSONObject state = ScanResultStore.cloudCommitState(getContext());
        // The committed state must still belong to this owner, epoch and credential before it is
        // returned.
        if (!ownerKey.equals(state.optString("ownerBinding", ""))
            || ownerEpoch != state.optLong("accountEpoch", -1)
            || !credentialFingerprint.equals(NativeLicenseGate.credentialFingerprint(getContext()))) {
          throw new IOException("scan_owner_mismatch");
        }
        state.put("queuedJobs", recovery.optInt("queuedJobs", 0))
            .put("deferredJobs", recovery.optInt("deferredJobs", 0));
        call.resolve(js(state));
      } catch (Exception error) {
        call.reject(!"scan_owner_mismatch".equals(error.getMessage())
            ? "scan_recovery_unavailable" : "scan_owner_mismatch");
      }
    });
  }

  /** Solicita recuperar en la nube un resultado de la sesión activa. */
  @PluginMethod
  public void retryScanCloudCommit(PluginCall call) {
    String ownerKey = call.getString("ownerBinding", "");
    long ownerEpoch = call.getData().optLong("accountEpoch", -1);
    String jobId = call.getString("jobId", "");
    String localRunId = call.getString("runId", "");
    long revision = call.getData().optLong("revision", -1);
    try {
      // A missing owner, epoch or revision becomes negative or empty and is rejected as an owner
      // mismatch.
      if (ownerKey.isEmpty() || ownerEpoch < 0 || revision < 0) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // The lambda cannot throw checked exceptions, so its failure is carried out through this
      // reference.
      AtomicReference<Exception> failure = new AtomicReference<>();
      boolean requested = AutoScanManager.runIfSessionBindingCurrent(
          getContext(), ownerKey, ownerEpoch, false, () -> {
            try {
              ScanResultStore.requestCloudRecovery(
                  getContext(), jobId, localRunId, revision);
              return true;
            } catch (Exception error) {
              failure.set(error);
              return false;
            }
          });
      if (!requested) {
        // requested=false with no stored failure means the session binding was not current.
        throw failure.get() == null ? new IllegalStateException("scan_owner_mismatch") : failure.get();
      }
      ScanCloudCommitWorker.enqueue(getContext());
      JSONObject state = ScanResultStore.cloudCommitState(getContext());
      if (!ownerKey.equals(state.optString("ownerBinding", ""))
          || ownerEpoch != state.optLong("accountEpoch", -1)) {
        throw new IllegalStateException("scan_owner_mismatch");
      }
      // Unlike reconcile, this runs on the calling thread, and the state is emitted to listeners
      // before the call resolves.
      emitScanCloudCommitState(state);
      call.resolve(js(state));
    } catch (Exception error) {
      call.reject(!"scan_owner_mismatch".equals(error.getMessage())
          ? "scan_recovery_unavailable" : "scan_owner_mismatch");
    }
  }

  @PluginMethod
  public void getPendingScanCoordinationContexts(PluginCall call) {
    ScanCloudCommitWorker.enqueue(getContext());
    // This always returns an empty job list with nativeCommit=true after scheduling the worker.
    call.resolve(new JSObject().put("jobs", new JSArray()).put("nativeCommit", true));
  }

}
