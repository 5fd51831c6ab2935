/*
 * Keeps one push-token registration and a small inbox of wake messages, both tied to the active
 * owner, session epoch, export credential and coordination identity. ensureRegistered and
 * tokenChanged pass tokens to register on a single-thread executor. register saves the record
 * locally, posts it to the coordination service, and answers a 409 conflict either by recovering
 * from the server config or by deleting and re-fetching the Firebase token. receive checks
 * incoming push data against the confirmed registration, records the wake in the inbox under LOCK
 * and enqueues a unique WorkManager job, which finished later marks done. The request and
 * generation counters let superseded work detect that it is stale, and clear bumps both, retires
 * the record, queues a revocation and cancels the jobs.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

/** Owner-scoped push registration and inbox for scan-assist wake messages. */
final class ScanAssistPushManager {
  /**
   * Secure-store key of the single registration record: read through registration(), written only
   * by saveRegistration and removed by clear.
   */
  static final String KEY = "pelbefen-scan-push-registration-v1";
  /**
   * The inbox holds a registration_id plus an entries array of objects with wake_id, at, done and
   * intent; inbox() treats a stored inbox for another registration id as empty.
   */
  static final String INBOX_KEY = "pelbefen-scan-push-inbox-v1";
  /**
   * Serves both as the tag cancelled by clear and as the prefix of each wake's unique work name.
   */
  static final String WORK_TAG = "pelbefen-scan-push-v1";
  /**
   * Guards read-modify-write of the registration, inbox, history and revocation stores, and makes
   * the request-id comparison and the following write one step.
   */
  private static final Object LOCK = new Object();
  /**
   * One thread runs registration tasks, token callbacks and revocation draining, so calls to
   * register never overlap; its network calls block later queued tasks until they return.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  /**
   * Each token request takes a new value; register and saveRegistration give up when their
   * captured id differs from the current one. Example: request 5 is waiting on the network,
   * tokenChanged takes 6, and request 5's later save returns false.
   */
  private static final AtomicLong TOKEN_REQUEST = new AtomicLong();
  /**
   * Incremented only by clear; any Binding built earlier then fails current().
   */
  private static final AtomicLong GENERATION = new AtomicLong();
  /**
   * Lets at most one ensureRegistered task or pending getToken exist; reset by the token
   * listeners, by the task's finally when no token was requested, by finishTokenRotation and by
   * clear.
   */
  private static final AtomicBoolean REGISTERING = new AtomicBoolean();
  /**
   * True while deleteToken is outstanding; ensureRegistered, tokenChanged and register stop early
   * during that time.
   */
  private static final AtomicBoolean ROTATING = new AtomicBoolean();
  /**
   * Set when a rotation starts so the next ensureRegistered fetches a token even with a recent
   * registered_at; cleared only after a confirmed registration has been saved.
   */
  private static final AtomicBoolean TOKEN_REFRESH_REQUIRED = new AtomicBoolean();

  private ScanAssistPushManager() {}

  /** A build without bundled Firebase defaults must cleanly report push as inactive. */
  static boolean configured(Context context) {
    // getIdentifier returns 0 for a missing resource, so both Firebase string resources must be
    // bundled.
    return context.getResources().getIdentifier("google_app_id", "string", context.getPackageName()) != 0
      && context.getResources().getIdentifier("gcm_defaultSenderId", "string", context.getPackageName()) != 0;
  }

  static boolean enabled(Context context, String requestedJournalKey) {
    // Callers pass an empty journal key, except receive, which asks with "manual" before showing a
    // notification.
    return AutoScanManager.assistCoordinationEnabledSnapshot(context, requestedJournalKey);
  }

