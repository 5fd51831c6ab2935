/*
 * Drives a per-session auto-startup handshake with the scan coordination server. It keeps one JSON
 * record in shared preferences holding owner, epoch, credential fingerprint, a request id, a phase
 * and a list of older request ids to retire. foreground and background track app visibility and,
 * on a single-thread queue, create or reuse a record through prepare or push it toward abandon,
 * while phase serves explicit begin, ready and abandon requests. drain sends the stored phase to
 * the server and records the answer; enqueue schedules AutoStartupWorker when work is left or a
 * grace period must run out.
 */
package ar.com.pelbefen.app;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import java.io.IOException;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;

final class AutoStartupManager {
    private static final String PREFS = "pelbefen_auto_startup_v1";
    private static final String WORK = "pelbefen-auto-startup-v1";
    /**
     * Guards each read-modify-write of the stored record, so prepare, mutate and clear never
     * interleave their writes.
     */
    private static final Object LOCK = new Object();
    /**
     * Held for the whole of drain, so at most one drain loop talks to the server at a time.
     */
    private static final Object TRANSPORT = new Object();
    /**
     * Guards foreground, visibilityRevision and foregroundRevision as a group. foregroundRevision
     * is read and written only under this lock.
     */
    private static final Object VISIBILITY_LOCK = new Object();
    /**
     * Visibility work runs here, off the caller's thread. The pool has at most one daemon thread,
     * lets it end after 10 idle seconds, and holds at most one waiting task. The second argument
     * only logs a warning.
     */
    private static final CoalescingSerialTaskQueue FOREGROUND_WORK =
            new CoalescingSerialTaskQueue(new ThreadPoolExecutor(0, 1, 10L, TimeUnit.SECONDS,
                    new ArrayBlockingQueue<>(1), runnable -> {
                        Thread thread = new Thread(runnable, "pelbefen-auto-startup-foreground");
                        thread.setDaemon(true);
                        return thread;
                    }), unused -> Log.w("PelbeFenStartup", "auto_startup_foreground_deferred"));
    private static volatile boolean foreground;
    /**
     * Bumped on every move to foreground and on every background call. A queued abandon uses it to
     * tell whether visibility changed after it was submitted.
     */
    private static volatile long visibilityRevision;
    /**
     * The preparationRevision seen when the app last came to foreground. If preparationRevision
     * now differs from it, a record was already prepared or adopted during this foreground
     * stretch.
     */
    private static long foregroundRevision;
    /**
     * Bumped each time prepare writes a new record or reuses an existing one.
     */
    private static volatile long preparationRevision;

    private AutoStartupManager() {}

    static void foreground(Context context) {
        final long revision;
        synchronized (VISIBILITY_LOCK) {
            // Only the background-to-foreground transition takes the snapshot, so repeated calls
            // while visible keep the first one. Once a preparation has happened since then, the
            // method returns without queuing another.
            if (!foreground) {
                foregroundRevision = preparationRevision;
                visibilityRevision += 1L;
                foreground = true;
            }
            revision = foregroundRevision;
            if (revision != preparationRevision) return;
        }
        Context app = context.getApplicationContext();
        FOREGROUND_WORK.submit(() -> {
            // Checked again on the worker thread. Going to background, or another preparation
            // between submit and run, skips the prepare.
            if (foreground && preparationRevision == revision) {
                prepare(app, false, revision, "");
            }
        });
    }

    static void background(Context context) {
        // The revision is taken before submitting, so any later foreground or background call
        // turns this queued abandon into a no-op.
        long revision = markBackground();
        Context app = context.getApplicationContext();
        FOREGROUND_WORK.submit(() -> abandonIfBackground(app, revision));
    }

    private static long markBackground() {
        synchronized (VISIBILITY_LOCK) {
            foreground = false;
            return ++visibilityRevision;
        }
    }

    private static void abandonIfBackground(Context app, long revision) {
        if (foreground || visibilityRevision != revision) return;
        JSONObject state;
        synchronized (LOCK) {
            state = read(app);
        }
        // Only a record still in begin or ready is pushed toward abandon; later phases are left
        // alone.
        if (!("begin".equals(state.optString("phase"))
            || "ready".equals(state.optString("phase")))) return;
        // The preflight repeats the visibility check under LOCK just before the write, so a return
        // to foreground after the read above cancels the abandon. The worker is queued only if the
        // write happened.
        if (mutate(app, state, () -> !foreground && visibilityRevision == revision,
            value -> value.put("phase", AutoStartupPolicy.requestedPhase(
                value.optString("phase"), "abandon", false)))) {
            enqueue(app, 0L);
        }
    }

