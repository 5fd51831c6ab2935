/*
 * Decides whether native background features may run by checking the stored session token against
 * the license server. Each public validator reads the token through SecureStorePlugin and compares
 * its SHA-256 hex fingerprint with one captured at setup; the scan validators also compare the
 * stored owner binding. It then calls checkAction, which POSTs the action to each API base in turn
 * until one gives a definite answer. Results are ALLOWED, DISABLED or RETRY, where RETRY means no
 * base answered conclusively. Agenda notifications add a SharedPreferences cache, guarded by
 * synchronized methods, so recent decisions are reused and a recent allowance can cover short
 * outages.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Locale;

import org.json.JSONObject;

final class NativeLicenseGate {
  /**
   * SharedPreferences file that holds only the agenda cache entries written by writeAgendaCache.
   */
  private static final String PREFS = "pelbefen_native_license_gate_v1";
  /**
   * Secure-store keys for the bearer token and the account it belongs to.
   */
  private static final String TOKEN_KEY = "pelbefen-auth-token";
  private static final String TOKEN_OWNER_KEY = "pelbefen-auth-owner";
  /**
   * Bases are tried in array order; a later one is reached only when an earlier one throws or
   * returns a status that checkAction treats as retryable.
   */
  private static final String[] API_BASES = new String[] {
      "https://license-primary.example",
      "https://license-backup.example"
  };
  /**
   * Enforced by readLimited, which throws once a body exceeds this; the throw is caught in
   * checkAction and the next base is tried.
   */
  private static final int MAX_RESPONSE_BYTES = 256 * 1024;
  /**
   * A cached non-RETRY agenda decision is returned without a request while it is at most 15
   * minutes (900000 ms) old.
   */
  private static final long ACTION_CACHE_MS = 15 * 60 * 1000L;
  /**
   * After a failed refresh is covered by a cached ALLOWED, further calls within 5 minutes skip the
   * network entirely.
   */
  private static final long AGENDA_RETRY_CACHE_MS = 5 * 60 * 1000L;
  /**
   * A cached ALLOWED can cover outages only while AGENDA_CACHE_AT is under 24 hours old; failed
   * refreshes never move that timestamp, so the grace is not renewed.
   */
  private static final long AGENDA_OFFLINE_GRACE_MS = 24 * 60 * 60 * 1000L;
  private static final String AGENDA_CACHE_KEY = "agenda_key";
  private static final String AGENDA_CACHE_AT = "agenda_at";
  private static final String AGENDA_CACHE_OUTCOME = "agenda_outcome";
  private static final String AGENDA_CACHE_MESSAGE = "agenda_message";
  private static final String AGENDA_CACHE_RETRY_AT = "agenda_retry_at";

  enum Outcome { ALLOWED, DISABLED, RETRY }
  static final class Result {
    final Outcome outcome; final String message;
    /**
     * A null message is stored as an empty string, so callers never need a null check.
     */
    Result(Outcome outcome, String message) { this.outcome = outcome; this.message = message == null ? "" : message; }
  }
  private NativeLicenseGate() {}

  /**
   * Rejects unless the token is non-empty, the stored owner binding equals expectedOwner and the
   * token fingerprint equals expectedFingerprint. The binding is trimmed and lowercased, so a
   * mixed-case expectedOwner never matches. Any exception while reading or hashing gives DISABLED,
   * not RETRY. The server is asked only after every local check passes.
   */
  static Result validateImportScan(Context context, String expectedOwner, String expectedFingerprint) {
    final String token;
    try {
      Context app = context.getApplicationContext();
      token = SecureStorePlugin.readValue(app, TOKEN_KEY).trim();
      if (token.isEmpty() || expectedOwner == null || expectedOwner.isEmpty() ||
          !expectedOwner.equals(credentialOwnerBinding(app)) || expectedFingerprint == null ||
          expectedFingerprint.isEmpty() || !expectedFingerprint.equals(fingerprint(token))) {
        return new Result(Outcome.DISABLED, "La cuenta vinculada al escaneo cambio.");
      }
    } catch (Exception e) {
      return new Result(Outcome.DISABLED, "La sesion segura no pudo validarse. Volve a ingresar.");
    }
    return checkAction(context, token, "scan");
  }

  /**
   * Same local checks as validateImportScan. The "historical_scan" action is judged more strictly
   * in checkAction, which requires an explicit allowed value of true.
   */
  static Result validateHistoricalScan(Context context, String expectedOwner, String expectedFingerprint) {
    final String token;
    try {
      Context app = context.getApplicationContext();
      token = SecureStorePlugin.readValue(app, TOKEN_KEY).trim();
      if (token.isEmpty() || expectedOwner == null || expectedOwner.isEmpty() ||
          !expectedOwner.equals(credentialOwnerBinding(app)) || expectedFingerprint == null ||
          expectedFingerprint.isEmpty() || !expectedFingerprint.equals(fingerprint(token))) {
        return new Result(Outcome.DISABLED, "La cuenta vinculada al escaneo cambio.");
      }
    } catch (Exception e) {
      return new Result(Outcome.DISABLED, "La sesion segura no pudo validarse. Volve a ingresar.");
    }
    return checkAction(context, token, "historical_scan");
  }

  /**
   * Unlike the scan validators this skips the owner check, and it reports an empty token as an
   * expired session rather than a changed account.
   */
  static Result validate(Context context, String expectedFingerprint, boolean checkNotifications) {
    final String token;
    try {
      token = SecureStorePlugin.readValue(context.getApplicationContext(), TOKEN_KEY).trim();
    } catch (Exception e) {
      return new Result(Outcome.DISABLED, "La sesion segura no pudo validarse. Volve a ingresar.");
    }
    if (token.isEmpty()) {
      return new Result(Outcome.DISABLED, "La sesion vencio. Volve a ingresar.");
    }
    final String current;
    try {
      current = fingerprint(token);
    } catch (Exception e) {
      return new Result(Outcome.DISABLED, "La sesion segura no pudo validarse. Volve a ingresar.");
    }
    if (expectedFingerprint == null || expectedFingerprint.isEmpty() || !expectedFingerprint.equals(current)) {
      return new Result(Outcome.DISABLED, "La cuenta vinculada al escaneo cambio. Abri PelbeFen y volve a configurarlo.");
    }
    // Notifications are checked only when requested and auto_novelty is ALLOWED. A DISABLED or
    // RETRY from the first check is returned unchanged, so the call makes at most two network
    // round trips.
    Result novelties = checkAction(context, token, "auto_novelty");
    if (novelties.outcome != Outcome.ALLOWED || !checkNotifications) return novelties;
    return checkAction(context, token, "novelty_notifications");
  }


  /**
   * Synchronized so concurrent callers cannot interleave reads and writes of the shared agenda
   * cache entries.
   */
  static synchronized Result validateAgendaNotifications(Context context) {
    Context app = context.getApplicationContext();
    final String token;
    final String fingerprint;
    try {
      token = SecureStorePlugin.readValue(app, TOKEN_KEY).trim();
      // Hashing is skipped for an empty token, which is rejected just below.
      fingerprint = token.isEmpty() ? "" : fingerprint(token);
    } catch (Exception e) {
      return new Result(Outcome.DISABLED, "La sesion segura no pudo validarse. Volve a ingresar.");
    }
    if (token.isEmpty()) return new Result(Outcome.DISABLED, "La sesion vencio. Volve a ingresar.");
    // Keying by fingerprint means a cached decision for a different token never matches and is
    // ignored.
    String cacheKey = fingerprint + "|agenda_notifications";
    SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long checkedAt = prefs.getLong(AGENDA_CACHE_AT, 0L);
    long now = System.currentTimeMillis();
    long age = now - checkedAt;
    // With no recorded retry, RETRY_AT is 0, so retryAge is about the current epoch time and the
    // 5-minute window below never applies.
    long retryAge = now - prefs.getLong(AGENDA_CACHE_RETRY_AT, 0L);
    Result cached = null;
    if (cacheKey.equals(prefs.getString(AGENDA_CACHE_KEY, ""))) {
      try {
        // valueOf throws on an empty or unknown name; that is caught and treated as no cache.
        cached = new Result(Outcome.valueOf(prefs.getString(AGENDA_CACHE_OUTCOME, "")),
            prefs.getString(AGENDA_CACHE_MESSAGE, ""));
      } catch (Exception ignored) { cached = null; }
    }
    // age >= 0 rejects entries stamped in the future after a clock change. Example: an ALLOWED or
    // DISABLED entry checked 10 minutes ago is returned as is; at 20 minutes it falls through.
    if (cached != null && cached.outcome != Outcome.RETRY && age >= 0L && age <= ACTION_CACHE_MS) return cached;
    // Example: ALLOWED checked 2 hours ago with a failed refresh 3 minutes ago returns ALLOWED
    // without a request; at 6 minutes the server is asked again.
    if (cached != null && cached.outcome == Outcome.ALLOWED && age >= 0L &&
        age <= AGENDA_OFFLINE_GRACE_MS && retryAge >= 0L && retryAge <= AGENDA_RETRY_CACHE_MS)
      return new Result(Outcome.ALLOWED, "");
    Result checked = checkAction(app, token, "agenda_notifications");
    // Only RETRY_AT is updated here. Once AGENDA_CACHE_AT passes 24 hours, the RETRY is returned
    // to the caller.
    if (checked.outcome == Outcome.RETRY && cached != null &&
        cached.outcome == Outcome.ALLOWED && age >= 0L && age <= AGENDA_OFFLINE_GRACE_MS) {
      // The latest recent server decision remains authoritative. Do not start
      // a fresh offline grace period: otherwise a workspace with no valid
      // agenda authorization could keep scheduling native alarms indefinitely.
      prefs.edit().putLong(AGENDA_CACHE_RETRY_AT, now).apply();
      return new Result(Outcome.ALLOWED, "");
    }
    // RETRY is never cached, so the entry always holds the last definite decision; writing one
    // also clears RETRY_AT.
    if (checked.outcome != Outcome.RETRY) {
      writeAgendaCache(prefs, cacheKey, now, checked);
    }
    return checked;
  }

  /**
   * Seeds the agenda cache with an ALLOWED decision made elsewhere at checkedAt. It returns false
   * when checkedAt is non-positive, in the future, older than 15 minutes, or when no fingerprint
   * is available. The stored age counts from checkedAt, not from now. The entry is reused only if
   * this fingerprint equals the one validateAgendaNotifications derives from the token.
   */
  static synchronized boolean rememberAgendaNotificationsAllowed(Context context, long checkedAt) {
    Context app = context.getApplicationContext();
    long age = System.currentTimeMillis() - checkedAt;
    if (checkedAt <= 0L || age < 0L || age > ACTION_CACHE_MS) return false;
    String fingerprint = credentialFingerprint(app);
    if (fingerprint.isEmpty()) return false;
    writeAgendaCache(app.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        fingerprint + "|agenda_notifications", checkedAt, new Result(Outcome.ALLOWED, ""));
    return true;
  }

  /**
   * Any failure yields "", which callers treat as no credential.
   */
  static String credentialFingerprint(Context context) {
    try {
      return SecureStorePlugin.captureExportCredential(context).fingerprint();
    } catch (Exception e) { return ""; }
  }

  /**
   * Unlike credentialFingerprint, this reads the token directly and lets exceptions propagate; an
   * empty token gives "".
   */
  static String uncachedCredentialFingerprint(Context context) throws Exception {
    String token = SecureStorePlugin.readValue(context.getApplicationContext(), TOKEN_KEY).trim();
    return token.isEmpty() ? "" : fingerprint(token);
  }

  /**
   * Returns "" on failure, which never equals the non-empty owner that the scan validators
   * require.
   */
  static String credentialOwnerBinding(Context context) {
    try {
      return SecureStorePlugin.readValue(context.getApplicationContext(), TOKEN_OWNER_KEY)
          .trim().toLowerCase(java.util.Locale.ROOT);
    } catch (Exception e) { return ""; }
  }

  /**
   * Produces 64 lowercase hex characters. The & 0xff stops sign extension, so byte -1 becomes 255
   * and prints as "ff".
   */
  private static String fingerprint(String token) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256")
        .digest(token.getBytes(java.nio.charset.StandardCharsets.UTF_8));
    StringBuilder out = new StringBuilder(hash.length * 2);
    for (byte b : hash) out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
    return out.toString();
  }

  /**
   * Sends a non-consuming check for one action. 401 and 402 end the loop at once with DISABLED. A
   * 2xx response is parsed into ALLOWED or DISABLED. Every other status or exception moves on to
   * the next base, and RETRY is returned only after all bases are exhausted.
   */
  private static Result checkAction(Context context, String token, String action) {
    String version = installedVersion(context);
    boolean network = false;
    for (String base : API_BASES) {
      HttpURLConnection connection = null;
      try {
        connection = (HttpURLConnection) new URL(base + "/license-api/limits/check").openConnection();
        connection.setRequestMethod("POST");
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(22000);
        connection.setUseCaches(false);
        connection.setInstanceFollowRedirects(true);
        connection.setDoOutput(true);
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        connection.setRequestProperty("Authorization", "Bearer " + token);
        connection.setRequestProperty("X-Extension-Version", "mobile-" + version);
        connection.setRequestProperty("User-Agent", "PelbeFen-Android/" + version);
        byte[] body = new JSONObject().put("action", action).put("consume", false)
            .toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
        // Fixed-length mode sends the body with a Content-Length header instead of chunked
        // encoding.
        connection.setFixedLengthStreamingMode(body.length);
        try (OutputStream out = connection.getOutputStream()) { out.write(body); }
        int code = connection.getResponseCode();
        // For status 400 and above the error stream is read so that getInputStream does not throw;
        // an oversized body still throws here.
        String text = readLimited(code >= 400 ? connection.getErrorStream() : connection.getInputStream());
        if (code == 401 || code == 402) {
          return new Result(Outcome.DISABLED,
              code == 401 ? "La sesion vencio. Volve a ingresar." : disabledMessage(action));
        }
        // These statuses, like the non-2xx case below (for example 400 or an unfollowed 3xx), are
        // treated as unavailability and the next base is tried.
        if (code >= 500 || code == 408 || code == 425 || code == 429 || code == 403 || code == 404) {
          network = true;
          continue;
        }
        if (code < 200 || code >= 300) {
          network = true;
          continue;
        }
        // An empty body parses as {}, so ok is false and the result is DISABLED.
        JSONObject root = text.isEmpty() ? new JSONObject() : new JSONObject(text);
        JSONObject decision = root.optJSONObject("decision");
        // historical_scan needs a decision object whose allowed value is the boolean true; the
        // string "true" or a missing field fails. Other actions pass when decision is absent or
        // lacks allowed. Example: {"ok":true} allows scan but disables historical_scan.
        boolean historicalAllowed = decision != null
            && Boolean.TRUE.equals(decision.opt("allowed"));
        boolean legacyAllowed = decision == null
            || decision.optBoolean("allowed", true);
        boolean allowed = root.optBoolean("ok", false)
            && ("historical_scan".equals(action) ? historicalAllowed : legacyAllowed);
        return allowed ? new Result(Outcome.ALLOWED, "")
            : new Result(Outcome.DISABLED, disabledMessage(action));
      } catch (Exception ignored) {
        network = true;
      } finally {
        // Runs on every path, including the early returns above.
        if (connection != null) connection.disconnect();
      }
    }
    String message = network
        ? "No pude validar la licencia por un problema de conexion." : "No pude validar la licencia.";
    return new Result(Outcome.RETRY, message);
  }


  /**
   * All five keys go into one editor, so they change together, and RETRY_AT is reset to 0.
   */
  private static void writeAgendaCache(SharedPreferences prefs, String key,
                                       long checkedAt, Result result) {
    prefs.edit()
        .putString(AGENDA_CACHE_KEY, key)
        .putLong(AGENDA_CACHE_AT, checkedAt)
        .putString(AGENDA_CACHE_OUTCOME, result.outcome.name())
        .putString(AGENDA_CACHE_MESSAGE, result.message)
        .putLong(AGENDA_CACHE_RETRY_AT, 0L).apply();
  }

  /**
   * Returns "unknown" when versionName is missing or blank, so the headers always carry a value.
   */
  private static String installedVersion(Context context) {
    try {
      String value = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
      if (value != null && !value.trim().isEmpty()) return value.trim();
    } catch (Exception ignored) {}
    return "unknown";
  }

  /**
   * Only agenda_notifications has its own text; every other action shares the scan message.
   */
  private static String disabledMessage(String action) {
    if ("agenda_notifications".equals(action)) {
      return "Las alertas de agenda no estan incluidas en tu plan. "
          + "Tus agendamientos siguen disponibles dentro de PelbeFen.";
    }
    return "Tu licencia actual no habilita el escaneo automatico y sus alertas.";
  }

  /**
   * try-with-resources closes the given stream. The total is checked before writing, so a
   * 262145-byte body throws while one of exactly 262144 bytes is accepted. Zero-length reads are
   * skipped.
   */
  private static String readLimited(InputStream input) throws Exception {
    if (input == null) return "";
    try (InputStream source = input; ByteArrayOutputStream out = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int total = 0, read;
      while ((read = source.read(buffer)) >= 0) {
        if (read == 0) continue;
        total += read;
        if (total > MAX_RESPONSE_BYTES)
          throw new IllegalArgumentException("Respuesta de licencia demasiado grande.");
        out.write(buffer, 0, read);
      }
      return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
  }
}