  /**
   * Re-enqueues pending wakes and refreshes the push registration when it is stale.
   */
  static void ensureRegistered(Context context) {
    Context appContext = context.getApplicationContext();
    // Returns with no side effects during rotation, without Firebase resources, without a
    // coordination identity, or when coordination is disabled.
    if (ROTATING.get() || !configured(appContext) || !ScanCoordinationManager.identityAvailable(appContext) || !enabled(appContext, "")) return;
    try {
      // Initializes the default Firebase app only when none exists, and a null result ends the
      // call; auto-init is switched off so tokens come only from the explicit getToken below.
      if (FirebaseApp.getApps(appContext).isEmpty() && FirebaseApp.initializeApp(appContext) == null) return;
      FirebaseMessaging.getInstance().setAutoInitEnabled(false);
    } catch (Exception ignored) {
      return;
    }
    // Runs on the caller's thread before the REGISTERING check, so stored wakes are re-enqueued
    // even while a registration task is already busy.
    reconcilePending(appContext);
    if (REGISTERING.compareAndSet(false, true)) {
      EXECUTOR.execute(() -> {
        boolean started = false;
        try {
        // Revocations queued for earlier owners are attempted before this owner's registration.
        drainRevocations(appContext);
        // A stale identity makes this constructor throw; the catch swallows it and the finally
        // releases REGISTERING.
        Binding binding = new Binding(appContext);
        if (FirebaseApp.getApps(appContext).isEmpty() && FirebaseApp.initializeApp(appContext) == null) return;
        FirebaseMessaging messaging = FirebaseMessaging.getInstance();
        messaging.setAutoInitEnabled(false);
        JSONObject existing = registration(appContext, binding);
        // A token is fetched when a refresh is forced, no record exists, or the last confirmation
        // is 12 hours old, and only if no attempt happened in the last 5 minutes. Example:
        // registered_at 0 with attempted_at 3 minutes ago passes the first part but fails the
        // second, so nothing is fetched.
        if ((TOKEN_REFRESH_REQUIRED.get()
          || existing == null
          || System.currentTimeMillis() - existing.optLong("registered_at", 0) >= TimeUnit.HOURS.toMillis(12))
          && (existing == null
            || existing.optLong("attempted_at", 0) <= 0
            || System.currentTimeMillis() - existing.optLong("attempted_at", 0) >= TimeUnit.MINUTES.toMillis(5))) {
          // Taking a new id before getToken makes any older register still in flight stale.
          long token = nextTokenRequest();
          // From here the success and failure listeners are the ones that reset REGISTERING.
          started = true;
          Task<String> tokenTask = messaging.getToken();
          tokenTask.addOnSuccessListener(EXECUTOR, t -> {
            try {
              register(appContext, binding, t, token);
            } finally {
              REGISTERING.set(false);
            }
          }).addOnFailureListener(EXECUTOR, e -> REGISTERING.set(false));
        }
      } catch (Exception ignored) {
      } finally {
        // Covers the early return after initialization, the case where no fetch is due, and every
        // swallowed exception.
        if (!started) REGISTERING.set(false);
      }
      });
    }
  }

  private static long nextTokenRequest() {
    // Incremented under LOCK so it cannot fall between saveRegistration's id check and its write.
    synchronized (LOCK) { return TOKEN_REQUEST.incrementAndGet(); }
  }

  /** Clears a stored background-assist readiness error and retries registration. */
  static void heartbeatAcknowledged(Context context) {
    Context appContext = context.getApplicationContext();
    if (!configured(appContext)) return;
    EXECUTOR.execute(() -> {
      try {
        Binding binding = new Binding(appContext);
        JSONObject record = registration(appContext, binding);
        // Only this specific error is cleared; setting attempted_at to 0 lifts the 5-minute
        // throttle in ensureRegistered.
        if (record != null && "scan_background_assist_required".equals(record.optString("last_error"))) {
          record.put("attempted_at", 0L).remove("last_error");
          // Saved with the current request id, so the write fails if another token request starts
          // in the meantime.
          saveRegistration(appContext, binding, record, TOKEN_REQUEST.get());
        }
        // Called even when nothing was cleared; ensureRegistered decides for itself whether a
        // fetch is due.
        ensureRegistered(appContext);
      } catch (Exception ignored) {}
    });
  }

  static void tokenChanged(Context context, String token) {
    Context appContext = context.getApplicationContext();
    // Tokens reported during rotation are dropped; finishTokenRotation starts registration again
    // once the rotation ends.
    if (ROTATING.get()) return;
    // The id is taken on the calling thread, so it invalidates any earlier request, including an
    // ensureRegistered getToken that has not yet answered.
    long requestId = nextTokenRequest();
    try {
      // The Binding captures the identity at callback time; if building it throws, the token is
      // dropped.
      Binding binding = new Binding(appContext);
      EXECUTOR.execute(() -> register(appContext, binding, token, requestId));
    } catch (Exception ignored) {}
  }

