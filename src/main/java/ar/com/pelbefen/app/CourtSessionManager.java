/*
 * Keeps per-source keep-alive state for the "pjn", "mev" and "eje" portals in one
 * SharedPreferences file: up to three remembered target URLs, attempt and completion times, last
 * raw signal and effective outcome, suspected-loss counters, plus one global wake-probe lease.
 * Portal visits, configured cases and authenticated activity feed targets and evidence in, and
 * each of these paths then schedules a fifteen-minute periodic WorkManager job and the background
 * wake scheduler. Wake probes are serialized by a token: enqueueWakeProbe stores it and passes it
 * as input, claimWakeProbe marks it running only while it still matches, and releaseWakeProbe
 * clears it. Per-source work is bracketed by claimSourceAttempt before a probe and
 * recordSourceOutcome after it, which confirms repeated suspected losses. clearAccountData runs an
 * epoch-scoped purge that cancels the work, wipes the stored state and then clears WebView cookies
 * and court-origin storage on the main thread.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebStorage;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.Operation;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.ArrayList;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/** Keeps court portal sessions alive with periodic and wake probes. */
final class CourtSessionManager {
  /**
   * Single preferences file; keys are either prefixed by the source, as in "pjn.lastOutcome", or
   * are global wake keys such as "wakeToken" and "wakeState".
   */
  static final String PREFS = "pelbefen_court_sessions_v1";
  /**
   * Input key set by enqueueWakeProbe to "watchdog" or "idle-alarm", depending on whether a stale
   * lease is being replaced.
   */
  static final String INPUT_TRIGGER_SOURCE = "pelbefenCourtSessionTrigger";
  /**
   * Input flag set to true only on requests built by scheduleOpportunisticRetry.
   */
  static final String INPUT_OPPORTUNISTIC_RETRY = "pelbefenCourtSessionOpportunisticRetry";
  /**
   * Input key carrying the lease token that the worker hands to claimWakeProbe and
   * releaseWakeProbe.
   */
  static final String INPUT_WAKE_TOKEN = "pelbefenCourtSessionWakeToken";
  /**
   * Seven minutes (420,000 ms) between attempts for one source, passed to
   * CourtSessionPolicy.shouldAttemptSource.
   */
  static final long SOURCE_MIN_INTERVAL_MS = 7L * 60L * 1000L;
  /** Lease after which a queued or running wake probe counts as stale. */
  static final long WAKE_LEASE_TIMEOUT_MS = 4L * 60L * 1000L;
  /**
   * Unique work names: KEEP and REPLACE only act within one name, and all three are cancelled
   * together when sessions are not retained or an account is purged.
   */
  private static final String WORK = "pelbefen-court-session-keepalive-v1";
  private static final String RETRY_WORK = "pelbefen-court-session-keepalive-retry-v1";
  private static final String WAKE_WORK = "pelbefen-court-session-keepalive-wake-v2";
  /**
   * One minute, used as both the initial delay and the linear backoff step of the opportunistic
   * retry.
   */
  private static final long RETRY_DELAY_MS = 60L * 1000L;
  /**
   * Cap on remembered URLs per source, passed to every mergeRememberedUrls call.
   */
  private static final int MAX_TARGETS_PER_SOURCE = 3;
  /**
   * Thirty-minute window handed to confirmsSuspectedSessionLoss when deciding whether a suspected
   * loss is confirmed.
   */
  private static final long SUSPECTED_LOSS_CONFIRMATION_MS = 30L * 60L * 1000L;
  /**
   * Shared across calls so that concurrent clearAccountData calls join one flight; only the caller
   * whose start() returns true launches the purge, and every caller awaits the same attempt.
   */
  private static final AccountPurgeFlight ACCOUNT_PURGE = new AccountPurgeFlight();

  private CourtSessionManager() {}

  /**
   * The write is committed synchronously and only when runIfSessionBindingCurrent runs it for this
   * owner and epoch; mayProbePjnMain later reads these three keys.
   */
  static void notePjnMainEvidence(Context context, String ownerKey, long accountEpoch) {
    AutoScanManager.runIfSessionBindingCurrent(context, ownerKey, accountEpoch, false, () -> context
      .getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .putString("pjnMain.owner", ownerKey)
      .putLong("pjnMain.epoch", accountEpoch)
      .putLong("pjnMain.authenticatedAt", System.currentTimeMillis())
      .putString("pjnMain.outcome", "authenticated")
      .commit());
  }

  /**
   * Removing the timestamp makes mayProbePjnMain read 0 for it, so probing stays off until
   * notePjnMainEvidence runs again.
   */
  static void clearPjnMainEvidence(Context context, String ownerKey, long accountEpoch) {
    AutoScanManager.runIfSessionBindingCurrent(context, ownerKey, accountEpoch, false, () -> context
      .getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
      .edit()
      .remove("pjnMain.authenticatedAt")
      .putString("pjnMain.outcome", "login-required")
      .commit());
  }

  /** Restores the WebView after app death iff the same account still owns a recent AUTHENTICATED main. */
  static boolean mayProbePjnMain(Context context, String ownerKey, long accountEpoch) {
    // Returns false when the feature is disabled or the binding snapshot does not match the owner
    // and epoch.
    if (!CourtSessionPreferences.enabled(context)
      || !AutoScanManager.sessionBindingMatchesSnapshot(context, ownerKey, accountEpoch, true)) {
      return false;
    }
    SharedPreferences prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    long at = prefs.getLong("pjnMain.authenticatedAt", 0L);
    // Defaults of "" and -1 make missing evidence fail. The window is 36 hours (129,600,000 ms):
    // evidence from two hours ago passes, evidence newer than now (clock moved back) fails.
    return ownerKey.equals(prefs.getString("pjnMain.owner", ""))
      && accountEpoch == prefs.getLong("pjnMain.epoch", -1L)
      && at > 0L && now >= at && now - at <= 36L * 60L * 60L * 1000L;
  }

