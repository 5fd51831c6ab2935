/*
 * Runs the app's self-update as one JSON record in private SharedPreferences that moves through
 * the stages checking, downloading, verifying, ready, permission, confirmation, preparing_install
 * and installing, and ends in a terminal status. start() writes a new record and enqueues a unique
 * WorkManager job for it. beginAttempt hands out an attempt id that release, progress, verifying,
 * adoptArtifact and prepared must present, so a superseded run's calls throw instead of writing.
 * Once an activity is visible, continueFrom moves on the single IO thread: it asks for install
 * permission, launches a stored confirmation, or re-verifies the APK, streams it into a
 * PackageInstaller session and commits it; the result comes back through installResult. Every
 * change happens under LOCK, raises a revision and posts a public snapshot to listeners on the
 * main thread, and a ScanWorkerProcessMutex permit keeps installing from running alongside the
 * work that busy() checks.
 */
package ar.com.pelbefen.app;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.security.MessageDigest;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * All members are static, so the in-memory fields below are shared by the whole process and are
 * read and written under LOCK, next to the persisted record.
 */
final class AppUpdateManager {
  /**
   * Receives the publicState snapshot from each save, always on the main thread.
   */
  interface Listener { void changed(JSONObject state); }

  /**
   * Key under which start() passes the request id to the WorkManager job as input data.
   */
  static final String INPUT_REQUEST = "update_request";
  /**
   * Action of the broadcast that PackageInstaller sends for a commit; the same receiver class also
   * handles CANCEL_ACTION from the notification button.
   */
  static final String RESULT_ACTION = "ar.com.pelbefen.app.UPDATE_RESULT";
  static final String CANCEL_ACTION = "ar.com.pelbefen.app.UPDATE_CANCEL";
  /**
   * Used for the ongoing notification and as the request code of the notification PendingIntents;
   * READY_NOTIFICATION_ID sits one above so the non-ongoing notice is a separate entry.
   */
  static final int NOTIFICATION_ID = 3355;

  private static final int READY_NOTIFICATION_ID = NOTIFICATION_ID + 1;
  private static final String PREFS = "pelbefen_app_update_v1";
  /**
   * Single key holding the whole update record as a JSON string.
   */
  private static final String STATE = "receipt";
  private static final String CHANNEL = "pelbefen_app_update_v1";
  /**
   * Guards the record and every static field below; Java monitors are reentrant, so methods such
   * as fail and releasePermit can be called from code that already holds it.
   */
  private static final Object LOCK = new Object();
  /**
   * One daemon thread, so continueFromWorker, stageAndCommit, expireInstall and the deferred
   * releases and failures run one after another and never keep the process alive on their own.
   */
  static final ExecutorService IO = Executors.newSingleThreadExecutor(task -> {
    Thread thread = new Thread(task, "PelbeFen-app-update");
    thread.setDaemon(true);
    return thread;
  });
  /**
   * Main-thread handler for listener callbacks, activity launches and the 60 and 75 second timers.
   */
  private static final Handler MAIN = new Handler(Looper.getMainLooper());
  /**
   * Copy-on-write so listeners can register or unregister while a posted callback loop is
   * iterating.
   */
  private static final CopyOnWriteArrayList<Listener> LISTENERS = new CopyOnWriteArrayList<>();
  /**
   * Held weakly so the manager does not keep a closed activity alive; volatile because the IO
   * thread reads it.
   */
  private static volatile WeakReference<Activity> visibleActivity = new WeakReference<>(null);
  /**
   * The system's confirmation intent from a STATUS_PENDING_USER_ACTION result; it lives only in
   * memory, so after a process restart the confirmation stage has no intent and continueFromWorker
   * must restage the install.
   */
  private static Intent pendingConfirmation;
  private static String pendingRequest = "";
  /**
   * Permit currently held for installing and the request that owns it; releasePermit does nothing
   * unless the request ids match.
   */
  private static ScanWorkerProcessMutex.Permit installPermit;
  private static String permitRequest = "";
  /**
   * Request whose stageAndCommit is queued or running; reconcileLocked passes it with
   * permitRequest to AppUpdatePolicy.orphanedPreparation to judge a stored preparing_install
   * stage.
   */
  private static String queuedInstallRequest = "";
  /**
   * Elapsed-realtime time of the last persisted progress write, shared by all requests and used
   * for the 500 ms throttle.
   */
  private static long lastProgressAt;

  private AppUpdateManager() {}

  /**
   * addIfAbsent keeps a listener that registers twice from getting each snapshot twice.
   */
  static void listen(Listener listener) { LISTENERS.addIfAbsent(listener); }
  static void unlisten(Listener listener) { LISTENERS.remove(listener); }
  static void visible(Activity activity) { visibleActivity = new WeakReference<>(activity); }
  /**
   * Clears only when the stored activity is the one being hidden, so a late call from a previous
   * activity cannot erase a newer one.
   */
  static void hidden(Activity activity) {
    if (visibleActivity.get() == activity) visibleActivity.clear();
  }
  /**
   * Null, finishing, destroyed or unfocused activities count as not visible; callers check again
   * after every thread hop because focus can change between them.
   */
  static boolean visibleNow(Activity activity) {
    return activity != null && !activity.isFinishing() && !activity.isDestroyed()
      && activity.hasWindowFocus() && PelbeFenApplication.isAppInForeground();
  }