  private static void register(Context appContext, Binding binding, String token, long requestId) {
    // Accepts 20 to 4096 letters, digits, underscores, colons or hyphens; anything else, including
    // null, is ignored.
    if (token == null || !token.matches("[A-Za-z0-9_:\\-]{20,4096}")) return;
    try {
      binding.require(appContext);
      if (requestId != TOKEN_REQUEST.get() || ROTATING.get() || !configured(appContext) || !enabled(appContext, "")) return;
      JSONObject existing = registration(appContext, binding);
      // Without a current record, a retired record with the same owner, fingerprint, device and
      // epoch is looked up in history so that its registration id is reused.
      if (existing == null) {
        existing = ScanAssistRegistrationHistory.find(SecureStorePlugin.readValue(appContext, "pelbefen-scan-push-history-v1"),
          binding.owner, binding.fingerprint, binding.device, binding.epoch);
      }
      // An existing record is copied through its string form, so changes to record leave existing
      // as it was for the revision computation below.
      JSONObject record = existing == null
        ? new JSONObject()
          .put("owner", binding.owner).put("epoch", binding.epoch).put("fingerprint", binding.fingerprint)
          .put("device_id", binding.device).put("registration_id", UUID.randomUUID().toString())
        : new JSONObject(existing.toString());
      long revision = ScanAssistTokenRevision.register(existing, token);
      // registered_at 0 marks the record unconfirmed, and receive ignores pushes until it is set;
      // attempted_at starts the 5-minute throttle.
      record.put("token", token).put("token_revision", revision).put("registered_at", 0L).put("attempted_at", System.currentTimeMillis());
      // The record is saved before the request, so the throttle holds even if the request never
      // returns.
      if (!saveRegistration(appContext, binding, record, requestId)) return;
      JSONObject request = new JSONObject()
        .put("registration_id", record.getString("registration_id")).put("enabled", true)
        .put("token", token).put("token_revision", revision);
      ScanCoordinationClient client = new ScanCoordinationClient(appContext);
      // Draining may take time, so the binding and request id are checked again before this
      // owner's request goes out.
      drainRevocations(appContext);
      binding.require(appContext);
      if (requestId != TOKEN_REQUEST.get()) return;
      ScanCoordinationClient.Response response = client.execute(binding.credentials,
        ScanCoordinationClient.pushRegistrationRequest(request));
      binding.require(appContext);
      // A response to a request that has since been superseded is discarded unread.
      if (requestId != TOKEN_REQUEST.get()) return;
      // On a registration conflict, the server's push config is fetched to decide between
      // recovering the record and rotating the token.
      if (response.status == 409 && "scan_push_registration_conflict".equals(response.payload.optString("error"))) {
        ScanCoordinationClient.Response config = client.execute(binding.credentials, ScanCoordinationClient.pushConfigRequest());
        binding.require(appContext);
        if (requestId != TOKEN_REQUEST.get()) return;
        JSONObject recovered = config.isSuccessful()
          ? ScanAssistRegistrationHistory.recover(config.payload, record, token)
          : null;
        // The recovered id and revision are retried once, and that response then goes through the
        // normal failure and success handling below.
        if (recovered != null) {
          record = recovered;
          revision = recovered.getLong("token_revision");
          record.put("attempted_at", System.currentTimeMillis());
          if (!saveRegistration(appContext, binding, record, requestId)) return;
          request = new JSONObject().put("registration_id", record.getString("registration_id"))
            .put("enabled", true).put("token", token).put("token_revision", revision);
          response = client.execute(binding.credentials, ScanCoordinationClient.pushRegistrationRequest(request));
          binding.require(appContext);
          if (requestId != TOKEN_REQUEST.get()) return;
        } else if (config.isSuccessful() && ScanAssistRegistrationHistory.mayRotate(config.payload, record)) {
          record.put("rotation_attempted", true).put("last_error", "scan_push_registration_conflict");
          if (!saveRegistration(appContext, binding, record, requestId)) return;
          rotateInstallationToken(appContext, binding, requestId);
          return;
        }
      }
      // The server's error code, or scan_push_unavailable, is stored; registered_at stays 0, so
      // ensureRegistered retries once the 5-minute throttle has passed.
      if (!response.isSuccessful()) {
        record.put("last_error", response.payload.optString("error", "scan_push_unavailable"));
        saveRegistration(appContext, binding, record, requestId);
        return;
      }
      // Confirmation requires the server to report enabled with the same registration id and
      // revision; otherwise the record remains as saved before the request, with registered_at 0.
      if (response.payload.optBoolean("enabled") && record.getString("registration_id").equals(response.payload.optString("registration_id"))
        && response.payload.optLong("token_revision", 0) == revision) {
        record.put("registered_at", System.currentTimeMillis());
        record.remove("last_error");
        // The refresh flag is cleared only if the confirmed record was actually written.
        if (saveRegistration(appContext, binding, record, requestId)) TOKEN_REFRESH_REQUIRED.set(false);
      }
    } catch (Exception ignored) {}
  }