    static JSONObject prepare(Context context, boolean reconnect) {
        return prepare(context, reconnect, -1L, "");
    }

    private static JSONObject prepare(Context context, boolean reconnect,
        long expectedRevision, String expectedOwnerBinding) {
        Context app = context.getApplicationContext();
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(app, false);
        if (!expectedOwnerBinding.isEmpty()
            && (binding == null || !expectedOwnerBinding.equals(binding.ownerKey))) {
            throw new IllegalStateException("scan_owner_mismatch");
        }
        String fingerprint = NativeLicenseGate.credentialFingerprint(app);
        // No record is made without a session binding, a non-empty fingerprint and a visible app.
        // In that case the caller gets an empty object with no request_id.
        if (binding == null || fingerprint.isEmpty() || !foreground) return new JSONObject();
        // A one-slot array lets the callback hand back a value. It stays empty when the callback
        // is not run or returns false.
        JSONObject[] result = new JSONObject[] {new JSONObject()};
        AutoScanManager.runIfSessionBindingCurrent(app, binding.ownerKey, binding.accountEpoch,
            false, () -> {
                // The fingerprint is read again inside the callback, so credentials that changed
                // since the check above stop the write.
                if (!fingerprint.equals(NativeLicenseGate.credentialFingerprint(app)))
                    return false;
                synchronized (LOCK) {
                    if (!foreground) return false;
                    try {
                        JSONObject current = read(app);
                        // A set expectedRevision that no longer matches means a preparation
                        // happened after the snapshot. The foreground path, which has no owner
                        // binding, gives up. An adopting begin takes the existing record if it is
                        // for this binding, and otherwise builds a new one below.
                        if (expectedRevision >= 0L
                            && expectedRevision != preparationRevision) {
                            if (expectedOwnerBinding.isEmpty()) return false;
                            if (AutoStartupPolicy.same(current, binding.ownerKey,
                                binding.accountEpoch, fingerprint)) {
                                result[0] = current;
                                return true;
                            }
                        }
                        // Without reconnect, a record for the same binding that is still in begin
                        // or ready is reused as it stands, keeping its request id.
                        if (!reconnect && AutoStartupPolicy.same(current, binding.ownerKey,
                                binding.accountEpoch, fingerprint)
                            && ("begin".equals(current.optString("phase"))
                            || "ready".equals(current.optString("phase")))) {
                            preparationRevision += 1L;
                            result[0] = current;
                            return true;
                        }
                        // Earlier request ids of the same binding are retired on the server before starting anew.
                        JSONArray retire = new JSONArray();
                        if (AutoStartupPolicy.same(current, binding.ownerKey,
                                binding.accountEpoch, fingerprint)) {
                            // Example: a stored record with retire [A] and request id B that
                            // needsTombstone is replaced by one with a fresh id and retire [A, B].
                            // A record for another binding contributes nothing to retire.
                            JSONArray knownRetire = current.optJSONArray("retire");
                            for (int i = 0; knownRetire != null && i < knownRetire.length(); i++)
                                retire.put(knownRetire.getString(i));
                            if (AutoStartupPolicy.needsTombstone(current))
                                retire.put(current.optString("request_id"));
                        }
                        // The new record starts at begin with begun false, so after any
                        // retirements drain sends begin first.
                        JSONObject next = new JSONObject()
                                .put("owner", binding.ownerKey).put("epoch", binding.accountEpoch)
                                .put("fingerprint", fingerprint)
                                .put("request_id", UUID.randomUUID().toString())
                                .put("phase", "begin").put("retire", retire).put("begun", false);
                        write(app, next);
                        preparationRevision += 1L;
                        result[0] = next;
                        return true;
                    } catch (Exception storageError) {
                        throw new IllegalStateException("auto_startup_storage", storageError);
                    }
                }
            });
        return result[0];
    }

