/*
 * Keeps one manual-scan notice as a JSON record in private SharedPreferences and decides whether
 * it appears as a system notification, is handed to a preparation foreground lease, or stays
 * hidden while a local foreground executor stands for it. Callers move the record forward: begin
 * creates it, bindPreparation and preparation record the request, phase and source, and attach
 * ties it to a job and possibly a run. It is removed by accept once the run ends, or by
 * localFinished, finished or the exact-end methods. Most entry points reread the record and test
 * it with valid against the active owner, account epoch, credential fingerprint and age, so a
 * record from another account or session is ignored or removed. Static fields hold process-local
 * state shared by every method, and every non-private method except notification and
 * notificationId is synchronized on the class, so these fields and the stored record change
 * together.
 */
package ar.com.pelbefen.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.OutOfQuotaPolicy;
import androidx.work.WorkManager;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class ManualScanNotice {
    /**
     * One preference entry holds the notice, so at most one manual notice is tracked at a time;
     * read treats a missing or unparsable entry as an empty object.
     */
    private static final String PREFS = "pelbefen-manual-notice-v1", KEY = "current";
    /**
     * The unique work name is this prefix plus the notice id and observation count, so each
     * observation gets its own worker and enqueueing the same observation again keeps the existing
     * work.
     */
    private static final String WORK_PREFIX = "pelbefen-manual-observation:";
    /**
     * Progress cache for the run named in globalRun; accept resets it when a different run
     * arrives, and clear resets it unconditionally.
     */
    private static final ScanGlobalNotificationProgress GLOBAL = new ScanGlobalNotificationProgress();
    /**
     * Empty means no run is cached; notification uses GLOBAL only when the notice's runId equals
     * this value.
     */
    private static String globalRun = "";
    /**
     * Identity of the local foreground executor that stands for the notice; while it matches the
     * notice id and jobId, show cancels the system notification instead of posting it.
     */
    private static String foregroundNoticeId = "";
    private static String foregroundJobId = "";
    private static String foregroundAttempt = "";
    /**
     * Non-null while a preparation lease stands for the notice; show then forwards phase and
     * source to the lease instead of posting.
     */
    private static PreparationPresentation preparationPresentation;

    private ManualScanNotice() {}

    /**
     * Passes an empty documentId, so repeating begin for the same id and owner returns true only
     * if the stored document is also empty.
     */
    static synchronized boolean begin(Context context, String id, String owner) {
        return begin(context, id, owner, "");
    }

    static synchronized boolean begin(Context context, String id, String owner, String documentId) {
        AutoScanManager.SessionBinding binding = AutoScanManager.activeSessionBindingSnapshot(context, false);
        // Rejects an id that ScanAssistWakePolicy.uuid does not accept, a missing session binding,
        // or an owner other than the bound one.
        if (!ScanAssistWakePolicy.uuid(id) || binding == null || !binding.ownerKey.equals(owner)) return false;
        JSONObject current = read(context);
        // A valid record for the same id and owner makes begin idempotent: nothing is rewritten,
        // and the result depends only on whether the document matches.
        if (matches(current, id, owner) && valid(context, current))
            return documentId.equals(current.optString("documentId"));
        // A valid record that already has a run belongs to an ongoing run and is not replaced; a
        // valid record without a run falls through and is discarded.
        if (valid(context, current) && !current.optString("runId").isEmpty()) return false;
        // Besides removing the entry, clear cancels the old notification and resets the global
        // progress and any foreground identity tied to the old id.
        clear(context, current);
        try {
            // Epoch and fingerprint are captured now so valid later rejects the record after an
            // account switch or credential change; created starts the age that valid and the
            // notification timeout use.
            JSONObject notice = new JSONObject().put("id", id).put("owner", owner)
                .put("epoch", binding.accountEpoch)
                .put("fingerprint", NativeLicenseGate.credentialFingerprint(context))
                .put("created", System.currentTimeMillis()).put("phase", "sync")
                .put("documentId", documentId);
            // write throws when commit fails, which the catch turns into a false result.
            write(context, notice);
            // With the app in the foreground nothing is posted; background or
            // backgroundIfNotForeground can post it later.
            if (!PelbeFenApplication.isAppInForeground()) show(context, notice);
            return true;
        } catch (Exception ignored) { return false; }
    }

    static synchronized void bindPreparation(Context context, String id, String requestId, String owner) {
        bindPreparation(context, id, requestId, owner, null);
    }

    static synchronized void bindPreparation(Context context, String id, String requestId,
                                             String owner, String documentId) {
        JSONObject notice = read(context);
        // A null documentId skips the document check; a non-null one must equal the stored
        // document, the empty string included.
        if (!matches(notice, id, owner) || !valid(context, notice)
            || documentId != null && !documentId.equals(notice.optString("documentId"))) return;
        try {
            // Unlike begin, this posts even with the app in the foreground, unless show hands the
            // notice to a lease or local executor.
            notice.put("requestId", requestId).put("phase", "preparing");
            write(context, notice);
            show(context, notice);
        } catch (Exception ignored) {}
    }

    static synchronized void bindForegroundPreparation(
        Context context, String id, String owner, String documentId,
        ManualPreparationForegroundService.Lease lease) {
        JSONObject notice = read(context);
        // Here the document must be non-empty and equal the stored one; a null lease is ignored.
        if (lease == null || !matches(notice, id, owner) || !valid(context, notice)
            || documentId == null || documentId.isEmpty()
            || !documentId.equals(notice.optString("documentId"))) return;
        // Stores the notice's identity as it is now alongside the lease, so a record later rebuilt
        // with the same id but a new epoch, fingerprint or document no longer routes to this
        // lease.
        preparationPresentation = new PreparationPresentation(notice, lease);
        // If the lease reports its presentation active, show forwards phase and source to it and
        // cancels any system notification for this notice.
        show(context, notice);
    }

    static synchronized void foregroundPreparationClosed(
        Context context, ManualPreparationForegroundService.Lease lease, boolean expectLater) {
        PreparationPresentation expected = preparationPresentation;
        // Compares by reference, so a call from an older lease after a newer one was bound does
        // nothing.
        if (expected == null || expected.lease != lease) return;
        preparationPresentation = null;
        JSONObject notice = read(context);
        // Reposts the system notification only when the caller expects more work and the record
        // has moved on to a job or run; otherwise nothing is posted here.
        if (expectLater && expected.matches(notice) && valid(context, notice)
            && (!notice.optString("jobId").isEmpty() || !notice.optString("runId").isEmpty()))
            show(context, notice);
    }

    static synchronized JSONObject preparationSnapshot(
        Context context, String owner, long epoch, String fingerprint) {
        JSONObject notice = read(context);
        PreparationPresentation expected = preparationPresentation;
        // Returns null unless the bound lease is active, its identity matches both the stored
        // record and the caller's owner, epoch and fingerprint, and no job or run is attached yet.
        if (expected == null || !expected.matches(notice) || !valid(context, notice)
            || !expected.owner.equals(owner) || expected.epoch != epoch
            || !expected.fingerprint.equals(fingerprint)
            || !notice.optString("jobId").isEmpty()
            || !notice.optString("runId").isEmpty()
            || !expected.lease.presentationActive()) return null;
        try {
            String phase = notice.optString("phase", "preparing");
            String source = notice.optString("source", "");
            // A source outside the empty string and the three portal codes rejects the whole
            // snapshot rather than passing an unknown value on.
            if (!Arrays.asList(new String[]{"", "pjn", "mev", "eje"}).contains(source)) return null;
            // status and phase are fixed to "preparing"; the stored phase goes in
            // preparationPhase, and the document comes from the lease's captured identity rather
            // than the current record.
            return new JSONObject().put("preparationActive", true)
                .put("ownerBinding", owner).put("jobId", "").put("status", "preparing")
                .put("phase", "preparing").put("running", true)
                .put("preparationPhase", phase)
                .put("source", source)
                .put("startRequestId", notice.optString("requestId"))
                .put("noticeId", notice.optString("id"))
                .put("documentId", expected.document)
                .put("accountEpoch", epoch);
        } catch (Exception ignored) { return null; }
    }

    static synchronized void localForeground(Context context, String jobId) {
        // Uses the attempt label "legacy", so a start through this overload is matched only by a
        // stop through the matching legacy overload.
        localForeground(context, jobId, "legacy");
    }

    /**
     * Registra el executor foreground local de este jobId/attempt y oculta el
     * aviso nativo mientras ese executor lo representa.
     */
    static synchronized void localForeground(Context context, String jobId, String attempt) {
        // Requires a valid record whose jobId equals the given one and a non-empty attempt; the
        // executor identity is then recorded and the notification cancelled, since the executor
        // shows its own.
        JSONObject notice = read(context);
        if (!valid(context, notice) || jobId == null || jobId.isEmpty()
            || !jobId.equals(notice.optString("jobId"))
            || attempt == null || attempt.isEmpty()) return;
        foregroundNoticeId = notice.optString("id");
        foregroundJobId = jobId;
        foregroundAttempt = attempt;
        cancelNotification(context, notice);
    }

    static synchronized void localForegroundStopped(Context context, String jobId) {
        localForegroundStopped(context, jobId, "legacy");
    }

    static synchronized void localForegroundStopped(Context context, String jobId, String attempt) {
        JSONObject notice = read(context);
        // Matches against the recorded executor identity rather than the record, so a stop from
        // another job or an older attempt leaves the current executor registered.
        if (jobId == null || !jobId.equals(foregroundJobId)
            || attempt == null || !attempt.equals(foregroundAttempt)) return;
        foregroundNoticeId = "";
        foregroundJobId = "";
        foregroundAttempt = "";
        // Reposts only if the record is still valid and still bound to that job.
        if (valid(context, notice) && jobId.equals(notice.optString("jobId")))
            show(context, notice);
    }

    /**
     * Publica el aviso de espera de sesión para un trabajo manual vigente,
     * creando el aviso si no hay uno válido y liberando el executor foreground.
     */
    static synchronized boolean waitingSession(Context context, JSONObject notice,
        String attempt, String source) {
        // The notice argument is a job state (jobId, ownerKey, credentialFingerprint, cases,
        // index, canceled), not the stored record; only current, uncanceled attempts of jobs named
        // "manual-..." proceed.
        String jobId = notice == null ? "" : notice.optString("jobId", "");
        if (!jobId.startsWith("manual-")
            || !ManualScanWorker.isNoticeAttemptCurrent(jobId, attempt)
            || notice.optBoolean("canceled", false)) return false;
        // Owner and fingerprint must be non-empty and equal the job's values; the active epoch is
        // not compared with the job and only seeds a rebuilt record.
        String expectedOwner = AutoScanManager.activeOwnerKeySnapshot(context);
        String expectedFingerprint = NativeLicenseGate.credentialFingerprint(context);
        long expectedEpoch = AutoScanManager.activeSessionEpochSnapshot(context);
        if (expectedOwner.isEmpty() || !expectedOwner.equals(notice.optString("ownerKey"))
            || expectedFingerprint.isEmpty()
            || !expectedFingerprint.equals(notice.optString("credentialFingerprint")))
            return false;
        JSONObject current = read(context);
        // Otro executor foreground (otro job u otro attempt) conserva el aviso.
        if (!foregroundJobId.isEmpty() && (!jobId.equals(foregroundJobId)
            || !attempt.equals(foregroundAttempt))) return false;
        // A valid stored record for a different job keeps the notification.
        if (valid(context, current) && !jobId.equals(current.optString("jobId")))
            return false;
        PreparationPresentation localPreparation = preparationPresentation;
        // An active preparation lease keeps control of the display, so the waiting notice is not
        // published.
        if (localPreparation != null && localPreparation.lease.presentationActive())
            return false;
        try {
            // With no valid record, a new one is built whose id is a name-based UUID of
            // "manual-wait:" plus jobId, so repeated waits for one job reuse one notice id and
            // update the same notification instead of adding another.
            if (!valid(context, current)) {
                clear(context, current);
                current = new JSONObject()
                    .put("id", UUID.nameUUIDFromBytes(
                        ("manual-wait:" + jobId).getBytes(StandardCharsets.UTF_8)).toString())
                    .put("owner", expectedOwner).put("epoch", expectedEpoch)
                    .put("fingerprint", expectedFingerprint)
                    .put("created", System.currentTimeMillis())
                    .put("jobId", jobId);
            }
            JSONArray cases = notice.optJSONArray("cases");
            int total = cases == null ? 0 : cases.length();
            // Clamps the read index to the case count: with 5 cases, index 7 gives 5 and index -3
            // gives 0.
            int processed = Math.max(0, Math.min(total, notice.optInt("index", 0)));
            current.put("phase", "waiting-session")
                .put("source", "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
                    ? source : "")
                .put("processed", processed).put("total", total);
            // Checked again just before writing, so no record is stored for a session that changed
            // or an attempt that stopped being current while the record was built.
            if (!valid(context, current)
                || !ManualScanWorker.isNoticeAttemptCurrent(jobId, attempt)) return false;
            write(context, current);
            // Dropping the executor identity lets show post the system notification instead of
            // cancelling it.
            foregroundNoticeId = "";
            foregroundJobId = "";
            foregroundAttempt = "";
            show(context, current);
            return true;
        } catch (Exception ignored) { return false; }
    }

    /**
     * Pide atención al lease de preparación activo si el requestId y la fuente
     * coinciden con el aviso actual.
     */
    static synchronized boolean preparationAttention(
        Context context, String requestId, String source, PendingIntent openApp, long timeoutAt) {
        JSONObject notice = read(context);
        PreparationPresentation expected = preparationPresentation;
        // Requires a non-empty requestId equal to the stored one, a matching active lease and the
        // same source; the result is whatever the lease's attention call returns.
        if (requestId == null || requestId.isEmpty() || expected == null
            || !expected.matches(notice)
            || !valid(context, notice) || !requestId.equals(notice.optString("requestId"))
            || !expected.lease.presentationActive()
            || !source.equals(notice.optString("source"))) return false;
        return expected.lease.attention(requestId, openApp, timeoutAt);
    }

    static synchronized void dismissPreparationAttention(
        Context context, String requestId, PendingIntent openApp) {
        JSONObject notice = read(context);
        PreparationPresentation expected = preparationPresentation;
        // Unlike preparationAttention, this does not check the source or whether the lease is
        // active.
        if (expected == null || !expected.matches(notice)
            || !valid(context, notice) || requestId == null
            || !requestId.equals(notice.optString("requestId"))) return;
        expected.lease.clearAttention(openApp);
    }

    static synchronized boolean showLoginRequired(Context context, String source, String jobId) {
        JSONObject notice = read(context);
        if (!valid(context, notice) || jobId == null || jobId.isEmpty()
            || !jobId.equals(notice.optString("jobId"))) return false;
        try {
            // The executor identity is dropped so show posts the notification; with phase
            // "login-required" and a jobId set, its tap opens PortalActivity instead of
            // MainActivity.
            foregroundNoticeId = "";
            foregroundJobId = "";
            foregroundAttempt = "";
            notice.put("phase", "login-required").put("source", source == null ? "" : source);
            write(context, notice);
            show(context, notice);
            return true;
        } catch (Exception ignored) { return false; }
    }

    static synchronized void preparation(Context context, JSONObject state) {
        JSONObject notice = read(context);
        // state carries the fields preparationSnapshot builds (startRequestId, ownerBinding,
        // accountEpoch); updates stop once a run is attached or when request, owner or epoch
        // differ.
        if (!valid(context, notice) || !notice.optString("runId").isEmpty()
            || !notice.optString("requestId").equals(state.optString("startRequestId"))
            || !notice.optString("owner").equals(state.optString("ownerBinding"))
            || notice.optLong("epoch") != state.optLong("accountEpoch")) return;
        try {
            notice.put("phase", state.optString("phase")).put("source", state.optString("source"));
            write(context, notice);
            if (!PelbeFenApplication.isAppInForeground()) show(context, notice);
        } catch (Exception ignored) {}
    }

    static synchronized void attach(Context context, String id, String owner,
        JSONObject run, String jobId) {
        // A null documentId skips the document check in the full overload.
        attach(context, id, owner, run, jobId, null);
    }

    static synchronized void attach(Context context, String id, String owner,
        JSONObject run, String jobId, String documentId) {
        JSONObject notice = read(context);
        if (!matches(notice, id, owner) || !valid(context, notice)
            || documentId != null && !documentId.equals(notice.optString("documentId")))
            return;
        try {
            // A null jobId is stored as empty, which later counts as no local job.
            notice.put("jobId", jobId == null ? "" : jobId).put("phase", "queued");
            // With a run id that ScanAssistWakePolicy.uuid accepts, the runId is written before
            // accept, because accept rereads the stored record and requires that runId to match.
            if (run != null && ScanAssistWakePolicy.uuid(run.optString("id"))) {
                notice.put("runId", run.optString("id"));
                write(context, notice);
                // accept may clear the whole record here if the run is already terminal or its
                // reading has finished.
                accept(context, notice, run, null);
                // Without a local job to follow a live run, an observation worker is enqueued for
                // the current observation.
                if (notice.optString("jobId").isEmpty()
                    && !ManualScanNoticePolicy.terminal(run.optString("status")))
                    enqueue(context, notice);
            } else {
                write(context, notice);
            }
            // Posts only when a job is attached and the record still exists, since accept may have
            // cleared it.
            if (!notice.optString("jobId").isEmpty() && matches(read(context), id, owner))
                show(context, notice);
        } catch (Exception ignored) {}
    }

    static synchronized void endPreparation(Context context, String id, String owner) {
        JSONObject notice = read(context);
        // Clears only a record not yet bound to a run or job; validity is not checked, so a stale
        // record with this id and owner is removed too.
        if (matches(notice, id, owner) && notice.optString("runId").isEmpty()
            && notice.optString("jobId").isEmpty()) clear(context, notice);
    }

    // Cierre sin run que requiere epoch, credencial y documento exactos.
    static synchronized void endPreparationExact(Context context, String id,
        String owner, long epoch, String fingerprint, String documentId) {
        JSONObject notice = read(context);
        // A missing epoch reads as -1, and fingerprint and document must be non-empty exact
        // matches; a record that already has a run or job is left alone.
        if (!matches(notice, id, owner) || notice.optLong("epoch", -1L) != epoch
            || fingerprint == null || fingerprint.isEmpty()
            || !fingerprint.equals(notice.optString("fingerprint"))
            || documentId == null || documentId.isEmpty()
            || !documentId.equals(notice.optString("documentId"))
            || !notice.optString("runId").isEmpty()
            || !notice.optString("jobId").isEmpty()) return;
        clear(context, notice);
    }

    // Limpia el aviso de un trabajo reservado que nunca se entregó.
    static synchronized void endUnstartedJobExact(
        Context context, String id, ManualScanStartGate.Reservation reservation,
        String documentId, String jobId) {
        // A reservation already handed off, or a call with no jobId, does nothing.
        if (reservation == null || reservation.handedOff
            || jobId == null || jobId.isEmpty()) return;
        JSONObject notice = read(context);
        // Owner, epoch, fingerprint and request id come from the reservation, so only the record
        // made for that reservation is cleared.
        if (!matches(notice, id, reservation.owner)
            || notice.optLong("epoch", -1L) != reservation.epoch
            || !reservation.fingerprint.equals(notice.optString("fingerprint"))
            || documentId == null || documentId.isEmpty()
            || !documentId.equals(notice.optString("documentId"))
            || !reservation.requestId.equals(notice.optString("requestId"))
            || !jobId.equals(notice.optString("jobId"))) return;
        clear(context, notice);
    }

    static synchronized void background(Context context) {
        JSONObject notice = read(context);
        // An invalid record is removed along with its notification; a valid one goes through show,
        // which may still defer to a lease or local executor.
        if (!valid(context, notice)) { clear(context, notice); return; }
        show(context, notice);
    }

    static synchronized void backgroundIfNotForeground(Context context) {
        if (PelbeFenApplication.isAppInForeground()) return;
        JSONObject notice = read(context);
        // valid reads several live snapshots, so the foreground state is checked again before
        // anything is posted or cleared.
        boolean retain = valid(context, notice);
        // Revalida por si la app volvió al frente durante la lectura.
        if (PelbeFenApplication.isAppInForeground()) return;
        if (!retain) { clear(context, notice); return; }
        show(context, notice);
    }

    static synchronized void localFinished(Context context, String jobId) {
        JSONObject notice = read(context);
        if (!valid(context, notice) || jobId == null || !jobId.equals(notice.optString("jobId"))) return;
        // Without a run, the local job was the whole notice, so it is removed; with a run, the job
        // is detached and an observation worker follows the run.
        if (notice.optString("runId").isEmpty()) {
            clear(context, notice);
            return;
        }
        try {
            notice.put("jobId", "");
            write(context, notice);
            enqueue(context, notice);
        } catch (Exception ignored) {}
    }

    /** Asocia el run con el jobId del executor local y abre una nueva observación. */
    static synchronized void localExecutor(Context context, String runId, String jobId) {
        JSONObject notice = read(context);
        // Applies only while the record holds this run and no job, so an executor already attached
        // is not replaced.
        if (!valid(context, notice) || runId == null || !runId.equals(notice.optString("runId"))
            || jobId == null || jobId.isEmpty() || !notice.optString("jobId").isEmpty()) return;
        try {
            // Cancelled before the observation is bumped because notificationId hashes id and
            // observation: "X:0" becomes "X:1", and the old notification could no longer be
            // addressed afterwards.
            cancelNotification(context, notice);
            // The new observation makes observationSnapshot and accept reject calls that still
            // carry the previous count.
            notice.put("jobId", jobId).put("observation", notice.optInt("observation") + 1);
            write(context, notice);
        } catch (Exception ignored) {}
    }

    /** Acepta del estado completo sólo el run con el runId fijado en el aviso. */
    static synchronized void state(Context context, String owner, long epoch,
        String fingerprint, JSONObject state) {
        JSONObject notice = read(context);
        // The whole state is used only when owner, epoch and fingerprint equal the record's, and
        // only the run whose id is stored in the record is taken from it.
        if (!valid(context, notice) || !notice.optString("owner").equals(owner)
            || notice.optLong("epoch") != epoch
            || !notice.optString("fingerprint").equals(fingerprint)) return;
        JSONObject exact = ScanCoordinationManager.exactRunFromState(state, notice.optString("runId"));
        if (exact != null) accept(context, notice, exact, state.optJSONArray("devices"));
    }

    static synchronized void accept(Context context, JSONObject notice, JSONObject run,
        JSONArray devices) {
        JSONObject current = read(context);
        // The caller's notice may be an older copy, so the stored record is reread and must still
        // have the same id, owner, observation and runId.
        if (!matches(current, notice.optString("id"), notice.optString("owner"))
            || !valid(context, current) || current.optInt("observation") != notice.optInt("observation")
            || !current.optString("runId").equals(run.optString("id"))) return;
        String runId = run.optString("id");
        // A different run replaces the cached progress so counts from two runs never mix.
        if (!runId.equals(globalRun)) { GLOBAL.clear(); globalRun = runId; }
        ScanGlobalNotificationProgress progress = GLOBAL;
        // When the progress cache declines this update, nothing is shown or cleared.
        if (!progress.accept(runId, run, devices)) return;
        if (progress.needsCaseTitles(run))
            progress.caseTitles(run, ScanCoordinationManager.catalog(context));
        // While the run is neither terminal nor finished reading the record is kept, and it is
        // posted only when no local job owns the display.
        if (!ManualScanNoticePolicy.terminal(run.optString("status")) && !progress.readingFinished()) {
            if (current.optString("jobId").isEmpty()) show(context, current);
            return;
        }
        // A terminal run or finished reading ends the notice.
        clear(context, current);
    }

    static synchronized JSONObject snapshot(Context context, String id) {
        JSONObject notice = read(context);
        // Returns the record just read when it has this id and is valid, else null.
        return notice.optString("id").equals(id) && valid(context, notice) ? notice : null;
    }

    static synchronized JSONObject observationSnapshot(
        Context context, String id, int observation) {
        JSONObject notice = snapshot(context, id);
        // null also when the observation changed, which tells an older worker to stop.
        return notice == null || notice.optInt("observation") != observation
            ? null : notice;
    }

    static synchronized void finished(Context context, String id) {
        JSONObject notice = read(context);
        // Only the id is compared; validity and owner are not checked.
        if (notice.optString("id").equals(id)) clear(context, notice);
    }

    /** Un cambio de cuenta retira el aviso del dueño anterior. */
    static synchronized void retireAccount(Context context, String owner) {
        JSONObject notice = read(context);
        // Clears a record of that owner whether or not it is still valid.
        if (owner != null && owner.equals(notice.optString("owner"))) clear(context, notice);
    }

    static synchronized void restore(Context context) {
        JSONObject notice = read(context);
        // A valid record with a run or job is kept; with a run but no job, the observation worker
        // is enqueued again, and KEEP avoids a duplicate.
        if (valid(context, notice) && (!notice.optString("runId").isEmpty()
            || !notice.optString("jobId").isEmpty())) {
            if (notice.optString("jobId").isEmpty()) enqueue(context, notice);
            return;
        }
        clear(context, notice);
    }

    static Notification notification(Context context, JSONObject notice) {
        PelbeFenNotificationStore.ensureChannels(context);
        // Builds without posting; cached run progress is used only when this notice's run is the
        // cached one, else a fixed "preparing" state carries the phase text.
        ManualScanNotificationPolicy.State state = notice.optString("runId").equals(globalRun)
            ? GLOBAL.state(ScanCoordinationManager.deviceIdSnapshot(context)) : null;
        if (state == null) {
            state = new ManualScanNotificationPolicy.State(0, 0, true,
                "Preparando escaneo manual",
                ManualScanNoticePolicy.phaseText(
                    notice.optString("phase"), notice.optString("source")), "");
        }
        // Session recovery adjusts the state only for the three known portal sources.
        if ("session-recovery".equals(notice.optString("phase"))) {
            String source = notice.optString("source");
            if ("pjn".equals(source) || "mev".equals(source) || "eje".equals(source))
                state = ManualScanNotificationPolicy.withSessionRecovery(state, notice);
        }
        // Waiting for a session replaces any progress state with the stored counts, clamped to
        // 0..total again.
        boolean waitingSession = "waiting-session".equals(notice.optString("phase"));
        if (waitingSession) {
            String source = notice.optString("source");
            String portal = "pjn".equals(source) || "mev".equals(source) || "eje".equals(source)
                ? source.toUpperCase(Locale.ROOT) : "los portales";
            int total = Math.max(0, notice.optInt("total"));
            int processed = Math.max(0, Math.min(total, notice.optInt("processed")));
            state = new ManualScanNotificationPolicy.State(processed, total, false,
                "Esperando acceso a " + portal,
                "Las lecturas guardadas se conservan. PelbeFen volverá a "
                    + "comprobar el acceso.",
                processed + "/" + total + " expedientes leídos");
        }
        // Only a login-required notice with a job opens the portal login screen, carrying owner,
        // epoch, source and jobId; any other opens the main screen.
        Intent intent = "login-required".equals(notice.optString("phase"))
            && !notice.optString("jobId").isEmpty()
            ? new Intent(context, PortalActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("portal_account_owner", notice.optString("owner"))
                .putExtra("portal_account_epoch", notice.optLong("epoch"))
                .putExtra("portal_auto_login_source", notice.optString("source"))
                .putExtra("portal_auto_login_job_id", notice.optString("jobId"))
                .putExtra("portal_title", "Iniciar sesión")
            : new Intent(context, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // The request code is the notification id, so separate notices keep separate
        // PendingIntents, and FLAG_UPDATE_CURRENT refreshes the extras of an existing one.
        PendingIntent open = PendingIntent.getActivity(
            context, notificationId(notice), intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // A generic version shown while the device is locked, since the main notification is
        // marked private.
        Notification publicVersion = new NotificationCompat.Builder(
            context, "pelbefen_background_scan_v4")
            .setSmallIcon(R.drawable.ic_pelbefen_foreground)
            .setContentTitle("Actualización de PelbeFen en curso")
            .setContentText("Tocá para ver el progreso.")
            .setContentIntent(open).setOngoing(true).build();
        // The progress bar is removed during a session wait by passing 0, 0 and false.
        return new NotificationCompat.Builder(
            context, "pelbefen_background_scan_v4")
            .setSmallIcon(R.drawable.ic_pelbefen_foreground).setContentTitle(state.title)
            .setContentText(state.text).setSubText(state.subText)
            .setStyle(new NotificationCompat.BigTextStyle()
                .bigText(state.text + "\n" + state.subText))
            .setProgress(waitingSession ? 0 : state.total,
                waitingSession ? 0 : state.progress,
                !waitingSession && state.indeterminate)
            .setOngoing(true).setOnlyAlertOnce(true).setSilent(true)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setPublicVersion(publicVersion)
            .setCategory(NotificationCompat.CATEGORY_PROGRESS).setContentIntent(open)
            .setTimeoutAfter(Math.max(1L,
                1800000L - (System.currentTimeMillis() - notice.optLong("created"))))
            .setForegroundServiceBehavior(NotificationCompat.FOREGROUND_SERVICE_IMMEDIATE)
            .build();
    }

    /**
     * Hashes "id:observation", keeps 30 bits and sets bit 30, so the result always lies between
     * 0x40000000 and 0x7fffffff, positive whatever the hash sign.
     */
    static int notificationId(JSONObject notice) {
        return ((notice.optString("id") + ":" + notice.optInt("observation")).hashCode()
            & 0x3fff_ffff) | 0x4000_0000;
    }

    /**
     * The worker gets the notice id and observation, and runs as ordinary work when the expedited
     * quota is used up.
     */
    private static void enqueue(Context context, JSONObject notice) {
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ManualScanObservationWorker.class)
            .setInputData(new Data.Builder()
                .putString("notice_id", notice.optString("id"))
                .putInt("observation", notice.optInt("observation"))
                .build())
            .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST).build();
        WorkManager.getInstance(context).enqueueUniqueWork(WORK_PREFIX
            + notice.optString("id") + ":" + notice.optInt("observation"),
            ExistingWorkPolicy.KEEP, request);
    }

    private static void show(Context context, JSONObject notice) {
        PreparationPresentation expected = preparationPresentation;
        // Display precedence: an active matching lease first, then a matching local foreground
        // executor, and only otherwise a posted notification.
        if (expected != null && expected.matches(notice) && expected.lease.presentationActive()) {
            expected.lease.presentation(notice.optString("phase"), notice.optString("source"));
            cancelNotification(context, notice);
            return;
        }
        if (foregroundNoticeId.equals(notice.optString("id"))
            && !foregroundJobId.isEmpty()
            && foregroundJobId.equals(notice.optString("jobId"))) {
            cancelNotification(context, notice);
            return;
        }
        // A SecurityException from posting is swallowed, leaving the record as written.
        try { NotificationManagerCompat.from(context).notify(
            notificationId(notice), notification(context, notice)); }
        catch (SecurityException ignored) {}
    }

    private static void cancelNotification(Context context, JSONObject notice) {
        // An empty record has no id, so nothing is cancelled.
        if (notice.optString("id").isEmpty()) return;
        try { NotificationManagerCompat.from(context).cancel(notificationId(notice)); }
        catch (RuntimeException ignored) {}
    }

    private static void clear(Context context, JSONObject notice) {
        // apply writes asynchronously, unlike write, which uses commit and throws on failure.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY).apply();
        cancelNotification(context, notice);
        // Global progress is reset even when it belonged to a different run.
        GLOBAL.clear();
        globalRun = "";
        PreparationPresentation expected = preparationPresentation;
        // The lease link and executor identity are dropped only if they belong to this notice.
        if (expected != null && expected.matches(notice)) preparationPresentation = null;
        if (foregroundNoticeId.equals(notice.optString("id"))) {
            foregroundNoticeId = "";
            foregroundJobId = "";
            foregroundAttempt = "";
        }
    }

    private static JSONObject read(Context context) {
        try { return new JSONObject(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    private static void write(Context context, JSONObject value) {
        // A failed commit throws so the caller's catch stops before showing or enqueueing for a
        // record that was not stored.
        if (!context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, value.toString()).commit())
            throw new IllegalStateException("manual_notice_storage_unavailable");
    }

    private static boolean matches(JSONObject value, String id, String owner) {
        // Requires a non-empty id and a non-null owner, so a null or empty argument never matches
        // even an empty record.
        return id != null && !id.isEmpty() && id.equals(value.optString("id"))
            && owner != null && owner.equals(value.optString("owner"));
    }

    private static boolean valid(Context context, JSONObject value) {
        // Any record is invalid during a session transition; otherwise
        // ManualScanNoticePolicy.current compares stored owner, epoch and fingerprint with the
        // active ones, plus the age from created.
        return !AutoScanManager.sessionTransitionActiveSnapshot(context)
            && ManualScanNoticePolicy.current(value.optString("owner"),
            value.optLong("epoch"), value.optString("fingerprint"),
            AutoScanManager.activeOwnerKeySnapshot(context),
            AutoScanManager.activeSessionEpochSnapshot(context),
            NativeLicenseGate.credentialFingerprint(context), value.optLong("created"),
            System.currentTimeMillis());
    }

    /**
     * Identity of the notice as captured when the lease was bound, used to route display to that
     * lease.
     */
    private static final class PreparationPresentation {
        final ManualPreparationForegroundService.Lease lease;
        final String id, owner, fingerprint, document;
        final long epoch;

        PreparationPresentation(JSONObject notice,
            ManualPreparationForegroundService.Lease lease) {
            this.lease = lease;
            id = notice.optString("id");
            owner = notice.optString("owner");
            epoch = notice.optLong("epoch");
            fingerprint = notice.optString("fingerprint");
            document = notice.optString("documentId");
        }

        boolean matches(JSONObject notice) {
            // All five fields must match, so a record with the same id but a new epoch or document
            // is treated as a different notice.
            return id.equals(notice.optString("id"))
                && owner.equals(notice.optString("owner"))
                && epoch == notice.optLong("epoch")
                && fingerprint.equals(notice.optString("fingerprint"))
                && document.equals(notice.optString("documentId"));
        }
    }
}