  /**
   * Only remembers a trusted, non-login portal URL as a target; unlike noteAuthenticatedActivity
   * it writes no outcome or authentication time.
   */
  static void notePortal(Context context, String source, String url) {
    Context appContext = context.getApplicationContext();
    String normalizedSource = normalizedSource(source, url);
    Uri uri = Uri.parse(url == null ? "" : url);
    if (normalizedSource.isEmpty()
      || !PortalPolicy.isTrustedCourtUri(uri)
      || PortalPolicy.looksLikeLogin(uri, "")) {
      return;
    }
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // Merges the visited URL into the stored list, capped at three; an empty result writes nothing
    // and schedules nothing.
    String[] targets = CourtSessionPolicy.mergeRememberedUrls(normalizedSource,
      storedTargets(prefs, normalizedSource), uri.toString(), false, MAX_TARGETS_PER_SOURCE);
    if (targets.length == 0) return;
    // seenAt is written with apply(), so it is asynchronous, unlike the commits on the evidence
    // paths.
    storeTargets(prefs.edit(), normalizedSource, targets)
      .putLong(normalizedSource + ".seenAt", System.currentTimeMillis())
      .apply();
    ensureScheduled(appContext);
    BackgroundWakeScheduler.ensureScheduled(appContext);
  }

  /** Records authentication observed by a probe for the expected account. */
  static void noteAuthenticatedProbe(Context context, String source, String url,
                              String expectedOwnerKey, long expectedAccountEpoch) {
    noteAuthenticatedActivity(context, source, url, expectedOwnerKey, expectedAccountEpoch,
      true);
  }

  /**
   * Foreground path: passes false for allowChanging and reports whether the evidence was actually
   * written.
   */
  static boolean noteAuthenticatedActivity(Context context, String source, String url,
                                   String expectedOwnerKey, long expectedAccountEpoch) {
    return noteAuthenticatedActivity(context, source, url, expectedOwnerKey,
      expectedAccountEpoch, false);
  }

  /**
   * Returns false for an untrusted or login-looking URL, for a missing binding or one for another
   * owner or epoch, and when the guarded commit is not run or fails.
   */
  private static boolean noteAuthenticatedActivity(Context context, String source, String url,
                                           String expectedOwnerKey,
                                           long expectedAccountEpoch, boolean allowChanging) {
    Context appContext = context.getApplicationContext();
    String normalizedSource = normalizedSource(source, url);
    Uri uri = Uri.parse(url == null ? "" : url);
    if (normalizedSource.isEmpty() || !PortalPolicy.isTrustedCourtUri(uri)
        || PortalPolicy.looksLikeLogin(uri, "")) return false;
    AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(
      appContext, allowChanging);
    if (binding == null || !binding.ownerKey.equals(expectedOwnerKey)
        || binding.accountEpoch != expectedAccountEpoch) return false;
    long now = System.currentTimeMillis();
    SharedPreferences prefs = appContext.getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    // Read before anything is written so that the boundary test and the later pickup test compare
    // against the previous evidence, not the update made here.
    long lastCoordinationEvidenceAt =
      prefs.getLong(normalizedSource + ".lastCoordinationEvidenceAt", 0L);
    String lastOutcome = prefs.getString(normalizedSource + ".lastOutcome", "");
    // Coordination evidence only advances at an announcement boundary.
    boolean coordinationBoundary = CourtSessionPolicy.shouldAnnounceAuthentication(
      now, lastCoordinationEvidenceAt, lastOutcome);
    String[] remembered = storedTargets(prefs, normalizedSource);
    // Only a URL with positive priority joins the target list; a lower-priority page keeps the
    // remembered list while still refreshing every timestamp below.
    String[] targets = CourtSessionPolicy.urlPriority(normalizedSource, url) > 0
      ? CourtSessionPolicy.mergeRememberedUrls(normalizedSource, remembered,
        uri.toString(), true, MAX_TARGETS_PER_SOURCE)
      : remembered;
    // All evidence keys are committed together inside the binding guard. The coordination time
    // moves to now only at a boundary and otherwise keeps its stored value, falling back to now
    // when absent. Suspected-loss counters are reset.
    if (!AutoScanManager.runIfSessionBindingCurrent(appContext, binding.ownerKey,
      binding.accountEpoch, allowChanging, () -> storeTargets(prefs.edit(), normalizedSource,
        targets)
      .putLong(normalizedSource + ".seenAt", now)
      .putLong(normalizedSource + ".lastAttemptAt", now)
      .putLong(normalizedSource + ".lastCompletedAt", now)
      .putLong(normalizedSource + ".lastAuthenticatedAt", now)
      .putLong(normalizedSource + ".lastCoordinationEvidenceAt",
        coordinationBoundary ? now : prefs.getLong(
          normalizedSource + ".lastCoordinationEvidenceAt", now))
      .putString(normalizedSource + ".lastSignal",
        CourtSessionPolicy.ResponseDisposition.AUTHENTICATED.name())
      .putString(normalizedSource + ".lastOutcome",
        CourtSessionPolicy.ResponseDisposition.AUTHENTICATED.name())
      .putInt(normalizedSource + ".suspectedLossCount", 0)
      .putLong(normalizedSource + ".lastSuspectedLossAt", 0L)
      .commit())) return false;
    // Cookies are captured only for "pjn" and "mev", against the first target and the bound owner
    // and epoch.
    if (targets.length > 0 && ("pjn".equals(normalizedSource)
        || "mev".equals(normalizedSource))) {
      CourtCookieVault.captureSource(appContext, normalizedSource, targets[0],
        binding.ownerKey, binding.accountEpoch);
    }
    ensureScheduled(appContext);
    BackgroundWakeScheduler.ensureScheduled(appContext);
    // Between boundaries the evidence is stored but no coordination notice or scan is raised.
    if (!coordinationBoundary) return true;
    ScanCoordinationManager.sessionEvidenceChanged(appContext);
    // Probes only queue a scan when the previous evidence needs a pickup.
    if (!allowChanging || CourtSessionPolicy.probeNeedsPickup(now,
      lastCoordinationEvidenceAt, lastOutcome, 600000L)) {
      ScanCoordinationManager.enqueueNow(appContext);
    }
    return true;
  }