  private static void rotateInstallationToken(Context context, Binding binding, long requestId) throws Exception {
    binding.require(context);
    // compareAndSet lets only one rotation run, and only for the newest request.
    if (requestId != TOKEN_REQUEST.get() || !ROTATING.compareAndSet(false, true)) return;
    try {
      binding.require(context);
      // Set before deletion so the registration after rotation always fetches a new token.
      TOKEN_REFRESH_REQUIRED.set(true);
      Task<Void> deletion = FirebaseMessaging.getInstance().deleteToken();
      // Success, failure and a synchronous exception all lead to finishTokenRotation, which
      // releases ROTATING.
      deletion.addOnSuccessListener(EXECUTOR, ignored -> finishTokenRotation(context))
        .addOnFailureListener(EXECUTOR, error -> finishTokenRotation(context));
    } catch (Exception error) {
      finishTokenRotation(context);
    }
  }

  private static void finishTokenRotation(Context context) {
    // A new id invalidates any register still holding a pre-rotation id, and this save uses the
    // new id.
    long requestId = nextTokenRequest();
    try {
      Binding binding = new Binding(context);
      JSONObject record = registration(context, binding);
      if (record != null) {
        // Zeroing both times makes ensureRegistered's staleness and throttle checks pass at once.
        record.put("registered_at", 0L).put("attempted_at", 0L);
        saveRegistration(context, binding, record, requestId);
      }
    } catch (Exception ignored) {
    } finally {
      // The flags are released even when the binding is stale, so the ensureRegistered call below
      // can start a fresh getToken.
      ROTATING.set(false);
      REGISTERING.set(false);
    }
    ensureRegistered(context);
  }

  private static boolean saveRegistration(Context context, Binding binding, JSONObject record, long requestId) {
    // Writes only while AutoScanManager reports the session binding current; the binding is
    // checked before and again inside LOCK, together with the request id, and false is returned on
    // any mismatch or write error.
    return AutoScanManager.runIfSessionBindingCurrent(context, binding.owner, binding.epoch, false, () -> {
      if (!binding.current(context)) return false;
      synchronized (LOCK) {
        if (!binding.current(context) || requestId != TOKEN_REQUEST.get()) return false;
        try { SecureStorePlugin.writeValue(context, KEY, record.toString()); return true; }
        catch (Exception ignored) { return false; }
      }
    });
  }

  static JSONObject registration(Context context, Binding binding) throws Exception {
    // Empty stored text means there is no record.
    String value = SecureStorePlugin.captureAssistValue(context, KEY).text();
    JSONObject record = value.isEmpty() ? null : new JSONObject(value);
    // Returns null when the binding is stale or the record does not match its owner, epoch,
    // fingerprint and device under ScanAssistWakePolicy, and callers treat null as not registered.
    return !binding.current(context) || !ScanAssistWakePolicy.binding(
      record, binding.owner, binding.epoch, binding.fingerprint, binding.device
    ) ? null : record;
  }

  static void receive(Context context, Map<String, String> data) {
    receive(context, data, 2, 2);
  }