    /**
     * Serves an explicit phase request whose ownerBinding must equal the active owner key. After
     * the local change it tries one drain inline, falls back to the worker when drain stops early
     * or throws, and then returns the public view of the stored record.
     */
    static JSONObject phase(Context context, JSONObject request) throws Exception {
        Context app = context.getApplicationContext();
        String phase = request.optString("phase");
        String expectedBinding = request.optString("ownerBinding");
        if (!expectedBinding.equals(AutoScanManager.activeOwnerKeySnapshot(app)))
            throw new IllegalStateException("scan_owner_mismatch");
        JSONObject current = read(app);
        if ("begin".equals(phase)) {
            boolean adopt = request.optBoolean("adopt", false);
            long adoptionRevision;
            synchronized (VISIBILITY_LOCK) {
                adoptionRevision = foregroundRevision;
            }
            // adopt forces reconnect off and passes the foreground snapshot, so prepare returns a
            // record prepared since the app came to foreground instead of replacing it. Without
            // adopt, no revision is checked.
            current = prepare(app,
                !adopt && request.optBoolean("reconnect", false),
                !adopt ? -1L : adoptionRevision, expectedBinding);
        } else if (!request.optString("request_id").equals(current.optString("request_id"))) {
            throw new IllegalStateException("scan_startup_superseded");
        } else if ("ready".equals(phase)) {
            // While the app is hidden, or once the record has left begin, ready is a no-op that
            // reports the stored state without draining.
            if (!foreground || !"begin".equals(current.optString("phase")))
                return publicValue(current);
            mutate(app, current, value -> value.put("phase",
                AutoStartupPolicy.requestedPhase(value.optString("phase"), "ready", foreground)));
        } else if ("abandon".equals(phase)) {
            // An abandon request counts as going to background and runs the abandon synchronously
            // on this thread.
            abandonIfBackground(app, markBackground());
        } else {
            throw new IllegalArgumentException("scan_startup_phase_invalid");
        }
        // current here is the record read or prepared before the change. If it has no request id,
        // prepare produced nothing, and the result is reported as unsupported.
        if (current.optString("request_id").isEmpty()) return new JSONObject().put("supported", false);
        try {
            if (!drain(app)) enqueue(app, 0L);
        } catch (Exception ignored) {
            enqueue(app, 0L);
        }
        return publicValue(read(app));
    }

    /**
     * Only a record for the current binding can block; AutoStartupPolicy.blocks makes the decision
     * against the boot-relative clock.
     */
    static boolean blocksNewAuto(Context context) {
        JSONObject state = read(context);
        return current(context, state)
                && AutoStartupPolicy.blocks(state, SystemClock.elapsedRealtime());
    }

    /**
     * Resumes a stored record. An open begin or ready is turned toward abandon, a pending abandon
     * is sent again, and a grace period is rescheduled.
     */
    static void restore(Context context) {
        JSONObject state = read(context);
        if (!current(context, state)) return;
        String phase = state.optString("phase");
        if ("begin".equals(phase) || "ready".equals(phase)) {
            mutate(context, state, value -> value.put("phase",
                AutoStartupPolicy.requestedPhase(value.optString("phase"), "abandon", false)));
            enqueue(context, 0L);
            return;
        }
        if ("abandon".equals(phase)) {
            enqueue(context, 0L);
            return;
        }
        if (!"grace".equals(phase)) return;
        long now = SystemClock.elapsedRealtime();
        // A clock below the observed value means the device rebooted during the grace period.
        if (now < state.optLong("observed_elapsed", Long.MAX_VALUE)) {
            mutate(context, state, value -> value.put("phase", "ready").put("begun", true));
            enqueue(context, 0L);
            return;
        }
        // Example: ready_elapsed 50000 and now 20000 give a 30000 ms delay; a deadline already
        // passed gives 0.
        enqueue(context, Math.max(0L, state.optLong("ready_elapsed") - now));
    }

