/*
 * Decides which requested scan sources can join a manual collaboration by asking a coordination
 * service, through a Port, for a preflight answer and, when sources are not yet eligible, by
 * creating or following a background wake request. The discover entry points check the port, fix a
 * 12-second budget on the port's elapsed clock, and reuse a prior result's verification token and
 * wake intent when that result belongs to the same port scope. They then take one of two paths:
 * discoverFresh when the preflight reports fresh sessions, or a shorter polling path otherwise.
 * Every coordination request goes through fetch or begin, which check the port before and after
 * each call and cap it at a few seconds inside the deadline. Responses are merged onto the first
 * preflight's server clock, and results returned past the budget carry their timing in a
 * DeadlineSnapshot that deadlineResultDelivered can check.
 */
package ar.com.pelbefen.app;

import java.io.IOException;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistDiscovery {
  /**
   * Budget in port-elapsed milliseconds; each discovery's main deadline is its start plus this
   * value.
   */
  static final long BUDGET_MS = 12_000L;
  /**
   * Accepts only a DeadlineSnapshot that began no earlier than begin and returned at least a full
   * budget after its own start, with ended at most 1 s after that return and the whole span within
   * the snapshot's allowed budget plus 1 s. For example, with began = begin = 0, returnedAt =
   * 12500, ended = 13200 and a 16 s allowance, every check passes.
   */
  static boolean deadlineResultDelivered(JSONObject result, long begin, long ended) {
    if (!(result instanceof DeadlineSnapshot)) return false;
    DeadlineSnapshot snapshot = (DeadlineSnapshot) result;
    return begin <= snapshot.began && snapshot.returnedAt >= snapshot.began + BUDGET_MS
      && ended >= snapshot.returnedAt && ended - snapshot.returnedAt <= 1000L
      && ended - begin <= snapshot.allowedBudget + 1000L;
  }
  /**
   * Hard limit for the grace phase, 16 s after the start, so a wake that is still pending gets at
   * most 4 s past the normal budget.
   */
  private static final long PENDING_GRACE_MAX_MS = BUDGET_MS + 4_000L;
  /**
   * Lifetime of a non-durable wake intent, counted from its creation on the port clock.
   */
  private static final long INTENT_TTL_MS = 60_000L;
  /**
   * A request already sent: await blocks up to a timeout, completed returns a result without
   * waiting (null by default), sent is the port-elapsed send time, and cancel releases it.
   */
  interface Pending { JSONObject await(long timeoutMs) throws Exception; default JSONObject completed() throws Exception { return null; } long sent(); void cancel(); }
  /**
   * Supplies the clock, cancellation checks through validate, waiting and requests; the
   * preparation hooks let a durable wake be stored and resumed across calls.
   */
  interface Port {
    long elapsed(); void validate() throws Exception; void waitMs(long ms) throws Exception;
    JSONObject request(ScanCoordinationClient.RequestSpec spec, long timeoutMs) throws Exception;
    default void rememberPreparation(String wakeId, JSONArray sources) {}
    default void acceptPreparation(String wakeId, long ttlMs) {}
    /**
     * Intents and snapshots are bound to this object by identity, so a result from one port scope
     * is never reused under another.
     */
    default Object scope() { return this; }
    default JSONObject resumePreparation(JSONArray sources) { return null; }
    /**
     * Runs the request synchronously and wraps the answer, so await and completed both return it
     * at once; the send time is read before the request starts.
     */
    default Pending begin(ScanCoordinationClient.RequestSpec spec, long timeoutMs) throws Exception {
      long sent = elapsed(); JSONObject response = request(spec, timeoutMs);
      return new Pending() {
        public JSONObject await(long ignored) { return response; }
        public JSONObject completed() { return response; }
        public long sent() { return sent; }
        public void cancel() {}
      };
    }
  }
  /**
   * Has the same message as unavailable(), but its own type lets the polling code treat running
   * out of time as recoverable.
   */
  private static final class DeadlineReached extends IllegalStateException {
    DeadlineReached() { super("scan_manual_collaboration_unavailable"); }
  }

  /**
   * Remembers which wake request covers which sources; the sources are kept as serialized JSON and
   * parsed again on each check.
   */
  private static final class WakeIntent {
    final Object scope; final String id, sources; final long createdAt; final boolean durable; final long expiresAt;
    WakeIntent(Object scope, String id, JSONArray sources, long createdAt) {
      this(scope, id, sources, createdAt, false, createdAt + INTENT_TTL_MS);
    }
    WakeIntent(Object scope, String id, JSONArray sources, long createdAt, boolean durable, long expiresAt) {
      this.scope = scope; this.id = id; this.sources = sources.toString();
      this.createdAt = createdAt; this.durable = durable; this.expiresAt = expiresAt;
    }
    /**
     * Usable only under the same scope, not created in the future, before expiry, and when every
     * wanted source is among the stored ones.
     */
    boolean current(Port port, JSONArray wanted) throws Exception {
      long age = port.elapsed() - createdAt;
      return scope == port.scope() && age >= 0L && port.elapsed() < expiresAt
        && subset(wanted, new JSONArray(sources));
    }
  }
  /**
   * Mutable holder through which discoverFresh hands the chosen wake back to discover.
   */
  private static final class IntentState { WakeIntent wake; }
  /**
   * A parsed copy of a result that also records the port scope and wake intent, so a later call
   * can recognize and reuse it.
   */
  private static class IntentSnapshot extends JSONObject {
    final Object scope; final WakeIntent intent;
    IntentSnapshot(JSONObject source, Object scope, WakeIntent intent) throws Exception {
      super(source.toString()); this.scope = scope; this.intent = intent;
    }
  }
  /**
   * Records when discovery began, when it answered, and the budget the answer was allowed to use;
   * the short constructor allows the normal 12 s and attaches no intent.
   */
  private static final class DeadlineSnapshot extends IntentSnapshot {
    final long began; final long returnedAt; final long allowedBudget;
    DeadlineSnapshot(JSONObject source, long began, long returnedAt) throws Exception {
      this(source, began, returnedAt, BUDGET_MS, null, null);
    }
    DeadlineSnapshot(JSONObject source, long began, long returnedAt, long allowedBudget,
      Object scope, WakeIntent intent) throws Exception {
      super(source, scope, intent); this.began = began; this.returnedAt = returnedAt;
      this.allowedBudget = allowedBudget;
    }
  }
  /**
   * True when every entry of wanted, read as a string, appears in allowed; an empty wanted array
   * is always a subset.
   */
  private static boolean subset(JSONArray wanted, JSONArray allowed) {
    java.util.Set<String> current = new java.util.HashSet<>();
    for (int i = 0; i < allowed.length(); i++) current.add(allowed.optString(i));
    for (int i = 0; i < wanted.length(); i++) if (!current.contains(wanted.optString(i))) return false;
    return true;
  }
  /**
   * True for a snapshot whose durable intent is live at now, whose preparation_state is waiting,
   * and that still has waiting rows.
   */
  static boolean pendingPreparation(JSONObject result, long now) {
    if (!(result instanceof IntentSnapshot)) return false;
    WakeIntent wake = ((IntentSnapshot) result).intent;
    return wake != null && wake.durable && now >= wake.createdAt && now < wake.expiresAt
      && "waiting".equals(result.optString("preparation_state"))
      && waiting(result);
  }
  /**
   * Keeps rows in their current order but drops those whose source is not wanted; the result
   * object is changed in place and returned.
   */
  private static JSONObject select(JSONObject result, JSONArray wanted) throws Exception {
    JSONArray selected = new JSONArray(), sources = result.getJSONArray("sources");
    for (int i = 0; i < sources.length(); i++) {
      JSONArray one = new JSONArray().put(sources.getJSONObject(i).getString("source"));
      if (subset(one, wanted)) selected.put(sources.getJSONObject(i));
    }
    return result.put("sources", selected);
  }
  /**
   * Starts a request whose timeout is the lesser of 3 s and the time left, failing with
   * DeadlineReached once the deadline has passed.
   */
  private static Pending begin(Port port, ScanCoordinationClient.RequestSpec spec, long deadline)
    throws Exception {
    port.validate(); long remaining = deadline - port.elapsed();
    if (remaining <= 0L) throw new DeadlineReached();
    return port.begin(spec, Math.min(3_000L, remaining));
  }
  /**
   * Each request gets 3 s counted from its send time, not from this call. For example, sent at
   * 1000, now 2500 and a deadline of 10000 give min(7500, 1500) = 1500 ms; an answer that arrives
   * after the deadline is still rejected.
   */
  private static JSONObject await(Port port, Pending pending, long deadline) throws Exception {
    long timeout = Math.min(deadline - port.elapsed(), 3_000L - (port.elapsed() - pending.sent()));
    if (timeout <= 0L) throw new DeadlineReached();
    JSONObject response = pending.await(timeout); port.validate();
    if (port.elapsed() >= deadline) throw new DeadlineReached(); return response;
  }
  private ScanAssistDiscovery() {}

  static JSONObject discover(JSONArray sources, Port port) throws Exception {
    return discover(sources, port, null);
  }

  static JSONObject discover(JSONArray sources, Port port, JSONObject previous) throws Exception {
    return discover(sources, port, previous, false);
  }

  static JSONObject refreshBeforeLocalLogin(JSONArray sources, Port port, JSONObject previous)
    throws Exception {
    return discover(sources, port, previous, true);
  }

  static JSONObject discover(JSONArray sources, Port port, JSONObject previous,
    boolean beforeLocalLogin) throws Exception { return discover(sources, port, previous, beforeLocalLogin, true); }

  /**
   * The other overloads default previous to null, beforeLocalLogin to false and retryPreparation
   * to true.
   */
  static JSONObject discover(JSONArray sources, Port port, JSONObject previous,
    boolean beforeLocalLogin, boolean retryPreparation) throws Exception {
    port.validate(); long started = port.elapsed(), deadline = started + BUDGET_MS;
    // A previous result is reused only if it is an IntentSnapshot made under the same port scope;
    // any other object is ignored.
    IntentSnapshot prior = previous instanceof IntentSnapshot snapshot
      && snapshot.scope == port.scope() ? snapshot : null;
    IntentState state = new IntentState();
    // A durable intent defines the sources being covered; otherwise the covered set is just the
    // requested sources.
    JSONArray covered = prior != null && prior.intent != null && prior.intent.durable
      ? new JSONArray(prior.intent.sources) : sources;
    // A durable prior intent must still be live, and the requested sources must fall inside its
    // recorded verification sources; otherwise discovery fails instead of creating a second
    // preparation.
    if (prior != null && prior.intent != null && prior.intent.durable
      && (!prior.intent.current(port, covered) || prior.optJSONArray("verification_sources") == null
      || !subset(sources, prior.optJSONArray("verification_sources")))) throw unavailable();
    if (prior != null && prior.intent != null && prior.intent.current(port, covered)) {
      state.wake = prior.intent;
    } else if (state.wake == null && prior == null) {
      JSONObject resumed = port.resumePreparation(sources);
      if (resumed != null) state.wake = new WakeIntent(port.scope(), resumed.getString("id"),
        resumed.getJSONArray("sources"), started, true,
        started + resumed.getLong("remaining"));
    }
    // The verification window defaults to 30 s from the start and is replaced below when a prior
    // result still has more than 3 s left on its own window.
    long assistDeadline = started + 30_000L;
    String reusableToken = ""; JSONArray activeSources = sources;
    if (prior != null && previous.optLong("verification_deadline", 0L) > started + 3_000L
       && previous.optJSONArray("verification_sources") != null
       && subset(sources, previous.optJSONArray("verification_sources"))) {
      activeSources = previous.getJSONArray("verification_sources");
      reusableToken = previous.optString("verification_token");
      assistDeadline = previous.getLong("verification_deadline");
    }
    // The first preflight sends the reusable token, empty when there is none; processBase marks
    // the 8 s limit for the non-fresh path.
    JSONObject first = fetch(port, ScanCoordinationClient.manualPreflightRequest(activeSources,
      reusableToken), deadline); long now = started, processBase = now + 8000L; if (!ManualCooperationPreflight.validDiscovery(first, activeSources)) throw unavailable();
    boolean freshPrepared = first.optBoolean("manual_fresh_sessions_v1");
    if (freshPrepared) {
      String token = first.optString("verification_token");
      // A fresh-session answer must carry a token, and when a token was reused, the service must
      // return that same one.
      if (token.isEmpty() || !reusableToken.isEmpty() && !reusableToken.equals(token)) throw unavailable();
      // discoverFresh receives started as its deadline parameter and the 12 s limit as
      // knownDeadline.
      JSONObject result = discoverFresh(activeSources, sources, port, first, started, deadline,
        assistDeadline, state, beforeLocalLogin, retryPreparation);
      // Rebuilds the rows in the order of the requested sources; rows for sources that were not
      // requested are dropped, and a source requested twice yields its row twice.
      JSONArray ordered = new JSONArray(), rows = result.getJSONArray("sources");
      for (int request = 0; request < sources.length(); request++)
        for (int row = 0; row < rows.length(); row++)
          if (sources.getString(request).equals(rows.getJSONObject(row).getString("source")))
            ordered.put(rows.getJSONObject(row));
      // The verification sources and window are stored so the next call can pass this result back
      // as previous and reuse the token.
      result.put("sources", ordered).put("verification_sources", new JSONArray(activeSources.toString())).put("verification_deadline", assistDeadline);
      if (!ManualCooperationPreflight.validDiscovery(result, sources)) throw unavailable();
      port.validate();
      // Keeps any deadline timing from discoverFresh while attaching this port's scope and the
      // chosen wake intent.
      return result instanceof DeadlineSnapshot
        ? new DeadlineSnapshot(result, ((DeadlineSnapshot) result).began,
          ((DeadlineSnapshot) result).returnedAt, ((DeadlineSnapshot) result).allowedBudget,
          port.scope(), state.wake) : new IntentSnapshot(result, port.scope(), state.wake);
    }
    // Only the non-fresh path reaches this line, so phaseDeadline is the 8 s limit and the process
    // poll offsets apply below.
    long phaseDeadline = freshPrepared ? deadline : processBase;

    long firstServer = ScanAssistWakePolicy.time(first.optString("server_time"));
    // All later expiry values are capped by this expiry from the first response.
    long authoritativeExpiry = freshPrepared ? firstServer + 30_000L
      : ScanAssistWakePolicy.time(first.optString("expires_at"));
    long[] freshPolls = {1500L, 5000L, 9500L}, processPolls = {500L, 1500L, 3500L};
    // Up to three refreshes, at 0.5, 1.5 and 3.5 s after the start, while any row is still
    // waiting.
    for (int poll = 0; poll < 3 && waiting(first); poll++) {
      long target = now + (freshPrepared ? freshPolls[poll]
        : processPolls[poll]);
      while (port.elapsed() < target) { port.validate(); port.waitMs(Math.min(100L, target - port.elapsed())); }
      long freshSent = port.elapsed();
      // Later refreshes use the requested sources and the token from the latest response, not the
      // reused verification set.
      first = fetch(port, ScanCoordinationClient.manualPreflightRequest(sources, first.optString("verification_token")), phaseDeadline);
      if (!ManualCooperationPreflight.validDiscovery(first, sources)) throw unavailable();
      // Moves each refreshed response onto the first response's server clock. For example, if the
      // refresh is sent 1500 ms after the start and lives 10000 ms, its expiry becomes firstServer
      // + 11500, unless the first expiry is earlier.
      long maxLifetime = ScanAssistWakePolicy.time(first.optString("expires_at"))
        - ScanAssistWakePolicy.time(first.optString("server_time"));
      first.put("server_time", ScanAssistWakePolicy.iso(firstServer));
      first.put("expires_at", ScanAssistWakePolicy.iso(Math.min(authoritativeExpiry,
        firstServer + freshSent - now + maxLifetime)));
    }
    // If the service switched to fresh sessions during polling and rows are still waiting, those
    // rows are reported as unavailable and the result is marked unconfirmed.
    if (waiting(first) && first.optBoolean("manual_fresh_sessions_v1")) {
      first.put("assistance_unconfirmed", true); JSONArray rows = first.getJSONArray("sources");
      for (int row = 0; row < rows.length(); row++) if (ManualCooperationPreflight.waiting(rows.getJSONObject(row)))
        rows.getJSONObject(row).put("availability_reason", "unavailable");
      return first;
    } else if (waiting(first)) {
      return first;
    }

    JSONArray rows = first.optJSONArray("sources"), missing = new JSONArray();
    // Each requested source needs exactly one row here; a count mismatch ends discovery.
    if (rows == null || rows.length() != sources.length()) throw unavailable();
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.getJSONObject(i); if (!row.optBoolean("eligible")) missing.put(row.getString("source"));
    }
    // When nothing is missing, no wake request is made.
    if (missing.length() == 0) return first;
    String wakeId = UUID.randomUUID().toString();
    WakeSnapshot created = createWake(port, wakeId, missing, phaseDeadline);
    long sent = created.sent;
    JSONObject wake = created.value;
    // A disabled wake leaves the preflight answer unchanged.
    if (!wake.optBoolean("enabled")) return first;
    long begin = port.elapsed();
    long[] pollsNeeded = {500L, 2500L, 5000L};
    for (int attempt = 0; attempt < 3 && wake.optBoolean("pending"); attempt++) {
      // Wake status polls run 0.5, 2.5 and 5 s after creation, but never later than 700 ms before
      // the phase limit.
      long target = Math.min(phaseDeadline - 700L, begin + pollsNeeded[attempt]);
      while (port.elapsed() < target) { port.validate(); port.waitMs(Math.min(100L, target - port.elapsed())); }
      sent = port.elapsed();
      wake = fetch(port, ScanCoordinationClient.assistWakeStatusRequest(wakeId, null), phaseDeadline);
      validate(wake, wakeId, missing, port.elapsed() - sent);
    }
    // Still pending after the last poll means the answer may improve later, so it is flagged as
    // unconfirmed.
    if (wake.optBoolean("pending")) first.put("assistance_unconfirmed", true);
    port.validate(); JSONArray wakeRows = wake.getJSONArray("sources");
    boolean updated = false;
    long firstPreflightServer = ScanAssistWakePolicy.time(first.optString("server_time"));
    long firstPreflightExpiry = ScanAssistWakePolicy.time(first.optString("expires_at"));
    long wakeLifetime = ScanAssistWakePolicy.time(wake.optString("expires_at"))
      - ScanAssistWakePolicy.time(wake.optString("server_time"));
    // A row becomes eligible when any eligible wake row names the same source; availability_reason
    // is set only for responses that use the manual availability format.
    for (int index = 0; index < rows.length(); index++) {
      for (int flat = 0; flat < wakeRows.length(); flat++) {
        JSONObject target = rows.getJSONObject(index), source = wakeRows.getJSONObject(flat);
        if (!target.optString("source").equals(source.optString("source"))
          || !source.optBoolean("eligible")) continue;
        target.put("eligible", true).put("eligible_count", source.getInt("eligible_count"));
        if (first.optBoolean("manual_availability_v1")) target.put("availability_reason", "available");
        updated = true;
      }
    }
    // The shortened expiry uses the send time of the last wake answer, taken on the first
    // preflight's server clock and never later than the first preflight's own expiry.
    if (updated) first.put("expires_at", ScanAssistWakePolicy.iso(Math.min(firstPreflightExpiry,
      firstPreflightServer + sent - now + wakeLifetime)));
    return first;
  }

  /**
   * Here deadline holds the discovery start and knownDeadline the 12 s limit; each poll offset and
   * merge is measured from that start.
   */
  private static JSONObject discoverFresh(JSONArray active, JSONArray originalSources, Port port,
    JSONObject first, long deadline, long knownDeadline, long assistDeadline,
    IntentState state, boolean beforeLocalLogin, boolean retryPreparation) throws Exception {
    long serverBase = ScanAssistWakePolicy.time(first.optString("server_time"));
    String verification = first.optString("verification_token");
    JSONArray missing = new JSONArray(), rows = first.getJSONArray("sources");
    // Only sources that were actually requested count as missing, even when the active
    // verification set is wider.
    for (int index = 0; index < rows.length(); index++) {
      if (!rows.getJSONObject(index).optBoolean("eligible") && subset(new JSONArray()
        .put(rows.getJSONObject(index).getString("source")), originalSources))
        missing.put(rows.getJSONObject(index).getString("source"));
    }
    // With nothing missing, the first answer is put on the shared clock and filtered with no wake
    // data.
    if (missing.length() == 0) return select(mergeFresh(first, deadline, null, 0L,
      serverBase, deadline, port.elapsed()), originalSources);
    // A stored wake is reused only if it is live and covers every missing source.
    WakeIntent wake = state.wake; if (wake != null && !wake.current(port, missing)) wake = null;
    // Before a local login, no new wake is created; the caller gets the first answer marked as
    // uncertain.
    if (wake == null && beforeLocalLogin)
      return uncertainMetadata(select(mergeFresh(first, deadline, null, 0L,
        serverBase, deadline, port.elapsed()), originalSources));
    // A reused wake keeps its id and its original source list, which the service answers must
    // match.
    String wakeId = wake == null ? UUID.randomUUID().toString() : wake.id;
    JSONArray storedSources = wake == null ? missing : new JSONArray(wake.sources);
    long wakeCreated = port.elapsed();
    WakeSnapshot created;
    // The three cases are: create a new wake, resend a durable preparation with retry set, or ask
    // only for the status of the existing wake.
    if (wake == null) {
      created = createWake(port, wakeId, storedSources, knownDeadline);
    } else if (wake.durable && !beforeLocalLogin && retryPreparation) {
      ScanCoordinationClient.RequestSpec retry = ScanCoordinationClient.assistWakeRequest(
        new JSONObject().put("request_id", wakeId).put("mode", "manual")
          .put("sources", storedSources).put("manual_preparation_v2", true)
          .put("retry", true));
      created = wakeFetch(port, retry, wakeId, storedSources, knownDeadline, 4_000L);
    } else {
      created = wakeFetch(port, ScanCoordinationClient.assistWakeStatusRequest(wakeId, null),
        wakeId, storedSources, knownDeadline, 3_000L);
    }
    // The wake exchange may have run past the intent's expiry, so its coverage is checked again.
    if (wake != null && !wake.current(port, missing)) throw unavailable();
    boolean preparationV2 = created.value.optBoolean("manual_preparation_v2",
      false);
    // The preparation lifetime must be between zero and 15 minutes; outside that range a v2 answer
    // is rejected.
    long preparationLifetime = ScanAssistWakePolicy.time(created.value.optString("preparation_deadline_at"))
      - ScanAssistWakePolicy.time(created.value.optString("server_time"));
    if (preparationV2 && (preparationLifetime <= 0L
      || preparationLifetime > 900_000L)) throw unavailable();
    // A new intent is durable only for v2 preparations, and then expires one lifetime after the
    // request was sent; otherwise the 60 s TTL applies.
    if (wake == null) { wake = new WakeIntent(port.scope(), wakeId, missing, wakeCreated,
      preparationV2, preparationV2 ? created.sent + preparationLifetime
        : wakeCreated + INTENT_TTL_MS); }
    // Setting this lets discover attach the intent to its result, so the next call can reuse it.
    state.wake = wake;
    // The port is told how long the preparation remains valid, using the earlier of the intent
    // expiry and the server lifetime, counted from now.
    if (preparationV2) { port.acceptPreparation(wakeId, Math.min(state.wake.expiresAt,
      created.sent + preparationLifetime) - port.elapsed()); }
    JSONObject processed = created.value, latest = mergeFresh(first, deadline, processed,
      created.sent, serverBase, deadline, port.elapsed());
    latest = select(latest, originalSources);
    // A v2 preparation or a pre-login call returns at once; polling continues only for older
    // wakes.
    if (beforeLocalLogin) return uncertainMetadata(latest);
    if (preparationV2) return uncertainMetadata(latest);
    // Poll times are offsets from the start: 1.5, 5, 9.5 and 11 s, all inside the 12 s budget.
    long[] polls = {1500L, 5000L, 9500L, 11_000L};
    long freshBase = deadline, freshProcessed = created.sent; JSONObject freshFirst = first;
    for (int poll = 0; poll < polls.length; poll++) {
      if (!pending(latest)) return uncertainMetadata(latest);
      while (port.elapsed() < deadline + polls[poll]) {
        port.validate(); port.waitMs(Math.min(100L,
          deadline + polls[poll] - port.elapsed()));
      }
      Pending firstPending = null, processedPending = null; JSONObject completedFirst = null, completedProcessed = null;
      try {
        // Each round sends up to two requests at once: a preflight refresh while rows are pending,
        // and a wake status while the wake is still pending.
        if (pending(freshFirst)) firstPending = begin(port, ScanCoordinationClient.manualPreflightRequest(
          active, verification), knownDeadline);
        if (processed.optBoolean("enabled") && processed.optBoolean("pending"))
          processedPending = begin(port, ScanCoordinationClient.assistWakeStatusRequest(wakeId, null),
            knownDeadline);
        if (firstPending == null && processedPending == null) break;
        if (firstPending != null) {
          completedFirst = await(port, firstPending, knownDeadline);
          // A refreshed preflight must stay in fresh-session mode with the same token; any
          // mismatch ends discovery rather than mixing sessions.
          if (!completedFirst.optBoolean("manual_fresh_sessions_v1")
            || !verification.equals(completedFirst.optString("verification_token"))
            || !ManualCooperationPreflight.validDiscovery(completedFirst, active)) throw unavailable();
          freshBase = firstPending.sent(); freshFirst = completedFirst;
        }
        if (processedPending != null) {
          completedProcessed = await(port, processedPending, knownDeadline);
          // A wake status is checked against the stored sources, with its age measured from the
          // send time of its own request.
          validate(completedProcessed, wakeId, storedSources, port.elapsed() - processedPending.sent());
          freshProcessed = processedPending.sent(); processed = completedProcessed;
        }
      } catch (Exception error) {
        port.validate();
        // Only running out of time is recovered from here; every other failure propagates once the
        // port is still valid.
        if (!(error instanceof DeadlineReached) && !(error instanceof TimeoutException)) throw error;
        long nowAfterFailure = port.elapsed();
        boolean completedAny = false;
        // Results that arrived before the timeout are still used, so the same validity checks as
        // the normal path apply to them.
        if (firstPending != null) completedFirst = firstPending.completed();
        if (completedFirst != null) { if (!completedFirst.optBoolean("manual_fresh_sessions_v1")
          || !verification.equals(completedFirst.optString("verification_token"))
          || !ManualCooperationPreflight.validDiscovery(completedFirst, active)) throw unavailable();
          freshBase = firstPending.sent(); freshFirst = completedFirst; completedAny = true;
        }
        if (processedPending != null) completedProcessed = processedPending.completed();
        if (completedProcessed != null) {
          validate(completedProcessed, wakeId, storedSources, nowAfterFailure - processedPending.sent());
          freshProcessed = processedPending.sent(); processed = completedProcessed; completedAny = true;
        }
        port.validate(); long settled = port.elapsed();
        latest = select(mergeFresh(freshFirst, freshBase, processed, freshProcessed,
          serverBase, deadline, settled), originalSources);
        JSONArray settledRows = latest.getJSONArray("sources");
        boolean anySettledEligible = false, allSettledEligible = true;
        for (int row = 0; row < settledRows.length(); row++) {
          boolean eligible = settledRows.getJSONObject(row).optBoolean("eligible");
          allSettledEligible &= eligible; anySettledEligible |= eligible;
        }
        // If a late answer made every requested row eligible, the result is complete; it is
        // wrapped as a DeadlineSnapshot when it settled at or after the 12 s limit.
        if (completedAny && allSettledEligible && settledRows.length() > 0) {
          latest.remove("assistance_unconfirmed");
          if (settled >= knownDeadline) latest = new DeadlineSnapshot(latest,
            deadline, settled); return latest;
        }
        // The original error is rethrown if, before the limit, nothing new arrived or no row is
        // eligible, or if either stored snapshot is no longer fresh.
        if (settled < knownDeadline && (!completedAny || !anySettledEligible)
          || !snapshotFresh(freshFirst, freshBase, settled)
          || !snapshotFresh(processed, freshProcessed, settled)) throw error;
        validate(processed, wakeId, storedSources, settled - freshProcessed);
        // A partial answer is returned only while some row still waits; otherwise the timeout is
        // reported.
        if (!waiting(latest)) throw error;
        return settled >= knownDeadline ? new DeadlineSnapshot(uncertainMetadata(latest), deadline,
          settled) : uncertainMetadata(latest);
      } finally {
        if (firstPending != null) firstPending.cancel();
        if (processedPending != null) processedPending.cancel();
      }
      // The merge is redone after each round, so the pending check at the top of the next round
      // sees the newest state.
      latest = select(mergeFresh(freshFirst, freshBase, processed, freshProcessed,
        serverBase, deadline, port.elapsed()), originalSources);
    }
    // Rounds are used up or nothing remained to request, so the grace phase decides the final
    // answer.
    return pendingGrace(active, originalSources, port, freshFirst, freshBase, processed,
      freshProcessed, wakeId, storedSources, serverBase, deadline, assistDeadline, latest);
  }

  // Lets a still-pending wake settle a little past the budget before answering.
  private static JSONObject pendingGrace(JSONArray active, JSONArray originalSources, Port port,
    JSONObject fresh, long freshSent, JSONObject current, long currentSent, String wakeId,
    JSONArray wakeSources, long serverBase, long deadline, long assistDeadline, JSONObject latest) throws Exception {
    // deadline here is the discovery start, so the grace limit falls 16 s after it.
    long graceDeadline = deadline + PENDING_GRACE_MAX_MS;
    port.validate();
    // No grace without a pending wake that covers a row still not eligible; otherwise the current
    // state is returned marked as uncertain.
    if (!graceEligible(current, currentSent, fresh, freshSent, latest, port.elapsed(),
      assistDeadline, graceDeadline)) return uncertainMetadata(latest);
    // Waiting until the 12 s budget has passed makes every later return satisfy
    // deadlineResultDelivered's minimum return time.
    waitUntil(port, deadline + 12_000L);
    if (!graceEligible(current, currentSent, fresh, freshSent, latest, port.elapsed(),
      assistDeadline, graceDeadline))
      return new DeadlineSnapshot(uncertainMetadata(latest), deadline, port.elapsed());
    // From 13 s on, returns declare the 16 s grace budget, so the extra wait is accepted.
    waitUntil(port, deadline + 13_000L);
    if (!graceEligible(current, currentSent, fresh, freshSent, latest, port.elapsed(),
      assistDeadline, graceDeadline))
      return new DeadlineSnapshot(uncertainMetadata(latest), deadline, port.elapsed(),
        PENDING_GRACE_MAX_MS, null, null);
    // The stored wake status must still be within its lifetime before it is refreshed.
    validate(current, wakeId, wakeSources, port.elapsed() - currentSent);
    JSONObject nextFresh = fresh, refreshedFresh = null, refreshedCurrent = null;
    String token = nextFresh.optString("verification_token");
    Pending freshPending = null, currentPending = null;
    try {
      // Both refresh requests run concurrently and are bounded by the grace limit rather than the
      // normal budget.
      freshPending = begin(port, ScanCoordinationClient.manualPreflightRequest(active, token),
        graceDeadline);
      currentPending = begin(port, ScanCoordinationClient.assistWakeStatusRequest(wakeId, null),
        graceDeadline);
      try {
        refreshedFresh = await(port, freshPending, graceDeadline);
        validateForeground(refreshedFresh, active, token);
        nextFresh = refreshedFresh; freshSent = freshPending.sent();
        refreshedCurrent = await(port, currentPending, graceDeadline);
        validate(refreshedCurrent, wakeId, wakeSources, port.elapsed() - currentPending.sent());
        current = refreshedCurrent; currentSent = currentPending.sent();
      } catch (Exception error) {
        port.validate();
        // Timeouts, retryable server errors and plain I/O failures leave the previous data in use,
        // but only while both snapshots remain fresh.
        if (!graceTransient(error)) throw error;
        refreshedFresh = completedForGrace(freshPending);
        if (refreshedFresh != null) {
          validateForeground(refreshedFresh, active, token);
          nextFresh = refreshedFresh; freshSent = freshPending.sent();
        }
        refreshedCurrent = completedForGrace(currentPending);
        if (refreshedCurrent != null) {
          validate(refreshedCurrent, wakeId, wakeSources, port.elapsed() - currentPending.sent());
          current = refreshedCurrent; currentSent = currentPending.sent();
        }
        if (!snapshotFresh(nextFresh, freshSent, port.elapsed())
          || !snapshotFresh(current, currentSent, port.elapsed())) throw error;
      }
      port.validate();
      // A refresh that ends after the grace limit or the verification window gives no usable
      // answer.
      if (port.elapsed() > graceDeadline) throw unavailable();
      if (port.elapsed() >= assistDeadline) throw unavailable();
      long graceNow = port.elapsed();
      latest = select(mergeFresh(nextFresh, freshSent, current, currentSent, serverBase,
        deadline, graceNow), originalSources);
      return new DeadlineSnapshot(uncertainMetadata(latest), deadline, port.elapsed(),
        PENDING_GRACE_MAX_MS, null, null);
    } finally {
      if (freshPending != null) freshPending.cancel();
      if (currentPending != null) currentPending.cancel();
    }
  }

  /**
   * Waits in slices of at most 100 ms, checking the port before each slice and once more at the
   * end, so cancellation is noticed promptly.
   */
  private static void waitUntil(Port port, long target) throws Exception {
    while (port.elapsed() < target) {
      port.validate();
      port.waitMs(Math.min(100L, target - port.elapsed()));
    }
    port.validate();
  }

  /**
   * Grace needs a pending wake, a verification window that lasts beyond the grace limit, fresh
   * wake and preflight snapshots, and at least one pending wake row whose source is still not
   * eligible in the latest merge.
   */
  private static boolean graceEligible(JSONObject current, long currentSent, JSONObject fresh,
    long freshSent, JSONObject latest, long now, long assistDeadline, long phaseDeadline) {
    if (!current.optBoolean("enabled") || !current.optBoolean("pending")
      || assistDeadline <= phaseDeadline || !snapshotFresh(current, currentSent, now)
      || !snapshotFresh(fresh, freshSent, now)) return false;
    JSONArray wanted = current.optJSONArray("sources"), eligible = latest.optJSONArray("sources");
    for (int wake = 0; wanted != null && wake < wanted.length(); wake++) {
      JSONObject wakeRow = wanted.optJSONObject(wake);
      if (wakeRow == null || !wakeRow.optBoolean("pending")) continue;
      for (int row = 0; eligible != null && row < eligible.length(); row++) {
        JSONObject source = eligible.optJSONObject(row);
        if (source != null && !source.optBoolean("eligible")
          && wakeRow.optString("source").equals(source.optString("source"))) return true;
      }
    }
    return false;
  }

  /**
   * Same checks as the polling path: fresh-session flag, unchanged token, and a valid discovery
   * for the active sources.
   */
  private static void validateForeground(JSONObject response, JSONArray sources, String token) {
    if (!response.optBoolean("manual_fresh_sessions_v1")
      || !token.equals(response.optString("verification_token"))
      || !ManualCooperationPreflight.validDiscovery(response, sources)) throw unavailable();
  }

  /**
   * Collects an answer that may already have arrived; a transient failure counts as no answer, and
   * any other failure is rethrown.
   */
  private static JSONObject completedForGrace(Pending pending) throws Exception {
    if (pending == null) return null;
    try { return pending.completed(); } catch (Exception error) {
      if (!graceTransient(error)) throw error;
      return null;
    }
  }

  /**
   * Unlike ambiguousWakeFailure, a 429 or any failure with a retry-after value is not transient
   * here, because the grace phase has no time to wait.
   */
  private static boolean graceTransient(Throwable error) {
    Throwable cause = requestFailure(error);
    if (cause instanceof DeadlineReached || cause instanceof TimeoutException) return true;
    if (cause instanceof ScanCoordinationClient.HttpFailure) {
      ScanCoordinationClient.HttpFailure failure = (ScanCoordinationClient.HttpFailure) cause;
      return failure.retryAfterMs == 0L && (failure.status == 408
        || failure.status >= 500 && failure.status <= 599);
    }
    return cause instanceof IOException && !(cause instanceof ScanCoordinationClient.ProtocolFailure);
  }

  /**
   * A response is fresh while its age since sending is below its server lifetime, which must be
   * positive and at most 30 s. For example, server_time 0 and expires_at 10000 with a send at 1000
   * stay fresh up to now = 10999.
   */
  private static boolean snapshotFresh(JSONObject response, long sent, long now) {
    if (response == null || now < sent) return false;
    long serverTime = ScanAssistWakePolicy.time(response.optString("server_time"));
    long lifetime = ScanAssistWakePolicy.time(response.optString("expires_at")) - serverTime;
    if (serverTime <= 0L || lifetime <= 0L || lifetime > 30_000L
      || now - sent >= lifetime) return false;
    JSONArray rows = response.optJSONArray("sources");
    for (int index = 0; rows != null && index < rows.length(); index++) {
      JSONObject row = rows.optJSONObject(index);
      if (row == null) return false;
      // Eligible rows may carry their own expiry, defaulting to the response's expiry, and each
      // must also still be valid; a missing sources array or a null row makes the response stale.
      if (!row.optBoolean("eligible")) continue;
      long rowLifetime = ScanAssistWakePolicy.time(row.optString("expires_at",
        response.optString("expires_at"))) - serverTime;
      if (rowLifetime <= 0L || rowLifetime > 30_000L || now - sent >= rowLifetime) return false;
    }
    return rows != null;
  }

  /**
   * Builds a new preflight-shaped result on the serverBase clock: each row keeps its own
   * eligibility while its proof is live, otherwise takes an eligible wake row, otherwise becomes
   * ineligible with a reason.
   */
  private static JSONObject mergeFresh(JSONObject fresh, long freshSent, JSONObject processed,
    long processedSent, long serverBase, long begin, long now) throws Exception {
    // Parsing a serialized copy keeps the source response unchanged.
    JSONObject result = new JSONObject(fresh.toString());
    // The preparation flag and state are copied from the wake answer so pendingPreparation can
    // read them later.
    if (processed != null && processed.optBoolean("manual_preparation_v2"))
      result.put("manual_preparation_v2", true)
        .put("preparation_state", processed.optString("preparation_state"));
    JSONArray rows = result.getJSONArray("sources");
    JSONArray processedRows = processed == null ? null : processed.optJSONArray("sources");
    long rowExpiresAt = serverBase + 30_000L;
    for (int row = 0; row < rows.length(); row++) {
      JSONObject freshRow = rows.getJSONObject(row), processedRow = null;
      // If several wake rows name the same source, the last one wins.
      for (int other = 0; processedRows != null && other < processedRows.length(); other++)
        if (freshRow.optString("source").equals(processedRows.getJSONObject(other).optString("source")))
          processedRow = processedRows.getJSONObject(other);
      long freshExpiry = proofExpiry(fresh, freshRow, freshSent, serverBase, begin);
      long processedExpiry = processedRow == null ? 0L : proofExpiry(
        processed, processedRow, processedSent, serverBase, begin);
      // Maps local elapsed time onto the server clock. For example, 4000 ms after begin, row_now
      // is serverBase + 4000.
      long row_now = serverBase + now - begin;
      if (freshRow.optBoolean("eligible") && freshExpiry > row_now) {
        freshRow.put("expires_at", ScanAssistWakePolicy.iso(freshExpiry));
      } else if (processedRow != null && processedRow.optBoolean("eligible")
        && processedExpiry > row_now) {
        freshRow.put("eligible", true).put("eligible_count",
            processedRow.getInt("eligible_count"))
          .put("availability_reason", "available")
          .put("expires_at", ScanAssistWakePolicy.iso(processedExpiry));
      } else {
        boolean pending = pendingRow(freshRow) || processedRow != null && processedRow.optBoolean("pending");
        boolean unconfirmed = "unconfirmed".equals(freshRow.optString("availability_reason"))
          || processedRow != null && "unconfirmed".equals(processedRow.optString("availability_reason"));
        boolean loginRequired = processedRow != null && "login_required".equals(processedRow.optString("availability_reason"));
        // Reason priority: pending work first, then unconfirmed, then login required, then the
        // preflight's own reason (defaulting to unavailable); a row that is not eligible never
        // keeps "available".
        String reason = pending ? "checking_session" : unconfirmed ? "unconfirmed"
          : loginRequired ? "login_required" : freshRow.optString("availability_reason", "unavailable");
        if ("available".equals(reason)) reason = "checking_session";
        freshRow.put("eligible", false).put("eligible_count", 0)
          .put("availability_reason", reason).remove("expires_at");
      }
    }
    // The combined result always reports a 30 s lifetime from the first server time; each eligible
    // row carries its own shorter expiry.
    result.put("server_time", ScanAssistWakePolicy.iso(serverBase))
      .put("expires_at", ScanAssistWakePolicy.iso(rowExpiresAt));
    return result;
  }

  // Projects a row's proof lifetime onto the shared server clock, never past 30 s from the base.
  private static long proofExpiry(JSONObject response, JSONObject row, long sent,
    long serverBase, long begin) {
    // Rows that are not eligible have no proof.
    if (!row.optBoolean("eligible")) return 0L;
    long sourceBase = ScanAssistWakePolicy.time(response.optString("server_time"));
    long lifetime = ScanAssistWakePolicy.time(row.optString("expires_at",
      response.optString("expires_at"))) - sourceBase;
    // A row-level expiry may be at most 15 s and a response-level one at most 30 s; a value
    // outside these limits rejects the whole discovery.
    if (lifetime <= 0L || lifetime > (row.has("expires_at") ? 15_000L : 30_000L)) throw unavailable();
    // For example, sent 2000 ms after begin with a 10000 ms lifetime gives serverBase + 12000,
    // below the 30 s cap.
    return Math.min(serverBase + 30_000L, lifetime + serverBase + sent - begin);
  }

  /**
   * Pairs a validated wake answer with the port-elapsed time its request was sent.
   */
  private static final class WakeSnapshot {
    final JSONObject value; final long sent;
    WakeSnapshot(JSONObject value, long sent) { this.value = value; this.sent = sent; }
  }

  /**
   * The answer's age is measured from this call's own send time, so lifetime checks in validate
   * use the real delay.
   */
  private static WakeSnapshot wakeFetch(Port port, ScanCoordinationClient.RequestSpec request,
    String wakeId, JSONArray sources, long deadline, long timeout) throws Exception {
    long sent = port.elapsed();
    JSONObject value = fetch(port, request, deadline, timeout);
    validate(value, wakeId, sources, port.elapsed() - sent);
    return new WakeSnapshot(value, sent);
  }

  /**
   * Creates a wake and, when the outcome is unknown, checks its status by id, re-creating it at
   * most once if the service reports it missing.
   */
  private static WakeSnapshot createWake(Port port, String wakeId, JSONArray sources,
    long deadline) throws Exception {
    // The preparation is recorded before any network call, so a later call can resume it even if
    // this one fails.
    port.rememberPreparation(wakeId, sources);
    // The body is kept as a string so each attempt builds a new JSONObject from it.
    String body = new JSONObject().put("request_id", wakeId).put("mode", "manual")
      .put("sources", sources).put("manual_preparation_v2", true).toString();
    try { return wakeFetch(port, ScanCoordinationClient.assistWakeRequest(new JSONObject(body)), wakeId,
      sources, deadline, 4_000L); } catch (Exception error) {
      // Only ambiguous failures, where the wake may exist on the server, lead to recovery; any
      // other failure is rethrown.
      port.validate(); if (!ambiguousWakeFailure(error)) throw error;
      Exception last = error; boolean recreated = false;
      // At most three status checks, each after a backoff that must fit before the deadline.
      for (int attempt = 0; attempt < 3; attempt++) {
        waitForRecovery(port, last, deadline);
        try {
          return wakeFetch(port, ScanCoordinationClient.assistWakeStatusRequest(wakeId, null),
            wakeId, sources, deadline, 3_000L);
        } catch (Exception statusError) {
          last = statusError; port.validate(); Throwable failure = requestFailure(last);
          // A 404 with scan_wake_not_found means the create request never took effect, so it is
          // sent again; a second not-found ends recovery.
          if (failure instanceof ScanCoordinationClient.HttpFailure
            && ((ScanCoordinationClient.HttpFailure) failure).status == 404
            && "scan_wake_not_found".equals(((ScanCoordinationClient.HttpFailure) failure).code)) {
            if (recreated) throw last;
            recreated = true;
            try { return wakeFetch(port, ScanCoordinationClient.assistWakeRequest(
              new JSONObject(body)), wakeId, sources, deadline, 4_000L); } catch (Exception retryError) {
              last = retryError; port.validate(); if (!ambiguousWakeFailure(last)) throw last;
            }
          } else if (!ambiguousWakeFailure(last)) throw last;
        }
      }
      // If all three attempts failed ambiguously, the last failure is reported.
      throw last;
    }
  }

  /**
   * Waits at least 150 ms or the server's retry-after, whichever is longer; a delay that would
   * reach the deadline rethrows the given error at once.
   */
  private static void waitForRecovery(Port port, Exception error, long deadline) throws Exception {
    port.validate(); Throwable cause = requestFailure(error);
    long delay = cause instanceof ScanCoordinationClient.HttpFailure
      ? Math.max(150L, ((ScanCoordinationClient.HttpFailure) cause).retryAfterMs) : 150L;
    long now = port.elapsed();
    if (delay >= deadline - now) throw error;
    long until = now + delay;
    while (port.elapsed() < until) { port.validate(); port.waitMs(Math.min(100L, until - port.elapsed())); }
    port.validate();
  }

  /**
   * Unwraps nested ExecutionException layers so callers can examine the underlying failure.
   */
  private static Throwable requestFailure(Throwable error) {
    Throwable current = error;
    while (current instanceof java.util.concurrent.ExecutionException && current.getCause() != null)
      current = current.getCause(); return current;
  }

  /**
   * Timeouts, I/O errors other than protocol failures, and HTTP 408, 429 or 5xx leave unknown
   * whether the wake was created.
   */
  private static boolean ambiguousWakeFailure(Throwable error) {
    Throwable current = requestFailure(error);
    if (current instanceof ScanCoordinationClient.HttpFailure) {
      int status = ((ScanCoordinationClient.HttpFailure) current).status;
      return status == 408 || status == 429 || status >= 500 && status <= 599;
    }
    return current instanceof TimeoutException || current instanceof IOException
      && !(current instanceof ScanCoordinationClient.ProtocolFailure);
  }

  private static JSONObject fetch(Port port, ScanCoordinationClient.RequestSpec request,
    long deadline) throws Exception {
    return fetch(port, request, deadline, 3_000L);
  }
  /**
   * Fails before sending if time is already up and after receiving if the deadline passed
   * meanwhile, so a late answer is never used.
   */
  private static JSONObject fetch(Port port, ScanCoordinationClient.RequestSpec request,
    long deadline, long timeoutCap) throws Exception {
    port.validate();
    long remaining = deadline - port.elapsed();
    if (remaining <= 0L) throw new DeadlineReached();
    JSONObject response = port.request(request, Math.min(timeoutCap, remaining));
    port.validate();
    if (port.elapsed() >= deadline) throw new DeadlineReached();
    return response;
  }

  /**
   * Checks a wake answer against its id and the requested sources; any mismatch is reported as
   * unavailable.
   */
  private static void validate(JSONObject value, String wakeId, JSONArray sources, long ageMs) {
    // enabled and pending must be real booleans, not strings or numbers that optBoolean would
    // accept.
    if (value == null || !value.optBoolean("ok") || !value.optBoolean("background_assist_v1")
      || !wakeId.equals(value.optString("wake_id"))
      || !(value.opt("enabled") instanceof Boolean) || !(value.opt("pending") instanceof Boolean))
      throw unavailable();
    // A v2 answer must name this wake as its preparation and report one of the known preparation
    // states.
    if (value.optBoolean("manual_preparation_v2")
      && (!wakeId.equals(value.optString("preparation_id"))
      || !Arrays.asList("waiting",
        "ready",
        "unconfirmed",
        "cancelled",
        "consumed",
        "expired",
        "disabled")
        .contains(value.optString("preparation_state")))) throw unavailable();
    long expires = ScanAssistWakePolicy.time(value.optString("expires_at"))
      - ScanAssistWakePolicy.time(value.optString("server_time"));
    JSONArray rows = value.optJSONArray("sources");
    // The answer may live at most 15 s and must still be within its lifetime at the given age; it
    // needs exactly one row per requested source.
    if (expires <= 0L || expires > 15_000L
      || ageMs < 0L || ageMs >= expires
      || rows == null || rows.length() != sources.length()) throw unavailable();
    java.util.Set<String> expected = new java.util.HashSet<>();
    for (int i = 0; i < sources.length(); i++) expected.add(sources.optString(i));
    boolean pending = false;
    for (int i = 0; i < rows.length(); i++) {
      JSONObject row = rows.optJSONObject(i);
      // Removing each source from the expected set means a repeated source, or one that was not
      // requested, fails; so does a request listing the same source twice.
      if (row == null || !expected.remove(row.optString("source"))
        || !(row.opt("eligible") instanceof Boolean) || !(row.opt("pending") instanceof Boolean)
        || !(row.opt("eligible_count") instanceof Number)) throw unavailable();
      double count = row.optDouble("eligible_count", -1D);
      // The count must be a whole, non-negative int; eligible means the count is above zero, an
      // eligible row cannot also be pending, and a disabled wake can have neither.
      if (!Double.isFinite(count) || count < 0D || count > Integer.MAX_VALUE
        || Math.floor(count) != count || row.optBoolean("eligible") != count > 0D
        || row.optBoolean("eligible") && row.optBoolean("pending")
        || !value.optBoolean("enabled") && (row.optBoolean("eligible") || row.optBoolean("pending")))
        throw unavailable();
      if (row.has("availability_reason")) {
        String reason = row.optString("availability_reason");
        // When a reason is given, it must agree with the flags: available exactly when eligible,
        // and checking_session exactly when pending.
        if (!Arrays.asList("available", "checking_session", "login_required",
          "unavailable", "unconfirmed")
          .contains(reason) || row.optBoolean("eligible") != "available".equals(reason)
          || row.optBoolean("pending") != "checking_session".equals(reason)) throw unavailable();
      }
      // A row's own expiry must also be within 15 s and not already past at this age.
      if (row.optBoolean("eligible") && row.has("expires_at")) {
        long rowExpires = ScanAssistWakePolicy.time(row.optString("expires_at"))
          - ScanAssistWakePolicy.time(value.optString("server_time"));
        if (rowExpires <= 0L || rowExpires > 15_000L || ageMs >= rowExpires)
          throw unavailable();
      }
      pending |= row.optBoolean("pending");
    }
    // The top-level pending flag must equal the OR of the row flags.
    if (!expected.isEmpty() || pending != value.optBoolean("pending")) throw unavailable();
  }

  /**
   * Changes the given object in place, flagging it only while a row still waits.
   */
  private static JSONObject uncertainMetadata(JSONObject response) throws Exception {
    if (waiting(response)) response.put("assistance_unconfirmed", true);
    return response;
  }

  /**
   * Only responses in the manual availability format can be waiting; each row is checked by
   * ManualCooperationPreflight.waiting.
   */
  private static boolean waiting(JSONObject preflight) {
    if (!preflight.optBoolean("manual_availability_v1")) return false;
    JSONArray sources = preflight.optJSONArray("sources");
    for (int i = 0; sources != null && i < sources.length(); i++)
      if (ManualCooperationPreflight.waiting(sources.optJSONObject(i))) return true;
    return false;
  }

  /**
   * A row that is not eligible and is busy or still checking its session counts as pending, so
   * polling continues.
   */
  private static boolean pendingRow(JSONObject row) {
    return !row.optBoolean("eligible") && ("busy".equals(row.optString("availability_reason"))
      || "checking_session".equals(row.optString("availability_reason")));
  }

  private static boolean pending(JSONObject response) {
    JSONArray rows = response.optJSONArray("sources");
    for (int i = 0; rows != null && i < rows.length(); i++)
      if (pendingRow(rows.optJSONObject(i))) return true;
    return false;
  }

  /**
   * Returned rather than thrown so that callers write throw unavailable(), which keeps the
   * compiler's reachability checks working.
   */
  private static IllegalStateException unavailable() {
    return new IllegalStateException("scan_manual_collaboration_unavailable");
  }
}