  static void receive(Context context, Map<String, String> data, int originalPriority, int effectivePriority) {
    Context appContext = context.getApplicationContext();
    try {
      Binding binding = new Binding(appContext);
      JSONObject registration = registration(appContext, binding);
      // A push is dropped unless the registration is confirmed, coordination is enabled, and
      // ScanAssistWakePolicy accepts the data for this registration id.
      if (registration == null || registration.optLong("registered_at", 0) <= 0 || !enabled(appContext, "")
        || !ScanAssistWakePolicy.push(data, registration.optString("registration_id"))) return;
      String wakeId = data.get("wake_id");
      String registrationId = registration.getString("registration_id");
      String intent = data.get("intent") == null ? "" : data.get("intent");
      // The inbox update runs inside the session guard and LOCK; only a true result leads to the
      // notification, the diagnostic and the enqueue below.
      if (AutoScanManager.runIfSessionBindingCurrent(appContext, binding.owner, binding.epoch, false, () -> {
        if (!binding.current(appContext)) return false;
        synchronized (LOCK) {
          try {
            JSONObject box = inbox(appContext, registrationId);
            JSONArray entries = box.getJSONArray("entries");
            JSONArray fresh = new JSONArray();
            int pending = 0;
            long now = System.currentTimeMillis();
            for (int i = 0; i < entries.length(); i++) {
              JSONObject item = entries.getJSONObject(i);
              long createdAt = item.optLong("at", 0);
              // Entries older than 30 minutes are dropped from the inbox.
              if (createdAt > now || now - createdAt <= TimeUnit.MINUTES.toMillis(30)) {
                // A repeated wake writes nothing: a still-pending one returns true and is enqueued
                // again, where KEEP prevents a second job, while a done or expired one returns
                // false.
                if (wakeId.equals(item.optString("wake_id"))) return ScanAssistInbox.pending(item, now);
                if (ScanAssistInbox.pending(item, now)) pending++;
                fresh.put(item);
              }
            }
            // New wakes are refused once 8 kept entries are pending or 32 are kept. Example: eight
            // pending wakes within 30 minutes turn a ninth away without a write.
            if (pending >= 8 || fresh.length() >= 32) return false;
            fresh.put(new JSONObject().put("wake_id", wakeId).put("at", now).put("done", false).put("intent", intent));
            box.put("entries", fresh);
            SecureStorePlugin.writeValue(appContext, INBOX_KEY, box.toString());
            return true;
          } catch (Exception ignored) {
            return false;
          }
        }
      })) {
        // A one-element array lets the lambda hand the notification result back out.
        boolean[] notificationVisible = {false};
        AutoScanManager.runIfSessionBindingCurrent(appContext, binding.owner, binding.epoch, false, () -> {
          if (!binding.current(appContext)) return false;
          // A notification is shown only for manual intents while manual coordination is enabled.
          if (enabled(appContext, "manual") && ScanAssistUrgency.manual(intent)) {
            notificationVisible[0] = ScanAssistNotification.show(appContext, wakeId);
            return notificationVisible[0];
          }
          return false;
        });
        // Whether the job is expedited depends on the intent, the effective priority and whether a
        // notification is visible.
        boolean expedited = ScanAssistUrgency.expedite(intent, effectivePriority, notificationVisible[0]);
        diagnostic(appContext, binding, wakeId, "push_received", intent, originalPriority,
          effectivePriority, expedited, notificationVisible[0]);
        enqueue(appContext, binding, registrationId, wakeId, intent, expedited);
      }
    } catch (Exception ignored) {}
  }

  private static void enqueue(Context context, Binding binding, String registrationId, String wakeId) throws Exception {
    // Recovers the stored intent for a wake; if several entries match, the last one wins, and a
    // missing entry gives an empty intent. Jobs enqueued this way are never expedited.
    JSONArray entries = inbox(context, registrationId).getJSONArray("entries");
    String intent = "";
    for (int i = 0; i < entries.length(); i++) {
      if (wakeId.equals(entries.getJSONObject(i).optString("wake_id"))) {
        intent = entries.getJSONObject(i).optString("intent", "");
      }
    }
    enqueue(context, binding, registrationId, wakeId, intent, false);
  }