    /**
     * Runs at most eight send-and-record steps, re-reading the record at each one. It returns true
     * when nothing more can be done now (finished, waiting, or no longer current) and false when
     * the step limit is hit. Example: ready, begun false, retire [A] sends abandon for A, then
     * begin, then (if begin is answered without ready_after or abandoned) ready.
     */
    static boolean drain(Context context) throws Exception {
        Context app = context.getApplicationContext();
        synchronized (TRANSPORT) {
            for (int step = 0; step < 8; step++) {
                JSONObject state = read(app);
                if (!current(app, state)) return true;
                String phase = state.optString("phase");
                String requestId = state.optString("request_id");
                if ("grace".equals(phase)) {
                    long remaining = state.optLong("ready_elapsed")
                            - SystemClock.elapsedRealtime();
                    // If grace is not over yet, the worker is rescheduled for the time left. Once
                    // it is over, the record completes and scan coordination is queued.
                    if (remaining > 0L) {
                        enqueue(app, remaining);
                        return true;
                    }
                    mutate(app, state, value -> value.put("phase", "complete"));
                    ScanCoordinationManager.enqueueNow(app);
                    return true;
                }
                // Any other phase, such as complete, abandoned, denied or unsupported, leaves
                // nothing to send.
                if (!"begin".equals(phase) && !"ready".equals(phase) && !"abandon".equals(phase))
                    return true;
                JSONArray retire = state.optJSONArray("retire");
                boolean retiring = retire != null && retire.length() > 0;
                // An abandon with nothing to retire and no tombstone needed finishes locally
                // without any request.
                if (!retiring && "abandon".equals(phase)
                        && !AutoStartupPolicy.needsTombstone(state)) {
                    mutate(app, state, value -> value.put("phase", "abandoned"));
                    return true;
                }
                // Older ids are retired first, one per step, each sent as abandon. Otherwise a
                // record not yet begun sends begin whatever its phase, so a ready that arrives
                // before begin goes out as begin first.
                String sendPhase = retiring || "abandon".equals(phase) ? "abandon"
                        : (state.optBoolean("begun") ? phase : "begin");
                String sendRequestId = retiring ? retire.getString(0) : requestId;
                // A begun record still in begin is waiting for a ready request, so there is
                // nothing to send.
                if ("begin".equals(phase) && state.optBoolean("begun") && !retiring) return true;
                ScanCoordinationClient.Credentials credentials = ScanCoordinationManager.credentials(app);
                if (!current(app, state)) return true;
                if ("begin".equals(sendPhase)) {
                    // attempted is stored before begin goes out, so the record shows a send was
                    // tried even if the call fails. If the record was replaced or turned to
                    // abandon meanwhile, the loop re-reads instead of sending.
                    if (!mutate(app, state, value -> value.put("attempted", true))) continue;
                    JSONObject live = read(app);
                    if (!requestId.equals(live.optString("request_id"))
                            || "abandon".equals(live.optString("phase"))) continue;
                }
                ScanCoordinationClient.Response response = new ScanCoordinationClient(app).execute(
                        credentials, new ScanCoordinationClient.RequestSpec("POST",
                                "/license-api/scan-coordination/auto-startup",
                                new JSONObject().put("phase", sendPhase)
                                        .put("request_id", sendRequestId), false));
                // The binding may have changed during the network call; if so, the answer is
                // dropped.
                if (!current(app, state)) return true;
                if (AutoStartupPolicy.authorityDenied(response.status)) {
                    mutate(app, state, value -> value.put("phase", "denied"));
                    return true;
                }
                // && binds tighter than ||, so any 404, or a 409 with this error, marks the
                // feature unsupported.
                if (response.status == 404 || response.status == 409
                        && "scan_schedule_features_unsupported".equals(
                                response.payload.optString("error"))) {
                    mutate(app, state, value -> value.put("phase", "unsupported"));
                    return true;
                }
                // Failures are thrown rather than recorded, which leaves the record unchanged;
                // phase then queues the worker.
                if (!response.isSuccessful() || !response.payload.optBoolean("auto_startup_v1", false)) {
                    throw new IOException("auto_startup_unavailable");
                }
                JSONObject startup = response.payload.optJSONObject("startup");
                // The server must echo the id that was sent, including a retired one.
                if (startup == null || !sendRequestId.equals(startup.optString("request_id"))) {
                    throw new IOException("auto_startup_mismatch");
                }
                if (retiring) {
                    // Removes every copy of the acknowledged id, then moves on to the next step.
                    mutate(app, state, value -> {
                        JSONArray current = value.optJSONArray("retire");
                        JSONArray pending = new JSONArray();
                        for (int i = 0; current != null && i < current.length(); i++)
                            if (!sendRequestId.equals(current.getString(i)))
                                pending.put(current.getString(i));
                        value.put("retire", pending);
                    });
                    continue;
                }
                boolean abandoned = startup.optBoolean("abandoned", false);
                String readyAfter = AutoStartupPolicy.readyAfter(startup);
                // A ready_after answer starts grace. observed_elapsed and ready_elapsed are
                // boot-relative, which is why restore compares them with the current elapsed
                // clock.
                if (!readyAfter.isEmpty()) {
                    long remaining = AutoStartupPolicy.remaining(
                            startup, response.payload.optString("server_time"));
                    long now = SystemClock.elapsedRealtime();
                    mutate(app, state, value -> value.put("phase", "grace")
                            .put("begun", true)
                            .put("observed_elapsed", now)
                            .put("ready_elapsed", now + remaining));
                    enqueue(app, remaining);
                } else if (abandoned) {
                    mutate(app, state, value -> value.put("phase", "abandoned"));
                } else {
                    mutate(app, state, value -> value.put("begun", true));
                }
                // Settings from any non-retire answer are applied with the record's own owner,
                // epoch and fingerprint.
                JSONObject settings = response.payload.optJSONObject("settings");
                if (settings != null) {
                    AutoScanManager.applyAccountScanSettings(app, settings, state.optString("owner"),
                            state.optLong("epoch"), state.optString("fingerprint"));
                }
                // Grace and abandon end the loop. A plain acknowledgement loops again to send the
                // next phase.
                if (!readyAfter.isEmpty() || abandoned) return true;
            }
            // All eight steps were used and work may remain; callers such as phase queue the
            // worker.
            return false;
        }
    }