  /**
   * Merges direct case URLs from an array of case objects into the three per-source target lists;
   * a null or empty array returns before any scheduling.
   */
  static void noteConfiguredCases(Context context, JSONArray cases) {
    Context appContext = context.getApplicationContext();
    if (cases == null || cases.length() == 0) return;
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // All three lists are loaded first so that several cases for one source accumulate in memory
    // and are written by one editor.
    String[] pjnTargets = storedTargets(prefs, "pjn");
    String[] mevTargets = storedTargets(prefs, "mev");
    String[] ejeTargets = storedTargets(prefs, "eje");
    for (int i = 0; i < cases.length(); i++) {
      JSONObject item = cases.optJSONObject(i);
      if (item == null) continue;
      // Takes the first non-blank field in this order, or "" when none is set.
      String caseUrl = first(item, "url", "stableUrl", "customUrl",
        "lastUrl", "firstUrl");
      String source = normalizedSource(first(item, "source", "portal"), caseUrl);
      Uri caseUri = Uri.parse(caseUrl);
      // Skips cases whose source cannot be resolved or whose URL is not a direct case URI for that
      // source; sources outside the three names match no branch below.
      if (source.isEmpty() || !PortalPolicy.isDirectCaseUri(caseUri, source)) continue;
      if ("pjn".equals(source)) {
        pjnTargets = CourtSessionPolicy.mergeRememberedUrls(source, pjnTargets,
          caseUrl, false, MAX_TARGETS_PER_SOURCE);
      } else if ("mev".equals(source)) {
        mevTargets = CourtSessionPolicy.mergeRememberedUrls(source, mevTargets,
          caseUrl, false, MAX_TARGETS_PER_SOURCE);
      } else if ("eje".equals(source)) {
        ejeTargets = CourtSessionPolicy.mergeRememberedUrls(source, ejeTargets,
          caseUrl, false, MAX_TARGETS_PER_SOURCE);
      }
    }

    // Only sources left with at least one target are written, each with configuredAt; sources with
    // no targets keep their stored keys untouched.
    SharedPreferences.Editor editor = prefs.edit();
    long configuredAt = System.currentTimeMillis();
    if (pjnTargets.length > 0) {
      storeTargets(editor, "pjn", pjnTargets).putLong("pjn.configuredAt", configuredAt);
    }
    if (mevTargets.length > 0) {
      storeTargets(editor, "mev", mevTargets).putLong("mev.configuredAt", configuredAt);
    }
    if (ejeTargets.length > 0) {
      storeTargets(editor, "eje", ejeTargets).putLong("eje.configuredAt", configuredAt);
    }
    editor.apply();
    ensureScheduled(appContext);
    BackgroundWakeScheduler.ensureScheduled(appContext);
  }

  /**
   * Fire-and-forget: does not wait for WorkManager to accept the request.
   */
  static void ensureScheduled(Context context) {
    ensureScheduledInternal(context, false);
  }

  /**
   * Waits through WorkEnqueueAwaiter for the periodic enqueue to be accepted and returns that
   * result.
   */
  static boolean ensureScheduledDurably(Context context) {
    return ensureScheduledInternal(context, true);
  }

  /**
   * Both early exits return true, because there is nothing to enqueue in either case.
   */
  private static boolean ensureScheduledInternal(Context context, boolean awaitAccepted) {
    Context appContext = context.getApplicationContext();
    // When sessions are not retained, all three works are cancelled and the wake lease is reset to
    // "disabled", so a later enqueueWakeProbe starts without a stale token.
    if (!AutoScanManager.shouldRetainSessionsSnapshot(appContext)) {
      WorkManager manager = WorkManager.getInstance(appContext);
      manager.cancelUniqueWork(WORK);
      manager.cancelUniqueWork(RETRY_WORK);
      manager.cancelUniqueWork(WAKE_WORK);
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit()
        .remove("wakeToken")
        .remove("wakeQueuedAt")
        .remove("wakeStartedAt")
        .putString("wakeState", "disabled")
        .apply();
      return true;
    }
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A legacy ".url" key marks that a source has targets; storeTargets removes it whenever a list
    // becomes empty.
    if (!prefs.contains("pjn.url") && !prefs.contains("mev.url")
        && !prefs.contains("eje.url")) {
      return true;
    }
    Constraints constraints = new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build();
    // Fifteen minutes is WorkManager's minimum periodic interval; KEEP makes repeated calls leave
    // the existing schedule and its timing in place.
    PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(
        CourtSessionWorker.class, 15L, TimeUnit.MINUTES)
        .setInitialDelay(15L, TimeUnit.MINUTES)
        .setConstraints(constraints)
        .build();
    Operation operation = WorkManager.getInstance(appContext).enqueueUniquePeriodicWork(WORK,
        ExistingPeriodicWorkPolicy.KEEP, request);
    BackgroundWakeScheduler.ensureScheduled(appContext);
    // Without awaiting, true is returned even if the enqueue later fails.
    return !awaitAccepted || WorkEnqueueAwaiter.accepted(operation);
  }

  /**
   * Uses the same legacy ".url" marker as ensureScheduledInternal.
   */
  static boolean hasTargets(Context context) {
    SharedPreferences prefs =
      context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return prefs.contains("pjn.url") || prefs.contains("mev.url")
      || prefs.contains("eje.url");
  }

