/*
 * Validates push payloads, wake-ticket responses, acknowledgements and run records for background
 * scan assist, and turns server ISO timestamps into remaining lifetimes. push and binding compare
 * identity fields against local values. ticketTtl and ackTtl check a response's shape, take
 * expires_at minus server_time through time, cap that by a limit, then subtract receivedAt. Every
 * method is static and stateless, and rejections come back as false or 0L rather than as
 * exceptions.
 */
package ar.com.pelbefen.app;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class ScanAssistWakePolicy {
  /**
   * Caps on the server-declared lifetime (expires_at minus server_time): 30 minutes for a run
   * wake, 15 for manual preparation, 2 for any other ticket; READY_MS caps acknowledgement
   * readiness at one minute.
   */
  static final long MAX_RUN_WAKE_MS = 30 * 60_000L;
  static final long MAX_PREPARATION_MS = 15 * 60_000L;
  static final long MAX_TICKET_MS = 2 * 60_000L;
  static final long READY_MS = 60_000L;
  static final int MAX_INBOX = 8;
  /**
   * Canonical 8-4-4-4-12 hex form in either case; String.matches requires the whole value to fit.
   */
  private static final String UUID = "[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}";

  private ScanAssistWakePolicy() {}

  static boolean uuid(String value) {
    return value != null && value.matches(UUID);
  }

  static boolean push(Map<String, String> data, String registrationId) {
    // A three-key map must lack intent, and the later checks then force its keys to be exactly
    // type, wake_id and registration_id; a four-key map must also carry an intent that
    // ScanAssistUrgency accepts. Any extra key fails the size test.
    if (data == null
      || (!((data.size() == 3 && !data.containsKey("intent"))
      || (data.size() == 4 && ScanAssistUrgency.intent(data.get("intent")))))
      || !"scan_assist_v1".equals(data.get("type"))
      || !uuid(data.get("wake_id"))
      || !uuid(registrationId)
      || !registrationId.equals(data.get("registration_id"))) return false;
    return true;
  }

  static boolean binding(
    JSONObject ticket,
    String storageOwner,
    long epoch,
    String jti,
    String deviceId
  ) {
    if (ticket == null
      || storageOwner == null
      || storageOwner.isEmpty()
      || jti == null
      || jti.isEmpty()) return false;
    // optLong defaults to -1, so a ticket without epoch only matches a caller epoch of -1.
    if (!storageOwner.equals(ticket.optString("owner"))
      || epoch != ticket.optLong("epoch", -1L)
      || !jti.equals(ticket.optString("fingerprint"))) return false;
    return deviceId != null && !deviceId.isEmpty()
      && deviceId.equals(ticket.optString("device_id"))
      && uuid(ticket.optString("registration_id"));
  }

  static long ticketTtl(
    JSONObject response,
    String wakeId,
    String registrationId,
    long receivedAt
  ) {
    // Boolean.TRUE.equals rejects a string "true", so ok and background_assist_v1 must be JSON
    // booleans; run_id must be present even if null.
    if (response == null
      || !Boolean.TRUE.equals(response.opt("ok"))
      || !Boolean.TRUE.equals(response.opt("background_assist_v1"))
      || !response.has("run_id")
      || !registrationId.equals(response.optString("registration_id"))
      || !wakeId.equals(response.optString("wake_id"))
      || (!"manual".equals(response.optString("mode"))
        && !"automatic".equals(response.optString("mode")))) return 0L;
    String phase = response.optString("phase", "");
    String runId = response.isNull("run_id") ? "" : response.optString("run_id", "");
    // Manual preparation needs the flag, manual mode, phase preparation, and a null or empty
    // run_id.
    boolean preparation = response.optBoolean("manual_preparation_v2", false)
      && "manual".equals(response.optString("mode"))
      && "preparation".equals(phase)
      && runId.isEmpty();
    boolean run = response.optBoolean("durable_run_wake_v2", false)
      && "run".equals(phase)
      && uuid(runId);
    // A non-empty run_id must be a UUID even when neither flag applies; such responses get the
    // two-minute cap.
    if (!runId.isEmpty() && !uuid(runId)) return 0L;
    JSONArray sources = response.optJSONArray("sources");
    // One to three sources, each pjn, mev or eje, and seen.add rejects repeats, so each appears at
    // most once.
    if (sources == null || sources.length() == 0 || sources.length() > 3) return 0L;
    HashSet<String> seen = new HashSet<>();
    for (int index = 0; index < sources.length(); index++) {
      String source = sources.optString(index, "");
      if (!"pjn".equals(source) && !"mev".equals(source) && !"eje".equals(source)) return 0L;
      if (!seen.add(source)) return 0L;
    }
    long issued = time(response.optString("server_time"));
    long expires = time(response.optString("expires_at"));
    long ttl = expires - issued;
    long max = run ? MAX_RUN_WAKE_MS : preparation ? MAX_PREPARATION_MS : MAX_TICKET_MS;
    // Example: server_time 10:00:00Z and expires_at 10:01:30Z give ttl 90000, under the 120000
    // cap; receivedAt 5000 is taken straight off that duration and yields 85000.
    if (issued <= 0L || ttl <= 0L || ttl > max || receivedAt < 0L) return 0L;
    return Math.max(0L, ttl - receivedAt);
  }

  /**
   * A null run_id and a null expectedRunId both become "", so a runless acceptance matches a
   * caller expecting no run.
   */
  static boolean accepted(JSONObject response, String expectedRunId) {
    if (response == null
      || !Boolean.TRUE.equals(response.opt("ok"))
      || !Boolean.TRUE.equals(response.opt("accepted"))
      || !Boolean.TRUE.equals(response.opt("ready"))
      || !response.has("run_id")) return false;
    String expected = expectedRunId == null ? "" : expectedRunId;
    String actual = response.isNull("run_id") ? "" : response.optString("run_id", "");
    return expected.equals(actual);
  }

  static long ackTtl(JSONObject response, long receivedAt) {
    if (response == null || receivedAt < 0L) return 0L;
    long issued = time(response.optString("server_time"));
    long expires = time(response.optString("expires_at"));
    long ttl = expires - issued;
    if (issued <= 0L || ttl <= 0L || ttl > MAX_TICKET_MS) return 0L;
    // The lifetime must fit MAX_TICKET_MS, then readiness is capped at READY_MS: ttl 90000 and
    // receivedAt 2000 give min(60000, 90000) - 2000 = 58000.
    return Math.max(0L, Math.min(READY_MS, ttl) - receivedAt);
  }

  /**
   * The run must be unclaimed (empty executor_device_id), flagged for background assist, pending
   * or running, and list deviceId as a collaborator per ScanParticipationPolicy.
   */
  static boolean matchingRun(JSONObject run, String runId, String mode, String deviceId) {
    return run != null
      && uuid(runId)
      && runId.equals(run.optString("id"))
      && mode != null
      && mode.equals(run.optString("mode"))
      && run.optBoolean("background_assist_v1")
      && run.optString("executor_device_id", "").isEmpty()
      && ScanParticipationPolicy.collaborator(run, deviceId)
      && ("running".equals(run.optString("status"))
        || "pending".equals(run.optString("status")));
  }

  /**
   * Tries the millisecond form first, then whole seconds, strictly and in UTC; the parse must
   * consume the entire string. Null, empty or unparsable input returns 0, which callers reject
   * through their issued <= 0 checks.
   */
  static long time(String raw) {
    String[] patterns = {
      "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
      "yyyy-MM-dd'T'HH:mm:ss'Z'"
    };
    for (String pattern : patterns) {
      SimpleDateFormat parser = new SimpleDateFormat(pattern, Locale.US);
      parser.setLenient(false);
      parser.setTimeZone(TimeZone.getTimeZone("UTC"));
      ParsePosition position = new ParsePosition(0);
      Date parsed = parser.parse(raw == null ? "" : raw, position);
      // A null raw parses "" and yields null, so raw.length() is not reached.
      if (parsed != null && position.getIndex() == raw.length()) return parsed.getTime();
    }
    return 0L;
  }

  /**
   * Always emits the millisecond form, which the first pattern of time reads back.
   */
  static String iso(long millis) {
    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
    formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    return formatter.format(new Date(millis));
  }
}
