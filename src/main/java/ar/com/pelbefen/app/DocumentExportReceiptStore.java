/*
 * Keeps one JSON receipt per export job in private SharedPreferences, so that a repeated delivery
 * of the same job either replays its stored result or is held back while an earlier attempt is
 * unresolved. capture checks the job id and fingerprint and builds a Receipt. replayOrClaim then
 * either claims the job or answers from the existing record. The caller moves a claimed job
 * through markWriting, markPrepared and complete, in that order, or drops it with the clear
 * methods. One static LOCK serializes every read and write. ACTIVE_CLAIMS holds the keys this
 * process has claimed, and the account-switch methods consult it. The store holds at most 64
 * entries and prunes the oldest first, but spares records that still need recovery.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/** Private device-local receipt store for idempotent client document deliveries. */
final class DocumentExportReceiptStore {
  private static final String PREFERENCES = "pelbefen_document_export_receipts_v1";
  /**
   * Cap on the number of keys in the whole preference file, not per account; writeLocked and
   * pruneLocked enforce it.
   */
  private static final int MAX_RECEIPTS = 64;
  private static final Object LOCK = new Object();
  /** Distinguishes claims made by this process from claims left behind by an earlier one. */
  private static final String PROCESS_NONCE = UUID.randomUUID().toString();
  /**
   * Storage keys claimed by this process that have not yet been completed, cleared or released;
   * read and changed only while holding LOCK.
   */
  private static final Set<String> ACTIVE_CLAIMS = new HashSet<>();

  private DocumentExportReceiptStore() {}

  static boolean hasActiveClaims() {
    synchronized (LOCK) {
      return !ACTIVE_CLAIMS.isEmpty();
    }
  }

  /**
   * Holding LOCK for the whole action means no receipt can be claimed, advanced or pruned while
   * the fenced action runs.
   */
  static <T> T whileAccountSwitchFenced(AccountTransitionGate.Action<T> action) throws Exception {
    synchronized (LOCK) {
      return DocumentExportUsage.whileAccountSwitchFenced(action);
    }
  }

  /**
   * Normalizes the job id and fingerprint through the policy helpers, and treats an empty result
   * from any of them as invalid input. The Receipt keeps the application context rather than the
   * caller's.
   */
  static Receipt capture(Context context, DocumentExportGuard guard, String jobId, String fingerprint)
      throws IOException {
    String safeJobId = DocumentExportReceiptPolicy.jobId(jobId);
    String safeFingerprint = DocumentExportReceiptPolicy.fingerprint(fingerprint);
    String storageKey = DocumentExportReceiptPolicy.storageKey(guard.receiptOwnerBinding(), safeJobId);
    if (safeJobId.isEmpty() || safeFingerprint.isEmpty() || storageKey.isEmpty()) {
      throw new IOException("La autorizacion idempotente de la descarga no es valida.");
    }
    return new Receipt(context.getApplicationContext(), storageKey, safeFingerprint, guard);
  }

  /**
   * The check and the action run under the same lock, so no claim can appear between the emptiness
   * check and the switch.
   */
  static <T> T whileAccountSwitchIdle(Context context, AccountTransitionGate.Action<T> action) throws Exception {
    synchronized (LOCK) {
      if (!ACTIVE_CLAIMS.isEmpty()) {
        throw new IllegalStateException("Guarda o descarta las descargas pendientes antes de cambiar de cuenta.");
      }
      return DocumentExportUsage.whileAccountSwitchIdle(context, action);
    }
  }

  /**
   * Handle bound to one storage key and fingerprint. Every method rereads the persisted record
   * under LOCK, so the receipt's state lives in preferences, not in this object.
   */
  static final class Receipt {
    private final Context context;
    private final String key;
    private final String fingerprint;
    private final DocumentExportGuard guard;

    private Receipt(Context context, String key, String fingerprint, DocumentExportGuard guard) {
      this.context = context;
      this.key = key;
      this.fingerprint = fingerprint;
      this.guard = guard;
    }

