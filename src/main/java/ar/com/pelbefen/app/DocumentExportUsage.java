/*
 * Tracks the quota usage of a background PDF export as a JSON record in private SharedPreferences,
 * keyed by a SHA-256 of the owner binding and the original job id. verifyDelivery creates or
 * reloads the record and checks the guard. For original-mode output it also asks the server
 * whether the export is allowed, then reserves the job, renewing the job id once if the server
 * reports it expired. schedule marks the record pending with a confirm or cancel action and queues
 * unique WorkManager work; reconcile posts that action for one key and closes the record as done
 * or attention, or answers RETRY. recover re-queues pending records and drops closed ones after
 * seven days, and every read-modify-write of a record runs under the single static LOCK, which the
 * account-switch helpers also hold.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class DocumentExportUsage {
  /**
   * Signals that the guard or the stored credential no longer matches the record's snapshot; being
   * an IOException, it has to be caught before plain IOException, as reconcile does, to be told
   * apart from a network failure.
   */
  private static final class OwnerChanged extends IOException {
    OwnerChanged() {
      super("La cuenta o la sesion de PelbeFen cambio. Volve a ingresar para guardar el archivo.");
    }
  }

  private static final String PREFS = "pelbefen_background_pdf_usage_v1";
  /**
   * One monitor for every record load-and-save in this class and for the account-switch helpers,
   * so within this process a switch cannot interleave with a record update.
   */
  private static final Object LOCK = new Object();
  /**
   * Seven days in milliseconds (604,800,000); recover deletes closed records whose updatedAt is
   * older than this.
   */
  private static final long CLOSED_RETENTION_MS = 7L * 24L * 60L * 60L * 1000L;

  private static final class Reply {
    final int status;
    final JSONObject payload;
    Reply(int status, JSONObject payload) {
      this.status = status;
      this.payload = payload;
    }
  }

  enum Reconcile { DONE, RETRY }

  private DocumentExportUsage() {}

  /**
   * Holds LOCK while the action runs, so no record write in this class runs at the same time;
   * unlike whileAccountSwitchIdle it does not look for pending records.
   */
  static <T> T whileAccountSwitchFenced(AccountTransitionGate.Action<T> action) throws Exception {
    synchronized (LOCK) { return action.run(); }
  }

  static <T> T whileAccountSwitchIdle(Context context, AccountTransitionGate.Action<T> action) throws Exception {
    synchronized (LOCK) {
      // Refuses the switch while any record still waits for its confirm or cancel to reach the
      // server; a stored value that is not JSON makes the constructor throw, which also blocks the
      // action.
      for (Object value : prefs(context).getAll().values()) {
        JSONObject record = new JSONObject(String.valueOf(value));
        if ("pending".equals(record.optString("state", "")))
          throw new IllegalStateException("Espera a que se confirme la descarga antes de cambiar de cuenta.");
      }
      return action.run();
    }
  }

  static void verifyDelivery(Context context, JSONObject incoming) throws IOException {
    Context app = context.getApplicationContext();
    JSONObject record = ensure(app, incoming);
    if (record == null) return;
    DocumentExportGuard.restore(app, record.optJSONObject("guardSnapshot")).verify(app);
    boolean original = "original".equals(record.optJSONObject("usagePayload")
        .optString("pdf_output_mode"));
    if (original) {
      // The quote is sent with consume false, so it does not spend quota; a non-2xx status, ok
      // false, or a decision that is missing or not allowed fails delivery with a status-based
      // message.
      Reply quote = request(app, record, "limits/check", json(
          "action", "original_pdf", "consume", false));
      JSONObject decision = quote.payload.optJSONObject("decision");
      if (quote.status < 200 || quote.status >= 300 || !quote.payload.optBoolean("ok", false) ||
          decision == null || !decision.optBoolean("allowed", false)) throw deliveryError(quote);
    }
    // A job id is renewed only after the server reports it as expired.
    for (int attempt = 0; attempt < 2; attempt++) {
      Reply reserve = request(app, record, "limits/pdf-jobs",
          DocumentExportUsagePolicy.body(record, "reserve"));
      String attempted = record.optString("effectiveJobId", "");
      if (DocumentExportUsagePolicy.accepted("reserve", attempted, reserve.status, reserve.payload))
        return;
      // Only a 409 naming usage_job_expired leads to renewal; every other refusal ends delivery
      // through deliveryError.
      if (!DocumentExportUsagePolicy.explicitlyExpired(reserve.status, reserve.payload))
        throw deliveryError(reserve);
      synchronized (LOCK) {
        // Reloads under the lock because another verifyDelivery or schedule may have changed the
        // stored record since this call read it; a record that vanished, no longer matches, or
        // already has a confirm or cancel action cannot be renewed.
        JSONObject current = load(app, key(record));
        if (current == null || !DocumentExportUsagePolicy.matches(current, record) ||
            !current.optString("action", "").isEmpty())
          throw new IOException("La descarga ya se cerro. Revisa Descargas en PelbeFen.");
        if (attempted.equals(current.optString("effectiveJobId", ""))) {
          // The new pdf-bg-<UUID> id is 43 characters and fits the job id pattern; it is saved
          // before the second reserve, so later confirm or cancel bodies use it.
          record = DocumentExportUsagePolicy.renewExpired(current, attempted,
              "pdf-bg-" + UUID.randomUUID(), System.currentTimeMillis());
          save(app, key(record), record);
        } else {
          record = current; // another caller renewed it while this one was waiting
        }
      }
    }
    throw new IOException("La reserva vencio. Volve a tocar Guardar o Compartir para validarla.");
  }

  static void schedule(Context context, JSONObject incoming, String action) {
    if (!"confirm".equals(action) && !"cancel".equals(action))
      throw new IllegalArgumentException("pdf_usage_action_invalid");
    Context app = context.getApplicationContext();
    String key;
    try {
      JSONObject record = ensure(app, incoming);
      if (record == null) return;
      key = key(record);
      synchronized (LOCK) {
        JSONObject current = load(app, key);
        if (current == null) throw new IOException("pdf_usage_record_missing");
        JSONObject next = DocumentExportUsagePolicy.schedule(current, action,
            System.currentTimeMillis());
        // A repeated action on a record already closed as done or attention comes back unchanged
        // and not pending, so nothing is saved or queued; a repeated action that is still pending
        // is saved again and re-enqueued, and KEEP leaves any unfinished work for that key in
        // place.
        if (!"pending".equals(next.optString("state", ""))) return;
        save(app, key, next);
      }
      // Runs after the pending state has been committed and the lock released, so the queued work
      // cannot start before the record is saved.
      enqueue(app, key);
    } catch (Exception exception) {
      throw new IllegalStateException("No se pudo registrar la confirmacion de cuota de la descarga.");
    }
  }

  static void recover(Context context) {
    Context app = context.getApplicationContext();
    for (String key : prefs(app).getAll().keySet()) {
      // Only 64-character lowercase hex names, the form key() produces, are treated as records.
      if (!key.matches("^[a-f0-9]{64}$")) continue;
      try {
        JSONObject record;
        synchronized (LOCK) { record = load(app, key); }
        if (record == null) continue;
        if ("pending".equals(record.optString("state", ""))) {
          enqueue(app, key);
        } else if (!record.optString("action", "").isEmpty() &&
            System.currentTimeMillis() - record.optLong("updatedAt", 0L) > CLOSED_RETENTION_MS) {
          synchronized (LOCK) { prefs(app).edit().remove(key).commit(); }
        }
      } catch (Exception ignored) {}
    }
  }

  static Reconcile reconcile(Context context, String key) {
    Context app = context.getApplicationContext();
    try {
      JSONObject record;
      synchronized (LOCK) {
        record = load(app, key);
        if (record == null || !"pending".equals(record.optString("state", "")))
          return Reconcile.DONE;
        if (!DocumentExportUsagePolicy.mayRetry(record, System.currentTimeMillis())) {
          close(app, key, record, "attention", "reconciliation_expired");
          return Reconcile.DONE;
        }
        // The attempt is counted and committed before the request, which itself runs outside the
        // lock, so a run that dies mid-request still uses up one of the MAX_ATTEMPTS.
        put(record, "attempts", record.optInt("attempts", 0) + 1);
        save(app, key, record);
      }
      String action = record.optString("action", "");
      Reply reply;
      try {
        reply = request(app, record, "limits/pdf-jobs", DocumentExportUsagePolicy.body(record, action));
      } catch (OwnerChanged ownerChanged) {
        synchronized (LOCK) { close(app, key, record, "attention", "owner_changed"); }
        return Reconcile.DONE;
      } catch (IOException offline) {
        return retryOrClose(app, key, record);
      }
      if (DocumentExportUsagePolicy.accepted(action, record.optString("effectiveJobId", ""),
          reply.status, reply.payload)) {
        synchronized (LOCK) { close(app, key, record, "done", ""); }
        return Reconcile.DONE;
      }
      // With MAX_ATTEMPTS 9, the ninth run sees attempts 8 and stores 9; if that request fails,
      // retryOrClose finds 9 not below 9 and closes the record, so at most nine requests are sent.
      if (DocumentExportUsagePolicy.retryable(reply.status)) return retryOrClose(app, key, record);
      synchronized (LOCK) {
        // For example, a 403 whose payload has error code plan_limit closes as
        // http_403_plan_limit.
        close(app, key, record, "attention",
            reply.status == 401 ? "session_expired"
                : "http_" + reply.status + "_" +
                    DocumentExportUsagePolicy.errorCode(reply.payload));
      }
      return Reconcile.DONE;
    } catch (Exception blocked) {
      // Unexpected failures such as a failed save answer RETRY instead of closing the record.
      return Reconcile.RETRY;
    }
  }

  private static Reconcile retryOrClose(Context app, String key, JSONObject record) throws IOException {
    synchronized (LOCK) {
      if (DocumentExportUsagePolicy.mayRetry(record, System.currentTimeMillis()))
        return Reconcile.RETRY;
      close(app, key, record, "attention", "reconciliation_unavailable");
      return Reconcile.DONE;
    }
  }

  /**
   * Returns null when the export needs no usage tracking. Otherwise it returns the stored record
   * for the same key when its binding fields match, keeping any renewed job id and state, or
   * stores a fresh idle record when none exists; a key hit whose usage payload differs is a
   * conflict.
   */
  private static JSONObject ensure(Context app, JSONObject incoming) throws IOException {
    JSONObject candidate = DocumentExportUsagePolicy.create(incoming, System.currentTimeMillis());
    if (candidate == null) return null;
    String key = key(candidate);
    synchronized (LOCK) {
      JSONObject current = load(app, key);
      if (current != null) {
        if (!DocumentExportUsagePolicy.matches(current, candidate))
          throw new IOException("pdf_usage_binding_conflict");
        return current;
      }
      save(app, key, candidate);
      return candidate;
    }
  }

  /**
   * One unique work name per record key, with KEEP, avoids duplicate unfinished work for the same
   * record; the work waits for a network connection and backs off exponentially from 30 seconds.
   */
  private static void enqueue(Context context, String key) {
    OneTimeWorkRequest work = new OneTimeWorkRequest.Builder(DocumentExportUsageWorker.class)
        .setInputData(new Data.Builder().putString("usageKey", key).build())
        .setConstraints(new Constraints.Builder()
            .setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
        .build();
    WorkManager.getInstance(context).enqueueUniqueWork(
        "pelbefen-pdf-usage-" + key, ExistingWorkPolicy.KEEP, work);
  }

  private static Reply request(Context context, JSONObject record, String path,
      JSONObject body) throws IOException {
    if (!"limits/check".equals(path) && !"limits/pdf-jobs".equals(path))
      throw new IOException("pdf_usage_path_invalid");
    DocumentExportGuard guard;
    String token;
    try {
      // The guard is verified before and after reading the token, and the token's SHA-256 must
      // equal the snapshot's credentialFingerprint, so a request goes out only with the credential
      // the record was bound to; any failure here becomes OwnerChanged.
      guard = DocumentExportGuard.restore(context, record.getJSONObject("guardSnapshot"));
      guard.verify(context);
      token = SecureStorePlugin.readValue(context, "pelbefen-auth-token").trim();
      if (token.isEmpty() || !sha256(token).equals(
          record.getJSONObject("guardSnapshot").getString("credentialFingerprint")))
        throw new IOException("pdf_usage_credential_changed");
      guard.verify(context);
    } catch (Exception ownerChanged) {
      throw new OwnerChanged();
    }
    try {
      String version = context.getPackageManager()
          .getPackageInfo(context.getPackageName(), 0).versionName;
      // The last argument is a callback that re-checks the guard and reports a change as
      // OwnerChanged; IOExceptions from the post, OwnerChanged included, pass through unchanged,
      // while other exceptions become a generic connection error.
      DocumentExportUsageTransport.Reply reply =
          DocumentExportUsageTransport.post(path, body, token,
              ScanCoordinationManager.deviceIdSnapshot(context), version,
              () -> verifyCurrent(guard, context));
      return new Reply(reply.status, reply.payload);
    } catch (IOException exception) {
      throw exception;
    } catch (Exception exception) {
      throw new IOException(
          "No pude validar la cuota por un problema de conexion.");
    }
  }

  private static void verifyCurrent(DocumentExportGuard guard, Context context)
      throws OwnerChanged {
    try { guard.verify(context); } catch (IOException changed) { throw new OwnerChanged(); }
  }

  private static IOException deliveryError(Reply quote) {
    if (quote.status == 401)
      return new IOException(
          "La sesion de PelbeFen vencio. Volve a ingresar para guardar el archivo.");
    if (quote.status == 402)
      return new IOException(
          "Tu plan no habilita esta descarga o no tiene cupo disponible. El archivo sigue en Descargas.");
    if (quote.status == 409)
      return new IOException(
          "La reserva de esta descarga ya no esta disponible. El archivo se conserva en Descargas.");
    return new IOException(
        "No pude validar la cuota. Revisa tu conexion y volve a tocar Guardar o Compartir; "
            + "el archivo sigue listo.");
  }

  private static String key(JSONObject record) throws IOException {
    JSONObject guard = record.optJSONObject("guardSnapshot");
    if (guard == null) throw new IOException("pdf_usage_binding_invalid");
    // The effective job id is left out of the hash, so renewing it keeps the same key, while the
    // same job under another owner, credential or epoch gets its own record.
    return sha256(guard.optString("ownerKey") + "|" +
        guard.optString("credentialFingerprint") + "|" +
        guard.optLong("accountEpoch") + "|" + record.optString("originalJobId"));
  }

  private static String sha256(String value) throws IOException {
    try {
      StringBuilder out = new StringBuilder();
      // Two lowercase hex digits per digest byte give the 64-character form that recover and
      // create check for.
      for (byte part : MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8)))
        out.append(String.format(Locale.ROOT, "%02x", part & 0xff));
      return out.toString();
    } catch (Exception unavailable) {
      throw new IOException("pdf_usage_binding_invalid");
    }
  }

  private static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }

  private static JSONObject load(Context context, String key) throws IOException {
    String raw = prefs(context).getString(key, "");
    // Absent or empty entries read as no record, while unparsable JSON is an error rather than a
    // missing record.
    if (raw == null || raw.isEmpty()) return null;
    try { return new JSONObject(raw); }
    catch (Exception invalid) { throw new IOException("pdf_usage_record_invalid"); }
  }

  private static void save(Context context, String key, JSONObject record) throws IOException {
    // commit writes synchronously and reports failure, which surfaces here as an IOException.
    if (!prefs(context).edit().putString(key, record.toString()).commit())
      throw new IOException("pdf_usage_persistence_failed");
  }

  /**
   * Mutates the passed record in place and saves it; an empty code marks a done record.
   */
  private static void close(Context app, String key, JSONObject record,
      String state, String code) throws IOException {
    put(record, "state", state);
    put(record, "lastCode", code);
    put(record, "updatedAt", System.currentTimeMillis());
    save(app, key, record);
  }

  private static void put(JSONObject record, String name, Object value) throws IOException {
    try { record.put(name, value); }
    catch (Exception invalid) { throw new IOException("pdf_usage_record_invalid"); }
  }

  private static JSONObject json(String name1, Object value1,
      String name2, Object value2) throws IOException {
    JSONObject out = new JSONObject();
    put(out, name1, value1);
    put(out, name2, value2);
    return out;
  }
}
