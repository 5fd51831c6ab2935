package ar.com.pelbefen.app;

import android.app.Activity;
import android.view.View;
import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "PortalBrowser")
public class PortalBrowserPlugin extends Plugin {

  /** Single thread, so scan preparations run one at a time. */
  private static final ExecutorService SCAN_PREPARATION_EXECUTOR =
      Executors.newSingleThreadExecutor();

  /**
   * A notice bound to one owner, epoch and document. The volatile fields are written and read from
   * different threads.
   */
  private static final class ManualDocumentNotice {
    final String id;
    final String owner;
    final long epoch;
    final String fingerprint;
    final String documentId;
    final ManualPreparationCheckpoint checkpoints;
    volatile boolean endedByCaller;
    volatile boolean closed;
    volatile ManualPreparationForegroundService.Lease preparation;

    ManualDocumentNotice(String id, String owner, long epoch, String fingerprint, String documentId) {
      this.id = id;
      this.owner = owner;
      this.epoch = epoch;
      this.fingerprint = fingerprint;
      this.documentId = documentId;
      this.checkpoints = new ManualPreparationCheckpoint(
          id, owner, epoch, documentId, fingerprint);
    }
  }

  /**
   * Pairs the start-gate origin token with the notice shown for it. The reference is read under
   * `manualDocumentLock`.
   */
  private static final class ManualDocument {
    final ManualScanStartGate.Origin origin = new ManualScanStartGate.Origin();
    ManualDocumentNotice notice;
  }

  private final Object manualDocumentLock = new Object();
  private ManualDocument manualDocument = new ManualDocument();

  @PluginMethod
  public void endManualScanNotice(PluginCall call) {
    ManualDocument origin;
    ManualDocumentNotice current;
    // Only the reference is read under the lock. Later checks use this snapshot even if the
    // document is replaced meanwhile.
    synchronized (manualDocumentLock) {
      origin = manualDocument;
      if (origin == null || !ManualScanStartGate.matchesDocumentToken(
          origin.origin,
          call.getString("documentId", ""))) {
        return;
      }
      current = origin.notice;
    }
    long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
    AutoScanManager.SessionBinding caller =
        AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    // The epoch is checked against both the live session and the notice. A notice from an older
    // account epoch is therefore never ended, even by the same owner.
    if (caller != null && ManualScanStartGate.matchesCallerEpoch(requestEpoch, caller.accountEpoch)
        && current != null
        && ManualScanStartGate.matchesCallerEpoch(requestEpoch, current.epoch)
        && caller.ownerKey.equals(current.owner)
        && current.id.equals(call.getString("noticeId", ""))
        && current.owner.equals(call.getString("ownerBinding", ""))) {
      current.endedByCaller = true;
      endDocumentNotice(current);
    }
    // A reply is sent whenever the document token matched, whether or not the notice ended.
    replyToManualDocument(origin, call::resolve);
  }