    /** Returns a replayed result, or null after durably claiming the job for this process. */
    JSONObject replayOrClaim() throws IOException {
      synchronized (LOCK) {
        guard.verify(context);
        // readLocked yields null for both a missing and an unparseable record, so a corrupted
        // record is overwritten by a fresh claim.
        JSONObject record = readLocked();
        if (record == null) {
          writeLocked(envelope("claimed", "", null));
          ACTIVE_CLAIMS.add(key);
          return null;
        }
        // The same key with a different fingerprint throws, so the result stored for other content
        // is never replayed.
        verifyFingerprint(record);
        String state = record.optString("state", "");
        if (DocumentExportReceiptPolicy.completed(state)) {
          try {
            JSONObject stored = record.optJSONObject("result");
            // Works on a copy so the stored record is untouched; saved is forced to at least 1,
            // for example a stored saved of 0 or a missing saved is reported as 1.
            JSONObject replay = stored == null ? new JSONObject() : new JSONObject(stored.toString());
            replay.put("ok", true);
            replay.put("saved", Math.max(1, replay.optInt("saved", 1)));
            replay.put("replayed", true);
            return replay;
          } catch (Exception error) {
            throw new IOException("No pude reconstruir el recibo privado de la descarga.", error);
          }
        }
        if ("claimed".equals(state)) {
          // When the claim belongs to this live process, the caller gets an "in progress" answer
          // and nothing is written.
          if (DocumentExportReceiptPolicy.sameProcessClaim(record.optString("processNonce", ""),
              PROCESS_NONCE, ACTIVE_CLAIMS.contains(key))) {
            return activeClaimResult();
          }
          // A persisted claim left by an earlier process is taken over by this one.
          writeLocked(envelope("claimed", "", null));
          ACTIVE_CLAIMS.add(key);
          return null;
        }
        // Ambiguous states keep their record and answer with outcomeUnknown, so the caller must
        // check the destination before exporting again.
        if (DocumentExportReceiptPolicy.ambiguous(state)) {
          return ambiguousResult(state);
        }
        // Any other state is discarded before claiming afresh.
        preferences().edit().remove(key).commit();
        writeLocked(envelope("claimed", "", null));
        ACTIVE_CLAIMS.add(key);
        return null;
      }
    }

    void markWriting() throws IOException {
      // A compare-and-set from claimed only; any other current state throws IOException.
      transition("claimed", "writing", "", null);
    }

    void markPrepared(Uri uri) throws IOException {
      // A null uri is stored as the empty string.
      transition("writing", "prepared",
          uri == null ? "" : uri.toString(), null);
    }

    /**
     * Accepts a record in writing or prepared and keeps the uri already stored. The key leaves
     * ACTIVE_CLAIMS only after the write succeeds, so a failed write leaves the claim active.
     */
    void complete(JSONObject result) throws IOException {
      synchronized (LOCK) {
        JSONObject record = readLocked();
        if (record == null) throw new IOException("Se perdio el recibo privado de la descarga.");
        verifyFingerprint(record);
        String state = record.optString("state", "");
        if (!"prepared".equals(state) &&
            !"writing".equals(state)) {
          throw new IOException("El recibo privado de la descarga cambio de estado.");
        }
        writeLocked(envelope("completed", record.optString("uri", ""), result));
        ACTIVE_CLAIMS.remove(key);
      }
    }

    /** Forgets a claim that never started writing. */
    void clearClaimed() {
      clearState("claimed");
    }

    void clearIncompleteArtifact() {
      // Drops the record only while it is in writing or prepared; a completed or claimed record is
      // left as it is.
      clearState("writing", "prepared");
    }

    /**
     * Returns false rather than throwing when the record is missing or belongs to another
     * fingerprint.
     */
    boolean outcomeUnknown() {
      synchronized (LOCK) {
        JSONObject record = readLocked();
        return record != null && fingerprint.equals(record.optString("fingerprint", "")) &&
            DocumentExportReceiptPolicy.outcomeUnknown(record.optString("state", ""));
      }
    }

    /** Releases the current-process guard without touching the persisted recovery receipt. */
    void releaseProcessClaim() {
      synchronized (LOCK) {
        ACTIVE_CLAIMS.remove(key);
      }
    }

    /**
     * Reads, checks the fingerprint and the expected state, then writes, all under one lock, so
     * two receipts cannot both advance the same record.
     */
    private void transition(String expected, String next, String uri, JSONObject result) throws IOException {
      synchronized (LOCK) {
        JSONObject record = readLocked();
        if (record == null) throw new IOException("Se perdio el recibo privado de la descarga.");
        verifyFingerprint(record);
        if (!expected.equals(record.optString("state", ""))) {
          throw new IOException("El recibo privado de la descarga cambio de estado.");
        }
        writeLocked(envelope(next, uri, result));
      }
    }

    /**
     * Does nothing when the record is missing, has another fingerprint or is in none of the given
     * states; the commit result is not checked.
     */
    private void clearState(String... states) {
      synchronized (LOCK) {
        JSONObject record = readLocked();
        if (record == null || !fingerprint.equals(record.optString("fingerprint", ""))) return;
        String current = record.optString("state", "");
        for (String state : states) {
          if (state.equals(current)) {
            preferences().edit().remove(key).commit();
            ACTIVE_CLAIMS.remove(key);
            return;
          }
        }
      }
    }

    /**
     * JSONObject.put declares JSONException, and that is rethrown as IOException.
     */
    private JSONObject ambiguousResult(String state) throws IOException {
      try {
        JSONObject result = new JSONObject();
        result.put("ok", false);
        result.put("saved", 0);
        result.put("outcomeUnknown", true);
        result.put("receiptState", state);
        result.put("message", "La exportacion anterior pudo haberse guardado o compartido. Revisa la ubicacion elegida antes de iniciar otra.");
        return result;
      } catch (Exception error) {
        throw new IOException("No pude leer el recibo privado de la descarga.", error);
      }
    }