  /**
   * Builds a diagnostic snapshot; any exception is swallowed, so the returned object may be only
   * partly filled.
   */
  static JSONObject status(Context context) {
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    JSONObject out = new JSONObject();
    try {
      out.put("enabled", AutoScanManager.shouldRetainSessionsSnapshot(appContext));
      out.put("preferences", CourtSessionPreferences.snapshot(appContext));
      for (String source : new String[]{"pjn", "mev", "eje"}) {
        JSONObject item = new JSONObject();
        // "remembered" reflects the legacy single-URL key, while targetCount reflects the merged
        // list.
        item.put("remembered", prefs.contains(source + ".url"));
        item.put("lastAttemptAt", prefs.getLong(source + ".lastAttemptAt", 0L));
        item.put("lastCompletedAt", prefs.getLong(source + ".lastCompletedAt", 0L));
        item.put("lastOutcome", prefs.getString(source + ".lastOutcome", ""));
        item.put("lastSignal", prefs.getString(source + ".lastSignal", ""));
        item.put("lastAuthenticatedAt",
          prefs.getLong(source + ".lastAuthenticatedAt", 0L));
        item.put("lastCoordinationEvidenceAt",
          prefs.getLong(source + ".lastCoordinationEvidenceAt", 0L));
        item.put("suspectedLossCount",
          prefs.getInt(source + ".suspectedLossCount", 0));
        item.put("targetCount", storedTargets(prefs, source).length);
        // CourtLogoutEvidence adds its own fields to the per-source item.
        CourtLogoutEvidence.project(appContext, source, item);
        out.put(source, item);
      }
      // "idle" is the default before any wake lease has been recorded.
      out.put("wakeState", prefs.getString("wakeState", "idle"));
      out.put("wakeQueuedAt", prefs.getLong("wakeQueuedAt", 0L));
      out.put("wakeStartedAt", prefs.getLong("wakeStartedAt", 0L));
      out.put("lastWakeStartedAt", prefs.getLong("lastWakeStartedAt", 0L));
      out.put("lastWakeFinishedAt", prefs.getLong("lastWakeFinishedAt", 0L));
      out.put("lastWakeOutcome", prefs.getString("lastWakeOutcome", ""));
    } catch (Exception ignored) {}
    return out;
  }

  /** Queues at most one session probe regardless of how often the device wakes. */
  static synchronized boolean enqueueWakeProbe(Context context) {
    Context appContext = context.getApplicationContext();
    // No probe is queued unless sessions are retained, some target exists, the network is allowed
    // and at least one source is due.
    if (!AutoScanManager.shouldRetainSessionsSnapshot(appContext)
        || !hasTargets(appContext)
        || !CourtSessionPreferences.networkAllowed(appContext)
        || !hasDueSource(appContext)) {
      return false;
    }
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    String currentToken = prefs.getString("wakeToken", "");
    long queuedAt = prefs.getLong("wakeQueuedAt", 0L);
    long startedAt = prefs.getLong("wakeStartedAt", 0L);
    // A non-empty token whose lease CourtSessionPolicy.wakeLeaseIsFresh still accepts, given its
    // queued and started times and the four-minute timeout, means a probe is pending or running.
    if (!currentToken.isEmpty() && CourtSessionPolicy.wakeLeaseIsFresh(
      now, queuedAt, startedAt, WAKE_LEASE_TIMEOUT_MS)) {
      return false;
    }
    // A leftover token here means its lease is stale; that probe is labelled "watchdog" and
    // enqueued with REPLACE, while a first probe is "idle-alarm" with KEEP.
    boolean recoveringStale = !currentToken.isEmpty();
    String token = UUID.randomUUID().toString();
    // The idle alarm keeps existing work; only a wake whose lease expired is
    // replaced.
    if (!prefs.edit()
      .putString("wakeToken", token)
      .putLong("wakeQueuedAt", now)
      .putLong("wakeStartedAt", 0L)
      .putString("wakeState", "queued")
      .commit()) {
      return false;
    }
    Data input = new Data.Builder()
      .putString(INPUT_TRIGGER_SOURCE,
        recoveringStale ? "watchdog" : "idle-alarm")
      .putString(INPUT_WAKE_TOKEN, token)
      .build();
    // Expedited while quota allows; otherwise it runs as regular work.
    OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(
      CourtSessionWorker.class)
      .setInputData(input)
      .setConstraints(new Constraints.Builder()
        .setRequiredNetworkType(NetworkType.CONNECTED)
        .build());
    OutOfQuotaPolicy policy =
      OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST;
    builder.setExpedited(policy);
    OneTimeWorkRequest request = builder.build();
    // Blocks until WorkManager accepts or rejects the request.
    boolean accepted = WorkEnqueueAwaiter.accepted(WorkManager.getInstance(appContext)
      .enqueueUniqueWork(WAKE_WORK,
        recoveringStale ? ExistingWorkPolicy.REPLACE : ExistingWorkPolicy.KEEP,
        request));
    if (!accepted) {
      // Releasing on failure frees the lease at once instead of blocking later probes until the
      // lease times out.
      releaseWakeProbe(appContext, token, "enqueue-failed");
    } else if (recoveringStale) {
      BackgroundWakeScheduler.recordSessionWatchdogRecovery(appContext);
    }
    return accepted;
  }

  /** Marks the wake probe running if its token is still the current one. */
  static synchronized boolean claimWakeProbe(Context context, String token) {
    String wakeToken = token == null ? "" : token.trim();
    if (wakeToken.isEmpty()) return true;
    SharedPreferences prefs =
      context.getApplicationContext().getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    if (!wakeToken.equals(prefs.getString("wakeToken", ""))) return false;
    long now = System.currentTimeMillis();
    return prefs.edit()
      .putLong("wakeStartedAt", now)
      .putLong("lastWakeStartedAt", now)
      .putString("wakeState", "running")
      .commit();
  }

