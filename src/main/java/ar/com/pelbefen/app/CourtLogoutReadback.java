/*
 * Runs one delayed background check of the eje reader account after a viewer closes while a logout
 * is still pending. After 300 ms on the main thread it checks in turn that the evidence and manual
 * boundary are unchanged, pickup is enabled, the network policy allows it and no worker holds the
 * process-wide permit; each failed gate records a deferred trace and stops. With the permit held
 * it starts AutoScanEngine.inspectReaderAccount under a random intent key, and the permit and
 * intent are released by that callback, or by the finally block when the start fails.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.UUID;
import java.util.function.BooleanSupplier;

final class CourtLogoutReadback {
  private CourtLogoutReadback() { }

  static void afterViewerClosed(Context context, CourtLogoutEvidence evidence, long manualBoundary) {
    var appContext = context.getApplicationContext();
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      // The boundary snapshot was taken by the observer right after the logout was recorded.
      BooleanSupplier current = () -> evidence.current(appContext) && manualBoundary
          == CourtAccountsStore.manualBoundaryVersion(evidence.owner, evidence.epoch, evidence.source);
      if (!"eje".equals(evidence.source) || !current.getAsBoolean()) return;
      if (!ScanCoordinationManager.pickupEnabled(appContext)) {
        evidence.trace(appContext, "viewer_logout_checked", "deferred", "inactive"); return;
      }
      if (!networkAllowed(appContext)) {
        evidence.trace(appContext, "viewer_logout_checked", "deferred", "connectivity_policy"); return;
      }
      var permit = ScanWorkerProcessMutex.newPermit();
      if (CourtAccountsStore.busy(appContext) || !ScanWorkerProcessMutex.tryAcquire(permit)) {
        evidence.trace(appContext, "viewer_logout_checked", "deferred", "worker_running"); return;
      }
      var intentKey = "viewer-logout:" + UUID.randomUUID();
      AutoScanEngine engine = null;
      boolean started = false;
      try {
        // Combines currency with still owning the permit and network allowance; it is checked once
        // here and handed to the engine.
        BooleanSupplier hold = () -> current.getAsBoolean()
            && ScanWorkerProcessMutex.ownedBy(permit) && networkAllowed(appContext);
        if (!hold.getAsBoolean()) return;
        // Example: mode "any" with mobile data allowed gives false; any other mode, or mobile data
        // disallowed, gives true.
        boolean wifiOnly = !"any".equals(AutoScanManager.networkModeSnapshot(appContext))
            || !CourtSessionPreferences.allowMobileData(appContext);
        engine = new AutoScanEngine(appContext, () -> false, wifiOnly, intentKey, permit, hold);
        engine.inspectReaderAccount(evidence.source, (result, error, loginRequired) -> {
          try {
            // Only a failed or empty result is traced here.
            if (evidence.current(appContext) && (error != null || result == null))
              evidence.trace(appContext, "viewer_logout_checked", "inconclusive", "portal_response");
          } finally {
            release(appContext, intentKey, permit);
          }
        });
        started = true;
      } catch (Exception ignored) {
        if (evidence.current(appContext))
          evidence.trace(appContext, "viewer_logout_checked", "inconclusive", "portal_unavailable");
      } finally {
        // Once the readback is running, its callback releases the permit.
        if (!started) {
          try {
            // Cancels a partly built engine, and the inner finally releases the permit even if
            // cancel throws.
            if (engine != null) engine.cancel();
          } finally {
            release(appContext, intentKey, permit);
          }
        }
      }
    }, 300);
  }

  /**
   * The permit is finished even when closing the intent throws.
   */
  private static void release(Context context, String intentKey,
      ScanWorkerProcessMutex.Permit permit) {
    try {
      CourtBrowserSessionBroker.closeIntent(context, intentKey);
    } finally {
      ScanWorkerProcessMutex.finish(permit);
    }
  }

  private static boolean networkAllowed(Context context) {
    return CourtSessionPreferences.networkAllowed(context)
        && ScanParticipationPolicy.collaborationNetworkAllowed(context);
  }
}