    private JSONObject activeClaimResult() throws IOException {
      try {
        JSONObject result = new JSONObject();
        result.put("ok", false);
        result.put("saved", 0);
        result.put("exportInProgress", true);
        result.put("outcomeUnknown", false);
        result.put("receiptState", "claimed");
        result.put("message", "La exportacion anterior sigue en curso.");
        return result;
      } catch (Exception error) {
        throw new IOException("No pude leer el recibo activo de la descarga.", error);
      }
    }

    /**
     * Every write stamps the current time, which pruneLocked uses for age order, and this
     * process's nonce, which lets a later process recognize a stale claim. The result is stored as
     * a copy.
     */
    private JSONObject envelope(String state, String uri, JSONObject result) throws IOException {
      try {
        JSONObject record = new JSONObject();
        record.put("fingerprint", fingerprint);
        record.put("state", state);
        record.put("uri", uri == null ? "" : uri);
        record.put("updatedAt", System.currentTimeMillis());
        record.put("processNonce", PROCESS_NONCE);
        if (result != null) record.put("result", new JSONObject(result.toString()));
        return record;
      } catch (Exception error) {
        throw new IOException("No pude preparar el recibo privado de la descarga.", error);
      }
    }

    private void verifyFingerprint(JSONObject record) throws IOException {
      if (!fingerprint.equals(record.optString("fingerprint", ""))) {
        throw new IOException("El mismo identificador de descarga pertenece a otro contenido.");
      }
    }

    /**
     * The caller must hold LOCK. A value that does not parse is reported as absent.
     */
    private JSONObject readLocked() {
      String raw = preferences().getString(key, "");
      if (raw == null || raw.isEmpty()) return null;
      try {
        return new JSONObject(raw);
      } catch (Exception corrupted) {
        return null;
      }
    }

    private void writeLocked(JSONObject record) throws IOException {
      // Only a key not yet stored triggers the capacity path. It first prunes to 63 to make room,
      // for example 64 entries leave 63 and the write brings the count back to 64. If protected
      // entries block pruning, the write is refused.
      if (!preferences().contains(key) && preferences().getAll().size() >= MAX_RECEIPTS) {
        pruneLocked(MAX_RECEIPTS - 1);
        // Receipts needing recovery are never pruned; refuse the new receipt when no room remains.
        if (preferences().getAll().size() >= MAX_RECEIPTS) {
          throw new IOException("Hay entregas pendientes de revision. No pude iniciar otra copia de forma segura.");
        }
      }
      // commit writes synchronously and returns false on failure, which is turned into an
      // IOException.
      if (!preferences().edit().putString(key, record.toString()).commit()) {
        throw new IOException("Android no pudo guardar el recibo privado de la descarga.");
      }
      // Trims anything still over the cap after the write.
      pruneLocked(MAX_RECEIPTS);
    }

    private SharedPreferences preferences() {
      return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Sorts entries by updatedAt, oldest first, and removes them until the count fits. It skips
     * this receipt's key, active claims and records needing recovery, so more than maximum entries
     * may remain.
     */
    private void pruneLocked(int maximum) {
      Map<String, ?> values = preferences().getAll();
      if (values.size() <= maximum) return;
      List<Map.Entry<String, ?>> entries = new ArrayList<>(values.entrySet());
      entries.sort(Comparator.comparingLong(entry -> receiptTimestamp(entry.getValue())));
      SharedPreferences.Editor editor = preferences().edit();
      int remaining = entries.size();
      for (Map.Entry<String, ?> entry : entries) {
        if (remaining <= maximum) break;
        // Deliveries whose outcome is unknown are recovery authorities and must survive capacity pressure.
        if (key.equals(entry.getKey()) || ACTIVE_CLAIMS.contains(entry.getKey()) ||
            receiptNeedsRecovery(entry.getValue())) continue;
        editor.remove(entry.getKey());
        remaining--;
      }
      editor.commit();
    }

    /**
     * A value that does not parse counts as needing recovery, so corrupt entries are never pruned
     * even though their timestamp of 0 sorts them first.
     */
    private boolean receiptNeedsRecovery(Object rawValue) {
      try {
        return DocumentExportReceiptPolicy.outcomeUnknown(new JSONObject(String.valueOf(rawValue)).optString("state"));
      } catch (Exception ignored) {
        return true;
      }
    }

    private long receiptTimestamp(Object rawValue) {
      try {
        return new JSONObject(String.valueOf(rawValue)).optLong("updatedAt", 0);
      } catch (Exception ignored) {
        return 0;
      }
    }
  }
}