  /**
   * Only the holder of the current token can clear the lease, so a replaced stale worker cannot
   * free a newer probe's lease; the write is asynchronous.
   */
  static synchronized void releaseWakeProbe(Context context, String token, String outcome) {
    String wakeToken = token == null ? "" : token.trim();
    if (wakeToken.isEmpty()) return;
    SharedPreferences prefs =
      context.getApplicationContext().getSharedPreferences(PREFS,
        Context.MODE_PRIVATE);
    if (!wakeToken.equals(prefs.getString("wakeToken", ""))) return;
    prefs.edit()
      .remove("wakeToken")
      .remove("wakeQueuedAt")
      .remove("wakeStartedAt")
      .putLong("lastWakeFinishedAt", System.currentTimeMillis())
      .putString("lastWakeOutcome", safeWakeOutcome(outcome))
      .putString("wakeState", "idle")
      .apply();
  }

  /** Adds one retry without replacing the regular fifteen-minute work chain. */
  static void scheduleOpportunisticRetry(Context context) {
    Context appContext = context.getApplicationContext();
    if (!AutoScanManager.shouldRetainSessionsSnapshot(appContext)) {
      return;
    }
    Constraints constraints = new Constraints.Builder()
      .setRequiredNetworkType(NetworkType.CONNECTED)
      .build();
    Data input = new Data.Builder()
      .putBoolean(INPUT_OPPORTUNISTIC_RETRY, true)
      .build();
    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(CourtSessionWorker.class)
      .setInputData(input)
      .setInitialDelay(RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
      .setBackoffCriteria(BackoffPolicy.LINEAR, RETRY_DELAY_MS, TimeUnit.MILLISECONDS)
      .setConstraints(constraints)
      .build();
    WorkManager.getInstance(appContext).enqueueUniqueWork(
      RETRY_WORK, ExistingWorkPolicy.KEEP, request);
  }

  static boolean hasDueSource(Context context) {
    return hasDueSource(context, false);
  }

  /**
   * With includeStuckAttempts a source also counts as due when a deferred read is pending for its
   * current attempt or when its single retry is still unclaimed; sources without targets are
   * always skipped.
   */
  static boolean hasDueSource(Context context, boolean includeStuckAttempts) {
    SharedPreferences prefs =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    for (String source : new String[]{"pjn", "mev", "eje"}) {
      if (storedTargets(prefs, source).length == 0) continue;
      if (includeStuckAttempts && hasDeferredRead(prefs, source)) return true;
      if (includeStuckAttempts && CourtSessionPolicy.shouldAttemptOneRetry(
        prefs.getLong(source + ".lastAttemptAt", 0L),
        prefs.getLong(source + ".lastCompletedAt", 0L),
        prefs.getString(source + ".lastOutcome", ""),
        prefs.getLong(source + ".retryClaimedForAttemptAt", 0L))) return true;
      if (sourceAttemptDue(prefs, source, now)) return true;
    }
    return false;
  }

  private static boolean sourceAttemptDue(SharedPreferences prefs, String source, long now) {
    return CourtSessionPolicy.shouldAttemptSource(now,
      prefs.getLong(source + ".lastAttemptAt", 0L), SOURCE_MIN_INTERVAL_MS,
      prefs.getLong(source + ".lastCompletedAt", 0L),
      prefs.getString(source + ".lastOutcome", ""));
  }

  /**
   * Any one of the three scan indicators counts; an exception while reading the manual scan state
   * counts as no scan.
   */
  static boolean hiddenPortalScanActive(Context context) {
    if (HiddenPortalScanController.hasActiveScan()
        || AutoScanWorker.isRunActive()) return true;
    try {
      return ManualScanManager.getState(context).optBoolean("running", false);
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  /**
   * validateStart runs both before and after the reads, so the reservation is checked on both
   * sides of them. Fresh means a stored AUTHENTICATED outcome with a timestamp
   * ManualScanPreflightPolicy accepts; for "eje" a non-empty authorization header for the
   * reservation's owner and epoch is also needed.
   */
  static boolean hasFreshManualEvidence(Context context, String source,
                                        ManualScanStartGate.Reservation reservation) {
    ManualScanManager.validateStart(context, reservation);
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long authenticatedAt = prefs.getLong(source + ".lastAuthenticatedAt", 0L);
    boolean fresh = "AUTHENTICATED".equals(prefs.getString(source + ".lastOutcome", ""))
      && ManualScanPreflightPolicy.fresh(authenticatedAt, System.currentTimeMillis());
    if ("eje".equals(source)) {
      fresh &= !EjeAuthStore.authorizationHeader(context,
        reservation.owner, reservation.epoch).isEmpty();
    }
    ManualScanManager.validateStart(context, reservation);
    return fresh;
  }

  /**
   * Synchronized so that two workers cannot both claim the same slot within this process.
   */
  static synchronized boolean claimSourceAttempt(Context context, String source,
                                                 long now, boolean retryOnly) {
    String normalizedSource = normalizedSource(source, "");
    if (normalizedSource.isEmpty()) return false;
    SharedPreferences prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String key = normalizedSource + ".lastAttemptAt";
    long previousAttemptAt = prefs.getLong(key, 0L);
    // A retry-only claim first uses up a pending deferred read, leaving lastAttemptAt unchanged.
    // Otherwise it takes the single retry by recording which attempt it retried, so
    // shouldAttemptOneRetry can reject a second retry for that same attempt.
    if (retryOnly) {
      if (hasDeferredRead(prefs, normalizedSource)) {
        return prefs.edit().remove(normalizedSource + ".deferredReadAttemptAt").commit();
      }
      long retryClaimedAt = prefs.getLong(
        normalizedSource + ".retryClaimedForAttemptAt", 0L);
      if (CourtSessionPolicy.shouldAttemptOneRetry(previousAttemptAt,
        prefs.getLong(normalizedSource + ".lastCompletedAt", 0L),
        prefs.getString(normalizedSource + ".lastOutcome", ""),
        retryClaimedAt)) {
        return prefs.edit()
          .putLong(normalizedSource + ".retryClaimedForAttemptAt", previousAttemptAt)
          .commit();
      }
    }
    // Falls through to the normal claim when no retry was available; that claim stamps a new
    // attempt time and voids both the deferred read and the retry claim.
    if (!sourceAttemptDue(prefs, normalizedSource, now)) return false;
    return prefs.edit()
      .putLong(key, now)
      .remove(normalizedSource + ".deferredReadAttemptAt")
      .putLong(normalizedSource + ".retryClaimedForAttemptAt", 0L)
      .commit();
  }

  /**
   * A deferred read counts only for the attempt it was recorded for: with both values at 1000 it
   * holds, but once a new claim sets lastAttemptAt to 5000 it no longer does.
   */
  private static boolean hasDeferredRead(SharedPreferences prefs, String source) {
    long attemptAt = prefs.getLong(source + ".deferredReadAttemptAt", 0L);
    return attemptAt > 0L && attemptAt == prefs.getLong(source + ".lastAttemptAt", 0L);
  }

  /**
   * Defers only the current attempt, and only when intentId matches the maintenance id derived
   * from its lastAttemptAt; an id from an earlier attempt is refused. The source is used without
   * normalization.
   */
  static boolean deferReadAttempt(Context context, String source, String intentId) {
    SharedPreferences prefs =
      context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long attemptAt = prefs.getLong(source + ".lastAttemptAt", 0L);
    return attemptAt > 0L
      && CourtLoginIntent.maintenance(source, attemptAt).equals(intentId)
      && prefs.edit()
        .putLong(source + ".deferredReadAttemptAt", attemptAt)
        .commit();
  }

  /**
   * Returns "" for a null context, an unknown source, an exception, or a binding guard that does
   * not run the lambda; the one-element array carries the value out of the lambda.
   */
  static String sourceLoginIntentId(Context context, String source,
                                    String expectedOwnerKey, long expectedAccountEpoch) {
    if (context == null) return "";
    String normalizedSource = normalizedSource(source, "");
    if (normalizedSource.isEmpty()) return "";
    Context appContext = context.getApplicationContext();
    String[] intentId = {""};
    try {
      AutoScanManager.runIfSessionBindingCurrent(appContext, expectedOwnerKey,
        expectedAccountEpoch, true, () -> {
          SharedPreferences prefs =
            appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
          intentId[0] = CourtLoginIntent.maintenance(normalizedSource,
            prefs.getLong(normalizedSource + ".lastAttemptAt", 0L));
          return true;
        });
    } catch (RuntimeException ignored) {
      return "";
    }
    return intentId[0];
  }

  /**
   * Returns INCONCLUSIVE without writing anything when the source is unknown or the disposition is
   * null.
   */
  static CourtSessionPolicy.ResponseDisposition recordSourceOutcome(Context context, String source,
                                                  long completedAt,
                                                  CourtSessionPolicy.ResponseDisposition disposition) {
    String normalizedSource = normalizedSource(source, "");
    if (normalizedSource.isEmpty() || disposition == null) {
      return CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
    }
    Context appContext = context.getApplicationContext();
    SharedPreferences prefs =
      appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    // A suspected loss stays inconclusive until a later sample confirms it.
    CourtSessionPolicy.ResponseDisposition effectiveDisposition = disposition;
    int suspectedLossCount = 0;
    long lastSuspectedLossAt = 0L;
    // An unconfirmed suspicion raises the counter by one and stamps this completion time. A
    // confirmed one resets both and becomes SESSION_LOST.
    if (disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED) {
      int currentCount = prefs.getInt(normalizedSource + ".suspectedLossCount", 0);
      long firstSuspectedAt =
        prefs.getLong(normalizedSource + ".lastSuspectedLossAt", 0L);
      boolean confirmed = CourtSessionPolicy.confirmsSuspectedSessionLoss(
        currentCount, firstSuspectedAt, completedAt, SUSPECTED_LOSS_CONFIRMATION_MS);
      effectiveDisposition = confirmed
        ? CourtSessionPolicy.ResponseDisposition.SESSION_LOST
        : CourtSessionPolicy.ResponseDisposition.INCONCLUSIVE;
      suspectedLossCount = confirmed ? 0 : currentCount + 1;
      lastSuspectedLossAt = confirmed ? 0L : completedAt;
    }
    // lastSignal keeps the raw disposition, while lastOutcome holds the effective one that the due
    // and freshness checks read.
    SharedPreferences.Editor edit = prefs.edit()
      .putLong(normalizedSource + ".lastCompletedAt", completedAt)
      .putString(normalizedSource + ".lastSignal", disposition.name())
      .putString(normalizedSource + ".lastOutcome", effectiveDisposition.name());
    // Any other disposition leaves the suspected-loss counters as they were.
    if (disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED) {
      edit.putInt(normalizedSource + ".suspectedLossCount", suspectedLossCount)
        .putLong(normalizedSource + ".lastSuspectedLossAt", lastSuspectedLossAt);
    } else if (disposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
        || disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST) {
      edit.putInt(normalizedSource + ".suspectedLossCount", 0)
        .putLong(normalizedSource + ".lastSuspectedLossAt", 0L);
    }
    // Both conclusive outcomes stamp the coordination time; a loss also zeroes the authentication
    // time, so freshness checks fail afterwards.
    if (effectiveDisposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED) {
      edit.putLong(normalizedSource + ".lastAuthenticatedAt", completedAt);
      edit.putLong(normalizedSource + ".lastCoordinationEvidenceAt", completedAt);
    } else if (effectiveDisposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST) {
      edit.putLong(normalizedSource + ".lastAuthenticatedAt", 0L);
      edit.putLong(normalizedSource + ".lastCoordinationEvidenceAt", completedAt);
    }
    edit.apply();
    // Only conclusive outcomes notify coordination.
    if (effectiveDisposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
        || effectiveDisposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED) {
      ScanCoordinationManager.sessionEvidenceChanged(context);
    }
    // For example, an unconfirmed suspected loss is logged as code "session_inconclusive", outcome
    // "deferred" and retryable true, while TRANSIENT_FAILURE is logged with outcome "retry".
    JSONObject event = new JSONObject();
    try {
      event.put("component", "session");
      event.put("code", effectiveDisposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
        ? "session_authenticated"
        : effectiveDisposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
          ? "session_lost" : "session_inconclusive");
      event.put("source", normalizedSource);
      event.put("trigger", "periodic");
      event.put("outcome", effectiveDisposition == CourtSessionPolicy.ResponseDisposition.AUTHENTICATED
        ? "ok"
        : effectiveDisposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST
          ? "failed"
          : disposition == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
            ? "retry" : "deferred");
      event.put("retryable",
        disposition == CourtSessionPolicy.ResponseDisposition.TRANSIENT_FAILURE
          || disposition == CourtSessionPolicy.ResponseDisposition.SESSION_LOST_SUSPECTED);
    } catch (Exception ignored) {}
    AndroidDiagnosticStore.append(context, event);
    return effectiveDisposition;
  }

  /**
   * First remembered target for the source, or "" when none is stored.
   */
  static String url(Context context, String source) {
    String[] targets = targets(context, source);
    return targets.length == 0 ? "" : targets[0];
  }

  static String[] targets(Context context, String source) {
    SharedPreferences prefs = context.getApplicationContext()
      .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    return storedTargets(prefs, normalizedSource(source, ""));
  }

  /**
   * Schedules a retry while a hidden portal scan is running; otherwise queues
   * a wake probe when a source is due.
   */
  static void reconcileAfterScan(Context context) {
    Context appContext = context.getApplicationContext();
    if (!AutoScanManager.shouldRetainSessionsSnapshot(appContext)) return;
    if (hiddenPortalScanActive(appContext)) {
      scheduleOpportunisticRetry(appContext);
      return;
    }
    if (hasDueSource(appContext)) {
      enqueueWakeProbe(appContext);
    }
  }

  /**
   * The remembered URL is marked AUTHENTICATED only if coordinationState reports "authenticated"
   * within an eight-minute (480,000 ms) window; otherwise "" is passed and choosePortalEntryUrl
   * decides without it.
   */
  static String preferredPortalEntryUrl(Context context, String portal, String caseUrl, boolean rejectRemembered) {
    SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    long now = System.currentTimeMillis();
    boolean healthy = "authenticated".equals(CourtSessionPolicy.coordinationState(
      prefs.getString(portal + ".lastOutcome", ""), prefs.getLong(portal + ".lastCompletedAt", 0L),
      prefs.getLong(portal + ".lastAuthenticatedAt", 0L), now, 8L * 60_000L));
    return CourtSessionPolicy.choosePortalEntryUrl(portal, caseUrl,
      prefs.getString(portal + ".url", ""),
      healthy ? CourtSessionPolicy.ResponseDisposition.AUTHENTICATED.name() : "",
      rejectRemembered);
  }

  /** Clears durable portal state and cookies only for the supplied account epoch. */
  static boolean clearAccountData(Context context, long accountEpoch) {
    Context appContext = context.getApplicationContext();
    if (Looper.myLooper() == Looper.getMainLooper()) return false;
    if (!AutoScanManager.sessionPurgePendingForEpoch(appContext, accountEpoch)) {
      return AutoScanManager.sessionPurgeConfirmedForEpoch(appContext, accountEpoch);
    }
    AccountPurgeFlight.Attempt attempt = ACCOUNT_PURGE.acquire(accountEpoch);
    if (attempt == null) return false;
    if (attempt.start()) launchAccountPurge(appContext, accountEpoch, attempt);
    try {
      if (!attempt.await(20L, TimeUnit.SECONDS)) return false;
    } catch (InterruptedException ignored) {
      Thread.currentThread().interrupt();
      return false;
    }
    BackgroundWakeScheduler.ensureScheduled(appContext);
    return AutoScanManager.sessionPurgeConfirmedForEpoch(appContext, accountEpoch);
  }

  /**
   * Cancels work, then commits a full clear of the preferences, then clears the stored
   * authorization, refresh state and cookie vault; any failure or exception completes the attempt
   * with false before the WebView stage.
   */
  private static void launchAccountPurge(Context appContext, long accountEpoch,
                                         AccountPurgeFlight.Attempt attempt) {
    try {
      WorkManager.getInstance(appContext).cancelUniqueWork(WORK);
      WorkManager.getInstance(appContext).cancelUniqueWork(RETRY_WORK);
      WorkManager.getInstance(appContext).cancelUniqueWork(WAKE_WORK);
      if (!appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit().clear().commit()) {
        attempt.complete(false);
        return;
      }
      EjeAuthStore.clearAuthorization();
      if (!EjeRefreshStore.clear(appContext) || !CourtCookieVault.clear(appContext)) {
        attempt.complete(false);
        return;
      }
    } catch (Exception ignored) {
      attempt.complete(false);
      return;
    }

    // Completes the attempt once both the cookie and the storage callbacks ran.
    AtomicInteger pending = new AtomicInteger(2);
    AtomicBoolean success = new AtomicBoolean(true);
    AtomicBoolean cookieCleanupClaimed = new AtomicBoolean();
    AtomicBoolean storageCleanupClaimed = new AtomicBoolean();
    Runnable done = () -> {
      if (pending.decrementAndGet() != 0) return;
      boolean complete = false;
      try {
        complete = success.get()
          && AutoScanManager.confirmSessionPurgeComplete(appContext, accountEpoch);
      } catch (Exception ignored) {
        success.set(false);
      } finally {
        attempt.complete(complete);
      }
    };
    try {
      // Posted to the front of the main queue because WebView cookie and storage APIs are used
      // there; the pending purge is checked again on that thread.
      boolean posted = new Handler(Looper.getMainLooper()).postAtFrontOfQueue(() -> {
        if (!AutoScanManager.sessionPurgePendingForEpoch(appContext, accountEpoch)) {
          attempt.complete(false);
          return;
        }
        try {
          // Close the browser context before deleting the shared cookie store.
          CourtBrowserSessionBroker.closeContextBlocking(appContext);
          CookieManager cookieManager = CookieManager.getInstance();
          // Cookies are only removed while the purge for this epoch is pending.
          boolean current = AutoScanManager.runIfSessionPurgePending(
            appContext, accountEpoch, () -> {
              cookieManager.removeAllCookies(removed -> {
                if (!cookieCleanupClaimed.compareAndSet(false, true)) return;
                try {
                  if (!AutoScanManager.runIfSessionPurgePending(appContext, accountEpoch,
                    () -> {
                      cookieManager.flush();
                      return true;
                    })) {
                    success.set(false);
                  }
                } catch (Exception ignored) {
                  success.set(false);
                }
                done.run();
              });
              return true;
            });
          // Throwing funnels a guard that no longer runs into the catch below, which counts the
          // cookie step as failed.
          if (!current) throw new IllegalStateException("La purga judicial quedo obsoleta.");
        } catch (Exception ignored) {
          success.set(false);
          if (cookieCleanupClaimed.compareAndSet(false, true)) done.run();
        }
        try {
          WebStorage storage = WebStorage.getInstance();
          // Only origins that PortalPolicy treats as trusted court URIs are deleted; any other
          // origin's storage is left in place.
          storage.getOrigins(values -> {
            if (!storageCleanupClaimed.compareAndSet(false, true)) return;
            try {
              if (!AutoScanManager.runIfSessionPurgePending(appContext, accountEpoch,
              () -> {
                if (values != null) {
                  for (Object key : values.keySet()) {
                    String origin = key == null ? "" : String.valueOf(key);
                    if (PortalPolicy.isTrustedCourtUri(Uri.parse(origin))) storage.deleteOrigin(origin);
                  }
                }
                return true;
              })) success.set(false);
            } catch (Exception ignored) {
              success.set(false);
            }
            done.run();
          });
        } catch (Exception ignored) {
          success.set(false);
          if (storageCleanupClaimed.compareAndSet(false, true)) done.run();
        }
      });
      // A post that fails completes the attempt with false so the waiting caller is released.
      if (!posted) attempt.complete(false);
    } catch (Exception ignored) {
      attempt.complete(false);
    }
  }

  /**
   * One of the three known names passes through as is; anything else is resolved from the URL,
   * which may give "".
   */
  private static String normalizedSource(String value, String url) {
    String source = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    if ("pjn".equals(source) || "mev".equals(source) ||
      "eje".equals(source)) return source;
    return PortalPolicy.sourceForUri(Uri.parse(url == null ? "" : url));
  }

  /**
   * Any value outside the allowed set, including null, is stored as "completed".
   */
  private static String safeWakeOutcome(String value) {
    String outcome = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
    switch (outcome) {
      case "completed":
      case "deferred":
      case "retry":
      case "inactive":
      case "duplicate":
      case "stopped":
      case "enqueue-failed":
        return outcome;
      default:
        return "completed";
    }
  }

  /**
   * Reads the legacy single URL first, then the JSON list, keeping only positive-priority URLs
   * without duplicates; malformed JSON is ignored, and the final merge caps the result at three.
   */
  private static String[] storedTargets(SharedPreferences prefs, String source) {
    if (prefs == null || source == null || source.isEmpty()) return new String[0];
    ArrayList<String> values = new ArrayList<>();
    String legacy = prefs.getString(source + ".url", "");
    if (CourtSessionPolicy.urlPriority(source, legacy) > 0) values.add(legacy);
    try {
      JSONArray array = new JSONArray(prefs.getString(source + ".urls", "[]"));
      for (int i = 0; i < array.length(); i++) {
        String url = array.optString(i, "");
        if (CourtSessionPolicy.urlPriority(source, url) > 0 && !values.contains(url)) values.add(url);
      }
    } catch (Exception ignored) {}
    return CourtSessionPolicy.mergeRememberedUrls(source, values.toArray(new String[0]),
      "", false, MAX_TARGETS_PER_SOURCE);
  }

  /**
   * Writes the filtered list plus its first entry as the legacy ".url" key, and removes that key
   * when nothing is left, which also clears the hasTargets marker.
   */
  private static SharedPreferences.Editor storeTargets(SharedPreferences.Editor edit,
                                                       String source, String[] urls) {
    JSONArray array = new JSONArray();
    if (urls != null) for (String url : urls) if (CourtSessionPolicy.urlPriority(source, url) > 0) array.put(url);
    edit.putString(source + ".urls", array.toString());
    if (array.length() > 0) edit.putString(source + ".url", array.optString(0, ""));
    else edit.remove(source + ".url");
    return edit;
  }

  /**
   * Returns "" when no listed field has a non-blank value.
   */
  private static String first(JSONObject item, String... fields) {
    if (item == null || fields == null) return "";
    for (String field : fields) {
      String value = item.optString(field, "").trim();
      if (!value.isEmpty()) return value;
    }
    return "";
  }
}
