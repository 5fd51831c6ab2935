/*
 * Keeps a small persisted map, keyed by job id, of records that report manual library-update jobs
 * to the coordination server. A begin request stores an activity token in the record, the job's
 * terminal state adds a finish body, and delivery sends that body with the token. The whole map is
 * one JSON string under KEY in SecureStorePlugin, and read-modify-write steps hold the class lock.
 * beginBeforeReading creates the record, terminal and track add the finish and enqueue
 * ManualActivityWorker, and deliver sends the body through a DeliveryPort. restore re-enqueues
 * saved records, and awaitUsefulFinishGrace waits briefly for fresh finishes.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualActivityOutbox {
  private static final String TAG = "pelbefen-manual-activity-v1";
  static final String KEY = TAG;
  /**
   * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000.
   */
  static final long TTL_MS = 2 * 60 * 60 * 1000L;
  /**
   * Maps each record id to a per-call token while a delivery runs in this process, so only the
   * caller that inserted a token removes it.
   */
  private static final ConcurrentHashMap<String, Object> FLIGHTS =
          new ConcurrentHashMap<>();

  private ManualActivityOutbox() {}

  /**
   * A job qualifies only if its jobId starts with "manual-", it has no coordination run id, it is
   * not silent and its purpose is "library-update". A null entry never qualifies.
   */
  static boolean eligible(JSONObject entry) {
    return entry != null && entry.optString("jobId", "").startsWith("manual-") &&
            entry.optString("coordinationRunId", "").isEmpty() &&
            !entry.optBoolean("silent", false) &&
            "library-update".equals(entry.optString("purpose", ""));
  }

  /**
   * Returns null unless the job is eligible and terminal, meaning canceled or with one of the four
   * final statuses. successful_cases is clamped to min(total, processed, succeeded), with
   * negatives raised to 0. Example: 10 cases, index 7, succeeded 9 gives min(10, min(7, 9)) = 7.
   */
  static JSONObject finishBody(JSONObject entry, String token) throws Exception {
    if (!eligible(entry)) return null;
    String status = entry.optString("status", "");
    if (!entry.optBoolean("canceled", false) && !"completed".equals(status) &&
            !"partial".equals(status) && !"failed".equals(status) &&
            !"canceled".equals(status)) {
      return null;
    }
    JSONArray cases = entry.optJSONArray("cases");
    int total = cases == null ? 0 : cases.length();
    int successful = entry.optInt("succeeded", 0);
    int processed = entry.optInt("index", 0);
    int complete = Math.min(total, Math.min(Math.max(0, processed),
            Math.max(0, successful)));
    return new JSONObject()
            .put("activity_token", token == null ? "" : token)
            .put("total_cases", total)
            .put("successful_cases", complete);
  }

  /**
   * A missing or non-positive createdAt, a clock behind createdAt, or an age of at least TTL_MS
   * all count as expired. Example: created at 1,000 and now 7,201,000 gives an age of 7,200,000,
   * so the record is expired.
   */
  static boolean expired(JSONObject entry, long now) {
    long createdAt = entry == null ? 0L : entry.optLong("createdAt", 0L);
    return createdAt <= 0L || now < createdAt || now - createdAt >= TTL_MS;
  }

  /**
   * The public form never creates a record. It only adds a finish to an existing one, then
   * enqueues delivery if the write succeeded.
   */
  static void track(Context context, JSONObject entry) {
    track(context, entry, false);
  }

  /**
   * The write runs inside runIfSessionBindingCurrent, under the class lock. A true callback result
   * means the map was rewritten.
   */
  private static void track(Context context, JSONObject entry, boolean create) {
    if (!eligible(entry) ||
        !ManualScanManager.sessionMatches(context, entry)) return;
    String jobId = entry.optString("jobId", "");
    AutoScanManager.SessionBinding binding =
            AutoScanManager.activeSessionBindingSnapshot(context, false);
    // With no active session binding, nothing is recorded.
    if (binding == null) return;
    try {
      if (AutoScanManager.runIfSessionBindingCurrent(
              context, binding.ownerKey, binding.accountEpoch, false, () -> {
                synchronized (ManualActivityOutbox.class) {
                  try {
                    // The job must carry the binding's owner key and the current credential
                    // fingerprint, or the store is left untouched.
                    if (!entry.optString("ownerKey", "").equals(
                            binding.ownerKey) ||
                        !entry.optString("credentialFingerprint", "").equals(
                                NativeLicenseGate.credentialFingerprint(context)))
                      return false;
                    JSONObject state = read(context);
                    // Pruning comes before the lookup, so expired records and records of other
                    // owners do not count toward the 16-record cap.
                    prune(state, binding.ownerKey, binding.accountEpoch);
                    JSONObject child = state.optJSONObject(jobId);
                    if (child == null) {
                      // A new record is made only at job start: create mode, no progress (index 0)
                      // and not already terminal.
                      if (!create || entry.optInt("index", 0) > 0 ||
                          finishBody(entry, "") != null) {
                        return false;
                      }
                      // Once 16 records are held, further jobs go untracked.
                      if (state.length() >= 16) return false;
                      child = new JSONObject()
                              .put("id", UUID.randomUUID().toString())
                              .put("jobId", jobId)
                              .put("owner", binding.ownerKey)
                              .put("epoch", binding.accountEpoch)
                              .put("fingerprint", entry.optString(
                                      "credentialFingerprint", ""))
                              .put("createdAt", System.currentTimeMillis());
                      state.put(jobId, child);
                    }
                    // Records whose begin request failed never receive a finish body.
                    if (child.optBoolean("unavailable", false)) return false;
                    // The finish body and terminalAt are set only once. Its token may still be
                    // empty here, because update and deliverOnce fill activity_token later.
                    if (!child.has("finish")) {
                      JSONObject finish = finishBody(
                              entry, child.optString("token", ""));
                      if (finish != null) {
                        child.put("finish", finish)
                                .put("terminalAt", System.currentTimeMillis());
                      }
                    }
                    // The map is written even when only pruning changed it.
                    SecureStorePlugin.writeValue(context, KEY, state.toString());
                    return true;
                  } catch (Exception ignored) {
                    return false;
                  }
                }
              }) && !create) {
        // This enqueue also happens for records that have no finish yet. deliverOnce then returns
        // without sending.
        enqueue(context, jobId, 0);
      }
    } catch (Exception ignored) {}
  }

  /**
   * ScanManualPriority is notified first. Errors from reading the job are swallowed, so no finish
   * is recorded for it.
   */
  static void terminal(Context context, String jobId) {
    ScanManualPriority.terminal(context, jobId);
    try {
      track(context, ScanResultStore.readJob(context, jobId));
    } catch (Exception ignored) {}
  }

  /**
   * A key whose value is not an object reads as null, which counts as expired, so it is removed as
   * well.
   */
  private static void prune(JSONObject state, String owner, long epoch) {
    Iterator<String> keys = state.keys();
    while (keys.hasNext()) {
      JSONObject entry = state.optJSONObject(keys.next());
      if (expired(entry, System.currentTimeMillis()) ||
          !ScanControlOutbox.matches(entry, owner, epoch)) {
        keys.remove();
      }
    }
  }

  /**
   * The delay is the larger of the requested one and the remaining transport backoff. Work is
   * unique per job, and with APPEND_OR_REPLACE a new request runs after pending work, or replaces
   * it if that work failed or was cancelled.
   */
  static void enqueue(Context context, String jobId, long delay) {
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(
            ManualActivityWorker.class).setInputData(new Data.Builder()
                    .putString("jobId", jobId).build())
            .setConstraints(new Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setInitialDelay(Math.max(delay,
                    ScanTransportBackoff.remaining(context)),
                    TimeUnit.MILLISECONDS)
            .addTag(TAG).build();
    WorkManager.getInstance(context).enqueueUniqueWork(
            TAG + ":" + jobId, ExistingWorkPolicy.APPEND_OR_REPLACE, request);
  }

  /**
   * The record is returned as a reparsed copy, so the caller's edits reach the store only through
   * update.
   */
  static synchronized JSONObject get(Context context, String jobId)
          throws Exception {
    JSONObject entry = read(context).optJSONObject(jobId);
    return entry == null ? null : new JSONObject(entry.toString());
  }

  /**
   * Removal needs a matching record id, so a stale copy cannot delete a newer record for the same
   * job.
   */
  static synchronized void remove(Context context, JSONObject entry)
          throws Exception {
    JSONObject state = read(context);
    JSONObject current = state.optJSONObject(entry.optString("jobId", ""));
    if (current == null || !current.optString("id", "").equals(
            entry.optString("id", ""))) return;
    state.remove(entry.optString("jobId", ""));
    SecureStorePlugin.writeValue(context, KEY, state.toString());
  }

  /**
   * Returns false if the record is gone or was replaced. A stored finish and terminalAt override
   * the caller's copy, so a copy read before the finish existed cannot drop it. A non-empty token
   * is written into that finish.
   */
  static synchronized boolean update(Context context, JSONObject entry)
          throws Exception {
    JSONObject state = read(context);
    JSONObject current = state.optJSONObject(entry.optString("jobId", ""));
    if (current == null || !current.optString("id", "").equals(
            entry.optString("id", ""))) return false;
    if (current.has("finish")) {
      JSONObject finish = current.getJSONObject("finish");
      if (!entry.optString("token", "").isEmpty()) {
        finish.put("activity_token", entry.optString("token", ""));
      }
      entry.put("finish", finish);
      entry.put("terminalAt", current.optLong("terminalAt", 0L));
    }
    state.put(entry.optString("jobId", ""), entry);
    SecureStorePlugin.writeValue(context, KEY, state.toString());
    return true;
  }

  /**
   * A missing epoch reads as -1. The record's owner, epoch and fingerprint must all still match
   * the active session.
   */
  static boolean current(Context context, JSONObject entry) {
    return AutoScanManager.sessionBindingMatchesSnapshot(context,
            entry.optString("owner", ""), entry.optLong("epoch", -1L), false) &&
            entry.optString("fingerprint", "").equals(
                    NativeLicenseGate.credentialFingerprint(context));
  }

  /**
   * Asks the server for an activity token only when the record has no token, is unavailable-free
   * and unexpired, and the job has not started. A failure, an empty token or one over 4096
   * characters marks the record unavailable, and so does any exception.
   */
  static void beginBeforeReading(Context context, JSONObject entry) {
    if (!eligible(entry)) return;
    track(context, entry, true);
    String jobId = entry.optString("jobId", "");
    JSONObject stored = null;
    try {
      stored = get(context, jobId);
      if (stored == null || stored.optBoolean("unavailable", false) ||
          stored.has("token") || entry.optInt("index", 0) > 0 ||
          expired(stored, System.currentTimeMillis()) ||
          !current(context, stored)) return;
      ScanCoordinationClient.Credentials credentials =
              ScanCoordinationManager.credentials(context);
      // Session ownership is rechecked after each slow step, before and after the network call, so
      // a session switch in between discards the result.
      if (!current(context, stored)) return;
      ScanCoordinationClient.Response response =
              new ScanCoordinationClient(context).execute(
                      credentials, ScanCoordinationClient
                              .manualActivityBeginRequest(
                                      stored.optString("id", "")));
      if (!current(context, stored)) return;
      String token = response.payload.optString("activity_token", "");
      if (response.isSuccessful() && !token.isEmpty() &&
          token.length() <= 4096) {
        stored.put("token", token);
      } else {
        stored.put("unavailable", true);
      }
      // update copies any stored finish into stored, so this detects a job that finished during
      // the request and sends it at once.
      if (update(context, stored) && stored.has("finish") &&
          stored.has("token")) {
        enqueue(context, jobId, 0L);
      }
    } catch (Exception ignored) {
      try {
        if (stored != null) {
          stored.put("unavailable", true);
          update(context, stored);
        }
      } catch (Exception ignoredAgain) {}
    }
  }

  /**
   * Collects at most four deliverable records, copied, meaning each has a token, a finish, no
   * unavailable flag and no expiry. The fence is checked before and after, and requireActivity is
   * called on each record before it is copied.
   */
  static JSONArray accountSwitchEntries(
          Context context, AccountSwitchMetadataDrain.Fence fence)
          throws Exception {
    fence.check();
    JSONObject snapshot;
    synchronized (ManualActivityOutbox.class) { snapshot = read(context); }
    JSONArray out = new JSONArray();
    Iterator<String> keys = snapshot.keys();
    while (keys.hasNext()) {
      JSONObject entry = snapshot.optJSONObject(keys.next());
      if (entry == null || entry.optBoolean("unavailable", false) ||
              entry.optString("token", "").isEmpty() ||
              entry.optJSONObject("finish") == null ||
              expired(entry, System.currentTimeMillis())) continue;
      fence.requireActivity(entry, entry);
      out.put(new JSONObject(entry.toString()));
      if (out.length() >= 4) break;
    }
    fence.check();
    return out;
  }

  static void deliver(Context context, String jobId) throws Exception {
    deliverForAccountSwitch(context, jobId, null, null, null);
  }

  /**
   * With a fence, every read, persist, remove and project calls requireActivity against requested,
   * no retry is scheduled, and expired records are kept. requestCredentials, when given, replaces
   * the fetched credentials.
   */
  static void deliverForAccountSwitch(
          Context context, String jobId, JSONObject requested,
          AccountSwitchMetadataDrain.Fence fence,
          ScanCoordinationClient.Credentials requestCredentials)
          throws Exception {
    deliver(jobId, new DeliveryPort() {
      @Override public JSONObject read(String id) throws Exception {
        if (fence != null) fence.check();
        JSONObject entry = ManualActivityOutbox.get(context, id);
        if (fence != null && entry != null) {
          fence.requireActivity(entry, requested);
        }
        return entry;
      }

      @Override public boolean current(JSONObject entry) {
        if (fence != null) fence.requireActivity(entry, requested);
        return ManualActivityOutbox.current(context, entry);
      }

      @Override public boolean persist(JSONObject entry) throws Exception {
        if (fence != null) fence.requireActivity(entry, requested);
        return ManualActivityOutbox.update(context, entry);
      }

      @Override public ScanCoordinationClient.Response send(JSONObject entry)
              throws Exception {
        ScanCoordinationClient.Credentials credentials =
                requestCredentials == null
                        ? ScanCoordinationManager.credentials(context)
                        : requestCredentials;
        // Ownership is checked after fetching credentials, because that fetch may take time.
        if (!current(entry)) throw new IllegalStateException("scan_owner_mismatch");
        if (fence != null) fence.beforeSend();
        return new ScanCoordinationClient(context).execute(
                credentials, ScanCoordinationClient.manualActivityFinishRequest(
                        entry.getJSONObject("finish")));
      }

      @Override public void remove(JSONObject entry) throws Exception {
        if (fence != null) fence.requireActivity(entry, requested);
        ManualActivityOutbox.remove(context, entry);
      }

      @Override public void project(JSONObject entry, JSONObject settings) {
        if (fence != null) fence.requireActivity(entry, requested);
        AutoScanManager.applyAccountScanSettings(
                context, settings, entry.optString("owner", ""),
                entry.optLong("epoch", -1L),
                entry.optString("fingerprint", ""));
      }

      @Override public void retry(String id) {
        if (fence == null) enqueue(context, id, 30000L);
      }

      @Override public long now() { return System.currentTimeMillis(); }

      // Account-switch delivery keeps expired records rather than removing them.
      @Override public boolean removeExpired() { return fence == null; }
    });
  }

  /**
   * FLIGHTS lets only one delivery per record id run at a time in this process. A second caller
   * returns at once instead of waiting.
   */
  static void deliver(String jobId, DeliveryPort port) throws Exception {
    JSONObject first = port.read(jobId);
    if (first == null) return;
    String id = first.optString("id", "");
    Object flight = new Object();
    if (FLIGHTS.putIfAbsent(id, flight) != null) return;
    try { deliverOnce(jobId, id, port); }
    finally { FLIGHTS.remove(id, flight); }
  }

  private static void deliverOnce(
          String jobId, String id, DeliveryPort port) throws Exception {
    // The record is re-read after the claim, because it may have changed or been replaced since
    // the first read.
    JSONObject entry = port.read(jobId);
    if (entry == null || !id.equals(entry.optString("id", ""))) return;
    if (expired(entry, port.now())) {
      if (port.removeExpired()) port.remove(entry);
      return;
    }
    if (!port.current(entry)) {
      port.remove(entry);
      return;
    }
    if (entry.optBoolean("unavailable", false) || !entry.has("token") ||
            !entry.has("finish")) return;
    JSONObject finish = entry.getJSONObject("finish");
    // The token is copied into the finish body and persisted before sending. persist fails if the
    // record was replaced or removed.
    finish.put("activity_token", entry.optString("token", ""));
    if (!port.persist(entry) || !port.current(entry)) return;
    ScanCoordinationClient.Response response = port.send(entry);
    // If the session changed during the send, the response is ignored and the record is dropped.
    if (!port.current(entry)) {
      port.remove(entry);
      return;
    }
    // Success needs both a successful response and activity_recorded. Any returned settings are
    // applied before removal. A terminal 4xx status drops the record, while any other response is
    // retried, and exceptions from send propagate to the caller.
    if (response.isSuccessful() &&
            response.payload.optBoolean("activity_recorded", false)) {
      JSONObject settings = response.payload.optJSONObject("settings");
      if (settings != null) port.project(entry, settings);
      port.remove(entry);
    } else if (response.status >= 400 &&
            ScanControlOutbox.terminalResponse(response.status)) {
      port.remove(entry);
    } else {
      port.retry(jobId);
    }
  }

  /**
   * Drops expired and foreign records, skips those without a token, and rebuilds a missing finish
   * from the stored job if that job is terminal. The map is read once under the lock, and each
   * remove or update takes the lock again.
   */
  static void restore(Context context) {
    ScanManualPriority.restore(context);
    try {
      JSONObject state;
      synchronized (ManualActivityOutbox.class) { state = read(context); }
      Iterator<String> keys = state.keys();
      while (keys.hasNext()) {
        String jobId = keys.next();
        JSONObject entry = state.optJSONObject(jobId);
        if (entry == null) continue;
        if (expired(entry, System.currentTimeMillis()) ||
            !current(context, entry)) {
          remove(context, entry);
          continue;
        }
        if (entry.optBoolean("unavailable", false) || !entry.has("token"))
          continue;
        try {
          JSONObject finish = finishBody(
                  ScanResultStore.readJob(context, jobId),
                  entry.optString("token", ""));
          if (finish != null && !entry.has("finish")) {
            entry.put("finish", finish)
                    .put("terminalAt", System.currentTimeMillis());
          }
        } catch (Exception ignored) {}
        // update fails when the record was replaced after the snapshot, and then nothing is
        // enqueued.
        if (update(context, entry)) enqueue(context, jobId, 0);
      }
    } catch (Exception ignored) {}
  }

  /**
   * Wipes ScanManualPriority state and the stored map, and cancels every queued worker carrying
   * TAG.
   */
  static synchronized void clear(Context context) {
    ScanManualPriority.clear(context);
    SecureStorePlugin.removeValue(context, KEY);
    WorkManager.getInstance(context).cancelAllWorkByTag(TAG);
  }

  /**
   * Returns true only for a record that could still be delivered. Any error counts as false.
   */
  static boolean shouldRetry(Context context, String jobId) {
    try {
      JSONObject entry = get(context, jobId);
      return entry != null && entry.has("token") && entry.has("finish") &&
              !entry.optBoolean("unavailable", false) &&
              current(context, entry) &&
              !expired(entry, System.currentTimeMillis());
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Remaining part of the 5 s grace period after a terminal state with
   * successful cases; 0 when there is nothing worth waiting for.
   */
  static long usefulFinishGrace(JSONObject entry, long now) {
    JSONObject finish = entry == null
            ? null : entry.optJSONObject("finish");
    long terminalAt = entry == null ? 0L : entry.optLong("terminalAt", 0L);
    if (entry == null || entry.optBoolean("unavailable", false) ||
            finish == null || finish.optInt("successful_cases", 0) <= 0 ||
            terminalAt <= 0L || now < terminalAt) return 0L;
    // Example: terminalAt 10,000 and now 12,000 gives 10,000 + 5,000 - 12,000 = 3,000 ms
    // remaining.
    return Math.max(0L, terminalAt + 5000L - now);
  }

  /**
   * Returns at once on the main thread. Otherwise it polls the store for up to 5 s and stops when
   * no current record has grace left. Per call, it directly delivers only the first graced record
   * that has a token.
   */
  static void awaitUsefulFinishGrace(Context context) {
    if (Looper.myLooper() == Looper.getMainLooper()) return;
    long deadline = SystemClock.elapsedRealtime() + 5000L;
    boolean deliveredFirst = false;
    while (SystemClock.elapsedRealtime() < deadline) {
      long wait = 0L;
      try {
        JSONObject state;
        synchronized (ManualActivityOutbox.class) { state = read(context); }
        Iterator<String> keys = state.keys();
        while (keys.hasNext()) {
          JSONObject entry = state.optJSONObject(keys.next());
          if (entry == null || !current(context, entry)) continue;
          long grace = usefulFinishGrace(entry, System.currentTimeMillis());
          wait = Math.max(wait, grace);
          if (!deliveredFirst && grace > 0L && entry.has("token")) {
            String jobId = entry.optString("jobId", "");
            try { deliver(context, jobId); }
            catch (Exception requeue) {
              if (shouldRetry(context, jobId)) {
                enqueue(context, jobId, 30000L);
              }
            }
            deliveredFirst = true;
          }
        }
      } catch (Exception ignored) { return; }
      if (wait <= 0L) return;
      try {
        // A latch that is never counted down acts as a timed sleep of at most 250 ms per round.
        // Interruption restores the flag and returns.
        new CountDownLatch(1).await(Math.min(wait, 250L),
                TimeUnit.MILLISECONDS);
      } catch (InterruptedException ignored) {
        Thread.currentThread().interrupt();
        return;
      }
    }
  }

  /**
   * An empty stored value yields an empty map, and parse errors propagate to the caller.
   */
  private static JSONObject read(Context context) throws Exception {
    String stored = SecureStorePlugin.readValue(context, KEY);
    return stored.isEmpty() ? new JSONObject() : new JSONObject(stored);
  }

  /**
   * Supplies storage, session checks, network and retry to deliverOnce, so the same steps serve
   * the worker and the account-switch drain. removeExpired defaults to true.
   */
  interface DeliveryPort {
    JSONObject read(String jobId) throws Exception;
    boolean current(JSONObject entry);
    boolean persist(JSONObject entry) throws Exception;
    ScanCoordinationClient.Response send(JSONObject entry) throws Exception;
    void remove(JSONObject entry) throws Exception;
    void project(JSONObject entry, JSONObject settings) throws Exception;
    void retry(String jobId);
    long now();
    default boolean removeExpired() { return true; }
  }
}