    /**
     * Removes the record only for a non-empty, matching owner; a clear for another owner leaves it
     * in place.
     */
    static void clear(Context context, String expectedOwnerKey) {
        synchronized (LOCK) {
            JSONObject state = read(context);
            if (!expectedOwnerKey.isEmpty() && expectedOwnerKey.equals(state.optString("owner"))) {
                context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                        .edit().remove("value").commit();
            }
        }
    }

    private static boolean mutate(Context context, JSONObject state, Mutation mutation) {
        return mutate(context, state, () -> true, mutation);
    }

    /**
     * The binding named by the record's owner and epoch must still hold, the fingerprint must
     * match, and, under LOCK, the preflight and the stored request id must both pass. The mutation
     * then applies to the freshly read copy, not the caller's snapshot, so fields written
     * meanwhile are kept.
     */
    private static boolean mutate(Context context, JSONObject state, BooleanSupplier preflight, Mutation mutation) {
        return AutoScanManager.runIfSessionBindingCurrent(context, state.optString("owner"),
                state.optLong("epoch", -1L), false, () -> {
                    if (!state.optString("fingerprint").equals(
                            NativeLicenseGate.credentialFingerprint(context))) return false;
                    synchronized (LOCK) {
                        if (!preflight.getAsBoolean()) return false;
                        JSONObject current = read(context);
                        if (!state.optString("request_id").equals(current.optString("request_id")))
                            return false;
                        try {
                            mutation.apply(current);
                            write(context, current);
                            return true;
                        } catch (Exception error) {
                            throw new IllegalStateException("auto_startup_storage", error);
                        }
                    }
                });
    }

    /**
     * A record is current only when it matches the active owner, epoch and fingerprint and its own
     * owner and epoch still match the session binding.
     */
    private static boolean current(Context context, JSONObject state) {
        return AutoStartupPolicy.same(state, AutoScanManager.activeOwnerKeySnapshot(context),
                AutoScanManager.activeSessionEpochSnapshot(context),
                NativeLicenseGate.credentialFingerprint(context))
                && AutoScanManager.sessionBindingMatchesSnapshot(context,
                        state.optString("owner"), state.optLong("epoch", -1L), false);
    }

    private interface Mutation {
        void apply(JSONObject state) throws Exception;
    }

    /**
     * A missing or unparsable value reads as an empty object instead of throwing.
     */
    private static JSONObject read(Context context) {
        try {
            return new JSONObject(context.getApplicationContext()
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("value", "{}"));
        } catch (Exception ignored) {
            return new JSONObject();
        }
    }

    private static void write(Context context, JSONObject state) {
        // commit writes synchronously and reports failure. That failure becomes an exception, so
        // no caller goes on as if the record were saved.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit().putString("value", state.toString()).commit()) {
            throw new IllegalStateException("auto_startup_storage");
        }
    }

    /**
     * Only the request id, phase and supported flag leave this class; owner, fingerprint and the
     * retire list do not.
     */
    private static JSONObject publicValue(JSONObject state) throws Exception {
        return new JSONObject().put("request_id", state.optString("request_id"))
                .put("phase", state.optString("phase"))
                .put("supported", !"unsupported".equals(state.optString("phase")));
    }

    /**
     * One unique work name with REPLACE means each call replaces any worker still queued, so the
     * latest delay wins. The worker also waits for a connected network.
     */
    private static void enqueue(Context context, long delay) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(AutoStartupWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(Math.max(0L, delay), TimeUnit.MILLISECONDS)
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK, ExistingWorkPolicy.REPLACE, request);
    }
}
