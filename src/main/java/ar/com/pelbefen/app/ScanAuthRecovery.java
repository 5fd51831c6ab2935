/*
 * Coordinates server-led recovery of portal logins for the sources pjn, mev and eje. It merges
 * capability and grant lists, keeps per-binding resolution hints, asks the server for automatic or
 * awaited recovery, and reports results. Credential dispatch is gated on the binding, ownership,
 * network and a deadline, and claimed grants pass through a shared fence. Static sets hold hints,
 * probes and request keys across calls, each under its own lock and capped at 24 entries. Queued
 * remote work runs on one daemon thread, so dispatch, cancel and cleanup requests run one at a
 * time.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;

import java.io.IOException;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Capability-gated bridge between account preparation and the server-owned
 * authentication recovery room.
 */
final class ScanAuthRecovery {
  /**
   * A single worker thread runs every queued task in submission order. It is a daemon thread, so a
   * pending task does not keep the process alive.
   */
  private static final ExecutorService DISPATCH = Executors.newSingleThreadExecutor(runnable -> {
    Thread thread = new Thread(runnable, "pelbefen-auth-dispatch");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Holds keys of the form owner:epoch:planId:source for automatic requests the server has already
   * answered for good. Insertion order lets the oldest key be evicted first.
   */
  private static final LinkedHashSet<String> AUTOMATIC_REQUESTS = new LinkedHashSet<>();
  /**
   * Holds keys of the form owner:epoch:fingerprint:device:source for sources the server reports as
   * unresolved. The lock on this set also guards RESOLUTION_PROBED.
   */
  private static final LinkedHashSet<String> RESOLUTION_HINTS = new LinkedHashSet<>();
  /**
   * Marks hinted keys already handed out by claimResolutionProbe. An entry is dropped whenever its
   * hint is dropped.
   */
  private static final HashSet<String> RESOLUTION_PROBED = new HashSet<>();
  private static final ScanAuthRecoveryGrantFence GRANTS = new ScanAuthRecoveryGrantFence();
  /** Claims a grant addressed to this device; returns null when the grant is not valid for it. */
  static ScanAuthRecoveryGrantFence.Token claimGrant(
      ScanAssistPushManager.Binding binding, JSONObject grant, long expected) {
    // The grant must have a UUID id and must name this binding's device. Otherwise nothing is
    // claimed.
    if (grant == null || !ScanAssistWakePolicy.uuid(grant.optString("id"))
        || !binding.device.equals(grant.optString("device_id"))) return null;
    // The key covers the whole binding identity and the grant id, so the same grant id under
    // another owner, epoch or fingerprint is fenced on its own.
    String key = binding.owner + ":" + binding.epoch + ":" + binding.fingerprint
        + ":" + binding.device + ":" + grant.optString("id");
    return GRANTS.claim(key, expected, SystemClock.elapsedRealtime());
  }

  static void abandonGrant(ScanAuthRecoveryGrantFence.Token token) { GRANTS.abandon(token); }

  /**
   * The session probe used by awaitSource. fresh() returns the latest session state, or null.
   * afterFirstChecking is called at most once per awaitSource call, with the milliseconds left
   * before the deadline.
   */
  interface SessionObservation {
    JSONObject fresh() throws Exception;
    default void afterFirstChecking(long remainingMs) throws Exception {}
  }

  /**
   * Used by beginAutomatic to re-observe stale pjn sessions and to run a grant assigned to this
   * device. recover receives an elapsedRealtime deadline.
   */
  interface AutomaticGrantExecutor {
    JSONObject observe(
        ScanAssistPushManager.Binding binding,
        JSONArray sources) throws Exception;
    void recover(ScanAssistPushManager.Binding binding, JSONObject grant, long expected) throws Exception;
  }

  private ScanAuthRecovery() {}
  static JSONObject mergeOwnGrants(JSONObject first, JSONObject second) throws Exception {
    // Capability and server_time come from the second status when it advertises auth_recovery_v1,
    // and from the first otherwise. When neither is present, the flag is false and server_time is
    // empty.
    JSONObject capability = second == null || !second.optBoolean("auth_recovery_v1") ? first : second;
    JSONObject status = new JSONObject().put("auth_recovery_v1",
        capability != null && capability.optBoolean("auth_recovery_v1"))
        .put("server_time", capability == null ? "" : capability.optString("server_time"));
    JSONArray grants = new JSONArray();
    HashSet<String> ids = new HashSet<>();
    HashSet<String> sources = new HashSet<>();
    // The second status is read first, so its grants win on a duplicate id or source. For example,
    // if second holds a pjn grant A and first holds a pjn grant B and a mev grant C, the result is
    // A and C.
    JSONObject[] inputs = new JSONObject[] { second, first };
    for (JSONObject input : inputs) {
      JSONArray source = input != null && input.optBoolean("auth_recovery_v1")
          ? input.optJSONArray("auth_recovery_grants") : null;
      // Only the first three entries of each list are read, and inputs that do not advertise the
      // capability add no grants.
      for (int index = 0; source != null && index < Math.min(3, source.length()); index++) {
        JSONObject grant = source.optJSONObject(index);
        // Each grant needs a UUID id and a known source. The id and source sets allow at most one
        // grant per source, so the result holds at most three grants.
        if (grant == null || !ScanAssistWakePolicy.uuid(grant.optString("id"))
            || !java.util.Arrays.asList("pjn", "mev", "eje").contains(grant.optString("source"))
            || ids.contains(grant.optString("id")) || sources.contains(grant.optString("source"))) {
          continue;
        }
        ids.add(grant.optString("id"));
        sources.add(grant.optString("source"));
        // Each grant is copied through its string form, so later edits to the result do not touch
        // the inputs.
        grants.put(new JSONObject(grant.toString()));
      }
    }
    return status.put("auth_recovery_grants", grants);
  }

  private static String resolutionKey(ScanAssistPushManager.Binding binding,
      String source) {
    return binding.owner + ":" + binding.epoch + ":" + binding.fingerprint + ":"
        + binding.device + ":" + source;
  }

  static void rememberResolutionHints(Context context,
      ScanAssistPushManager.Binding binding, JSONObject status) throws Exception {
    // The binding is checked before any hint changes.
    binding.require(context);
    if (!status.optBoolean("auth_recovery_v1")) return;
    JSONArray sources = status.optJSONArray("auth_recovery_resolution_sources");
    // A missing list, or one with more than three entries, leaves the hints unchanged.
    if (sources == null || sources.length() > 3) return;
    synchronized (RESOLUTION_HINTS) {
      // The listed sources are treated as the full unresolved set for this binding. A source not
      // listed loses its hint and its probe mark.
      for (String source : new String[] { "pjn", "mev", "eje" }) {
        boolean unresolved = false;
        for (int index = 0; index < sources.length(); index++) {
          if (source.equals(sources.optString(index))) unresolved = true;
        }
        String key = resolutionKey(binding, source);
        if (unresolved) RESOLUTION_HINTS.add(key);
        else {
          RESOLUTION_HINTS.remove(key);
          RESOLUTION_PROBED.remove(key);
        }
      }
      // Caps the hints at 24 by evicting in insertion order. Re-adding an existing key does not
      // move it, so the eviction follows the first insertion.
      while (RESOLUTION_HINTS.size() > 24) {
        String first = RESOLUTION_HINTS.iterator().next();
        RESOLUTION_HINTS.remove(first);
        RESOLUTION_PROBED.remove(first);
      }
    }
  }

  /** Claims at most one hinted source that has not been probed yet. */
  static JSONArray claimResolutionProbe(ScanAssistPushManager.Binding binding)
      throws Exception {
    JSONArray sources = new JSONArray();
    synchronized (RESOLUTION_HINTS) {
      // Scans in the fixed order pjn, mev, eje. Set.add returning false skips keys already probed,
      // so each hint is handed out once until it is cleared. The result is an empty array when
      // nothing qualifies.
      for (String source : new String[] { "pjn", "mev", "eje" }) {
        String key = resolutionKey(binding, source);
        if (!RESOLUTION_HINTS.contains(key) || !RESOLUTION_PROBED.add(key)) continue;
        sources.put(source);
        break;
      }
    }
    return sources;
  }

  /** True when no account work, session probe or hidden portal scan is running. */
  static boolean nativeIdle(Context context) {
    return !CourtAccountsStore.busy(context)
        && !CourtSessionWorker.isProbeRunning()
        && !HiddenPortalScanController.hasActiveScan();
  }

  /** Reports a fresh authenticated session for a hinted source and clears the hint once accepted. */
  static void resolvePositive(Context context, ScanAssistPushManager.Binding binding,
      String source, JSONObject session, BooleanSupplier current) {
    try {
      String key = resolutionKey(binding, source);
      synchronized (RESOLUTION_HINTS) {
        // Without a pending hint nothing is sent. The lock is released before the network call.
        if (!RESOLUTION_HINTS.contains(key)) return;
      }
      binding.require(context);
      // The session must be authenticated and checked between 0 and 15 seconds ago. For example,
      // checked_at 10 s ago passes, 20 s ago fails, and a future time gives a negative age and
      // fails.
      long age = session == null ? Long.MAX_VALUE : System.currentTimeMillis()
          - ScanAssistWakePolicy.time(session.optString("checked_at"));
      if (session == null || !"authenticated".equals(session.optString("state"))
          || age < 0 || age > 15_000L || !current.getAsBoolean()
          || !nativeIdle(context) || !networkAllowed(context)) return;
      ScanCoordinationClient.Response response = new ScanCoordinationClient(context)
          .execute(binding.credentials, ScanCoordinationClient.authRecoveryRequest(
          source, new JSONObject().put("session", session)
          .put("io_completed", true).put("native_idle", true), "resolve"));
      binding.require(context);
      // Only an accepted reply clears the hint. Any failure, including a swallowed exception,
      // leaves it in place for a later attempt.
      if (response.isSuccessful() && response.payload.optBoolean("accepted")) {
        synchronized (RESOLUTION_HINTS) {
          RESOLUTION_HINTS.remove(key);
          RESOLUTION_PROBED.remove(key);
        }
      }
    } catch (Exception ignored) {}
  }

  /** Confirms positive local state without creating a session probe. */
  static void resolveKnownPositive(Context context, ScanAssistPushManager.Binding binding,
      String source, BooleanSupplier current) {
    try {
      synchronized (RESOLUTION_HINTS) {
        if (!RESOLUTION_HINTS.contains(resolutionKey(binding, source))) return;
      }
      // Builds a synthetic session from the stored last login time. Because resolvePositive allows
      // an age of at most 15 seconds, only a login in that window resolves the hint.
      JSONObject status = CourtSessionManager.status(context).optJSONObject(source);
      long authenticated = status == null ? 0L : status.optLong("lastAuthenticatedAt");
      if (authenticated <= 0L) return;
      resolvePositive(context, binding, source, new JSONObject()
          .put("state", "authenticated")
          .put("checked_at", ScanAssistWakePolicy.iso(authenticated)), current);
    } catch (Exception ignored) {}
  }

  /** Resolves a pending hint for the source in the background after its portal cleanup. */
  static void afterPortalCleanup(Context context, String owner,
      long epoch, String source) {
    if (!java.util.Arrays.asList("pjn", "mev", "eje").contains(source)) return;
    synchronized (RESOLUTION_HINTS) {
      boolean pending = false;
      // Matches on owner and epoch as prefix and source as suffix, so a hint under any fingerprint
      // or device of that owner and epoch counts.
      for (String key : RESOLUTION_HINTS) {
        if (key.startsWith(owner + ":" + epoch + ":")
            && key.endsWith(":" + source)) pending = true;
      }
      if (!pending) return;
    }
    DISPATCH.execute(() -> {
      ScanWorkerProcessMutex.Permit permit = ScanWorkerProcessMutex.newPermit();
      try {
        ScanAssistPushManager.Binding binding =
            new ScanAssistPushManager.Binding(context);
        // The current binding must still carry the same owner and epoch, and the process mutex
        // must be free. The current supplier then requires the permit to be held for the whole
        // resolve.
        if (!owner.equals(binding.owner) || epoch != binding.epoch
            || !ScanWorkerProcessMutex.tryAcquire(permit)) return;
        resolveKnownPositive(context, binding, source,
            () -> ScanWorkerProcessMutex.ownedBy(permit));
      } catch (Exception ignored) {
      } finally {
        // Runs on every path, including when acquiring failed or the binding could not be built.
        ScanWorkerProcessMutex.finish(permit);
      }
    });
  }
  /** Requests automatic recovery for each planned source whose local session
   * is not freshly authenticated. */
  static void beginAutomatic(Context context, JSONObject plan, JSONArray eligibleSources,
      JSONObject knownObservation,
      Runnable ownership, AutomaticGrantExecutor immediateExecutor) throws Exception {
    // Acts only on automatic plans that have no executor device named yet.
    if (plan == null || !"automatic".equals(plan.optString("mode"))
        || !plan.optString("executor_device_id").isEmpty()) return;
    ScanAssistPushManager.Binding binding = new ScanAssistPushManager.Binding(context);
    JSONObject localStatus = ScanCoordinationManager.sessionSnapshot(context);
    // A known observation is used only when this device originated the plan.
    JSONObject observation = knownObservation != null
        && binding.device.equals(plan.optString("origin_device_id")) ? knownObservation : null;
    JSONObject pjnObservation = observation == null ? null
        : observation.optJSONObject("pjn");
    JSONArray sources = eligibleSources;
    // A portal under maintenance is retried first.
    if (pjnObservation != null && "portal_maintenance".equals(pjnObservation.optString("reason"))) {
      // Moves pjn to the front and keeps the other eligible sources in their original order. For
      // example, [mev, pjn, eje] becomes [pjn, mev, eje].
      sources = new JSONArray().put("pjn");
      for (int index = 0; index < eligibleSources.length(); index++) {
        if (!"pjn".equals(eligibleSources.optString(index))) sources.put(eligibleSources.optString(index));
      }
    }
    for (int sourceIndex = 0; sources != null && sourceIndex < sources.length(); sourceIndex++) {
      String source = sources.optString(sourceIndex);
      if (!ScanAuthRecoveryPolicy.hasAutomaticTask(plan, source)) continue;
      JSONObject status = localStatus.optJSONObject(source);
      long statusAge = status == null ? Long.MAX_VALUE : System.currentTimeMillis()
          - ScanAssistWakePolicy.time(status.optString("checked_at"));
      // A local session authenticated within the last 60 seconds needs no recovery, so the source
      // is skipped.
      boolean authenticated = status != null
          && "authenticated".equals(status.optString("state")) && statusAge >= 0L
          && statusAge <= 60_000L;
      if (authenticated) continue;
      String requestKey = binding.owner + ":" + binding.epoch + ":" + plan.optString("id")
          + ":" + source;
      synchronized (AUTOMATIC_REQUESTS) {
        // Sources that already got a final answer under this owner, epoch and plan are not
        // requested again. The lock is released before the request.
        if (AUTOMATIC_REQUESTS.contains(requestKey)) continue;
      }
      // Ownership and binding are checked again after each blocking call, so later steps act on
      // state as of the latest wait.
      ownership.run();
      binding.require(context);
      JSONObject body = new JSONObject().put("request_id", plan.getString("id"))
          .put("run_id", plan.getString("id"))
          .put("mode", "automatic");
      if (observation != null) {
        JSONObject own = observation.optJSONObject(source);
        long age = own == null ? Long.MAX_VALUE : System.currentTimeMillis()
            - ScanAssistWakePolicy.time(own.optString("checked_at"));
        // A pjn observation older than 12 seconds that was in maintenance is refreshed once
        // through the executor. For example, one checked 20 s ago is re-observed, and a fresh one
        // 1 s old is then attached.
        if (age > 12_000L && "pjn".equals(source) && own != null
            && "portal_maintenance".equals(own.optString("reason"))
            && immediateExecutor != null) {
          JSONObject observed = immediateExecutor.observe(binding, new JSONArray().put(source));
          ownership.run();
          binding.require(context);
          own = observed == null ? null : observed.optJSONObject(source);
          age = own == null ? Long.MAX_VALUE : System.currentTimeMillis()
              - ScanAssistWakePolicy.time(own.optString("checked_at"));
        }
        // Only an observation between 0 and 12 seconds old is sent as the session.
        if (age >= 0L && age <= 12_000L) body.put("session", own);
      }
      ScanCoordinationClient.Response response = new ScanCoordinationClient(context).execute(
          binding.credentials, ScanCoordinationClient.authRecoveryRequest(source, body, ""));
      // Read as soon as the reply arrives, so the grant deadline counts from receipt and not from
      // the later checks.
      long granted = SystemClock.elapsedRealtime();
      ownership.run();
      binding.require(context);
      // This conflict skips only this source and records no key, so a later call may ask again.
      if (response.status == 409 && "scan_auth_run_unavailable"
          .equals(response.payload.optString("error"))) continue;
      boolean declared = ScanAuthRecoveryPolicy.unsupportedInitial(response.status, response.payload);
      // Any other unsuccessful or capability-less reply aborts the remaining sources with an
      // IOException.
      if (!declared && (!response.isSuccessful() || !response.payload.optBoolean("auth_recovery_v1"))) {
        throw new IOException("scan_auth_recovery_unavailable");
      }
      if ("assigned".equals(response.payload.optString("status")) && immediateExecutor != null) {
        JSONObject grant = response.payload.optJSONObject("grant");
        String assignedRequestId = response.payload.optString("request_id");
        String planId = plan.getString("id");
        // An assigned grant is run here only if the grant run, reply run and requested id all
        // equal the plan id and the assigned request id is a UUID.
        if (grant != null && planId.equals(grant.optString("run_id"))
            && planId.equals(response.payload.optString("run_id"))
            && planId.equals(response.payload.optString("requested_request_id"))
            && ScanAssistWakePolicy.uuid(assignedRequestId)) {
          long expected = ScanAuthRecoveryPolicy.remaining(grant, binding.device,
              assignedRequestId, source, "automatic",
              ScanAssistWakePolicy.time(response.payload.optString("server_time")));
          // A non-positive remaining time drops the grant without running it.
          if (expected > 0) {
            immediateExecutor.recover(binding, grant, granted + expected);
            ownership.run();
            binding.require(context);
          }
        }
      }
      // Only declared-unsupported replies and final statuses are remembered. Assigned and checking
      // replies stay unrecorded, so a later call retries them. The set is capped at 24, oldest
      // first.
      if (declared || java.util.Arrays.asList("session_available",
          "unavailable", "blocked").contains(response.payload.optString("status"))) {
        synchronized (AUTOMATIC_REQUESTS) {
          AUTOMATIC_REQUESTS.add(requestKey);
          while (AUTOMATIC_REQUESTS.size() > 24) {
            AUTOMATIC_REQUESTS.remove(AUTOMATIC_REQUESTS.iterator().next());
          }
        }
      }
    }
  }

  static boolean networkAllowed(Context context) {
    return ScanParticipationPolicy.collaborationNetworkAllowed(context)
        && CourtSessionPreferences.networkAllowed(context);
  }

  /** Adds the recovery capability and the sources this device can serve. */
  static void advertise(Context context, JSONObject heartbeat,
      String collectionId, long collectionEpoch) throws Exception {
    // The capability is always advertised, but with an empty source list while collaboration or
    // session network use is not allowed.
    JSONArray sources = networkAllowed(context)
        ? CourtAccountsStore.recoverySources(context, collectionId, collectionEpoch)
        : new JSONArray();
    heartbeat.put("auth_recovery_v1", true)
        .put("auth_recovery_sources", sources)
        .put("auth_recovery_checked_at", ScanAssistWakePolicy.iso(System.currentTimeMillis()))
        .put("auth_recovery_mobile_allowed",
            CourtSessionPreferences.allowMobileData(context));
  }

  static JSONObject awaitSource(Context context,
      ScanAssistPushManager.Binding binding, String source, String requestId,
      String mode, String runId, long deadline, Runnable ownership) throws Exception {
    // Polls without a session probe and without the early return for a manual request while the
    // network is not allowed.
    return awaitSource(context, binding, source, requestId, mode, runId,
        deadline, ownership, null, false);
  }

  static JSONObject awaitSource(Context context,
      ScanAssistPushManager.Binding binding, String source, String requestId,
      String mode, String runId, long deadline, Runnable ownership,
      SessionObservation observation, boolean returnWhenControlledOnline) throws Exception {
    JSONObject body = new JSONObject().put("request_id", requestId).put("mode", mode);
    // run_id is sent only when it is a UUID.
    if (ScanAssistWakePolicy.uuid(runId)) body.put("run_id", runId);
    boolean controlPlaneChecked = false;
    // Deadline and sleep slices use elapsedRealtime, so changes to the wall clock do not shorten
    // or stretch the wait.
    while (SystemClock.elapsedRealtime() < deadline) {
      ownership.run();
      binding.require(context);
      JSONObject current = observation == null ? null : observation.fresh();
      ownership.run();
      binding.require(context);
      // The observation may take a long time, so the deadline is checked again before the request
      // is sent.
      if (SystemClock.elapsedRealtime() >= deadline) {
        throw new IOException("scan_auth_recovery_timeout");
      }
      long age = current == null ? Long.MAX_VALUE : System.currentTimeMillis()
          - ScanAssistWakePolicy.time(current.optString("checked_at"));
      // A stale or missing observation removes the session left from a previous round, so an old
      // session is never resent.
      if (age >= 0 && age <= 15_000L) body.put("session", current);
      else body.remove("session");
      ScanCoordinationClient.Response response = new ScanCoordinationClient(context).execute(
          binding.credentials, ScanCoordinationClient.authRecoveryRequest(source, body, ""));
      ownership.run();
      binding.require(context);
      if (ScanAuthRecoveryPolicy.unsupportedInitial(response.status, response.payload)) {
        return new JSONObject().put("status", "unsupported");
      }
      // The reply must echo source, requested id and mode, and carry a UUID request id. With an
      // empty runId, the reply run_id must be null, absent or empty. Otherwise it must match.
      if (!response.isSuccessful() || !response.payload.optBoolean("auth_recovery_v1")
          || !source.equals(response.payload.optString("source"))
          || !requestId.equals(response.payload.optString("requested_request_id"))
          || !mode.equals(response.payload.optString("mode"))
          || !ScanAssistWakePolicy.uuid(response.payload.optString("request_id"))
          || (runId.isEmpty() ? (!response.payload.isNull("run_id")
          && !response.payload.optString("run_id").isEmpty())
          : !runId.equals(response.payload.optString("run_id")))) {
        throw new IOException("scan_auth_recovery_unavailable");
      }
      String status = response.payload.optString("status");
      if (java.util.Arrays.asList("session_available", "unavailable", "blocked").contains(status)) {
        return response.payload;
      }
      JSONObject grant = response.payload.optJSONObject("grant");
      // An assigned reply is returned only while its grant still has time left for this device. An
      // expired assignment falls through and the loop polls again.
      if ("assigned".equals(status) && ScanAuthRecoveryPolicy.remaining(grant, binding.device,
          response.payload.getString("request_id"), source, mode,
          ScanAssistWakePolicy.time(response.payload.optString("server_time"))) > 0) {
        return response.payload;
      }
      if (!"assigned".equals(status) && !"checking_session".equals(status)) {
        throw new IOException("scan_auth_recovery_invalid");
      }
      // For a manual request with no run and no grant, while the network is not allowed, the
      // caller gets the reply at once instead of polling to the deadline.
      if (returnWhenControlledOnline && "manual".equals(mode) && runId.isEmpty()
          && !response.payload.has("grant")
          && requestId.equals(response.payload.optString("request_id"))
          && !networkAllowed(context)) {
        return response.payload;
      }
      // The server's retry delay is clamped to between 1.5 and 2 seconds, and never past the
      // deadline. For example, a 500 ms delay waits 1500 ms, and a 5000 ms delay waits 2000 ms.
      long wait = ScanAssistWakePolicy.time(response.payload.optString("retry_at"))
          - ScanAssistWakePolicy.time(response.payload.optString("server_time"));
      long until = Math.min(deadline, SystemClock.elapsedRealtime()
          + Math.max(1_500L, Math.min(2_000L, wait)));
      // The probe is told once, only on the first checking_session reply for the same request id,
      // and only while budget remains.
      if (!controlPlaneChecked && "checking_session".equals(status) && observation != null
          && requestId.equals(response.payload.optString("request_id"))) {
        long observationBudget = deadline - SystemClock.elapsedRealtime();
        if (observationBudget > 0) {
          observation.afterFirstChecking(observationBudget);
        }
        controlPlaneChecked = true;
      }
      while (SystemClock.elapsedRealtime() < until) {
        ownership.run();
        binding.require(context);
        // The latch is never counted down, so await simply sleeps for up to 100 ms and stays
        // interruptible. Ownership and binding are checked between the sleeps.
        new CountDownLatch(1).await(Math.min(100L, until - SystemClock.elapsedRealtime()),
            TimeUnit.MILLISECONDS);
      }
    }
    throw new IOException("scan_auth_recovery_timeout");
  }

  static CourtAutoLoginController.CredentialDispatchGate dispatchGate(Context context,
      ScanAssistPushManager.Binding binding, JSONObject grant, long deadline,
      BooleanSupplier currentOwner) {
    return new CourtAutoLoginController.CredentialDispatchGate() {
      @Override public boolean current() {
        // Any RuntimeException from the checks counts as not current.
        try {
          return binding.current(context) && currentOwner.getAsBoolean()
              && networkAllowed(context)
              && SystemClock.elapsedRealtime() < deadline;
        } catch (RuntimeException ignored) { return false; }
      }
      @Override public void authorize(BooleanSupplier before,
          java.util.function.Consumer<Boolean> completed) {
        // Authorization runs on the dispatch thread, and completed is called exactly once. It is
        // false on any exception or failed check.
        DISPATCH.execute(() -> {
          boolean allowed = false;
          try {
            binding.require(context);
            if (currentOwner.getAsBoolean() && before.getAsBoolean()
                && networkAllowed(context)
                && SystemClock.elapsedRealtime() < deadline) {
              ScanCoordinationClient.Response response = new ScanCoordinationClient(context)
                  .execute(binding.credentials, ScanCoordinationClient.authRecoveryRequest(
                      grant.getString("source"), grantBody(grant), "dispatch"));
              // Every precondition is checked again after the reply, since ownership, network or
              // deadline may change during the request.
              allowed = response.isSuccessful() && response.payload.optBoolean("accepted")
                  && binding.current(context) && currentOwner.getAsBoolean()
                  && before.getAsBoolean() && networkAllowed(context)
                  && SystemClock.elapsedRealtime() < deadline;
            }
          } catch (Exception ignored) {}
          completed.accept(allowed);
        });
      }
    };
  }

  static void finish(Context context, ScanAssistPushManager.Binding binding,
      JSONObject grant, CourtAutoLoginController.RecoveryResult result,
      boolean explicit, boolean ioCompleted) {
    try {
      binding.require(context);
      // Without completed I/O the outcome is reported as uncertain, whatever the result says. The
      // report is best-effort, and failures are swallowed.
      JSONObject body = grantBody(grant).put("outcome", ioCompleted
              ? ScanAuthRecoveryPolicy.outcome(result, explicit) : "uncertain")
          .put("io_completed", ioCompleted)
          .put("credential_dispatched", result != null && result.credentialDispatchStarted);
      new ScanCoordinationClient(context).execute(binding.credentials,
          ScanCoordinationClient.authRecoveryRequest(grant.getString("source"), body, "finish"));
      binding.require(context);
    } catch (Exception ignored) {}
  }
  static CourtAutoLoginController.CredentialDispatchGate dispatchGate(
      Context context, ScanAssistPushManager.Binding binding, JSONObject grant,
      long deadline, BooleanSupplier currentOwner,
      ScanAuthRecoveryGrantFence.Token token) {
    CourtAutoLoginController.CredentialDispatchGate inner =
        dispatchGate(context, binding, grant, deadline, currentOwner);
    return new CourtAutoLoginController.CredentialDispatchGate() {
      // Both gates require the token to still own its grant in the fence.
      @Override public boolean current() { return GRANTS.owns(token) && inner.current(); }
      @Override public void authorize(BooleanSupplier before,
          java.util.function.Consumer<Boolean> completed) {
        // If the fence refuses to start dispatch, completion is false and no request is sent.
        if (!GRANTS.beginDispatch(token)) { completed.accept(false); return; }
        inner.authorize(before, allowed -> {
          // The server's answer is stored on the token, so the token-aware finish can tell whether
          // dispatch was accepted.
          token.dispatchAccepted = allowed;
          completed.accept(allowed && GRANTS.owns(token));
        });
      }
    };
  }

  static void finish(Context context, ScanAssistPushManager.Binding binding,
      JSONObject grant, CourtAutoLoginController.RecoveryResult result,
      boolean explicit, boolean ioCompleted, ScanAuthRecoveryGrantFence.Token token) {
    // A token that no longer owns its grant reports nothing and is not completed here.
    if (!GRANTS.owns(token)) return;
    try {
      // Skips the report when a dispatch was attempted but not accepted.
      if (!token.dispatchAttempted || token.dispatchAccepted) {
        finish(context, binding, grant, result, explicit, ioCompleted);
      }
    } finally { GRANTS.complete(token); }
  }

  static void cancel(Context context, ScanAssistPushManager.Binding binding,
      String source, String requestId) {
    // Nothing is queued for a null binding or a request id that is not a UUID. Otherwise the
    // cancel is sent later on the dispatch thread, and errors are swallowed.
    if (binding == null || !ScanAssistWakePolicy.uuid(requestId)) return;
    DISPATCH.execute(() -> {
      try {
        binding.require(context);
        new ScanCoordinationClient(context).execute(binding.credentials,
            ScanCoordinationClient.authRecoveryRequest(source,
                new JSONObject().put("request_id", requestId), "cancel"));
      } catch (Exception ignored) {}
    });
  }

  private static JSONObject grantBody(JSONObject grant) throws Exception {
    // getString throws when id or token is missing. Every caller catches that and treats it as a
    // failed request.
    return new JSONObject().put("grant_id", grant.getString("id"))
        .put("grant_token", grant.getString("token"));
  }
}