  @PluginMethod
  public void startBulkScan(PluginCall call) {
    JSArray arr = call.getArray("cases");
    String casesJson = arr == null ? "[]" : arr.toString();
    String retryParentRunId = call.getString("retryParentRunId", "");
    JSONArray retrySources = call.getArray("retrySources", new JSArray());
    boolean retry = !retryParentRunId.isEmpty();
    // This is true only when "silent" is true. The value is returned as "silent" in the start
    // reply.
    boolean allowInteractive = !retry && Boolean.TRUE.equals(call.getBoolean("silent", false));
    boolean interactive = retry || !Boolean.FALSE.equals(call.getBoolean("interactiveLogin", true));
    // `&&` binds tighter than `||`, so a retry always coordinates, even when manual coordination
    // is off. Otherwise both the request flag and the setting must be true.
    boolean coordinate = retry || Boolean.TRUE.equals(call.getBoolean("coordinateAcrossDevices", false))
        && AutoScanManager.manualCoordinationEnabledSnapshot(getContext());
    String purpose = retry ? "library-update" : call.getString("purpose", "library-update");
    // Manual priority is only for non-retry, non-silent, interactive library updates that ask for
    // it.
    boolean manualPriority = !retry && !allowInteractive && interactive
        && "library-update".equals(purpose)
        && Boolean.TRUE.equals(call.getBoolean("manualPriority", false));
    AutoScanManager.SessionBinding binding =
        AutoScanManager.activeSessionBindingSnapshot(getContext(), false);
    String noticeId = call.getString("noticeId", "");
    String startRequestId = call.getString("startRequestId", "");

    ManualPreparationForegroundService.Lease preparation = null;
    ManualScanStartGate.Reservation reservation = null;
    ManualDocument origin;
    ManualDocumentNotice notice;
    synchronized (manualDocumentLock) {
      origin = manualDocument;
      notice = origin == null ? null : origin.notice;
    }
    String receivedDocumentId = call.getString("documentId", "");
    long requestEpoch = ManualCooperationChoice.requestEpoch(call.getData());
    boolean appInitiatedManual = !allowInteractive && interactive && "library-update".equals(purpose);
    // A request that is not bound to the current document is ignored.
    if (origin == null || !(!appInitiatedManual && receivedDocumentId.isEmpty()
        || ManualScanStartGate.matchesDocumentToken(origin.origin, receivedDocumentId))) {
      return;
    }
    try {
      // Requests bound to a document need a live session in the same account epoch.
      if (appInitiatedManual || !receivedDocumentId.isEmpty()) {
        if (binding == null) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
        if (!ManualScanStartGate.matchesCallerEpoch(requestEpoch, binding.accountEpoch)) {
          throw new IllegalStateException("scan_owner_mismatch");
        }
      }
      // This runs for every accepted request. Without a session, the owner is compared with "".
      ManualScanStartGate.requireCallerOwner(
          startRequestId,
          call.getString("ownerBinding", ""),
          binding == null ? "" : binding.ownerKey);
      // An empty start request id gets a random UUID. From here on, only `reservation.requestId`
      // is used.
      reservation = ManualScanManager.reserveStart(
          getContext(),
          binding,
          startRequestId == null || startRequestId.isEmpty()
              ? UUID.randomUUID().toString()
              : startRequestId,
          origin.origin);
      ManualScanNotice.bindPreparation(
          getContext(),
          noticeId,
          reservation.requestId,
          reservation.owner,
          origin.origin.documentId);
    } catch (Exception error) {
      AutoScanManager.SessionBinding rejectedBinding = binding;
      replyToManualDocument(origin, () ->
          rejectManualPreparation(call, error, null, rejectedBinding));
      return;
    }
    // If adoption fails, the preflight is closed only when the cancel succeeded. The notice is
    // ended only if it is the one the caller named.
    if (appInitiatedManual) {
      try {
        preparation = adoptManualPreparation(origin, notice, reservation, noticeId);
      } catch (RuntimeException error) {
        if (ManualScanManager.cancelPreparation(reservation)) {
          ManualScanManager.closeAbandonedPreflight(reservation);
        }
        if (notice != null && notice.id.equals(noticeId)) {
          endDocumentNotice(notice);
        }
        AutoScanManager.SessionBinding rejectedBinding = binding;
        replyToManualDocument(origin, () ->
            rejectManualPreparation(call, error, null, rejectedBinding));
        return;
      }
    }
    // These are effectively final copies so the executor lambda can capture them.
    ManualScanStartGate.Reservation manualReservation = reservation;
    ManualPreparationForegroundService.Lease manualPreparation = preparation;
    ManualDocument owner = origin;
    AutoScanManager.SessionBinding preparationBinding = binding;
    boolean acquireManualPriority = manualPriority;
    try {
      SCAN_PREPARATION_EXECUTOR.execute(() -> {
        final class Start implements ManualScanStartGate.Start<
            ScanCoordinationManager.Preparation,
            JSObject> {
          ScanCoordinationManager.Preparation coordination;
          ManualScanPreflight preflight;
          JSONObject retryParent;
          JSONArray requestedCases;
          JSONObject verifiedSources;
          boolean releaseClaimedPreparation;
          String preparedJobId = "";
          ScanCoordinationManager.ManualPreparationBinding coordinationBinding;

          @Override
          public void validate() {
            ManualScanManager.validateStart(getContext(), manualReservation);
          }

          @Override
          public ScanCoordinationManager.Preparation prepare() throws Exception {
            if (manualPreparation != null) {
              manualPreparation.awaitReady();
            }
            requestedCases = new JSONArray(casesJson);
            // Only coordinated, non-retry library updates are narrowed to shared batch cases. An
            // empty result rejects the start.
            if (coordinate && !retry && "library-update".equals(purpose)) {
              requestedCases = ScanCoordinationCatalog.sharedBatchCases(requestedCases);
              if (requestedCases.length() == 0) {
                throw new IllegalArgumentException("No hay expedientes válidos para actualizar.");
              }
            }
            // A retry always sets `coordinate`, so this binding is always captured before
            // `exactRun` needs it. It stays null only for uncoordinated starts without priority.
            if (coordinate || acquireManualPriority) {
              coordinationBinding = ManualScanManager.captureCoordinationBinding(
                  getContext(), manualReservation);
            }
            if (retry) {
              retryParent = ScanCoordinationManager.exactRun(
                  getContext(), retryParentRunId, coordinationBinding);
              requestedCases = ScanPortalRetry.selectedSources(
                  retryParent, ScanCoordinationManager.catalog(getContext()), retrySources);
            }
            boolean foregroundPreflight = ManualScanPreflightPolicy.applies(
                coordinate, allowInteractive, interactive, purpose);
            if (foregroundPreflight || acquireManualPriority) {
              // The priority id is set before the preflight is reserved, so the reservation
              // carries it.
              if (acquireManualPriority) {
                manualReservation.manualPriorityId = manualReservation.requestId;
              }
              preflight = ManualScanPreflight.reserve(getContext(), manualReservation);
            }
            // The preflight is non-null here, because the reserve branch above also runs when
            // priority is acquired.
            if (acquireManualPriority) {
              ScanCoordinationManager.acquireManualPriority(
                  getContext(), coordinationBinding, manualReservation);
              // The reservation is re-checked after each blocking step, since the start may have
              // been superseded meanwhile.
              validate();
              preflight.awaitScanner();
            }
            if (foregroundPreflight) {
              verifiedSources = preflight.run(requestedCases, coordinationBinding);
              validate();
            }
            coordination = retry
                ? ScanCoordinationManager.preparePortalRetry(
                    getContext(), retryParent, requestedCases, retrySources,
                    manualReservation.requestId, coordinationBinding, verifiedSources)
                : coordinate
                    ? ScanCoordinationManager.prepareManual(
                        getContext(), requestedCases, coordinationBinding, verifiedSources)
                    : null;
            releaseClaimedPreparation = coordination != null && coordination.hasScanWork();
            // Coordination was switched off meanwhile: give back what was claimed.
            if (!retry && coordination != null
                && !AutoScanManager.manualCoordinationEnabledSnapshot(getContext())) {
              if (releaseClaimedPreparation) {
                ScanCoordinationManager.releasePreparation(
                    getContext(), coordination, "transient_failure", coordinationBinding);
                releaseClaimedPreparation = false;
              }
              coordination = null;
            } else if (coordination != null && !coordination.hasRun()) {
              coordination = null;
            }
            return coordination;
          }

          @Override
          public JSObject launch(ScanCoordinationManager.Preparation preparation)
              throws Exception {
            // When there is no scan work on this side, the run proceeds as delegated. The reply
            // uses the job id "coordination-" followed by the run id, and no local job is created.
            if (coordination != null && !coordination.hasScanWork()) {
              JSObject delayed =
                  js(ScanCoordinationManager.publicPreparation(coordination));
              delayed.put("jobId", "coordination-" + coordination.runId);
              delayed.put("total", requestedCases.length());
              delayed.put("status", "running");
              delayed.put("delegated", true);
              delayed.put("run", coordination.run);
              delayed.put("startRequestId", manualReservation.requestId);
              ManualScanNotice.attach(
                  getContext(), noticeId, manualReservation.owner, coordination.run, "",
                  owner.origin.documentId);
              ManualScanManager.finishDelegatedStart(getContext(), manualReservation);
              if (preflight != null) preflight.readyForDelegatedRun(coordination.run, coordinationBinding);
              ScanManualPriority.consumed(getContext(), manualReservation.manualPriorityId, coordination.run);
              ScanCoordinationManager.enqueueNow(getContext());
              if (preflight != null) preflight.announceDelegatedPending();
              return delayed;
            }
            JSONArray launchCases = coordination == null
                ? requestedCases
                : ScanCoordinationManager.filterCases(requestedCases, coordination);
            JSONObject result = ManualScanManager.createStartJob(
                getContext(), manualReservation, launchCases, allowInteractive, interactive,
                purpose == null ? "" : purpose, coordination, verifiedSources);
            String jobId = result.getString("jobId");
            // The job id is recorded before the following checks, so that a failure from here on
            // lets abandon discard the unstarted job.
            preparedJobId = jobId;
            validate();
            if (coordination != null) {
              ScanCoordinationRuntime.attach(getContext(), jobId, coordination);
            }
            validate();
            if (preflight != null) preflight.readyForJob(jobId);
            ManualScanNotice.attach(
                getContext(), noticeId, manualReservation.owner,
                coordination == null ? null : coordination.run, jobId,
                owner.origin.documentId);
            // If the start is refused, the error reaches the catch below, and abandon discards the
            // prepared job.
            if (!ManualScanManager.start(getContext(), jobId, manualReservation)) {
              throw new IllegalStateException("scan_start_superseded");
            }
            // Once started, the claimed sources belong to the job and are no longer released on
            // failure.
            releaseClaimedPreparation = false;
            JSObject started = new JSObject();
            started.put("jobId", jobId);
            started.put("total", result.getJSONArray("cases").length());
            started.put("silent", allowInteractive);
            started.put("purpose", purpose == null ? "" : purpose);
            JSONObject current = ManualScanManager.getState(getContext());
            started.put("ownerBinding", current.optString("ownerBinding", ""));
            started.put("revision", current.optLong("revision", 0));
            started.put("status", current.optString("status", "queued"));
            started.put("coordinationRunId", coordination != null ? coordination.runId : "");
            started.put(
                "claimedSources",
                coordination == null ? new JSONArray() : coordination.claimedSources());
            started.put("startRequestId", manualReservation.requestId);
            if (coordination != null) started.put("run", coordination.run);
            return started;
          }

          @Override
          public void abandon(ScanCoordinationManager.Preparation preparation) {
            // A handed-off reservation belongs to the started scan, so nothing here may be undone.
            if (manualReservation.handedOff) return;
            ScanManualPriority.cancelUnstarted(
                getContext(), manualReservation.manualPriorityId,
                manualReservation.owner, manualReservation.epoch, preparedJobId);
            if (manualReservation.canceled) {
              ScanCoordinationManager.cancelManualPreparation(
                  getContext(), coordinationBinding);
            }
            // The flag is cleared before the release. Abandon runs again from the catch below, and
            // the cleared flag stops the claim from being released twice. The same applies to
            // clearing `preparedJobId`.
            if (releaseClaimedPreparation && coordination != null) {
              releaseClaimedPreparation = false;
              ScanCoordinationManager.releasePreparation(
                  getContext(), coordination, "transient_failure",
                  coordinationBinding);
            }
            if (!preparedJobId.isEmpty()) {
              ManualScanManager.discardUnstartedJob(getContext(), manualReservation, preparedJobId);
              ManualScanNotice.endUnstartedJobExact(
                  getContext(), noticeId, manualReservation, owner.origin.documentId,
                  preparedJobId);
              preparedJobId = "";
            }
          }
        }
        Start start = new Start();
        try {
          JSObject output = ManualScanManager.START_GATE.execute(manualReservation, start);
          // The session is checked again after the gate. A start that finished under a different
          // owner or epoch is answered as a mismatch.
          if (!AutoScanManager.sessionBindingMatchesSnapshot(
              getContext(), manualReservation.owner, manualReservation.epoch, false)) {
            throw new IllegalStateException("scan_owner_mismatch");
          }
          replyToManualDocument(owner, () -> call.resolve(output));
        } catch (Exception error) {
          // This runs even if the gate already abandoned the start. The cleared flags and the
          // `handedOff` check keep a repeated call from repeating any work.
          start.abandon(start.coordination);
          // On a failure that is not a cancel, the notice is still tied to an existing
          // coordination run.
          if (!manualReservation.canceled && start.coordination != null
              && start.coordination.hasRun()) {
            ManualScanNotice.attach(
                getContext(), noticeId, manualReservation.owner, start.coordination.run, "",
                owner.origin.documentId);
          }
          replyToManualDocument(owner, () ->
              rejectManualPreparation(call, error, start.coordination, preparationBinding));
        } finally {
          // The nested finally closes the lease even if closing the preflight throws.
          try {
            if (start.preflight != null) start.preflight.close();
          } finally {
            if (manualPreparation != null) {
              manualPreparation.close();
            }
          }
        }
      });
    } catch (RejectedExecutionException error) {
      if (manualPreparation != null) {
        manualPreparation.close();
      }
      if (ManualScanManager.cancelPreparation(manualReservation)) {
        try {
          ManualScanManager.closeAbandonedPreflight(manualReservation);
        } catch (RuntimeException ignored) {
          // Best effort; the start is rejected either way.
        }
      }
      if (notice != null && notice.id.equals(noticeId)) {
        endDocumentNotice(notice);
      }
      AutoScanManager.SessionBinding rejectedBinding = binding;
      AutoScanManager.SessionBinding rejectionBinding = rejectedBinding;
      replyToManualDocument(origin, () -> rejectManualPreparation(
          call, new IllegalStateException("scan_start_failed"), null, rejectionBinding));
    }
  }

  private boolean manualPreparationOriginVisible() {
    Activity activity = getActivity();
    return activity != null
        && !activity.isFinishing()
        && !activity.isDestroyed()
        && activity.getWindow() != null
        && activity.getWindow().getDecorView().getWindowVisibility() == View.VISIBLE;
  }

}