  private static void enqueue(
    Context context, Binding binding, String registrationId, String wakeId, String intent, boolean urgentManual
  ) throws Exception {
    binding.require(context);
    // Reads the registration and inbox again, so done, expired or unknown wakes are not scheduled.
    if (!pending(context, binding, registrationId, wakeId)) return;
    // elapsedRealtime is a monotonic clock, unaffected by wall-clock changes; the job waits for a
    // network connection and retries with linear backoff starting at 10 seconds.
    OneTimeWorkRequest.Builder work = new OneTimeWorkRequest.Builder(ScanAssistWakeWorker.class)
      .setInputData(new Data.Builder()
        .putString("wake_id", wakeId).putString("registration_id", registrationId)
        .putString("assist_intent", intent)
        .putBoolean("urgent_manual", urgentManual)
        .putLong("received_elapsed", SystemClock.elapsedRealtime()).build())
    .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
    .setBackoffCriteria(BackoffPolicy.LINEAR, 10, TimeUnit.SECONDS).addTag(WORK_TAG);
    if (urgentManual) {
      // When the expedited quota is used up, WorkManager runs the job as ordinary work.
      work.setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST);
    }
    OneTimeWorkRequest request = work.build();
    // One unique name per wake with KEEP means an unfinished job for the same wake stays and the
    // new request is ignored.
    WorkManager.getInstance(context).enqueueUniqueWork(WORK_TAG + ":" + wakeId, ExistingWorkPolicy.KEEP, request);
    // Logged with zero priorities and no notification, even when KEEP left an existing job in
    // place.
    diagnostic(context, binding, wakeId, "worker_enqueued", intent, 0, 0, urgentManual, false);
  }

  private static void diagnostic(
    Context context,
    Binding binding,
    String wakeId,
    String code,
    String intent,
    int originalPriority,
    int effectivePriority,
    boolean expedited,
    boolean notificationVisible
  ) {
    try {
      // Only a current binding logs, and every exception is swallowed so a diagnostic cannot
      // interrupt delivery.
      if (binding.current(context)) {
        AndroidDiagnosticStore.append(
          context,
          new JSONObject()
            .put("component", "coordination")
            .put("code", code)
            .put("runId", wakeId)
            .put("trigger", ScanAssistUrgency.manual(intent) ? "manual" : "automatic")
            .put("outcome", "ok")
            .put("pushOriginalPriority", ScanAssistUrgency.priority(originalPriority))
            .put("pushEffectivePriority", ScanAssistUrgency.priority(effectivePriority))
            .put("expedited", expedited)
            .put("notificationVisible", notificationVisible),
          new AutoScanManager.SessionBinding(binding.owner, binding.epoch)
        );
      }
    } catch (Exception ignored) {}
  }

  /** Recovery for wakes stored in the inbox before WorkManager accepted them. */
  private static void reconcilePending(Context context) {
    try {
      Binding binding = new Binding(context);
      JSONObject registration = registration(context, binding);
      if (registration == null) return;
      String id = registration.getString("registration_id");
      JSONArray entries = inbox(context, id).getJSONArray("entries");
      int recovered = 0;
      // At most 8 pending entries are re-enqueued per call, the same limit receive puts on pending
      // entries.
      for (int i = 0; i < entries.length() && recovered < 8; i++) {
        JSONObject item = entries.getJSONObject(i);
        if (ScanAssistInbox.pending(item, System.currentTimeMillis())) {
          recovered++;
          // The unique work name with KEEP stops wakes that are already scheduled from being
          // duplicated.
          enqueue(context, binding, id, item.getString("wake_id"));
        }
      }
    } catch (Exception ignored) {}
  }

  private static JSONObject inbox(Context context, String registrationId) throws Exception {
    String raw = SecureStorePlugin.captureAssistValue(context, INBOX_KEY).text();
    JSONObject box = raw.isEmpty() ? new JSONObject() : new JSONObject(raw);
    // An inbox stored for a different registration, or one without an entries array, is replaced
    // by an empty one in memory; the next write overwrites the old data.
    if (!registrationId.equals(box.optString("registration_id")) || box.optJSONArray("entries") == null) {
      return new JSONObject().put("registration_id", registrationId).put("entries", new JSONArray());
    }
    return box;
  }

  static boolean pending(Context context, Binding binding, String registrationId, String wakeId) throws Exception {
    return known(context, binding, registrationId, wakeId, false);
  }

  /**
   * With ignoreCompletion, a copy of the entry has done forced to false, so the answer rests only
   * on ScanAssistInbox.pending's other checks; an unknown wake or registration gives false.
   */
  static boolean known(
    Context context, Binding binding, String registrationId, String wakeId, boolean ignoreCompletion
  ) throws Exception {
    JSONObject registration = registration(context, binding);
    if (registration == null || !registrationId.equals(registration.optString("registration_id"))) return false;
    JSONArray entries = inbox(context, registrationId).getJSONArray("entries");
    for (int i = 0; i < entries.length(); i++) {
      if (wakeId.equals(entries.getJSONObject(i).optString("wake_id"))) {
        JSONObject candidate = new JSONObject(entries.getJSONObject(i).toString());
        if (ignoreCompletion) candidate.put("done", false);
        return ScanAssistInbox.pending(candidate, System.currentTimeMillis());
      }
    }
    return false;
  }

  static void finished(Context context, Binding binding, String registrationId, String wakeId) {
    AutoScanManager.runIfSessionBindingCurrent(context, binding.owner, binding.epoch, false, () -> {
      if (!binding.current(context)) return false;
      synchronized (LOCK) {
        try {
          JSONObject registration = registration(context, binding);
          if (registration == null || !registrationId.equals(registration.optString("registration_id"))) return false;
          JSONObject box = inbox(context, registrationId);
          JSONArray entries = box.getJSONArray("entries");
          for (int i = 0; i < entries.length(); i++) {
            // Every entry with this wake id is marked done, and the inbox is written even when
            // none matched.
            if (wakeId.equals(entries.getJSONObject(i).optString("wake_id"))) entries.getJSONObject(i).put("done", true);
          }
          SecureStorePlugin.writeValue(context, INBOX_KEY, box.toString());
          return true;
        } catch (Exception ignored) { return false; }
      }
    });
  }

  /**
   * Bumping the generation makes every existing Binding non-current, so in-flight register, save,
   * receive and finished calls fail their checks.
   */
  @SneakyThrows
  static void clear(Context context) {
      Context appContext = context.getApplicationContext();
      GENERATION.incrementAndGet();
      // A new request id makes any pending token request stale.
      nextTokenRequest();
      // Reset so a later ensureRegistered can start even while a task for the old owner is still
      // running.
      REGISTERING.set(false);
      ScanBackgroundAssistReadiness.clear();
      JSONObject existing = null;
      ScanCoordinationClient.Credentials terminalCredentials = null;
      try {
        // Read directly, without registration()'s owner checks, so the outgoing record can be
        // retired whatever binding it had.
        synchronized (LOCK) {
          String raw = SecureStorePlugin.readValue(appContext, KEY);
          existing = raw.isEmpty() ? null : new JSONObject(raw);
        }
        // Credentials are captured before the stores are cleared; if this fails they stay null and
        // no revocation is queued.
        terminalCredentials = ScanCoordinationManager.credentials(appContext);
      } catch (Exception ignored) {}
      ScanCoordinationManager.clearAssistPublications();
      ScanManualPreparationStore.clearAll(appContext);
      synchronized (LOCK) {
        try {
          if (existing != null) {
            // The retired record goes into history with a timestamp, where register can find it
            // again for the same owner, fingerprint, device and epoch.
            SecureStorePlugin.writeValue(appContext, "pelbefen-scan-push-history-v1",
              ScanAssistRegistrationHistory.retire(SecureStorePlugin.readValue(appContext, "pelbefen-scan-push-history-v1"),
                existing, System.currentTimeMillis()));
          }
          // A revocation is queued only when both the record and credentials exist; the queued
          // item carries its own bearer and device id, which drainRevocations uses later.
          if (existing != null && terminalCredentials != null) {
            SecureStorePlugin.writeValue(appContext, "pelbefen-scan-push-revocations-v1",
              ScanAssistRevocations.enqueue(SecureStorePlugin.readValue(appContext, "pelbefen-scan-push-revocations-v1"),
                existing, terminalCredentials, System.currentTimeMillis()));
          }
        } catch (Exception ignored) {}
        // The registration and inbox are removed even if the history or revocation writes failed.
        SecureStorePlugin.removeValue(appContext, KEY);
        SecureStorePlugin.removeValue(appContext, INBOX_KEY);
      }
      try { WorkManager.getInstance(appContext).cancelAllWorkByTag(WORK_TAG); } catch (Exception ignored) {}
      // The revocation requests are sent on the executor, not on the caller's thread.
      EXECUTOR.execute(() -> drainRevocations(appContext));
  }

  private static void drainRevocations(Context context) {
    try {
      JSONArray pending;
      synchronized (LOCK) {
        // The queue is read under LOCK, but the network calls below run outside it.
        pending = ScanAssistRevocations.read(SecureStorePlugin.readValue(context, "pelbefen-scan-push-revocations-v1"), System.currentTimeMillis());
      }
      int attempts = 0;
      // At most 4 requests go out per drain; items tried within the last 5 minutes are skipped,
      // and stamping attempted_at first skips items no longer in the stored queue.
      for (int i = 0; i < pending.length() && attempts < 4; i++) {
        JSONObject item = pending.getJSONObject(i);
        long now = System.currentTimeMillis();
        if (item.optLong("attempted_at", 0) > 0 && now - item.optLong("attempted_at") < TimeUnit.MINUTES.toMillis(5)
          || !updateRevocation(context, item, false, now)) continue;
        attempts++;
        try {
          ScanCoordinationClient.Response response = new ScanCoordinationClient(context).execute(
            new ScanCoordinationClient.Credentials(item.getString("bearer"), item.getString("device_id")),
            ScanCoordinationClient.pushRegistrationRequest(ScanAssistRevocations.body(item))
          );
          // Only a terminal response removes the item; any other outcome keeps it with the new
          // attempted_at, so it is retried after 5 minutes.
          if (ScanAssistRevocations.terminal(response, item)) updateRevocation(context, item, true, now);
        } catch (Exception ignored) {}
      }
    } catch (Exception ignored) {}
  }

  private static boolean updateRevocation(Context context, JSONObject value, boolean remove, long attemptedAt) throws Exception {
    // Rewrites the queue as returned by read: matching items are dropped or stamped, nothing is
    // written when none match, and the result says whether any matched.
    synchronized (LOCK) {
      JSONArray current = ScanAssistRevocations.read(SecureStorePlugin.readValue(context, "pelbefen-scan-push-revocations-v1"), System.currentTimeMillis());
      JSONArray retained = new JSONArray();
      boolean changed = false;
      for (int i = 0; i < current.length(); i++) {
        JSONObject item = current.getJSONObject(i);
        if (ScanAssistRevocations.same(item, value)) {
          changed = true;
          if (!remove) retained.put(item.put("attempted_at", attemptedAt));
        } else retained.put(item);
      }
      if (changed) SecureStorePlugin.writeValue(context, "pelbefen-scan-push-revocations-v1", retained.toString());
      return changed;
    }
  }

  /**
   * Snapshots owner, epoch, generation, the export credential and the coordination identity.
   * Construction throws IOException scan_owner_stale when the credential's device id differs from
   * the stored identity or the snapshot is already stale.
   */
  static final class Binding {
    final String owner;
    final long epoch;
    final long generation;
    private final ExportCredentialWitness.Value credentialWitness;
    private final ScanAssistStoreWitness.Value identityWitness;
    final String fingerprint;
    final ScanCoordinationClient.Credentials credentials;
    final String device;

    Binding(Context context) throws Exception {
      owner = AutoScanManager.activeOwnerKeySnapshot(context);
      epoch = AutoScanManager.activeSessionEpochSnapshot(context);
      generation = GENERATION.get();
      credentialWitness = SecureStorePlugin.captureExportCredential(context);
      identityWitness = SecureStorePlugin.captureAssistValue(context, "pelbefen-scan-coordination-identity-v1");
      fingerprint = credentialWitness.fingerprint();
      credentials = ScanCoordinationManager.credentials(context);
      device = credentials.deviceId;
      if (!device.equals(new JSONObject(identityWitness.text()).optString("deviceId"))) throw new IOException("scan_owner_stale");
      require(context);
    }

    boolean current(Context context) {
      // The generation and session binding are tested both before and after the store comparisons,
      // so a clear or session change during them is still caught.
      return generation == GENERATION.get()
        && AutoScanManager.exportSessionBindingMatchesSnapshot(context, owner, epoch)
        && SecureStorePlugin.exportCredentialMatches(context, credentialWitness)
        && SecureStorePlugin.assistValueMatches(context, "pelbefen-scan-coordination-identity-v1", identityWitness)
        && AutoScanManager.exportSessionBindingMatchesSnapshot(context, owner, epoch)
        && generation == GENERATION.get();
    }

    void require(Context context) throws IOException {
      // Turns a stale binding into the same scan_owner_stale IOException the constructor throws,
      // which register's catch swallows.
      if (!current(context)) throw new IOException("scan_owner_stale");
    }
  }
}
