/*
 * Routes movement-panel actions from on-screen panels to the portal plugin and back. Each
 * in-flight request is kept in a static map under a random UUID, together with the panel's context
 * id, owner key and account epoch at dispatch time. Later callbacks (complete, validate,
 * exportProgress, activity, ephemeralSnapshot) look the request up and act only while that binding
 * still matches the live session and the panel is still alive. A separate path refreshes
 * durable-export progress: it collects registered views on the main thread, loads snapshots on a
 * single background thread, and publishes the results back on the main thread after checking
 * again. REQUESTS, VIEWS and the refresh flags are unsynchronized statics, and the refresh path
 * changes them only inside main-thread posts.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class MovementPanelActions {
  /**
   * Per-request record captured at dispatch. The view and the activity are held weakly, so a
   * pending request does not keep a closed screen alive. durableExport is set once the request
   * becomes a queued durable export, and from then on the timeout and complete stop reporting to
   * the view.
   */
  private static final class Pending {
    final String contextId, owner; final long epoch; final MovementPanelRequestBinding binding;
    final WeakReference<MovementPanelView> view; final WeakReference<Activity> activity;
    boolean durableExport;
    Pending(String contextId, String owner, long epoch, MovementPanelView view, Activity activity) {
      this.contextId = contextId; this.owner = owner; this.epoch = epoch;
      binding = new MovementPanelRequestBinding(contextId, owner, epoch);
      this.view = new WeakReference<>(view); this.activity = new WeakReference<>(activity);
    }
    /**
     * Compares the payload's contextId, ownerKey and accountEpoch with the binding captured at
     * dispatch. A missing accountEpoch is read as -1.
     */
    boolean matches(JSONObject payload) {
      return binding.matches(payload.optString("contextId"), payload.optString("ownerKey"), payload.optLong("accountEpoch", -1));
    }
  }

  /**
   * In-flight requests by request id. dispatch caps the map at 8 entries, and an entry leaves on
   * completion, on a session mismatch, on failed emission or on timeout.
   */
  private static final Map<String, Pending> REQUESTS = new LinkedHashMap<>();
  /**
   * Weak list of registered panels. Cleared references are pruned on every unregister and at the
   * start of each export refresh.
   */
  private static final ArrayList<WeakReference<MovementPanelView>> VIEWS = new ArrayList<>();
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Single thread, so snapshot loads, cancels and delivery-guard lookups run one at a time in
   * submission order.
   */
  private static final ExecutorService EXPORT_UI_IO = Executors.newSingleThreadExecutor();
  /**
   * At most one worker thread, which idles out after 10 seconds, and eight queued tasks. Beyond
   * that, the executor's default abort policy rejects further submissions.
   */
  private static final ExecutorService ACTION_PRESENTATION_IO = new ThreadPoolExecutor(0, 1, 10L,
      TimeUnit.SECONDS, new ArrayBlockingQueue<>(8));
  /**
   * exportRefreshInFlight blocks overlapping refreshes. exportRefreshAgain records a refresh asked
   * for in the meantime, so that one more refresh runs when the current one lands.
   */
  private static boolean exportRefreshInFlight, exportRefreshAgain;

  private MovementPanelActions() {}

  /**
   * Each call builds a new queue over the shared one-thread executor. The failure handler only
   * logs a fixed tag and message.
   */
  static CoalescingSerialTaskQueue actionPresentationQueue() {
    return new CoalescingSerialTaskQueue(ACTION_PRESENTATION_IO,
        e -> Log.w("PelbeFenPanel", "panel_presentation_deferred"));
  }

  /** Resolves the denied-action classification off the UI thread and applies it on the main thread. */
  static void refreshActionPresentation(CoalescingSerialTaskQueue queue, MovementPanelView view,
      MovementPanelSessionStore.Session session, long requestId) {
    // The application context is captured so that the background task holds no Activity. The view
    // itself is referenced only weakly inside the task.
    Context context = view.getContext().getApplicationContext();
    String contextId = view.contextId();
    WeakReference<MovementPanelView> viewRef = new WeakReference<>(view);
    queue.submit(() -> {
      boolean ready;
      NativeLicensePresentation.Denial pdf = null;
      try {
        // Identity check: if the store has replaced the session since submission, it counts as not
        // ready. Any runtime exception below also counts as not ready.
        ready = session == MovementPanelSessionStore.get(contextId) && current(context, session);
        if (ready) {
          pdf = NativeLicensePresentation.denied(session.ownerKey, session.accountEpoch, "pdf",
              System.currentTimeMillis());
          // The pdf denial is only surfaced when original_pdf is denied as well.
          if (NativeLicensePresentation.denied(session.ownerKey, session.accountEpoch, "original_pdf",
              System.currentTimeMillis()) == null) {
            pdf = null;
          }
        }
      } catch (RuntimeException ignored) { ready = false; pdf = null; }
      // Copied into finals for the lambda. When the session is not ready, denial is always null
      // and allowed is false.
      final NativeLicensePresentation.Denial denial = pdf;
      final boolean allowed = ready;
      // Applied on the main thread, passing contextId, session and requestId along with the
      // result. Skipped if the view has been collected.
      MAIN.post(() -> {
        MovementPanelView target = viewRef.get();
        if (target != null) target.applyActionPresentation(contextId, session, requestId, allowed, denial);
      });
    });
  }

  /**
   * Removes any earlier entry for the same view first, so registering twice leaves a single entry.
   * It then schedules an export refresh.
   */
  static void register(MovementPanelView view) { unregister(view); VIEWS.add(new WeakReference<>(view)); exportJobsChanged(view.getContext()); }
  /**
   * Also prunes collected references on every call.
   */
  static void unregister(MovementPanelView view) { VIEWS.removeIf(ref -> ref.get() == null || ref.get() == view); }

  /** Schedules a durable-export refresh on the main thread. */
  static void exportJobsChanged(Context context) {
    Context app = context.getApplicationContext();
    // Posting defers the refresh to a later pass of the main loop, even when the caller is already
    // on the main thread.
    MAIN.post(() -> refreshDurableExports(app));
  }

  /**
   * Captures the panel and its session binding at collection time. snapshot is filled on the
   * export thread and read only after the main-thread post.
   */
  private static final class ExportTarget {
    final WeakReference<MovementPanelView> view;
    final String contextId;
    final String owner;
    final long epoch;
    final String caseId;
    DocumentExportJobs.PanelSnapshot snapshot;

    ExportTarget(MovementPanelView view, MovementPanelSessionStore.Session session) {
      this.view = new WeakReference<>(view);
      contextId = view.contextId();
      owner = session.ownerKey;
      epoch = session.accountEpoch;
      caseId = session.caseId;
    }

    /**
     * Checks again on the main thread. It returns the view only if it still shows the same
     * context, is attached, visible and in a resumed Activity, and the live session still passes
     * exportCurrent and is bound to the captured owner, epoch and case. Otherwise it returns null.
     */
    MovementPanelView currentView(Context context) {
      MovementPanelView target = view.get();
      if (target == null || !contextId.equals(target.contextId()) || !target.isAttachedToWindow()
          || !target.isShown() || !(target.getContext() instanceof Activity)
          || !resumed((Activity) target.getContext())) return null;
      MovementPanelSessionStore.Session current = MovementPanelSessionStore.get(contextId);
      return exportCurrent(context, current) && MovementPanelExportProgress.bound(
          current.ownerKey, current.accountEpoch, current.caseId, owner, epoch, caseId) ? target : null;
    }
  }

  /**
   * Runs on the main thread in every call path: from exportJobsChanged posts, from the main-thread
   * posts in cancel and deliver, and from its own completion handler.
   */
  private static void refreshDurableExports(Context context) {
    // Coalesces calls: a call made while a load is in flight only sets the flag, and the
    // completion handler then triggers a single follow-up.
    if (exportRefreshInFlight) { exportRefreshAgain = true; return; }
    ArrayList<ExportTarget> targets = new ArrayList<>();
    VIEWS.removeIf(ref -> ref.get() == null);
    // Iterates over a copy, so changes to VIEWS made during view callbacks do not break the loop.
    for (WeakReference<MovementPanelView> ref : new ArrayList<>(VIEWS)) {
      MovementPanelView view = ref.get();
      if (view == null || !view.isAttachedToWindow() || !view.isShown()
          || !(view.getContext() instanceof Activity) || !resumed((Activity) view.getContext())) continue;
      MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(view.contextId());
      // A panel whose session no longer qualifies has its progress cleared right away and gets no
      // load.
      if (!exportCurrent(context, session)) { view.setDurableExportProgress(null); continue; }
      targets.add(new ExportTarget(view, session));
    }
    // With nothing to load, it returns without marking a refresh as in flight.
    if (targets.isEmpty()) return;
    exportRefreshInFlight = true;
    exportRefreshAgain = false;
    EXPORT_UI_IO.execute(() -> {
      for (ExportTarget target : targets) {
        // A failed load leaves snapshot null, and the main-thread pass then clears that panel's
        // progress.
        try { target.snapshot = DocumentExportJobs.movementPanelSnapshot(context, target.owner,
            target.epoch, target.caseId); } catch (Exception ignored) {}
      }
      MAIN.post(() -> {
        // Cleared first, so any refresh call made during this pass starts a fresh load instead of
        // only setting the flag.
        exportRefreshInFlight = false;
        for (ExportTarget target : targets) {
          MovementPanelView view = target.currentView(context);
          if (view == null) continue;
          if (target.snapshot == null) { view.setDurableExportProgress(null); continue; }
          // The callback checks currentView and view identity again, so the model is applied only
          // to the same view while it is still valid.
          boolean published = DocumentExportJobs.publishMovementPanelSnapshot(context, target.snapshot,
              () -> { if (target.currentView(context) == view) view.setDurableExportProgress(target.snapshot.model); });
          // If publishing fails while the session still qualifies, another refresh is requested
          // through the again flag.
          if (!published) {
            view.setDurableExportProgress(null);
            if (exportCurrent(context, MovementPanelSessionStore.get(target.contextId))) exportRefreshAgain = true;
          }
        }
        // A direct call is fine here because this code already runs on the main thread. The flag
        // is reset first, so only one further refresh starts.
        if (exportRefreshAgain) { exportRefreshAgain = false; refreshDurableExports(context); }
      });
    });
  }

  /** Marks the pending request as a durable export when it still belongs to the panel's current case. */
  static void exportQueued(String requestId, String caseId) {
    // Null-safe chain: a missing request or a collected view ends in the early return below.
    Pending pending = REQUESTS.get(requestId); MovementPanelView view = pending == null ? null : pending.view.get();
    MovementPanelSessionStore.Session session = pending == null ? null : MovementPanelSessionStore.get(pending.contextId);
    // Requires the pending binding, the live session and the reported case id to agree. On a
    // mismatch the request stays an ordinary one and is still subject to its timeout.
    if (view == null || !pending.contextId.equals(view.contextId()) || !exportCurrent(view.getContext(), session)
        || !pending.owner.equals(session.ownerKey) || pending.epoch != session.accountEpoch
        || !session.caseId.equals(caseId)) return;
    // Once this is set, the dispatch timeout and complete no longer report to the view. From then
    // on, progress comes through the export refresh.
    pending.durableExport = true;
    view.exportQueued(requestId);
    exportJobsChanged(view.getContext());
  }

  /**
   * Returns true once the cancel is queued, not when it succeeds; the outcome reaches the view
   * through durableExportActionFinished. Returns false for a panel that is not eligible or for an
   * empty job id.
   */
  static boolean cancelDurableExport(MovementPanelView view, String jobId) {
    ExportTarget target = exportTarget(view);
    if (target == null || jobId.isEmpty()) return false;
    Context context = view.getContext().getApplicationContext();
    EXPORT_UI_IO.execute(() -> {
      boolean canceled = false;
      // An exception counts as not canceled.
      try { canceled = DocumentExportJobs.cancelForMovementPanel(context, target.owner, target.epoch,
          target.caseId, jobId); } catch (Exception ignored) {}
      final boolean done = canceled;
      MAIN.post(() -> {
        MovementPanelView current = target.currentView(context);
        // Reports to whichever view is still current, then refreshes progress in either case.
        if (current != null) current.durableExportActionFinished(jobId, done,
            "La descarga cambio de estado. Revisa las opciones disponibles.");
        refreshDurableExports(context);
      });
    });
    return true;
  }

  /**
   * Only save_as and share are accepted. As with cancel, true only means the work was queued.
   */
  static boolean deliverDurableExport(MovementPanelView view, String jobId, String action) {
    ExportTarget target = exportTarget(view);
    if (target == null || jobId.isEmpty()
        || !("save_as".equals(action) || "share".equals(action))) return false;
    Context context = view.getContext().getApplicationContext();
    EXPORT_UI_IO.execute(() -> {
      try {
        // The guard is obtained off the main thread. If obtaining it throws, the outer catch
        // reports a state change to the view.
        DocumentExportGuard guard = DocumentExportJobs.movementPanelDeliveryGuard(
            context, target.owner, target.epoch, target.caseId, jobId);
        MAIN.post(() -> {
          MovementPanelView currentView = target.currentView(context);
          if (currentView == null) return;
          try {
            // The delivery Activity is started only inside runWhileCurrent. An exception from the
            // guard or from startActivity is reported as failure.
            guard.runWhileCurrent(context, () -> currentView.getContext().startActivity(
                new Intent(currentView.getContext(), DocumentExportDeliveryActivity.class)
                    .putExtra("pelbefen_export_job_id", jobId)
                    .putExtra("pelbefen_export_action", action)));
            currentView.durableExportActionFinished(jobId, true, "");
          } catch (Exception e) {
            currentView.durableExportActionFinished(jobId, false, "No pude abrir la entrega de esta descarga.");
          }
          refreshDurableExports(context);
        });
      } catch (Exception e) {
        MAIN.post(() -> {
          MovementPanelView currentView = target.currentView(context);
          if (currentView != null) currentView.durableExportActionFinished(jobId, false,
              "La descarga cambio de estado. Revisa las opciones disponibles.");
          refreshDurableExports(context);
        });
      }
    });
    return true;
  }

  /**
   * Applies the same visibility and resumed checks as refresh collection, then checks the live
   * session with exportCurrent.
   */
  private static ExportTarget exportTarget(MovementPanelView view) {
    if (!view.isAttachedToWindow() || !view.isShown() || !(view.getContext() instanceof Activity)
        || !resumed((Activity) view.getContext())) return null;
    MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(view.contextId());
    return exportCurrent(view.getContext(), session) ? new ExportTarget(view, session) : null;
  }

  /**
   * Same shape as current, but it uses the export-specific AutoScanManager binding check.
   */
  private static boolean exportCurrent(Context context, MovementPanelSessionStore.Session session) {
    return session != null && !session.caseId.isEmpty() && !session.ownerKey.isEmpty()
        && AutoScanManager.exportSessionBindingMatchesSnapshot(context, session.ownerKey, session.accountEpoch);
  }

  /** True while the session is still bound to the current account snapshot. */
  static boolean current(Context context, MovementPanelSessionStore.Session session) {
    return session != null && !session.caseId.isEmpty() && !session.ownerKey.isEmpty()
        && AutoScanManager.sessionBindingMatchesSnapshot(context, session.ownerKey, session.accountEpoch, false);
  }

  /** Returns a native-bound request id, or empty when the panel has no current session or cannot dispatch. */
  static String dispatch(MovementPanelView view, JSONObject action) {
    String contextId = view.contextId();
    MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(contextId);
    // current is checked before the Activity cast, and it guarantees that session is non-null from
    // here on.
    if (!current(view.getContext(), session) || !(view.getContext() instanceof Activity)) return "";
    // For an ephemeral case, only actions that EphemeralCaseExport permits are dispatched.
    if (session.ephemeralCase != null && !EphemeralCaseExport.permits(action.optString("action"))) return "";
    Activity activity = (Activity) view.getContext();
    if (!resumed(activity)) return "";
    // Caps outstanding requests at 8. Further dispatches get an empty id until some requests
    // finish or time out.
    if (REQUESTS.size() >= 8) return "";
    String requestId = UUID.randomUUID().toString();
    try {
      // Mutates the caller's JSON object, adding the binding fields that complete, validate and
      // the other lookups later compare.
      action.put("requestId", requestId);
      action.put("contextId", contextId);
      action.put("caseId", session.caseId);
      action.put("ownerKey", session.ownerKey);
      action.put("accountEpoch", session.accountEpoch);
      Pending pending = new Pending(contextId, session.ownerKey, session.accountEpoch, view, activity);
      // Registered before emitting, and removed again if the plugin reports that emission failed.
      REQUESTS.put(requestId, pending);
      if (!PortalBrowserPlugin.emitMovementPanelAction(action)) { REQUESTS.remove(requestId); return ""; }
      // Fails requests that never complete; exports get a longer timeout.
      MAIN.postDelayed(() -> {
        // remove(key, value) succeeds only if this exact Pending is still stored, so a request
        // that already completed is not failed by the timeout.
        if (REQUESTS.remove(requestId, pending)) {
          MovementPanelView target = pending.view.get();
          if (target != null && !pending.durableExport && pending.contextId.equals(target.contextId())) target.actionFinished(
              false, "La operacion no respondio. Volve a Biblioteca para comprobarla.", "");
        }
      }, action.optString("action").startsWith("export_") ? 900_000L : 60_000L);
      return requestId;
    } catch (Exception ignored) { REQUESTS.remove(requestId); }
    return "";
  }

  static boolean complete(Context context, JSONObject payload) {
    String requestId = payload.optString("requestId");
    Pending pending = REQUESTS.get(requestId);
    // An unknown id or a binding mismatch returns false and leaves any stored entry in place.
    if (pending == null || !pending.matches(payload)) return false;
    MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(pending.contextId);
    // If the session has moved on, the request is dropped without updating anything.
    if (!current(context, session) || !pending.owner.equals(session.ownerKey) || pending.epoch != session.accountEpoch) {
      REQUESTS.remove(requestId); return false;
    }
    REQUESTS.remove(requestId);
    JSONArray movements = payload.optJSONArray("movements");
    // Only successful replies that carry movements update the store. The update goes to every
    // registered view on the same context, not only to the requesting one.
    if (payload.optBoolean("ok") && movements != null) {
      MovementPanelSessionStore.updateMovements(pending.contextId, movements);
      for (WeakReference<MovementPanelView> ref : new ArrayList<>(VIEWS)) {
        MovementPanelView view = ref.get();
        if (view != null && pending.contextId.equals(view.contextId())) view.setMovements(movements, session.source);
      }
    }
    MovementPanelView view = pending.view.get();
    // Durable exports skip the finish callback. A plan restriction is shown only on failure and
    // only in a resumed Activity.
    if (view != null && pending.contextId.equals(view.contextId()) && !pending.durableExport) {
      view.actionFinished(payload.optBoolean("ok"), payload.optString("message"), payload.optString("undoToken"));
      if (!payload.optBoolean("ok") && view.getContext() instanceof Activity
          && resumed((Activity) view.getContext())) {
        view.showPlanRestriction(payload.optJSONObject("planRestriction"));
      }
    }
    return true;
  }

  static void exportProgress(String payloadRequestId, String message, boolean done) {
    Pending pending = REQUESTS.get(payloadRequestId); MovementPanelView view = pending == null ? null : pending.view.get();
    // Ignored unless the request, its view and the live session still line up.
    if (view != null && pending.contextId.equals(view.contextId()) && current(view.getContext(), MovementPanelSessionStore.get(pending.contextId))) view.updateExportProgress(payloadRequestId, message, done);
  }

  /** Cancels only the live request owned by this panel instance after verifying the native session. */
  static boolean cancelExport(MovementPanelView view, String requestId) {
    Pending pending = REQUESTS.get(requestId);
    if (pending == null || pending.view.get() != view || !pending.contextId.equals(view.contextId())
        || !current(view.getContext(), MovementPanelSessionStore.get(pending.contextId))) return false;
    // Sends both the plugin cancel and a cancel event carrying the binding. A failure while
    // building the event is swallowed, and the method still returns true.
    PortalBrowserPlugin.cancelMovementPanelExport(requestId);
    JSONObject payload = new JSONObject();
    try { payload.put("requestId", requestId); payload.put("contextId", pending.contextId);
      payload.put("ownerKey", pending.owner); payload.put("accountEpoch", pending.epoch);
      PortalBrowserPlugin.emitPdfExportCancel(payload); } catch (Exception ignored) {}
    return true;
  }

  static boolean validate(Context context, JSONObject payload) {
    Pending pending = REQUESTS.get(payload.optString("requestId"));
    if (pending == null || !pending.matches(payload)) return false;
    MovementPanelSessionStore.Session session = MovementPanelSessionStore.get(pending.contextId);
    MovementPanelView view = pending.view.get();
    boolean sessionCurrent = current(context, session) && session.ownerKey.equals(pending.owner)
        && session.accountEpoch == pending.epoch && view != null && pending.contextId.equals(view.contextId());
    // Passes the payload fields and whether the live session, owner, epoch and view still match;
    // MovementPanelRequestBinding.claim makes the final decision.
    return pending.binding.claim(payload.optString("contextId"), payload.optString("ownerKey"),
        payload.optLong("accountEpoch", -1), sessionCurrent);
  }

  static JSONObject ephemeralSnapshot(Context context, JSONObject payload) {
    Pending pending = REQUESTS.get(payload.optString("requestId"));
    // Returns null when the request is unknown, does not match the payload, or its session is
    // stale.
    return pending == null || !pending.matches(payload)
        || !current(context, MovementPanelSessionStore.get(pending.contextId))
        ? null : MovementPanelSessionStore.ephemeralSnapshot(pending.contextId);
  }

  /** Returns the request's Activity only while it is resumed and its panel still shows the same context. */
  static Activity activity(Context context, String requestId) {
    Pending pending = REQUESTS.get(requestId);
    if (pending == null || !current(context, MovementPanelSessionStore.get(pending.contextId))) return null;
    Activity activity = pending.activity.get();
    MovementPanelView view = pending.view.get();
    // resumed also covers an Activity that has been collected and is therefore null.
    return resumed(activity) && view != null && pending.contextId.equals(view.contextId()) ? activity : null;
  }

  /**
   * Requires an Activity that is neither finishing nor destroyed and is a LifecycleOwner at least
   * in RESUMED state. An Activity that is not a LifecycleOwner never qualifies.
   */
  private static boolean resumed(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed()
        && activity instanceof LifecycleOwner && ((LifecycleOwner) activity).getLifecycle()
            .getCurrentState().isAtLeast(Lifecycle.State.RESUMED);
  }
}
