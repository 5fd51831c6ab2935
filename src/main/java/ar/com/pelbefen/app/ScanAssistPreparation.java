/*
 * Runs the device side of a scan-assist request from ticket to readiness. It fetches a ticket,
 * derives a deadline from its validity, takes a lock, probes and optionally recovers sessions,
 * then sends an acknowledgment and calls ready only when a session is authenticated and network
 * use is still allowed. Between steps it calls validate and re-checks the network and the
 * deadline, returning false as soon as one fails. A lock that stays busy for BUSY_WAIT_MS throws
 * BusyRetry instead.
 */
package ar.com.pelbefen.app;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistPreparation {
  interface Port {
    void validate() throws Exception;

    long elapsed();

    JSONObject ticket() throws Exception;

    boolean acquire();

    boolean wifi();

    boolean release();

    default void preparing(long decisionAt) throws Exception {}

    JSONObject probe(JSONArray sources, long observationDeadline) throws Exception;

    default JSONObject recover(
        JSONArray sources, JSONObject sessions, long operationDeadline)
        throws Exception {
      return sessions;
    }

    default void prepared(JSONObject sessions) throws Exception {}

    JSONObject acknowledge(JSONObject payload) throws Exception;

    void ready(String runId, String mode, long validityMs) throws Exception;

    default void waitMs(long milliseconds) throws Exception {
      Thread.sleep(milliseconds);
    }

    default boolean networkAllowed() {
      return wifi();
    }

    default String networkMode() {
      return "wifi";
    }

    default JSONObject network() throws Exception {
      return new JSONObject()
          .put("transport", wifi() ? "wifi" : "unknown")
          .put("checked_at", ScanAssistWakePolicy.iso(System.currentTimeMillis()));
    }
  }

  /**
   * How long to keep retrying acquire before giving up with BusyRetry.
   */
  static final long BUSY_WAIT_MS = 3_000L;

  private ScanAssistPreparation() {}

  static boolean run(String runId, String phoneId, Port port) throws Exception {
    port.validate();
    long ticketStarted = port.elapsed();
    JSONObject ticket = port.ticket();
    port.validate();
    // Ticket round-trip time is passed in, so a slow fetch can leave less validity.
    long validity = ScanAssistWakePolicy.ticketTtl(
        ticket, runId, phoneId, port.elapsed() - ticketStarted);
    if (validity <= 0) {
      return false;
    }
    long acceptAt = port.elapsed();
    // Example: validity 30000 at elapsed 1000 gives a deadline of 31000 for every later step.
    long ticketDeadline = acceptAt + validity;
    JSONObject sessions;
    boolean authenticated = false;
    boolean locked = false;
    boolean completed = false;
    try {
      sessions = new JSONObject();
      // With network use disallowed, no lock or probe happens and sessions stays empty, so ready
      // ends up false.
      if (port.networkAllowed()) {
        // Retrying stops at whichever comes first, the ticket deadline or three seconds from now.
        long retry = Math.min(ticketDeadline, port.elapsed() + BUSY_WAIT_MS);
        while (true) {
          if (port.acquire()) {
            locked = true;
            break;
          }
          port.validate();
          if (!port.networkAllowed() || port.elapsed() >= ticketDeadline) {
            return false;
          }
          // Only a busy lock throws BusyRetry; a lost network or an expired ticket returns false.
          if (port.elapsed() >= retry) {
            throw new BusyRetry();
          }
          port.waitMs(Math.min(100L, retry - port.elapsed()));
          port.validate();
          if (!port.networkAllowed() || port.elapsed() >= ticketDeadline) {
            return false;
          }
        }
        port.validate();
        if (!port.networkAllowed() || port.elapsed() >= ticketDeadline) {
          return false;
        }
        // The decision point passed to preparing is at most two minutes ahead and never past the
        // ticket deadline.
        long decisionAt = Math.min(
            ticketDeadline,
            port.elapsed() + 120_000L);
        port.preparing(decisionAt);
        port.validate();
        if (!port.networkAllowed() || port.elapsed() >= ticketDeadline) {
          return false;
        }
        // Session observation gets at most eight seconds.
        long observationDeadline = Math.min(
            ticketDeadline,
            port.elapsed() + 8_000L);
        sessions = port.probe(
            ticket.getJSONArray("sources"), observationDeadline);
        port.validate();
        // Recovery runs only with at least one second of ticket time left, and its deadline stops
        // one second before the ticket expires.
        if (port.networkAllowed()
            && port.elapsed() < ticketDeadline - 1_000L) {
          sessions = port.recover(
              ticket.getJSONArray("sources"),
              sessions,
              ticketDeadline - 1_000L);
          port.validate();
        }
        // Any one of the three sources in an authenticated state makes the device ready.
        for (String key : new String[] {"pjn", "mev", "eje"}) {
          JSONObject session = sessions.optJSONObject(key);
          authenticated |=
              session != null && "authenticated".equals(session.optString("state"));
        }
      }
      completed = true;
    } finally {
      // Early exits and failures release the lock here; a normal pass checks the release below.
      if (locked && !completed) {
        port.release();
      }
    }
    // After a normal pass the lock is released here, and a failed release aborts.
    if (locked && !port.release()) {
      return false;
    }
    port.validate();
    if (port.elapsed() >= ticketDeadline) {
      return false;
    }
    // Network permission is sampled again, so a change after probing clears readiness.
    boolean ready = authenticated && port.networkAllowed();
    port.prepared(sessions);
    port.validate();
    if (port.elapsed() >= ticketDeadline) {
      return false;
    }
    JSONObject request =
        new JSONObject()
            .put("registration_id", phoneId)
            .put("ready", ready)
            .put("mobile_network_policy_v1", true)
            .put("collaboration_network_mode", port.networkMode())
            .put("network", port.network())
            .put("sessions", sessions);
    long acknowledgmentStarted = port.elapsed();
    JSONObject acknowledgment = port.acknowledge(request);
    port.validate();
    // A missing or JSON-null run_id gives an empty id; then the acknowledgment TTL is not capped
    // by the ticket deadline.
    String ackRunId = ticket.isNull("run_id") ? "" : ticket.optString("run_id", "");
    long ackTtl = ScanAssistWakePolicy.ackTtl(
        acknowledgment,
        port.elapsed() - acknowledgmentStarted);
    if (!ackRunId.isEmpty()) {
      ackTtl = Math.min(ticketDeadline - port.elapsed(), ackTtl);
    }
    // A false ready still reaches the server in the acknowledgment but always ends in false here.
    if (!ready
        || !port.networkAllowed()
        || ackTtl <= 0
        || !ScanAssistWakePolicy.accepted(acknowledgment, ackRunId)) {
      return false;
    }
    // The readiness window comes from the acknowledgment TTL, and ready receives whatever part of
    // it remains.
    long readyDeadline = port.elapsed() + ackTtl;
    port.validate();
    if (!port.networkAllowed() || port.elapsed() >= readyDeadline) {
      return false;
    }
    port.ready(ackRunId, ticket.getString("mode"), readyDeadline - port.elapsed());
    return true;
  }

  /**
   * Signals that the lock stayed busy; the default reason is worker_running.
   */
  static final class BusyRetry extends Exception {
    final String reason;

    BusyRetry() {
      this("worker_running");
    }

    BusyRetry(String reason) {
      this.reason = reason;
    }
  }
}
