/*
 * Chooses which portal sources to probe and runs the probes within a deadline, reducing the
 * outcomes to one state: authenticated, closed, portal_maintenance or inconclusive. candidates
 * filters and orders up to three sources for one key. probe tries them in turn, splitting the time
 * left, and stops at the first authenticated or maintenance result. sessionCheck adds a fallback
 * maintenance probe in recovery mode. All work goes through Port, and any unexpected state becomes
 * inconclusive.
 */
package ar.com.pelbefen.app;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistProbePolicy {
  private static final int MAX_CANDIDATES = 3;

  private static final long FIRST_ATTEMPT_MAX_MS = 4_000L;

  interface Port {
    void validate() throws Exception;

    boolean networkAllowed();

    long elapsed();

    String probe(JSONObject source, long deadline) throws Exception;

    default void observed(int attempt, long durationMs, String state) {}

    void authenticated(JSONObject source) throws Exception;
  }

  /**
   * Thread-safe state of one attempt: it can be started at most once, and once retired it reports
   * inconclusive whatever completes later.
   */
  static final class Attempt {
    private String state = "inconclusive";
    private boolean retired;
    private boolean startAccepted;

    synchronized boolean retired() {
      return retired;
    }

    synchronized boolean mayStart(
        long now, long deadline, boolean cancelled, boolean allowed) {
      return !retired && !startAccepted && !cancelled && allowed && now < deadline;
    }

    /**
     * Checks and marks the start in one synchronized step, so two callers cannot both start the
     * attempt.
     */
    synchronized boolean acceptStart(
        long now, long deadline, boolean cancelled, boolean allowed) {
      if (!mayStart(now, deadline, cancelled, allowed)) return false;
      startAccepted = true;
      return true;
    }

    /**
     * Unknown states are stored as inconclusive, and a completion after retire is ignored.
     */
    synchronized void complete(String completedState) {
      if (retired) return;
      state = "authenticated".equals(completedState)
          || "closed".equals(completedState)
          || "portal_maintenance".equals(completedState)
          ? completedState
          : "inconclusive";
    }

    synchronized String result() {
      return retired ? "inconclusive" : state;
    }

    synchronized void retire() {
      retired = true;
      state = "inconclusive";
    }
  }

  private ScanAssistProbePolicy() {}

  /**
   * Returns an empty array for keys other than pjn, mev and eje, or when safe is null.
   */
  static JSONArray candidates(
      JSONArray scanSources, String key, String[] ordered, Predicate<String> safe) {
    JSONArray result = new JSONArray();
    if (!"pjn".equals(key) && !"mev".equals(key) && !"eje".equals(key)) return result;
    if (safe == null) return result;
    Map<String, JSONObject> matches = new LinkedHashMap<>();
    for (int index = 0; scanSources != null && index < scanSources.length(); index += 1) {
      JSONObject source = scanSources.optJSONObject(index);
      if (source == null || !key.equals(source.optString("source"))) continue;
      String url = source.optString("url", "");
      if (url.isEmpty() || !safe.test(url)) continue;
      // For a repeated URL only the first matching source is kept.
      matches.putIfAbsent(url, source);
    }
    // Sources named in ordered come first, in that order, then the rest in scan order, up to three
    // in total.
    if (ordered != null) {
      for (String url : ordered) {
        JSONObject source = matches.remove(url);
        if (source != null) result.put(source);
        if (result.length() == MAX_CANDIDATES) return result;
      }
    }
    for (JSONObject source : matches.values()) {
      result.put(source);
      if (result.length() == MAX_CANDIDATES) return result;
    }
    return result;
  }

  static String probe(JSONArray sources, long operationDeadline, Port port) throws Exception {
    int candidates = Math.min(MAX_CANDIDATES, sources == null ? 0 : sources.length());
    int attempts = 0;
    boolean inconclusive = false;
    for (int index = 0; index < candidates; index += 1) {
      port.validate();
      if (!port.networkAllowed()) return "inconclusive";
      long started = port.elapsed();
      long remaining = operationDeadline - started;
      if (remaining <= 0) return "inconclusive";
      // Example with three candidates and 10000 ms left: the first gets min(4000, 5000) = 4000,
      // the second at most 4000, and the last all that remains. A single candidate gets all the
      // remaining time.
      long budget = index == 0 && candidates > 1
          ? Math.min(FIRST_ATTEMPT_MAX_MS, Math.max(1L, remaining / 2L))
          : index + 1 < candidates ? Math.min(FIRST_ATTEMPT_MAX_MS, remaining) : remaining;
      JSONObject source = sources.getJSONObject(index);
      String observed = port.probe(source, started + budget);
      attempts += 1;
      port.validate();
      // A result that arrives after the deadline, after the network is disallowed, or with an
      // unknown state counts as inconclusive.
      if (!port.networkAllowed() || port.elapsed() >= operationDeadline
          || !safeState(observed)) observed = "inconclusive";
      port.observed(attempts, Math.max(0L, port.elapsed() - started), observed);
      port.validate();
      if (!port.networkAllowed() || port.elapsed() >= operationDeadline) {
        return "inconclusive";
      }
      if ("portal_maintenance".equals(observed)) return observed;
      if ("authenticated".equals(observed)) {
        port.authenticated(source);
        port.validate();
        return port.networkAllowed() && port.elapsed() < operationDeadline
            ? "authenticated" : "inconclusive";
      }
      // Closed overall requires every attempt to report closed; any other result makes the final
      // answer inconclusive.
      inconclusive |= !"closed".equals(observed);
    }
    return attempts > 0 && !inconclusive ? "closed" : "inconclusive";
  }

  static String sessionCheck(
      JSONArray sources, long operationDeadline, boolean recovery, Port port) throws Exception {
    // Recovery keeps a third of the remaining time for the fallback; for example 9000 ms left
    // gives the primary probe a deadline 3000 ms early.
    if (!recovery) return probe(sources, operationDeadline, port);
    long operationBudget = Math.max(0L, operationDeadline - port.elapsed());
    String primary = probe(sources, operationDeadline - operationBudget / 3L, port);
    port.validate();
    if (!port.networkAllowed()) return "inconclusive";
    if (!"authenticated".equals(primary)
        && !"portal_maintenance".equals(primary)
        && port.elapsed() < operationDeadline) {
      // The fallback probes a fixed PJN source marked for maintenance detection only, and only a
      // maintenance result replaces the primary answer.
      JSONObject fixed = new JSONObject()
          .put("source", "pjn")
          .put("pjnPublicMaintenanceOnly", true)
          .put("url", "https://scw.pjn.gov.ar/scw/home.seam");
      String fallback = port.probe(fixed, operationDeadline);
      port.validate();
      if (!port.networkAllowed()) return "inconclusive";
      if ("portal_maintenance".equals(fallback) && port.elapsed() < operationDeadline) {
        return fallback;
      }
    }
    return primary;
  }

  private static boolean safeState(String state) {
    return "authenticated".equals(state)
        || "closed".equals(state)
        || "portal_maintenance".equals(state)
        || "inconclusive".equals(state);
  }
}