  /**
   * Returns the existing request's state unchanged while it is not terminal, so repeated taps
   * never start a second download; only a terminal record is replaced by a new request.
   */
  static JSONObject start(Context context) throws Exception {
    Context app = context.getApplicationContext();
    synchronized (LOCK) {
      // Reconciling first lets a stale record, such as finished work or an already-installed
      // version, turn terminal so that it does not block a new start.
      JSONObject current = reconcileLocked(app, read(app));
      if (!AppUpdatePolicy.terminal(current.optString("status", "idle")))
        return publicState(current);
      // Deletes the previous request's APK and partial files before its id is overwritten and
      // lost.
      clearArtifact(app, current.optString("requestId"));
      String requestId = UUID.randomUUID().toString();
      // The revision is carried over from the old record so it keeps rising; with a current
      // revision of 7, the new record holds 7 and save stores 8.
      JSONObject next = new JSONObject()
        .put("requestId", requestId).put("status", "active").put("stage", "checking")
        .put("receivedBytes", 0).put("totalBytes", 0).put("version", "")
        .put("versionCode", 0).put("createdAt", System.currentTimeMillis())
        .put("revision", current.optLong("revision", 0)).put("message", "Buscando la actualización segura…")
        .put("sessionId", -1).put("errorCode", "");
      // The record is saved before enqueueing so a fast worker finds it; it is saved again with
      // the work id, which reconcileLocked uses to look the job up.
      save(app, next);
      OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AppUpdateWorker.class)
        .setInputData(new Data.Builder().putString(INPUT_REQUEST, requestId).build())
        .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
        .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
      next.put("workId", request.getId().toString()); save(app, next);
      try {
        WorkManager.getInstance(app).enqueueUniqueWork(
          workName(requestId), ExistingWorkPolicy.KEEP, request);
      } catch (RuntimeException error) {
        // Marks the new record failed so it does not stay active with no job, then rethrows so the
        // caller sees the scheduling error.
        fail(app, requestId, "schedule_failed"); throw error;
      }
      return publicState(next);
    }
  }

  static JSONObject getState(Context context) throws Exception {
    // Reconciles on read, so callers see stale download or install stages corrected before they
    // get the state.
    synchronized (LOCK) { return publicState(reconcileLocked(context, read(context))); }
  }

  /**
   * Throws InterruptedException("stale_update") for any id other than the stored one; stages that
   * AppUpdatePolicy.cancelable rejects are returned as they are.
   */
  static JSONObject cancel(Context context, String requestId) throws Exception {
    synchronized (LOCK) {
      JSONObject state = read(context); requireRequest(state, requestId);
      if (!AppUpdatePolicy.cancelable(state.optString("stage"))) return publicState(state);
      // The cancelled status and blank attempt are saved before the job and the in-flight request
      // are stopped, then every side effect is undone: pending confirmation, permit, files and
      // notifications.
      state.put("status", "cancelled").put("stage", "cancelled").put("attempt", "")
        .put("message", "Actualización cancelada.").put("errorCode", "");
      save(context, state); WorkManager.getInstance(context).cancelUniqueWork(workName(requestId));
      AppUpdateWorker.cancelRequest(requestId); clearPending(requestId); releasePermit(requestId);
      clearArtifact(context, requestId); cancelNotification(context); return publicState(state);
    }
  }

  /**
   * Returns "" outside the three download stages, which tells the caller not to run; otherwise it
   * restarts at checking with zero bytes and replaces the stored attempt id, which current() then
   * compares through AppUpdatePolicy.attemptMatches.
   */
  static String beginAttempt(Context context, String requestId) throws Exception {
    synchronized (LOCK) {
      JSONObject state = read(context); requireRequest(state, requestId);
      String stage = state.optString("stage");
      if (!("checking".equals(stage) || "downloading".equals(stage) || "verifying".equals(stage)))
        return "";
      String attempt = UUID.randomUUID().toString();
      state.put("attempt", attempt).put("status", "active").put("stage", "checking")
        .put("receivedBytes", 0).put("message", "Buscando la actualización segura…");
      save(context, state);
      return attempt;
    }
  }

  static boolean current(Context context, String requestId, String attempt) {
    synchronized (LOCK) {
      return AppUpdatePolicy.attemptMatches(read(context), requestId, attempt);
    }
  }

  /**
   * Stores the release JSON, which stageAndCommit parses again later, and takes the expected size
   * from it as totalBytes before the download stage begins.
   */
  static void release(
    Context context, String requestId, String attempt, AppUpdatePolicy.Release release
  ) throws Exception {
    synchronized (LOCK) {
      requireAttempt(context, requestId, attempt); JSONObject state = read(context);
      state.put("release", release.json()).put("version", release.version)
        .put("versionCode", release.versionCode).put("totalBytes", release.bytes)
        .put("stage", "downloading").put("message", "Descargando PelbeFen…");
      save(context, state);
    }
  }

  /**
   * The attempt check runs before the throttle, so a stale caller throws even when its write would
   * be skipped.
   */
  static void progress(
    Context context, String requestId, String attempt, long received, long total
  ) throws Exception {
    synchronized (LOCK) {
      requireAttempt(context, requestId, attempt); long now = SystemClock.elapsedRealtime();
      // Writes at most once every 500 ms unless the download is done; calls 100 and 300 ms after a
      // write are dropped, one at 600 ms is saved, and the final call where received equals total
      // is always saved.
      if (received < total && now - lastProgressAt < 500) return; lastProgressAt = now;
      JSONObject state = read(context);
      state.put("receivedBytes", received).put("totalBytes", total); save(context, state);
      notifyProgress(context, state, true);
    }
  }

  static void verifying(Context context, String requestId, String attempt) throws Exception {
    synchronized (LOCK) {
      requireAttempt(context, requestId, attempt); JSONObject state = read(context);
      state.put("stage", "verifying").put("message", "Verificando integridad y firma…");
      save(context, state); notifyProgress(context, state, true);
    }
  }

  /**
   * Ends the download side: status ready, attempt cleared, and a non-ongoing notification shown in
   * place of the progress one.
   */
  static void prepared(Context context, String requestId, String attempt) throws Exception {
    synchronized (LOCK) {
      requireAttempt(context, requestId, attempt); JSONObject state = read(context);
      state.put("status", "ready").put("stage", "ready").put("attempt", "")
        .put("message", "Descarga verificada. Lista para instalar.");
      save(context, state); notifyProgress(context, state, false);
    }
    // Posted after LOCK is released, so the install can go on at once if an activity is on screen.
    MAIN.post(() -> autoContinue(context, requestId));
  }

  /**
   * Runs on the main thread and reads the record without LOCK; a permission stage continues only
   * once permission has been granted, so an automatic pass never sends the user back into
   * settings.
   */
  static void autoContinue(Context context, String requestId) {
    Activity activity = visibleActivity.get(); if (!visibleNow(activity)) return;
    JSONObject state = read(context); if (!requestId.equals(state.optString("requestId"))) return;
    String stage = state.optString("stage");
    if ("ready".equals(stage) || "confirmation".equals(stage)
      || ("permission".equals(stage) && canInstall(context))) {
      continueFrom(activity, requestId, false);
    }
  }

  /**
   * A cheap visibility check on the caller's thread, then the real work moves to the IO thread.
   */
  static void continueFrom(Activity activity, String requestId, boolean explicit) {
    if (!visibleNow(activity)) return;
    IO.execute(() -> continueFromWorker(activity, requestId, explicit));
  }

  private static void continueFromWorker(
    Activity activity, String requestId, boolean explicit
  ) {
    // Checked again because the activity may have lost focus while the task waited in the IO
    // queue.
    if (!visibleNow(activity)) return;
    Context context = activity.getApplicationContext();
    try {
      synchronized (LOCK) {
        JSONObject state = reconcileLocked(context, read(context));
        requireRequest(state, requestId); String stage = state.optString("stage");
        if (!("ready".equals(stage) || "permission".equals(stage) || "confirmation".equals(stage)))
          return;
        // While other work runs, the stage stays continuable and only the message and errorCode
        // change, so the user can retry later.
        if (busy()) {
          state.put("message", "La actualización está lista. Esperá a que termine la tarea en curso.")
            .put("errorCode", "work_busy");
          save(context, state); return;
        }
        if (!canInstall(context)) {
          boolean previous = state.optBoolean("permissionRequested");
          state.put("status", "action_required").put("stage", "permission")
            .put("message", "Android necesita autorizar a PelbeFen para instalar esta actualización.");
          // Settings opens on the first automatic pass or when the user asks explicitly; later
          // automatic passes only save the permission stage.
          if (!previous || explicit) {
            state.put("permissionRequested", true); save(context, state);
            launchWhenVisible(activity, requestId, "permission", new Intent(
              Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:ar.com.pelbefen.app")
            ));
          } else save(context, state);
          return;
        }
        if ("confirmation".equals(stage) && requestId.equals(pendingRequest)
          && pendingConfirmation != null) {
          // When the permit is taken but other work is running, releasePermit gives it back; when
          // it could not be taken, releasePermit is a no-op unless this request already owns the
          // permit.
          if (!acquirePermit(requestId) || busyWithoutPermit()) {
            releasePermit(requestId);
            state.put("message", "Esperá a que termine la tarea en curso para confirmar la instalación.")
              .put("errorCode", "work_busy");
            save(context, state); return;
          }
          // The intent is taken out of memory before launch, so it is launched at most once.
          Intent confirm = pendingConfirmation; pendingConfirmation = null;
          state.put("status", "active").put("stage", "installing")
            .put("message", "Confirmá la instalación si Android lo solicita.");
          save(context, state); launchWhenVisible(activity, requestId, "installing", confirm);
          // Captures the session and the exact permit, so the timer acts only if that permit is
          // still current 60 seconds later.
          int sessionId = state.optInt("sessionId", -1); ScanWorkerProcessMutex.Permit permit = installPermit;
          MAIN.postDelayed(() -> IO.execute(() -> expireInstall(context, requestId, sessionId, permit)), 60_000);
          return;
        }
        // A confirmation stage with no stored intent, for example after a restart, moves on only
        // on an explicit request: the old session is abandoned and the APK is staged again.
        if ("confirmation".equals(stage)) {
          if (!explicit) return; abandon(context, state.optInt("sessionId", -1));
          state.put("sessionId", -1);
        }
        // Marked as queued before the stage is saved, so reconcileLocked sees an owner for
        // preparing_install.
        queuedInstallRequest = requestId;
        state.put("status", "active").put("stage", "preparing_install")
          .put("errorCode", "").put("message", "Preparando la instalación…");
        save(context, state);
      }
      // Queued after LOCK is released; on the single IO thread it runs after this task returns. A
      // stale request id lands in the catch, where fail ignores it.
      IO.execute(() -> stageAndCommit(context, requestId));
    } catch (Exception error) { fail(context, requestId, "install_unavailable"); }
  }

  /**
   * Launches on the main thread only if, at that moment, the activity is still visible and the
   * record still has this request in expectedStage; otherwise the permit taken for the launch is
   * released.
   */
  private static void launchWhenVisible(
    Activity activity, String requestId, String expectedStage, Intent intent
  ) {
    Context context = activity.getApplicationContext();
    MAIN.post(() -> {
      JSONObject state = read(context);
      if (!visibleNow(activity) || !requestId.equals(state.optString("requestId"))
        || !expectedStage.equals(state.optString("stage"))) {
        // The release runs on IO, so the main thread never waits for LOCK.
        IO.execute(() -> releasePermit(requestId)); return;
      }
      try { activity.startActivity(intent); }
      catch (RuntimeException error) {
        IO.execute(() -> fail(context, requestId, "install_unavailable"));
      }
    });
  }

  // Re-verifies the downloaded APK, streams it into a PackageInstaller session and commits it.
  private static void stageAndCommit(Context context, String requestId) {
    // Starts at -1 so the abandon in the catch is a no-op when no session was created.
    int sessionId = -1; PackageInstaller.Session session = null;
    try {
      JSONObject state; AppUpdatePolicy.Release release;
      synchronized (LOCK) {
        state = read(context); requireRequest(state, requestId);
        // Stops quietly if a cancel, failure or reconcile changed the stage after this task was
        // queued.
        if (!"preparing_install".equals(state.optString("stage"))) return;
        // Checked before acquiring, so the mutex checks in busy() still reflect only other
        // holders; a busy state returns the record to ready with work_busy.
        if (busy() || !acquirePermit(requestId)) { ready(context, requestId, "work_busy"); return; }
      }
      release = AppUpdatePolicy.release(state.getJSONObject("release"));
      // A version that is already installed at or above the release code completes the request
      // without installing.
      if (installedCode(context) >= release.versionCode) {
        synchronized (LOCK) {
          if ("preparing_install".equals(read(context).optString("stage"))) complete(context, requestId);
        }
        return;
      }
      // Checks the file on disk again right before staging, so the bytes streamed are the bytes
      // just checked; any SecurityException here ends as verification_failed.
      verifyArtifact(context, artifact(context, requestId, false), release);
      // No focused activity, new competing work or revoked permission sends the record back to
      // ready with foreground_required, which also releases the permit.
      if (!visibleNow(visibleActivity.get()) || busyWithoutPermit() || !canInstall(context)) {
        synchronized (LOCK) {
          if ("preparing_install".equals(read(context).optString("stage")))
            ready(context, requestId, "foreground_required");
        }
        return;
      }
      PackageInstaller installer = context.getPackageManager().getPackageInstaller();
      PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
        PackageInstaller.SessionParams.MODE_FULL_INSTALL
      );
      params.setAppPackageName("ar.com.pelbefen.app");
      params.setAppLabel("PelbeFen"); params.setSize(release.bytes);
      PackageInfo archive = archive(context, artifact(context, requestId, false));
      // From API 31 the session asks to skip the user prompt only when
      // AppUpdatePolicy.silentEligible accepts the device SDK and the APK's target SDK; otherwise
      // the prompt comes back as STATUS_PENDING_USER_ACTION.
      if (Build.VERSION.SDK_INT >= 31) params.setRequireUserAction(
        AppUpdatePolicy.silentEligible(
          Build.VERSION.SDK_INT, archive.applicationInfo.targetSdkVersion, true
        ) ? PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED
          : PackageInstaller.SessionParams.USER_ACTION_REQUIRED
      );
      sessionId = installer.createSession(params);
      // A fresh token goes into the result URI, and installResult only accepts broadcasts whose
      // token and session id match the saved record.
      String token = UUID.randomUUID().toString();
      synchronized (LOCK) {
        state = read(context); requireRequest(state, requestId);
        // If the stage changed while the session was being created, the InterruptedException sends
        // it to the catch, which abandons the new session.
        if (!"preparing_install".equals(state.optString("stage")))
          throw new InterruptedException();
        state.put("sessionId", sessionId).put("callbackToken", token); save(context, state);
      }
      session = installer.openSession(sessionId);
      try (
        InputStream source = new java.io.FileInputStream(artifact(context, requestId, false));
        OutputStream target = session.openWrite("base.apk", 0, release.bytes)
      ) {
        // Copies in 64 KiB chunks and checks installCurrent before each one, so a cancel, failure
        // or lost permit stops the copy mid-stream; staging progress is a fraction, for example 3
        // MiB of 12 MiB gives 0.25.
        byte[] buffer = new byte[65536]; long total = 0; int count;
        while ((count = source.read(buffer)) != -1) {
          if (!installCurrent(context, requestId, sessionId)) throw new InterruptedException();
          target.write(buffer, 0, count); total += count;
          session.setStagingProgress((float) total / release.bytes);
        }
        // Flushes the written APK to storage before the stream is closed and the session
        // committed.
        session.fsync(target);
      }
      synchronized (LOCK) {
        state = read(context); requireRequest(state, requestId);
        if (!installCurrent(context, requestId, sessionId)) throw new InterruptedException();
        // Other work that started during the copy wins: the session is thrown away and the update
        // returns to ready.
        if (busyWithoutPermit()) {
          abandon(context, sessionId); state.put("sessionId", -1); save(context, state);
          ready(context, requestId, "work_busy"); return;
        }
        state.put("status", "active").put("stage", "installing")
          .put("message", "Android está instalando la actualización…");
        save(context, state); notifyProgress(context, state, false);
        // Committed under LOCK right after installing is saved, so the result cannot arrive before
        // the stage that installResult checks. The session id is the request code, keeping each
        // PendingIntent distinct, and FLAG_MUTABLE on API 31+ lets the installer add its status
        // extras.
        session.commit(PendingIntent.getBroadcast(context, sessionId, new Intent(
          context, AppUpdateInstallReceiver.class
        ).setAction(RESULT_ACTION).setData(
          Uri.parse("pelbefen-update://result/" + token)
        ), PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31
          ? PendingIntent.FLAG_MUTABLE : 0)).getIntentSender());
      }
      // Closed here and set to null so finally does not close it twice.
      session.close(); session = null;
      int committedSession = sessionId;
      // The permit stays held through installing and is released by the result, by expireInstall
      // after 60 seconds, or by the 75-second timer from acquirePermit.
      ScanWorkerProcessMutex.Permit permit = installPermit;
      MAIN.postDelayed(() -> IO.execute(
        () -> expireInstall(context, requestId, committedSession, permit)
      ), 60_000);
    } catch (Exception error) {
      // Stale-state interruptions map to work_busy; every other error, I/O included, maps to
      // verification_failed. fail ignores a request that is already terminal.
      abandon(context, sessionId);
      fail(context, requestId, error instanceof InterruptedException
        ? "work_busy" : "verification_failed");
    } finally {
      // Clears the queue marker in every case, and keeps the permit only when this request really
      // reached installing.
      try { if (session != null) session.close(); } catch (Exception ignored) {}
      synchronized (LOCK) {
        if (requestId.equals(queuedInstallRequest)) queuedInstallRequest = "";
        JSONObject current = read(context);
        if (!requestId.equals(current.optString("requestId"))
          || !"installing".equals(current.optString("stage")))
          releasePermit(requestId);
      }
    }
  }

  /**
   * Takes no lock itself; it reads the record fresh and is called both inside and outside LOCK.
   */
  private static boolean installCurrent(Context context, String requestId, int sessionId) {
    JSONObject state = read(context);
    return requestId.equals(state.optString("requestId"))
      && state.optInt("sessionId", -1) == sessionId
      && "preparing_install".equals(state.optString("stage"))
      && ScanWorkerProcessMutex.ownedBy(installPermit);
  }

  /**
   * Leaves out the mutex checks, and is the version used where this class may already hold the
   * install permit itself.
   */
  private static boolean busyWithoutPermit() {
    return ManualScanManager.START_GATE.isReserved() || ManualScanWorker.isRunActive()
      || AutoScanWorker.isRunActive() || DocumentExportJobs.hasActivePreparation()
      || DocumentExportReceiptStore.hasActiveClaims();
  }
  private static boolean busy() {
    return busyWithoutPermit() || ScanWorkerProcessMutex.isHeld()
      || ScanWorkerProcessMutex.readersBlocked();
  }

  // The permit is released automatically if it is still held after 75 seconds.
  private static boolean acquirePermit(String requestId) {
    // The timer below compares permits by identity, so an older timer cannot release a newer
    // permit.
    ScanWorkerProcessMutex.Permit permit = ScanWorkerProcessMutex.newPermit();
    if (!ScanWorkerProcessMutex.tryAcquire(permit)) return false;
    installPermit = permit; permitRequest = requestId;
    MAIN.postDelayed(() -> { synchronized (LOCK) {
      if (installPermit == permit) releasePermit(requestId);
    } }, 75_000);
    return true;
  }
  /**
   * Fields are cleared before ScanWorkerProcessMutex.finish, so no other path sees a permit that
   * is already being released.
   */
  private static void releasePermit(String requestId) {
    synchronized (LOCK) {
      if (!requestId.equals(permitRequest)) return;
      ScanWorkerProcessMutex.Permit permit = installPermit;
      installPermit = null; permitRequest = ""; ScanWorkerProcessMutex.finish(permit);
    }
  }

  /**
   * Broadcasts with the wrong action, scheme or host, or whose token or session do not match
   * through AppUpdatePolicy.callbackMatches, are silently ignored; a missing session extra
   * defaults to -2, so it never equals the -1 "no session" value.
   */
  static void installResult(Context context, Intent result) {
    String requestId = ""; try {
      synchronized (LOCK) {
        JSONObject state = read(context); requestId = state.optString("requestId");
        if (!RESULT_ACTION.equals(result.getAction()) || result.getData() == null
          || !"pelbefen-update".equals(result.getData().getScheme())
          || !"result".equals(result.getData().getHost())
          || !AppUpdatePolicy.callbackMatches(
            state, result.getData().getLastPathSegment(),
            result.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -2)
          )) return;
        int status = result.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        // Success completes only once the installed code has reached the stored code; a missing
        // versionCode reads as Integer.MAX_VALUE and so never counts as reached.
        if (status == PackageInstaller.STATUS_SUCCESS) {
          if (installedCode(context) >= state.optInt("versionCode", Integer.MAX_VALUE))
            complete(context, requestId);
          return;
        }
        // The confirmation intent is kept in memory and the permit released, so other work is not
        // blocked while the user decides; autoContinue then launches the intent if an activity is
        // on screen.
        if (status == PackageInstaller.STATUS_PENDING_USER_ACTION) {
          // API 33 and later use the typed getParcelableExtra overload.
          Intent confirm = Build.VERSION.SDK_INT >= 33
            ? result.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class)
            : result.getParcelableExtra(Intent.EXTRA_INTENT);
          if (confirm == null) { fail(context, requestId, "confirmation_unavailable"); return; }
          pendingConfirmation = confirm; pendingRequest = requestId;
          state.put("status", "action_required").put("stage", "confirmation")
            .put("message", "Android solicita confirmar la instalación.");
          save(context, state); releasePermit(requestId); notifyProgress(context, state, false);
          String id = requestId; MAIN.post(() -> autoContinue(context, id));
          return;
        }
        fail(context, requestId, status == PackageInstaller.STATUS_FAILURE_ABORTED
          ? "install_cancelled" : "install_failed");
      }
    } catch (Exception ignored) { if (!requestId.isEmpty()) fail(context, requestId, "install_failed"); }
  }

  /**
   * Runs 60 seconds after a confirmation launch or a commit, and acts only while the captured
   * permit, its request and the session are all still current and the record is not terminal.
   */
  private static void expireInstall(
    Context context, String requestId, int sessionId,
    ScanWorkerProcessMutex.Permit expected
  ) {
    synchronized (LOCK) {
      if (expected == null || expected != installPermit
        || !requestId.equals(permitRequest)) return;
      JSONObject state = read(context);
      if (!requestId.equals(state.optString("requestId"))
        || sessionId != state.optInt("sessionId", -1)
        || AppUpdatePolicy.terminal(state.optString("status"))) return;
      try {
        // A version that has reached the target completes; an unanswered confirmation is abandoned
        // and goes back to ready with confirmation_expired; any other stage is left as is. The
        // permit is released in all three cases.
        if (installedCode(context) >= state.optInt("versionCode", Integer.MAX_VALUE))
          complete(context, requestId);
        else if ("confirmation".equals(state.optString("stage"))) {
          abandon(context, sessionId); clearPending(requestId);
          state.put("sessionId", -1); ready(context, requestId, "confirmation_expired");
        }
      } catch (Exception ignored) {
      } finally { releasePermit(requestId); }
    }
  }

  /**
   * A superseded or already terminal request is ignored, so a late error cannot overwrite
   * completed or cancelled.
   */
  static void fail(Context context, String requestId, String code) {
    synchronized (LOCK) {
      JSONObject state = read(context);
      if (!requestId.equals(state.optString("requestId"))
        || AppUpdatePolicy.terminal(state.optString("status"))) return;
      try {
        state.put("status", "failed").put("stage", "error").put("attempt", "")
          .put("errorCode", code).put("message", messageFor(code)); save(context, state);
      } catch (Exception ignored) {}
      clearPending(requestId); releasePermit(requestId);
      clearArtifact(context, requestId); if (requestId.equals(queuedInstallRequest)) queuedInstallRequest = "";
      abandon(context, state.optInt("sessionId", -1)); notifyProgress(context, state, false);
    }
  }

  /**
   * Fails only when the attempt is still current, so a superseded run cannot fail its replacement.
   */
  static void failAttempt(Context context, String requestId, String attempt, String code) {
    synchronized (LOCK) {
      if (AppUpdatePolicy.attemptMatches(read(context), requestId, attempt))
        fail(context, requestId, code);
    }
  }

  /**
   * Any code not listed, such as schedule_failed, interrupted or install_failed, gets the generic
   * retry message.
   */
  private static String messageFor(String code) {
    if ("install_cancelled".equals(code))
      return "La instalación fue cancelada en Android. Podés volver a intentarlo.";
    if ("network_unavailable".equals(code))
      return "No pude completar la descarga. Revisá la conexión y volvé a intentar.";
    if ("verification_failed".equals(code))
      return "La actualización no pasó la verificación. No se instaló ningún archivo.";
    if ("no_update".equals(code)) return "Ya tenés instalada la versión publicada.";
    return "No pude completar la actualización. Podés volver a intentarlo.";
  }

  /**
   * Not synchronized; callers hold LOCK. It throws on a stale request, and it releases the permit
   * and clears the queue marker so the user can continue later.
   */
  private static void ready(Context context, String requestId, String code) throws Exception {
    JSONObject state = read(context); requireRequest(state, requestId);
    state.put("status", "ready").put("stage", "ready").put("errorCode", code)
      .put("message", "work_busy".equals(code)
        ? "Actualización lista. Esperá a que termine la tarea en curso."
        : "Actualización lista. Podés continuar la instalación.");
    save(context, state); releasePermit(requestId);
    if (requestId.equals(queuedInstallRequest)) queuedInstallRequest = "";
  }

  /**
   * Callers hold LOCK; it clears every per-request resource and replaces both notifications with a
   * completion notice.
   */
  private static void complete(Context context, String requestId) throws Exception {
    JSONObject state = read(context); requireRequest(state, requestId);
    state.put("status", "completed").put("stage", "completed")
      .put("message", "PelbeFen se actualizó correctamente.").put("attempt", "").put("errorCode", "");
    save(context, state); releasePermit(requestId); clearPending(requestId);
    clearArtifact(context, requestId); cancelNotification(context);
    if (requestId.equals(queuedInstallRequest)) queuedInstallRequest = "";
    notifyProgress(context, state, false);
  }

  /**
   * Caller holds LOCK. The install check comes first: with a stored versionCode of 42 and 42
   * installed, any non-terminal stage becomes completed. A versionCode of 0, before a release is
   * known, skips it.
   */
  private static JSONObject reconcileLocked(Context context, JSONObject state) throws Exception {
    String requestId = state.optString("requestId"); int version = state.optInt("versionCode", 0);
    if (version > 0 && !AppUpdatePolicy.terminal(state.optString("status", "idle"))
      && installedCode(context) >= version) { complete(context, requestId); return read(context); }
    if (AppUpdatePolicy.orphanedPreparation(
      state.optString("stage"), requestId, queuedInstallRequest, permitRequest
    )) {
      // A preparation with no in-memory owner has its session abandoned and goes back to ready
      // with interrupted.
      abandon(context, state.optInt("sessionId", -1));
      state.put("sessionId", -1); ready(context, requestId, "interrupted");
      return read(context);
    }
    if (("checking".equals(state.optString("stage")) || "downloading".equals(state.optString("stage"))
      || "verifying".equals(state.optString("stage")))) {
      String id = state.optString("workId"); if (!id.isEmpty()) try {
        // Waits up to 1.5 seconds for the job's info. A finished job while the record is still in
        // a download stage, or no job at all more than 30 seconds after createdAt, means the run
        // died; lookup errors or timeouts leave the state unchanged.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfoById(UUID.fromString(id)).get(1500, TimeUnit.MILLISECONDS);
        if ((work != null && work.getState().isFinished())
          || (work == null && System.currentTimeMillis() - state.optLong("createdAt", 0) > 30_000)) {
          fail(context, requestId, "interrupted"); return read(context);
        }
      } catch (Exception ignored) {}
    }
    if ("installing".equals(state.optString("stage"))) {
      // A session that no longer exists means the install failed; an inactive session with no
      // permit for this request goes back to confirmation so the user can continue it.
      PackageInstaller.SessionInfo info = context.getPackageManager().getPackageInstaller().getSessionInfo(state.optInt("sessionId", -1));
      if (info == null) { fail(context, requestId, "install_failed"); return read(context); }
      if (!info.isActive() && !requestId.equals(permitRequest)) {
        state.put("status", "action_required").put("stage", "confirmation")
          .put("message", "La instalación está pendiente. Podés continuar desde PelbeFen.");
        save(context, state);
      }
    }
    // After the installing branch the changed object is returned directly, since save has already
    // set its new revision in place.
    return state;
  }

  private static void clearPending(String requestId) {
    if (requestId.equals(pendingRequest)) { pendingRequest = ""; pendingConfirmation = null; }
  }

  private static boolean canInstall(Context context) {
    // Before API 26 there is no per-app permission to install unknown apps, so it is treated as
    // granted.
    return Build.VERSION.SDK_INT < 26 || context.getPackageManager().canRequestPackageInstalls();
  }

  /**
   * The id must pass AppUpdatePolicy.requestId, which keeps the file name under the no-backup
   * app-updates directory; the directory is created on demand.
   */
  static File artifact(Context context, String requestId, boolean partial) throws Exception {
    if (AppUpdatePolicy.requestId(requestId).isEmpty())
      throw new IllegalArgumentException("request_invalid");
    File dir = new File(context.getNoBackupFilesDir(), "app-updates");
    if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("storage_unavailable");
    return new File(dir, requestId + (partial ? ".apk.part" : ".apk"));
  }

  /**
   * Each attempt downloads into its own "<request>-<attempt>.apk.part" file, so a stale run cannot
   * write into the current run's file.
   */
  static File partialArtifact(Context context, String requestId, String attempt) throws Exception {
    if (AppUpdatePolicy.requestId(attempt).isEmpty())
      throw new IllegalArgumentException("attempt_invalid");
    File file = artifact(context, requestId, false);
    return new File(file.getParentFile(), requestId + "-" + attempt + ".apk.part");
  }

  /**
   * Only the current attempt, and only its own partial path, can become the final APK; an existing
   * final file is deleted first because renameTo may not overwrite it.
   */
  static void adoptArtifact(Context context, String requestId, String attempt, File source) throws Exception {
    synchronized (LOCK) {
      requireAttempt(context, requestId, attempt);
      if (!source.equals(partialArtifact(context, requestId, attempt)))
        throw new SecurityException("artifact_invalid");
      File target = artifact(context, requestId, false);
      if (target.exists() && !target.delete()) throw new IOException("storage_unavailable");
      if (!source.renameTo(target)) throw new IOException("storage_unavailable");
    }
  }

  /**
   * Removes the final APK, the "<id>.apk.part" file and any per-attempt partial whose suffix has
   * 36 hex-or-dash characters; Pattern.quote makes the id match literally, and errors are ignored.
   */
  private static void clearArtifact(Context context, String requestId) {
    if (AppUpdatePolicy.requestId(requestId).isEmpty()) return; try {
      File artifact = artifact(context, requestId, false);
      File[] files = artifact.getParentFile().listFiles((dir, name) -> name.equals(artifact.getName())
        || name.equals(requestId + ".apk.part")
        || name.matches(Pattern.quote(requestId) + "-[a-f0-9-]{36}\\.apk\\.part"));
      if (files != null) for (File file : files) if (file.isFile()) file.delete();
    } catch (Exception ignored) {}
  }

  static void verifyArtifact(
    Context context, File file, AppUpdatePolicy.Release release
  ) throws Exception {
    // The cheap size check runs before hashing the whole file.
    if (!file.isFile() || file.length() != release.bytes)
      throw new SecurityException("apk_size_invalid");
    MessageDigest digest = MessageDigest.getInstance("SHA-256");
    try (InputStream input = new java.io.FileInputStream(file)) {
      byte[] buffer = new byte[65536]; int count;
      while ((count = input.read(buffer)) != -1) digest.update(buffer, 0, count);
    }
    // The SHA-256 of the file is compared as hex with the release hash, then the parsed APK's
    // identity and its signer digest are checked against the release and the installed app.
    String actualHash = AppUpdatePolicy.hex(digest.digest());
    if (!release.sha256.equals(actualHash)) throw new SecurityException("apk_hash_invalid");
    PackageInfo archive = archive(context, file); PackageInfo installed = installed(context);
    if (!AppUpdatePolicy.artifactMatches(
      release, archive.packageName, code(archive), archive.versionName,
      archive.applicationInfo.minSdkVersion, certificate(archive), certificate(installed),
      file.length(), actualHash
    ) || archive.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
      || code(archive) <= code(installed)) throw new SecurityException("apk_identity_invalid");
  }

  /**
   * Parses the APK without installing it; a null result or missing application info counts as
   * invalid.
   */
  private static PackageInfo archive(Context context, File file) throws Exception {
    PackageInfo info = context.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), signingFlags());
    if (info == null || info.applicationInfo == null)
      throw new SecurityException("apk_invalid");
    return info;
  }

  static long installedCode(Context context) throws Exception {
    return code(installed(context));
  }

  private static PackageInfo installed(Context context) throws Exception {
    return context.getPackageManager().getPackageInfo("ar.com.pelbefen.app", signingFlags());
  }

  /**
   * API 28+ uses signing certificates; older releases use the older signatures flag that
   * certificate() falls back to.
   */
  private static int signingFlags() {
    return Build.VERSION.SDK_INT >= 28
      ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
  }

  /**
   * API 28+ reads the full long version code; older releases read the int field.
   */
  private static long code(PackageInfo info) {
    return Build.VERSION.SDK_INT >= 28 ? info.getLongVersionCode() : info.versionCode;
  }

  /**
   * Exactly one signer is required; the result is the SHA-256 hex of that certificate's encoded
   * bytes.
   */
  private static String certificate(PackageInfo info) throws Exception {
    Signature[] signatures = Build.VERSION.SDK_INT >= 28 && info.signingInfo != null
      ? info.signingInfo.getApkContentsSigners() : info.signatures;
    if (signatures == null || signatures.length != 1) throw new SecurityException("apk_signers_invalid");
    return AppUpdatePolicy.hex(MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray()));
  }

  /**
   * Negative ids mean no session; errors are ignored so already finished sessions can be passed
   * safely.
   */
  private static void abandon(Context context, int sessionId) {
    if (sessionId >= 0) try { context.getPackageManager().getPackageInstaller().abandonSession(sessionId); }
    catch (Exception ignored) {}
  }

  /**
   * Throws InterruptedException, which stageAndCommit's catch maps to work_busy.
   */
  private static void requireRequest(JSONObject state, String requestId) throws InterruptedException {
    if (AppUpdatePolicy.requestId(requestId).isEmpty()
      || !requestId.equals(state.optString("requestId"))) throw new InterruptedException("stale_update");
  }

  private static void requireAttempt(Context context, String requestId, String attempt)
    throws InterruptedException {
    if (!current(context, requestId, attempt)) throw new InterruptedException("stale_update_attempt");
  }

  /**
   * One unique work name per request, so KEEP never queues a duplicate job and cancel can find it.
   */
  static String workName(String requestId) { return "pelbefen-app-update-" + requestId; }
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
  }
  /**
   * A missing or unparseable record reads as an empty object, which the callers treat as idle with
   * no request id.
   */
  private static JSONObject read(Context context) {
    try { return new JSONObject(prefs(context).getString(STATE, "{}")); }
    catch (Exception error) { return new JSONObject(); }
  }
  /**
   * The revision is the higher of the stored and the in-memory value plus one, so it rises even
   * when the caller's copy is older: stored 8 with an in-memory 5 gives 9. commit() is
   * synchronous, and its failure is thrown.
   */
  private static void save(Context context, JSONObject state) throws Exception {
    long revision = Math.max(read(context).optLong("revision", 0), state.optLong("revision", 0)) + 1;
    state.put("revision", revision);
    if (!prefs(context).edit().putString(STATE, state.toString()).commit())
      throw new IOException("state_unavailable");
    // The snapshot is taken before posting, so listeners get this save's values even if the caller
    // changes the object afterwards.
    JSONObject snapshot = publicState(state);
    MAIN.post(() -> { for (Listener listener : LISTENERS) listener.changed(snapshot); });
  }

  /**
   * Builds a new object from a fixed set of fields, so internal ones such as attempt, release,
   * callbackToken, sessionId and workId are left out; percent is null outside downloading.
   */
  private static JSONObject publicState(JSONObject internal) throws Exception {
    String stage = internal.optString("stage", "idle"); String status = internal.optString("status", "idle");
    long received = internal.optLong("receivedBytes", 0), total = internal.optLong("totalBytes", 0);
    return new JSONObject()
      .put("requestId", internal.optString("requestId", ""))
      .put("status", status)
      .put("stage", stage)
      .put("revision", internal.optLong("revision", 0))
      .put("version", internal.optString("version", "")).put("versionCode", internal.optInt("versionCode", 0))
      .put("receivedBytes", received).put("totalBytes", total)
      .put("percent", "downloading".equals(stage)
        ? AppUpdatePolicy.percent(received, total) : JSONObject.NULL)
      .put("message", internal.optString("message", "")).put("errorCode", internal.optString("errorCode", ""))
      .put("canCancel", AppUpdatePolicy.cancelable(stage))
      .put("canContinue", "ready".equals(stage) || "permission".equals(stage)
        || "confirmation".equals(stage));
  }

  static Notification notification(
    Context context, JSONObject state, boolean active
  ) {
    // The channel is created on every call; creating an existing channel id again does not replace
    // it, and it is low importance with no sound.
    NotificationManager manager = context.getSystemService(NotificationManager.class);
    if (Build.VERSION.SDK_INT >= 26 && manager != null) {
      NotificationChannel channel = new NotificationChannel(
        CHANNEL, "Actualizaciones de PelbeFen", NotificationManager.IMPORTANCE_LOW
      );
      channel.setSound(null, null); manager.createNotificationChannel(channel);
    }
    // Tapping reopens MainActivity, reusing the existing top instance instead of stacking a new
    // one.
    PendingIntent open = PendingIntent.getActivity(context, NOTIFICATION_ID,
      new Intent(context, MainActivity.class).addFlags(
        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
      PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
      .setSmallIcon(android.R.drawable.stat_sys_download)
      .setContentTitle("completed".equals(state.optString("status"))
        ? "PelbeFen actualizado" : "Actualizando PelbeFen")
      .setContentText(state.optString("message", "Preparando actualización…"))
      .setOnlyAlertOnce(true).setOngoing(active).setContentIntent(open)
      .setAutoCancel(!active).setCategory(NotificationCompat.CATEGORY_PROGRESS);
    // A determinate bar while downloading, an indeterminate one for other active stages, and none
    // once the update is no longer active.
    if ("downloading".equals(state.optString("stage"))) builder.setProgress(100,
      AppUpdatePolicy.percent(state.optLong("receivedBytes"), state.optLong("totalBytes")), false);
    else if (active) builder.setProgress(0, 0, true);
    // The cancel button sends the request id in its data URI, so the receiver can target that
    // request.
    if (AppUpdatePolicy.cancelable(state.optString("stage"))) builder.addAction(
      android.R.drawable.ic_menu_close_clear_cancel, "Cancelar",
      PendingIntent.getBroadcast(context, NOTIFICATION_ID, new Intent(
        context, AppUpdateInstallReceiver.class
      ).setAction(CANCEL_ACTION).setData(Uri.parse(
        "pelbefen-update://cancel/" + state.optString("requestId"))),
        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    return builder.build();
  }
  private static void notifyProgress(Context context, JSONObject state, boolean active) {
    try { NotificationManager manager = context.getSystemService(NotificationManager.class);
      // Active states replace the ongoing notification and the rest use the second id; any
      // exception is ignored so a notification problem never breaks a state change.
      if (manager != null) manager.notify(active ? NOTIFICATION_ID : READY_NOTIFICATION_ID, notification(context, state, active)); }
    catch (Exception ignored) {}
  }
  private static void cancelNotification(Context context) {
    try { NotificationManager manager = context.getSystemService(NotificationManager.class);
      if (manager != null) { manager.cancel(NOTIFICATION_ID); manager.cancel(READY_NOTIFICATION_ID); } }
    catch (Exception ignored) {}
  }
}
